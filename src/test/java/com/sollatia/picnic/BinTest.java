package com.sollatia.picnic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job 12, the recycle bin: what the bin holds, opening, recover + Undo, delete for good, empty. */
@RunWith(RobolectricTestRunner.class)
public class BinTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Moves a file into the bin as the app's delete does: into the bin folder, its index row and a deleted_files row. */
    private File toBin(File file, long modified) {
        File bin = new File(app.getExternalFilesDir(null), file.getName());
        assertTrue(file.renameTo(bin));
        bin.setLastModified(modified);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, bin.getAbsolutePath());
        app.getContentResolver().update(MediaStore.Files.getContentUri("external"), values,
                MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        ContentValues row = new ContentValues();
        row.put("current_path", bin.getAbsolutePath());
        row.put("old_path", file.getAbsolutePath());
        row.put("elimination_date", "2030-01-01 10:00:00");
        new BinDB(app).getWritableDatabase().insertOrThrow("deleted_files", null, row);
        return bin;
    }

    /** Bin rows: current_path -> old_path, in current_path order. */
    private String rows() {
        Cursor c = new BinDB(app).getReadableDatabase().query("deleted_files",
                new String[] {"current_path", "old_path"}, null, null, null, null, "current_path");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext())
            s.append(new File(c.getString(0)).getName()).append('>').append(c.getString(1)).append(';');
        c.close();
        return s.toString();
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.list);
    }

    private static View item(Activity a, int pos) {
        RecyclerView list = list(a);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The selection bar's item, clicked as the user does. */
    private static void cab(Activity a, int id) {
        Toolbar bar = (Toolbar) a.findViewById(R.id.cab_stub);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        TestMedia.settle();
    }

    private static TextView text(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), s);
                if (t != null)
                    return t;
            }
        return null;
    }

    private BinActivity start() {
        BinActivity a = Robolectric.buildActivity(BinActivity.class, new Intent(app, BinActivity.class)).setup().get();
        TestMedia.settle();
        return a;
    }

    @Test
    public void binListsItsItemsAndOpensThem() throws Exception {
        File a = TestMedia.image("DCIM", "a.jpg", 0xff0000), v = TestMedia.video("DCIM", "v.mp4");
        File b = TestMedia.image("DCIM", "b.jpg", 0x00ff00);
        TestMedia.image("DCIM", "kept.jpg", 0x0000ff);
        TestMedia.host();
        a = toBin(a, 3000_000L);
        v = toBin(v, 2000_000L);
        b = toBin(b, 1000_000L);
        BinActivity bin = start();

        assertEquals(3, list(bin).getAdapter().getItemCount());
        item(bin, 2).performClick();
        Intent photo = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertArrayEquals(new String[] {a.getPath(), b.getPath()}, photo.getStringArrayExtra("files_list"));
        assertEquals(1, photo.getIntExtra("pos", -1));
        assertEquals(2, photo.getIntExtra("pages", -1));
        assertTrue(photo.getBooleanExtra("isFromBin", false));

        item(bin, 1).performClick();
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
        assertTrue(b.getParentFile().delete());
        BinActivity bin = start();

        item(bin, 0).performLongClick();
        cab(bin, R.id.action_select_all);
        assertEquals("2", ((Toolbar) bin.findViewById(R.id.cab_stub)).getTitle().toString());
        cab(bin, R.id.action_recover);

        // Back where they were (the gone folder made again), out of the bin and its table.
        assertTrue(a.isFile() && b.isFile());
        assertFalse(binA.exists() || binB.exists());
        assertEquals("", rows());
        assertEquals(0, list(bin).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, bin.findViewById(R.id.no_folders).getVisibility());
        TextView told = text(bin.getWindow().getDecorView(), bin.getString(R.string.recover_succ));
        assertNotNull(told);

        ((View) told.getParent()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        TestMedia.settle();
        assertTrue(binA.isFile() && binB.isFile());
        assertFalse(a.exists() || b.exists());
        assertEquals("a.jpg>" + a.getPath() + ";b.jpg>" + b.getPath() + ";", rows());
        assertEquals(2, list(bin).getAdapter().getItemCount());
    }

    @Test
    public void recoverThatCannotWriteLeavesTheFileInTheBin() throws Exception {
        File blocker = TestMedia.video("DCIM", "blocker");
        File a = TestMedia.image("DCIM", "a.jpg", 0xff0000);
        TestMedia.host();
        File binA = toBin(a, 1000_000L);
        // Its folder cannot be made again (a file has the folder's path) nor written, as on a card without access.
        ContentValues old = new ContentValues();
        old.put("old_path", new File(blocker, "a.jpg").getPath());
        new BinDB(app).getWritableDatabase().update("deleted_files", old, null, null);
        BinActivity bin = start();

        item(bin, 0).performLongClick();
        cab(bin, R.id.action_recover);

        assertTrue(binA.isFile());
        assertEquals("a.jpg>" + new File(blocker, "a.jpg").getPath() + ";", rows());
        assertNotNull(text(bin.getWindow().getDecorView(), bin.getString(R.string.recover_fail)));
    }

    @Test
    public void deleteForGoodAndEmptyBinRemoveFilesAndRows() throws Exception {
        File v = TestMedia.video("DCIM", "v.mp4"), b = TestMedia.image("DCIM", "b.jpg", 0x00ff00);
        File a = TestMedia.image("DCIM", "a.jpg", 0xff0000);
        TestMedia.host();
        String keptRows = "b.jpg>" + b.getPath() + ";v.mp4>" + v.getPath() + ";";
        a = toBin(a, 3000_000L);
        v = toBin(v, 2000_000L);
        b = toBin(b, 1000_000L);
        BinActivity bin = start();

        item(bin, 0).performLongClick();
        cab(bin, R.id.action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestMedia.settle();
        assertFalse(a.exists());
        assertTrue(v.exists() && b.exists());
        assertEquals(keptRows, rows());
        assertEquals(2, list(bin).getAdapter().getItemCount());
        assertNotNull(text(bin.getWindow().getDecorView(), bin.getString(R.string.delete_succ)));

        bin.onOptionsItemSelected(new RoboMenuItem(R.id.action_empty));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestMedia.settle();
        assertFalse(v.exists() || b.exists());
        assertEquals("", rows());
        assertEquals(0, list(bin).getAdapter().getItemCount());
        Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                MediaStore.MediaColumns.DATA + " like ?", new String[] {app.getExternalFilesDir(null) + "%"}, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
