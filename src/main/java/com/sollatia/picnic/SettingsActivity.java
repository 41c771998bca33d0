/*
 * Shows and edits the app's stored settings, all kept in one private SharedPreferences file named
 * by KEY_PREF. onCreate reads each value, picks the theme before the layout is inflated, and sets
 * every label and switch to match. Each row's public View-taking method then writes a new value
 * and updates its own view. Theme changes restart this screen with a "theme_changed" extra, so
 * that Back goes to MainActivity. An IabHelper handles donations: showDonation starts a purchase,
 * onActivityResult passes the result back, and the listeners go from purchase to inventory query
 * to consume, storing PREF_PHOTO_ENHANCEMENT and hiding the remove-ads row.
 */
package com.sollatia.picnic;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import inappbilling.util.IabHelper;
import inappbilling.util.IabResult;
import inappbilling.util.Inventory;
import inappbilling.util.Purchase;

/**
 * Every handler below reads or writes the KEY_PREF file itself, so a value written by one method
 * is seen by the next read in any method or activity that opens the same file.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * theme is true for the light theme, and isAmoled only matters when theme is false. Both are
     * read once in onCreate and are not updated later, because a theme change restarts the
     * activity. start_activity is the one field kept current after onCreate, by setPrefActivity.
     * ads records whether the photo-enhancement flag was set at creation. theme_changed comes from
     * the launching intent.
     */
    private boolean ads, theme_changed, start_activity, theme, isAmoled;
    /**
     * The three parts are joined in order, k_1 + k_2 + k_3, and passed to IabHelper as its key.
     * They are assigned only in onCreate, so showDonation depends on onCreate having run first.
     */
    private String k_1, k_2, k_3;

    /**
     * Name of the single preferences file. The PREF_* constants below are its keys and are public
     * so other classes can read the same values. The quoted key string, not the constant's name,
     * is what is stored, so changing a string orphans any value already saved under it.
     */
    public static final String KEY_PREF = "preferences";
    public static final String PREF_NAV_COLOR = "nav_color";
    public static final String PREF_THEME = "theme";
    public static final String PREF_THEME_AMOLED = "theme_amoled";
    public static final String PREF_LOCK_SCROLL = "lock_scroll";
    public static final String PREF_HARD_KEY = "hard_key";
    public static final String PREF_FOLDERS_GRID = "folders_grid";
    public static final String PREF_PHOTOS_GRID = "photos_grid";
    public static final String PREF_CAMERA_ORDER = "camera_order";
    public static final String PREF_DIR_ORDER = "dir_order";
    public static final String PREF_VID_ORDER = "vid_order";
    public static final String PREF_MAIN_ORDER = "main_order";
    public static final String PREF_ACTIVITY = "start_activity";
    public static final String PREF_PROTECTED_DIRS = "protected_dirs";
    public static final String PREF_PASSWORD = "password";
    public static final String PREF_SD_URI = "sd_uri";
    public static final String PREF_DROPBOX = "dropbox";
    public static final String PREF_EXCL_DIRS = "excl_dirs";
    public static final String PREF_ALWAYS_ON = "always_on";
    public static final String PREF_MAX_BRIGHT = "max_bright";
    public static final String PREF_RAND_SLIDE = "rand_slide";
    public static final String PREF_TRANS_TIME = "trans_time";
    public static final String PREF_VID_MAX_BRIGHT = "vid_max_bright";
    public static final String PREF_PHOTO_ENHANCEMENT = "photo_enhancememnt";
    public static final String PREF_BIN_TIME = "bin_time";
    public static final String PREF_LOOP = "loop";
    public static final String PREF_ROTATION = "rotation";

    public Toolbar toolbar;

    private static final String TAG = "BILLING";
    /**
     * Static and mutable. showDonation sets it just before launching a purchase, and the inventory
     * listener reads it afterwards to pick which purchase to consume, so both must refer to the
     * same tier.
     */
    private static String item_sku = "";
    // IABUtil
    IabHelper mHelper;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        // On failure, only logs and returns. On success, it stores the flag and hides the
        // remove-ads row at once, then queries the inventory so the bought item can be consumed.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            } else {
                SharedPreferences settings = SettingsActivity.this.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREF_PHOTO_ENHANCEMENT, true);
                editor.apply();
                TextView ad_tv = (TextView) findViewById(R.id.remove_ads);
                View ad_tv_line = findViewById(R.id.remove_ads_line);
                ad_tv.setVisibility(View.GONE);
                ad_tv_line.setVisibility(View.GONE);
                // The query result goes to mReceivedInventoryListener, which consumes the purchase
                // matching item_sku.
                mHelper.queryInventoryAsync(mReceivedInventoryListener);
                // Releasing and nulling the helper makes showDonation build and set up a fresh one
                // for the next donation.
                if (mHelper != null) mHelper.dispose();
                mHelper = null;
            }
        }
    };

    // Listener that's called when we finish querying the products we own
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query is ignored, so nothing is consumed and no preference changes here.
            if (result.isFailure()) {
            } else {
                // Looks up the purchase for the last chosen sku and consumes it. Consuming an
                // in-app item lets the same item be bought again, and the result goes to
                // mConsumeFinishedListener.
                mHelper.consumeAsync(inventory.getPurchase(item_sku), mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success, repeats the purchase listener's flag write and row hiding; writing true
        // again and hiding views already gone has no further effect. A failed consume changes
        // nothing.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                SharedPreferences settings = SettingsActivity.this.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREF_PHOTO_ENHANCEMENT, true);
                editor.apply();
                TextView ad_tv = (TextView) findViewById(R.id.remove_ads);
                View ad_tv_line = findViewById(R.id.remove_ads_line);
                ad_tv.setVisibility(View.GONE);
                ad_tv_line.setVisibility(View.GONE);

            }
        }
    };

    /**
     * The order of steps matters: the theme must be chosen before inflation, views must exist
     * before setDarkTheme recolors them, and the toolbar must be set before the up button is
     * enabled.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load shared preferences
        //--------------------------------------------------------------------------------------------------------------
        SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
        // 0 stands for black and 1 for the accent color. These are also the item indexes of the
        // navigation-bar dialog in setNavColor.
        int nav_color = settings.getInt(PREF_NAV_COLOR, 0);
        // Missing keys default to the light theme and a non-AMOLED dark variant.
        theme = settings.getBoolean(PREF_THEME, true);
        isAmoled = settings.getBoolean(PREF_THEME_AMOLED, false);
        //--------------------------------------------------------------------------------------------------------------

        if (!theme)
            setTheme(R.style.DarkTheme);
        // Inflated only after the possible setTheme call above, because a theme set after
        // setContentView would not style views already created.
        setContentView(R.layout.activity_settings);

        // Window bar colors can only be set from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            // Only value 1 changes the navigation bar; with 0 the window keeps its default bar
            // color.
            if (nav_color == 1)
                window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // Runs after setContentView because it looks up and recolors inflated views. isAmoled
        // picks a pure black background instead of the default dark one.
        if (!theme)
            setDarkTheme();

        // Set action toolbar
        //--------------------------------------------------------------------------------------------------------------
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        // Once the toolbar is the action bar, its up arrow reaches onOptionsItemSelected as
        // android.R.id.home, which routes to onBackPressed.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //--------------------------------------------------------------------------------------------------------------

        // Load shared preferences
        //--------------------------------------------------------------------------------------------------------------
        ads = settings.getBoolean(PREF_PHOTO_ENHANCEMENT, false);
        // Defaults used when a key has never been written: camera order, start page (recents),
        // always on, rotation and loop are on; both max-brightness options are off; bin time is 7.
        boolean camera_order = settings.getBoolean(PREF_CAMERA_ORDER, true);
        start_activity = settings.getBoolean(PREF_ACTIVITY, true);
        boolean always_on = settings.getBoolean(PREF_ALWAYS_ON, true);
        boolean rotation = settings.getBoolean(PREF_ROTATION, true);
        boolean max_bright = settings.getBoolean(PREF_MAX_BRIGHT, false);
        boolean max_bright_vid = settings.getBoolean(PREF_VID_MAX_BRIGHT, false);
        boolean loop_vid = settings.getBoolean(PREF_LOOP, true);
        int bin_time = settings.getInt(PREF_BIN_TIME, 7);
        //--------------------------------------------------------------------------------------------------------------

        TextView ad_tv = (TextView) findViewById(R.id.remove_ads);
        View ad_tv_line = findViewById(R.id.remove_ads_line);

        // ads is true once a donation has stored PREF_PHOTO_ENHANCEMENT, so the remove-ads row and
        // its line view stay hidden on every later visit.
        if (ads) {
            ad_tv.setVisibility(View.GONE);
            ad_tv_line.setVisibility(View.GONE);
        }

        Intent intent = getIntent();

        // Set only by setPrefTheme when it restarts this screen. It makes onBackPressed relaunch
        // MainActivity instead of returning to a task that was cleared.
        theme_changed = intent.getBooleanExtra("theme_changed", false);

        TextView theme_tv = (TextView) findViewById(R.id.theme_tv);

        // The light theme wins regardless of isAmoled. Only with theme false does isAmoled choose
        // between the dark and AMOLED labels.
        if (theme)
            theme_tv.setText(getResources().getString(R.string.light_theme));
        else if (!isAmoled)
            theme_tv.setText(getResources().getString(R.string.dark_theme));
        else
            theme_tv.setText(getResources().getString(R.string.amoled_theme));

        // This option is for Lollipop or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TextView nav_color_text = (TextView) findViewById(R.id.nav_color);
            // Values other than 0 or 1 leave the label with its layout text.
            switch (nav_color) {
                case 0:
                    nav_color_text.setText(getResources().getString(R.string.black));
                    break;
                case 1:
                    nav_color_text.setText(getResources().getString(R.string.accent_color));
                    break;
            }
        } else {
            // Before Lollipop the navigation bar color cannot be set, so the whole row and its
            // line view are hidden.
            LinearLayout nav_bar_box = (LinearLayout) findViewById(R.id.nav_bar_box);
            View nav_bar_line = findViewById(R.id.nav_bar_line);
            nav_bar_box.setVisibility(View.GONE);
            nav_bar_line.setVisibility(View.GONE);
        }

        TextView activity_tv = (TextView) findViewById(R.id.activity_tv);
        // true maps to the recents label and false to photos, matching dialog items 0 and 1 in
        // setPrefActivity.
        if (start_activity)
            activity_tv.setText(getResources().getString(R.string.recents));
        else
            activity_tv.setText(getResources().getString(R.string.photos));


        TextView bin_time_text = (TextView) findViewById(R.id.bin_time_tv);
        // Only 7, 14 and 30 are written by setPrefBinTime. Any other stored value leaves the label
        // with its layout text.
        switch (bin_time) {
            case 7:
                bin_time_text.setText(getResources().getString(R.string.bin_time1));
                break;
            case 14:
                bin_time_text.setText(getResources().getString(R.string.bin_time2));
                break;
            case 30:
                bin_time_text.setText(getResources().getString(R.string.bin_time3));
                break;
        }


        TextView cam_text = (TextView) findViewById(R.id.camera_order_text);
        SwitchCompat cam_switch = (SwitchCompat) findViewById(R.id.camera_order_switch);
        SwitchCompat ao_switch = (SwitchCompat) findViewById(R.id.always_on_switch);
        SwitchCompat ro_switch = (SwitchCompat) findViewById(R.id.rotation_switch);
        SwitchCompat mb_switch = (SwitchCompat) findViewById(R.id.max_bright_switch);
        SwitchCompat loop_switch = (SwitchCompat) findViewById(R.id.loop_switch);
        SwitchCompat mbv_switch = (SwitchCompat) findViewById(R.id.max_bright_vid_switch);

        // Only the false case replaces the label text. The true case keeps the layout's text,
        // while setCameraPosition sets the text explicitly both ways.
        if (camera_order)
            cam_switch.setChecked(true);
        else {
            cam_switch.setChecked(false);
            cam_text.setText(getResources().getString(R.string.cam_order_text2));
        }

        // Each switch is set from its stored value so that the toggle handlers below, which flip
        // based on isChecked(), start from the saved state.
        if (always_on)
            ao_switch.setChecked(true);
        else
            ao_switch.setChecked(false);

        if (rotation)
            ro_switch.setChecked(true);
        else
            ro_switch.setChecked(false);

        if (max_bright)
            mb_switch.setChecked(true);
        else
            mb_switch.setChecked(false);

        if (loop_vid)
            loop_switch.setChecked(true);
        else
            loop_switch.setChecked(false);

        if (max_bright_vid)
            mbv_switch.setChecked(true);
        else
            mbv_switch.setChecked(false);


        // In-app billing public key, split in three parts
        k_1 = "YOUR_LICENSE_KEY_PART_1";
        k_2 = "YOUR_LICENSE_KEY_PART_2";
        k_3 = "YOUR_LICENSE_KEY_PART_3";

        // Setup runs asynchronously. A failed setup is only logged and the helper stays non-null,
        // so showDonation will not rebuild it.
        mHelper = new IabHelper(this, k_1 + k_2 + k_3);
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           if (!result.isSuccess()) {
                                               Log.d(TAG, "Problem In-app Billing: " + result);
                                           }
                                       }
                                   });
    }

    /**
     * Maps the current theme to the dialog's checked item: light is 0, dark is 1 and AMOLED is 2.
     * For example, theme false with isAmoled true gives idx 2.
     */
    public void setPrefTheme(View v) {
        final TextView theme_tv = (TextView) findViewById(R.id.theme_tv);

        int idx = 0;
        if (!theme) {
            if (!isAmoled)
                idx = 1;
            else
                idx = 2;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.theme)
                .setSingleChoiceItems(R.array.themes, idx, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each choice restarts this same activity with CLEAR_TASK and NEW_TASK.
                        // That removes the current stack, so the new instance starts over under
                        // the new theme. The "theme_changed" extra tells it that Back must open
                        // MainActivity.
                        final Intent intent = new Intent(SettingsActivity.this, SettingsActivity.class);
                        SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Every case writes both keys, so the pair always holds one of three
                        // states: true/false is light, false/false is dark, false/true is AMOLED.
                        // apply() updates the in-memory preferences at once, so the restarted
                        // instance reads the new values. Tapping the current choice rewrites the
                        // same values and still restarts.
                        switch (which) {
                            case 0:
                                editor.putBoolean(PREF_THEME, true);
                                editor.putBoolean(PREF_THEME_AMOLED, false);
                                editor.apply();
                                theme_tv.setText(getResources().getString(R.string.light_theme));
                                dialog.dismiss();
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("theme_changed", true);
                                startActivity(intent);
                                overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                                break;
                            case 1:
                                editor.putBoolean(PREF_THEME, false);
                                editor.putBoolean(PREF_THEME_AMOLED, false);
                                editor.apply();
                                theme_tv.setText(getResources().getString(R.string.dark_theme));
                                dialog.dismiss();
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("theme_changed", true);
                                startActivity(intent);
                                overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                                break;
                            case 2:
                                editor.putBoolean(PREF_THEME, false);
                                editor.putBoolean(PREF_THEME_AMOLED, true);
                                editor.apply();
                                theme_tv.setText(getResources().getString(R.string.amoled_theme));
                                dialog.dismiss();
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("theme_changed", true);
                                startActivity(intent);
                                overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                                break;
                        }
                    }

                })
                .show();
    }

    /**
     * The annotation only affects lint. The row is hidden before Lollipop, and the body checks the
     * SDK level again before touching the window.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setNavColor(View v) {

        final TextView nav_color_text = (TextView) findViewById(R.id.nav_color);

        SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
        // The stored value is used directly as the checked index, so it must stay 0 or 1 to line
        // up with the navigation-bar color array.
        int pref_color = settings.getInt(PREF_NAV_COLOR, 0);

        new AlertDialog.Builder(this)
                .setTitle(R.string.navigation_bar)
                .setSingleChoiceItems(R.array.navigation_bar_colors, pref_color, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        switch (which) {
                            case 0:
                                nav_color_text.setText(getResources().getString(R.string.black));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Window window = getWindow();
                                    // Applies the color to this window right away. onCreate
                                    // applies the stored value again on the next launch.
                                    window.setNavigationBarColor(ContextCompat.getColor(SettingsActivity.this, android.R.color.black));
                                }
                                onResume();
                                dialog.dismiss();
                                // The preference is written after the dialog closes. The order
                                // does not affect the stored value.
                                editor.putInt(PREF_NAV_COLOR, 0);
                                editor.apply();
                                break;
                            case 1:
                                nav_color_text.setText(getResources().getString(R.string.accent_color));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Window window = getWindow();
                                    window.setNavigationBarColor(ContextCompat.getColor(SettingsActivity.this, R.color.colorPrimary));
                                }
                                onResume();
                                dialog.dismiss();
                                editor.putInt(PREF_NAV_COLOR, 1);
                                editor.apply();
                                break;
                        }
                    }

                })
                .show();
    }

    /**
     * The current state is taken from the switch, not from preferences. This relies on onCreate
     * having synced the two; each tap then flips the preference, the switch and the label
     * together.
     */
    public void setCameraPosition(View v) {

        TextView cam_text = (TextView) findViewById(R.id.camera_order_text);
        SwitchCompat cam_switch = (SwitchCompat) findViewById(R.id.camera_order_switch);

        if (cam_switch.isChecked()) {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_CAMERA_ORDER, false);
            editor.apply();
            cam_switch.setChecked(false);
            cam_text.setText(getResources().getString(R.string.cam_order_text2));
        } else {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_CAMERA_ORDER, true);
            editor.apply();
            cam_switch.setChecked(true);
            cam_text.setText(getResources().getString(R.string.cam_order_text1));
        }
    }

    /**
     * Unlike setPrefTheme, this updates the start_activity field as well as the preference. That
     * way, reopening the dialog without restarting preselects the newly chosen item.
     */
    public void setPrefActivity(View v) {

        final TextView activity_tv = (TextView) findViewById(R.id.activity_tv);

        int idx = 0;
        if (!start_activity)
            idx = 1;

        new AlertDialog.Builder(this)
                .setTitle(R.string.start_activity)
                .setSingleChoiceItems(R.array.home_pages, idx, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        switch (which) {
                            case 0:
                                start_activity = true;
                                editor.putBoolean(PREF_ACTIVITY, true);
                                editor.apply();
                                activity_tv.setText(getResources().getString(R.string.recents));
                                dialog.dismiss();
                                break;
                            case 1:
                                start_activity = false;
                                editor.putBoolean(PREF_ACTIVITY, false);
                                editor.apply();
                                activity_tv.setText(getResources().getString(R.string.photos));
                                dialog.dismiss();
                                break;
                        }
                    }

                })
                .show();

    }

    /**
     * Reads the stored value each time and maps 7, 14 and 30 to items 0, 1 and 2. For example, 14
     * gives pref_idx 1. Any other value falls back to item 0 because pref_idx starts at 0.
     */
    public void setPrefBinTime(View v) {

        final TextView bin_time_text = (TextView) findViewById(R.id.bin_time_tv);

        SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
        int bin_time = settings.getInt(PREF_BIN_TIME, 7);
        int pref_idx = 0;
        switch (bin_time) {
            case 7:
                pref_idx = 0;
                break;
            case 14:
                pref_idx = 1;
                break;
            case 30:
                pref_idx = 2;
                break;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.bin_time_title)
                .setSingleChoiceItems(R.array.bin_times, pref_idx, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // The item index is turned back into the stored number (0→7, 1→14, 2→30),
                        // the reverse of the mapping above.
                        switch (which) {
                            case 0:
                                bin_time_text.setText(getResources().getString(R.string.bin_time1));
                                dialog.dismiss();
                                editor.putInt(PREF_BIN_TIME, 7);
                                editor.apply();
                                break;
                            case 1:
                                bin_time_text.setText(getResources().getString(R.string.bin_time2));
                                dialog.dismiss();
                                editor.putInt(PREF_BIN_TIME, 14);
                                editor.apply();
                                break;
                            case 2:
                                bin_time_text.setText(getResources().getString(R.string.bin_time3));
                                dialog.dismiss();
                                editor.putInt(PREF_BIN_TIME, 30);
                                editor.apply();
                                break;
                        }
                    }

                })
                .show();
    }

    /**
     * Opens the screen for excluded directories; nothing comes back to this activity.
     */
    public void setExcludedDirectories(View V) {
        Intent intent = new Intent(this, ExclDirActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the screen for protected directories; nothing comes back to this activity.
     */
    public void setProtectededDirectories(View v) {
        Intent intent = new Intent(this, ProtectedDirsActivity.class);
        startActivity(intent);
    }

    /**
     * Flips PREF_ALWAYS_ON, using the switch's current checked state as the old value, and sets
     * the switch to match.
     */
    public void alwaysOn(View v) {
        SwitchCompat ao_switch = (SwitchCompat) findViewById(R.id.always_on_switch);
        if (ao_switch.isChecked()) {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_ALWAYS_ON, false);
            editor.apply();
            ao_switch.setChecked(false);

        } else {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_ALWAYS_ON, true);
            editor.apply();
            ao_switch.setChecked(true);
        }
    }

    /**
     * Same toggle pattern for PREF_ROTATION.
     */
    public void rotation(View v) {
        SwitchCompat ro_switch = (SwitchCompat) findViewById(R.id.rotation_switch);
        if (ro_switch.isChecked()) {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_ROTATION, false);
            editor.apply();
            ro_switch.setChecked(false);

        } else {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_ROTATION, true);
            editor.apply();
            ro_switch.setChecked(true);
        }
    }

    /**
     * Same toggle pattern for PREF_MAX_BRIGHT, the photo brightness option.
     */
    public void maxBright(View v) {
        SwitchCompat mb_switch = (SwitchCompat) findViewById(R.id.max_bright_switch);
        if (mb_switch.isChecked()) {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_MAX_BRIGHT, false);
            editor.apply();
            mb_switch.setChecked(false);

        } else {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_MAX_BRIGHT, true);
            editor.apply();
            mb_switch.setChecked(true);
        }
    }

    /**
     * Same toggle pattern for PREF_LOOP.
     */
    public void setLoop(View v) {
        SwitchCompat loop_switch = (SwitchCompat) findViewById(R.id.loop_switch);
        if (loop_switch.isChecked()) {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_LOOP, false);
            editor.apply();
            loop_switch.setChecked(false);

        } else {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_LOOP, true);
            editor.apply();
            loop_switch.setChecked(true);
        }
    }

    /**
     * Same toggle pattern for PREF_VID_MAX_BRIGHT, the video brightness option.
     */
    public void maxBrightVid(View v) {
        SwitchCompat mbv_switch = (SwitchCompat) findViewById(R.id.max_bright_vid_switch);
        if (mbv_switch.isChecked()) {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_VID_MAX_BRIGHT, false);
            editor.apply();
            mbv_switch.setChecked(false);

        } else {
            SharedPreferences settings = getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREF_VID_MAX_BRIGHT, true);
            editor.apply();
            mbv_switch.setChecked(true);
        }
    }

    /**
     * Opens the accounts screen.
     */
    public void showAccounts(View v) {
        Intent intent = new Intent(this, AccountsActivity.class);
        startActivity(intent);
    }

    /**
     * Confirmation step before the donation list. Yes calls showDonation with null, which works
     * because that method never reads its View argument. No just closes the dialog.
     */
    public void removeAds(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.remove_ad_title))
                .setMessage(getResources().getString(R.string.remove_ad_text))
                .setIcon(null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showDonation(null);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * The helper is null after a handled purchase result or after onDestroy. In that case a new
     * one is built with the same key and set up again before the list is shown.
     */
    public void showDonation(View v) {
        if (mHelper == null) {
            mHelper = new IabHelper(this, k_1 + k_2 + k_3);
            mHelper.startSetup(new
                                       IabHelper.OnIabSetupFinishedListener() {
                                           public void onIabSetupFinished(IabResult result) {
                                               if (!result.isSuccess()) {
                                                   Log.d(TAG, "Problem In-app Billing: " + result);
                                               }
                                           }
                                       });
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.donation_title)
                .setSingleChoiceItems(R.array.donations, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case 0:
                                // item_sku is set before the launch so the later inventory
                                // listener consumes this same item. Each tier passes its own
                                // request code (11 to 14) and its own string to
                                // launchPurchaseFlow, and the purchase result is delivered to
                                // mPurchaseFinishedListener.
                                item_sku = "don_1";
                                mHelper.launchPurchaseFlow(SettingsActivity.this, item_sku, 11,
                                        mPurchaseFinishedListener, "tiny_donation");
                                dialog.dismiss();
                                break;

                            case 1:
                                item_sku = "don_2";
                                mHelper.launchPurchaseFlow(SettingsActivity.this, item_sku, 12,
                                        mPurchaseFinishedListener, "small_donation");
                                dialog.dismiss();
                                break;

                            case 2:
                                item_sku = "dun_3";
                                mHelper.launchPurchaseFlow(SettingsActivity.this, item_sku, 13,
                                        mPurchaseFinishedListener, "normal_donation");
                                dialog.dismiss();
                                break;

                            case 3:
                                item_sku = "don_big";
                                mHelper.launchPurchaseFlow(SettingsActivity.this, item_sku, 14,
                                        mPurchaseFinishedListener, "big_donation");
                                dialog.dismiss();
                                break;

                        }
                    }

                })
                .show();
    }

    /**
     * Purchase screens return here. The helper gets the result first, and only results it does not
     * claim go to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Once the helper has handled a result, it is released and nulled so the next donation
            // builds a new one.
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            if (mHelper != null) mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * The toolbar's up arrow follows the same path as the system Back key, then the superclass
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After a theme restart the task was cleared, so plain Back would leave the app. Instead,
     * MainActivity is started in a fresh task. Without a theme change, the default behavior
     * finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (theme_changed) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Releases the billing helper when the activity goes away. dispose can throw
     * IllegalArgumentException; it is caught and printed so destruction still completes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (mHelper != null) mHelper.dispose();
            mHelper = null;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only called when theme is false. The container lookup is null-checked, and isAmoled picks
     * pure black over the default dark background.
     */
    private void setDarkTheme() {
        LinearLayout container = (LinearLayout) findViewById(R.id.main_container);

        if (container != null) {
            if (!isAmoled)
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));

        }

        // These lookups are not null-checked, so every listed id must exist in activity_settings.
        // Titles are set to white and their value lines to the hint color, so both stay readable
        // on the dark background.
        TextView ads = (TextView) findViewById(R.id.remove_ads);
        TextView theme = (TextView) findViewById(R.id.theme_title);
        TextView nav_color = (TextView) findViewById(R.id.nav_color_title);
        TextView camera = (TextView) findViewById(R.id.camera_order_title);
        TextView home = (TextView) findViewById(R.id.activity_title);
        TextView excl_dir = (TextView) findViewById(R.id.excl_title);
        TextView bin = (TextView) findViewById(R.id.bin_time_title);
        TextView always_on = (TextView) findViewById(R.id.always_on_title);
        TextView rotation = (TextView) findViewById(R.id.rotation_title);
        TextView p_max_bright = (TextView) findViewById(R.id.p_max_bright_title);
        TextView loop = (TextView) findViewById(R.id.loop_title);
        TextView v_max_bright = (TextView) findViewById(R.id.v_max_bright_title);
        TextView don = (TextView) findViewById(R.id.don_title);
        TextView theme_2 = (TextView) findViewById(R.id.theme_tv);
        TextView nav_color_2 = (TextView) findViewById(R.id.nav_color);
        TextView camera_2 = (TextView) findViewById(R.id.camera_order_text);
        TextView home_2 = (TextView) findViewById(R.id.activity_tv);
        TextView excl_dir_2 = (TextView) findViewById(R.id.excl_text);
        TextView bin_2 = (TextView) findViewById(R.id.bin_time_tv);
        TextView always_on_2 = (TextView) findViewById(R.id.always_on_text);
        TextView rotation_2 = (TextView) findViewById(R.id.rotation_text);
        TextView p_max_bright_2 = (TextView) findViewById(R.id.p_max_bright_text);
        TextView loop_2 = (TextView) findViewById(R.id.loop_text);
        TextView v_max_bright_2 = (TextView) findViewById(R.id.v_max_bright_text);
        TextView don_2 = (TextView) findViewById(R.id.don_text);

        ads.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        theme.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        nav_color.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        camera.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        home.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        excl_dir.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        bin.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        always_on.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        rotation.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        p_max_bright.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        loop.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        v_max_bright.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        don.setTextColor(ContextCompat.getColor(this, android.R.color.white));

        theme_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        nav_color_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        camera_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        home_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        excl_dir_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        bin_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        always_on_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        rotation_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        p_max_bright_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        loop_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        v_max_bright_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));
        don_2.setTextColor(ContextCompat.getColor(this, R.color.default_hint));

    }

}
