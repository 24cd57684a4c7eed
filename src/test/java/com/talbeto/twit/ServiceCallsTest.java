/*
 * Checks how HelperMethods sends logged calls and how APGServiceManagerGetFeedTask applies the
 * service's answers. Each logged call is kept in the PendingServiceCalls preferences under a key
 * built from its kind and id. It stays there until the service answers, and later feeds send it
 * again. sent and count search the service's recorded requests. drainTasks waits for queued
 * AsyncTasks, and refreshFeed requests the feed as a refresh does. Anonymous subclasses overriding
 * performPostCall feed canned answers straight into the task's parsing.
 */
package com.talbeto.twit;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.talbeto.twit.standin.TwitServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logged calls reach the service and stay pending until it answers "processed"; and the
 * service's other answers as APGServiceManagerGetFeedTask applies them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {

    /**
     * All three are set fresh in setUp, with app being Robolectric's application context.
     */
    private TwitServiceStandIn service;
    private Context app;
    private TALBETOAppSettings settings;

    @Before
    public void setUp() {
        service = TestSupport.service();
        app = RuntimeEnvironment.getApplication();
        settings = new TALBETOAppSettings(app);
    }

    private Map<String, ?> pending() {
        // One entry per call still waiting; keys seen here include id plus the action id for
        // logaction, ub plus the episode for bookmarks, ada or adv plus the episode for downloads
        // and fda plus the episode for deleted downloads.
        return app.getSharedPreferences("PendingServiceCalls", 0).getAll();
    }

    /** The last request with this action whose field key has this value, or null. */
    private Map<String, String> sent(String action, String key, String value) {
        // Keeps overwriting, so the latest matching request wins; stays null when nothing matches.
        Map<String, String> found = null;
        for (Map<String, String> request : service.requests()) {
            if (action.equals(request.get("action")) && value.equals(request.get(key))) {
                found = request;
            }
        }
        return found;
    }

    private int count(String action, String key, String value) {
        int n = 0;
        for (Map<String, String> request : service.requests()) {
            if (action.equals(request.get("action")) && value.equals(request.get(key))) {
                n++;
            }
        }
        return n;
    }

    /** Waits until the AsyncTasks queued so far have finished (they run one at a time). */
    private static void drainTasks() {
        // The marker task is queued after every earlier one, so its flag is set only once those
        // tasks have run; waitFor then returns.
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                done.set(true);
                return null;
            }
        }.execute();
        TestSupport.waitFor("queued service tasks", done::get);
    }

    private SplashScreenActivity launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash finishes only after it has the feed, so the feed's settings and device id are
        // saved by then.
        TestSupport.waitFor("the splash to get the feed", splash::isFinishing);
        return splash;
    }

    /** Asks for the feed as the app's refresh does and waits for it. */
    private void refreshFeed() {
        AtomicInteger completed = new AtomicInteger();
        // Feed action plus the bookmark JSON, as the app's refresh sends. The count must reach
        // exactly 1, then drainTasks lets the follow-up resends queued by the answer finish.
        HelperMethods.sendServiceRequest(app, settings, ConstantValues.kFeedAndExtras, "Refresh Feed", new FeedListener() {
            @Override
            public void onRequestCompleted(String action, JSONArray a, JSONArray b, JSONArray c, JSONArray d, JSONObject e, JSONArray f) {
                completed.incrementAndGet();
            }
        }, settings.getBookmarkJSON());
        TestSupport.waitFor("the feed", () -> completed.get() == 1);
        drainTasks();
    }

    @Test
    public void loggedCallsStayPendingUntilTheServiceKnowsTheDeviceThenClear() {
        // Additional details travel unchanged in actiontologadditionaldetails.
        HelperMethods.logAction(app, settings, "Tapped Test Button", "{\"k\":\"v\"}");
        // roundup_1001 is sent and stored as episode 1001, and the position 95500 ms goes out as
        // "95", whole seconds with the remainder dropped.
        HelperMethods.logUpdateBookmarkAction(app, settings, "roundup_1001", "95500", true);
        // sendNow false: stored as pending but not sent yet.
        HelperMethods.logUpdateBookmarkAction(app, settings, "1000", "5000", false);
        HelperMethods.logAddDownloadAction(app, settings, "1002", true);
        HelperMethods.logFlagDownloadDeletedAction(app, settings, "2001", false);
        TestSupport.waitFor("the logged calls", () -> sent("logaction", "actiontolog", "Tapped Test Button") != null
                && sent("updatebookmark", "episodeid", "1001") != null && sent("adddownload", "episodeid", "1002") != null
                && sent("flagdownloaddeleted", "episodeid", "2001") != null);
        drainTasks();

        Map<String, String> log = sent("logaction", "actiontolog", "Tapped Test Button");
        assertEquals("{\"k\":\"v\"}", log.get("actiontologadditionaldetails"));
        assertEquals("Google", log.get("platform"));
        assertNull(log.get("apgdid"));
        Map<String, String> bookmark = sent("updatebookmark", "episodeid", "1001");
        assertEquals("95", bookmark.get("EpisodePosition"));
        assertEquals("Google", bookmark.get("platform"));
        assertNull(bookmark.get("apgdid"));
        assertNull("a call without sendNow only waits", sent("updatebookmark", "episodeid", "1000"));
        // no device id and no account: the service answers none of them, so all stay pending
        assertEquals(5, pending().size());
        assertTrue(pending().containsKey("id" + log.get("actionid")));
        for (String key : new String[] {"ub1001", "ub1000", "adv1002", "fda2001"}) {
            assertTrue(key, pending().containsKey(key));
        }

        // the feed brings a device id; the pending calls are sent again with it and cleared
        launch();
        TestSupport.waitFor("the pending calls to clear", () -> pending().isEmpty());
        String device = sent("updatebookmark", "episodeid", "1000").get("apgdid");
        assertNotNull(device);
        assertEquals(device, app.getSharedPreferences("AccountSettings", 0).getString("apgdid", ""));
        assertEquals("5", sent("updatebookmark", "episodeid", "1000").get("EpisodePosition"));
        assertNotNull(sent("logaction", "actionid", log.get("actionid")).get("apgdid"));
        // the launch itself is logged by HelperMethods.setup
        assertNotNull(sent("logaction", "actiontolog", "Launch"));
    }

    @Test
    public void eachFeedResendsOnlyThePendingDownloadCalls() {
        launch();
        String device = app.getSharedPreferences("AccountSettings", 0).getString("apgdid", "");
        assertTrue(HelperMethods.stringHasValue(device));

        // while the device id is missing the service answers nothing, so both calls stay pending
        HelperMethods.saveAPGDeviceId(app, "");
        HelperMethods.logAddDownloadAction(app, settings, "1001", false);
        HelperMethods.logAction(app, settings, "Unanswered Action");
        TestSupport.waitFor("the calls", () -> sent("adddownload", "episodeid", "1001") != null
                && sent("logaction", "actiontolog", "Unanswered Action") != null);
        drainTasks();
        assertEquals(2, pending().size());
        assertTrue(pending().containsKey("ada1001"));

        // a feed for the known device brings no new id: only the download call is sent again
        HelperMethods.saveAPGDeviceId(app, device);
        // The device id is known again, so the feed carries no new one. Only the pending download
        // call is sent again, and the logaction stays pending, sent just once.
        refreshFeed();
        TestSupport.waitFor("the download call to clear", () -> !pending().containsKey("ada1001"));
        assertEquals(device, sent("adddownload", "episodeid", "1001").get("apgdid"));
        assertEquals(1, pending().size());
        assertTrue(pending().keySet().iterator().next().startsWith("id"));
        assertEquals(1, count("logaction", "actiontolog", "Unanswered Action"));
    }

    @Test
    public void feedAnswersAreSavedAndTakeEffect() throws Exception {
        // Local minimums of 3 and 4 are set first so the launch feed's value of 8 for both shows
        // it overwrote them.
        settings.setMinUID(3);
        settings.setMinPWD(4);
        service.setFlag("downloadenabled", true);
        service.setFlag("showsuboptionsondetails", false);
        service.setFlag("livecontentenabled", false);
        service.setFlag("contentrequiresub", true);
        try {
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            MainActivity main = TestSupport.next(splash, MainActivity.class);

            assertTrue(HelperMethods.getDownloadEnabled());
            assertFalse(HelperMethods.getShowSubOptionsOnDetails());
            assertEquals(8, settings.getMinUID());
            assertEquals(8, settings.getMinPWD());
            // Seven days in seconds (604800).
            assertEquals(7 * 24 * 3600, settings.getUpgradeNotificationFreq());
            assertEquals(service.baseUrl() + "/siwa", HelperMethods.getSIWAURL());
            assertEquals(service.baseUrl() + "/siwg", HelperMethods.getSIWGURL());
            // Stored as a long under interstitialfreq in AccountSettings.
            assertEquals(300000, app.getSharedPreferences("AccountSettings", 0).getLong("interstitialfreq", 0));
            // live content off: the live audio button offers the upgrade instead of playing
            main.findViewById(R.id.fabLiveAudio).performClick();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(main.getString(R.string.subscriptionrequestmessage),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // content requires a subscription: an episode's play button does not play either
            JSONObject episode = MainActivity.mLatest.getJSONObject(0);
            // With contentrequiresub on, the play button starts no activity.
            HelperMethods.handlePlayButtonClick(main, main, episode, "audios", "title", settings, "", null);
            assertNull(shadowOf(main).getNextStartedActivity());

            // a bookmark the service has is applied to the local bookmarks with the next feed
            HelperMethods.logUpdateBookmarkAction(app, settings, "1001", "95000", true);
            TestSupport.waitFor("the bookmark call to clear", () -> !pending().containsKey("ub1001"));
            assertEquals(0, settings.getLastVideoPosition("1001"));
            service.setFlag("downloadenabled", false);
            service.setFlag("showsuboptionsondetails", true);
            service.setFlag("livecontentenabled", true);
            service.setFlag("contentrequiresub", false);
            refreshFeed();

            assertEquals(95000, settings.getLastVideoPosition("1001"));
            assertFalse(HelperMethods.getDownloadEnabled());
            assertTrue(HelperMethods.getShowSubOptionsOnDetails());
            main.findViewById(R.id.fabLiveAudio).performClick();
            assertEquals(ExoVideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            HelperMethods.handlePlayButtonClick(main, main, episode, "audios", "title", settings, "", null);
            assertEquals(ExoVideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Puts the four flags back whether or not the test passed, so later tests start from
            // downloads off, sub options on, live content on and no subscription needed.
            service.setFlag("downloadenabled", false);
            service.setFlag("showsuboptionsondetails", true);
            service.setFlag("livecontentenabled", true);
            service.setFlag("contentrequiresub", false);
        }
    }

    @Test
    public void accountAnswersSaveTheAccountAndAnInvalidTokenClearsIt() throws Exception {
        String email = "logging-" + UUID.randomUUID() + "@example.com";
        AccountListener signUp = new AccountListener();
        HelperMethods.signUpAction(app, settings, "Lee", "Logger", email, email, "password1", "password1", signUp);
        TestSupport.waitFor("sign up", () -> signUp.completed.get() == 1);
        // The email is URL-encoded for the verify query; the page must answer 200 before sign in
        // can work.
        HttpURLConnection verify = (HttpURLConnection) new URL(service.baseUrl() + "/verify?email=" + URLEncoder.encode(email, "UTF-8")).openConnection();
        assertEquals(200, verify.getResponseCode());
        verify.disconnect();

        AccountListener signIn = new AccountListener();
        HelperMethods.signInAction(app, settings, email, "password1", signIn);
        TestSupport.waitFor("sign in", () -> signIn.completed.get() == 1);
        assertTrue(HelperMethods.hasAccessToken());
        assertEquals("Lee Logger", HelperMethods.getAccountName());
        assertEquals(email, HelperMethods.getAccountEmail());
        // The image URL points at the service's avatar, so it comes from the sign-in answer.
        assertEquals(service.baseUrl() + "/media/avatar.png", HelperMethods.getAccountImageUrl());

        // a token without picture, name and email leaves none of the earlier account's values
        AccountListener tokenOnly = new AccountListener();
        // Overriding performPostCall skips the network, so the sign-in answer holding only a token
        // goes straight through the task's parsing and saving.
        APGServiceManagerGetFeedTask task = new APGServiceManagerGetFeedTask(new APGServiceManagerGetFeedTaskParameters(app, settings, ConstantValues.kJSONSignIn)) {
            @Override
            public String performPostCall(HashMap<String, String> postDataParams) {
                return "{\"t\":\"only-a-token\"}\n";
            }
        };
        task.AddSignUpListener(tokenOnly);
        task.execute();
        TestSupport.waitFor("the token-only answer", () -> tokenOnly.completed.get() == 1);
        // The new token is saved, and name, email and image URL fall back to empty strings.
        assertEquals("only-a-token", HelperMethods.getAccessToken());
        assertEquals("", HelperMethods.getAccountName());
        assertEquals("", HelperMethods.getAccountEmail());
        assertEquals("", HelperMethods.getAccountImageUrl());

        // a token the service never issued: the request carries it, the answer clears the account
        HelperMethods.saveAccessToken(app, "made-up-token");
        HelperMethods.saveAccountName(app, "Someone");
        refreshFeed();
        Map<String, String> request = TestSupport.lastRequest(ConstantValues.kFeedAndExtras);
        assertEquals("bearer made-up-token", request.get("Authorization"));
        // The feed request carries the stored token and vat "1"; the service rejects the token and
        // the answer clears both token and name.
        assertEquals("1", request.get("vat"));
        assertFalse(HelperMethods.hasAccessToken());
        assertEquals("", HelperMethods.getAccountName());
    }

    @Test
    public void anEmptyAnswerReachesOnNothingReturned() {
        AtomicInteger nothing = new AtomicInteger();
        AtomicInteger completed = new AtomicInteger();
        APGServiceManagerGetFeedTask task = new APGServiceManagerGetFeedTask(new APGServiceManagerGetFeedTaskParameters(app, settings, ConstantValues.kFeedAndExtras)) {
            @Override
            public String performPostCall(HashMap<String, String> postDataParams) {
                return ""; // what performPostCall returns for a failed call or an empty body
            }
        };
        task.AddListener(new FeedListener() {
            @Override
            public void onRequestCompleted(String action, JSONArray a, JSONArray b, JSONArray c, JSONArray d, JSONObject e, JSONArray f) {
                completed.incrementAndGet();
            }

            @Override
            public void onNothingReturned() {
                nothing.incrementAndGet();
            }
        });
        task.execute();
        TestSupport.waitFor("the empty answer", () -> nothing.get() == 1);
        drainTasks();
        // An empty answer never reaches onRequestCompleted, and no feed.json cache is written.
        assertEquals(0, completed.get());
        assertFalse(app.getFileStreamPath("feed.json").exists());
    }

    @Test
    public void anAnswerThatIsNoFeedReachesOnException() {
        // Both an HTML error page and JSON lacking the feed arrays must end in onException, each
        // counted on its own listener.
        for (final String answer : new String[] {"<html>Bad Gateway</html>\n", "{\"settings\":{}}\n"}) {
            AtomicInteger failed = new AtomicInteger();
            APGServiceManagerGetFeedTask task = new APGServiceManagerGetFeedTask(new APGServiceManagerGetFeedTaskParameters(app, settings, ConstantValues.kFeedAndExtras)) {
                @Override
                public String performPostCall(HashMap<String, String> postDataParams) {
                    return answer;
                }
            };
            task.AddListener(new FeedListener() {
                @Override
                public void onException(Exception e) {
                    failed.incrementAndGet();
                }
            });
            task.execute();
            TestSupport.waitFor(answer, () -> failed.get() == 1);
        }
        // Neither failed answer leaves a feed.json cache behind.
        assertFalse(app.getFileStreamPath("feed.json").exists());
    }

    @Test
    public void anImageThatDoesNotDecodeLeavesNoCacheFile() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // bytes that are no image decode to null, as on a device
        // A video URL saved under a png name does not decode, so its cache file must not exist,
        // while the real image is cached with content.
        HelperMethods.loadImage(app, new ImageView(app), "clip.png", service.baseUrl() + "/media/clip-sd.mp4");
        HelperMethods.loadImage(app, new ImageView(app), "thumb.png", service.baseUrl() + "/media/thumb.png");
        drainTasks();
        assertFalse(app.getFileStreamPath("clip.png").exists());
        assertTrue(app.getFileStreamPath("thumb.png").length() > 0);
    }

    /**
     * Empty listener that tests subclass, overriding only the callback they count.
     */
    private static class FeedListener implements APGServiceManagerAsyncListner {
        @Override
        public void onBeforeRequestStarts() {
        }

        @Override
        public void onRequestCompleted(String action, JSONArray liveVideo, JSONArray liveAudio, JSONArray latest, JSONArray shows, JSONObject settings, JSONArray products) {
        }

        @Override
        public void onNothingReturned() {
        }

        @Override
        public void onException(Exception e) {
        }
    }

    private static class AccountListener implements APGServiceManagerSignUpAsyncListner {
        /**
         * Incremented on each completed answer; tests wait for it to reach 1.
         */
        final AtomicInteger completed = new AtomicInteger();

        @Override
        public void onBeforeRequestStarts() {
        }

        @Override
        public void onRequestCompleted(String message, JSONArray issues, Boolean isError) {
            completed.incrementAndGet();
        }

        @Override
        public void onNothingReturned() {
        }

        @Override
        public void onException(Exception ex) {
        }
    }
}
