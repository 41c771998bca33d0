/*
 * Stand-in for the Dropbox SDK's DropboxException: a call to the server stand-in (see DropboxAPI)
 * that failed.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
