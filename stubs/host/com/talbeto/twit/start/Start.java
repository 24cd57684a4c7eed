/*
 * The start examples: Robolectric stands in for the Android device and does the host's part. It
 * starts the stand-in service on this machine, points the app at it (twit.service.url), launches
 * the app's launcher activity as Android would, lets the splash finish, opens what the splash
 * starts and prints what that screen shows. Run as the README says (mvn ... -Dtest=Start#phone or
 * Start#tv); not part of the test suite.
 */
package com.talbeto.twit.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.google.android.material.tabs.TabLayout;
import com.talbeto.twit.MainActivity;
import com.talbeto.twit.R;
import com.talbeto.twit.standin.TwitServiceStandIn;
import com.talbeto.twit.tv.MainActivityTV;
import com.talbeto.twit.tv.MainFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void phone() throws Exception {
        Activity main = launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i > 0 ? " | " : "").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + titles);
        System.out.println(tabs.getTabAt(tabs.getSelectedTabPosition()).getText() + ":");
        printTexts(main.getWindow().getDecorView(), R.id.itemttitle);
    }

    @Test
    @Config(qualifiers = "television")
    public void tv() throws Exception {
        Activity main = launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLeanbackLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        System.out.println(main.getTitle() + " rows:");
        ObjectAdapter rows = ((MainFragment) MainActivityTV.myMainFragment).getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            StringBuilder items = new StringBuilder();
            ArrayObjectAdapter cards = (ArrayObjectAdapter) row.getAdapter();
            for (int j = 0; j < Math.min(cards.size(), 3); j++) {
                items.append(j > 0 ? " | " : "").append(((JSONObject) cards.get(j)).optString("title"));
            }
            System.out.println("  " + row.getHeaderItem().getName() + ": " + items + (cards.size() > 3 ? " | ..." : ""));
        }
    }

    /**
     * Starts the service and the launcher activity, waits for the splash to open the next screen
     * and returns that screen, resumed.
     */
    private static Activity launch(Intent launcher) throws Exception {
        TwitServiceStandIn service = TwitServiceStandIn.start(0);
        System.setProperty("twit.service.url", service.url());
        System.out.println("Service stand-in at " + service.url());
        System.out.println("Launching " + launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(20);
        }
        System.out.println("Opened " + next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return main;
    }

    private static void printTexts(View view, int id) {
        if (view.getId() == id && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), id);
            }
        }
    }
}
