/*
 * Shows details of a single video whose path arrives in the "path" intent extra: file name,
 * containing folder, a date, file size and frame resolution, and lets the user rename the file.
 * onCreate splits the path into the name and new_path fields. It then reads the date, size and
 * resolution inside one try block, so an IOException from ExifInterface skips all three. rename
 * reads name, new_path and path, and on success writes path and name back and updates the
 * MediaStore row, so a later rename starts from the new file. calculateSize and calculateMP only
 * compute the size and megapixel labels.
 */
package com.sollatia.picnic;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity viewing the details about the video.
 */
public class InfoVideoActivity extends AppCompatActivity {
    public Toolbar toolbar;
    /**
     * Absolute path of the shown video; it starts as the intent extra and is replaced by the new
     * path after each successful rename.
     */
    private String path;
    /**
     * name is the part after the last slash and new_path the folder before it; both stay null if
     * the scan in onCreate finds no slash after the first character.
     */
    private String name, new_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //======SETTING THEME======
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int nav_color = prefs.getInt("nav_color", 0);
        boolean theme = prefs.getBoolean("theme", true);
        if (!theme) {
            // Must precede setContentView so the layout inflates with the dark style.
            setTheme(R.style.DarkTheme);
        }
        //=========================

        //Setting main view
        setContentView(R.layout.activity_info_video);

        //Checking system version and applying color scheme
        if (Build.VERSION.SDK_INT >= 21) {
            // Status and navigation bar colours can only be set from API 21.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            if (nav_color == 1) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }
        }

        //Changing dark theme if existing
        if (!theme) {
            // Called after setContentView because it recolours views of the inflated layout.
            setDarkTheme();
        }

        //Creating toolbar and button
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Getting path from the intent
        final Intent intent = getIntent();
        path = intent.getStringExtra("path");

        //Getting name and new_path
        for (int i = path.length() - 1; i > 0; i--) {
            if (path.charAt(i) == '/') {
                name = path.substring(i + 1, path.length());
                new_path = path.substring(0, i);

                //Initializing and setting views
                TextView name_text = (TextView) findViewById(R.id.name);
                TextView path_text = (TextView) findViewById(R.id.path);
                name_text.setText(name);
                path_text.setText(new_path);
                break;
            }
        }

        // Everything in this block depends on the ExifInterface constructor succeeding; if it
        // throws, the date, size and resolution rows keep their layout defaults.
        try {
            //Getting EXIF info
            ExifInterface exif = new ExifInterface(path);

            //Getting the TextView
            TextView date_text = (TextView) findViewById(R.id.date);
            // EXIF dates use the "yyyy:MM:dd HH:mm:ss" pattern, with colons in the date part,
            // which inputFormat matches.
            String date_exif = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (date_exif != null) {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat date_format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                SimpleDateFormat time_format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                Date d = null, d2 = null;
                try {
                    // The same string is parsed into both d and d2. date_format renders the day,
                    // full month name and year, and time_format the 24-hour time, joined as "day
                    // month year, HH:mm".
                    d = inputFormat.parse(date_exif);
                    d2 = inputFormat.parse(date_exif);
                    // A date that does not parse leaves the row as it is.
                    date_text.setText(date_format.format(d) + ", " + time_format.format(d2));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                //If EXIF info are not displayed (always for videos, as like most of the gallery apps)
                File image = new File(path);
                // This fallback shows only day, month and year from the file's last-modified time,
                // with no time of day.
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                String dateString = formatter.format(new Date(image.lastModified()));
                date_text.setText(dateString);
            }

            //Getting the TextView
            TextView size_text = (TextView) findViewById(R.id.dimension);
            // Size of this one file, labelled in Kb, Mb or Gb by calculateSize.
            String text = calculateSize(path);
            size_text.setText(text);

            //Getting dimension
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            // With no time argument getFrameAtTime returns a representative frame chosen by the
            // framework; the pixel size of that frame is taken as the video resolution.
            Bitmap bmp = retriever.getFrameAtTime();
            // Frees the retriever's native resources once the frame is in hand.
            retriever.release();
            if (bmp != null) {
                int height = bmp.getHeight();
                int width = bmp.getWidth();
                //Getting the TextView
                TextView resol_text = (TextView) findViewById(R.id.resolution);
                String complete_res;
                //Getting the size in MP
                double resolution = calculateMP(width, height);
                //Writing the result of resolution calculation
                complete_res = width + "x" + height + " (" + String.format("%.1f", resolution).replace(',', '.') + " MP)";
                resol_text.setText(complete_res);
            } else {
                //If no frame could be retrieved, the resolution section will be hidden
                LinearLayout resol_box = (LinearLayout) findViewById(R.id.res_box);
                // GONE removes the row from the layout, so no empty resolution line is left.
                resol_box.setVisibility(View.GONE);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow in the toolbar behaves like the back button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a dialog prefilled with the current name; the file is renamed only when the positive
     * button is pressed.
     */
    public void rename(View view) {
        //Getting extension
        String ext_name = "";
        // The extension is everything from the last '.' of name, for example ".mp4" for
        // "clip.mp4", or empty when there is no dot.
        for (int i = name.length() - 1; i >= 0; i--) {
            if (name.charAt(i) == '.') {
                ext_name = name.substring(i);
                break;
            }
        }
        LinearLayout dialog_view = (LinearLayout) View.inflate(this, R.layout.rename_dialog, null);
        final EditText name_et = (EditText) dialog_view.findViewById(R.id.name_et);
        name_et.setText(name);
        // Puts the cursor after the last character so editing starts at the end.
        name_et.setSelection(name_et.getText().length());
        // The anonymous listener below needs a final copy to capture.
        final String finalExt_name = ext_name;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.action_rename))
                .setView(dialog_view)
                .setIcon(null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean didItWork = true;
                        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
                        File currentFile = new File(path);
                        //if the extension is the real extension
                        File newFile;
                        // A typed name that already ends with the extension is used as is;
                        // otherwise the extension is appended, so typing "holiday" for "clip.mp4"
                        // gives "holiday.mp4". With an empty extension endsWith always succeeds
                        // and the name is used as typed.
                        if (name_et.getText().toString().endsWith(finalExt_name)) {
                            // The target is always in new_path, the same folder, so a rename never
                            // moves the video.
                            newFile = new File(new_path + "/" + name_et.getText().toString());
                        } else {
                            newFile = new File(new_path + "/" + name_et.getText().toString() + finalExt_name);
                        }
                        //can't rename paths which have deleted
                        if (currentFile.getParentFile().exists() && currentFile.exists()) {
                            // renameTo signals failure through a false return value rather than an
                            // exception.
                            boolean result = currentFile.renameTo(newFile);
                            if (!result) {
                                didItWork = false;
                            }
                        } else {
                            didItWork = false;
                        }
                        if (didItWork) {
                            // The gallery's row and the fields follow the file, so a further
                            // rename starts from it.
                            ContentValues values = new ContentValues();
                            // The row is found by its DATA column matching the old path, and only
                            // DATA is rewritten; if no row matches, the store is left unchanged.
                            values.put(MediaStore.Video.Media.DATA, newFile.getAbsolutePath());
                            getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                                    MediaStore.Video.Media.DATA + "=?", new String[]{path});
                            // This must come after the update above, which still needs the old
                            // path as its selection argument.
                            path = newFile.getPath();
                            name = newFile.getName();
                            TextView name_text = (TextView) findViewById(R.id.name);
                            // The shown name repeats the extension rule used for newFile, so it
                            // matches the name on disk; new_path and the path view stay as they
                            // are because the folder does not change.
                            if (!name_et.getText().toString().endsWith(finalExt_name)) {
                                name_text.setText(name_et.getText().toString() + finalExt_name);
                            } else {
                                name_text.setText(name_et.getText().toString());
                            }
                            Snackbar.make(container, getResources().getString(R.string.rename_succ),
                                    Snackbar.LENGTH_SHORT).show();
                        } else {
                            //If it fails to rename
                            Snackbar.make(container, getResources().getString(R.string.rename_fail),
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Empty on purpose: the dialog closes on its own and nothing changes.
                    public void onClick(DialogInterface dialog, int which) {
                        //Cancel action
                    }
                })
                .show();
    }

    //Method to calculate the dimension of a file
    private String calculateSize(String path) {
        // Uses the same unit logic as the folder screen, but for a single file. File.length
        // returns 0 for a missing file, giving "0.0 Kb". For example, 3,145,728 bytes is 3072 Kb,
        // which is 3.0 Mb, so the label is "3.0 Mb".
        File file = new File(path);
        double length_kb = file.length() / 1024.0;
        double length_mb = length_kb / 1024;
        double length_gb = length_mb / 1024;
        String dim = "";
        if (length_mb < 1) {
            dim = Math.round(100 * length_kb) / 100f + " Kb";
        } else if (length_gb < 1) {
            dim = Math.round(100 * length_mb) / 100f + " Mb";
        } else if (length_gb >= 1) {
            dim = Math.round(100 * length_gb) / 100f + " Gb";
        }
        return dim;
    }

    //Method to calculate the resolution of a file (in MP)
    private double calculateMP(int width, int height) {
        // The cast makes the multiplication run in double, so large frames cannot overflow int;
        // 3840x2160 gives 8.2944.
        return (double) width * height / 1000000;
    }

    //Changing the color of the views after setting dark theme
    private void setDarkTheme() {
        // "theme_amoled" set to true picks pure black; otherwise the default dark background
        // colour is used.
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

        // These views are used without a null check, so the layout must contain them; they are
        // switched to white text for the dark background.
        TextView path = (TextView) findViewById(R.id.path);
        TextView date = (TextView) findViewById(R.id.date);
        TextView dimension = (TextView) findViewById(R.id.dimension);
        TextView resolution = (TextView) findViewById(R.id.resolution);

        path.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        date.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        dimension.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        resolution.setTextColor(ContextCompat.getColor(this, android.R.color.white));
    }
}
