package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** Job 17, Dropbox: reached from the drawer, signs in, lists the account's images, opens one. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noAccount() {
        System.clearProperty("dropbox.root");
    }

    @Test
    public void signsInListsTheAccountImagesAndOpensOne() throws Exception {
        // The account: images of three kinds in its root and a subfolder, and a file that is no image.
        File account = new File(Environment.getExternalStorageDirectory(), "Account");
        TestMedia.image("Account", "a.jpeg", 0xff0000);
        TestMedia.image("Account", "c.jpg", 0x00ff00);
        TestMedia.image("Account/sub", "b.jpeg", 0x0000ff);
        TestMedia.video("Account", "notes.txt");
        System.setProperty("dropbox.root", account.getPath());
        TestMedia.host();

        BinActivity from = Robolectric.buildActivity(BinActivity.class, new Intent(app, BinActivity.class)).setup().get();
        Intent open = TestMedia.drawer(from, R.id.nav_drawer_dropbox);
        assertEquals(DropboxListActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(from.isFinishing());

        DropboxListActivity box = TestMedia.start(DropboxListActivity.class, open);
        assertEquals(box.getString(R.string.dropbox), ((Toolbar) box.findViewById(R.id.app_bar)).getTitle());
        assertNotNull(TestMedia.prefs().getString("dropbox", null));
        RecyclerView list = TestMedia.list(box);
        assertEquals(3, list.getAdapter().getItemCount());

        // Tapping the subfolder's image opens the viewer at that image, paging through the account's images.
        TestMedia.item(list, TestMedia.paths(list).indexOf("/sub/b.jpeg")).performClick();
        Intent photo = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        String[] files = photo.getStringArrayExtra("files_list");
        int pages = photo.getIntExtra("pages", 0);
        assertEquals(3, pages);
        assertTrue(files[photo.getIntExtra("pos", -1)].endsWith("/sub/b.jpeg"));
        String[] shown = Arrays.copyOf(files, pages);
        Arrays.sort(shown);
        assertTrue(shown[0].endsWith("/a.jpeg") && shown[1].endsWith("/c.jpg") && shown[2].endsWith("/sub/b.jpeg"));
        Robolectric.buildActivity(PhotoActivity.class, photo).setup();
        TestMedia.settle();

        // The screen has its own title, so the drawer's Recents row leaves it for Recents.
        assertEquals(MainActivity.class.getName(), TestMedia.drawer(box, R.id.nav_drawer_recent).getComponent().getClassName());
    }
}
