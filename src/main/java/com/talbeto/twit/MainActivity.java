/*
 * Hosts a five-tab pager and keeps the app's feed and downloads data in static fields that other
 * code reads directly. loadFeedFromFile fills those fields from podcasts.json and feed.json. Each
 * tab switch asks HelperMethods.refreshFeed for a new sync, and the listener's results replace the
 * feed fields on the main thread before the two live-stream buttons are rebuilt. Downloads are
 * matched by episode id after HelperMethods.getExpisodeId, and changes are written back to
 * podcasts.json through saveDownloads. The static download helpers reach files and logging through
 * mMainActivity, so they need onCreate to have run first.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.talbeto.twit.ui.main.SectionsPagerAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static feed arrays shared with other code; they stay null until loadFeedFromFile or the sync
     * listener assigns them, and refreshLiveStreamButtons treats null the same as an empty array.
     */
    public static JSONArray mLiveVideo;
    public static JSONArray mLiveAudio;
    public static JSONArray mLatest;
    public static JSONArray mShows;
    public static JSONArray mDownloads;
    /**
     * Unlike the arrays above, mSettings and mProducts come from the top level of feed.json, not
     * from its "feed" object.
     */
    public static JSONObject mSettings;
    public static JSONArray mProducts;

    /**
     * Assigned in onCreate; the static download methods use it as the Context for file paths and
     * for building TALBETOAppSettings when logging.
     */
    public static MainActivity mMainActivity;
    TALBETOAppSettings mAppSettings;

    public static FragmentManager fm;


    /**
     * Starts at 0; it is passed into HelperMethods.refreshFeed on each tab change, and the value
     * returned replaces it, so the helper sees the result of the previous call.
     */
    private long mLastRefresh = 0;

    /**
     * Indexed by tab position: onCreate gives tab i the icon ICONS[i].
     */
    final int[] ICONS = {
            R.drawable.ic_shows2,
            R.drawable.ic_video,
            R.drawable.ic_recent,
            R.drawable.ic_downloads2,
            R.drawable.ic_about
    };


    //action constants
    public static final int ACTION_Acount = 1000;

    public APGServiceManagerGetFeedTask mAPGServiceManagerGetFeedTask;

    public static TabLayout tabs;
    ViewPager mViewPager;

    @Override
    protected void onResume() {
        super.onResume();
        // Constants.isAmazon decides, on every resume, which purchase manager call runs.
        if (Constants.isAmazon()) {
            APGInAppPurchaseManager.onResumeAmazonIAPOne();
        } else {
            APGInAppPurchaseManager.querySkuDetails();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAppSettings = new TALBETOAppSettings(this);
        mMainActivity = this;

        // An error text passed in the launching intent is shown once as a long toast.
        if (getIntent().hasExtra("errormessage")) {
            Toast.makeText(getApplicationContext(), getIntent().getStringExtra("errormessage"), Toast.LENGTH_LONG).show();
        }

        fm = getSupportFragmentManager();
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(sectionsPagerAdapter);
        tabs = findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter, so getTabAt below only finds tabs
        // after this call; TabLayout.getTabAt returns null for any of indices 0 to 4 that the
        // adapter does not supply.
        tabs.setupWithViewPager(mViewPager);

        //setup icons
        tabs.getTabAt(0).setIcon(ICONS[0]);
        tabs.getTabAt(1).setIcon(ICONS[1]);
        tabs.getTabAt(2).setIcon(ICONS[2]);
        tabs.getTabAt(3).setIcon(ICONS[3]);
        tabs.getTabAt(4).setIcon(ICONS[4]);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab is read again from tabs by its selected position, and its text forms the
                // log message; the refresh below stores its returned timestamp back into
                // mLastRefresh.
                tab = tabs.getTabAt(tabs.getSelectedTabPosition());
                //refresh feed when switch tabs
                mLastRefresh = HelperMethods.refreshFeed(getApplicationContext(), mAppSettings, mMySyncListener, mLastRefresh);

                HelperMethods.logAction(mMainActivity, mAppSettings, "Accessed " + tab.getText() + " Page");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The buttons reflect whatever feed fields are set at this point, which may still be null
        // before any load or sync.
        refreshLiveStreamButtons();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reads the two cached files from app storage into the static fields; each file has its own
     * try block, so a broken feed.json does not affect the downloads list.
     */
    public static void loadFeedFromFile(Context context) {
        String json = "";
        JSONObject tmpObj;
        JSONObject jsonOBJ = null;

        //load downloads
        try {
            // Empty contents give an empty downloads array, and a parse error or a missing
            // "downloads" key also falls back to an empty array.
            json = HelperMethods.readFromFile(context, "podcasts.json");
            if (json.length() > 0) {
                jsonOBJ = new JSONObject(json);
                mDownloads = jsonOBJ.getJSONArray("downloads");
            } else {
                mDownloads = new JSONArray();
            }
        } catch (Exception e) {
            mDownloads = new JSONArray();
            e.printStackTrace();
        }

        //load saved feed.json data received from service
        try {
            // Expects an object with "settings", "products" and "feed", where "feed" holds "live"
            // (with "streams" and "audiostreams"), "latest" (with "episodes") and "shows"; fields
            // are assigned in order, so a missing key throws and leaves the later fields at their
            // previous values.
            json = HelperMethods.readFromFile(context, "feed.json");
            jsonOBJ = new JSONObject(json);
            JSONObject jsonFeedOBJ = jsonOBJ.getJSONObject("feed");

            //settings
            mSettings = jsonOBJ.getJSONObject("settings");

            //products
            mProducts = jsonOBJ.getJSONArray("products");

            //streams
            tmpObj = jsonFeedOBJ.getJSONObject("live");
            mLiveVideo = tmpObj.getJSONArray("streams");
            mLiveAudio = tmpObj.getJSONArray("audiostreams");

            //latest
            tmpObj = jsonFeedOBJ.getJSONObject("latest");
            mLatest = tmpObj.getJSONArray("episodes");

            //shows
            mShows = jsonFeedOBJ.getJSONArray("shows");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each button is shown only when its array is non-null and has at least one entry, and only
     * then does it get a click listener; otherwise it is set to GONE.
     */
    public void refreshLiveStreamButtons() {

        FloatingActionButton fab;
        //set up listener for live audio
        fab = (FloatingActionButton) findViewById(R.id.fabLiveAudio);
        if (mLiveAudio == null) {
            fab.setVisibility(View.GONE);
        } else if (mLiveAudio.length() > 0) {
            fab.setVisibility(View.VISIBLE);
            final Context context = this;
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "audios" label and the audio array are passed to the shared helper; the
                    // video button below uses "videos" and mLiveVideo.
                    HelperMethods.handlePlayLiveFeedButtonClick(context, MainActivity.this, mLiveAudio, "audios", mAppSettings);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        //set up listener for live video
        fab = (FloatingActionButton) findViewById(R.id.fabLiveVideo);
        if (mLiveVideo == null) {
            fab.setVisibility(View.GONE);
        } else if (mLiveVideo.length() > 0) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HelperMethods.handlePlayLiveFeedButtonClick(MainActivity.this, MainActivity.this, mLiveVideo, "videos", mAppSettings);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Of the four callbacks, only onRequestCompleted does any work; the others ignore their
     * events.
     */
    APGServiceManagerAsyncListner mMySyncListener = new APGServiceManagerAsyncListner() {
        @Override
        public void onBeforeRequestStarts() {

        }
        @Override
        public void onException(Exception exception) {

        }
        @Override
        public void onRequestCompleted(String title, final JSONArray live, final JSONArray audios, final JSONArray latest, final JSONArray shows, final JSONObject settings, final JSONArray products) {
            //refresh all lists - this callback may run on a separate thread, so apply the results on the UI thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // The "live" argument becomes mLiveVideo and "audios" becomes mLiveAudio; all
                    // six are assigned before the buttons are rebuilt, so both buttons read the
                    // new arrays.
                    mLiveVideo = live;
                    mLiveAudio = audios;
                    mLatest = latest;
                    mShows = shows;
                    mSettings = settings;
                    mProducts = products;
                    refreshLiveStreamButtons();
                }
            };
            mainHandler.post(myRunnable);
        }
        @Override
        public void onNothingReturned() {

        }
    };

    /**
     * Both checks share alreadyDownloaded and differ only in which file field must be present on
     * the matching entry.
     */
    public static Boolean videoAlreadyDownloaded(String expisodeId) {
        return alreadyDownloaded(expisodeId, "downloadedvideo");
    }

    public static Boolean audioAlreadyDownloaded(String expisodeId) {
        return alreadyDownloaded(expisodeId, "downloadedaudio");
    }

    /**
     * Compares ids after running both through HelperMethods.getExpisodeId, and keeps looping after
     * a match, so the last entry with an equal id decides; for entries [{id A, downloadedvideo},
     * {id A}] a video check for A gives false. Returns false when mDownloads is null or has no
     * equal id, and entries that throw are skipped.
     */
    private static Boolean alreadyDownloaded(String expisodeId, String field) {
        JSONObject tmpobj;
        Boolean ret = false;
        if (mDownloads != null) {
            for (int i = 0; i < mDownloads.length(); i++) {
                try {
                    tmpobj = mDownloads.getJSONObject(i);
                    //if ids equal, check whether the field is present
                    if (HelperMethods.getExpisodeId(tmpobj.getString("id")).equals(HelperMethods.getExpisodeId(expisodeId))) {
                        ret = tmpobj.has(field);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Returns the field's value from the first entry whose id matches and that has the field, or
     * an empty string when none does.
     */
    private static String getDownloadFileName(String expisodeId, String field) {
        JSONObject tmpobj;
        if (mDownloads != null) {
            for (int i = 0; i < mDownloads.length(); i++) {
                try {
                    tmpobj = mDownloads.getJSONObject(i);
                    //if ids equal and the field is present
                    if (HelperMethods.getExpisodeId(tmpobj.getString("id")).equals(HelperMethods.getExpisodeId(expisodeId))
                            && tmpobj.has(field)) {
                        return tmpobj.getString(field);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    public static String downloadedVideo(String expisodeId) {
        return getDownloadFileName(expisodeId, "downloadedvideo");
    }

    public static String downloadedAudio(String expisodeId) {
        return getDownloadFileName(expisodeId, "downloadedaudio");
    }

    /**
     * Copies the existing entry for the same id so its other fields survive, removes it, then
     * appends the updated copy, which moves that entry to the end of the array. With no earlier
     * entry it starts from a copy of the episode JSON. For example, an entry holding
     * downloadedaudio that then gets a video download ends with both fields.
     */
    public static void handleUpdateDownloads(JSONObject expisode, String fileName, Boolean isVideo) {
        try {
            JSONObject tmpobj = null;
            if (mDownloads != null) {
                for (int i = 0; i < mDownloads.length(); i++) {
                    JSONObject existing = mDownloads.getJSONObject(i);
                    //if ids equal
                    if (HelperMethods.getExpisodeId(existing.getString("id")).equals(HelperMethods.getExpisodeId(expisode.getString("id")))) {
                        //copy old to new
                        try {
                            tmpobj = new JSONObject(existing.toString());
                        } catch (Exception e) {
                            mDownloads = new JSONArray();
                            e.printStackTrace();
                        }
                        //remove old from array
                        mDownloads.remove(i);
                        // stop loop
                        break;
                    }
                }
            } else {
                mDownloads = new JSONArray();
            }
            //if expisode hadn't been downloaded yet create it
            if (tmpobj == null) {
                try {
                    tmpobj = new JSONObject(expisode.toString());
                } catch (Exception e) {
                    mDownloads = new JSONArray();
                    e.printStackTrace();
                }
            }

            // Each download call overwrites the "downloaded" timestamp, stored as a string in the
            // format from convertDateTimeLongForCloudStorage.
            tmpobj.put("downloaded", "" + HelperMethods.convertDateTimeLongForCloudStorage(System.currentTimeMillis()));
            if (isVideo) {
                tmpobj.put("downloadedvideo", fileName);
                //log
                HelperMethods.logAddDownloadAction(mMainActivity, new TALBETOAppSettings(mMainActivity), expisode.getString("id"), true);
            } else {
                tmpobj.put("downloadedaudio", fileName);
                //log
                HelperMethods.logAddDownloadAction(mMainActivity, new TALBETOAppSettings(mMainActivity), expisode.getString("id"), false);
            }
            //add revised version
            mDownloads.put(tmpobj);
            // The whole array is written after each update, not just the changed entry.
            saveDownloads();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes {"downloads": mDownloads} to podcasts.json in the app's private files directory, the
     * same file and key that loadFeedFromFile reads.
     */
    public static void saveDownloads() {
        //write to disk
        try {
            JSONObject jsonOBJ = new JSONObject();
            jsonOBJ.put("downloads", mDownloads);
            String data = jsonOBJ.toString();
            final String FILE_NAME = "podcasts.json";
            File file = mMainActivity.getFileStreamPath(FILE_NAME);
            //the stream is closed even when the write fails
            try (OutputStream fo = new FileOutputStream(file)) {
                fo.write(data.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the stored video and audio files of the first entry whose id matches, logging each
     * deletion, removes that entry and saves the list only when an entry was removed.
     */
    public static void removeDownload(String expisodeId) {
        JSONObject tmpobj;
        Boolean hasFileBeenRemoved = false;
        if (mDownloads != null) {
            for (int i = 0; i < mDownloads.length(); i++) {
                try {
                    tmpobj = mDownloads.getJSONObject(i);
                    //if ids equal
                    if (HelperMethods.getExpisodeId(tmpobj.getString("id")).equals(HelperMethods.getExpisodeId(expisodeId))) {
                        if (tmpobj.has("downloadedvideo")) {
                            //log
                            HelperMethods.logFlagDownloadDeletedAction(mMainActivity, new TALBETOAppSettings(mMainActivity), expisodeId, true);
                            //delete video
                            mMainActivity.getFileStreamPath(tmpobj.getString("downloadedvideo")).delete();
                        }
                        if (tmpobj.has("downloadedaudio")) {
                            //log
                            HelperMethods.logFlagDownloadDeletedAction(mMainActivity, new TALBETOAppSettings(mMainActivity), expisodeId, false);
                            //delete audio
                            mMainActivity.getFileStreamPath(tmpobj.getString("downloadedaudio")).delete();
                        }
                        //remove old from array
                        mDownloads.remove(i);
                        //mark as having downloads removed
                        hasFileBeenRemoved = true;
                        // stop loop
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (hasFileBeenRemoved) {
            //write to disk
            saveDownloads();
        }
    }

    void launchCastMedia(String url, String title, String subtitle, Boolean isVideo) {
    }

}
