/*
 * Lists the protected directories stored in the protected_dirs preference and writes the adapter's
 * remaining entries back when the activity is destroyed. onCreate loads the preference into the
 * static prot_dirs array, which the static getData turns into ExclDirAdapter rows, so getData must
 * run after that load. The options menu offers a PIN change only while at least one directory is
 * listed.
 */
package com.sollatia.picnic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProtectedDirsActivity extends AppCompatActivity implements
        ExclDirAdapter.ClickListener {

    /**
     * Static working copy of the protected paths; filled in onCreate, then replaced with the
     * adapter's items in saveFolders.
     */
    private static String[] prot_dirs;
    public Toolbar toolbar;
    private ExclDirAdapter adapter;
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        int nav_color = preferences.getInt("nav_color", 0);

        boolean theme = preferences.getBoolean("theme", true);
        // The theme must be set before setContentView for the layout to use it.
        if (!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_protected_dirs);

        // set the color of the status bar to the darker color
        if (Build.VERSION.SDK_INT >= 21) {
            // The status bar always gets the dark primary colour; the navigation bar is tinted
            // only when nav_color is 1.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if (nav_color == 1)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after setSupportActionBar because it sets the popup theme on the toolbar.
        if (!theme)
            setDarkTheme();

        Set<String> dir_set = preferences.getStringSet("protected_dirs", null);
        prot_dirs = new String[0];
        if (dir_set != null)
            prot_dirs = dir_set.toArray(new String[dir_set.size()]);

        list = (RecyclerView) findViewById(R.id.list);
        adapter = new ExclDirAdapter(this, getData());
        adapter.setClickListener(this);
        list.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        list.setLayoutManager(llm);

        TextView empty_db = (TextView) findViewById(R.id.no_folders);
        if (adapter.getItemCount() == 0) {
            empty_db.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            empty_db.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each stored path becomes a row named by its last segment, e.g.
     * /storage/emulated/0/DCIM/Camera shows as Camera with the full path kept; null entries are
     * skipped.
     */
    public static List<ExclDirValues> getData() {
        List<ExclDirValues> data = new ArrayList<>();

        for (int i = 0; i < prot_dirs.length; i++) {
            if (prot_dirs[i] != null) {
                ExclDirValues current = new ExclDirValues();
                current.name = new File(prot_dirs[i]).getName();
                current.path = prot_dirs[i];
                data.add(current);
            }
        }

        return data;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu while the list is empty, so the PIN action appears only while something is
        // protected.
        if (adapter.getItemCount() != 0)
            getMenuInflater().inflate(R.menu.menu_prot_dirs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_pin) {
            Intent intent = new Intent(this, ChangePinActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saving here persists whatever remains in the adapter, including removals made on this
        // screen.
        saveFolders();
    }

    /**
     * Copies the adapter's items in order into prot_dirs and stores them as a set; an empty list
     * stores null, which removes the key.
     */
    public void saveFolders() {
        prot_dirs = new String[adapter.getItemCount()];
        for (int i = 0; i < prot_dirs.length; i++)
            prot_dirs[i] = adapter.getItem(i);

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> mySet = new HashSet<>(Arrays.asList(prot_dirs));
        if (prot_dirs.length == 0)
            mySet = null;
        editor.putStringSet("protected_dirs", mySet);
        editor.apply();
    }

    @Override
    public void itemClicked(View view) {
        TextView empty_db = (TextView) findViewById(R.id.no_folders);
        if (adapter.getItemCount() == 0) {
            empty_db.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            empty_db.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * AMOLED mode uses pure black instead of the default dark background; the toolbar's popup
     * theme is taken from this activity's declared theme.
     */
    private void setDarkTheme() {
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        boolean isAmoled = preferences.getBoolean("theme_amoled", false);
        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
        if (container != null) {
            if (!isAmoled) container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }
        try {
            toolbar.setPopupTheme(getPackageManager().getActivityInfo(getComponentName(), 0).theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
