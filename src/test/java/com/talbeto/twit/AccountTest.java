/*
 * Drives the phone's account screens under Robolectric against the test service, then checks what
 * the screens show, what HelperMethods reports as stored and which requests the service recorded.
 * Each test builds a screen directly, types into its fields and clicks its buttons, then polls
 * with TestSupport.waitFor for results that do not appear at once. Accounts are made straight
 * through the service's HTTP API with unique emails, so no test depends on another's accounts.
 * requestsSince, given a request count taken before the step under test, limits request checks to
 * what that step sent.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeto.twit.standin.TwitServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts on the phone (sign in, sign up, forgot password, resend, sign out, deletion,
 * Google / Amazon / Apple sign-in, the twitauth: link) against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Exactly eight characters, the shortest password the screens accept; the seven-character
     * "7chars!" is refused in the tests below.
     */
    public static final String PASSWORD = "8charsOK";

    private TwitServiceStandIn service;

    /**
     * Every test starts with the splash screen having moved on to MainActivity, as on a real
     * launch.
     */
    @Before
    public void setUp() {
        service = TestSupport.service();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TestSupport.next(splash, MainActivity.class);
    }

    @Test
    public void signInSavesTokenShowsAccountAndFinishes() throws Exception {
        String email = account(true);
        AccountSignInActvity signIn = signIn(email, PASSWORD);

        // signIn has already waited for the screen to finish, yet its name and email views still
        // hold what was shown just before it closed.
        assertTrue(HelperMethods.hasAccessToken());
        assertEquals("Ann Lee", text(signIn, R.id.TextView_AccountName));
        assertEquals(email, text(signIn, R.id.TextView_AccountEmail));
        assertEquals(service.baseUrl() + "/media/avatar.png", HelperMethods.getAccountImageUrl());
        // The test polls for the image file rather than checking it once, as it may not exist yet
        // when the screen has finished.
        TestSupport.waitFor("the account image", () -> HelperMethods.AccountImageFileExists(signIn));
    }

    @Test
    public void signInRefusesEmptyEmailAndShortPasswordBeforeAnyRequestAndNumbersServiceIssues() throws Exception {
        String email = account(true);
        // Taken after account(true), so requestsSince below ignores anything sent while making the
        // account or by earlier tests.
        int before = service.requests().size();
        AccountSignInActvity signIn = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();

        // Only the password is filled, so the email check runs first and fails on the empty field.
        type(signIn, R.id.EditText_Password, PASSWORD);
        click(signIn, R.id.Button_SignIn);
        assertAlert("Email", "Please enter a valid email address.");
        type(signIn, R.id.EditText_Email, email);
        // With a valid email in place, a seven-character password fails the length check on the
        // device.
        type(signIn, R.id.EditText_Password, "7chars!");
        click(signIn, R.id.Button_SignIn);
        assertAlert("Password", "Your password must be at least 8 characters long.");

        type(signIn, R.id.EditText_Password, "wrong password");
        click(signIn, R.id.Button_SignIn);
        TestSupport.waitFor("the issues", () -> results(signIn).getVisibility() == View.VISIBLE);
        // Service issues come after a heading and a blank line, numbered and indented; a single
        // issue is shown as "1.".
        assertEquals("Sign in failed:\n\n   1. The email address or password is incorrect.", text(signIn, R.id.TextView_Results));
        assertFalse(HelperMethods.hasAccessToken());
        // A failed sign-in leaves the screen open, so the user can try again.
        assertFalse(signIn.isFinishing());
        // the refused attempts sent nothing: the only sign-in request is the wrong password
        List<Map<String, String>> signIns = requestsSince(before, "signin");
        assertEquals(1, signIns.size());
        assertEquals("wrong password", signIns.get(0).get("b86b9ce3e2c3"));
    }

    @Test
    public void unverifiedEmailOffersResendWhichReportsServiceMessage() throws Exception {
        String email = account(false);
        AccountSignInActvity signIn = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();
        type(signIn, R.id.EditText_Email, email);
        type(signIn, R.id.EditText_Password, PASSWORD);
        click(signIn, R.id.Button_SignIn);

        // The resend button stays hidden until the service reports the email as unverified.
        View resend = signIn.findViewById(R.id.Button_ResendInstructions);
        TestSupport.waitFor("the resend button", () -> resend.getVisibility() == View.VISIBLE);
        assertTrue(text(signIn, R.id.TextView_Results).startsWith("Your email address has not been verified yet."));
        assertFalse(HelperMethods.hasAccessToken());

        resend.performClick();
        String sent = "We sent a new verification email to " + email + ".";
        TestSupport.waitFor("the resend message", () -> sent.equals(text(signIn, R.id.TextView_Results)));
        // After the resend the button is hidden again and only the service's message remains.
        assertEquals(View.GONE, resend.getVisibility());
        assertEquals(email, TestSupport.lastRequest("resendverifyemail").get("ea86ef90004c"));
    }

    @Test
    public void signOutClearsAccountReloadsFeedWithoutTokenAndFinishes() throws Exception {
        signIn(account(true), PASSWORD);
        AccountSignInActvity account = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();
        // Opened while signed in, the screen shows its sign-out section.
        assertEquals(View.VISIBLE, account.findViewById(R.id.LinearLayout_LogOut).getVisibility());
        // Cleared so that a non-null value afterwards can only come from the feed reload that
        // sign-out starts.
        MainActivity.mLatest = null;
        int before = service.requests().size();

        click(account, R.id.Button_LogOut);

        TestSupport.waitFor("the screen to finish", account::isFinishing);
        assertFalse(HelperMethods.hasAccessToken());
        // After sign-out the stored email reads as the empty string rather than the old address.
        assertEquals("", HelperMethods.getAccountEmail());
        assertEquals(4, MainActivity.mLatest.length());
        List<Map<String, String>> feeds = requestsSince(before, "FeedAndExtras");
        assertEquals(1, feeds.size());
        // The reloaded feed is requested with no Authorization header, that is without the removed
        // token.
        assertNull(feeds.get(0).get("Authorization"));
    }

    @Test
    public void accountDeletionRequestShowsServiceMessage() throws Exception {
        signIn(account(true), PASSWORD);
        AccountSignInActvity account = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();

        click(account, R.id.Button_AccountSettings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account Settings", shadowOf(settings).getTitle().toString());
        // Item 0 of the Account Settings list sends the deletion request.
        shadowOf(settings).clickOnItem(0);

        // Waits until a new dialog has replaced the settings one as the latest, which is the one
        // showing the service's answer.
        TestSupport.waitFor("the service's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != settings);
        assertAlert("Account", "We received your request to delete your account. It will be deleted within 30 days.");
        // The deletion request carries the saved token in its Authorization header.
        assertNotNull(TestSupport.lastRequest("startaccountdelete").get("Authorization"));
    }

    @Test
    public void forgotPasswordShowsServiceMessageOrIssues() throws Exception {
        String email = account(true);
        AccountSignInActvity signIn = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();
        click(signIn, R.id.Button_ForgotPassword);
        AccountForgotPassword forgot = TestSupport.next(signIn, AccountForgotPassword.class);

        // An address no account uses yields the service's numbered issue; the same screen then
        // accepts a second attempt with the known address.
        type(forgot, R.id.EditText_Email, "nobody-" + email);
        click(forgot, R.id.Button_SendLink);
        String issues = "Could not send the instructions:\n\n   1. No account uses this email address.";
        TestSupport.waitFor("the issues", () -> issues.equals(text(forgot, R.id.TextView_Results)));

        type(forgot, R.id.EditText_Email, email);
        click(forgot, R.id.Button_SendLink);
        String sent = "We sent instructions for resetting your password to " + email + ".";
        TestSupport.waitFor("the message", () -> sent.equals(text(forgot, R.id.TextView_Results)));
    }

    @Test
    public void signUpRefusesEachCheckInOrderThenShowsServiceMessageOrIssues() throws Exception {
        // A fresh email, so the first sign-up succeeds and the second one below meets the
        // service's duplicate check.
        String email = uniqueEmail();
        int before = service.requests().size();
        AccountSignInActvity signIn = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();
        click(signIn, R.id.Button_SignUp);
        AccountSignUpActvity signUp = TestSupport.next(signIn, AccountSignUpActvity.class);

        // each step passes the checks before it and fails the next one (and the later ones)
        signUpWith(signUp, "", "", "", "");
        assertAlert("Email", "Please enter a valid email address.");
        signUpWith(signUp, email, "", "", "");
        assertAlert("Confirm Email", "Please enter a valid email address.");
        // Both emails are well formed but differ, so the match check is the first to fail.
        signUpWith(signUp, email, "x" + email, "", "");
        assertAlert("Email", "The email addresses do not match.");
        // The emails now match; "7chars!" fails the password length check before the confirm field
        // is looked at.
        signUpWith(signUp, email, email, "7chars!", "");
        assertAlert("Password", "Your password must be at least 8 characters long.");
        signUpWith(signUp, email, email, PASSWORD, "7chars!");
        assertAlert("Confirm Password", "Your password must be at least 8 characters long.");
        // Both passwords are long enough but differ by a trailing "!".
        signUpWith(signUp, email, email, PASSWORD, PASSWORD + "!");
        assertAlert("Password", "The passwords do not match.");

        signUpWith(signUp, email, email, PASSWORD, PASSWORD);
        TestSupport.waitFor("the message", () -> text(signUp, R.id.TextView_Results).startsWith("Your account has been created."));
        // On success the input controls are hidden, leaving only the service's message on screen.
        assertEquals(View.GONE, signUp.findViewById(R.id.LinearLayout_InputControls).getVisibility());
        // One signup request in all: the six refused attempts above sent nothing to the service.
        assertEquals(1, requestsSince(before, "signup").size());

        // A second sign-up screen opened from the same sign-in screen, with the same email.
        click(signIn, R.id.Button_SignUp);
        AccountSignUpActvity again = TestSupport.next(signIn, AccountSignUpActvity.class);
        signUpWith(again, email, email, PASSWORD, PASSWORD);
        String issues = "Sign up failed:\n\n   1. An account already uses this email address.";
        TestSupport.waitFor("the issues", () -> issues.equals(text(again, R.id.TextView_Results)));

        // a request that fails or returns nothing (as the task reports it) brings the form back
        again.mLinearLayout_InputControls.setVisibility(View.GONE);
        again.mLinearLayout_Progress.setVisibility(View.VISIBLE);
        again.mMySyncListener.onNothingReturned();
        TestSupport.waitFor("the form", () -> again.mLinearLayout_InputControls.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.mLinearLayout_Progress.getVisibility());

        get(service.baseUrl() + "/verify?email=" + URLEncoder.encode(email, "UTF-8"));
        // The account made through the screens is verified through the service's /verify page and
        // then signs in like any other.
        signIn(email, PASSWORD);
        assertEquals(email, HelperMethods.getAccountEmail());
    }

    @Test
    public void googleAmazonAndAppleSignInGoThroughTheirStandIns() throws Exception {
        // The Google sign-in intent resolves to no activity here, so its result is fed back by
        // hand.
        AccountSignInActvity google = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();
        click(google, R.id.Button_SignInWithGoogle2);
        Intent chooser = shadowOf(google).getNextStartedActivity();
        assertNull(google.getPackageManager().resolveActivity(chooser, 0));
        // RESULT_OK with an empty intent holds no Google account, so the app logs an error action,
        // sends no Google sign-in request and keeps the screen open.
        shadowOf(google).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor("the failure to be logged", () -> {
            Map<String, String> log = TestSupport.lastRequest("logaction");
            return log != null && "Sign In With Google Error".equals(log.get("actiontolog"));
        });
        assertNull(TestSupport.lastRequest("signinwithgoogle"));
        assertFalse(google.isFinishing());
        // A cancelled result, by contrast, closes the sign-in screen.
        shadowOf(google).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(google.isFinishing());

        AccountSignInActvity amazon = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();
        click(amazon, R.id.Button_SignInWithAmazon);
        // Amazon sign-in fails on the device, the failure is shown in an alert, and no Amazon
        // sign-in request reaches the service.
        assertAlert("Amazon Sign In Error", "No Amazon account on this device");
        assertNull(TestSupport.lastRequest("signinwithamazon"));

        AccountSignInActvity apple = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();
        click(apple, R.id.Button_SignInWithApple);
        // Apple sign-in opens the app's own WebBrowserActivity with the service's /siwa page as
        // its target extra; cancelling it closes the sign-in screen.
        Intent web = shadowOf(apple).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(service.baseUrl() + "/siwa", web.getStringExtra("target"));
        shadowOf(apple).receiveResult(web, Activity.RESULT_CANCELED, null);
        assertTrue(apple.isFinishing());
    }

    @Test
    public void appleSignInLinkIsHandedToAuthActivityWhichSavesAccountAndReloadsFeed() throws Exception {
        String email = account(true);
        AccountSignInActvity signIn = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();
        click(signIn, R.id.Button_SignInWithApple);
        WebBrowserActivity browser = TestSupport.next(signIn, WebBrowserActivity.class);
        WebView page = browser.findViewById(R.id.webview);
        // The browser loads the target URL it was given.
        assertEquals(service.baseUrl() + "/siwa", shadowOf(page).getLastLoadedUrl());

        String link = twitauthLink(email, PASSWORD);
        // Feeds the twitauth: link to the page's WebViewClient as if the page had redirected
        // there; the browser must finish and pass the link on rather than load it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        assertTrue(browser.isFinishing());
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        assertEquals(AuthActivity.class.getName(), browser.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // handed to AuthActivity by name, which other apps cannot open
        assertEquals(AuthActivity.class.getName(), view.getComponent().getClassName());
        assertFalse(browser.getPackageManager().getActivityInfo(view.getComponent(), 0).exported);

        // Cleared so that the feed reload AuthActivity starts can be seen.
        MainActivity.mLatest = null;
        // AuthActivity is built with the very intent the browser started.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, view).setup().get();
        TestSupport.waitFor("the feed reload", auth::isFinishing);
        Uri uri = Uri.parse(link);
        // The saved token and image URL equal the link's t and p query parameters.
        assertEquals(uri.getQueryParameter("t"), HelperMethods.getAccessToken());
        assertEquals("Ann Lee", HelperMethods.getAccountName());
        assertEquals(email, HelperMethods.getAccountEmail());
        assertEquals(uri.getQueryParameter("p"), HelperMethods.getAccountImageUrl());
        assertEquals("1", RuntimeEnvironment.getApplication().getSharedPreferences("AccountSettings", 0)
                .getString(ConstantValues.kAccessTokenSignedInWithApple, ""));
        assertEquals(4, MainActivity.mLatest.length());
        // The reloaded feed is sent with the new token as "bearer <token>".
        assertEquals("bearer " + HelperMethods.getAccessToken(), TestSupport.lastRequest("FeedAndExtras").get("Authorization"));
    }

    @Test
    public void authActivityShowsIssueMessageAndFinishesOnOk() throws Exception {
        // A link made for a wrong password; AuthActivity shows the service's issue in an Account
        // alert, and pressing OK closes it with nothing saved.
        String link = twitauthLink(account(true), "wrong password");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();

        AlertDialog dialog = alert("Account", "The email address or password is incorrect.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the screen to finish", auth::isFinishing);
        assertFalse(HelperMethods.hasAccessToken());
    }

    // --- helpers ---

    /** Signs in through the app's sign-in screen and waits until it closes itself. */
    static AccountSignInActvity signIn(String email, String password) {
        AccountSignInActvity signIn = Robolectric.buildActivity(AccountSignInActvity.class).setup().get();
        type(signIn, R.id.EditText_Email, email);
        type(signIn, R.id.EditText_Password, password);
        click(signIn, R.id.Button_SignIn);
        // Waits only for the screen to finish, which happens on success; a refused sign-in keeps
        // the screen open, so pass only credentials that work.
        TestSupport.waitFor("signed in", signIn::isFinishing);
        return signIn;
    }

    public static String uniqueEmail() {
        // A random UUID keeps every address new, since the service refuses a second sign-up with
        // an address already in use.
        return "ann-" + UUID.randomUUID() + "@example.com";
    }

    /** A new account made through the service's own HTTP API, verified through its /verify page if asked. */
    public static String account(boolean verified) throws Exception {
        String email = uniqueEmail();
        // Email and password are URL-encoded because they go into a form-encoded body; e and p
        // each appear twice in the form.
        String e = URLEncoder.encode(email, "UTF-8");
        String p = URLEncoder.encode(PASSWORD, "UTF-8");
        String reply = post(TestSupport.service().url(), "action=signup&6e5c1f91=Ann&85930950=Lee&ea86ef90004c=" + e
                + "&bd2431562f8b=" + e + "&b86b9ce3e2c3=" + p + "&bbc6aeeb57ec=" + p, true);
        // On failure the assertion message is the service's whole reply.
        assertTrue(reply, reply.contains("created"));
        // Without this call sign-in reports the email as unverified, as the resend test shows.
        if (verified) {
            get(TestSupport.service().baseUrl() + "/verify?email=" + e);
        }
        return email;
    }

    /** The twitauth: link the service's Sign in with Apple page redirects to for these credentials. */
    static String twitauthLink(String email, String password) throws Exception {
        // With follow false, the /siwa form must answer with a 302, and its Location header is the
        // twitauth: link returned.
        return post(TestSupport.service().baseUrl() + "/siwa", "email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"), false);
    }

    /** POSTs a form; returns the body, or the Location of a redirect when not following. */
    private static String post(String url, String form, boolean follow) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The connection never follows redirects; follow only chooses between asserting a 302 and
        // returning its Location, or returning the body of the first response.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Writing the body through getOutputStream sends the request; try-with-resources closes
        // the stream before the response is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(UTF_8));
        }
        if (!follow) {
            assertEquals(302, c.getResponseCode());
            return c.getHeaderField("Location");
        }
        // getInputStream throws IOException for a 4xx or 5xx status, which fails the test.
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    private static void get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request; the body is never read, only the 200 status is
        // checked.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Keeps the requests recorded from index onward whose action value equals action; index is a
     * request count taken before the step under test.
     */
    private List<Map<String, String>> requestsSince(int index, String action) {
        List<Map<String, String>> all = service.requests();
        all = all.subList(index, all.size());
        all.removeIf(r -> !action.equals(r.get("action")));
        return all;
    }

    /**
     * All four fields are set on every call, so no value from an earlier attempt carries over into
     * the next check.
     */
    private static void signUpWith(Activity a, String email, String confirm, String password, String passwordConfirm) {
        type(a, R.id.EditText_Email, email);
        type(a, R.id.EditText_EmailConfirm, confirm);
        type(a, R.id.EditText_Password, password);
        type(a, R.id.EditText_PasswordConfirm, passwordConfirm);
        click(a, R.id.Button_SignUp);
    }

    /** The alert now showing has this title and message. */
    public static AlertDialog alert(String title, String message) {
        // Only the most recently created dialog is looked at, and it must still be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** As alert, then dismissed so that the next alert can be told apart. */
    public static void assertAlert(String title, String message) {
        alert(title, message).dismiss();
    }

    private static TextView results(Activity a) {
        return a.findViewById(R.id.TextView_Results);
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass such as EditText.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the click listener at once on the calling thread; any request it
        // starts is awaited separately with waitFor.
        a.findViewById(id).performClick();
    }
}
