/*
 * Shows the device's video folders as a grid built from a MediaStore query, and lets the user
 * open, reorder, resize, multi-select and delete them. onCreate reads the preferences into static
 * fields, chiefly the ORDER BY clause and the order choice. onResume then rebuilds the Camera
 * prefix and the excluded and protected folder lists, calls getData, and installs a fresh adapter
 * and grid layout manager. The order and grid popups store their choice and call onResume again to
 * reload. getData is static and depends on ctx, order_by, cam_order, pref_order, excl_dirs and
 * prot_dirs having been set by onCreate and onResume first.
 */
package com.sollatia.picnic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as its own adapter's click listener and drag-selection listener, so taps, long presses
 * and selection changes on the grid all arrive in this class.
 */
public class VideoListActivity extends BaseActivity implements
        FolderAdapter.ClickListener, DragSelectRecyclerViewAdapter.SelectionListener {

    /**
     * Holds the last created instance so that the static getData and stopProtecting can reach the
     * content resolver, resources and preferences; it is assigned in onCreate before onResume
     * first queries.
     */
    private static Context ctx;
    /**
     * Either the Camera-first SQL prefix or an empty string; it is prepended to order_by, and
     * getData reads it to decide whether a leading Camera folder is pinned during in-memory sorts.
     */
    private static String cam_order;
    /**
     * order_by is the full ORDER BY clause passed to the MediaStore query; excl_dirs and prot_dirs
     * hold folder path fragments that getData tests with contains, and excl_dirs may be null while
     * prot_dirs is at least an empty array after onResume.
     */
    private static String order_by, excl_dirs[], prot_dirs[];
    /**
     * Order choice from 0 to 5, also used directly as the index of the checked item in the order
     * popup, so the popup items must keep that order.
     */
    private static int pref_order;
    /**
     * Recycler view reused for the activity's lifetime; only its adapter and layout manager are
     * replaced on each onResume.
     */
    private DragSelectRecyclerView list;
    /**
     * Replaced on every onResume, so any position read from it refers to the list shown at that
     * moment.
     */
    private GridLayoutManager llm;
    /**
     * Replaced on every onResume with one holding freshly queried folders; selection state held by
     * the previous adapter is lost at that point.
     */
    private FolderAdapter adapter;
    /**
     * Grid size choice 0, 1 or 2; the column count is pref_grid plus 2, plus 2 more in landscape,
     * so a value of 1 in landscape gives 5 columns.
     */
    private int pref_grid;
    /**
     * True means the light theme and false the dark one; it is read from the "theme" preference,
     * which defaults to true.
     */
    private boolean theme;
    /**
     * First fully visible item position, saved on taps, deletion and onStop and restored by
     * onResume through the new layout manager.
     */
    private int list_pos = 0;
    /**
     * Contextual action bar; it stays null until the first drag selection creates it.
     */
    private MaterialCab cab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs the base activity setup before any preference is read or the layout is set.
        super.onCreate(savedInstanceState);

        // Get navigation bar color preference
        SharedPreferences pref = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
        // A value of 1 tints the navigation bar with the primary color; any other value leaves it
        // unchanged.
        int nav_color = pref.getInt("nav_color", 0);

        // Get theme
        theme = pref.getBoolean("theme", true);
        // The dark style must be applied before setContentView so that the layout inflates with
        // it.
        if (!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_video_list);
        // The drawer is set up before setDarkTheme and selectRow below, which recolor drawer views
        // and use toolbar.
        super.onCreateDrawer();

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // With a DrawerLayout the layout draws the status bar background itself; without one, the
        // window status bar is colored directly, but only on API levels above 21.
        if (drawerLayout != null)
            drawerLayout.setStatusBarBackground(R.color.colorPrimaryDark);
        else if (Build.VERSION.SDK_INT > 21)
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // The navigation bar is tinted only on API levels above 21 and only when nav_color is
        // exactly 1.
        if (Build.VERSION.SDK_INT > 21 && nav_color == 1)
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // If dark theme was set, make some changes
        if (!theme)
            setDarkTheme();
        // Called after setDarkTheme so that its colors win: setDarkTheme turns the videos text
        // white, and selectRow then sets it to the primary color.
        selectRow();

        // getData reads ctx, and onResume runs after onCreate, so the first query always sees this
        // instance.
        ctx = this;
        // Get enhanced/smooth photo preference value
        boolean ad = pref.getBoolean("photo_enhancememnt", false);

        // Order by "Camera" at first position preference
        boolean cam_order_boo = pref.getBoolean("camera_order", true);
        // In SQL the comparison yields 1 for a bucket named Camera and 0 otherwise, so sorting it
        // DESC puts Camera rows before all other buckets.
        if (cam_order_boo)
            cam_order = "bucket_display_name = 'Camera' DESC, ";
        else
            cam_order = "";
        // Order-by preference value
        pref_order = pref.getInt("vid_order", 0);
        // Orders 0, 1 and the date-taken ones 4 and 5 differ in SQL here, as in the order popup.
        // Orders 2 and 3 take the default clause, and getData sorts them in memory.
        switch (pref_order) {
            // Reverse alphabetical folder names, then newest modified first within each folder.
            case 1:
                order_by = cam_order + "bucket_display_name DESC, date_modified DESC";
                break;
            // Orders 4 and 5 sort by date taken inside each folder, so the newest taken video is
            // the first row of its bucket and becomes the one getData keeps for that folder.
            case 4:
            case 5:
                order_by = cam_order + "bucket_display_name ASC, datetaken DESC";
                break;
            // Order 0, orders 2 and 3, and any unknown stored value all use alphabetical names
            // with newest modified first within a folder.
            case 0:
            default:
                order_by = cam_order + "bucket_display_name ASC, date_modified DESC";
        }

        // Get what grid value user has set in preferences
        pref_grid = pref.getInt("folders_grid", 0);

        // Initialize RecyclerView
        list = findViewById(R.id.list);

        // Check shared preferences for ads information
        if (!ad) {
            // Get ad view
            AdView mAdView = findViewById(R.id.adView);

            // Create an ad request
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading ad in the background
            if (mAdView != null)
                mAdView.loadAd(adRequest);
        } else {
            // When the ad is hidden, the list's padding is cleared here; otherwise the list keeps
            // its layout padding.
            AdView ad_tv = findViewById(R.id.adView);
            if (ad_tv != null)
                ad_tv.setVisibility(View.GONE);
            // All four padding values are set to zero.
            list.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and on every return to the activity, and the popups and the deletion
        // callback also call it directly to rebuild the list.
        super.onResume();

        // Get preferences, to check for order preference
        SharedPreferences pref = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
        // The Camera preference can change while the activity is away, so it is re-read and
        // swapped into order_by; for example, with the preference now off, "bucket_display_name =
        // 'Camera' DESC, bucket_display_name ASC, date_modified DESC" becomes "bucket_display_name
        // ASC, date_modified DESC".
        boolean cam_order_boo = pref.getBoolean("camera_order", true);
        // A true value brings back the prefix that the order_by rebuild below removes and adds
        // again.
        if (cam_order_boo)
            cam_order = "bucket_display_name = 'Camera' DESC, ";
        else
            cam_order = "";
        // order_by begins with the Camera clause it was built with, so it takes the one just read.
        order_by = cam_order + order_by.replace("bucket_display_name = 'Camera' DESC, ", "");

        // Get excluded_folders from shared preferences
        Set<String> dir_set = pref.getStringSet("excl_dirs", null);
        // Reset to null on every resume, so removing the stored set also removes the exclusions,
        // and getData then skips the exclusion loop.
        excl_dirs = null;
        if (dir_set != null)
            excl_dirs = dir_set.toArray(new String[dir_set.size()]);

        // Get protected_folders from shared preferences
        Set<String> dir_prot_set = pref.getStringSet("protected_dirs", null);
        // Kept as an empty array rather than null, so that Arrays.asList(prot_dirs) in itemClicked
        // works when no protected set is stored.
        prot_dirs = new String[0];
        if (dir_prot_set != null)
            prot_dirs = dir_prot_set.toArray(new String[dir_prot_set.size()]);

        // Get orientation. If landscape, increase grid amount
        int landscape_extra = 0;
        // In landscape, two extra columns are added to the grid size chosen in the preferences.
        int orientation = getResources().getConfiguration().orientation;
        // Any other orientation keeps landscape_extra at 0.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            landscape_extra = 2;

        // The empty-state view is hidden before the reload and shown again below only if the new
        // adapter has no items.
        LinearLayout no_items = findViewById(R.id.no_folders);
        // The empty-state view starts hidden on each reload.
        no_items.setVisibility(View.GONE);
        // The list starts visible on each reload.
        list.setVisibility(View.VISIBLE);

        // Initialize adapter
        adapter = new FolderAdapter(this, getData(), this);
        // Both listeners are set on each new adapter, since the previous adapter is discarded.
        adapter.setClickListener(this);
        // Drag selection changes from the new adapter are reported to onDragSelectionChanged.
        adapter.setSelectionListener(this);
        // A new adapter starts with setSelection(false), the same state that onCabFinished returns
        // to.
        adapter.setSelection(false);
        // Attaching the new adapter drops whatever the previous one displayed.
        list.setAdapter(adapter);

        // Set layout manager
        llm = new GridLayoutManager(this, pref_grid + landscape_extra + 2);
        // The saved position is applied to the new layout manager before it is attached, so the
        // reload keeps roughly the same scroll place.
        llm.scrollToPositionWithOffset(list_pos, 0);
        // Attaching a new layout manager also applies the column count computed above.
        list.setLayoutManager(llm);

        // Nothing matched the query and filters, so the empty-state view replaces the list.
        if (adapter.getItemCount() == 0) {
            // Shows the empty-state view in place of the list.
            no_items.setVisibility(View.VISIBLE);
            // Hides the list while the empty-state view is shown.
            list.setVisibility(View.GONE);
        }

        // The adapter that held the selection has just been replaced, so an open contextual bar is
        // closed to match the empty selection.
        if (cab != null)
            cab.finish();
    }

    /**
     * Returns one FolderValues per video bucket; it returns an empty list when the query gives no
     * cursor.
     */
    @SuppressWarnings("deprecation")
    public static List<FolderValues> getData() {
        // Filled in cursor order; for orders 2 to 5 it is re-sorted after the loop.
        List<FolderValues> data = new ArrayList<>();

        // Get all directories path
        final String[] select = {"DISTINCT bucket_id", MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Images.ImageColumns.DATE_TAKEN};
        // Only video rows on external storage are queried.
        final Uri images = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Skips zero-size rows and files under the app's own external files directory, matched as
        // a LIKE prefix; because getData keeps the first row per bucket, order_by also decides
        // which file represents each folder.
        final Cursor cur = ctx.getContentResolver().query(images, select, "_size != 0 AND _data not like '" + ctx.getExternalFilesDir(null).getAbsolutePath() + "%'", null, order_by);

        // Bucket ids already turned into folders; the DISTINCT in the projection applies to whole
        // rows, and rows still differ by file path, so one bucket can appear many times in the
        // cursor.
        ArrayList<String> ids = new ArrayList<>();
        // Reused for each row of the cursor.
        String id, name, path;

        // With no cursor, the loop and the sort are skipped and the list is returned empty.
        if (cur != null) {
            // Counts only the folders that are kept, so pos is each folder's index in query order
            // before any in-memory sort.
            int pos = 0;

            // Loop through returned data
            for (int i = 0; i < cur.getCount(); i++) {
                // Rows are read by absolute position, from 0 up to the cursor count minus 1.
                cur.moveToPosition(i);
                // Bucket id of the current row, used below to keep one folder per bucket.
                id = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));

                // Check and store this value. If there is already a value associated with this id,
                // then skip this row
                if (!ids.contains(id)) {
                    // Path of the first kept row of this bucket; it is cut to the folder below
                    // only for the exclusion checks.
                    path = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));

                    // Remove the filename from the path
                    if (path != null) {
                        // Scans back to the last slash and keeps everything before it, so
                        // "/storage/emulated/0/DCIM/Camera/v.mp4" becomes
                        // "/storage/emulated/0/DCIM/Camera"; because the scan stops at j > 0, a
                        // slash at index 0 alone is not cut.
                        for (int j = path.length() - 1; j > 0; j--) {
                            // The first slash found from the end marks the start of the filename.
                            if (path.charAt(j) == '/') {
                                // Keeps the text before the slash, without the slash itself.
                                path = path.substring(0, j);
                                // Stops at the first slash found from the end, so earlier slashes
                                // are left in place.
                                break;
                            }
                        }
                    } else {
                        // A missing path becomes the text "null" so that the contains checks below
                        // have a string to test.
                        path = "null";
                    }

                    // Set by either the excluded or the protected check below; only folders left
                    // false are added.
                    boolean isExcluded = false;

                    // Loop through paths, found in shared perferences, that shouldn't be loaded
                    if (excl_dirs != null) {
                        // A substring match, so an entry "/DCIM" excludes every folder whose path
                        // contains it, sub-folders included.
                        for (int j = 0; j < excl_dirs.length; j++) {
                            // If the path is the same as one of the paths, skip this folder
                            if (path.contains(excl_dirs[j])) {
                                // One matching entry is enough to drop the folder.
                                isExcluded = true;
                                // The remaining entries need not be checked.
                                break;
                            }
                        }
                    }

                    // Check if this directory is protected
                    if (!isExcluded && prot_dirs != null) {
                        // Protected folders are also left out of this list by the same substring
                        // rule.
                        for (int j = 0; j < prot_dirs.length; j++) {
                            // If the path is the same as one of the paths, skip this folder
                            if (path.contains(prot_dirs[j])) {
                                // One matching protected entry is enough to drop the folder.
                                isExcluded = true;
                                // The remaining protected entries need not be checked.
                                break;
                            }
                        }
                    }

                    // The id is recorded only for kept folders, so each later row of a dropped
                    // bucket goes through the same checks again.
                    if (!isExcluded) {
                        // Display name of the bucket, read only for folders that are kept.
                        name = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));

                        // Translate directory name
                        if ("Camera".equals(name))
                            name = ctx.getResources().getString(R.string.dir_camera);
                        else if ("WhatsApp Images".equals(name))
                            name = ctx.getResources().getString(R.string.dir_whatsapp);

                        // Marks this bucket as done so that its later rows are skipped.
                        ids.add(id);
                        // One object per kept bucket, filled from the current row.
                        FolderValues current = new FolderValues();
                        // Bucket id of the folder, as read from the cursor.
                        current.id = id;
                        // img keeps the full file path, not the folder path computed above;
                        // deleteFolder strips the filename itself.
                        current.img = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));
                        current.name = name;
                        // date_modified as text, compared as strings in orders 2 and 3; character
                        // by character, these values order by time only while they have the same
                        // number of digits.
                        current.date = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                        // datetaken as text, used by orders 4 and 5.
                        current.date_crea = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                        // A media without a date taken sorts as the oldest.
                        if (current.date_crea == null) current.date_crea = "";
                        // Index of this folder in query order.
                        current.pos = pos;
                        // Appended in cursor order.
                        data.add(current);
                        // Advanced only for kept folders.
                        pos++;
                    }
                }
            }

            // A leading folder is pinned only when the Camera prefix is active and its translated
            // name equals the dir_camera string; for example, with the prefix off, a Camera folder
            // sorts by date like the others.
            FolderValues camera = null;
            // The query puts a Camera bucket first when one exists; any other folder there is
            // sorted with the rest.
            boolean pin_camera = !cam_order.equals("") && !data.isEmpty()
                    && ctx.getResources().getString(R.string.dir_camera).equals(data.get(0).name);

            // Orders 0 and 1 keep the SQL order; orders 2 to 5 sort in memory, holding a pinned
            // Camera folder out of the sort.
            switch (pref_order) {
                // Order 1 is fully handled by the SQL clause.
                case 1:
                    // No in-memory sort for order 1.
                    break;
                // Order 2 puts the newest date_modified first.
                case 2:
                    // A pinned Camera folder is held out of the sort and put back at index 0. It
                    // stays on top regardless of its date.
                    if (pin_camera) {
                        // get first element (Camera)
                        camera = data.get(0);
                        // Removed so that the sort cannot move it; it is put back at index 0
                        // below.
                        data.remove(0);
                    }

                    // Sort by latest first
                    Collections.sort(data, new Comparator<FolderValues>() {
                        // Reversed comparison, so the larger date string comes first.
                        public int compare(FolderValues o1, FolderValues o2) {
                            // A positive result means o1 has the larger date string, so o1 sorts
                            // first.
                            if (o1.date.compareToIgnoreCase(o2.date) > 0)
                                return -1;
                            else if (o1.date.compareToIgnoreCase(o2.date) < 0)
                                return 1;
                            else
                                return 0;
                        }

                    });

                    // Only set when pin_camera held a folder out.
                    if (camera != null)
                        // re-add Camera on top
                        data.add(0, camera);
                    // Ends order 2.
                    break;
                // Order 3 puts the oldest date_modified first, with the same Camera pinning.
                case 3:
                    // Same pinning rule as order 2.
                    if (pin_camera) {
                        // get first element (Camera)
                        camera = data.get(0);
                        // Removed so that the sort cannot move it; it is put back at index 0
                        // below.
                        data.remove(0);
                    }
                    // Sort by oldest first
                    Collections.sort(data, new Comparator<FolderValues>() {
                        // Natural ascending comparison of the date strings.
                        public int compare(FolderValues o1, FolderValues o2) {
                            // A negative result means o1 has the smaller date string, so o1 sorts
                            // first.
                            if (o1.date.compareToIgnoreCase(o2.date) < 0)
                                return -1;
                            else if (o1.date.compareToIgnoreCase(o2.date) > 0)
                                return 1;
                            else
                                return 0;
                        }
                    });

                    // Only set when pin_camera held a folder out.
                    if (camera != null)
                        // re-add Camera on top
                        data.add(0, camera);
                    // Ends order 3.
                    break;
                // Order 4 puts the newest date taken first; an empty date_crea compares lower than
                // any other text, so folders without a date taken go last.
                case 4:
                    // Same pinning rule as order 2.
                    if (pin_camera) {
                        // get first element (Camera)
                        camera = data.get(0);
                        // Removed so that the sort cannot move it; it is put back at index 0
                        // below.
                        data.remove(0);
                    }

                    // Sort by latest first
                    Collections.sort(data, new Comparator<FolderValues>() {
                        // Reversed comparison on date_crea, so the larger value comes first.
                        public int compare(FolderValues o1, FolderValues o2) {
                            // A positive result means o1 has the larger date_crea, so o1 sorts
                            // first.
                            if (o1.date_crea.compareToIgnoreCase(o2.date_crea) > 0)
                                return -1;
                            else if (o1.date_crea.compareToIgnoreCase(o2.date_crea) < 0)
                                return 1;
                            else
                                return 0;
                        }

                    });

                    // Only set when pin_camera held a folder out.
                    if (camera != null)
                        // re-add Camera on top
                        data.add(0, camera);
                    // Ends order 4.
                    break;
                // Order 5 puts the oldest date taken first, so folders with an empty date_crea
                // come first.
                case 5:
                    // Same pinning rule as order 2.
                    if (pin_camera) {
                        // get first element (Camera)
                        camera = data.get(0);
                        // Removed so that the sort cannot move it; it is put back at index 0
                        // below.
                        data.remove(0);
                    }

                    // Sort by oldest first
                    Collections.sort(data, new Comparator<FolderValues>() {
                        // Ascending comparison on date_crea.
                        public int compare(FolderValues o1, FolderValues o2) {
                            // A negative result means o1 has the smaller date_crea, so o1 sorts
                            // first.
                            if (o1.date_crea.compareToIgnoreCase(o2.date_crea) < 0)
                                return -1;
                            else if (o1.date_crea.compareToIgnoreCase(o2.date_crea) > 0)
                                return 1;
                            else
                                return 0;
                        }

                    });

                    // Only set when pin_camera held a folder out.
                    if (camera != null)
                        // re-add Camera on top
                        data.add(0, camera);
                    // Ends order 5; the cursor is closed after the switch.
                    break;
                // Unknown values keep the SQL order.
                default:
                    // No in-memory sort for unknown values.
                    break;
            }

            // Finally, close Cursor
            cur.close();
        }
        // Empty when there is no cursor or every folder was filtered out.
        return data;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photo_list, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both popup branches below are checked against this id.
        int id = item.getItemId();

        // The order popup lists the six orders.
        if (id == R.id.action_order) {
            // Find the anchor view for the popup
            View anchor = findViewById(R.id.popup_menu_view);
            //Creating the instance of PopupMenu
            PopupMenu popup = new PopupMenu(this, anchor);
            //Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.menu_dir_order, popup.getMenu());

            // pref_order doubles as the item index, so the items must stay in order_0 to order_5
            // order.
            popup.getMenu().getItem(pref_order).setChecked(true);

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                // Each choice sets pref_order, rebuilds order_by as onCreate does, stores
                // vid_order and calls onResume, which re-reads the Camera preference and reloads.
                public boolean onMenuItemClick(MenuItem item) {
                    // Compared against the six order item ids below.
                    int sub_id = item.getItemId();
                    // Marks the tapped item as checked.
                    item.setChecked(true);
                    // Same preference file that onCreate and onResume read.
                    SharedPreferences pref = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
                    // The new choice is written through this editor.
                    SharedPreferences.Editor editor = pref.edit();

                    // Order 0: alphabetical names.
                    if (sub_id == R.id.order_0) {
                        pref_order = 0;
                        order_by = cam_order + "bucket_display_name ASC, date_modified DESC";
                        editor.putInt("vid_order", pref_order);
                        // apply updates the in-memory preferences at once, so onResume sees the
                        // new value.
                        editor.apply();
                        // Called directly rather than through the lifecycle, so only the list
                        // rebuild runs.
                        onResume();
                    } else if (sub_id == R.id.order_1) {
                        // Order 1: reverse alphabetical names.
                        pref_order = 1;
                        order_by = cam_order + "bucket_display_name DESC, date_modified DESC";
                        editor.putInt("vid_order", pref_order);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.order_2) {
                        // Orders 2 and 3 share the default clause; getData re-sorts by
                        // date_modified.
                        pref_order = 2;
                        order_by = cam_order + "bucket_display_name ASC, date_modified DESC";
                        editor.putInt("vid_order", pref_order);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.order_3) {
                        // Same clause as order 2; getData sorts it oldest first.
                        pref_order = 3;
                        order_by = cam_order + "bucket_display_name ASC, date_modified DESC";
                        editor.putInt("vid_order", pref_order);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.order_4) {
                        // Orders 4 and 5 share the datetaken clause; getData sorts by date taken.
                        pref_order = 4;
                        order_by = cam_order + "bucket_display_name ASC, datetaken DESC";
                        editor.putInt("vid_order", pref_order);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.order_5) {
                        // Same clause as order 4; getData sorts it oldest first.
                        pref_order = 5;
                        order_by = cam_order + "bucket_display_name ASC, datetaken DESC";
                        editor.putInt("vid_order", pref_order);
                        editor.apply();
                        onResume();
                    }

                    // Returning true marks the tap as handled.
                    return true;
                }
            });

            // Shows the order popup at the anchor view.
            popup.show(); // showing popup menu
        }

        // The grid popup offers small, medium and large.
        if (id == R.id.action_visual) {
            // Find the anchor view for the popup
            View anchor = findViewById(R.id.popup_menu_view);
            //Creating the instance of PopupMenu
            PopupMenu popup = new PopupMenu(this, anchor);
            // Inflate the menu using xml file, depending on orientation
            int orientation = getResources().getConfiguration().orientation;
            // Separate menus for portrait and landscape, presumably because the column counts
            // differ by 2.
            if (orientation != Configuration.ORIENTATION_LANDSCAPE)
                popup.getMenuInflater().inflate(R.menu.menu_grid_dir_port, popup.getMenu());
            else
                popup.getMenuInflater().inflate(R.menu.menu_grid_dir_land, popup.getMenu());

            // pref_grid is used as the item index, so both menus must list small, medium and large
            // first in that order.
            popup.getMenu().getItem(pref_grid).setChecked(true);

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                // Each choice stores folders_grid and calls onResume, which builds a layout
                // manager with pref_grid plus 2 columns, or plus 4 in landscape.
                public boolean onMenuItemClick(MenuItem item) {
                    // Compared against the three grid item ids below.
                    int sub_id = item.getItemId();
                    // Marks the tapped item as checked.
                    item.setChecked(true);
                    // Same preference file that onCreate reads.
                    SharedPreferences pref = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
                    // The new grid size is written through this editor.
                    SharedPreferences.Editor editor = pref.edit();

                    // Small gives 2 columns in portrait and 4 in landscape.
                    if (sub_id == R.id.grid_small) {
                        pref_grid = 0;
                        editor.putInt("folders_grid", pref_grid);
                        editor.apply();
                        // Rebuilds the layout manager with the new column count.
                        onResume();
                    } else if (sub_id == R.id.grid_medium) {
                        // Medium gives 3 columns in portrait and 5 in landscape.
                        pref_grid = 1;
                        editor.putInt("folders_grid", pref_grid);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.grid_large) {
                        // Large gives 4 columns in portrait and 6 in landscape.
                        pref_grid = 2;
                        editor.putInt("folders_grid", pref_grid);
                        editor.apply();
                        onResume();
                    }

                    return true;
                }
            });
            // Shows the grid popup at the anchor view.
            popup.show(); // showing popup menu
        }

        // The base class still handles every item, including the two above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The selection flag decides the case: when false, the folder is opened, behind a PIN dialog
     * if needed; when true, the tapped item's selection is toggled.
     */
    @Override
    public void itemClicked(View v, String name, final String path, final String id, int pos, boolean selection) {
        // Saved before leaving so that onResume restores the scroll place when the user returns.
        list_pos = llm.findFirstCompletelyVisibleItemPosition();

        if (!selection) {
            // Get shared preferences PIN-Code
            SharedPreferences pref = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
            // A null PIN means none was set, and then folders open directly.
            final String pref_password = pref.getString("password", null);

            // Extract directory path
            String dir_name = "";
            // Cuts at the last slash, so "/storage/x/Movies/a.mp4" becomes "/storage/x/Movies";
            // with no slash after index 0, dir_name stays empty.
            for (int i = path.length() - 1; i > 0; i--) {
                // The first slash found from the end ends dir_name.
                if (path.charAt(i) == '/') {
                    // Keeps the text before that slash.
                    dir_name = path.substring(0, i);
                    // Only the last slash counts.
                    break;
                }
            }

            // Check PIN. If PIN is not null then the PIN has been set
            if ((pref_password != null) && (Arrays.asList(prot_dirs).contains(dir_name))) {
                // Double-Check and see, if this folder is protected
                if (Arrays.asList(prot_dirs).contains(dir_name)) {
                    // Copy values
                    final String dir_id = id;
                    // Final copies of the parameters for use inside the dialog callbacks.
                    final String dir_name_copy = name;
                    // Final copy of the path, passed on to VidDirActivity.
                    final String dir_path = path;

                    // Inflate alert dialog.xml view
                    LinearLayout dialog_view = (LinearLayout) View.inflate(this, R.layout.pin_dialog, null);
                    // Field the user types the PIN into.
                    final EditText pin_et = dialog_view.findViewById(R.id.pin_et);
                    // Checkbox that shows or hides the PIN digits.
                    final CheckBox pin_cb = dialog_view.findViewById(R.id.pin_cb);

                    // Set Checkbox text
                    pin_cb.setText(getResources().getString(R.string.show_pin));

                    // Change text color
                    if (!theme) {
                        // White text for readability on the dark background.
                        pin_et.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                        // The checkbox label turns white as well.
                        pin_cb.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                    }

                    // Checked shows the digits as plain numbers; unchecked masks them with the
                    // numeric password variation; both branches reset the typeface and keep the
                    // cursor at the end.
                    pin_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Checked means the digits are shown.
                            if (isChecked) {
                                pin_et.setInputType(InputType.TYPE_CLASS_NUMBER);
                                pin_et.setTypeface(Typeface.DEFAULT);
                                pin_et.setSelection(pin_et.getText().length());
                            } else {
                                // Numeric input with the password variation masks the digits.
                                pin_et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                                pin_et.setTypeface(Typeface.DEFAULT);
                                pin_et.setSelection(pin_et.getText().length());
                            }
                        }
                    });

                    // Dialog with Yes, No and Help buttons around the PIN view.
                    new MaterialDialog.Builder(this)
                            .title(R.string.pin)
                            .customView(dialog_view, false)
                            .positiveText(android.R.string.yes)
                            .negativeText(android.R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                // Yes compares the typed text with the stored PIN for exact
                                // equality; a match opens the folder with the same extras as an
                                // unprotected tap, and a mismatch only shows a snackbar.
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Check user entered PIN with preference PIN
                                    if (pin_et.getText().toString().equals(pref_password)) {
                                        // The same three extras as for an unprotected folder.
                                        Intent intent = new Intent(VideoListActivity.this, VidDirActivity.class);
                                        intent.putExtra("id", dir_id);
                                        intent.putExtra("name", dir_name_copy);
                                        intent.putExtra("path", dir_path);
                                        // Start activity
                                        startActivity(intent);
                                        // Fade transition between the two activities.
                                        overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                                    } else {
                                        // A wrong PIN leaves the dialog result at the snackbar;
                                        // nothing is opened.
                                        Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.protect_fail), Snackbar.LENGTH_LONG);
                                        snackbar.show();
                                    }
                                }
                            })
                            .neutralText(R.string.help)
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                // Help opens a second dialog whose Settings button starts the
                                // system screen for managing applications.
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    new MaterialDialog.Builder(VideoListActivity.this)
                                            .title(R.string.pin)
                                            .content(R.string.pin_help_text)
                                            .contentColor(Color.BLACK)
                                            .positiveText(android.R.string.yes)
                                            .negativeText(android.R.string.no)
                                            .neutralText(R.string.settings)
                                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // System settings action that lists installed
                                                    // applications.
                                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                    startActivity(intent);
                                                }
                                            })
                                            .show();
                                }
                            })
                            .show();
                }
            } else {
                // Unprotected folders, or any folder when no PIN is set, open without a dialog.
                Intent intent = new Intent(this, VidDirActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                intent.putExtra("path", path);
                // Starts the folder screen with the id, name and path of the tapped item.
                startActivity(intent);
                overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
            }
        } else {
            // In selection mode the cab was built by onDragSelectionChanged, and its title shows
            // the new count.
            adapter.toggleSelected(pos);
            cab.setTitle("" + adapter.getSelectedCount());
            // When the last item is unselected, the bar closes and the toolbar returns.
            if (adapter.getSelectedCount() == 0) {
                cab.finish();
                // The toolbar was hidden by onLongClick.
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLongClick(int index) {
        // Drag selection starts at the pressed index, and the toolbar is hidden until
        // onCabFinished or an empty selection shows it again.
        list.setDragSelectActive(true, index);
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void onDragSelectionChanged(int count) {
        // A new MaterialCab is built on every selection change, with the count as its title.
        int menu = R.menu.menu_cab_dir;

        cab = new MaterialCab(this, R.id.cab_stub)
                .setTitle("" + count)
                .setMenu(menu)
                .setPopupMenuTheme(R.style.ThemeOverlay_AppCompat_Light)
                .setContentInsetStartRes(R.dimen.mcab_default_content_inset)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setCloseDrawableRes(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
                .start(new MaterialCab.Callback() {
                    // Returning true keeps the contextual bar open.
                    @Override
                    public boolean onCabCreated(MaterialCab cab, Menu menu) {
                        return true;
                    }

                    @Override
                    public boolean onCabItemClicked(MenuItem menuItem) {
                        // Compared against the delete and select-all ids below.
                        int id = menuItem.getItemId();

                        // Delete asks for confirmation first, with content text colored for the
                        // current theme.
                        if (id == R.id.action_delete) {
                            // Black content text for the light theme.
                            int text_color = Color.BLACK;
                            if (!theme)
                                text_color = Color.WHITE;

                            // Confirmation dialog; the folders are deleted only on Yes.
                            new MaterialDialog.Builder(VideoListActivity.this)
                                    .title(R.string.action_delete)
                                    .content(R.string.delete_dir_multiple_text)
                                    .contentColor(text_color)
                                    .positiveText(android.R.string.yes)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        // Yes deletes every selected folder, keeps going after
                                        // failures, then reloads through onResume either way so
                                        // that folders already removed disappear.
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Delete selected items
                                            boolean isSucc = true;
                                            // Stays true only when every selected folder was
                                            // deleted.
                                            boolean allSucc = true;
                                            // Indices into the current adapter; they stay valid
                                            // because the adapter is replaced only after the loop.
                                            Integer[] selected_idx = adapter.getSelectedIndices();

                                            // One deleteFolder call per selected folder.
                                            for (int i = 0; i < selected_idx.length; i++) {
                                                // Folder entry at the selected index.
                                                FolderValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                                String path = ph_val.img;
                                                // img holds a video file path, and deleteFolder cuts
                                                // it to its folder before deleting. allSucc tells
                                                // whether every folder went.
                                                isSucc = deleteFolder(path);

                                                // Remove the deleted folder from the protected folders
                                                if (isSucc) {
                                                    // stopProtecting drops the last character of its
                                                    // argument before comparing, so the slash added here
                                                    // is removed again.
                                                    stopProtecting(path + "/");
                                                }
                                                else
                                                    allSucc = false;
                                            }

                                            // A success message is shown only when every folder
                                            // was deleted.
                                            if (allSucc) {
                                                // Delete and refresh folder values
                                                adapter.notifyDataSetChanged();
                                                // llm can still be null if deletion runs before
                                                // onResume first set it.
                                                if (llm != null)
                                                    list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                                // Reload, so the deleted folders leave the list.
                                                onResume();

                                                // Short snackbar confirming that every folder was
                                                // deleted.
                                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.delete_succ), Snackbar.LENGTH_SHORT);
                                                snackbar.show();
                                            } else {
                                                // Reloads even after a failure, so the list matches
                                                // what is left on disk.
                                                onResume();
                                                // Long snackbar reporting that some folder was not
                                                // deleted.
                                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.delete_fail), Snackbar.LENGTH_LONG);
                                                snackbar.show();
                                            }
                                        }
                                    })
                                    .show();
                        }

                        // Select all marks every item in the current adapter.
                        if (id == R.id.action_select_all) {
                            // Each item is marked through setSelected.
                            for (int i = 0; i < adapter.getItemCount(); i++)
                                adapter.setSelected(i, true);
                        }
                        // Returning true marks the bar item as handled.
                        return true;
                    }

                    @Override
                    public boolean onCabFinished(MaterialCab cab) {
                        // Closing the bar clears the selection, leaves selection mode and shows
                        // the toolbar again.
                        adapter.clearSelected();
                        adapter.setSelection(false);
                        toolbar.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
    }

    /**
     * Deletes a folder and its contents recursively; given a file path, it first cuts it to the
     * folder, so "/a/B/v.mp4" becomes "/a/B/". It stops at the first failure and returns false. It
     * returns true unchanged when the path still does not name a directory.
     */
    private boolean deleteFolder(String path) {
        // Set to false by the first failed step.
        boolean isSucc = true;

        // Check if the path is referencing a file. If so, cut filename
        if (!(new File(path)).isDirectory()) {
            // Keeps the trailing slash (j + 1), unlike getData and itemClicked.
            for (int j = path.length() - 1; j > 0; j--) {
                // The first slash found from the end marks the start of the filename.
                if (path.charAt(j) == '/') {
                    // Keeps the text up to and including the slash.
                    path = path.substring(0, j + 1);
                    // Only the last slash counts.
                    break;
                }
            }
        }

        // After the cut, the path names a folder when one exists there.
        File f = new File(path);
        // If given path now references directory, start deleting
        if (f.isDirectory()) {
            // Get all files in this directory
            File[] children = f.listFiles();
            // Sub-folders are handled by recursion, and files are deleted one at a time.
            for (int i = 0; i < children.length; i++) {
                // Check if file is also directory. If so, perform recursion
                if (children[i].isDirectory()) {
                    // A failing sub-folder aborts the whole deletion at once.
                    isSucc = deleteFolder(children[i].getPath());
                    // Returns at once, leaving the remaining entries in place.
                    if (!isSucc)
                        return isSucc;
                } else {
                    // Remove file from MediaStore first
                    ContentResolver contentResolver = getContentResolver();
                    // The MediaStore row is matched by exact file path, and a file with no row
                    // makes delete return 0, which counts as a failure even if the file itself is
                    // removed next.
                    if (contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + " = ?", new String[]{children[i].getPath()}) == 0)
                        isSucc = false;

                    // Then remove file from file system
                    children[i].delete();
                    // Success is judged by the file no longer existing, not by the return value of
                    // delete.
                    if (children[i].exists())
                        isSucc = false;

                    // Stops at the first file that failed either step.
                    if (!isSucc)
                        return isSucc;
                }
            }

            // Then, call delete
            f.delete();

            // Check, if delete was successful
            if (f.exists())
                isSucc = false;
        }

        return isSucc;
    }

    /**
     * Removes one folder from the stored protected set; the argument must end with one extra
     * character, since it is cut off before comparing. Example: stored {"/a", "/b"} with path
     * "/a/" keeps only "/b"; if nothing non-null remains, the key is cleared.
     */
    private void stopProtecting(String path) {
        // Get shared preferences and current protected dirs
        SharedPreferences pref_dirs = ctx.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
        // Stored protected folders, or null when none are stored.
        Set<String> dir_set = pref_dirs.getStringSet("protected_dirs", null);
        // With nothing stored, the array holds a single null, which leads to allNull staying true
        // and the key being cleared.
        String[] prot_dirs = new String[1];
        // A stored set replaces the single-null array.
        if (dir_set != null)
            prot_dirs = dir_set.toArray(new String[dir_set.size()]);

        // Kept entries are packed at the front, and correct_idx counts them, so the tail past
        // correct_idx is unused.
        String[] correct_prot_dirs = new String[prot_dirs.length];
        // Count of entries kept so far.
        int correct_idx = 0;
        // Stays true until a non-null entry is kept.
        boolean allNull = true;

        // Check path by path and find matching directory
        for (int i = 0; i < prot_dirs.length; i++) {
            // If matching dir is found, don't add it to correct_prot_dirs string array
            if (prot_dirs[i] == null || !prot_dirs[i].equals(path.substring(0, path.length() - 1))) {
                // Kept entries are packed to the front.
                correct_prot_dirs[correct_idx] = prot_dirs[i];
                // Advances for every kept entry, null or not.
                correct_idx++;
                // A kept null entry does not clear allNull.
                if (prot_dirs[i] != null)
                    allNull = false;
            }
        }

        // Write cleaned preferences set
        SharedPreferences.Editor editor = pref_dirs.edit();
        // Writing null for a string set removes the key from the preferences.
        if (!allNull) {
            // The set is rebuilt from the packed part of the array, so it holds the kept entries only.
            Set<String> mySet = new HashSet<>(Arrays.asList(correct_prot_dirs).subList(0, correct_idx));
            // Stored as a new set.
            editor.putStringSet("protected_dirs", mySet);
        } else {
            // Nothing left to protect, so the key is removed.
            editor.putStringSet("protected_dirs", null);
        }
        // apply updates the in-memory preferences at once, so the onResume that follows deletion
        // reads the new set.
        editor.apply();
    }

    @Override
    protected void onStop() {
        // The base class stop handling runs first.
        super.onStop();

        // llm is null only if onResume never ran.
        if (llm != null)
            list_pos = llm.findFirstCompletelyVisibleItemPosition();
    }

    /**
     * Called from onCreate only for the dark theme; it colors the content and drawer backgrounds,
     * black when the AMOLED preference is on and the default dark color otherwise, then tints the
     * drawer icons and texts.
     */
    private void setDarkTheme() {
        // Same preference file that onCreate reads.
        SharedPreferences pref = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
        // true chooses pure black backgrounds.
        boolean isAmoled = pref.getBoolean("theme_amoled", false);

        // Null checks let layouts without this container pass.
        LinearLayout container = findViewById(R.id.theme_container);
        // Only colored when the layout has this container.
        if (container != null) {
            // Default dark color unless AMOLED is on.
            if (!isAmoled)
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }

        // The toolbar popup takes the theme that the manifest declares for this activity; a lookup
        // failure is only printed.
        try {
            // Theme id from this activity's manifest entry.
            toolbar.setPopupTheme(getPackageManager().getActivityInfo(getComponentName(), 0).theme);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed, and the toolbar keeps its previous popup theme.
            e.printStackTrace();
        }

        // Drawer background, colored like the content container.
        ScrollView drawer_container = findViewById(R.id.drawer_container);
        // Only colored when the layout has a drawer container.
        if (drawer_container != null) {
            // Default dark color unless AMOLED is on.
            if (!isAmoled)
                drawer_container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                drawer_container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }

        // Get all icons and all texts in the drawer
        ImageView img_photos = findViewById(R.id.nav_drawer_photos_img);
        // Drawer icons tinted dark below.
        ImageView img_videos = findViewById(R.id.nav_drawer_videos_img);
        ImageView img_priv = findViewById(R.id.nav_drawer_private_img);
        ImageView img_bin = findViewById(R.id.nav_drawer_bin_img);
        ImageView img_settings = findViewById(R.id.nav_drawer_settings_img);
        ImageView img_info = findViewById(R.id.nav_drawer_info_img);
        ImageView img_feedback = findViewById(R.id.nav_drawer_feedback_img);
        // Drawer texts turned white below.
        TextView text_photos = findViewById(R.id.nav_drawer_photos_text);
        TextView text_videos = findViewById(R.id.nav_drawer_videos_text);
        TextView text_priv = findViewById(R.id.nav_drawer_private_text);
        TextView text_bin = findViewById(R.id.nav_drawer_bin_text);
        TextView text_settings = findViewById(R.id.nav_drawer_settings_text);
        TextView text_info = findViewById(R.id.nav_drawer_info_text);
        TextView text_feedback = findViewById(R.id.nav_drawer_feedback_text);

        // Set all color filters and text colors
        img_photos.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        // Dark icon tint on the dark background.
        img_videos.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_priv.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_bin.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_settings.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_info.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_feedback.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        // White text on the dark background; selectRow recolors most of these again afterwards.
        text_photos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_videos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_priv.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_bin.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_settings.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_info.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_feedback.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    /**
     * Highlights the videos row as the current screen: its background, text and icon use the
     * selected style and the primary color, the other rows get the touch background, black or
     * white text by theme and the secondary icon tint.
     */
    public void selectRow() {
        // Get all rows in the drawer
        RelativeLayout item_recents = findViewById(R.id.nav_drawer_recent);
        // Drawer rows; the videos row is highlighted.
        RelativeLayout item_photos = findViewById(R.id.nav_drawer_photos);
        RelativeLayout item_videos = findViewById(R.id.nav_drawer_videos);
        RelativeLayout item_private = findViewById(R.id.nav_drawer_private);
        RelativeLayout item_bin = findViewById(R.id.nav_drawer_bin);
        RelativeLayout item_settings = findViewById(R.id.nav_drawer_settings);

        // Set row backgrounds, highlighting the videos row
        item_recents.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_photos.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        // Highlight of the current screen's row.
        item_videos.setBackground(ContextCompat.getDrawable(this, R.drawable.selected_row));
        item_private.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_bin.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_settings.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));

        // Drawer texts recolored below.
        TextView text_recents = findViewById(R.id.nav_drawer_recent_text);
        TextView text_photos = findViewById(R.id.nav_drawer_photos_text);
        TextView text_videos = findViewById(R.id.nav_drawer_videos_text);
        TextView text_private = findViewById(R.id.nav_drawer_private_text);
        TextView text_bin = findViewById(R.id.nav_drawer_bin_text);
        TextView text_settings = findViewById(R.id.nav_drawer_settings_text);

        // Set text color
        if (theme) {
            // Light theme: black text, except the highlighted videos row.
            text_recents.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_photos.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            // Videos text in the primary color.
            text_videos.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            text_private.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_bin.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_settings.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        }
        else {
            // Dark theme: white text, except the highlighted videos row.
            text_recents.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_photos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            // The videos row keeps the primary color in both themes.
            text_videos.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            text_private.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_bin.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_settings.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        }

        // Get all icons and change color
        ImageView img_recents= findViewById(R.id.nav_drawer_recent_img);
        // Drawer icons tinted below.
        ImageView img_photos = findViewById(R.id.nav_drawer_photos_img);
        ImageView img_videos = findViewById(R.id.nav_drawer_videos_img);
        ImageView img_private = findViewById(R.id.nav_drawer_private_img);
        ImageView img_bin = findViewById(R.id.nav_drawer_bin_img);
        ImageView img_settings = findViewById(R.id.nav_drawer_settings_img);

        // Set color filter
        img_recents.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_photos.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        // Videos icon in the primary color, matching its text.
        img_videos.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        img_private.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_bin.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_settings.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
    }

}
