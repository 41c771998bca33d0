/*
 * Stand-in for the Dropbox SDK's AndroidAuthSession, whose sign-in goes through Dropbox's servers,
 * which this host cannot reach. startOAuth2Authentication signs the user in at once and keeps a new
 * access token for the whole process (as the SDK keeps the result of its sign-in screen), so that
 * authenticationSuccessful() is true when the activity resumes, for this session or a new one;
 * finishAuthentication() takes the token into this session.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.security.SecureRandom;

public class AndroidAuthSession {

    /** The token of a finished sign-in that no session has taken yet. */
    private static String signedIn;

    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void startOAuth2Authentication(Context context) {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02x", b));
        synchronized (AndroidAuthSession.class) {
            signedIn = token.toString();
        }
    }

    public boolean authenticationSuccessful() {
        synchronized (AndroidAuthSession.class) {
            return signedIn != null;
        }
    }

    /** Takes the signed-in token into this session; without a sign-in it throws IllegalStateException. */
    public void finishAuthentication() {
        synchronized (AndroidAuthSession.class) {
            if (signedIn == null)
                throw new IllegalStateException("No sign-in to finish");
            accessToken = signedIn;
            signedIn = null;
        }
    }

    /** Takes a token kept from an earlier sign-in. */
    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The session's access token, or null before finishAuthentication() or setOAuth2AccessToken(). */
    public String getOAuth2AccessToken() {
        return accessToken;
    }
}
