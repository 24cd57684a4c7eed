/*
 * Checks phone browsing end to end under Robolectric: launch() goes through the splash to
 * MainActivity, page() selects a tab and waits until the service has that tab's "Accessed ...
 * Page" log, and views, titles and texts walk the view tree to read what a page shows. Requests
 * the service records are counted with sent(), so refresh rules are checked by comparing
 * FeedAndExtras counts around a tab switch, while passTime() pushes the private mLastRefresh back
 * to stand for elapsed time. Settings are written with TALBETOAppSettings before the activities
 * read them, and tearDown clears the download flag after every test.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.talbeto.twit.standin.TwitServiceStandIn;
import com.talbeto.twit.ui.main.AboutFragment;
import com.talbeto.twit.ui.main.DownloadsFragment;
import com.talbeto.twit.ui.main.RecentFragment;
import com.talbeto.twit.ui.main.ShowFragment;
import com.talbeto.twit.ui.main.TheLatestFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing on the phone (tabs, The Latest, Shows, an episode, History, Downloads) and the
 * settings that change it, against the stand-in service's sample feed.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBrowsingTest {

    /**
     * Sample episode titles reused by several assertions; rows prefix them with "Episode: n | ",
     * "n | " or nothing, depending on the episode title setting.
     */
    private static final String BATTERY = "Roundup 1002: The Battery Question";
    private static final String SPEAKERS = "Gadget Garage 31: Tiny Speakers";
    private static final String CHIPS = "Roundup 1001: Chips and Clouds";

    private TwitServiceStandIn service;
    private Context context;

    @Before
    public void setUp() {
        service = TestSupport.service();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The downloads test turns this flag on; clearing it after every test means no later test
        // starts with downloads enabled, whatever order the tests run in.
        service.setFlag("downloadenabled", false);
    }

    @Test
    public void tabsHaveIconsAndASwitchLogsThePageAndRefreshesOnceTheIntervalHasPassed() throws Exception {
        MainActivity main = launch().get();
        TabLayout tabs = MainActivity.tabs;
        List<String> names = asList("The Latest", "Shows", "History", "Downloads", "About");
        assertEquals(5, tabs.getTabCount());
        // Labels and icons are checked in tab order, which is also the position order page() uses.
        for (int i = 0; i < 5; i++) {
            assertEquals(names.get(i), tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // the sample feed has a live audio and two live video streams
        assertEquals(View.VISIBLE, main.findViewById(R.id.fabLiveAudio).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fabLiveVideo).getVisibility());

        // page() waits for "Accessed <tab> Page" to reach the service
        long feeds = sent("FeedAndExtras", null);
        // The first switch sends one feed request and the next, still within the hour, sends none;
        // after passTime moves the last refresh back 61 minutes the switch to Downloads sends
        // another.
        page(1, ShowFragment.class);
        assertEquals(feeds + 1, sent("FeedAndExtras", null));

        page(2, RecentFragment.class);
        assertEquals("within the hour", feeds + 1, sent("FeedAndExtras", null));

        passTime(main, Duration.ofMinutes(61));
        page(3, DownloadsFragment.class);
        assertEquals(feeds + 2, sent("FeedAndExtras", null));
    }

    @Test
    public void withoutStreamsTheLiveButtonsHideAndAnErrorExtraShowsOnce() {
        // Setting the static stream arrays before the activity is built checks both forms of no
        // streams: an empty audio array and a null video array.
        MainActivity.mLiveAudio = new JSONArray();
        MainActivity.mLiveVideo = null;
        Intent intent = new Intent(context, MainActivity.class).putExtra("errormessage", "Service unreachable");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Pausing and resuming runs onResume a second time, so a toast count of one shows the
        // error extra is not shown again on resume.
        controller.pause().resume();

        assertEquals(View.GONE, controller.get().findViewById(R.id.fabLiveAudio).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.fabLiveVideo).getVisibility());
        assertEquals("Service unreachable", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void theLatestTitlesRowsBySettingAndSearchNarrowsThem() {
        // The "episode" setting gives rows the "Episode: n | title" form asserted next.
        new TALBETOAppSettings(context).setEpisodeTitle("episode");
        launch();
        View latest = page(0, TheLatestFragment.class);
        assertEquals(asList("Episode: 1002 | " + BATTERY, "Episode: 31 | " + SPEAKERS,
                "Episode: 201 | Security Hour 201: Password Managers", "Episode: 1001 | " + CHIPS), titles(latest));

        SearchView search = latest.findViewById(R.id.simpleSearchView);
        // "ROUNDUP" matches two titles in lower and mixed case, so the filter ignores case;
        // "podcast" matches none; clearing the query without submitting brings all four rows back.
        search.setQuery("ROUNDUP", true);
        assertEquals(asList("Episode: 1002 | " + BATTERY, "Episode: 1001 | " + CHIPS), titles(latest));
        search.setQuery("podcast", true);
        assertEquals(0, titles(latest).size());
        search.setQuery("", false);
        assertEquals(4, titles(latest).size());
    }

    @Test
    public void aShowTileOpensItsEpisodesWhoseRowsOpenTheEpisodeUnderTheShowTitle() {
        MainActivity main = launch().get();
        // Each show tile is a LinearLayoutItem; the sample feed has three.
        List<View> tiles = views(page(1, ShowFragment.class), R.id.LinearLayoutItem);
        assertEquals(3, tiles.size());

        // The second tile is Security Hour, whose two episodes are listed next.
        tiles.get(1).performClick();
        EpisodesActivity episodes = opened(main, EpisodesActivity.class).get();
        assertEquals("Security Hour", text(episodes, R.id.pagetitle));
        View list = episodes.findViewById(R.id.FlexboxLayout_Items);
        assertEquals(2, views(list, R.id.LinearLayoutItem).size());
        ((SearchView) episodes.findViewById(R.id.simpleSearchView)).setQuery("patch", true);
        List<View> rows = views(list, R.id.LinearLayoutItem);
        assertEquals(1, rows.size());

        // Reached from a show's list, the episode's page title starts with the show name, unlike
        // when opened from The Latest.
        rows.get(0).performClick();
        EpisodeActivity episode = opened(episodes, EpisodeActivity.class).get();
        assertEquals("Security Hour | Episode: 200 | Security Hour 200: Patch Tuesday Tales", text(episode, R.id.pagetitle));
        // On an episode screen these buttons play the episode's own audio and video, so both show
        // when the episode has both.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.fabLiveAudio).getVisibility());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.fabLiveVideo).getVisibility());
    }

    @Test
    public void anEpisodeShowsItsDurationThenTheSavedPositionAndOnlyTheMediaItHas() {
        MainActivity main = launch().get();
        // Row 1 of The Latest is Gadget Garage 31, following the feed order asserted in the title
        // test.
        views(page(0, TheLatestFragment.class), R.id.LinearLayoutItem).get(1).performClick();
        ActivityController<EpisodeActivity> controller = opened(main, EpisodeActivity.class);
        EpisodeActivity episode = controller.get();

        assertEquals("Episode: 31 | " + SPEAKERS, text(episode, R.id.pagetitle));
        assertEquals("30:00", text(episode, R.id.itemttitle));
        assertEquals("Audio-only: small speakers that sound bigger than they look.", text(episode, R.id.itemdescription));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.fabLiveAudio).getVisibility());
        // The video button is hidden because this episode is audio-only.
        assertEquals(View.GONE, episode.findViewById(R.id.fabLiveVideo).getVisibility());

        // 754000 ms is 754 s, i.e. 12 min 34 s, which the next resume shows as "12:34 / 30:00"
        // against the 30-minute duration.
        new TALBETOAppSettings(context).setLastVideoPosition(754000, "3001");
        controller.pause().resume();
        assertEquals("12:34 / 30:00", text(episode, R.id.itemttitle));
    }

    @Test
    public void historyListsPlayedEpisodesNewestFirstOrSaysThereIsNone() {
        ActivityController<MainActivity> controller = launch();
        View history = page(2, RecentFragment.class);
        // With nothing played, the list part holds only the no-history message.
        assertEquals(asList(context.getString(R.string.nohistorymessage)), texts(history));

        TALBETOAppSettings settings = new TALBETOAppSettings(context);
        settings.setEpisodeTitle("none");
        // The third argument orders the history: 3000 is later than 1000, so Keyboard Clinic lists
        // before Chips and Clouds; 1002, saved at position 0, is left out, and the "none" setting
        // gives bare titles.
        settings.setLastVideoPosition(60000, "1001", 1000);
        settings.setLastVideoPosition(60000, "3000", 3000); // only in its show's episodes
        settings.setLastVideoPosition(0, "1002", 5000);     // opened but not played
        // The list is read after a pause and resume, which is when the page picks up the new
        // positions.
        controller.pause().resume();
        assertEquals(asList("Gadget Garage 30: Keyboard Clinic", CHIPS), titles(history));
    }

    @Test
    public void downloadsListNewestFirstAndOpenOnlyWithASubscriptionOrTheDownloadFlag() throws Exception {
        new TALBETOAppSettings(context).setEpisodeTitle("none");
        launch();
        MainActivity main = launch().get(); // a start with a cached feed also reads the downloads file
        // Empty downloads show only the no-downloads message in the list part.
        assertEquals(asList(context.getString(R.string.nodownloadsmessage)), texts(page(3, DownloadsFragment.class)));

        JSONArray downloads = new JSONArray()
                .put(new JSONObject(MainActivity.mLatest.getJSONObject(3).toString()).put("downloaded", "1718000000").put("downloadedaudio", "a.mp3"))
                .put(new JSONObject(MainActivity.mLatest.getJSONObject(1).toString()).put("downloaded", "1718500000").put("downloadedaudio", "b.mp3"));
        // Mode 0 is MODE_PRIVATE and replaces any earlier file; the "downloaded" values are epoch
        // seconds, and 1718500000 is later than 1718000000, so Tiny Speakers lists before Chips
        // and Clouds.
        try (FileOutputStream out = context.openFileOutput("podcasts.json", 0)) {
            out.write(new JSONObject().put("downloads", downloads).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Launching again makes the app read the downloads file just written.
        main = launch().get();
        View page = page(3, DownloadsFragment.class);
        assertEquals(asList(SPEAKERS, CHIPS), titles(page));

        // With the flag off and no subscription, tapping a download only asks to subscribe and
        // starts nothing.
        views(page, R.id.LinearLayoutItem).get(0).performClick();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.subscriptionrequestmessage), shadowOf(upgrade).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        service.setFlag("downloadenabled", true);
        // 61 minutes puts the next tab switch past the refresh interval.
        passTime(main, Duration.ofMinutes(61));
        page(0, TheLatestFragment.class); // the switch refreshes the feed, which brings the flag
        // The flag is polled because the refreshed feed is applied in the background.
        TestSupport.waitFor("the download flag", HelperMethods::getDownloadEnabled);
        views(page(3, DownloadsFragment.class), R.id.LinearLayoutItem).get(0).performClick();
        // The opened episode gets the row's JSON in ITEM_EXTRA, so its title identifies which row
        // was tapped.
        assertEquals(SPEAKERS, new JSONObject(opened(main, EpisodeActivity.class).getIntent().getStringExtra("ITEM_EXTRA")).getString("title"));
    }

    @Test
    public void aLongPressedDownloadIsRemovedOnConfirmAndKeptOnCancel() throws Exception {
        new TALBETOAppSettings(context).setEpisodeTitle("none");
        launch();
        JSONArray downloads = new JSONArray()
                .put(new JSONObject(MainActivity.mLatest.getJSONObject(3).toString()).put("downloaded", "1718000000").put("downloadedaudio", "a.mp3"))
                .put(new JSONObject(MainActivity.mLatest.getJSONObject(1).toString()).put("downloaded", "1718500000").put("downloadedvideo", "b.mp4"));
        // Sixteen-byte media files are written so removal can be seen through exists().
        for (String name : asList("podcasts.json", "a.mp3", "b.mp4")) {
            try (FileOutputStream out = context.openFileOutput(name, 0)) {
                out.write(name.equals("podcasts.json") ? new JSONObject().put("downloads", downloads).toString().getBytes(StandardCharsets.UTF_8) : new byte[16]);
            }
        }
        launch();
        View page = page(3, DownloadsFragment.class);

        // Row 0 is Tiny Speakers, the newer download, whose name titles the confirm dialog.
        views(page, R.id.LinearLayoutItem).get(0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(SPEAKERS, shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work the button posted before the files and rows are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getFileStreamPath("b.mp4").exists());
        assertEquals(asList(SPEAKERS, CHIPS), titles(page));

        // The id of Tiny Speakers is taken before removal so the deleted-download request can be
        // matched to it.
        String id = MainActivity.mLatest.getJSONObject(1).getString("id");
        views(page, R.id.LinearLayoutItem).get(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(context.getFileStreamPath("b.mp4").exists());
        // Only the confirmed episode's file is deleted; a.mp3 belongs to Chips and Clouds.
        assertTrue(context.getFileStreamPath("a.mp3").exists());
        assertEquals(asList(CHIPS), titles(page));
        // The request is polled for because it reaches the service after the removal.
        TestSupport.waitFor("flagdownloaddeleted", () -> TestSupport.lastRequest("flagdownloaddeleted") != null
                && id.equals(TestSupport.lastRequest("flagdownloaddeleted").get("episodeid")));

        // Removing the last download brings the no-downloads message back.
        views(page, R.id.LinearLayoutItem).get(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(context.getString(R.string.nodownloadsmessage)), texts(page));
    }

    @Test
    public void settingsShowTheSavedChoicesAndAPickChangesRowTitlesAndRefreshTiming() throws Exception {
        TALBETOAppSettings settings = new TALBETOAppSettings(context);
        settings.setEpisodeTitle("episode");
        // Saved before launch so the settings screen opens with "2" selected.
        settings.setFeedRefresh(2);
        ActivityController<MainActivity> controller = launch();
        page(4, AboutFragment.class).findViewById(R.id.Button_Settings).performClick();
        SettingsActivity screen = opened(controller.get(), SettingsActivity.class).get();
        Spinner refresh = screen.findViewById(R.id.Spinner_RefreshFeed);
        Spinner title = screen.findViewById(R.id.Spinner_EpisodeTitle);
        assertEquals("2", ((APGNameValuePair) refresh.getSelectedItem()).getValue());
        assertEquals("episode", ((APGNameValuePair) title.getSelectedItem()).getValue());

        refresh.setSelection(3); // every 6 hours
        title.setSelection(2);   // episode number
        // Spinner selection callbacks are posted to the main looper; idling runs them so the
        // choices are saved before the main screen resumes.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();

        long feeds = sent("FeedAndExtras", null);
        // Three hours is below the six-hour setting, so the next switch sends no feed request;
        // another three make six and the switch to Shows sends one.
        passTime(controller.get(), Duration.ofHours(3));
        View latest = page(0, TheLatestFragment.class);
        // The "episode number" choice gives rows the "n | title" form.
        assertEquals("1002 | " + BATTERY, titles(latest).get(0));
        assertEquals("not within 6 hours", feeds, sent("FeedAndExtras", null));
        passTime(controller.get(), Duration.ofHours(3));
        page(1, ShowFragment.class);
        assertEquals(feeds + 1, sent("FeedAndExtras", null));
    }

    /**
     * Starts the app as the launcher does: the splash loads the feed and opens the main screen.
     */
    private static ActivityController<MainActivity> launch() {
        // The splash is built with setup() and the main screen is built from the intent it starts.
        return opened(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), MainActivity.class);
    }

    private static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        // A one-element array lets the lambda store the intent it finds, because locals used in
        // lambdas must be effectively final.
        Intent[] started = new Intent[1];
        // Polled because the activity may start the next one only after background work ends.
        TestSupport.waitFor(type.getSimpleName() + " to start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /**
     * Selects a tab as a tap would, waits until the service has the page's log (sent after any feed
     * refresh the switch starts) and returns the page's view.
     */
    private View page(int position, Class<? extends Fragment> type) {
        TabLayout.Tab tab = MainActivity.tabs.getTabAt(position);
        // If the tab is already selected, -1 lets the wait pass at once, since selecting it again
        // is not counted on to send a new log.
        long logged = tab.isSelected() ? -1 : sent("logaction", "Accessed " + tab.getText() + " Page");
        tab.select();
        TestSupport.waitFor(tab.getText() + " page log", () -> sent("logaction", "Accessed " + tab.getText() + " Page") > logged);
        // The first fragment of the wanted class in MainActivity.fm supplies the returned view.
        for (Fragment fragment : MainActivity.fm.getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Moves the main screen's last feed refresh back, as if that much time had passed since.
     */
    private static void passTime(MainActivity main, Duration time) throws Exception {
        Field lastRefresh = MainActivity.class.getDeclaredField("mLastRefresh");
        lastRefresh.setAccessible(true);
        // The stored time is lowered by the duration, e.g. 61 minutes takes off 3660000 ms, so the
        // next check sees that much more time since the refresh.
        lastRefresh.setLong(main, lastRefresh.getLong(main) - time.toMillis());
    }

    /**
     * Counts every recorded request with this action; a null actionToLog matches any actiontolog
     * value.
     */
    private long sent(String action, String actionToLog) {
        return service.requests().stream()
                .filter(r -> action.equals(r.get("action")) && (actionToLog == null || actionToLog.equals(r.get("actiontolog"))))
                .count();
    }

    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // An id of 0 makes this collect every TextView instead of matching an id; texts() uses
        // this.
        if (id == 0 ? view instanceof TextView : view.getId() == id) {
            found.add(view);
        }
        // Depth first, parent before children, so views come back in layout order, which keeps
        // titles() in row order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The episode rows' titles, in order. */
    private static List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        for (View row : views(root, R.id.itemttitle)) {
            titles.add(((TextView) row).getText().toString());
        }
        return titles;
    }

    /** Every non-empty text in the list part of a page. */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Only the list part is searched, so headers and the search box are left out, and empty
        // texts are skipped.
        for (View view : views(root.findViewById(R.id.FlexboxLayout_Items), 0)) {
            if (((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
