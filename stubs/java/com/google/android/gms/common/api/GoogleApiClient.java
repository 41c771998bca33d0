/*
 * Stand-in for Google Play services' GoogleApiClient, which on a phone connects to the Play
 * services program that this host lacks. Here the services are the stand-ins beside it, so
 * connect() always succeeds: onConnected is called on the main thread, as on a phone.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connecting, connected;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** The context the client was built with, which the services read content through. */
    public Context getContext() {
        return context;
    }

    /** Connects unless connected or connecting already; onConnected follows on the main thread. */
    public void connect() {
        if (connecting || connected)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting)
                    return; // disconnected before it got through
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context context;
        private final ConnectionCallbacks callbacks;

        /** The failure listener is never called: connecting cannot fail on this host. */
        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
        }

        /** Every service of this host is a stand-in beside the client, always there. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }
}
