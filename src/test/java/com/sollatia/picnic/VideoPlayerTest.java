/*
 * Robolectric tests of the video player screen, which is started with a "path" extra and pages
 * through the videos of that file's folder. The tests drive the page's VideoView through its
 * Robolectric shadow. They fake preparation by registering media info for the path, preparing a
 * real MediaPlayer and handing it to the view's prepared listener. The checks cover the play and
 * pause icon, the seek bar and time labels, touch toggling of the bars, the details screen with
 * renaming, and playback of a file opened from the bin.
 */
package com.sollatia.picnic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The player as the folder screen starts it: only "path". */
    private VideoActivity play(File video) {
        // Only "path" is set, with no "isFromBin", so the details button stays available.
        return TestMedia.start(VideoActivity.class, new Intent(app, VideoActivity.class).putExtra("path", video.getPath()));
    }

    /** The page the user sees. */
    private static View page(VideoActivity a) {
        // The pager marks its current page with getUserVisibleHint. Fragments without a view yet
        // are skipped.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getUserVisibleHint() && f.getView() != null)
                return f.getView();
        throw new AssertionError("no visible page");
    }

    private static int icon(ImageButton b) {
        // The drawable resource id the button image was created from, so tests can compare it with
        // R.drawable ids.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    /**
     * The file of "path" plays in a pager of its folder's videos; play/pause; seek bar and
     * times once prepared; a touch hides the bars and another brings them back.
     */
    @Test
    public void playsThePathInAPagerOfTheFolder() throws Exception {
        // The times are in milliseconds: a is newest, b is in the middle and c is oldest. The jpg
        // in the same folder must not become a page.
        TestMedia.video("Movies", "a.mp4").setLastModified(1_700_000_000_000L);
        File b = TestMedia.video("Movies", "b.mp4");
        b.setLastModified(1_600_000_000_000L);
        TestMedia.video("Movies", "c.mp4").setLastModified(1_500_000_000_000L);
        TestMedia.image("Movies", "p.jpg", 0xffffff);
        VideoActivity a = play(b);
        ViewPager pager = a.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Only the three videos are paged, newest first (a, b, c), so b opens at index 1.
        assertEquals(1, pager.getCurrentItem());
        View page = page(a);
        VideoView video = page.findViewById(R.id.video_window);
        ShadowVideoView player = shadowOf(video);
        assertEquals(b.getPath(), player.getVideoPath());

        ImageButton pause = page.findViewById(R.id.pause_btn);
        // The player opens paused, showing the play icon. Each click toggles playback and swaps
        // the icon.
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(pause));
        pause.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.ic_pause_white_48dp, icon(pause));
        pause.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_48dp, icon(pause));

        // Prepared: a video of 1 h 2 min 5 s.
        player.setDuration(3_725_000);
        // Without this media info for the path, Robolectric's MediaPlayer cannot prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b.getPath()), new ShadowMediaPlayer.MediaInfo(3_725_000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(b.getPath());
        mp.prepare();
        // Calling the view's own listener stands for the system finishing preparation. This is
        // what sets the seek bar maximum and the duration label.
        player.getOnPreparedListener().onPrepared(mp);
        SeekBar seek = page.findViewById(R.id.seekbar);
        assertEquals(3_725_000, seek.getMax());
        assertEquals("1:02:05", TestMedia.text(page, R.id.duration_time));
        // setProgress alone reports fromUser false, so the listener is called again with true, as
        // a drag would. 65_000 ms shows as "1:05", with no hour part.
        seek.setProgress(65_000);  // the user's drag
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 65_000, true);
        assertEquals(65_000, video.getCurrentPosition());
        assertEquals("1:05", TestMedia.text(page, R.id.current_time));
        // Leaving the app and coming back goes on from there.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65_000, video.getCurrentPosition());

        // One touch down on the video hides the action bar, the bottom controls, the timeline and
        // the pause button, once 50 ms have run on the main looper.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.bottom_ctrl).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.timeline).getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // A second touch brings all four back, checked after 200 ms.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_ctrl).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.timeline).getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
    }

    /** Details of the shown video (InfoVideoActivity), renamed on disk twice in a row. */
    @Test
    public void showsDetailsAndRenames() throws Exception {
        File v = TestMedia.video("Movies", "clip.mp4");
        TestMedia.host();
        VideoActivity a = play(v);
        // The details button starts InfoVideoActivity with the shown video's path. The test then
        // builds that activity from the same intent.
        a.findViewById(R.id.info_btn).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoVideoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(v.getPath(), details.getStringExtra("path"));

        InfoVideoActivity info = Robolectric.buildActivity(InfoVideoActivity.class, details).setup().get();
        assertEquals("clip.mp4", TestMedia.text(info, R.id.name));
        // The path field shows the containing folder, not the full file path.
        assertEquals(v.getParent(), TestMedia.text(info, R.id.path));
        assertEquals("0.02 Kb", TestMedia.text(info, R.id.dimension));
        // The date label must be filled.
        assertFalse(TestMedia.text(info, R.id.date).isEmpty());

        View rename = TestMedia.button(info, R.string.action_rename);
        File renamed = v;
        // "holiday" has no extension, so ".mp4" is added. "trip.mp4" is kept as typed. Each dialog
        // is prefilled with the current name, so the second round starts from "holiday.mp4".
        for (String typed : new String[] {"holiday", "trip.mp4"}) {
            rename.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText name = dialog.findViewById(R.id.name_et);
            assertEquals(renamed.getName(), name.getText().toString());
            name.setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestMedia.settle();
            // The old file must be gone and the new one present, and the name label updates
            // without reopening the screen.
            assertFalse(renamed.exists());
            renamed = new File(v.getParent(), typed.endsWith(".mp4") ? typed : typed + ".mp4");
            assertTrue(renamed.exists());
            assertEquals(renamed.getName(), TestMedia.text(info, R.id.name));
            assertEquals(app.getString(R.string.rename_succ), TestMedia.snackbar(info.getWindow().getDecorView()));
        }
        // the folder lists the video under its new name
        assertEquals(Arrays.asList(renamed.getPath()), TestMedia.paths(TestMedia.list(VidDirTest.open(renamed).get())));
    }

    /** A video opened from the bin (as BinActivity starts it) plays without the details button. */
    @Test
    public void binVideoHasNoDetails() throws Exception {
        // The copy lives in the app's external files directory, where files opened from the bin
        // are read.
        File v = new File(app.getExternalFilesDir(null), "gone.mp4");
        Files.copy(TestMedia.video("Movies", "gone.mp4").toPath(), v.toPath());
        VideoActivity a = TestMedia.start(VideoActivity.class, new Intent(app, VideoActivity.class)
                .putExtra("path", v.getPath()).putExtra("isFromBin", true));
        // With "isFromBin" the bottom controls and the details button are hidden, and the pager
        // has a single page playing this file.
        assertEquals(View.GONE, a.findViewById(R.id.bottom_ctrl).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.info_btn).getVisibility());
        assertEquals(1, ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(v.getPath(), shadowOf((VideoView) page(a).findViewById(R.id.video_window)).getVideoPath());
    }
}
