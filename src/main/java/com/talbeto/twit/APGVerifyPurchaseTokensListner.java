package com.talbeto.twit;

import org.json.JSONObject;

/**
 * Interface used for handling what happens after the purchase token verification call finishes.
 */
public interface APGVerifyPurchaseTokensListner {


    /**
     * Triggered when the service call starts
     */
    public void onBeforeRequestStarts();

    /**
     * Triggered when the service call finishes
     * @param action The action that was called
     * @param feedAndExtras The returned data
     */
    public void onRequestCompleted(String action, JSONObject feedAndExtras);

    /**
     * Triggered if the exception is unrecoverable.
     * @param ex The exception
     */
    public void onException(Exception ex);
}
