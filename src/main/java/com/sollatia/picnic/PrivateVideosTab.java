/*
 * Shows, as a grid of folders, only the video folders the user has marked protected, and lets
 * several be selected to unprotect or delete them. onResume reads the preferences into static
 * fields (sort clauses, excluded and protected directory lists) and then calls getData. getData
 * queries MediaStore videos with those clauses and builds one FolderValues per protected bucket,
 * so it depends on onCreate and onResume having run first. Tapping a folder opens VidDirActivity.
 * A long press starts drag selection, whose changes build a contextual action bar that calls
 * stopProtecting and deleteFolder and then reloads through onResume.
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
 * Implements the adapter's click and selection callbacks so the grid's taps, long presses and drag
 * selections all land here.
 */
public class PrivateVideosTab extends Fragment implements FolderAdapter.ClickListener,
        DragSelectRecyclerViewAdapter.SelectionListener {

    private PrivateListActivity activity;
    /**
     * Static so the static getData can reach the content resolver and resources; set from the
     * hosting activity in onCreate.
     */
    private static Context ctx;
    /**
     * Sort settings rebuilt in each onResume: order_by sorts buckets, order_by_ph sorts the videos
     * within a bucket and cam_order optionally puts the Camera bucket first; getData reads all of
     * them.
     */
    private static int pref_order;
    private static String order_by;
    private static String order_by_ph;
    private static String cam_order;
    /**
     * Bucket ids or directory paths to hide; null when the preference is unset.
     */
    private static String[] excl_dirs;
    /**
     * Directory paths whose folders this tab shows, compared with a file's parent directory
     * without its trailing slash; empty rather than null when unset.
     */
    private static String[] prot_dirs;
    private DragSelectRecyclerView list;
    private LinearLayout no_items;
    private FolderAdapter adapter;
    /**
     * true for the light theme, false for the dark one; picks the dialog text colour.
     */
    private boolean theme;
    /**
     * Adapter position of the first fully visible folder, saved before leaving or reloading so
     * onResume can scroll back to it.
     */
    private int list_pos = 0;
    private GridLayoutManager llm;
    private Toolbar toolbar;
    /**
     * Contextual action bar for multi-select; null until the first drag selection.
     */
    private MaterialCab cab;
    private SharedPreferences preferences;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getActivity();
        // The cast requires the fragment to be hosted by PrivateListActivity, whose toolbar is
        // looked up in onCreateView.
        activity = (PrivateListActivity) getContext();

        preferences = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        theme = preferences.getBoolean("theme", true);
        boolean cam_order_boo = preferences.getBoolean("camera_order", true);
        // A SQL boolean sorts 1 before 0 under DESC, so this prefix puts rows from a bucket named
        // Camera ahead of all others.
        if (cam_order_boo)
            cam_order = "bucket_display_name = 'Camera' DESC, ";
        else cam_order = "";
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_private_videos, container, false);
        toolbar = (Toolbar) activity.findViewById(R.id.app_bar);
        list = (DragSelectRecyclerView) v.findViewById(R.id.list);
        no_items = (LinearLayout) v.findViewById(R.id.no_folders);

        // When this preference is on, the list's default padding is dropped.
        boolean ad = preferences.getBoolean("photo_enhancememnt", false);
        if (ad)
            list.setPadding(0, 0, 0, 0);

        return v;
    }

    /**
     * Rebuilds everything from the preferences on every resume, so changes made in settings or by
     * stopProtecting show when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int pref_grid = preferences.getInt("folders_grid", 0);

        // Read again here because the preference can change while this fragment is paused.
        boolean cam_order_boo = preferences.getBoolean("camera_order", true);
        if (cam_order_boo)
            cam_order = "bucket_display_name = 'Camera' DESC, ";
        else cam_order = "";

        pref_order = preferences.getInt("main_order", 0);
        // Only 1 sorts buckets by name descending; every other value, including 2 to 5, starts
        // from ascending name, and getData re-sorts 2 to 5 by date afterwards.
        switch (pref_order) {
            case 1:
                order_by = cam_order + MediaStore.Images.Media.BUCKET_DISPLAY_NAME +
                        " DESC, ";
                break;
            default:
                order_by = cam_order + MediaStore.Images.Media.BUCKET_DISPLAY_NAME +
                        " ASC, ";
                break;
        }

        // Orders the videos inside each bucket, so the first row of a bucket, which getData takes
        // as the folder's thumbnail and dates, is the first under this order; an unknown value
        // keeps the previous clause.
        int pref_order_ph = preferences.getInt("dir_order", 2);
        switch (pref_order_ph) {
            case 0:
                order_by_ph = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
                break;
            case 1:
                order_by_ph = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
                break;
            case 2:
                order_by_ph = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
                break;
            case 3:
                order_by_ph = MediaStore.Images.Media.DATE_MODIFIED + " ASC";
                break;
            case 4:
                order_by_ph = MediaStore.Images.Media.DATE_TAKEN + " DESC";
                break;
            case 5:
                order_by_ph = MediaStore.Images.Media.DATE_TAKEN + " ASC";
                break;
            default:
                break;
        }

        Set<String> dir_set = preferences.getStringSet("excl_dirs", null);
        // Reset before reading so an emptied preference does not leave the old list in the static
        // field.
        excl_dirs = null;
        if (dir_set != null)
            excl_dirs = dir_set.toArray(new String[dir_set.size()]);

        dir_set = preferences.getStringSet("protected_dirs", null);
        // Starts as an empty array, so getData's contains checks run against an empty list when
        // nothing is protected.
        prot_dirs = new String[0];
        if (dir_set != null)
            prot_dirs = dir_set.toArray(new String[dir_set.size()]);

        int landscape_extra = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            landscape_extra = 2;

        if (no_items != null)
            no_items.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // A new adapter on each resume picks up added, removed or re-sorted folders; selection
        // mode starts off.
        adapter = new FolderAdapter(ctx, getData(), this);
        adapter.setClickListener(this);
        adapter.setSelectionListener(this);
        adapter.setSelection(false);
        list.setAdapter(adapter);
        // Columns are the stored grid size plus 2, plus 2 more in landscape: a stored 1 gives 3
        // columns upright and 5 in landscape.
        llm = new GridLayoutManager(ctx, pref_grid + landscape_extra + 2);
        // Restores the position saved in itemClicked or before a reload after delete.
        llm.scrollToPositionWithOffset(list_pos, 0);
        list.setLayoutManager(llm);

        if (adapter.getItemCount() == 0) {
            no_items.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }

        // Any open action bar refers to the previous adapter's selection, so it is closed.
        if (cab != null)
            cab.finish();
    }

    /**
     * Walks the video rows in SQL order and keeps the first row of each protected bucket, so that
     * row's file becomes the folder's thumbnail and its dates become the folder's dates. Needs ctx
     * and the ORDER BY fields set by onCreate and onResume.
     */
    public static List<FolderValues> getData() {
        List<FolderValues> data = new ArrayList<>();
        String[] select = new String[]{
                "DISTINCT " + MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.MediaColumns.SIZE};
        Uri images = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = ctx.getContentResolver();
        // Skips zero-size rows and videos stored under this app's own external files directory;
        // the ORDER BY groups rows by bucket first and orders the videos within each bucket
        // second.
        Cursor cur = contentResolver.query(images, select, "_size != 0 AND _data not like '" +
                ctx.getExternalFilesDir(null).getAbsolutePath() +
                "%'", null, order_by + order_by_ph);

        ArrayList<String> ids = new ArrayList<>();

        if (cur != null) {
            int pos = 0;
            for (int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);
                // Named path but holds the bucket id; it is checked against excl_dirs and against
                // ids, which stops a bucket from being added twice.
                String path = cur.getString(
                        cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));

                if (excl_dirs != null && Arrays.asList(excl_dirs).contains(path) || ids.contains(
                        path))
                    continue;

                // Cuts the file path at its last slash to get the directory, e.g.
                // /storage/emulated/0/DCIM/Camera/a.mp4 becomes /storage/emulated/0/DCIM/Camera; a
                // null path becomes the text null so the list checks below still run.
                String img_path = cur.getString(cur.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                if (img_path != null) {
                    for (int j = (img_path.length() - 1); j > 0; j--) {
                        if (img_path.charAt(j) == '/') {
                            img_path = img_path.substring(0, j);
                            break;
                        }
                    }
                } else img_path = "null";

                // Exclusions may be stored as directory paths as well as bucket ids, so both forms
                // are checked.
                if (excl_dirs != null && Arrays.asList(excl_dirs).contains(img_path))
                    continue;

                // Only folders in the protected list are shown here; rows of other buckets are
                // skipped without being recorded in ids.
                if (prot_dirs != null && Arrays.asList(prot_dirs).contains(img_path)) {
                    String name = cur.getString(
                            cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    // Well-known bucket names get localized labels; the Camera label is what the
                    // pin check after the loop compares against.
                    if ("Camera".equals(name))
                        name = ctx.getResources().getString(R.string.dir_camera);
                    else if ("WhatsApp Images".equals(name))
                        name = ctx.getResources().getString(R.string.dir_whatsapp);

                    ids.add(path);
                    FolderValues current = new FolderValues();
                    current.id = path;
                    current.img = cur.getString(
                            cur.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    current.name = name;
                    current.date = cur.getString(
                            cur.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                    current.date_crea = cur.getString(
                            cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    // A media without a date taken sorts as the oldest.
                    if (current.date_crea == null) current.date_crea = "";
                    // pos is the folder's index in SQL order; the date sorts below reorder the
                    // list but leave this field as it was.
                    current.pos = pos;
                    data.add(current);
                    pos++;
                }
            }

            // For orders 2 to 5 the SQL bucket-name order is replaced by an in-memory date sort.
            // With camera ordering on, the SQL puts a Camera bucket first; only that folder is
            // held out of the sort and put back at index 0, any other folder is sorted.
            FolderValues camera = null;
            // Works because the loop renamed a Camera bucket to this localized label and the SQL
            // placed it first; when Camera is not protected, index 0 holds another name and
            // pin_camera is false.
            boolean pin_camera = !cam_order.equals("") && !data.isEmpty()
                    && ctx.getResources().getString(R.string.dir_camera).equals(data.get(0).name);
            switch (pref_order) {
                case 2:
                    if (pin_camera) {
                        camera = data.get(0);
                        data.remove(0);
                    }
                    Collections.sort(data, new Comparator<FolderValues>() {
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Dates are compared as text, newest first; equal-length digit strings
                            // compare like numbers, e.g. 1500000000 sorts before 1400000000.
                            return o1.date.compareToIgnoreCase(o2.date) > 0 ? -1 : (o1.date.compareToIgnoreCase(o2.date) < 0 ? 1 : 0);
                        }
                    });
                    if (pin_camera)
                        data.add(0, camera);
                    break;
                case 3:
                    if (pin_camera) {
                        camera = data.get(0);
                        data.remove(0);
                    }
                    Collections.sort(data, new Comparator<FolderValues>() {
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Same text comparison, oldest modification first.
                            return o1.date.compareToIgnoreCase(o2.date) < 0 ? -1 : (o1.date.compareToIgnoreCase(o2.date) > 0 ? 1 : 0);
                        }
                    });
                    if (pin_camera)
                        data.add(0, camera);
                    break;
                case 4:
                    if (pin_camera) {
                        camera = data.get(0);
                        data.remove(0);
                    }
                    Collections.sort(data, new Comparator<FolderValues>() {
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Newest date taken first; an empty date taken compares below every
                            // other value and so lands last.
                            return o1.date_crea.compareToIgnoreCase(o2.date_crea) > 0 ? -1 : (o1.date_crea.compareToIgnoreCase(o2.date_crea) < 0 ? 1 : 0);
                        }
                    });
                    if (pin_camera)
                        data.add(0, camera);
                    break;
                case 5:
                    if (pin_camera) {
                        camera = data.get(0);
                        data.remove(0);
                    }
                    Collections.sort(data, new Comparator<FolderValues>() {
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Oldest date taken first, so folders with an empty date taken come
                            // first.
                            return o1.date_crea.compareToIgnoreCase(o2.date_crea) < 0 ? -1 : (o1.date_crea.compareToIgnoreCase(o2.date_crea) > 0 ? 1 : 0);
                        }
                    });
                    if (pin_camera)
                        data.add(0, camera);
                    break;
                default:
                    break;
            }

            cur.close();
        }
        return data;
    }

    /**
     * Saves the scroll position first, so it is kept whether the user opens a folder or keeps
     * selecting. In selection mode a tap toggles the folder and shows the new count in the action
     * bar, and reaching zero closes the bar. Otherwise the folder's id, name and path are passed
     * to VidDirActivity.
     */
    @Override
    public void itemClicked(View v, String name, String path, String id, int pos, boolean selection) {
        list_pos = llm.findFirstCompletelyVisibleItemPosition();
        if (selection) {
            adapter.toggleSelected(pos);
            cab.setTitle("" + adapter.getSelectedCount());
            if (adapter.getSelectedCount() == 0) {
                cab.finish();
                toolbar.setVisibility(View.VISIBLE);
            }
        } else {
            Intent intent = new Intent(ctx, VidDirActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("name", name);
            intent.putExtra("path", path);
            startActivity(intent);
        }
    }

    @Override
    public void onLongClick(int index) {
        // Starts drag selection at the pressed folder; the toolbar is hidden while the action bar
        // takes its place.
        list.setDragSelectActive(true, index);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Called with the new selected count each time a drag changes it; a new MaterialCab is built
     * on every call with that count as its title.
     */
    @Override
    public void onDragSelectionChanged(int i) {
        int menu = R.menu.menu_cab_priv;

        cab = new MaterialCab(activity, R.id.cab_stub)
                .setTitle("" + i)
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
                            int text_color = Color.BLACK;
                            // The dark theme needs white dialog text.
                            if (!theme)
                                text_color = Color.WHITE;
                            new MaterialDialog.Builder(ctx).title(R.string.action_stop_protect)
                                    .content(R.string.stop_protect_text)
                                    .contentColor(text_color)
                                    .positiveText(android.R.string.yes)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog,
                                                            @NonNull DialogAction which) {
                                            // Each selected folder is unprotected through its
                                            // thumbnail's file path; stopProtecting trims it to
                                            // the directory and relaunches PrivateListActivity on
                                            // each call.
                                            Integer[] selected_idx =
                                                    adapter.getSelectedIndices();
                                            for (int i = 0; i < selected_idx.length; i++) {
                                                FolderValues ph_val =
                                                        adapter.getItemAtPosition(selected_idx[i]);
                                                stopProtecting(ph_val.img);
                                            }
                                        }
                                    })
                                    .show();
                        }

                        if (id == R.id.action_delete) {
                            int text_color = Color.BLACK;
                            if (!theme)
                                text_color = Color.WHITE;
                            new MaterialDialog.Builder(ctx).title(R.string.action_delete)
                                    .content(R.string.delete_dir_multiple_text)
                                    .contentColor(text_color)
                                    .positiveText(android.R.string.yes)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog,
                                                            @NonNull DialogAction which) {
                                            // allSucc records whether every folder was deleted; a
                                            // folder is unprotected only after its delete
                                            // succeeds, so a failed one stays listed.
                                            boolean isSucc = true;
                                            boolean allSucc = true;
                                            Integer[] selected_idx =
                                                    adapter.getSelectedIndices();
                                            for (int i = 0; i < selected_idx.length; i++) {
                                                FolderValues ph_val =
                                                        adapter.getItemAtPosition(selected_idx[i]);
                                                String path = ph_val.img;
                                                isSucc = deleteFolder(path);
                                                if (isSucc)
                                                    stopProtecting(path);
                                                else
                                                    allSucc = false;
                                            }
                                            if (allSucc) {
                                                adapter.notifyDataSetChanged();
                                                if (llm != null)
                                                    list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                                // Rebuilds the adapter from MediaStore and the
                                                // preferences, so deleted folders drop out, and
                                                // scrolls back to the position saved just before.
                                                onResume();
                                                Snackbar snackbar = Snackbar.make(list, getResources().
                                                        getString(R.string.delete_succ), Snackbar.LENGTH_SHORT);
                                                snackbar.show();
                                            } else {
                                                // A partial failure still reloads, as folders
                                                // handled earlier in the loop may already be gone.
                                                onResume();
                                                Snackbar snackbar = Snackbar.make(list, getResources().
                                                        getString(R.string.delete_fail), Snackbar.LENGTH_LONG);
                                                snackbar.show();
                                            }
                                        }
                                    })
                                    .show();
                        }

                        // Selects every folder the adapter holds, including ones scrolled off
                        // screen.
                        if (id == R.id.action_select_all) {
                            for (int i = 0; i < adapter.getItemCount(); i++)
                                adapter.setSelected(i, true);
                        }

                        return true;
                    }

                    @Override
                    public boolean onCabFinished(MaterialCab cab) {
                        // Closing the bar by any route clears the selection, leaves selection mode
                        // and brings the toolbar back.
                        adapter.clearSelected();
                        adapter.setSelection(false);
                        toolbar.setVisibility(View.VISIBLE);
                        return true;
                    }
                });
    }

    /**
     * Removes one directory from the protected_dirs preference, given a file inside it, then
     * restarts PrivateListActivity with a fade so the tabs reload.
     */
    private void stopProtecting(String path) {
        // Cuts after the last slash and keeps it: .../Camera/a.mp4 becomes .../Camera/; the
        // comparison below drops that slash again to match the stored form .../Camera.
        for (int i = (path.length() - 1); i > 0; i--) {
            if (path.charAt(i) == '/') {
                path = path.substring(0, i + 1);
                break;
            }
        }

        SharedPreferences preferences = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Set<String> dir_set = preferences.getStringSet("protected_dirs", null);
        String[] prot_dirs = new String[1];
        if (dir_set != null)
            prot_dirs = dir_set.toArray(new String[dir_set.size()]);

        // Kept entries are packed to the front; correct_idx counts them, and only that prefix is
        // saved.
        String[] correct_prot_dirs = new String[prot_dirs.length];

        int correct_idx = 0;
        // Stays true only if no entry is kept, e.g. when the sole protected folder is removed; the
        // key is then written as null, which SharedPreferences treats as removing it.
        boolean allNull = true;
        for (int i = 0; i < prot_dirs.length; i++) {
            if (prot_dirs[i].equals(path.substring(0, path.length() - 1)))
                prot_dirs[i] = null;
            else {
                correct_prot_dirs[correct_idx] = prot_dirs[i];
                correct_idx++;
                if (prot_dirs[i] != null)
                    allNull = false;
            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (!allNull) {
            // A new HashSet is stored rather than the set returned by getStringSet.
            Set<String> mySet = new HashSet<>(Arrays.asList(correct_prot_dirs).subList(0, correct_idx));
            editor.putStringSet("protected_dirs", mySet);
        } else editor.putStringSet("protected_dirs", null);
        editor.apply();

        Intent intent = new Intent(ctx, PrivateListActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
    }

    /**
     * Given a file path, deletes its parent directory; given a directory, deletes that directory.
     * Recurses into subdirectories and, for each file, removes its MediaStore row by path before
     * deleting it from disk. Returns false at the first file whose row was not found or that still
     * exists, leaving later children and the directory in place. A path that is not a directory
     * after trimming returns true without deleting anything.
     */
    private boolean deleteFolder(String path) {
        boolean isSucc = true;

        File afile = new File(path);
        if (!afile.isDirectory()) {
            // Keeps the trailing slash, so .../Camera/a.mp4 becomes .../Camera/.
            for (int j = (path.length() - 1); j > 0; j--) {
                if (path.charAt(j) == '/') {
                    path = path.substring(0, j + 1);
                    break;
                }
            }
        }

        File current = new File(path);
        if (current.isDirectory()) {
            File[] children = current.listFiles();
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    isSucc = deleteFolder(children[i].getPath());
                    if (!isSucc)
                        return isSucc;
                } else {
                    ContentResolver contentResolver = ctx.getContentResolver();
                    Uri tempUri = MediaStore.Files.getContentUri("external");
                    int r = contentResolver.delete(tempUri,
                            MediaStore.Files.FileColumns.DATA + " = ?",
                            new String[]{children[i].getPath()});
                    // A file with no MediaStore row counts as a failure even though it is still
                    // deleted from disk on the next line.
                    if (r == 0)
                        isSucc = false;
                    children[i].delete();
                    if (children[i].exists())
                        isSucc = false;

                    if (!isSucc)
                        return isSucc;
                }
            }
            // Only reached when every child was removed; the directory delete fails if anything
            // remains inside it.
            current.delete();
            if (current.exists())
                isSucc = false;
        }
        return isSucc;
    }
}
