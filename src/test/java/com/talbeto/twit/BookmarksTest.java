/*
 * Checks how TALBETOAppSettings keeps playback positions per episode id: merging from the service
 * only when the service's copy is newer, migrating the old position key into the new one, and
 * moving prefixed names onto bare episode ids. Positions are read back through
 * getLastVideoPosition and the bookmark JSON, and MainActivity is launched through the splash
 * screen where the merge on launch is needed.
 */
package com.talbeto.twit;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Bookmarks saved per episode id, migrated from the old key, merged from the service's
 * bookmarks when newer.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.service();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void serviceBookmarksReplaceLocalOnesOnlyWhenNewer() {
        MainActivity main = launchMain();
        TALBETOAppSettings settings = new TALBETOAppSettings(main);
        // an old local bookmark, and a newer one the device left on the service
        settings.setLastVideoPosition(5_000, "1002", 1_000);
        // Sends 75000 ms for 1002 to the service; the wait ends once "ub1002" has left
        // PendingServiceCalls, which the test takes as the service holding the bookmark.
        HelperMethods.logUpdateBookmarkAction(main, settings, "1002", "75000", true);
        TestSupport.waitFor("the service to keep the bookmark",
                () -> !app.getSharedPreferences("PendingServiceCalls", 0).contains("ub1002"));

        // Launching again loads the service's bookmarks, and its 75000 replaces the local 5000,
        // whose time of 1000 is older.
        launchMain();
        assertEquals(75_000, new TALBETOAppSettings(app).getLastVideoPosition("1002"));

        // Times in this JSON are seconds, an hour back, so older than the bookmark just saved;
        // positions are seconds too, as 30 becomes 30000 ms.
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        new TALBETOAppSettings(app).updateBookmarksFromJSON("[{\"id\":\"1002\",\"position\":10,\"t\":" + hourAgo + "},"
                + "{\"id\":\"1000\",\"position\":30,\"t\":" + hourAgo + "}]", new JSONArray(), new JSONArray(), MainActivity.mShows);
        // 1002 keeps 75000 because its local time is newer; 1000 had no local bookmark, so the
        // service's 30 s is taken.
        assertEquals(75_000, new TALBETOAppSettings(app).getLastVideoPosition("1002"));
        assertEquals(30_000, new TALBETOAppSettings(app).getLastVideoPosition("1000"));
    }

    @Test
    public void oldPositionsMigrateAndPrefixedIdsAreKeyedByEpisodeId() throws Exception {
        // old key: bare milliseconds; new key: {p, t}, some still under "show_id" names
        app.getSharedPreferences(TALBETOAppSettings.USER_SETTINGS, 0).edit()
                .putString("LastVideoPosition", "{\"1001\":60000,\"show_1002\":30000,\"2001\":1000}")
                .putString("LastVideoPositionNew", "{\"2001\":{\"p\":8000,\"t\":5},\"security_2000\":{\"p\":7000,\"t\":6},\"roundup_1000\":{\"p\":4000,\"t\":7}}")
                .commit();

        // The migrated positions are already readable right after construction.
        TALBETOAppSettings settings = new TALBETOAppSettings(app);

        // an old position is copied unless the new key has that id already
        assertEquals(60_000, settings.getLastVideoPosition("1001"));
        assertEquals(30_000, settings.getLastVideoPosition("1002"));
        assertEquals(30_000, settings.getLastVideoPosition("show_1002"));
        // 2001 is in both keys, and the new key's 8000 wins over the old 1000.
        assertEquals(8_000, settings.getLastVideoPosition("2001"));
        // prefixed names move to the bare episode id, keeping p and t
        assertEquals(7_000, settings.getLastVideoPosition("2000"));
        assertEquals(6, settings.getBookmarkJSON().getJSONObject("2000").getLong("t"));
        assertEquals(4_000, settings.getLastVideoPosition("1000"));
        // Writing under a prefixed name also lands on the bare id.
        settings.setLastVideoPosition(9_000, "show_1001");
        assertEquals(9_000, settings.getLastVideoPosition("1001"));
        // opening the settings again copies no old position over newer progress
        settings.setLastVideoPosition(45_000, "1002");
        assertEquals(45_000, new TALBETOAppSettings(app).getLastVideoPosition("1002"));
        List<String> keys = names(settings.getBookmarkJSON());
        // Only bare ids remain, five in all: no prefixed name is left beside the entry it moved
        // to.
        assertEquals(Arrays.asList("1000", "1001", "1002", "2000", "2001"), keys);
    }

    /**
     * Sorted because JSONObject gives no fixed key order.
     */
    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        object.keys().forEachRemaining(names::add);
        Collections.sort(names);
        return names;
    }

    private static MainActivity launchMain() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return TestSupport.next(splash, MainActivity.class);
    }
}
