/*
 * Exercises the folder list (PhotoListActivity) with Robolectric over image files that TestMedia
 * writes to emulated external storage. Each test writes its images first, then calls
 * TestMedia.host(), and only then starts the activity through photos(). It then drives menus,
 * popups, taps, selection and dialogs, and asserts on the shown folder names, on started intents
 * and on files on disk. The activity and the assertions share one preference store, so choices
 * made in the UI, such as grid size, order, excluded, protected and PIN, are read back as keys of
 * that store, and some tests change keys directly to steer the next listing.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same store the activity saves its choices in: tests read back what a popup chose and
     * also write keys themselves before reopening a menu.
     */
    private final SharedPreferences prefs = TestMedia.prefs();

    /** The folder grid, grid size, and a tap opens the folder with DirectoryActivity's extras. */
    @Test
    public void photosListsFoldersAndTapOpensFolder() throws Exception {
        TestMedia.image("DCIM/Camera", "c1.jpg", 0xff0000);
        File t1 = TestMedia.image("Pictures/Trips", "t1.jpg", 0x00ff00);
        TestMedia.image("Pictures/Trips", "t2.jpg", 0x0000ff);
        // Makes t1 one minute newer than the files written around it, so the two folders no longer
        // share the same modification times.
        t1.setLastModified(t1.lastModified() + 60000);
        TestMedia.host();
        PhotoListActivity a = photos(new Intent());
        RecyclerView list = a.findViewById(R.id.list);
        // TestMedia.folders gives the names in shown order; the default order puts Camera before
        // Trips.
        assertEquals(Arrays.asList("Camera", "Trips"), TestMedia.folders(list));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_visual));
        TestMedia.choosePopupItem(R.id.grid_large);
        // The large grid choice is stored as 2 under "folders_grid" and turns the grid into 4
        // columns.
        assertEquals(2, prefs.getInt("folders_grid", 0));
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Lets pending main-thread work run before the view holder at position 1 is looked up and
        // clicked.
        TestMedia.settle();
        // Position 1 is Trips, per the order asserted above, so the started intent must name
        // Trips.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DirectoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Trips", next.getStringExtra("name"));
        // the folder opens on its images
        DirectoryActivity dir = TestMedia.start(DirectoryActivity.class, next);
        // Trips holds t1 and t2, so the folder's grid has two items.
        assertEquals(2, ((RecyclerView) dir.findViewById(R.id.list)).getAdapter().getItemCount());
        assertFalse(dir.isFinishing());
    }

    /** Rule: the six folder orders, Camera pinned first (only a Camera folder), and not pinned when off. */
    @Test
    public void sixOrdersWithCameraFirst() throws Exception {
        String[] folders = {"DCIM/Camera", "Pics/Alpha", "Pics/Mid", "Pics/Zulu"};
        // Offsets in seconds from base, one per folder in the order of the folders array; Camera's
        // 2500 and 1300 fall between the others, so any order that did not pin it would place it
        // mid-list.
        long[] modified = {2500, 3000, 1000, 2000};
        long[] taken = {1300, 1200, 1100, 1400};
        long base = 1_500_000_000_000L;
        File[] files = new File[4];
        for (int i = 0; i < 4; i++) {
            files[i] = TestMedia.image(folders[i], "p.jpg", 0x808080);
            // Converted to milliseconds: Alpha, for example, is set to base + 3,000,000 ms.
            files[i].setLastModified(base + modified[i] * 1000);
        }
        // Rows must exist in the media store before DATE_TAKEN can be written into them below,
        // because the update finds each row by its file path in DATA.
        TestMedia.host();
        for (int i = 0; i < 4; i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATE_TAKEN, base + taken[i] * 1000);
            app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v,
                    MediaStore.Images.Media.DATA + "=?", new String[]{files[i].getAbsolutePath()});
        }
        PhotoListActivity a = photos(new Intent());
        RecyclerView list = a.findViewById(R.id.list);
        int[] orders = {R.id.order_0, R.id.order_1, R.id.order_2, R.id.order_3, R.id.order_4, R.id.order_5};
        // Without Camera: order 0 is by name A-Z, 1 by name Z-A, 2 newest modified first (Alpha
        // 3000, Zulu 2000, Mid 1000), 3 oldest modified first, 4 newest taken first (Zulu 1400,
        // Alpha 1200, Mid 1100), 5 oldest taken first; Camera heads every row.
        String[][] expected = {
                {"Camera", "Alpha", "Mid", "Zulu"}, {"Camera", "Zulu", "Mid", "Alpha"},
                {"Camera", "Alpha", "Zulu", "Mid"}, {"Camera", "Mid", "Zulu", "Alpha"},
                {"Camera", "Zulu", "Alpha", "Mid"}, {"Camera", "Mid", "Alpha", "Zulu"}};
        for (int o = 0; o < 6; o++) {
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
            TestMedia.choosePopupItem(orders[o]);
            // The popup's position among the six items is what gets saved as "main_order".
            assertEquals(o, prefs.getInt("main_order", -1));
            assertEquals("order " + o, Arrays.asList(expected[o]), TestMedia.folders(list));
        }
        // without a Camera folder nothing is pinned: oldest modified first
        prefs.edit().putStringSet("excl_dirs", new HashSet<>(Arrays.asList(files[0].getParent()))).apply();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
        TestMedia.choosePopupItem(R.id.order_3);
        // Modified offsets 1000, 2000 and 3000 seconds give Mid, Zulu, Alpha.
        assertEquals(Arrays.asList("Mid", "Zulu", "Alpha"), TestMedia.folders(list));
        // Camera first off: Camera takes its place by name
        prefs.edit().remove("excl_dirs").putBoolean("camera_order", false).apply();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
        TestMedia.choosePopupItem(R.id.order_0);
        // With pinning off, order 0 sorts Camera by name, between Alpha and Mid.
        assertEquals(Arrays.asList("Alpha", "Camera", "Mid", "Zulu"), TestMedia.folders(list));
    }

    /** Rule: a tap in selection mode toggles the tapped folder under every order; then the selection is deleted. */
    @Test
    public void selectionTapTogglesTappedFolderAndDeleteRemovesIt() throws Exception {
        String[] folders = {"Pics/Alpha", "Pics/Mid", "Pics/Zulu", "Pics/Beta"};
        long base = 1_500_000_000_000L;
        for (int i = 0; i < 4; i++)
            TestMedia.image(folders[i], "p.jpg", 0x808080).setLastModified(base + (i * 7 % 4) * 1000_000L);
        TestMedia.host();
        PhotoListActivity a = photos(new Intent());
        RecyclerView list = a.findViewById(R.id.list);
        int[] orders = {R.id.order_0, R.id.order_1, R.id.order_2, R.id.order_3, R.id.order_4, R.id.order_5};
        for (int o = 0; o < 6; o++) {
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
            TestMedia.choosePopupItem(orders[o]);
            // Read after the order is chosen, so the selection below is checked on the adapter
            // that the list holds for this order.
            FolderAdapter adapter = (FolderAdapter) list.getAdapter();
            // A long press on position 0 starts selection mode with that folder selected; the taps
            // on position 2 add it and then remove it again.
            TestMedia.longPress(list, 0);
            TestMedia.item(list, 2).performClick();
            assertEquals("order " + o, Arrays.asList(0, 2), Arrays.asList(adapter.getSelectedIndices()));
            TestMedia.item(list, 2).performClick();
            assertEquals("order " + o, Arrays.asList(0), Arrays.asList(adapter.getSelectedIndices()));
        }
        // order 5 is showing with folder 0 selected: select folder 3 too and delete both
        List<String> shown = TestMedia.folders(list);
        TestMedia.item(list, 3).performClick();
        TestMedia.cab(a, R.id.action_delete);
        TestMedia.yes();
        for (int i = 0; i < 4; i++) {
            File dir = new File(android.os.Environment.getExternalStorageDirectory(), folders[i]);
            String name = dir.getName();
            // The deleted folders are the ones shown at positions 0 and 3 before the delete,
            // matched by folder name.
            boolean deleted = name.equals(shown.get(0)) || name.equals(shown.get(3));
            assertEquals(name, !deleted, dir.exists());
        }
        // The remaining two keep their relative order in the list.
        assertEquals(Arrays.asList(shown.get(1), shown.get(2)), TestMedia.folders(list));
    }

    /**
     * Rule: excluded and protected folders are hidden; after protecting two folders (the second with the
     * PIN, a wrong PIN refused) and un-protecting one, the Photos list opens and shows the un-protected one.
     */
    @Test
    public void excludedAndProtectedFoldersAreHidden() throws Exception {
        String[] folders = {"Pics/Keep", "Pics/Hide", "Pics/P1", "Pics/P2"};
        for (String f : folders) TestMedia.image(f, "p.jpg", 0x808080);
        TestMedia.host();
        PhotoListActivity a = photos(new Intent());
        RecyclerView list = a.findViewById(R.id.list);
        // Folder order here is not fixed by the test, so each folder is found by its name in the
        // shown list.
        List<String> shown = TestMedia.folders(list);
        Intent[] open = new Intent[4];
        for (int i = 0; i < 4; i++) {
            TestMedia.item(list, shown.indexOf(new File(folders[i]).getName())).performClick();
            // Captures the intent that opens each folder; later steps start DirectoryActivity with
            // these to act on a given folder.
            open[i] = shadowOf(app).getNextStartedActivity();
        }
        String p1 = new File(android.os.Environment.getExternalStorageDirectory(), folders[2]).getPath();
        String p2 = new File(android.os.Environment.getExternalStorageDirectory(), folders[3]).getPath();

        // The first protect, with no PIN stored yet, saves the typed PIN as "password".
        protect(open[2], "1234");
        assertEquals("1234", prefs.getString("password", null));
        // A PIN that differs from the stored one leaves "protected_dirs" as it was, holding only
        // P1.
        protect(open[3], "9999");
        assertEquals(new HashSet<>(Arrays.asList(p1)), prefs.getStringSet("protected_dirs", null));
        // The matching PIN adds P2.
        protect(open[3], "1234");
        assertEquals(new HashSet<>(Arrays.asList(p1, p2)), prefs.getStringSet("protected_dirs", null));

        DirectoryActivity d = TestMedia.start(DirectoryActivity.class, open[2]);
        // Un-protecting P1 and confirming closes its folder screen and removes it from the set.
        shadowOf(d).clickMenuItem(R.id.action_stop_protect);
        TestMedia.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(d.isFinishing());
        assertEquals(new HashSet<>(Arrays.asList(p2)), prefs.getStringSet("protected_dirs", null));

        d = TestMedia.start(DirectoryActivity.class, open[1]);
        shadowOf(d).clickMenuItem(R.id.action_exclude);
        TestMedia.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(d.isFinishing());

        // A fresh list: Hide is excluded and P2 is still protected, so Keep and P1 remain.
        a = photos(new Intent());
        assertEquals(Arrays.asList("Keep", "P1"), TestMedia.folders((RecyclerView) a.findViewById(R.id.list)));
    }

    /**
     * Another app asks for images; a folder is chosen, two images selected and checked, and
     * the caller gets RESULT_OK with exactly those images' URIs in EXTRA_STREAM.
     */
    @Test
    public void pickForAnotherAppReturnsChosenImages() throws Exception {
        File a1 = TestMedia.image("Pics/A", "a1.jpg", 0xff0000);
        File a2 = TestMedia.image("Pics/A", "a2.jpg", 0x00ff00);
        File a3 = TestMedia.image("Pics/A", "a3.jpg", 0x0000ff);
        TestMedia.image("Pics/B", "b1.jpg", 0xffffff);
        TestMedia.host();
        // ACTION_GET_CONTENT with an image type makes a folder tap start DirectoryActivity for a
        // result rather than plainly.
        PhotoListActivity pl = photos(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        RecyclerView list = pl.findViewById(R.id.list);
        TestMedia.item(list, TestMedia.folders(list).indexOf("A")).performClick();
        ShadowActivity.IntentForResult started = shadowOf(pl).getNextStartedActivityForResult();
        assertEquals(DirectoryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue("started for a result", started.requestCode >= 0);

        DirectoryActivity dir = TestMedia.start(DirectoryActivity.class, started.intent);
        RecyclerView grid = dir.findViewById(R.id.list);
        PhotoAdapter adapter = (PhotoAdapter) grid.getAdapter();
        // A long press selects position 0 and the tap adds position 2; their paths are the
        // expected answer, in that order.
        TestMedia.longPress(grid, 0);
        TestMedia.item(grid, 2).performClick();
        List<String> chosen = Arrays.asList(adapter.getItemAtPosition(0).img, adapter.getItemAtPosition(2).img);
        // In pick mode the contextual bar offers no delete.
        assertTrue(TestMedia.cab(dir).getMenu().findItem(R.id.action_delete) == null);
        TestMedia.cab(dir, R.id.action_check);
        assertTrue(dir.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dir).getResultCode());

        // Hands DirectoryActivity's result back to the list, which then finishes itself with
        // RESULT_OK and passes the URIs on.
        shadowOf(pl).receiveResult(started.intent, shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        assertTrue(pl.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pl).getResultCode());
        ArrayList<Uri> uris = shadowOf(pl).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> paths = new ArrayList<>();
        // Each returned URI is resolved through the content resolver to its DATA path so that it
        // can be compared with the chosen files.
        for (Uri u : uris) {
            try (Cursor c = app.getContentResolver().query(u, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                assertTrue(c.moveToFirst());
                paths.add(c.getString(0));
            }
        }
        assertEquals(chosen, paths);
        assertFalse(paths.contains(a2.getAbsolutePath()));
    }

    /**
     * Opens the folder from its captured intent, chooses protect, types the PIN into the dialog's
     * pin_et field and confirms; the tests show that the first call sets the PIN and that later
     * calls only protect when they type the same PIN.
     */
    private void protect(Intent open, String pin) {
        DirectoryActivity d = TestMedia.start(DirectoryActivity.class, open);
        shadowOf(d).clickMenuItem(R.id.action_protect);
        ((EditText) TestMedia.dialog().getCustomView().findViewById(R.id.pin_et)).setText(pin);
        TestMedia.yes();
    }

    private PhotoListActivity photos(Intent intent) {
        // setClass keeps the caller's action and type, such as ACTION_GET_CONTENT, while aiming
        // the intent at PhotoListActivity.
        return TestMedia.start(PhotoListActivity.class, intent.setClass(app, PhotoListActivity.class));
    }
}
