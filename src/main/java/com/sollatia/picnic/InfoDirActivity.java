/*
 * Shows details of a folder whose path and file count arrive as the "path" and "number" intent
 * extras: its display name, path, count, total size and last-modified time. onCreate applies the
 * stored theme before inflating the layout, recolors views for the dark theme, and then fills each
 * text view. sizeDir sums bytes recursively, and calculateSize turns that total into a two-decimal
 * Kb, Mb or Gb string. The toolbar's home arrow returns to the previous screen.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoDirActivity extends AppCompatActivity{
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared Preferences
        SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A nav_color of 1 tints the navigation bar on API 21 and above. Any other value,
        // including the default 0, leaves the bar as it is.
        int nav_color = settings.getInt("nav_color", 0);
        boolean theme = settings.getBoolean("theme", true);

        // setTheme has to come before setContentView for the dark style to reach the inflated
        // views.
        if(!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_info_dir);

        // Set navigation bar color
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if(nav_color == 1)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // DarkTheme
        if(!theme)
            setDarkTheme();

        // Toolbar and set back button
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if(toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get data intent
        Intent intent = getIntent();
        String dir_path = intent.getStringExtra("path");
        // A missing "number" extra shows as 0.
        int num_file = intent.getIntExtra("number", 0);

        // Name folder
        File dir = new File(dir_path);
        String name = dir.getName();
        // The camera folder gets a localized label instead of its raw name; all other folders keep
        // their directory name.
        if("Camera".equals(name))
            name = getResources().getString(R.string.dir_camera);

        // Set data on TextViews
        TextView name_text = (TextView)findViewById(R.id.name);
        TextView path_text = (TextView)findViewById(R.id.path);
        name_text.setText(name);
        path_text.setText(dir_path);

        TextView numberFiles = (TextView)findViewById(R.id.file_number);
        String photos = getResources().getString(R.string.photos).toLowerCase();
        // The count is followed by the photos string in lower case.
        numberFiles.setText(num_file + " " + photos);

        TextView dimension = (TextView) findViewById(R.id.dimension);
        // The size is the recursive byte total of the whole tree under the folder, formatted by
        // calculateSize.
        dimension.setText(calculateSize(sizeDir(new File(dir_path))));

        // Shows the folder's own modification time. File.lastModified gives 0 for a path that does
        // not exist or cannot be read, which prints the epoch start.
        TextView date = (TextView)findViewById(R.id.date);
        // HH prints hours as 00–23.
        date.setText(new SimpleDateFormat("dd MMMM yyyy, HH:mm").format(new Date(new File(dir_path).lastModified())));
    }

    // Go back
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow triggers back navigation, and the item still goes on to the base handler.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    // Calculate folder's dimension
    private long sizeDir(File file) {
        long dim = 0;
        File[] fileList = file.listFiles();
        // Unreadable folders have no listing
        if (fileList == null)
            return dim;
        // Each entry adds either its subtree's recursive total or its file length, so an empty
        // folder adds 0.
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory())
                dim += sizeDir(fileList[i]);
            else
                dim += fileList[i].length();
        }
        return dim;
    }

    // Format size
    private String calculateSize(long dimension) {
        String final_dim = "";

        // Units are powers of 1024, and Math.round(x * 100) / 100f keeps two decimals. For
        // example, 1536 bytes give 1.5 Kb and 5242880 bytes give 5.0 Mb.
        double size_kb = dimension / 1024.0;
        double size_mb = size_kb / 1024;
        double size_gb = size_mb / 1024;

        // Below 1 Mb the Kb form is used, so an empty folder shows "0.0 Kb".
        if(size_mb < 1)
            final_dim = Math.round(size_kb * 100) / 100f + " Kb";
        else {
            if (size_gb < 1)
                final_dim = Math.round(size_mb * 100) / 100f + " Mb";
            else {
                if (size_gb >= 1)
                    final_dim = Math.round(size_gb * 100) / 100f + " Gb";
            }
        }
        return final_dim;
    }

    private void setDarkTheme() {
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // AMOLED mode uses pure black for the background; otherwise default_dark_background is
        // used.
        boolean is_amoled = prefs.getBoolean("theme_amoled", false);

        // Set background
        LinearLayout container = (LinearLayout)findViewById(R.id.theme_container);
        if(container != null) {
            if(!is_amoled)
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }

        // Set TextViews
        TextView path = (TextView)findViewById(R.id.path);
        // The four detail texts are turned white so they show on the dark background.
        TextView date = (TextView)findViewById(R.id.date);
        TextView dimension = (TextView)findViewById(R.id.dimension);
        TextView numberFile = (TextView)findViewById(R.id.file_number);

        path.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        date.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        dimension.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        numberFile.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }
}
