/*
 * Stand-in for Google Play services' Api, the token of a service that a GoogleApiClient is built
 * with (Panorama.API).
 */
package com.google.android.gms.common.api;

public final class Api {
}
