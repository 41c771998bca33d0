/*
 * Builds the about screen from the shared "preferences" file. The theme flag picks the dark style
 * before the layout is inflated. On Lollipop and later the status bar is coloured, and the
 * navigation bar is coloured when nav_color is 1. The views are then recoloured for the dark
 * theme, the toolbar gets an up arrow that acts as Back, and the version line is filled in.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults: nav_color 0 leaves the navigation bar alone, and theme true means the light
        // theme, so a fresh install gets the light look.
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int nav_color = preferences.getInt("nav_color", 0);
        boolean theme = preferences.getBoolean("theme", true);

        // setTheme has to run before setContentView, or the views are inflated with the light
        // style.
        if (!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_about);

        // Window.setStatusBarColor and setNavigationBarColor only exist from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if (nav_color == 1)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // This runs after setContentView because setDarkTheme looks the views up by id.
        if (!theme)
            setDarkTheme();

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.about_title));

        TextView version = (TextView) findViewById(R.id.about_version);
        // about_version is a format string with one argument, filled with the version_number
        // resource.
        version.setText(getResources().getString(R.string.about_version,
                getResources().getString(R.string.version_number)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through the same path as the Back key, and the item is still
        // passed on to super.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Paints the theme_container background dark grey, or pure black when theme_amoled is set, and
     * turns the name and version text white. The container is optional in the layout, but the two
     * text views are expected to exist.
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

        TextView name = (TextView) findViewById(R.id.about_name);
        TextView version = (TextView) findViewById(R.id.about_version);
        name.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        version.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }
}
