/*
 * Robolectric tests that drive DirectoryActivity, the screen for one media folder, through its
 * photo grid, sort and grid-size menus, selection toolbar, share, delete-to-bin, copy, move,
 * details screen and slideshow. Each test first writes image files with set modification times
 * through image(), calls TestMedia.host(), and only then opens the screen with open(), which
 * builds the extras from the cover file's media row. Actions go through menus, popups, dialogs and
 * activity results, and TestMedia.settle() runs after each asynchronous step. The asserts then
 * check files on disk, media rows read back through bucketOf, the grid's paths and the snackbar,
 * and each Undo is pressed through snackbarAction.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    /**
     * The Robolectric application, used as the context and, through shadowOf, to read the intents
     * that the screens start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base modification time in epoch milliseconds; image() adds whole minutes to it, so a larger
     * minutes argument makes a newer file.
     */
    private static final long BASE = 1_500_000_000_000L;

    /** The folder grid, its sort and grid size, and the details screen. */
    @Test
    public void folderGridSortGridSizeAndDetails() throws Exception {
        File b = image("Pics/Trips", "b.jpg", 1);
        File a = image("Pics/Trips", "a.jpg", 2);
        File c = image("Pics/Trips", "c.jpg", 3);
        TestMedia.host();
        // Files b, a and c get minutes 1, 2 and 3, so the default newest-first order below is c,
        // a, b.
        DirectoryActivity dir = open(c);
        RecyclerView grid = dir.findViewById(R.id.list);
        assertEquals(Arrays.asList(c.getPath(), a.getPath(), b.getPath()), TestMedia.paths(grid));

        dir.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
        // order_0 turns the grid to ascending name order, so it becomes a, b, c.
        TestMedia.choosePopupItem(R.id.order_0);
        assertEquals(Arrays.asList(a.getPath(), b.getPath(), c.getPath()), TestMedia.paths(grid));
        dir.onOptionsItemSelected(new RoboMenuItem(R.id.action_visual));
        TestMedia.choosePopupItem(R.id.grid_large);
        // Picking grid_large stores the value 2 under "photos_grid", and the layout manager
        // switches to 5 columns.
        assertEquals(2, TestMedia.prefs().getInt("photos_grid", 0));
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        shadowOf(dir).clickMenuItem(R.id.action_detail);
        // The details menu item starts InfoDirActivity, and its intent is rebuilt into a live
        // activity so that its text fields can be read.
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoDirActivity.class.getName(), details.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(InfoDirActivity.class, details).setup().get();
        assertEquals("Trips", TestMedia.text(info, R.id.name));
        // The path field shows the folder path with a trailing separator.
        assertEquals(a.getParent() + "/", TestMedia.text(info, R.id.path));
        assertEquals("3 photos", TestMedia.text(info, R.id.file_number));
    }

    /** Selection: share, select all, delete to the bin (a Bin.db row) and Undo. */
    @Test
    public void selectionShareSelectAllDeleteToBinAndUndo() throws Exception {
        File a = image("Pics/A", "a.jpg", 1);
        File b = image("Pics/A", "b.jpg", 2);
        TestMedia.host();
        // a has minute 1 and b has minute 2, so the grid shows b at position 0 and a at position
        // 1.
        DirectoryActivity dir = open(a);
        RecyclerView grid = dir.findViewById(R.id.list);
        PhotoAdapter adapter = (PhotoAdapter) grid.getAdapter();
        // A long press on position 0 starts selection mode with b selected, and the action bar
        // title counts the selected items.
        TestMedia.longPress(grid, 0);
        Toolbar cab = TestMedia.cab(dir);
        assertEquals("1", cab.getTitle().toString());

        TestMedia.cab(dir, R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share action starts a chooser, and the real ACTION_SEND_MULTIPLE intent is its
        // EXTRA_INTENT; paths() resolves the stream Uris back to file paths.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(Arrays.asList(b.getPath()), paths(share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));

        TestMedia.cab(dir, R.id.action_select_all);
        assertEquals(2, adapter.getSelectedCount());
        assertEquals("2", cab.getTitle().toString());
        // Tapping a while select-all is on deselects it, which leaves only index 0 (b) selected.
        TestMedia.item(grid, 1).performClick();
        assertEquals(Arrays.asList(0), Arrays.asList(adapter.getSelectedIndices()));

        TestMedia.cab(dir, R.id.action_delete);
        // Deleting moves b into the app's external files folder under the same name and records a
        // bin row of the form "binned <- original".
        File binned = new File(app.getExternalFilesDir(null), b.getName());
        assertFalse(b.exists());
        assertTrue(binned.exists());
        assertEquals(Arrays.asList(a.getPath()), TestMedia.paths(grid));
        assertEquals(Arrays.asList(binned + " <- " + b), TestMedia.binRows());
        // the bin's folder is no destination for a copy or a move
        assertEquals(Arrays.asList("A"), TestMedia.pickerFolders(ChooseFolderActivity.class));

        // Undo from the "Deleted" snackbar moves b back, removes the bin copy and drops the bin
        // row.
        snackbarAction(dir, "Deleted").performClick();
        TestMedia.settle();
        assertTrue(b.exists());
        assertFalse(binned.exists());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(0, TestMedia.binRows().size());
    }

    /**
     * Rule: a copy into a folder that has the name already gets the "_copia" name (through
     * ChooseFolderActivity), and a move goes across folders (through the folder chooser dialog): files on
     * disk and media rows; each with Undo.
     */
    @Test
    public void copyNamingAndMoveAcrossFoldersWithUndo() throws Exception {
        // x.jpg gets minute 2 and y.jpg gets minute 1, so x is at grid position 0 and y at
        // position 1.
        File a1 = image("Pics/A", "x.jpg", 2);
        File a2 = image("Pics/A", "y.jpg", 1);
        File bx = TestMedia.image("Pics/B", "x.jpg", 0x0000ff);
        // B's own x.jpg bytes are kept so the test can prove that the copy never overwrites them.
        byte[] bxBytes = Files.readAllBytes(bx.toPath());
        TestMedia.host();
        DirectoryActivity dir = open(a1);
        RecyclerView grid = dir.findViewById(R.id.list);

        // copy x.jpg into B, which has an x.jpg
        TestMedia.longPress(grid, 0);
        TestMedia.cab(dir, R.id.action_copy);
        // Item 0 of the copy dialog takes the ChooseFolderActivity route; the move below takes
        // item 1, the folder chooser dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult choose = shadowOf(dir).getNextStartedActivityForResult();
        assertEquals(ChooseFolderActivity.class.getName(), choose.intent.getComponent().getClassName());
        ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class, choose.intent).setup().get();
        RecyclerView folders = chooser.findViewById(R.id.list);
        // The row for B is found by its folder name, because the chooser's row order is not fixed
        // here.
        TestMedia.item(folders, TestMedia.folders(folders).indexOf("B")).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's result is handed back to DirectoryActivity by hand; without this, the copy
        // would never start.
        shadowOf(dir).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TestMedia.settle();
        // Because B already holds x.jpg, the copy is named x_copia.jpg, with the suffix placed
        // before the extension.
        File copy = new File(bx.getParent(), "x_copia.jpg");
        assertTrue(copy.exists());
        assertTrue(a1.exists());
        assertTrue(Arrays.equals(bxBytes, Files.readAllBytes(bx.toPath())));
        assertTrue(Arrays.equals(Files.readAllBytes(a1.toPath()), Files.readAllBytes(copy.toPath())));
        // The copy gets a media row in B's bucket, next to the existing x.jpg.
        assertEquals(bucketOf(bx), bucketOf(copy));
        snackbarAction(dir, "Copied").performClick();
        TestMedia.settle();
        assertFalse(copy.exists());
        // Undo deletes the copied file and its media row, so bucketOf finds nothing.
        assertEquals(null, bucketOf(copy));

        // move y.jpg to B through the folder chooser dialog
        TestMedia.longPress(grid, 1);
        TestMedia.cab(dir, R.id.action_move);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestMedia.settle();
        // The folder chooser dialog is the newest fragment, so it is taken from the end of the
        // fragment list.
        DialogFragment folderChooser = (DialogFragment) dir.getSupportFragmentManager().getFragments()
                .get(dir.getSupportFragmentManager().getFragments().size() - 1);
        MaterialDialog dialog = (MaterialDialog) folderChooser.getDialog();
        goTo(dialog, bx.getParentFile());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        TestMedia.settle();
        File moved = new File(bx.getParent(), "y.jpg");
        assertFalse(a2.exists());
        assertTrue(moved.exists());
        // After the move, y.jpg has left A's bucket, its new row sits in B's bucket, and the grid
        // keeps only x.jpg.
        assertEquals(null, bucketOf(a2));
        assertEquals(bucketOf(bx), bucketOf(moved));
        assertEquals(Arrays.asList(a1.getPath()), TestMedia.paths(grid));
        snackbarAction(dir, "Moved").performClick();
        TestMedia.settle();
        assertTrue(a2.exists());
        assertFalse(moved.exists());
        // Undo moves y.jpg back, and its media row returns to A's bucket.
        assertEquals(bucketOf(a1), bucketOf(a2));
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    /** A photo that can't be written into the chosen folder stays where it was, and the mixed batch is told as failed. */
    @Test
    public void copyOrMoveThatCannotWriteKeepsThePhotoAndSaysSo() throws Exception {
        // x has minute 2 and y has minute 1, so long-pressing position 0 selects x, and select-all
        // then adds y.
        File x = image("Pics/A", "x.jpg", 2), y = image("Pics/A", "y.jpg", 1);
        File c = TestMedia.image("Pics/C", "c.jpg", 0x0000ff).getParentFile();
        // C holds folders under x's copy and move names, which no file can be written over.
        assertTrue(new File(c, "x_copia.jpg/keep").mkdirs() && new File(c, "x.jpg/keep").mkdirs());
        TestMedia.host();
        DirectoryActivity dir = open(x);
        RecyclerView grid = dir.findViewById(R.id.list);
        // The same mixed batch of x and y is first copied and then moved into C, through
        // ChooseFolderActivity both times.
        for (int action : new int[] {R.id.action_copy, R.id.action_move}) {
            TestMedia.longPress(grid, 0);
            TestMedia.cab(dir, R.id.action_select_all);
            TestMedia.cab(dir, action);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShadowActivity.IntentForResult choose = shadowOf(dir).getNextStartedActivityForResult();
            ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class, choose.intent).setup().get();
            RecyclerView folders = chooser.findViewById(R.id.list);
            TestMedia.item(folders, TestMedia.folders(folders).indexOf("C")).performClick();
            shadowOf(dir).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            TestMedia.settle();
            // x stays a file after each pass, and the snackbar shows the failure text of that
            // action, even though y went through.
            assertTrue(x.isFile());
            assertEquals(app.getString(action == R.id.action_copy ? R.string.copy_fail : R.string.move_fail),
                    TestMedia.snackbar(dir.getWindow().getDecorView()));
        }
        // After both passes, C holds y_copia.jpg from the copy and y.jpg from the move, and y has
        // left A.
        assertTrue(new File(c, "y_copia.jpg").isFile() && new File(c, "y.jpg").isFile() && !y.exists());
        // The grid keeps only x, because the move of y succeeded.
        assertEquals(Arrays.asList(x.getPath()), TestMedia.paths(grid));
    }

    /** The slideshow: random order and time settings, then the folder's images one after another. */
    @Test
    public void slideshowShowsFolderImagesOneAfterAnother() throws Exception {
        // s1, s2 and s3 get minutes 3, 2 and 1, so the folder order is s1, s2, s3.
        File s1 = image("Pics/S", "s1.jpg", 3);
        File s2 = image("Pics/S", "s2.jpg", 2);
        File s3 = image("Pics/S", "s3.jpg", 1);
        TestMedia.host();
        DirectoryActivity dir = open(s1);
        shadowOf(dir).clickMenuItem(R.id.action_slideshow);
        Intent start = shadowOf(app).getNextStartedActivity();
        // The slideshow menu passes the folder path with a trailing separator as the "dir" extra.
        assertEquals(s1.getParent() + "/", start.getStringExtra("dir"));
        SlideshowSettingsActivity show = Robolectric.buildActivity(SlideshowSettingsActivity.class, start).setup().get();

        SwitchCompat random = show.findViewById(R.id.rand_slide_switch);
        // Each tap on the random switch writes "rand_slide" at once, first true and then false, so
        // the run below is in folder order.
        random.performClick();
        assertTrue(TestMedia.prefs().getBoolean("rand_slide", false));
        random.performClick();
        assertFalse(TestMedia.prefs().getBoolean("rand_slide", true));
        ((SeekBar) show.findViewById(R.id.trans_time_sb)).setProgress(1);
        // Seek bar progress 1 stores 2 under "trans_time", and the label shows "2 s".
        assertEquals(2, TestMedia.prefs().getInt("trans_time", 0));
        assertEquals("2 s", TestMedia.text(show, R.id.trans_time_text));

        show.findViewById(R.id.start_btn).performClick();
        View slide = show.findViewById(R.id.slide_img);
        assertEquals(View.VISIBLE, slide.getVisibility());
        List<String> seen = new ArrayList<>();
        // Four frames, each read and then followed by 2 seconds of looper time: the slides go s1,
        // s2, s3, then wrap back to s1.
        for (int i = 0; i < 4; i++) {
            seen.add(slide.getContentDescription().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(Arrays.asList("s1.jpg", "s2.jpg", "s3.jpg", "s1.jpg"), seen);
        // Back stops the slideshow and hides the slide view, but it leaves the settings activity
        // open.
        show.onBackPressed();
        assertEquals(View.GONE, slide.getVisibility());
        assertFalse(show.isFinishing());
    }

    /** An image whose modification time is BASE plus the given minutes. */
    private static File image(String folder, String name, int minutes) throws Exception {
        File f = TestMedia.image(folder, name, 0x10 * minutes);
        // The time is BASE plus minutes × 60 000 ms; for example, minutes 3 gives BASE + 180 000.
        f.setLastModified(BASE + minutes * 60_000L);
        return f;
    }

    /** DirectoryActivity with the extras PhotoListActivity.itemClicked gives it for the folder of cover. */
    static DirectoryActivity open(File cover) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectoryActivity.class);
        // The "id" extra is the bucket id of the cover's media row, so the cover must already have
        // one.
        intent.putExtra("id", bucketOf(cover));
        intent.putExtra("name", cover.getParentFile().getName());
        intent.putExtra("path", cover.getPath());
        // The "action" and "type" extras are set explicitly to null strings.
        intent.putExtra("action", (String) null);
        intent.putExtra("type", (String) null);
        return TestMedia.start(DirectoryActivity.class, intent);
    }

    /** The bucket id of the file's media row, or null if it has none. */
    private static String bucketOf(File f) {
        // The media row is looked up by its DATA column, which holds the absolute file path.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{f.getPath()}, null)) {
            // The first matching row's bucket id is returned, or null when no row matches, as
            // after an undone copy or a moved-away file.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Each content Uri is queried for its DATA path, and the list keeps the Uri order, with null
     * for a Uri that has no row.
     */
    private List<String> paths(List<Uri> uris) {
        List<String> paths = new ArrayList<>();
        for (Uri u : uris)
            try (Cursor c = app.getContentResolver().query(u, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                paths.add(c.moveToFirst() ? c.getString(0) : null);
            }
        return paths;
    }

    /** The action button of the newest snackbar, which shows this text. */
    private static View snackbarAction(Activity a, String message) {
        // Settling first lets the snackbar appear; the text is asserted before its action view is
        // returned for a click.
        TestMedia.settle();
        assertEquals("snackbar", message, TestMedia.snackbar(a.getWindow().getDecorView()));
        return TestMedia.snackbarAction(a.getWindow().getDecorView());
    }

    /** Walks the folder chooser dialog to the folder by clicking its rows: "..", then each folder name. */
    private static void goTo(MaterialDialog dialog, File target) {
        List<String> segments = new ArrayList<>();
        // The segments run from the top folder down to the target, root excluded; for example,
        // /x/y gives [x, y].
        for (File f = target; f.getParentFile() != null; f = f.getParentFile()) segments.add(0, f.getName());
        clickRow(dialog, 0); // "..": from /storage up to /
        for (String s : segments) {
            // Each segment must be a row of the current listing; a miss fails with the rows on
            // show.
            int i = dialog.getItems().indexOf(s);
            assertTrue(s + " in " + dialog.getItems(), i >= 0);
            clickRow(dialog, i);
        }
        // The dialog's title shows the path of the folder it is in, so it must equal the target at
        // the end.
        assertEquals(target.getPath(), dialog.getTitleView().getText().toString());
    }

    private static void clickRow(MaterialDialog dialog, int i) {
        // Scrolling first and then settling makes sure a view holder exists at position i;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        dialog.getRecyclerView().scrollToPosition(i);
        TestMedia.settle();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(i).itemView.performClick();
        TestMedia.settle();
    }
}
