/*
 * Puts a PlaybackVideoFragment into the activity's content view the first time the activity is
 * created.
 */
package com.talbeto.twit.tv;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Plays on TV: hosts PlaybackVideoFragment, which reads its ARG_ extras from this activity's
 * intent.
 */
public class PlaybackActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment added before, so adding another
        // here would stack a second player.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PlaybackVideoFragment())
                    .commit();
        }
    }
}
