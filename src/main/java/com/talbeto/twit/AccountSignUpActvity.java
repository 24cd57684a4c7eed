/*
 * Sign-up screen that checks its form fields in a fixed order and stops at the first failure with
 * an alert and focus on that field. Once all checks pass it hides the form, shows a progress panel
 * and calls HelperMethods.signUpAction with the entered values and a listener. The listener, on
 * the main thread, hides the progress and brings the form back. It then shows any issues as a
 * numbered list, or shows the message and hides the form again. Empty replies and exceptions are
 * routed to the same completion with no message or issues, so the user gets the form back.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountSignUpActvity extends Activity {

    /**
     * Every callback path ends in onRequestCompleted, so the progress panel shown on submit is
     * always cleared.
     */
    APGServiceManagerSignUpAsyncListner mMySyncListener = new APGServiceManagerSignUpAsyncListner() {
        @Override
        public void onBeforeRequestStarts() {

        }

        @Override
        public void onRequestCompleted(String message, JSONArray issues, Boolean emailNotVerified) {

            Handler uiHandler12 = new Handler(Looper.getMainLooper());
            uiHandler12.post(new Runnable() {
                @Override
                public void run() {

                    // Restores the form before anything else, so each branch below starts from the
                    // editable state.
                    mLinearLayout_Progress.setVisibility(View.GONE);
                    mLinearLayout_InputControls.setVisibility(View.VISIBLE);

                    if (issues != null) {

                        // Issues ["a", "b"] yield the header, ":\n", then "\n   1. a" and "\n   2.
                        // b".
                        String strIssues = getText(R.string.signupissues) + ":\n";

                        for (int intIssueCount = 0; intIssueCount < issues.length(); intIssueCount++) {

                            try {
                                String issue = issues.getString(intIssueCount);

                                strIssues = strIssues + "\n   " + (intIssueCount + 1) + ". " + issue;

                            } catch (JSONException e) {
                                // A failed entry is skipped but its number is still used, so the
                                // list can show a gap.
                                e.printStackTrace();
                            }

                        }

                        Toast.makeText(getApplicationContext(), strIssues, Toast.LENGTH_LONG).show();

                        mTextView_Results.setText(strIssues);
                        mTextView_Results.setVisibility(View.VISIBLE);

                    } else {

                        if (message != null) {

                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                            mTextView_Results.setText(message);
                            mTextView_Results.setVisibility(View.VISIBLE);

                            // A message without issues hides the inputs again, leaving only the
                            // message visible.
                            mLinearLayout_InputControls.setVisibility(View.GONE);

                        }

                    }
                }
            });
        }

        // A failed request or an empty answer brings the form back as a completion with neither
        // message nor issues does.
        @Override
        public void onNothingReturned() {
            onRequestCompleted(null, null, false);
        }

        @Override
        public void onException(Exception ex) {
            onRequestCompleted(null, null, false);
        }
    };


    public TALBETOAppSettings mAppSettings;
    private AdView adView;
    TextView mTextView_SyncStatus;
    LinearLayout mLinearLayout_Progress;
    EditText mEditText_Firstname, mEditText_Lastname, mEditText_Email, mEditText_EmailConfirm, mEditText_Password, mEditText_PasswordConfirm;
    Button mButton_SignUp;
    TextView mTextView_Results;
    LinearLayout mLinearLayout_InputControls;


    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        setContentView(R.layout.accountsignup);

        LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_ForAd);
        HelperMethods.initAdView(layout,adView,this,this,mAppSettings);


        mAppSettings = new TALBETOAppSettings(this);

        mTextView_SyncStatus = (TextView) findViewById(R.id.TextView_SyncStatus);
        mLinearLayout_Progress = (LinearLayout) findViewById(R.id.LinearLayout_Progress);

        mEditText_Firstname = (EditText) findViewById(R.id.EditText_Firstname);
        mEditText_Lastname = (EditText) findViewById(R.id.EditText_Lastname);

        mEditText_Email = (EditText) findViewById(R.id.EditText_Email);
        mEditText_EmailConfirm = (EditText) findViewById(R.id.EditText_EmailConfirm);


        mEditText_Password = (EditText) findViewById(R.id.EditText_Password);
        mEditText_PasswordConfirm = (EditText) findViewById(R.id.EditText_PasswordConfirm);

        mTextView_Results = (TextView) findViewById(R.id.TextView_Results);

        mLinearLayout_InputControls = (LinearLayout) findViewById(R.id.LinearLayout_InputControls);

        AccountSignUpActvity myActivity = this;

        mButton_SignUp = (Button) findViewById(R.id.Button_SignUp);

        mButton_SignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Empty email fields are checked first, so a blank confirmation is reported before
                // any mismatch.
                if (!HelperMethods.stringHasValue(mEditText_Email.getText().toString())) {

                    HelperMethods.displayAlert(myActivity, getString(R.string.email), getString(R.string.emailrequiredmessage));
                    mEditText_Email.requestFocus();


                } else if (!HelperMethods.stringHasValue(mEditText_EmailConfirm.getText().toString())) {

                    HelperMethods.displayAlert(myActivity, getString(R.string.emailconfirm), getString(R.string.emailrequiredmessage));
                    mEditText_EmailConfirm.requestFocus();

                } else if (!mEditText_Email.getText().toString().equals(mEditText_EmailConfirm.getText().toString())) {

                    HelperMethods.displayAlert(myActivity, getString(R.string.email), getString(R.string.emailnomatchdmessage));
                    mEditText_Email.requestFocus();

                } else if (mEditText_Password.getText().toString().length() < mAppSettings.getMinPWD()) {

                    HelperMethods.displayAlert(myActivity, getString(R.string.password), getString(R.string.passwordrequiredmessage).replace("[c]", "" + mAppSettings.getMinPWD()));
                    mEditText_Password.requestFocus();

                } else if (mEditText_PasswordConfirm.getText().toString().length() < mAppSettings.getMinPWD()) {

                    HelperMethods.displayAlert(myActivity, getString(R.string.passwordconfirm), getString(R.string.passwordrequiredmessage).replace("[c]", "" + mAppSettings.getMinPWD()));
                    mEditText_PasswordConfirm.requestFocus();

                } else if (!mEditText_Password.getText().toString().equals(mEditText_PasswordConfirm.getText().toString())) {

                    HelperMethods.displayAlert(myActivity, getString(R.string.password), getString(R.string.passwordnomatchdmessage));
                    mEditText_Password.requestFocus();

                } else {


                    // The form is hidden and the progress shown before the call; only the
                    // listener's onRequestCompleted restores them.
                    mLinearLayout_InputControls.setVisibility(View.GONE);

                    mTextView_Results.setVisibility(View.GONE);


                    mLinearLayout_Progress.setVisibility(View.VISIBLE);


                    mTextView_SyncStatus.setText(getString(R.string.createaccountpleasewait));


                    //Call the action
                    HelperMethods.signUpAction(
                            myActivity,
                            mAppSettings,
                            mEditText_Firstname.getText().toString(),
                            mEditText_Lastname.getText().toString(),
                            mEditText_Email.getText().toString(),
                            mEditText_EmailConfirm.getText().toString(),
                            mEditText_Password.getText().toString(),
                            mEditText_PasswordConfirm.getText().toString(),
                            mMySyncListener
                    );

                }


            }
        });

    }

}
