/*
 * Drives the launch path under Robolectric: each test builds the splash activity, lets TestSupport
 * follow it to the main activity it starts, and then checks the static feed arrays and tab layout
 * the main screen keeps. Because those arrays are static, they outlive the activities within a
 * test, which the cache test relies on by clearing one and launching again.
 */
package com.talbeto.twit;

import com.talbeto.twit.tv.MainActivityTV;
import com.talbeto.twit.tv.MainFragment;
import com.talbeto.twit.tv.SplashScreenActivityTV;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The splash asks the service for the feed, caches it and opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Runs before every test; the returned handle is not kept because these tests only read
        // what the activities stored.
        TestSupport.service();
    }

    @Test
    public void phoneSplashLoadsFeedAndOpensMainActivity() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        MainActivity main = TestSupport.next(splash, MainActivity.class);

        // These counts match the sample feed: four latest episodes, three shows, and the five
        // tabs.
        assertEquals(4, MainActivity.mLatest.length());
        assertEquals(3, MainActivity.mShows.length());
        assertEquals(5, MainActivity.tabs.getTabCount());
        // the cached feed keeps the feed but not the device id or the owned SKUs
        JSONObject cached = new JSONObject(HelperMethods.readFromFile(main, "feed.json"));
        assertTrue(cached.has("feed"));
        assertFalse(cached.has("apgdid"));
        assertFalse(cached.has("os"));
    }

    @Test
    @Config(qualifiers = "television")
    public void tvSplashLoadsFeedAndOpensMainActivityTV() {
        SplashScreenActivityTV splash = Robolectric.buildActivity(SplashScreenActivityTV.class).setup().get();
        TestSupport.next(splash, MainActivityTV.class);

        assertEquals(4, MainFragment.mLatest.length());
        // Only a lower bound is checked, so the row count beyond the shows may vary.
        assertTrue(((MainFragment) MainActivityTV.myMainFragment).getAdapter().size() > 3);
    }

    @Test
    public void splashLoadsTheCachedFeedBeforeTheServiceAnswers() {
        SplashScreenActivity first = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TestSupport.next(first, MainActivity.class);
        // No wait follows the second setup(), so the four episodes seen next can only come from
        // the feed.json the first launch saved.
        MainActivity.mLatest = null;

        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        assertEquals(4, MainActivity.mLatest.length());
    }
}
