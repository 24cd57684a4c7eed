/*
 * Runs the account screen, where a user signs in with email and password or through Google, Amazon
 * or Apple, signs out, resends a verification email or asks for account deletion. Each action
 * hides the sign-in and log-out panels, shows the progress panel with a status string, and passes
 * the work to HelperMethods along with one of three listener objects. Those listeners post back to
 * the main looper to show results, call refreshLayout, and close the screen once an access token
 * exists or the post-sign-out feed arrives. refreshLayout picks the visible panel from
 * HelperMethods.hasAccessToken unless the mLogingIn flag is set. mRequestContext is created in
 * onCreate, which always runs before onResume forwards to it.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSignInActvity extends Activity {

    /**
     * Tag for the Log.e calls in the Google and Amazon sign-in error paths.
     */
    public static final String TAG = "AccountSignInActvity";

    /**
     * Request code for both the native Google sign-in intent and the web-view fallback, so both
     * results reach the same branch of onActivityResult.
     */
    public static final int SignInWithGoogleCode = 10000;

    /**
     * onActivityResult finishes the screen for this code. The Amazon flow reports through the
     * listener registered on mRequestContext, not through an activity result.
     */
    public static final int SignInWithAmazonCode = 10001;

    /**
     * Request code for the Apple web-view flow. Any result with this code finishes the screen,
     * with no check of resultCode or data.
     */
    public static final int SignInWithAppleCode = 10002;

    /**
     * Created in onCreate and passed into every HelperMethods call. Its getMinPWD sets the
     * password length the sign-in button requires.
     */
    public TALBETOAppSettings mAppSettings;

    /**
     * This field and myContext both hold this activity, so anonymous listeners can pass it to
     * helpers without qualifying the outer this.
     */
    Activity myActiviy;

    private AdView adView;

    //UI Elements
    EditText mEditText_Email;
    EditText mEditText_Password;
    TextView mTextView_Results;
    TextView mTextView_SyncStatus;
    LinearLayout mLinearLayout_Progress;
    LinearLayout mLinearLayout_SignIn;
    LinearLayout mLinearLayout_LogOut;
    Button mButton_SignUp;
    Button mButton_SignIn;
    Button mButton_LogOut;
    Button mButton_Logout;
    Button mButton_AccountSettings;
    Button mButton_ForgotPassword;
    TextView mTextView_AccountName;
    TextView mTextView_AccountEmail;
    APGRoundedImageView mImageView_AccountImage;
    ImageButton mButton_SignInWithGoogle;
    ImageButton mButton_SignInWithAmazon;
    ImageButton mButton_SignInWithApple;
    Button mButton_ResendInstructions;

    //Vars
    Context myContext;


    /**
     * Carries the Amazon authorize listener registered in onCreate. onResume forwards to it, as
     * the Amazon SDK expects, so the listener can be handed the authorization outcome when the
     * user comes back.
     */
    private RequestContext mRequestContext;
    /**
     * When true, refreshLayout leaves the panels alone. Only signInWithAmazon sets it true;
     * onCreate and the feed listener set it false. It is a boxed Boolean, so it must be assigned
     * before refreshLayout unboxes it.
     */
    Boolean mLogingIn;

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up token changes made while another screen, such as
        // sign-up, forgot password or the web browser, was in front.
        mRequestContext.onResume();
        refreshLayout();
    }

    // onCreate will be the first thing invoked when  the Activity is started.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsignin);
        // Assigned before the refreshLayout call at the end of onCreate, because unboxing a null
        // Boolean there would throw.
        mLogingIn = false;
        mAppSettings = new TALBETOAppSettings(this);
        LinearLayout myLayout = findViewById(R.id.LinearLayout_ForAd);
        // adView is still null at this point and is passed as it is.
        HelperMethods.initAdView(myLayout,adView,this,this,mAppSettings);
        myContext = this;
        myActiviy = this;
        mTextView_SyncStatus = findViewById(R.id.TextView_SyncStatus);
        mLinearLayout_Progress = findViewById(R.id.LinearLayout_Progress);
        mLinearLayout_SignIn = findViewById(R.id.LinearLayout_SignIn);
        mLinearLayout_LogOut = findViewById(R.id.LinearLayout_LogOut);
        mButton_LogOut = findViewById(R.id.Button_LogOut);
        mButton_AccountSettings = findViewById(R.id.Button_AccountSettings);
        mEditText_Email = findViewById(R.id.EditText_Email);
        mEditText_Password = findViewById(R.id.EditText_Password);
        mTextView_Results = findViewById(R.id.TextView_Results);
        mButton_SignUp = findViewById(R.id.Button_SignUp);
        mButton_SignIn = findViewById(R.id.Button_SignIn);
        mButton_ForgotPassword = findViewById(R.id.Button_ForgotPassword);
        mTextView_AccountName = findViewById(R.id.TextView_AccountName);
        mTextView_AccountEmail = findViewById(R.id.TextView_AccountEmail);
        mImageView_AccountImage = findViewById(R.id.ImageView_AccountImage);
        mButton_ResendInstructions = findViewById(R.id.Button_ResendInstructions);

        // Clears any earlier result text and the resend button, then reuses mMySyncListener, so
        // the server reply is shown by the same code path as a normal sign-in.
        mButton_ResendInstructions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTextView_Results.setVisibility(View.GONE);
                mButton_ResendInstructions.setVisibility(View.GONE);
                mLinearLayout_SignIn.setVisibility(View.GONE);
                mLinearLayout_LogOut.setVisibility(View.GONE);
                mLinearLayout_Progress.setVisibility(View.VISIBLE);
                mTextView_SyncStatus.setText(getString(R.string.resendemailverification));
                HelperMethods.resendVerifyEmail(myContext, mAppSettings, mEditText_Email.getText().toString(), mMySyncListener);
            }
        });

        mButton_SignInWithAmazon = findViewById(R.id.Button_SignInWithAmazon);
        mButton_SignInWithAmazon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signInWithAmazon();
            }
        });

        mButton_SignInWithApple = findViewById(R.id.Button_SignInWithApple);
        mButton_SignInWithApple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signInWithApple();
            }
        });

        mButton_SignInWithGoogle = findViewById(R.id.Button_SignInWithGoogle2);

        mButton_SignInWithGoogle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signInWithGoogle();
            }
        });

        // Checks run locally before any request. An empty email stops first, then a short
        // password; each shows an alert and focuses the field. Example: with getMinPWD returning
        // 6, the password "abc" has length 3, 3 < 6, and the alert text gets "[c]" replaced by
        // "6".
        mButton_SignIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!HelperMethods.stringHasValue(mEditText_Email.getText().toString())){
                    HelperMethods.displayAlert(myActiviy,getString(R.string.email),getString(R.string.emailrequiredmessage));
                    mEditText_Email.requestFocus();
                    return;
                }
                if (mEditText_Password.getText().toString().length() < mAppSettings.getMinPWD()){
                    HelperMethods.displayAlert(myActiviy,getString(R.string.password),getString(R.string.passwordrequiredmessage).replace("[c]","" + mAppSettings.getMinPWD()));
                    mEditText_Password.requestFocus();
                    return;
                }

                // The progress panel stays up until mMySyncListener hides it and restores a panel.
                mLinearLayout_SignIn.setVisibility(View.GONE);
                mLinearLayout_LogOut.setVisibility(View.GONE);
                mLinearLayout_Progress.setVisibility(View.VISIBLE);
                mTextView_SyncStatus.setText(getString(R.string.loginpleasewait));
                HelperMethods.signInAction(myContext, mAppSettings, mEditText_Email.getText().toString(),mEditText_Password.getText().toString(), mMySyncListener);
            }
        });

        mButton_ForgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The log text is a fixed label, so it does not change with the UI language.
                HelperMethods.logAction(myContext, mAppSettings,"Tapped Forgot Password Button");
                Intent intent = new Intent(myContext, AccountForgotPassword.class);
                startActivity(intent);
            }
        });

        mButton_SignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HelperMethods.logAction(myContext, mAppSettings,"Tapped Sign Up Button");
                Intent intent = new Intent(myContext, AccountSignUpActvity.class);
                startActivity(intent);
            }
        });

        mButton_LogOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signOut();
            }
        });

        // Builds a one-item dialog each time the button is tapped. The click matches the item
        // label against the string resource rather than the index, so more entries can be added as
        // long as their labels differ.
        mButton_AccountSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HelperMethods.logAction(myContext, mAppSettings,"Tapped Account Settings Button");
                final List<String> buttons = new ArrayList<String>();

                buttons.add(getString(R.string.requestaccountdelete));

                final CharSequence[] charSequenceItems = buttons.toArray(new CharSequence[buttons.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
                builder.setTitle(getString(R.string.accountsettings));

                builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        //Request account deletion
                        if (buttons.get(item).equals(getString(R.string.requestaccountdelete))) {
                            HelperMethods.logAction(myContext, mAppSettings,"Tapped " + buttons.get(item) + " Button");
                            mLinearLayout_SignIn.setVisibility(View.GONE);
                            mLinearLayout_LogOut.setVisibility(View.GONE);
                            mLinearLayout_Progress.setVisibility(View.VISIBLE);
                            mTextView_SyncStatus.setText(getString(R.string.requestaccountdeletepleasewait));
                            // Account deletion reports to its own listener, which restores the
                            // log-out panel and shows the reply in an alert instead of closing the
                            // screen.
                            HelperMethods.requestAccountDeletion(myContext, mAppSettings, mMySyncListenerAccountDelete);
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Created after the button handlers but before refreshLayout, and before onResume, which
        // calls into it.
        mRequestContext = RequestContext.create(this);

        // Receives the outcome of every AuthorizationManager.authorize call made with this context
        // by signInWithAmazon.
        mRequestContext.registerListener(new AuthorizeListener() {
            /**
             * Signs in with the access token of the authenticated Amazon user.
             * @param authzResult
             */
            @Override
            public void onSuccess(final AuthorizeResult authzResult) {

                // A null token sends no request and changes nothing on screen. A non-null one is
                // exchanged through the same mMySyncListener used by the other sign-in methods.
                if (authzResult.getAccessToken() != null) {
                    HelperMethods.signInWithAmazonAction(myContext, mAppSettings, authzResult.getAccessToken(), mMySyncListener);
                }
            }

            @Override
            public void onError(AuthError e) {
                // The message is logged wrapped as a JSON object with a single "message" key and
                // is also shown in an alert. The JSONException catch only guards the put.
                String msg = e.getMessage();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("message", msg);
                    HelperMethods.logAction(myContext, mAppSettings,"Amazon Sign In Error", obj.toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                HelperMethods.displayAlert(myActiviy, "Amazon Sign In Error", msg);
            }

            @Override
            public void onCancel(AuthCancellation authCancellation) {

            }
        });

        refreshLayout();
    }

    /**
     * Chooses the provider from the HelperMethods flags, checking Google first, then Amazon, and
     * otherwise doing a local-only sign-out. Every path reaches handleSignoutCleanup except an
     * Amazon error, which only logs and alerts.
     */
    private void signOut()
    {
        if (HelperMethods.getAccessTokenIsSignInWithGoogle()){
            // The listener is bound to this activity, and onComplete fires whether the Google
            // sign-out succeeded or failed, so cleanup runs in both cases.
            getGoogleSignInClient().signOut()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            handleSignoutCleanup();
                        }
                    });
        }
        else if (HelperMethods.getAccessTokenIsSignInWithAmazon()) {
            // Both callbacks post their UI work to the main looper, so that handleSignoutCleanup
            // and displayAlert touch views on the UI thread.
            AuthorizationManager.signOut(getApplicationContext(), new Listener<Void, AuthError>() {
                @Override
                public void onSuccess(Void response) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleSignoutCleanup();
                        }
                    });
                }
                @Override
                public void onError(AuthError ae) {
                    final String msg = ae.getMessage();
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("message", msg);
                        HelperMethods.logAction(myContext, mAppSettings,"Amazon Sign Out Error", obj.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            HelperMethods.displayAlert(myActiviy, "Amazon Sign Out Error", msg);
                        }
                    });
                }
            });
        }
        else
        {
            handleSignoutCleanup();
        }
    }

    /**
     * Logs the action, shows the progress panel, clears cached account data, then requests a fresh
     * feed with the saved bookmark JSON. mMyFeedSyncListener then closes the screen whenever the
     * request completes, returns nothing or fails.
     */
    void handleSignoutCleanup()
    {
        HelperMethods.logAction(myContext, mAppSettings,"Tapped Log Out Button");
        mLinearLayout_SignIn.setVisibility(View.GONE);
        mLinearLayout_LogOut.setVisibility(View.GONE);
        mLinearLayout_Progress.setVisibility(View.VISIBLE);
        mTextView_SyncStatus.setText(getString(R.string.logoutpleasewait));
        HelperMethods.cleanUpCachedAccountInfo(myContext);
        // Uses the application context for the request, and reuses the "FeedAndExtras" name in two
        // parameters.
        HelperMethods.sendServiceRequest(getApplicationContext(), mAppSettings, "FeedAndExtras", "FeedAndExtras", mMyFeedSyncListener, mAppSettings.getBookmarkJSON());
    }

    /**
     * Shared by email sign-in, Google and Amazon token exchange, and the resend-verification
     * request. Each callback posts its work to the main looper before touching views.
     */
    APGServiceManagerSignUpAsyncListner mMySyncListener = new APGServiceManagerSignUpAsyncListner() {
        public void onRequestCompleted(final String result, final JSONArray issues, final Boolean emailnotverified){
// post to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Issues win over result. Example: issues ["a","b"] give the signinissues text
                    // followed by ":\n\n   1. a\n   2. b", since each entry adds a newline, three
                    // spaces and a 1-based number. An entry that cannot be read as a string is
                    // skipped.
                    if (issues != null) {
                        String resultDisplay = getText(R.string.signinissues) + ":\n";
                        for (int i = 0; i < issues.length(); i++) {
                            try {
                                resultDisplay = resultDisplay + "\n   " + (i + 1) + ". " + issues.getString(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        //Display Issues
                        mLinearLayout_SignIn.setVisibility(View.VISIBLE);
                        mTextView_Results.setText(resultDisplay);
                        mTextView_Results.setVisibility(View.VISIBLE);
                    }
                    else if (result != null){
                        mLinearLayout_SignIn.setVisibility(View.VISIBLE);
                        mTextView_Results.setText(result);
                        mTextView_Results.setVisibility(View.VISIBLE);
                    }
                    // This call must come before the emailnotverified block. When mLogingIn is
                    // false it hides the resend button, and the block below then shows it again.
                    refreshLayout();
                    mLinearLayout_Progress.setVisibility(View.GONE);
                    // The flag is unboxed here, so callers must pass a non-null Boolean.
                    if (emailnotverified){
                        //Give Option to Have Information Re-sent
                        mButton_ResendInstructions.setVisibility(View.VISIBLE);
                        mLinearLayout_SignIn.setVisibility(View.VISIBLE);
                        mLinearLayout_LogOut.setVisibility(View.GONE);
                        mLinearLayout_Progress.setVisibility(View.GONE);
                    }
                    //Check for Token and Automattically Finish because Siging In
                    if (HelperMethods.hasAccessToken()){
                        //We Have Token Finish
                        finish();
                    }
                }
            });
        }

        public void onException(Exception e){
// post to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout();
                }
            });
        }

        public void onNothingReturned(){
// post to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout();
                }
            });
        }

        public void onBeforeRequestStarts(){
// post to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout();
                }
            });
        }
    };

    /**
     * Only a non-null result changes the screen. It hides progress, shows the log-out panel, and
     * opens an alert titled with the account string. The other callbacks only refresh the layout.
     */
    APGServiceManagerSignUpAsyncListner mMySyncListenerAccountDelete = new APGServiceManagerSignUpAsyncListner() {
        public void onRequestCompleted(final String result, final JSONArray issues, final Boolean emailnotverified){
// post to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        //Set Back to Default
                        mLinearLayout_SignIn.setVisibility(View.GONE);
                        mLinearLayout_LogOut.setVisibility(View.VISIBLE);
                        mLinearLayout_Progress.setVisibility(View.GONE);
                        HelperMethods.displayAlert(myActiviy, "" + getApplicationContext().getText(R.string.account), result);
                    }
                }
            });
        }

        public void onException(Exception e){
// post to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout();
                }
            });
        }

        public void onNothingReturned(){
// post to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout();
                }
            });
        }

        public void onBeforeRequestStarts(){
// post to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout();
                }
            });
        }
    };

    /**
     * Used only after sign-out. A completed request copies the six payloads into MainActivity's
     * static fields and refreshes in-app purchase metadata from the products array before
     * finishing.
     */
    APGServiceManagerAsyncListner mMyFeedSyncListener = new APGServiceManagerAsyncListner() {
        public void onRequestCompleted(final String result, final JSONArray liveVideo, final JSONArray liveAudio, final JSONArray latest,final JSONArray shows, final JSONObject settings, final JSONArray products) {
// post to the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // Cleared here because this is the path that ends the screen after a sign-out.
                    mLogingIn = false;
                    MainActivity.mLiveVideo = liveVideo;
                    MainActivity.mLiveAudio = liveAudio;
                    MainActivity.mLatest = latest;
                    MainActivity.mShows = shows;
                    MainActivity.mSettings = settings;
                    MainActivity.mProducts = products;
                    //Update IAP Metadata
                    APGInAppPurchaseManager.updatePorductMetaData(MainActivity.mProducts);
                    //Finish Activity
                    finish();
                }
            });
        }

        // Unlike onRequestCompleted, this and onException call finish directly without posting to
        // the main looper. Either way the screen closes with MainActivity's fields left as they
        // were.
        public void onNothingReturned(){
            finish();
        }

        public void onException(Exception e){
            finish();
        }

        public void onBeforeRequestStarts(){
            //Could be used to do something like show the Activity Overley.
        }
    };

    /**
     * Always redraws name, email and image from HelperMethods. Panel choice is skipped while
     * mLogingIn is true. The progress panel and the results text are never touched here.
     */
    void refreshLayout()
    {
        mTextView_AccountName.setText(HelperMethods.getAccountName());
        mTextView_AccountEmail.setText(HelperMethods.getAccountEmail());

        // A missing or empty image URL shows the placeholder drawable. Otherwise the image is
        // loaded from that URL under the account image filename.
        if (!HelperMethods.stringHasValue(HelperMethods.getAccountImageUrl())) {
            mImageView_AccountImage.setImageResource(R.drawable.profile_placeholder);
        } else {
            HelperMethods.loadImage(this.getApplicationContext(), mImageView_AccountImage, HelperMethods.AccountImageFilename(), HelperMethods.getAccountImageUrl(), true);
        }
        if (mLogingIn){
            //Dont do anything cause logging in
        }
        else {
            mButton_ResendInstructions.setVisibility(View.GONE);
            // The presence of a token alone decides which of the two panels is visible, and the
            // resend button is always hidden first.
            if (HelperMethods.hasAccessToken()) {
                mLinearLayout_SignIn.setVisibility(View.GONE);
                mLinearLayout_LogOut.setVisibility(View.VISIBLE);
            } else {
                mLinearLayout_SignIn.setVisibility(View.VISIBLE);
                mLinearLayout_LogOut.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new client on every call, configured the same way for sign-in and sign-out.
     * requestIdToken with the web client ID is what makes account.getIdToken return the token that
     * handleSignInResult sends on.
     */
    private GoogleSignInClient getGoogleSignInClient() {
        //sign-in needs to request the user's ID, email address, and basic
        //profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_client_id))//Web client ID
                .requestEmail()
                .build();

        return GoogleSignIn.getClient(this, gso);
    }

    /**
     * When Constants.isAmazon is true, the Google web page is opened in WebBrowserActivity.
     * Otherwise the native Google sign-in intent is used. Both report under SignInWithGoogleCode.
     */
    private void signInWithGoogle(){
        mLinearLayout_SignIn.setVisibility(View.GONE);
        mLinearLayout_LogOut.setVisibility(View.GONE);
        mLinearLayout_Progress.setVisibility(View.VISIBLE);
        mTextView_SyncStatus.setText(getString(R.string.signinwithgoogle));

        // If the web URL is empty on this path, no activity is started and the panels stay as set
        // just above.
        if (Constants.isAmazon()){
            //Go To URL
            if (HelperMethods.stringHasValue(HelperMethods.getSIWGURL())) {
                // Progress is hidden before the web view opens, because that activity covers this
                // screen until it returns.
                mLinearLayout_Progress.setVisibility(View.GONE);
                //Lets try it With web view
                String urltoload = HelperMethods.getSIWGURL();
                Intent intent = new Intent(this, WebBrowserActivity.class);
                intent.putExtra("target", urltoload);
                startActivityForResult(intent,SignInWithGoogleCode);
            }
        }
        else {
            try {
                // Any exception while building or launching the intent is logged, reported as JSON
                // and shown in a long toast.
                Intent signInIntent = getGoogleSignInClient().getSignInIntent();
                startActivityForResult(signInIntent, SignInWithGoogleCode);
            }
            catch (Exception ex) {
                Log.e(TAG, "signIn Error" + ex.getMessage());
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("message", ex.getMessage());
                    HelperMethods.logAction(myContext, mAppSettings,"Sign In With Google Error", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The panel changes sit inside the URL check, so with an empty URL a tap has no visible
     * effect.
     */
    private void signInWithApple(){
        //Go To URL
        if (HelperMethods.stringHasValue(HelperMethods.getSIWAURL())) {
            mLinearLayout_SignIn.setVisibility(View.GONE);
            mLinearLayout_LogOut.setVisibility(View.GONE);
            mLinearLayout_Progress.setVisibility(View.VISIBLE);
            mTextView_SyncStatus.setText(getString(R.string.signinwithapple));

            //Lets try it With web view
            String urltoload = HelperMethods.getSIWAURL();
            Intent intent = new Intent(this, WebBrowserActivity.class);
            intent.putExtra("target", urltoload);
            startActivityForResult(intent,SignInWithAppleCode);
        }
    }

    /**
     * Sets mLogingIn so that a refreshLayout, for example from onResume when the browser returns,
     * does not restore the sign-in panel mid-flow. The outcome arrives at the listener registered
     * in onCreate.
     */
    private void signInWithAmazon() {
        mLogingIn = true;
        mLinearLayout_SignIn.setVisibility(View.GONE);
        mLinearLayout_LogOut.setVisibility(View.GONE);
        mLinearLayout_Progress.setVisibility(View.VISIBLE);
        mTextView_SyncStatus.setText(getString(R.string.signinwithamazon));

        try {
            // Only the profile scope is requested. On success the listener's onSuccess receives
            // the access token.
            AuthorizationManager.authorize(new AuthorizeRequest
                    .Builder(mRequestContext)
                    .addScopes(ProfileScope.profile())
                    .build());
        }
        catch (Exception ex) {
            Log.e(TAG, "signInResult:failed code=" + ex.getMessage());
            try {
                JSONObject obj = new JSONObject();
                obj.put("message", ex.getMessage());
                HelperMethods.logAction(myContext, mAppSettings,"Login With Amazon Error", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A Google result with data is parsed, including one coming back from the web-view
        // fallback, while null data, such as from a back press, closes the screen. Apple and
        // Amazon codes close the screen unconditionally.
        if (requestCode == SignInWithGoogleCode) {
            if (data != null) {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else {
                finish();
            }
        }
        else if (requestCode == SignInWithAppleCode) {
            finish();
        }
        else if (requestCode == SignInWithAmazonCode) {
            finish();
        }
    }

    /**
     * getResult throws ApiException when the sign-in failed, so the ID token is sent only for a
     * signed-in account. Failures are logged locally and reported as JSON.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // The reply comes back through mMySyncListener, which closes the screen once
            // HelperMethods reports an access token.
            HelperMethods.signInWithGoogleAction(myContext, mAppSettings, account.getIdToken(), mMySyncListener);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            String msg = e.getMessage();
            Log.e(TAG, "Message = " + msg);
            try {
                JSONObject obj = new JSONObject();
                obj.put("message", msg);
                HelperMethods.logAction(myContext, mAppSettings,"Sign In With Google Error", obj.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
}
