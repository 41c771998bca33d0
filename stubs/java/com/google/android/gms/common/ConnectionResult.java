/*
 * Stand-in for Google Play services' ConnectionResult, the reason a GoogleApiClient could not
 * connect. The GoogleApiClient stand-in always connects on this host, so none is ever made.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    private ConnectionResult() {
    }
}
