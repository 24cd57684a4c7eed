/*
 * Stand-in for the Android Support Library's FragmentActivity (com.android.support), which Glide 3
 * names in its Glide.with(...) overloads and instanceof checks. The app's activities are androidx
 * or framework ones, so none is ever one of these; only the type is given here.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * No members here, unlike the Support Library's FragmentActivity, which adds
 * getSupportFragmentManager.
 */
public class FragmentActivity extends Activity {
}
