/*
 * Shared constants for the whole app: notification and channel identifiers, the query-parameter
 * names AuthActivity reads from the sign-in callback URI, keys for stored values and JSON fields,
 * action names sent to the service, and fixed web addresses. Most JSON keys are one to four
 * letters and are matched as they stand, so changing a value changes what the app reads or sends.
 * target_url takes the service address from the twit.service.url system property and falls back to
 * the built-in address when the property is not set.
 */
package com.talbeto.twit;

public class ConstantValues {
	// notification id's
	public static final int PLAYBACK_NOTIFICATION_ID = 100001;
	/**
	 * The notification IDs run in sequence from 100001 and are all different. Android replaces a
	 * posted notification only when a new one uses the same ID, so each kind of notification here
	 * keeps its own slot.
	 */
	public static final int DOWNLOAD_NOTIFICATION_ID = 100002;
	public static final int PROCESS_COMPLETE_ID = 100003;
	public static final int LONG_RUNNING_PROCESS_ID = 100004;
	public static final int PROCESS_COMPLETE_DISPLAY_ALERT_ID = 100005;
	public static final int RendezvousLink_COMPLETE_ID = 100006;
	public static final int SETTING_ID = 100007;
	public static final int ACCOUNT_ACTION_ID = 100008;
	public static final int DISPLAYUPGRADE_ACTION_ID =100009;
	public static final int DISPLAYALERTOKBUTTON_ACTION_ID =100010;
	public static final int CHOOSESTREAM_ACTION_ID =100011;
	public static final int RESUMEVIDEO_ACTION_ID =100012;

	// notification channels
	public static final String PLAYBACK_CHANNEL_ID = "TWittvChannel";
	/**
	 * Channel IDs identify the channels to the system. Reusing one value for two channels would
	 * merge their settings.
	 */
	public static final String DOWNLOAD_CHANNEL_ID = "download_channel";

	// media session tag
	public static final String MEDIA_SESSION_TAG = "TWitTVPlayer";

	// acoount keys
    public static final String AccountNameKey = "n";
    /**
     * Together with kAccessToken, these name the query parameters of the sign-in callback URI.
     * When one of them is absent, AuthActivity stores an empty string for that field.
     */
    public static final String AccountEmailKey = "e";
    public static final String AccountImageUrlKey = "p";
	public static final String kDownloadsKey = "downloads";
	public static final String kDownloadedAudioKey = "downloadedaudio";
	public static final String kDownloadedVideoKey = "downloadedvideo";
	public static final String DownloadEnabledKey = "downloadenabled";
	public static final String kDownloadedKey = "downloaded";
	public static final String EmailNotYetVerifiedKey = "enyv";
	public static final String ContentRequireSubKey = "contentrequiresub";
    public static final String LiveContentEnabledKey = "livecontentenabled";
    public static final String QRCodeBase64Key = "qr";
	public static final String kMinPWD = "minpwd";
	public static final String kMinUID = "minuid";
	public static final String SIWAUrlKey = "siwaurl";
	public static final String SIWGUrlKey = "siwgurl";
	public static final String kProcessed = "processed";
	public static final String kShows = "shows";
	public static final String kLive = "live";
	public static final String kLatest = "latest";
	public static final String kFeed = "feed";
	public static final String kStreams = "streams";
	public static final String kAudioStreams = "audiostreams";
	/**
	 * kTitle and kAccessToken share the value "t", so a lookup of "t" alone cannot tell which of
	 * the two was meant.
	 */
	public static final String kTitle = "t";
	public static final String kDescription = "d";
	public static final String kEpisodes = "episodes";
	public static final String kBookmarks = "bookmarks";
	public static final String kSessionId = "sessionid";
	/**
	 * AuthActivity treats the presence of this parameter as a successful sign-in.
	 */
	public static final String kAccessToken = "t";
	public static final String kAccessTokenSignedInWithApple = "SignedInWithApple";
	public static final String kAccessTokenSignedInWithGoogle = "SignedInWithGoogle";
	public static final String kAccessTokenSignedInWithAmazon = "SignedInWithAmazon";
	public static final String kId = "id";

	public static final String kIssues = "issues";
	public static final String kDisableSaveActionLog = "disablesaveactionlog";
	public static final String kEnableSaveActionLog = "enablesaveactionlog";

	// A run points the app at another service with the system property twit.service.url.
	static final String target_url = System.getProperty("twit.service.url", "https://app.example/service");

	// json keys
	public static final String kAction = "action";
	public static final String kScreenState ="screen_state";
	public static final String kSettings = "settings";
	public static final String kMessage = "message";
	public static final String kInvalidToken = "invalidtoken";
	public static final String kInvalidTokenCloud = "invalidtokencloud";
	/**
	 * AuthActivity passes this value twice to sendServiceRequest when it fetches the feed after
	 * sign-in.
	 */
	public static final String kFeedAndExtras = "FeedAndExtras";
	public static final String kOwnedKkusAction = "ownedskus";
	public static final String kJSONSignIn =  "signin";
	public static final String kJSONSignInGoogle = "signinwithgoogle";
	public static final String kJSONSignInAmazon = "signinwithamazon";
	public static final String kJSONRegister =  "register";
	public static final String kJSONUpdateBookmark = "updatebookmark";
	public static final String kJSONAddDownload = "adddownload";
	public static final String kJSONFlagDownloadDeleted = "flagdownloaddeleted";
	public static final String kJSONResetPasswordEmail = "resetpasswordemail";
	public static final String kJSONSignUp =  "signup";
	public static final String kJSONLogAction = "logaction";
	/**
	 * The rendezvous keys cover linking a device to an account: starting the link, the link id and
	 * URL, and the status values complete, waiting and error.
	 */
	public static final String RendezvousLinkingStartActionKey = "rendezvouslinkingstart";
	public static final String RendezvousLinkingCompletedActionKey  = "rendezvouslinkingcompleted";
	public static final String StartaAccountDeleteActionKey  = "startaccountdelete";
	public static final String RendezvousLinkIdKey = "rendezvoulinkingid";
	public static final String RendezvousLinkURLKey = "url";
	public static final String RendezvousLinkStatusKey = "status";
	public static final String RendezvousLinkErrorKey = "error";
	public static final String RendezvousLinkErrorMessageKey = "errormessage";
	public static final String RendezvousLinkCompleteKey = "complete";
	public static final String RendezvousLinkWaitingKey = "waiting";
	public static final String ResendVerifyEmailActionKey = "resendverifyemail";
	public static final String GetBookmarksActionKey = "getbookmarks";


	// json
	public static final String OwnedSkusJSONKey = "os";
	/**
	 * The subscription fields use short keys. For example, ExpirationDateJSONKey is "ed" and
	 * AutoRenewStatusJSONKey is "ars".
	 */
	public static final String kAvailableToPurchase = "a";
	public static final String InfoJSONKey = "info";
	public static final String ExpirationIntentJSONKey= "ei";
	public static final String ExpirationDateJSONKey = "ed";
	public static final String ExpectedProductIdJSONKey = "epid";
	public static final String AutoRenewStatusJSONKey = "ars";
	public static final String IsInBillingRetryPeriodJSONKey = "ibrp";
	public static final String GacePeriodJSONKey = "gp";
	public static final String GacePeriodExpirationDateJSONKey = "gped";

	public static final String IntroductoryOfferJSONKey = "io";
	public static final String IntroductoryOfferAvailableJSONKey = "available";

	public static final String PurchasePlatform = "platform";

	public static final String kProducts = "products";
	public static final String kLaunchAction = "Launch";

	// web sites
	public static final String privacypolicy_website = "https://app.example/PrivacyPolicy.aspx";
	/**
	 * These are fixed pages on the same host as the default service URL. Unlike target_url, no
	 * system property changes them.
	 */
	public static final String termsofservice_website = "https://app.example/TermsOfUse.aspx";
	public static final String support_website = "https://app.example/support";

	public static final String InterstitialFreq = "interstitialfreq";
	public static final String kUpgradeNotificationFreq = "upgradenotificationfreq";

	public static final String USER_AGENT_FAKE =
			"Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) "
					+ "AppleWebKit/535.19 (KHTML, like Gecko) "
					+ "Chrome/18.0.1025.166 Mobile Safari/535.19";

	/**
	 * Unlike the other keys, these action values are the same text as their constant names.
	 */
	public static final String kForgotPasswordAction = "kForgotPasswordAction";

	public static final String kActionLogOut = "kActionLogOut";
	public final static String kShowSubOptionsOnDetails = "showsuboptionsondetails";

	/**
	 * The pattern uses a 24-hour clock and has no time-zone field. Whatever formatter uses it must
	 * have its zone set to UTC to match the name.
	 */
	public static final String kUTCSubscriptionExpirationDateFormatString = "yyyy-MM-dd HH:mm:ss";

	public static final String kAPDDId = "apgdid";
}
