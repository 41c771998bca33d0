/*
 * Stand-in for Google Play services' Panorama service, which this host lacks. loadPanoramaInfo
 * reads the image and answers with a viewer intent (ACTION_VIEW of the image) when it holds
 * photosphere metadata, that is XMP in the GPano namespace, and with a null intent otherwise. An
 * image that cannot be read gets a failed status.
 */
package com.google.android.gms.panorama;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Panorama {

    public static final Api API = new Api();

    public static final PanoramaApi PanoramaApi = new PanoramaApi() {
        @Override
        public PendingResult<PanoramaResult> loadPanoramaInfo(GoogleApiClient client, Uri uri) {
            Status status;
            Intent viewer = null;
            try {
                if (isPhotosphere(read(client, uri)))
                    viewer = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*");
                status = new Status(0);
            } catch (IOException | RuntimeException e) {
                status = new Status(1); // not 0: the image could not be read
            }
            final PanoramaResult result = new Result(status, viewer);
            return new PendingResult<PanoramaResult>() {
                @Override
                public void setResultCallback(final ResultCallback<? super PanoramaResult> callback) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            };
        }
    };

    private Panorama() {
    }

    private static byte[] read(GoogleApiClient client, Uri uri) throws IOException {
        InputStream in = client.getContext().getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("No content at " + uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Photosphere metadata: the GPano XMP namespace or GPano properties anywhere in the file. */
    private static boolean isPhotosphere(byte[] image) {
        String text = new String(image, StandardCharsets.ISO_8859_1);
        return text.contains("http://ns.google.com/photos/1.0/panorama/") || text.contains("GPano:");
    }

    private static final class Result implements PanoramaApi.PanoramaResult {

        private final Status status;
        private final Intent viewer;

        Result(Status status, Intent viewer) {
            this.status = status;
            this.viewer = viewer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Intent getViewerIntent() {
            return viewer;
        }
    }
}
