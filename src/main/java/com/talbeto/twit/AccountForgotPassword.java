/*
 * Screen that asks for an email and, on a button press, hands it to
 * HelperMethods.forgotPasswordAction with a listener. The listener moves its work onto the main
 * thread and shows either the server's issues as a numbered list or its message, in both a toast
 * and a results text view. Empty replies and exceptions are ignored, leaving the screen as it was.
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

public class AccountForgotPassword  extends Activity {

    /**
     * Shows the reply only; a completion with neither issues nor message changes nothing on
     * screen.
     */
    APGServiceManagerSignUpAsyncListner mMySyncListener = new APGServiceManagerSignUpAsyncListner() {
        @Override
        public void onBeforeRequestStarts() {

        }

        @Override
        public void onRequestCompleted(String message, JSONArray issues, Boolean emailNotVerified) {

            // Posting to the main looper lets this callback be invoked from any thread while still
            // updating views.
            Handler uiHandler12 = new Handler(Looper.getMainLooper());
            uiHandler12.post(new Runnable() {
                @Override
                public void run() {

                    if (issues != null) {

                        // Issues ["a", "b"] produce the header, ":\n", then "\n   1. a" and "\n
                        // 2. b".
                        String strIssues = getText(R.string.forgotpassworissues) + ":\n";

                        for (int intIssueCount = 0; intIssueCount < issues.length(); intIssueCount++) {

                            try {
                                String issue = issues.getString(intIssueCount);

                                strIssues = strIssues + "\n   " + (intIssueCount + 1) + ". " + issue;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        Toast.makeText(getApplicationContext(), strIssues, Toast.LENGTH_LONG).show();

                        mTextView_Results.setText(strIssues);
                        mTextView_Results.setVisibility(View.VISIBLE);

                    } else {

                        // Issues take priority; the message is shown only when issues is null.
                        if (message != null) {

                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                            mTextView_Results.setText(message);
                            mTextView_Results.setVisibility(View.VISIBLE);


                        }

                    }
                }
            });
        }

        @Override
        public void onNothingReturned() {

        }

        @Override
        public void onException(Exception ex) {

        }
    };


    public TALBETOAppSettings mAppSettings;
    private AdView adView;
    EditText mEditText_Email;
    Button mButton_SendLink;
    TextView mTextView_Results;


    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        setContentView(R.layout.accountforgotpassword);

        LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_ForAd);
        HelperMethods.initAdView(layout,adView,this,this,mAppSettings);


        mAppSettings = new TALBETOAppSettings(this);

        mEditText_Email = (EditText) findViewById(R.id.EditText_Email);

        mTextView_Results = (TextView) findViewById(R.id.TextView_Results);

        // Keeps a reference to the activity because "this" inside the click listener is the
        // listener object.
        AccountForgotPassword myContext = this;

        mButton_SendLink = (Button) findViewById(R.id.Button_SendLink);

        mButton_SendLink.setOnClickListener(new View.OnClickListener() {
            // The email text is passed as typed, with no check that it is filled in.
            public void onClick(View v) {

                    //Call the action
                    HelperMethods.forgotPasswordAction(
                            myContext,
                            mAppSettings,
                            mEditText_Email.getText().toString(),
                            mMySyncListener
                    );


            }
        });

    }

}
