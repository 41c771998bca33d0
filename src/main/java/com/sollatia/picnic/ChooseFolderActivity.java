/*
 * Lists the device's image folders as a grid and hands back the one the user taps as a move
 * destination. onCreate applies the theme and reads the incoming indexes and the grid size. Each
 * onResume reloads the sort and exclusion preferences into static fields and then calls the static
 * getData. getData queries MediaStore for images, keeps one row per bucket and may re-sort by date
 * in memory, so it must run only after onCreate has set ctx and onResume has set those fields. A
 * tap returns the indexes and the folder path with result code 1, and onStop saves the scroll
 * position for the next onResume.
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

public class ChooseFolderActivity extends AppCompatActivity implements FolderAdapter.ClickListener {

    /**
     * Set in onCreate and read by the static getData, which has no instance of its own to use.
     */
    private static Context ctx;
    public Toolbar toolbar;
    private RecyclerView list;
    /**
     * Value of main_order. 1 sorts folders by name descending in SQL, 2 to 5 also start a date
     * sort in memory inside getData, and any other value sorts by name ascending.
     */
    private static int pref_order;
    /**
     * Second ORDER BY key, chosen from dir_order. It decides which image comes first in each
     * folder, and that image becomes the folder's cover.
     */
    private static String order_by_ph;
    private static String order_by;
    /**
     * Either empty, or a leading ORDER BY term that lifts rows of the bucket named Camera above
     * all others.
     */
    private static String cam_order;
    /**
     * Bucket ids or folder paths to hide. It is null when no excl_dirs preference is stored.
     */
    private static String[] excl_dirs;
    /**
     * First fully visible grid position, saved in onStop and restored in onResume.
     */
    private int list_pos=0;
    /**
     * Taken from the launching intent and put back unchanged into the result intent.
     */
    private Integer[] indexes;
    private GridLayoutManager llm;
    /**
     * Extra columns from folders_grid, added to a base of two columns.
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
            // The theme is set before setContentView so that the layout inflates with the dark
            // style.
            setTheme(R.style.DarkTheme);
        }
        setContentView(R.layout.activity_choose_folder);

        //Status and navigation bar colors
        if(Build.VERSION.SDK_INT>21){
            // The check is strictly greater than 21, so these colours apply only from API 22 up.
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
        // This must be set before onResume calls getData, which uses ctx for its query and string
        // lookups.
        ctx = this;

        Object[] s = (Object[])getIntent().getSerializableExtra("indexes");
        // The caller must supply an indexes extra whose elements are all Integers, because
        // Arrays.copyOf throws ArrayStoreException for any other element type.
        indexes = Arrays.copyOf(s,s.length,Integer[].class);

        pref_grid = settings.getInt("folders_grid", 0);
        list = (RecyclerView) findViewById(R.id.list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        boolean cam_order_boo = settings.getBoolean("camera_order", true);
        // The comparison yields 1 for Camera rows and 0 for others, so DESC puts Camera rows
        // first.
        if(cam_order_boo) cam_order = MediaStore.Images.Media.BUCKET_DISPLAY_NAME+" = 'Camera' DESC, ";
        else cam_order = "";
        pref_order = settings.getInt("main_order",0);
        // The SQL primary key is always the bucket name. Orders 2 to 5 fall to ascending here and
        // are re-sorted by date later in getData.
        switch(pref_order){
            case 1:
                order_by = cam_order+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME+" DESC, ";
                break;
            default:
                order_by = cam_order+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME+" ASC, ";
        }

        int pref_order_ph = settings.getInt("dir_order", 2);
        // The default of 2 makes each folder's first row its most recently modified image. A value
        // outside 0 to 5 leaves order_by_ph as it was before.
        switch(pref_order_ph){
            case 0:
                order_by_ph = MediaStore.Images.Media.DISPLAY_NAME+" ASC";
                break;
            case 1:
                order_by_ph = MediaStore.Images.Media.DISPLAY_NAME+" DESC";
                break;
            case 2:
                order_by_ph = MediaStore.Images.Media.DATE_MODIFIED+" DESC";
                break;
            case 3:
                order_by_ph = MediaStore.Images.Media.DATE_MODIFIED+" ASC";
                break;
            case 4:
                order_by_ph = MediaStore.Images.Media.DATE_TAKEN+" DESC";
                break;
            case 5:
                order_by_ph = MediaStore.Images.Media.DATE_TAKEN+" ASC";
                break;
        }

        Set<String> dir_set = settings.getStringSet("excl_dirs", null);
        // Reset first so that a preference that is now absent does not keep the list from an
        // earlier resume.
        excl_dirs = null;
        if(dir_set!=null) {
            excl_dirs = dir_set.toArray(new String[dir_set.size()]);
        }

        int landscape_extra = 0;
        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Landscape adds two columns. For example, folders_grid 1 gives 1+2+2 = 5 columns in
            // landscape and 3 in portrait.
            landscape_extra = 2;
        }

        LinearLayout no_items = (LinearLayout) findViewById(R.id.no_folders);
        // Starts from the non-empty state; the count check at the end switches back if getData
        // found nothing.
        if(no_items!=null) no_items.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // A new adapter is built on every resume, so folders added or removed while away show up.
        FolderAdapter adapter = new FolderAdapter(this, getData(), this);
        adapter.setClickListener(this);
        adapter.setSelection(false);
        list.setAdapter(adapter);

        llm = new GridLayoutManager(this, pref_grid+landscape_extra+2);
        // Restores the position saved in onStop. On the first resume list_pos is 0, the top of the
        // grid.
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
        // Returns an empty list when the query gives a null cursor.
        List<FolderValues> data = new ArrayList<>();
        // DISTINCT covers every selected column, and DATA differs from image to image, so rows
        // still arrive one per image; the loop removes repeated buckets.
        String[] projection = { "DISTINCT " + MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.SIZE};
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Skips zero-size files and anything under the app's own external files directory. Rows
        // come grouped by bucket name, Camera first when enabled, then by the dir_order key.
        Cursor cur = ctx.getContentResolver().query(images,
                projection,
                MediaStore.Images.Media.SIZE+" != 0 AND "+MediaStore.Images.Media.DATA+" not like ?",
                new String[]{ctx.getExternalFilesDir(null).getAbsolutePath()+"%"},
                order_by+order_by_ph);
        String temp_id, temp_name, temp_img;
        // Buckets already emitted. The first row seen for a bucket wins, so its image becomes the
        // folder's cover.
        ArrayList<String> ids = new ArrayList<>();

        if (cur != null) {
            int dir_pos = 0;
            for (int count = 0; count < cur.getCount(); count++) {
                cur.moveToPosition(count);
                // Check exceptions and duplicates
                temp_id = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));

                if(excl_dirs!=null){
                    // An exclusion may name a bucket id, which is checked here, or a folder path,
                    // which is checked after the path is cut.
                    if(Arrays.asList(excl_dirs).contains(temp_id)){
                        continue;
                    }
                }
                if(ids.contains(temp_id)){
                    continue;
                }

                // Cut the file name from the path
                temp_img = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));

                if (temp_img != null) {
                    // Scans back to the last slash and keeps what comes before it. For example,
                    // /storage/emulated/0/DCIM/Camera/IMG_1.jpg becomes
                    // /storage/emulated/0/DCIM/Camera. The loop stops before index 0, so a path
                    // whose only slash is its first character stays whole.
                    for (int i = temp_img.length() - 1; i > 0; i--) {
                        if (temp_img.charAt(i) == '/') {
                            temp_img = temp_img.substring(0, i);
                            break;
                        }
                    }
                } else {
                    // A missing path becomes the literal text null, which matches only an
                    // exclusion stored under that word.
                    temp_img = "null";
                }

                // Check if cut path in exceptions
                if(excl_dirs!=null){
                    if(Arrays.asList(excl_dirs).contains(temp_img)){
                        continue;
                    }
                }

                temp_name = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                // Dir translations
                if("Camera".equals(temp_name)){
                    // The translated name matters later, because pin_camera finds the Camera
                    // folder by comparing against this same string.
                    temp_name = ctx.getResources().getString(R.string.dir_camera);
                }else if("WhatsApp Images".equals(temp_name)){
                    temp_name = ctx.getResources().getString(R.string.dir_whatsapp);
                }

                ids.add(temp_id);
                FolderValues current = new FolderValues();
                current.id = temp_id;
                // Stores the full file path of the bucket's first row, unlike temp_img, which was
                // cut to its folder.
                current.img = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
                current.name = temp_name;
                current.date = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                current.date_crea = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                // A media without a date taken sorts as the oldest.
                if (current.date_crea == null) current.date_crea = "";
                // pos counts kept folders 0, 1, 2 in query order, before any re-sort below.
                current.pos = dir_pos;
                data.add(current);
                dir_pos++;
            }

            FolderValues camera = null;
            // Orders 2 to 5 re-sort in memory by the kept row's dates: 2 is newest modified first,
            // 3 oldest modified first, 4 newest taken first, 5 oldest taken first.
            // Only a Camera folder, which the query puts first, is pinned; any other folder
            // is sorted with the rest.
            boolean pin_camera = !cam_order.equals("") && !data.isEmpty()
                    && ctx.getResources().getString(R.string.dir_camera).equals(data.get(0).name);
            // Orders 0 and 1 need no work here because SQL has already sorted by name.
            switch(pref_order){
                case 2:
                    // A pinned Camera folder is held out of the sort and put back at index 0.
                    if(pin_camera){
                        camera = data.get(0);
                        data.remove(0);
                    }

                    // Collections.sort is stable, so folders with equal dates keep the name order
                    // from the query.
                    Collections.sort(data, new Comparator<FolderValues>() {
                        @Override
                        public int compare(FolderValues o1, FolderValues o2) {
                            // Dates are compared as text, ignoring case, and the ternary flips the
                            // sign so that larger values come first.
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
                            // Same as case 2 but without the flip, so smaller values come first.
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
                            // Compares date_crea. An empty value ranks below any non-empty one, so
                            // in this descending order those folders go last.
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
                            // Ascending by date_crea, so folders with an empty value come first.
                            return o1.date_crea.compareToIgnoreCase(o2.date_crea) < 0 ? -1 : o1.date_crea.compareToIgnoreCase(o2.date_crea) > 0 ? 1 : 0;
                        }

                    });

                    if(pin_camera) data.add(0, camera);
                    break;
            }

            // Closed only after every row is read; data holds strings copied out of the cursor.
            cur.close();
        }

        return data;
    }

    // Click Listener
    @Override
    public void itemClicked(View v, String name, String path, String id, int pos, boolean selection) {
        // Result code 1 carries the unchanged indexes together with the tapped folder's path as
        // move_path.
        Intent intent = new Intent();
        intent.putExtra("indexes", indexes);
        intent.putExtra("move_path", path);
        setResult(1,intent);
        finish();
    }
    /**
     * Long clicks do nothing in this picker.
     */
    @Override
    public void onLongClick(int pos){}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // Goes through onBackPressed without calling setResult, so the caller gets the default
            // canceled result.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(llm!=null){
            // Saved here and applied when the next onResume builds a new layout manager. It is -1
            // (RecyclerView.NO_POSITION) when no item is fully visible.
            list_pos = llm.findFirstCompletelyVisibleItemPosition();
        }
    }

    /**
     * Called only for the dark theme. Amoled users get pure black and others the default dark
     * background; nothing happens if the container is absent.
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
