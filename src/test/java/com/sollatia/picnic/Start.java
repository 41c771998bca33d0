/*
 * Launches the app's launcher activity on a Robolectric device and walks the screens it starts,
 * printing each screen's visible texts and saving a PNG of it under target. If the media.dir
 * property names a folder, its image and video files are copied into a folder of the same name in
 * the external storage before the media provider is registered. The walk keeps one activity
 * beneath: each screen it starts is shown on top and left with Back. After that, either the screen
 * beneath comes back or whatever Back started takes its place. The counter numbers the PNG files
 * across the whole run.
 */
package com.sollatia.picnic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import host.MediaProvider;

/**
 * The start: the phone's part of launching the app. Run with
 * {@code mvn -q test -Dtest=Start -Dmedia.dir=FOLDER}: the images and videos of FOLDER go into the
 * external storage, the media provider stand-in serves them, and the launcher activity starts with
 * storage permission granted. Each screen reached is printed (name and visible texts) and drawn to
 * target/screen-N-NAME.png; a screen opened on top is shown, then left with Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Incremented before use, so the first file is screen-1.
     */
    private int shown;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the launch so that the app's storage checks pass from its first screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String dir = System.getProperty("media.dir");
        if (dir != null) {
            File from = new File(dir);
            File to = new File(Environment.getExternalStorageDirectory(), from.getName());
            to.mkdirs();
            // listFiles gives null when the path is not a readable folder, and the empty array
            // then copies nothing. A name already present in the target makes Files.copy throw.
            File[] files = from.listFiles();
            // The name is lowercased before matching, so IMG.JPG counts and notes.txt does not.
            for (File f : files == null ? new File[0] : files)
                if (f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp|mp4|3gp|mkv|webm)"))
                    Files.copy(f.toPath(), new File(to, f.getName()).toPath());
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent's component, just as the launcher would
        // start it.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> beneath = Robolectric.buildActivity(main, launch).setup();
        show(beneath.get());
        Intent next = shadowOf(app).getNextStartedActivity();
        // An intent without a component, such as an implicit one, ends the walk.
        while (next != null && next.getComponent() != null) {
            // The screen beneath is paused and stopped, as when another covers it.
            beneath.pause().stop();
            ActivityController<? extends Activity> top = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            show(top.get());
            top.get().onBackPressed();
            settle();
            top.pause().stop().destroy();
            // Whatever Back started decides the next step: nothing brings the screen beneath back,
            // and a new screen replaces it and is then checked for a launch of its own.
            next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                beneath.restart().start().resume();
                show(beneath.get());
            } else {
                beneath.destroy();
                beneath = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                show(beneath.get());
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /**
     * Twenty rounds of 50 ms looper time plus 50 ms real sleep give roughly a second for
     * background threads to post back.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void show(Activity activity) throws Exception {
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root);
        // The size comes from the laid-out decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen-" + (++shown) + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + png + ")");
    }

    private void print(View view) {
        // Hidden views skip their whole subtree, and a list is printed as its item count rather
        // than its rows.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
            System.out.println("   [list of " + ((RecyclerView) view).getAdapter().getItemCount() + " items]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
