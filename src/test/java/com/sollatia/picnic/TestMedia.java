package com.sollatia.picnic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import host.MediaProvider;

/** What the tests share: real media files in the external storage, the media provider, the looper. */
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
}
