/*
 * Exercises the TV account screen by setting descriptions on its guided actions and calling the
 * fragment's click handlers directly. Each validation alert is checked before any activity is
 * allowed to start. Once the input passes, the screen starts a ProgressActvity. The progress
 * helper builds it from that intent, waits until it finishes, and hands its result code and intent
 * back to the screen as Android would. The linking tests build RendezvousLinkingActivity, move the
 * main looper clock forward to fire its five-second checks, and confirm the code over HTTP on the
 * service's link page.
 */
package com.talbeto.twit.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import com.talbeto.twit.AccountTest;
import com.talbeto.twit.ConstantValues;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;
import com.talbeto.twit.TestSupport;
import com.talbeto.twit.standin.TwitServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV account screen's guided actions, the ProgressActvity they start and
 * the rendezvous linking screen, against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class AccountTVTest {

    /**
     * Ids that find looks up among the screen's actions and one level of sub-actions; a wrong id
     * makes describe or click throw NullPointerException.
     */
    private static final int SIGNIN = 1, SIGNUP = 7, FORGOT = 6, SIGNOUT = 8, DELETE = 9, SIGNINWITH = 21;
    private static final int SIGNIN_EMAIL = 11, SIGNIN_PASSWORD = 12, FORGOT_EMAIL = 61;
    private static final int EMAIL = 73, EMAIL_CONFIRM = 74, PASSWORD = 75, PASSWORD_CONFIRM = 76;

    /**
     * The shared service, used to read the request log and its base URL.
     */
    private TwitServiceStandIn service;

    @Before
    public void setUp() {
        // Fetched before any app class is built, so the app picks up the service address.
        service = TestSupport.service();
        // Every test first passes through the splash screen into MainActivityTV, as a launch
        // would, before the account screen is built.
        SplashScreenActivityTV splash = Robolectric.buildActivity(SplashScreenActivityTV.class).setup().get();
        TestSupport.next(splash, MainActivityTV.class);
    }

    @Test
    public void signInChecksThenProgressSignsInAndReturns() throws Exception {
        // brought back after the process was killed in the background, the screen shows its actions
        assertNotNull(find(step(TVTest.recreatedAfterProcessDeath(AccountSignInActvityTV.class)), SIGNIN));
        String email = AccountTest.account(true);
        AccountSignInActvityTV screen = Robolectric.buildActivity(AccountSignInActvityTV.class).setup().get();
        GuidedStepFragment step = step(screen);

        // With every field empty, the first click stops at the email check.
        click(step, SIGNIN);
        AccountTest.assertAlert("Email", "Please enter a valid email address.");
        describe(step, SIGNIN_EMAIL, email);
        // Seven characters, one short of the eight the password alert asks for.
        describe(step, SIGNIN_PASSWORD, "7chars!");
        click(step, SIGNIN);
        AccountTest.assertAlert("Password", "Your password must be at least 8 characters long.");
        // Neither failed check may start the progress screen.
        assertNull(shadowOf(screen).peekNextStartedActivity());

        describe(step, SIGNIN_PASSWORD, AccountTest.PASSWORD);
        click(step, SIGNIN);
        // Returns only after ProgressActvity has finished and its result has been delivered to the
        // screen.
        ProgressActvity progress = progress(screen);

        assertEquals(ConstantValues.PROCESS_COMPLETE_ID, shadowOf(progress).getResultCode());
        assertTrue(HelperMethods.hasAccessToken());
        assertEquals(email, HelperMethods.getAccountEmail());
        // After a PROCESS_COMPLETE_ID result, the sign-in screen finishes itself with
        // RendezvousLink_COMPLETE_ID, the same code the linking path returns.
        assertTrue(screen.isFinishing());
        assertEquals(ConstantValues.RendezvousLink_COMPLETE_ID, shadowOf(screen).getResultCode());
    }

    @Test
    public void signUpChecksInOrderThenProgressReportsServiceMessage() throws Exception {
        String email = AccountTest.uniqueEmail();
        String pwd = AccountTest.PASSWORD;
        AccountSignInActvityTV screen = Robolectric.buildActivity(AccountSignInActvityTV.class).setup().get();
        GuidedStepFragment step = step(screen);

        // Each call refills all four fields and clicks. The alerts in turn give the order of
        // checks: email, confirm email, email match, password length, confirm length, password
        // match.
        signUp(step, "", "", "", "");
        AccountTest.assertAlert("Email", "Please enter a valid email address.");
        signUp(step, email, "", "", "");
        AccountTest.assertAlert("Confirm Email", "Please enter a valid email address.");
        // The confirmation is itself a valid address but differs, so only the match check can
        // fail.
        signUp(step, email, "x" + email, "", "");
        AccountTest.assertAlert("Email", "The email addresses do not match.");
        signUp(step, email, email, "7chars!", "");
        AccountTest.assertAlert("Password", "Your password must be at least 8 characters long.");
        signUp(step, email, email, pwd, "7chars!");
        AccountTest.assertAlert("Confirm Password", "Your password must be at least 8 characters long.");
        // Both passwords pass the length check, leaving the match check as the only one to fail.
        signUp(step, email, email, pwd, pwd + "!");
        AccountTest.assertAlert("Password", "The passwords do not match.");
        assertNull(shadowOf(screen).peekNextStartedActivity());

        signUp(step, email, email, pwd, pwd);
        ProgressActvity progress = progress(screen);

        // A PROCESS_COMPLETE_DISPLAY_ALERT_ID result carries a message extra. The screen shows it
        // as an alert and stays open, unlike a plain completion.
        assertEquals(ConstantValues.PROCESS_COMPLETE_DISPLAY_ALERT_ID, shadowOf(progress).getResultCode());
        String message = shadowOf(progress).getResultIntent().getStringExtra("message");
        assertTrue(message, message.startsWith("Your account has been created. We sent an email to " + email));
        AccountTest.assertAlert("Account", message);
        assertFalse(screen.isFinishing());
        // The service must have received the entered email in the sign-up request, under the field
        // name it records.
        assertEquals(email, TestSupport.lastRequest("signup").get("bd2431562f8b"));
    }

    @Test
    public void forgotPasswordAndWrongPasswordComeBackAsAlerts() throws Exception {
        String email = AccountTest.account(true);
        AccountSignInActvityTV screen = Robolectric.buildActivity(AccountSignInActvityTV.class).setup().get();
        GuidedStepFragment step = step(screen);

        click(step, FORGOT);
        AccountTest.assertAlert("Email", "Please enter a valid email address.");
        assertNull(shadowOf(screen).peekNextStartedActivity());
        describe(step, FORGOT_EMAIL, email);
        click(step, FORGOT);
        // The progress activity itself is not needed here; the screen shows the alert once the
        // result is handed back.
        progress(screen);
        AccountTest.assertAlert("Account", "We sent instructions for resetting your password to " + email + ".");

        // drive builds ProgressActvity straight from extras, with no screen in between, so the
        // failed result is read from the progress activity itself.
        ProgressActvity wrong = drive(new Intent().putExtra("action", "signin").putExtra("uid", email).putExtra("pwd", "wrong password"));
        assertEquals(ConstantValues.PROCESS_COMPLETE_DISPLAY_ALERT_ID, shadowOf(wrong).getResultCode());
        assertEquals("Sign in failed:\n\n   1. The email address or password is incorrect.",
                shadowOf(wrong).getResultIntent().getStringExtra("message"));
        // A failed sign-in leaves no access token behind.
        assertFalse(HelperMethods.hasAccessToken());
    }

    @Test
    public void signedInScreenDeletesAccountAndSignsOut() throws Exception {
        // Signs in through ProgressActvity before the screen is built, so the screen comes up in
        // its signed-in form.
        drive(new Intent().putExtra("action", "signin").putExtra("uid", AccountTest.account(true)).putExtra("pwd", AccountTest.PASSWORD));
        assertTrue(HelperMethods.hasAccessToken());
        AccountSignInActvityTV screen = Robolectric.buildActivity(AccountSignInActvityTV.class).setup().get();
        GuidedStepFragment step = step(screen);
        // Once signed in, the screen no longer offers the sign-in action.
        assertNull(find(step, SIGNIN));

        click(step, DELETE);
        progress(screen);
        AccountTest.assertAlert("Account", "We received your request to delete your account. It will be deleted within 30 days.");
        // The delete request must carry an Authorization header, showing it was sent with the
        // token.
        assertNotNull(TestSupport.lastRequest("startaccountdelete").get("Authorization"));

        // Cleared so the length check below can only pass if sign-out reloaded the feed.
        MainFragment.mLatest = null;
        // Count of requests before sign-out; the feed request must sit at or after this index.
        int before = service.requests().size();
        step.onGuidedActionClicked(find(step, SIGNOUT));
        ProgressActvity progress = progress(screen);
        assertEquals(ConstantValues.PROCESS_COMPLETE_ID, shadowOf(progress).getResultCode());
        assertFalse(HelperMethods.hasAccessToken());
        assertEquals(4, MainFragment.mLatest.length());
        Map<String, String> feed = TestSupport.lastRequest("FeedAndExtras");
        // lastIndexOf compares maps by equality; an index at or after before shows that this
        // sign-out sent the feed request.
        assertTrue(service.requests().lastIndexOf(feed) >= before);
        // After sign-out the feed is fetched without a token.
        assertNull(feed.get("Authorization"));
        assertEquals(ConstantValues.RendezvousLink_COMPLETE_ID, shadowOf(screen).getResultCode());
    }

    @Test
    public void linkingShowsCodeAndPollsUntilConfirmed() throws Exception {
        String email = AccountTest.account(true);
        AccountSignInActvityTV screen = Robolectric.buildActivity(AccountSignInActvityTV.class).setup().get();
        GuidedStepFragment step = step(screen);
        // The linking action starts an activity whose intent is kept. It is used both to build the
        // linking screen and to return that screen's result later.
        step.onGuidedActionClicked(find(step, SIGNINWITH));
        Intent request = shadowOf(screen).getNextStartedActivity();
        // Counting checks from here ignores linking requests that earlier tests left in the shared
        // log.
        int before = service.requests().size();
        RendezvousLinkingActivity linking = Robolectric.buildActivity(RendezvousLinkingActivity.class, request).setup().get();

        TextView code = linking.findViewById(R.id.messagecode);
        // The code comes back from the service in the background, so the view is polled until it
        // has text.
        TestSupport.waitFor("the code", () -> code.getText().length() > 0);
        assertTrue(text(linking, R.id.messageurl).contains(service.baseUrl() + "/link"));
        ImageView qr = linking.findViewById(R.id.QRCode);
        // A bitmap in the image view shows that a QR code was drawn.
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());

        // the first check goes out 5 s after the code is shown, not before
        assertEquals(0, checksSince(before));
        // Moves the looper clock five seconds forward, which runs the delayed task that sends the
        // first check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestSupport.waitFor("the first check", () -> checksSince(before) == 1);
        // The check sends the code that is on screen.
        assertEquals(code.getText().toString(), TestSupport.lastRequest("rendezvouslinkingcompleted").get("rendezvoulinkingid"));
        assertFalse(linking.isFinishing());

        // a check that fails (here one sent without its code) does not end the checks
        TestSupport.waitFor("the next check", () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 5000);
        // With the id null, the next check fails. Restoring the id right after that check fires
        // lets later checks send the real code.
        RendezvousLinkingActivity.rendezvoulinkingid = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RendezvousLinkingActivity.rendezvoulinkingid = code.getText().toString();

        // Confirming the code on the service's page is what lets a later check succeed.
        assertEquals(200, confirm(code.getText().toString(), email));
        // pollUntil keeps advancing the clock so the timer keeps firing until a check sees the
        // confirmation and the screen finishes.
        pollUntil("the link to complete", linking::isFinishing);
        assertEquals(ConstantValues.RendezvousLink_COMPLETE_ID, shadowOf(linking).getResultCode());
        assertTrue(HelperMethods.hasAccessToken());
        assertEquals(email, HelperMethods.getAccountEmail());

        // Hands the linking result back to the account screen, which then finishes with the same
        // code.
        shadowOf(screen).receiveResult(request, ConstantValues.RendezvousLink_COMPLETE_ID, shadowOf(linking).getResultIntent());
        assertEquals(ConstantValues.RendezvousLink_COMPLETE_ID, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linkingShowsServiceErrorForUnknownCode() throws Exception {
        // Built without an intent, unlike the flow started from the account screen.
        RendezvousLinkingActivity linking = Robolectric.buildActivity(RendezvousLinkingActivity.class).setup().get();
        TestSupport.waitFor("the code", () -> text(linking, R.id.messagecode).length() > 0);
        // Replacing the id makes the next check ask the service about a code it does not know.
        RendezvousLinkingActivity.rendezvoulinkingid = "UNKNOWN";

        TextView error = linking.findViewById(R.id.messageerror);
        pollUntil("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("This code is unknown. Please start linking again.", error.getText().toString());
        // On this error the code and QR views are hidden, while the screen stays open.
        assertEquals(View.GONE, linking.findViewById(R.id.messagecode).getVisibility());
        assertEquals(View.GONE, linking.findViewById(R.id.QRCode).getVisibility());
        assertFalse(linking.isFinishing());
    }

    // --- helpers ---

    private static GuidedStepFragment step(Activity screen) {
        // The guided step fragment currently on top of the activity's framework fragment manager.
        return GuidedStepFragment.getCurrentGuidedStepFragment(screen.getFragmentManager());
    }

    /** The action (or sub-action) with this id, or null. */
    private static GuidedAction find(GuidedStepFragment step, long id) {
        // Searches the top-level actions and one level of sub-actions only; deeper nesting is not
        // searched, and an absent id gives null.
        for (GuidedAction action : step.getActions()) {
            if (action.getId() == id) {
                return action;
            }
            if (action.hasSubActions()) {
                for (GuidedAction sub : action.getSubActions()) {
                    if (sub.getId() == id) {
                        return sub;
                    }
                }
            }
        }
        return null;
    }

    private static void describe(GuidedStepFragment step, long id, String text) {
        // Sets the text the screen reads for this action; an unknown id throws
        // NullPointerException.
        find(step, id).setDescription(text);
    }

    private static void click(GuidedStepFragment step, long id) {
        // Goes through onSubGuidedActionClicked for every id, top-level or not.
        step.onSubGuidedActionClicked(find(step, id));
    }

    /**
     * Always overwrites all four fields, so nothing from an earlier call carries over.
     */
    private static void signUp(GuidedStepFragment step, String email, String confirm, String password, String passwordConfirm) {
        describe(step, EMAIL, email);
        describe(step, EMAIL_CONFIRM, confirm);
        describe(step, PASSWORD, password);
        describe(step, PASSWORD_CONFIRM, passwordConfirm);
        click(step, SIGNUP);
    }

    /** Runs the ProgressActvity the screen started until it finishes, and hands its result back. */
    private static ProgressActvity progress(Activity screen) {
        Intent request = shadowOf(screen).getNextStartedActivity();
        // Fails if the screen started anything other than ProgressActvity, or throws
        // NullPointerException if it started nothing.
        assertEquals(ProgressActvity.class.getName(), request.getComponent().getClassName());
        ProgressActvity progress = drive(request);
        ShadowActivity shadow = shadowOf(progress);
        // Delivers the result as onActivityResult would, so the screen shows its alert or finishes
        // before the caller asserts.
        shadowOf(screen).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        return progress;
    }

    private static ProgressActvity drive(Intent intent) {
        ProgressActvity progress = Robolectric.buildActivity(ProgressActvity.class, intent).setup().get();
        // ProgressActvity works in the background, and finishing marks the end of its work.
        TestSupport.waitFor("the progress screen to finish", progress::isFinishing);
        return progress;
    }

    private int checksSince(int index) {
        List<Map<String, String>> all = service.requests();
        // Counts only linking checks at or after index, read from a view over the live log.
        return (int) all.subList(index, all.size()).stream().filter(r -> "rendezvouslinkingcompleted".equals(r.get("action"))).count();
    }

    /** Moves the clock on 5 s at a time, so the linking screen's timer fires, until the condition holds. */
    private static void pollUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs up to 200 steps of five simulated seconds, each with a real 50 ms pause for
        // replies. waitFor then allows up to ten more seconds and fails with the message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(50);
        }
        TestSupport.waitFor(what, condition);
    }

    /** Confirms the code on the service's linking page, as a person on another device would. */
    private static int confirm(String code, String email) throws Exception {
        // Posts form-encoded fields; the email and password are URL-encoded, while the code is
        // sent as it is.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.service().baseUrl() + "/link").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("code=" + code + "&email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                    + URLEncoder.encode(AccountTest.PASSWORD, "UTF-8")).getBytes(UTF_8));
        }
        // Reading the response code sends the request and waits for the reply.
        return c.getResponseCode();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
