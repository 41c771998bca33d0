/*
 * Shows the app's bin: image and video files stored under the app's external files folder, read
 * from MediaStore newest first and capped at 50, in a grid that supports drag selection. A
 * selection opens a contextual bar that can recover files to the folder recorded for them in the
 * BinDB "deleted_files" table, delete them for good, or select every item; the options menu
 * empties the bin. Moves and deletes try plain File calls first, then the Storage Access Framework
 * through the SD card tree URI kept in preferences, or a MediaStore route on API 19–20, and keep
 * the MediaStore rows in step. The static ctx, bin_path and sd_uri are set in onCreate, and the
 * static helpers read them, so those helpers need onCreate to have run. Each recovery records its
 * moves in three parallel arrays so that the Snackbar's cancel action can put the files back and
 * restore their bin rows.
 */
package com.sollatia.picnic;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the adapter's click and selection listener, so taps, long presses and
 * drag-selection counts from the grid all come back to this activity.
 */
public class BinActivity extends BaseActivity implements PhotoAdapter.ClickListener, DragSelectRecyclerViewAdapter.SelectionListener {

    /**
     * list_pos holds the first fully visible grid position, saved before taps and reloads so that
     * onResume can scroll back to it; pref_grid is the number of extra columns chosen in
     * preferences, added to a base of 3.
     */
    private int list_pos = 0, pref_grid;
    private GridLayoutManager llm;
    private PhotoAdapter adapter;
    private MaterialCab cab;
    private DragSelectRecyclerView list;

    /**
     * Filled by moveFile during one recovery, one slot per file: inpath[k] is the bin folder the
     * file left, outpath[k] its restored absolute path, backup_date[k] its elimination date;
     * outpath_idx is the next free slot, reset to 0 before each recovery.
     */
    private String[] inpath, outpath, backup_date;
    private int outpath_idx;

    /**
     * True means the light theme; false switches to the dark style and recolors the drawer.
     */
    private boolean theme;

    /**
     * Static so that getData, deleteFile, getUriFromFile and getDocumentFile can reach a Context,
     * the bin root and the SD tree URI without an instance; all three are assigned in onCreate.
     */
    private static Context ctx;
    private static String bin_path;
    private static Uri sd_uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A stored value of 1 colors the navigation bar with colorPrimary on API levels above 21;
        // any other value leaves it alone.
        int nav_color = prefs.getInt("nav_color", 0 );
        theme = prefs.getBoolean("theme", true);
        // setTheme has to come before setContentView, or the layout inflates with the light style.
        if (!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_bin);

        // Runs after setContentView because the drawer setup looks up views in the inflated
        // layout.
        super.onCreateDrawer();

        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        // When the layout has a DrawerLayout, the drawer paints the status bar; the window is
        // colored directly only when there is none and the API level is above 21.
        if (drawer != null) {
            drawer.setStatusBarBackground(R.color.colorPrimaryDark);
        } else if (Build.VERSION.SDK_INT > 21) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        if (Build.VERSION.SDK_INT > 21 && nav_color == 1) {
            Window window = getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // Placed after onCreateDrawer because setDarkTheme recolors drawer views and sets the
        // toolbar popup theme.
        if (!theme)
            setDarkTheme();

        // selectRow reads the theme field assigned above and runs after setDarkTheme, so its label
        // and icon colors win for the rows both methods touch.
        selectRow();

        // Must be set before bin_path below and before onResume, because getData and the other
        // static helpers read ctx.
        BinActivity.ctx = this;
        list = (DragSelectRecyclerView)findViewById(R.id.list);

        // Without a stored tree URI, sd_uri stays null and getDocumentFile returns null, so writes
        // and deletes on the SD card fall back to the plain File attempt.
        if (prefs.getString("sd_uri", null) != null)
            sd_uri = Uri.parse(prefs.getString("sd_uri", null));

        pref_grid = prefs.getInt("photos_grid", 0);

        // When this preference is true, the ad view is hidden and the list padding is removed;
        // when it is false, an ad request is loaded into the view if the view exists.
        boolean ad = prefs.getBoolean("photo_enhancememnt", false);

        if ( !ad ) {
            //load ads
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            if (mAdView != null) {
                mAdView.loadAd(adRequest);
            }
        } else {
            AdView ad_tv = (AdView) findViewById(R.id.adView);
            if(ad_tv != null)
                ad_tv.setVisibility(View.GONE);

            list.setPadding(0,0,0,0);
        }

        // The bin is the root of the app's external files folder; getData matches paths by this
        // prefix, so numbered subfolders made by binFolderFor also show up in the list.
        bin_path = ctx.getExternalFilesDir(null).getAbsolutePath();

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Landscape adds two columns. For example, pref_grid 1 in landscape gives 1 + 2 + 3 = 6
        // columns, and in portrait 4.
        int landscape_extra = 0;

        //grid size
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            landscape_extra = 2;

        }

        // The empty view is hidden and the list shown first; both are swapped back below if the
        // fresh data turns out to be empty.
        LinearLayout no_items = (LinearLayout)findViewById(R.id.no_folders);
        if(no_items != null)
            no_items.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        // The adapter is rebuilt from a new query on every resume, which is why the actions below
        // call onResume directly to reload the list after files move.
        adapter = new PhotoAdapter(this, getData(), this);
        adapter.setClickListener(this);
        adapter.setSelectionListener(this);
        adapter.setSelection(false);
        list.setAdapter(adapter);
        llm = new GridLayoutManager(this, pref_grid + landscape_extra + 3);
        // Restores the scroll position saved in list_pos before the manager is attached to the
        // list.
        llm.scrollToPositionWithOffset(list_pos, 0);
        list.setLayoutManager(llm);
        // The new adapter starts with no selection, so any open contextual bar is closed; its
        // onCabFinished then clears selection mode and shows the toolbar again.
        if(cab != null)
            cab.finish();

        if ( adapter.getItemCount() == 0 ) {
            if(no_items != null)
                no_items.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }

    }

    /**
     * Reads from the MediaStore Files table the image and video rows with a nonzero size whose
     * DATA path starts with bin_path, newest modified first, and wraps each path in a PhotoValues
     * whose pos matches its list index. A null cursor yields an empty list. It relies on ctx and
     * bin_path, so it works only after onCreate.
     */
    public static List<PhotoValues> getData() {

        List<PhotoValues> data = new ArrayList<PhotoValues>();

        String[] select = new String[] { MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MEDIA_TYPE };

        Uri images = MediaStore.Files.getContentUri("external");

        // The LIKE pattern with a trailing % makes a prefix match on the bin folder, and "LIMIT
        // 50" is appended to the sort order, so at most 50 rows come back.
        Cursor cur = ctx.getContentResolver().query(images, select,
                "( " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " ) AND "
                        + MediaStore.Files.FileColumns.SIZE + " != 0" + " AND " +
                        MediaStore.Files.FileColumns.DATA + " like '" + bin_path + "%'",
                null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC LIMIT 50");

        if ( cur != null ) {

            int pos = 0;

            for ( int i = 0; i < cur.getCount(); i++ ) {

                cur.moveToPosition(i);

                String path = cur.getString(cur.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                PhotoValues current = new PhotoValues();
                // pos counts the rows added so far, so it always equals the row's index in the
                // returned list.
                current.pos = pos;
                current.img = path;

                data.add(current);

                pos++;
            }

            cur.close();
        }

        return data;

    }

    @Override
    public void itemClicked(View v, String path, int pos, boolean selection) {

        // Saved before any viewer opens, so returning to this activity scrolls back to the same
        // place.
        list_pos = llm.findFirstCompletelyVisibleItemPosition();

        // selection is true while the adapter is in selection mode; a tap then toggles the item
        // instead of opening it.
        if ( selection ) {
            adapter.toggleSelected(pos);
            cab.setTitle("" + adapter.getSelectedCount());
            // When the last item is deselected, the contextual bar closes and the toolbar that
            // onLongClick hid comes back.
            if ( adapter.getSelectedCount() == 0 ) {
                cab.finish();
                toolbar.setVisibility(View.VISIBLE);
            }
        } else {

            // The extension test is case-sensitive, so ".JPG" matches neither branch. The gallery
            // built below also takes .bmp and .webp items, but a tap on one of those opens
            // nothing, because only these four extensions enter this branch.
            if ( adapter.getItemAtPosition(pos).img != null && (adapter.getItemAtPosition(pos).img.endsWith(".jpg") || adapter.getItemAtPosition(pos).img.endsWith(".jpeg") || adapter.getItemAtPosition(pos).img.endsWith(".png") || adapter.getItemAtPosition(pos).img.endsWith(".gif")) ) {

                // Sized to every item because the image count is not known yet; the array is
                // trimmed to img_idx entries below.
                String[] tmp_imgs = new String[adapter.getItemCount()];
                int img_idx = 0;
                int img_pos = 0;

                for ( int i = 0; i < adapter.getItemCount(); i++ ) {
                    if ( adapter.getItemAtPosition(i).img.endsWith(".jpg") || adapter.getItemAtPosition(i).img.endsWith(".jpeg") || adapter.getItemAtPosition(i).img.endsWith(".png") || adapter.getItemAtPosition(i).img.endsWith(".gif") || adapter.getItemAtPosition(i).img.endsWith(".bmp") || adapter.getItemAtPosition(i).img.endsWith(".webp") ) {
                        tmp_imgs[img_idx] = adapter.getItemAtPosition(i).img;
                        img_idx++;
                        // img_pos is the tapped image's index among images only. For example, with
                        // items [a.mp4, b.jpg, c.png] and a tap on c.png, tmp_imgs becomes [b.jpg,
                        // c.png], img_idx ends at 2 and img_pos is 1.
                        if ( adapter.getItemAtPosition(i).img.equals(path) )
                            img_pos = img_idx -1;
                    }
                }

                String[] real_imgs = new String[img_idx];

                System.arraycopy(tmp_imgs, 0, real_imgs, 0, img_idx);

                Intent intent = new Intent(this, PhotoActivity.class);
                intent.putExtra("files_list", real_imgs);
                intent.putExtra("pos", img_pos);
                // pages is the number of images in the gallery, which is also the length of
                // real_imgs.
                intent.putExtra("pages", img_idx);

                intent.putExtra("isFromBin", true);

                startActivity(intent);

            } else if ( adapter.getItemAtPosition(pos).img != null && (adapter.getItemAtPosition(pos).img.endsWith(".mp4") || adapter.getItemAtPosition(pos).img.endsWith(".mpeg4") || adapter.getItemAtPosition(pos).img.endsWith(".m4a") || adapter.getItemAtPosition(pos).img.endsWith(".3gp") || adapter.getItemAtPosition(pos).img.endsWith(".mkv") || adapter.getItemAtPosition(pos).img.endsWith(".avi") || adapter.getItemAtPosition(pos).img.endsWith(".webm")) ) {
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("path", adapter.getItemAtPosition(pos).img);
                intent.putExtra("isFromBin", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLongClick(int index) {
        // Starts drag selection at the pressed item and hides the toolbar so that the contextual
        // bar inflated into cab_stub takes its place.
        list.setDragSelectActive(true, index);
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void onDragSelectionChanged(int i) {

        // Called with the current selected count; a new contextual bar is built on each change,
        // with the count as its title. Its item handlers act on whatever the adapter reports as
        // selected when the item is pressed.
        cab = new MaterialCab(this, R.id.cab_stub)
                .setTitle(i+"")
                .setMenu(R.menu.menu_cab_bin)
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

                        boolean isSucc = true;
                        boolean allSucc = true;

                        int id = item.getItemId();

                        // Recovery looks up each selected file's row in deleted_files by its
                        // current path, moves the file back into the parent folder of old_path,
                        // and deletes the row only after the move succeeds.
                        if ( id == R.id.action_recover ) {

                            Integer[] selected_idx = adapter.getSelectedIndices();

                            BinDB database = new BinDB(ctx);
                            String[] select = new String[] {"current_path", "old_path", "elimination_date"};
                            SQLiteDatabase db = database.getReadableDatabase();

                            // One slot per selected file, and outpath_idx is reset, because
                            // moveFile with isCancel false writes exactly one slot for each call.
                            inpath = new String[selected_idx.length];
                            outpath = new String[selected_idx.length];
                            backup_date = new String[selected_idx.length];
                            outpath_idx = 0;

                            for( int j = 0; j < selected_idx.length; j++ ) {

                                PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[j]);
                                Cursor c = db.query("deleted_files", select, "current_path=?", new String[] { ph_val.img }, null, null, null);
                                // Each bin file is expected to have a row keyed by its current
                                // path; only the first matching row is read.
                                c.moveToFirst();

                                // The destination is the original folder; for example, an old_path
                                // of /sdcard/DCIM/a.jpg gives the target /sdcard/DCIM.
                                String target = new File(c.getString(c.getColumnIndex("old_path"))).getParent();
                                String date = c.getString(c.getColumnIndex("elimination_date"));

                                // Recreates the original folder if it has been removed, so the
                                // move has somewhere to go.
                                folderExists(target);

                                try {
                                    // Adds a trailing slash when target lacks one, so the
                                    // outputPath passed to moveFile always ends in "/".
                                    if ( target.endsWith("/") )
                                        isSucc = moveFile(ph_val.img, target, date, false);
                                    else
                                        isSucc = moveFile(ph_val.img, target + "/", date, false);
                                    // A file whose move fails keeps its row, so it stays listed in
                                    // the bin together with its record.
                                    if ( isSucc )
                                        db.delete("deleted_files", "current_path=?", new String[] { ph_val.img });
                                    else
                                        allSucc = false;
                                } catch (IOException e) {
                                    // An IOException is only logged; allSucc is left unchanged and
                                    // the row is kept.
                                    e.printStackTrace();
                                }

                                c.close();
                            }
                            db.close();

                            // The undo Snackbar is offered only when every selected file was
                            // moved; a partial failure only reloads the list and reports the
                            // failure.
                            if ( allSucc ) {
                                adapter.notifyDataSetChanged();
                                if( llm != null )
                                    list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                // Calling onResume directly rebuilds the adapter from MediaStore,
                                // so the recovered files, which now lie outside bin_path, drop out
                                // of the grid; it also closes the contextual bar.
                                onResume();
                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.recover_succ), Snackbar.LENGTH_LONG)
                                        .setAction(android.R.string.cancel, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                // Undo moves each restored file back into the bin
                                                // folder it came from, with isCancel true so the
                                                // recorded arrays are not overwritten while being
                                                // read, then inserts a new deleted_files row for it.
                                                boolean isSucc = true;

                                                BinDB database = new BinDB(ctx);
                                                SQLiteDatabase db_write = database.getWritableDatabase();

                                                // This branch runs only when every recovery move
                                                // succeeded, and moveFile records every call, so
                                                // every slot up to outpath.length is filled.
                                                for (int i = 0; i < outpath.length; i++) {

                                                    try {
                                                        if ( inpath[i].endsWith("/") )
                                                            isSucc = moveFile(outpath[i], inpath[i], null, true);
                                                        else
                                                            isSucc = moveFile(outpath[i], inpath[i] + "/", null, true);
                                                        if (isSucc) {
                                                            ContentValues values = new ContentValues();
                                                            // The new current_path joins the bin folder with the
                                                            // file name. For example, inpath "<bin>" and outpath
                                                            // "/sdcard/DCIM/a.jpg" give "<bin>/a.jpg", and
                                                            // old_path is set back to "/sdcard/DCIM/a.jpg".
                                                            values.put("current_path", new File(inpath[i], new File(outpath[i]).getName()).getAbsolutePath());
                                                            values.put("old_path", outpath[i]);
                                                            values.put("elimination_date", backup_date[i]);
                                                            db_write.insertOrThrow("deleted_files", null, values);
                                                        }
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                db_write.close();

                                                // isSucc holds the result of the last file's move
                                                // only, and the list is reloaded only when that move
                                                // succeeded.
                                                if ( isSucc ) {
                                                    adapter.notifyDataSetChanged();
                                                    if( llm != null )
                                                        list_pos = llm.findFirstCompletelyVisibleItemPosition();
                                                    onResume();
                                                }
                                            }
                                        })
                                        .setActionTextColor(ContextCompat.getColor(BinActivity.ctx, R.color.colorAccent));
                                snackbar.show();
                            }
                            else {
                                // The files that were recovered leave the bin list.
                                onResume();
                                // Shown after the reload, so the grid already lists only the files
                                // that failed to move.
                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.recover_fail), Snackbar.LENGTH_SHORT);
                                snackbar.show();
                            }

                        }

                        if ( id == R.id.action_delete ) {

                            // Asks for confirmation first; nothing is deleted unless the positive
                            // button is pressed.
                            new MaterialDialog.Builder(BinActivity.this)
                                    .title(R.string.action_delete)
                                    .content(R.string.delete_multiple_text)
                                    .contentColor(Color.BLACK)
                                    .positiveText(android.R.string.yes)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            boolean isSucc = true;
                                            boolean allSucc = true;

                                            BinDB database = new BinDB(ctx);
                                            SQLiteDatabase db = database.getReadableDatabase();

                                            // The indices are read when the user confirms, so they
                                            // reflect the selection at that moment.
                                            Integer[] selected_idx = adapter.getSelectedIndices();

                                            for( int i = 0; i < selected_idx.length; i++ ) {

                                                PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);

                                                // deleteFile also returns false when no MediaStore
                                                // row matched the path, so such a file counts as a
                                                // failure and its deleted_files row is kept.
                                                isSucc = BinActivity.deleteFile(new File(ph_val.img));
                                                if ( isSucc )
                                                    db.delete("deleted_files", "current_path=?", new String[] { ph_val.img });
                                                else
                                                    allSucc = false;

                                            }
                                            db.close();

                                            if ( allSucc ) {
                                                adapter.notifyDataSetChanged();
                                                // Reloads from MediaStore, so the deleted files
                                                // leave the grid and the contextual bar closes.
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

                                    })
                                    .show();

                        }

                        if ( id == R.id.action_select_all) {

                            // Marks every adapter item as selected, one index at a time.
                            for ( int i = 0; i < adapter.getItemCount(); i++  )
                                adapter.setSelected(i, true);

                        }

                        // Returning true marks the click as handled, whichever item it was.
                        return true;
                    }

                    @Override
                    public boolean onCabFinished(MaterialCab cab) {
                        // Runs whenever the bar closes, including the cab.finish calls in onResume
                        // and itemClicked, and leaves the adapter out of selection mode with
                        // nothing selected.
                        adapter.clearSelected();
                        adapter.setSelection(false);
                        toolbar.setVisibility(View.VISIBLE);
                        return true;
                    }
                });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Emptying the bin covers only the items the adapter holds, which getData caps at the 50
        // newest files.
        if ( item.getItemId() == R.id.action_empty ) {

            new MaterialDialog.Builder(BinActivity.this)
                    .title(R.string.action_empty_bin)
                    .content(R.string.empty_bin_text)
                    .contentColor(Color.BLACK)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            boolean isSucc = true;
                            boolean allSucc = true;

                            BinDB database = new BinDB(ctx);
                            SQLiteDatabase db = database.getReadableDatabase();

                            // The adapter is not rebuilt until after the loop, so the indices stay
                            // valid while files are removed.
                            for( int i = 0; i < adapter.getItemCount(); i++ ) {

                                PhotoValues ph_val = adapter.getItemAtPosition(i);

                                // As with the selected-delete path, a file counts as failed when
                                // either the file or its MediaStore row could not be removed, and
                                // its bin record is then kept.
                                isSucc = BinActivity.deleteFile(new File(ph_val.img));
                                if ( isSucc )
                                    db.delete("deleted_files", "current_path=?", new String[] { ph_val.img });
                                else
                                    allSucc = false;

                            }
                            db.close();

                            if ( allSucc ) {
                                adapter.notifyDataSetChanged();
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

                    })
                        .show();

        }

        // The superclass is always called, so its result is what this method returns, even after
        // the empty action is handled.
        return super.onOptionsItemSelected(item);
    }

    //move a file (copy and delete if renaming fails)
    private boolean moveFile(String inputPath, String outputPath, String date, boolean isCancel) throws IOException {

        // Tries renameTo first; after a successful rename, the MediaStore row's DATA is changed
        // from the old path to the new one, in the video or the images table depending on the
        // extension. If no row was updated, the result is false even though the file has moved.
        // When the rename fails, the file is copied and the source deleted. With isCancel false
        // the move is recorded in the undo arrays, which must already have a free slot.
        File source = new File(inputPath);
        File target = new File(outputPath, source.getName());

        // Try the normal way
        boolean success = source.renameTo(target);
        if (success) {

            String target_name = target.getName();

            //mediascanner
            ContentResolver contentResolver = getContentResolver();
            ContentValues values;

            // The extension decides the table: listed video types update the video table, and
            // everything else, including .gif, .bmp and .webp, updates the images table.
            if ( target_name.endsWith(".mp4") || target_name.endsWith(".mpeg4") || target_name.endsWith(".m4a") || target_name.endsWith(".3gp") || target_name.endsWith(".mkv") || target_name.endsWith(".avi") || target_name.endsWith(".webm") ) {

                values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, target.getAbsolutePath() );

                int updated =  contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values, MediaStore.Video.Media.DATA + "=?", new String[] { inputPath });

                if ( updated == 0 ) {
                    success = false;
                }
            } else {

                values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, target.getAbsolutePath() );

                int updated =  contentResolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values, MediaStore.Images.Media.DATA + "=?", new String[] { inputPath });
                if ( updated == 0 ) {
                    success = false;
                }
            }

        } else {
            // Otherwise copy the file and delete the source
            success = copyFile(source.getAbsolutePath(), target.getParent(), false);
            if (success) {
                success = deleteFile(source);
            }
        }

        //remember the move so it can be undone
        if ( !isCancel ) {
            // The move is recorded whether or not it succeeded; inpath keeps the folder the file
            // left, which is where the undo action moves it back to.
            inpath[outpath_idx] = source.getParent();
            outpath[outpath_idx] = target.getAbsolutePath();
            backup_date[outpath_idx] = date;
            outpath_idx++;
        }

        return success;
    }

    //copy a file
    private boolean copyFile(String inputPath, String outputPath, boolean editName) throws IOException {

        // Copies inputPath into the folder outputPath. Writes go directly through file channels
        // when the target is writable, otherwise through a SAF document on API 21+ or a MediaStore
        // URI on API 19–20; below 19 the result is false. After writing, a MediaStore row is
        // inserted for the copy, and a null insert result means false. Only editName copies are
        // recorded in outpath.
        String ext, out_name;

        File source = new File(inputPath);
        String in_name = source.getName();

        out_name = in_name;

        //duplicate name if specified
        if ( editName ) {

            // Scans from the end for the last dot and inserts "_copia" before it. For example,
            // "IMG_1.jpg" becomes "IMG_1_copia.jpg" and "a.b.png" becomes "a.b_copia.png"; a name
            // with no dot is kept unchanged.
            for (int i = in_name.length() - 1; i >= 0; i--) {

                if (in_name.charAt(i) == '.') {

                    ext = in_name.substring(i);
                    out_name = in_name.substring(0, i);
                    out_name = out_name + "_copia" + ext;
                    break;

                }
            }
        }

        File target = new File(outputPath, out_name);

            FileInputStream fileIn = null;
            OutputStream out = null;
            FileChannel inChannel = null, outChannel = null;

            try {

                // First try the normal way
                fileIn = new FileInputStream(source);

                // isWritable probes the target by opening it in append mode, which creates it if
                // it is absent and removes it again afterwards.
                if (isWritable(target)) {
                    // standard way
                    out = new FileOutputStream(target);
                    inChannel = fileIn.getChannel();
                    outChannel = ((FileOutputStream) out).getChannel();
                    // Asks the input channel to transfer its whole size, starting at offset 0,
                    // into the output channel.
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                } else {
                    // Storage Access Framework
                    if (Build.VERSION.SDK_INT >= 21) {
                        // With isDirectory false, getDocumentFile creates any missing folders and
                        // the file itself in the SD tree, so a non-null result is a writable
                        // target.
                        DocumentFile targetDocument = getDocumentFile(target, false);
                        if (targetDocument != null) {
                            out = getContentResolver().openOutputStream(targetDocument.getUri());
                        }
                    } else if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {  // Storage Access Framework no KitKat
                        // getUriFromFile inserts a MediaStore row for the path if none exists, and
                        // the copy is then written through the content resolver.
                        Uri uri = getUriFromFile(target.getAbsolutePath());
                        if (uri != null)
                            out = getContentResolver().openOutputStream(uri);
                    } else {
                        return false;
                    }

                    if (out != null) {
                        // Both for SAF and for Kitkat, write to output stream.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = fileIn.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    } else {
                        return false;
                    }
                }

            } catch (Exception e) {
                // Any failure while opening or writing ends the copy with false, after the finally
                // block runs.
                Log.e("PICNIC ERROR", "Error when copying file from " + source.getAbsolutePath() + " to " + target.getAbsolutePath(), e);
                return false;
            } finally {
                // All four closes share one try, so the first one that throws stops the rest and
                // the exception is ignored; on the stream branch the channels stay null, after
                // fileIn and out have already been closed.
                try {
                    fileIn.close();
                    out.close();
                    inChannel.close();
                    outChannel.close();
                } catch (Exception e) {
                }
            }

        String target_name = target.getName();

        //mediascanner
        ContentResolver contentResolver = getContentResolver();
        ContentValues values;

        // Same extension rule as moveFile: a new row goes into the video table for video types and
        // into the images table for everything else.
        if ( target_name.endsWith(".mp4") || target_name.endsWith(".mpeg4") || target_name.endsWith(".m4a") || target_name.endsWith(".3gp") || target_name.endsWith(".mkv") || target_name.endsWith(".avi") || target_name.endsWith(".webm") ) {

            values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, target.getAbsolutePath() );

            Uri newUri =  contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values);
            if ( newUri == null ) {
                return false;
            }
        } else {

            values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, target.getAbsolutePath() );

            Uri newUri =  contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            if ( newUri == null ) {
                return false;
            }
        }

        // moveFile calls this with editName false and records its own move, so only copies made
        // with a new name go into outpath here.
        if( editName ) {
            outpath[outpath_idx] = target.getAbsolutePath();
            outpath_idx++;
        }

        return true;
    }

    /**
     * The folder a deleted file goes to: the bin itself, or, when the bin already holds the name,
     * its first numbered subfolder free of it (made if missing), so neither file is lost.
     */
    public static String binFolderFor(String bin, String name) {
        String bin_dir = bin;
        // Tries the bin root first, then bin/1, bin/2 and so on, all directly under the bin and
        // not nested. For example, if "<bin>/a.jpg" exists and "<bin>/1/a.jpg" does not, the
        // result is "<bin>/1", which is then created. mkdirs also creates the bin itself when it
        // is missing.
        for (int k = 1; new File(bin_dir, name).exists(); k++)
            bin_dir = bin + "/" + k;
        new File(bin_dir).mkdirs();
        return bin_dir;
    }

    //delete file
    public static boolean deleteFile(@NonNull File file) {

        // Tries File.delete first; if that fails, it tries a SAF document delete on API 21+, or on
        // API 19–20 a MediaStore delete, judged by whether the file still exists. It then always
        // removes the path's MediaStore row, choosing the table by extension, and returns false if
        // no row was removed, whatever happened to the file. Otherwise it returns whether the file
        // is gone. It uses the static ctx.
        String path = file.getAbsolutePath();

        boolean fileDelete = true;

        // Try the normal way
        if (file.delete()) {
            fileDelete = true;
        } else {
            fileDelete = false;
            // Try with Storage Access Framework.
            if (Build.VERSION.SDK_INT >= 21) {
                // getDocumentFile returns null when the file is not on the SD card or no tree URI
                // is stored, and fileDelete then stays false.
                DocumentFile document = getDocumentFile(file, false);
                if(document != null)
                    fileDelete = document.delete();
            }

            // Try the Kitkat workaround.
            if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {

                ContentResolver resolver = ctx.getContentResolver();

                try {
                    // getUriFromFile may insert a row just to obtain a URI; deleting that URI
                    // through the resolver is expected to remove the file, and the result is read
                    // from the file system rather than from the delete count.
                    Uri uri = getUriFromFile(file.getAbsolutePath());
                    if(uri != null)
                        resolver.delete(uri, null, null);

                    fileDelete = !file.exists();
                } catch (Exception e) {
                    Log.e("PICNIC ERROR", "Error when deleting file " + file.getAbsolutePath(), e);
                    // An exception on this route returns false at once, so the MediaStore row
                    // below is left untouched.
                    return false;
                }
            }
        }

        //mediascanner
        ContentResolver contentResolver = ctx.getContentResolver();
        ContentValues values;

        // Runs even when the file could not be deleted, so the row can disappear while the file
        // stays.
        if ( path.endsWith(".mp4") || path.endsWith(".mpeg4") || path.endsWith(".m4a") || path.endsWith(".3gp") || path.endsWith(".mkv") || path.endsWith(".avi") || path.endsWith(".webm") ) {

            values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, path);

            int deleted =  contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[] { path });

            if ( deleted == 0 ) {
                return false;
            }
        } else {

            values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            int deleted =  contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[] { path });

            if ( deleted == 0 ) {
                return false;
            }
        }

        return fileDelete;
    }

    //exists writable
    public static boolean isWritable(@NonNull File file) {
        // Existence is captured before the probe, because opening a FileOutputStream in append
        // mode creates an empty file when none exists; that probe file is deleted afterwards so
        // the check leaves nothing behind.
        boolean isExisting = file.exists();

        try {
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.close();
            }
            catch (IOException e) {
                // do nothing.
            }
        }
        catch (FileNotFoundException e) {
            // If the stream cannot be opened, for example because the folder is read-only or
            // missing, the file counts as not writable.
            return false;
        }

        boolean result = file.canWrite();
        if (!isExisting) {
            file.delete();
        }

        return result;
    }

    //get content uri from common path
    public static Uri getUriFromFile(String path) {

        // Looks up the Files table row whose DATA equals the path, newest added first, and returns
        // its content URI, for example the external files URI with "/42" appended for _ID 42. With
        // no match it inserts a row holding just that DATA and returns the new URI, which may be
        // null; a null cursor returns null.
        ContentResolver resolver = ctx.getContentResolver();
        Cursor filecursor = resolver.query(MediaStore.Files.getContentUri("external"),
                new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + " = ?",
                new String[] { path }, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");

        if (filecursor == null) {
            return null;
        }

        filecursor.moveToFirst();
        // isAfterLast right after moveToFirst means the cursor is empty.
        if (filecursor.isAfterLast()) {
            filecursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return resolver.insert(MediaStore.Files.getContentUri("external"), values);
        } else {
            int imageId = filecursor.getInt(filecursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(Integer.toString(imageId)).build();
            filecursor.close();
            return uri;
        }
    }

    //get the DocumentFile of a file on the sd card tree
    public static DocumentFile getDocumentFile(File file, boolean isDirectory) {

        // Maps a file to a DocumentFile inside the SD tree granted by sd_uri. It finds which SD
        // root holds the file, takes the path after that root, and walks the tree one segment at a
        // time, creating missing folders and, for the last segment, a file with MIME type "image"
        // unless isDirectory is set. It returns null when the file is on no SD root, its canonical
        // path fails, or no tree URI is stored.
        DocumentFile document = null;

        String baseFolder = getExtSdCardFolder(file);

        if(baseFolder == null )
            return null;

        String relativePath = null;
        try {
            String fullPath = file.getCanonicalPath();
            // The +1 skips the separator after the root. For example, root "/storage/sd" and file
            // "/storage/sd/DCIM/a.jpg" give "DCIM/a.jpg".
            relativePath = fullPath.substring(baseFolder.length() + 1);
        }
        catch (IOException e) {
            return null;
        }

        if ( sd_uri != null )
            document = DocumentFile.fromTreeUri(ctx, sd_uri);
        else
            return null;

        // start with root of SD card and then parse through document tree.

        String[] parts = relativePath.split("\\/");
        for (int i = 0; i < parts.length; i++) {
            DocumentFile nextDocument = document.findFile(parts[i]);

            if (nextDocument == null) {
                // Any segment before the last is a folder; the last is a folder only when
                // isDirectory is set.
                if ((i < parts.length - 1) || isDirectory) {
                    nextDocument = document.createDirectory(parts[i]);
                } else {
                    nextDocument = document.createFile("image", parts[i]);
                }
            }
            document = nextDocument;
        }

        return document;
    }

    //get extSdcard folder from real path
    public static String getExtSdCardFolder(File file) {
        // Returns the first SD root that the file's canonical path starts with; it is a plain
        // string prefix test, and it returns null when nothing matches or the path cannot be
        // resolved.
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

    //paths from ExternalFilesDirs
    private static String[] getExtSdCardPaths() {
        // Derives storage roots from the app's per-volume external files folders on API 19+; below
        // that the array is empty, so getExtSdCardFolder finds nothing.
        List<String> paths = new ArrayList<>();
        if ( Build.VERSION.SDK_INT >= 19 ) {
            for (File file : ctx.getExternalFilesDirs("external")) {
                // The primary volume's folder is skipped, so only secondary volumes such as SD
                // cards become roots.
                if (file != null && !file.equals(ctx.getExternalFilesDir("external"))) {
                    // Cuts the path at "/Android/data", so a folder like
                    // "/storage/sd/Android/data/…/files/external" gives the root "/storage/sd".
                    int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                    if (index < 0) {
                        // A folder without that segment yields no root and is only logged.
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

    //create a folder if not exists
    private void folderExists(String folder) {
        // mkdirs also creates any missing parent folders; its result is not checked.
        File dir = new File(folder);
        if (!dir.exists()){
            dir.mkdirs();
        }
    }

    //set dark theme on drawer
    private void setDarkTheme() {

        // The AMOLED preference chooses pure black over the default dark background for the theme
        // container and the drawer scroll view.
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean isAmoled = prefs.getBoolean("theme_amoled", false);

        LinearLayout container = (LinearLayout)findViewById(R.id.theme_container);
        ScrollView drawer_container = (ScrollView) findViewById(R.id.drawer_container);
        if ( container != null ) {
            if ( !isAmoled )
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }
        if ( drawer_container != null ) {
            if ( !isAmoled )
                drawer_container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                drawer_container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }

        //changing the popup toolbar theme
        try {
            // Uses the theme resource declared for this activity, so the toolbar's popup menus
            // follow the activity theme.
            toolbar.setPopupTheme(getPackageManager().getActivityInfo(getComponentName(), 0 ).theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //change drawer item
        ImageView img_photos = (ImageView)findViewById(R.id.nav_drawer_photos_img);
        ImageView img_videos = (ImageView)findViewById(R.id.nav_drawer_videos_img);
        ImageView img_priv = (ImageView)findViewById(R.id.nav_drawer_private_img);
        ImageView img_bin = (ImageView)findViewById(R.id.nav_drawer_bin_img);
        ImageView img_settings = (ImageView)findViewById(R.id.nav_drawer_settings_img);
        ImageView img_info = (ImageView)findViewById(R.id.nav_drawer_info_img);
        ImageView img_feedback = (ImageView)findViewById(R.id.nav_drawer_feedback_img);
        TextView text_photos = (TextView)findViewById(R.id.nav_drawer_photos_text);
        TextView text_videos = (TextView)findViewById(R.id.nav_drawer_videos_text);
        TextView text_priv = (TextView)findViewById(R.id.nav_drawer_private_text);
        TextView text_bin = (TextView)findViewById(R.id.nav_drawer_bin_text);
        TextView text_settings = (TextView)findViewById(R.id.nav_drawer_settings_text);
        TextView text_info = (TextView)findViewById(R.id.nav_drawer_info_text);
        TextView text_feedback = (TextView)findViewById(R.id.nav_drawer_feedback_text);

        // The drawer icons get the dark icon tint; selectRow later re-tints the rows it covers, so
        // only the info and feedback icons keep this tint.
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
        // The white labels set here are set again by selectRow, which runs afterwards and gives
        // the bin label colorPrimary.
        text_feedback.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }

    //select bin
    public void selectRow() {

        // Marks the bin as the current drawer entry among recent, photos, videos, private, bin and
        // settings: the bin row gets the selected background, colorPrimary label and icon; the
        // others get the touch background and default colors.
        RelativeLayout item_recents = (RelativeLayout)findViewById(R.id.nav_drawer_recent);
        RelativeLayout item_photos = (RelativeLayout)findViewById(R.id.nav_drawer_photos);
        RelativeLayout item_videos = (RelativeLayout)findViewById(R.id.nav_drawer_videos);
        RelativeLayout item_private = (RelativeLayout)findViewById(R.id.nav_drawer_private);
        RelativeLayout item_bin = (RelativeLayout)findViewById(R.id.nav_drawer_bin);
        RelativeLayout item_settings = (RelativeLayout)findViewById(R.id.nav_drawer_settings);

        //background
        item_recents.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_photos.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_videos.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_private.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_bin.setBackground(ContextCompat.getDrawable(this, R.drawable.selected_row));
        item_settings.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));

        //text
        TextView text_recents = (TextView)findViewById(R.id.nav_drawer_recent_text);
        TextView text_photos = (TextView)findViewById(R.id.nav_drawer_photos_text);
        TextView text_videos = (TextView)findViewById(R.id.nav_drawer_videos_text);
        TextView text_private = (TextView)findViewById(R.id.nav_drawer_private_text);
        TextView text_bin = (TextView)findViewById(R.id.nav_drawer_bin_text);
        TextView text_settings = (TextView)findViewById(R.id.nav_drawer_settings_text);

        // Only the unselected labels depend on the theme: black on light, white on dark; the bin
        // label is colorPrimary in both.
        if ( theme ) {
            text_recents.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_photos.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_videos.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_private.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_bin.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            text_settings.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        }
        else {

            text_recents.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_photos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_videos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_private.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_bin.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            text_settings.setTextColor(ContextCompat.getColor(this, android.R.color.white));

        }

        //img
        ImageView img_recents = (ImageView)findViewById(R.id.nav_drawer_recent_img);
        ImageView img_photos = (ImageView)findViewById(R.id.nav_drawer_photos_img);
        ImageView img_videos = (ImageView)findViewById(R.id.nav_drawer_videos_img);
        ImageView img_private = (ImageView)findViewById(R.id.nav_drawer_private_img);
        ImageView img_bin = (ImageView)findViewById(R.id.nav_drawer_bin_img);
        ImageView img_settings = (ImageView)findViewById(R.id.nav_drawer_settings_img);

        // Icon tints are the same in both themes and override the dark tint that setDarkTheme put
        // on the rows shared with this list.
        img_recents.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_photos.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_videos.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_private.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_bin.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        img_settings.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));

    }
}
