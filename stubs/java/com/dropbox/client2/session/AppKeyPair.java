/*
 * Stand-in for the Dropbox SDK's AppKeyPair: the app's key and secret. The stand-in sign-in (see
 * AndroidAuthSession) checks neither.
 */
package com.dropbox.client2.session;

public final class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
