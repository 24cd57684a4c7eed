package com.talbeto.twit.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.ConstantValues;
import com.talbeto.twit.R;

/*
 * Details activity that hosts the TV details layout
 */
public class DetailsActivity extends Activity {
    public static final String EPISODE = "episode";
    public static final String MOVIE = "Movie";
    public static final String SHARED_ELEMENT_NAME = "hero";

    private TALBETOAppSettings mAppSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_tv);


        // Kept for onActivityResult, which reads the bookmarks from it.
        mAppSettings = new TALBETOAppSettings(this);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result RendezvousLink_COMPLETE_ID for request ACCOUNT_ACTION_ID refreshes purchases.
        // Every other result is ignored.
        if(requestCode == ConstantValues.ACCOUNT_ACTION_ID) {

            if(resultCode == ConstantValues.RendezvousLink_COMPLETE_ID) {
                //Refresh purchases with the current bookmarks
                APGInAppPurchaseManager.refreshPurhcases(mAppSettings.getBookmarkJSON());

            }
        }
    }
}
