/*
 * Exercises the video folder screen against real files in Robolectric's external storage, which
 * the media provider registered by TestMedia.host() serves. Each test first creates its files,
 * then calls host, then opens the screen with open(). open() looks the folder's bucket id up in
 * the provider from one of its videos and passes it on with the folder's name and that video's
 * path. The grid is read back as file names, in order. Actions reach the screen through its menu
 * handler, the selection bar and its dialogs, and the tests check the files on disk, the
 * preferences, the bin's database rows and the snackbar text. Picker screens are started from the
 * recorded intent, and their results are handed back to the screen by hand.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VidDirTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Obtained by name from TestMedia, so the tests read the values the app writes.
     */
    private final SharedPreferences prefs = TestMedia.prefs();
    /**
     * The root that the files' paths and the bin's expected paths are built from.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /** The folder screen as the Videos list starts it: bucket id, name and a video of the folder. */
    static ActivityController<VidDirActivity> open(File video) {
        Application app = RuntimeEnvironment.getApplication();
        // If no row matches the path, moveToFirst leaves the cursor before any data and getString
        // throws, so the video must already be known to the provider.
        Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {"bucket_id"}, "_data=?", new String[] {video.getPath()}, null);
        c.moveToFirst();
        Intent intent = new Intent(app, VidDirActivity.class).putExtra("id", c.getString(0))
                .putExtra("name", video.getParentFile().getName()).putExtra("path", video.getPath());
        c.close();
        // Returns the controller so that a test can also drive the lifecycle; the screen is
        // settled first.
        ActivityController<VidDirActivity> ctl = Robolectric.buildActivity(VidDirActivity.class, intent).setup();
        TestMedia.settle();
        return ctl;
    }

    /** The file names the grid shows, in order. */
    private static List<String> names(VidDirActivity a) {
        // Paths become bare names so that asserts don't depend on the storage root.
        List<String> names = new ArrayList<>();
        for (String path : TestMedia.paths(TestMedia.list(a)))
            names.add(new File(path).getName());
        return names;
    }

    private static void undo(Activity a) {
        // Clicks the action of the newest snackbar under the window and lets the restore finish.
        TestMedia.snackbarAction(a.getWindow().getDecorView()).performClick();
        TestMedia.settle();
    }

    /** The folder's videos (no images); a tap plays one; details show the folder's data. */
    @Test
    public void showsVideosPlaysOneAndShowsDetails() throws Exception {
        File a = TestMedia.video("Movies", "a.mp4");
        // a grows to 3 × 1024 = 3072 bytes while b stays a 24-byte box, so the two videos differ
        // in size.
        try (RandomAccessFile f = new RandomAccessFile(a, "rw")) {
            f.setLength(3 * 1024);
        }
        File b = TestMedia.video("Movies", "b.mp4");
        // The image in Movies and the video in Clips must both stay out of the grid, which leaves
        // the two videos counted below.
        TestMedia.image("Movies", "p.jpg", 0x00ff00);
        TestMedia.video("Clips", "c.mp4");
        TestMedia.host();
        VidDirActivity dir = open(b).get();
        assertEquals("Movies", dir.toolbar.getTitle().toString());
        assertEquals(2, TestMedia.list(dir).getAdapter().getItemCount());

        // The position is looked up by name because the grid's order comes from its sort.
        int at = names(dir).indexOf("a.mp4");
        TestMedia.item(dir, at).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(a.getPath(), play.getStringExtra("path"));

        // A RoboMenuItem reaches the handler directly, without a menu being inflated or shown.
        dir.onOptionsItemSelected(new RoboMenuItem(R.id.action_detail));
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoVidDirActivity.class.getName(), info.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(InfoVidDirActivity.class, info).setup().get();
        assertEquals("Movies", TestMedia.text(details, R.id.name));
        // Details give the folder path with a trailing slash.
        assertEquals(a.getParent() + "/", TestMedia.text(details, R.id.path));
        assertEquals("2 videos", TestMedia.text(details, R.id.file_number));
        assertEquals("3.64 Kb", TestMedia.text(details, R.id.dimension));
    }

    /** Sort orders by name and date (pref dir_order) and grid size (pref photos_grid). */
    @Test
    public void sortsAndSizesTheGrid() throws Exception {
        // Modified times: c is newest at 1.7e12 ms, a is at 1.6e12 and b is oldest at 1.5e12. The
        // default order shows newest first, giving c, a, b.
        TestMedia.video("Movies", "a.mp4").setLastModified(1_600_000_000_000L);
        TestMedia.video("Movies", "b.mp4").setLastModified(1_500_000_000_000L);
        File c = TestMedia.video("Movies", "c.mp4");
        c.setLastModified(1_700_000_000_000L);
        TestMedia.host();
        VidDirActivity dir = open(c).get();
        assertEquals("[c.mp4, a.mp4, b.mp4]", names(dir).toString());

        dir.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
        // order_1 stores dir_order 1 and sorts by name descending, giving c, b, a.
        TestMedia.choosePopupItem(R.id.order_1);
        assertEquals(1, prefs.getInt("dir_order", -1));
        assertEquals("[c.mp4, b.mp4, a.mp4]", names(dir).toString());
        dir.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
        // order_3 sorts by date with the oldest first, giving b, a, c.
        TestMedia.choosePopupItem(R.id.order_3);
        assertEquals("[b.mp4, a.mp4, c.mp4]", names(dir).toString());

        dir.onOptionsItemSelected(new RoboMenuItem(R.id.action_visual));
        // grid_large stores photos_grid 2 and gives the grid 5 columns.
        TestMedia.choosePopupItem(R.id.grid_large);
        assertEquals(2, prefs.getInt("photos_grid", -1));
        assertEquals(5, ((GridLayoutManager) TestMedia.list(dir).getLayoutManager()).getSpanCount());
    }

    /** Protect with a new PIN, refuse a wrong one, stop protecting, exclude. */
    @Test
    public void protectsStopsProtectingAndExcludes() throws Exception {
        File v = TestMedia.video("Movies", "a.mp4");
        String folder = v.getParent();
        TestMedia.host();
        VidDirActivity dir = open(v).get();
        // No password is stored yet, so the dialog asks for a new PIN; it stores 1234 as the
        // password and adds this folder to the set.
        dir.onOptionsItemSelected(new RoboMenuItem(R.id.action_protect));
        MaterialDialog pin = TestMedia.dialog();
        assertEquals(app.getString(R.string.new_pin), pin.getTitleView().getText().toString());
        ((EditText) pin.getCustomView().findViewById(R.id.pin_et)).setText("1234");
        TestMedia.yes();
        assertEquals("1234", prefs.getString("password", null));
        assertEquals(new HashSet<>(Arrays.asList(folder)), prefs.getStringSet("protected_dirs", null));
        assertEquals(app.getString(R.string.protect_succ), TestMedia.snackbar(dir.getWindow().getDecorView()));

        // With a PIN set, a wrong one protects nothing.
        prefs.edit().putStringSet("protected_dirs", new HashSet<>(Arrays.asList("/other"))).apply();
        // Once a password exists, the dialog only asks for the PIN. 9999 differs from 1234, so the
        // set keeps only /other and the snackbar reports failure.
        dir.onOptionsItemSelected(new RoboMenuItem(R.id.action_protect));
        pin = TestMedia.dialog();
        assertEquals(app.getString(R.string.pin), pin.getTitleView().getText().toString());
        ((EditText) pin.getCustomView().findViewById(R.id.pin_et)).setText("9999");
        TestMedia.yes();
        assertEquals(app.getString(R.string.protect_fail), TestMedia.snackbar(dir.getWindow().getDecorView()));
        assertEquals(new HashSet<>(Arrays.asList("/other")), prefs.getStringSet("protected_dirs", null));

        // A protected folder offers to stop protecting it: only that folder leaves the set.
        prefs.edit().putStringSet("protected_dirs", new HashSet<>(Arrays.asList("/other", folder))).apply();
        // Reopening reads the protected set, so the menu offers stop-protect. Confirming removes
        // only this folder and finishes the screen.
        VidDirActivity again = open(v).get();
        assertNotNull(again.toolbar.getMenu().findItem(R.id.action_stop_protect));
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop_protect));
        TestMedia.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(new HashSet<>(Arrays.asList("/other")), prefs.getStringSet("protected_dirs", null));
        assertTrue(again.isFinishing());

        // The folder is no longer protected, so stop-protect is absent. Excluding stores this
        // folder in excl_dirs and finishes the screen.
        VidDirActivity third = open(v).get();
        assertNull(third.toolbar.getMenu().findItem(R.id.action_stop_protect));
        third.onOptionsItemSelected(new RoboMenuItem(R.id.action_exclude));
        TestMedia.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(new HashSet<>(Arrays.asList(folder)), prefs.getStringSet("excl_dirs", null));
        assertTrue(third.isFinishing());
    }

    /**
     * Select all and share; delete to the bin, Undo, delete again: the file ends
     * in the bin with one deleted_files row.
     */
    @Test
    public void sharesAndDeletesToBinWithUndo() throws Exception {
        File a = TestMedia.video("Movies", "a.mp4");
        TestMedia.video("Movies", "b.mp4");
        TestMedia.host();
        VidDirActivity dir = open(a).get();
        // A long press starts the selection and select-all then takes both videos, so the bar's
        // title counts 2.
        TestMedia.longPress(TestMedia.list(dir), 0);
        TestMedia.cab(dir, R.id.action_select_all);
        assertEquals("2", TestMedia.cab(dir).getTitle().toString());
        TestMedia.cab(dir, R.id.action_share);
        // Sharing goes through a chooser, so the send intent is its EXTRA_INTENT. It carries both
        // videos as content URIs from the media video collection.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("video/*", share.getType());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertTrue(streams.get(0).toString().startsWith("content://media/external/video/media/"));
        // With the selection active, each tap takes an item out; once none is left, the main
        // toolbar shows again.
        TestMedia.item(dir, 0).performClick();
        TestMedia.item(dir, 1).performClick();
        assertEquals(View.VISIBLE, dir.toolbar.getVisibility());

        // The bin keeps the file under its own name in the app's external files folder, and the
        // row string has the shape binRows() produces.
        File bin = new File(app.getExternalFilesDir(null), "a.mp4");
        String row = bin.getPath() + " <- " + a.getPath();
        // Round 0 deletes and then undoes, which must restore a and remove both the bin file and
        // its row. Round 1 deletes again and stays deleted, ending with exactly one row.
        for (int round = 0; round < 2; round++) {
            TestMedia.longPress(TestMedia.list(dir), names(dir).indexOf("a.mp4"));
            TestMedia.cab(dir, R.id.action_delete);
            assertTrue(bin.exists());
            assertFalse(a.exists());
            assertEquals("[b.mp4]", names(dir).toString());
            assertEquals(Arrays.asList(row), TestMedia.binRows());
            assertEquals(app.getString(R.string.delete_succ), TestMedia.snackbar(dir.getWindow().getDecorView()));
            if (round == 0) {
                undo(dir);
                assertTrue(a.exists());
                assertFalse(bin.exists());
                assertEquals(0, TestMedia.binRows().size());
                assertEquals(2, names(dir).size());
            }
        }
        // the bin's folder is no destination for a copy or a move
        assertEquals("[Movies]", TestMedia.pickerFolders(ChooseFolderVidActivity.class).toString());
    }

    /** A video that can't be written into the chosen folder stays where it was, and the mixed batch is told as failed. */
    @Test
    public void copyOrMoveThatCannotWriteKeepsTheVideoAndSaysSo() throws Exception {
        // a is made 60 s newer than b, which fixes their order in the grid.
        File a = TestMedia.video("Movies", "a.mp4"), b = TestMedia.video("Movies", "b.mp4");
        a.setLastModified(b.lastModified() + 60_000);
        File clips = TestMedia.video("Clips", "c.mp4").getParentFile();
        // Clips holds folders under a's copy and move names, which no file can be written over.
        assertTrue(new File(clips, "a_copia.mp4/keep").mkdirs() && new File(clips, "a.mp4/keep").mkdirs());
        TestMedia.host();
        VidDirActivity dir = open(a).get();
        // In each round b reaches Clips while a meets the folder of the same name and stays. Since
        // the batch is mixed, the snackbar reports failure for copy and then for move.
        for (int action : new int[] {R.id.action_copy, R.id.action_move}) {
            TestMedia.longPress(TestMedia.list(dir), 0);
            TestMedia.cab(dir, R.id.action_select_all);
            TestMedia.cab(dir, action);
            // Entry 0 of the how-to dialog starts the video folder picker for a result.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent pick = shadowOf(dir).getNextStartedActivityForResult().intent;
            ChooseFolderVidActivity chooser = TestMedia.start(ChooseFolderVidActivity.class, pick);
            TestMedia.item(chooser, TestMedia.folders(TestMedia.list(chooser)).indexOf("Clips")).performClick();
            // The picker's result is passed back to the screen by hand, then the file work is
            // allowed to finish.
            shadowOf(dir).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            TestMedia.settle();
            assertTrue(a.isFile());
            assertEquals(app.getString(action == R.id.action_copy ? R.string.copy_fail : R.string.move_fail),
                    TestMedia.snackbar(dir.getWindow().getDecorView()));
        }
        // After both rounds b exists twice in Clips, as the copy and as the moved file, and no
        // longer exists in Movies; only a stays in the grid.
        assertTrue(new File(clips, "b_copia.mp4").isFile() && new File(clips, "b.mp4").isFile() && !b.exists());
        assertEquals(Arrays.asList("a.mp4"), names(dir));
    }

    /** Copy and move through ChooseFolderVidActivity (video folders only), each with Undo. */
    @Test
    public void copiesAndMovesThroughVideoFolderPicker() throws Exception {
        File a = TestMedia.video("Movies", "a.mp4");
        TestMedia.video("Clips", "c.mp4");
        // The image-only Pics folder must not appear in the video picker.
        TestMedia.image("Pics", "p.jpg", 0x0000ff);
        TestMedia.host();
        ActivityController<VidDirActivity> ctl = open(a);
        VidDirActivity dir = ctl.get();

        // A copy gets the _copia suffix, while a move keeps the name.
        File copy = new File(root, "Clips/a_copia.mp4");
        File moved = new File(root, "Clips/a.mp4");
        for (int action : new int[] {R.id.action_copy, R.id.action_move}) {
            TestMedia.longPress(TestMedia.list(dir), 0);
            TestMedia.cab(dir, action);
            AlertDialog how = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(how).clickOnItem(0);
            Intent pick = shadowOf(dir).getNextStartedActivityForResult().intent;
            assertEquals(ChooseFolderVidActivity.class.getName(), pick.getComponent().getClassName());
            ChooseFolderVidActivity chooser = TestMedia.start(ChooseFolderVidActivity.class, pick);
            assertEquals("[Clips, Movies]", TestMedia.folders(TestMedia.list(chooser)).toString());
            // Item 0 is Clips in the picker's order; tapping it finishes the picker with its
            // result.
            TestMedia.item(chooser, 0).performClick();
            assertTrue(chooser.isFinishing());
            shadowOf(dir).receiveResult(pick, shadowOf(chooser).getResultCode(),
                    shadowOf(chooser).getResultIntent());
            TestMedia.settle();

            if (action == R.id.action_copy) {
                assertTrue(copy.exists());
                assertTrue(a.exists());
                assertEquals(app.getString(R.string.copy_succ), TestMedia.snackbar(dir.getWindow().getDecorView()));
                undo(dir);
                assertFalse(copy.exists());
            } else {
                assertTrue(moved.exists());
                assertFalse(a.exists());
                // After the move Movies is empty, and Undo brings its one video back.
                assertEquals(0, TestMedia.list(dir).getAdapter().getItemCount());
                assertEquals(app.getString(R.string.move_succ), TestMedia.snackbar(dir.getWindow().getDecorView()));
                undo(dir);
                assertTrue(a.exists());
                assertFalse(moved.exists());
                assertEquals(1, TestMedia.list(dir).getAdapter().getItemCount());
            }
        }
    }
}
