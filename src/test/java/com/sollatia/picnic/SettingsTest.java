/*
 * Drives the settings screen under Robolectric as a user would. The helpers tap a row by its title
 * or by any view inside it, pick entries of the dialog a row opens, and read which screen was
 * started last, and they run the main looper after each step so that posted work is done before
 * the asserts. The single test walks the rows against one activity and one SharedPreferences, so
 * later steps see the writes of earlier ones. The theme step comes last because it restarts the
 * screen, and the new screen is built from the intent that restart produced.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: each row of the screen, the preference it writes and the screen it starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application whose shadow records every activity start; started() reads that queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the row that shows this title (the row's android:onClick). */
    private static void tap(Activity a, int title) {
        // Finds the row by the exact text it shows; if no TextView shows the title, withText
        // returns null and the climb in tap(View) fails on it.
        tap(TestMedia.withText(a.getWindow().getDecorView(), a.getString(title)));
    }

    /** Taps the row that holds this view. */
    private static void tap(View v) {
        // Climbs from the tapped view through its parents to the first one with a click listener,
        // which is the row itself.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        assertTrue(v.performClick());
        // Runs what the click posted, such as showing a dialog, so the next step finds it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the single-choice dialog the row opened. */
    private static void choose(int which) {
        // The index counts entries from zero in the newest AlertDialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started() {
        // Each call takes one intent off the queue, so the check after a row sees only what that
        // row started.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Assumes the id names a SwitchCompat.
     */
    private static boolean on(Activity a, int id) {
        return ((SwitchCompat) a.findViewById(id)).isChecked();
    }

    @Test
    public void rowsWriteTheirPreferencesAndOpenTheirScreens() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        SharedPreferences prefs = TestMedia.prefs();

        // Entry 1 is the second choice: it stores nav_color 1, the row's label becomes the accent
        // text and the window's navigation bar takes colorPrimary.
        tap(a, R.string.navigation_bar);
        choose(1);
        assertEquals(1, prefs.getInt("nav_color", 0));
        assertEquals(a.getString(R.string.accent_color), TestMedia.text(a, R.id.nav_color));
        assertEquals(ContextCompat.getColor(a, R.color.colorPrimary), a.getWindow().getNavigationBarColor());

        // The switch starts on by default, and one tap of its row both stores false and turns it
        // off.
        assertTrue(on(a, R.id.camera_order_switch));
        tap(a, R.string.lay_camera_order_title);
        assertFalse(prefs.getBoolean("camera_order", true));
        assertFalse(on(a, R.id.camera_order_switch));
        assertEquals(a.getString(R.string.cam_order_text2), TestMedia.text(a, R.id.camera_order_text));

        tap(a, R.string.start_activity);
        choose(1);
        assertFalse(prefs.getBoolean("start_activity", true));
        assertEquals(a.getString(R.string.photos), TestMedia.text(a, R.id.activity_tv));

        // Entry 2, the third choice, stores 30 where the default is 7.
        tap(a, R.string.bin_time_title);
        choose(2);
        assertEquals(30, prefs.getInt("bin_time", 7));
        assertEquals(a.getString(R.string.bin_time3), TestMedia.text(a, R.id.bin_time_tv));

        // Each of the five switches is tapped once. Always-on, rotation and loop start on and end
        // off, while both max-brightness switches end on.
        for (int row : new int[] {R.id.always_on_switch, R.id.rotation_switch, R.id.max_bright_switch,
                R.id.loop_switch, R.id.max_bright_vid_switch})
            tap(a.findViewById(row));
        assertFalse(prefs.getBoolean("always_on", true) || prefs.getBoolean("rotation", true) || prefs.getBoolean("loop", true));
        assertTrue(prefs.getBoolean("max_bright", false) && prefs.getBoolean("vid_max_bright", false));
        assertFalse(on(a, R.id.always_on_switch) || on(a, R.id.rotation_switch) || on(a, R.id.loop_switch));
        assertTrue(on(a, R.id.max_bright_switch) && on(a, R.id.max_bright_vid_switch));

        // Each of these rows only starts a screen, which started() takes from the queue one at a
        // time.
        tap(a, R.string.lay_excl_title);
        assertEquals(ExclDirActivity.class.getName(), started());
        tap(a, R.string.lay_protected_title);
        assertEquals(ProtectedDirsActivity.class.getName(), started());
        tap(a, R.string.lay_accounts);
        assertEquals(AccountsActivity.class.getName(), started());

        // Remove ads asks, then offers the donations; the store (stand-in) sells nothing: still unpaid.
        tap(a, R.string.remove_ad_title);
        // Confirming the question opens the donation list, whose first entry is chosen next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.donation_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        choose(0);
        assertFalse(prefs.getBoolean("photo_enhancememnt", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.remove_ads).getVisibility());

        // The theme: AMOLED restarts the screen in it; Back from there starts over at the main screen.
        tap(a, R.string.theme);
        // Entry 2 stores theme false and theme_amoled true, then restarts this screen with the
        // theme_changed extra in a cleared new task.
        choose(2);
        assertFalse(prefs.getBoolean("theme", true));
        assertTrue(prefs.getBoolean("theme_amoled", false));
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("theme_changed", false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, again.getFlags());
        // The screen built from the restart intent reads the stored preferences: the AMOLED label
        // and the bin time of 30 set earlier.
        SettingsActivity dark = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
        assertEquals(a.getString(R.string.amoled_theme), TestMedia.text(dark, R.id.theme_tv));
        assertEquals(a.getString(R.string.bin_time3), TestMedia.text(dark, R.id.bin_time_tv));
        // On a screen opened with theme_changed, Back starts MainActivity in a cleared new task
        // instead of returning.
        dark.onBackPressed();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
    }
}
