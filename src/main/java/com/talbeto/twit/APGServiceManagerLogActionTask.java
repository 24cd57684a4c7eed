/*
 * Sends one logged action to the server as a form-encoded POST and hands the outcome to the
 * registered listeners. doInBackground collects the action, device, screen, session and time-zone
 * fields into a map. performPostCall sends that map, encoded by getPostDataString, to
 * ConstantValues.target_url and returns the body, or an empty string on any failure. For the
 * "FeedAndExtras" action the JSON is checked, the owned SKUs go to APGInAppPurchaseManager, the
 * rest is cached in feed.json and the feed parts reach the listeners; "ownedskus" only refreshes
 * the SKUs. All listener callbacks run on the AsyncTask's worker thread.
 */
package com.talbeto.twit;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Produces no result; everything it reports goes through listener callbacks made from
 * doInBackground.
 */
public class APGServiceManagerLogActionTask extends AsyncTask<Void, Void, Void> {

    static final String TAG = "APGServiceManagerGetFeedTask";
    /**
     * Notified in insertion order; the same listener added twice is called twice.
     */
    private ArrayList<APGServiceManagerAsyncListner> listeners =
            new ArrayList<APGServiceManagerAsyncListner>();
    private APGServiceManagerGetFeedTaskParameters _Parameters;

    public APGServiceManagerLogActionTask(
            APGServiceManagerGetFeedTaskParameters parameters) {
        this._Parameters = parameters;
    }

    public void AddListener(APGServiceManagerAsyncListner listner) {
        listeners.add(listner);
    }

    /**
     * Replaces the list instead of appending, so listeners added earlier are dropped and later
     * AddListener calls add to the caller's list object.
     */
    public void AddListeners(ArrayList<APGServiceManagerAsyncListner> listeners) {
        this.listeners = listeners;
    }


    /**
     * Runs on the background thread, so listeners that touch views must post to the main thread
     * themselves.
     */
    @Override
    protected Void doInBackground(Void... params) {


        Log.d(TAG, "start postData");

        GregorianCalendar cal = new GregorianCalendar();
        TimeZone timeZone = cal.getTimeZone();

        // Combines the zone ID and its display name, such as an ID like "America/New_York"
        // followed by its long name in parentheses.
        String strTimeZone = timeZone.getID() + " (" + timeZone.getDisplayName() + ")";


        try {
            Locale.getDefault().getISO3Country();
            Locale.getDefault().getISO3Language();
        } catch (MissingResourceException ex) {
            ex.printStackTrace();
        }

        try {


            HashMap<String, String> postDataParams = new HashMap<>();
            String platform = Constants.platForm();

            // The action value also selects which branch parses the response further down.
            postDataParams.put("action", _Parameters.getAction());
            postDataParams.put("actiontolog", _Parameters.getActionToLog());

            postDataParams.put("target_language",
                    _Parameters.getContenxt().getString(R.string.target_language));
            postDataParams.put("packagename", _Parameters.getPackagename());
            postDataParams.put("hardwareid", _Parameters.getHardwareid());
            postDataParams.put("appversion", _Parameters.getAppVersion());
            postDataParams.put("name", _Parameters.getDeviceName());
            postDataParams.put("system_version", _Parameters.getAPI());
            postDataParams.put("release", _Parameters.getRelease());
            postDataParams.put("timezone", strTimeZone);
            postDataParams.put("ScreenWidth", _Parameters.getScreenWidth());
            postDataParams.put("ScreenHeight", _Parameters.getScreenHeight());

            postDataParams.put("UserDateTime", _Parameters.getUserDateTime());

            postDataParams.put("actionid", _Parameters.getActionId());
            postDataParams.put("platform", platform);
            postDataParams.put("sessionid", _Parameters.getSessionId());
            postDataParams.put("sessionstart", _Parameters.getSessionStart());
            postDataParams.put("localized_model", _Parameters.getModel());

            // Optional fields are sent only when non-null: a null value would make
            // URLEncoder.encode throw inside performPostCall, which then returns an empty string.
            if (_Parameters.getActionToLogAdditionalDetails() != null)
                postDataParams.put("actiontologadditionaldetails",
                        _Parameters.getActionToLogAdditionalDetails());

            if (_Parameters.getAPGDeviceId() != null)
                postDataParams.put("apgdid",
                        _Parameters.getAPGDeviceId());


            // Network errors and non-200 replies come back as "", so they reach listeners as
            // onNothingReturned, not onException.
            String response = performPostCall(postDataParams);

            if (response.length() <= 0) {

                for (APGServiceManagerAsyncListner listner : listeners) {
                    try {
                        listner.onNothingReturned();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else {

                try {
                    // A body that is not a JSON object throws here and is handled by the catch
                    // below.
                    JSONObject jFullResults = new JSONObject(response);

                    if (_Parameters.getAction().equals("FeedAndExtras")) {


                        JSONObject jFeed = null;

                        // These lookups throw when a key is missing or has another type, so such a
                        // response is not cached and reaches listeners only as onException.
                        jFeed = jFullResults.getJSONObject("feed");

                        JSONObject jSettings = jFullResults.getJSONObject("settings");

                        JSONArray jInappprpducts = jFullResults.getJSONArray("products");


                        JSONArray ownedSkus = jFullResults.getJSONArray("os");


                        // Runs before the feed structure checks, so the SKUs are updated even when
                        // a later lookup throws and nothing is cached.
                        APGInAppPurchaseManager.updateOwnedSkus(ownedSkus);


                        // The owned SKUs are not written to the cached feed
                        if (jFullResults.has("os")) {
                            jFullResults.remove("os");

                            // The cached text is the re-serialized object, not the raw body, so
                            // the line breaks added by performPostCall are gone.
                            response = jFullResults.toString();
                        }

                        // Each nested lookup must succeed before the file is written, so feed.json
                        // only ever receives a response with live.streams, live.audiostreams,
                        // latest.episodes and shows present.
                        JSONObject jLiveStreams = jFeed.getJSONObject("live");
                        JSONArray jstreams = jLiveStreams.getJSONArray("streams");
                        JSONArray jAudioStreams = jLiveStreams.getJSONArray("audiostreams");
                        JSONObject jLatestStuffs = jFeed.getJSONObject("latest");
                        JSONArray jEpisodes = jLatestStuffs.getJSONArray("episodes");
                        JSONArray jshows = jFeed.getJSONArray("shows");

                        // Overwrites feed.json in app-private storage with the response minus
                        // "os". A write failure calls onException instead of onRequestCompleted.
                        File file = this.
                                _Parameters.
                                getContenxt().
                                getFileStreamPath("feed.json");

                        // FileOutputStream truncates any earlier feed.json; the finally block
                        // closes the stream even when the write fails.
                        OutputStream os = new FileOutputStream(file);
                        try {
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android.
                            os.write(response.getBytes());
                        } finally {
                            os.close();
                        }


                        // Each listener gets the same array objects; an exception from one
                        // listener is printed and does not stop the others or trigger onException.
                        for (APGServiceManagerAsyncListner listner : listeners) {
                            try {
                                listner.onRequestCompleted(
                                        _Parameters.getAction(),
                                        jstreams,
                                        jAudioStreams,
                                        jEpisodes,
                                        jshows,
                                        jSettings,
                                        jInappprpducts
                                );
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }


                    } else if (_Parameters.getAction().equals("ownedskus")) {

                        //update the owned SKUS
                        JSONArray ownedSkus = jFullResults.getJSONArray("os");
                        // For this action no listener is called, even on success.
                        APGInAppPurchaseManager.updateOwnedSkus(ownedSkus);
                    }


                } catch (Exception ex) {
                    // Parse and file errors reach the listeners' onException.
                    ex.printStackTrace();
                    // The caught exception goes to every listener, each call guarded so one
                    // failing listener does not block the rest.
                    for (APGServiceManagerAsyncListner listner : listeners) {
                        try {
                            listner.onException(ex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


            }


        } catch (Exception ex) {
            // Reached by failures while the request fields are built, such as reading the
            // target_language resource.
            ex.printStackTrace();

            for (APGServiceManagerAsyncListner listner : listeners) {
                listner.onException(ex);
            }


        }


        Log.d(TAG, "end postData");

        return null;


    }


    /**
     * Returns "" unless the server answers HTTP 200; the body is read only in that case.
     */
    public String performPostCall(HashMap<String, String> requestData) {
        String requestUrl = ConstantValues.target_url;
        URL url = null;
        String response = "";
        HttpURLConnection conn = null;
        try {
            url = new URL(requestUrl);

            conn = (HttpURLConnection) url.openConnection();
            // Both limits are in milliseconds, 15 seconds each for connecting and for each read.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(requestData));

            writer.flush();
            // The body must be fully written and the stream closed before getResponseCode, which
            // completes the request.
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();

            // Only exactly 200 counts; a 201 or 204 reply also yields "".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                StringBuilder builder = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                    // readLine strips line endings, so each line is rejoined with "\n"; a body
                    // "a\r\nb" becomes "a\nb\n".
                    builder.append("\n");
                }
                br.close();
                response = builder.toString();
            } else {
                response = "";

            }
        } catch (Exception e) {
            // Any exception leaves response at its initial "", which callers treat as nothing
            // returned.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, releasing the connection.
                conn.disconnect();
            }
        }

        return response;
    }


    /**
     * Builds an application/x-www-form-urlencoded body: pairs joined by "&", keys and values UTF-8
     * encoded, so {"action": "a b"} becomes "action=a+b".
     */
    private String getPostDataString(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Pair order follows HashMap iteration, so it is not the order the fields were put in.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The flag puts "&" between pairs only, never before the first one.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
