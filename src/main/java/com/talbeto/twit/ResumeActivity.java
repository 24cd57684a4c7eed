/*
 * Starts ExoVideoActivity with REORDER_TO_FRONT, so an instance already in the task is brought
 * forward rather than a second one stacked, then finishes itself so nothing of it stays on the
 * back stack.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the player's notification: brings the playing episode's screen back to the front.
 */
public class ResumeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ExoVideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
}
