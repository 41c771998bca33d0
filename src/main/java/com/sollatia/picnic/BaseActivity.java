/*
 * Shared base for screens with the navigation drawer: it wires up the toolbar and drawer fragment,
 * then supplies click handlers that switch between screens. Each navigation handler closes the
 * drawer at once and starts the target screen 250 ms later on the main thread, so the drawer
 * starts closing before the switch. Most handlers do nothing when the toolbar title already names
 * their target, which keeps a screen from reopening itself. The private area route is gated by a
 * PIN read from the shared "preferences" store, under the same key that ChangePinActivity writes.
 */
package com.sollatia.picnic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class BaseActivity extends AppCompatActivity {

    /**
     * Assigned only in onCreateDrawer, and every navigation method except googleDrive, dropbox and
     * feedback reads its title, so onCreateDrawer must run before any of those handlers is
     * clicked.
     */
    public Toolbar toolbar;
    /**
     * Looked up again on each navigation click rather than cached at setup, so it stays null until
     * the first click.
     */
    private DrawerLayout drawerLayout;

    /**
     * Call after setContentView, because it looks up the toolbar, drawer layout and drawer
     * fragment in the inflated view tree.
     */
    protected void onCreateDrawer() {

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.nav_drawer);
        // Layouts without the nav_drawer fragment skip drawer setup instead of throwing.
        if (drawerFragment != null) drawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
    }

    /**
     * Click handler in the public void (View) form that layout onClick attributes call; the view
     * argument is unused. The handlers below follow the same pattern.
     */
    public void recents(View v){
        // The title comparison is the "already here" check: on the recents screen, tapping recents
        // does nothing, not even close the drawer.
        if (!toolbar.getTitle().equals(getResources().getString(R.string.recents))) {
            Handler mHandler = new Handler();
            mHandler.removeCallbacksAndMessages(null);
            // The runnable fires 250 ms later on the main looper, after the drawer close below has
            // already been requested.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                    intent.putExtra("start", false);
                    startActivity(intent);
                    // Must come right after startActivity to replace the default animation with
                    // the fade pair; finish then removes this screen from the back stack, so back
                    // does not return here.
                    overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                    finish();
                }
            }, 250);

            // Closing happens at once, before the delayed start runs; layouts without
            // drawer_layout simply skip it.
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout != null) drawerLayout.closeDrawers();
        }
    }

    /**
     * Same delayed, finishing pattern as recents, targeting the photo list with no extras.
     */
    public void photos(View v){
        if (!toolbar.getTitle().equals(getResources().getString(R.string.photos))) {
            Handler mHandler = new Handler();
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(BaseActivity.this, PhotoListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                    finish();
                }
            }, 250);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout != null) drawerLayout.closeDrawers();
        }
    }

    /**
     * Same as photos, but for the video list.
     */
    public void videos(View v){
        if (!toolbar.getTitle().equals(getResources().getString(R.string.videos))) {
            Handler mHandler = new Handler();
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(BaseActivity.this, VideoListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                    finish();
                }
            }, 250);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout != null) drawerLayout.closeDrawers();
        }
    }

    /**
     * Opens the private list behind the stored PIN: with no PIN saved it navigates straight away,
     * otherwise it shows a PIN dialog and navigates only on an exact match.
     */
    public void privateArea(View v){
        if (!toolbar.getTitle().equals(getResources().getString(R.string.private_area))) {

            final SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);

            // Null means no PIN has been saved yet; ChangePinActivity writes this same key.
            final String pref_password = preferences.getString("password", null);
            // False selects the dark theme in the other screens, so here it turns the dialog's
            // text white.
            boolean theme = preferences.getBoolean("theme", true);

            if (pref_password != null) {

                LinearLayout dialog_view = (LinearLayout) View.inflate(this, R.layout.pin_dialog, null);
                final EditText pin_et = (EditText)dialog_view.findViewById(R.id.pin_et);
                final CheckBox pin_cb = (CheckBox)dialog_view.findViewById(R.id.pin_cb);
                pin_cb.setText(getResources().getString(R.string.show_pin));

                if (!theme){
                    pin_et.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                    pin_cb.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                }

                // Switches between plain digits and masked digits. The typeface is set again after
                // each input-type change so both states use the default font, and the cursor is
                // moved back to the end of the typed text.
                pin_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            pin_et.setInputType(InputType.TYPE_CLASS_NUMBER);
                            pin_et.setTypeface(Typeface.DEFAULT);
                            pin_et.setSelection(pin_et.getText().length());
                        } else {
                            pin_et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            pin_et.setTypeface(Typeface.DEFAULT);
                            pin_et.setSelection(pin_et.getText().length());
                        }
                    }
                });

                // Yes checks the PIN, no dismisses, and the neutral help button opens an
                // explanation dialog.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                        .title(R.string.pin)
                        .customView(dialog_view, false)
                        .positiveText(android.R.string.yes)
                        .negativeText(android.R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Exact string match against the stored PIN: with 1234 stored,
                                // typing 1234 navigates, while typing 123 shows the failure toast
                                // and stays on this screen.
                                if (pin_et.getText().toString().equals(pref_password)) {
                                    Handler mHandler = new Handler();
                                    mHandler.removeCallbacksAndMessages(null);
                                    mHandler.postDelayed(new Runnable() {
                                        public void run() {

                                            Intent intent = new Intent(BaseActivity.this, PrivateListActivity.class);
                                            startActivity(intent);
                                            overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                                            finish();
                                        }
                                    }, 250);

                                    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                                    if (drawerLayout != null) drawerLayout.closeDrawers();
                                } else {
                                    Toast.makeText(BaseActivity.this, getResources().getString(R.string.protect_fail), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .neutralText(R.string.help)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Secondary help dialog whose settings button opens the system's
                                // app management screen.
                                MaterialDialog.Builder helpbuilder = new MaterialDialog.Builder(BaseActivity.this)
                                        .title(R.string.pin)
                                        .content(R.string.pin_help_text)
                                        .contentColor(Color.BLACK)
                                        .positiveText(android.R.string.yes)
                                        .negativeText(android.R.string.no)
                                        .neutralText(R.string.settings)
                                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                startActivity(intent);
                                        }
                                    });

                                helpbuilder.show();
                            }
                        });

                MaterialDialog dialog = builder.build();
                // Asks for the keyboard to appear with the dialog so the PIN field can be typed
                // into at once; this needs the built dialog's window, which is why build and show
                // are separate calls.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();

            } else {
                // No PIN saved: same delayed navigation as the other handlers, with no prompt.
                Handler mHandler = new Handler();
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    public void run() {

                        Intent intent = new Intent(BaseActivity.this, PrivateListActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                        finish();
                    }
                }, 250);

                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawerLayout != null) drawerLayout.closeDrawers();
            }
        }
    }

    /**
     * Same finishing pattern, targeting the recycle bin screen.
     */
    public void recycleBin(View v){
        if (!toolbar.getTitle().equals(getResources().getString(R.string.recycle_bin))) {
            Handler mHandler = new Handler();
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(BaseActivity.this, BinActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                    finish();
                }
            }, 250);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout != null) drawerLayout.closeDrawers();
        }
    }

    /**
     * Unlike the list screens, settings and about neither finish this activity nor override the
     * transition, so back returns here.
     */
    public void settings (View v){
        if (!toolbar.getTitle().equals(getResources().getString(R.string.settings))) {
            Handler mHandler = new Handler();
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(BaseActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            }, 250);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout != null) drawerLayout.closeDrawers();
        }
    }

    /**
     * Same non-finishing pattern as settings.
     */
    public void about (View v){
        if (!toolbar.getTitle().equals(getResources().getString(R.string.about_title))) {
            Handler mHandler = new Handler();
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(BaseActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
            }, 250);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout != null) drawerLayout.closeDrawers();
        }
    }

    /**
     * No title check here: the drive and dropbox entries always navigate, even from their own
     * screen.
     */
    public void googleDrive(View v){
        Handler mHandler = new Handler();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(BaseActivity.this, DriveActivity.class);
                startActivity(intent);
                overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                finish();
            }
        }, 250);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }

    public void dropbox(View v){
        Handler mHandler = new Handler();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(BaseActivity.this, DropboxListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.transition.fade_in, R.transition.fade_out);
                finish();
            }
        }, 250);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }

    /**
     * Builds an email compose intent with the recipient and a subject that carries the version
     * string. It starts only if some installed app can handle it; otherwise the only effect is
     * that the drawer closes.
     */
    public void feedback(View v){
        String[] to = {"feedback@mail.example"};
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The bare mailto: data limits ACTION_SENDTO to email apps, and the address goes in
        // EXTRA_EMAIL instead.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Picnic " + getResources().getString(R.string.version_number));
        if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }
}
