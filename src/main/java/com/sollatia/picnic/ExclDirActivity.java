/*
 * Keeps the user's list of excluded folders in the "excl_dirs" string set of the "preferences"
 * store. onCreate reads the saved set into excl_dirs and shows it. setFolder first saves the
 * adapter's current rows back into excl_dirs, then opens a folder picker; onFolderSelection builds
 * mixed_excl_dirs from those entries plus the chosen folder and swaps in a new adapter. Rows are
 * deleted inside ExclDirAdapter, which calls itemClicked back to switch the empty-state text.
 * saveFolders persists whatever rows the adapter holds before each pick and in onDestroy.
 */
package com.sollatia.picnic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExclDirActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback, ExclDirAdapter.ClickListener{

    private ExclDirAdapter adapter;
    /**
     * The static getData and getNewData read these, so each must be set before its method runs:
     * excl_dirs holds the saved folders, and mixed_excl_dirs holds those plus the latest pick.
     */
    private static String[] excl_dirs;
    private static String[] mixed_excl_dirs;
    public Toolbar toolbar;
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Main Theme
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A value of 1 also colours the navigation bar.
        int nav_color = preferences.getInt("nav_color", 0);
        boolean theme = preferences.getBoolean("theme", true);
        // Set before setContentView so the dark style applies to the inflated layout.
        if (!theme) setTheme(R.style.DarkTheme);
        setContentView(R.layout.activity_dir_excl);

        // Status Bar Custom Color
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if (nav_color == 1) getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // Dark Theme
        if (!theme) setDarkTheme();

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // List
        Set<String> dir_set = preferences.getStringSet("excl_dirs", null);
        excl_dirs = new String[0];
        if (dir_set != null) {
            excl_dirs = dir_set.toArray(new String[dir_set.size()]);
        }

        // onFolderSelection replaces this with an exact-size array before it is read.
        mixed_excl_dirs = new String[excl_dirs.length+50];

        list = (RecyclerView)findViewById(R.id.list);
        adapter = new ExclDirAdapter(this, getData());
        adapter.setClickListener(this);
        LinearLayoutManager llm = new LinearLayoutManager(this);

        if (list != null) {
            list.setAdapter(adapter);
            list.setLayoutManager(llm);
        }

        TextView empty_db = (TextView) findViewById(R.id.no_folders);
        // Either the "no folders" text or the list is shown, never both.
        if (adapter.getItemCount()==0) {
            empty_db.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
        else {
            empty_db.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    public static List<ExclDirValues> getData() {
        List<ExclDirValues> data = new ArrayList<>();

        for (int i=0; i<excl_dirs.length; i++) {
            if (excl_dirs[i] != null) {
                ExclDirValues current = new ExclDirValues();
                // The row title is the last path component, so "/storage/emulated/0/DCIM" shows as
                // "DCIM".
                current.name = new File(excl_dirs[i]).getName();
                current.path = excl_dirs[i];

                data.add(current);
            }
        }
        return data;
    }

    public void setFolder(View v) {
        // Saving first copies rows deleted so far into excl_dirs, so the rebuild after the pick
        // does not bring them back.
        saveFolders();
        new FolderChooserDialog.Builder(this).initialPath("/storage/").chooseButton(android.R.string.yes).show();
    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        // Saved folders plus the newly chosen one
        mixed_excl_dirs = new String[excl_dirs.length+1];
        for (int i=0; i<excl_dirs.length+1; i++) {
            if (i != excl_dirs.length && excl_dirs[i] != null) {
                mixed_excl_dirs[i] = excl_dirs[i];
            }
            else {
                // A null saved entry stops the copy, so later entries and the new folder stay null
                // and getNewData drops them. Picking a folder already listed adds a second row,
                // which saveFolders' set later merges.
                if (i != excl_dirs.length) break;
                mixed_excl_dirs[i] = folder.getPath();
            }
        }

        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        // The new adapter replaces the old one, so later deletions and saves act on these rows.
        adapter = new ExclDirAdapter(this, getNewData());
        adapter.setClickListener(this);

        list.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        list.setLayoutManager(llm);

        TextView empty_db = (TextView) findViewById(R.id.no_folders);
        if (adapter.getItemCount()==0) {
            empty_db.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
        else {
            empty_db.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    public static List<ExclDirValues> getNewData() {
        List<ExclDirValues> data = new ArrayList<>();

        for (int i=0; i<mixed_excl_dirs.length; i++) {
            if (mixed_excl_dirs[i] != null) {
                ExclDirValues current = new ExclDirValues();
                current.name = new File(mixed_excl_dirs[i]).getName();
                current.path = mixed_excl_dirs[i];

                data.add(current);
            }
        }
        return data;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reads the adapter's rows, so it needs the adapter that onCreate always sets.
        saveFolders();
    }

    public void saveFolders() {
        // Rows are copied by path, so excl_dirs now matches the screen.
        excl_dirs = new String[adapter.getItemCount()];
        for (int i=0; i<excl_dirs.length; i++) {
            excl_dirs[i] = adapter.getItem(i);
        }
        SharedPreferences preferences = getSharedPreferences("preferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The set drops duplicate paths.
        Set<String> mySet = new HashSet<>(Arrays.asList(excl_dirs));
        // Storing null removes the key, and onCreate then starts with an empty list.
        if (excl_dirs.length == 0) mySet = null;
        editor.putStringSet("excl_dirs", mySet);
        editor.apply();
    }

    @Override
    public void itemClicked(View view) {
        TextView empty_db = (TextView) findViewById(R.id.no_folders);
        if (adapter.getItemCount()==0) {
            empty_db.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
        else {
            empty_db.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    // Apply Dark Theme changes programmatically
    private void setDarkTheme() {
        SharedPreferences preferences = getSharedPreferences("preferences",MODE_PRIVATE);
        boolean is_amoled = preferences.getBoolean("theme_amoled", false);

        LinearLayout theme_container = (LinearLayout)findViewById(R.id.theme_container);
        if (theme_container != null) {
            // The AMOLED option uses pure black; otherwise the default dark background is used.
            // Nothing changes when the layout has no theme_container.
            if (!is_amoled) theme_container.setBackgroundColor(ContextCompat.getColor(this, R.color.default_dark_background));
            else theme_container.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        }
    }
}
