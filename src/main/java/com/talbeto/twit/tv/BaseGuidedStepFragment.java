/*
 * Gives every subclass the app's own Leanback guided-step theme through onProvideTheme, so a
 * subclass need not set one itself.
 */
package com.talbeto.twit.tv;

import androidx.leanback.app.GuidedStepFragment;

import com.talbeto.twit.R;

/**
 * A guided step shown in the app's guided-step theme, for an activity that takes its choice as a
 * T.
 */
public abstract class BaseGuidedStepFragment<T> extends GuidedStepFragment {

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Example_Leanback_GuidedStep;
    }
}
