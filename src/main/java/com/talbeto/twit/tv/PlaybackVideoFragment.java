/*
 * Plays one media URL given by intent extras through a Leanback transport-control glue. onCreate
 * reads the extras, wires a MediaPlayerAdapter into the glue hosted by this fragment, registers a
 * callback and then sets the data source. Once prepared, playback can seek to the saved position
 * before starting, and completion finishes the activity. onPause stores the computed position
 * through both the bookmark log and local settings, then pauses and finishes, so leaving the
 * screen ends playback. The context, settings and activity are static and refer to the last
 * created instance.
 */
package com.talbeto.twit.tv;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.MediaPlayerAdapter;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.PlaybackControlsRow;

import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.HelperMethods;

/*
 * Handles video playback with media controls.
 */
public class PlaybackVideoFragment extends VideoSupportFragment {
    private static final String TAG = "PlaybackVideoFragment";




    /**
     * Intent extra keys read from the hosting activity; ARG_RESUME counts by presence, and its
     * value is never read.
     */
    public static final String ARG_TITLE = "arg_title";
    public static final String ARG_DESCRIPTION = "arg_description";
    public static final String ARG_ID = "arg_id";
    public static final String ARG_URL = "arg_url";
    public static final String ARG_RESUME = "arg_resume";
    public static final String ARG_ISVIDEO = "arg_isvideo";




    private  PlaybackTransportControlGlue<MediaPlayerAdapter> mTransportControlGlue;

    String mTitle;
    String mDescription;
    String mID;
    boolean mRESUME  = false;
    String mURL;


    /**
     * Static, written in each onCreate and read from the player callbacks and onPause.
     */
    private static Context mContext;
    private static TALBETOAppSettings mAppSettings;
    private static Activity mActivity;

    MediaSessionCompat mediaSession;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mActivity = getActivity();
        mAppSettings = new TALBETOAppSettings(mContext);

        mTitle = getActivity().getIntent().getStringExtra(PlaybackVideoFragment.ARG_TITLE);
        mDescription = getActivity().getIntent().getStringExtra(PlaybackVideoFragment.ARG_DESCRIPTION);
        mURL = getActivity().getIntent().getStringExtra(PlaybackVideoFragment.ARG_URL);
        mID = getActivity().getIntent().getStringExtra(PlaybackVideoFragment.ARG_ID);
        // True whenever the extra exists, even if its value is false.
        mRESUME = getActivity().getIntent().hasExtra(PlaybackVideoFragment.ARG_RESUME);


        // Modern Video support
        VideoSupportFragmentGlueHost glueHost = new
                VideoSupportFragmentGlueHost(this);

        MediaPlayerAdapter playerAdapter = new MediaPlayerAdapter(getActivity());

        // With repeat off, reaching the end triggers onPlayCompleted, which closes the activity.
        playerAdapter.setRepeatAction(PlaybackControlsRow.RepeatAction.INDEX_NONE);

        mTransportControlGlue = new PlaybackTransportControlGlue<>(
                getActivity(), playerAdapter);

        mTransportControlGlue.setHost(glueHost);
        mTransportControlGlue.setTitle(mTitle);
        mTransportControlGlue.setSubtitle(mDescription);
        mTransportControlGlue.setSeekEnabled(true);
        mTransportControlGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
            @Override
            public void onPreparedStateChanged(PlaybackGlue glue) {

                // Acts only once preparation has finished, not when the prepared state is cleared.
                if (glue.isPrepared()) {

                    // Example: a saved value of 125000 with the resume extra seeks to 125000 ms
                    // and logs that position; without the extra, or with 0 saved, playback starts
                    // at the beginning.
                    if (mAppSettings.getLastVideoPosition(mID) > 0 && mRESUME ) {

                        mTransportControlGlue.seekTo(mAppSettings.getLastVideoPosition(mID));
                        HelperMethods.logUpdateBookmarkAction(mContext, mAppSettings, mID, mAppSettings.getLastVideoPosition(mID) + "", true);

                    }
                    mTransportControlGlue.play();
                }

            }
            @Override
            public void onPlayCompleted(PlaybackGlue glue) {
                super.onPlayCompleted(glue);
                mActivity.finish();
            }
        });

        // The callback is registered before the source is set, so it is in place when preparation
        // completes.
        playerAdapter.setDataSource(Uri.parse(mURL));

    }


    /**
     * Builds media-session metadata only on API 21 and above; a null subtitle or artUri is left
     * out, the media id goes under the artist key, and the duration comes from the glue when it
     * exists.
     */
    private void updateMetadata(String title, String subtitle, String artUri, String mediaId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

            // To provide most control over how an item is displayed set the
            // display fields in the metadata
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
            if (subtitle != null) {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
            }
            // And at minimum the title and artist for legacy support
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaId);

            if (artUri != null) {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artUri);
            }

            if (mTransportControlGlue != null) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mTransportControlGlue.getDuration());
            }
            mediaSession.setMetadata(metadataBuilder.build());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mTransportControlGlue != null) {
            // The same computed value is logged and, parsed to a long, saved locally; a later
            // resume seeks to this position.
            HelperMethods.logUpdateBookmarkAction(mContext, mAppSettings, mID, computedPosition(), true);
            mAppSettings.setLastVideoPosition(Long.parseLong(computedPosition()), mID);
            mTransportControlGlue.pause();
            // Finishing here means pausing ends the session, and playback starts again only from a
            // new intent.
            mActivity.finish();
        }
    }

    private String computedPosition() {
        // Delegates to HelperMethods with the current position and duration, returning the
        // position as a numeric string.
        return HelperMethods.computedPosition(mTransportControlGlue.getCurrentPosition(), mTransportControlGlue.getDuration());
    }
}
