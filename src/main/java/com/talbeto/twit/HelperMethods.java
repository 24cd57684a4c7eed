/*
 * Gathers the static helpers that both the phone and the TV screens call, around a few
 * process-wide values: the remembered account preferences, plus a session id and start time. Every
 * service request starts in serviceParameters, which stamps device and session fields onto a
 * parameters object before a task sends it. Calls that must reach the service are first written to
 * a pending preferences file under a kind prefix plus an id. They are then sent, and removed only
 * when handleProcessedLogAction is called, while the resend methods replay them by prefix. The
 * getters that take no context read whatever preferences a context-taking method last remembered,
 * so one such call, normally setup, has to come first.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.GuidedAction;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.gms.ads.AdView;
import com.talbeto.twit.tv.MainFragment;
import com.talbeto.twit.tv.PlaybackActivity;
import com.talbeto.twit.tv.PlaybackVideoFragment;
import com.talbeto.twit.tv.TVDialogActivity;
import com.talbeto.twit.ui.main.AboutFragment;
import com.talbeto.twit.ui.main.ShowFragment;
import com.talbeto.twit.ui.main.TheLatestFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the phone and TV screens: service requests, the saved account and
 * service values, pending service calls, playback, lists, images, formats and dialogs.
 */
public class HelperMethods {

    /**
     * cleanUpCachedAccountInfo removes only the sign-in keys from this file. The device id,
     * service flags and sign-in URLs stay.
     */
    private static final String ACCOUNT_SETTINGS = "AccountSettings";
    /**
     * Logged calls wait here under prefix + id until the service answers "processed" for them.
     */
    private static final String PENDING_SERVICE_CALLS = "PendingServiceCalls";
    /**
     * The account picture in the app's files. Signing out deletes it.
     */
    private static final String ACCOUNT_IMAGE_FILE = "accountimage.png";
    /**
     * Shared by every item played. refreshNowPlayingFile deletes it before fetching the next
     * picture.
     */
    private static final String NOW_PLAYING_FILE = "nowplaying.png";
    private static final String RELEASE_DATE_FORMAT = "MM/DD/YYYY";

    /**
     * Account and service values, read by the getters that take no context. Every method that
     * receives a context points it at that context's application.
     */
    private static SharedPreferences mAccountSettings;
    /**
     * Set at class load, so requests made before setup still carry a session. setup replaces both
     * values.
     */
    private static String mSessionId = generateGUID();
    private static String mSessionStart = "" + convertDateTimeLongForCloudStorage(System.currentTimeMillis());

    /**
     * Called first by the splash screen, while its settings object is still null: starts a new
     * session, sets up the purchase manager's products and logs the launch.
     */
    public static void setup(Context context, TALBETOAppSettings settings) {
        // Remembers the preferences before anything in serviceParameters reads the saved device
        // id.
        remember(context);
        // Each setup call starts a fresh session, even within one process.
        mSessionId = generateGUID();
        mSessionStart = "" + convertDateTimeLongForCloudStorage(System.currentTimeMillis());
        // The splash screen has no settings yet, so a fresh object is built from the context.
        if (settings == null) {
            settings = new TALBETOAppSettings(context);
        }
        // The request for the feed-and-extras action is handed over together with mFeedListener,
        // which receives its reply.
        APGInAppPurchaseManager.initProducts(context, serviceParameters(context, settings, ConstantValues.kFeedAndExtras), mFeedListener);

        // The launch goes straight to the log-action task, not through logCall. It is never stored
        // among the pending calls and is not resent if it fails.
        APGServiceManagerGetFeedTaskParameters launch = serviceParameters(context, settings, ConstantValues.kJSONLogAction);
        launch.setActionToLog(ConstantValues.kLaunchAction);
        launch.setActionId(generateGUID());
        new APGServiceManagerLogActionTask(launch).execute();
    }

    /**
     * Keeps a feed that the purchase manager fetched in the static holders of both faces.
     */
    private static final APGServiceManagerAsyncListner mFeedListener = new APGServiceManagerAsyncListner() {
        @Override
        public void onBeforeRequestStarts() {
        }

        @Override
        public void onRequestCompleted(String action, final JSONArray liveVideo, final JSONArray liveAudio, final JSONArray latest, final JSONArray shows, final JSONObject settings, final JSONArray products) {
            // Posting to the main looper makes every write below happen on the UI thread, where
            // the screens read these holders.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The phone and TV holders end up pointing at the same array objects, so a
                    // change made through one is seen through the other.
                    MainActivity.mLiveVideo = MainFragment.mLiveVideo = liveVideo;
                    MainActivity.mLiveAudio = MainFragment.mLiveAudio = liveAudio;
                    MainActivity.mLatest = MainFragment.mLatest = latest;
                    MainActivity.mShows = MainFragment.mShows = shows;
                    MainActivity.mSettings = MainFragment.mSettings = settings;
                    MainActivity.mProducts = MainFragment.mProducts = products;
                    // Product metadata is updated only after every holder has been set.
                    APGInAppPurchaseManager.updatePorductMetaData(products);
                }
            });
        }

        // An empty or failed feed reply changes nothing, and the previous holders stay in place.
        @Override
        public void onNothingReturned() {
        }

        @Override
        public void onException(Exception e) {
        }
    };

    /**
     * Only the UI mode type bits are compared, so night mode and the other mode flags don't change
     * the result.
     */
    public static boolean isTV(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    //region service requests

    /**
     * The device and session fields every request carries. A value that is null makes the whole
     * request fail, so each one is set.
     */
    private static APGServiceManagerGetFeedTaskParameters serviceParameters(Context context, TALBETOAppSettings settings, String action) {
        // Remembers first, so getString below reads this app's preferences even when nothing else
        // has been called yet.
        remember(context);
        APGServiceManagerGetFeedTaskParameters parameters = new APGServiceManagerGetFeedTaskParameters(context, settings, action);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        parameters.setAppName(context.getString(R.string.app_name));
        parameters.setAppVersion(BuildConfig.VERSION_NAME);
        parameters.setPackagename(context.getPackageName());
        parameters.setHardwareid(hardwareId(context));
        // For example, a manufacturer "Acme" and a model "X1" give "Acme X1".
        parameters.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);
        parameters.setModel(Build.MODEL);
        parameters.setAPI("" + Build.VERSION.SDK_INT);
        parameters.setRelease(Build.VERSION.RELEASE);
        parameters.setScreenWidth("" + metrics.widthPixels);
        parameters.setScreenHeight("" + metrics.heightPixels);
        parameters.setSessionId(mSessionId);
        parameters.setSessionStart(mSessionStart);
        // Stamped now. sendLoggedCall overwrites it with the time the call was logged.
        parameters.setUserDateTime("" + convertDateTimeLongForCloudStorage(System.currentTimeMillis()));
        String deviceId = getString(ConstantValues.kAPDDId);
        // A missing or blank saved id is sent as null, and saveAPGDeviceId is what changes that
        // for later requests.
        parameters.setAPGDeviceId(stringHasValue(deviceId) ? deviceId : null);
        return parameters;
    }

    /**
     * The same value also feeds cacheKey, so a different ANDROID_ID gives a different key for the
     * cached text.
     */
    private static String hardwareId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Sends a request carrying everything a feed reply may need: bookmarks, saved downloads and
     * purchase history. The listener gets all of the task's callbacks.
     */
    public static void sendServiceRequest(Context context, TALBETOAppSettings settings, String action, String actionToLog, APGServiceManagerAsyncListner listener, JSONObject bookmarks) {
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(context, settings, action);
        parameters.setActionToLog(actionToLog);
        parameters.setBookmarkJSON(bookmarks);
        parameters.setDownloads(savedDownloads(context));
        parameters.setPurchases(APGInAppPurchaseManager.purchaseHistory());
        APGServiceManagerGetFeedTask task = new APGServiceManagerGetFeedTask(parameters);
        task.AddListener(listener);
        task.execute();
    }

    /**
     * Asks for the feed again once the refresh interval has passed since lastRefresh, and returns
     * the refresh time to keep.
     */
    public static long refreshFeed(Context context, TALBETOAppSettings settings, APGServiceManagerAsyncListner listener, long lastRefresh) {
        long now = System.currentTimeMillis();
        // With a 15-minute interval (900000 ms), a refresh 600000 ms after the last one sends
        // nothing and keeps lastRefresh. At 900000 ms or more the feed is requested and now is
        // returned.
        if (now - lastRefresh < settings.getFeedRefreshToMilliseconds()) {
            return lastRefresh;
        }
        // The current bookmarks travel with the refresh, so the reply can reflect positions saved
        // since the last one.
        sendServiceRequest(context, settings, ConstantValues.kFeedAndExtras, "Refresh Feed", listener, settings.getBookmarkJSON());
        return now;
    }

    /**
     * The listeners are added through the task class's static AddRefreshOwnedSkusListner rather
     * than to this task instance, before the request starts.
     */
    public static void sendRefreshPurhcasesServiceRequest(Context context, TALBETOAppSettings settings, String action, String actionToLog, JSONObject bookmarks, ArrayList<RefreshOwnedSkusListner> listeners) {
        for (RefreshOwnedSkusListner listener : listeners) {
            APGServiceManagerGetFeedTask.AddRefreshOwnedSkusListner(listener);
        }
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(context, settings, action);
        parameters.setActionToLog(actionToLog);
        parameters.setBookmarkJSON(bookmarks);
        // Unlike sendServiceRequest, no saved downloads are attached here.
        parameters.setPurchases(APGInAppPurchaseManager.purchaseHistory());
        new APGServiceManagerGetFeedTask(parameters).execute();
    }

    /**
     * The sign-in, sign-up, password-reset, verification, deletion and third-party sign-in helpers
     * differ only in their action and the account fields they fill. All of them go through
     * sendAccountRequest.
     */
    public static void signInAction(Context context, TALBETOAppSettings settings, String email, String password, APGServiceManagerSignUpAsyncListner listener) {
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(context, settings, ConstantValues.kJSONSignIn);
        parameters.setEmail(email);
        parameters.setPassword(password);
        sendAccountRequest(parameters, listener);
    }

    public static void signUpAction(Context context, TALBETOAppSettings settings, String firstname, String lastname, String email, String emailConfirm, String password, String passwordConfirm, APGServiceManagerSignUpAsyncListner listener) {
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(context, settings, ConstantValues.kJSONSignUp);
        parameters.setFirstname(firstname);
        parameters.setLastname(lastname);
        parameters.setEmail(email);
        parameters.setEmailConfirm(emailConfirm);
        parameters.setPassword(password);
        parameters.setPasswordConfirm(passwordConfirm);
        sendAccountRequest(parameters, listener);
    }

    public static void forgotPasswordAction(Context context, TALBETOAppSettings settings, String email, APGServiceManagerSignUpAsyncListner listener) {
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(context, settings, ConstantValues.kJSONResetPasswordEmail);
        parameters.setEmail(email);
        sendAccountRequest(parameters, listener);
    }

    public static void resendVerifyEmail(Context context, TALBETOAppSettings settings, String email, APGServiceManagerSignUpAsyncListner listener) {
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(context, settings, ConstantValues.ResendVerifyEmailActionKey);
        parameters.setEmail(email);
        sendAccountRequest(parameters, listener);
    }

    public static void requestAccountDeletion(Context context, TALBETOAppSettings settings, APGServiceManagerSignUpAsyncListner listener) {
        // Only the signed-in state the service knows is needed, so no account fields are set.
        sendAccountRequest(serviceParameters(context, settings, ConstantValues.StartaAccountDeleteActionKey), listener);
    }

    public static void signInWithGoogleAction(Context context, TALBETOAppSettings settings, String idToken, APGServiceManagerSignUpAsyncListner listener) {
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(context, settings, ConstantValues.kJSONSignInGoogle);
        // The platform ID token travels in the username field. The Amazon variant below does the
        // same with its access token.
        parameters.setUsername(idToken);
        sendAccountRequest(parameters, listener);
    }

    public static void signInWithAmazonAction(Context context, TALBETOAppSettings settings, String accessToken, APGServiceManagerSignUpAsyncListner listener) {
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(context, settings, ConstantValues.kJSONSignInAmazon);
        parameters.setUsername(accessToken);
        sendAccountRequest(parameters, listener);
    }

    /**
     * The task reports an empty reply or a failure only to its feed listeners, so those two are
     * handed on to the account listener here.
     */
    private static void sendAccountRequest(APGServiceManagerGetFeedTaskParameters parameters, final APGServiceManagerSignUpAsyncListner listener) {
        APGServiceManagerGetFeedTask task = new APGServiceManagerGetFeedTask(parameters);
        task.AddSignUpListener(listener);
        task.AddListener(new APGServiceManagerAsyncListner() {
            @Override
            public void onBeforeRequestStarts() {
            }

            // Left empty, because a completed account reply reaches the account listener through
            // AddSignUpListener.
            @Override
            public void onRequestCompleted(String action, JSONArray liveVideo, JSONArray liveAudio, JSONArray latest, JSONArray shows, JSONObject settings, JSONArray products) {
            }

            @Override
            public void onNothingReturned() {
                listener.onNothingReturned();
            }

            @Override
            public void onException(Exception e) {
                listener.onException(e);
            }
        });
        task.execute();
    }

    /**
     * Starts device linking. checkRendezvousLinkCompleted later takes a link id and asks whether
     * the linking has finished, reporting to the same kind of listener.
     */
    public static void requestRendezvousLinkId(Activity activity, TALBETOAppSettings settings, RendezvousLinkListner listener) {
        APGServiceManagerGetFeedTask task = new APGServiceManagerGetFeedTask(serviceParameters(activity, settings, ConstantValues.RendezvousLinkingStartActionKey));
        task.AddRendezvousLinkListener(listener);
        task.execute();
    }

    public static void checkRendezvousLinkCompleted(Activity activity, TALBETOAppSettings settings, RendezvousLinkListner listener, String rendezvousLinkId) {
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(activity, settings, ConstantValues.RendezvousLinkingCompletedActionKey);
        parameters.setRendezvouLinkingId(rendezvousLinkId);
        APGServiceManagerGetFeedTask task = new APGServiceManagerGetFeedTask(parameters);
        task.AddRendezvousLinkListener(listener);
        task.execute();
    }

    //endregion

    //region logging and pending service calls

    public static void logAction(Context context, TALBETOAppSettings settings, String actionToLog) {
        logAction(context, settings, actionToLog, null);
    }

    public static void logAction(Context context, TALBETOAppSettings settings, String actionToLog, String additionalDetails) {
        // Every log gets its own GUID and is stored under "id" plus that GUID, so two identical
        // actions never replace each other's pending entry.
        String actionId = generateGUID();
        try {
            JSONObject call = new JSONObject();
            call.put("action", ConstantValues.kJSONLogAction);
            call.put("actiontolog", actionToLog);
            // JSONObject.put removes the key when the value is null, so a call without details has
            // no such key and is later read back as null.
            call.put("details", additionalDetails);
            call.put("actionid", actionId);
            logCall(context, settings, "id" + actionId, call, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * positionMilliseconds is sent in seconds, the unit of the service's bookmarks. Without
     * sendNow the call only waits among the pending calls.
     */
    public static void logUpdateBookmarkAction(Context context, TALBETOAppSettings settings, String id, String positionMilliseconds, boolean sendNow) {
        // The pending key uses the bare episode id alone, so a newer position replaces an older
        // unsent one instead of queueing beside it.
        String episodeId = getExpisodeId(id);
        try {
            JSONObject call = new JSONObject();
            call.put("action", ConstantValues.kJSONUpdateBookmark);
            call.put("episodeid", episodeId);
            // For example, "95500" becomes "95" and the remainder is dropped. A value that is not
            // a number throws NumberFormatException out of this method.
            call.put("position", "" + Long.parseLong(positionMilliseconds) / 1000);
            logCall(context, settings, "ub" + episodeId, call, sendNow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logAddDownloadAction(Context context, TALBETOAppSettings settings, String id, boolean isVideo) {
        // The adv and ada prefixes keep the video and audio downloads of one episode apart, and
        // fdv and fda do the same for deletions.
        logDownloadCall(context, settings, ConstantValues.kJSONAddDownload, (isVideo ? "adv" : "ada"), id);
    }

    public static void logFlagDownloadDeletedAction(Context context, TALBETOAppSettings settings, String id, boolean isVideo) {
        logDownloadCall(context, settings, ConstantValues.kJSONFlagDownloadDeleted, (isVideo ? "fdv" : "fda"), id);
    }

    private static void logDownloadCall(Context context, TALBETOAppSettings settings, String action, String prefix, String id) {
        // Stored under prefix plus episode id, so repeating an action for the same episode and
        // version replaces its pending entry instead of adding one.
        String episodeId = getExpisodeId(id);
        try {
            JSONObject call = new JSONObject();
            call.put("action", action);
            call.put("episodeid", episodeId);
            logCall(context, settings, prefix + episodeId, call, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores before sending, so a call that never reaches the service is still pending for the
     * resend methods.
     */
    private static void logCall(Context context, TALBETOAppSettings settings, String pendingKey, JSONObject call, boolean sendNow) throws JSONException {
        // The logged time stays inside the stored call and is sent as the user time on every
        // retry.
        call.put("time", "" + convertDateTimeLongForCloudStorage(System.currentTimeMillis()));
        // commit writes synchronously, so the entry exists before the request is started.
        context.getSharedPreferences(PENDING_SERVICE_CALLS, Context.MODE_PRIVATE).edit().putString(pendingKey, call.toString()).commit();
        if (sendNow) {
            sendLoggedCall(context, settings, call);
        }
    }

    private static void sendLoggedCall(Context context, TALBETOAppSettings settings, JSONObject call) {
        // Rebuilds a request from a stored call. The device and session fields are current, while
        // the call's own fields come from storage, and keys the call lacks are set to null.
        APGServiceManagerGetFeedTaskParameters parameters = serviceParameters(context, settings, call.optString("action"));
        parameters.setEpisodeId(call.optString("episodeid", null));
        parameters.setEpisodePosition(call.optString("position", null));
        parameters.setActionToLog(call.optString("actiontolog", null));
        parameters.setActionToLogAdditionalDetails(call.optString("details", null));
        parameters.setActionId(call.optString("actionid", null));
        // Without a default, optString gives "" when the call has no time.
        parameters.setUserDateTime(call.optString("time"));
        new APGServiceManagerGetFeedTask(parameters).execute();
    }

    /**
     * The service answered "processed" for the call kept under this key.
     */
    public static void handleProcessedLogAction(Context context, String key) {
        // Removing a key that isn't there changes nothing, so a repeated processed answer has no
        // effect.
        context.getSharedPreferences(PENDING_SERVICE_CALLS, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    /**
     * Sends every pending call again; runs once the service has given this device its id.
     */
    public static void processPendingServiceCalls(Context context, TALBETOAppSettings settings) {
        // Every key starts with "", so all pending calls are sent, bookmarks and log actions
        // included.
        sendPendingServiceCalls(context, settings, "");
    }

    /**
     * Sends the pending download and download-deleted calls again after each feed.
     */
    public static void sendDownloads(Context context, TALBETOAppSettings settings) {
        sendPendingServiceCalls(context, settings, "ada", "adv", "fda", "fdv");
    }

    /**
     * Each pending call is sent at most once per pass, because the break stops at the first
     * matching prefix. Entries stay until processed, so the same call can be sent again on the
     * next pass.
     */
    private static void sendPendingServiceCalls(Context context, TALBETOAppSettings settings, String... prefixes) {
        Map<String, ?> pending = context.getSharedPreferences(PENDING_SERVICE_CALLS, Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : pending.entrySet()) {
            for (String prefix : prefixes) {
                if (entry.getKey().startsWith(prefix)) {
                    try {
                        // logCall stores each value as JSON text. A value that fails to parse is
                        // printed and skipped while the other entries still go out.
                        sendLoggedCall(context, settings, new JSONObject((String) entry.getValue()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    //endregion

    //region saved account and service values

    private static SharedPreferences remember(Context context) {
        // A null context keeps the preferences remembered earlier. These are still null if no
        // context has ever been given.
        if (context != null) {
            mAccountSettings = context.getApplicationContext().getSharedPreferences(ACCOUNT_SETTINGS, Context.MODE_PRIVATE);
        }
        return mAccountSettings;
    }

    private static void saveString(Context context, String key, String value) {
        remember(context).edit().putString(key, value).commit();
    }

    private static String getString(String key) {
        // Until a context has been remembered, every key reads as "", so flags read as off and
        // tokens as absent.
        return mAccountSettings == null ? "" : mAccountSettings.getString(key, "");
    }

    /**
     * The service sends its flags as "1" or "true".
     */
    private static boolean isOn(String key) {
        String value = getString(key);
        // "1", "TRUE" and "true" are on. "0", "yes" and a missing key are off.
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public static void saveAccessToken(Context context, String value) {
        saveString(context, ConstantValues.kAccessToken, value);
    }

    public static String getAccessToken() {
        return getString(ConstantValues.kAccessToken);
    }

    /**
     * A blank token counts as absent, the same as a missing one.
     */
    public static boolean hasAccessToken() {
        return stringHasValue(getAccessToken());
    }

    public static void saveAccountName(Context context, String value) {
        saveString(context, ConstantValues.AccountNameKey, value);
    }

    public static String getAccountName() {
        return getString(ConstantValues.AccountNameKey);
    }

    public static void saveAccountEmail(Context context, String value) {
        saveString(context, ConstantValues.AccountEmailKey, value);
    }

    public static String getAccountEmail() {
        return getString(ConstantValues.AccountEmailKey);
    }

    public static void saveAccountImageUrl(Context context, String value) {
        saveString(context, ConstantValues.AccountImageUrlKey, value);
    }

    public static String getAccountImageUrl() {
        return getString(ConstantValues.AccountImageUrlKey);
    }

    /**
     * The sign-in kind flags are stored as text and read back through isOn, so pass "1" or "true"
     * to set one.
     */
    public static void saveAccessTokenIsSignInWithGoogle(Context context, String value) {
        saveString(context, ConstantValues.kAccessTokenSignedInWithGoogle, value);
    }

    public static boolean getAccessTokenIsSignInWithGoogle() {
        return isOn(ConstantValues.kAccessTokenSignedInWithGoogle);
    }

    public static void saveAccessTokenIsSignInWithAmazon(Context context, String value) {
        saveString(context, ConstantValues.kAccessTokenSignedInWithAmazon, value);
    }

    public static boolean getAccessTokenIsSignInWithAmazon() {
        return isOn(ConstantValues.kAccessTokenSignedInWithAmazon);
    }

    public static void saveAccessTokenIsSignInWithApple(Context context, String value) {
        saveString(context, ConstantValues.kAccessTokenSignedInWithApple, value);
    }

    /**
     * Forgets the signed-in account and its cached picture.
     */
    public static void cleanUpCachedAccountInfo(Context context) {
        // Only the sign-in keys are removed. The device id, service flags, sign-in URLs and ad
        // frequency stay.
        remember(context).edit()
                .remove(ConstantValues.kAccessToken)
                .remove(ConstantValues.AccountNameKey)
                .remove(ConstantValues.AccountEmailKey)
                .remove(ConstantValues.AccountImageUrlKey)
                .remove(ConstantValues.kAccessTokenSignedInWithGoogle)
                .remove(ConstantValues.kAccessTokenSignedInWithAmazon)
                .remove(ConstantValues.kAccessTokenSignedInWithApple)
                .commit();
        // The cached picture is deleted too, so the next account does not show the previous one's
        // image.
        context.getFileStreamPath(ACCOUNT_IMAGE_FILE).delete();
    }

    /**
     * Once this is saved, every later request carries the id instead of null.
     */
    public static void saveAPGDeviceId(Context context, String value) {
        saveString(context, ConstantValues.kAPDDId, value);
    }

    public static void saveLiveContentEnabled(Context context, String value) {
        saveString(context, ConstantValues.LiveContentEnabledKey, value);
    }

    public static void saveDownloadEnabled(Context context, String value) {
        saveString(context, ConstantValues.DownloadEnabledKey, value);
    }

    public static boolean getDownloadEnabled() {
        return isOn(ConstantValues.DownloadEnabledKey);
    }

    public static void saveContentRequireSub(Context context, String value) {
        saveString(context, ConstantValues.ContentRequireSubKey, value);
    }

    public static void saveSIWAURL(Context context, String value) {
        saveString(context, ConstantValues.SIWAUrlKey, value);
    }

    public static String getSIWAURL() {
        return getString(ConstantValues.SIWAUrlKey);
    }

    public static void saveSIWGURL(Context context, String value) {
        saveString(context, ConstantValues.SIWGUrlKey, value);
    }

    public static String getSIWGURL() {
        return getString(ConstantValues.SIWGUrlKey);
    }

    public static void saveShowSubOptionsOnDetails(Context context, String value) {
        saveString(context, ConstantValues.kShowSubOptionsOnDetails, value);
    }

    public static boolean getShowSubOptionsOnDetails() {
        return isOn(ConstantValues.kShowSubOptionsOnDetails);
    }

    /**
     * Milliseconds between interstitial ads.
     */
    public static void saveInterstitialFreq(Context context, long value) {
        // Stored as a long, unlike the other values here. Calling getString on this key would
        // throw ClassCastException, so read it with getLong.
        remember(context).edit().putLong(ConstantValues.InterstitialFreq, value).commit();
    }

    //endregion

    //region media

    /**
     * Plays an episode's audios or videos. With a saved position the user first chooses between
     * resuming and starting over.
     */
    public static void handlePlayButtonClick(final Context context, final Activity activity, final JSONObject target, String mediaType, final String pageTitle, final TALBETOAppSettings settings, final String pageDescription, final String imagePath) {
        // The subscription gate applies only when the service has flagged content as requiring
        // one. Otherwise anyone can play.
        if (isOn(ConstantValues.ContentRequireSubKey) && !APGInAppPurchaseManager.hasActiveSubscription()) {
            APGInAppPurchaseManager.displayUpgradeMessage(activity);
            return;
        }
        try {
            final String id = target.getString("id");
            // "videos" also makes getURL take the last URL of the list, while any other type
            // counts as audio and takes the first.
            final boolean isVideo = mediaType.equals("videos");
            final String url = getURL(target, mediaType, isVideo, context);
            // The position is looked up by the full id. A saved value of 0 or less plays from the
            // start without asking.
            long position = settings.getLastVideoPosition(id);
            if (position <= 0) {
                launchMedia(context, activity, url, id, pageTitle, isVideo, false, pageDescription, imagePath);
                return;
            }

            // For example, 3725000 ms shows as "1:02:05" in the resume button.
            final String time = formatMillisecondsToInterval(position);
            final ArrayList<String> buttons = new ArrayList<>();
            buttons.add(resumeText(context, time));
            buttons.add(context.getString(R.string.startover));
            // On TV the question is a separate activity, so everything needed to start playback
            // after the answer travels as extras. The choice comes back to the calling activity
            // under RESUMEVIDEO_ACTION_ID.
            if (isTV(context)) {
                Intent intent = new Intent(activity, TVDialogActivity.class);
                intent.putExtra(TVDialogActivity.ARG_ALERT_ID_RES, ConstantValues.RESUMEVIDEO_ACTION_ID);
                intent.putExtra(TVDialogActivity.ARG_TITLE_RES, pageTitle);
                intent.putExtra(TVDialogActivity.ARG_DESC_RES, pageDescription);
                intent.putExtra(TVDialogActivity.ARG_ICON_RES, R.mipmap.ic_launcher);
                intent.putStringArrayListExtra(TVDialogActivity.ARG_BUTTONS_RES, buttons);
                intent.putExtra(TVDialogActivity.ARG_PAGETITLE_RES, pageTitle);
                intent.putExtra(TVDialogActivity.ARG_JSONSUMMARYOBJECT_RES, target.toString());
                intent.putExtra(TVDialogActivity.ARG_ID_RES, id);
                intent.putExtra(TVDialogActivity.ARG_URL_RES, url);
                intent.putExtra(TVDialogActivity.ARG_PAGEDESCRIPTION_RES, pageDescription);
                intent.putExtra(TVDialogActivity.ARG_IMAGEPATH_RES, imagePath);
                intent.putExtra(TVDialogActivity.ARG_ISVIDEO_RES, isVideo);
                intent.putExtra(TVDialogActivity.ARG_TIME_RES, time);
                activity.startActivityForResult(intent, ConstantValues.RESUMEVIDEO_ACTION_ID);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(pageTitle);
                builder.setItems(buttons.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text of the chosen button decides between resume and start over.
                        handleResmePlayback(buttons.get(which), context, settings, pageTitle, target, id, url, pageDescription, imagePath, isVideo, activity, time);
                    }
                });
                builder.create().show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String resumeText(Context context, String time) {
        // The resource text holds a "[time]" placeholder, which is replaced by the formatted
        // position.
        return context.getString(R.string.resumefrom).replace("[time]", time);
    }

    /**
     * selectedText is the button the user picked in the resume question.
     */
    public static void handleResmePlayback(String selectedText, Context context, TALBETOAppSettings settings, String pageTitle, JSONObject summary, String id, String url, String pageDescription, String imagePath, boolean isVideo, Activity activity, String time) {
        // Any text other than the resume label, such as the start-over button, starts from the
        // beginning. The label is rebuilt from time, so the same time string must be passed in as
        // was used for the button.
        boolean resume = selectedText.equals(resumeText(context, time));
        launchMedia(context, activity, url, id, pageTitle, isVideo, resume, pageDescription, imagePath);
    }

    /**
     * Public entry without a description or image, so the player extras carry null for both.
     */
    public static void launchMedia(Context context, Activity activity, String url, String id, String title, boolean isVideo, TALBETOAppSettings settings, boolean resume) {
        launchMedia(context, activity, url, id, title, isVideo, resume, null, null);
    }

    /**
     * TV plays in PlaybackActivity, the phone in ExoVideoActivity and its player service.
     */
    private static void launchMedia(Context context, Activity activity, String url, String id, String title, boolean isVideo, boolean resume, String description, String imagePath) {
        Intent intent;
        if (isTV(context)) {
            intent = new Intent(activity, PlaybackActivity.class);
            intent.putExtra(PlaybackVideoFragment.ARG_URL, url);
            intent.putExtra(PlaybackVideoFragment.ARG_ID, id);
            intent.putExtra(PlaybackVideoFragment.ARG_TITLE, title);
            intent.putExtra(PlaybackVideoFragment.ARG_DESCRIPTION, description);
            intent.putExtra(PlaybackVideoFragment.ARG_ISVIDEO, isVideo);
            // ARG_RESUME is present only when resuming, and its absence means start from the
            // beginning.
            if (resume) {
                intent.putExtra(PlaybackVideoFragment.ARG_RESUME, true);
            }
        } else {
            intent = new Intent(activity, ExoVideoActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("id", id);
            intent.putExtra("title", title);
            intent.putExtra("description", description);
            if (imagePath != null) {
                intent.putExtra("imagepath", imagePath);
            }
            // The phone player gets resume and isVideo as the ints 1 or 0, not as booleans.
            intent.putExtra("resume", resume ? 1 : 0);
            intent.putExtra("isVideo", isVideo ? 1 : 0);
        }
        activity.startActivity(intent);
    }

    /**
     * One stream plays at once; with several the user picks one.
     */
    public static void handlePlayLiveFeedButtonClick(final Context context, final Activity activity, final JSONArray streams, final String type, final TALBETOAppSettings settings) {
        // Live streams are open to subscribers, and to everyone when the service has enabled live
        // content.
        if (!APGInAppPurchaseManager.hasActiveSubscription() && !isOn(ConstantValues.LiveContentEnabledKey)) {
            APGInAppPurchaseManager.displayUpgradeMessage(activity);
            return;
        }
        // A single stream plays without a chooser. With none at all, the chooser below opens
        // empty.
        if (streams.length() == 1) {
            playLiveStream(context, activity, streams.optJSONObject(0), type, settings);
            return;
        }
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < streams.length(); i++) {
            titles.add(streams.optJSONObject(i).optString("title"));
        }
        if (isTV(context)) {
            Intent intent = new Intent(activity, TVDialogActivity.class);
            intent.putExtra(TVDialogActivity.ARG_ALERT_ID_RES, ConstantValues.CHOOSESTREAM_ACTION_ID);
            intent.putExtra(TVDialogActivity.ARG_TITLE_RES, context.getString(R.string.choosestream));
            intent.putExtra(TVDialogActivity.ARG_DESC_RES, "");
            intent.putExtra(TVDialogActivity.ARG_ICON_RES, R.mipmap.ic_launcher);
            intent.putStringArrayListExtra(TVDialogActivity.ARG_BUTTONS_RES, titles);
            // The whole array goes to the TV dialog as JSON, so the chosen index can be mapped
            // back to a stream there.
            intent.putExtra(TVDialogActivity.ARG_JSONOBJECT_RES, streams.toString());
            intent.putExtra(TVDialogActivity.ARG_STREAMTYPE_RES, type);
            activity.startActivityForResult(intent, ConstantValues.CHOOSESTREAM_ACTION_ID);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.choosestream);
            builder.setItems(titles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    playLiveStream(context, activity, streams.optJSONObject(which), type, settings);
                }
            });
            builder.create().show();
        }
    }

    private static void playLiveStream(Context context, Activity activity, JSONObject stream, String type, TALBETOAppSettings settings) {
        try {
            // Always the first URL of the type, unlike the bitrate choice in getURL. A stream
            // missing any of these fields is printed and not played.
            String url = stream.getJSONObject("content").getJSONArray(type).getJSONObject(0).getString("url");
            // isVideo follows the type, so "videos" plays as video and anything else as audio.
            launchMedia(context, activity, url, stream.getString("id"), stream.getString("title"), type.equals("videos"), settings, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A downloaded copy plays from the device. Otherwise the first url of content.type, or the
     * last when latestBitRateFirst.
     */
    public static String getURL(JSONObject target, String type, boolean latestBitRateFirst, Context context) {
        try {
            String id = target.getString("id");
            // A downloaded copy is looked up by the full id, separately for the video and the
            // audio version.
            String downloaded = type.equals("videos") ? MainActivity.downloadedVideo(id) : MainActivity.downloadedAudio(id);
            if (stringHasValue(downloaded)) {
                // A file URI of the saved name inside the app's files, so the player reads it
                // offline.
                return Uri.fromFile(context.getFileStreamPath(downloaded)).toString();
            }
            JSONArray urls = target.getJSONObject("content").getJSONArray(type);
            // latestBitRateFirst takes index length - 1, for example index 2 of 3 URLs. An empty
            // array makes getJSONObject throw, and "" is returned.
            return urls.getJSONObject(latestBitRateFirst ? urls.length() - 1 : 0).getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static Boolean hasAudio(JSONObject target) {
        return hasMedia(target, "audios");
    }

    public static Boolean hasVideo(JSONObject target) {
        return hasMedia(target, "videos");
    }

    private static boolean hasMedia(JSONObject target, String type) {
        JSONObject content = target.optJSONObject("content");
        // A missing content object, a missing array or an empty one all count as no media.
        return content != null && content.optJSONArray(type) != null && content.optJSONArray(type).length() > 0;
    }

    /**
     * Live items are the ones in the live rows of the feed.
     */
    public static Boolean isLiveFeed(JSONObject target) {
        // Only ids are compared. Before the feed has filled the live rows, nothing counts as live.
        return target != null && (containsId(MainFragment.mLiveVideo, target) || containsId(MainFragment.mLiveAudio, target));
    }

    private static boolean containsId(JSONArray items, JSONObject target) {
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Ids are compared as strings, and a target without an id matches any row item
                // that also lacks one.
                if (item != null && item.optString("id").equals(target.optString("id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String computedPosition(ExoPlayer player) {
        // With no player the bookmark is "0", the same as a finished item.
        if (player == null) {
            return "0";
        }
        return computedPosition(player.getCurrentPosition(), player.getDuration());
    }

    /**
     * The position to keep as a bookmark, in milliseconds; a finished item starts over next time.
     */
    public static String computedPosition(long position, long duration) {
        // A duration of 0 or less is treated as unknown and the position is kept. For example,
        // 5000 of 5000 gives "0", and -20 also gives "0".
        if (duration > 0 && position >= duration) {
            return "0";
        }
        return "" + Math.max(position, 0);
    }

    //endregion

    //region lists and titles

    public static boolean stringHasValue(String value) {
        // Text made only of whitespace counts as having no value.
        return value != null && value.trim().length() > 0;
    }

    /**
     * The items whose title contains the filter, ignoring case; an empty filter keeps them all.
     */
    public static JSONArray filterFeed(JSONArray items, String filter) {
        if (items == null || !stringHasValue(filter)) {
            // Without a filter the same array object comes back, not a copy, so changes to the
            // result reach the source.
            return items;
        }
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not objects are dropped when a filter applies.
            if (item != null && titleContains(item, filter)) {
                filtered.put(item);
            }
        }
        return filtered;
    }

    public static ArrayList<JSONObject> filterFeed(ArrayList<JSONObject> items, String filter) {
        if (items == null || !stringHasValue(filter)) {
            return items;
        }
        ArrayList<JSONObject> filtered = new ArrayList<>();
        for (JSONObject item : items) {
            if (titleContains(item, filter)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    private static boolean titleContains(JSONObject item, String filter) {
        // The filter is trimmed but the title is not. For example, " news " matches "Tech News
        // Weekly".
        return item.optString("title").toLowerCase(Locale.getDefault()).contains(filter.trim().toLowerCase(Locale.getDefault()));
    }

    /**
     * A new array ordered by the numeric value of key.
     */
    public static JSONArray sortJSONArray(JSONArray items, final String key, final boolean ascending) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.optJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // optLong reads a missing or non-numeric value as 0. Descending order swaps the
                // operands, and Collections.sort keeps equal items in their input order.
                return ascending ? Long.compare(a.optLong(key), b.optLong(key)) : Long.compare(b.optLong(key), a.optLong(key));
            }
        });
        return new JSONArray(list);
    }

    /**
     * Fills an episode row. With the "none" title style the row shows the titleKey fields ("a|b"
     * joins a and b); otherwise the episode title of that style.
     */
    public static void layoutEpisodeTitle(TALBETOAppSettings settings, LayoutInflater inflater, View view, JSONObject episode, Context context, String titleKey, String descriptionKey) {
        String title;
        if (settings.EpisodeTitleIsNone()) {
            StringBuilder joined = new StringBuilder();
            // For example, titleKey "show|title", with show "Tech" and an empty title, gives
            // "Tech". Blank fields are skipped and add no separator.
            for (String key : titleKey.split("\\|")) {
                if (stringHasValue(episode.optString(key))) {
                    joined.append(joined.length() > 0 ? " | " : "").append(episode.optString(key));
                }
            }
            title = joined.toString();
        } else {
            title = episodeTitle(context, settings, episode);
        }
        ((TextView) view.findViewById(R.id.itemttitle)).setText(title);
        // Some row layouts have no description view, so that view is optional.
        TextView description = view.findViewById(R.id.itemdescription);
        if (description != null) {
            description.setText(episode.optString(descriptionKey));
        }
    }

    /**
     * The title led by the episode number and release date in the order of the episode-title
     * setting, e.g. "Episode: 950 | 12/01/2026 | Title".
     */
    public static String episodeTitle(Context context, TALBETOAppSettings settings, JSONObject episode) {
        String number = episode.optString("episodeNumber");
        String episodeNumber = context.getString(R.string.episode) + ": " + number;
        // airingDate is epoch seconds, converted to milliseconds. A missing one reads as "0" and
        // shows the epoch start date, and a non-number throws NumberFormatException.
        String date = settings.toDateTimeStringFormat(convertToDateTimeLongFromCloudStorage(episode.optString("airingDate", "0")), settings.dateFormatForCode(RELEASE_DATE_FORMAT));
        String label = "";
        // The styles are checked in this order and the first match wins. The full style is
        // formatted the same as episode with release date.
        if (settings.EpisodeTitleIsEpisode()) {
            label = episodeNumber;
        } else if (settings.EpisodeTitleIsEpisodeNumber()) {
            label = number;
        } else if (settings.EpisodeTitleIsReleaseDate()) {
            label = date;
        } else if (settings.EpisodeTitleIsEpisodeReleaseDate() || settings.EpisodeTitleIsFull()) {
            label = episodeNumber + " | " + date;
        } else if (settings.EpisodeTitleIsEpisodeNumberReleaseDate()) {
            label = number + " | " + date;
        } else if (settings.EpisodeTitleIsReleaseDateEpisode()) {
            label = date + " | " + episodeNumber;
        } else if (settings.EpisodeTitleIsReleaseDateEpisodeNumber()) {
            label = date + " | " + number;
        }
        // A style that matches none of the checks leaves the bare title without a leading
        // separator.
        return label.length() > 0 ? label + " | " + episode.optString("title") : episode.optString("title");
    }

    //endregion

    //region images and files

    public static String loadImage(Context context, ImageView imageView, String fileName, String url) {
        return loadImage(context, imageView, fileName, url, false);
    }

    /**
     * Shows the image kept under fileName, fetching it from url first when it isn't there, and
     * returns the file's path.
     */
    public static String loadImage(Context context, ImageView imageView, String fileName, String url, boolean rounded) {
        // The returned path is known before the image arrives, so callers can store it at once.
        File file = context.getFileStreamPath(fileName);
        new DownloadImageTask(imageView, file, context, rounded).execute(url);
        return file.getPath();
    }

    /**
     * Fetches the image of what is about to play for the player's notification.
     */
    public static String refreshNowPlayingFile(Context context, String url) {
        File file = context.getFileStreamPath(NOW_PLAYING_FILE);
        // Deleted first, so the file belongs to this item only. The new ImageView is not shown
        // anywhere, and the file is what matters.
        file.delete();
        new DownloadImageTask(new ImageView(context), file, context, false).execute(url);
        return file.getPath();
    }

    public static String AccountImageFilename() {
        return ACCOUNT_IMAGE_FILE;
    }

    public static boolean AccountImageFileExists(Context context) {
        return context.getFileStreamPath(ACCOUNT_IMAGE_FILE).exists();
    }

    /**
     * The file's text, or "" when it is missing or unreadable.
     */
    public static String readFromFile(Context context, String fileName) {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // All bytes are collected before decoding as UTF-8, so a multi-byte character split
            // across two buffers still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static JSONArray savedDownloads(Context context) {
        try {
            // A missing file reads as "", which fails to parse. Like a file without the downloads
            // key, it then yields an empty array.
            return new JSONObject(readFromFile(context, "podcasts.json")).getJSONArray(ConstantValues.kDownloadsKey);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * AES with a key made from the package and the device, and a fresh IV kept in front of the
     * text: "iv:data", both Base64.
     */
    public static String encryptText(String text, Context context) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Init without an IV lets the cipher pick a random one, which getIV reads back. Encrypting
        // the same text twice therefore gives different output.
        cipher.init(Cipher.ENCRYPT_MODE, cacheKey(context));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The 16 IV bytes become 24 Base64 characters before the colon.
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Empty text decrypts to "".
     */
    public static String decryptText(String text, Context context) throws Exception {
        if (!stringHasValue(text)) {
            return "";
        }
        // Standard Base64 never contains a colon, so the split yields exactly the IV and the data.
        // Text without a colon throws ArrayIndexOutOfBoundsException.
        String[] parts = text.split(":");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, cacheKey(context), new IvParameterSpec(Base64.decode(parts[0], Base64.NO_WRAP)));
        // A different key, such as one from another device, or damaged data makes doFinal throw.
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec cacheKey(Context context) throws Exception {
        // SHA-256 gives 32 bytes, and the first 16 form an AES-128 key. The same package and
        // ANDROID_ID therefore always give the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + hardwareId(context)).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    //endregion

    //region formats and times

    public static String generateGUID() {
        // A random UUID as 36 characters with hyphens.
        return UUID.randomUUID().toString();
    }

    public static String Timezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The service keeps times in epoch seconds.
     */
    public static long convertDateTimeLongForCloudStorage(long milliseconds) {
        // Whole seconds only, truncated and not rounded: 1999 ms gives 1.
        return milliseconds / 1000;
    }

    public static long convertToDateTimeLongFromCloudStorage(String seconds) {
        // Surrounding whitespace is allowed. Empty or non-numeric text throws
        // NumberFormatException.
        return Long.parseLong(seconds.trim()) * 1000;
    }

    public static String convertTime(long milliseconds) {
        // A medium-length date in the device's default locale and time zone.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(milliseconds);
    }

    /**
     * 3725 gives "1:02:05", 125 gives "2:05".
     */
    public static String formatSecondsToInterval(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        // Minutes are zero-padded only after hours, so 59 gives "0:59".
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatMillisecondsToInterval(long milliseconds) {
        // Truncated to whole seconds, so 61999 gives "1:01".
        return formatSecondsToInterval((int) (milliseconds / 1000));
    }

    public static String elapsedTimeForDisplay(TALBETOAppSettings settings, JSONObject episode) throws JSONException {
        // Throws JSONException when the episode has no id.
        return formatMillisecondsToInterval(settings.getLastVideoPosition(episode.getString("id")));
    }

    /**
     * A byte count for people: 1536 gives "1.5 KB".
     */
    public static String convertToStringRepresentation(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        // Stops at TB, so larger counts show as thousands of TB. Plain bytes have no decimals: 512
        // gives "512 B" and 1048576 gives "1.0 MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.1f %s", value, units[unit]);
    }

    /**
     * Bookmarks were once kept under prefix_id; the id is what follows the last "_".
     */
    public static String getExpisodeId(String id) {
        // "show_1001" gives "1001". An id with no underscore comes back whole, because lastIndexOf
        // gives -1.
        return id.substring(id.lastIndexOf('_') + 1);
    }

    //endregion

    //region dialogs, intents and the about screens

    public static void displayAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendEmailWithMultipleAttachments(Context context, String[] to, String subject, String body, ArrayList<Uri> attachments) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type narrows the chooser to mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachments != null) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }
        // The subject doubles as the chooser's title.
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static String contactUsEmailAddress() {
        return "support@app.example";
    }

    public static String appNameAndBuildDetails(Context context) {
        // The app name, then the version name, then the version code in parentheses.
        return context.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /**
     * What support needs to know about this install, one fact a line.
     */
    public static String applicationAndAdroidInformation(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The two leading line breaks keep this block apart from any text it is appended to.
        return "\n\n" + appNameAndBuildDetails(context)
                + "\nPackage: " + context.getPackageName()
                + "\nPlatform: " + Constants.platForm2(context)
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nScreen: " + metrics.widthPixels + "x" + metrics.heightPixels
                + "\nDevice id: " + getString(ConstantValues.kAPDDId)
                + "\nSession: " + mSessionId;
    }

    public static void handleManageSubscriptionButton(Context context, Activity activity, TALBETOAppSettings settings) {
        logAction(context, settings, "Tapped Manage Subscription Button");
        // Each store has its own subscription page, and on the platform's store the page is opened
        // for this package.
        if (Constants.isAmazon()) {
            openURL(context, "https://www.amazon.com/yourmembershipsandsubscriptions");
        } else {
            openURL(context, "https://play.google.com/store/account/subscriptions?package=" + context.getPackageName());
        }
    }

    /**
     * The tap is logged with the product's title and id as JSON details. If building those details
     * fails, the purchase flow still starts.
     */
    public static void handleSubPurchase(Context context, Activity activity, TALBETOAppSettings settings, APGProduct product) {
        try {
            JSONObject details = new JSONObject();
            details.put("title", product.ProductTitle());
            details.put("id", product.ProductId());
            logAction(context, settings, "Tapped Subscribe Button: " + product.ProductTitle(), details.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        APGInAppPurchaseManager.purchaseProduct(product, activity);
    }

    public static void handleUpgradeToYearly(Context context, Activity activity, TALBETOAppSettings settings) {
        logAction(context, settings, "Tapped Upgrade Button");
        APGInAppPurchaseManager.upgradeToYearly(activity);
    }

    public static void handleDowngradeToMonthly(Context context, Activity activity, TALBETOAppSettings settings) {
        logAction(context, settings, "Tapped Downgrade Button");
        APGInAppPurchaseManager.downgradeToMonthly(activity);
    }

    /**
     * Checks the subscription with the service again and reports back; it grants nothing.
     */
    public static void handleTestButton(Context context, Activity activity, TALBETOAppSettings settings, final TestingListner listener) {
        logAction(context, settings, "Tapped Test Button");
        APGInAppPurchaseManager.refreshPurhcases(settings.getBookmarkJSON(), new RefreshOwnedSkusListner() {
            @Override
            public void onResulReturned(JSONArray skus) {
                // The returned SKUs are not looked at. The listener is told only that the check
                // has finished.
                listener.onRequestCompleted();
            }
        });
    }

    public static String SubscriptionSectionTitle(Context context) {
        return context.getString(APGInAppPurchaseManager.hasActiveSubscription() ? R.string.managesubscription : R.string.subscribe);
    }

    public static void addCheckedAction(List<GuidedAction> actions, int checkSetId, String title, String description, boolean checked) {
        // Actions that share a nonzero checkSetId act as one radio group in the guided step.
        actions.add(new GuidedAction.Builder()
                .title(title)
                .description(description)
                .checkSetId(checkSetId)
                .checked(checked)
                .build());
    }

    /**
     * Redraws the phone tabs that can be redrawn from outside their package.
     */
    public static void refreshFragmetns() {
        // Until the phone main screen has set its fragment manager, there is nothing to redraw.
        if (MainActivity.fm == null) {
            return;
        }
        for (Fragment fragment : MainActivity.fm.getFragments()) {
            if (fragment instanceof TheLatestFragment) {
                ((TheLatestFragment) fragment).refreshItems();
            } else if (fragment instanceof ShowFragment) {
                ((ShowFragment) fragment).refreshItems();
            } else if (fragment instanceof AboutFragment) {
                ((AboutFragment) fragment).refreshSubscriptionSection();
            }
        }
    }

    /**
     * Shows a banner in the layout unless a subscription is active.
     */
    public static void initAdView(LinearLayout layout, AdView adView, Context context, Activity activity, TALBETOAppSettings settings) {
        // Walks backwards, so removing a child doesn't shift the ones still to be checked. Every
        // banner already in the layout is dropped.
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            if (layout.getChildAt(i) instanceof AdView) {
                layout.removeViewAt(i);
            }
        }
        // Subscribers are left with no banner at all.
        if (APGInAppPurchaseManager.hasActiveSubscription()) {
            return;
        }
        AdView banner = new AdView(context);
        banner.setAdUnitId(Constants.AdMobBannerAdUnitId());
        // The new banner is placed first in the layout, above the other children.
        layout.addView(banner, 0);
    }

    //endregion
}
