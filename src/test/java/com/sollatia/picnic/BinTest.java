/*
 * Runs BinActivity under Robolectric against files made by TestMedia. toBin imitates the app's
 * delete step: it moves a file into the app's external files folder, points the media index row at
 * the new path, and records a deleted_files row in BinDB. The tests then drive the screen through
 * clicks, the contextual bar and dialogs, and check the files on disk, the BinDB rows as "current
 * <- old" strings, the adapter count and the messages shown.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;

/** The recycle bin: what the bin holds, opening, recover + Undo, delete for good, empty. */
@RunWith(RobolectricTestRunner.class)
public class BinTest {

    /**
     * The Robolectric application, used for folders, the content resolver, BinDB and started
     * intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Moves a file into the bin as the app's delete does: into the bin folder, its index row and a deleted_files row. */
    private File toBin(File file, long modified) {
        // The bin file keeps the original name inside the app's external files folder.
        File bin = new File(app.getExternalFilesDir(null), file.getName());
        assertTrue(file.renameTo(bin));
        // The modified time orders the bin list. The asserts below show the newest first: item 0
        // is the file given the largest time.
        bin.setLastModified(modified);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, bin.getAbsolutePath());
        // Moves the media index row from the old path to the bin path, as the app's delete does.
        app.getContentResolver().update(MediaStore.Files.getContentUri("external"), values,
                MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        ContentValues row = new ContentValues();
        row.put("current_path", bin.getAbsolutePath());
        row.put("old_path", file.getAbsolutePath());
        // A fixed elimination date keeps every row alike.
        row.put("elimination_date", "2030-01-01 10:00:00");
        new BinDB(app).getWritableDatabase().insertOrThrow("deleted_files", null, row);
        return bin;
    }

    private BinActivity start() {
        return TestMedia.start(BinActivity.class, new Intent(app, BinActivity.class));
    }

    @Test
    public void binListsItsItemsAndOpensThem() throws Exception {
        // kept.jpg never enters the bin, so the count of 3 below shows that the bin lists only its
        // own items.
        File a = TestMedia.image("DCIM", "a.jpg", 0xff0000), v = TestMedia.video("DCIM", "v.mp4");
        File b = TestMedia.image("DCIM", "b.jpg", 0x00ff00);
        TestMedia.image("DCIM", "kept.jpg", 0x0000ff);
        TestMedia.host();
        a = toBin(a, 3000_000L);
        v = toBin(v, 2000_000L);
        b = toBin(b, 1000_000L);
        BinActivity bin = start();

        assertEquals(3, TestMedia.list(bin).getAdapter().getItemCount());
        // Item 2 is b, the oldest. Photos open with a list of the bin's images only, a then b, so
        // the video is left out and b is at index 1 of 2 pages.
        TestMedia.item(bin, 2).performClick();
        Intent photo = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertArrayEquals(new String[] {a.getPath(), b.getPath()}, photo.getStringArrayExtra("files_list"));
        assertEquals(1, photo.getIntExtra("pos", -1));
        assertEquals(2, photo.getIntExtra("pages", -1));
        assertTrue(photo.getBooleanExtra("isFromBin", false));

        // Item 1 is the video. It opens VideoActivity with just its path and the bin flag.
        TestMedia.item(bin, 1).performClick();
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(v.getPath(), video.getStringExtra("path"));
        assertTrue(video.getBooleanExtra("isFromBin", false));
    }

    @Test
    public void recoverPutsTheFilesBackAndUndoReturnsThemToTheBin() throws Exception {
        File a = TestMedia.image("DCIM", "a.jpg", 0xff0000);
        File b = TestMedia.image("Pictures/Old", "b.jpg", 0x00ff00);
        TestMedia.host();
        File binA = toBin(a, 2000_000L), binB = toBin(b, 1000_000L);
        // Removes b's original folder, so recovering b has to create Pictures/Old again.
        assertTrue(b.getParentFile().delete());
        BinActivity bin = start();

        // A long click starts selection mode, and select all brings the bar's title to the count,
        // 2.
        TestMedia.item(bin, 0).performLongClick();
        TestMedia.cab(bin, R.id.action_select_all);
        assertEquals("2", TestMedia.cab(bin).getTitle().toString());
        TestMedia.cab(bin, R.id.action_recover);

        // Back where they were (the gone folder made again), out of the bin and its table.
        assertTrue(a.isFile() && b.isFile());
        assertFalse(binA.exists() || binB.exists());
        assertEquals(0, TestMedia.binRows().size());
        assertEquals(0, TestMedia.list(bin).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, bin.findViewById(R.id.no_folders).getVisibility());
        TextView told = TestMedia.withText(bin.getWindow().getDecorView(), bin.getString(R.string.recover_succ));
        assertNotNull(told);

        ((View) told.getParent()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        TestMedia.settle();
        assertTrue(binA.isFile() && binB.isFile());
        assertFalse(a.exists() || b.exists());
        // After Undo, both files are back at their bin paths and both rows are recorded again.
        assertEquals(Arrays.asList(binA + " <- " + a, binB + " <- " + b), TestMedia.binRows());
        assertEquals(2, TestMedia.list(bin).getAdapter().getItemCount());
    }

    @Test
    public void recoverThatCannotWriteLeavesTheFileInTheBin() throws Exception {
        // A file named blocker takes the path a folder would need, so the recovery cannot create
        // the folder.
        File blocker = TestMedia.video("DCIM", "blocker");
        File a = TestMedia.image("DCIM", "a.jpg", 0xff0000);
        TestMedia.host();
        File binA = toBin(a, 1000_000L);
        // Its folder cannot be made again (a file has the folder's path) nor written, as on a card without access.
        ContentValues old = new ContentValues();
        old.put("old_path", new File(blocker, "a.jpg").getPath());
        // No where clause, so every row, here only a's, gets the blocked old path.
        new BinDB(app).getWritableDatabase().update("deleted_files", old, null, null);
        BinActivity bin = start();

        TestMedia.item(bin, 0).performLongClick();
        TestMedia.cab(bin, R.id.action_recover);

        // The failed recovery leaves the file, the row and the list as they were, and shows
        // recover_fail.
        assertTrue(binA.isFile());
        assertEquals(Arrays.asList(binA + " <- " + new File(blocker, "a.jpg")), TestMedia.binRows());
        assertNotNull(TestMedia.withText(bin.getWindow().getDecorView(), bin.getString(R.string.recover_fail)));
    }

    @Test
    public void deleteForGoodAndEmptyBinRemoveFilesAndRows() throws Exception {
        File v = TestMedia.video("DCIM", "v.mp4"), b = TestMedia.image("DCIM", "b.jpg", 0x00ff00);
        File a = TestMedia.image("DCIM", "a.jpg", 0xff0000);
        TestMedia.host();
        // The original paths are kept for the row strings, since v and b are reassigned to their
        // bin paths.
        File oldV = v, oldB = b;
        a = toBin(a, 3000_000L);
        v = toBin(v, 2000_000L);
        b = toBin(b, 1000_000L);
        BinActivity bin = start();

        // Item 0 is a, the newest. It is deleted after the confirmation dialog is accepted with
        // yes.
        TestMedia.item(bin, 0).performLongClick();
        TestMedia.cab(bin, R.id.action_delete);
        TestMedia.yes();
        assertFalse(a.exists());
        assertTrue(v.exists() && b.exists());
        assertEquals(Arrays.asList(b + " <- " + oldB, v + " <- " + oldV), TestMedia.binRows());
        assertEquals(2, TestMedia.list(bin).getAdapter().getItemCount());
        assertNotNull(TestMedia.withText(bin.getWindow().getDecorView(), bin.getString(R.string.delete_succ)));

        // Empty is reached through the options menu and also needs confirmation.
        bin.onOptionsItemSelected(new RoboMenuItem(R.id.action_empty));
        TestMedia.yes();
        assertFalse(v.exists() || b.exists());
        assertEquals(0, TestMedia.binRows().size());
        assertEquals(0, TestMedia.list(bin).getAdapter().getItemCount());
        // Searches the media index for any path under the bin folder. None should remain, so
        // emptying also removes the index rows.
        Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                MediaStore.MediaColumns.DATA + " like ?", new String[] {app.getExternalFilesDir(null) + "%"}, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
