/*
 * Stand-in for Google Play services' PendingResult: a result on its way, handed to the callback
 * set on it.
 */
package com.google.android.gms.common.api;

public interface PendingResult<R> {

    void setResultCallback(ResultCallback<? super R> callback);
}
