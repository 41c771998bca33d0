package com.sollatia.picnic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Dropbox: reached from the drawer, signs in, lists the account's images, opens one. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noAccount() {
        System.clearProperty("dropbox.root");
    }

    @Test
    public void signsInListsTheAccountImagesAndOpensThem() throws Exception {
        // The account: five images of four kinds at three depths, and a file that is no image.
        File account = new File(Environment.getExternalStorageDirectory(), "Account");
        TestMedia.image("Account", "a.jpeg", 0xff0000);
        TestMedia.image("Account", "c.jpg", 0x00ff00);
        TestMedia.image("Account/sub", "b.jpeg", 0x0000ff);
        TestMedia.image("Account/sub", "e.png", 0xff00ff);
        TestMedia.image("Account/sub/deep", "d.jpg", 0xffff00);
        TestMedia.video("Account", "notes.txt");
        System.setProperty("dropbox.root", account.getPath());
        TestMedia.host();

        BinActivity from = Robolectric.buildActivity(BinActivity.class, new Intent(app, BinActivity.class)).setup().get();
        Intent open = TestMedia.drawer(from, R.id.nav_drawer_dropbox);
        assertEquals(DropboxListActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(from.isFinishing());

        ActivityController<DropboxListActivity> screen = Robolectric.buildActivity(DropboxListActivity.class, open).setup();
        TestMedia.settle();
        DropboxListActivity box = screen.get();
        assertEquals(box.getString(R.string.dropbox), ((Toolbar) box.findViewById(R.id.app_bar)).getTitle());
        assertNotNull(TestMedia.prefs().getString("dropbox", null));
        RecyclerView list = TestMedia.list(box);
        List<String> cells = TestMedia.paths(list);
        assertEquals(5, cells.size());
        // Each cell is a copy of an account file, under its account path in the cache folder, with its thumbnail.
        String cache = box.getCacheDir().getPath();
        for (int i = 0; i < cells.size(); i++) {
            assertTrue(cells.get(i).startsWith(cache + "/"));
            File original = new File(account, cells.get(i).substring(cache.length()));
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(cells.get(i)).toPath()));
            assertNotNull(((ImageView) TestMedia.item(list, i).findViewById(R.id.photo_img)).getDrawable());
        }

        // A tap opens the viewer on that image, paging through the account's images; back, another tap opens that one.
        for (String name : new String[] {"/sub/deep/d.jpg", "/a.jpeg"}) {
            TestMedia.item(list, cells.indexOf(cache + name)).performClick();
            Intent photo = shadowOf(app).getNextStartedActivity();
            assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
            assertEquals(5, photo.getIntExtra("pages", 0));
            screen.pause().stop();
            PhotoActivity viewer = TestMedia.start(PhotoActivity.class, photo);
            ViewPagerFixed pager = viewer.findViewById(R.id.view_pager);
            View page = PhotoViewerTest.page(viewer, pager.getCurrentItem());
            assertNotNull(((ImageView) page.findViewById(R.id.photo_window)).getDrawable());
            TestMedia.button(viewer, R.string.lay_details).performClick();
            assertEquals(cache + name, shadowOf(app).getNextStartedActivity().getStringExtra("path"));
            viewer.finish();
            screen.restart().resume();
            TestMedia.settle();
        }

        // Opened again, it goes on with the kept token and lists the images at once.
        String token = TestMedia.prefs().getString("dropbox", null);
        DropboxListActivity again = TestMedia.start(DropboxListActivity.class, open);
        assertEquals(token, TestMedia.prefs().getString("dropbox", null));
        assertEquals(5, TestMedia.list(again).getAdapter().getItemCount());

        // The screen has its own title, so the drawer's Recents row leaves it for Recents.
        assertEquals(MainActivity.class.getName(), TestMedia.drawer(box, R.id.nav_drawer_recent).getComponent().getClassName());
    }

    @Test
    public void withoutAnAccountFolderTheGridIsEmpty() {
        TestMedia.host();
        DropboxListActivity box = TestMedia.start(DropboxListActivity.class, new Intent(app, DropboxListActivity.class));
        assertEquals(0, TestMedia.list(box).getAdapter().getItemCount());
    }
}
