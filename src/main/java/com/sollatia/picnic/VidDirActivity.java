/*
 * Lists the videos of one media-store bucket in a drag-selectable grid, and lets the user share
 * them, send them to a bin folder, copy them or move them, with a snackbar action that reverses
 * the last batch. onCreate puts intent extras and preferences into static fields that getData and
 * the static storage helpers read, so it must run before them. onResume rebuilds the adapter from
 * a fresh query, and each reorder, regrid, move, copy and bin delete refreshes the grid by calling
 * it. Moves and copies record paths in inpath, outpath and outpath_idx for the cancel actions, and
 * writes to removable storage fall back to a storage-access grant.
 */
package com.sollatia.picnic;

import android.annotation.SuppressLint;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as the click and selection listener for its own grid adapter, and as the callback of the
 * file-system folder chooser used by the second copy and move choice.
 */
public class VidDirActivity extends AppCompatActivity implements PhotoAdapter.ClickListener, DragSelectRecyclerViewAdapter.SelectionListener, FolderChooserDialog.FolderCallback {

    /**
     * Hidden while the contextual action bar is shown, and made visible again when that bar
     * finishes or the selection count drops to zero.
     */
    public Toolbar toolbar;

    /**
     * Replaced by a new instance on every onResume, so indices from getSelectedIndices refer only
     * to the instance that was current when they were taken.
     */
    private PhotoAdapter adapter;

    /**
     * Static reference to this activity, set in onCreate. The static helpers getData, deleteFile,
     * getUriFromFile, getDocumentFile and getExtSdCardPaths reach the content resolver and the
     * storage directories through it, so they throw a null pointer exception if called before
     * onCreate has run.
     */
    private static Context ctx;

    private DragSelectRecyclerView list;
    /**
     * First completely visible grid position. It is saved before each refresh and in onStop, and
     * onResume restores it so the rebuilt grid keeps its scroll place.
     */
    private int list_pos = 0;
    private GridLayoutManager llm;
    /**
     * Index 0 to 5 of the sort choice, stored as "dir_order". It is also the menu index of the
     * checked item in the order popup, so the popup items must stay in the same order as the
     * switch cases.
     */
    private static int pref_order;
    /**
     * ORDER BY clause passed to the media query in getData. Because it is static, a value set here
     * carries over to later instances until it is replaced.
     */
    private static String order_by;
    /**
     * Directory of the "path" extra, cut back to its last slash by the loop in onCreate. Wherever
     * a directory key is needed, the last character is cut off, so "/sd/Movies/" becomes
     * "/sd/Movies".
     */
    private static String path;
    /**
     * Bucket id from the intent, bound as the argument of the LIKE test in getData. Local
     * variables named id in other methods hide it.
     */
    private static String id;
    /**
     * Grid size choice 0 to 2, stored as "photos_grid". onResume adds 3 columns to it, plus 2 more
     * in landscape.
     */
    private int pref_grid;
    /**
     * Light-theme flag. When it is false, the screen uses the dark style and white dialog text.
     */
    private boolean theme;


    /**
     * Storage-access grant for removable storage, restored from the "sd_uri" preference and
     * replaced in onActivityResult. While it is null and a removable volume exists on KitKat or
     * later, delete, copy and move ask for the grant instead of running.
     */
    private static Uri sd_uri;

    //move or copy
    private boolean move;
    /**
     * Parent folder of each moved source, filled by moveFile in the same slots as outpath, so a
     * move cancel can send outpath[i] back to inpath[i].
     */
    private String[] inpath;
    /**
     * Target path of each moved file, and of each copy whose media row was added. Callers size
     * both arrays to the selection before their loop.
     */
    private String[] outpath;
    /**
     * Next free slot in inpath and outpath, reset to 0 before each batch. Copy cancels stop at
     * this index, so they remove only the copies that were recorded.
     */
    private int outpath_idx;

    /**
     * Contextual action bar, built anew on every selection change. onResume finishes it, which
     * runs onCabFinished.
     */
    private MaterialCab cab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All settings come from the private preferences file "preferences". A nav_color of 1
        // tints the navigation bar, and theme defaults to the light style.
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        int nav_color = preferences.getInt("nav_color", 0);
        theme = preferences.getBoolean("theme", true);

        // The dark style is set before setContentView so that the views inflated next take it.
        if(!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_directory);

        // Status and navigation bar colors can be set only from API 21, so older devices keep
        // their defaults.
        if (Build.VERSION.SDK_INT >= 21) {

            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if(nav_color==1)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        }

        // Set here, before any static helper runs; getData is first called from onResume, which
        // comes after onCreate.
        ctx = this;

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        path = intent.getStringExtra("path");
        id = intent.getStringExtra("id");

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {

            toolbar.setTitle(name);

        }

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }

        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home and is routed to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(!theme)
            setDarkTheme();

        // A saved grant stays usable after a restart because onActivityResult also takes a
        // persistable permission for it.
        if(preferences.getString("sd_uri", null)!=null)
            sd_uri = Uri.parse(preferences.getString("sd_uri", null));

        // The default of 2 sorts by modification date, newest first. A stored value outside 0 to 5
        // matches no case and leaves order_by as it was; on a first launch that is null, which
        // lets the provider use its default order.
        pref_order = preferences.getInt("dir_order", 2);
        switch (pref_order) {

            case 0:

                order_by = MediaStore.Images.Media.DISPLAY_NAME+" ASC";
                break;

            case 1:

                order_by = MediaStore.Images.Media.DISPLAY_NAME+" DESC";
                break;

            case 2:

                order_by = MediaStore.Images.Media.DATE_MODIFIED+" DESC";
                break;

            case 3:

                order_by = MediaStore.Images.Media.DATE_MODIFIED+" ASC";
                break;

            case 4:

                order_by = MediaStore.Images.Media.DATE_TAKEN+" DESC";
                break;

            case 5:

                order_by = MediaStore.Images.Media.DATE_TAKEN+" ASC";
                break;

        }

        pref_grid = preferences.getInt("photos_grid", 0);

        list = (DragSelectRecyclerView) findViewById(R.id.list);

        // keep only the directory part of the path, including the trailing slash
        for (int i=path.length()-1; i>0; i--) {

            // Example: "/sd/DCIM/Camera/clip.mp4" stops at the last slash and becomes
            // "/sd/DCIM/Camera/". The loop never checks index 0, so a path with no other slash
            // stays as it is.
            if (path.charAt(i) == '/') {

                path = path.substring(0, i+1);
                break;

            }

        }

        // When "photo_enhancememnt" is false, a banner request is loaded. When it is true, the
        // banner view is hidden and the list padding is cleared.
        boolean ad = preferences.getBoolean("photo_enhancememnt", false);
        if(!ad) {

            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            if (mAdView!=null) {

                mAdView.loadAd(adRequest);

            }

        }

        else {

            AdView ad_tv = (AdView) findViewById(R.id.adView);
            if(ad_tv!=null)
                ad_tv.setVisibility(View.GONE);
            list.setPadding(0,0,0,0);

        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Landscape adds 2 columns: pref_grid 1 in landscape gives 1 + 3 + 2 = 6 columns, and
        // pref_grid 0 in portrait gives 3.
        int landscape_extra = 0;
        if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
            landscape_extra = 2;

        // A fresh adapter over a new query is built on each resume, which is how file operations,
        // sorting and grid changes reach the screen. Selection mode starts off.
        adapter = new PhotoAdapter(this, getData(), this);
        adapter.setClickListener(this);
        adapter.setSelectionListener(this);
        adapter.setSelection(false);

        list.setAdapter(adapter);

        llm = new GridLayoutManager(this, pref_grid + 3 + landscape_extra);
        // The saved position is applied to the new manager before it is attached, so the grid
        // opens where the user left it.
        llm.scrollToPositionWithOffset(list_pos, 0);

        list.setLayoutManager(llm);

        RecyclerFastScroller fastScroller = (RecyclerFastScroller) findViewById(R.id.fast_scroller);
        fastScroller.attachRecyclerView(list);

        // The fast scroller is shown only when there are 100 items or more.
        if(adapter.getItemCount()<100)
            fastScroller.setVisibility(View.GONE);

        // Finishing the bar runs onCabFinished, which clears the old selection and shows the
        // toolbar again.
        if (cab!=null)
            cab.finish();

    }

    /**
     * Queries the external video table for rows whose bucket id matches id, in order_by order. It
     * returns one PhotoValues per row, holding the row index in pos and the file path in img. Of
     * the selected columns, only DATA is read, and a null cursor yields an empty list. The method
     * reads the static ctx, id and order_by, so onCreate must have set them first.
     */
    public static List<PhotoValues> getData() {

        List<PhotoValues> data = new ArrayList<>();

        String[] select = {MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.DATE_MODIFIED,
                MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DATA};

        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Rows of size zero are left out. The id is bound as the LIKE argument rather than joined
        // into the SQL text.
        Cursor cur = ctx.getContentResolver().query(videos, select, MediaStore.Video.VideoColumns.BUCKET_ID +" like ?  AND "+MediaStore.Video.VideoColumns.SIZE + " != 0", new String[]{id}, order_by);

        if(cur!=null) {

            int pos = 0;

            for(int i=0; i<cur.getCount(); i++) {

                // pos counts rows, so it equals the item's index in the returned list.
                cur.moveToPosition(i);

                PhotoValues current = new PhotoValues();
                current.pos = pos;
                current.img = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));
                data.add(current);
                pos++;

            }

            cur.close();

        }

        return data;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // Protected directories are stored without the trailing slash, so path has its last
        // character cut before the lookup. A null set means no directory is protected, and the
        // plain menu is used.
        Set<String> dir_set = preferences.getStringSet("protected_dirs", null);
        String[] prot_dirs = null;
        if (dir_set!=null) {
            prot_dirs = dir_set.toArray(new String[dir_set.size()]);
        }
        String dir_path = path.substring(0, path.length()-1);
        if (prot_dirs!=null && Arrays.asList(prot_dirs).contains(dir_path)) {
            // Uses menu_protected_dir_vid for a directory already in the set, and menu_dir_vid
            // otherwise.
            getMenuInflater().inflate(R.menu.menu_protected_dir_vid, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.menu_dir_vid, menu);
        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id hides the static bucket id for the rest of the method and inside its
        // listeners.
        int id = item.getItemId();

        // Home does not return early, so it falls through the later checks to the superclass call.
        if(id == android.R.id.home) {

            onBackPressed();

        }

        // The order popup checks the item at index pref_order. Each choice then sets pref_order
        // and order_by, saves "dir_order" and calls onResume to run the query again in the new
        // order.
        if(id==R.id.action_order) {

            View anchor = findViewById(R.id.popup_menu_view);
            PopupMenu popup = new PopupMenu(this, anchor);
            popup.getMenuInflater().inflate(R.menu.menu_dir_order, popup.getMenu());
            popup.getMenu().getItem(pref_order).setChecked(true);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    int id = item.getItemId();
                    item.setChecked(true);
                    SharedPreferences preferences = getSharedPreferences("preferences",  MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // Choices 0 and 1 sort by display name ascending and descending. Choices 2 and
                    // 3 sort by modification date, newest and oldest first, and 4 and 5 by date
                    // taken, newest and oldest first. This matches the switch in onCreate.
                    if (id==R.id.order_0) {

                        pref_order = 0;
                        order_by = MediaStore.Video.Media.DISPLAY_NAME+" ASC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();

                    }

                    else if (id==R.id.order_1) {

                        pref_order = 1;
                        order_by = MediaStore.Video.Media.DISPLAY_NAME+" DESC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();

                    }

                    else if (id==R.id.order_2) {

                        pref_order = 2;
                        order_by = MediaStore.Video.Media.DATE_MODIFIED+" DESC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();

                    }

                    else if (id==R.id.order_3) {

                        pref_order = 3;
                        order_by = MediaStore.Video.Media.DATE_MODIFIED+" ASC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();

                    }

                    else if (id==R.id.order_4) {

                        pref_order = 4;
                        order_by = MediaStore.Video.Media.DATE_TAKEN+" DESC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();

                    }

                    else if (id==R.id.order_5) {

                        pref_order = 5;
                        order_by = MediaStore.Video.Media.DATE_TAKEN+" ASC";
                        editor.putInt("dir_order", pref_order);
                        editor.apply();
                        onResume();

                    }

                    // Returns true for every popup item, including any that none of the branches
                    // handle.
                    return true;

                }
            });

            popup.show();

        }

        if(id==R.id.action_visual) {

            View anchor = findViewById(R.id.popup_menu_view);
            PopupMenu popup = new PopupMenu(this, anchor);
            // Portrait and landscape use separate grid menus, and the item at index pref_grid is
            // checked. Both menus must therefore list small, medium and large in that order.
            if(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE)
                popup.getMenuInflater().inflate(R.menu.menu_grid_port, popup.getMenu());
            else
                popup.getMenuInflater().inflate(R.menu.menu_grid_land, popup.getMenu());

            popup.getMenu().getItem(pref_grid).setChecked(true);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    int id = item.getItemId();
                    item.setChecked(true);
                    SharedPreferences preferences = getSharedPreferences("preferences",  MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // Each size saves "photos_grid" and rebuilds the grid. In portrait, small,
                    // medium and large give 3, 4 and 5 columns.
                    if (id==R.id.grid_small) {

                        pref_grid = 0;
                        editor.putInt("photos_grid", pref_grid);
                        editor.apply();
                        onResume();

                    }

                    else if (id==R.id.grid_medium) {

                        pref_grid = 1;
                        editor.putInt("photos_grid", pref_grid);
                        editor.apply();
                        onResume();

                    }

                    else if (id==R.id.grid_large) {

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

        // With no stored "password", the dialog sets a new PIN and protects the directory at once.
        // With one stored, the directory is protected only when the typed PIN equals it.
        if(id==R.id.action_protect) {

            final SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
            final String pref_password = preferences.getString("password", null);

            // The PIN layout is inflated once and used by whichever dialog is built below. Dark
            // mode turns its text white.
            LinearLayout dialog_view = (LinearLayout) View.inflate(this, R.layout.pin_dialog, null);
            final EditText pin_et = (EditText) dialog_view.findViewById(R.id.pin_et);
            final CheckBox pin_cb = (CheckBox) dialog_view.findViewById(R.id.pin_cb);
            pin_cb.setText(getResources().getString(R.string.show_pin));
            if(!theme) {
                pin_et.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                pin_cb.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            }

            pin_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Showing the PIN drops the password variation. Each switch resets the
                    // typeface and moves the cursor to the end of the text.
                    if(isChecked) {
                        pin_et.setInputType(InputType.TYPE_CLASS_NUMBER);
                        pin_et.setTypeface(Typeface.DEFAULT);
                        pin_et.setSelection(pin_et.getText().length());
                    }
                    else {
                        pin_et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        pin_et.setTypeface(Typeface.DEFAULT);
                        pin_et.setSelection(pin_et.getText().length());
                    }
                }
            });

            if (pref_password==null) {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(R.string.new_pin)
                    .customView(dialog_view, false)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            Set<String> dir_set = preferences.getStringSet("protected_dirs", null);
                            // toArray into an array one longer than the set copies the set and
                            // leaves the extra slot null, so {"/a"} gives ["/a", null]. With no
                            // stored set, the one-slot array is all null.
                            String[] prot_dirs = new String[1];
                            if (dir_set!=null) {
                                prot_dirs = dir_set.toArray(new String[dir_set.size()+1]);
                            }
                            //fill the empty slot with the current directory
                            for (int i=prot_dirs.length-1; i>=0; i--) {
                                // Adding a directory that is already protected leaves the set
                                // unchanged, because the HashSet built below drops the duplicate.
                                if (prot_dirs[i]==null) {
                                    prot_dirs[i] = path.substring(0, path.length()-1);
                                }
                            }
                            SharedPreferences.Editor editor = preferences.edit();
                            Set<String> mySet = new HashSet<>(Arrays.asList(prot_dirs));
                            editor.putStringSet("protected_dirs", mySet);
                            // A single "password" key holds the PIN for every protected directory,
                            // and the typed text replaces it.
                            editor.putString("password", pin_et.getText().toString());
                            editor.apply();
                            Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.protect_succ), Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    });

                MaterialDialog dialog = builder.build();
                // The soft input mode is set on the built dialog's window before show, so the
                // keyboard opens together with the dialog.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();

            }

            else {

                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(R.string.pin)
                    .customView(dialog_view, false)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // The typed PIN must equal the stored one exactly. On a match, the
                            // same steps as for a new PIN run, and the PIN is rewritten with its
                            // own value.
                            if (pin_et.getText().toString().equals(pref_password)) {
                                SharedPreferences preferences = getSharedPreferences("preferences",  MODE_PRIVATE);
                                Set<String> dir_set = preferences.getStringSet("protected_dirs", null);
                                String[] prot_dirs = new String[1];
                                if (dir_set!=null) {
                                    prot_dirs = dir_set.toArray(new String[dir_set.size()+1]);
                                }
                                //fill the empty slot with the current directory
                                for (int i=prot_dirs.length-1; i>=0; i--) {
                                    if (prot_dirs[i]==null) {
                                        prot_dirs[i] = path.substring(0, path.length()-1);
                                    }
                                }
                                SharedPreferences.Editor editor = preferences.edit();
                                Set<String> mySet = new HashSet<>(Arrays.asList(prot_dirs));
                                editor.putStringSet("protected_dirs", mySet);
                                editor.putString("password", pin_et.getText().toString());
                                editor.apply();
                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.protect_succ), Snackbar.LENGTH_SHORT);
                                snackbar.show();
                            }
                            else {
                                // A wrong PIN changes nothing, and the failure is reported in a
                                // long snackbar.
                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.protect_fail), Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }
                    });

                MaterialDialog dialog = builder.build();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();

            }

        }

        // After confirmation, stopProtecting removes this directory from the protected set and
        // closes the screen.
        if(id==R.id.action_stop_protect) {

            int text_color = Color.BLACK;
            if(!theme)
                text_color = Color.WHITE;
            new MaterialDialog.Builder(this)
                    .title(R.string.action_stop_protect)
                    .content(R.string.stop_protect_text)
                    .contentColor(text_color)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            stopProtecting();
                        }
                    })
                    .show();

        }

        // Excluding adds the directory, without its trailing slash, to "excl_dirs" in the same way
        // protecting does. It then calls stopProtecting, so the directory also leaves the
        // protected set and the screen closes.
        if(id==R.id.action_exclude) {

            int text_color = Color.BLACK;
            if(!theme)
                text_color = Color.WHITE;
            new MaterialDialog.Builder(this)
                    .title(R.string.action_exclude)
                    .content(R.string.exclude_text)
                    .contentColor(text_color)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
                            Set<String> dir_set = preferences.getStringSet("excl_dirs", null);
                            String[] excl_dirs = new String[1];
                            if (dir_set!=null) {
                                excl_dirs = dir_set.toArray(new String[dir_set.size()+1]);
                            }
                            //fill the empty slot with the current directory
                            for (int i=excl_dirs.length-1; i>=0; i--) {
                                if (excl_dirs[i]==null) {
                                    excl_dirs[i] = path.substring(0, path.length()-1);
                                }
                            }
                            SharedPreferences.Editor editor = preferences.edit();
                            Set<String> mySet = new HashSet<>(Arrays.asList(excl_dirs));
                            editor.putStringSet("excl_dirs", mySet);
                            editor.apply();
                            stopProtecting();
                        }
                    })
                    .show();

        }

        if(id==R.id.action_detail) {

            // The details screen gets the directory with its trailing slash and the current item
            // count.
            Intent intent = new Intent(this, InfoVidDirActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("number", adapter.getItemCount());
            startActivity(intent);

        }

        // Every item, handled or not, ends in the superclass call, whose result is returned.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void itemClicked(View view, String path, int pos, boolean selection) {

        // The scroll place is saved first, so a refresh or a return from the player reopens the
        // grid at the same row.
        list_pos = llm.findFirstCompletelyVisibleItemPosition();

        // In selection mode, a tap toggles the item and shows the new count as the bar title. When
        // the count reaches zero, the bar closes and the toolbar comes back.
        if(selection) {

            adapter.toggleSelected(pos);
            cab.setTitle(adapter.getSelectedCount() + "");
            if(adapter.getSelectedCount()==0) {

                cab.finish();
                toolbar.setVisibility(View.VISIBLE);

            }

        }

        else {

            String[] pics_list = new String[adapter.getItemCount()];
            for (int i=0; i<adapter.getItemCount(); i++) {
                pics_list[i] = adapter.getItemAtPosition(i).img;
            }

            // Outside selection mode, the player gets the tapped item's path. That path is the
            // parameter, which hides the static directory field here.
            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("path", path);
            startActivity(intent);

        }

    }

    @Override
    public void onLongClick(int index) {

        // A long press starts drag selection at the pressed item and hides the toolbar while the
        // contextual bar is in use.
        list.setDragSelectActive(true, index);
        toolbar.setVisibility(View.GONE);

    }

    @Override
    public void onDragSelectionChanged(int i) {

        // Runs on each change of the selection count and builds a fresh bar titled with that
        // count. Its callback drives share, delete, select all, copy and move on the adapter's
        // selected indices.
        cab = new MaterialCab(this, R.id.cab_stub)
        .setTitle(i+"")
        .setMenu(R.menu.menu_cab)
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
                    // Sharing collects a content uri for each selected file through
                    // getVideoContentUri and sends them all in one multiple-send intent with read
                    // permission granted. A NullPointerException during this is reported as an
                    // unexpected error.
                    if (id == R.id.action_share) {
                        try {
                            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            share.setType("video/*");
                            ArrayList<Uri> files = new ArrayList<Uri>();
                            Integer[] selected_idx = adapter.getSelectedIndices();
                            for (int i=0; i<selected_idx.length; i++) {
                                PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                files.add(getVideoContentUri(new File(ph_val.img)));
                            }
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                            startActivity(Intent.createChooser(share, getResources().getString(R.string.action_share)));
                        }
                        catch (NullPointerException e) {
                            e.printStackTrace();
                            Toast.makeText(VidDirActivity.this, getResources().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();

                        }
                    }
                    if (id == R.id.action_delete) {
                        // On KitKat and later, with a removable volume present and no grant in
                        // sd_uri, the user is asked to grant access, and nothing is deleted this
                        // time.
                        String[] storages = getExtSdCardPaths();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storages.length>0 && sd_uri==null) {
                            new MaterialDialog.Builder(VidDirActivity.this)
                                    .title(R.string.no_auth_title)
                                    .content(R.string.no_sd_auth_text)
                                    .contentColor(Color.BLACK)
                                    .positiveText(android.R.string.yes)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                            triggerStorageAccessFramework();
                                        }
                                    })
                                    .show();
                        }
                        else {
                            boolean isSucc = true;
                            // The bin lives under this app's external files directory. This local
                            // path hides the static directory field.
                            String path = getExternalFilesDir(null).getAbsolutePath();
                            Integer[] selected_idx = adapter.getSelectedIndices();
                            BinDB database = new BinDB(ctx);
                            SQLiteDatabase db_write = database.getWritableDatabase();
                            inpath = new String[selected_idx.length];
                            outpath = new String[selected_idx.length];
                            // Both undo arrays are sized to the selection and the slot index is
                            // reset, so moveFile fills one slot per file.
                            outpath_idx = 0;
                            boolean allSucc = true;
                            for (int i=0; i<selected_idx.length; i++) {
                                PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                try {
                                    // binFolderFor gives the bin folder for the file's name. That
                                    // folder reaches moveFile with a trailing slash whether or not
                                    // it already had one.
                                    String bin_dir = BinActivity.binFolderFor(path, new File(ph_val.img).getName());
                                    if (bin_dir.endsWith("/")) {
                                        isSucc = moveFile(ph_val.img, bin_dir, false);
                                    }
                                    else {
                                        isSucc = moveFile(ph_val.img, bin_dir+"/", false);
                                    }
                                    if (isSucc) {
                                        // Each file that reached the bin gets a "deleted_files"
                                        // row with its bin path, its old path and the current time
                                        // in yyyy-MM-dd HH:mm:ss form. insertOrThrow throws if the
                                        // row cannot be written.
                                        ContentValues values = new ContentValues();
                                        values.put("current_path", new File(bin_dir, new File(ph_val.img).getName()).getAbsolutePath());
                                        values.put("old_path", ph_val.img);
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date date = new Date();
                                        values.put("elimination_date", dateFormat.format(date));
                                        db_write.insertOrThrow("deleted_files", null, values);
                                    }
                                    else
                                        allSucc = false;
                                }
                                catch (IOException e) {
                                    // An IOException is only logged. It neither marks the file as
                                    // moved nor clears allSucc.
                                    e.printStackTrace();
                                }
                            }
                            // When every file moved, the grid is refreshed. The snackbar cancel
                            // then moves each bin file from outpath back to its folder in inpath.
                            if (allSucc) {
                                adapter.notifyDataSetChanged();
                            if (llm!=null)
                                list_pos = llm.findFirstCompletelyVisibleItemPosition();
                            onResume();
                            Snackbar.make(list, getResources().getString(R.string.delete_succ), Snackbar.LENGTH_SHORT).setAction(android.R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    boolean isSucc = true;
                                    for (int i=0; i<outpath.length; i++) {
                                        try {
                                            // isCancel true keeps moveFile from writing to the
                                            // arrays this loop is reading. The slash is added
                                            // because inpath holds folders from getParent, which
                                            // have none.
                                            isSucc = moveFile(outpath[i], inpath[i]+"/", true);
                                            // A file that stays in the bin keeps its row.
                                            if (isSucc)
                                                db_write.delete("deleted_files", "current_path=?", new String[] {outpath[i]});
                                        }
                                        catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (isSucc) {
                                        adapter.notifyDataSetChanged();
                                        if (llm!=null)
                                            list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                        onResume();
                                    }
                                }
                            }).setActionTextColor(ContextCompat.getColor(ctx, R.color.colorAccent)).show();
                        }
                        else {
                            // The videos that did move leave the grid; they wait in the bin.
                            onResume();
                            Snackbar.make(list, getResources().getString(R.string.delete_fail), Snackbar.LENGTH_LONG).show();
                        }
                        }
                    }
                    if(id==R.id.action_select_all) {
                        // Select all marks every item in the adapter as selected.
                        for(int i=0; i<adapter.getItemCount(); i++)
                            adapter.setSelected(i, true);
                    }
                    if (id == R.id.action_copy) {
                        // Copy starts with the same grant check as delete before asking where to
                        // copy.
                        String[] storages = getExtSdCardPaths();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storages.length>0 && sd_uri==null) {
                            new MaterialDialog.Builder(VidDirActivity.this)
                                    .title(R.string.no_auth_title)
                                    .content(R.string.no_sd_auth_text)
                                    .contentColor(Color.BLACK)
                                    .positiveText(android.R.string.yes)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                            triggerStorageAccessFramework();
                                        }
                                    })
                                    .show();
                        }
                        else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(VidDirActivity.this);
                            dialog.setTitle(R.string.action_move)
                                    .setItems(R.array.move_opt, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch(which) {
                                                case 0:
                                                    // Choice 0 uses ChooseFolderVidActivity and returns
                                                    // through onActivityResult. Choice 1 uses the
                                                    // file-system dialog and returns through
                                                    // onFolderSelection.
                                                    move = false;
                                                    // The chooser screen gets the selected indices and
                                                    // returns them with the destination.
                                                    // onActivityResult reads them under request code 1.
                                                    Integer[] selected_idx = adapter.getSelectedIndices();
                                                    Intent intent = new Intent(VidDirActivity.this, ChooseFolderVidActivity.class);
                                                    intent.putExtra("indexes", selected_idx);
                                                    intent.putExtra("type", true);
                                                    startActivityForResult(intent, 1);
                                                    break;
                                                case 1:
                                                    move = false;
                                                    // The file-system chooser opens at /storage/ and
                                                    // reports the picked folder to onFolderSelection,
                                                    // which reads the selection from the adapter again.
                                                    new FolderChooserDialog.Builder(VidDirActivity.this)
                                                            .initialPath("/storage/")
                                                            .chooseButton(android.R.string.yes)
                                                            .show();
                                                    break;
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                    if (id == R.id.action_move) {
                        // Move repeats the copy flow with move set to true. Both result paths
                        // check that flag to choose moving over copying.
                        String[] storages = getExtSdCardPaths();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && storages.length>0 && sd_uri==null) {
                            new MaterialDialog.Builder(VidDirActivity.this)
                                    .title(R.string.no_auth_title)
                                    .content(R.string.no_sd_auth_text)
                                    .contentColor(Color.BLACK)
                                    .positiveText(android.R.string.yes)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                            triggerStorageAccessFramework();
                                        }
                                    })
                                    .show();
                        }
                        else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(VidDirActivity.this);
                            dialog.setTitle(R.string.action_move)
                                    .setItems(R.array.move_opt, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch(which) {
                                                case 0:
                                                    move = true;
                                                    Integer[] selected_idx = adapter.getSelectedIndices();
                                                    Intent intent = new Intent(VidDirActivity.this, ChooseFolderVidActivity.class);
                                                    intent.putExtra("indexes", selected_idx);
                                                    intent.putExtra("type", true);
                                                    startActivityForResult(intent, 1);
                                                    break;
                                                case 1:
                                                    move = true;
                                                    new FolderChooserDialog.Builder(VidDirActivity.this)
                                                            .initialPath("/storage/")
                                                            .chooseButton(android.R.string.yes)
                                                            .show();
                                                    break;
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                // Every bar item reports itself as handled.
                return true;
            }
            @Override
            public boolean onCabFinished(MaterialCab cab) {
                // Closing the bar clears the selection, leaves selection mode and shows the
                // toolbar.
                adapter.clearSelected();
                adapter.setSelection(false);
                toolbar.setVisibility(View.VISIBLE);
                return true;
            }
        });

    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        // isSucc is combined with &=, so one failed file makes the batch fail while the other
        // files still run. An IOException is only logged and leaves the flag unchanged.
        boolean isSucc = true;
        Integer[] selected_idx = adapter.getSelectedIndices();
        // The undo arrays are reset to the selection size. Moves fill inpath and outpath, while
        // copies fill only outpath.
        inpath = new String[selected_idx.length];
        outpath = new String[selected_idx.length];
        outpath_idx = 0;
        for (int i=0; i<selected_idx.length; i++) {
            PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
            if (move) {
                try {
                    // The folder path is given a trailing slash if it lacks one. moveFile and
                    // copyFile join it to the file name through new File, so both forms name the
                    // same target.
                    if (folder.getAbsolutePath().endsWith("/")) {
                        isSucc &= moveFile(ph_val.img, folder.getPath(), false);
                    }
                    else {
                        isSucc &= moveFile(ph_val.img, folder.getPath()+"/", false);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    if (folder.getAbsolutePath().endsWith("/")) {
                        // editName true gives each copy the "_copia" suffix and records its path
                        // in outpath.
                        isSucc &= copyFile(ph_val.img, folder.getPath(), true);
                    }
                    else {
                        isSucc &= copyFile(ph_val.img, folder.getPath()+"/", true);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (isSucc) {
            adapter.notifyDataSetChanged();
            if (llm!=null)
                list_pos = llm.findFirstCompletelyVisibleItemPosition();
            onResume();
            // After a full move, the cancel action moves each target back to its source folder,
            // adding the slash that the folder lacks.
            if (move) {
                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.move_succ), Snackbar.LENGTH_LONG).setAction(android.R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isSucc = true;
                        for (int i=0; i<outpath.length; i++) {
                            try {
                                if (inpath[i].endsWith("/")) {
                                    isSucc = moveFile(outpath[i], inpath[i], true);
                                }
                                else {
                                    isSucc = moveFile(outpath[i], inpath[i]+"/", true);
                                }
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (isSucc) {
                            adapter.notifyDataSetChanged();
                            if (llm!=null)
                                list_pos = llm.findFirstCompletelyVisibleItemPosition();
                            onResume();
                        }
                    }
                }).setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                snackbar.show();
            }
            else {
                // After a full copy, the cancel action walks only the outpath_idx recorded copies,
                // removing each media row and file. A missing row or a file that still exists
                // marks the undo as failed, and the grid is refreshed only when all went well.
                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.copy_succ), Snackbar.LENGTH_LONG).setAction(android.R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isSucc = true;
                        for (int i=0; i<outpath_idx; i++) {
                            ContentResolver contentResolver = getContentResolver();
                            if (contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[] {outpath[i]})==0)
                                isSucc = false;
                            File pic = new File(outpath[i]);
                            pic.delete();
                            if (pic.exists())
                                isSucc = false;
                        }
                        if (isSucc) {
                            adapter.notifyDataSetChanged();
                            if (llm!=null)
                                list_pos = llm.findFirstCompletelyVisibleItemPosition();
                            onResume();
                        }
                    }
                }).setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                snackbar.show();
            }
        }
        else {
            // What did move or copy is shown; the message tells that not all of it did.
            onResume();
            if (move) {
                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.move_fail), Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
            else {
                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.copy_fail), Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        }
    }

    /**
     * Moves one file into the folder outputPath under its own name and reports whether both the
     * file and its media row ended up there. A rename is tried first, and the video row's DATA is
     * repointed. When the rename fails, the file is copied without renaming and the source is
     * deleted. Unless isCancel is true, the source folder and target path are written at
     * outpath_idx: "/sd/DCIM/a.mp4" into "/sd/Movies/" records "/sd/DCIM" and "/sd/Movies/a.mp4".
     */
    private boolean moveFile(String inputPath, String outputPath, boolean isCancel) throws IOException {
        boolean success = false;
        File source = new File(inputPath);
        File target = new File(outputPath, source.getName());
        success = source.renameTo(target);
        if (success) {
            ContentResolver contentResolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, target.getAbsolutePath());
            // A rename whose media row cannot be found still counts as a failure, although the
            // file itself has moved.
            if (contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Video.Media.DATA + "=?", new String[] {inputPath})==0)
                success = false;
        }
        else {

            // rename failed (e.g. across storages): copy then delete
            success = copyFile(source.getAbsolutePath(), target.getParent(), false);
            // deleteFile also removes the source's media row, and copyFile has already added one
            // for the target.
            if (success)
                success = deleteFile(source);

        }
        // The paths are recorded whatever the result, so inpath and outpath stay aligned slot for
        // slot with the calls made.
        if (!isCancel) {
            inpath[outpath_idx] = source.getParent();
            outpath[outpath_idx] = target.getAbsolutePath();
            outpath_idx++;
        }
        return success;
    }

    /**
     * Copies one file into the folder outputPath and adds a video media row for the copy,
     * returning false on any failure. With editName true, the copy is named with "_copia" before
     * the extension and its path is recorded in outpath for the copy cancel. moveFile passes
     * false, so its fallback copy keeps the name and records nothing here.
     */
    private boolean copyFile(String inputPath, String outputPath, boolean editName) throws IOException {
        FileInputStream fin = null;
        OutputStream out = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        File source = new File(inputPath);
        String out_name = source.getName();
        if (editName) {
            // The scan from the end finds the last dot: "clip.mp4" becomes "clip_copia.mp4" and
            // "a.b.mkv" becomes "a.b_copia.mkv". A name with no dot keeps its name.
            for (int i=out_name.length()-1; i>=0; i--) {
                if (out_name.charAt(i)=='.') {
                    String ext = out_name.substring(i);
                    out_name = out_name.substring(0, i);
                    out_name = out_name + "_copia" + ext;
                    break;
                }
            }
        }
        File target = new File(outputPath, out_name);
        try {
            fin = new FileInputStream(source);
            // A directly writable target is filled with a single channel transfer of the whole
            // source. Otherwise the bytes are streamed to a storage-access output.
            if (isWritable(target)) {
                out = new FileOutputStream(target);
                inChannel = fin.getChannel();
                outChannel = ((FileOutputStream) out).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
            else {
                if (Build.VERSION.SDK_INT >= 21) {
                    // From API 21, the target is reached by walking the granted document tree,
                    // which creates the file. On API 19 and 20, a media Files uri is used, and
                    // below 19 the copy fails.
                    DocumentFile targetDocument = getDocumentFile(target, false);
                    if(targetDocument != null)
                        out =  getContentResolver().openOutputStream(targetDocument.getUri());
                }
                else if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
                    Uri uri = getUriFromFile(target.getAbsolutePath());
                    if(uri != null)
                        out =  getContentResolver().openOutputStream(uri);
                }
                else {
                    return false;
                }
                if(out != null) {
                    // Streams in 4096-byte chunks until read() returns -1. When no output stream
                    // could be opened, nothing is written and the copy fails.
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = fin.read(buf)) != -1) {
                         out.write(buf, 0, len);
                    }
                }
                else {
                    return false;
                }
            }
        }
        catch (Exception e) {
            // Any exception logs both paths and fails the copy, and the finally block still runs.
            Log.e("PICNIC ERROR", "Error when copying file from " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), e);
            return false;
        }
        finally {
            // In the stream path the channels stay null, so the close sequence stops at inChannel
            // after closing fin and out. The empty catch absorbs that.
            try {
                fin.close();
                out.close();
                inChannel.close();
                outChannel.close();
            }
            catch (Exception e) {}
        }
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, target.getAbsolutePath());

        // The copy is registered as a new video row. A null uri fails the copy, although the file
        // has been written.
        Uri newUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        if (newUri==null)
            return false;

        if (editName) {
            // Only copies whose row was added are recorded, so the copy cancel removes just those.
            outpath[outpath_idx] = target.getAbsolutePath();
            outpath_idx++;
        }

        return true;
    }

    /**
     * Deletes a file and its video media row, returning false if either remains. A failed
     * File.delete falls back to the granted document tree from API 21. On API 19 and 20 it deletes
     * through a media Files uri instead and then checks that the file is gone. The media row is
     * removed by path afterwards, so a file with no row reports failure even when it was deleted.
     */
    public static boolean deleteFile(@NonNull final File file) {
        String path = file.getAbsolutePath();
        boolean succ = true;
        if (file.delete())
            succ = true;
        else {
            succ = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DocumentFile document = getDocumentFile(file, false);
                if (document != null)
                    succ = document.delete();
            }
            if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                final ContentResolver resolver = ctx.getContentResolver();

                try {
                    // getUriFromFile creates a Files row when none exists, so the delete has a uri
                    // to act on unless the insert returns null.
                    Uri uri = getUriFromFile(file.getAbsolutePath());
                    if (uri != null)
                        resolver.delete(uri, null, null);
                    if (!file.exists())
                        succ=true;
                    else
                        succ=false;
                }
                catch (Exception e) {
                    Log.e("PICNIC ERROR", "Error when deleting file " + file.getAbsolutePath(), e);
                    return false;
                }
            }
        }

        ContentResolver contentResolver = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        // DATA is matched against the absolute path taken before any delete attempt.
        if (contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[] {path})==0)
            succ = false;

        return succ;
    }

    /**
     * Removes the current directory, without its trailing slash, from "protected_dirs" and closes
     * the screen. Example: {"/a", "/sd/Movies"} with path "/sd/Movies/" leaves "/a" in
     * correct_prot_dirs with correct_idx 1, and {"/a"} is saved. If no non-null entry is left,
     * allNull stays true and null is written, which removes the key. With no stored set, the
     * single null slot leads to the same removal.
     */
    private void stopProtecting() {
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        Set<String> dir_set = preferences.getStringSet("protected_dirs", null);
        String[] prot_dirs = new String[1];
        if (dir_set!=null) {
            prot_dirs = dir_set.toArray(new String[dir_set.size()]);
        }
        String[] correct_prot_dirs = new String[prot_dirs.length];
        int correct_idx = 0;
        boolean allNull = true;
        for (int i=0; i<prot_dirs.length; i++) {
            if (path.substring(0, path.length()-1).equals(prot_dirs[i])) {
                prot_dirs[i] = null;
            }
            else {
                correct_prot_dirs[correct_idx]=prot_dirs[i];
                correct_idx++;
                if (prot_dirs[i]!=null)
                    allNull = false;
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (!allNull) {
            // subList up to correct_idx drops the unused tail slots of correct_prot_dirs.
            Set<String> mySet = new HashSet<>(Arrays.asList(correct_prot_dirs).subList(0, correct_idx));
            editor.putStringSet("protected_dirs", mySet);
        }
        else {
            editor.putStringSet("protected_dirs", null);
        }
        editor.apply();
        finish();
    }

    /**
     * Finds the media Files row whose DATA equals path, newest first by DATE_ADDED, and returns
     * its content uri. When no row exists, it inserts one with that path and returns the insert
     * result, which may be null. A null cursor returns null. Example: a row with _ID 42 gives the
     * external Files uri with "/42" appended.
     */
    public static Uri getUriFromFile(String path) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor filecursor = resolver.query(MediaStore.Files.getContentUri("external"),
                new String[] { BaseColumns._ID }, MediaStore.MediaColumns.DATA + " = ?",
                new String[] { path }, MediaStore.MediaColumns.DATE_ADDED + " desc");
        if(filecursor == null)
            return null;
        filecursor.moveToFirst();

        // After moveToFirst, isAfterLast is true only for an empty result.
        if(filecursor.isAfterLast()) {
            filecursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            return resolver.insert(MediaStore.Files.getContentUri("external"), values);
        }

        else {
            int imageId = filecursor.getInt(filecursor.getColumnIndex(BaseColumns._ID));
            Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(
                    Integer.toString(imageId)).build();
            filecursor.close();
            return uri;
        }
    }

    /**
     * Tests write access by opening the file in append mode, which leaves existing content
     * untouched; if the open fails, the file is not writable. canWrite then decides the result. A
     * file that did not exist before the probe is deleted, so no empty file is left behind.
     */
    public static boolean isWritable(@NonNull final File file) {
        boolean isExisting = file.exists();

        try {
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.close();
            }
            catch (IOException e) {}
        }
        catch (FileNotFoundException e) {
            return false;
        }
        boolean result = file.canWrite();

        if (!isExisting) {
            file.delete();
        }
        return result;
    }

    /**
     * Returns the content uri of the video row for the file. A row matching its absolute path
     * gives that row's _ID appended to the external video uri. With no match but an existing file,
     * a newly inserted row is returned. Otherwise, or when the query fails, the result is null.
     */
    private Uri getVideoContentUri(File imageFile) {

        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID },
                MediaStore.Video.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {

            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);

        } else if (cursor != null && imageFile.exists()) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, filePath);
            cursor.close();
            return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        } else {
            if (cursor != null)
                cursor.close();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("CALLED", "OnActivity Result");
        // Request code 1 comes from ChooseFolderVidActivity, and result code 1 is what it returns
        // when a destination was chosen. The "move" flag set before launching decides between
        // moving and copying.
        if(requestCode == 1) {

            if (resultCode == 1) {

                if (move) {
                    // The indices come back as a serialized Object array and are copied into an
                    // Integer array. They index the adapter that was current when the chooser
                    // opened, because onActivityResult runs before onResume rebuilds it.
                    Object[] s = (Object[]) data.getSerializableExtra("indexes");
                    Integer[] selected_idx = Arrays.copyOf(s, s.length, Integer[].class);
                    String path = data.getStringExtra("move_path");
                    // The destination folder is the parent of "move_path", so "/sd/Movies/x" gives
                    // "/sd/Movies".
                    path = new File(path).getParent();

                    // The move and copy batches below follow the same steps as in
                    // onFolderSelection: undo arrays reset first, results combined with &= across
                    // files, and a cancel snackbar only after full success.
                    boolean isSucc = true;
                    inpath = new String[selected_idx.length];
                    outpath = new String[selected_idx.length];
                    outpath_idx = 0;
                    for (int i=0; i<selected_idx.length; i++) {
                        PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                        try {
                            if (path.endsWith("/")) {
                                isSucc &= moveFile(ph_val.img, path, false);
                            }
                            else {
                                isSucc &= moveFile(ph_val.img, path+"/", false);
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isSucc) {
                        adapter.notifyDataSetChanged();
                        if (llm!=null)
                            list_pos = llm.findFirstCompletelyVisibleItemPosition();
                        onResume();
                        Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.move_succ), Snackbar.LENGTH_LONG).setAction(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                boolean isSucc = true;
                                for (int i=0; i<outpath.length; i++) {
                                    try {
                                        // isCancel true keeps the arrays unchanged while this loop
                                        // reads them.
                                        isSucc = moveFile(outpath[i], inpath[i]+"/", true);
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isSucc) {
                                    adapter.notifyDataSetChanged();
                                    if (llm!=null)
                                        list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                    onResume();
                                }
                            }
                        }).setActionTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                        snackbar.show();
                    }
                    else {
                        onResume();
                        Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.move_fail), Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                }
                else {
                    Object[] s = (Object[]) data.getSerializableExtra("indexes");
                    Integer[] selected_idx = Arrays.copyOf(s, s.length, Integer[].class);
                    String path = data.getStringExtra("move_path");
                    path = new File(path).getParent();

                    boolean isSucc = true;
                    inpath = new String[selected_idx.length];
                    outpath = new String[selected_idx.length];
                    outpath_idx = 0;
                    for (int i=0; i<selected_idx.length; i++) {
                        PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                        try {
                            if (path.endsWith("/")) {
                                isSucc &= copyFile(ph_val.img, path, true);
                            }
                            else {
                                isSucc &= copyFile(ph_val.img, path+"/", true);
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isSucc) {
                        adapter.notifyDataSetChanged();
                        if (llm!=null)
                            list_pos = llm.findFirstCompletelyVisibleItemPosition();
                        onResume();
                        Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.copy_succ), Snackbar.LENGTH_LONG).setAction(android.R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                boolean isSucc = true;
                                // The copy cancel removes only the outpath_idx copies whose media
                                // row was added.
                                for (int i=0; i<outpath_idx; i++) {
                                    ContentResolver contentResolver = getContentResolver();
                                    if (contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[] {outpath[i]})==0)
                                        isSucc = false;
                                    File pic = new File(outpath[i]);
                                    pic.delete();
                                    if (pic.exists())
                                        isSucc = false;
                                }
                                if (isSucc) {
                                    adapter.notifyDataSetChanged();
                                    if (llm!=null)
                                        list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                    onResume();
                                }
                            }
                        });
                        snackbar.show();
                    }
                    else {
                        onResume();
                        Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.copy_fail), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }

            }

        }

        else if (requestCode == 2) {

            // Request code 2 is the grant started by triggerStorageAccessFramework.
            if (resultCode == RESULT_OK) {

                // The granted uri is saved as "sd_uri" and kept in the static field for
                // getDocumentFile. The persistable read and write permission keeps it valid after
                // a restart.
                Uri treeUri = data.getData();
                SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("sd_uri", treeUri.toString());
                editor.apply();
                sd_uri = treeUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                Toast.makeText(this, getResources().getString(R.string.sd_auth_toast), Toast.LENGTH_LONG).show();

            }

        }

    }

    /**
     * On API 19 and 20 the picker opens a single document of any type, and from API 21 a whole
     * directory tree. Both answer with request code 2, and below API 19 nothing is started.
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

    /**
     * Maps a file on removable storage to a DocumentFile under the granted tree, creating missing
     * pieces along the way. It returns null when the file lies on no removable volume, when its
     * canonical path cannot be resolved, or when no grant is stored.
     */
    public static DocumentFile getDocumentFile(File file, boolean isDirectory) {
        String baseFolder = getExtSdCardFolder(file);
        String relativePath;
        if(baseFolder == null)
            return null;
        try {
            String fullPath = file.getCanonicalPath();
            // The relative path skips the volume root and its slash, so root "/storage/card" and
            // file "/storage/card/Movies/a.mp4" give "Movies/a.mp4".
            relativePath = fullPath.substring(baseFolder.length() + 1);
        }
        catch (IOException e) {
            return null;
        }

        Uri treeUri = sd_uri;
        if (treeUri == null)
            return null;
        DocumentFile document = DocumentFile.fromTreeUri(ctx, treeUri);
        // walk down the tree, creating missing folders and the final file
        String[] parts = relativePath.split("\\/");
        // Every missing part except the last becomes a folder. A missing last part becomes a
        // folder only when isDirectory is true, and otherwise a file with MIME type "image".
        for (int i = 0; i < parts.length; i++) {
            DocumentFile nextDocument = document.findFile(parts[i]);
            if (nextDocument == null) {
                if ((i < parts.length - 1) || isDirectory)
                    nextDocument = document.createDirectory(parts[i]);
                else
                    nextDocument = document.createFile("image", parts[i]);
            }
            document = nextDocument;
        }
        return document;
    }

    /**
     * Returns the first removable volume root that the file's canonical path starts with. It
     * returns null when none does or the path cannot be resolved. The test is a plain prefix match
     * on the path string.
     */
    public static String getExtSdCardFolder(File file) {
        String[] extSdPaths = getExtSdCardPaths();
        try {
            for (int i = 0; i < extSdPaths.length; i++) {
                if (file.getCanonicalPath().startsWith(extSdPaths[i])) {
                    return extSdPaths[i];
                }
            }
        }
        catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Lists the roots of secondary storage volumes from the per-volume app directories, skipping
     * the primary one and any null entry for an unavailable volume. Each path is cut at
     * "/Android/data", so "/storage/card/Android/data/<package>/files/external" gives
     * "/storage/card", in canonical form when that resolves. Before KitKat the result is empty, so
     * the grant checks in delete, copy and move pass.
     */
    @SuppressLint("NewApi")
    private static String[] getExtSdCardPaths() {
        List<String> paths = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (File file : ctx.getExternalFilesDirs("external")) {
                if (file != null && !file.equals(ctx.getExternalFilesDir("external"))) {
                    int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                    if (index < 0) {
                        Log.w("getExt", "Unexpected external file dir: " + file.getAbsolutePath());
                    }
                    else {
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

        // Saving the position here lets onResume restore it when the screen comes back.
        super.onStop();
        if (llm!=null)
            list_pos = llm.findFirstCompletelyVisibleItemPosition();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the fade_in and fade_out transition resources when leaving, including when
        // leaving through the Up arrow.
        overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
    }

    /**
     * Paints the container with the default_dark_background color, or pure black when
     * "theme_amoled" is set. It also gives the toolbar popups the theme declared for this
     * activity. onCreate calls it only after the toolbar has been found.
     */
    private void setDarkTheme() {

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        boolean isAmoled = preferences.getBoolean("theme_amoled", false);
        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
        if (container!=null) {
            if (!isAmoled)
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }
        try {
            toolbar.setPopupTheme(getPackageManager().getActivityInfo(getComponentName(), 0).theme);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

}
