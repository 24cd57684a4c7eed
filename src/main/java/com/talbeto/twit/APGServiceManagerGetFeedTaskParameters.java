/*
 * A mutable holder of request values with plain getters and setters, built once per request and
 * read by the tasks that send it. Only the context, settings and action are fixed at construction.
 * Every other field stays null until something sets it, except the developer payload, which starts
 * as "". HelperMethods.serviceParameters sets the device and session fields on every request, and
 * each caller adds only the fields its action uses.
 */
package com.talbeto.twit;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything one service request sends: the action, device and session details, the account
 * fields of the sign-in actions, and the context and settings the reply is applied to.
 * HelperMethods fills it; APGServiceManagerGetFeedTask and APGServiceManagerLogActionTask read it.
 */
public class APGServiceManagerGetFeedTaskParameters {

    /**
     * Kept as given, not reduced to the application context, so it lives as long as this object.
     */
    private Context _Context;
    /**
     * May hold bookmark and refresh settings for the reply handling. It is whatever the caller
     * passed, and setup builds one when it has none.
     */
    private TALBETOAppSettings _UserSettings;
    /**
     * Chooses the service action, and with it which of the remaining fields the request needs.
     */
    private String _Action;
    /**
     * The label of a logged action, such as the launch or a tapped button. It is also sent with
     * feed requests as the reason for them.
     */
    private String _ActionToLog;
    /**
     * Extra details as JSON text, or null when the logged action has none.
     */
    private String _ActionToLogAdditionalDetails;
    /**
     * A GUID made per logged action. Its pending entry is kept under "id" followed by this GUID.
     */
    private String _ActionId;
    private String _RequestType;
    /**
     * The id the service gave this device. It is null until one has been saved, because blank
     * saved values are sent as null.
     */
    private String _APGDeviceId;
    private String _AppName;
    private String _AppVersion;
    private String _Packagename;
    /**
     * Starts as "" rather than null, so it has a value even when no setter is called.
     */
    private String _Developerpayload = "";
    /**
     * The platform's ANDROID_ID, or "" when none can be read.
     */
    private String _Hardwareid;
    /**
     * Manufacturer and model joined with a space.
     */
    private String _DeviceName;
    private String _Model;
    /**
     * The SDK level as decimal text, for example "34".
     */
    private String _API;
    private String _Release;
    /**
     * Pixels of the current display metrics as text, so the numbers follow the orientation at
     * request time.
     */
    private String _ScreenWidth;
    private String _ScreenHeight;
    /**
     * A GUID for the app session. It is fixed at class load and replaced each time setup runs.
     */
    private String _SessionId;
    /**
     * Epoch seconds as text, marking when the current session id was made.
     */
    private String _SessionStart;
    /**
     * Epoch seconds as text. For a resent pending call this is the time the call was logged, not
     * the time it is sent.
     */
    private String _UserDateTime;
    private String _AllOwnedSkus;
    /**
     * The saved positions from the settings. Feed and purchase refresh requests send them.
     */
    private JSONObject _BookmarkJSON;
    /**
     * The downloads array read from podcasts.json, or an empty array when that file is missing or
     * unreadable.
     */
    private JSONArray _Downloads;
    /**
     * The purchase manager's history. It is sent with feed and purchase refresh requests.
     */
    private JSONArray _Purchases;
    /**
     * The bare episode id that follows the last underscore of the full id.
     */
    private String _EpisodeId;
    /**
     * Whole seconds as text, already divided down from milliseconds.
     */
    private String _EpisodePosition;
    /**
     * A link id sent only when asking whether rendezvous linking has finished.
     */
    private String _RendezvouLinkingId;
    /**
     * The name fields, the confirmations and the password are set only by the sign-up action.
     * Sign-in uses just the email and password.
     */
    private String _Firstname;
    private String _Lastname;
    private String _Email;
    private String _EmailConfirm;
    private String _Password;
    private String _PasswordConfirm;
    /**
     * For the third-party sign-in actions this field holds the ID token or access token, not a
     * user name.
     */
    private String _Username;

    /**
     * Each request needs a new object, because the setters change it in place and the tasks read
     * it while they run.
     */
    public APGServiceManagerGetFeedTaskParameters(Context context, TALBETOAppSettings userSettings, String action) {
        _Context = context;
        _UserSettings = userSettings;
        _Action = action;
    }

    public Context getContenxt() { return _Context; }
    public TALBETOAppSettings getUserSettings() { return _UserSettings; }
    public String getAction() { return _Action; }
    public String getActionToLog() { return _ActionToLog; }
    public void setActionToLog(String value) { _ActionToLog = value; }
    public String getActionToLogAdditionalDetails() { return _ActionToLogAdditionalDetails; }
    public void setActionToLogAdditionalDetails(String value) { _ActionToLogAdditionalDetails = value; }
    public String getActionId() { return _ActionId; }
    public void setActionId(String value) { _ActionId = value; }
    public String getRequestType() { return _RequestType; }
    public String getAPGDeviceId() { return _APGDeviceId; }
    public void setAPGDeviceId(String value) { _APGDeviceId = value; }
    public String getAppName() { return _AppName; }
    public void setAppName(String value) { _AppName = value; }
    public String getAppVersion() { return _AppVersion; }
    public void setAppVersion(String value) { _AppVersion = value; }
    public String getPackagename() { return _Packagename; }
    public void setPackagename(String value) { _Packagename = value; }
    public String getDeveloperpayload() { return _Developerpayload; }
    public void setDeveloperpayload(String value) { _Developerpayload = value; }
    public String getHardwareid() { return _Hardwareid; }
    public void setHardwareid(String value) { _Hardwareid = value; }
    public String getDeviceName() { return _DeviceName; }
    public void setDeviceName(String value) { _DeviceName = value; }
    public String getModel() { return _Model; }
    public void setModel(String value) { _Model = value; }
    public String getAPI() { return _API; }
    public void setAPI(String value) { _API = value; }
    public String getRelease() { return _Release; }
    public void setRelease(String value) { _Release = value; }
    public String getScreenWidth() { return _ScreenWidth; }
    public void setScreenWidth(String value) { _ScreenWidth = value; }
    public String getScreenHeight() { return _ScreenHeight; }
    public void setScreenHeight(String value) { _ScreenHeight = value; }
    public String getSessionId() { return _SessionId; }
    public void setSessionId(String value) { _SessionId = value; }
    public String getSessionStart() { return _SessionStart; }
    public void setSessionStart(String value) { _SessionStart = value; }
    public String getUserDateTime() { return _UserDateTime; }
    public void setUserDateTime(String value) { _UserDateTime = value; }
    public String getAllOwnedSkus() { return _AllOwnedSkus; }
    public JSONObject getBookmarkJSON() { return _BookmarkJSON; }
    public void setBookmarkJSON(JSONObject value) { _BookmarkJSON = value; }
    public JSONArray getDownloads() { return _Downloads; }
    public void setDownloads(JSONArray value) { _Downloads = value; }
    public JSONArray getPurchases() { return _Purchases; }
    public void setPurchases(JSONArray value) { _Purchases = value; }
    public String getEpisodeId() { return _EpisodeId; }
    public void setEpisodeId(String value) { _EpisodeId = value; }
    public String getEpisodePosition() { return _EpisodePosition; }
    public void setEpisodePosition(String value) { _EpisodePosition = value; }
    public String getRendezvouLinkingId() { return _RendezvouLinkingId; }
    public void setRendezvouLinkingId(String value) { _RendezvouLinkingId = value; }
    public String getFirstname() { return _Firstname; }
    public void setFirstname(String value) { _Firstname = value; }
    public String getLastname() { return _Lastname; }
    public void setLastname(String value) { _Lastname = value; }
    public String getEmail() { return _Email; }
    public void setEmail(String value) { _Email = value; }
    public String getEmailConfirm() { return _EmailConfirm; }
    public void setEmailConfirm(String value) { _EmailConfirm = value; }
    public String getPassword() { return _Password; }
    public void setPassword(String value) { _Password = value; }
    public String getPasswordConfirm() { return _PasswordConfirm; }
    public void setPasswordConfirm(String value) { _PasswordConfirm = value; }
    public String getUsername() { return _Username; }
    public void setUsername(String value) { _Username = value; }
}
