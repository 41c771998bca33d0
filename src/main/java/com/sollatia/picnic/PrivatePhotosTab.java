/*
 * Shows a grid of the image folders (MediaStore buckets) whose folder path appears in the
 * "protected_dirs" preference set, leaving out excluded folders, and lets the user open, unprotect
 * or delete them. onResume reads the sort, exclusion and protection preferences into static
 * fields, then calls the static getData, which reads those fields and the static ctx, so getData
 * needs onCreate and onResume to have run first. Taps open DirectoryActivity. A long press starts
 * drag selection, and each change in the selection builds a contextual action bar whose actions
 * call stopProtecting or deleteFolder and then reload the list.
 */
package com.sollatia.picnic;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives taps and long presses from FolderAdapter through ClickListener, and drag-selection
 * count changes through SelectionListener.
 */
public class PrivatePhotosTab extends Fragment implements FolderAdapter.ClickListener, DragSelectRecyclerViewAdapter.SelectionListener {

    private DragSelectRecyclerView list;
    private FolderAdapter adapter;
    private MaterialCab cab;
    /**
     * Static because the static getData reads it; set in onCreate.
     */
    private static Context ctx;
    private PrivateListActivity activity;
    /**
     * Null means nothing is excluded; entries are matched against both bucket ids and folder paths
     * in getData.
     */
    private static String[] excl_dirs;
    /**
     * Only folders whose absolute path (without trailing slash) is in this array are listed by
     * getData.
     */
    private static String[] prot_dirs;
    private LinearLayout no_items;
    private Toolbar toolbar;
    /**
     * Folder-level ORDER BY prefix; it ends with ", " so that order_by_ph can be appended
     * directly.
     */
    private static String order_by;
    /**
     * Per-photo ordering within a bucket; it decides which row of each bucket comes first and so
     * which photo becomes the folder's cover.
     */
    private static String order_by_ph;
    /**
     * Either empty or a clause that puts rows of the bucket named Camera first, because in SQLite
     * the comparison yields 1 for a match and DESC places 1 before 0.
     */
    private static String cam_order;
    /**
     * Value of "main_order"; getData uses it to choose a re-sort after the query.
     */
    private static int pref_order;
    private SharedPreferences preferences;
    private boolean theme;
    private GridLayoutManager llm;
    /**
     * Index of the first fully visible folder, saved before leaving or refreshing and restored by
     * onResume.
     */
    private int list_pos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx = getActivity();
        // The host must be a PrivateListActivity, or this cast throws ClassCastException.
        activity = (PrivateListActivity) getContext();
        preferences = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        theme = preferences.getBoolean("theme", true);

        boolean cam_order_boo = preferences.getBoolean("camera_order", true);
        if (cam_order_boo) {
            cam_order = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = 'Camera' DESC, ";
        }
        else {
            cam_order = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_private_photos, container , false);

        // The toolbar belongs to the activity; it is hidden while a drag selection is active and
        // shown again when the action bar closes.
        toolbar = (Toolbar) activity.findViewById(R.id.app_bar);

        list = (DragSelectRecyclerView) v.findViewById(R.id.list);
        no_items = (LinearLayout) v.findViewById(R.id.no_folders);

        // When set, the list loses its padding.
        boolean ad = preferences.getBoolean("photo_enhancememnt", false);
        if(ad){
            list.setPadding(0,0,0,0);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int pref_grid = preferences.getInt("folders_grid", 0);

        // Recomputed on every resume so that a change to the preference made on another screen
        // takes effect.
        boolean cam_order_boo = preferences.getBoolean("camera_order", true);
        if (cam_order_boo) {
            cam_order = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = 'Camera' DESC, ";
        }
        else {
            cam_order = "";
        }

        pref_order = preferences.getInt("main_order", 0);
        // Only 1 gives a descending name order in SQL; every other value, including 2 to 5, falls
        // back to ascending name, and getData re-sorts 2 to 5 afterwards.
        switch(pref_order) {
            // Alpha DESC
            case(1):
                order_by = cam_order + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " DESC, ";
                break;
            // Alpha ASC
            default:
                order_by = cam_order + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC, ";
                break;
        }

        // Values outside 0 to 5 leave order_by_ph unchanged from the previous resume.
        int pref_order_ph = preferences.getInt("dir_order", 2);
        switch (pref_order_ph) {
            // Alpha ASC
            case(0):
                order_by_ph = MediaStore.Files.FileColumns.DISPLAY_NAME + " ASC";
                break;
            // Alpha DESC
            case(1):
                order_by_ph = MediaStore.Files.FileColumns.DISPLAY_NAME + " DESC";
                break;
            // Last modified
            case(2):
                order_by_ph = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
                break;
            // First modified
            case(3):
                order_by_ph = MediaStore.Files.FileColumns.DATE_MODIFIED + " ASC";
                break;
            // Last created
            case(4):
                order_by_ph = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
                break;
            // First created
            case(5):
                order_by_ph = MediaStore.Images.ImageColumns.DATE_TAKEN + " ASC";
                break;
        }

        Set<String> dir_set = preferences.getStringSet("excl_dirs", null);
        // Reset before reading so that a folder removed from the exclusion set is not still
        // excluded.
        excl_dirs = null;
        if (dir_set!=null) {
            excl_dirs = dir_set.toArray(new String[dir_set.size()]);
        }

        Set<String> dir_prot_set = preferences.getStringSet("protected_dirs", null);
        // With no protected set the array is empty, so getData returns no folders and the empty
        // view is shown.
        prot_dirs = new String[0];
        if (dir_prot_set!=null) {
            prot_dirs = dir_prot_set.toArray(new String[dir_prot_set.size()]);
        }

        // Landscape adds two columns to the grid.
        int landscape_extra = 0;
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            landscape_extra = 2;

        // Visibility is reset before the rebuild because an earlier empty result may have hidden
        // the list.
        if (no_items!=null)
            no_items.setVisibility(View.GONE);

        list.setVisibility(View.VISIBLE);

        // A fresh adapter is built from a new query on each resume; getData depends on the static
        // fields assigned just above.
        adapter = new FolderAdapter(ctx, getData(), this);
        adapter.setClickListener(this);
        adapter.setSelectionListener(this);
        // Starts in normal mode, so taps open folders instead of toggling selection.
        adapter.setSelection(false);
        list.setAdapter(adapter);

        // Columns are pref_grid + landscape_extra + 2; for example, pref_grid 1 in landscape gives
        // 1 + 2 + 2 = 5 columns, and the default 0 in portrait gives 2.
        llm = new GridLayoutManager(ctx, pref_grid + landscape_extra + 2);
        llm.scrollToPositionWithOffset(list_pos, 0);
        list.setLayoutManager(llm);

        if (adapter.getItemCount()==0) {
            no_items.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }

        // Closes an action bar left from before the pause, since the adapter its selection
        // referred to has been replaced.
        if(cab!=null)
            cab.finish();
    }

    /* Get data about folders to display in the folder list
    * @return : a list containing the data about folders
     */
    public static List<FolderValues> getData() {
        List<FolderValues> data = new ArrayList<>();
        // The first column carries a DISTINCT prefix, but uniqueness of folders is still enforced
        // below through the ids list.
        String [] select =
                {
                        "DISTINCT "+ MediaStore.Images.ImageColumns.BUCKET_ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DATE_MODIFIED,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.Images.ImageColumns.SIZE
                };

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Skips zero-size rows and any file under the app's own external files directory. With
        // camera pinning on, main_order 0 and dir_order 2, the sort is "bucket_display_name =
        // 'Camera' DESC, bucket_display_name ASC, date_modified DESC".
        Cursor cur = ctx.getContentResolver().query(
                images,
                select,
                MediaStore.Images.ImageColumns.SIZE + " != 0 AND " + MediaStore.Images.ImageColumns.DATA + " not like '" + ctx.getExternalFilesDir(null).getAbsolutePath() + "%'",
                null,
                order_by+order_by_ph
        );

        // Bucket ids already turned into folders, so only the first row of each bucket (the cover
        // chosen by order_by_ph) yields a folder.
        ArrayList<String> ids = new ArrayList<>();
        if (cur != null) {
            int pos = 0;
            for (int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);
                // Despite its name, this holds the bucket id; it is checked against excl_dirs
                // first.
                final String path = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));

                if (excl_dirs != null && Arrays.asList(excl_dirs).contains(path)) {
                    continue;
                } else if (!ids.contains(path)) {
                    String path_abs = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    if (path_abs != null) {
                        // Cuts the file name at the last '/' after index 0; for example
                        // "/storage/emulated/0/DCIM/Camera/a.jpg" becomes
                        // "/storage/emulated/0/DCIM/Camera". A null DATA becomes the text "null".
                        for (int j = path_abs.length()-1; j > 0; j--) {
                            if (path_abs.charAt(j)=='/') {
                                path_abs = path_abs.substring(0, j);
                                break;
                            }
                        }
                    }
                    else
                        path_abs = "null";

                    // Buckets that are excluded by path or are not protected are skipped without
                    // being added to ids, so their later rows go through the same checks and are
                    // skipped again.
                    if (excl_dirs != null && Arrays.asList(excl_dirs).contains(path_abs)) {
                        continue;
                    } else if (prot_dirs != null && Arrays.asList(prot_dirs).contains(path_abs)) {
                        String name = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                        // Camera and WhatsApp Images get localized names; the later pin_camera
                        // check compares against the localized Camera string.
                        if ("Camera".equals(name)) {
                            name = ctx.getResources().getString(R.string.dir_camera);
                        }
                        else if ("WhatsApp Images".equals(name)){
                            name = ctx.getResources().getString(R.string.dir_whatsapp);
                        }
                        ids.add(path);
                        FolderValues current = new FolderValues();
                        current.id = path;
                        // img is the cover file's full path; stopProtecting and deleteFolder
                        // derive the folder from it.
                        current.img = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        current.name = name;
                        current.date = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
                        current.date_crea = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                        // A media without a date taken sorts as the oldest.
                        if (current.date_crea == null) current.date_crea = "";
                        // pos is the index in query order and is not updated by the re-sort below.
                        current.pos = pos;
                        data.add(current);
                        pos++;
                    }
                }
            }

            // Orders 2 to 5 are not expressible per folder in SQL, so the folders are re-sorted
            // here by their cover's date. Dates are compared as text, which matches numeric order
            // only while both values have the same number of digits.
            // Only a Camera folder, which the query puts first, is pinned; any other folder
            // is sorted with the rest.
            boolean pin_camera = !cam_order.equals("") && !data.isEmpty()
                    && ctx.getResources().getString(R.string.dir_camera).equals(data.get(0).name);
            // Orders 0 and 1 need no re-sort because SQL already ordered folders by name; 2 to 5
            // each take out a pinned Camera folder, sort, then reinsert it at index 0.
            switch (pref_order) {
                case (2):
                    // A pinned Camera folder is held out of the sort and put back on top.
                    FolderValues camera = null;
                    if (pin_camera) {
                        camera = data.get(0);
                        data.remove(0);
                    }
                    // Collections.sort is stable, so folders with equal dates keep their query
                    // order.
                    Collections.sort(data, new Comparator<FolderValues>() {
                        @Override
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Newest first: for "1700000000" against "1600000000" the text compare
                            // is positive, so -1 puts the first one earlier.
                            return (o1.date.compareToIgnoreCase(o2.date) > 0 ? -1 :
                                    (o1.date.compareToIgnoreCase(o2.date) < 0 ? 1 : 0));
                        }
                    });
                    if (pin_camera) {
                        data.add(0, camera);
                    }
                    break;
                case (3):
                    FolderValues camerab = null;
                    if (pin_camera) {
                        camerab = data.get(0);
                        data.remove(0);
                    }
                    Collections.sort(data, new Comparator<FolderValues>() {
                        @Override
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Oldest first, the mirror of the case above.
                            return (o1.date.compareToIgnoreCase(o2.date) < 0 ? -1 :
                                    (o1.date.compareToIgnoreCase(o2.date) > 0 ? 1 : 0));
                        }
                    });
                    if (pin_camera) {
                        data.add(0, camerab);
                    }
                    break;
                case (4):
                    FolderValues camerac = null;
                    if (pin_camera) {
                        camerac = data.get(0);
                        data.remove(0);
                    }
                    Collections.sort(data, new Comparator<FolderValues>() {
                        @Override
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Newest first by date taken; an empty date_crea compares lower than
                            // any non-empty text, so such folders go last.
                            return (o1.date_crea.compareToIgnoreCase(o2.date_crea) > 0 ? -1 :
                                    (o1.date_crea.compareToIgnoreCase(o2.date_crea) < 0 ? 1 : 0));
                        }
                    });
                    if (pin_camera) {
                        data.add(0, camerac);
                    }
                    break;
                case (5):
                    FolderValues camerad = null;
                    if (pin_camera) {
                        camerad = data.get(0);
                        data.remove(0);
                    }
                    Collections.sort(data, new Comparator<FolderValues>() {
                        @Override
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Oldest first by date taken, so folders with an empty date_crea come
                            // first.
                            return (o1.date_crea.compareToIgnoreCase(o2.date_crea) < 0 ? -1 :
                                    (o1.date_crea.compareToIgnoreCase(o2.date_crea) > 0 ? 1 : 0));
                        }
                    });
                    if (pin_camera) {
                        data.add(0, camerad);
                    }
                    break;
            }

            // The cursor is closed only when the query returned one; a null cursor gives an empty
            // list.
            cur.close();
        }
        return data;
    }


    @Override
    public void itemClicked(View v, String name, String path, String id, int pos, boolean selection) {

        // Saved so that the next onResume, for example after returning from DirectoryActivity,
        // scrolls back to the same place.
        list_pos = llm.findFirstCompletelyVisibleItemPosition();

        if (selection) {
            // In selection mode a tap toggles the item; the action bar title shows the new count,
            // and reaching zero closes the bar and brings the toolbar back.
            adapter.toggleSelected(pos);
            cab.setTitle(adapter.getSelectedCount() + "");
            if (adapter.getSelectedCount()==0) {
                cab.finish();
                toolbar.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Outside selection mode, the folder opens with its bucket id, display name and path
            // as extras.
            Intent intent = new Intent(ctx, DirectoryActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("name", name);
            intent.putExtra("path", path);
            startActivity(intent);
        }
    }

    @Override
    public void onLongClick(int index) {
        // Starts drag selection from the pressed item and hides the toolbar so the action bar stub
        // can take its place.
        list.setDragSelectActive(true, index);
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void onDragSelectionChanged(int i) {
        int menu = R.menu.menu_cab_priv;

        // A new action bar is built and started on every selection change, titled with the count;
        // the cab field keeps the latest one so that itemClicked and onResume can finish it.
        cab = new MaterialCab(activity, R.id.cab_stub)
                .setTitle(i + "")
                .setMenu(menu)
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
                        if (id == R.id.action_stop_protect) {
                            // Dialog text is black on the light theme and white otherwise.
                            int text_color = Color.BLACK;
                            if(!theme)
                                text_color = Color.WHITE;

                            new MaterialDialog.Builder(ctx)
                                    .title(R.string.action_stop_protect)
                                    .content(R.string.stop_protect_text)
                                    .contentColor(text_color)
                                    .positiveText(android.R.string.yes)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Unprotects each selected folder through its cover
                                            // path; each call to stopProtecting also starts a new
                                            // PrivateListActivity.
                                            Integer[] selected_idx = adapter.getSelectedIndices();
                                            for (int i = 0; i < selected_idx.length; i++) {
                                                FolderValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                                stopProtecting(ph_val.img);
                                            }
                                        }
                                    }).show();
                        }
                        if (id == R.id.action_delete) {
                            int text_color = Color.BLACK;
                            if(!theme)
                                text_color = Color.WHITE;

                            new MaterialDialog.Builder(ctx)
                                    .title(R.string.action_delete)
                                    .content(R.string.delete_dir_multiple_text)
                                    .contentColor(text_color)
                                    .positiveText(android.R.string.yes)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // isSucc is the result for one folder and allSucc
                                            // turns false if any folder fails; only folders
                                            // deleted in full are removed from the protected set.
                                            boolean isSucc = true;
                                            boolean allSucc = true;
                                            Integer[] selected_idx = adapter.getSelectedIndices();
                                            for (int i=0; i < selected_idx.length; i++) {
                                                FolderValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                                String path = ph_val.img;
                                                isSucc = deleteFolder(path);
                                                if (isSucc)
                                                    stopProtecting(path);
                                                else
                                                    allSucc = false;
                                            }
                                            // Both outcomes call onResume to query again; only the
                                            // success branch first saves the scroll position.
                                            if (allSucc) {
                                                adapter.notifyDataSetChanged();
                                                if (llm !=  null)
                                                    list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                                onResume();
                                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.delete_succ), Snackbar.LENGTH_SHORT);
                                                snackbar.show();
                                            }
                                            else {
                                                onResume();
                                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.delete_fail), Snackbar.LENGTH_LONG);
                                                snackbar.show();
                                            }
                                        }
                                    }).show();
                        }
                        if (id == R.id.action_select_all) {
                            // Marks every item in the adapter as selected.
                            for (int i = 0; i < adapter.getItemCount(); i++) {
                                adapter.setSelected(i, true);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onCabFinished(MaterialCab cab) {
                        // Closing the bar clears the selection and returns the adapter to normal
                        // tap mode.
                        adapter.clearSelected();
                        adapter.setSelection(false);
                        toolbar.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
    }

    /**
     * Turns a cover file path into its folder path with a trailing slash, for example
     * "/sd/DCIM/Pics/a.jpg" into "/sd/DCIM/Pics/", removes the entry equal to that path without
     * the slash from "protected_dirs", saves the set and restarts PrivateListActivity to reload
     * the list.
     */
    private void stopProtecting(String path) {

        // Cut text from last '/' to end
        for (int i = path.length()-1; i > 0; i--) {
            if (path.charAt(i)=='/') {
                path = path.substring(0, i+1);
                break;
            }
        }

        // Stop protecting the folder
        SharedPreferences preferences = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Set<String> dir_set = preferences.getStringSet("protected_dirs", null);
        String[] prot_dirs = new String[1];
        if (dir_set!=null) {
            prot_dirs = dir_set.toArray(new String[dir_set.size()]);
        }
        // Sized for all entries; only the first correct_idx slots are filled, so subList below
        // drops the unused tail.
        String[] correct_prot_dirs = new String[prot_dirs.length];
        int correct_idx = 0;
        boolean allNull = true;
        for (int i = 0; i < prot_dirs.length; i++) {
            // Entries are stored without a trailing slash, matching the folder paths built in
            // getData, so the slash is cut for the comparison.
            if(prot_dirs[i].equals(path.substring(0, path.length() - 1))) {
                prot_dirs[i]=null;
            }
            else {
                correct_prot_dirs[correct_idx] = prot_dirs[i];
                correct_idx++;
                if (prot_dirs[i]!=null)
                    allNull = false;
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        // When no entry remains, the key is written as null, which the SharedPreferences editor
        // treats as removing it.
        if (!allNull) {
            Set<String> mySet = new HashSet<>(Arrays.asList(correct_prot_dirs).subList(0, correct_idx));
            editor.putStringSet("protected_dirs", mySet);
        }
        else {
            editor.putStringSet("protected_dirs", null);
        }
        editor.apply();

        // Refresh the private list
        Intent intent = new Intent(ctx, PrivateListActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.transition.fade_in,R.transition.fade_out);
    }

    /**
     *  Delete folder containing the folder path defined as a String
     *
     * @param path : the path of the folder
     */
    private boolean deleteFolder(String path) {
        // Returns true unless a step fails; if the trimmed path is not a directory, nothing is
        // deleted and true is returned.
        boolean isSucc = true;

        File temp_f = new File(path);
        // A path that is not a directory, such as a cover file, is trimmed to its folder with the
        // trailing slash kept.
        if (!temp_f.isDirectory()) {
            for (int j = path.length()-1; j > 0; j--) {
                if (path.charAt(j)=='/') {
                    path = path.substring(0, j + 1);
                    break;
                }
            }
        }
        File current = new File(path);
        if (current.isDirectory()) {
            // Subfolders are deleted recursively before the files beside them; the first failure
            // returns at once, leaving the remaining children in place.
            File[] children = current.listFiles();
            for (int i = 0; i < children.length; i++) {
                if(children[i].isDirectory()) {
                    isSucc = deleteFolder(children[i].getPath());
                    if (!isSucc)
                        return isSucc;
                }
                else{
                    ContentResolver contentResolver = ctx.getContentResolver();
                    Uri externalUri = MediaStore.Files.getContentUri("external");
                    // Each file's MediaStore row is deleted by exact DATA match before the file
                    // itself; zero rows removed or a file that still exists counts as failure.
                    if (contentResolver.delete(externalUri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{children[i].getPath()})==0)
                        isSucc = false;
                    children[i].delete();
                    if(children[i].exists())
                        isSucc = false;
                    if (!isSucc)
                        return isSucc;
                }
            }
            // The folder itself is removed last, once its children are gone; if it still exists
            // afterwards the call fails.
            current.delete();
            if(current.exists())
                isSucc = false;
        }
        return isSucc;
    }
}
