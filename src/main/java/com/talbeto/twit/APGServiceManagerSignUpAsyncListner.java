package com.talbeto.twit;

import org.json.JSONArray;

/**
 * Interface used for handling what happens after a sign up style service call finishes.
 */
public interface APGServiceManagerSignUpAsyncListner {


    /**
     * Triggered when the call starts
     */
    public void onBeforeRequestStarts();

    /**
     * Triggered when the call finished.
     * @param message The response message
     * @param issues Issues reported by the service, or null
     * @param emailNotVerified Whether the account's email is not yet verified
     */
    public void onRequestCompleted(String message, JSONArray issues, Boolean emailNotVerified);

    /**
     * Triggered when nothing was returned
     */
    public void onNothingReturned();

    /**
     * Triggered if the exception is unrecoverable.
     * @param ex The exception
     */
    public void onException(Exception ex);
}
