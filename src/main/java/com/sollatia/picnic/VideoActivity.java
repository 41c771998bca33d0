/*
 * Opens a pager of videos from the same folder as the "path" extra, in the folder screen's order,
 * and starts at that file. loadFilesList fills files_list and pos before the adapter is set. Each
 * page is created from the whole list and its index, and showInfo reads the pager's current index
 * to pick the file. The isFromBin extra hides the details button and the bottom bar, and a
 * preference can lift the window brightness to full.
 */
package com.sollatia.picnic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Video player: one VideoFragment page for each video of the folder of "path", starting at
 * "path". VideoFragment shows and hides the toolbar and bottom_ctrl itself.
 */
public class VideoActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private int pos;
    private ViewPager mViewPager;
    private String[] files_list;
    private boolean isFromBin;
    private LinearLayout bottom_ctrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MODE_PRIVATE is inherited from Context, so no import is needed.
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        boolean theme = preferences.getBoolean("theme", true);
        if (!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_video);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        // An empty title keeps only the up arrow on the toolbar.
        if (toolbar != null)
            toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both system bars use a translucent colour over the video, on API 21 and later.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.verySemiTransparent));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.verySemiTransparent));
        }

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        // False unless the caller passes the extra, which it does for files opened from the bin.
        isFromBin = intent.getBooleanExtra("isFromBin", false);

        loadFilesList(path);

        // A video in the bin has no details. VideoFragment shows bottom_ctrl again on every
        // toggle, so the button inside it is hidden as well.
        bottom_ctrl = (LinearLayout) findViewById(R.id.bottom_ctrl);
        if (isFromBin) {
            ImageButton info_btn = (ImageButton) findViewById(R.id.info_btn);
            info_btn.setVisibility(View.GONE);
            bottom_ctrl.setVisibility(View.GONE);
        }

        // Brightness 1F is full brightness. It is set on this window's attributes only, so other
        // screens are not affected.
        boolean vid_max_bright = preferences.getBoolean(SettingsActivity.PREF_VID_MAX_BRIGHT, false);
        if (vid_max_bright) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = 1F;
            getWindow().setAttributes(layout);
        }

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new VideoPagerAdapter(getSupportFragmentManager()));
        // pos comes from loadFilesList, so the pager opens on the requested file.
        mViewPager.setCurrentItem(pos);
    }

    /**
     * Lists the videos next to path, in the order the folder screen uses (pref dir_order), and
     * sets pos to path's place in that list.
     */
    private void loadFilesList(String path) {
        List<File> videos = new ArrayList<>();
        // The videos are taken from path's parent folder. A path with no parent, or a folder that
        // cannot be listed, gives an empty list.
        File folder = new File(path).getParentFile();
        File[] files = folder != null ? folder.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isVideo(file.getName()))
                    videos.add(file);
            }
        }

        // The same order key as the folder screen, 2 by default, so swiping follows the grid
        // order.
        int pref_order = getSharedPreferences("preferences", MODE_PRIVATE).getInt("dir_order", 2);
        Collections.sort(videos, DirectoryActivity.fileOrder(pref_order));

        files_list = new String[videos.size()];
        // -1 means path was not found among the listed files.
        pos = -1;
        for (int i = 0; i < videos.size(); i++) {
            files_list[i] = videos.get(i).getAbsolutePath();
            // An exact string match against the absolute path. A path written another way, such as
            // a relative one, is not found here and is shown alone.
            if (files_list[i].equals(path))
                pos = i;
        }

        // A file that the listing misses is shown on its own.
        if (pos == -1) {
            files_list = new String[]{ path };
            pos = 0;
        }
    }

    private boolean isVideo(String name) {
        return name.endsWith(".mp4") || name.endsWith(".mpeg4") || name.endsWith(".m4a") || name.endsWith(".3gp")
                || name.endsWith(".mkv") || name.endsWith(".avi") || name.endsWith(".webm");
    }

    public void showInfo(View v) {
        Intent intent = new Intent(this, InfoVideoActivity.class);
        // The page index matches files_list, because the adapter serves one page per entry.
        intent.putExtra("path", files_list[mViewPager.getCurrentItem()]);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The state adapter can drop off-screen pages and restore them. getItem builds a new
     * VideoFragment from the whole list and the page index.
     */
    class VideoPagerAdapter extends FragmentStatePagerAdapter {

        public VideoPagerAdapter(FragmentManager fragmentManager) { super(fragmentManager); }

        @Override
        public int getCount() { return files_list.length; }

        @Override
        public Fragment getItem(int position) {
            return VideoFragment.init(files_list, position);
        }
    }
}
