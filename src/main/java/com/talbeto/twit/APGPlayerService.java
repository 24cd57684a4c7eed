/*
 * Plays one media stream from a started and bindable service, using an ExoPlayer, a
 * PlayerNotificationManager and a MediaSessionCompat. Each start intent carries the stream URL,
 * id, title and description, and may also carry an image path and a resume flag. onStartCommand
 * builds a new player, seeks to the saved position when resuming, then wires the notification
 * manager and the media session to that player. The notification listener makes the service
 * foreground when a notification is posted and stops it when the notification is cancelled. Bound
 * clients reach the current player, URL and id through LocalBinder.
 */
package com.talbeto.twit;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.talbeto.twit.tv.APGScreenOnOffReceiver;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import java.io.File;

public class APGPlayerService extends Service  {

    /**
     * A single binder is returned for every bind; it hands same-process clients this instance.
     */
    private final IBinder mBinder = new LocalBinder();

    private SimpleExoPlayer player;
    private PlayerNotificationManager playerNotificationManager;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private TALBETOAppSettings mAppSettings;
    private Context mContext;
    private String mVIDEOURL;
    private String mID;
    private String mTitle;
    private String mDescription;
    private String mImagePath;
    /**
     * Stays false unless a start intent carries "resume" greater than zero.
     */
    private Boolean mAutoResume = false;
    private APGScreenOnOffReceiver mReceiver;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The notification manager is detached before the player is released, so it stops using
        // the player first. After a sticky restart with a null intent none of them was built.
        if (player != null) {
            mediaSession.release();
            playerNotificationManager.setPlayer(null);
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service, and onDestroy then releases the player and
        // session.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings are rebuilt on every start, including a sticky restart with no intent.
        mContext = this;
        mAppSettings = new TALBETOAppSettings(mContext);

        // A sticky restart delivers a null intent, so no new stream is set up and the service just
        // keeps running.
        if (intent == null) {
            return START_STICKY;
        }

        // Missing keys give null strings here; the extras bundle itself must be present.
        mVIDEOURL = intent.getExtras().getString("url");
        mID = intent.getExtras().getString("id");
        mTitle = intent.getExtras().getString("title");
        mDescription = intent.getExtras().getString("description");

        // Without "imagepath" in the intent, the path from an earlier start is kept.
        if(intent.getExtras().containsKey("imagepath")) {
            mImagePath = intent.getExtras().getString("imagepath");
        }

        // Any positive int enables resume, for example 1; a missing key reads as 0, so playback
        // starts from the beginning.
        mAutoResume = (intent.getExtras().getInt("resume", 0) > 0);

        // A start while a stream is set up replaces it: the previous session and player are
        // released. The previous notification manager is left, not detached, since detaching it
        // cancels its notification and so stops this service; the new one takes over its
        // notification id.
        if (player != null) {
            mediaSession.release();
            player.release();
        }
        // Each start builds a fresh player, and playWhenReady starts playback as soon as the media
        // is prepared.
        player = new SimpleExoPlayer.Builder(mContext).build();
        MediaItem mediaItem = MediaItem.fromUri(mVIDEOURL);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);

        // Seeks only when this id has a positive saved position and resume was asked for; with a
        // saved 90000 and resume=1, playback starts at 90000 ms, since seekTo takes milliseconds.
        if (mAppSettings.getLastVideoPosition(mID) > 0 && mAutoResume) {
            player.seekTo(mAppSettings.getLastVideoPosition(mID));
            // Log that the video is being resumed.
            HelperMethods.logUpdateBookmarkAction(this, mAppSettings, mID, mAppSettings.getLastVideoPosition(mID) + "", true);
        }
        // Captured so the anonymous adapter below can pass the service as the PendingIntent
        // context; inside the adapter, this would be the adapter itself.
        final APGPlayerService context = this;

        PlayerNotificationManager.Builder notificationBuilder = new PlayerNotificationManager.Builder(this, ConstantValues.PLAYBACK_NOTIFICATION_ID, ConstantValues.PLAYBACK_CHANNEL_ID,
            new PlayerNotificationManager.MediaDescriptionAdapter() {
                @Override
                public String getCurrentContentTitle(Player Player) {
                    return mTitle;
                }

                @Override
                public String getCurrentContentText(Player Player) {
                    return mDescription;
                }

                @Override
                public Bitmap getCurrentLargeIcon(Player Player, PlayerNotificationManager.BitmapCallback callback) {
                    // Falls back to the launcher icon when no path was given or the file is gone;
                    // the bitmap is returned directly, so the callback is not used.
                    if(mImagePath == null){
                        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    }

                    File Imagefile = new File(mImagePath);
                    if(Imagefile.exists()) {
                        return BitmapFactory.decodeFile(mImagePath);
                    }else
                        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }

                @Override
                public PendingIntent createCurrentContentIntent(Player player) {
                    Intent i = new Intent(getApplicationContext(), ResumeActivity.class);
                    // Tapping the notification opens ResumeActivity; request code 0 with
                    // FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
                    return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                }
        });

        notificationBuilder.setChannelNameResourceId(R.string.app_name).setNotificationListener(new PlayerNotificationManager.NotificationListener() {

                @Override
                public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                    // Each post calls startForeground with the notification, which keeps the
                    // service in the foreground while the notification is shown.
                    startForeground(notificationId, notification);
                }

                @Override
                public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                    // Once the notification is cancelled, for example by the user dismissing it,
                    // the service stops and onDestroy cleans up.
                    stopSelf();
                }

            });
        playerNotificationManager = notificationBuilder.build();

        playerNotificationManager.setPlayer(player);
        // The session is created after the notification manager gets the player; its token is
        // passed on only after the session exists.
        mediaSession = new MediaSessionCompat(this, ConstantValues.MEDIA_SESSION_TAG);
        mediaSession.setActive(true);
        // On TV, the session also claims media buttons and transport controls.
        if(HelperMethods.isTV(mContext)){
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
        playerNotificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        // Must run after mediaSession is created, because updateMetadata writes to it; the artist
        // is a fixed string.
        updateMetadata(mTitle, mDescription, mImagePath, "TWiT.tv");
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // The connector routes media session commands such as play and pause to the player.
        mediaSessionConnector.setPlayer(player);

        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    /**
     * Null before the first start that carries an intent, and after onDestroy.
     */
    public ExoPlayer getplayerInstance(){
        return player;
    }

    public String getURL(){
        return mVIDEOURL;
    }

    public String getID(){
        return mID;
    }

    /**
     * Publishes session metadata only on API 21 and later; the subtitle and icon keys are left out
     * when null, and the duration is the player's value at the moment of the call.
     */
    private void updateMetadata(String title, String description, String iconUri, String podcastName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaMetadataCompat.Builder metadata =
                    new MediaMetadataCompat.Builder();

            metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
            if (description != null) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description);
            }
            if (iconUri != null) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUri);
            }
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, podcastName);
            if (player != null) {
                metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
            }
            mediaSession.setMetadata(metadata.build());
        }
    }

    /**
     * Lets clients in the same process call this service's public getters directly after binding.
     */
    public class LocalBinder extends Binder {
        public APGPlayerService getService() {
            // Return this service instance so clients can call public methods
            return APGPlayerService.this;
        }
    }
}
