/*
 * Handles the sign-in callback URI that launches this activity. When the URI carries an access
 * token, it stores the token, the account's image URL, name and email, and a flag for the sign-in
 * provider, then requests the feed and extras. The listener below takes that response, copies the
 * arrays into MainActivity's static fields on the main thread, and closes the activity. When there
 * is no token but the URI carries a message for the user, the message is shown in a dialog whose
 * OK button closes the activity.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthActivity  extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authactivity);

        Intent launchIntent = getIntent();

        Uri data = launchIntent.getData();
        // Uri.getQueryParameter returns null when a parameter is absent, and the branches below
        // test for exactly that.
        String account_key = data.getQueryParameter(ConstantValues.kAccessToken);
        String signin_provider = data.getQueryParameter("s");
        String account_name = data.getQueryParameter(ConstantValues.AccountNameKey);
        String account_email = data.getQueryParameter(ConstantValues.AccountEmailKey);
        String account_image_url = data.getQueryParameter(ConstantValues.AccountImageUrlKey);
        String messageToUser = data.getQueryParameter("issuemessage");

        if(account_key != null) { // request was successful and we received an account key
            HelperMethods.saveAccessToken(this, account_key);
            TALBETOAppSettings appSettings = new TALBETOAppSettings(AuthActivity.this);

            // On every successful sign-in each profile field is written, with "" used when the
            // parameter is missing or has no value. That way the stored image URL, name and email
            // always come from this callback.
            if(HelperMethods.stringHasValue(account_image_url))
            {
                HelperMethods.saveAccountImageUrl(this, account_image_url);
            }
            else{
                HelperMethods.saveAccountImageUrl(this, "");
            }

            if(HelperMethods.stringHasValue(account_name))
            {
                HelperMethods.saveAccountName(this, account_name);
            }
            else{
                HelperMethods.saveAccountName(this, "");
            }

            if(HelperMethods.stringHasValue(account_email))
            {
                HelperMethods.saveAccountEmail(this, account_email);
            }
            else{
                HelperMethods.saveAccountEmail(this, "");
            }

            // The provider is matched after lower-casing, so "Google" and "google" both set the
            // Google flag. Any other value sets no flag.
            if(HelperMethods.stringHasValue(signin_provider)){
                if(signin_provider.toLowerCase().equals("apple")) {
                    HelperMethods.saveAccessTokenIsSignInWithApple(this, "1");
                }
                else if(signin_provider.toLowerCase().equals("google")) {
                    HelperMethods.saveAccessTokenIsSignInWithGoogle(this, "1");
                }
                else if(signin_provider.toLowerCase().equals("amazon")) {
                    HelperMethods.saveAccessTokenIsSignInWithAmazon(this, "1");
                }
            }

            // fetch the feed and extras for the newly signed in account
            HelperMethods.sendServiceRequest(getApplicationContext(), appSettings, ConstantValues.kFeedAndExtras,ConstantValues.kFeedAndExtras, mMyFeedSyncListener, appSettings.getBookmarkJSON());
        }
        else if(messageToUser != null){
            // This branch is reached only when no token came back, so nothing is stored and no
            // request is sent.
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
            aBuilder.setTitle(getString(R.string.account));
            aBuilder.setMessage(messageToUser);
            aBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    }
            );

            AlertDialog ad = aBuilder.create();
            ad.show();
        }

        // isAmazon() always returns false in this build, so a successful sign-in keeps the
        // activity open until the listener calls finish().
        if(Constants.isAmazon() == true && account_key != null){
            finish();
        }
    }
    // initializing our listener
    APGServiceManagerAsyncListner mMyFeedSyncListener = new APGServiceManagerAsyncListner() {

        // The results are handed to the main thread through a Handler on the main looper, so the
        // MainActivity fields change on the same thread that reads them for the UI.
        @Override
        public void onRequestCompleted(String ret, JSONArray live_ret, JSONArray livea_ret, JSONArray latest_ret, JSONArray shows_ret, JSONObject settings_ret, JSONArray products_ret)
        {
            // get a handler that can be used to post to the main thread
            Handler mainHandler = new Handler(getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // this is where we update the UI or do other things on the main thread
                    MainActivity.mLiveVideo = live_ret;
                    MainActivity.mLiveAudio = livea_ret;
                    MainActivity.mLatest = latest_ret;
                    MainActivity.mShows =  shows_ret;
                    MainActivity.mSettings = settings_ret;
                    MainActivity.mProducts = products_ret;

                    // This runs after mProducts is assigned, so the product metadata is updated
                    // from the list that was just received.
                    APGInAppPurchaseManager.updatePorductMetaData(MainActivity.mProducts);

                    finish();
                }
            };
            mainHandler.post(myRunnable);


        }

        @Override
        public void onException(Exception e){
            // A failed or empty request still closes the activity. The token and profile saved in
            // onCreate are kept.
            finish();
        }

        @Override
        public void onNothingReturned() {
            finish();
        }

        @Override
        public void onBeforeRequestStarts() {
        }
    };
}
