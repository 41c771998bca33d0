/*
 * Shows a set of image files full screen, one per page, and offers actions on the page being
 * viewed. onCreate takes the paths either from intent extras or from a single viewed URI, then
 * builds a pager whose fragments report back through attachZoom. The static files_list, pos and
 * pages are shared with the inner adapter and must be set before an adapter is built. Each page
 * change or zoom attach sets img_uri and connects the Play services client; onConnected then
 * checks that image for panorama data, shows the sphere button or opens the viewer, and
 * disconnects. Tapping the photo alternates between posting a show runnable and a hide runnable,
 * which animate the toolbar and bottom bar and switch the system UI flags.
 */
package com.sollatia.picnic;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.panorama.Panorama;
import com.google.android.gms.panorama.PanoramaApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements the connection callbacks for the Panorama client and PhotoFragment.OnZoomListener, so
 * each fragment can call attachZoom once its view exists and the panorama lookups report back
 * here.
 */
public class PhotoActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PhotoFragment.OnZoomListener {

    public Toolbar toolbar;
    /**
     * Static so the inner adapter reads the same values; pos is the current page index, kept in
     * step by the page listener and by delete, while pages is the page count an adapter captures
     * when it is built.
     */
    private static int pages, pos;
    private ViewPagerFixed mViewPager;
    /**
     * Image paths in pager order, so position i shows files_list[i]; the whole array is replaced
     * on delete and on a VIEW intent.
     */
    private static String[] files_list;
    /**
     * visible tracks whether the bars are shown; theme is true for the light default;
     * isPhotosphere marks a sphere-button press so the next lookup opens the viewer; isFromBin
     * hides the bottom controls and the menu.
     */
    private boolean visible, theme, isPhotosphere, isFromBin;
    /**
     * Connected for one lookup at a time and disconnected in the result callback; img_uri is the
     * file that the next onConnected checks.
     */
    private GoogleApiClient gacClient;
    private Uri img_uri;
    private LinearLayout bottom_ctrl;

    /**
     * Runs the show and hide runnables; each call first removes the opposite pending runnable, so
     * with two quick taps only the last state is applied.
     */
    private final Handler mHideHandler = new Handler();

    /**
     * Keeps pos equal to the selected page and starts a panorama lookup for it.
     */
    public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int position) {
            pos = position;

            ImageButton sphere_btn = (ImageButton)findViewById(R.id.sphere_btn);
            // The sphere button belongs to the image that was checked last, so it is hidden on
            // every page change until the lookup for the new image, started here, shows it again.
            if(sphere_btn != null && sphere_btn.getVisibility() != View.GONE)
                sphere_btn.setVisibility(View.GONE);
            // img_uri has to be set before connect(), because onConnected reads it when the
            // connection completes.
            img_uri = Uri.fromFile(new File(files_list[position]));
            gacClient.connect();
        }
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {}
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Clears the FULLSCREEN and HIDE_NAVIGATION flags so the system bars come back, while the
     * layout flags keep content drawn beneath them; the toolbar then slides in from the top and,
     * unless isFromBin, the bottom bar slides up.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            Animation slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slidetobottom);
            Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottombarup);
            Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.startAnimation(slide_down);
            if(!isFromBin) {
                bottom_ctrl.setVisibility(View.VISIBLE);
                bottom_ctrl.startAnimation(slide_up);
            }
        }
    };

    /**
     * Animates both bars out and then sets full-screen flags that hide the status and navigation
     * bars; IMMERSIVE keeps touches going to the app while the navigation bar is hidden, so a tap
     * still reaches the photo and can call toggle again.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {

            Animation slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottombardown);
            Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toolbarup);
            Toolbar toolbar =(Toolbar) findViewById(R.id.app_bar);
            toolbar.setVisibility(View.GONE);
            toolbar.startAnimation(slide_up);
            if(!isFromBin) {
                bottom_ctrl.setVisibility(View.GONE);
                bottom_ctrl.startAnimation(slide_down);
            }

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same "preferences" file is read again in onPrepareOptionsMenu and written by the
        // scroll-lock menu item.
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        theme = preferences.getBoolean("theme", true);
        // setTheme must come before setContentView so the inflated views pick up the dark style.
        if(!theme)
            setTheme(R.style.DarkTheme);

        // Layout flags let content extend under the status and navigation bars; the margins set
        // below keep the toolbar and bottom bar clear of them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        setContentView(R.layout.activity_photo);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        if(toolbar != null)
            toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after the toolbar is found, because setDarkTheme writes to it.
        if(!theme)
            setDarkTheme();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.verySemiTransparent));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.verySemiTransparent));
        }

        Intent intent = getIntent();
        // The pager shows pages pages and each position indexes files_list, so the caller passes a
        // count that matches the array; pos is the page to open first.
        files_list = intent.getStringArrayExtra("files_list");
        pos = intent.getIntExtra("pos", 0);
        pages = intent.getIntExtra("pages", 0);
        isFromBin = intent.getBooleanExtra("isFromBin", false);
        String action = intent.getAction();

        // A VIEW intent replaces whatever the extras gave with a single image taken from the data
        // URI.
        if(action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri fileUri = intent.getData();
            handleIntentView(fileUri.toString());
        }

        bottom_ctrl = (LinearLayout) findViewById(R.id.bottom_ctrl);
        if(isFromBin)
            bottom_ctrl.setVisibility(View.GONE);

        boolean always_on = preferences.getBoolean("always_on", true);
        boolean rotation = preferences.getBoolean("rotation", true);
        boolean max_bright = preferences.getBoolean("max_bright", false);
        boolean lock_scroll = preferences.getBoolean("lock_scroll", true);

        // Gestione delle navigation bar/toolbar
        // a seconda del dispositivo e dell'orientazione
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Worked cases: on a landscape phone with a navigation bar, the bar sits on the right,
            // so the toolbar gets a 24sp top and 48sp right margin and the bottom bar a 48sp right
            // margin; a landscape tablet keeps the bar at the bottom, so the bottom bar gets a
            // 48sp bottom margin instead; with no navigation bar only the 24sp top margin for the
            // status bar is kept.
            if(hasNavBar()) {
                if (!checkIsTablet()) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                    // applyDimension turns sp into pixels with the display's scaled density; at a
                    // scaled density of 3, 24sp is 72px and 48sp is 144px, and the int cast drops
                    // any fraction.
                    params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                                    getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_SP, 48,
                                    getResources().getDisplayMetrics()), 0);
                    toolbar.setLayoutParams(params);

                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottom_ctrl.getLayoutParams();
                    params2.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48,
                                    getResources().getDisplayMetrics()), 0);
                    bottom_ctrl.setLayoutParams(params2);
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
                    params.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                                    getResources().getDisplayMetrics()), 0, 0);
                    toolbar.setLayoutParams(params);

                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottom_ctrl.getLayoutParams();
                    params2.setMargins(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48,
                                    getResources().getDisplayMetrics()));
                    bottom_ctrl.setLayoutParams(params2);
                }
            }
            else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
                params.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                                getResources().getDisplayMetrics()), 0, 0);
                toolbar.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottom_ctrl.getLayoutParams();
                params2.setMargins(0, 0, 0, 0);
                bottom_ctrl.setLayoutParams(params2);
            }
        }
        else {
            // In portrait the navigation bar is at the bottom, so only the bottom bar's bottom
            // margin depends on it.
            if (hasNavBar()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
                params.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                                getResources().getDisplayMetrics()), 0, 0);
                toolbar.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottom_ctrl.getLayoutParams();
                params2.setMargins(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48,
                                getResources().getDisplayMetrics()));
                bottom_ctrl.setLayoutParams(params2);
            }
            else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
                params.setMargins(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                                getResources().getDisplayMetrics()), 0, 0);
                toolbar.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottom_ctrl.getLayoutParams();
                params2.setMargins(0, 0, 0, 0);
                bottom_ctrl.setLayoutParams(params2);
            }
        }

        // A screenBrightness of 1F is full brightness, and it applies only while this window is
        // shown.
        if(max_bright) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = 1F;
            getWindow().setAttributes(layout);
        }

        // Starting image for the first lookup, which attachZoom triggers once the first fragment
        // attaches.
        img_uri = Uri.fromFile(new File(files_list[pos]));

        // The activity itself serves as both connection and failure listener, and only the
        // Panorama API is added.
        gacClient = new GoogleApiClient.Builder(this, this, this)
                .addApi(Panorama.API)
                .build();

        // Bars start visible, matching the layout, so the first tap hides them.
        isPhotosphere = false;
        visible = true;

        if(rotation) {
            // Lets the sensor choose the screen orientation; without this the manifest setting
            // applies.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        mViewPager = (ViewPagerFixed) findViewById(R.id.view_pager);

        // Keeps the display awake while the pager is showing.
        if(mViewPager != null && always_on) {
            mViewPager.setKeepScreenOn(true);
        }

        // The adapter reads pages when it is constructed, so pages must already be final here.
        mViewPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        mViewPager.setCurrentItem(pos);
        // Keeps two pages on each side of the current one alive, so neighbours are ready when
        // swiped to.
        mViewPager.setOffscreenPageLimit(2);
        // Gets the saved lock_scroll value, the same value the scroll menu item stores.
        mViewPager.setScrollState(lock_scroll);
        // The listener is added after setCurrentItem, so the initial selection does not trigger
        // it; attachZoom starts the first lookup instead.
        mViewPager.addOnPageChangeListener(pageListener);
    }

    /**
     * Override del callback di PhotoFragment.attachZoom.
     *
     * Viene utilizzato per la visualizzazione ottimale
     * mediante la libreria PhotoViewAttacher.
     *
     * Viene poi eseguita la connessione a GooglePlay, per
     * la verifica del fatto che l'immagine sia o meno un
     * fotosfera.
     *
     * @param position Posizione dell'immagine nel ViewPager.
     */
    @Override
    public void attachZoom(int position) {
        // Gets the fragment at this position through the adapter, so the ImageView inside its view
        // can be reached.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) mViewPager.getAdapter();
        PhotoFragment f = (PhotoFragment) adapter.instantiateItem(mViewPager, position);

        if(f.getView() != null) {
            final ImageView iv = (ImageView) f.getView().findViewById(R.id.photo_window);
            if(iv != null) {
                // Adds pinch and double-tap zoom with levels 1, 3 and 10; a single tap on the
                // photo calls toggle.
                PhotoViewAttacher mAttacher = new PhotoViewAttacher(iv);
                mAttacher.setScaleLevels(1, 3, 10);
                mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    public void onPhotoTap(View view, float x, float y) {
                        toggle();
                    }
                });
            }
            // Uses pos rather than position, so when a neighbouring page attaches off screen the
            // lookup still checks the page being viewed.
            img_uri = Uri.fromFile(new File(files_list[pos]));

            gacClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The panorama lookup runs asynchronously on the connected client, and its result arrives
        // in onResult.
        Panorama.PanoramaApi.loadPanoramaInfo(gacClient, img_uri).setResultCallback(
                new ResultCallback<PanoramaApi.PanoramaResult>() {
                    @Override
                    public void onResult(@NonNull PanoramaApi.PanoramaResult result) {
                        // A successful result with a non-null viewer intent marks the image as a
                        // photosphere.
                        if (result.getStatus().isSuccess()) {
                            Intent i = result.getViewerIntent();
                            if (i != null) {
                                // After a sphere-button press the viewer opens at once; after an
                                // ordinary page lookup the button is only shown.
                                if(isPhotosphere)
                                    startActivity(i);
                                else {
                                    ImageButton sphere_btn = (ImageButton)findViewById(R.id.sphere_btn);
                                    if(sphere_btn != null) { sphere_btn.setVisibility(View.VISIBLE); }
                                }
                            }
                        }
                        // A press is answered once, so a later lookup only shows the button again.
                        isPhotosphere = false;
                        // Disconnecting means the next connect() opens a new connection, which
                        // calls onConnected again for the next lookup.
                        gacClient.disconnect();
                    }
                });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Shows the suspension cause code from Play services.
        Toast.makeText(this, "Sospeso, " + cause, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult status) {
        // Shows the failure status text from Play services.
        Toast.makeText(this, "Falito, " + status.toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the flag and reconnects, so the lookup for the current img_uri ends by launching the
     * panorama viewer.
     */
    public void startPhotosphere(View v) {
        isPhotosphere = true;
        gacClient.connect();
    }

    /**
     * Opens the details screen for the page shown now, identified by its path.
     */
    public void showInfo(View v) {
        Intent intent = new Intent(this, InfoPhotoActivity.class);
        intent.putExtra("path", files_list[mViewPager.getCurrentItem()]);
        startActivity(intent);
    }
    
    /**
     * FileProvider turns the path into a content URI under the "com.myfileprovider" authority, and
     * the read grant lets the receiving app open it.
     */
    public void share(View v) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    this, "com.myfileprovider",
                    new File(files_list[mViewPager.getCurrentItem()])));

            startActivity(Intent.createChooser(share,
                    getResources().getString(R.string.action_share)));
        }
        catch(NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.unexpected_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same content URI scheme as share, sent to apps that accept ACTION_EDIT through a chooser.
     */
    public void edit(View v) {
        Intent share = new Intent(Intent.ACTION_EDIT);
        share.setDataAndType(FileProvider.getUriForFile(this, "com.myfileprovider",
                new File(files_list[mViewPager.getCurrentItem()])), "image/*");
        // The content URI goes to the editor with a write grant so the chosen app can save over
        // the image.
        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivity(Intent.createChooser(share,
                getResources().getString(R.string.action_edit)));
    }

    /**
     * In bin mode no items are inflated, so the action menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(!isFromBin)
            getMenuInflater().inflate(R.menu.menu_photo, menu);
        return true;
    }

    /**
     * The "scrollable" check shows the inverse of lock_scroll, so it is checked when swiping
     * between pages is allowed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(!isFromBin) {
            SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
            boolean lock_scroll = preferences.getBoolean("lock_scroll", true);
            menu.findItem(R.id.action_scrollable).setChecked(!lock_scroll);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Home acts as back; the remaining id checks do not match it, so the method falls through
        // to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Flips the check and stores its inverse: unchecking sets lock_scroll to true and passes
        // true to setScrollState, checking does the opposite; apply() writes the preference in the
        // background.
        if(id == R.id.action_scrollable) {

            SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            if(item.isChecked()) {
                item.setChecked(false);
                mViewPager.setScrollState(true);

                editor.putBoolean("lock_scroll", true);
                editor.apply();
            }
            else {
                item.setChecked(true);
                mViewPager.setScrollState(false);

                editor.putBoolean("lock_scroll", false);
                editor.apply();
            }
        }

        if(id == R.id.action_set_wallpaper) {
            // Dialog text is black on the light theme and white on the dark one.
            int text_color = Color.BLACK;
            if(!theme) { text_color = Color.WHITE; }
            new MaterialDialog.Builder(this)
                    .title(R.string.action_set_wallpaper)
                    .content(R.string.wallpaper_text)
                    .contentColor(text_color)
                        .positiveText(android.R.string.yes)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                setWallpaper();
                            }
                        }).show();
        }

        if(id == R.id.action_delete) {
            new MaterialDialog.Builder(this)
                    .title(R.string.action_delete)
                    .content(R.string.delete_text)
                    .contentColor(Color.BLACK)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // A delete counts only if both the file and its MediaStore row keyed
                            // by that path are removed; either failure leaves the list and pager
                            // unchanged and shows the failure toast.
                            File pic = new File(files_list[pos]);

                            boolean isSucc = false;
                            int idx = 0;

                            // One slot shorter than the current list, to take every path except
                            // the deleted one.
                            String[] new_list = new String[files_list.length - 1];

                            ContentResolver contentResolver = getContentResolver();

                            if(pic.delete()) {
                                // delete() returns the number of rows removed, so 0 means no
                                // MediaStore row matched the path.
                                if(contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media.DATA + "=?",
                                        new String[]{ files_list[pos] }) != 0) {
                                    isSucc = true;
                                }
                            }

                            if(isSucc) {
                                // Example: with [a, b, c] and pos 1 the new list is [a, c], pos
                                // becomes 0 and pages 2, so the pager reopens on a; deleting at
                                // pos 0 keeps pos 0 and shows the next image.
                                for (int i = 0; i < files_list.length; i++) {
                                    if (i != pos) {
                                        new_list[idx] = files_list[i];
                                        idx++;
                                    }
                                }
                                files_list = new_list;

                                //Sposta la posizione all'immagine precedente
                                if (pos != 0) pos -= 1;

                                pages--;

                                // A new adapter is needed because PhotoPagerAdapter fixes its page
                                // count when it is built, so the old one would keep the old count.
                                mViewPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
                                mViewPager.setCurrentItem(pos);

                                Toast.makeText(PhotoActivity.this,
                                        getResources().getString(R.string.delete_succ),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(PhotoActivity.this,
                                        getResources().getString(R.string.delete_fail),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }).show();
        }

        if(id == R.id.action_print) {
            // Decodes the full image as ARGB_8888, and SCALE_MODE_FIT scales it to fit the whole
            // image on the page; the print job is named after the file name.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(files_list[pos], options);

            PrintHelper printHelper = new PrintHelper(this);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);

            printHelper.printBitmap(new File(files_list[pos]).getName(), bitmap);
        }

        // Every handled item still passes through super, which returns its own result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decodes the current image at full size and hands it to WallpaperManager; an IOException
     * shows the failure toast.
     */
    private void setWallpaper() {
        Bitmap mBitmap = BitmapFactory.decodeFile(files_list[pos]);
        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        try {
            myWallpaperManager.setBitmap(mBitmap);
            Toast.makeText(PhotoActivity.this, getResources().getString(R.string.wallpaper_succ),
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(PhotoActivity.this, getResources().getString(R.string.wallpaper_fail),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Funzione per la verifica della presenza o meno
     * della navigation bar.
     *
     * @return true se presente, altrimenti false
     */
    public boolean hasNavBar() {
        // Compares the real screen size with the size available to the app; a gap on either axis
        // means a navigation bar takes space, e.g. real height 1920 against usable 1794 gives
        // true.
        if (Build.VERSION.SDK_INT >= 17) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        } else {
            // Before API 17 the system resource config_showNavigationBar decides; if it is not
            // found the id is 0 and the result is false.
            int resId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
            return resId > 0 && getResources().getBoolean(resId);
        }
    }

    /**
     * Funzione per la distinzione del dispositivo, se
     * è o meno un tablet, ragionando in base alle dimensioni fisiche
     * del display, esprimibili in pollici (minimo 7)
     *
     * @return risultato, true per tablet
     */

    private boolean checkIsTablet() {
        // Converts each axis from pixels to inches with its own dpi and takes the diagonal; for
        // 1080 by 1920 pixels at 441 dpi that is about 2.45 by 4.35 inches, a diagonal near 5.0,
        // so the device counts as a phone.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        float widthDpi = displayMetrics.xdpi;
        float heightDpi = displayMetrics.ydpi;

        float width = displayMetrics.widthPixels / widthDpi;
        float height = displayMetrics.heightPixels / heightDpi;

        return Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)) >= 7;
    }

    /**
     * Metodo di gestione dell'azione di visualizzazione (view).
     *
     * Ricava il percorso dell'immagine dall'URI ricevuto e la imposta
     * come unica immagine da mostrare.
     *
     * Per gli URI content:// utilizza <b>getAdvancedURIPath(Uri uri)</b>
     * su Android KitKat o successivi (>= 4.4), altrimenti
     * <b>getURIPath(Uri uri)</b>.
     *
     * @param uriValue URI dell'immagine utilizzato per la selezione
     */
    private void handleIntentView(String uriValue) {
        String value;

        if(!uriValue.startsWith("content://")) {
            value = uriValue.substring(7).replace("%20", " ");
        } else {
            // KitKat and later copy the content into a private file; older versions look up the
            // MediaStore path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                value = getAdvancedURIPath(Uri.parse(uriValue));
            } else {
                value = getURIPath(Uri.parse(uriValue));
            }
        }

        File file = new File(value);
        file.getAbsolutePath();
        // Overrides the extras with a one-page list; it runs before the adapter is built, so the
        // pager shows only this image.
        files_list = new String[]{ value };
        pages = 1;
        pos = 0;
    }

    /**
     * Funzione per l'ottenimento del percorso assoluto dell'immagine.
     *
     * Il metodo esegue una query all'URI ricevuto e poi una al
     * <b>MediaStore</b> delle immagini.
     *
     * @param uriValue URI dell'immagine utilizzato per la selezione
     * @return Un <i>String</i> contenente il percorso assoluto dell'immagine,
     * o <i>null</i> in caso di fallimento, accompagnato da un messaggio d'errore.
     */
    String getURIPath(Uri uriValue) {
        // Reads column 0 of the first row the URI returns, keeps the text after its last colon and
        // finds a MediaStore image whose path ends with it; for example "primary:DCIM/pic.jpg"
        // becomes the pattern "%DCIM/pic.jpg".
        Cursor cursor;

        boolean isSucc = false;

        String documentId;
        String path, file_name;

        path = "";
        file_name = "";

        cursor = getContentResolver().query(uriValue,
                null, null, null, null);

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();

            documentId = cursor.getString(0);
            file_name = documentId.substring(documentId.lastIndexOf(":") + 1);

            //Chiude il Cursor
            cursor.close();

            // LIKE with a leading % matches any stored path ending in the name; if several match,
            // the first row is used.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Images.Media.DATA + " like ?", new String[]{ "%" + file_name }, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                //Chiude il Cursor
                cursor.close();

                isSucc = true;
            }
        }
        // On any failure the activity closes after a toast and null is returned to
        // handleIntentView.
        if(!isSucc) {
            Toast.makeText(this, getResources().getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            finish();

            return null;
        }

        return path;
    }

    /**
     * Funzione per l'ottenimento del percorso dell'immagine.
     *
     * Il contenuto dell'URI viene copiato in un file temporaneo
     * nella memoria interna dell'applicazione.
     *
     * @param uriValue URI dell'immagine utilizzato per la selezione
     * @return Un <i>String</i> contenente il percorso assoluto del file temporaneo
     */
    String getAdvancedURIPath(Uri uriValue) {
        InputStream iStream;

        // Always the same file name inside the app's private files directory, so each viewed URI
        // overwrites the previous copy.
        File tempFile = new File(getFilesDir().getAbsolutePath(), "temp_image");

        try {
            // createNewFile returns false when the file already exists; FileOutputStream truncates
            // it in either case.
            tempFile.createNewFile();
            iStream = getContentResolver().openInputStream(uriValue);

            // The content is copied to its end, whatever available() reports.
            OutputStream oStream = new FileOutputStream(tempFile);
            // Copies in 4096-byte chunks until read() returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = iStream.read(buffer)) != -1)
                oStream.write(buffer, 0, len);
            iStream.close();
            oStream.close();
        } catch (IOException ignored) {}

        // The path is returned whether or not the copy finished, because any IOException is caught
        // above.
        return tempFile.getAbsolutePath();
    }

    /**
     * Handler taking a View argument that toggles the bars in the same way as a tap on the photo.
     */
    public void gifTouch(View v) { toggle(); }

    /**
     * Looks up the theme declared for this activity in its package info and uses it for the
     * toolbar's popup menus.
     */
    private void setDarkTheme() {
        try {
            toolbar.setPopupTheme(getPackageManager().getActivityInfo(getComponentName(), 0).theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * visible decides the direction, so each call reverses the last one.
     */
    public void toggle() {
        if(visible) {
            hide();
        }
        else {
            show();
        }
    }

    /**
     * Sets the flag at once and posts the show work with no delay, cancelling a pending hide
     * first.
     */
    @SuppressLint("InlinedApi")
    private void show() {
        visible = true;

        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, 0);
    }

    /**
     * Mirror of show: the flag changes now, and the bars leave when the posted runnable runs.
     */
    private void hide() {
        visible = false;

        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, 0);
    }

    /**
     * Builds one PhotoFragment per position from the static files_list.
     */
    class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Snapshot of pages when the adapter is created; later changes to pages need a new
         * adapter.
         */
        final int MAX_VIEWS = pages;
        boolean visible = true;

        public PhotoPagerAdapter(FragmentManager fragmentManager) { super(fragmentManager); }

        @Override
        public int getCount() { return MAX_VIEWS; }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Each fragment gets the whole list and its own position.
            Fragment fragment = PhotoFragment.init(files_list, position);
            visible = false;
            return fragment;
        }
    }
}
