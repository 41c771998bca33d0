/*
 * Exercises the photo viewer and the details screen with Robolectric over real image files on
 * emulated external storage. Most tests start PhotoActivity through open(), which passes a path
 * list, a start position and a page count as extras, while one starts it from ACTION_VIEW file and
 * content URIs or from the bin. Helpers build the test media (an animated GIF through ImageIO, a
 * JPEG with panorama XMP appended), send synthetic touch gestures to the pager or a page, and
 * trigger toolbar items. Assertions read the pager's count and position, views inside the pages,
 * started intents, preferences, toasts, logs, the files on disk and media-store rows. The
 * wallpaper test swaps in its own WallpaperManager shadow, which records the bitmap the app sets.
 */
package com.sollatia.picnic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** The photo viewer (PhotoActivity, PhotoFragment, ViewPagerFixed) and the photo details (InfoPhotoActivity). */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * Used to build intents, to query the content resolver and, through its shadow, to read the
     * activities the app starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The viewer as DirectoryActivity starts it: the folder's photos, the tapped position, the count. */
    private PhotoActivity open(int pos, File... files) {
        // Paths go in as a String[] under "files_list"; "pos" picks the page to open on and
        // "pages" is always the array length.
        String[] list = new String[files.length];
        for (int i = 0; i < files.length; i++) list[i] = files[i].getPath();
        Intent intent = new Intent(app, PhotoActivity.class);
        intent.putExtra("files_list", list);
        intent.putExtra("pos", pos);
        intent.putExtra("pages", list.length);
        return TestMedia.start(PhotoActivity.class, intent);
    }

    private static ViewPagerFixed pager(Activity activity) {
        return activity.findViewById(R.id.view_pager);
    }

    static View page(Activity activity, int position) {
        ViewPagerFixed pager = pager(activity);
        // Asks the pager's adapter for the fragment at that position and returns its view, which
        // lets a test look into neighbouring pages, not only the current one.
        return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position)).getView();
    }

    /** An animated GIF of three frames, red, green and blue, 100 ms each. */
    private static File gif(String folder, String name) throws Exception {
        // Written beside TestMedia's images under external storage; mkdirs creates the folder when
        // the GIF is the first file in it.
        File f = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        f.getParentFile().mkdirs();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageTypeSpecifier type = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            // Opens a multi-frame sequence; each writeToSequence below then adds one frame, and
            // endWriteSequence finishes the file.
            writer.prepareWriteSequence(null);
            for (int rgb : new int[]{0xff0000, 0x00ff00, 0x0000ff}) {
                BufferedImage frame = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                // An 8x8 frame filled with one colour, so that any pixel read back identifies the
                // frame.
                for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) frame.setRGB(x, y, rgb);
                IIOMetadata meta = writer.getDefaultImageMetadata(type, null);
                // Edits the frame's native GIF metadata tree and writes it back; a delayTime of 10
                // gives the 100 ms per frame that the viewer test waits for.
                IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(meta.getNativeMetadataFormatName());
                ((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0))
                        .setAttribute("delayTime", "10"); // in hundredths of a second
                meta.setFromTree(meta.getNativeMetadataFormatName(), tree);
                writer.writeToSequence(new IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return f;
    }

    private static int shownColour(ImageView v) {
        // Reads the pixel at (4,4) of the shown bitmap and masks off alpha, so the result compares
        // with 0xRRGGBB colours like those written.
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(4, 4) & 0xffffff;
    }

    /** A JPEG with photosphere XMP (GPano) appended, as a panorama camera writes it. */
    private static File panorama(String folder, String name) throws Exception {
        File f = TestMedia.image(folder, name, 0x336699);
        // Opens the JPEG in append mode, so the XMP bytes follow the image data rather than
        // replacing it.
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:Description xmlns:GPano="
                    + "\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\"/>"
                    + "</x:xmpmeta>").getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A finger drag from right to left across most of the pager. */
    private static void swipe(View pager) {
        long t = SystemClock.uptimeMillis();
        // Pointer positions come from the pager's laid-out size: the drag runs along its vertical
        // middle.
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        // Down 10 px from the right edge, then ten moves of 8% of the width each, 10 ms apart, and
        // up at 10% of the width; for a 1000 px pager that is 990, 910 to 190, then 100.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w - 10 - i * w * 0.08f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // Runs the pending scroll so that the current item reflects the swipe when the caller
        // checks it.
        TestMedia.settle();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the centre of the view.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // past the double-tap wait
    }

    /** Chooses an item of the viewer's toolbar menu (the real item, which keeps its checked state). */
    private static void menu(Activity activity, int id) {
        ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.app_bar)).getMenu().performIdentifierAction(id, 0);
    }

    private int mediaRows(File f) {
        // Counts media-store image rows whose DATA equals the file's path; 0 means the entry is
        // gone.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[]{f.getPath()}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void opensAtTappedPhotoWithZoomGifFrameAndBarToggle() throws Exception {
        File a = TestMedia.image("DCIM/Trip", "a.jpg", 0xff0000);
        File b = gif("DCIM/Trip", "b.gif");
        File c = TestMedia.image("DCIM/Trip", "c.jpg", 0x00ff00);
        TestMedia.host();
        // Opens on index 2, the third file, c.jpg; the GIF at index 1 is the page next to it.
        PhotoActivity viewer = open(2, a, b, c);

        assertEquals(3, pager(viewer).getAdapter().getCount());
        assertEquals(2, pager(viewer).getCurrentItem());
        // Looks up the image view inside page 2's fragment view.
        ImageView photo = page(viewer, 2).findViewById(R.id.photo_window);
        assertNotNull(photo.getDrawable());
        // attachZoom put PhotoView's zoom on the shown photo
        assertEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());

        // the neighbouring GIF page plays in the GIF view instead of the photo view, a frame each 100 ms
        View gifPage = page(viewer, 1);
        ImageView gifView = gifPage.findViewById(R.id.photo_window_gif);
        assertEquals(View.VISIBLE, gifView.getVisibility());
        assertEquals(View.GONE, gifPage.findViewById(R.id.photo_window).getVisibility());
        int first = shownColour(gifView);
        // Advancing the main looper by one frame delay must show a different frame colour.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotEquals(first, shownColour(gifView));

        // a tap on the photo hides the bars, a tap on a GIF brings them back
        tap(photo);
        // Both the toolbar and the bottom bar are hidden by the tap.
        assertEquals(View.GONE, viewer.findViewById(R.id.app_bar).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.bottom_ctrl).getVisibility());
        gifView.performClick();
        // Lets the bar-showing work run before the visibility checks.
        TestMedia.settle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.app_bar).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.bottom_ctrl).getVisibility());
    }

    @Test
    public void scrollableItemUnlocksAndLocksSwiping() throws Exception {
        File a = TestMedia.image("DCIM/Trip", "a.jpg", 0xff0000);
        File b = TestMedia.image("DCIM/Trip", "b.jpg", 0x00ff00);
        File c = TestMedia.image("DCIM/Trip", "c.jpg", 0x0000ff);
        TestMedia.host();
        PhotoActivity viewer = open(0, a, b, c);

        // No settle beyond the one in swipe is needed to see the result: the pager stays on page
        // 0.
        swipe(pager(viewer)); // lock_scroll defaults to true: swiping is off
        assertEquals(0, pager(viewer).getCurrentItem());

        // Toggling the item stores the new state as "lock_scroll" in the "preferences" file.
        menu(viewer, R.id.action_scrollable);
        assertFalse(viewer.getSharedPreferences("preferences", 0).getBoolean("lock_scroll", true));
        swipe(pager(viewer));
        assertEquals(1, pager(viewer).getCurrentItem());
        // the swiped-to page is the one the menu acts on: printing, deleting
        menu(viewer, R.id.action_delete);
        // Confirms the delete dialog; only b, the file on page 1, is removed.
        TestMedia.yes();
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());

        menu(viewer, R.id.action_scrollable);
        assertTrue(viewer.getSharedPreferences("preferences", 0).getBoolean("lock_scroll", false));
        // Records whichever page is current after the delete, since the swipe below must leave it
        // unchanged.
        int at = pager(viewer).getCurrentItem();
        swipe(pager(viewer));
        assertEquals(at, pager(viewer).getCurrentItem());
    }

    @Test
    public void bottomBarOpensInfoShareAndEditForTheShownPhoto() throws Exception {
        File a = TestMedia.image("DCIM/Trip", "a.jpg", 0xff0000);
        File b = TestMedia.image("DCIM/Trip", "b.jpg", 0x00ff00);
        TestMedia.host();
        // Position 1 is b.jpg, so every button below must act on b.
        PhotoActivity viewer = open(1, a, b);

        TestMedia.button(viewer, R.string.lay_details).performClick();
        // Details opens InfoPhotoActivity with the photo's path as a plain string extra.
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoPhotoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(b.getPath(), info.getStringExtra("path"));

        TestMedia.button(viewer, R.string.action_share).performClick();
        // The started intent carries the share intent inside EXTRA_INTENT; the shared file travels
        // as a content URI of the app's file provider, not as a file path.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.myfileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/DCIM/Trip/b.jpg"));

        TestMedia.button(viewer, R.string.action_edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("image/*", edit.getType());
        assertEquals("content", edit.getData().getScheme());
        assertEquals("com.myfileprovider", edit.getData().getAuthority());
        assertTrue(edit.getData().getPath().endsWith("/DCIM/Trip/b.jpg"));
        // The write grant lets the receiving editor save over the shared file.
        assertTrue((edit.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }

    @Test
    public void infoShowsExifAndPlaceAndRenamesTwice() throws Exception {
        File a = TestMedia.image("DCIM/Trip", "a.jpg", 0xff0000);
        ExifInterface exif = new ExifInterface(a.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:05:17 14:30:00");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.setAttribute(ExifInterface.TAG_MODEL, "X1");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "1.8");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "4150/1000");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "45/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "9/1,0/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // Writes the EXIF tags into a.jpg on disk before the media store is filled by host().
        exif.saveAttributes();
        File plain = TestMedia.image("DCIM/Trip", "plain.jpg", 0x00ff00);
        TestMedia.host();

        Intent intent = new Intent(app, InfoPhotoActivity.class).putExtra("path", a.getPath());
        InfoPhotoActivity info = Robolectric.buildActivity(InfoPhotoActivity.class, intent).setup().get();
        assertEquals("a.jpg", TestMedia.text(info, R.id.name));
        assertEquals(a.getParent(), TestMedia.text(info, R.id.path));
        assertEquals("17 May 2020, 14:30", TestMedia.text(info, R.id.date));
        // The dimensions come from the image TestMedia wrote; 16 x 12 is 192 pixels, which rounds
        // to 0.0 megapixels.
        assertEquals("16x12 (0.0 MP)", TestMedia.text(info, R.id.resolution));
        assertEquals("Acme X1", TestMedia.text(info, R.id.model));
        // Worked values: an F-number of 1.8 shows as f/1,8, an exposure of 0.008 s as 1/125,
        // 4150/1000 as 4.15 mm and the ISO as written.
        assertEquals("f/1,8    1/125    4.15 mm    ISO 100", TestMedia.text(info, R.id.exif_text));
        // 45 degrees 30 minutes south gives -45.5 and 9 degrees east gives 9.0.
        assertEquals("-45.5, 9.0", TestMedia.text(info, R.id.place)); // no geocoder answer: the coordinates

        // renamed on disk, shown, and a second rename starts from the new name
        TestMedia.button(info, R.string.action_rename).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name_et)).setText("b");
        // The name typed without an extension becomes b.jpg, so the rename keeps the old
        // extension.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestMedia.settle();
        File b = new File(a.getParent(), "b.jpg");
        assertTrue(b.exists() && !a.exists());
        assertEquals("b.jpg", TestMedia.text(info, R.id.name));
        TestMedia.button(info, R.string.action_rename).performClick();
        dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name_et)).setText("c.jpg");
        // Typed with the extension, the name stays c.jpg and gains no second extension.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestMedia.settle();
        File c = new File(a.getParent(), "c.jpg");
        assertTrue(c.exists() && !b.exists());
        assertEquals("c.jpg", TestMedia.text(info, R.id.name));
        // the folder lists the photo under its new name
        List<String> listed = TestMedia.paths(TestMedia.list(DirectoryTest.open(c)));
        assertTrue(listed.contains(c.getPath()));
        assertFalse(listed.contains(a.getPath()) || listed.contains(b.getPath()));

        // a time in the hour after noon
        File noon = TestMedia.image("DCIM/Trip", "noon.jpg", 0x0000ff);
        exif = new ExifInterface(noon.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:05:17 12:05:00");
        exif.saveAttributes();
        intent = new Intent(app, InfoPhotoActivity.class).putExtra("path", noon.getPath());
        info = Robolectric.buildActivity(InfoPhotoActivity.class, intent).setup().get();
        // 12:05 must come out with the hour as 12, not as 00.
        assertEquals("17 May 2020, 12:05", TestMedia.text(info, R.id.date));

        // a photo without camera data hides those rows
        intent = new Intent(app, InfoPhotoActivity.class).putExtra("path", plain.getPath());
        info = Robolectric.buildActivity(InfoPhotoActivity.class, intent).setup().get();
        // With none of the camera, exposure or GPS tags written, all three boxes are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.camera_box).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.exif_box).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.place_box).getVisibility());
    }

    @Test
    public void photosphereButtonOnlyForPanoramasAndOpensTheViewer() throws Exception {
        File x0 = TestMedia.image("DCIM/Pano", "x0.jpg", 0);
        File p0 = panorama("DCIM/Pano", "p0.jpg");
        File p1 = panorama("DCIM/Pano", "p1.jpg");
        File x3 = TestMedia.image("DCIM/Pano", "x3.jpg", 0);
        TestMedia.host();
        // Unlocks swiping before the viewer opens, so the swipes below move pages.
        TestMedia.prefs().edit().putBoolean("lock_scroll", false).commit();
        PhotoActivity viewer = open(0, x0, p0, p1, x3);
        View sphere = viewer.findViewById(R.id.sphere_btn);
        // Page 0 is a plain JPEG, so the button starts hidden.
        assertEquals(View.GONE, sphere.getVisibility());

        // swiped onto a panorama whose page had loaded already
        swipe(pager(viewer));
        assertEquals(1, pager(viewer).getCurrentItem());
        assertEquals(View.VISIBLE, sphere.getVisibility());

        sphere.performClick();
        TestMedia.settle();
        Intent pano = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pano.getAction());
        // The panorama viewer is started with ACTION_VIEW on the file URI of the current panorama,
        // p0.
        assertEquals(Uri.fromFile(p0), pano.getData());

        // the next panorama only gets its button: the viewer opens on a press, not by itself
        swipe(pager(viewer));
        assertEquals(2, pager(viewer).getCurrentItem());
        // Reaching the second panorama starts nothing; only the button shows.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, sphere.getVisibility());

        swipe(pager(viewer));
        assertEquals(3, pager(viewer).getCurrentItem());
        // Page 3 is a plain JPEG again, and the button hides.
        assertEquals(View.GONE, sphere.getVisibility());
    }

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription,
     * a class SDK 35 lacks, so it cannot load; this one keeps the bitmap the app sets.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static, so the test can read the last bitmap without an instance of the shadow.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            // Keeps the bitmap for the test to inspect instead of handing it on to the platform;
            // the returned value stands in the place of the new wallpaper's id.
            wallpaper = bitmap;
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void menuDeletesSetsWallpaperAndPrints() throws Exception {
        File a = TestMedia.image("DCIM/Trip", "a.jpg", 0xff0000);
        File b = TestMedia.image("DCIM/Trip", "b.jpg", 0x00ff00);
        File c = TestMedia.image("DCIM/Trip", "c.jpg", 0x0000ff);
        TestMedia.host();
        // Opens on b.jpg, the middle of three.
        PhotoActivity viewer = open(1, a, b, c);

        menu(viewer, R.id.action_set_wallpaper);
        TestMedia.yes();
        assertEquals(app.getString(R.string.wallpaper_succ), ShadowToast.getTextOfLatestToast());
        // A width of 16, the size of the image written, shows that the whole photo went to the
        // wallpaper.
        assertEquals(16, WallpaperShadow.wallpaper.getWidth());

        menu(viewer, R.id.action_print);
        // the photo went to the system's print service (which this host lacks, and says so)
        assertFalse(ShadowLog.getLogsForTag("PrintManager").isEmpty());

        menu(viewer, R.id.action_delete);
        TestMedia.yes();
        assertFalse(b.exists());
        // The delete removes the media-store row as well as the file.
        assertEquals(0, mediaRows(b));
        assertEquals(app.getString(R.string.delete_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pager(viewer).getAdapter().getCount());
        // After deleting page 1 of 3 the pager has two pages and stands on page 0, which is a.jpg,
        // as the details intent below confirms.
        assertEquals(0, pager(viewer).getCurrentItem()); // back to the previous photo
        TestMedia.button(viewer, R.string.lay_details).performClick();
        assertEquals(a.getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void viewIntentsShowTheOneImageAndTheBinHasNoActions() throws Exception {
        File spaced = TestMedia.image("Download", "my photo.jpg", 0xff0000);
        TestMedia.host();
        PhotoActivity viewer = TestMedia.start(PhotoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + spaced.getPath().replace(" ", "%20"))));
        assertEquals(1, pager(viewer).getAdapter().getCount());
        assertNotNull(((ImageView) page(viewer, 0).findViewById(R.id.photo_window)).getDrawable());
        TestMedia.button(viewer, R.string.lay_details).performClick();
        assertEquals(spaced.getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("path"));

        // Only one image was hosted, so the first row of the media store is that file.
        long id;
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        // A content URI of the media store is opened by its row id.
        viewer = TestMedia.start(PhotoActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id))));
        assertNotNull(((ImageView) page(viewer, 0).findViewById(R.id.photo_window)).getDrawable());
        TestMedia.button(viewer, R.string.lay_details).performClick();
        String copy = shadowOf(app).getNextStartedActivity().getStringExtra("path");
        // The details screen gets a path whose file has the same length as the original; the test
        // compares lengths, not paths.
        assertEquals(spaced.length(), new File(copy).length());

        // The same extras as open() plus "isFromBin": from the bin the bottom bar is hidden and
        // the toolbar menu is empty.
        Intent fromBin = new Intent(app, PhotoActivity.class).putExtra("files_list", new String[]{spaced.getPath()})
                .putExtra("pos", 0).putExtra("pages", 1).putExtra("isFromBin", true);
        viewer = TestMedia.start(PhotoActivity.class, fromBin);
        assertEquals(View.GONE, viewer.findViewById(R.id.bottom_ctrl).getVisibility());
        assertEquals(0, ((android.support.v7.widget.Toolbar) viewer.findViewById(R.id.app_bar)).getMenu().size());
    }
}
