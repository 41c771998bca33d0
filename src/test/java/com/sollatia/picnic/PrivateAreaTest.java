/*
 * Robolectric tests drive the private area from the outside: they create media folders through
 * TestMedia and write the PIN and the protected folder set into shared preferences with protect.
 * They then reach PrivateListActivity either through the drawer's PIN dialog (enterPin) or
 * directly (open). The list and names helpers read back the folder rows a tab's RecyclerView has
 * laid out, so assertions compare what is on screen with the stored preferences and the next
 * activity the application started. ChangePinActivity is driven card by card through enter, and
 * state passes between steps only through preferences and the application's started-activity
 * queue.
 */
package com.sollatia.picnic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The private area (PrivateListActivity and its tabs) and the PIN change (ChangePinActivity). */
@RunWith(RobolectricTestRunner.class)
public class PrivateAreaTest {

    /**
     * Its shadow records every activity start; tests pop them one at a time with
     * getNextStartedActivity, and null means nothing was started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** PIN 1234; the given folders are protected (as DirectoryActivity's protect stores them). */
    private void protect(File... folders) {
        // Paths are stored as File.getPath, so assertions on protected_dirs build their expected
        // sets the same way; called with no folders it stores PIN 1234 with an empty set.
        Set<String> set = new HashSet<>();
        for (File f : folders) set.add(f.getPath());
        // commit writes synchronously, so a screen created next in the same test already reads
        // these values.
        TestMedia.prefs().edit().putString("password", "1234").putStringSet("protected_dirs", set).commit();
    }

    /** The drawer's privateArea row on a drawer screen, answered with the given PIN; returns what it started. */
    private Intent enterPin(String pin) {
        // A fresh BinActivity only serves as a screen that carries the drawer whose private row
        // starts the PIN flow.
        Activity screen = Robolectric.buildActivity(BinActivity.class).setup().get();
        screen.findViewById(R.id.nav_drawer_private).performClick();
        // A null pin skips the dialog, for the case where no PIN is stored and no dialog is
        // expected.
        if (pin != null) {
            MaterialDialog dialog = TestMedia.dialog();
            ((EditText) dialog.getCustomView().findViewById(R.id.pin_et)).setText(pin);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
        // Runs main-looper work posted up to 300 ms ahead, so a delayed start has happened before
        // the queue is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Null here is how a refused PIN shows, since nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Skips the PIN dialog entirely; the stored preferences alone decide what the tabs show.
     */
    private PrivateListActivity open() {
        return TestMedia.start(PrivateListActivity.class, new Intent(app, PrivateListActivity.class));
    }

    /**
     * Only fragments of the given tab class whose view exists count; the AssertionError names the
     * missing tab so a failure points at it.
     */
    private static RecyclerView list(PrivateListActivity activity, Class<? extends Fragment> tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.list);
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** The folder names the tab shows, in order. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only children currently laid out are read, so this is the visible rows, which covers the
        // handful of folders these tests create.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.folder_name)).getText().toString());
        return names;
    }

    @Test
    public void pinOpensTabsOfProtectedFoldersOnly() throws Exception {
        // Each helper returns the created file; its parent is the folder that protect stores.
        File secret = TestMedia.image("Secret", "s1.jpg", 0xff0000).getParentFile();
        TestMedia.image("Public", "p1.jpg", 0x00ff00);
        File clips = TestMedia.video("Clips", "c1.mp4").getParentFile();
        TestMedia.video("Movies", "m1.mp4");
        TestMedia.host();
        protect(secret, clips);

        // The right PIN must start PrivateListActivity, which the test then starts itself from
        // that intent.
        Intent next = enterPin("1234");
        assertEquals(PrivateListActivity.class.getName(), next.getComponent().getClassName());
        PrivateListActivity area = TestMedia.start(PrivateListActivity.class, next);

        // The sliding tab layout's first child is the strip holding one view per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) area.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Photos", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Videos", ((TextView) strip.getChildAt(1)).getText().toString());
        // Public is missing although it has a photo: only protected folders reach the tab, and
        // Clips, holding only a video, stays out of the photos tab.
        assertEquals(Arrays.asList("Secret"), names(list(area, PrivatePhotosTab.class)));

        // Clicking the second tab view must move the pager to index 1; the pager is read only
        // after TestMedia.settle.
        strip.getChildAt(1).performClick();
        TestMedia.settle();
        assertEquals(1, ((android.support.v4.view.ViewPager) area.findViewById(R.id.pager)).getCurrentItem());
        RecyclerView videos = list(area, PrivateVideosTab.class);
        assertEquals(Arrays.asList("Clips"), names(videos));

        // The path extra is the video file c1.mp4 inside the folder, not the folder path itself.
        videos.getChildAt(0).performClick();
        Intent folder = shadowOf(app).getNextStartedActivity();
        assertEquals(VidDirActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("Clips", folder.getStringExtra("name"));
        assertEquals(new File(clips, "c1.mp4").getPath(), folder.getStringExtra("path"));
    }

    @Test
    public void pinDialogRefusesWrongAndEmptyPinAndNeedsNoneWhenUnset() throws Exception {
        TestMedia.host();
        // Stores PIN 1234 with no protected folders, enough for the dialog checks.
        protect();
        // A wrong PIN starts nothing and shows the protect_fail toast.
        assertNull(enterPin("4321"));
        assertEquals(app.getString(R.string.protect_fail), ShadowToast.getTextOfLatestToast());
        // Clearing the toast keeps the empty-PIN check from passing on the previous toast.
        ShadowToast.reset();
        assertNull(enterPin(""));
        assertEquals(app.getString(R.string.protect_fail), ShadowToast.getTextOfLatestToast());

        // Removing the password key is the unset case.
        TestMedia.prefs().edit().remove("password").commit();
        // Cleared so getLatestDialog can only report a dialog shown from here on.
        ShadowDialog.reset();
        Intent next = enterPin(null); // no PIN set: no dialog, straight in
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(PrivateListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void menuOrdersFoldersSetsGridAndOpensChangePin() throws Exception {
        File alpha = TestMedia.image("Alpha", "a.jpg", 0xff0000).getParentFile();
        File beta = TestMedia.image("Beta", "b.jpg", 0x00ff00).getParentFile();
        TestMedia.host();
        protect(alpha, beta);
        // Order 3 is stored first, so the popup must open with item 3 ticked.
        TestMedia.prefs().edit().putInt("main_order", 3).commit();
        PrivateListActivity area = open();

        shadowOf(area).clickMenuItem(R.id.action_order);
        assertTrue(((MenuItem) TestMedia.popup().getItemAtPosition(3)).isChecked()); // the stored order
        // order_1 is stored as 1 and lists names descending, so Beta comes before Alpha.
        TestMedia.choosePopupItem(R.id.order_1); // name, descending
        assertEquals(1, TestMedia.prefs().getInt("main_order", -1));
        assertEquals(Arrays.asList("Beta", "Alpha"), names(list(area, PrivatePhotosTab.class)));

        shadowOf(area).clickMenuItem(R.id.action_visual);
        // grid_large is stored as folders_grid 2 and gives the photos tab 4 columns.
        TestMedia.choosePopupItem(R.id.grid_large);
        assertEquals(2, TestMedia.prefs().getInt("folders_grid", -1));
        assertEquals(4, ((GridLayoutManager) list(area, PrivatePhotosTab.class).getLayoutManager()).getSpanCount());

        shadowOf(area).clickMenuItem(R.id.action_pin);
        assertEquals(ChangePinActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Rule: with Camera first on, the four date orders sort every folder of both tabs and both copy and
     * move pickers by date; only a Camera folder is pinned on top.
     */
    @Test
    public void dateOrdersPinOnlyACameraFolder() throws Exception {
        List<File> folders = new ArrayList<>();
        // Index i is also the age: folder i's files are stamped i minutes after the base time, so
        // Holiday is newest and DCIM/Camera oldest.
        String[] names = {"DCIM/Camera", "Family", "Secret", "Holiday"}; // oldest first
        for (int i = 0; i < names.length; i++) {
            File photo = TestMedia.image(names[i], "p.jpg", 0xff0000);
            File video = TestMedia.video(names[i], "v.mp4");
            // Photo and video share one stamp, so both tabs and both pickers must agree on the
            // order.
            photo.setLastModified(1_500_000_000_000L + i * 60_000L);
            video.setLastModified(1_500_000_000_000L + i * 60_000L);
            folders.add(photo.getParentFile());
        }
        TestMedia.host();
        List<String> newest = Arrays.asList("Holiday", "Secret", "Family");
        List<String> oldest = Arrays.asList("Family", "Secret", "Holiday");
        // First pass: no Camera folder anywhere; second pass: all four protected, and only there
        // is Camera expected at index 0.
        for (boolean camera : new boolean[] {false, true}) {
            // no Camera folder: it is excluded and left unprotected
            TestMedia.prefs().edit().putStringSet("excl_dirs", camera ? null : new HashSet<>(Arrays.asList(folders.get(0).getPath()))).commit();
            protect((camera ? folders : folders.subList(1, 4)).toArray(new File[0]));
            // Orders 2 to 5 are the four date orders: even means newest first, odd oldest first,
            // e.g. order 4 expects Holiday, Secret, Family.
            for (int order = 2; order <= 5; order++) {
                TestMedia.prefs().edit().putInt("main_order", order).commit();
                List<String> expected = new ArrayList<>(order % 2 == 0 ? newest : oldest);
                // Camera goes to index 0 in both directions, so for order 3 the list is Camera,
                // Family, Secret, Holiday even though Camera is the oldest.
                if (camera) expected.add(0, "Camera");
                // A new activity per order, so the freshly stored main_order is what it reads.
                PrivateListActivity area = open();
                assertEquals("order " + order, expected, names(list(area, PrivatePhotosTab.class)));
                assertEquals("order " + order, expected, names(list(area, PrivateVideosTab.class)));
                assertEquals("order " + order, expected, TestMedia.pickerFolders(ChooseFolderActivity.class));
                assertEquals("order " + order, expected, TestMedia.pickerFolders(ChooseFolderVidActivity.class));
            }
        }
    }

    /** The folder lists' rules: by date taken, a folder whose media have none comes as the oldest, and one without a folder name is listed. */
    @Test
    public void dateTakenOrdersTakeMediaWithoutADateOrAFolderName() throws Exception {
        // As before, index i is the age in minutes after the base time, so Trip is newest and
        // Holiday oldest.
        String[] names = {"Holiday", "Family", "Trip"}; // oldest first; Holiday will have no date taken, Trip no name
        List<File> folders = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            TestMedia.image(names[i], "p.jpg", 0xff0000).setLastModified(1_500_000_000_000L + i * 60_000L);
            TestMedia.video(names[i], "v.mp4").setLastModified(1_500_000_000_000L + i * 60_000L);
            // Only the folder paths are kept, for protect in the private pass.
            folders.add(new File(Environment.getExternalStorageDirectory(), names[i]));
        }
        TestMedia.host();
        // Nulling datetaken for every file under Holiday leaves that folder with no date taken.
        ContentValues none = new ContentValues();
        none.putNull("datetaken");
        app.getContentResolver().update(MediaStore.Files.getContentUri("external"), none,
                "_data like ?", new String[] {"%/Holiday/%"});
        // A fresh ContentValues, so this update clears only bucket_display_name, for Trip, whose
        // folder name then reads as null.
        none = new ContentValues();
        none.putNull("bucket_display_name");
        app.getContentResolver().update(MediaStore.Files.getContentUri("external"), none,
                "_data like ?", new String[] {"%/Trip/%"});
        // First pass checks the public lists and both pickers; second pass protects all three
        // folders and checks the private tabs.
        for (boolean inPrivate : new boolean[] {false, true}) {
            if (inPrivate) protect(folders.toArray(new File[0]));
            for (int order = 4; order <= 5; order++) {
                // Both keys are set so the photo and video lists get the same order.
                TestMedia.prefs().edit().putInt("main_order", order).putInt("vid_order", order).commit();
                // Order 4 is newest first: nameless Trip, then Family, then undated Holiday as
                // oldest; order 5 is the reverse.
                List<String> expected = order == 4 ? Arrays.asList(null, "Family", "Holiday") : Arrays.asList("Holiday", "Family", null);
                if (inPrivate) {
                    PrivateListActivity area = open();
                    assertEquals("order " + order, expected, TestMedia.folders(list(area, PrivatePhotosTab.class)));
                    assertEquals("order " + order, expected, TestMedia.folders(list(area, PrivateVideosTab.class)));
                    // The public screens were covered in the first pass.
                    continue;
                }
                assertEquals("order " + order, expected, TestMedia.folders(TestMedia.list(
                        TestMedia.start(PhotoListActivity.class, new Intent(app, PhotoListActivity.class)))));
                assertEquals("order " + order, expected, TestMedia.folders(TestMedia.list(
                        TestMedia.start(VideoListActivity.class, new Intent(app, VideoListActivity.class)))));
                assertEquals("order " + order, expected, TestMedia.pickerFolders(ChooseFolderActivity.class));
                assertEquals("order " + order, expected, TestMedia.pickerFolders(ChooseFolderVidActivity.class));
            }
        }
    }

    @Test
    public void selectionBarStopsProtectingAndDeletes() throws Exception {
        File alpha = TestMedia.image("Alpha", "a.jpg", 0xff0000).getParentFile();
        File beta = TestMedia.image("Beta", "b.jpg", 0x00ff00).getParentFile();
        File gamma = TestMedia.image("Gamma", "g.jpg", 0x0000ff).getParentFile();
        File clips = TestMedia.video("Clips", "c1.mp4").getParentFile();
        TestMedia.host();
        // Three photo folders and one video folder are protected; the photos tab lists Alpha, Beta
        // and Gamma.
        protect(alpha, beta, gamma, clips);
        PrivateListActivity area = open();

        // photos: long-press Alpha, select all, drop Gamma again, stop protecting Alpha and Beta
        RecyclerView photos = list(area, PrivatePhotosTab.class);
        // A long press starts the selection bar, whose title is the selected count.
        photos.getChildAt(0).performLongClick();
        TestMedia.settle();
        assertEquals("1", TestMedia.cab(area).getTitle().toString());
        // Select all gives 3: only the photos tab's folders, not Clips.
        TestMedia.cab(area, R.id.action_select_all);
        assertEquals("3", TestMedia.cab(area).getTitle().toString());
        // Tapping Gamma at index 2 while the bar is open deselects it, leaving Alpha and Beta.
        photos.getChildAt(2).performClick();
        assertEquals("2", TestMedia.cab(area).getTitle().toString());
        TestMedia.cab(area, R.id.action_stop_protect);
        TestMedia.yes();
        // Only Gamma and Clips stay protected, while the Alpha and Beta folders stay on disk.
        assertEquals(new HashSet<>(Arrays.asList(gamma.getPath(), clips.getPath())),
                TestMedia.prefs().getStringSet("protected_dirs", null));
        assertTrue(alpha.exists() && beta.exists());
        // Stopping protection starts a fresh PrivateListActivity; the test continues on that
        // refreshed screen.
        Intent refresh = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivateListActivity.class.getName(), refresh.getComponent().getClassName());

        // after the refresh: delete Gamma in the photos tab and Clips in the videos tab
        area = TestMedia.start(PrivateListActivity.class, refresh);
        // Gamma is now the only photo row, at index 0.
        list(area, PrivatePhotosTab.class).getChildAt(0).performLongClick();
        TestMedia.settle();
        TestMedia.cab(area, R.id.action_delete);
        TestMedia.yes();
        assertFalse(gamma.exists());
        // Deleting removes the folder from disk and its path from protected_dirs.
        assertEquals(new HashSet<>(Arrays.asList(clips.getPath())), TestMedia.prefs().getStringSet("protected_dirs", null));
        ((ViewGroup) ((ViewGroup) area.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1).performClick();
        // Lets the tab switch finish before the videos list is read.
        TestMedia.settle();
        list(area, PrivateVideosTab.class).getChildAt(0).performLongClick();
        TestMedia.settle();
        TestMedia.cab(area, R.id.action_delete);
        TestMedia.yes();
        assertFalse(clips.exists());
        // Null here means the key is gone once the last protected folder is deleted; an empty
        // stored set would be returned instead.
        assertNull(TestMedia.prefs().getStringSet("protected_dirs", null));
        // The empty tab shows its no_folders view, found through the list's parent.
        assertEquals(View.VISIBLE, ((View) list(area, PrivateVideosTab.class).getParent()).findViewById(R.id.no_folders).getVisibility());
    }

    /**
     * Full lifecycle setup, so the cards start in their initial visibility.
     */
    private static ChangePinActivity changePin() {
        return Robolectric.buildActivity(ChangePinActivity.class).setup().get();
    }

    /** Types into the field and presses the OK button of its card (the button has no id, only onClick). */
    private static void enter(Activity activity, int field, String text) {
        EditText et = activity.findViewById(field);
        et.setText(text);
        ViewGroup card = (ViewGroup) et.getParent();
        // The card's last child is taken as its OK button.
        card.getChildAt(card.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the cards slide in after 300 + 150 ms
    }

    @Test
    public void changePinAsksOldThenNewTwice() throws Exception {
        // Stores PIN 1234 as the old PIN to confirm.
        protect();
        ChangePinActivity pin = changePin();
        // The new PIN card stays hidden until the old PIN is accepted.
        assertEquals(View.GONE, pin.findViewById(R.id.new_password_card).getVisibility());
        // The right old PIN hides its card and shows both new-PIN cards.
        enter(pin, R.id.old_password, "1234");
        assertEquals(View.GONE, pin.findViewById(R.id.old_password_card).getVisibility());
        assertEquals(View.VISIBLE, pin.findViewById(R.id.new_password_card).getVisibility());
        assertEquals(View.VISIBLE, pin.findViewById(R.id.repeat_password_card).getVisibility());
        ((EditText) pin.findViewById(R.id.new_password)).setText("5678");
        // The new field is only typed into; pressing the repeat card's OK submits both.
        enter(pin, R.id.repeat_password, "5678");
        assertEquals("5678", TestMedia.prefs().getString("password", null));
        // 1600 ms more lets the delayed finish run after the new PIN is stored.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertTrue(pin.isFinishing());
    }

    @Test
    public void changePinRefusesWrongOldEmptyUnequalAndSamePin() throws Exception {
        protect();
        ChangePinActivity pin = changePin();
        // A wrong old PIN puts protect_fail on the field as an error and the cards do not advance.
        enter(pin, R.id.old_password, "9999");
        assertEquals(app.getString(R.string.protect_fail), ((EditText) pin.findViewById(R.id.old_password)).getError().toString());
        assertEquals(View.GONE, pin.findViewById(R.id.new_password_card).getVisibility());

        enter(pin, R.id.old_password, "1234");
        EditText fresh = pin.findViewById(R.id.new_password), repeat = pin.findViewById(R.id.repeat_password);
        // Each row: new PIN, repeat PIN, which field must carry the error, and the string resource
        // name of that error; the last row reuses the old PIN 1234.
        String[][] refused = {
                {"", "5678", "new", "empty_field"},
                {"5678", "", "repeat", "empty_field"},
                {"5678", "5679", "repeat", "not_same_pin"},
                {"1234", "1234", "new", "same_pin"}};
        for (String[] r : refused) {
            // Errors are cleared so a previous row's error can't satisfy the next check.
            fresh.setError(null);
            repeat.setError(null);
            fresh.setText(r[0]);
            enter(pin, R.id.repeat_password, r[1]);
            EditText shown = r[2].equals("new") ? fresh : repeat;
            // The resource name is turned into its id at run time, so the table can hold plain
            // names.
            int msg = app.getResources().getIdentifier(r[3], "string", app.getPackageName());
            // String.valueOf turns a missing error into "null", so the check fails with a message
            // instead of an exception.
            assertEquals(r[0] + "/" + r[1], app.getString(msg), String.valueOf(shown.getError()));
            // Every refused pair leaves the stored PIN at 1234.
            assertEquals("1234", TestMedia.prefs().getString("password", null));
        }
        assertFalse(pin.isFinishing());
    }
}
