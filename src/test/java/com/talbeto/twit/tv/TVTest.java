/*
 * Drives the TV screens end to end against the service. openBrowse goes from the splash screen
 * into MainActivityTV and keeps its MainFragment. Helpers then read rows and cards from the
 * fragment's adapters and fire clicks through its item listener, using view holders made by the
 * rows' own presenters. Details, dialog and playback screens are built from the intents each step
 * starts, so a test follows the same chain of intents the app does. Weak references and garbage
 * collection show that closed screens are released, and recreatedAfterProcessDeath clears an
 * activity's statics to mimic a fresh process.
 */
package com.talbeto.twit.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.app.ErrorFragment;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.ConstantValues;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.TestSupport;
import com.talbeto.twit.standin.TwitServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV face: browsing rows, details, dialogs, playback, settings and the error screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TVTest {

    private TwitServiceStandIn service;
    /**
     * Set by openBrowse; in tests that never call it, these stay null.
     */
    private ActivityController<MainActivityTV> mainController;
    private MainActivityTV main;
    private MainFragment browse;

    @Before
    public void setUp() {
        service = TestSupport.service();
    }

    @Test
    public void browseShowsRowsAndHistoryOnceSomethingWasPlayed() throws Exception {
        openBrowse();
        // Header order before anything has been played, so there is no History row yet.
        assertEquals(Arrays.asList("Live", "The Latest", "Subscribe", "About", "Weekly Roundup", "Security Hour", "Gadget Garage"), headers());
        assertEquals(Arrays.asList("live_video_1", "live_video_2"), values(row("Live"), "id"));
        // Order of the latest episodes as the service's feed gives them and the row keeps them.
        assertEquals(Arrays.asList("1002", "3001", "2001", "1001"), values(row("The Latest"), "id"));
        assertEquals(Arrays.asList("Account", "Monthly ", "Yearly ", "Restore Purchases", "Terms of Service", "Privacy Policy"), values(row("Subscribe"), "title"));
        assertEquals(Arrays.asList("Settings", "About This App"), values(row("About"), "title"));

        // A saved position of 65000 for episode 2001 counts as having played it, so reloading the
        // rows adds History at the top.
        new TALBETOAppSettings(main).setLastVideoPosition(65000, "2001");
        browse.loadRows();

        assertEquals("History", headers().get(0));
        assertEquals(Arrays.asList("2001"), values(row("History"), "id"));

        // rebuilt (as on rotation), the screen leaves its old browse fragment to be freed
        WeakReference<MainFragment> old = new WeakReference<>(browse);
        // recreate destroys the activity and builds a new one; the static myMainFragment then
        // points at the new fragment.
        main = mainController.recreate().get();
        browse = (MainFragment) MainActivityTV.myMainFragment;
        assertReleased(old);
    }

    @Test
    public void rowButtonsDoTheirJobs() throws Exception {
        openBrowse();
        ListRow sub = row("Subscribe");

        // Settings and Account start activities, while the three info buttons below open alert
        // dialogs instead.
        click(row("About"), "Settings");
        assertEquals(SettingsActivityTV.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(sub, "Account");
        assertEquals(AccountSignInActvityTV.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        for (String button : new String[]{"About This App", "Terms of Service", "Privacy Policy"}) {
            click(button.startsWith("About") ? row("About") : sub, button);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(button, alert.isShowing());
            // The About alert is titled with the app name and build details; the other two use the
            // button text.
            assertEquals(button.startsWith("About") ? HelperMethods.appNameAndBuildDetails(main) : button, shadowOf(alert).getTitle().toString());
            alert.dismiss();
        }

        // Requests are searched only from this count on, skipping earlier tests.
        int since = service.requests().size();
        click(sub, "Restore Purchases");
        TestSupport.waitFor("the owned SKUs request", () -> request(since, "action", "ownedskus") != null);
        click(sub, "Monthly ");
        click(sub, "Yearly ");
        // Waits for the Yearly log, then checks that the Monthly one arrived too.
        TestSupport.waitFor("the subscribe logs", () -> request(since, "actiontolog", "Tapped Subscribe Button: Yearly [price]") != null);
        assertNotNull(request(since, "actiontolog", "Tapped Subscribe Button: Monthly [price]"));
        assertFalse(APGInAppPurchaseManager.hasActiveSubscription());
        // The subscribe buttons start no activity and grant no subscription in this run.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void episodeClickOpensDetailsAndSelectionComesBackAfterRebuild() throws Exception {
        openBrowse();
        browse.startHeadersTransition(false); // the user moves from the headers into the rows
        shadowOf(Looper.getMainLooper()).idle();
        // 2000 is matched against each item's id or title.
        click(row("Security Hour"), "2000");

        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("2000", new JSONObject(details.getStringExtra("episode")).getString("id"));

        // back from the details screen: onResume rebuilds the rows
        mainController.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt rows must bring the selection back to the same header.
        int position = headers().indexOf("Security Hour");
        assertEquals(position, browse.getSelectedPosition());
        // Item 2000 is at index 1 in the Security Hour row, and the rebuilt row selects it again.
        assertEquals(1, ((ListRowPresenter.ViewHolder) browse.getRowsFragment().getRowViewHolder(position)).getSelectedPosition());

        // focus on the live row while it has audio streams but no video cards
        JSONArray liveVideo = MainFragment.mLiveVideo;
        // An empty array leaves the Live row with no video cards. The finally block restores the
        // original array, because it is a static that later tests read.
        MainFragment.mLiveVideo = new JSONArray();
        try {
            browse.loadRows();
            browse.mSelectedItemID = "";
            browse.setSelectedPosition(headers().indexOf("Live"), false);
            shadowOf(Looper.getMainLooper()).idle();
            browse.loadRows();
        } finally {
            MainFragment.mLiveVideo = liveVideo;
        }
        // The remembered section stays Live after the reload.
        assertEquals("Live", browse.mSelectedSectionTitle);
    }

    @Test
    public void cardsShowTitleBySettingElapsedTimeAndTheLiveImage() throws Exception {
        openBrowse();
        TALBETOAppSettings settings = new TALBETOAppSettings(main);
        // Item 0 of The Latest, which is episode 1002 by the order checked in the browse test.
        JSONObject episode = (JSONObject) row("The Latest").getAdapter().get(0);

        settings.setEpisodeTitle("none");
        assertEquals("Roundup 1002: The Battery Question", bindCard(row("The Latest"), episode).getTitleText());
        // No position is saved for 1002 yet, so the card has no elapsed-time text.
        assertEquals("", bindCard(row("The Latest"), episode).getContentText().toString());
        settings.setEpisodeTitle("episodenumber");
        settings.setLastVideoPosition(65000, "1002");
        ImageCardView card = bindCard(row("The Latest"), episode);
        assertEquals("1002 | Roundup 1002: The Battery Question", card.getTitleText());
        // 65000 ms shows as 1:05, set against the episode's running time of 1:25:00.
        assertEquals("1:05 / 1:25:00", card.getContentText());
        // the same card, recycled for an episode with no saved position
        Presenter presenter = row("The Latest").getAdapter().getPresenter(episode);
        // Wrapping the existing card view in a new holder reuses the same ImageCardView, the way a
        // recycled view would be.
        Presenter.ViewHolder recycled = new Presenter.ViewHolder(card);
        presenter.onUnbindViewHolder(recycled);
        presenter.onBindViewHolder(recycled, row("The Latest").getAdapter().get(1));
        // Rebinding to item 1, which has no saved position, must clear the old elapsed time.
        assertEquals("", card.getContentText().toString());

        ImageCardView live = bindCard(row("Live"), (JSONObject) row("Live").getAdapter().get(0));
        // Live cards show the bundled twitlive2 drawable.
        assertEquals(R.drawable.twitlive2, shadowOf(live.getMainImageView().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void detailsShowEpisodePlayActionsAndSubscribeOffers() throws Exception {
        openBrowse();
        VideoDetailsFragment details = openDetails("The Latest", "1002");
        TextView title = details.getView().findViewById(R.id.lb_details_description_title);
        TextView body = details.getView().findViewById(R.id.lb_details_description_body);
        assertEquals("Episode: 1002 | 1:25:00 | Roundup 1002: The Battery Question", title.getText().toString());
        assertEquals("Why phones still struggle to last two days, and what might change that.", body.getText().toString());
        // Actions 10 and 20 lead to playback, as the play tests show; 500 to 502 are the subscribe
        // offers that the next test turns off.
        assertEquals(Arrays.asList(10L, 20L, 500L, 501L, 502L), actionIds(details));
        assertEquals("Monthly ", action(details, 500).getLabel2().toString());
        // the overview card's image is loaded at the card's size
        TestSupport.waitFor("the card image", () -> overview(details).getImageDrawable() instanceof GlideDrawable);
        // The loaded drawable has a width of 274, matching the card's size.
        assertEquals(274, overview(details).getImageDrawable().getIntrinsicWidth());

        // Episode 3001 gets no action 10, only action 20 and the offers.
        assertEquals(Arrays.asList(20L, 500L, 501L, 502L), actionIds(openDetails("Gadget Garage", "3001")));

        // closed, the page is left to be freed
        click(row("Gadget Garage"), "3001");
        // Built through a controller so the page can be driven to destroy.
        ActivityController<DetailsActivity> page = Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        WeakReference<Object> closed = new WeakReference<>(page.get().getFragmentManager().findFragmentById(R.id.details_fragment));
        page.pause().stop().destroy();
        // Dropping the controller leaves only the weak reference, so the fragment can be
        // collected.
        page = null;
        assertReleased(closed);

        // started without an episode, the page opens the browse screen
        DetailsActivity bare = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        assertEquals(MainActivityTV.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailsLeaveOutSubscribeOffersWhenTheServiceSaysSo() throws Exception {
        // Changes the reply of the shared service; the finally block turns the flag back on so
        // other tests still see the offers.
        service.setFlag("showsuboptionsondetails", false);
        try {
            openBrowse();
            assertEquals(Arrays.asList(10L, 20L), actionIds(openDetails("The Latest", "1002")));
        } finally {
            service.setFlag("showsuboptionsondetails", true);
        }
    }

    @Test
    public void playStartsPlaybackOrAsksToResumeAndPlaysAsChosen() throws Exception {
        openBrowse();
        VideoDetailsFragment details = openDetails("The Latest", "2001");
        // With no saved position, action 10 starts playback at once, with no resume extra.
        clickAction(details, 10);
        Intent play = shadowOf(details.getActivity()).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra(PlaybackVideoFragment.ARG_URL).endsWith("/media/clip-hd.mp4"));
        assertEquals("2001", play.getStringExtra(PlaybackVideoFragment.ARG_ID));
        assertEquals("Episode: 201 | Security Hour 201: Password Managers", play.getStringExtra(PlaybackVideoFragment.ARG_TITLE));
        assertTrue(play.getBooleanExtra(PlaybackVideoFragment.ARG_ISVIDEO, false));
        assertFalse(play.hasExtra(PlaybackVideoFragment.ARG_RESUME));

        // With 65000 ms saved, action 20 asks through TVDialogActivity instead of playing, and
        // labels the resume button 1:05.
        new TALBETOAppSettings(main).setLastVideoPosition(65000, "2001");
        clickAction(details, 20);
        Intent ask = shadowOf(details.getActivity()).getNextStartedActivity();
        assertEquals(TVDialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(ConstantValues.RESUMEVIDEO_ACTION_ID, ask.getIntExtra(TVDialogActivity.ARG_ALERT_ID_RES, 0));
        assertEquals(Arrays.asList("Resume from 1:05", "Start Over"), ask.getStringArrayListExtra(TVDialogActivity.ARG_BUTTONS_RES));

        // Each choose builds a fresh dialog from the same intent, so both buttons can be tried;
        // only button 0 adds the resume extra.
        Intent resumed = choose(ask, 0);
        assertTrue(resumed.getStringExtra(PlaybackVideoFragment.ARG_URL).endsWith("/media/tone.wav"));
        assertFalse(resumed.getBooleanExtra(PlaybackVideoFragment.ARG_ISVIDEO, true));
        assertTrue(resumed.hasExtra(PlaybackVideoFragment.ARG_RESUME));
        assertFalse(choose(ask, 1).hasExtra(PlaybackVideoFragment.ARG_RESUME));
    }

    @Test
    public void liveVideoWithTwoStreamsAsksWhichOneToPlay() throws Exception {
        openBrowse();
        VideoDetailsFragment details = openDetails("Live", "live_video_1");
        clickAction(details, 10);

        Intent ask = shadowOf(details.getActivity()).getNextStartedActivity();
        assertEquals(ConstantValues.CHOOSESTREAM_ACTION_ID, ask.getIntExtra(TVDialogActivity.ARG_ALERT_ID_RES, 0));
        assertEquals(Arrays.asList("Live Video (standard)", "Live Video (high definition)"), ask.getStringArrayListExtra(TVDialogActivity.ARG_BUTTONS_RES));

        // Button 1, the high-definition stream, plays the second live item.
        Intent play = choose(ask, 1);
        assertEquals("live_video_2", play.getStringExtra(PlaybackVideoFragment.ARG_ID));
        assertTrue(play.getStringExtra(PlaybackVideoFragment.ARG_URL).endsWith("/media/clip-hd.mp4"));
    }

    @Test
    public void playbackResumesOnlyWhenAskedAndSavesThePositionOnPause() {
        // Uses the application context, because no browse screen is opened in this test.
        TALBETOAppSettings settings = new TALBETOAppSettings(RuntimeEnvironment.getApplication());
        settings.setLastVideoPosition(65000, "1001");
        settings.setLastVideoPosition(65000, "1000");

        // The bookmark reports seconds. Episode 1001 resumes from the saved 65000 ms, sends 65 and
        // keeps 65000. Episode 1000 starts from 0 without the resume extra, so its pause sends 0
        // and saves 0.
        assertEquals("65", playAndPause("1001", true));
        assertEquals(65000, settings.getLastVideoPosition("1001"));
        assertEquals("0", playAndPause("1000", false));
        assertEquals(0, settings.getLastVideoPosition("1000"));
    }

    @Test
    public void settingsShowSavedValuesAndSaveAPick() throws Exception {
        TALBETOAppSettings settings = new TALBETOAppSettings(RuntimeEnvironment.getApplication());
        // Saved before the screen is built, so the screen must show this value and check its
        // option.
        settings.setFeedRefresh(6);
        SettingsActivityTV screen = Robolectric.buildActivity(SettingsActivityTV.class).setup().get();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(screen.getFragmentManager());
        // Actions are read by index: 1 is the feed refresh and 2 is the episode titles.
        GuidedAction refresh = step.getActions().get(1);
        GuidedAction titles = step.getActions().get(2);
        assertEquals("Every 6 hours", refresh.getDescription().toString());
        assertEquals(Arrays.asList("Every 6 hours"), checked(refresh));
        assertEquals("None", titles.getDescription().toString());
        assertEquals(Arrays.asList("None"), checked(titles));

        // A pick is saved at once and closes the screen.
        step.onSubGuidedActionClicked(sub(titles, "Episode Number"));
        assertEquals("episodenumber", settings.getEpisodeTitle());
        assertTrue(screen.isFinishing());

        // A new screen is built because the previous one is finishing.
        screen = Robolectric.buildActivity(SettingsActivityTV.class).setup().get();
        step = GuidedStepFragment.getCurrentGuidedStepFragment(screen.getFragmentManager());
        step.onSubGuidedActionClicked(sub(step.getActions().get(1), "Every 12 hours"));
        assertEquals(12, settings.getFeedRefresh());
        assertTrue(screen.isFinishing());

        // brought back after the process was killed in the background
        screen = recreatedAfterProcessDeath(SettingsActivityTV.class);
        step = GuidedStepFragment.getCurrentGuidedStepFragment(screen.getFragmentManager());
        assertEquals("Every 12 hours", step.getActions().get(1).getDescription().toString());
    }

    @Test
    public void errorItemOpensTheErrorScreenWhoseButtonClosesIt() {
        openBrowse();
        // A plain string item only shows a toast and starts nothing.
        browse.getOnItemViewClickedListener().onItemClicked(null, "Note", null, null);
        assertEquals("Note", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The error_fragment text with a suffix added opens BrowseErrorActivity.
        browse.getOnItemViewClickedListener().onItemClicked(null, main.getString(R.string.error_fragment) + " (timeout)", null, null);
        BrowseErrorActivity error = TestSupport.next(main, BrowseErrorActivity.class);
        ErrorFragment fragment = (ErrorFragment) error.getFragmentManager().findFragmentById(android.R.id.content);
        // The error screen shows the base text only, without the suffix.
        assertEquals(error.getString(R.string.error_fragment), fragment.getMessage().toString());
        fragment.getView().findViewById(R.id.button).performClick();
        assertTrue(error.isFinishing());
    }

    // ---- helpers ----

    /** Fails unless the object can be freed once the main looper has run for a while. */
    private static void assertReleased(WeakReference<?> ref) {
        // Up to ten rounds, each of one simulated looper second plus a GC request; System.gc is
        // only a hint, so several rounds are tried.
        for (int i = 0; i < 10 && ref.get() != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.gc();
        }
        assertNull(ref.get());
    }

    /**
     * Builds the screen, saves its state and brings it back from that state as Android does after
     * killing the process in the background, when the screen's statics are empty again.
     */
    static <T extends Activity> T recreatedAfterProcessDeath(Class<T> type) throws IllegalAccessException {
        Bundle state = new Bundle();
        // A separate instance is built only to fill the bundle.
        Robolectric.buildActivity(type).setup().saveInstanceState(state);
        for (Field field : type.getDeclaredFields()) {
            // Resets to null only the static, non-final, reference-typed fields declared on this
            // class. Primitives, constants and superclass statics keep their values.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // setup(state) hands the bundle to the new instance's creation and restore steps.
        return Robolectric.buildActivity(type).setup(state).get();
    }

    private void openBrowse() {
        SplashScreenActivityTV splash = Robolectric.buildActivity(SplashScreenActivityTV.class).setup().get();
        Intent[] started = new Intent[1];
        // The splash screen moves on in the background, so its next started activity is polled.
        TestSupport.waitFor("the browse screen", () -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        mainController = Robolectric.buildActivity(MainActivityTV.class, started[0]).setup();
        main = mainController.get();
        // Read from a static on MainActivityTV, so it refers to the fragment of the most recently
        // created instance.
        browse = (MainFragment) MainActivityTV.myMainFragment;
    }

    private List<String> headers() {
        return items(browse.getAdapter()).stream().map(r -> ((ListRow) r).getHeaderItem().getName()).collect(Collectors.toList());
    }

    private ListRow row(String header) {
        // An unknown header gives index -1, and get then fails.
        return (ListRow) browse.getAdapter().get(headers().indexOf(header));
    }

    private static List<String> values(ListRow row, String key) {
        // optString gives an empty string for an item without the key.
        return items(row.getAdapter()).stream().map(item -> ((JSONObject) item).optString(key)).collect(Collectors.toList());
    }

    private static List<Object> items(ObjectAdapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) {
            items.add(adapter.get(i));
        }
        return items;
    }

    /** Clicks the item with this id or title, with view holders made by the row's own presenters. */
    private void click(ListRow row, String idOrTitle) {
        // Takes the first item whose id or title equals the text. get() throws
        // NoSuchElementException when none matches, and every item must be a JSONObject.
        Object item = items(row.getAdapter()).stream().filter(i -> idOrTitle.equals(((JSONObject) i).optString("id"))
                || idOrTitle.equals(((JSONObject) i).optString("title"))).findFirst().get();
        // A detached parent is enough for the presenters to inflate their views.
        FrameLayout parent = new FrameLayout(main);
        ListRowPresenter rows = new ListRowPresenter();
        Presenter.ViewHolder rowHolder = rows.onCreateViewHolder(parent);
        // Binding the row creates its row view holder, which the listener receives as it would
        // from a real click.
        rows.onBindViewHolder(rowHolder, row);
        Presenter.ViewHolder card = row.getAdapter().getPresenter(item).onCreateViewHolder(parent);
        browse.getOnItemViewClickedListener().onItemClicked(card, item, rows.getRowViewHolder(rowHolder), row);
        // Runs the work the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageCardView bindCard(ListRow row, JSONObject item) {
        Presenter presenter = row.getAdapter().getPresenter(item);
        // Each call creates and binds a new card view.
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(main));
        presenter.onBindViewHolder(holder, item);
        return (ImageCardView) holder.view;
    }

    private VideoDetailsFragment openDetails(String header, String id) {
        click(row(header), id);
        DetailsActivity details = TestSupport.next(main, DetailsActivity.class);
        return (VideoDetailsFragment) details.getFragmentManager().findFragmentById(R.id.details_fragment);
    }

    private static DetailsOverviewRow overview(VideoDetailsFragment details) {
        // The overview row is item 0 of the details adapter.
        return (DetailsOverviewRow) details.getAdapter().get(0);
    }

    private static List<Long> actionIds(VideoDetailsFragment details) {
        return items(overview(details).getActionsAdapter()).stream().map(a -> ((Action) a).getId()).collect(Collectors.toList());
    }

    private static Action action(VideoDetailsFragment details, long id) {
        // Finds the position by id; an absent id gives -1, and get then fails.
        return (Action) overview(details).getActionsAdapter().get(actionIds(details).indexOf(id));
    }

    private static void clickAction(VideoDetailsFragment details, long id) {
        FullWidthDetailsOverviewRowPresenter presenter = (FullWidthDetailsOverviewRowPresenter) details.getAdapter().getPresenter(overview(details));
        // Fires the click through the listener that the details screen installed on its presenter.
        presenter.getOnActionClickedListener().onActionClicked(action(details, id));
    }

    /** Opens the dialog the intent asks for, picks the button at index and returns the playback it starts. */
    private static Intent choose(Intent ask, int index) {
        TVDialogActivity dialog = Robolectric.buildActivity(TVDialogActivity.class, ask).setup().get();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(dialog.getFragmentManager());
        step.onGuidedActionClicked(step.getActions().get(index));
        // Picking a button must close the dialog and start playback.
        assertTrue(dialog.isFinishing());
        Intent play = shadowOf(dialog).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
        return play;
    }

    private static List<String> checked(GuidedAction list) {
        return list.getSubActions().stream().filter(GuidedAction::isChecked).map(a -> a.getTitle().toString()).collect(Collectors.toList());
    }

    private static GuidedAction sub(GuidedAction list, String title) {
        return list.getSubActions().stream().filter(a -> a.getTitle().toString().equals(title)).findFirst().get();
    }

    /**
     * Plays the episode in PlaybackActivity until the player is prepared, pauses it and returns
     * the position (seconds) of the bookmark the pause sent.
     */
    private String playAndPause(String id, boolean resume) {
        String url = service.baseUrl() + "/media/clip-sd.mp4";
        // Registers the URL with ShadowMediaPlayer, with a duration of 600000 ms and no
        // preparation delay, so the player can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra(PlaybackVideoFragment.ARG_URL, url)
                .putExtra(PlaybackVideoFragment.ARG_ID, id)
                .putExtra(PlaybackVideoFragment.ARG_TITLE, "Episode " + id);
        if (resume) {
            intent.putExtra(PlaybackVideoFragment.ARG_RESUME, true);
        }
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        // The playback fragment is the first fragment in the support fragment manager.
        PlaybackVideoFragment fragment = (PlaybackVideoFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        // the device's part: the video surface appears
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(fragment.getSurfaceView()).getFakeSurfaceHolder();
        // Each registered callback is told the surface now exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Counting from here skips bookmarks from earlier tests.
        int since = service.requests().size();
        // Pausing finishes the activity and sends the bookmark in the background.
        controller.pause();
        assertTrue(controller.get().isFinishing());
        TestSupport.waitFor("the bookmark", () -> request(since, "episodeid", id) != null);
        // The position comes back as the string the service recorded.
        return request(since, "episodeid", id).get("EpisodePosition");
    }

    /** The last request since the given count whose field has this value. */
    private Map<String, String> request(int since, String field, String value) {
        List<Map<String, String>> requests = service.requests();
        // Searches newest first and stops at since; gives null if no request in that range
        // matches.
        for (int i = requests.size() - 1; i >= since; i--) {
            if (value.equals(requests.get(i).get(field))) {
                return requests.get(i);
            }
        }
        return null;
    }
}
