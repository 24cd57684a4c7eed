/*
 * Shows an Android TV account screen built from Leanback guided steps, letting the user sign in,
 * sign up, reset a password, sign out or request account deletion. onCreate stores the activity,
 * its context and its settings in static fields, then installs FirstStepFragment as the root step.
 * The fragment builds one of two action lists depending on whether an access token exists, and
 * keeps every built action in the outer class's static fields. The click handlers later read the
 * typed text from those fields, so actions must be created before any click is handled. Each
 * request launches a child activity with request code LONG_RUNNING_PROCESS_ID, and
 * onActivityResult either shows an alert or finishes this activity.
 */
package com.talbeto.twit.tv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.Constants;
import com.talbeto.twit.ConstantValues;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the guided-step fragments; the nested fragment classes are static, so they reach this
 * activity only through the static fields below.
 */
public class AccountSignInActvityTV extends Activity {

    /**
     * Action ids that the handlers use to tell clicks and edits apart; each id must be unique
     * within the fragment because dispatch relies only on GuidedAction.getId().
     */
    private static final int SIGNIN = 1;
    private static final int SIGNINWITHGOOGLE = 2;
    private static final int SIGNINWITHAPPLE = 3;
    private static final int SIGNINWITHAMAZON = 4;
    private static final int SIGNUP = 5;
    private static final int FORGOTPASSWORD = 6;
    private static final int CREATEACCOUNT = 7;
    private static final int SIGNOUT = 8;
    private static final int REQUESTACCOUNTDELETE = 9;

    /**
     * Id of the top-level sign-in-with entry; onGuidedActionClicked opens the linking activity for
     * it.
     */
    private static final int SIGNINWITH = 21;

    /**
     * Id of the editable email field in the forgot-password group; edits of this field and of the
     * 7x and 1x field ids below keep focus on the field itself.
     */
    private static final int FORGOTPASSWORDEMAIL = 61;

    /**
     * Ids of the six create-account fields, in the order they are added as sub-actions.
     */
    private static final int CREATEACCOUNTFNAME = 71;
    private static final int CREATEACCOUNTLNAME = 72;
    private static final int CREATEACCOUNTEMAIL = 73;
    private static final int CREATEACCOUNTEMAILCONFIRM = 74;
    private static final int CREATEACCOUNTPASSWORD = 75;
    private static final int CREATEACCOUNTPASSWORDCONFIRM = 76;

    /**
     * Ids of the email and password fields inside the sign-in group.
     */
    private static final int SIGNINEMAIL = 11;
    private static final int SIGNINPASSWORD = 12;
    /**
     * Shared with the static fragments, which use them for alerts, resources and setResult/finish
     * calls.
     */
    private static Activity myActiviy;
    private static Context myContext;
    private static final int TIMER_DELAY = 3000;
    /**
     * Size in pixels given to the ProgressBar's FrameLayout.LayoutParams in SpinnerFragment; 100 x
     * 100 centred.
     */
    private static final int SPINNER_WIDTH = 100;

    private static final int SPINNER_HEIGHT = 100;
    /**
     * Provides the minimum password length through getMinPWD and is passed to every logAction
     * call.
     */
    private static TALBETOAppSettings mAppSettings;

    /**
     * Each action built by onCreateActions is stored here so the click handlers can read its
     * edited description. Which fields are set depends on the branch taken: the signed-in branch
     * sets only appInfo, logOut, deleteAccount and accountSettingsSection, and a later rebuild
     * overwrites earlier values.
     */
    private static GuidedAction loginSection, forgotPasswordEmail, forgotPasswordSendInstructions,
            enterUsername, enterPassword, login, firstName, lastName, email, emailConfirm, password,
            passwordConfirm, createAccount, logOut, loginWithGoogle, loginWithApple, loginWithAmazon,
            loginCreateAccount, loginWith, loginWithSeperator, loginWithSection, loginForgotPassword,
            accountName, accountEmail, appInfo, accountSettingsSection, deleteAccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings object is created before the fragment exists, because the fragment's click
        // handlers use it.
        mAppSettings = new TALBETOAppSettings(this);
        // The fragments read these statics rather than their own activity, so they are assigned
        // before super.onCreate, which rebuilds a restored fragment's actions; they always point
        // at the most recently created instance.
        myContext = this;
        myActiviy = this;
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing step, so adding the root again
        // would stack a second copy.
        if (savedInstanceState == null) {
            // Places the guided step in the window's content view as the root step with no back
            // stack entry.
            GuidedStepFragment.addAsRoot(this, new FirstStepFragment(), android.R.id.content);
        }

    }

    public static void StartSpinner(){

    }




    /**
     * The single guided step; its action list depends on the token state at the time
     * onCreateActions runs.
     */
    public static class FirstStepFragment extends GuidedStepFragment {


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Every child activity is started with request code LONG_RUNNING_PROCESS_ID, so this one
            // branch handles the results of sign-in, sign-up, sign-out, password reset, account
            // deletion and the linking screen.
            if(requestCode == ConstantValues.LONG_RUNNING_PROCESS_ID){

                // The child reports a failure through this code and puts the text in the "title"
                // and "message" extras; this activity stays open so the user can try again.
                if(resultCode == ConstantValues.PROCESS_COMPLETE_DISPLAY_ALERT_ID){

                    // error
                    String mymessage = data.getStringExtra("message");
                    String myTitle = data.getStringExtra("title");

                    HelperMethods.displayAlert(myActiviy,myTitle,mymessage);


                }else if(resultCode == ConstantValues.RendezvousLink_COMPLETE_ID || resultCode == ConstantValues.PROCESS_COMPLETE_ID){

                    //success
                    Intent resultIntent = new Intent();
                    // Both success codes are passed back to whoever started this activity as
                    // RendezvousLink_COMPLETE_ID, so callers only need to check for one code.
                    myActiviy.setResult(ConstantValues.RendezvousLink_COMPLETE_ID,resultIntent);
                    // Closing here returns the user to the caller with the success result set on
                    // the line above.
                    myActiviy.finish();

                }else {

                    // Any other result code, including a back press from the child, closes this
                    // screen without calling setResult, so the caller gets Android's default
                    // cancelled result.
                    myActiviy.finish();

                }



            }

        }

        @Override
        public int onProvideTheme(){
            return R.style.Theme_Example_Leanback_GuidedStep;
        }


        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(@Nullable Bundle ssavedInstanceState) {

            // The header shows the account title with the placeholder icon unless a signed-in
            // profile image or name is available.
            String title = getString(R.string.account);
            String breadcrumb = "";
            Drawable icon = myContext.getResources().getDrawable(R.drawable.profile_placeholder);
            String description = null;

            if(HelperMethods.hasAccessToken()){

                // The image is loaded into a throwaway ImageView only to obtain a drawable. It
                // replaces the placeholder only when the cached image file exists and the view
                // already holds a drawable when the check runs.
                if(HelperMethods.stringHasValue(HelperMethods.getAccountImageUrl())){
                    ImageView profileImage = new ImageView(myActiviy);
                    HelperMethods.loadImage(myActiviy,profileImage,HelperMethods.AccountImageFilename(),HelperMethods.getAccountImageUrl(),true);
                    if(HelperMethods.AccountImageFileExists(myActiviy) && profileImage.getDrawable() != null){
                        icon = profileImage.getDrawable();
                    }
                }

                // Description falls back from account name to account email; if neither has a
                // value it stays null and no description is shown.
                if(HelperMethods.stringHasValue(HelperMethods.getAccountName())){
                    description = HelperMethods.getAccountName();
                }else if(HelperMethods.stringHasValue(HelperMethods.getAccountEmail())){
                    description = HelperMethods.getAccountEmail();
                }

            }

            // Breadcrumb is an empty string, so the header carries only title, description and
            // icon.
            GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
            return guidance;
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

            // The app name and build line comes first in both states and is not focusable, so
            // D-pad navigation passes over it.
            appInfo = new GuidedAction.Builder()
                    .title(HelperMethods.appNameAndBuildDetails(myContext))
                    .description(myActiviy.getString(R.string.copyright_statement))
                    .focusable(false)
                    .build();
            actions.add(appInfo);

            // if the user is logged in then we should show them a logout button
            if(HelperMethods.hasAccessToken()){

                // A top-level action, so its click arrives in onGuidedActionClicked rather than
                // onSubGuidedActionClicked.
                logOut = new GuidedAction.Builder()
                        .id(SIGNOUT)
                        .title(getString(R.string.signout))
                        .build();

                List logOutOptions = new ArrayList();


                // Nested under account settings, so its click arrives in onSubGuidedActionClicked.
                deleteAccount = new GuidedAction.Builder()
                        .id(REQUESTACCOUNTDELETE)
                        .title(getString(R.string.requestaccountdelete))
                        .build();
                logOutOptions.add(deleteAccount);

                // Has no id; selecting it only expands its single sub-action.
                accountSettingsSection = new GuidedAction.Builder()
                        .title(getString(R.string.accountsettings))
                        .subActions(logOutOptions)
                        .build();

                // Signed-in order: app info, sign out, then account settings.
                actions.add(logOut);

                actions.add(accountSettingsSection);

            }else {


                List loginOptions = new ArrayList();


                // The editable description holds what the user types; the SIGNIN handler reads it
                // back through getDescription.
                enterUsername = new GuidedAction.Builder()
                        .id(SIGNINEMAIL)
                        .title(getString(R.string.email))
                        .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .descriptionEditable(true)
                        .build();


                // The password input type makes the field show masked text while it is being
                // typed.
                enterPassword = new GuidedAction.Builder()
                        .id(SIGNINPASSWORD)
                        .title(getString(R.string.password))
                        .descriptionEditable(true)
                        .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .build();


                // The submit button is placed last in the group, after the two fields it reads.
                login = new GuidedAction.Builder()
                        .id(SIGNIN)
                        .title(getString(R.string.signin))
                        .build();


                loginOptions.add(enterUsername);


                loginOptions.add(enterPassword);


                loginOptions.add(login);


                // Parent entry with no id; clicks on its three sub-actions go to
                // onSubGuidedActionClicked.
                loginSection = new GuidedAction.Builder()
                        .title(getString(R.string.signin))
                        .subActions(loginOptions)
                        .build();

                String localeTitle;
                // The sign-in-with title comes from one of two string resources, selected by
                // Constants.isAmazon().
                if(Constants.isAmazon()){
                    localeTitle = myActiviy.getString(R.string.signinwithAGA);
                }else{
                    localeTitle = myActiviy.getString(R.string.signinwithGAA);
                }

                // Only this entry is added to the visible list; selecting it launches the linking
                // activity and does not expand a provider list.
                loginWith = new GuidedAction.Builder()
                        .id(SIGNINWITH)
                        .title(localeTitle)
                        .build();

                List loginWithOptions = new ArrayList();


                loginWithGoogle = new GuidedAction.Builder()
                        .id(SIGNINWITHGOOGLE)
                        .title(getString(R.string.signinwithgoogle))
                        .build();

                loginWithApple = new GuidedAction.Builder()
                        .id(SIGNINWITHAPPLE)
                        .title(getString(R.string.signinwithapple))
                        .build();

                loginWithAmazon = new GuidedAction.Builder()
                        .id(SIGNINWITHAMAZON)
                        .title(getString(R.string.signinwithamazon))
                        .build();

                loginWithOptions.add(loginWithGoogle);

                loginWithOptions.add(loginWithApple);

                loginWithOptions.add(loginWithAmazon);


                loginWithSection = new GuidedAction.Builder()
                        .title(localeTitle)
                        .subActions(loginWithOptions)
                        .build();

                List createAccountOptions = new ArrayList();

                // Title is the first-name string followed by the optional string in parentheses;
                // an empty value is still sent on sign-up.
                firstName = new GuidedAction.Builder()
                        .id(CREATEACCOUNTFNAME)
                        .title(getString(R.string.firstname) + " (" + getString(R.string.optional) + ")")
                        .descriptionInputType(InputType.TYPE_CLASS_TEXT)
                        .descriptionEditInputType(InputType.TYPE_CLASS_TEXT)
                        .descriptionEditable(true)
                        .build();

                lastName = new GuidedAction.Builder()
                        .id(CREATEACCOUNTLNAME)
                        .title(getString(R.string.lastname) + " (" + getString(R.string.optional) + ")")
                        .descriptionInputType(InputType.TYPE_CLASS_TEXT)
                        .descriptionEditInputType(InputType.TYPE_CLASS_TEXT)
                        .descriptionEditable(true)
                        .build();

                email = new GuidedAction.Builder()
                        .id(CREATEACCOUNTEMAIL)
                        .title(getString(R.string.email))
                        .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .descriptionEditable(true)
                        .build();

                emailConfirm = new GuidedAction.Builder()
                        .id(CREATEACCOUNTEMAILCONFIRM)
                        .title(getString(R.string.emailconfirm))
                        .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .descriptionEditable(true)
                        .build();

                password = new GuidedAction.Builder()
                        .id(CREATEACCOUNTPASSWORD)
                        .title(getString(R.string.password))
                        .descriptionEditable(true)
                        .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .build();

                passwordConfirm = new GuidedAction.Builder()
                        .id(CREATEACCOUNTPASSWORDCONFIRM)
                        .title(getString(R.string.passwordconfirm))
                        .descriptionEditable(true)
                        .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .build();

                // The sign-up button, placed after all six fields it validates.
                createAccount = new GuidedAction.Builder()
                        .id(CREATEACCOUNT)
                        .title(getString(R.string.signup))
                        .build();

                createAccountOptions.add(firstName);

                createAccountOptions.add(lastName);

                createAccountOptions.add(email);

                createAccountOptions.add(emailConfirm);

                createAccountOptions.add(password);

                createAccountOptions.add(passwordConfirm);

                createAccountOptions.add(createAccount);

                loginCreateAccount = new GuidedAction.Builder()
                        .title(getString(R.string.signup))
                        .subActions(createAccountOptions)
                        .build();

                List forgotPasswordOptions = new ArrayList();

                // The only input in the forgot-password group; FORGOTPASSWORD reads it.
                forgotPasswordEmail = new GuidedAction.Builder()
                        .title(getString(R.string.email))
                        .id(FORGOTPASSWORDEMAIL)
                        .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .descriptionEditable(true)
                        .build();

                forgotPasswordSendInstructions = new GuidedAction.Builder()
                        .id(FORGOTPASSWORD)
                        .title(getString(R.string.sendinstructions))
                        .build();

                forgotPasswordOptions.add(forgotPasswordEmail);

                forgotPasswordOptions.add(forgotPasswordSendInstructions);

                loginForgotPassword = new GuidedAction.Builder()
                        .title(getString(R.string.forgotpassword))
                        .subActions(forgotPasswordOptions)
                        .build();

                // Signed-out order: app info, sign in, sign in with, sign up, forgot password.
                actions.add(loginSection);


                actions.add(loginWith);
                actions.add(loginCreateAccount);
                actions.add(loginForgotPassword);

            }

        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            // Logs the tap, then asks ProgressActvity to perform "kActionLogOut"; its result comes
            // back through onActivityResult.
            if(action.getId() == SIGNOUT){

                HelperMethods.logAction(myContext,mAppSettings,"Tapped Log Out Button");

                Intent intent = new Intent(getActivity(), ProgressActvity.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "kActionLogOut");
                intent.putExtras(bundle);
                startActivityForResult(intent, ConstantValues.LONG_RUNNING_PROCESS_ID);


            }else if(action.getId() == SIGNINWITH) {


                // The linking activity's RendezvousLink_COMPLETE_ID result is handled as success
                // in onActivityResult.
                Intent intent = new Intent(getActivity(), RendezvousLinkingActivity.class);
                startActivityForResult(intent, ConstantValues.LONG_RUNNING_PROCESS_ID);

            }
        }

        @Override
        public long onGuidedActionEditedAndProceed(GuidedAction action){

            // For editable fields, returning the action's own id tells Leanback which action to
            // focus next, so focus stays on the field just edited.
            if(
                    action.getId() == FORGOTPASSWORDEMAIL
                    || action.getId() == SIGNINEMAIL
                    || action.getId() == SIGNINPASSWORD
                    || action.getId() == CREATEACCOUNTFNAME
                    || action.getId() == CREATEACCOUNTLNAME
                    || action.getId() == CREATEACCOUNTEMAIL
                    || action.getId() == CREATEACCOUNTEMAILCONFIRM
                    || action.getId() == CREATEACCOUNTPASSWORD
                    || action.getId() == CREATEACCOUNTPASSWORDCONFIRM
            ){
                return action.getId();
            }else{
                // Any other action gets the default next-focus behaviour.
                return super.onGuidedActionEditedAndProceed(action);
            }

        }

        @Override
        public boolean onSubGuidedActionClicked(GuidedAction action) {

            // Returning false keeps the sub-action list expanded, so clicking a field lets the
            // user edit it without the group closing.
            if(
                    action.getId() == FORGOTPASSWORDEMAIL
                 || action.getId() == SIGNINEMAIL
                 || action.getId() == SIGNINPASSWORD
                 || action.getId() == CREATEACCOUNTFNAME
                 || action.getId() == CREATEACCOUNTLNAME
                 || action.getId() == CREATEACCOUNTEMAIL
                 || action.getId() == CREATEACCOUNTEMAILCONFIRM
                 || action.getId() == CREATEACCOUNTPASSWORD
                 || action.getId() == CREATEACCOUNTPASSWORDCONFIRM
                    ){
                return false;
            }else if(action.getId() == SIGNIN){

                // Defaults of "" mean a field that was never edited counts as missing instead of
                // causing a null dereference.
                String email = "";
                String pwd = "";

                if(enterUsername.getDescription() != null){
                    email = enterUsername.getDescription().toString();
                }

                if(enterPassword.getDescription() != null){
                    pwd = enterPassword.getDescription().toString();
                }

                // Email is checked first, then the length of the password. For example, with
                // getMinPWD() equal to 8, a five-character password shows the password message
                // with "[c]" replaced by "8".
                if(!HelperMethods.stringHasValue(email)){

                    HelperMethods.displayAlert(myActiviy,getString(R.string.email),getString(R.string.emailrequiredmessage));
                    return false;

                }else if(pwd.length() < mAppSettings.getMinPWD()){

                    HelperMethods.displayAlert(myActiviy,getString(R.string.password),getString(R.string.passwordrequiredmessage).replace("[c]",""+mAppSettings.getMinPWD()));
                    return false;

                }else {


                    // ProgressActvity receives the action name plus the "uid" and "pwd" extras and
                    // reports back through onActivityResult.
                    Intent intent = new Intent(getActivity(), ProgressActvity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "signin");
                    bundle.putString("uid", email);
                    bundle.putString("pwd", pwd);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ConstantValues.LONG_RUNNING_PROCESS_ID);


                    // The group stays expanded while the sign-in runs, so on failure the typed
                    // values are still there.
                    return false;

                }

            }else if(action.getId() == SIGNINWITHGOOGLE || action.getId() == SIGNINWITHAPPLE || action.getId() == SIGNINWITHAMAZON){
                // Google, Apple and Amazon sub-actions start nothing here and get only the default
                // handling.
                return super.onSubGuidedActionClicked(action);
            }else if(action.getId() == REQUESTACCOUNTDELETE) {

                // The log text is built from the action's title, so it follows the displayed
                // string.
                HelperMethods.logAction(myContext,mAppSettings,"Tapped " + action.getTitle().toString() + " Button");

                // There is no return in this branch, so after starting the request it continues to
                // the default handling at the end of the method.
                Intent intent = new Intent(getActivity(), ProgressActvity.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "startaccountdelete");
                intent.putExtras(bundle);
                startActivityForResult(intent, ConstantValues.LONG_RUNNING_PROCESS_ID);

            }else if(action.getId() == FORGOTPASSWORD){

                // Logged before validation, so a tap with an empty email is still logged.
                HelperMethods.logAction(myContext,mAppSettings,"Tapped " + action.getTitle().toString() + " Button");

                String email = "";

                if(forgotPasswordEmail.getDescription() != null){
                    email = forgotPasswordEmail.getDescription().toString();
                }

                if(!HelperMethods.stringHasValue(email)){

                    HelperMethods.displayAlert(myActiviy,getString(R.string.email),getString(R.string.emailrequiredmessage));
                    return false;

                }else{

                    // After the request starts, control continues to the default handling at the
                    // end of the method.
                    Intent intent = new Intent(getActivity(), ProgressActvity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "kForgotPasswordAction");
                    bundle.putString("email", email);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ConstantValues.LONG_RUNNING_PROCESS_ID);


                }

            }else if(action.getId() == CREATEACCOUNT){



                // All six values start empty, so an unedited field passes as "" to the checks and,
                // for the optional names, to the extras.
                String fname = "", lname = "", email = "", emailconfirm = "", pwd = "", pwdconfirm = "";

                if(firstName.getDescription() != null){
                    fname = firstName.getDescription().toString();
                }

                if(lastName.getDescription() != null){
                    lname = lastName.getDescription().toString();
                }

                // Qualified with the class name because the local variable email hides the static
                // field of the same name.
                if(AccountSignInActvityTV.email.getDescription() != null){
                    email = AccountSignInActvityTV.email.getDescription().toString();
                }

                if(emailConfirm.getDescription() != null){
                    emailconfirm = emailConfirm.getDescription().toString();
                }

                if(password.getDescription() != null){
                    pwd = password.getDescription().toString();
                }

                if(passwordConfirm.getDescription() != null){
                    pwdconfirm = passwordConfirm.getDescription().toString();
                }

                // Checks run in a fixed order: email, confirmation, exact match, password length,
                // confirmation length, password match. The match uses equals with no trimming, so
                // "a@b" and "a@b " fail. With a minimum of 8, a 10-character password and a
                // 7-character confirmation stop at the length check before the match check.
                if(!HelperMethods.stringHasValue(email)){

                    HelperMethods.displayAlert(myActiviy,getString(R.string.email),getString(R.string.emailrequiredmessage));
                    return false;

                }else if(!HelperMethods.stringHasValue(emailconfirm)){

                    HelperMethods.displayAlert(myActiviy,getString(R.string.emailconfirm),getString(R.string.emailrequiredmessage));
                    return false;

                }else if(!email.equals(emailconfirm)){

                    HelperMethods.displayAlert(myActiviy,getString(R.string.email),getString(R.string.emailnomatchdmessage));
                    return false;

                }else if(pwd.length() < mAppSettings.getMinPWD()){

                    HelperMethods.displayAlert(myActiviy,getString(R.string.password),getString(R.string.passwordrequiredmessage).replace("[c]",""+mAppSettings.getMinPWD()));
                    return false;

                }else if(pwdconfirm.length() < mAppSettings.getMinPWD()){

                    HelperMethods.displayAlert(myActiviy,getString(R.string.passwordconfirm),getString(R.string.passwordrequiredmessage).replace("[c]",""+mAppSettings.getMinPWD()));
                    return false;

                }else if(!pwd.equals(pwdconfirm)){

                    HelperMethods.displayAlert(myActiviy,getString(R.string.password),getString(R.string.passwordnomatchdmessage));
                    return false;

                }else{

                    // Both the values and their confirmations are sent, with the optional names,
                    // as separate extras.
                    Intent intent = new Intent(getActivity(), ProgressActvity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "signup");
                    bundle.putString("fname", fname);
                    bundle.putString("lname", lname);
                    bundle.putString("email", email);
                    bundle.putString("emailconfirm", emailconfirm);
                    bundle.putString("pwd", pwd);
                    bundle.putString("pwdconfirm", pwdconfirm);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ConstantValues.LONG_RUNNING_PROCESS_ID);

                    return false;

                }



            }

            // Reached by the account-deletion and forgot-password branches and by any unlisted id.
            return super.onSubGuidedActionClicked(action);
        }

    }
    /**
     * Supplies an indeterminate ProgressBar view that is 100 x 100 pixels and centred when the
     * parent is a FrameLayout; in any other parent it gets no layout params, and the parent's
     * default sizing applies.
     */
    public static class SpinnerFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            ProgressBar spinner = new ProgressBar(parent.getContext());
            if (parent instanceof FrameLayout) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(SPINNER_WIDTH, SPINNER_HEIGHT, Gravity.CENTER);
                spinner.setLayoutParams(layoutParams);
            }
            return spinner;
        }
    }
}
