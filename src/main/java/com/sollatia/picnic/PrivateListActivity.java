/*
 * Builds the private-folders screen. onCreate reads the "preferences" store for theme, navigation
 * colour, grid size, sort order and the ad switch, applies the dark theme and drawer highlighting,
 * and loads or hides the banner ad. onResume puts a fresh FragmentPageAdapter on the ViewPager
 * each time while keeping the current tab. The options menu reuses this by writing a new
 * "main_order" or "folders_grid" value and calling onResume directly. pref_order is static, so one
 * value is shared by all instances in the process, while pref_grid belongs to each instance; the
 * change-PIN item opens ChangePinActivity.
 */
package com.sollatia.picnic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PrivateListActivity extends BaseActivity {

    /**
     * Read from "main_order" in onCreate and set by the order popup.
     */
    private static int pref_order;
    /**
     * Index 0 to 2 of the checked grid item, read from "folders_grid"; it is used directly as the
     * popup item index, so it must stay within the inflated grid menu.
     */
    private int pref_grid;
    SlidingTabLayout tabs;
    ViewPager viewpager;
    /**
     * Replaced by a new adapter on every onResume.
     */
    FragmentPageAdapter ft;
    /**
     * True for the light theme, which is also the default when the key is missing; false for dark.
     * Read before any view is inflated and used again by selectRow.
     */
    private boolean theme;

    /**
     * The steps run in a fixed order. The theme is set before setContentView, and drawer and
     * colour changes follow the layout. setDarkTheme runs before selectRow, so selectRow's icon
     * filters replace the dark_icon filter on the photos, videos, bin and settings rows, while
     * info and feedback keep it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the theme value from shared preferences
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        int nav_color = preferences.getInt("nav_color", 0);
        theme = preferences.getBoolean("theme", true);

        // setTheme only affects views inflated afterwards, so it has to come before
        // setContentView.
        if(!theme) {
            setTheme(R.style.DarkTheme);
        }

        setContentView(R.layout.activity_private_list);

        super.onCreateDrawer();

        //Get the drawer and change its status bar color, or the window's in versions above LOLLIPOP
        DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // The drawer's own status bar background is preferred. The window colour is only set when
        // no DrawerLayout is found and the API level is above LOLLIPOP, that is 22 or later.
        if (drawerLayout != null) {
            drawerLayout.setStatusBarBackground(R.color.colorPrimaryDark);
        } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
        }

        //Check if Nav bar color is user set, if so change it in versions above LOLLIPOP
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && nav_color == 1) {
            // Only a stored nav_color of exactly 1 recolours the navigation bar; 0, the default,
            // and any other value leave it alone.
            getWindow().setNavigationBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }

        //If settings is Dark Theme, then represent changes in container, toolbar and drawer since default theme is light
        if(!theme) {
            setDarkTheme();
        }

        //Method to select PRIVATE row as PRIVATE is the current activity
        selectRow();

        //Get viewpager and tablayout variables
        viewpager = (ViewPager) findViewById(R.id.pager);
        tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        //Get preference which determines the number of grids to be shown
        pref_grid = preferences.getInt("folders_grid", 0);
        // pref_order is read again in every onCreate, overwriting whatever static value an earlier
        // instance left.
        pref_order = preferences.getInt("main_order", 0);

        // When this flag is false, the default, the banner ad is requested; when true the ad view
        // is hidden and no request is made. Either branch does nothing if the layout has no
        // adView.
        boolean ad = preferences.getBoolean("photo_enhancememnt", false);

        //Load the ad unless the preference is set, in which case hide it
        if(!ad) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            if(mAdView != null) {
                mAdView.loadAd(adRequest);
            }
        } else {
            AdView ad_tv = (AdView) findViewById(R.id.adView);
            if(ad_tv != null) {
                ad_tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Swapping in a new adapter is how the pager is rebuilt. The current tab index is captured
     * before setAdapter and restored after, and the tabs are bound last so they follow the new
     * adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();

        int cur_page = viewpager.getCurrentItem();

        //Bind FragmentPagerAdapter to ViewPager and then adapter to TabLayout
        ft = new FragmentPageAdapter(getSupportFragmentManager(), this);
        viewpager.setAdapter(ft);
        viewpager.setCurrentItem(cur_page);
        tabs.setViewPager(viewpager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_prot_dirs, menu);
        return true;
    }

    /**
     * Each branch handles one item id; every path still ends in super.onOptionsItemSelected, whose
     * result is returned even for items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //If REORDER is clicked: Create popup and pre check the item depending on current sorting order value.
        //As soon as an item is selected, store the corresponding value in shared preferences and refresh viewpager.
        if (id == R.id.action_order) {
            View anchor = findViewById(R.id.popup_menu_view);
            PopupMenu popup = new PopupMenu(this, anchor);
            popup.getMenuInflater().inflate(R.menu.menu_dir_order, popup.getMenu());
            // The saved order doubles as the item index to pre-check, so the menu must hold at
            // least pref_order + 1 items; order_0 to order_5 map to 0 to 5.
            popup.getMenu().getItem(pref_order).setChecked(true);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int sub_id = item.getItemId();
                    item.setChecked(true);
                    SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // Each recognised item stores its index under "main_order" and calls onResume
                    // to rebuild the pager. apply updates the in-memory preferences at once and
                    // writes to disk in the background, so reads during the rebuild see the new
                    // value. An unknown id only checks the item and saves nothing.
                    if (sub_id == R.id.order_0) {
                        pref_order = 0;
                        editor.putInt("main_order", pref_order);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.order_1) {
                        pref_order = 1;
                        editor.putInt("main_order", pref_order);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.order_2) {
                        pref_order = 2;
                        editor.putInt("main_order", pref_order);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.order_3) {
                        pref_order = 3;
                        editor.putInt("main_order", pref_order);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.order_4) {
                        pref_order = 4;
                        editor.putInt("main_order", pref_order);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.order_5) {
                        pref_order = 5;
                        editor.putInt("main_order", pref_order);
                        editor.apply();
                        onResume();
                    }
                    return true;
                }
            });
            popup.show();
        }

        //If VISUAL is clicked: Create popup and pre check the item depending on current number of grids value.
        //As soon as an item is selected, store the corresponding value in shared preferences and refresh viewpager.
        if (id == R.id.action_visual) {
            View anchor = findViewById(R.id.popup_menu_view);
            PopupMenu popup = new PopupMenu(this, anchor);

            // Portrait and landscape inflate different grid menus, but the same pref_grid index
            // pre-checks an item in either.
            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                popup.getMenuInflater().inflate(R.menu.menu_grid_dir_port, popup.getMenu());
            } else {
                popup.getMenuInflater().inflate(R.menu.menu_grid_dir_land, popup.getMenu());
            }

            popup.getMenu().getItem(pref_grid).setChecked(true);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int sub_id = item.getItemId();
                    item.setChecked(true);
                    SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // grid_small, grid_medium and grid_large store 0, 1 and 2 under
                    // "folders_grid", then rebuild the pager through onResume; the stored value
                    // becomes the next pre-checked index.
                    if (sub_id == R.id.grid_small) {
                        pref_grid = 0;
                        editor.putInt("folders_grid", pref_grid);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.grid_medium) {
                        pref_grid = 1;
                        editor.putInt("folders_grid", pref_grid);
                        editor.apply();
                        onResume();
                    } else if (sub_id == R.id.grid_large) {
                        pref_grid = 2;
                        editor.putInt("folders_grid", pref_grid);
                        editor.apply();
                        onResume();
                    }
                    return true;
                }
            });
            popup.show();
        }

        //If CHANGE PIN is clicked: Intent to ChangePinActivity
        if(id == R.id.action_pin) {
            // Opens ChangePinActivity on top of this one; this activity is not finished.
            Intent intent = new Intent(this, ChangePinActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    //Method to highlight the PRIVATE row in the Navigation Drawer
    public void selectRow() {
        // Gives the six drawer rows the touch_bg background, default_secondary icons and
        // theme-coloured text. The private row is the exception: it gets selected_row, and
        // colorPrimary for both text and icon.
        RelativeLayout item_recents = (RelativeLayout)findViewById(R.id.nav_drawer_recent);
        RelativeLayout item_photos = (RelativeLayout)findViewById(R.id.nav_drawer_photos);
        RelativeLayout item_videos = (RelativeLayout)findViewById(R.id.nav_drawer_videos);
        RelativeLayout item_private = (RelativeLayout)findViewById(R.id.nav_drawer_private);
        RelativeLayout item_bin = (RelativeLayout)findViewById(R.id.nav_drawer_bin);
        RelativeLayout item_settings = (RelativeLayout)findViewById(R.id.nav_drawer_settings);

        item_recents.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_photos.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_videos.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_private.setBackground(ContextCompat.getDrawable(this, R.drawable.selected_row));
        item_bin.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));
        item_settings.setBackground(ContextCompat.getDrawable(this, R.drawable.touch_bg));

        TextView text_recents = (TextView)findViewById(R.id.nav_drawer_recent_text);
        TextView text_photos = (TextView)findViewById(R.id.nav_drawer_photos_text);
        TextView text_videos = (TextView)findViewById(R.id.nav_drawer_videos_text);
        TextView text_private = (TextView)findViewById(R.id.nav_drawer_private_text);
        TextView text_bin = (TextView)findViewById(R.id.nav_drawer_bin_text);
        TextView text_settings = (TextView)findViewById(R.id.nav_drawer_settings_text);

        // Only the text colour depends on the theme: black for light, white for dark. The private
        // row is colorPrimary in both.
        if(theme) {
            text_recents.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_photos.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_videos.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_private.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            text_bin.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            text_settings.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        } else {
            text_recents.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_photos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_videos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_private.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            text_bin.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            text_settings.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        }

        ImageView img_recents = (ImageView)findViewById(R.id.nav_drawer_recent_img);
        ImageView img_photos = (ImageView)findViewById(R.id.nav_drawer_photos_img);
        ImageView img_videos = (ImageView)findViewById(R.id.nav_drawer_videos_img);
        ImageView img_private = (ImageView)findViewById(R.id.nav_drawer_private_img);
        ImageView img_bin = (ImageView)findViewById(R.id.nav_drawer_bin_img);
        ImageView img_settings = (ImageView)findViewById(R.id.nav_drawer_settings_img);

        img_recents.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_photos.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_videos.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_private.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        img_bin.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
        img_settings.setColorFilter(ContextCompat.getColor(this, R.color.default_secondary));
    }

    //Method to apply the dark theme to the container, toolbar popup and drawer
    private void setDarkTheme() {
        // theme_amoled is read separately here. When it is true, the content and drawer containers
        // turn pure black instead of default_dark_background; each container is skipped if absent.
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        boolean isAmoled = preferences.getBoolean("theme_amoled", false);

        LinearLayout container = (LinearLayout)findViewById(R.id.theme_container);
        if(container != null) {
            if(!isAmoled) {
                container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            } else {
                container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            }
        }

        try {
            // The toolbar popup takes the theme resource recorded for this activity in the
            // manifest. toolbar is not declared in this class and comes from the superclass; a
            // lookup failure only prints the stack trace.
            toolbar.setPopupTheme(this.getPackageManager().getActivityInfo(this.getComponentName(), 0).theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ScrollView drawer_container = (ScrollView)findViewById(R.id.drawer_container);
        if(drawer_container != null) {
            if(!isAmoled) {
                drawer_container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            } else {
                drawer_container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
            }
        }

        // Recolours six drawer rows for dark mode, including info and feedback, which selectRow
        // never touches; the private row is left to selectRow.
        ImageView img_photos = (ImageView)findViewById(R.id.nav_drawer_photos_img);
        ImageView img_videos = (ImageView)findViewById(R.id.nav_drawer_videos_img);
        ImageView img_bin = (ImageView)findViewById(R.id.nav_drawer_bin_img);
        ImageView img_settings = (ImageView)findViewById(R.id.nav_drawer_settings_img);
        ImageView img_info = (ImageView)findViewById(R.id.nav_drawer_info_img);
        ImageView img_feedback = (ImageView)findViewById(R.id.nav_drawer_feedback_img);
        TextView text_photos = (TextView)findViewById(R.id.nav_drawer_photos_text);
        TextView text_videos = (TextView)findViewById(R.id.nav_drawer_videos_text);
        TextView text_bin = (TextView)findViewById(R.id.nav_drawer_bin_text);
        TextView text_settings = (TextView)findViewById(R.id.nav_drawer_settings_text);
        TextView text_info = (TextView)findViewById(R.id.nav_drawer_info_text);
        TextView text_feedback = (TextView)findViewById(R.id.nav_drawer_feedback_text);

        img_photos.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_videos.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_bin.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_settings.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_info.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));
        img_feedback.setColorFilter(ContextCompat.getColor(this, R.color.dark_icon));

        text_photos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_videos.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_bin.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_settings.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        text_info.setTextColor(ContextCompat.getColor(this,  android.R.color.white));
        text_feedback.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }
}
