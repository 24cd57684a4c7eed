/*
 * Splash screen that loads the last saved feed from feed.json, if it exists, into either the TV
 * fragment or the phone activity, and starts a cleanup of temporary files. It then sends a
 * "FeedAndExtras" service request that includes the bookmark JSON. On success, the listener stores
 * the returned arrays in static fields of MainFragment or MainActivity, chosen by whether the
 * device is a TV, and updates product metadata. Except on Amazon, it then opens the matching main
 * screen and closes itself; on Amazon it refreshes the existing screens in place. Errors and empty
 * replies also open the main screen.
 */
package com.talbeto.twit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.talbeto.twit.tv.MainActivityTV;
import com.talbeto.twit.tv.MainFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    private TALBETOAppSettings mAppSettings;
    private AppCompatActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelperMethods.setup(this, mAppSettings);

        mActivity = this;

        // Created before the request below, which reads both settings and bookmarks from it.
        mAppSettings = new TALBETOAppSettings(this);

        // load saved feed
        if (getFileStreamPath("feed.json").exists()) {
            //load obj from file
            if(HelperMethods.isTV(SplashScreenActivity.this)) {
                MainFragment.loadFeedFromFile(SplashScreenActivity.this);
            }
            else {
                MainActivity.loadFeedFromFile(SplashScreenActivity.this);
            }
        }

        //cleanup cached files on new run - this will save data
        APGCleanupTempFiles myAPGCleanupTempFiles = new APGCleanupTempFiles(this);
        myAPGCleanupTempFiles.execute();

        Context applicationContext = getApplicationContext();
        // The listener field is set when the instance is constructed, before onCreate runs, so it
        // is never null when passed here.
        HelperMethods.sendServiceRequest(applicationContext, mAppSettings, "FeedAndExtras", "FeedAndExtras", mMySyncListener, mAppSettings.getBookmarkJSON());
    }//end oncreate
    //begin inner classes
    APGServiceManagerAsyncListner mMySyncListener = new APGServiceManagerAsyncListner() {

        @Override
        public void onRequestCompleted(String result, JSONArray liveVideo, JSONArray liveAudio, JSONArray latest, JSONArray shows, JSONObject settings, JSONArray products) {

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // This runs inside a post to the main looper, so the static fields are written
                    // and the screens are started or refreshed on the main thread, whichever
                    // thread delivered the result.
                    if(HelperMethods.isTV(mActivity)) {
                        MainFragment.mLiveVideo = liveVideo;
                        MainFragment.mLiveAudio = liveAudio;
                        MainFragment.mLatest = latest;
                        MainFragment.mShows = shows;
                        MainFragment.mSettings = settings;
                        MainFragment.mProducts = products;
                        // Reads back the static field assigned just above, so the product metadata
                        // matches the arrays that were just stored.
                        APGInAppPurchaseManager.updatePorductMetaData(MainFragment.mProducts);

                    }
                    else{
                        MainActivity.mLiveVideo = liveVideo;
                        MainActivity.mLiveAudio = liveAudio;
                        MainActivity.mLatest = latest;
                        MainActivity.mShows = shows;
                        MainActivity.mSettings = settings;
                        MainActivity.mProducts = products;
                        APGInAppPurchaseManager.updatePorductMetaData(MainActivity.mProducts);
                    }

                    // on Amazon the rows are refreshed in place instead of starting the main screen
                    if (!Constants.isAmazon()) {
                        if(HelperMethods.isTV(mActivity)) {
                            Intent i = new Intent(SplashScreenActivity.this, MainActivityTV.class);
                            startActivity(i);
                        }
                        else {
                            Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                            startActivity(i);
                        }
                        // Finishing removes the splash screen from the back stack, so pressing
                        // Back on the main screen does not return here.
                        finish();
                    } else {




                        //load everything in background
                        if(HelperMethods.isTV(mActivity)) {
                            // loadRows can throw JSONException; it is only printed, so the rows
                            // stay as they were when the new data cannot be parsed.
                            try {
                                ((MainFragment) MainActivityTV.myMainFragment).loadRows();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            //refresh live video wedget
                            if (MainActivity.mMainActivity != null) {
                                // When no main activity instance exists yet, this step is skipped
                                // and only the fragments are refreshed.
                                MainActivity.mMainActivity.refreshLiveStreamButtons();
                            }
                            HelperMethods.refreshFragmetns();
                        }
                    }
                }
            });


        }

        @Override
        public void onBeforeRequestStarts() {

        }

        @Override
        public void onException(Exception e) {

            // The exception's localized message goes to the main screen as the "errormessage"
            // extra, and the static feed fields are left as the saved file set them.
            if(HelperMethods.isTV(mActivity)) {
                Intent i = new Intent(SplashScreenActivity.this, MainActivityTV.class);
                i.putExtra("errormessage", e.getLocalizedMessage());
                startActivity(i);
            }
            else {
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                i.putExtra("errormessage", e.getLocalizedMessage());
                startActivity(i);
            }
            finish();

        }

        @Override
        public void onNothingReturned() {

            // No extra is passed, so the main screen starts with whatever feed was loaded from
            // feed.json, if any.
            if(HelperMethods.isTV(mActivity)) {
                Intent i = new Intent(SplashScreenActivity.this, MainActivityTV.class);
                startActivity(i);
            }
            else {
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(i);
            }
            finish();


        }

    };

}
