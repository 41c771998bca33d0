/*
 * Tests for the two folder-list screens, ExclDirActivity and ProtectedDirsActivity, which show the
 * folder paths kept as string sets under "excl_dirs" and "protected_dirs". Each test seeds the
 * set, builds the screen with an ActivityController, reads the rows through rows(), removes
 * folders with remove(), and adds one on the excluded screen through the folder chooser dialog.
 * The saved sets are checked only after the controller has paused, stopped and destroyed the
 * screen.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The excluded and the protected folders, listed, added (excluded), removed, saved. */
@RunWith(RobolectricTestRunner.class)
public class FolderListsTest {

    /**
     * The Robolectric application, used to build the screens' intents and to read the activity
     * they start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences that TestMedia uses, where both folder sets and the PIN are kept.
     */
    private final SharedPreferences prefs = TestMedia.prefs();

    /**
     * An absolute path under external storage, in the same form the screens show and store.
     */
    private static String dir(String name) {
        return new File(Environment.getExternalStorageDirectory(), name).getPath();
    }

    /** The rows as shown: "name path" each, sorted. */
    private static List<String> rows(Activity a) {
        RecyclerView list = TestMedia.list(a);
        List<String> rows = new ArrayList<>();
        // Only the attached child rows are read, so this covers the rows that are on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.dir_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.dir_path)).getText());
        }
        // Sorting makes the result independent of the order of the stored set; for example, Old
        // and Kept come out as Kept, then Old.
        Collections.sort(rows);
        return rows;
    }

    /** Presses the delete button of the row that shows this path, twice quickly: the second tap finds the row leaving and does nothing. */
    private static void remove(Activity a, String path) {
        RecyclerView list = TestMedia.list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched on their shown path text, compared as a CharSequence.
            if (path.contentEquals(((TextView) row.findViewById(R.id.dir_path)).getText())) {
                row.findViewById(R.id.delete_btn).performClick();
                row.findViewById(R.id.delete_btn).performClick();
                TestMedia.settle();
                return;
            }
        }
        // A path with no row fails the test, rather than passing silently.
        throw new AssertionError("no row " + path);
    }

    @Test
    public void excludedFoldersAreListedAddedThroughTheChooserRemovedAndSaved() {
        TestMedia.host();
        // The two folders are stored before the screen is built, because the screen fills its rows
        // from this set.
        prefs.edit().putStringSet("excl_dirs", new HashSet<>(Arrays.asList(dir("Old"), dir("Kept")))).commit();
        ActivityController<ExclDirActivity> c = Robolectric.buildActivity(ExclDirActivity.class,
                new Intent(app, ExclDirActivity.class)).setup();
        ExclDirActivity a = c.get();
        assertEquals(Arrays.asList("Kept " + dir("Kept"), "Old " + dir("Old")), rows(a));

        remove(a, dir("Old"));
        assertEquals(Arrays.asList("Kept " + dir("Kept")), rows(a));

        // The add button opens the folder chooser at /storage/; its choose button picks the folder shown.
        TestMedia.button(a, R.string.lay_add_folder).performClick();
        TestMedia.settle();
        MaterialDialog chooser = TestMedia.dialog();
        // The chooser opens at /storage, and its positive button takes that folder as it stands.
        assertEquals("/storage", chooser.getTitleView().getText().toString());
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        TestMedia.settle();
        // The new row's name is the last path segment, "storage", next to its full path.
        assertEquals(Arrays.asList("Kept " + dir("Kept"), "storage /storage"), rows(a));

        c.pause().stop().destroy();
        // After destroy, the saved set holds Kept and /storage; Old is gone.
        assertEquals(new HashSet<>(Arrays.asList(dir("Kept"), "/storage")), prefs.getStringSet("excl_dirs", null));
    }

    @Test
    public void protectedFoldersAreListedRemovedAndTheirPinChanged() {
        prefs.edit().putString("password", "1234")
                .putStringSet("protected_dirs", new HashSet<>(Arrays.asList(dir("Secret"), dir("Hidden")))).commit();
        ActivityController<ProtectedDirsActivity> c = Robolectric.buildActivity(ProtectedDirsActivity.class,
                new Intent(app, ProtectedDirsActivity.class)).setup();
        ProtectedDirsActivity a = c.get();
        // Settling lets the rows fill before they are read.
        TestMedia.settle();
        assertEquals(Arrays.asList("Hidden " + dir("Hidden"), "Secret " + dir("Secret")), rows(a));

        Toolbar bar = (Toolbar) a.findViewById(R.id.app_bar);
        assertNotNull(bar.getMenu().findItem(R.id.action_pin));
        // The PIN item in the toolbar menu starts ChangePinActivity.
        bar.getMenu().performIdentifierAction(R.id.action_pin, 0);
        assertEquals(ChangePinActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        remove(a, dir("Secret"));
        assertEquals(Arrays.asList("Hidden " + dir("Hidden")), rows(a));
        c.pause().stop().destroy();
        // The removal of Secret is saved as a one-element set.
        assertEquals(Collections.singleton(dir("Hidden")), prefs.getStringSet("protected_dirs", null));

        // Removing the last one: the empty text shows and the key goes.
        c = Robolectric.buildActivity(ProtectedDirsActivity.class, new Intent(app, ProtectedDirsActivity.class)).setup();
        a = c.get();
        remove(a, dir("Hidden"));
        // With no rows left, the no_folders text is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_folders).getVisibility());
        c.pause().stop().destroy();
        // Once the last folder is removed, the key is dropped entirely instead of being stored as
        // an empty set.
        assertFalse(prefs.contains("protected_dirs"));
    }
}
