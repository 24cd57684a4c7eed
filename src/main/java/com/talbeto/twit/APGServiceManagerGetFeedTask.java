/*
 * Sends one named action to a remote service as a form-encoded POST from a background task, then
 * applies the JSON reply to stored account data and user settings and reports the outcome to
 * listeners. doInBackground builds a parameter map whose keys depend on the action carried by the
 * parameters object. performPostCall sends that map through getPostDataString and returns the
 * reply body. Members of the reply are saved through HelperMethods and the user settings object,
 * and then one callback path is chosen by action. The owned-SKU listeners sit in a static list
 * that every task shares, while the other three listener lists belong to a single task and are
 * read from its worker thread.
 */
package com.talbeto.twit;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The generic types are Void throughout, so nothing passes to or from the UI thread through
 * AsyncTask. All results reach callers through the listener callbacks, which run on the worker
 * thread inside doInBackground.
 */
public class APGServiceManagerGetFeedTask extends AsyncTask<Void, Void, Void> {

    /**
     * Supplies the action name, every request value, the Context used for resources and storage,
     * and the user settings object that reply values are written into.
     */
    private APGServiceManagerGetFeedTaskParameters _Parameters;

    /**
     * The parameters object is kept as given and read throughout doInBackground, so it should be
     * filled in before the task is executed.
     */
    public APGServiceManagerGetFeedTask(APGServiceManagerGetFeedTaskParameters parameters){
        super();
        _Parameters = parameters;
    }

    static final String TAG = "APGServiceManagerGetFeedTask";
    // Added to on the UI thread while other tasks notify them on their own threads.
    private static List<RefreshOwnedSkusListner> listenersRefreshOwnedSkus = new CopyOnWriteArrayList<>();

    /**
     * These listeners receive the FeedAndExtras result, onNothingReturned when the reply is empty,
     * and onException when the reply fails to parse or the request throws.
     */
    private ArrayList<APGServiceManagerAsyncListner> listeners = new ArrayList<>();
    /**
     * These listeners are told of sign-up, sign-in, password and account actions, with the
     * message, the issues array and the "enyv" flag taken from the reply.
     */
    private ArrayList<APGServiceManagerSignUpAsyncListner> listenersSignUp = new ArrayList<>();
    /**
     * These listeners receive the whole reply object for the two rendezvous actions, or
     * onException when the reply is empty.
     */
    private ArrayList<RendezvousLinkListner> listenersRendezvousLink = new ArrayList<>();

    /**
     * Listeners are kept in a static list shared by all tasks. null is ignored, and an entry stays
     * until RemoveRefreshOwnedSkusListner is called with it.
     */
    public static void AddRefreshOwnedSkusListner(RefreshOwnedSkusListner listner){
        if(listner != null){
            listenersRefreshOwnedSkus.add(listner);
        }
    }

    /**
     * Removes every entry of this listener, since a caller may have added it more than once.
     */
    public static void RemoveRefreshOwnedSkusListner(RefreshOwnedSkusListner listner){
        listenersRefreshOwnedSkus.removeAll(Collections.singleton(listner));
    }

    public void AddRendezvousLinkListener(RendezvousLinkListner listner){
        listenersRendezvousLink.add(listner);
    }

    public void AddSignUpListener(APGServiceManagerSignUpAsyncListner listner){
        listenersSignUp.add(listner);
    }

    /**
     * The list passed in replaces the current one by reference, so listeners added earlier through
     * AddSignUpListener are dropped. Later AddSignUpListener calls add to the caller's own list.
     */
    public void AddSignUpListeners(ArrayList<APGServiceManagerSignUpAsyncListner> listenersSignUp){
        this.listenersSignUp = listenersSignUp;
    }

    public void AddListener(APGServiceManagerAsyncListner listner){
        listeners.add(listner);
    }

    /**
     * The list passed in replaces the current one by reference, so earlier AddListener entries are
     * lost and later AddListener calls go into the caller's list.
     */
    public void AddListeners(ArrayList<APGServiceManagerAsyncListner> listeners){
        this.listeners = listeners;
    }

    /**
     * Runs on the AsyncTask worker thread. It builds the request, posts it, applies the reply and
     * notifies listeners, all in this one pass. Nothing is returned; every outcome is delivered
     * through callbacks.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        Log.d(TAG, "start postData");
        HashMap<String, String> postDataParams = new HashMap<>();
        String timezone = HelperMethods.Timezone();
        String locale_language_code = "";
        String locale_iso3_language = "";
        // getISO3Country and getISO3Language throw MissingResourceException when the locale has no
        // three-letter code. When that happens, both values stay "" and are still sent in the
        // general branch.
        try {
            locale_language_code = Locale.getDefault().getISO3Country();
            locale_iso3_language = Locale.getDefault().getISO3Language();
        }catch(MissingResourceException mre){
            mre.printStackTrace();
        }
        try {
            // This check stands apart from the else-if chain below. For rendezvouslinkingcompleted
            // the linking id is added first, and then the final else branch adds the full device
            // profile as well.
            if (_Parameters.getAction().equals("rendezvouslinkingcompleted")) {
                postDataParams.put("rendezvoulinkingid", _Parameters.getRendezvouLinkingId());
            }

            // The bookmark and download actions send only platform, action and episode id (plus
            // EpisodePosition for updatebookmark), with apgdid added only when a device id is
            // already stored.
            if (_Parameters.getAction().equals("updatebookmark")) {
                postDataParams.put("platform", Constants.platForm2(_Parameters.getContenxt()));
                postDataParams.put("action", _Parameters.getAction());
                postDataParams.put("episodeid", _Parameters.getEpisodeId());
                postDataParams.put("EpisodePosition", _Parameters.getEpisodePosition());

                if(HelperMethods.stringHasValue(_Parameters.getAPGDeviceId())){
                    postDataParams.put("apgdid", _Parameters.getAPGDeviceId());
                }

            } else if(_Parameters.getAction().equals("adddownload")){
                postDataParams.put("platform", Constants.platForm2(_Parameters.getContenxt()));
                postDataParams.put("action", _Parameters.getAction());
                postDataParams.put("episodeid", _Parameters.getEpisodeId());

                if(HelperMethods.stringHasValue(_Parameters.getAPGDeviceId())){
                    postDataParams.put("apgdid", _Parameters.getAPGDeviceId());
                }

            }else if(_Parameters.getAction().equals("flagdownloaddeleted")){
                postDataParams.put("platform", Constants.platForm2(_Parameters.getContenxt()));
                postDataParams.put("action", _Parameters.getAction());
                postDataParams.put("episodeid", _Parameters.getEpisodeId());

                if(HelperMethods.stringHasValue(_Parameters.getAPGDeviceId())){
                    postDataParams.put("apgdid", _Parameters.getAPGDeviceId());
                }

            } else if (_Parameters.getAction().equals("logaction")) {
                // The logaction branch sends device, session and screen details together with the
                // action being logged. Additional details are added only when they are non-null.
                HelperMethods.generateGUID();
                String platform = Constants.platForm2(_Parameters.getContenxt());
                postDataParams.put("action", _Parameters.getAction());
                postDataParams.put("actiontolog", _Parameters.getActionToLog());
                postDataParams.put("target_language", _Parameters.getContenxt().getString(R.string.target_language));
                postDataParams.put("packagename", _Parameters.getContenxt().getPackageName());
                postDataParams.put("hardwareid", _Parameters.getHardwareid());
                postDataParams.put("appversion", _Parameters.getAppVersion());
                postDataParams.put("name", _Parameters.getDeviceName());
                postDataParams.put("release", _Parameters.getRelease());
                postDataParams.put("system_version", _Parameters.getAPI());
                postDataParams.put("timezone", timezone);
                postDataParams.put("ScreenWidth", _Parameters.getScreenWidth());
                postDataParams.put("ScreenHeight", _Parameters.getScreenHeight());
                postDataParams.put("UserDateTime", _Parameters.getUserDateTime());
                postDataParams.put("actionid", _Parameters.getActionId());
                postDataParams.put("platform", platform);
                postDataParams.put("sessionid", _Parameters.getSessionId());
                postDataParams.put("sessionstart", _Parameters.getSessionStart());
                postDataParams.put("localized_model", _Parameters.getModel());

                if(_Parameters.getActionToLogAdditionalDetails() != null){
                    postDataParams.put("actiontologadditionaldetails", _Parameters.getActionToLogAdditionalDetails());
                }

                if(HelperMethods.stringHasValue(_Parameters.getAPGDeviceId())){
                    postDataParams.put("apgdid", _Parameters.getAPGDeviceId());
                }

            } else {
                // Every action not matched above, including FeedAndExtras, signin and the
                // rendezvous actions, sends this general device, locale and app profile, followed
                // by action-specific credential fields.
                String platform = Constants.platForm2(_Parameters.getContenxt());
                postDataParams.put("name", _Parameters.getDeviceName());
                postDataParams.put("model", _Parameters.getModel());
                postDataParams.put("system_version", _Parameters.getAPI());
                postDataParams.put("release", _Parameters.getRelease());
                postDataParams.put("platform", platform);
                postDataParams.put("action", _Parameters.getAction());
                // RequestType is optional and is left out of the map when it is null, rather than
                // being sent as an empty value.
                if(_Parameters.getRequestType() != null) {
                    postDataParams.put("RequestType", _Parameters.getRequestType());
                }
                postDataParams.put("packagename", _Parameters.getPackagename());
                postDataParams.put("developerpayload", _Parameters.getDeveloperpayload());
                postDataParams.put("target_language", _Parameters.getContenxt().getString(R.string.target_language));
                postDataParams.put("hardwareid", _Parameters.getHardwareid());
                postDataParams.put("timezone", timezone);
                if (_Parameters.getBookmarkJSON() != null) {
                    postDataParams.put("AndroidBookmarks", _Parameters.getBookmarkJSON().toString());
                    // The count is the length of the bookmark collection as text. For example,
                    // three bookmarks send ActivityBookmarkCount=3 alongside the serialized list.
                    postDataParams.put("ActivityBookmarkCount", "" + _Parameters.getBookmarkJSON().length());

                }
                postDataParams.put("appname", _Parameters.getAppName());
                postDataParams.put("appversion", _Parameters.getAppVersion());
                postDataParams.put("displaylanguage", (Locale.getDefault().getDisplayLanguage()));
                postDataParams.put("locale_country_code", (Locale.getDefault().getCountry()));
                postDataParams.put("displaycountry", (Locale.getDefault().getDisplayCountry()));
                postDataParams.put("displayvariant", (Locale.getDefault().getDisplayVariant()));
                postDataParams.put("locale_identifier", (Locale.getDefault().getLanguage()));
                postDataParams.put("locale_language_code", (locale_language_code));
                postDataParams.put("iso3language", (locale_iso3_language));

                if (_Parameters.getAllOwnedSkus() != null) {
                    postDataParams.put("AllOwnedSkus", _Parameters.getAllOwnedSkus());
                }
                // The same purchase list is sent under a store-specific key. On Amazon builds it
                // goes under AmazonPurchaseHistory, and otherwise under GooglePurchaseHistory, so
                // only one of the two keys is ever present.
                if (Constants.isAmazon()) {
                    if (_Parameters.getPurchases() != null) {
                        postDataParams.put("AmazonPurchaseHistory", _Parameters.getPurchases().toString());
                    }
                } else {
                    if (_Parameters.getPurchases() != null) {
                        postDataParams.put("GooglePurchaseHistory", _Parameters.getPurchases().toString());
                    }
                }

                if (_Parameters.getDownloads() != null) {
                    postDataParams.put("downloads", _Parameters.getDownloads().toString());
                    postDataParams.put("downloadcount", "" + _Parameters.getDownloads().length());
                }

                postDataParams.put("ScreenWidth", _Parameters.getScreenWidth());
                postDataParams.put("ScreenHeight", _Parameters.getScreenHeight());

                postDataParams.put("sessionid", _Parameters.getSessionId());
                postDataParams.put("sessionstart", _Parameters.getSessionStart());
                postDataParams.put("UserDateTime", _Parameters.getUserDateTime());
                postDataParams.put("localized_model", _Parameters.getModel());

                if(HelperMethods.stringHasValue(_Parameters.getAPGDeviceId())){
                    postDataParams.put("apgdid", _Parameters.getAPGDeviceId());
                }

                // Credentials are sent under the fixed keys shown. For signup, the email value
                // appears under two of them, alongside separate confirm fields for email and
                // password.
                if(_Parameters.getAction().equals("signup")){
                    postDataParams.put("6e5c1f91", _Parameters.getFirstname());
                    postDataParams.put("85930950", _Parameters.getLastname());
                    postDataParams.put("981cc81b39c7", _Parameters.getEmail());
                    postDataParams.put("ea86ef90004c", _Parameters.getEmail());
                    postDataParams.put("bd2431562f8b", _Parameters.getEmailConfirm());
                    postDataParams.put("b86b9ce3e2c3", _Parameters.getPassword());
                    postDataParams.put("bbc6aeeb57ec", _Parameters.getPasswordConfirm());
                }

                // These two actions send only the email, under one key, and no password.
                if(_Parameters.getAction().equals("resetpasswordemail") || _Parameters.getAction().equals("resendverifyemail")){
                    postDataParams.put("ea86ef90004c", _Parameters.getEmail());
                }

                if(_Parameters.getAction().equals("signin")){
                    postDataParams.put("981cc81b39c7", _Parameters.getEmail());
                    postDataParams.put("b86b9ce3e2c3", _Parameters.getPassword());
                }

                // Sign-in through another provider sends the username under the same key that
                // signin uses for the email.
                if(_Parameters.getAction().equals("signinwithgoogle") || _Parameters.getAction().equals("signinwithamazon")){
                    postDataParams.put("981cc81b39c7", _Parameters.getUsername());
                }
            }

            // This is added for every action. The sandbox flag is sent only on Amazon builds while
            // the purchase manager reports sandbox mode.
            if(Constants.isAmazon()){
                if(APGInAppPurchaseManager.IsSandboxMode()){
                    postDataParams.put("issandbox", "true");
                }
            }

            // This tells the server a token is present. performPostCall attaches the token itself
            // as a bearer Authorization header.
            if(HelperMethods.hasAccessToken()){
                postDataParams.put("vat", "1");
            }


            String response = performPostCall(postDataParams);
            // performPostCall returns "" on a non-200 status or on any exception. Empty therefore
            // covers both failure and an empty body, and both lead to onNothingReturned (onException
            // for rendezvous listeners).
            if (response.length() > 0) {
                try {


                    // A non-empty body that is not valid JSON throws here and goes to the inner
                    // catch, so the listeners get onException rather than onNothingReturned.
                    JSONObject jsonObject = new JSONObject(response);

                    // The account members are applied only when a token "t" comes back. A missing
                    // "p", "n" or "e" is saved as "", so values stored for an earlier account are
                    // overwritten rather than kept.
                    if (jsonObject.has("t")) {
                        HelperMethods.saveAccessToken(_Parameters.getContenxt(), jsonObject.getString("t"));

                        if (jsonObject.has("p")) {
                            HelperMethods.saveAccountImageUrl(_Parameters.getContenxt(), jsonObject.getString("p"));
                        } else {
                            HelperMethods.saveAccountImageUrl(_Parameters.getContenxt(), "");
                        }

                        if (jsonObject.has("n")) {
                            HelperMethods.saveAccountName(_Parameters.getContenxt(), jsonObject.getString("n"));
                        } else {
                            HelperMethods.saveAccountName(_Parameters.getContenxt(), "");
                        }

                        if (jsonObject.has("e")) {
                            HelperMethods.saveAccountEmail(_Parameters.getContenxt(), jsonObject.getString("e"));
                        } else {
                            HelperMethods.saveAccountEmail(_Parameters.getContenxt(), "");
                        }
                    }

                    //for sign in with google, amazon or apple
                    if (jsonObject.has("SignedInWithGoogle")) {
                        // These three flags are saved independently of "t", whenever each one
                        // appears in the reply.
                        HelperMethods.saveAccessTokenIsSignInWithGoogle(_Parameters.getContenxt(), jsonObject.getString("SignedInWithGoogle"));
                    }

                    if (jsonObject.has("SignedInWithAmazon")) {
                        HelperMethods.saveAccessTokenIsSignInWithAmazon(_Parameters.getContenxt(), jsonObject.getString("SignedInWithAmazon"));
                    }

                    if (jsonObject.has("SignedInWithApple")) {
                        HelperMethods.saveAccessTokenIsSignInWithApple(_Parameters.getContenxt(), jsonObject.getString("SignedInWithApple"));
                    }

                    if (jsonObject.has("invalidtoken")) {
                        HelperMethods.cleanUpCachedAccountInfo(_Parameters.getContenxt());
                    }

                    // minuid and minpwd are read as longs and stored on the user settings object,
                    // for any action whose reply carries them.
                    if (jsonObject.has("minuid")) {
                        _Parameters.getUserSettings().setMinUID(jsonObject.getLong("minuid"));
                    }
                    if (jsonObject.has("minpwd")) {
                        _Parameters.getUserSettings().setMinPWD(jsonObject.getLong("minpwd"));
                    }

                    // The frequency is written only when it differs from the stored value, so an
                    // unchanged value triggers no setter call.
                    if (jsonObject.has("upgradenotificationfreq")) {
                        if (_Parameters.getUserSettings().getUpgradeNotificationFreq() != jsonObject.getLong("upgradenotificationfreq")) {
                            _Parameters.getUserSettings().setUpgradeNotificationFreq(jsonObject.getLong("upgradenotificationfreq"));
                        }
                    }
                    if (jsonObject.has("bookmarks")) {
                        // FeedAndExtras is skipped here because its own branch below passes these
                        // bookmarks together with the parsed streams, episodes and shows. Other
                        // actions pass three empty arrays instead.
                        if (!_Parameters.getAction().equals("FeedAndExtras")) {
                            _Parameters.getUserSettings().updateBookmarksFromJSON(jsonObject.getString("bookmarks"), new JSONArray(), new JSONArray(), new JSONArray());
                        }
                    }

                    if (jsonObject.has("livecontentenabled")) {
                        HelperMethods.saveLiveContentEnabled(_Parameters.getContenxt(), jsonObject.getString("livecontentenabled"));
                    }

                    if (jsonObject.has("downloadenabled")) {
                        HelperMethods.saveDownloadEnabled(_Parameters.getContenxt(), jsonObject.getString("downloadenabled"));
                    }

                    if (jsonObject.has("contentrequiresub")) {
                        HelperMethods.saveContentRequireSub(_Parameters.getContenxt(), jsonObject.getString("contentrequiresub"));
                    }

                    if (jsonObject.has("siwaurl")) {
                        HelperMethods.saveSIWAURL(_Parameters.getContenxt(), jsonObject.getString("siwaurl"));
                    }

                    if (jsonObject.has("siwgurl")) {
                        HelperMethods.saveSIWGURL(_Parameters.getContenxt(), jsonObject.getString("siwgurl"));
                    }

                    if (jsonObject.has("showsuboptionsondetails")) {
                        HelperMethods.saveShowSubOptionsOnDetails(_Parameters.getContenxt(), jsonObject.getString("showsuboptionsondetails"));
                    }

                    // The device id is saved before pending service calls are processed, so those
                    // calls run only once an id is stored.
                    if (jsonObject.has("apgdid")) {
                        HelperMethods.saveAPGDeviceId(_Parameters.getContenxt(), jsonObject.getString("apgdid"));
                        HelperMethods.processPendingServiceCalls(_Parameters.getContenxt(), _Parameters.getUserSettings());
                    }

                    if (jsonObject.has("interstitialfreq")) {
                        // The stored value is the reply value multiplied by 1000. For example,
                        // interstitialfreq 30 is saved as 30000.
                        HelperMethods.saveInterstitialFreq(_Parameters.getContenxt(), jsonObject.getLong("interstitialfreq") * 1000);
                    }

                    // Owned SKUs are handled for any action. The purchase manager is updated
                    // first, and then every shared listener is told.
                    if (jsonObject.has("os")) {
                        JSONArray ownedSkus = jsonObject.getJSONArray("os");
                        APGInAppPurchaseManager.updateOwnedSkus(ownedSkus);

                        // Iterating the copy-on-write list walks a snapshot, so listeners added or
                        // removed on other threads during the loop do not disturb it. Each call
                        // has its own try, so one failing listener does not stop the rest.
                        for (RefreshOwnedSkusListner listener : listenersRefreshOwnedSkus) {
                            try {
                                listener.onResulReturned(ownedSkus);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Exactly one branch of this chain runs, chosen by action. Actions outside it,
                    // for example signinwithapple if sent, get no callback after a successful
                    // reply.
                    if (_Parameters.getAction().equals("rendezvouslinkingstart") || _Parameters.getAction().equals("rendezvouslinkingcompleted")) {
                        for (RendezvousLinkListner listener : listenersRendezvousLink) {
                            try {
                                listener.onResulReturned(jsonObject, _Parameters.getAction());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (_Parameters.getAction().equals("signup")
                            || _Parameters.getAction().equals("resetpasswordemail")
                            || _Parameters.getAction().equals("signin")
                            || _Parameters.getAction().equals("signinwithgoogle")
                            || _Parameters.getAction().equals("signinwithamazon")
                            || _Parameters.getAction().equals("startaccountdelete")
                            || _Parameters.getAction().equals("resendverifyemail")
                    ) {
                        // message and issues stay null when the reply lacks them, so listeners
                        // must accept nulls for both.
                        for (APGServiceManagerSignUpAsyncListner listener : listenersSignUp) {
                            String message = null;
                            JSONArray issues = null;
                            // Set whenever "enyv" is present, whatever its value.
                            Boolean emailNotVerified = jsonObject.has("enyv");
                            if (jsonObject.has("message")) {
                                message = jsonObject.getString("message");
                            }

                            if (jsonObject.has("issues")) {
                                issues = jsonObject.getJSONArray("issues");
                            }

                            try {
                                listener.onRequestCompleted(message, issues, emailNotVerified);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (_Parameters.getAction().equals("updatebookmark")) {
                        if (jsonObject.has("processed")) {
                            // The key is a per-action prefix plus the "processed" value. For
                            // example, processed "42" on updatebookmark gives "ub42".
                            String processKey = "ub" + jsonObject.getString("processed");
                            HelperMethods.handleProcessedLogAction(_Parameters.getContenxt(), processKey);
                        }

                    } else if (_Parameters.getAction().equals("adddownload")) {
                        if (jsonObject.has("processed")) {
                            // A processed download clears two keys. For example, processed "42"
                            // gives "ada42" and then "adv42".
                            String processKey = "ada" + jsonObject.getString("processed");
                            HelperMethods.handleProcessedLogAction(_Parameters.getContenxt(), processKey);
                            processKey = "adv" + jsonObject.getString("processed");
                            HelperMethods.handleProcessedLogAction(_Parameters.getContenxt(), processKey);
                        }

                    } else if (_Parameters.getAction().equals("flagdownloaddeleted")) {
                        if (jsonObject.has("processed")) {
                            // This mirrors adddownload with the fda and fdv prefixes. For example,
                            // processed "7" clears "fda7" and then "fdv7".
                            String processKey = "fda" + jsonObject.getString("processed");
                            HelperMethods.handleProcessedLogAction(_Parameters.getContenxt(), processKey);
                            processKey = "fdv" + jsonObject.getString("processed");
                            HelperMethods.handleProcessedLogAction(_Parameters.getContenxt(), processKey);
                        }

                    } else if (_Parameters.getAction().equals("logaction")) {
                        if (jsonObject.has("processed")) {
                            // Log actions use the "id" prefix. For example, processed "5" gives
                            // the key "id5".
                            String processKey = "id" + jsonObject.getString("processed");
                            HelperMethods.handleProcessedLogAction(_Parameters.getContenxt(), processKey);
                        }

                    } else if (_Parameters.getAction().equals("FeedAndExtras")) {
                        // getJSONObject and getJSONArray throw when a member is missing. The inner
                        // catch below hands that to the listeners' onException, so a FeedAndExtras
                        // response without "feed", "settings" or "products" reaches onException.
                        JSONObject feedJson = jsonObject.getJSONObject("feed");
                        JSONObject settingsJson = jsonObject.getJSONObject("settings");
                        JSONArray PurchaseSkusJsonArray = jsonObject.getJSONArray("products");

                        // Removing the member and re-serializing means feed.json is saved without
                        // apgdid. When neither apgdid nor os is present, the raw body, with its
                        // trailing newlines, is written unchanged.
                        if (jsonObject.has("apgdid")) {
                            //clean up response member
                            jsonObject.remove("apgdid");
                            response = jsonObject.toString();
                        }

                        if (jsonObject.has("os")) {
                            //clean up response member
                            jsonObject.remove("os");
                            response = jsonObject.toString();
                        }

                        // These paths must all exist: a missing "live", "latest", "streams",
                        // "audiostreams", "episodes" or "shows" throws before the file is written
                        // or any listener is called.
                        JSONArray streams = feedJson.getJSONObject("live").getJSONArray("streams");
                        JSONArray audioStreams = feedJson.getJSONObject("live").getJSONArray("audiostreams");
                        JSONArray episodes = feedJson.getJSONObject("latest").getJSONArray("episodes");
                        JSONArray shows = feedJson.getJSONArray("shows");
                        if (jsonObject.has("bookmarks")) {
                            _Parameters.getUserSettings().updateBookmarksFromJSON(jsonObject.getString("bookmarks"), streams, episodes, shows);
                        }

                        //save feed
                        File file = _Parameters.getContenxt().getFileStreamPath("feed.json");
                        // getFileStreamPath resolves feed.json in the app's private files
                        // directory. Each successful FeedAndExtras reply overwrites the previous
                        // copy.
                        FileOutputStream fos = null; //Get a file output stream
                        fos = new FileOutputStream(file);  //Open our file for writing. Create the file if it does not exist
                        try {
                            // The write sits in try/finally so the stream is closed even if
                            // writing throws. The exception still propagates to the inner catch
                            // and then to onException.
                            fos.write(response.getBytes()); //Write to it
                        } finally {
                            fos.close(); //Close the file
                        }

                        // The listeners are called only after the feed has been saved, so a
                        // listener that reads feed.json sees the new content.
                        for (APGServiceManagerAsyncListner listener : listeners) {
                            try {
                                listener.onRequestCompleted(_Parameters.getAction(), streams, audioStreams, episodes, shows, settingsJson, PurchaseSkusJsonArray);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Downloads are sent after the listeners have been notified, and only on
                        // the FeedAndExtras path.
                        HelperMethods.sendDownloads(_Parameters.getContenxt(), _Parameters.getUserSettings());
                    }

                } catch (Exception ex) {
                    // This catch receives parse errors, missing members, file errors and anything
                    // else thrown while handling the reply. Rendezvous and sign-up listeners are
                    // not told of these errors; only the feed listeners are.
                    ex.printStackTrace();
                    for (APGServiceManagerAsyncListner listener : listeners) {
                        try {
                            listener.onException(ex);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // An empty response covers both a failed request and an empty body. Feed listeners
                // cannot tell these two cases apart.
                for (APGServiceManagerAsyncListner listener : listeners) {
                    try {
                        listener.onNothingReturned();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Rendezvous listeners have no nothing-returned callback; they hear of it here.
                for (RendezvousLinkListner listener : listenersRendezvousLink) {
                    listener.onException(new IOException("No reply to " + _Parameters.getAction()));
                }
            }
        } catch (Exception ex) {
            // This catches anything thrown while building the request or outside the inner
            // handler, and passes the exception to each feed listener.
            ex.printStackTrace();
            for (APGServiceManagerAsyncListner listener : listeners) {
                listener.onException(ex);
            }
        }

        Log.d(TAG, "end postData");
        return null;
    }


    /**
     * Returns the whole body on HTTP 200, and "" otherwise. That includes other status codes and
     * any exception during connect, write or read, which is printed and then swallowed. Callers
     * must treat "" as failure.
     */
    public String performPostCall(HashMap<String, String> postDataParams) {

        HttpURLConnection conn = null;
        String result = "";

        BufferedWriter writer;
        OutputStream os;

        try {
            URL url = new URL(ConstantValues.target_url);


            conn = (HttpURLConnection) url.openConnection();

            // When a token is stored, it is sent as "bearer " followed by the token. Without one,
            // the request goes out with no Authorization header.
            if(HelperMethods.hasAccessToken()) {
                conn.setRequestProperty("Authorization", "bearer " + HelperMethods.getAccessToken());
            }

            // Each timeout is 15000 ms, set separately for connecting and for reading, so one
            // request can wait about 30 seconds in total before failing.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body is written and both streams are closed before getResponseCode, because
            // reading the status completes the request.
            os = conn.getOutputStream();
            writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            String postDataString = getPostDataString(postDataParams);
            writer.write(postDataString);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {


                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String nextLine;
                // readLine strips the line endings and a "\n" is appended after every line. For
                // example, a body of "a\r\nb" comes back as "a\nb\n", and a non-empty body always
                // ends with a newline.
                while ((nextLine = r.readLine()) != null)
                {
                    stringBuilder.append(nextLine);
                    stringBuilder.append("\n");
                }
                r.close();
                result = stringBuilder.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // The connection is released in finally, on success, on a non-200 status and after
                // an exception alike.
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Builds an application/x-www-form-urlencoded body by joining UTF-8 encoded key=value pairs
     * with "&". For example, {"a":"x y","b":"1"} gives "a=x+y&b=1", though the pair order follows
     * HashMap iteration and is not fixed.
     */
    private String getPostDataString(HashMap<String, String> params) throws
            UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // The first flag puts "&" only between pairs. An empty map therefore yields "", with no
        // leading or trailing separator.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            // Both keys and values are encoded, so characters such as "&" or "=" in a value cannot
            // split the body into extra pairs.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            String encodedStr = URLEncoder.encode(entry.getValue(), "UTF-8");
            result.append(encodedStr);
        }
        return result.toString();
    }
}
