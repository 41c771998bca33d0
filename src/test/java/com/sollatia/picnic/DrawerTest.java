/*
 * Robolectric tests of the navigation drawer that the screens share: TestMedia.drawer taps a row
 * and gives back the intent it started, or null when the row starts nothing directly. Each test
 * sets its preferences (PIN, theme) before TestMedia.host() and before opening Recents with
 * TestMedia.recents(). The rows are then checked by their target classes, by the feedback mail
 * intent, by the PIN dialog in front of the private area, and by which screens stay open.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * The Robolectric application, whose shadow hands out the intents started by drawer rows and
     * settings rows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A started intent counts as opening a screen when its component class name matches that
     * screen's class.
     */
    private static void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /** Every drawer row reaches its screen; private area asks the PIN; a screen's own row does nothing. */
    @Test
    public void rowsReachTheirScreens() {
        // With a PIN stored, the private-area row shows a PIN dialog instead of starting a screen.
        TestMedia.prefs().edit().putString("password", "1234").commit();
        // A fake activity is registered for ACTION_SENDTO with a mailto: Uri, so such an intent
        // resolves in the test package manager.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        TestMedia.host();
        MainActivity main = TestMedia.recents();

        // The Recents row on the Recents screen itself starts nothing.
        assertNull(TestMedia.drawer(main, R.id.nav_drawer_recent));
        Intent photos = TestMedia.drawer(main, R.id.nav_drawer_photos);
        assertOpens(PhotoListActivity.class, photos);
        assertOpens(VideoListActivity.class, TestMedia.drawer(main, R.id.nav_drawer_videos));
        assertOpens(BinActivity.class, TestMedia.drawer(main, R.id.nav_drawer_bin));
        assertOpens(SettingsActivity.class, TestMedia.drawer(main, R.id.nav_drawer_settings));
        assertOpens(AboutActivity.class, TestMedia.drawer(main, R.id.nav_drawer_info));
        assertOpens(DriveActivity.class, TestMedia.drawer(main, R.id.nav_drawer_drive));
        assertOpens(DropboxListActivity.class, TestMedia.drawer(main, R.id.nav_drawer_dropbox));

        Intent mail = TestMedia.drawer(main, R.id.nav_drawer_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject adds the version_number string after the fixed prefix.
        assertEquals("Feedback - Picnic " + app.getString(R.string.version_number), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The private row returns no intent; it opens the PIN dialog, which TestMedia.dialog()
        // fetches.
        assertNull(TestMedia.drawer(main, R.id.nav_drawer_private));
        MaterialDialog pin = TestMedia.dialog();
        ((EditText) pin.findViewById(R.id.pin_et)).setText("1234");
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        // The main looper is advanced by 300 ms before PrivateListActivity is expected to have
        // started, and Recents is then finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertOpens(PrivateListActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(main.isFinishing());

        PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class, photos).setup().get();
        // Earlier starts are cleared, so that the next intent read belongs to the photo list's
        // drawer.
        shadowOf(app).clearNextStartedActivities();
        assertNull(TestMedia.drawer(list, R.id.nav_drawer_photos));
        Intent back = TestMedia.drawer(list, R.id.nav_drawer_recent);
        assertOpens(MainActivity.class, back);
        // Going back to Recents from another screen carries "start" set to false.
        assertFalse(back.getBooleanExtra("start", true));
    }

    /** About, from the drawer, shows the version (here in the dark theme, drawer included). */
    @Test
    public void aboutShowsVersion() {
        // A theme value of false gives the dark theme, which shows as white text in the drawer
        // rows and on the About screen.
        TestMedia.prefs().edit().putBoolean("theme", false).commit();
        TestMedia.host();
        MainActivity main = TestMedia.recents();
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.nav_drawer_dropbox_text)).getCurrentTextColor());
        Activity screen = Robolectric.buildActivity(AboutActivity.class,
                TestMedia.drawer(main, R.id.nav_drawer_info)).setup().get();
        TextView version = (TextView) screen.findViewById(R.id.about_version);
        // The version line is the about_version format filled with the version_number string.
        assertEquals(app.getString(R.string.about_version, app.getString(R.string.version_number)), version.getText().toString());
        assertEquals(Color.WHITE, version.getCurrentTextColor());
    }

    /** Drive (drawer) and Accounts (settings) open, empty. */
    @Test
    public void emptyScreensOpen() {
        TestMedia.host();
        MainActivity main = TestMedia.recents();
        Intent drive = TestMedia.drawer(main, R.id.nav_drawer_drive);
        // DriveActivity is still open after setup, with no content.
        assertFalse(Robolectric.buildActivity(DriveActivity.class, drive).setup().get().isFinishing());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                TestMedia.drawer(main, R.id.nav_drawer_settings)).setup().get();
        // Intents started by the settings setup are cleared, so the next one read comes from the
        // Accounts row.
        shadowOf(app).clearNextStartedActivities();
        // The Accounts row is found by its label text, not by an id.
        TestMedia.withText(settings.getWindow().getDecorView(), app.getString(R.string.lay_accounts)).performClick();
        Intent accounts = shadowOf(app).getNextStartedActivity();
        assertOpens(AccountsActivity.class, accounts);
        assertFalse(Robolectric.buildActivity(AccountsActivity.class, accounts).setup().get().isFinishing());
    }
}
