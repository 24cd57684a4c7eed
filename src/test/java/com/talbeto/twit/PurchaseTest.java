/*
 * Checks the purchase manager and the About tab's subscription section against the local service.
 * Billing never grants a purchase, so every paid state is built by registering owned SKUs for a
 * freshly made account and then tapping Restore. Most tests follow the same path: openAbout
 * (splash, then main activity, then tab 4), then signIn (sign up, verify over HTTP, add SKUs, sign
 * in), then restore. restore taps Restore and waits for a new ownedskus request and for an
 * expected view to become visible. Button taps are confirmed through the logaction requests the
 * service records. Hidden views must be View.GONE, not merely invisible.
 */
package com.talbeto.twit;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talbeto.twit.tv.MainActivityTV;
import com.talbeto.twit.tv.SplashScreenActivityTV;
import com.talbeto.twit.tv.TVDialogActivity;
import com.talbeto.twit.ui.main.AboutFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Products and owned SKUs in the purchase manager, the upgrade message, and the
 * About tab with its subscription section. Billing answers unpaid; paid states come only from
 * addOwnedSku on the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Seconds in a day (86400), because the SKU field ed is in epoch seconds; the canceled-notice
     * test multiplies by 1000 to get milliseconds for DateFormat.
     */
    private static final long DAY = 24 * 3600;

    /**
     * Passed as both password and confirmation on sign up and again on sign in, so the account
     * signIn creates can log in.
     */
    private static final String PASSWORD = "secret-pass";
    /**
     * Sign up and sign in report nothing back here; signIn instead waits on the service's recorded
     * request and on the stored account.
     */
    private static final APGServiceManagerSignUpAsyncListner NO_REPLY = new APGServiceManagerSignUpAsyncListner() {
        public void onBeforeRequestStarts() {
        }

        public void onRequestCompleted(String message, JSONArray issues, Boolean successful) {
        }

        public void onNothingReturned() {
        }

        public void onException(Exception ex) {
        }
    };

    /**
     * Set by launch; openAbout, signIn and the intent helpers all read it, so a test must launch
     * before using them.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Calling TestSupport.service() before each test makes sure the service is running before
        // any activity starts.
        TestSupport.service();
    }

    @Test
    public void productsComeFromTheFeedAndPurchasesThroughBillingGrantNothing() {
        // Nothing is signed in or owned, so the subscription section is in its unpaid layout.
        AboutFragment about = openAbout();

        APGProduct month = APGInAppPurchaseManager.Subscription1Month;
        // The title-with-price text is the title followed by a space with an empty price part; the
        // button labels below match it.
        assertEquals("Monthly ", month.ProductTitleWithPrice());
        assertEquals("Ad-free shows and early access, billed yearly.", APGInAppPurchaseManager.Subscription1Year.ProductDescription());
        assertTrue(month.AvailableForPurchase());
        assertShown(about, R.id.TextView_SubscriptionSection, R.id.Button_Monthly, R.id.Button_Yearly, R.id.Button_Restore);
        assertHidden(about, R.id.TextView_SubscriptionSectionActive, R.id.TextView_SubscriptionSectionCanceled,
                R.id.TextView_SubscriptionSectionGracePeriod, R.id.Button_UpgradSubscription, R.id.Button_Resubscribe);
        assertEquals("Monthly ", text(about, R.id.Button_Monthly));
        assertEquals("Yearly ", text(about, R.id.Button_Yearly));

        click(about, R.id.Button_Monthly);
        click(about, R.id.Button_Yearly);
        waitForLog("Tapped Subscribe Button: Monthly [price]");
        waitForLog("Tapped Subscribe Button: Yearly [price]");
        // purchaseProduct answers -1, and no active subscription or purchased-file cache appears
        // afterwards.
        assertEquals(-1, APGInAppPurchaseManager.purchaseProduct(month, main));
        assertFalse(APGInAppPurchaseManager.hasActiveSubscription());
        assertFalse(main.getFileStreamPath(month.PurchasedFilePath()).exists());
    }

    @Test
    public void restoreWritesOwnedSkusToTheEncryptedCacheAndShowsTheActiveMonthly() throws Exception {
        AboutFragment about = openAbout();
        // The monthly SKU expires 30 days from now with auto renew on; owning it on the service
        // changes nothing until Restore fetches it.
        signIn(sku("1month", 30 * DAY, 1, "google"));
        assertFalse(APGInAppPurchaseManager.hasActiveSubscription());

        restore(about, R.id.TextView_SubscriptionSectionActive);

        // The ownedskus call carries the access token from sign in as a bearer Authorization
        // value.
        assertTrue(TestSupport.lastRequest("ownedskus").get("Authorization").startsWith("bearer "));
        APGProduct month = APGInAppPurchaseManager.Subscription1Month;
        assertSame(month, APGInAppPurchaseManager.ActiveSubscription());
        // The cache file written by restore is not plain text: the epid never appears in it, and
        // only after decryptText does it parse as the SKU JSON.
        String cached = HelperMethods.readFromFile(main, month.PurchasedFilePath());
        assertFalse(cached.contains("1month"));
        assertEquals("1month", new JSONObject(HelperMethods.decryptText(cached, main)).getString("epid"));
        assertShown(about, R.id.Button_UpgradSubscription);
        assertHidden(about, R.id.TextView_SubscriptionSection, R.id.Button_Monthly, R.id.Button_Yearly,
                R.id.Button_Restore, R.id.Button_DowngradeSubscription, R.id.TextView_SubscriptionSectionCanceled);

        // Tapping Upgrade only logs the tap: the active product and its expiry stay as they were,
        // and the yearly product is not marked purchased.
        long expiry = month.getExpirationDate();
        click(about, R.id.Button_UpgradSubscription);
        waitForLog("Tapped Upgrade Button");
        assertSame(month, APGInAppPurchaseManager.ActiveSubscription());
        assertEquals(expiry, month.getExpirationDate());
        assertFalse(APGInAppPurchaseManager.Subscription1Year.hasPurchasedSubscription());
    }

    @Test
    public void anExpiredSkuIsNotActiveAndTheLatestExpiryWins() {
        AboutFragment about = openAbout();
        // The yearly SKU expired a day ago, so after restore it counts as purchased but not
        // active, and the monthly one (30 days out) is active, which shows the Upgrade button.
        String email = signIn(sku("1month", 30 * DAY, 1, "google"), sku("1year", -DAY, 1, "google"));

        restore(about, R.id.Button_UpgradSubscription);
        assertTrue(APGInAppPurchaseManager.Subscription1Year.hasPurchasedSubscription());
        assertFalse(APGInAppPurchaseManager.Subscription1Year.isSubscriptionActive());
        assertSame(APGInAppPurchaseManager.Subscription1Month, APGInAppPurchaseManager.ActiveSubscription());

        // A yearly SKU 300 days out is added for the same email. After the next restore the yearly
        // becomes active because its expiry is later than the month's, and Downgrade replaces
        // Upgrade.
        TestSupport.service().addOwnedSku(email, sku("1year", 300 * DAY, 1, "google"));
        restore(about, R.id.Button_DowngradeSubscription);
        assertSame(APGInAppPurchaseManager.Subscription1Year, APGInAppPurchaseManager.ActiveSubscription());
        assertHidden(about, R.id.Button_UpgradSubscription);

        click(about, R.id.Button_DowngradeSubscription);
        waitForLog("Tapped Downgrade Button");
        assertSame(APGInAppPurchaseManager.Subscription1Year, APGInAppPurchaseManager.ActiveSubscription());
    }

    @Test
    public void autoRenewOffShowsTheCanceledNoticeWithItsEndDate() {
        AboutFragment about = openAbout();
        // Epoch seconds ten days ahead; the notice formats end * 1000 with the default locale's
        // MEDIUM date format, so the expected text follows whatever locale the run uses.
        long end = System.currentTimeMillis() / 1000 + 10 * DAY;
        // ars 0 turns auto renew off, so restore ends with Resubscribe shown and Restore hidden.
        signIn("{\"epid\":\"1month\",\"ed\":" + end + ",\"ars\":0,\"platform\":\"google\"}");

        restore(about, R.id.Button_Resubscribe);

        assertEquals("Your subscription has been canceled. You keep access until "
                        + DateFormat.getDateInstance(DateFormat.MEDIUM).format(end * 1000) + ".",
                text(about, R.id.TextView_SubscriptionSectionCanceled));
        assertShown(about, R.id.TextView_SubscriptionSectionCanceled);
        assertHidden(about, R.id.TextView_SubscriptionSectionActive, R.id.Button_UpgradSubscription, R.id.Button_Restore);

        // Resubscribe only logs the tap; the product's auto renew stays off.
        click(about, R.id.Button_Resubscribe);
        waitForLog("Tapped Resubscribe Button: Monthly [price]");
        assertFalse(APGInAppPurchaseManager.Subscription1Month.AutoRenewEnabled());
    }

    @Test
    public void aGracePeriodKeepsAnExpiredSubscriptionActiveAndOffersRestore() {
        AboutFragment about = openAbout();
        String email = signIn(sku("1month", 30 * DAY, 1, "google"));
        restore(about, R.id.TextView_SubscriptionSectionActive);

        // A monthly SKU whose ed is a day in the past but with gp set: after restore the
        // grace-period notice shows and the subscription still counts as active, with Restore
        // offered again.
        TestSupport.service().addOwnedSku(email, "{\"epid\":\"1month\",\"ed\":" + (System.currentTimeMillis() / 1000 - DAY)
                + ",\"ars\":1,\"gp\":\"1\",\"platform\":\"google\"}");
        restore(about, R.id.TextView_SubscriptionSectionGracePeriod);

        assertTrue(APGInAppPurchaseManager.hasActiveSubscription());
        assertShown(about, R.id.Button_Restore);
        assertHidden(about, R.id.TextView_SubscriptionSectionActive, R.id.Button_UpgradSubscription,
                R.id.TextView_SubscriptionSection, R.id.Button_Monthly, R.id.Button_Yearly);
    }

    @Test
    public void aSubscriptionFromAnotherPlatformShowsOnlyTheActiveNotice() {
        AboutFragment about = openAbout();
        // Bought on another platform: the app reports it but offers no purchase, restore, upgrade
        // or manage button, only the legal links.
        signIn(sku("1month", 30 * DAY, 1, "apple"));

        restore(about, R.id.TextView_SubscriptionSectionActive);

        assertTrue(APGInAppPurchaseManager.hasActiveSubscriptionOnDifferentPlatform());
        assertShown(about, R.id.Button_TOS, R.id.Button_Privacy);
        assertHidden(about, R.id.TextView_SubscriptionSection, R.id.TextView_SubscriptionSectionCanceled,
                R.id.TextView_SubscriptionSectionGracePeriod, R.id.Button_Monthly, R.id.Button_Yearly, R.id.Button_Restore,
                R.id.Button_Resubscribe, R.id.Button_UpgradSubscription, R.id.Button_DowngradeSubscription,
                R.id.Button_ManageSubscription);
    }

    @Test
    public void aboutButtonsOpenTheirScreensAndTheTestButtonGrantsNothing() {
        AboutFragment about = openAbout();

        // clickForIntent consumes the next started activity after each click, so each button's
        // intent is checked in isolation.
        assertEquals(AccountSignInActvity.class.getName(), clickForIntent(about, R.id.Button_Account).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), clickForIntent(about, R.id.Button_Settings).getComponent().getClassName());
        assertView("https://app.example/support", clickForIntent(about, R.id.Button_SuppoprtWebsite));
        assertView("https://app.example/TermsOfUse.aspx", clickForIntent(about, R.id.Button_TOS));
        assertView("https://app.example/PrivacyPolicy.aspx", clickForIntent(about, R.id.Button_Privacy));
        // The review button opens this package's store page through a market: URI.
        assertView("market://details?id=" + main.getPackageName(), clickForIntent(about, R.id.Button_submit_reivew_button_title));

        // Contact Us wraps a multi-attachment email in a chooser; the subject carries the app name
        // and version, and the body includes the Android version line.
        Intent chooser = clickForIntent(about, R.id.Button_ContactUs);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("support@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("TWiT 2.1 (22)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Android: "));

        // Counted before the tap so the wait only passes on the ownedskus request the Test button
        // itself causes; with nothing owned, the section stays unpaid.
        int asked = ownedSkusRequests();
        click(about, R.id.Button_Test);
        waitForLog("Tapped Test Button");
        TestSupport.waitFor("the test's ownedskus request", () -> ownedSkusRequests() > asked);
        assertFalse(APGInAppPurchaseManager.hasActiveSubscription());
        assertShown(about, R.id.TextView_SubscriptionSection, R.id.Button_Monthly, R.id.Button_Restore);
    }

    @Test
    public void upgradeMessageOffersSignInAndEachSubscription() {
        launch();
        // The episode screen gets the first latest item's JSON as ITEM_EXTRA; mLatest was filled
        // by the feed during launch.
        Intent show = new Intent(main, EpisodeActivity.class).putExtra("ITEM_EXTRA", MainActivity.mLatest.optJSONObject(0).toString());
        EpisodeActivity episode = Robolectric.buildActivity(EpisodeActivity.class, show).setup().get();

        // Signed out, the upgrade message lists Sign In before each subscription, so item 0 opens
        // sign-in and items 1 and 2 start the monthly and yearly purchases.
        assertEquals(Arrays.asList("Sign In", "Monthly ", "Yearly "), upgradeChoices(episode));
        upgradeChoice(episode, 0);
        assertEquals(AccountSignInActvity.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        upgradeChoice(episode, 1);
        waitForLog("Tapped Subscribe Button: Monthly [price]");
        upgradeChoice(episode, 2);
        waitForLog("Tapped Subscribe Button: Yearly [price]");
        assertFalse(APGInAppPurchaseManager.hasActiveSubscription());

        // signIn with no SKUs gives a signed-in account that owns nothing; the Sign In choice then
        // disappears from the list.
        signIn();
        assertEquals(Arrays.asList("Monthly ", "Yearly "), upgradeChoices(episode));
    }

    @Test
    @Config(qualifiers = "television")
    public void tvUpgradeMessageStartsTheDialogActivity() {
        // Under the television qualifier the upgrade message starts TVDialogActivity instead of
        // showing an AlertDialog. The alert id and button labels are passed as extras.
        SplashScreenActivityTV splash = Robolectric.buildActivity(SplashScreenActivityTV.class).setup().get();
        MainActivityTV tv = TestSupport.next(splash, MainActivityTV.class);

        APGInAppPurchaseManager.displayUpgradeMessage(tv);

        Intent dialog = shadowOf(tv).getNextStartedActivity();
        assertEquals(TVDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(ConstantValues.DISPLAYUPGRADE_ACTION_ID, dialog.getIntExtra("arg_alert_id", 0));
        assertEquals(Arrays.asList("Sign In", "Monthly ", "Yearly "), dialog.getStringArrayListExtra("arg_buttons"));
    }

    // --- helpers ---

    private void launch() {
        // TestSupport.next hands back the MainActivity that follows the splash, kept in main for
        // the other helpers.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        main = TestSupport.next(splash, MainActivity.class);
    }

    private AboutFragment openAbout() {
        launch();
        // Tab index 4 holds the About fragment. Idling the main looper lets the tab switch finish
        // before the fragment manager is searched.
        MainActivity.tabs.getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AboutFragment) {
                return (AboutFragment) f;
            }
        }
        throw new AssertionError("no About tab");
    }

    /**
     * Builds one owned-SKU JSON. ed is now in epoch seconds plus fromNow, so a negative fromNow
     * gives an already expired SKU; for example, -DAY gives ed one day ago. ars carries autoRenew
     * as 0 or 1.
     */
    private static String sku(String epid, long fromNow, int autoRenew, String platform) {
        return "{\"epid\":\"" + epid + "\",\"ed\":" + (System.currentTimeMillis() / 1000 + fromNow)
                + ",\"ars\":" + autoRenew + ",\"platform\":\"" + platform + "\"}";
    }

    /** A new account made through the app, verified on the service's page, owning these SKUs and signed in. */
    private String signIn(String... skus) {
        // A random address makes each call create an account the service has not seen before.
        String email = "buyer-" + UUID.randomUUID() + "@example.com";
        TALBETOAppSettings settings = new TALBETOAppSettings(main);
        HelperMethods.signUpAction(main, settings, "Pat", "Buyer", email, email, PASSWORD, PASSWORD, NO_REPLY);
        // Sign up runs asynchronously; the wait ends once the latest signup request holds this
        // email under that field key.
        TestSupport.waitFor("sign up", () -> TestSupport.lastRequest("signup") != null
                && email.equals(TestSupport.lastRequest("signup").get("ea86ef90004c")));
        try {
            // Calling the service's verify page directly marks the new account verified so sign in
            // can succeed; anything but 200 fails the test.
            URL verify = new URL(TestSupport.service().baseUrl() + "/verify?email=" + email);
            assertEquals(200, ((HttpURLConnection) verify.openConnection()).getResponseCode());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // SKUs are attached before sign in, so they are owned by the time any restore asks for
        // them.
        for (String sku : skus) {
            TestSupport.service().addOwnedSku(email, sku);
        }
        HelperMethods.signInAction(main, settings, email, PASSWORD, NO_REPLY);
        // Sign in counts as done only when the stored account email is this one and an access
        // token has been saved.
        TestSupport.waitFor("sign in", () -> email.equals(HelperMethods.getAccountEmail()) && HelperMethods.hasAccessToken());
        return email;
    }

    private void restore(AboutFragment about, int expectedView) {
        // Counting first means an earlier restore in the same test cannot satisfy the wait. The
        // view check matters because the section updates only after the answer is handled.
        int asked = ownedSkusRequests();
        click(about, R.id.Button_Restore);
        TestSupport.waitFor("restore", () -> ownedSkusRequests() > asked
                && about.getView().findViewById(expectedView).getVisibility() == View.VISIBLE);
    }

    private static int ownedSkusRequests() {
        int n = 0;
        for (Map<String, String> r : TestSupport.service().requests()) {
            // Counts every recorded request whose action is ownedskus, across all requests the
            // service has seen.
            n += "ownedskus".equals(r.get("action")) ? 1 : 0;
        }
        return n;
    }

    private static void waitForLog(String action) {
        // Tapped buttons report through logaction requests; this waits for one whose actiontolog
        // text matches exactly.
        TestSupport.waitFor("log " + action, () -> TestSupport.service().requests().stream()
                .anyMatch(r -> "logaction".equals(r.get("action")) && action.equals(r.get("actiontolog"))));
    }

    private List<String> upgradeChoices(EpisodeActivity episode) {
        // For an unsubscribed user the episode's download button raises the upgrade dialog. Its
        // items are read and the dialog dismissed, so the next call sees a fresh dialog.
        episode.findViewById(R.id.fabDownload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        dialog.dismiss();
        return items;
    }

    private void upgradeChoice(EpisodeActivity episode, int which) {
        episode.findViewById(R.id.fabDownload).performClick();
        // The dialog is opened anew for each choice, and the item at index which is clicked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private static void click(AboutFragment about, int id) {
        about.getView().findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the caller checks views or
        // intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent clickForIntent(AboutFragment about, int id) {
        click(about, id);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The failure message names the button's resource entry so a missing intent is easy to
        // trace.
        assertNotNull("nothing started by " + main.getResources().getResourceEntryName(id), started);
        return started;
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static String text(AboutFragment about, int id) {
        return ((TextView) about.getView().findViewById(id)).getText().toString();
    }

    private static void assertShown(AboutFragment about, int... ids) {
        for (int id : ids) {
            // The failure message includes the view's resource entry name.
            assertEquals(about.getResources().getResourceEntryName(id) + " shown", View.VISIBLE, about.getView().findViewById(id).getVisibility());
        }
    }

    private static void assertHidden(AboutFragment about, int... ids) {
        for (int id : ids) {
            // Hidden must mean View.GONE, so a view left INVISIBLE fails here.
            assertEquals(about.getResources().getResourceEntryName(id) + " hidden", View.GONE, about.getView().findViewById(id).getVisibility());
        }
    }
}
