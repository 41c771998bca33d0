/*
 * Robolectric tests of the Videos folder screen. Each test writes video or image files through
 * TestMedia, sets shared preferences, calls TestMedia.host(), then starts VideoListActivity and
 * reads back the folder names its list shows, in order. The tests check which folders are listed,
 * what a tap starts, the sort orders and grid size picked from popup menus, selection and deletion
 * through the contextual action bar, and the PIN dialog for protected folders. Preferences written
 * before start() shape the first list. A changed setting only shows once the activity is restarted
 * or a new one is built.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    /**
     * Used to build intents, read the next started activity through its shadow and resolve string
     * resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests write keys such as "excl_dirs", "vid_order" and "password" here, and read back what
     * the menus store. The assertions rely on the activity using this same store.
     */
    private final SharedPreferences prefs = TestMedia.prefs();

    /** The Videos screen as the drawer row starts it: no extras. */
    private ActivityController<VideoListActivity> start() {
        // setup() drives create, start and resume. The tests only read the list after
        // TestMedia.settle() has also run.
        ActivityController<VideoListActivity> c = Robolectric.buildActivity(VideoListActivity.class,
                new Intent(app, VideoListActivity.class)).setup();
        TestMedia.settle();
        return c;
    }

    /**
     * The folder labels in the order the list shows them. For example, "[Clips, Movies]" means
     * Clips is at position 0.
     */
    private static List<String> names(VideoListActivity a) {
        return TestMedia.folders(TestMedia.list(a));
    }

    /**
     * setLastModified takes milliseconds, so seconds are multiplied by 1000: 1_500_000_000 becomes
     * 1_500_000_000_000. The sort assertions depend on these times.
     */
    private static void video(String folder, String name, long modifiedSeconds) throws Exception {
        TestMedia.video(folder, name).setLastModified(modifiedSeconds * 1000);
    }

    /** The video folders, without excluded ones; a tap opens the folder with its extras. */
    @Test
    public void listsVideoFoldersAndOpensOne() throws Exception {
        TestMedia.video("Movies", "a.mp4");
        TestMedia.video("Clips", "b.mp4");
        File hidden = TestMedia.video("Hidden", "c.mp4");
        // An image-only folder, which must not appear, since only video folders are listed.
        TestMedia.image("Pics", "p.jpg", 0xff0000);
        // The excluded set holds the folder path (the file's parent), not the file path, and that
        // is enough to drop "Hidden".
        prefs.edit().putStringSet("excl_dirs", new HashSet<>(Arrays.asList(hidden.getParent()))).apply();
        TestMedia.host();
        VideoListActivity a = start().get();
        assertEquals("[Clips, Movies]", names(a).toString());

        // Position 1 is Movies, given the order "[Clips, Movies]" asserted just above.
        TestMedia.item(a, 1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VidDirActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Movies", next.getStringExtra("name"));
        // The path extra is a video inside the folder, not the folder itself.
        assertTrue(next.getStringExtra("path").endsWith("/Movies/a.mp4"));
        assertFalse(next.getStringExtra("id").isEmpty());
    }

    /** Sort orders (Camera first, as the setting says on return) and grid size. */
    @Test
    public void sortsAndSizesTheGrid() throws Exception {
        // Camera is the oldest (1.5e9 s), Alpha the newest (1.7e9 s) and Zed in between, so name
        // order and date order differ.
        video("Camera", "c.mp4", 1_500_000_000L);
        video("Alpha", "a.mp4", 1_700_000_000L);
        video("Zed", "z.mp4", 1_600_000_000L);
        TestMedia.host();
        ActivityController<VideoListActivity> c = start();
        VideoListActivity a = c.get();
        // The default order is by name from A, with Camera pinned first.
        assertEquals("[Camera, Alpha, Zed]", names(a).toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
        TestMedia.choosePopupItem(R.id.order_1);
        assertEquals(1, prefs.getInt("vid_order", -1));
        // Order 1 is by name from Z. With "Camera first" still on, Camera leads, then Zed and
        // Alpha.
        assertEquals("[Camera, Zed, Alpha]", names(a).toString());

        // Back from Settings with "Camera first" off.
        prefs.edit().putBoolean("camera_order", false).apply();
        // The assertion below relies on the list being rebuilt from the changed "camera_order"
        // during this stop and restart cycle.
        c.pause().stop().restart().start().resume();
        // With Camera no longer pinned, pure name order from Z gives Zed, Camera, Alpha.
        assertEquals("[Zed, Camera, Alpha]", names(a).toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
        TestMedia.choosePopupItem(R.id.order_2);
        // Order 2 is newest first: Alpha 1.7e9, Zed 1.6e9, Camera 1.5e9.
        assertEquals("[Alpha, Zed, Camera]", names(a).toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_visual));
        TestMedia.choosePopupItem(R.id.grid_large);
        assertEquals(2, prefs.getInt("folders_grid", -1));
        // grid_large is stored as 2 in "folders_grid" and gives a grid of 4 columns.
        assertEquals(4, ((GridLayoutManager) TestMedia.list(a).getLayoutManager()).getSpanCount());
    }

    /** Select folders (long-press, select all, tap off one) and delete them from the disk. */
    @Test
    public void deletesSelectedFolders() throws Exception {
        video("A", "a.mp4", 1_500_000_000L);
        video("B", "b.mp4", 1_700_000_000L);
        video("C", "c.mp4", 1_600_000_000L);
        // Set before start, so the first list is already newest first: B (1.7e9), C (1.6e9), A
        // (1.5e9).
        prefs.edit().putInt("vid_order", 2).apply();
        TestMedia.host();
        VideoListActivity a = start().get();
        assertEquals("[B, C, A]", names(a).toString());

        // A long-press on B starts selection. The action bar title is the count of selected
        // folders, and the toolbar is hidden while it shows.
        TestMedia.item(a, 0).performLongClick();
        assertEquals("1", TestMedia.cab(a).getTitle().toString());
        assertEquals(View.GONE, a.toolbar.getVisibility());
        TestMedia.cab(a, R.id.action_select_all);
        assertEquals("3", TestMedia.cab(a).getTitle().toString());
        // In selection mode a tap toggles the row instead of opening it. Tapping C leaves B and A
        // selected, so the count is 2.
        TestMedia.item(a, 1).performClick();
        assertEquals("2", TestMedia.cab(a).getTitle().toString());

        TestMedia.cab(a, R.id.action_delete);
        TestMedia.yes();
        // Whole folders are removed from external storage, not just their files, while the
        // unselected C keeps its video.
        File root = android.os.Environment.getExternalStorageDirectory();
        assertFalse(new File(root, "B").exists());
        assertFalse(new File(root, "A").exists());
        assertTrue(new File(root, "C/c.mp4").exists());
        assertEquals("[C]", names(a).toString());
        assertEquals(app.getString(R.string.delete_succ), TestMedia.snackbar(a.getWindow().getDecorView()));
        // Once the deletion finishes, the action mode ends and the toolbar comes back.
        assertEquals(View.VISIBLE, a.toolbar.getVisibility());
    }

    /**
     * Rule: a protected folder leaves the grid; a tap on it from a list built before asks for the
     * PIN, whose Help button opens the help, whose Settings button opens the app settings.
     */
    @Test
    public void protectedFolderAsksForPinWithHelp() throws Exception {
        File secret = TestMedia.video("Secret", "s.mp4");
        TestMedia.host();
        // Built before any protection is set, so this list still holds Secret and is used below
        // for the taps on a stale row.
        VideoListActivity a = start().get();
        assertEquals("[Secret]", names(a).toString());

        // The protected set holds the folder path. The password is what the PIN dialog compares
        // against.
        prefs.edit().putString("password", "1234")
                .putStringSet("protected_dirs", new HashSet<>(Arrays.asList(secret.getParent()))).apply();
        // A screen built after protection is set leaves the folder out and shows the no_folders
        // view instead of the empty grid.
        VideoListActivity b = start().get();
        assertEquals(0, TestMedia.list(b).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, b.findViewById(R.id.no_folders).getVisibility());

        TestMedia.item(a, 0).performClick();
        MaterialDialog pin = TestMedia.dialog();
        assertEquals(app.getString(R.string.pin), pin.getTitleView().getText().toString());
        ((EditText) pin.getCustomView().findViewById(R.id.pin_et)).setText("0000");
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        TestMedia.settle();
        assertEquals(app.getString(R.string.protect_fail), TestMedia.snackbar(a.getWindow().getDecorView()));
        assertNull(shadowOf(app).getNextStartedActivity());

        TestMedia.item(a, 0).performClick();
        pin = TestMedia.dialog();
        // The PIN dialog's neutral button is Help. It opens a second dialog whose neutral button
        // is Settings.
        assertEquals(View.VISIBLE, pin.getActionButton(DialogAction.NEUTRAL).getVisibility());
        assertEquals(app.getString(R.string.help), pin.getActionButton(DialogAction.NEUTRAL).getText().toString());
        pin.getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog help = TestMedia.dialog();
        assertEquals(app.getString(R.string.pin_help_text), help.getContentView().getText().toString());
        assertEquals(app.getString(R.string.settings), help.getActionButton(DialogAction.NEUTRAL).getText().toString());
        help.getActionButton(DialogAction.NEUTRAL).performClick();
        // Settings opens the system list of applications, not this app's own settings screen.
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        TestMedia.item(a, 0).performClick();
        pin = TestMedia.dialog();
        ((EditText) pin.getCustomView().findViewById(R.id.pin_et)).setText("1234");
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VidDirActivity.class.getName(), next.getComponent().getClassName());
        // A correct PIN opens the folder screen with the path extra set to the video file, as a
        // plain tap does.
        assertEquals(secret.getPath(), next.getStringExtra("path"));
    }
}
