// Stand-in for Google Play services' ApiException (play-services-base): a failure carrying a
// status code. The stand-in Google Sign-In fails with it, status 12501 (sign-in cancelled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * The Play services constructor takes a Status instead.
     */
    public ApiException(int statusCode, String statusMessage) {
        super(statusCode + ": " + statusMessage);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
