/*
 * Stand-in for GifImageView of the felipecsl GifImageView library, which no registry serves in a
 * form usable here. An ImageView that is given the bytes of a GIF and plays its frames. Frames are
 * decoded with android.graphics.Movie and drawn into a bitmap; where Movie cannot decode the bytes,
 * the first frame is shown still (BitmapFactory). Only the members the app calls are here.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    private static final long FRAME_DELAY_MS = 20;

    private Movie movie;
    private Bitmap frame;
    private Canvas frameCanvas;
    private boolean animating;
    private long startTime;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            drawFrame((int) ((SystemClock.uptimeMillis() - startTime) % movie.duration()));
            postDelayed(this, FRAME_DELAY_MS);
        }
    };

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the first frame of the GIF in bytes.
     */
    public void setBytes(byte[] bytes) {
        removeCallbacks(nextFrame);
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frame);
            setImageBitmap(frame);
            drawFrame(0);
        } else {
            movie = null;
            frame = null;
            frameCanvas = null;
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        if (animating) {
            startAnimation();
        }
    }

    /**
     * Plays the frames in a loop while the view is attached; a still image stays as it is.
     */
    public void startAnimation() {
        animating = true;
        removeCallbacks(nextFrame);
        if (movie != null && movie.duration() > 0) {
            startTime = SystemClock.uptimeMillis();
            post(nextFrame);
        }
    }

    private void drawFrame(int time) {
        movie.setTime(time);
        frame.eraseColor(0);
        movie.draw(frameCanvas, 0, 0);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animating) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }
}
