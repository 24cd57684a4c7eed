/*
 * Forwards the system's screen-on and screen-off broadcasts to ExoVideoActivity.handleScreenOnOff
 * as true or false; any other action is ignored.
 */
package com.talbeto.twit.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talbeto.twit.ExoVideoActivity;

/**
 * Hands the screen turning on or off to the player screen.
 */
public class APGScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            ExoVideoActivity.handleScreenOnOff(true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            ExoVideoActivity.handleScreenOnOff(false);
        }
    }
}
