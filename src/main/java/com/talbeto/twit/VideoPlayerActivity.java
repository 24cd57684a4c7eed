package com.talbeto.twit;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {

        private static final String PLAYBACK_TIME = "play_time";
        private String mID;
        private TextView mBufferingTextView;
        // Variables for playing the video
        private VideoView mVideoView;
        private String mVIDEOURL;
        private TALBETOAppSettings mAppSettings;
        private Boolean mAutoResume = false; //default is false

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.videoplayer);

            mAppSettings = new TALBETOAppSettings(this);

            // Get extra
            mVIDEOURL = getIntent().getStringExtra("url");
            mID = getIntent().getStringExtra("id");
            // Any positive "resume" extra turns auto-resume on. A missing extra reads as 0, so
            // playback starts from the beginning.
            mAutoResume = getIntent().getIntExtra("resume", 0) > 0;

            mVideoView = (VideoView) findViewById(R.id.videoview);
            mBufferingTextView = (TextView) findViewById(R.id.buffering_textview);

            MediaController controller = new MediaController(this);
            controller.setMediaPlayer(mVideoView);

            mVideoView.setMediaController(controller);

        }

        @Override
        protected void onStart() {
            super.onStart();
            // The player is built in onStart and released in onStop. The resume point therefore
            // comes from the stored bookmark, not from a saved bundle.
            initializePlayer();
        }

        @Override
        protected void onPause() {
            super.onPause();

            // The position is logged as a bookmark and stored locally under this video's id.
            // onSaveInstanceState does it again while the video still plays.
            HelperMethods.logUpdateBookmarkAction(this, mAppSettings, mID, mVideoView.getCurrentPosition() + "", true);
            mAppSettings.setLastVideoPosition(mVideoView.getCurrentPosition(), mID);


            // Below API level 24 the video is paused here
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Pause the video
                mVideoView.pause();
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
            releasePlayer();
        }

        // Save the current playback position as bookmark. From Android 9 this runs after onStop,
        // whose stopPlayback makes the position read 0, so it is saved only while the video still
        // plays; onPause has saved it already.
        @Override
        protected void onSaveInstanceState(Bundle currentState) {
            super.onSaveInstanceState(currentState);

            if (mVideoView.isPlaying()) {
                HelperMethods.logUpdateBookmarkAction(this, mAppSettings, mID, mVideoView.getCurrentPosition() + "", true);
                mAppSettings.setLastVideoPosition(mVideoView.getCurrentPosition(), mID);
            }

        }

        private void initializePlayer() {
            // Show the "Buffering" message in case of buffer delays
            mBufferingTextView.setVisibility(VideoView.VISIBLE);

            // Build the media path with Uri.parse(), then set the URI for the VideoView
            Uri videoUri = getMedia(mVIDEOURL);
            mVideoView.setVideoURI(videoUri);

            // Listener for onPrepared() event (media is buffered and ready)
            mVideoView.setOnPreparedListener(
                    new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Hide buffering message
                            mBufferingTextView.setVisibility(VideoView.INVISIBLE);

                            // A stored position is used only when it is above 0 and the caller
                            // asked to resume.
                            if (mAppSettings.getLastVideoPosition(mID) > 0 && mAutoResume) {
                                // Positions are in milliseconds, for example 90000 resumes at
                                // 1:30.
                                mVideoView.seekTo(Integer.parseInt("" + mAppSettings.getLastVideoPosition(mID)));
                            } else {
                                // Skipping to 1 shows the first frame of the video.
                                mVideoView.seekTo(1);
                            }

                            // Start playing!
                            mVideoView.start();
                        }
                    });

            // Listener for onCompletion() event (runs after media has finished
            // playing)
            mVideoView.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            // Return the video position to the start.
                            mVideoView.seekTo(0);

                            //reset bookmark since we got to end
                            mAppSettings.setLastVideoPosition(0L, mID);

                            finish();
                        }
                    });
        }

        private void releasePlayer() {
            mVideoView.stopPlayback();
        }


        // Get a Uri for the media sample regardless of whether that sample is
        // embedded in the app resources or available on the internet.
        private Uri getMedia(String mediaName) {
            if (URLUtil.isValidUrl(mediaName)) {
                // Media name is a valid URL
                return Uri.parse(mediaName);
            } else {
                // Media is a local raw resource
                return Uri.parse("android.resource://" + getPackageName() +
                        "/raw/" + mediaName);
            }
        }
    }
