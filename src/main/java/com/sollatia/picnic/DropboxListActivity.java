/*
 * Signs into a Dropbox account, downloads the image files it finds there into the app's cache
 * folder on a background task, and shows those local copies in a grid that supports drag
 * selection. onCreate either reuses a saved OAuth2 token or starts sign-in. onResume finishes
 * sign-in and stores the token, and both paths call setList, which needs storage permission before
 * it starts LongOperation. LongOperation resets the shared static arrays, lets searchImage fill
 * them, builds the adapter through getData, and sizes the grid on the UI thread. A tap opens
 * PhotoActivity on the whole list, and a long press starts multi-select with a contextual bar that
 * shares or deletes the selected local copies.
 */
package com.sollatia.picnic;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxListActivity extends BaseActivity
        implements PhotoAdapter.ClickListener, DragSelectRecyclerViewAdapter.SelectionListener {

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * Being static, the client is replaced on every onCreate, and onResume and searchImage use
     * whichever instance was created last.
     */
    private static DropboxAPI<AndroidAuthSession> mDBApi;
    /**
     * Load results shared across instances: dir_bmp and dir_list receive the same local path at
     * each index, and dir_idx counts the filled slots. They live until LongOperation starts the
     * next load.
     */
    private static String[] dir_bmp;
    private static String[] files;
    private static String[] dir_path;
    private static String[] dir_list;
    private static int dir_idx;

    /**
     * Null until the first load reaches onPostExecute, and itemClicked reads it.
     */
    private GridLayoutManager llm;
    /**
     * First fully visible cell at the last tap, so a rebuilt grid scrolls back there; it is 0
     * before any tap.
     */
    private int pos = 0;
    /**
     * Replaced on every drag-selection change; onResume closes whichever bar is current.
     */
    private MaterialCab cab;
    private DragSelectRecyclerView list;
    private PhotoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_list);

        super.onCreateDrawer();
        getSupportActionBar().setTitle(getResources().getString(R.string.dropbox));

        // Status Bar Custom Color Drawer
        DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A drawer layout colours its own status-bar scrim. Without one the window is coloured
        // directly, but only above API 21, so nothing is set on 21 itself.
        if (dl != null) {
            dl.setStatusBarBackground(R.color.colorPrimaryDark);
        } else {
            if (Build.VERSION.SDK_INT > 21) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }
        }

        list = (DragSelectRecyclerView) findViewById(R.id.list);

        // Dropbox Auth
        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        // The session starts with only the app key pair, and one of the two branches below gives
        // it a token.
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);

        // A token kept from an earlier sign-in is used again. Without one, this leaves the activity
        // for the OAuth2 flow, and the result is read in onResume when the user comes back.
        String token = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("dropbox", null);
        if (token != null) {
            mDBApi.getSession().setOAuth2AccessToken(token);
            setList();
        } else
            mDBApi.getSession().startOAuth2Authentication(DropboxListActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closing the bar runs onCabFinished, so a selection never survives leaving and returning
        // to the screen.
        if (this.cab != null) this.cab.finish();

        // When the session reports no finished sign-in, nothing reloads here and the grid from the
        // last load stays as it is.
        if (mDBApi.getSession().authenticationSuccessful()) {
            try {
                // Required to complete auth, sets the access token on the session
                mDBApi.getSession().finishAuthentication();
                String accessToken = mDBApi.getSession().getOAuth2AccessToken();

                // Save Dropbox Token
                SharedPreferences preferences = getSharedPreferences("preferences",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("dropbox", accessToken);
                // The token is stored before listing, so the next onCreate skips sign-in. apply
                // writes it asynchronously.
                editor.apply();

                setList();
            } catch (IllegalStateException e) {
                Log.i("DbAuthLog", "Error authenticating", e);
            }
        }
    }

    public void setList() {
        // Without write-storage permission this only sends a request (code 0) and returns. A later
        // call, once the permission is held, starts the load.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            // The empty-string argument is never read by doInBackground.
            new LongOperation().execute("");
        }
    }

    /**
     * The images searchImage found (dir_list), so each item's pos is also its index in dir_bmp,
     * which the viewer pages through.
     */
    public static List<PhotoValues> getData() {
        List<PhotoValues> data = new ArrayList<>();
        // Only the first dir_idx slots are read, so the unused tail of the 250-slot arrays never
        // reaches the adapter, and a load that found no images gives an empty list.
        for (int j = 0; j < dir_idx; j++) {
            PhotoValues current = new PhotoValues();
            current.img = dir_list[j];
            current.pos = j;
            data.add(current);
        }
        return data;
    }

    /**
     * Walks the tree under root depth-first, with one metadata call per child. Children that have
     * contents are recursed into. Leaf names ending in .jpg, .jpeg, .png or .gif are fetched into
     * the cache folder, under their account path, and the local copy is appended to dir_bmp and
     * dir_list. The returned string is always empty.
     */
    private String searchImage(String root) {
        String folder_name = "";

        ArrayList<String> array_files = new ArrayList<>();
        try {
            // Arguments are a child limit of 1000, no hash, list children, no revision. A failed
            // listing is only printed, so array_files stays empty and the loop below does nothing.
            DropboxAPI.Entry directory = mDBApi.metadata(root, 1000, null, true, null);
            if (directory.contents != null) {
                for (DropboxAPI.Entry entry : directory.contents) {
                    array_files.add(entry.path);
                }
            }
        } catch (DropboxException e) {
            e.printStackTrace();
        }

        String[] files = new String[array_files.size()];
        files = array_files.toArray(files);

        // A second metadata call per child decides its role. A child with contents is recursed
        // into, which lists it again there. A child with no contents, or one whose listing failed,
        // is treated as a file. Example: "/Photos" holding "/Photos/a.jpg" recurses, then a.jpg's
        // listing is empty and it is downloaded.
        for (int i = 0; i < files.length; i++) {
            ArrayList<String> array_files2 = new ArrayList<>();
            try {
                DropboxAPI.Entry directory = mDBApi.metadata(files[i], 1000, null, true, null);
                if (directory.contents != null) {
                    for (DropboxAPI.Entry entry : directory.contents) {
                        array_files2.add(entry.path);
                    }
                }
            } catch (DropboxException e) {
                e.printStackTrace();
            }

            if (!array_files2.isEmpty()) {
                searchImage(files[i]);
            } else {
                // endsWith is case-sensitive, so "/x.JPG" or "/x.Png" is skipped.
                if ((files[i].endsWith(".jpg")) || (files[i].endsWith(".jpeg")) || (files[i].endsWith(".png")) || (files[i].endsWith(".gif"))) {
                    // Both arrays hold the local copy at the same index: the grid and the viewer
                    // show files.
                    File local = new File(getCacheDir(), files[i]);
                    try {
                        // The account path becomes subfolders under the cache, so "/a/b/c.jpg" is
                        // written to cacheDir/a/b/c.jpg and its parent folders must exist first.
                        local.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(local);
                        mDBApi.getFile(files[i], null, out, null);
                        out.close();
                        // The index advances only after a download completes, so a failed one
                        // reuses the same slot.
                        dir_bmp[dir_idx] = local.getPath();
                        dir_list[dir_idx] = local.getPath();
                        dir_idx++;
                        Log.i("FOTO", files[i]);
                    } catch (DropboxException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return folder_name;
    }

    @Override
    public void itemClicked(View view, String path, int position, boolean isSelection) {
        // Saved so the next onPostExecute scrolls back here. llm must already exist, which holds
        // only after a load has finished.
        pos = llm.findFirstCompletelyVisibleItemPosition();

        if (isSelection) {
            // In selection mode a tap toggles the cell, and the title shows the new count; at zero
            // the bar closes and the normal toolbar and status colour return.
            adapter.toggleSelected(position);
            cab.setTitle("" + adapter.getSelectedCount());
            if (adapter.getSelectedCount() == 0) {
                cab.finish();
                toolbar.setVisibility(View.VISIBLE);
                DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
                dl.setStatusBarBackground(R.color.colorPrimaryDark);
            }
        } else {
            Intent intent = new Intent(DropboxListActivity.this, PhotoActivity.class);
            // The viewer receives the whole 250-slot array, and "pages" (dir_idx) tells it how
            // many leading slots are filled. The grid position matches the dir_bmp index because
            // getData sets pos = j.
            intent.putExtra("files_list", dir_bmp);
            intent.putExtra("pos", position);
            intent.putExtra("pages", dir_idx);
            startActivity(intent);
        }
    }

    @Override
    public void onLongClick(int index) {
        // Drag selection starts at the pressed cell. The toolbar is hidden so the contextual bar
        // takes its place, and the status bar turns black while selecting.
        list.setDragSelectActive(true, index);
        toolbar.setVisibility(View.GONE);
        DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        dl.setStatusBarBackground(android.R.color.black);
    }

    @Override
    public void onDragSelectionChanged(int count) {
        // A new bar is built on every count change so its title always matches the count, and the
        // cab field then points at the latest one.
        cab = new MaterialCab(this, R.id.cab_stub)
                .setTitle("" + count)
                .setMenu(R.menu.menu_cab)
                .setPopupMenuTheme(R.style.ThemeOverlay_AppCompat_Light)
                .setContentInsetStartRes(R.dimen.mcab_default_content_inset)
                .setBackgroundColorRes(R.color.colorAccent)
                .setCloseDrawableRes(R.drawable.abc_ic_ab_back_mtrl_am_alpha)
                .start(new MaterialCab.Callback() {
                    @Override
                    public boolean onCabCreated(MaterialCab cab, Menu menu) {
                        return true;
                    }

                    @Override
                    public boolean onCabItemClicked(MenuItem item) {
                        int id = item.getItemId();
                        // Share image
                        if (id == R.id.action_share) {
                            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            share.setType("image/*");

                            ArrayList<Uri> files = new ArrayList<>();

                            // Each selected cell's local file becomes a MediaStore content URI
                            // through getImageContentUri, because other apps get a content URI
                            // here rather than a cache file path.
                            Integer[] selected_idx = adapter.getSelectedIndices();
                            for (int i = 0; i < selected_idx.length; i++) {
                                PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);

                                files.add(getImageContentUri(new File(ph_val.img)));
                            }

                            // Lets the receiving app read the attached URIs.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                            startActivity(Intent.createChooser(share, getResources().getString(R.string.action_share)));
                        }

                        // Delete image
                        if (id == R.id.action_delete) {
                            AlertDialog.Builder ad_delete = new AlertDialog.Builder(DropboxListActivity.this);
                            ad_delete.setTitle(getResources().getString(R.string.action_delete))
                                    .setMessage(R.string.delete_multiple_text)
                                    .setIcon(null)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            boolean is_succ = true;
                                            Integer[] selected_idx = adapter.getSelectedIndices();

                                            for (int i = 0; i < selected_idx.length; i++) {
                                                PhotoValues ph_val = adapter.getItemAtPosition(selected_idx[i]);
                                                // Only the local cache copy is deleted; the file in
                                                // the Dropbox account is untouched. Removals that
                                                // succeed are still notified when another fails, and
                                                // one failure switches to the failure message.
                                                boolean deleted = new File(ph_val.img).delete();
                                                if (deleted) adapter.notifyItemRemoved(selected_idx[i]);
                                                else is_succ = false;
                                            }

                                            if (is_succ) {
                                                adapter.notifyDataSetChanged();
                                                // Calling onResume closes the bar. It reloads only
                                                // if the session reports a finished sign-in.
                                                onResume();

                                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.delete_succ), Snackbar.LENGTH_SHORT);
                                                snackbar.show();
                                            } else {
                                                Snackbar snackbar = Snackbar.make(list, getResources().getString(R.string.delete_fail), Snackbar.LENGTH_LONG);
                                                snackbar.show();
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        // "No" leaves the selection and the bar as they are.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).show();
                        }
                        return true;
                    }

                    @Override
                    public boolean onCabFinished(MaterialCab cab) {
                        // Runs however the bar closes (back arrow, onResume or count reaching
                        // zero), and clears the selection and restores the toolbar and status
                        // colour.
                        adapter.clearSelected();
                        toolbar.setVisibility(View.VISIBLE);
                        DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
                        dl.setStatusBarBackground(R.color.colorPrimaryDark);
                        return true;
                    }
                });
    }

    private Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[] {filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            // Closed before returning, because the id has already been read.
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            // With no row, one is inserted for a file that still exists, and insert returns the
            // new row's URI. A file that no longer exists gives null.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Downloading and adapter building run on a worker thread; onPostExecute attaches the result
     * on the UI thread.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The arrays are reset where a load starts, with room for 250 entries, and dir_idx
            // starts again at 0; the grid and the viewer read them until the next load.
            // searchImage needs dir_idx to stay below 250.
            dir_bmp = new String[250];
            dir_path = new String[250];
            dir_list = new String[250];
            dir_idx = 0;
            searchImage("/");
            // The adapter is built here but only attached to the list in onPostExecute, on the UI
            // thread.
            DropboxListActivity.this.adapter = new PhotoAdapter(DropboxListActivity.this, getData(),DropboxListActivity.this);
            DropboxListActivity.this.adapter.setClickListener(DropboxListActivity.this);
            adapter.setSelectionListener(DropboxListActivity.this);
            // onPostExecute does not read this result.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences preferences = getSharedPreferences("preferences",Context.MODE_PRIVATE);
            int pref_grid = preferences.getInt("photos_grid", 0);

            int landscape_extra = 0;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) landscape_extra = 2;

            list.setAdapter(adapter);

            // Columns are 3 plus the "photos_grid" preference plus 2 in landscape. For example, a
            // preference of 1 in landscape gives 3 + 1 + 2 = 6, and the default in portrait gives
            // 3.
            llm = new GridLayoutManager(DropboxListActivity.this, 3 + pref_grid + landscape_extra);

            // Restores the position itemClicked saved, which is 0 on the first load.
            llm.scrollToPositionWithOffset(pos, 0);
            list.setLayoutManager(llm);

            adapter.setSelection(false);

            LinearLayout no_folders = (LinearLayout) findViewById(R.id.no_folders);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
