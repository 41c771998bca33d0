/*
 * Shows one image from an array of file paths in a pager page, picked by the position that init
 * stores in the fragment's arguments and onCreate reads back. Once the activity exists, and only
 * when it is a PhotoActivity, a path ending in ".gif" is read whole into bytes by convert and
 * played in the GIF view. Any other path is decoded off the main thread by LongOperation through
 * decodeSampledBitmapFromFile, then rotated to its EXIF orientation and shown. After that, the
 * host's OnZoomListener, captured in onAttach, is given the position. A read failure on the GIF
 * path or on the EXIF read hides both image views and shows the error text.
 */
package com.sollatia.picnic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PhotoFragment extends Fragment {

    /**
     * Index into files_list of the image this page shows; also the value passed to attachZoom.
     */
    private int position;
    private String[] files_list;
    private ImageView imageView;
    private GifImageView imageView_gif;
    private TextView error_tv;
    /**
     * Set in onAttach when the host is an Activity; stays null for any other Context, which
     * onPostExecute checks before calling it.
     */
    OnZoomListener mCallback;

    //Static method to create new instances of the fragment
    static Fragment init(String[] files, int pos) {
        // Both values go into the arguments Bundle under "pos" and "files", the keys onCreate
        // reads, so they come back when the system recreates the fragment.
        PhotoFragment truitonFrag = new PhotoFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putStringArray("files", files);
        truitonFrag.setArguments(args);
        return truitonFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the current page number and the array containing files
        position = getArguments() != null ? getArguments().getInt("pos") : 1;
        files_list = getArguments() != null ? getArguments().getStringArray("files") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View imageViewContainer = inflater.inflate(R.layout.photo_view, container, false);
        imageView = (ImageView) imageViewContainer.findViewById(R.id.photo_window);
        imageView_gif = (GifImageView) imageViewContainer.findViewById(R.id.photo_window_gif);
        error_tv = (TextView) imageViewContainer.findViewById(R.id.error);
            return imageViewContainer;
    }

    /**
     * Runs after onCreateView, so the three views used here are already bound; any host other than
     * PhotoActivity leaves them untouched and nothing is loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Load the photo asynchronously using the LongOperation class (or the GIF directly), if activity is PhotoActivity
        if(PhotoActivity.class.isInstance(getActivity())) {
            // The suffix test is case-sensitive, so a name ending in ".GIF" takes the bitmap path.
            if (!files_list[position].endsWith(".gif")) {
                // Only the index is passed; the task looks the path up in files_list itself.
                new LongOperation(imageView).execute(position);
            } else {
                try {
                    // The whole file is loaded into memory before the GIF view gets it; only then
                    // is the still view hidden and the animated one shown.
                    imageView_gif.setBytes(convert(files_list[position]));
                    imageView.setVisibility(View.GONE);
                    imageView_gif.setVisibility(View.VISIBLE);
                    imageView_gif.startAnimation();
                } catch (IOException | ArithmeticException e) {
                    // On failure both image views are hidden, so only the error text remains.
                    e.printStackTrace();
                    imageView.setVisibility(View.GONE);
                    imageView_gif.setVisibility(View.GONE);
                    error_tv.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Copies the file into a byte array 1024 bytes at a time. read returns -1 only at end of file,
     * and each write uses readNum because the last chunk is usually shorter than the buffer. An
     * empty file yields an empty array.
     */
    public byte[] convert(String path) throws IOException {

        // Open file
        final FileInputStream fis = new FileInputStream(path);

        // Create an ByteArrayOutputStream. Data is read from the file and is then written to the ByteArrayOutputStream
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        while (true) {
            final int readNum = fis.read(buffer);
            if (readNum == -1) {
                break;
            }
            bos.write(buffer, 0, readNum);
        }
        fis.close();

        //Convert bos to byte array
        return bos.toByteArray();
    }


    public interface OnZoomListener {
        void attachZoom(int position);
    }

    /**
     * Casts the host Activity to OnZoomListener; a host that does not implement it fails here with
     * a ClassCastException naming the activity, rather than later at attachZoom.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof Activity){
            Activity activity = (Activity) context;
            //This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
            try {
                mCallback = (OnZoomListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnZoomListener");
            }
        }
    }

    /**
     * doInBackground runs on a worker thread and picks a size cap, then samples the file;
     * onPostExecute runs on the main thread, applies EXIF rotation and puts the bitmap in the
     * view.
     */
    private class LongOperation extends AsyncTask<Integer, Void, Bitmap> {
        int width, height;

        /**
         * The view is held weakly so a pending decode does not keep it reachable; onPostExecute
         * does nothing if it has been collected.
         */
        private final WeakReference<ImageView> imageViewReference;

        public LongOperation(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Stays null if either decode pass throws an IOException.
            Bitmap bitmap = null;
            try {
                // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                // giving the larger side.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(files_list[params[0]], options);
                width = options.outWidth;
                height = options.outHeight;
                int max_res = width > height ? width : height;

                // The cap depends on the larger side: above 4000 it is 4000, otherwise 3000. For
                // example, a 6000x4000 photo is capped at 4000 and a 3500x2000 one at 3000.
                if(max_res > 4000) {
                    max_res = 4000;
                } else {
                    max_res = 3000;
                }
                // A null result, from a failed decode or an OutOfMemoryError, reaches
                // onPostExecute, which then shows nothing and skips the zoom callback.
                bitmap = decodeSampledBitmapFromFile(files_list[params[0]], max_res);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                if (imageViewReference != null) {
                    final ImageView imageView = imageViewReference.get();
                    if (imageView != null) {
                        try {
                            //Adjust photo orientation
                            ExifInterface exif = new ExifInterface(files_list[position]);
                            // EXIF is read from the same files_list[position] entry whose index
                            // was passed to execute, so the orientation belongs to the decoded
                            // image.
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            // Normal or missing orientation shows the bitmap as decoded, without a
                            // copy. Orientation values not listed below, such as flips, keep an
                            // identity matrix but still produce a copied bitmap.
                            if(orientation != ExifInterface.ORIENTATION_NORMAL) {
                                Matrix matrix = new Matrix();
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        matrix.postRotate(90);
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        matrix.postRotate(180);
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        matrix.postRotate(270);
                                        break;
                                }
                                // createBitmap with the matrix returns a rotated copy; for 90 or
                                // 270 the sides swap, so 3000x2000 becomes 2000x3000.
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                imageView.setVisibility(View.VISIBLE);
                                imageView_gif.setVisibility(View.GONE);
                                error_tv.setVisibility(View.GONE);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            imageView.setVisibility(View.GONE);
                            imageView_gif.setVisibility(View.GONE);
                            error_tv.setVisibility(View.VISIBLE);
                        }
                        // Runs after the try block in both outcomes; attachZoom then receives this
                        // page's position.
                        imageView.setImageBitmap(bitmap);
                        if (mCallback != null) {
                            mCallback.attachZoom(position);
                        }
                    }
                }
            }
        }
    }

    /**
     * reqWidth caps the larger side, not only the width. After a bounds-only pass, inSampleSize is
     * the smallest power of two 2^k with side/2^k <= reqWidth, computed as
     * 2^ceil(log(reqWidth/side)/log(0.5)). For side 6000 and cap 4000, log(0.667)/log(0.5) is
     * 0.585, which rounds up to 1, giving sample 2 and 3000 pixels. For side 9000 the value is
     * 1.17, which rounds up to 2, giving sample 4.
     */
    public Bitmap decodeSampledBitmapFromFile(String file, int reqWidth) throws IOException{

        // First decode with inJustDecodeBounds=true to check dimensions
        int inSampleSize = 1;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        options.inJustDecodeBounds = true;

        final File file_u = new File(file);

        FileInputStream fis = new FileInputStream(file_u);
        BitmapFactory.decodeStream(fis, null, options);
        fis.close();

        // Images already within the cap keep inSampleSize 1; for example, 2000x1500 against 3000
        // decodes at full size.
        if (options.outHeight > reqWidth || options.outWidth > reqWidth) {
            //Smallest power of two that brings the larger side down to reqWidth
            inSampleSize = (int) Math.pow(2d,
                    (int) Math.ceil(Math.log((double) reqWidth / Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }

        BitmapFactory.Options options_u = new BitmapFactory.Options();
        options_u.inSampleSize = inSampleSize;

        // The file is opened a second time because the first stream was consumed by the bounds
        // pass.
        FileInputStream fis_u = new FileInputStream(file_u);
        try {
            bitmap = BitmapFactory.decodeStream(fis_u, null, options_u);
        } catch (OutOfMemoryError e) {
            // Running out of memory finishes the host activity if it is still attached, and null
            // is returned.
            if (getActivity() != null) getActivity().finish();
        }
        fis_u.close();

        return bitmap;
    }
}
