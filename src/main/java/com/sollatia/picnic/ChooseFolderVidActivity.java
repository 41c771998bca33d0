/*
 * Lists the device's video folders as a grid so the user can pick one as a move target, and
 * returns that pick to the caller. onCreate sets up the theme, reads the incoming indexes and
 * remembers the column preference. Each onResume copies the ordering and exclusion settings into
 * static fields and then runs the static getData. getData reads MediaStore video rows, keeps one
 * per bucket and may re-sort them by date. Because getData depends on ctx and those statics, it
 * must not run before them, and onStop keeps the scroll position for the next rebuild.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ChooseFolderVidActivity extends AppCompatActivity implements FolderAdapter.ClickListener {

    /**
     * Static so that the static getData can reach a Context; it is assigned in onCreate.
     */
    private static Context ctx;
    public Toolbar toolbar;
    private RecyclerView list;
    /**
     * main_order setting. 1 makes the SQL name order descending, 2 to 5 add an in-memory date
     * sort, and other values keep names ascending.
     */
    private static int pref_order;
    /**
     * Inner ORDER BY key from dir_order. Its first row per bucket supplies the folder's cover
     * video.
     */
    private static String order_by_ph;
    private static String order_by;
    /**
     * Empty when camera_order is off; otherwise an ORDER BY prefix that ranks the Camera bucket
     * ahead of the rest.
     */
    private static String cam_order;
    /**
     * Hidden bucket ids or folder paths, or null if the preference has never been stored.
     */
    private static String[] excl_dirs;
    /**
     * Scroll position captured in onStop and applied on the next onResume; 0 means the top.
     */
    private int list_pos=0;
    /**
     * Passed through from the incoming intent into the result unchanged.
     */
    private Integer[] indexes;
    private GridLayoutManager llm;
    /**
     * Added to two base columns to get the span count.
     */
    private int pref_grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        int nav_color = settings.getInt("nav_color", 0);

        //Dark or Light
        boolean theme = settings.getBoolean("theme", true);
        if(!theme) {
            // Applied ahead of setContentView so the inflated views use the dark style.
            setTheme(R.style.DarkTheme);
        }
        setContentView(R.layout.activity_choose_folder);

        //Status and navigation bar colors
        if(Build.VERSION.SDK_INT>21){
            // Runs only on API 22 and above, since the test is strictly greater than 21.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        if(Build.VERSION.SDK_INT>21 && nav_color==1){
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Background
        if(!theme) setDarkTheme();
        // getData, called from onResume, depends on this being assigned first.
        ctx = this;

        Object[] s = (Object[]) getIntent().getSerializableExtra("indexes");
        // Every element of the indexes extra has to be an Integer, or Arrays.copyOf throws
        // ArrayStoreException.
        indexes = Arrays.copyOf(s,s.length,Integer[].class);

        pref_grid = settings.getInt("folders_grid", 0);
        list = (RecyclerView) findViewById(R.id.list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        boolean cam_order_boo = settings.getBoolean("camera_order", true);
        // Evaluates to 1 for the Camera bucket and 0 elsewhere, so sorting it DESC puts Camera
        // first.
        if(cam_order_boo) cam_order = MediaStore.Video.Media.BUCKET_DISPLAY_NAME+" = 'Camera' DESC, ";
        else cam_order = "";
        pref_order = settings.getInt("main_order",0);
        // SQL always orders by bucket name. Orders 2 to 5 take the ascending branch and are
        // re-sorted by date inside getData.
        switch(pref_order){
            case 1:
                order_by = cam_order+ MediaStore.Video.Media.BUCKET_DISPLAY_NAME+" DESC, ";
                break;
            default:
                order_by = cam_order+ MediaStore.Video.Media.BUCKET_DISPLAY_NAME+" ASC, ";
        }

        int pref_order_ph = settings.getInt("dir_order", 2);
        // With the default of 2, the newest-modified video leads each bucket. Values outside 0 to
        // 5 keep the previous order_by_ph.
        switch(pref_order_ph){
            case 0:
                order_by_ph = MediaStore.Video.Media.DISPLAY_NAME+" ASC";
                break;
            case 1:
                order_by_ph = MediaStore.Video.Media.DISPLAY_NAME+" DESC";
                break;
            case 2:
                order_by_ph = MediaStore.Video.Media.DATE_MODIFIED+" DESC";
                break;
            case 3:
                order_by_ph = MediaStore.Video.Media.DATE_MODIFIED+" ASC";
                break;
            case 4:
                order_by_ph = MediaStore.Video.Media.DATE_TAKEN+" DESC";
                break;
            case 5:
                order_by_ph = MediaStore.Video.Media.DATE_TAKEN+" ASC";
                break;
        }

        Set<String> dir_set = settings.getStringSet("excl_dirs", null);
        // Cleared each time so that a removed preference does not leave old exclusions in place.
        excl_dirs = null;
        if(dir_set!=null) {
            excl_dirs = dir_set.toArray(new String[dir_set.size()]);
        }

        int landscape_extra = 0;
        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Two more columns in landscape. For example, folders_grid 0 gives 0+2+2 = 4 columns,
            // or 2 in portrait.
            landscape_extra = 2;
        }

        LinearLayout no_items = (LinearLayout) findViewById(R.id.no_folders);
        // Assumes folders exist; the check after the adapter is attached reverts this when the
        // list is empty.
        if(no_items!=null) no_items.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // The adapter and its data are rebuilt on every resume, reflecting any change to the media
        // library since the last visit.
        FolderAdapter adapter = new FolderAdapter(this, getData(), this);
        adapter.setClickListener(this);
        adapter.setSelection(false);
        list.setAdapter(adapter);

        llm = new GridLayoutManager(this, pref_grid+landscape_extra+2);
        // Applies the position saved by onStop, which is 0 before the first stop.
        llm.scrollToPositionWithOffset(list_pos, 0);
        list.setLayoutManager(llm);
        RecyclerFastScroller fastScroller = (RecyclerFastScroller) findViewById(R.id.fast_scroller);
        fastScroller.attachRecyclerView(list);
        if(adapter.getItemCount()<100){
            fastScroller.setVisibility(View.GONE);
        }

        if(adapter.getItemCount()==0){
            no_items.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    // Folder Data
    public static List<FolderValues> getData() {
        // Yields an empty list if the resolver returns no cursor.
        List<FolderValues> data = new ArrayList<>();
        // Because DISTINCT applies to the whole selected row and DATA is per file, each video
        // still gives its own row, so buckets are de-duplicated in the loop.
        String[] projection = { "DISTINCT " + MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.SIZE};
        Uri images = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Excludes empty files and files under this app's external files directory. Order is
        // Camera first when enabled, then bucket name, then the dir_order key.
        Cursor cur = ctx.getContentResolver().query(images,
                projection,
                MediaStore.Video.Media.SIZE+" != 0 AND "+MediaStore.Video.Media.DATA+" not like ?",
                new String[]{ctx.getExternalFilesDir(null).getAbsolutePath()+"%"},
                order_by+order_by_ph);
        String temp_id, temp_name, temp_img;
        // Bucket ids already turned into folders; later rows of the same bucket are skipped.
        ArrayList<String> ids = new ArrayList<>();

        if (cur != null) {
            int dir_pos = 0;
            for (int count = 0; count < cur.getCount(); count++) {
                cur.moveToPosition(count);
                // Check exceptions and duplicates
                temp_id = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));

                if(excl_dirs!=null){
                    // Exclusions are matched first by bucket id here and then by parent folder
                    // path further down.
                    if(Arrays.asList(excl_dirs).contains(temp_id)){
                        continue;
                    }
                }
                if(ids.contains(temp_id)){
                    continue;
                }

                // Cut the file name from the path
                temp_img = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));

                if (temp_img != null) {
                    // Cuts at the last slash. For example, /sdcard/Movies/clip.mp4 turns into
                    // /sdcard/Movies. A slash only at index 0 is never reached, so such a path is
                    // kept as is.
                    for (int i = temp_img.length() - 1; i > 0; i--) {
                        if (temp_img.charAt(i) == '/') {
                            temp_img = temp_img.substring(0, i);
                            break;
                        }
                    }
                } else {
                    // A null path is replaced by the text null before the exclusion lookup.
                    temp_img = "null";
                }

                // Check if cut path in exceptions
                if(excl_dirs!=null){
                    if(Arrays.asList(excl_dirs).contains(temp_img)){
                        continue;
                    }
                }

                temp_name = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));

                // Dir translations
                if("Camera".equals(temp_name)){
                    // pin_camera later detects the Camera folder by this translated string, so
                    // both must use the same resource.
                    temp_name = ctx.getResources().getString(R.string.dir_camera);
                }else if("WhatsApp Images".equals(temp_name)){
                    temp_name = ctx.getResources().getString(R.string.dir_whatsapp);
                }

                ids.add(temp_id);
                FolderValues current = new FolderValues();
                current.id = temp_id;
                // Full path of the first kept video in the bucket, not the cut folder path.
                current.img = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));
                current.name = temp_name;
                current.date = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                current.date_crea = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                // A media without a date taken sorts as the oldest.
                if (current.date_crea == null) current.date_crea = "";
                // Sequential index among kept folders, taken before the date re-sort reorders the
                // list.
                current.pos = dir_pos;
                data.add(current);
                dir_pos++;
            }

            FolderValues camera = null;
            // Orders 2 and 3 sort by modified date (newest or oldest first), 4 and 5 by date taken
            // (newest or oldest first).
            // Only a Camera folder, which the query puts first, is pinned; any other folder
            // is sorted with the rest.
            boolean pin_camera = !cam_order.equals("") && !data.isEmpty()
                    && ctx.getResources().getString(R.string.dir_camera).equals(data.get(0).name);
            // Orders 0 and 1 are already name-sorted by the query, so no case handles them.
            switch(pref_order){
                case 2:
                    // A pinned Camera folder stays at index 0 through the sort.
                    if(pin_camera){
                        camera = data.get(0);
                        data.remove(0);
                    }

                    // The sort is stable, so ties on date keep the name order from SQL.
                    Collections.sort(data, new Comparator<FolderValues>() {
                        @Override
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Compares the date text ignoring case and inverts the result for a
                            // descending order.
                            return o1.date.compareToIgnoreCase(o2.date) > 0 ? -1 : o1.date.compareToIgnoreCase(o2.date) < 0 ? 1 : 0;
                        }

                    });

                    if(pin_camera) data.add(0, camera);
                    break;
                case 3:
                    if(pin_camera){
                        camera = data.get(0);
                        data.remove(0);
                    }

                    Collections.sort(data, new Comparator<FolderValues>() {
                        @Override
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Returns the comparison without inverting it, so earlier values lead.
                            return o1.date.compareToIgnoreCase(o2.date) < 0 ? -1 : o1.date.compareToIgnoreCase(o2.date) > 0 ? 1 : 0;
                        }

                    });

                    if(pin_camera) data.add(0, camera);
                    break;
                case 4:
                    if(pin_camera){
                        camera = data.get(0);
                        data.remove(0);
                    }

                    Collections.sort(data, new Comparator<FolderValues>() {
                        @Override
                        public int compare(FolderValues o1, FolderValues o2) {
                            // An empty date_crea ranks lowest, so with this descending comparison
                            // those folders end up last.
                            return o1.date_crea.compareToIgnoreCase(o2.date_crea) > 0 ? -1 : o1.date_crea.compareToIgnoreCase(o2.date_crea) < 0 ? 1 : 0;
                        }

                    });

                    if(pin_camera) data.add(0, camera);
                    break;
                case 5:
                    if(pin_camera){
                        camera = data.get(0);
                        data.remove(0);
                    }

                    Collections.sort(data, new Comparator<FolderValues>() {
                        @Override
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Ascending, so folders with an empty date_crea lead the list.
                            return o1.date_crea.compareToIgnoreCase(o2.date_crea) < 0 ? -1 : o1.date_crea.compareToIgnoreCase(o2.date_crea) > 0 ? 1 : 0;
                        }

                    });

                    if(pin_camera) data.add(0, camera);
                    break;
            }

            // The cursor is closed only after the loop and the re-sort are complete.
            cur.close();
        }

        return data;
    }

    // Click Listener
    @Override
    public void itemClicked(View v, String name, String path, String id, int pos, boolean selection) {
        // Returns code 1 with the original indexes and the tapped folder's path as move_path.
        Intent intent = new Intent();
        intent.putExtra("indexes",indexes);
        intent.putExtra("move_path",path);
        setResult(1,intent);
        finish();
    }
    /**
     * A long press has no effect here.
     */
    @Override
    public void onLongClick(int pos){}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // Backs out through onBackPressed without a setResult call, so the caller receives the
            // default canceled result.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(llm!=null){
            // The next onResume scrolls to this position. It is -1 (RecyclerView.NO_POSITION) if
            // no item is fully visible.
            list_pos = llm.findFirstCompletelyVisibleItemPosition();
        }
    }

    /**
     * Used only for the dark theme. It picks pure black when theme_amoled is on and the default
     * dark colour otherwise, and skips a missing container.
     */
    private void setDarkTheme(){
        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        boolean isAmoled = settings.getBoolean("theme_amoled", false);
        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
        if(container!=null) {
            if (!isAmoled) {
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            } else {
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            }
        }
    }
}
