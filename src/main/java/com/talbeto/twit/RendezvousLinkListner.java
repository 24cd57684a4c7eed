/*
 * Callback that reports either an exception or a JSON result with the user-entered code.
 */
package com.talbeto.twit;

import org.json.JSONObject;

public interface RendezvousLinkListner {

    void onException(Exception exception);
    void onResulReturned(JSONObject result, String userEnteredcode);

}
