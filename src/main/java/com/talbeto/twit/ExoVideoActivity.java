package com.talbeto.twit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.talbeto.twit.tv.APGScreenOnOffReceiver;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player screen. Playback is owned by APGPlayerService running in the foreground; this activity
 * only attaches its PlayerView to the service's player.
 */
public class ExoVideoActivity extends Activity {

    private PlayerView mVideoView;
    private TextView mBufferingTextView;
    private PlayerControlView mCastControlView;
    private String mDescription;
    private String mImagePath;
    private String mVIDEOURL;
    private String mID;
    private String mTitle;
    private Boolean mAutoResume = false;
    private Boolean misVideo = false;
    private ExoPlayer mPlayer;
    private CastPlayer mCastPlayer;
    private static final String PLAYBACK_TIME = "play_time";

    private Intent mIntent;
    /**
     * The static field lets a new instance of this screen reuse a running service that plays its
     * episode and url. cleanUpPlayer clears it, so the next launch starts a new one.
     */
    private static APGPlayerService mService;
    private boolean mBound = false;
    private static Context mContext;
    /**
     * Static so the static handleScreenOnOff can reach the most recent instance.
     */
    private static ExoVideoActivity mActivity;
    private APGScreenOnOffReceiver mReceiver;
    private TALBETOAppSettings mAppSettings;

    void logVideoAction(String label) {
        logVideoAction(label, new JSONObject());
    }

    void logVideoAction(String label, JSONObject dict) {
        try {
            dict.put("id", mID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HelperMethods.logAction(mContext, mAppSettings, label, dict.toString());
    }

    /**
     * Called from the screen on/off receiver, which is registered only on TV. The screen turning
     * on ends playback and closes this screen.
     */
    public static void handleScreenOnOff(boolean isScreenOn) {
        if (isScreenOn) {
            mActivity.cleanUpPlayerAndExit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exoplayer);

        mActivity = this;
        mContext = this;
        mAppSettings = new TALBETOAppSettings(mContext);
        if(HelperMethods.isTV(mContext)) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mReceiver = new APGScreenOnOffReceiver();
            registerReceiver(mReceiver, intentFilter);
        }

        mVIDEOURL = getIntent().getStringExtra("url");
        mID = getIntent().getStringExtra("id");
        mTitle = getIntent().getStringExtra("title");
        mDescription = getIntent().getStringExtra("description");
        if(getIntent().hasExtra("imagepath"))
        {
            mImagePath = getIntent().getStringExtra("imagepath");
        }
        // Flag extras are ints, and any value above 0 counts as true.
        mAutoResume = getIntent().getIntExtra("resume", 0) > 0;
        mVideoView = (PlayerView) findViewById(R.id.ep_video_view);
        misVideo = getIntent().getIntExtra("isVideo", 0) > 0;

        // log for analytics
        if (misVideo) {
            logVideoAction("Launch Video");
        } else {
            logVideoAction("Launch Audio");
        }

        if (misVideo) {
            // any video keep the screen on at all times
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // On first launch the service is started with this episode's extras, and the player is
        // attached later in onServiceConnected. A service that already plays this episode's url
        // (or one reached without a url, from the notification) is reused with its current
        // player; one that plays another episode or url is started again with these extras.
        if (mService != null && mVIDEOURL != null && !(mVIDEOURL.equals(mService.getURL()) && mID.equals(mService.getID()))) {
            mService = null;
        }
        if (mService == null) {
            //Instantiate the service
            mIntent = new Intent(mContext, APGPlayerService.class);
            mIntent.putExtra("url", mVIDEOURL);
            mIntent.putExtra("id", mID);
            mIntent.putExtra("title", mTitle);
            mIntent.putExtra("description", mDescription);
            if(mImagePath != null) {
                mIntent.putExtra("imagepath", mImagePath);
            }
            if (mAutoResume == true)
            {
                mIntent.putExtra("resume", 1);
            }

            Util.startForegroundService(mContext, mIntent);

            if (savedInstanceState != null) {
                mAutoResume = true;
            }
        } else {
            // reusing the original service instance
            initializePlayer();
        }
    }


    void initializePlayer() {
        // get the player
        if (mService != null) {
            mPlayer =  mService.getplayerInstance();
            mVideoView.setPlayer(mPlayer);
        }
    }

  @Override
  protected void onStart() {
        super.onStart();
        // bind to the background service if necessary
        if (mService == null) {
            // mIntent is built in onCreate under the same null check, so it is set here.
            // initializePlayer does nothing while mService is still null; attaching happens once
            // the binding connects.
            bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
            initializePlayer();
        }
  }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back tears down the player and the service before the default handling runs.
            cleanUpPlayerAndExit();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            // select
            if(mVideoView.isControllerVisible() == false)
            {
                mVideoView.showController();
            }
            // Center only reveals the controls, and the key is consumed so it goes no further.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // update bookmark; until the service has delivered the player the saved bookmark stands
    private String computedPosition() {
        return mPlayer == null ? "" + mAppSettings.getLastVideoPosition(mID) : HelperMethods.computedPosition(mPlayer);
    }

    /**
     * Saves the position both to the bookmark log and locally, then unbinds, releases the player,
     * stops the service and clears the shared service. The position must be read before
     * releasePlayer().
     * computedPosition() must return a string Long.parseLong accepts.
     */
    private void cleanUpPlayer() {
        // set bookmark save
        HelperMethods.logUpdateBookmarkAction(mContext, mAppSettings, mID, computedPosition(), true);
        // write to session
        mAppSettings.setLastVideoPosition(Long.parseLong(computedPosition()), mID);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && mPlayer != null) {
            mPlayer.pause();
        }
        try {
            // Unbinding a connection that is not bound throws IllegalArgumentException, so the
            // error is caught and teardown continues.
            if (mConnection != null) {
                unbindService(mConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBound = false;
        releasePlayer();
        mService = null;
        if (mReceiver != null)
        {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void cleanUpPlayerAndExit() {
        cleanUpPlayer();
        finish();
    }

    @Override
    protected void onPause() {
        // The position is saved on every pause, so leaving the screen by any route keeps the
        // bookmark.
        super.onPause();
        if(misVideo){
            logVideoAction("Paused Video");
        } else {
            logVideoAction("Paused Audio");
        }
        // set bookmark save
        HelperMethods.logUpdateBookmarkAction(mContext, mAppSettings, mID, computedPosition(), true);
        // write to session
        mAppSettings.setLastVideoPosition(Long.parseLong(computedPosition()), mID);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(misVideo){
            logVideoAction("Stopped Video");
        } else {
            logVideoAction("Stopped Audio");
        }
    }

    @Override
    protected void onDestroy() {
        // A screen closed other than by back still gives up its screen receiver (TV only).
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The position is saved once more when state is saved, using the same steps as onPause.
        super.onSaveInstanceState(outState);
        // set bookmark save
        HelperMethods.logUpdateBookmarkAction(mContext, mAppSettings, mID, computedPosition(), true);
        // write to session
        mAppSettings.setLastVideoPosition(Long.parseLong(computedPosition()), mID);
    }


    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the player service, cast the IBinder and get the service instance
            APGPlayerService.LocalBinder binder = (APGPlayerService.LocalBinder) service;
            // Stored in the static field so later instances of this screen reuse this service.
            mService = binder.getService();

            mBound = true;
            initializePlayer();
         }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its instance until cleanUpPlayer runs.
            mBound = false;
        }
    };

    private void releasePlayer() {
        // Back can come before the service connection has delivered the player; there is then
        // nothing to release, and the service, which may not be in the foreground yet, is left.
        if (mPlayer != null) {
            mPlayer.release();
            // The service is stopped too, which takes its notification down.
            stopService(new Intent(mContext, APGPlayerService.class));
        }
    }

    void launchCastMedia(String contentUrl, String contentTitle, String contentDescription, Boolean isLive) {
    }

}
