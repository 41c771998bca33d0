package com.sollatia.picnic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import host.MediaProvider;

/**
 * What the tests share: real media files in the external storage, the media provider, the looper, and the
 * user's steps and views every screen has (lists, selection bar, pop-up menus, dialogs, snackbars, drawer).
 */
final class TestMedia {
    private TestMedia() {}

    /** A small real JPEG at external storage/folder/name, with the given colour. */
    static File image(String folder, String name, int rgb) throws IOException {
        File f = file(folder, name);
        BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 12; y++) img.setRGB(x, y, rgb);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** A few bytes of an MP4 file (its ftyp box) at external storage/folder/name. */
    static File video(String folder, String name) throws IOException {
        File f = file(folder, name);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
                    'm', 'p', '4', '2', 'i', 's', 'o', 'm'});
        }
        return f;
    }

    private static File file(String folder, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Grants storage permission and registers the media provider stand-in, which scans the files made so far. */
    static void host() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // AsyncTasks run their background part at once, so no test waits on a thread's timing.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Runs what the main looper has due, giving background work (AsyncTask, Glide) time to post back. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The app's "preferences" SharedPreferences. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** The screen started by the intent (setup), settled. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Recents after the first run (the tutorial was seen), as the launcher's MainActivity intent starts it. */
    static MainActivity recents() {
        prefs().edit().putInt("hard_key", 0).commit();
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Clicks a drawer row and returns what it started once its 250 ms delay has passed (null if nothing). */
    static Intent drawer(Activity screen, int row) {
        screen.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The screen's list (R.id.list), measured and laid out at 1080 x 1920 so that its items have views. */
    static RecyclerView list(Activity a) {
        RecyclerView list = a.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The view of the list's item at the adapter position, after a settle. */
    static View item(RecyclerView list, int pos) {
        settle();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The view of the item at the adapter position in the screen's list, just laid out. */
    static View item(Activity a, int pos) {
        return list(a).findViewHolderForAdapterPosition(pos).itemView;
    }

    /** A long press on the item, then the finger lifts (which ends the drag selection). */
    static void longPress(RecyclerView list, int pos) {
        item(list, pos).performLongClick();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The paths of a photo/video grid (PhotoAdapter), in order. */
    static List<String> paths(RecyclerView grid) {
        List<String> paths = new ArrayList<>();
        PhotoAdapter adapter = (PhotoAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) paths.add(adapter.getItemAtPosition(i).img);
        return paths;
    }

    /** The folder names of a folder grid (FolderAdapter), in order. */
    static List<String> folders(RecyclerView list) {
        List<String> names = new ArrayList<>();
        FolderAdapter adapter = (FolderAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItemAtPosition(i).name);
        return names;
    }

    /** The folder names a copy and move picker (ChooseFolderActivity, ChooseFolderVidActivity) lists, in order. */
    static List<String> pickerFolders(Class<? extends Activity> picker) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), picker).putExtra("indexes", new Integer[0]);
        return folders(list(start(picker, intent)));
    }

    /** The selection bar: the Toolbar that took the place of cab_stub. */
    static Toolbar cab(Activity a) {
        return (Toolbar) a.findViewById(R.id.cab_stub);
    }

    /** The selection bar's item, clicked as the user does. */
    static void cab(Activity a, int id) {
        assertTrue(cab(a).getMenu().performIdentifierAction(id, 0));
        settle();
    }

    /** The list of the pop-up menu (support PopupMenu) shown last: it lists its items in its own window. */
    static ListView popup() throws Exception {
        settle();
        Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
        Object global = wmg.getMethod("getInstance").invoke(null);
        ListView lv = null;
        for (String r : (String[]) wmg.getMethod("getViewRootNames").invoke(global)) {
            ListView found = findList((View) wmg.getMethod("getRootView", String.class).invoke(global, r));
            if (found != null) lv = found;
        }
        return lv;
    }

    /** Clicks the item of the pop-up menu shown last that has this id. */
    static void choosePopupItem(int itemId) throws Exception {
        ListView lv = popup();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((MenuItem) lv.getAdapter().getItem(i)).getItemId() == itemId) {
                lv.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** The dialog shown last, a material-dialogs one. */
    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the material dialog shown last, then settles. */
    static void yes() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    /** The first TextView under v that shows exactly s, or null. */
    static TextView withText(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), s);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The text the TextView with this id shows. */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text the TextView with this id under the view shows. */
    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** The view whose content description is the string (the buttons that have no id). */
    static View button(Activity a, int descRes) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(descRes), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** The text of the newest snackbar under v, or null if none shows. */
    static String snackbar(View v) {
        View text = last(v, android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** The action button (Undo) of the newest snackbar under v. */
    static View snackbarAction(View v) {
        return last(v, android.support.design.R.id.snackbar_action);
    }

    /** The last view with this id in the tree under v (the newest, for a snackbar), or null. */
    private static View last(View v, int id) {
        if (v.getId() == id)
            return v;
        View found = null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = last(((ViewGroup) v).getChildAt(i), id);
                if (t != null) found = t;
            }
        return found;
    }

    /** The deleted_files rows of Bin.db, "current_path <- old_path" each, in current_path order. */
    static List<String> binRows() {
        BinDB db = new BinDB(RuntimeEnvironment.getApplication());
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().query("deleted_files",
                new String[] {"current_path", "old_path"}, null, null, null, null, "current_path")) {
            while (c.moveToNext())
                rows.add(c.getString(0) + " <- " + c.getString(1));
        }
        db.close();
        return rows;
    }
}
