/*
 * Shows details of one image whose full path comes in the "path" intent extra: name and folder,
 * date, file size, pixel size with megapixels, camera model, shooting settings and place. It also
 * lets the user rename the file. onCreate applies the stored theme, splits the path into name and
 * new_path, and then reads EXIF tags through ExifInterface. Each optional section is hidden when
 * its tags are absent, and GPS coordinates are turned into an address with Geocoder. rename reads
 * path, name and new_path, and after a successful rename it writes path and name back.
 */
package com.sollatia.picnic;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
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
import java.util.List;
import java.util.Locale;

public class InfoPhotoActivity extends AppCompatActivity{
    public Toolbar toolbar;
    /**
     * Full path of the shown image, replaced by the renamed file's path after a successful rename.
     */
    private String path;
    /**
     * File name after the last slash; rename takes the extension it keeps from here.
     */
    private String name;
    /**
     * Folder part before the last slash, without a trailing slash; rename builds the new file's
     * path on it.
     */
    private String new_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared Preferences
        SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int nav_color = settings.getInt("nav_color", 0);
        boolean theme = settings.getBoolean("theme", true);

        // setTheme has to run before setContentView so that the dark style applies to the inflated
        // layout.
        if(!theme)
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_info_photo);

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
        path = intent.getStringExtra("path");

        // Name and path
        for(int i=path.length()-1; i>0; i--) {
            if(path.charAt(i) == '/') {
                name = path.substring(i+1, path.length());
                new_path = path.substring(0, i);

                // Set data on TextViews
                TextView name_text = (TextView) findViewById(R.id.name);
                TextView path_text = (TextView) findViewById(R.id.path);
                name_text.setText(name);
                path_text.setText(new_path);
                break;
            }
        }

        // Obtain Exif info
        try {
            // ExifInterface throws IOException when the file cannot be read. The catch at the end
            // then skips every section below, and those rows keep their layout text.
            ExifInterface exif = new ExifInterface(path);
            TextView date_text = (TextView)findViewById(R.id.date);

            // Set date and time
            String date_exif = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if(date_exif != null) {
                // EXIF stores the date as "yyyy:MM:dd HH:mm:ss". It is shown as day, full month
                // name and year, then hours and minutes in 24-hour form, all in the device locale.
                SimpleDateFormat input_format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat output_date = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                SimpleDateFormat output_time = new SimpleDateFormat("HH:mm", Locale.getDefault());

                Date date = null;
                Date time = null;
                try {
                    date = input_format.parse(date_exif);
                    // Both values hold the same instant; the two output formats pick out its date
                    // part and its time part.
                    time = input_format.parse(date_exif);
                    // A date that does not parse leaves the row as it is.
                    String final_date = output_date.format(date) + ", " + output_time.format(time);
                    date_text.setText(final_date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            else { // In case image has no date in Exif, set last modified date
                // Without an EXIF date, the file's modification day is shown, with no time.
                File image = new File(path);
                SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                String formatted = format.format(new Date(image.lastModified()));
                date_text.setText(formatted);
            }

            // Set file dimension
            TextView dim_text = (TextView)findViewById(R.id.dimension);
            // Uses the same 1024-based Kb, Mb and Gb formatting as the folder details, applied to
            // this file's length.
            dim_text.setText(calculateSize(path));

            // Set photo resolution
            int image_width, image_length;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is decoded, so no pixel memory is allocated; outWidth and outHeight
            // then carry the image size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            image_width = options.outWidth;
            image_length = options.outHeight;

            TextView resolution_text = (TextView)findViewById(R.id.resolution);
            // A 4000x3000 image shows "4000x3000 (12.0 MP)". String.format follows the device
            // locale, so a comma decimal mark is turned back into a dot.
            resolution_text.setText(image_width + "x" + image_length + " (" + String.format("%.1f", calculateMP(image_width, image_length)).replace(',' ,'.') + " MP" + ")");

            // Set photo Exif if present
            String camera = exif.getAttribute(ExifInterface.TAG_MAKE) + " " + exif.getAttribute(ExifInterface.TAG_MODEL);
            TextView model_text = (TextView)findViewById(R.id.model);
            if(!camera.equals("null null"))
                model_text.setText(camera);
            else {
                LinearLayout camera_box = (LinearLayout)findViewById(R.id.camera_box);
                camera_box.setVisibility(View.GONE);
            }

            // Set details photo
            String aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
            if(aperture != null) {
                String focal = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);

                // A rational focal length such as "50/1" is divided out and printed with two
                // decimals, while a value without '/' is kept as written. The formatted string
                // contains no '/', so the loop does not split it again.
                for(int i=0; i<focal.length(); i++) {
                    if (focal.charAt(i) == '/') {
                        double double_focal = Double.parseDouble(focal.substring(0, i)) / Double.parseDouble(focal.substring(i + 1));
                        focal = String.format("%.2f", double_focal);
                    }
                }

                // Shows the f-number with a comma as decimal mark. Exposure is shown as 1 over the
                // rounded reciprocal, so 0.008 becomes "1/125"; one second or more is shown as is.
                String exposure = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                String final_exif = "f/" + aperture.replace('.', ',') + "    " +
                        (Double.parseDouble(exposure) >= 1 ? exposure : "1/" + Math.round(1 / Double.parseDouble(exposure))) + "    " +
                        focal + " mm    " +
                        "ISO " + exif.getAttribute(ExifInterface.TAG_ISO);
                TextView exif_text = (TextView)findViewById(R.id.exif_text);
                exif_text.setText(final_exif);
            }
            else {
                LinearLayout exif_box = (LinearLayout)findViewById(R.id.exif_box);
                exif_box.setVisibility(View.GONE);
            }

            // Set place photo
            TextView place_text = (TextView)findViewById(R.id.place);
            String latitude_str = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String latitudeRef_str = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String longitude_str = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String longitudeRef_str = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            // All four GPS tags must be present; otherwise the place box is hidden.
            if(latitude_str != null && latitudeRef_str != null && longitude_str != null && longitudeRef_str != null) {
                double latitudeFinal;
                double longitudeFinal;

                // "N" and "E" keep the value positive. Any other reference, such as "S" or "W",
                // makes it negative.
                if (latitudeRef_str.equals("N"))
                    latitudeFinal = convertToDegree(latitude_str);
                else
                    latitudeFinal = 0 - convertToDegree(latitude_str);

                if (longitudeRef_str.equals("E"))
                    longitudeFinal = convertToDegree(longitude_str);
                else
                    longitudeFinal = 0 - convertToDegree(longitude_str);

                Geocoder gcd = new Geocoder(this, Locale.getDefault());
                // Asks for at most one address. Geocoder throws IOException when the network is
                // unavailable, and that lands in the outer catch.
                List<Address> addresses = gcd.getFromLocation(latitudeFinal, longitudeFinal, 1);

                // With no match, the signed decimal coordinates are shown instead.
                if(addresses.size() > 0) {
                    String address_line = addresses.get(0).getAddressLine(0);
                    if (address_line == null || address_line.equals("null"))
                        address_line = "";

                    // The postal code is appended after a space unless it is missing or already
                    // inside the address line. The locality below follows the same rule.
                    String cap = " " + addresses.get(0).getPostalCode();
                    if (cap.equals(" null") || address_line.contains(cap.substring(1)))
                        cap = "";

                    String city = " " + addresses.get(0).getLocality();
                    if (city.equals(" null") || address_line.contains(city.substring(1)))
                        city = "";

                    place_text.setText(address_line + cap + city);
                }
                else
                    place_text.setText(latitudeFinal + ", " + longitudeFinal);
            }
            else {
                LinearLayout place_box = (LinearLayout)findViewById(R.id.place_box);
                place_box.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            // A read or geocoder failure stops all filling at that point, and sections already set
            // keep their text.
            e.printStackTrace();
        }
    }

    // Go back
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow triggers back navigation, and the item still goes on to the base handler.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    // Operation to rename file
    public void rename(View view) {
        // Extracting extension
        String ext_name = "";
        // The extension runs from the last '.' to the end, dot included, so "a.jpg" gives ".jpg".
        // A name without a dot gives an empty extension.
        for(int i=name.length()-1; i>=0; i--) {
            if(name.charAt(i) == '.') {
                ext_name = name.substring(i);
                break;
            }
        }

        // Show custom dialog
        // The "final" is necessary to the button listener to read the file name
        final LinearLayout dialog_view = (LinearLayout)View.inflate(this, R.layout.rename_dialog, null);
        final EditText name_et = (EditText) dialog_view.findViewById(R.id.name_et);
        name_et.setText(name);
        // Puts the cursor at the end of the prefilled name.
        name_et.setSelection(name_et.getText().length());

        // The anonymous listener can capture only an effectively final local, and ext_name is
        // assigned more than once, so it gets this final copy.
        final String ext = ext_name;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog
                .setTitle(getResources().getString(R.string.action_rename))
                .setView(dialog_view)
                .setIcon(null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean success = true;
                        // Looked up when the button is pressed, so that either snackbar has a view
                        // to attach to.
                        LinearLayout container = (LinearLayout) findViewById(R.id.theme_container);
                        File from = new File(path);
                        File to;
                        // Typed text that already ends in the old extension is used as it is;
                        // otherwise the extension is appended, so "b" becomes "b.jpg". With an
                        // empty extension, every name ends with it and is taken unchanged.
                        if (name_et.getText().toString().endsWith(ext))
                            to = new File(new_path + "/" + name_et.getText().toString());
                        else
                            to = new File(new_path + "/" + name_et.getText().toString() + ext);
                        // Each check runs only while success is still true, so renameTo is
                        // attempted only when the parent folder and the file both exist.
                        if (!from.getParentFile().exists()) {
                            success = false;
                        }
                        if (success && !from.exists()) {
                            success = false;
                        }
                        if (success && !from.renameTo(to)) {
                            success = false;
                        }
                        // On success the displayed name changes, the gallery's row follows the file,
                        // and a next rename starts from the new file.
                        if (success) {
                            ContentValues values = new ContentValues();
                            // The row is matched by the exact old path string held in path.
                            values.put(MediaStore.Images.Media.DATA, to.getAbsolutePath());
                            getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                                    MediaStore.Images.Media.DATA + "=?", new String[]{path});
                            path = to.getPath();
                            name = to.getName();
                            TextView name_text = (TextView) findViewById(R.id.name);
                            if (name_et.getText().toString().endsWith(ext))
                                name_text.setText(name_et.getText().toString());
                            else
                                name_text.setText(name_et.getText().toString() + ext);

                            Snackbar.make(container, getResources().getString(R.string.rename_succ), Snackbar.LENGTH_SHORT).show();
                        }
                        else
                            Snackbar.make(container, getResources().getString(R.string.rename_fail), Snackbar.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    // Format file size
    private String calculateSize(String path) {
        File file = new File(path);

        String final_dim = "";

        double size_kb = file.length() / 1024.0;
        double size_mb = size_kb / 1024;
        double size_gb = size_mb / 1024;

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

    // Calculate megapixels
    private double calculateMP(int width, int length) {
        // Casting to double before multiplying keeps width times height from overflowing int on
        // large sizes; 4000 by 3000 gives 12.0.
        return (double)width * length / 1000000;
    }

    // Convert GPS (latitude, longitude) format in degrees
    private Float convertToDegree(String stringDMS){
        Float result = null;
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D0 = new Double(stringD[0]);
        Double D1 = new Double(stringD[1]);
        Double FloatD = D0/D1;

        String[] stringM = DMS[1].split("/", 2);
        Double M0 = new Double(stringM[0]);
        Double M1 = new Double(stringM[1]);
        Double FloatM = M0/M1;

        String[] stringS = DMS[2].split("/", 2);
        Double S0 = new Double(stringS[0]);
        Double S1 = new Double(stringS[1]);
        Double FloatS = S0/S1;

        result = new Float(FloatD + (FloatM/60) + (FloatS/3600));

        return result;
    };

    private void setDarkTheme() {
        Context ctx = InfoPhotoActivity.this;

        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // AMOLED mode uses pure black for the background; otherwise default_dark_background is
        // used.
        boolean is_amoled = prefs.getBoolean("theme_amoled", false);

        // Set background
        LinearLayout container = (LinearLayout)findViewById(R.id.theme_container);
        if(container != null) {
            if(!is_amoled)
                container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.default_dark_background));
            else
                container.setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }

        // Set TextViews
        TextView path = (TextView)findViewById(R.id.path);
        TextView date = (TextView)findViewById(R.id.date);
        TextView dimension = (TextView)findViewById(R.id.dimension);
        TextView resolution = (TextView)findViewById(R.id.resolution);
        TextView model = (TextView)findViewById(R.id.model);
        TextView exif_text = (TextView)findViewById(R.id.exif_text);
        TextView place = (TextView)findViewById(R.id.place);

        // The seven detail texts are turned white so they show on the dark background.
        path.setTextColor(ContextCompat.getColor(ctx, android.R.color.white));
        date.setTextColor(ContextCompat.getColor(ctx, android.R.color.white));
        dimension.setTextColor(ContextCompat.getColor(ctx, android.R.color.white));
        resolution.setTextColor(ContextCompat.getColor(ctx, android.R.color.white));
        model.setTextColor(ContextCompat.getColor(ctx, android.R.color.white));
        exif_text.setTextColor(ContextCompat.getColor(ctx, android.R.color.white));
        place.setTextColor(ContextCompat.getColor(ctx, android.R.color.white));
    }
}
