/*
 * Shows details of one video folder whose path comes in the launching intent: its name (the camera
 * folder gets a localized name), full path, a video count supplied by the caller through the
 * "number" extra, the total size of everything beneath it and its last-modified time. onCreate
 * reads the theme preferences before inflating the layout, then fills the views. sizeDir walks the
 * folder tree to get a byte total, and calculateSize turns that total into a Kb, Mb or Gb label.
 * setDarkTheme recolours views of the inflated layout, so it can only run after setContentView.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity viewing the details about the folder.
 */
public class InfoVidDirActivity extends AppCompatActivity {
    /**
     * Holds the app bar found in the layout; it is set once in onCreate and handed to
     * setSupportActionBar.
     */
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //======SETTING THEME======
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A missing "nav_color" key reads as 0, which leaves the navigation bar alone; only the
        // value 1 tints it below. "theme" defaults to true, the light theme, and false selects
        // DarkTheme.
        int nav_color = prefs.getInt("nav_color", 0);
        boolean theme = prefs.getBoolean("theme", true);
        if (!theme) {
            // setTheme has to come before setContentView, otherwise the layout is inflated with
            // the default style.
            setTheme(R.style.DarkTheme);
        }
        //=========================

        //Setting main view
        setContentView(R.layout.activity_info_dir);

        //Checking system version and applying color scheme
        if (Build.VERSION.SDK_INT >= 21) {
            // setStatusBarColor and setNavigationBarColor exist only from API 21, hence the
            // version check.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if (nav_color == 1) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
        }

        //Applying dark theme if existing
        if (!theme) {
            // This runs after setContentView because setDarkTheme looks up views that exist only
            // once the layout is inflated.
            setDarkTheme();
        }

        //Creating toolbar and button
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            // An empty title keeps the activity label out of the bar; the name field of the layout
            // shows the folder name instead.
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //Getting path from the intent
        final Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        // The count is not computed here but taken from the caller; a missing extra shows "0
        // videos".
        int number = intent.getIntExtra("number", 0);
        // The caller must pass the "path" extra, since new File(null) throws a
        // NullPointerException.
        File folder = new File(path);
        String name = folder.getName();
        if ("Camera".equals(name)) {
            //The camera folder is shown with its localized name
            name = this.getResources().getString(R.string.dir_camera);
        }
        //Initializing and setting views
        TextView name_text = (TextView) findViewById(R.id.name);
        TextView path_text = (TextView) findViewById(R.id.path);
        name_text.setText(name);
        path_text.setText(path);

        //Getting the ImageView
        ImageView num_img = (ImageView) findViewById(R.id.content_img);
        num_img.setImageResource(R.drawable.ic_videocam_grey600_48dp);

        //Getting the TextView
        TextView num_text = (TextView) findViewById(R.id.file_number);
        // The localized word is lower-cased so the row reads like "12 videos".
        String videos = this.getResources().getString(R.string.videos).toLowerCase();
        String number_string = number + " " + videos;
        num_text.setText(number_string);

        //Getting the TextView
        TextView size_text = (TextView) findViewById(R.id.dimension);
        // The total covers every file in the folder and its subfolders, not only videos.
        long size = sizeDir(new File(path));
        String text = calculateSize(size);
        size_text.setText(text);

        //Getting the TextView
        TextView date_text = (TextView) findViewById(R.id.date);
        // HH gives hours 00 to 23. With no locale given, the month name follows the device default
        // locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy, HH:mm");
        Date lastModDate = new Date(new File(path).lastModified());
        String date_string = simpleDateFormat.format(lastModDate);
        date_text.setText(date_string);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow in the toolbar behaves like the back button and returns to the caller.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //Method to calculate the total size in bytes of a directory
    //(it reads from its subdirectories too)
    private long sizeDir(File path) {
        // Recursive sum: each subfolder adds its own sizeDir total and each plain file adds its
        // length in bytes. For example, a folder with a 300-byte file and a subfolder holding a
        // 700-byte file gives 1000.
        long size = 0;
        File[] file = path.listFiles();
        //Unreadable directories are not counted
        if (file == null) {
            // listFiles also returns null when the path is not a directory, so that case counts as
            // 0 too.
            return size;
        }
        for (int i = 0; i < file.length; i++) {
            if (file[i].isDirectory()) {
                size += sizeDir(file[i]);
            } else {
                size += file[i].length();
            }
        }
        return size;
    }

    //Method to calculate the dimension of a file
    private String calculateSize(long size) {
        // Divides by 1024 at each step and picks the largest unit whose value is at least 1,
        // rounding to two decimals through Math.round(100 * x) / 100f. For example, 1536 bytes
        // gives "1.5 Kb", 5,242,880 bytes gives size_mb 5.0 and "5.0 Mb", and zero bytes gives
        // "0.0 Kb".
        double size_kb = size / 1024.0;
        double size_mb = size_kb / 1024;
        double size_gb = size_mb / 1024;
        String dim = "";
        if (size_mb < 1) {
            dim = Math.round(100 * size_kb) / 100f + " Kb";
        } else if (size_gb < 1) {
            dim = Math.round(100 * size_mb) / 100f + " Mb";
        } else if (size_gb >= 1) {
            dim = Math.round(100 * size_gb) / 100f + " Gb";
        }
        return dim;
    }

    //Changing the color of the views after setting dark theme
    private void setDarkTheme() {
        // Reads the same "preferences" file as onCreate; "theme_amoled" set to true picks pure
        // black over the default dark background.
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean isAmoled = prefs.getBoolean("theme_amoled", false);

        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
        if (container != null) {
            if (!isAmoled) {
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            } else {
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            }
        }

        // These four views are used without a null check, so the layout must contain them; they
        // get white text so they stay readable on the dark background.
        TextView path = (TextView) findViewById(R.id.path);
        TextView date = (TextView) findViewById(R.id.date);
        TextView dimension = (TextView) findViewById(R.id.dimension);
        TextView num_file = (TextView) findViewById(R.id.file_number);

        path.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        date.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        dimension.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        num_file.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }
}
