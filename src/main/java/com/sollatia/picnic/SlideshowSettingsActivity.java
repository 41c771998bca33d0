/*
 * Lets the user set the slideshow options and run a full-screen slideshow on the same screen. The
 * switch and seek bar write the preferences as soon as they change. startSlideshow collects the
 * images of dir, orders them, and starts a loop: showSlide loads slides[slide_idx] with Glide,
 * then posts nextSlide on mHandler, which advances the index and calls showSlide again. The loop
 * lasts until stopSlideshow or onDestroy removes the pending callback. The running flag decides
 * whether Back ends the slideshow or leaves the screen.
 */
package com.sollatia.picnic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Slideshow of the images of the folder "dir" (a path ending in '/'): random order and the
 * seconds between two images are set here and kept in the preferences rand_slide and
 * trans_time, then Start shows the images full screen one after another. Back stops.
 */
public class SlideshowSettingsActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private String dir;
    /**
     * Absolute paths in display order. Built by startSlideshow and null until the first start.
     */
    private String[] slides;
    private int slide_idx;
    private ImageView slide_img;
    /**
     * True between startSlideshow and stopSlideshow, and read by onBackPressed.
     */
    private boolean running;

    /**
     * Created while the activity is built, so it posts to the main thread, where the views may be
     * touched.
     */
    private final Handler mHandler = new Handler();

    /**
     * Steps one slide forward and wraps at the end: with 3 slides, index 2 becomes 0, so the
     * slideshow loops until it is stopped.
     */
    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            slide_idx = (slide_idx + 1) % slides.length;
            showSlide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Final so that the listeners below can write through it.
        final SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int nav_color = preferences.getInt("nav_color", 0);
        boolean theme = preferences.getBoolean("theme", true);

        if (!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_slideshow_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if (nav_color == 1)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        if (!theme)
            setDarkTheme();

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.slideshow_title));

        Intent intent = getIntent();
        dir = intent.getStringExtra("dir");

        slide_img = (ImageView) findViewById(R.id.slide_img);

        SwitchCompat rand_switch = (SwitchCompat) findViewById(R.id.rand_slide_switch);
        // Shows the stored random-order choice, false by default. Each toggle is saved at once
        // with apply.
        rand_switch.setChecked(preferences.getBoolean(SettingsActivity.PREF_RAND_SLIDE, false));
        rand_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(SettingsActivity.PREF_RAND_SLIDE, isChecked);
                editor.apply();
            }
        });

        // Seconds between two images, from 1 to 10: the bar's progress is one less.
        final TextView trans_time_text = (TextView) findViewById(R.id.trans_time_text);
        // The default is 3 seconds, which puts the bar at progress 2.
        int trans_time = preferences.getInt(SettingsActivity.PREF_TRANS_TIME, 3);
        trans_time_text.setText(getResources().getString(R.string.slideshow_seconds, trans_time));

        SeekBar trans_time_sb = (SeekBar) findViewById(R.id.trans_time_sb);
        // Progress 0 to 9 maps to 1 to 10 seconds. For example, progress 4 is stored as 5.
        trans_time_sb.setMax(9);
        trans_time_sb.setProgress(trans_time - 1);
        // The listener is attached after setProgress, so setting the starting value does not write
        // the preference again.
        trans_time_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                trans_time_text.setText(getResources().getString(R.string.slideshow_seconds, progress + 1));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(SettingsActivity.PREF_TRANS_TIME, progress + 1);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The lint suppression covers the immersive and layout flags below, which are newer than some
     * supported API levels.
     */
    @SuppressLint("InlinedApi")
    public void startSlideshow(View v) {
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        List<File> images = new ArrayList<>();
        // listFiles gives null when dir is not a readable folder. That case ends up in the empty
        // toast below.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are skipped. Extensions are matched case-sensitively, so only the
                // listed spellings count, for example ".Jpg" does not.
                if (file.isFile() && isImage(file.getName()))
                    images.add(file);
            }
        }

        // With no images the screen stays in settings mode and running stays false.
        if (images.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.slideshow_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // A new shuffle is made on each start, so each run gets its own order.
        if (preferences.getBoolean(SettingsActivity.PREF_RAND_SLIDE, false)) {
            Collections.shuffle(images);
        } else {
            // The folder screen's order (pref dir_order).
            Collections.sort(images, DirectoryActivity.fileOrder(preferences.getInt("dir_order", 2)));
        }

        slides = new String[images.size()];
        for (int i = 0; i < images.size(); i++)
            slides[i] = images.get(i).getAbsolutePath();

        // running is set before the first slide, so Back already stops the slideshow. The index
        // always restarts at 0.
        running = true;
        slide_idx = 0;
        slide_img.setVisibility(View.VISIBLE);
        // Hides the status and navigation bars. IMMERSIVE lets a swipe bring them back, and
        // stopSlideshow clears all of these flags with 0.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
        // The first image appears at once, and the next one after trans_time seconds.
        showSlide();
    }

    /**
     * Shows slides[slide_idx] and plans the next one after trans_time seconds. The content
     * description carries the file name.
     */
    private void showSlide() {
        File image = new File(slides[slide_idx]);
        Glide.with(this).load(image).into(slide_img);
        slide_img.setContentDescription(image.getName());

        // The delay is read again for each slide, so it always matches the stored preference.
        int trans_time = getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getInt(SettingsActivity.PREF_TRANS_TIME, 3);
        // Seconds become milliseconds: 3 gives 3000 ms.
        mHandler.postDelayed(nextSlide, trans_time * 1000);
    }

    /**
     * Cancels the pending step, hides the image and restores the system bars. slides is kept, but
     * the next start rebuilds it.
     */
    private void stopSlideshow() {
        running = false;
        mHandler.removeCallbacks(nextSlide);
        slide_img.setVisibility(View.GONE);
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    private boolean isImage(String name) {
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")
                || name.endsWith(".bmp") || name.endsWith(".webp") || name.endsWith(".JPG") || name.endsWith(".PNG");
    }

    /**
     * While a slideshow runs, Back only ends it, and a second Back leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (running)
            stopSlideshow();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed too, so it also stops a running slideshow first.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending nextSlide so the loop does not run against a destroyed activity.
        mHandler.removeCallbacks(nextSlide);
        super.onDestroy();
    }

    /**
     * Same recolouring as the other screens: a dark or black background, with white text on the
     * switch and both delay labels.
     */
    private void setDarkTheme() {
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean is_amoled = prefs.getBoolean("theme_amoled", false);

        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
        if (container != null) {
            if (!is_amoled)
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }

        SwitchCompat rand_switch = (SwitchCompat) findViewById(R.id.rand_slide_switch);
        TextView trans_time_title = (TextView) findViewById(R.id.trans_time_title);
        TextView trans_time_text = (TextView) findViewById(R.id.trans_time_text);
        rand_switch.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        trans_time_title.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        trans_time_text.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }
}
