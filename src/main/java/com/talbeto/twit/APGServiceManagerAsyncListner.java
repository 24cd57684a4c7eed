/*
 * Callbacks for an asynchronous request: a pre-start hook, completion with an action name, JSON
 * arrays and a settings object, an empty-result signal, and an exception.
 */
package com.talbeto.twit;

import org.json.JSONArray;
import org.json.JSONObject;

public interface APGServiceManagerAsyncListner {
	public void onBeforeRequestStarts();
	public void onRequestCompleted(String action, 
							JSONArray liveVideo, 
							JSONArray liveAudio, 
							JSONArray latest, 
							JSONArray shows,
							JSONObject settings,
							JSONArray products);
	public void onNothingReturned();
	public void onException(Exception e);
}
