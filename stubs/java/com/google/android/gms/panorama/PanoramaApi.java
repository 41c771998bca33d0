/*
 * Stand-in for Google Play services' PanoramaApi: tells whether an image is a photosphere and gives
 * the intent that shows it. Its one implementation is Panorama.PanoramaApi.
 */
package com.google.android.gms.panorama;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface PanoramaApi {

    PendingResult<PanoramaResult> loadPanoramaInfo(GoogleApiClient client, Uri uri);

    interface PanoramaResult {

        Status getStatus();

        /** The intent that shows the photosphere, or null when the image is not one. */
        Intent getViewerIntent();
    }
}
