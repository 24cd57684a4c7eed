/*
 * Covers playback with Robolectric driving both ExoVideoActivity and APGPlayerService by hand:
 * startPlayer creates the screen, takes the service intent it started, runs that service and
 * registers its binder so the screen's bind succeeds, then starts and resumes the screen. Tests
 * read the intents activities start to check extras, then inspect the ExoPlayer the service owns,
 * the positions TALBETOAppSettings stores and the updatebookmark, adddownload and
 * flagdownloaddeleted requests the service records. The screen and player fields carry the current
 * controllers to closePlayer, which presses back when needed and tears both down. setUp sets the
 * three service flags each test starts from.
 */
package com.talbeto.twit;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.VideoView;


import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.talbeto.twit.standin.TwitServiceStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing episodes and live streams through ExoVideoActivity and its player service,
 * the resume question, the notification's way back, VideoPlayerActivity and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private TwitServiceStandIn service;
    private Application app;
    /** The open player screen with its service; the back key and destroy close them after each test. */
    private ActivityController<ExoVideoActivity> screen;
    private ServiceController<APGPlayerService> player;

    @Before
    public void setUp() {
        service = TestSupport.service();
        app = RuntimeEnvironment.getApplication();
        // Live content on, downloads and the subscription requirement off; tests that need other
        // behaviour change these before launching.
        service.setFlag("livecontentenabled", true);
        service.setFlag("downloadenabled", false);
        service.setFlag("contentrequiresub", false);
    }

    @After
    public void closePlayer() {
        if (screen != null) {
            // Back is skipped when a test already pressed it, so the screen's back handling runs
            // at most once before it is destroyed.
            if (!screen.get().isFinishing()) {
                pressBack();
            }
            screen.pause().stop().destroy();
        }
        if (player != null) {
            player.destroy();
        }
    }

    @Test
    public void playVideoFromEpisodeRunsTheServiceAndBackSavesTheBookmark() {
        EpisodeActivity episode = openEpisode(launchMain(), "1001");
        // With no saved position for 1001 there is no resume question, so the tap starts the
        // player straight away with resume 0.
        episode.findViewById(R.id.fabLiveVideo).performClick();

        Intent play = shadowOf(episode).getNextStartedActivity();
        assertEquals(ExoVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("1001", play.getStringExtra("id"));
        assertEquals(0, play.getIntExtra("resume", -1));
        assertEquals(1, play.getIntExtra("isVideo", -1));
        assertTrue(play.getStringExtra("title").endsWith("Roundup 1001: Chips and Clouds"));

        // The service intent carries the same url, id, title, description and image path, but no
        // resume extra when the screen's resume is 0.
        Intent started = startPlayer(play);
        assertEquals(play.getStringExtra("url"), started.getStringExtra("url"));
        assertEquals("1001", started.getStringExtra("id"));
        assertEquals(play.getStringExtra("title"), started.getStringExtra("title"));
        assertEquals(play.getStringExtra("description"), started.getStringExtra("description"));
        assertEquals(play.getStringExtra("imagepath"), started.getStringExtra("imagepath"));
        assertFalse(started.hasExtra("resume"));

        ExoPlayer exo = player.get().getplayerInstance();
        assertEquals(play.getStringExtra("url"), exo.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(0, exo.getCurrentPosition());
        // The screen shows the very player the service owns, which confirms it bound to the
        // service.
        assertSame(exo, ((PlayerView) screen.get().findViewById(R.id.ep_video_view)).getPlayer());

        // the service is in the foreground with a media notification that leads back through ResumeActivity
        Notification notification = shadowOf(player.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ResumeActivity.class.getName(), content.getComponent().getClassName());
        ResumeActivity resume = Robolectric.buildActivity(ResumeActivity.class, content).setup().get();
        Intent back = shadowOf(resume).getNextStartedActivity();
        assertEquals(ExoVideoActivity.class.getName(), back.getComponent().getClassName());
        // REORDER_TO_FRONT brings the running screen forward rather than opening another, and
        // ResumeActivity finishes itself at once.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(resume.isFinishing());

        // 123000 ms is kept as is in the settings, while the bookmark request sends whole seconds,
        // "123".
        exo.seekTo(123_000);
        int before = service.requests().size();
        pressBack();

        assertTrue(screen.get().isFinishing());
        assertEquals(123_000, new TALBETOAppSettings(app).getLastVideoPosition("1001"));
        // Only requests after `before` are searched, so a bookmark sent when playback started
        // cannot satisfy this wait.
        waitForRequest(service, before, "action", "updatebookmark", "episodeid", "1001", "EpisodePosition", "123");
        // back also stops the service, so its notification does not outlive the screen
        assertEquals(APGPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // back before the service has connected closes the screen and keeps the bookmark
        ActivityController<ExoVideoActivity> early = Robolectric.buildActivity(ExoVideoActivity.class, play).create().start().resume();
        early.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        early.pause();
        assertTrue(early.get().isFinishing());
        // The saved 123000 ms is unchanged, so back on an unconnected screen does not write a
        // position of 0.
        assertEquals(123_000, new TALBETOAppSettings(app).getLastVideoPosition("1001"));

        // a service restarted by the system without its intent is destroyed cleanly
        ServiceController<APGPlayerService> restarted = Robolectric.buildService(APGPlayerService.class).create();
        // A null intent with start id 1 is what a restart without an intent delivers.
        restarted.get().onStartCommand(null, 0, 1);
        restarted.destroy();
    }

    @Test
    public void resumeQuestionDecidesWhetherThePlayerSeeksAndPauseSavesThePosition() {
        MainActivity main = launchMain();
        // 90000 ms is shown as "Resume from 1:30" in the question.
        new TALBETOAppSettings(main).setLastVideoPosition(90_000, "1002");
        EpisodeActivity episode = openEpisode(main, "1002");

        episode.findViewById(R.id.fabLiveAudio).performClick();
        ShadowAlertDialog question = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Resume from 1:30", "Start Over"), items(question));
        // Item 1, Start Over, gives resume 0; the audio button gives isVideo 0.
        question.clickOnItem(1);
        Intent startOver = shadowOf(episode).getNextStartedActivity();
        assertEquals(0, startOver.getIntExtra("resume", -1));
        assertEquals(0, startOver.getIntExtra("isVideo", -1));

        episode.findViewById(R.id.fabLiveVideo).performClick();
        // Item 0 resumes, so the intent carries resume 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent resumed = shadowOf(episode).getNextStartedActivity();
        assertEquals(1, resumed.getIntExtra("resume", -1));

        int before = service.requests().size();
        // With resume 1 the service intent keeps the extra and the player seeks to 90000 ms,
        // reported as 90 seconds.
        assertEquals(1, startPlayer(resumed).getIntExtra("resume", 0));
        ExoPlayer exo = player.get().getplayerInstance();
        assertEquals(90_000, exo.getCurrentPosition());
        waitForRequest(service, before, "action", "updatebookmark", "episodeid", "1002", "EpisodePosition", "90");

        exo.seekTo(100_000);
        // Pausing the screen saves 100000 ms and sends 100 seconds.
        screen.pause();

        assertEquals(100_000, new TALBETOAppSettings(app).getLastVideoPosition("1002"));
        waitForRequest(service, before, "action", "updatebookmark", "episodeid", "1002", "EpisodePosition", "100");
        screen.resume();

        // left without back, then another episode opened: the service releases this player and
        // plays that one, and each bookmark stays with its own episode
        boolean[] released = {false};
        // The listener notes when the service releases the old player.
        exo.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                released[0] = true;
            }
        });
        // Stopping without back leaves the service running with the old player.
        screen.pause().stop();
        EpisodeActivity other = openEpisode(main, "1001");
        other.findViewById(R.id.fabLiveVideo).performClick();
        Intent next = shadowOf(other).getNextStartedActivity();
        // Cleared so the next started service read is the one the new screen starts.
        shadowOf(app).clearStartedServices();
        screen = Robolectric.buildActivity(ExoVideoActivity.class, next).create();
        // The same service controller gets a second start command, start id 2, as a running
        // service would.
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(released[0]);
        PlayerView shown = screen.get().findViewById(R.id.ep_video_view);
        assertNotSame(exo, shown.getPlayer());
        assertEquals(next.getStringExtra("url"), shown.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        screen.pause();
        // The new episode's pause stores 0 for 1001 and leaves 1002's 100000 ms alone.
        assertEquals(0, new TALBETOAppSettings(app).getLastVideoPosition("1001"));
        assertEquals(100_000, new TALBETOAppSettings(app).getLastVideoPosition("1002"));
        screen.resume();
    }

    @Test
    public void liveAudioPlaysAtOnceAndLiveVideoOffersItsStreams() {
        MainActivity main = launchMain();

        main.findViewById(R.id.fabLiveAudio).performClick();
        Intent audio = shadowOf(main).getNextStartedActivity();
        assertEquals(ExoVideoActivity.class.getName(), audio.getComponent().getClassName());
        // Live audio starts with no dialog; its id and url come from the sample feed's live audio
        // entry.
        assertEquals("live_audio_1", audio.getStringExtra("id"));
        assertEquals(service.baseUrl() + "/media/tone.wav", audio.getStringExtra("url"));
        assertEquals(0, audio.getIntExtra("isVideo", -1));

        main.findViewById(R.id.fabLiveVideo).performClick();
        // With two live video streams, nothing starts until one is chosen.
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Choose a stream", choice.getTitle().toString());
        assertEquals(Arrays.asList("Live Video (standard)", "Live Video (high definition)"), items(choice));
        choice.clickOnItem(1);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("live_video_2", video.getStringExtra("id"));
        assertEquals(service.baseUrl() + "/media/clip-hd.mp4", video.getStringExtra("url"));
        assertEquals(1, video.getIntExtra("isVideo", -1));
    }

    @Test
    public void liveStreamsNeedTheServiceFlagOrASubscription() {
        // With the flag off and no subscription, the live button asks to subscribe instead of
        // playing.
        service.setFlag("livecontentenabled", false);
        MainActivity main = launchMain();

        main.findViewById(R.id.fabLiveAudio).performClick();

        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.subscriptionrequestmessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void videoPlayerActivityResumesSavesOnPauseAndResetsAtTheEnd() {
        new TALBETOAppSettings(app).setLastVideoPosition(42_000, "2001");
        String url = service.baseUrl() + "/media/clip-sd.mp4";

        ActivityController<VideoPlayerActivity> resumed = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("url", url).putExtra("id", "2001").putExtra("resume", 1)).setup();
        VideoView view = resumed.get().findViewById(R.id.videoview);
        assertEquals(url, shadowOf(view).getVideoURIString());
        // The shadow VideoView never prepares media itself, so onPrepared is called by hand; with
        // resume 1 it seeks to the saved 42000 ms.
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        assertEquals(42_000, view.getCurrentPosition());

        view.seekTo(50_000);
        int before = service.requests().size();
        // Pausing saves 50000 ms and sends 50 seconds.
        resumed.pause();
        assertEquals(50_000, new TALBETOAppSettings(app).getLastVideoPosition("2001"));
        waitForRequest(service, before, "action", "updatebookmark", "episodeid", "2001", "EpisodePosition", "50");

        resumed.resume();
        // Completion resets the bookmark to 0 and finishes the screen.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertEquals(0, new TALBETOAppSettings(app).getLastVideoPosition("2001"));
        assertTrue(resumed.get().isFinishing());

        // without the resume extra a saved position is left alone and playback starts at the top
        new TALBETOAppSettings(app).setLastVideoPosition(42_000, "2001");
        ActivityController<VideoPlayerActivity> fresh = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("url", url).putExtra("id", "2001")).setup();
        VideoView freshView = fresh.get().findViewById(R.id.videoview);
        shadowOf(freshView).getOnPreparedListener().onPrepared(null);
        // Without the resume extra playback starts at 1 ms rather than at the saved 42000 ms.
        assertEquals(1, freshView.getCurrentPosition());
    }

    @Test
    public void downloadIsBehindTheCheckThenStoredLoggedPlayedListedAndRemoved() throws Exception {
        EpisodeActivity locked = openEpisode(launchMain(), "1001");
        // The download flag is off here, so the download button asks to subscribe.
        locked.findViewById(R.id.fabDownload).performClick();
        assertEquals(app.getString(R.string.subscriptionrequestmessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        service.setFlag("downloadenabled", true);
        // Launching again makes the app fetch the feed with the flag now on.
        EpisodeActivity episode = openEpisode(launchMain(), "1001");
        episode.findViewById(R.id.fabDownload).performClick();
        ShadowAlertDialog versions = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Audio", "Video"), items(versions));
        int before = service.requests().size();
        // Item 1 is the video version.
        versions.clickOnItem(1);

        // Polled because the download runs in the background.
        TestSupport.waitFor("the video download", () -> MainActivity.videoAlreadyDownloaded("1001"));
        File file = app.getFileStreamPath("1001_video.mp4");
        // the video version is the one the video button streams, the last listed (clip-hd.mp4)
        assertEquals(4096, file.length());
        Dialog progress = ShadowDialog.getLatestDialog();
        // 4096 bytes are shown as 4.0 KB, and the progress dialog is closed once done.
        assertEquals("100% of 4.0 KB downloaded", shadowOf((ProgressDialog) progress).getMessage().toString());
        assertFalse(progress.isShowing());
        JSONObject saved = new JSONObject(HelperMethods.readFromFile(app, "podcasts.json")).getJSONArray("downloads").getJSONObject(0);
        assertEquals("1001_video.mp4", saved.getString("downloadedvideo"));
        long downloaded = saved.getLong("downloaded");
        // "downloaded" is stored in epoch seconds, so it must be within a minute of the current
        // time divided by 1000.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - downloaded) < 60);
        waitForRequest(service, before, "action", "adddownload", "episodeid", "1001");
        Intent play = shadowOf(episode).getNextStartedActivity();
        assertEquals(ExoVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("file://" + file.getPath(), play.getStringExtra("url"));
        assertEquals("1001", MainActivity.mDownloads.getJSONObject(0).getString("id"));

        // only the missing version is offered now
        episode.findViewById(R.id.fabDownload).performClick();
        assertEquals(Arrays.asList("Audio"), items(shadowOf(ShadowAlertDialog.getLatestAlertDialog())));

        before = service.requests().size();
        // removeDownload deletes the file, drops the entry from mDownloads and podcasts.json, and
        // tells the service, as the asserts below check.
        MainActivity.removeDownload("1001");
        assertFalse(file.exists());
        assertEquals(0, MainActivity.mDownloads.length());
        assertEquals(0, new JSONObject(HelperMethods.readFromFile(app, "podcasts.json")).getJSONArray("downloads").length());
        waitForRequest(service, before, "action", "flagdownloaddeleted", "episodeid", "1001");
    }

    // --- helpers ---

    private MainActivity launchMain() {
        // Same path as a launcher start: the splash loads the feed and opens the main screen.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return TestSupport.next(splash, MainActivity.class);
    }

    /** Opens the episode as a row of The Latest does: its JSON in ITEM_EXTRA. */
    private EpisodeActivity openEpisode(MainActivity main, String id) {
        // The id must exist in the sample feed's latest list; the last match is used.
        JSONObject episode = null;
        for (int i = 0; i < MainActivity.mLatest.length(); i++) {
            if (MainActivity.mLatest.optJSONObject(i).optString("id").equals(id)) {
                episode = MainActivity.mLatest.optJSONObject(i);
            }
        }
        Intent intent = new Intent(main, EpisodeActivity.class).putExtra("ITEM_EXTRA", episode.toString());
        return Robolectric.buildActivity(EpisodeActivity.class, intent).setup().get();
    }

    /**
     * Opens the player screen, runs the service it starts with that intent and lets the screen
     * bind to it, as Android would; returns the service intent.
     */
    private Intent startPlayer(Intent play) {
        // Only created, so the screen has started its service but not yet bound to it.
        screen = Robolectric.buildActivity(ExoVideoActivity.class, play).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(APGPlayerService.class.getName(), started.getComponent().getClassName());
        // The service gets the screen's own intent with start id 1, as a real start would.
        player = Robolectric.buildService(APGPlayerService.class, started).create().startCommand(0, 1);
        // Registers the service's binder so the screen's bind to APGPlayerService gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, APGPlayerService.class), player.get().onBind(started));
        screen.start().resume();
        // Idling delivers the service connection, so the screen has the player before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private void pressBack() {
        // Only ACTION_DOWN is sent, straight to onKeyDown, which is where the screen handles back.
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Waits for a request the service received after the first `from` ones, with these fields. */
    private static void waitForRequest(TwitServiceStandIn service, int from, String... fields) {
        TestSupport.waitFor(Arrays.toString(fields), () -> {
            List<Map<String, String>> requests = service.requests();
            // Fields come in name and value pairs, all matched on the same request; a missing name
            // gives null and fails the match.
            for (Map<String, String> request : requests.subList(from, requests.size())) {
                boolean all = true;
                for (int i = 0; i < fields.length; i += 2) {
                    all &= fields[i + 1].equals(request.get(fields[i]));
                }
                if (all) {
                    return true;
                }
            }
            return false;
        });
    }

    private static List<String> items(ShadowAlertDialog dialog) {
        List<String> items = new ArrayList<>();
        // The dialog's item labels in order, so tests can compare the offered choices as strings.
        for (CharSequence item : dialog.getItems()) {
            items.add(item.toString());
        }
        return items;
    }
}
