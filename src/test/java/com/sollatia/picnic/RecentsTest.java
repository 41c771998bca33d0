/*
 * Robolectric tests of the Recents screen (MainActivity) create media files with chosen
 * modification times, then check the grid's order and size, the intents its taps and menus start,
 * its selection bar and its bin. shown reads the grid's paths in display order through TestMedia,
 * and preferences and bin rows are read back through TestMedia to see side effects. The
 * first-start tests follow the launcher intent through TutorialActivity or on to
 * PhotoListActivity. The bin tests move files into the app's external files directory, undo, and
 * purge by age, with deletedDaysAgo backdating one bin row.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The paths the Recents grid shows, in display order.
     */
    private static List<String> shown(MainActivity main) {
        return TestMedia.paths(TestMedia.list(main));
    }

    /** First start records hard_key and opens the tutorial once; closing it shows the 50 newest; ads stay on. */
    @Test
    public void firstStartTutorialThenNewestFifty() throws Exception {
        long now = System.currentTimeMillis();
        // This file is 100,000,000 ms (over a day) older than all 50 others, so it falls just past
        // the 50-item limit.
        File oldest = TestMedia.image("DCIM/Camera", "old.jpg", 0x336699);
        oldest.setLastModified(now - 100_000_000L);
        List<File> newer = new ArrayList<>();
        // Fifty files one second apart, index 0 newest; every fifth index (0, 5, …, 45) is a
        // video, so the grid mixes both types.
        for (int i = 0; i < 50; i++) {
            File f = i % 5 == 0 ? TestMedia.video("Movies", "v" + i + ".mp4") : TestMedia.image("DCIM/Camera", "p" + i + ".jpg", 0x102030 * i);
            f.setLastModified(now - i * 1000L);
            newer.add(f);
        }
        TestMedia.host();

        // The launcher intent stands for a start from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Any value but the -1 default means first start stored hard_key.
        assertNotEquals(-1, TestMedia.prefs().getInt("hard_key", -1));
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        TutorialActivity tut = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // Closing the tutorial starts MainActivity again, which must not open the tutorial a
        // second time.
        tut.findViewById(R.id.tutorial_close).performClick();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());

        MainActivity main = TestMedia.start(MainActivity.class, again);
        assertNull(shadowOf(app).getNextStartedActivity());
        List<String> paths = shown(main);
        // Exactly 50: newest first, the old photo left out, and newer.get(5), a video, included.
        assertEquals(50, paths.size());
        assertEquals(newer.get(0).getAbsolutePath(), paths.get(0));
        assertFalse(paths.contains(oldest.getAbsolutePath()));
        assertTrue(paths.contains(newer.get(5).getAbsolutePath()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        // photo_enhancememnt reads false here, its default in this call, so it is either absent or
        // stored false.
        assertFalse(TestMedia.prefs().getBoolean("photo_enhancememnt", false));
    }

    /** With start_activity=false the launcher start goes to Photos, the drawer's start=false stays; excluded and protected folders are hidden. */
    @Test
    public void startScreenPrefAndHiddenFolders() throws Exception {
        File kept = TestMedia.image("DCIM/Camera", "k.jpg", 0x00ff00);
        File hidden = TestMedia.image("Hidden", "h.jpg", 0xff0000).getParentFile();
        File secret = TestMedia.video("Secret", "s.mp4").getParentFile();
        TestMedia.host();
        // hard_key 0 marks the first start as done, so no tutorial; start_activity false redirects
        // launcher starts.
        TestMedia.prefs().edit().putInt("hard_key", 0).putBoolean("start_activity", false)
                .putStringSet("excl_dirs", new HashSet<>(Arrays.asList(hidden.getPath())))
                .putStringSet("protected_dirs", new HashSet<>(Arrays.asList(secret.getPath())))
                .commit();

        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent photos = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoListActivity.class.getName(), photos.getComponent().getClassName());
        // Masks out every other flag, so only these two are checked.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                photos.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // The start=false extra is what the drawer passes; the screen stays on Recents.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("start", false)).setup().get();
        TestMedia.settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Excluded Hidden and protected Secret are left out, only the Camera photo shows.
        assertEquals(Arrays.asList(kept.getAbsolutePath()), shown(main));
    }

    /** Without storage permission Recents asks for it and shows no grid; granted, the grid comes. */
    @Test
    public void asksForStoragePermission() throws Exception {
        TestMedia.image("DCIM/Camera", "a.jpg", 0x112233);
        // hard_key 0 skips the tutorial; TestMedia.host() comes only after the permission request.
        TestMedia.prefs().edit().putInt("hard_key", 0).commit();
        ActivityController<MainActivity> recents = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_auth_title), ask.getTitleView().getText().toString());
        // Without permission the grid gets no adapter at all.
        assertNull(TestMedia.list(recents.get()).getAdapter());
        // The positive button asks for WRITE_EXTERNAL_STORAGE with request code 0.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(recents.get()).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));

        TestMedia.host();
        // The grid appears after TestMedia.host() and a pause/resume cycle, without recreating the
        // activity.
        recents.pause().resume();
        assertEquals(1, shown(recents.get()).size());
    }

    /** A tap on a photo opens the viewer on the grid's photos, a tap on a video the player. */
    @Test
    public void tapOpensViewerOrPlayer() throws Exception {
        long now = System.currentTimeMillis();
        File a = TestMedia.image("DCIM/Camera", "a.jpg", 0x112233);
        File b = TestMedia.video("DCIM/Camera", "b.mp4");
        File c = TestMedia.image("Pictures", "c.jpg", 0x445566);
        // Times give grid positions a, b, c as 0, 1, 2.
        a.setLastModified(now);
        b.setLastModified(now - 10_000);
        c.setLastModified(now - 20_000);
        TestMedia.host();
        MainActivity main = TestMedia.recents();

        // c is grid item 2, but the viewer gets only the photos a and c, so its position is 1 of 2
        // pages; the video is not counted.
        TestMedia.item(main, 2).performClick();
        Intent photo = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(Arrays.asList(a.getAbsolutePath(), c.getAbsolutePath()), Arrays.asList(photo.getStringArrayExtra("files_list")));
        assertEquals(1, photo.getIntExtra("pos", -1));
        assertEquals(2, photo.getIntExtra("pages", -1));
        PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get();
        assertEquals(1, ((ViewPagerFixed) viewer.findViewById(R.id.view_pager)).getCurrentItem());

        // Item 1 is the video b; the player gets its path and must not finish at once.
        TestMedia.item(main, 1).performClick();
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(b.getAbsolutePath(), video.getStringExtra("path"));
        assertFalse(Robolectric.buildActivity(VideoActivity.class, video).setup().get().isFinishing());
    }

    /** The grid size popup shows the current size checked and sets 3, 4 or 5 columns. */
    @Test
    public void gridSizePopup() throws Exception {
        TestMedia.image("DCIM/Camera", "a.jpg", 0x112233);
        TestMedia.host();
        MainActivity main = TestMedia.recents();
        // Three columns is the starting size.
        assertEquals(3, ((GridLayoutManager) TestMedia.list(main).getLayoutManager()).getSpanCount());

        // Calls the handler directly with a RoboMenuItem instead of opening the options menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_visual));
        ListView popup = TestMedia.popup();
        assertEquals(3, popup.getAdapter().getCount());
        assertTrue(((android.view.MenuItem) popup.getAdapter().getItem(0)).isChecked());
        // grid_large is stored as photos_grid 2 and gives 5 columns here, not the 4 of the private
        // area's folders grid.
        TestMedia.choosePopupItem(R.id.grid_large);
        assertEquals(2, TestMedia.prefs().getInt("photos_grid", 0));
        assertEquals(5, ((GridLayoutManager) TestMedia.list(main).getLayoutManager()).getSpanCount());
    }

    /** Long press starts the selection bar, a tap adds, its close icon ends it; select all and share send all. */
    @Test
    public void selectionBarSelectAllAndShare() throws Exception {
        TestMedia.image("DCIM/Camera", "a.jpg", 0x112233);
        TestMedia.image("DCIM/Camera", "b.jpg", 0x223344);
        File c = TestMedia.video("DCIM/Camera", "c.mp4");
        TestMedia.host();
        MainActivity main = TestMedia.recents();

        TestMedia.item(main, 0).performLongClick();
        Toolbar cab = TestMedia.cab(main);
        // The main toolbar hides while the selection bar is shown.
        assertEquals(View.GONE, main.toolbar.getVisibility());
        assertEquals("1", cab.getTitle().toString());
        TestMedia.item(main, 1).performClick();
        assertEquals("2", cab.getTitle().toString());
        // the bar's close icon (its navigation button) brings the toolbar back with nothing selected
        ((View) ReflectionHelpers.getField(cab, "mNavButtonView")).performClick();
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
        assertEquals(View.GONE, cab.getVisibility());
        assertEquals(0, ((PhotoAdapter) TestMedia.list(main).getAdapter()).getSelectedCount());

        TestMedia.item(main, 0).performLongClick();
        TestMedia.cab(main, R.id.action_select_all);
        assertEquals("3", cab.getTitle().toString());

        TestMedia.cab(main, R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals("*/*", share.getType());
        // Types are resolved and sorted so the check doesn't depend on URI order.
        List<String> types = new ArrayList<>();
        for (Uri u : uris)
            types.add(app.getContentResolver().getType(u));
        Collections.sort(types);
        assertEquals(Arrays.asList("image/jpeg", "image/jpeg", "video/mp4"), types);
        // The shared video stays in the media store.
        Cursor videos = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{c.getAbsolutePath()}, null);
        assertEquals(1, videos.getCount());
        videos.close();
    }

    /** Delete to the bin, Undo, delete again; later the bin drops entries older than bin_time. */
    @Test
    public void deleteToBinUndoAgainThenPurge() throws Exception {
        File x = TestMedia.image("DCIM/Camera", "x.jpg", 0x112233);
        File y = TestMedia.image("DCIM/Camera", "y.jpg", 0x223344);
        TestMedia.host();
        MainActivity main = TestMedia.recents();
        // The bin is the app's external files directory, where deleted files are moved.
        File bin = app.getExternalFilesDir(null);

        TestMedia.item(main, 0).performLongClick();
        TestMedia.item(main, 1).performClick();
        // Delete moves both files into the bin and adds a bin row each, with no confirmation step;
        // the grid empties.
        TestMedia.cab(main, R.id.action_delete);
        assertFalse(x.exists() || y.exists());
        assertTrue(new File(bin, "x.jpg").exists() && new File(bin, "y.jpg").exists());
        assertEquals(2, TestMedia.binRows().size());
        assertEquals(0, shown(main).size());

        // The snackbar's Undo moves both files back and removes their rows.
        main.findViewById(R.id.snackbar_action).performClick();
        TestMedia.settle();
        assertTrue(x.exists() && y.exists());
        assertEquals(0, TestMedia.binRows().size());
        assertEquals(2, shown(main).size());

        TestMedia.item(main, 0).performLongClick();
        TestMedia.cab(main, R.id.action_select_all);
        TestMedia.cab(main, R.id.action_delete);
        assertFalse(x.exists() || y.exists());
        // Each bin row reads "bin path <- original path".
        assertEquals(Arrays.asList(new File(bin, "x.jpg") + " <- " + x, new File(bin, "y.jpg") + " <- " + y),
                TestMedia.binRows());

        // With a 3-day bin_time, x backdated 4 days is over the limit and y at 2 days is not.
        TestMedia.prefs().edit().putInt("bin_time", 3).commit();
        deletedDaysAgo(new File(bin, "x.jpg"), 4);
        deletedDaysAgo(new File(bin, "y.jpg"), 2);
        // Creating a new MainActivity purges x and its row while y stays.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        assertFalse(new File(bin, "x.jpg").exists());
        assertTrue(new File(bin, "y.jpg").exists());
        assertEquals(Arrays.asList(new File(bin, "y.jpg") + " <- " + y), TestMedia.binRows());
    }

    /** The bin rules: two files of one name both keep a place in the bin; a file whose folder can't be written stays there on Undo, row and all. */
    @Test
    public void sameNamesKeepTheirPlaceAndAFailedUndoKeepsTheFile() throws Exception {
        File x = TestMedia.image("DCIM", "x.jpg", 0x112233), other = TestMedia.image("Pictures", "x.jpg", 0x223344);
        // other is a minute older, so x is grid item 0.
        other.setLastModified(x.lastModified() - 60_000);
        TestMedia.host();
        MainActivity main = TestMedia.recents();
        // Sharing one name, x keeps bin/x.jpg and other goes to bin/1/x.jpg, so neither overwrites
        // the other.
        File bin = app.getExternalFilesDir(null), binOther = new File(bin, "1/x.jpg");

        TestMedia.item(main, 0).performLongClick();
        TestMedia.cab(main, R.id.action_select_all);
        TestMedia.cab(main, R.id.action_delete);
        assertTrue(new File(bin, "x.jpg").isFile() && binOther.isFile());
        assertEquals(Arrays.asList(binOther + " <- " + other, new File(bin, "x.jpg") + " <- " + x), TestMedia.binRows());

        // Pictures is now a file, so nothing can be written into it.
        assertTrue(other.getParentFile().delete() && other.getParentFile().createNewFile());
        // Undo restores x, but other can't be written back, so it stays in the bin with its row.
        main.findViewById(R.id.snackbar_action).performClick();
        TestMedia.settle();
        assertTrue(x.isFile() && binOther.isFile());
        assertEquals(Arrays.asList(binOther + " <- " + other), TestMedia.binRows());
    }

    /**
     * Rewrites elimination_date on the deleted_files row whose current_path is inBin, as
     * yyyy-MM-dd HH:mm:ss in the default time zone.
     */
    private void deletedDaysAgo(File inBin, int days) {
        ContentValues date = new ContentValues();
        // 24L keeps the product long: for days = 4 it is 345,600,000 ms, and from 25 days on it
        // would pass the int range.
        date.put("elimination_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000)));
        new BinDB(app).getWritableDatabase().update("deleted_files", date, "current_path=?", new String[]{inBin.getPath()});
    }
}
