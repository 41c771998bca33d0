/*
 * Shows the first-run screen with the saved theme applied. Both the close button's handler and the
 * Back key go through closeTutorial, which starts MainActivity in a new, cleared task and finishes
 * this screen.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * First-run screen, opened once by MainActivity.
 *
 * The MainActivity that opened it skips its grid for the rest of its life (its tutorial flag
 * stays set), so closing this screen starts a fresh MainActivity in a new task instead of
 * going back to that one.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same defaults as the other screens: no navigation bar colour and the light theme.
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int nav_color = preferences.getInt("nav_color", 0);
        boolean theme = preferences.getBoolean("theme", true);

        // Must come before setContentView so the inflated views take the dark style.
        if (!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_tutorial);

        // The bar colour calls need API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if (nav_color == 1)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        if (!theme)
            setDarkTheme();
    }

    public void closeTutorial(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK finishes every activity in the existing task, including the
        // MainActivity that opened this one, before the new MainActivity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the earlier screen. It takes the same path as the close button,
        // with no view passed in.
        closeTutorial(null);
    }

    /**
     * Dark or AMOLED-black background, and white title and body text.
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

        TextView title = (TextView) findViewById(R.id.tutorial_title);
        TextView text = (TextView) findViewById(R.id.tutorial_text);
        title.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }
}
