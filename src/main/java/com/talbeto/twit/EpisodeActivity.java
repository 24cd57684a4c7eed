/*
 * Shows one episode, passed in as a JSON string extra, with its banner image, a title line, a
 * played-position line, a description, and buttons to play audio or video or to download one of
 * them. onCreate parses the episode into mTarget, which the other methods read.
 * refreshTitleDetails runs in onCreate and again on every onResume, so the position line follows
 * playback saved elsewhere. Picking a download version leads to launchDownlaod, which shows a
 * progress dialog and runs a background downloader task. That task's listener updates the dialog,
 * re-checks the download button and, on success, starts playback of the downloaded kind.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeActivity extends Activity {

    /**
     * After onCreate this holds either the caller's show title followed by " | " or an empty
     * string, so refreshTitleDetails can put it straight in front of the page title.
     */
    String mShowTitle;
    TextView mPagetitle;
    TextView mPageDescription;
    String mImagePath;
    /**
     * Keys read from this episode object include id, title, thumbnail1600x400, longDescription,
     * episodeNumber and content.duration.
     */
    JSONObject mTarget;
    private TALBETOAppSettings mAppSettings;
    /**
     * Created anew for each download in launchDownlaod, so the listener callbacks and the Cancel
     * button only touch it after a download has started.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The task of the most recent download; the progress dialog's Cancel button cancels it.
     */
    private APGFileDownloaderTask mBGTask;
    private String mDownloadId;
    FloatingActionButton fabDownload;
    private AdView adView;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well, so on first start the title details are filled twice; on
        // later resumes it picks up a position saved while the player screen was open.
        refreshTitleDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.episode);

        try {
            mAppSettings = new TALBETOAppSettings(this);
            // A malformed extra throws here, and the catch blocks at the end skip the rest of
            // setup, leaving the screen without buttons or text.
            mTarget = new JSONObject(getIntent().getStringExtra("ITEM_EXTRA"));
            mShowTitle = getIntent().getStringExtra("showtitle");
            mPagetitle = findViewById(R.id.pagetitle);
            HelperMethods.initAdView((LinearLayout) findViewById(R.id.LinearLayout_Page), adView, this, this, mAppSettings); // Top Ad

            // For example, "Show" becomes "Show | ", while a missing extra becomes "", so the page
            // title never starts with "null".
            if (mShowTitle != null) {
                mShowTitle = mShowTitle + " | ";
            } else {
                mShowTitle = "";
            }

            ImageView img = findViewById(R.id.imageView1);
            String id = mTarget.getString("id");
            String title = mTarget.getString("title");
            String thumbnail1600x400 = mTarget.getString("thumbnail1600x400");
            // The image is cached under a file name built from the id, for example
            // "42_thumbnail1600x400.png" for id "42". The returned path is kept so the player can
            // be handed the same image.
            mImagePath = HelperMethods.loadImage(getApplicationContext(), img, id + "_" + "thumbnail1600x400.png", thumbnail1600x400);

            // mPagetitle must be found before this call, and the title text must be set before the
            // log line below reads it.
            refreshTitleDetails();
            HelperMethods.logAction(this, mAppSettings, "Accessed " + mPagetitle.getText());
            // Kept because inside the anonymous listeners below, this refers to the listener, not
            // the activity.
            final EpisodeActivity act = this;

            fabDownload = findViewById(R.id.fabDownload);
            fabDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View videoplayer)
                {
                    // Without an active subscription and with downloads disabled, the upgrade
                    // message replaces the version dialog.
                    if(!APGInAppPurchaseManager.hasActiveSubscription() && !HelperMethods.getDownloadEnabled()) {
                        APGInAppPurchaseManager.displayUpgradeMessage(act);
                    } else {
                        CharSequence[] items = null;

                        // Offers only the versions not yet on the device: both missing gives Audio
                        // and Video, and only one missing gives that one. With both present, items
                        // stays null, but refreshDownloadButton has already hidden the button in
                        // that case.
                        if (MainActivity.videoAlreadyDownloaded(id) && MainActivity.audioAlreadyDownloaded(id)) {
                            // both versions already downloaded, nothing to offer
                        } else if (MainActivity.videoAlreadyDownloaded(id) == false && MainActivity.audioAlreadyDownloaded(id) == false) {
                            // missing both
                            items = new CharSequence[]{getString(R.string.audio), getString(R.string.video)};
                        } else if (MainActivity.videoAlreadyDownloaded(id) == false) {
                            items = new CharSequence[]{getString(R.string.video)};
                        } else if (MainActivity.audioAlreadyDownloaded(id) == false) {
                            items = new CharSequence[]{getString(R.string.audio)};
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(act);
                        builder.setTitle(getString(R.string.chooseversion));
                        // An effectively final copy is needed so the inner click listener can read
                        // the array.
                        final CharSequence[] finalItems = items;
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is matched by its label text rather than by index,
                                // because the list holds one or two entries in varying order.
                                if (finalItems[which].equals(getString(R.string.audio))) {
                                    try {
                                        JSONObject l = new JSONObject();
                                        l.put("title", title);
                                        l.put("id", id);
                                        HelperMethods.logAction(act, mAppSettings, "Download Audio ", l.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // false selects the "audios" URL and later tells the listener
                                    // to open the audio player once the file is done.
                                    Boolean isVideo = false;
                                    launchDownlaod(getURL("audios", isVideo), isVideo);
                                } else if (finalItems[which].equals(getString(R.string.video))) {
                                    try {
                                        JSONObject l = new JSONObject();
                                        l.put("title", title);
                                        l.put("id", id);
                                        HelperMethods.logAction(act, mAppSettings, "Download Video ", l.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Boolean isVideo = true;
                                    launchDownlaod(getURL("videos", isVideo), isVideo);
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // download button
            refreshDownloadButton();

            // description
            mPageDescription = findViewById(R.id.itemdescription);
            // A missing longDescription throws here, so neither play button below is set up.
            mPageDescription.setText(mTarget.getString("longDescription"));
            FloatingActionButton videoplayeraudio = findViewById(R.id.fabLiveAudio);
            // Each play button is shown only when the episode has that media; GONE rather than
            // hidden removes it from the layout.
            if (hasAudio()) {
                videoplayeraudio.setVisibility(View.VISIBLE);
                videoplayeraudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View videoplayer)
                    {
                        handlePlayButtonClick("audios");
                    }
                });
            } else {
                videoplayeraudio.setVisibility(View.GONE);
            }

            FloatingActionButton videoplayervideo = findViewById(R.id.fabLiveVideo);
            if (hasVideo()) {
                videoplayervideo.setVisibility(View.VISIBLE);
                videoplayervideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View videoplayer)
                    {
                        handlePlayButtonClick("videos");
                    }
                });
            } else {
                videoplayervideo.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the button first, then shows it only when at least one version is not downloaded and
     * the episode has audio or video. It runs at setup and again after each download finishes or
     * fails.
     */
    void refreshDownloadButton() {
        try {
            fabDownload.setVisibility(View.GONE);
            String id = mTarget.getString("id");
            boolean videoDownloaded = MainActivity.videoAlreadyDownloaded(id);
            boolean audioDownloaded = MainActivity.audioAlreadyDownloaded(id);

            // Both versions are on the device, so nothing is left to download and the button stays
            // hidden.
            if (videoDownloaded == true && audioDownloaded == true) { return; }
            if (hasAudio() || hasVideo()) {
                fabDownload.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String getURL(String type, Boolean isVideo) {
        return HelperMethods.getURL(mTarget, type, isVideo, getApplicationContext());
    }

    void handlePlayButtonClick(String key) {
        HelperMethods.handlePlayButtonClick(this, this, mTarget, key, "" + mPagetitle.getText(), mAppSettings, "" + mPageDescription.getText(), mImagePath);
    }

    String elapsedTimeForDisplay() throws JSONException {
        return HelperMethods.elapsedTimeForDisplay(mAppSettings, mTarget);
    }

    /**
     * The second line shows the duration alone until a saved position exists, then "elapsed /
     * duration". The page title is the show prefix, the episode label, the number and the title,
     * joined with " | ".
     */
    void refreshTitleDetails() {
        try {
            TextView itemtitle = findViewById(R.id.itemttitle);
            String durationForDisplay = HelperMethods.formatSecondsToInterval(mTarget.getJSONObject("content").getInt("duration"));
            String secondline = durationForDisplay;
            long lastPlayTime = mAppSettings.getLastVideoPosition(mTarget.getString("id"));
            // A position of 0 means nothing has been saved for this id, so only the duration is
            // shown.
            if (lastPlayTime > 0) {
                secondline = elapsedTimeForDisplay() + " / " + durationForDisplay;
            }
            itemtitle.setText(secondline);
            mPagetitle.setText(mShowTitle + getString(R.string.episode) + ": " + mTarget.getString("episodeNumber") + " | " + mTarget.getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Boolean hasAudio()
    {
        return HelperMethods.hasAudio(mTarget);
    }

    Boolean hasVideo()
    {
        return HelperMethods.hasVideo(mTarget);
    }

    APGFileDownloaderTaskListner mDownLoadListener = new APGFileDownloaderTaskListner() {
        @Override
        public void onRequestCompleted(String fileName, Boolean isVideo) {
            // The button is re-checked so it disappears once both versions exist, and then the
            // downloaded kind starts playing.
            mProgressDialog.hide();
            refreshDownloadButton();
            if (isVideo) {
                handlePlayButtonClick("videos");
            } else {
                handlePlayButtonClick("audios");
            }
        }

        @Override
        public void onProgressUpdate(String downloadId, float progress, long fileLength, long totalSize) {
            // The float progress is cut to an int against a maximum of 100; for example, 37.8
            // shows as 37 and "37% of <size> downloaded".
            mProgressDialog.setProgress((int)progress);
            mProgressDialog.setMessage(((int)progress) + "% of " + HelperMethods.convertToStringRepresentation(totalSize) + " " + getString(R.string.downloaded));
        }

        @Override
        public void onException(Exception e) {
            // On failure only the dialog is hidden and the button re-checked; no playback starts.
            mProgressDialog.hide();
            refreshDownloadButton();
        }
  };

    private void launchDownlaod(String url, Boolean isVideo) {
        // track action
        try {
            JSONObject l = new JSONObject();
            String id = mTarget.getString("id");
            l.put("title", mTarget.getString("title"));
            l.put("id", id);
            if (isVideo) {
                HelperMethods.logAction(this, mAppSettings, "Download Video: " + mPagetitle.getText(), l.toString());
            } else {
                HelperMethods.logAction(this, mAppSettings, "Download Audio: " + mPagetitle.getText(), l.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mProgressDialog = new ProgressDialog(this);
        // Back and outside taps cannot close the dialog, so the Cancel button is the only way to
        // stop early; it dismisses the dialog and cancels mBGTask.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setTitle("Downloading...");
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mProgressDialog.dismiss();
            mBGTask.cancel(true);
          }
        });
        mProgressDialog.show();

        // Each download gets a new GUID, which travels with the task parameters.
        mDownloadId = HelperMethods.generateGUID();
        APGFileDownloaderTaskParameters taskparams = new APGFileDownloaderTaskParameters(this, mDownloadId, url, mTarget, isVideo, "" + mPagetitle.getText());
        mBGTask = new APGFileDownloaderTask(taskparams);
        // The listener is attached before execute, so no progress or completion callback is
        // missed.
        mBGTask.AddListener(mDownLoadListener);
        mBGTask.execute();
    }
}
