package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("preferences", 0);

    /** The Videos screen as the drawer row starts it: no extras. */
    private ActivityController<VideoListActivity> start() {
        ActivityController<VideoListActivity> c = Robolectric.buildActivity(VideoListActivity.class,
                new Intent(app, VideoListActivity.class)).setup();
        TestMedia.settle();
        return c;
    }

    private static RecyclerView list(VideoListActivity a) {
        RecyclerView list = a.findViewById(R.id.list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(VideoListActivity a, int i) {
        return list(a).findViewHolderForAdapterPosition(i).itemView;
    }

    private static List<String> names(VideoListActivity a) {
        List<String> names = new ArrayList<>();
        FolderAdapter adapter = (FolderAdapter) list(a).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            names.add(adapter.getItemAtPosition(i).name);
        return names;
    }

    /** Chooses an item of the popup menu the screen has just shown. */
    private void choose(int id) {
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, 0);
                TestMedia.settle();
                return;
            }
        }
        fail("no popup item " + id);
    }

    private static String snackbar(View v) {
        if (v.getId() == android.support.design.R.id.snackbar_text)
            return ((TextView) v).getText().toString();
        String found = null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = snackbar(((ViewGroup) v).getChildAt(i));
                if (s != null) found = s;
            }
        return found;
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void video(String folder, String name, long modifiedSeconds) throws Exception {
        TestMedia.video(folder, name).setLastModified(modifiedSeconds * 1000);
    }

    /** Job 8: the video folders, without excluded ones; a tap opens the folder with its extras. */
    @Test
    public void listsVideoFoldersAndOpensOne() throws Exception {
        TestMedia.video("Movies", "a.mp4");
        TestMedia.video("Clips", "b.mp4");
        File hidden = TestMedia.video("Hidden", "c.mp4");
        TestMedia.image("Pics", "p.jpg", 0xff0000);
        prefs.edit().putStringSet("excl_dirs", new HashSet<>(Arrays.asList(hidden.getParent()))).apply();
        TestMedia.host();
        VideoListActivity a = start().get();
        assertEquals("[Clips, Movies]", names(a).toString());

        row(a, 1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VidDirActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Movies", next.getStringExtra("name"));
        assertTrue(next.getStringExtra("path").endsWith("/Movies/a.mp4"));
        assertFalse(next.getStringExtra("id").isEmpty());
    }

    /** Job 8: sort orders (Camera first, as the setting says on return) and grid size. */
    @Test
    public void sortsAndSizesTheGrid() throws Exception {
        video("Camera", "c.mp4", 1_500_000_000L);
        video("Alpha", "a.mp4", 1_700_000_000L);
        video("Zed", "z.mp4", 1_600_000_000L);
        TestMedia.host();
        ActivityController<VideoListActivity> c = start();
        VideoListActivity a = c.get();
        assertEquals("[Camera, Alpha, Zed]", names(a).toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
        choose(R.id.order_1);
        assertEquals(1, prefs.getInt("vid_order", -1));
        assertEquals("[Camera, Zed, Alpha]", names(a).toString());

        // Back from Settings with "Camera first" off.
        prefs.edit().putBoolean("camera_order", false).apply();
        c.pause().stop().restart().start().resume();
        assertEquals("[Zed, Camera, Alpha]", names(a).toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_order));
        choose(R.id.order_2);
        assertEquals("[Alpha, Zed, Camera]", names(a).toString());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_visual));
        choose(R.id.grid_large);
        assertEquals(2, prefs.getInt("folders_grid", -1));
        assertEquals(4, ((GridLayoutManager) list(a).getLayoutManager()).getSpanCount());
    }

    /** Job 8: select folders (long-press, select all, tap off one) and delete them from the disk. */
    @Test
    public void deletesSelectedFolders() throws Exception {
        video("A", "a.mp4", 1_500_000_000L);
        video("B", "b.mp4", 1_700_000_000L);
        video("C", "c.mp4", 1_600_000_000L);
        prefs.edit().putInt("vid_order", 2).apply();
        TestMedia.host();
        VideoListActivity a = start().get();
        assertEquals("[B, C, A]", names(a).toString());

        row(a, 0).performLongClick();
        Toolbar cab = a.findViewById(R.id.cab_stub);
        assertEquals("1", cab.getTitle().toString());
        assertEquals(View.GONE, a.toolbar.getVisibility());
        cab.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("3", ((Toolbar) a.findViewById(R.id.cab_stub)).getTitle().toString());
        row(a, 1).performClick();
        assertEquals("2", ((Toolbar) a.findViewById(R.id.cab_stub)).getTitle().toString());

        ((Toolbar) a.findViewById(R.id.cab_stub)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestMedia.settle();
        File root = android.os.Environment.getExternalStorageDirectory();
        assertFalse(new File(root, "B").exists());
        assertFalse(new File(root, "A").exists());
        assertTrue(new File(root, "C/c.mp4").exists());
        assertEquals("[C]", names(a).toString());
        assertEquals(app.getString(R.string.delete_succ), snackbar(a.getWindow().getDecorView()));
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
        VideoListActivity a = start().get();
        assertEquals("[Secret]", names(a).toString());

        prefs.edit().putString("password", "1234")
                .putStringSet("protected_dirs", new HashSet<>(Arrays.asList(secret.getParent()))).apply();
        VideoListActivity b = start().get();
        assertEquals(0, list(b).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, b.findViewById(R.id.no_folders).getVisibility());

        row(a, 0).performClick();
        MaterialDialog pin = dialog();
        assertEquals(app.getString(R.string.pin), pin.getTitleView().getText().toString());
        ((EditText) pin.getCustomView().findViewById(R.id.pin_et)).setText("0000");
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        TestMedia.settle();
        assertEquals(app.getString(R.string.protect_fail), snackbar(a.getWindow().getDecorView()));
        assertNull(shadowOf(app).getNextStartedActivity());

        row(a, 0).performClick();
        pin = dialog();
        assertEquals(View.VISIBLE, pin.getActionButton(DialogAction.NEUTRAL).getVisibility());
        assertEquals(app.getString(R.string.help), pin.getActionButton(DialogAction.NEUTRAL).getText().toString());
        pin.getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog help = dialog();
        assertEquals(app.getString(R.string.pin_help_text), help.getContentView().getText().toString());
        assertEquals(app.getString(R.string.settings), help.getActionButton(DialogAction.NEUTRAL).getText().toString());
        help.getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        row(a, 0).performClick();
        pin = dialog();
        ((EditText) pin.getCustomView().findViewById(R.id.pin_et)).setText("1234");
        pin.getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VidDirActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(secret.getPath(), next.getStringExtra("path"));
    }
}
