/*
 * Hosts the main TV browse layout, keeps its browse fragment in a static field, and refreshes
 * in-app purchase data on every resume.
 */
package com.talbeto.twit.tv;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.Constants;
import com.talbeto.twit.R;

public class MainActivityTV extends Activity {
    /**
     * Static, so it holds the fragment from the most recently created instance.
     */
    public static Fragment myMainFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_tv);

        FragmentManager f = getFragmentManager();
        myMainFragment = f.findFragmentById(R.id.main_browse_fragment);
    }
    @Override
    protected void onResume() {
        super.onResume();


        // Exactly one purchase refresh path runs per resume, chosen by Constants.isAmazon().
        if (Constants.isAmazon()) {
            APGInAppPurchaseManager.onResumeAmazonIAPOne();
        }
        else {
            APGInAppPurchaseManager.querySkuDetails();
        }

    }
}
