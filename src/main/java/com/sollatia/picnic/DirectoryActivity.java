/*
 * Shows the images of one MediaStore bucket as a drag-select grid and lets the user open, share,
 * bin, copy or move them, protect or exclude the folder, or hand a selection back to an app that
 * asked to pick images. onCreate reads the intent extras and preferences into fields, several of
 * them static, and onResume rebuilds the adapter from getData, so every action that changes files
 * or order ends by calling onResume to re-query. Long press starts drag selection and
 * onDragSelectionChanged builds the contextual bar whose actions run moveFile and copyFile; these
 * record sources in inpath and targets in outpath at outpath_idx, which the snackbar cancel
 * actions replay backwards. Destination folders come back through onFolderSelection or
 * onActivityResult, and writes to an SD card fall back to the Storage Access Framework through the
 * tree Uri held in sd_uri. The static helpers reach a content resolver through ctx, so they need
 * onCreate to have run first.
 */
package com.sollatia.picnic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DirectoryActivity extends AppCompatActivity implements PhotoAdapter.ClickListener,
        DragSelectRecyclerViewAdapter.SelectionListener, FolderChooserDialog.FolderCallback {

    /**
     * Folder of the shown photos; onCreate cuts the incoming path so it ends with a slash, and the
     * preference code drops that last slash again to get the form stored in protected_dirs and
     * excl_dirs.
     */
    private static String path;
    /**
     * Bucket id from the intent, used as the single argument of the LIKE filter in getData.
     */
    private static String id;
    /**
     * Index 0 to 5 of the chosen sort; it also indexes the order popup's items, so the menu
     * entries must stay in the same order as the cases below.
     */
    private static int pref_order;
    /**
     * Size step 0, 1 or 2 from the grid popup; onResume adds it to the base of 3 columns.
     */
    private int pref_grid;
    /**
     * ORDER BY clause passed to the MediaStore query, kept in step with pref_order by onCreate and
     * the order popup.
     */
    private static String order_by;
    /**
     * First fully visible grid position, saved before leaving or refreshing and restored by
     * onResume.
     */
    private int list_pos = 0;
    /**
     * move picks move or copy when a destination folder comes back; theme is true for the light
     * theme and false for dark.
     */
    private boolean move, theme;
    private DragSelectRecyclerView list;
    private PhotoAdapter adapter;
    /**
     * Static so the static helpers can reach a content resolver; it is set in onCreate, so
     * getData, deleteFile, getUriFromFile, getDocumentFile and getExtSdCardPaths work only after
     * that.
     */
    private static Context ctx;
    private MaterialCab cab;
    /**
     * Undo record of the last batch: inpath holds each source's parent folder and outpath each
     * destination file, both sized to the selection count before the batch starts.
     */
    private String[] inpath, outpath;
    /**
     * Next free slot in inpath and outpath, and so the number of entries recorded so far in the
     * current batch.
     */
    private int outpath_idx;
    public Toolbar toolbar;
    /**
     * Tree Uri the user granted for the SD card; while it is null, delete, copy and move ask for
     * access on devices with a removable card.
     */
    private static Uri sd_uri;
    /**
     * Grid layout manager rebuilt in each onResume; other methods read the scroll position from
     * it, guarding for null.
     */
    private GridLayoutManager llm;

    /**
     * Intent action and MIME type; with a pick or get-content action for image types the
     * contextual bar offers returning the selection instead of editing.
     */
    private String action;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Every handler in this class uses the same "preferences" file.
        SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A value of 1 colors the navigation bar; any other value leaves it alone.
        int nav_color = pref.getInt("nav_color", 0);
        // The default true keeps the light theme; the dark style must be set before setContentView
        // so the views inflate with it.
        theme = pref.getBoolean("theme", true);

        if (!theme)
            setTheme(R.style.DarkTheme);

        // Status and navigation bar colors can only be set from API 21, so older devices keep the
        // system colors.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
            if (nav_color == 1)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }

        setContentView(R.layout.activity_directory);
        // Saved before any static helper runs, since getData and the storage helpers read ctx.
        ctx = this;

        Intent intent = getIntent();
        // Display name only; it becomes the toolbar title.
        String name = intent.getStringExtra("name");
        path = intent.getStringExtra("path");
        id = intent.getStringExtra("id");
        action = intent.getStringExtra("action");
        type = intent.getStringExtra("type");

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(name);
        }

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and acts as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after setSupportActionBar because setDarkTheme sets the toolbar's popup theme as
        // well as the background.
        if (!theme) setDarkTheme();

        // Restores the SD card grant saved by onActivityResult, so access given once is reused on
        // later visits.
        if (pref.getString("sd_uri", null) != null) sd_uri = Uri.parse(pref.getString("sd_uri", null));

        // Default 2 sorts newest modification first; a stored value outside 0 to 5 matches no case
        // and leaves order_by as it already was, a static value that survives across instances.
        pref_order = pref.getInt("dir_order", 2);
        switch(pref_order) {
            case 0:
                order_by = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
                break;
            case 1:
                order_by = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
                break;
            case 2:
                order_by = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
                break;
            case 3:
                order_by = MediaStore.Images.Media.DATE_MODIFIED + " ASC";
                break;
            case 4:
                order_by = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
                break;
            case 5:
                order_by = MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC";
                break;
        }

        // Default 0 gives 3 columns in portrait.
        pref_grid = pref.getInt("photos_grid", 0);
        list = (DragSelectRecyclerView) findViewById(R.id.list);

        // Keeps everything up to the last slash, so "/sdcard/Pics/x.jpg" becomes "/sdcard/Pics/";
        // a path already ending in a slash matches at once and stays whole, and the loop stops
        // before index 0, so a lone leading slash is never used as the cut.
        for (int i = path.length() - 1; i > 0; i--) {
            if (path.charAt(i) == '/') {
                path = path.substring(0, i + 1);
                break;
            }
        }

        // When this flag is true the banner is hidden and the grid padding cleared; otherwise a
        // banner ad is requested.
        boolean ad = pref.getBoolean("photo_enhancememnt", false);

        if (!ad) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            if (mAdView != null) {
                mAdView.loadAd(adRequest);
            }
        } else {
            AdView ad_tv = (AdView) findViewById(R.id.adView);
            if (ad_tv != null) {
                ad_tv.setVisibility(View.GONE);
            }
            // With the banner gone the list's padding is set to zero on every side.
            list.setPadding(0,0,0,0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In landscape the grid gets 2 more columns than in portrait.
        int landscape_extra = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            landscape_extra = 2; // 2 extra photo columns in landscape mode

        // Keeps three off-screen item views ready for reuse.
        list.setItemViewCacheSize(3);
        // A new adapter over a fresh query each time, which is why the handlers below call
        // onResume to refresh after changing files, order or grid size.
        adapter = new PhotoAdapter(this, getData(), this);
        adapter.setClickListener(this);
        adapter.setSelectionListener(this);
        adapter.setSelection(false);
        list.setAdapter(adapter);
        // Columns are pref_grid plus the landscape extra plus 3: grid step 1 in landscape gives 1
        // + 2 + 3 = 6, step 0 in portrait gives 3.
        llm = new GridLayoutManager(this, pref_grid + landscape_extra + 3);
        // The saved position is applied before the manager is attached, so the new grid opens
        // where the user left it.
        llm.scrollToPositionWithOffset(list_pos, 0);
        list.setLayoutManager(llm);

        // An empty folder, such as after the last photo was binned or moved away, closes the
        // screen; finish does not return, so the lines below still run.
        if (adapter.getItemCount() == 0) {
            finish();
        }

        RecyclerFastScroller fastScroller = (RecyclerFastScroller) findViewById(R.id.fast_scroller);
        fastScroller.attachRecyclerView(list);
        // Below 100 photos the fast scroller is hidden.
        if (adapter.getItemCount() < 100) {
            fastScroller.setVisibility(View.GONE);
        }

        // The new adapter has no selection, so any open contextual bar is closed; its
        // onCabFinished restores the toolbar.
        if (cab != null)
            cab.finish();
    }

    /**
     * The folder screens' order (pref dir_order) for files read from the disk, as the player and
     * the slideshow list them; the date taken is read as the date modified.
     */
    static Comparator<File> fileOrder(final int pref_order) {
        return new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Name orders use String.compareTo, which is case sensitive, so "Z.jpg" sorts
                // before "a.jpg"; Long.compareTo compares times without the overflow a subtraction
                // could give.
                switch (pref_order) {
                    case 0:
                        return f1.getName().compareTo(f2.getName());
                    case 1:
                        return f2.getName().compareTo(f1.getName());
                    case 3:
                    case 5:
                        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                    default:
                        // Reached by 2, 4 and any value outside 0 to 5, all newest first.
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            }
        };
    }

    /**
     * Needs ctx, id and order_by already set; the result lists image paths in query order, and a
     * null cursor gives an empty list, which makes onResume close the screen.
     */
    public static List<PhotoValues> getData() {
        List<PhotoValues> data = new ArrayList<>();

        //indicates column names of the table to fetch
        String[] select = {MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA};
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver content_res = ctx.getContentResolver();
        // Rows of the bucket whose size is not zero; a bucket id with no % or _ characters makes
        // LIKE act as an exact match.
        Cursor cur = content_res.query(images, select,
                MediaStore.Images.Media.BUCKET_ID + " like ? " +
                        " AND " + MediaStore.Images.ImageColumns.SIZE + " != 0", new String[]{id}, order_by);

        if (cur != null) {
            int pos = 0;
            // Only the DATA column is read from the six projected ones; each row becomes one
            // PhotoValues holding its file path.
            for(int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);
                PhotoValues current = new PhotoValues();
                // pos counts up with i from 0, so each item's pos equals its index in the returned
                // list.
                current.pos = pos;
                current.img = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
                data.add(current);
                pos++;
            }
            cur.close();
        }

        return data;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Protected folders are stored without the trailing slash, so the slash onCreate left on
        // path is dropped before comparing; "/sdcard/Pics/" matches the stored "/sdcard/Pics".
        SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Set<String> dir_set = pref.getStringSet("protected_dirs", null);
        String[] prot_dirs = null;
        if (dir_set != null) prot_dirs = dir_set.toArray(new String[dir_set.size()]);

        // A protected folder gets a menu with the stop-protect action; any other folder gets the
        // normal one.
        String dir_path = path.substring(0, path.length()-1);
        if (prot_dirs != null && Arrays.asList(prot_dirs).contains(dir_path))
            getMenuInflater().inflate(R.menu.menu_protected_dir, menu);
        else
            getMenuInflater().inflate(R.menu.menu_dir, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // This local holds the menu item id and hides the static bucket id field inside this
        // method.
        final int id = item.getItemId();

        // Back is not a return; the checks below still run and the method ends in the superclass
        // call.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Order popup: each choice stores dir_order, sets the same ORDER BY text as onCreate for
        // that index, and calls onResume so the grid is re-queried in the new order.
        if (item.getItemId() == R.id.action_order) {
            View anchor = findViewById(R.id.popup_menu_view);
            PopupMenu popup = new PopupMenu(this, anchor);
            MenuInflater inf = popup.getMenuInflater();
            inf.inflate(R.menu.menu_dir_order, popup.getMenu());
            // pref_order indexes the popup items, so item 0 must be the name ascending entry and
            // item 5 the date taken ascending one.
            popup.getMenu().getItem(pref_order).setChecked(true);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final int sub_id = item.getItemId();
                    item.setChecked(true);

                    SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    // The six branches differ only in index and clause; a new order needs a case
                    // in onCreate, a branch here and a popup item at the matching position.
                    if (sub_id == R.id.order_0) {
                        pref_order = 0;
                        order_by = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();
                    }
                    else if (sub_id == R.id.order_1) {
                        pref_order = 1;
                        order_by = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();
                    }
                    else if (sub_id == R.id.order_2) {
                        pref_order = 2;
                        order_by = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();
                    }
                    else if (sub_id == R.id.order_3) {
                        pref_order = 3;
                        order_by = MediaStore.Images.Media.DATE_MODIFIED + " ASC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();
                    }
                    else if (sub_id == R.id.order_4) {
                        pref_order = 4;
                        order_by = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();
                    }
                    else if (sub_id == R.id.order_5) {
                        pref_order = 5;
                        order_by = MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();
                    }

                    return true;

                }
            });

            popup.show();
        }

        // The grid popup uses separate portrait and landscape menus, but the stored step 0 to 2 is
        // the same in both, and the landscape extra is added in onResume.
        if (item.getItemId() == R.id.action_visual) {
            View anchor = findViewById(R.id.popup_menu_view);
            PopupMenu popup = new PopupMenu(this, anchor);
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                popup.getMenuInflater().inflate(R.menu.menu_grid_port, popup.getMenu());
            else
                popup.getMenuInflater().inflate(R.menu.menu_grid_land, popup.getMenu());

            // pref_grid picks the checked item, so each grid menu must list small, medium and
            // large in that order.
            popup.getMenu().getItem(pref_grid).setChecked(true);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final int sub_id = item.getItemId();
                    item.setChecked(true);

                    SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    // The step is saved as photos_grid and onResume builds a grid with that many
                    // extra columns over the base 3.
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

        // The slideshow settings get the folder path with its trailing slash.
        if (item.getItemId() == R.id.action_slideshow) {
            Intent intent = new Intent(this, SlideshowSettingsActivity.class);
            intent.putExtra("dir", path);
            startActivity(intent);
        }

        // Protecting a folder adds it to protected_dirs; the PIN dialog differs by whether a
        // password is already stored.
        if (item.getItemId() == R.id.action_protect) {

            final SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
            // A null password means no PIN has ever been set, so the first dialog below asks for a
            // new one.
            final String pref_password = pref.getString("password", null);

            // One inflated PIN view serves whichever of the two dialogs is built.
            final LinearLayout dialog_view = (LinearLayout) View.inflate(this, R.layout.pin_dialog, null);
            final EditText pin_et = (EditText) dialog_view.findViewById(R.id.pin_et);
            final CheckBox pin_cb = (CheckBox) dialog_view.findViewById(R.id.pin_cb);
            pin_cb.setText(getResources().getString(R.string.show_pin));
            if (!theme) { //set dark theme
                pin_et.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                pin_cb.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            }
            // The check box shows or masks the typed digits while the dialog is open.
            pin_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The plain number class shows the digits; the password variation masks
                        // them. The typeface and cursor are reset because changing the input type
                        // can alter both.
                        pin_et.setInputType(InputType.TYPE_CLASS_NUMBER);
                        pin_et.setTypeface(Typeface.DEFAULT);
                        pin_et.setSelection(pin_et.getText().length());
                    } else {
                        pin_et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        pin_et.setTypeface(Typeface.DEFAULT);
                        pin_et.setSelection(pin_et.getText().length());
                    }
                }
            });

            // First protection: the typed text becomes the stored password with no further check,
            // and the folder is added to the set.
            if (pref_password == null) { //TODO: also check if dir has been protected
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(R.string.new_pin)
                    .customView(dialog_view, false)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // toArray into an array one longer than the set leaves the last slot
                            // null, and the loop puts this folder there: {"/a"} becomes ["/a",
                            // "/cur"]; with no set yet the array is [null] and becomes ["/cur"].
                            Set<String> dir_set = pref.getStringSet("protected_dirs", null);
                            String[] prot_dirs = new String[1];
                            if (dir_set != null) prot_dirs = dir_set.toArray(new String[dir_set.size()+1]);

                            for (int i = prot_dirs.length-1; i >= 0; i--) {
                                if (prot_dirs[i] == null)
                                    prot_dirs[i] = path.substring(0, path.length()-1);
                            }

                            SharedPreferences.Editor editor = pref.edit();
                            // A fresh HashSet is saved, which also drops a second copy if the
                            // folder was already in the set.
                            Set<String> mySet = new HashSet<>(Arrays.asList(prot_dirs));
                            editor.putStringSet("protected_dirs", mySet);
                            // Stores the PIN just typed, which is what sets it on first use.
                            editor.putString("password", pin_et.getText().toString());
                            editor.apply();

                            Snackbar snackbar = Snackbar
                                    .make(list, getResources().getString(R.string.protect_succ), Snackbar.LENGTH_SHORT);
                            snackbar.show();

                        }
                    });
                MaterialDialog dialog = builder.build();
                // Opens the soft keyboard with the dialog so the PIN can be typed at once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(R.string.pin)
                    .customView(dialog_view, false)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // Only the stored PIN adds the folder; the matching text is written
                            // back as the password unchanged, and a wrong PIN shows the failure
                            // message and changes nothing.
                            if (pin_et.getText().toString().equals(pref_password)) {

                                final SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                                Set<String> dir_set = pref.getStringSet("protected_dirs", null);
                                String[] prot_dirs = new String[1];
                                if (dir_set != null) prot_dirs = dir_set.toArray(new String[dir_set.size()+1]);

                                for (int i = prot_dirs.length-1; i >= 0; i--) {
                                    if (prot_dirs[i] == null)
                                        prot_dirs[i] = path.substring(0, path.length()-1);
                                }

                                SharedPreferences.Editor editor = pref.edit();
                                Set<String> mySet = new HashSet<>(Arrays.asList(prot_dirs));
                                editor.putStringSet("protected_dirs", mySet);
                                editor.putString("password", pin_et.getText().toString());
                                editor.apply();

                                Snackbar snackbar = Snackbar
                                        .make(list, getResources().getString(R.string.protect_succ), Snackbar.LENGTH_SHORT);
                                snackbar.show();
                            } else {
                                Snackbar snackbar = Snackbar
                                        .make(list, getResources().getString(R.string.protect_fail), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }
                    });
                MaterialDialog dialog = builder.build();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        }

        // After confirmation stopProtecting removes this folder from the protected set and closes
        // the screen.
        if (id == R.id.action_stop_protect) {
            int text_color = Color.BLACK;
            // Dialog text is white on the dark theme so it stays readable.
            if (!theme) text_color = Color.WHITE;
            new MaterialDialog.Builder(this)
                .title(R.string.action_stop_protect)
                .content(R.string.stop_protect_text)
                .contentColor(text_color)
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        stopProtecting();
                    }
                })
                .show();
        }

        // Excluding appends the folder to excl_dirs with the same spare null slot method as
        // protection, then calls stopProtecting, which also removes it from protected_dirs and
        // finishes the activity.
        if (id == R.id.action_exclude) {
            int text_color = Color.BLACK;
            if (!theme) text_color = Color.WHITE;
            new MaterialDialog.Builder(this)
                .title(R.string.action_exclude)
                .content(R.string.exclude_text)
                .contentColor(text_color)
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        //add folder to the exclusion list
                        SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        Set<String> dir_set = pref.getStringSet("excl_dirs", null);
                        String[] excl_dirs = new String[1];

                        if (dir_set != null) excl_dirs = dir_set.toArray(new String[dir_set.size()+1]);

                        for (int i = excl_dirs.length-1; i >= 0; i--) {
                            if (excl_dirs[i] == null)
                                excl_dirs[i] = path.substring(0, path.length()-1);
                        }

                        SharedPreferences.Editor editor = pref.edit();
                        Set<String> mySet = new HashSet<>(Arrays.asList(excl_dirs));
                        editor.putStringSet("excl_dirs", mySet);
                        editor.apply();

                        //stop protecting
                        stopProtecting();
                    }
                })
                .show();
        }

        // The detail screen gets the folder path and the number of photos currently in the grid.
        if (item.getItemId() == R.id.action_detail) {
            Intent intent = new Intent(this, InfoDirActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("number", adapter.getItemCount());
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void itemClicked(View view, String path, int pos, boolean selection) {

        // The scroll position is saved first so that returning from the viewer, or the next
        // onResume, shows the same spot.
        list_pos = llm.findFirstCompletelyVisibleItemPosition();
        if (selection) {

            adapter.toggleSelected(pos);
            // In selection mode cab must already exist, having been built by
            // onDragSelectionChanged; once nothing is selected the bar closes and the toolbar
            // returns.
            cab.setTitle("" + adapter.getSelectedCount());
            if (adapter.getSelectedCount() == 0) {
                cab.finish();
                toolbar.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside selection mode the viewer gets every path in grid order with the tapped
            // index, so it can page through the whole folder from that photo.
            String[] pics_list = new String[adapter.getItemCount()];
            for (int i = 0; i < adapter.getItemCount(); i++)
                pics_list[i] = adapter.getItemAtPosition(i).img;

            Intent intent = new Intent(this, PhotoActivity.class);
            intent.putExtra("files_list", pics_list);
            intent.putExtra("pos", pos);
            intent.putExtra("pages", adapter.getItemCount());
            startActivity(intent);
        }
    }

    @Override
    public void onLongClick(int index) {

        // Starts drag selection from the pressed item and hides the toolbar, which the contextual
        // bar replaces until onCabFinished.
        list.setDragSelectActive(true, index);
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void onDragSelectionChanged(int i) {

        // Called on each change of the selection count, and each call builds a new contextual bar
        // whose title is that count.
        int menu = R.menu.menu_cab;
        // type is tested first, so action is compared only when a type was given; an image pick or
        // get-content request swaps in the menu that returns the selection.
        if (type != null && (action.equals(Intent.ACTION_GET_CONTENT) ||
                action.equals(Intent.ACTION_PICK)) && type.startsWith("image/"))
            menu = R.menu.menu_sel_intent;

        // The menu actions below run on the selected indices the adapter reports at the time of
        // the click.
        cab = new MaterialCab(this, R.id.cab_stub)
                .setTitle("" + i)
                .setMenu(menu)
                .setPopupMenuTheme(R.style.ThemeOverlay_AppCompat_Light)
                .setContentInsetStartRes(R.dimen.mcab_default_content_inset)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setCloseDrawableRes(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
                .start(new MaterialCab.Callback() { //action buttons in the contextual menu
                    @Override
                    public boolean onCabCreated(MaterialCab cab, Menu menu) {
                        return true;
                    }

                    @Override
                    public boolean onCabItemClicked(MenuItem item) {

                        final int id = item.getItemId();

                        // Sharing sends one content Uri per selected photo in a single
                        // ACTION_SEND_MULTIPLE chooser; a NullPointerException while building it
                        // ends in a generic error toast.
                        if (id == R.id.action_share) {
                            try{

                                Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                share.setType("image/*");
                                ArrayList<Uri> files = new ArrayList<>();
                                Integer[] selected_idx = adapter.getSelectedIndices();
                                for (int i = 0; i < selected_idx.length; i++) {
                                    PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                    files.add(getImageContentUri(new File(ph_val.img)));
                                }
                                // Lets the receiving app read the shared content Uris.
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                startActivity(Intent.createChooser(share, getResources().getString(R.string.action_share)));

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                Toast.makeText(DirectoryActivity.this, getResources().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Delete moves the photos into the app's bin and records each one in the
                        // deleted_files table, with a cancel action that moves them back.
                        if (id == R.id.action_delete) {
                            String[] storages = getExtSdCardPaths();
                            // On KitKat and later with a removable card present but no grant yet,
                            // the user is asked to grant access and nothing is deleted this time.
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                                    (storages.length > 0) && (sd_uri == null)) {
                                new MaterialDialog.Builder(DirectoryActivity.this)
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
                                // Inside this branch path is the app's external files folder,
                                // hiding the folder field.
                                final String path = DirectoryActivity.this.getExternalFilesDir(null).getAbsolutePath();

                                Integer[] selected_idx = adapter.getSelectedIndices();
                                // Rows for each binned photo go into deleted_files, and the cancel
                                // action removes them again.
                                SQLiteDatabase db_write = new BinDB(ctx).getWritableDatabase();
                                inpath = new String[selected_idx.length];
                                outpath = new String[selected_idx.length];
                                // Reset before the batch so moveFile records this selection from
                                // slot 0.
                                outpath_idx = 0;
                                boolean allSucc = true;
                                for (int i = 0; i < selected_idx.length; i++) {
                                    PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                    try {
                                        // The bin folder comes from BinActivity.binFolderFor for
                                        // the app folder and the photo's file name; a trailing
                                        // slash is added when missing before the move.
                                        String bin_dir = BinActivity.binFolderFor(path, new File(ph_val.img).getName());
                                        if (bin_dir.endsWith("/"))
                                            isSucc = moveFile(ph_val.img, bin_dir, false);
                                        else
                                            isSucc = moveFile(ph_val.img, bin_dir + "/", false);

                                        //add picture to db
                                        if (isSucc) {
                                            // current_path is the bin location, old_path the place
                                            // the photo came from, so the photo can be found and
                                            // put back later.
                                            ContentValues values = new ContentValues();
                                            values.put("current_path", new File(bin_dir, (new File(ph_val.img)).getName()).getAbsolutePath());
                                            values.put("old_path", ph_val.img);
                                            // The deletion time is written as year-month-day
                                            // hour:minute:second in the device's default time
                                            // zone.
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date date = new Date();
                                            values.put("elimination_date", dateFormat.format(date));

                                            db_write.insertOrThrow("deleted_files", null, values);
                                        }
                                        else
                                            allSucc = false;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Only a batch where every move worked gets the cancel action; the
                                // grid is refreshed first so binned photos leave it.
                                if (allSucc) {
                                    adapter.notifyDataSetChanged();
                                    if (llm != null)
                                        list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                    onResume();

                                    Snackbar snackbar = Snackbar
                                            .make(list, getResources().getString(R.string.delete_succ), Snackbar.LENGTH_SHORT)
                                            .setAction(android.R.string.cancel, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                    boolean isSucc = true;
                                                    // Each recorded photo moves from its bin path back
                                                    // into its recorded source folder; isCancel true
                                                    // stops these moves being recorded again, so the
                                                    // arrays still describe the original batch.
                                                    for (int i = 0; i < outpath.length; i++) {
                                                        try {
                                                            isSucc = moveFile(outpath[i], inpath[i] + "/", true);
                                                            // A file that stays in the bin keeps its row.
                                                            if (isSucc)
                                                                db_write.delete("deleted_files", "current_path=?", new String[] {outpath[i]});
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    if (isSucc) {
                                                        adapter.notifyDataSetChanged();
                                                        if (llm != null)
                                                            list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                                        onResume();

                                                    }
                                                }
                                            })
                                            .setActionTextColor(ContextCompat.getColor(ctx, R.color.colorAccent));
                                    snackbar.show();
                                } else {
                                    // The files that did move leave the grid; they wait in the bin.
                                    onResume();
                                    Snackbar snackbar = Snackbar
                                            .make(list, getResources().getString(R.string.delete_fail), Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                }
                            }
                        }

                        // Marks every item in the grid as selected.
                        if (id == R.id.action_select_all) {

                            for (int i = 0; i < adapter.getItemCount(); i++)
                                adapter.setSelected(i, true);
                        }

                        // Copy needs the same SD card grant as delete, then offers two ways to
                        // choose the destination.
                        if (id == R.id.action_copy) {

                            String[] storages = getExtSdCardPaths();
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                                    (storages.length > 0) && (sd_uri == null)) {
                                new MaterialDialog.Builder(DirectoryActivity.this)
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
                                // Option 0 opens ChooseFolderActivity with the selection, answered
                                // in onActivityResult; option 1 opens the folder chooser dialog at
                                // /storage/, answered in onFolderSelection; move is set false in
                                // both so those handlers copy.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(DirectoryActivity.this);
                                dialog.setTitle(R.string.action_move)
                                        .setItems(R.array.move_opt, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case 0:
                                                        //custom copy
                                                        move = false;
                                                        Integer[] selected_idx = adapter.getSelectedIndices();
                                                        Intent intent = new Intent(DirectoryActivity.this,
                                                                ChooseFolderActivity.class);
                                                        intent.putExtra("indexes", selected_idx);
                                                        intent.putExtra("type", true);
                                                        // Request code 1: onActivityResult handles the
                                                        // answer only when the result code also equals 1.
                                                        startActivityForResult(intent, 1);
                                                        break;
                                                    case 1:
                                                        //default copy
                                                        move = false;
                                                        // The chosen folder arrives in onFolderSelection.
                                                        new FolderChooserDialog.Builder(DirectoryActivity.this)
                                                                .initialPath("/storage/")
                                                                .chooseButton(android.R.string.yes)
                                                                .show();
                                                        break;
                                                }
                                            }
                                        }).show();
                            }
                        }

                        // Move mirrors copy with move set true, so the same two destination
                        // handlers move instead.
                        if (id == R.id.action_move) {

                            String[] storages = getExtSdCardPaths();
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                                    (storages.length > 0) && (sd_uri == null)) {
                                new MaterialDialog.Builder(DirectoryActivity.this)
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
                                AlertDialog.Builder dialog = new AlertDialog.Builder(DirectoryActivity.this);
                                dialog.setTitle(R.string.action_move)
                                        .setItems(R.array.move_opt, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case 0:
                                                        //custom move
                                                        move = true;
                                                        Integer[] selected_idx = adapter.getSelectedIndices();
                                                        Intent intent = new Intent(DirectoryActivity.this,
                                                                ChooseFolderActivity.class);
                                                        intent.putExtra("indexes", selected_idx);
                                                        intent.putExtra("type", true);
                                                        startActivityForResult(intent, 1);
                                                        break;
                                                    case 1:
                                                        //default move
                                                        move = true;
                                                        new FolderChooserDialog.Builder(DirectoryActivity.this)
                                                                .initialPath("/storage/")
                                                                .chooseButton(android.R.string.yes)
                                                                .show();
                                                        break;
                                                }
                                            }
                                        }).show();
                            }
                        }

                        // Picker mode returns a result with content Uris for the selected photos
                        // and read permission, then closes so the calling app gets them.
                        if (id == R.id.action_check) {
                            try {
                                Intent share = new Intent();
                                share.setType("image/*");
                                ArrayList<Uri> files = new ArrayList<Uri>();
                                Integer[] selected_idx = adapter.getSelectedIndices();
                                for (int i = 0; i < selected_idx.length; i++) {
                                    PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                    files.add(getImageContentUri(new File(ph_val.img)));
                                }
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

                                // RESULT_OK with the Uri list in EXTRA_STREAM is the reply to the
                                // app that asked to pick images.
                                setResult(RESULT_OK, share);
                                finish();

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                Toast.makeText(DirectoryActivity.this,
                                        getResources().getString(R.string.unexpected_error),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }

                        return true;
                    }

                    // Runs when the bar closes, including the cab.finish in onResume: clears the
                    // selection, leaves selection mode and shows the toolbar again.
                    @Override
                    public boolean onCabFinished(MaterialCab cab) {
                        adapter.clearSelected();
                        adapter.setSelection(false);
                        toolbar.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
    }

    /**
     * The folder chooser's answer: moves or copies every selected photo into the chosen folder
     * depending on move, then refreshes and offers a cancel on full success.
     */
    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {

        // Combined with &= so one failed file makes the whole batch report failure while the rest
        // are still tried.
        boolean isSucc = true;

        Integer[] selected_idx = adapter.getSelectedIndices();
        inpath = new String[selected_idx.length];
        outpath = new String[selected_idx.length];
        // Reset so moveFile or copyFile records this batch from slot 0 for the cancel action.
        outpath_idx = 0;

        for (int i = 0; i < selected_idx.length; i++) {
            PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
            // Moves keep the file name; copies pass editName true, so each copy gets "_copia"
            // before its extension and is recorded for removal.
            if (move) {
                try {
                    if (folder.getAbsolutePath().endsWith("/"))
                        isSucc &= moveFile(ph_val.img, folder.getPath(), false);
                    else
                        isSucc &= moveFile(ph_val.img, folder.getPath() + "/", false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // A trailing slash is added only when the folder path lacks one.
                    if (folder.getAbsolutePath().endsWith("/"))
                        isSucc &= copyFile(ph_val.img, folder.getPath(), true);
                    else
                        isSucc &= copyFile(ph_val.img, folder.getPath() + "/", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On full success the grid is refreshed before the snackbar so moved photos already leave
        // the view.
        if (isSucc) {
            adapter.notifyDataSetChanged();
            if (llm != null)
                list_pos = llm.findFirstCompletelyVisibleItemPosition();
            onResume();

            // Cancelling a move moves each recorded file back into the folder it came from.
            if (move) {
                Snackbar snackbar = Snackbar
                    .make(list, getResources().getString(R.string.move_succ), Snackbar.LENGTH_LONG)
                    .setAction(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            boolean isSucc = true;
                            // outpath.length equals the selection count, and after a full success
                            // every slot holds a moved file.
                            for (int i = 0; i < outpath.length; i++) {
                                try {
                                    if (inpath[i].endsWith("/"))
                                        isSucc = moveFile(outpath[i], inpath[i], true);
                                    else
                                        isSucc = moveFile(outpath[i], inpath[i] + "/", true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (isSucc) {
                                adapter.notifyDataSetChanged();
                                if (llm != null)
                                    list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                onResume();
                            }
                        }
                    })
                    .setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                snackbar.show();
            } else {
                Snackbar snackbar = Snackbar
                    .make(list, getResources().getString(R.string.copy_succ), Snackbar.LENGTH_LONG)
                    .setAction(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            boolean isSucc = true;
                            // The loop stops at outpath_idx because copyFile records only copies
                            // that succeeded; each copy loses its MediaStore row and then its
                            // file.
                            for (int i = 0; i < outpath_idx; i++) {
                                //delete db entry
                                ContentResolver content_res = getContentResolver();
                                // Zero removed rows counts as a failed undo, as does a file still
                                // on disk after delete.
                                if (content_res.delete(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media.DATA + "=?",
                                        new String[]{outpath[i]}) == 0)
                                    isSucc = false;

                                //delete file
                                File pic = new File(outpath[i]);
                                pic.delete();
                                if (pic.exists())
                                    isSucc = false;
                            }

                            // The grid is refreshed only when every copy was removed.
                            if (isSucc) {
                                adapter.notifyDataSetChanged();
                                if (llm != null)
                                    list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                onResume();
                            }
                        }
                    })
                    .setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                snackbar.show();
            }
        } else {
            // What did move or copy is shown; the message tells that not all of it did.
            onResume();
            if (move) {
                Snackbar snackbar = Snackbar
                    .make(list, getResources().getString(R.string.move_fail), Snackbar.LENGTH_SHORT);
                snackbar.show();
            } else {
                Snackbar snackbar = Snackbar
                    .make(list, getResources().getString(R.string.copy_fail), Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }
    }

    /* moves the photo and updates the gallery
    isCancel is set when the operation has to be cancelled, because then the paths are not
    recorded anymore (it's the move/copy back operation)
    */
    private boolean moveFile(String inputPath, String outputPath, boolean isCancel) throws IOException {

        // Rename is tried first; when it fails, for example across storage volumes, a copy plus
        // delete is used, and the gallery row follows the file either way.
        boolean success;

        File source = new File(inputPath);
        File target = new File(outputPath, source.getName());
        // The target keeps the source name inside outputPath; new File joins the parts, so a
        // trailing slash on outputPath changes nothing here.
        success = source.renameTo(target);

        if (success) {

            //update gallery
            ContentResolver content_res = getContentResolver();

            //edit db entry
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, target.getAbsolutePath());
            // The existing MediaStore row is pointed at the new path; when no row matches the old
            // path the file has still moved but the call reports failure.
            if (content_res.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Images.Media.DATA + "=?", new String[]{inputPath}) == 0)
                success = false;

        } else {

            //rename operation didn't work, execute copy + delete
            success = copyFile(source.getAbsolutePath(), target.getParent(), false);
            // The copy keeps the name and is not recorded, and only a finished copy lets the
            // source be deleted, along with its gallery row inside deleteFile.
            if (success) {
                success = deleteFile(source);
            }
        }

        // Outside undo every attempt is recorded, failed or not: moving "/sdcard/A/x.jpg" into
        // "/sdcard/B/" stores "/sdcard/A" and "/sdcard/B/x.jpg", and the cancel later moves the
        // second back into the first; the arrays must have a free slot.
        if (!isCancel) {
            inpath[outpath_idx] = source.getParent();
            outpath[outpath_idx] = target.getAbsolutePath();
            outpath_idx++;
        }

        return success;
    }

    /* copies the photo and updates the gallery */
    private boolean copyFile(String inputPath, String outputPath, boolean editName) throws IOException {

        // Writes the file under outputPath, adds it to the gallery, and when editName is set
        // renames it and records it for undo; any failure returns false rather than throwing.
        File source = new File(inputPath);

        String out_name = source.getName();
        // "_copia" goes before the last dot: "IMG_1.jpg" gives "IMG_1_copia.jpg", "a.b.png" gives
        // "a.b_copia.png", and a name with no dot is kept unchanged.
        if(editName) {
            String ext;
            for (int i = out_name.length()-1; i >= 0; i--) {
                if (out_name.charAt(i) == '.') {
                    ext = out_name.substring(i);
                    out_name = out_name.substring(0, i) + "_copia" + ext;
                    break;
                }
            }
        }

        // An existing file of the same name is opened for writing, not appended to.
        File target = new File(outputPath, out_name);

        FileInputStream inStream = null;
        OutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        // The returns inside this try still pass through the finally below, so opened streams are
        // closed on every path.
        try {
            inStream = new FileInputStream(source);

            // First try the normal way
            if (isWritable(target)) {
                // standard way
                FileOutputStream output = new FileOutputStream(target);
                // The direct route copies the whole file with one channel transfer.
                outStream = output;
                inChannel = inStream.getChannel();
                outChannel = output.getChannel();
                // A place isWritable rejects goes through SAF on API 21 and up, a media store Uri
                // on API 19 and 20, and returns false below that.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } else {

                // The fallback copies through a 4096-byte buffer because only an OutputStream is
                // available there.
                int BUFFER = 4096;
                byte[] buf = new byte[BUFFER];

                // getDocumentFile walks from the granted tree and creates missing folders and the
                // file, so it needs sd_uri set.
                if (Build.VERSION.SDK_INT >= 21) {
                    // Storage Access Framework
                    DocumentFile targetDocument = getDocumentFile(target, false);
                    if (targetDocument != null)
                        outStream = getContentResolver().openOutputStream(targetDocument.getUri());
                } else if (Build.VERSION.SDK_INT >= 19) {
                    // Workaround for Kitkat ext SD card
                    Uri uri = getUriFromFile(target.getAbsolutePath());
                    if (uri != null)
                        outStream = getContentResolver().openOutputStream(uri);
                } else {
                    return false;
                }

                // No stream from either route means the target cannot be written, so the copy
                // fails.
                if (outStream != null) {
                    int len;
                    while ((len = inStream.read(buf)) != -1)
                        outStream.write(buf, 0, len);
                } else
                    return false;
            }
        } catch (Exception e) {
            Log.e("PICNIC ERROR", "Error when copying file from " + source.getAbsolutePath() + " to "
                    + target.getAbsolutePath(), e);
            return false;
        } finally {
            // Closing errors are ignored; the copy is judged by the steps before.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (Exception e) {}
        }

        //add picture to gallery
        ContentResolver content_res = getContentResolver();
        // The new file gets its own MediaStore row so it shows in the gallery; a null insert
        // result fails the copy even though the bytes were written.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, target.getAbsolutePath());
        if (content_res.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) == null)
            return false;

        // Recorded only after a full success, so outpath_idx counts copies that exist; the caller
        // must have sized outpath to the batch.
        if (editName) {
            outpath[outpath_idx] = target.getAbsolutePath();
            outpath_idx++;
        }

        return true;
    }

    /* deletes a file */
    public static boolean deleteFile(@NonNull final File file) {

        // Deletes the file and its gallery row; true only when both go, and the row's removal is
        // tried even when the file could not be deleted.
        String pic_path = file.getAbsolutePath();

        boolean succ = true;
        // A plain delete that fails goes to SAF on Lollipop and up, or to the media store on
        // KitKat; below KitKat the failure stands.
        if (!file.delete()) {
            succ = false;
            // Try the Storage Access Framework if it is just a normal file
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // SAF works only on the SD card with a granted sd_uri; otherwise getDocumentFile
                // returns null and succ stays false.
                final DocumentFile document = getDocumentFile(file, false);
                if (document != null) {
                    succ = document.delete();
                }
            }

            // Try the Kitkat workaround if we still don't succeed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                // On KitKat the file is removed through its media store Uri, and success is judged
                // by whether the file still exists afterwards.
                ContentResolver resolver = ctx.getContentResolver();
                try {
                    Uri uri = getUriFromFile(file.getAbsolutePath());
                    if (uri != null) {
                        resolver.delete(uri, null, null);
                    }
                    // An exception in this route returns false before the gallery row is touched.
                    succ = !file.exists();
                } catch (Exception e) {
                    Log.e("PICNIC ERROR", "Error when deleting file " + file.getAbsolutePath(), e);
                    return false;
                }
            }
        }

        //delete db entry
        ContentResolver content_res = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, pic_path);
        // Removes every MediaStore image row whose DATA equals the path; none removed counts as
        // failure.
        if (content_res.delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?",
                new String[] {pic_path}) == 0)
            succ = false;

        return succ;
    }

    /* stop protecting a folder */
    private void stopProtecting() {

        // Removes the current directory from protected_dirs. Only the first correct_idx slots of
        // correct_prot_dirs are kept.
        SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // When no set is stored the array is [null], which the loop below keeps as one null entry,
        // so allNull stays true and the key is written as null.
        Set<String> dir_set = pref.getStringSet("protected_dirs", null);
        String[] prot_dirs = new String[1];
        if (dir_set != null) prot_dirs = dir_set.toArray(new String[dir_set.size()]);

        String[] correct_prot_dirs = new String[prot_dirs.length];
        int correct_idx = 0;

        // allNull ends true when nothing but this folder, or nothing at all, was in the set.
        boolean allNull = true;
        for (int i = 0; i < prot_dirs.length; i++) {
            // Every copy of this folder's path is dropped and the rest packed to the front: {"/a",
            // "/cur"} gives ["/a", null] with correct_idx 1, saved as {"/a"}.
            if (prot_dirs[i] != null && prot_dirs[i].equals(path.substring(0, path.length()-1)))
                prot_dirs[i] = null;
            else {
                correct_prot_dirs[correct_idx] = prot_dirs[i];
                correct_idx++;
                if (prot_dirs[i] != null) allNull = false;
            }
        }

        SharedPreferences.Editor editor = pref.edit();
        // subList keeps only the packed entries, so the unused null slots at the end are not
        // saved.
        if (!allNull) {
            Set<String> mySet = new HashSet<>(Arrays.asList(correct_prot_dirs).subList(0, correct_idx));
            editor.putStringSet("protected_dirs", mySet);
        } else {
            // Writing null through the editor removes the key, so no protected folders remain.
            editor.putStringSet("protected_dirs", null);
        }
        editor.apply();
        // The screen closes after the change, so the protected menu is not shown for this folder
        // again.
        finish();
    }

    /**
     * Finds the media store Files Uri for a path, creating a row when none exists; null when the
     * query fails or the insert returns null.
     */
    public static Uri getUriFromFile(String path) {
        ContentResolver resolver = ctx.getContentResolver();
        // With several rows for one path, the most recently added one is used.
        Cursor filecursor = resolver.query(MediaStore.Files.getContentUri("external"),
                new String[]{BaseColumns._ID}, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{path}, MediaStore.MediaColumns.DATE_ADDED + " desc");

        if (filecursor == null) {
            return null;
        } else {
            filecursor.moveToFirst();

            // On an empty cursor moveToFirst leaves isAfterLast true, which is the no-row case
            // that inserts a new entry.
            if (filecursor.isAfterLast()) {
                filecursor.close();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                return resolver.insert(MediaStore.Files.getContentUri("external"), values);
            } else {
                // The row id is appended to the external Files content Uri to form the item's own
                // Uri.
                int imageId = filecursor.getInt(filecursor.getColumnIndex(BaseColumns._ID));
                Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(
                        Integer.toString(imageId)).build();
                filecursor.close();
                return uri;
            }
        }
    }

    /* checks if a file can be written */
    public static boolean isWritable(@NonNull final File file) {

        // Whether the file existed is noted first so the probe below does not leave a new empty
        // file behind.
        boolean isExisting = file.exists();

        try {
            // Append mode keeps an existing file's contents; a FileNotFoundException, such as for
            // a missing folder or no write access, means not writable.
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.close();
            } catch (IOException e) {
            }
        } catch (FileNotFoundException e) {
            return false;
        }
        // The file can be opened, and canWrite confirms write permission on it.
        boolean result = file.canWrite();

        // Ensure that file is not created during this process.
        if (!isExisting) {
            // noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        return result;
    }

    /**
     * Gives the images content Uri for a file: the existing row's id when found, a newly inserted
     * row when the file exists but has no row, and null otherwise.
     */
    private Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath },
                null);
        // The id is appended to the external images content path to form the item's Uri.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else if (cursor != null && imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            cursor.close();
            return getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("CALLED", "OnActivity Result");
        // For request 1 the answer is used only when ChooseFolderActivity returns result code 1,
        // matching the request code.
        if (requestCode == resultCode) {

            // move, set before ChooseFolderActivity was started, picks the move or the copy
            // branch.
            if (resultCode == 1) { //MOVE
                if(move) {
                    // The indices come back as a serialized array read as Object[], so they are
                    // copied into an Integer[] before use.
                    Object[] indexes = (Object[])data.getSerializableExtra("indexes");
                    Integer[] selected_idx = Arrays.copyOf(indexes, indexes.length, Integer[].class);

                    // The destination is the parent of the returned path: a returned "/sdcard/B/x"
                    // gives "/sdcard/B".
                    String path = data.getStringExtra("move_path");
                    File path_create = new File(path);
                    path = path_create.getParent();
                    boolean isSucc = true;
                    inpath = new String[selected_idx.length];
                    outpath = new String[selected_idx.length];
                    // The batch is reset and recorded as in onFolderSelection, so the cancel
                    // action undoes only these files.
                    outpath_idx = 0;
                    for (int i = 0; i < selected_idx.length; i++) {
                        PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                        try {
                            if (path.endsWith("/"))
                                isSucc &= moveFile(ph_val.img, path, false);
                            else
                                isSucc &= moveFile(ph_val.img, path + "/", false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isSucc) {
                        adapter.notifyDataSetChanged();
                        if (llm != null)
                            list_pos = llm.findFirstCompletelyVisibleItemPosition();
                        onResume();

                        Snackbar snackbar = Snackbar
                                .make(list, getResources().getString(R.string.move_succ), Snackbar.LENGTH_LONG)
                                .setAction(android.R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        boolean isSucc = true;
                                        // Each recorded file moves back into its recorded source
                                        // folder; the recorded folder never ends in a slash, so
                                        // one is always added.
                                        for (int i = 0; i < outpath.length; i++) {
                                            try {
                                                isSucc = moveFile(outpath[i], inpath[i] + "/", true);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        if (isSucc) {
                                            adapter.notifyDataSetChanged();
                                            if (llm != null)
                                                list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                            onResume();
                                        }
                                    }
                                })
                                .setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                        snackbar.show();
                    } else {
                        onResume();
                        Snackbar snackbar = Snackbar
                                .make(list, getResources().getString(R.string.move_fail), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } else { //copy
                    Object[] indexes = (Object[])data.getSerializableExtra("indexes");
                    Integer[] selected_idx = Arrays.copyOf(indexes, indexes.length, Integer[].class);

                    String path = data.getStringExtra("move_path");
                    File path_create = new File(path);
                    path = path_create.getParent();
                    boolean isSucc = true;

                    inpath = new String[selected_idx.length];
                    outpath = new String[selected_idx.length];
                    outpath_idx = 0;
                    for (int i = 0; i < selected_idx.length; i++) {
                        PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                        try {
                            // Copies get "_copia" in their names and are recorded only when they
                            // succeed, which the cancel loop below relies on.
                            if (path.endsWith("/"))
                                isSucc &= copyFile(ph_val.img, path, true);
                            else
                                isSucc &= copyFile(ph_val.img, path + "/", true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isSucc) {
                        adapter.notifyDataSetChanged();
                        if (llm != null)
                            list_pos = llm.findFirstCompletelyVisibleItemPosition();
                        onResume();

                        Snackbar snackbar = Snackbar
                                .make(list, getResources().getString(R.string.copy_succ), Snackbar.LENGTH_LONG)
                                .setAction(android.R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        boolean isSucc = true;
                                        // Each recorded copy loses its gallery row and its file,
                                        // as in the copy cancel of onFolderSelection.
                                        for (int i = 0; i < outpath_idx; i++) {
                                            //delete db entry
                                            ContentResolver content_res = getContentResolver();
                                            if (content_res.delete(
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                    MediaStore.Images.Media.DATA + "=?",
                                                    new String[]{outpath[i]}) == 0)
                                                isSucc = false;

                                            //delete file
                                            File pic = new File(outpath[i]);
                                            pic.delete();
                                            if (pic.exists())
                                                isSucc = false;
                                        }

                                        if (isSucc) {
                                            adapter.notifyDataSetChanged();
                                            if (llm != null)
                                                list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                            onResume();
                                        }
                                    }
                                })
                                .setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                        snackbar.show();
                    } else {
                        onResume();
                        Snackbar snackbar = Snackbar
                                .make(list, getResources().getString(R.string.copy_fail), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            }
        } else if (requestCode == 2) {
            // The SAF grant from triggerStorageAccessFramework: the Uri is saved for later visits
            // and kept in sd_uri for the current one.
            if (resultCode == Activity.RESULT_OK) {

                // Get Uri from URI Permission Intent Activity.
                Uri treeUri = data.getData();

                SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Stored as text because preferences cannot hold a Uri; onCreate parses it back.
                editor.putString("sd_uri", treeUri.toString());
                editor.apply();

                // The static field makes the grant visible to getDocumentFile at once.
                sd_uri = treeUri;

                // Persist Uri Permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // A persistable read and write grant keeps access after the device restarts.
                    DirectoryActivity.this.getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                Toast.makeText(this, getResources().getString(R.string.sd_auth_toast),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /* triggers the StorageAccessFramework to get Uri permissions */
    private void triggerStorageAccessFramework() {
        // KitKat lets the user pick a single document; Lollipop and later pick a whole folder
        // tree. Both answer with request code 2, and earlier versions start nothing.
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

    /*
     * Gets the DocumentFile of a file on the external SD card, creating the missing parts
     */
    public static DocumentFile getDocumentFile(final File file, final boolean isDirectory) {
        // Null when the file is not on a removable card, when its canonical path cannot be read,
        // or when no tree has been granted.
        String baseFolder = getExtSdCardFolder(file);

        if (baseFolder == null) {
            return null;
        }

        String relativePath = null;
        try {
            String fullPath = file.getCanonicalPath();
            // The part after the card root and its slash: root "/storage/sdcard1" and file
            // "/storage/sdcard1/DCIM/x.jpg" give "DCIM/x.jpg".
            relativePath = fullPath.substring(baseFolder.length() + 1);
        } catch (IOException e) {
            return null;
        }

        DocumentFile document = null;
        // Parts are matched from the top of the granted tree downward.
        if (sd_uri != null) {
            document = DocumentFile.fromTreeUri(ctx, sd_uri);
            // The path is split on slashes into one name per level.
            String[] parts = relativePath.split("\\/");

            for (int i = 0; i < parts.length; i++) {
                DocumentFile nextDocument = document.findFile(parts[i]);

                if (nextDocument == null) {
                    // A missing level is created as a folder unless it is the last part of a file
                    // path, which is created as a file with MIME type "image".
                    if ((i < parts.length - 1) || isDirectory) {
                        nextDocument = document.createDirectory(parts[i]);
                    } else {
                        nextDocument = document.createFile("image", parts[i]);
                    }
                }
                document = nextDocument;
            }
        }

        return document;
    }

    /**
     * Returns the first SD card root that the file's canonical path starts with as plain text, or
     * null when none matches or the path cannot be resolved.
     */
    public static String getExtSdCardFolder(final File file) {
        String[] extSdPaths = getExtSdCardPaths();
        try {
            for (int i = 0; i < extSdPaths.length; i++) {
                if (file.getCanonicalPath().startsWith(extSdPaths[i])) {
                    return extSdPaths[i];
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Get a list of external SD card paths. (Kitkat or higher.)
     *
     * @return A list of external SD card paths.
     */
    private static String[] getExtSdCardPaths() {
        // Each removable volume's root is found by cutting its app files folder at
        // "/Android/data": "/storage/sdcard1/Android/data/<package>/files/external" gives
        // "/storage/sdcard1"; the list is empty before KitKat.
        List<String> paths = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (File file : ctx.getExternalFilesDirs("external")) {
                // Null entries are volumes that are not available, and the primary storage entry
                // is left out, so only removable volumes remain.
                if (file != null && !file.equals(ctx.getExternalFilesDir("external"))) {
                    // A folder without "/Android/data" in its path has no root to cut, so it is
                    // logged and skipped.
                    int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                    if (index < 0) {
                        Log.w("getExt", "Unexpected external file dir: " + file.getAbsolutePath());
                    }
                    else {
                        // The root is canonicalized when possible so it compares with the
                        // canonical paths used in getExtSdCardFolder and getDocumentFile.
                        String path = file.getAbsolutePath().substring(0, index);
                        try {
                            path = new File(path).getCanonicalPath();
                        }
                        catch (IOException e) {
                            // Keep non-canonical path.
                        }
                        paths.add(path);
                    }
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The scroll position is saved when the screen stops so onResume can restore it on return.
        if (llm != null)
            list_pos = llm.findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade animation is applied after back has finished the screen.
        overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
    }

    /**
     * Dark theme background and toolbar popup theme; it needs the toolbar, so onCreate calls it
     * after the action bar is set.
     */
    private void setDarkTheme() {
        SharedPreferences pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean isAmoled = pref.getBoolean("theme_amoled", false);
        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
        if (container != null) {
            // The AMOLED option uses pure black; the default dark background is used otherwise.
            if (!isAmoled)
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }

        try {
           // The popup theme is the theme declared for this activity, read from the package
           // manager; a lookup failure is only printed.
           toolbar.setPopupTheme(getPackageManager().getActivityInfo(getComponentName(), 0).theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
