/*
 * Callback interface that delivers the owned SKUs as a JSON array.
 */
package com.talbeto.twit;

import org.json.JSONArray;

public interface RefreshOwnedSkusListner {
    void onResulReturned(JSONArray skus);
}
