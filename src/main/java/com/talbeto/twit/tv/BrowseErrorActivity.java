/*
 * Builds a Leanback ErrorFragment with the app name as title, the browse error text and an OK
 * button, and adds it over the activity's content view; pressing OK finishes the activity.
 */
package com.talbeto.twit.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.ErrorFragment;

import com.talbeto.twit.R;

/**
 * Shows the browse screen's error message with a button that closes it.
 */
public class BrowseErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrorFragment errorFragment = new ErrorFragment();
        errorFragment.setTitle(getString(R.string.app_name));
        errorFragment.setMessage(getString(R.string.error_fragment));
        errorFragment.setButtonText(getString(android.R.string.ok));
        errorFragment.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Added straight into android.R.id.content, so the activity needs no layout file of its
        // own.
        getFragmentManager().beginTransaction().add(android.R.id.content, errorFragment).commit();
    }
}
