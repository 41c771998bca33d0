/*
 * Shows a grid of the most recently modified images and videos from the MediaStore and lets the
 * user open them, share a selection, or move a selection into a bin folder under the app's
 * external files directory, with an undo action and automatic purging of old bin entries. onCreate
 * applies preferences, may redirect to PhotoListActivity or start the tutorial, sets up ads and
 * billing, then purges expired bin rows. onResume rebuilds the adapter from getData and is also
 * called directly after a delete, an undo or a grid-size change. The static fields ctx, excl_dirs,
 * prot_dirs and sd_uri are shared with the static helpers, so ctx must be set in onCreate before
 * any of them run. Moves record source and target paths in inpath and outpath, which the undo
 * Snackbar replays; writes to a removable card go through the tree Uri granted via
 * triggerStorageAccessFramework and onActivityResult.
 */
package com.sollatia.picnic;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import inappbilling.util.IabHelper;
import inappbilling.util.IabResult;
import inappbilling.util.Inventory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class MainActivity extends BaseActivity implements PhotoAdapter.ClickListener, DragSelectRecyclerViewAdapter.SelectionListener {
    /**
     * Set to this activity in onCreate. getData, deleteFile, getUriFromFile, getDocumentFile and
     * getExtSdCardPaths are static and use it for the ContentResolver and storage paths, so they
     * must not run before onCreate has assigned it.
     */
    private static Context ctx;

    private DragSelectRecyclerView list;
    private PhotoAdapter adapter;
    private GridLayoutManager llm;
    /**
     * First completely visible grid position, saved before the grid is left or rebuilt and
     * restored in onResume through scrollToPositionWithOffset.
     */
    private int list_pos = 0;
    /**
     * Replaced each time onDragSelectionChanged runs; onResume finishes it when it is set, so a
     * rebuilt grid never keeps a stale selection bar.
     */
    private MaterialCab cab;

    /**
     * Path fragments hidden from the grid; onResume sets it to null when the preference is
     * missing, and getData checks for null.
     */
    private static String[] excl_dirs;
    /**
     * Path fragments of protected folders, also hidden from the grid; onResume sets it to an empty
     * array rather than null when the preference is missing.
     */
    private static String[] prot_dirs;

    /**
     * Tree Uri granted for the removable card, loaded from the "sd_uri" preference and replaced in
     * onActivityResult. While it is null and a card is present, the delete action asks for a grant
     * instead of deleting, and getDocumentFile returns null.
     */
    private static Uri sd_uri;
    /**
     * Grid size choice 0, 1 or 2. It is both the index of the checked popup item and an offset
     * added to the column count in onResume.
     */
    private int pref_grid;

    /**
     * Parent folder of each file moved by the last delete action, paired by index with outpath so
     * undo can move outpath[i] back into inpath[i].
     */
    private String[] inpath;
    private String[] outpath;
    /**
     * Next free slot in inpath and outpath; reset to 0 before each delete batch and advanced by
     * moveFile whenever it is not undoing.
     */
    private int outpath_idx;

    /**
     * Billing helper, created only while no donation is recorded; onDestroy disposes it.
     */
    IabHelper mHelper;

    /**
     * Set on first run when TutorialActivity is started; while it is true onResume loads nothing.
     */
    private boolean tutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "theme" preference defaults to true, meaning the light theme; false selects the dark
        // style, nav_color 1 tints the navigation bar, and start_activity false makes
        // PhotoListActivity the opening screen.
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean theme = preferences.getBoolean("theme", true);
        int nav_color = preferences.getInt("nav_color", 0);
        boolean start_activity = preferences.getBoolean("start_activity", true);

        //se impongo di avviare la seconda activity (diversa da quella di default)
        Intent intent = getIntent();
        // The "start" extra defaults to true, so a plain launch with start_activity false
        // redirects. An intent carrying start=false keeps this screen. The NEW_TASK and CLEAR_TASK
        // flags clear the current task, but the rest of onCreate still runs.
        boolean start = intent.getBooleanExtra("start", true);
        if (start && !start_activity) {
            Intent intent2 = new Intent(this, PhotoListActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent2);
            // Zero resources suppress the switch animation, so the redirect does not flash.
            overridePendingTransition(0, 0);
        }

        // setTheme must come before setContentView, or the inflated views keep the default style.
        if (theme == false) {
            setTheme(R.style.DarkTheme);
        }

        setContentView(R.layout.activity_main);
        // Called after setContentView so the drawer set up by the base class finds the inflated
        // layout.
        super.onCreateDrawer();

        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(getResources().getString(R.string.recents));

        // With a DrawerLayout the drawer paints the status bar. Otherwise the window colour is set
        // only above Lollipop: the comparison is strict, so API 21 itself is skipped here and in
        // the navigation bar check below.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null)
            drawerLayout.setStatusBarBackground(R.color.colorPrimaryDark);
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && nav_color == 1)
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // Runs after the layout and drawer exist, because setDarkTheme recolours views found by
        // id.
        if(!theme)
            setDarkTheme();

        ctx = this;

        list = (DragSelectRecyclerView) findViewById(R.id.list);
        // Reset on each creation; only the first-run branch below sets it to true.
        tutorial = false;

        // A stored tree grant survives restarts through this preference; when the key is absent
        // the static field keeps whatever value it already had.
        if(preferences.getString("sd_uri", null) != null)
            sd_uri = Uri.parse(preferences.getString("sd_uri", null));
        pref_grid = preferences.getInt("photos_grid", 0);
        // Set by mGotInventoryListener once a donation is found. When it is true, ads and billing
        // are skipped entirely.
        boolean ad = preferences.getBoolean("photo_enhancememnt", false);
        if(preferences.getString("sd_uri", null) != null)
            sd_uri = Uri.parse(preferences.getString("sd_uri", null));

        /*
        Gestione del tipo di utilizzo delle chiavi (se fisiche o virtuali)
         */
        int hard_key = preferences.getInt("hard_key", -1);
        // -1 means the key was never written, so this branch runs once per install. It records 1
        // when hasSoftKeys reports on-screen keys and 0 otherwise, then starts the tutorial and
        // sets the flag that makes onResume skip loading the grid.
        if (hard_key == -1) {
            SharedPreferences.Editor editor = preferences.edit();
            if (hasSoftKeys()) {
                editor.putInt("hard_key", 1);
                editor.apply();
            }
            else {
                editor.putInt("hard_key", 0);
                editor.apply();
            }

            tutorial = true;
            Intent tutorialIntent = new Intent(this, TutorialActivity.class);
            startActivity(tutorialIntent);
        }

        // No donation recorded: load the banner and query billing in the background, so a purchase
        // found later can hide the banner.
        if(!ad) {
            /*
            Pubblicita e in app billing
             */
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            if(mAdView != null)
                mAdView.loadAd(adRequest);
            String k_1 = "YOUR_LICENSE_KEY_PART_1";
            String k_2 = "YOUR_LICENSE_KEY_PART_2";
            String k_3 = "YOUR_LICENSE_KEY_PART_3";
            // The three parts are joined in order into the single key string passed to IabHelper.
            mHelper = new IabHelper(this, k_1 + k_2 + k_3);
            // Setup completes asynchronously. A failed setup is only logged. A successful one
            // queries the inventory, and mGotInventoryListener receives the result;
            // NullPointerException or IllegalStateException thrown by the query is printed and
            // ignored.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("BILLING", "Problem In-app Billing: " + result);
                    } else {
                        try {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                        catch (NullPointerException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        else {
            // With ads off, the banner is hidden and the list padding is zeroed so the grid also
            // covers the space kept for the banner.
            AdView ad_tv = (AdView) findViewById(R.id.adView);
            if(ad_tv != null)
                ad_tv.setVisibility(View.GONE);
            list.setPadding(0, 0, 0, 0);
        }

        // Purges bin entries older than the bin_time preference on every creation; ctx is already
        // assigned at this point, which the static deleteFile it calls relies on.
        deleteExpiredFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the tutorial started from onCreate is pending, the folder lists and the grid are
        // left untouched.
        if (!tutorial) {
            SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
            // The folder lists are re-read on each resume, so changes made in other screens apply
            // as soon as this one returns.
            Set<String> dir_set = preferences.getStringSet("excl_dirs", null);
            excl_dirs = null;
            if (dir_set != null) {
                excl_dirs = dir_set.toArray(new String[dir_set.size()]);
            }
            Set<String> dir_prot_set = preferences.getStringSet("protected_dirs", null);
            prot_dirs = new String[0];
            if (dir_prot_set != null) {
                prot_dirs = dir_prot_set.toArray(new String[dir_prot_set.size()]);
            }

            boolean has_permission = true;
            // Landscape adds two columns. For example, pref_grid 1 in landscape gives 1 + 2 + 3 =
            // 6 columns, and pref_grid 0 in portrait gives 3.
            int landscape_extra = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                landscape_extra = 2;

            // Without write permission, a dialog offers to request it with request code 0, and the
            // grid is not built on this pass; only a later resume that finds the permission
            // granted loads it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // se non ho i permessi non posso effettuare operazioni di copia, spostamento, cancellazione
                new MaterialDialog.Builder(this)
                        .title(R.string.no_auth_title)
                        .content(R.string.no_auth_text)
                        .contentColor(Color.BLACK)
                        .positiveText(android.R.string.yes)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        0);
                            }
                        })
                        .show();
                has_permission = false;
            }

            if (has_permission) { // ho i permessi in scrittura
                LinearLayout no_items = (LinearLayout) findViewById(R.id.no_folders);
                if (no_items != null)
                    no_items.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);

                // A fresh adapter is built from getData on every pass rather than refreshing the
                // old one, so any selection is dropped; finishing the cab below keeps the
                // selection bar consistent with that.
                adapter = new PhotoAdapter(this, getData(), this);
                adapter.setClickListener(this);
                adapter.setSelectionListener(this);
                adapter.setSelection(false);
                list.setAdapter(adapter);
                llm = new GridLayoutManager(this, pref_grid + landscape_extra + 3);
                // The requested position is recorded on the layout manager and applied when the
                // list lays out after setLayoutManager.
                llm.scrollToPositionWithOffset(list_pos, 0);
                list.setLayoutManager(llm);

                if(cab != null)
                    cab.finish();

                // Zero items after folder filtering swaps the grid for the empty-state layout.
                if(adapter.getItemCount() == 0) {
                    if (no_items != null)
                        no_items.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads ctx, excl_dirs and prot_dirs, so onCreate and onResume must have set them first.
     * Returns one PhotoValues per kept row, in newest-first order.
     */
    public static List<PhotoValues> getData() {
        List<PhotoValues> data = new ArrayList<>();

        // Only DATA is read back; the other columns are requested but unused in the loop.
        String[] select = {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MEDIA_TYPE
        };
        Uri images = MediaStore.Files.getContentUri("external");
        // Keeps image or video rows with nonzero size whose path does not start with the app's
        // external files directory, which keeps bin files out of the grid. "LIMIT 50" is appended
        // to the sort order, so at most 50 rows come back before folder filtering, and the result
        // can be shorter.
        Cursor cur = ctx.getContentResolver().query(
                images,
                select,
                "( " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " ) AND " +
                MediaStore.Files.FileColumns.SIZE + " != 0 AND " +
                MediaStore.Files.FileColumns.DATA + " not like '" + ctx.getExternalFilesDir(null).getAbsolutePath() + "%'",
                null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC LIMIT 50"
        );

        if (cur != null) {
            // pos counts only kept rows, so positions stay contiguous. For example, rows A, B
            // (excluded) and C give A pos 0 and C pos 1.
            int pos = 0;
            boolean isExcl = false;

            for (int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);
                String path = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));

                // Matching is by substring anywhere in the path. An entry "/DCIM" also hides
                // "/sdcard/Pictures/DCIM_old/x.jpg".
                if(excl_dirs != null) {//cartelle escluse
                    for (int k = 0; k < excl_dirs.length; k++) {
                        if (path.contains(excl_dirs[k]))
                            isExcl = true;
                    }
                }
                if(prot_dirs != null) {//cartelle protette
                    for (int k = 0; k < prot_dirs.length; k++) {
                        if (path.contains(prot_dirs[k]))
                            isExcl = true;
                    }
                }

                // The flag is cleared when a row is skipped, so the next row starts unflagged.
                if(isExcl)
                    isExcl = false;
                else {
                    PhotoValues current = new PhotoValues();

                    current.pos = pos;
                    current.img = path;
                    data.add(current);
                    pos++;
                }
            }

            cur.close();
        }

        return data;
    }

    /*
    Click su un elemento della lista:
     - l'immagine viene selezionata o deselezionata
     - l'immagine viene aperta singolarmente in modo da poter scorrere tutta la lista delle immagini con lo swipe
     - il video viene aperto in VideoActivity
     */
    @Override
    public void itemClicked(View view, String path, int pos, boolean selection) {
        // Saved at click time so that the onResume after returning from the viewer restores this
        // scroll position.
        list_pos = llm.findFirstCompletelyVisibleItemPosition(); // calcola la posizione al momento dell'apertura

        // In selection mode a click toggles the item and the bar title shows the count; when the
        // count reaches 0, selection mode ends and the main toolbar returns.
        if (selection == true) {
            adapter.toggleSelected(pos);
            cab.setTitle(adapter.getSelectedCount() + "");

            if (adapter.getSelectedCount() == 0) { // senza elementi selezionati esce dalla modalita selezione
                cab.finish();
                toolbar.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Extension checks are case-sensitive, with only .JPG and .PNG accepted in upper case.
            // A name such as x.Jpeg matches neither this list nor the video list, and the click
            // does nothing.
            if (adapter.getItemAtPosition(pos).img != null && (adapter.getItemAtPosition(pos).img.endsWith(".jpg") || adapter.getItemAtPosition(pos).img.endsWith(".jpeg") || adapter.getItemAtPosition(pos).img.endsWith(".png") ||
                    adapter.getItemAtPosition(pos).img.endsWith(".gif") || adapter.getItemAtPosition(pos).img.endsWith(".bmp") || adapter.getItemAtPosition(pos).img.endsWith(".webp") ||
                    adapter.getItemAtPosition(pos).img.endsWith(".JPG") || adapter.getItemAtPosition(pos).img.endsWith(".PNG"))) {
                // Collects only the image paths, in grid order, so swiping in PhotoActivity skips
                // videos. img_pos is the clicked image's index in that filtered list. For example,
                // the grid [a.jpg, v.mp4, b.png] with b.png clicked gives files_list [a.jpg,
                // b.png], pos 1 and pages 2.
                String[] tmp_imgs = new String[adapter.getItemCount()];
                int img_idx = 0;
                int img_pos = 0;
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (adapter.getItemAtPosition(i).img.endsWith(".jpg") || adapter.getItemAtPosition(i).img.endsWith(".jpeg") || adapter.getItemAtPosition(i).img.endsWith(".png") ||
                            adapter.getItemAtPosition(i).img.endsWith(".gif") || adapter.getItemAtPosition(i).img.endsWith(".bmp") || adapter.getItemAtPosition(i).img.endsWith(".webp") ||
                            adapter.getItemAtPosition(i).img.endsWith(".JPG") || adapter.getItemAtPosition(i).img.endsWith(".PNG")) {
                        tmp_imgs[img_idx] = adapter.getItemAtPosition(i).img;
                        img_idx++;
                        // If the same path appears more than once, the last match sets img_pos.
                        if (adapter.getItemAtPosition(i).img.equals(path)) {
                            img_pos = img_idx-1;
                        }
                    }
                }
                // tmp_imgs was sized for every item; copying the first img_idx entries drops the
                // unused tail, so the extras carry only images.
                String[] real_imgs = new String[img_idx];
                System.arraycopy(tmp_imgs, 0, real_imgs, 0, img_idx);

                Intent intent = new Intent(this, PhotoActivity.class);
                intent.putExtra("files_list", real_imgs);
                intent.putExtra("pos", img_pos);
                intent.putExtra("pages", img_idx);

                startActivity(intent);
            }
            else if (adapter.getItemAtPosition(pos).img != null && (adapter.getItemAtPosition(pos).img.endsWith(".mp4") || adapter.getItemAtPosition(pos).img.endsWith(".mpeg4") ||
                    adapter.getItemAtPosition(pos).img.endsWith(".m4a") || adapter.getItemAtPosition(pos).img.endsWith(".3gp") || adapter.getItemAtPosition(pos).img.endsWith(".mkv") ||
                    adapter.getItemAtPosition(pos).img.endsWith(".avi") || adapter.getItemAtPosition(pos).img.endsWith(".webm"))) {
                // Videos open on their own: only the clicked path is passed, with no list to swipe
                // through.
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("path", adapter.getItemAtPosition(pos).img);
                startActivity(intent);
            }
        }
    }

    /*
    Click prolungato su un elemento della lista:
     - entra nella modalita di selezione
     */
    @Override
    public void onLongClick(int index) {
        // Starts drag selection at the pressed item. Selection changes then reach
        // onDragSelectionChanged through the listener registered in onResume.
        list.setDragSelectActive(true, index);

        // passando alla modalita di selezione nasconde la toolbar principale
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Builds and starts a new MaterialCab on every selection change, with the title set to the
     * selected count; the field keeps the most recent one.
     */
    @Override
    public void onDragSelectionChanged(int i) {
        // Crea la barra della modalita di selezione
        cab = new MaterialCab(this, R.id.cab_stub)
                .setTitle(i + "")
                .setMenu(R.menu.menu_cab_main)
                .setPopupMenuTheme(R.style.ThemeOverlay_AppCompat_Light)
                .setContentInsetStartRes(R.dimen.mcab_default_content_inset)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setCloseDrawableRes(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
                .start(new MaterialCab.Callback() {
                    @Override
                    public boolean onCabCreated(MaterialCab cab, Menu menu) {
                        return true;
                    }

                    @Override
                    public boolean onCabItemClicked(MenuItem item) {
                        int id = item.getItemId();

                        if (id == R.id.action_share) {
                            try {
                                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                share.setType("image/*");
                                ArrayList<Uri> files = new ArrayList<>();
                                Uri uri;
                                PhotoValues ph_val;
                                // Indices refer to the current adapter, so each selected item is
                                // resolved to its PhotoValues before its Uri is built.
                                Integer[] selected_idx = adapter.getSelectedIndices();
                                for (int i=0; i< selected_idx.length; i++) {
                                    ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                    // A video goes by its files row and widens the type: an Images
                                    // lookup finds none and would index it again as an image.
                                    if (ph_val.img.endsWith(".mp4") || ph_val.img.endsWith(".mpeg4") || ph_val.img.endsWith(".m4a") || ph_val.img.endsWith(".3gp") ||
                                            ph_val.img.endsWith(".mkv") || ph_val.img.endsWith(".avi") || ph_val.img.endsWith(".webm")) {
                                        uri = getUriFromFile(ph_val.img);
                                        share.setType("*/*");
                                    }
                                    else
                                        uri = getImageContentUri(new File(ph_val.img));
                                    files.add(uri);
                                }
                                // Lets the chosen receiver read the content Uris. A
                                // NullPointerException while building the list produces an error
                                // toast instead of the chooser.
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                startActivity(Intent.createChooser(share, getResources().getString(R.string.action_share)));
                            }
                            catch (NullPointerException e) {
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (id == R.id.action_delete) {
                            // On KitKat and above, with a removable card present and no tree
                            // grant, nothing is deleted: the dialog offers the folder picker, and
                            // the user must choose delete again after granting.
                            String[] storages = getExtSdCardPaths();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storages.length > 0 && sd_uri == null) {
                                new MaterialDialog.Builder(MainActivity.this)
                                        .title(R.string.no_auth_title)
                                        .content(R.string.no_sd_auth_text)
                                        .contentColor(Color.BLACK)
                                        .positiveText(android.R.string.yes)
                                        .negativeText(android.R.string.no)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                triggerStorageAccessFramework();
                                            }
                                        })
                                        .show();
                            } else {
                                boolean isSucc = true;

                                // Bin folders live under the app's external files directory, which
                                // getData excludes from the grid.
                                String path = getExternalFilesDir(null).getAbsolutePath();
                                PhotoValues ph_val;
                                Integer[] selected_idx = adapter.getSelectedIndices();
                                // Opened once for the whole batch and also used by the undo
                                // listener below, which deletes rows through this same handle.
                                SQLiteDatabase db_write = new BinDB(ctx).getWritableDatabase();
                                String file_path;
                                boolean allSucc = true;

                                // Sized to the selection; moveFile fills one slot per call after
                                // each attempt, whether or not the move succeeded.
                                inpath = new String[selected_idx.length];
                                outpath = new String[selected_idx.length];
                                outpath_idx = 0;

                                for (int i = 0; i < selected_idx.length; i++) {
                                    ph_val = adapter.getItemAtPosition(selected_idx[i]);

                                    try {
                                        String bin_dir = BinActivity.binFolderFor(path, new File(ph_val.img).getName());
                                        // Adds a trailing slash when binFolderFor returns a path
                                        // without one before the folder is passed to moveFile.
                                        if (bin_dir.endsWith("/"))
                                            isSucc = moveFile(ph_val.img, bin_dir, false);
                                        else
                                            isSucc = moveFile(ph_val.img, bin_dir + "/", false);

                                        // A bin row is written only for a file that moved; any
                                        // failure clears allSucc and changes the message shown
                                        // after the loop.
                                        if (isSucc) {
                                            ContentValues values = new ContentValues();
                                            file_path = ph_val.img;
                                            // current_path is the bin folder plus the original
                                            // file name: "/storage/emulated/0/DCIM/a.jpg" is
                                            // stored as "<bin dir>/a.jpg" (or "<bin dir>/1/a.jpg").
                                            // old_path keeps the original full path.
                                            values.put("current_path", new File(bin_dir, new File(file_path).getName()).getAbsolutePath());
                                            values.put("old_path", file_path);

                                            /*
                                             * Salvataggio del path e della data di eliminazione nel cestino
                                             */
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date date = new Date();
                                            values.put("elimination_date", dateFormat.format(date));
                                            db_write.insertOrThrow("deleted_files", null, values);
                                        }
                                        else
                                            allSucc = false;
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Every file moved: the grid is rebuilt through onResume and a
                                // Snackbar offers undo.
                                if (allSucc) {
                                    adapter.notifyDataSetChanged();

                                    // Position saved before the rebuild so the grid does not jump
                                    // to the top.
                                    if (llm != null) {
                                        list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                    }
                                    onResume();

                                    Snackbar.make(list, getResources().getString(R.string.delete_succ), Snackbar.LENGTH_SHORT)
                                            .setAction(android.R.string.cancel, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    boolean isSucc = true;

                                                    // Moves each recorded bin path back into its
                                                    // original folder, passing isCancel true so moveFile
                                                    // does not overwrite the arrays being read.
                                                    // outpath[i] holds the same absolute path that was
                                                    // stored as current_path, so the delete below finds
                                                    // the row.
                                                    for (int i = 0; i < outpath.length; i++) {
                                                        try {
                                                            isSucc = moveFile(outpath[i], inpath[i] + "/", true);
                                                            // A file that stays in the bin keeps its row.
                                                            if (isSucc)
                                                                db_write.delete("deleted_files", "current_path=?", new String[] {outpath[i]});
                                                        }
                                                        catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    // Only the result of the last move back is kept
                                                    // here, and that result decides whether the grid
                                                    // reloads.
                                                    if (isSucc) {
                                                        adapter.notifyDataSetChanged();

                                                        if (llm != null) {
                                                            list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                                        }
                                                        onResume();
                                                    }
                                                }
                                            })
                                            .setActionTextColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                                            .show();
                                }
                                else {
                                    // The files that did move leave the grid; they wait in the bin.
                                    onResume();
                                    Snackbar.make(list, getResources().getString(R.string.delete_fail), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                        // Marks every item in the adapter as selected.
                        if (id == R.id.action_select_all) {
                            for (int i = 0; i < adapter.getItemCount(); i++) {
                                adapter.setSelected(i, true);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onCabFinished(MaterialCab cab) {
                        // Runs when the bar closes, whether from the back icon, from a click that
                        // leaves zero selected, or from onResume. It clears the selection, leaves
                        // selection mode and brings back the main toolbar.
                        adapter.clearSelected();
                        adapter.setSelection(false);

                        // alla fine della modalita selezione riporta indietro la toolbar
                        toolbar.setVisibility(View.VISIBLE);

                        return true;
                    }
                });
    }

    private Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null
        );

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        }
        else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        else
            return null;
    }

    /*
    Gestione del menu in alto
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The grid-size popup is anchored to popup_menu_view, and its menu depends on orientation.
        if (id == R.id.action_visual) {
            View anchor = findViewById(R.id.popup_menu_view);
            PopupMenu popup = new PopupMenu(this, anchor);
            int orientation = getResources().getConfiguration().orientation;
            if (orientation != Configuration.ORIENTATION_LANDSCAPE)
                popup.getMenuInflater().inflate(R.menu.menu_grid_port, popup.getMenu());
            else
                popup.getMenuInflater().inflate(R.menu.menu_grid_land, popup.getMenu());

            // Checks the item at index pref_grid, so each of the portrait and landscape grid menus
            // needs at least three items, ordered small, medium, large.
            popup.getMenu().getItem(pref_grid).setChecked(true); //setta dinamicamente quale e selezionato

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    int sub_id = item.getItemId();
                    item.setChecked(true);
                    SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Each size choice is saved for future launches and applied at once by calling
                    // onResume, which rebuilds the layout manager with the new column count.
                    if (sub_id == R.id.grid_small) {
                        pref_grid = 0;
                        editor.putInt("photos_grid", pref_grid);
                        editor.apply();
                        onResume();
                    }
                    else if (sub_id == R.id.grid_medium) {
                        pref_grid = 1;
                        editor.putInt("photos_grid", pref_grid);
                        editor.apply();
                        onResume();
                    }
                    else if (sub_id == R.id.grid_large) {
                        pref_grid = 2;
                        editor.putInt("photos_grid", pref_grid);
                        editor.apply();
                        onResume();
                    }

                    return true;
                }
            });

            popup.show();
        }

        // Returns the superclass result for every item, including the grid-size item handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    /*
    Spostamento di un file da inputPath a outputPath
     */

    private boolean moveFile(String inputPath, String outputPath, boolean isCancel) throws IOException {
        // Tries a rename first. If the rename works, the MediaStore row is moved to the new path
        // in the Video or Images table, chosen by extension, and zero updated rows reports failure
        // even though the file did move. If the rename fails, the file is copied into the target
        // folder and the source is deleted only when the copy succeeded. For example, moving
        // "/storage/emulated/0/DCIM/a.jpg" into "<bin>/" gives target "<bin>/a.jpg".
        boolean success = true;
        File source = new File(inputPath);
        File target = new File(outputPath, source.getName());

        if (source.renameTo(target)) {
            String target_name = target.getName();
            ContentResolver contentResolver = getContentResolver();
            ContentValues values = new ContentValues();
            if (target_name.endsWith(".mp4") || target_name.endsWith(".mpeg4") || target_name.endsWith(".m4a") || target_name.endsWith(".3gp") ||
                    target_name.endsWith(".mkv") || target_name.endsWith(".avi") || target_name.endsWith(".webm")) {
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                int n = contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[] {inputPath});
                if (n == 0)
                    success = false;
            }
            else {
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                int n = contentResolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[] {inputPath});
                if (n == 0)
                    success = false;
            }
        }
        else {
            // copyFile also inserts a MediaStore row for the target, and deleteFile removes the
            // source's row, so the media index follows the file on this path too.
            success = copyFile(source.getAbsolutePath(), target.getParent(), false);

            if (success)
                success = deleteFile(source);
        }

        // Outside undo, the slot records the source folder and the full target path, even when the
        // move failed. For the example above: "/storage/emulated/0/DCIM" and "<bin>/a.jpg".
        if (isCancel == false) {
            inpath[outpath_idx] = source.getParent();
            outpath[outpath_idx] = target.getAbsolutePath();
            outpath_idx++;
        }

        return success;
    }

    /*
    Copia del file da inputPath a outputPath.
    Se la destinazione non e scrivibile direttamente (SD Card esterna) si usa il framework di Android:
     - da Lollipop (API 21) tramite DocumentFile
     - su KitKat (API 19 e 20) tramite il MediaStore
     - nelle versioni precedenti la copia fallisce
     */
    //editName aggiunge il suffisso _copia al nome del file copiato
    private boolean copyFile(String inputPath, String outputPath, boolean editName) {
        // Copies inputPath into the folder outputPath, then registers the copy in the Video or
        // Images table by extension. It returns false when the copy fails or when the MediaStore
        // insert returns null.
        FileInputStream in = null;
        OutputStream out = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        File target;
        File source = new File(inputPath);

        String out_name = source.getName();
        // Inserts "_copia" before the last dot: "beach.jpg" becomes "beach_copia.jpg" and
        // "a.b.png" becomes "a.b_copia.png". A name without a dot is left unchanged.
        if (editName) {
            for (int i = out_name.length() - 1; i >= 0; i--) {
                if (out_name.charAt(i) == '.') {
                    String ext = out_name.substring(i);
                    out_name = out_name.substring(0, i) + "_copia" + ext;
                    break;
                }
            }
        }

        target = new File(outputPath, out_name);

        try {
            in = new FileInputStream(source);
            // When isWritable's probe succeeds, the whole file is copied through transferTo;
            // otherwise the removable-card path below is taken.
            if (isWritable(target)) {
                out = new FileOutputStream(target);
                inChannel = in.getChannel();
                outChannel = ((FileOutputStream) out).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
            else {
                // scrittura su SD Card esterna
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Resolves the target under the granted card tree; getDocumentFile creates
                    // missing folders and the file itself, so the stream opens on a new document.
                    DocumentFile targetDocument = getDocumentFile(target, false);
                    if (targetDocument != null)
                        out = getContentResolver().openOutputStream(targetDocument.getUri());
                    if (out != null) {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = in.read(buffer)) != -1)
                            out.write(buffer, 0, len);
                    }
                    else
                        return false;
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat the target is written through its MediaStore Files Uri;
                    // getUriFromFile inserts a row for the path when none exists.
                    Uri uri = getUriFromFile(target.getAbsolutePath());
                    if (uri != null)
                        out = getContentResolver().openOutputStream(uri);
                    if (out != null) {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = in.read(buffer)) != -1)
                            out.write(buffer, 0, len);
                    }
                    else
                        return false;
                }
                else
                    return false;
            }
        }
        catch (Exception e) {
            Log.e("PICNIC ERROR", "Error when copying file from " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), e);
            return false;
        }
        finally {
            // Each stream or channel is closed in turn, and any exception, including one from a
            // stream left null, is swallowed.
            try {
                in.close();
                out.close();
                inChannel.close();
                outChannel.close();
            }
            catch (Exception e) { }
        }

        // Registers the new copy in the media index. A null insert makes the copy count as failed
        // even though its bytes were written.
        String target_name = target.getName();
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        if (target_name.endsWith(".mp4") || target_name.endsWith(".mpeg4") || target_name.endsWith(".m4a") || target_name.endsWith(".3gp") ||
                target_name.endsWith(".mkv") || target_name.endsWith(".avi") || target_name.endsWith(".webm")) {
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            if (contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) == null) {
                return false;
            }
        }
        else {
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            if (contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) == null) {
                return false;
            }
        }

        // A renamed copy is recorded in outpath at the next slot.
        if (editName) {
            outpath[outpath_idx] = target.getAbsolutePath();
            outpath_idx++;
        }

        return true;
    }

    /**
     * Deletes the file, then its Video or Images MediaStore row. The file is removed directly if
     * possible, otherwise through a DocumentFile on Lollipop and above, or through a content Uri
     * on KitKat. Zero deleted MediaStore rows returns false even when the file is gone, so in
     * deleteExpiredFiles the bin row of a file with no index entry is kept and retried on each
     * purge.
     */
    public static boolean deleteFile(@NonNull File file) {
        //prima elimino fisicamente il file e dopo la sua voce nel MediaStore
        boolean succ = true;
        String path = file.getAbsolutePath();
        if (file.delete())
            succ = true;
        else {
            succ = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //per la scheda di memoria deve passare per un documentfile
                DocumentFile document = getDocumentFile(file, false);
                if (document != null)
                    succ = document.delete();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ContentResolver resolver = ctx.getContentResolver();
                try {
                    Uri uri = getUriFromFile(file.getAbsolutePath());
                    if (uri != null)
                        resolver.delete(uri, null, null);
                    // On KitKat, success is judged by whether the file still exists after the
                    // content delete, not by the number of rows the resolver reports.
                    if (!file.exists())
                        succ = true;
                    else
                        succ = false;
                }
                catch (Exception e) {
                    Log.e("PICNIC ERROR", "Error when deleting file " + file.getAbsolutePath(), e);
                    return false;
                }
            }
        }

        //local storage e scheda di memoria
        ContentResolver contentResolver = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        if (path.endsWith(".mp4") || path.endsWith(".mpeg4") || path.endsWith(".m4a") || path.endsWith(".3gp") ||
                path.endsWith(".mkv") || path.endsWith(".avi") || path.endsWith(".webm")) {
            values.put(MediaStore.MediaColumns.DATA, path);
            int n = contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            if (n == 0)
                return false;
        }
        else {
            values.put(MediaStore.MediaColumns.DATA, path);
            int n = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            if (n == 0)
                return false;
        }

        return succ;
    }

    /**
     * Permanently removes bin files whose elimination date is more than bin_time days old (default
     * 7), together with their deleted_files rows.
     */
    private void deleteExpiredFiles() {
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int bin_time = preferences.getInt("bin_time", 7);

        /*
        Calcolo della data oltre la quale i file nel cestino vengono eliminati definitivamente
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The cutoff is now minus bin_time days. With bin_time 7, a row stamped eight days ago
        // sorts before the cutoff string and is purged, and one stamped six days ago stays.
        calendar.add(Calendar.DAY_OF_YEAR, -bin_time);
        date = calendar.getTime();

        BinDB database = new BinDB(ctx);
        Cursor c;
        String[] select = {
                "current_path",
                "elimination_date"
        };
        SQLiteDatabase db = database.getReadableDatabase();
        c = db.query(
                "deleted_files",
                select,
                "elimination_date" + "<" + "'" + dateFormat.format(date) + "'",
                null, null, null, null
        );
        if (c.getCount() > 0) {
            boolean isSucc = true;
            for (int i=0; i<c.getCount(); i++) {
                c.moveToPosition(i);
                // A database row is removed only when deleteFile reports success, so a failed
                // deletion is tried again on the next creation.
                isSucc = deleteFile(new File(c.getString(c.getColumnIndex("current_path"))));
                if (isSucc)
                    db.delete("deleted_files", "current_path=?", new String[] {c.getString(c.getColumnIndex("current_path"))});
            }
        }
        c.close();
        db.close();
    }

    /**
     * Returns the Files-table Uri for an exact path, taking the newest DATE_ADDED row when several
     * match. When none matches, it inserts a row holding only the path and returns the insert's
     * result, so a lookup can add an index entry. It returns null when the query itself returns no
     * cursor.
     */
    public static Uri getUriFromFile(String path) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor filecursor = resolver.query(MediaStore.Files.getContentUri("external"), new String[]{MediaStore.Files.FileColumns._ID}, MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, MediaStore.MediaColumns.DATE_ADDED + " desc");
        if(filecursor == null)
            return null;
        filecursor.moveToFirst();
        if (filecursor.isAfterLast()) {
            filecursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            return resolver.insert(MediaStore.Files.getContentUri("external"), values);
        }
        else {
            int imageId = filecursor.getInt(filecursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(Integer.toString(imageId)).build();
            filecursor.close();
            return uri;
        }
    }

    /**
     * Probes by opening the file in append mode, which leaves existing content intact; a
     * FileNotFoundException means not writable. The result comes from canWrite after the probe.
     */
    public static boolean isWritable(@NonNull File file) {
        boolean isExisting = file.exists();

        try {
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.close();
            }
            catch (IOException e) { }
        }
        catch (FileNotFoundException e) {
            return false;
        }

        boolean result = file.canWrite();

        //se non esiste deve essere eliminato
        if (!isExisting)
            file.delete();

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("CALLED", "OnActivity Result");
        // Request code 2 comes from triggerStorageAccessFramework. The picked Uri is saved in
        // preferences and in sd_uri, so later deletes skip the grant dialog.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri treeUri = data.getData();
            SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sd_uri", treeUri.toString());
            editor.apply();
            sd_uri = treeUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Persist access permissions.
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Persisting the grant keeps read and write access to the Uri after the app
                // restarts, matching the value stored in preferences.
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }

            Toast.makeText(this, getResources().getString(R.string.sd_auth_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On API 19 and 20, a single-document picker for any type is opened; from Lollipop on, a
     * folder-tree picker is opened. Both use request code 2; below KitKat nothing happens.
     */
    private void triggerStorageAccessFramework() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            startActivityForResult(intent, 2);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 2);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static DocumentFile getDocumentFile(final File file, final boolean isDirectory) {
        String baseFolder = getExtSdCardFolder(file); //path assoluto alla scheda di memoria
        Uri treeUri;
        DocumentFile documentFile;
        DocumentFile nextDocument = null;

        if (baseFolder == null)
            return null;

        String relativePath = null;
        try {
            String fullPath = file.getCanonicalPath();
            // The extra 1 drops the separator after the card root. For example,
            // "<card>/DCIM/a.jpg" gives "DCIM/a.jpg", which splits into ["DCIM", "a.jpg"].
            relativePath = fullPath.substring(baseFolder.length() + 1);
        }
        catch (IOException e) {
            return null;
        }

        treeUri = sd_uri;

        if (treeUri != null) {
            //il documentfile viene creato partendo dall'uri
            documentFile = DocumentFile.fromTreeUri(ctx, treeUri);
        }
        else
            return null;

        // cerca (o crea) ogni parte del path relativo
        String[] parts = relativePath.split("\\/");
        for (int i = 0; i < parts.length; i++) {
            nextDocument = documentFile.findFile(parts[i]);
            if (nextDocument == null) {
                if ((i < parts.length - 1) || isDirectory)
                    nextDocument = documentFile.createDirectory(parts[i]);
                else
                    nextDocument = documentFile.createFile("image", parts[i]);
            }
            documentFile = nextDocument;
        }

        return nextDocument;
    }

    /**
     * Returns the first card root that is a string prefix of the file's canonical path, or null
     * when none matches or canonicalization fails.
     */
    public static String getExtSdCardFolder(final File file) {
        String[] extSdPaths = getExtSdCardPaths();
        try {
            for (int i = 0; i < extSdPaths.length; i++) {
                if (file.getCanonicalPath().startsWith(extSdPaths[i]))
                    return extSdPaths[i];
            }
        }
        catch (IOException e) {
            return null;
        }

        return null;
    }

    /**
     * Lists removable volume roots on KitKat and above: every app-specific external dir other than
     * the primary one is cut at "/Android/data". For example,
     * "<card>/Android/data/com.sollatia.picnic/files/external" gives "<card>". Dirs without that
     * marker are logged and skipped, and below KitKat the array is empty.
     */
    private static String[] getExtSdCardPaths() {
        List<String> paths = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (File file : ctx.getExternalFilesDirs("external")) {
                if (file != null && !file.equals(ctx.getExternalFilesDir("external"))) {
                    int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                    if (index < 0)
                        Log.w("getExt", "Unexpected external file dir: " + file.getAbsolutePath());
                    else {
                        String path = file.getAbsolutePath().substring(0, index);
                        try {
                            // Canonicalized so that it compares with the canonical paths used in
                            // getExtSdCardFolder; on failure the raw path is kept.
                            path = new File(path).getCanonicalPath();
                        }
                        catch (IOException e) { }
                        paths.add(path);
                    }
                }
            }
        }

        return paths.toArray(new String[paths.size()]);
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Saves the scroll position before leaving, so the next onResume returns to it.
        if (llm != null)
            list_pos = llm.findFirstCompletelyVisibleItemPosition();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Disposes the billing helper once the activity is gone; an IllegalArgumentException
            // from dispose is printed and ignored.
            if (mHelper != null) mHelper.dispose();
            mHelper = null;
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 0 comes from the permission dialog in onResume. Neither outcome triggers
        // anything here; the grid is loaded only by a later onResume that finds the permission
        // granted.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                }
                return;
            }
        }
    }

    /*
    Gestione degli SO in cui ci sono i tasti soft
     */

    public boolean hasSoftKeys() {
        // On API 17 and above, any difference between the real display size and the size available
        // to the app counts as on-screen keys. For example, a real 1080x1920 with a usable
        // 1080x1794 gives true. Below API 17, a device with neither a permanent menu key nor a
        // back key counts as having soft keys.
        boolean hasSoftwareKeys = false;

        if (Build.VERSION.SDK_INT >= 17) {
            Display d = getWindowManager().getDefaultDisplay();
            //il metodo getRealMetrics fu aggiunto nella versione 17 dell'API
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            //controllo se la dimensione dello schermo fisico e maggiore rispetto a quello disponibile
            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            if (realWidth - displayWidth > 0 || realHeight - displayHeight > 0)
                hasSoftwareKeys = true;
        }
        else {
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if(!hasMenuKey && !hasBackKey)
                hasSoftwareKeys = true;
        }

        return hasSoftwareKeys;
    }

    /**
     * Dark backgrounds are pure black when theme_amoled is set and the default dark colour
     * otherwise. The toolbar popup takes the activity's own theme, and the seven drawer icons and
     * labels are recoloured for contrast.
     */
    private void setDarkTheme() {
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean isAmoled = preferences.getBoolean("theme_amoled", false);
        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
        ScrollView drawer_container = (ScrollView) findViewById(R.id.drawer_container);
        if (container != null) {
            if (!isAmoled)
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }
        if (drawer_container != null) {
            if (!isAmoled)
                drawer_container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                drawer_container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }

        try {
            toolbar.setPopupTheme(getPackageManager().getActivityInfo(getComponentName(), 0).theme);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageView img_photos = (ImageView) findViewById(R.id.nav_drawer_photos_img);
        ImageView img_videos = (ImageView) findViewById(R.id.nav_drawer_videos_img);
        ImageView img_priv = (ImageView) findViewById(R.id.nav_drawer_private_img);
        ImageView img_bin = (ImageView) findViewById(R.id.nav_drawer_bin_img);
        ImageView img_settings = (ImageView) findViewById(R.id.nav_drawer_settings_img);
        ImageView img_info = (ImageView) findViewById(R.id.nav_drawer_info_img);
        ImageView img_feedback = (ImageView) findViewById(R.id.nav_drawer_feedback_img);

        TextView text_photos = (TextView) findViewById(R.id.nav_drawer_photos_text);
        TextView text_videos = (TextView) findViewById(R.id.nav_drawer_videos_text);
        TextView text_priv = (TextView) findViewById(R.id.nav_drawer_private_text);
        TextView text_bin = (TextView) findViewById(R.id.nav_drawer_bin_text);
        TextView text_settings = (TextView) findViewById(R.id.nav_drawer_settings_text);
        TextView text_info = (TextView) findViewById(R.id.nav_drawer_info_text);
        TextView text_feedback = (TextView) findViewById(R.id.nav_drawer_feedback_text);

        img_photos.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_videos.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_priv.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_bin.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_settings.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_info.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_feedback.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));

        text_photos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_videos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_priv.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_bin.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_settings.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_info.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_feedback.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    /*
    Se l'utente ha effettuato una donazione nasconde la pubblicita
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (!result.isFailure()) {
                try {
                    if (inventory.hasPurchase("don_1") || inventory.hasPurchase("don_2") || inventory.hasPurchase("dun_3") || inventory.hasPurchase("don_big")) {
                        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("photo_enhancememnt", true);
                        editor.apply();

                        AdView ad_tv = (AdView) findViewById(R.id.adView);
                        if (ad_tv != null)
                            ad_tv.setVisibility(View.GONE);
                        list.setPadding(0, 0, 0, 0);
                    }
                }
                catch (NullPointerException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
