/*
 * Stand-in for GifImageView of the felipecsl GifImageView library, which no registry serves in a
 * form usable here. An ImageView that is given the bytes of a GIF and plays its frames. The frames
 * are decoded by Glide's pure-Java GIF decoder (com.bumptech.glide.gifdecoder.GifDecoder, in the
 * build with Glide 3.7.0): each is shown for its own delay, looping, and a frame whose delay is 0
 * stays 100 ms, as browsers do. Bytes the decoder finds no frame in are shown still (BitmapFactory).
 * Only the members the app calls are here.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;

public class GifImageView extends ImageView {

    private static final int ZERO_DELAY_MS = 100;

    private GifDecoder decoder;
    private boolean animating;

    private final GifDecoder.BitmapProvider bitmaps = new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }
    };

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            decoder.advance();
            setImageBitmap(decoder.getNextFrame());
            postDelayed(this, delay());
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
        decoder = new GifDecoder(bitmaps);
        decoder.read(bytes);
        if (decoder.getFrameCount() > 0) {
            decoder.advance();
            setImageBitmap(decoder.getNextFrame());
        } else {
            decoder = null;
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
        if (decoder != null && decoder.getFrameCount() > 1) {
            postDelayed(nextFrame, delay());
        }
    }

    /** How long the frame on show stays. */
    private int delay() {
        int delay = decoder.getNextDelay();
        return delay > 0 ? delay : ZERO_DELAY_MS;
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
