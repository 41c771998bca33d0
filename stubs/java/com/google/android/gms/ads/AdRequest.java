/*
 * Stand-in for the ads library's ad request (Google Play services ads), which this host lacks: what
 * AdView.loadAd takes, made by its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
