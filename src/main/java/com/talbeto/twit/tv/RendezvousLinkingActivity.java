package com.talbeto.twit.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.Constants;
import com.talbeto.twit.ConstantValues;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;
import com.talbeto.twit.RendezvousLinkListner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a sign-in URL, a code and an optional QR image from the server, then polls every
 * TIMER_DELAY ms until the server reports complete or error, or the screen is closed.
 */
public class RendezvousLinkingActivity extends Activity {

    /**
     * Views and state are static so the static listener can reach them; they always point at the
     * instance that last ran onCreate.
     */
    static TextView messageurl;
    static TextView messagecode;
    static TextView messagescreenupdate;
    static TextView messageerror;
    static ImageView QRCode;
    static TextView messageqrcode;
    static String rendezvoulinkingid;
    static Activity myActivity;
    static TextView pagetitle;
    private static TALBETOAppSettings mAppSettings;

    /**
     * Milliseconds between status checks, so 5000 means one check every 5 seconds.
     */
    private static final int TIMER_DELAY = 5000;

    static RendezvousLinkListner myListener = new RendezvousLinkListner() {

        @Override
        public void onResulReturned(final JSONObject theReturnedJson, final String theAction) {

            // Server callbacks may arrive off the main thread, so all view updates are posted to
            // the main looper.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    //We have data returned from the server
                    //come on the UI thread so we can force an update
                    if (theAction.equals("rendezvouslinkingstart")) {

                        // Cleared first so a failed parse leaves an empty id, and
                        // scheduleLinkCheck then returns without polling.
                        rendezvoulinkingid = "";
                        String message = myActivity.getString(R.string.siwgtvoslinking);
                        String url;
                        try {
                            rendezvoulinkingid = theReturnedJson.getString("rendezvoulinkingid");
                            url = theReturnedJson.getString("url");
                            // Runs only if both keys parse; otherwise the "[url]" placeholder
                            // stays in the shown text.
                            message = message.replace("[url]", url);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String qr = "";

                        try {
                            qr = theReturnedJson.getString("qr");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The QR image is optional; a missing or empty value hides the image view
                        // instead of showing an empty frame.
                        if (HelperMethods.stringHasValue(qr)) {

                            //set the qr image
                            byte[] decodedString = Base64.decode(qr, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            QRCode.setImageBitmap(decodedByte);
                        } else {
                            QRCode.setVisibility(View.GONE);
                        }

                        messageurl.setText(message);
                        messagecode.setText(rendezvoulinkingid);

                        // The first check is scheduled only after the id is shown, and only when
                        // the id is non-empty.
                        scheduleLinkCheck();

                    } else if (theAction.equals("rendezvouslinkingcompleted")) {

                        // Defaults to "" so a missing status matches no branch and polling stops.
                        String status = "";
                        String errorMessage = "";
                        try {
                            status = theReturnedJson.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (theReturnedJson.has("errormessage")) {
                                errorMessage = theReturnedJson.getString("errormessage");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (status.equals("waiting")) {
                            // Each "waiting" reply schedules exactly one next check, so a single
                            // chain of checks runs.
                            scheduleLinkCheck();
                        } else if (status.equals("complete")) {

                            Intent returnIntent = new Intent();
                            // The caller identifies a finished link by this result code.
                            myActivity.setResult(ConstantValues.RendezvousLink_COMPLETE_ID, returnIntent);
                            myActivity.finish();
                        } else if (status.equals("error")) {
                            //show the error message
                            messageerror.setVisibility(View.VISIBLE);
                            // errorMessage stays "" when the server sends no "errormessage" key.
                            messageerror.setText(errorMessage);
                            //make the rest invisible
                            messagescreenupdate.setVisibility(View.GONE);
                            messagecode.setVisibility(View.GONE);
                            messageurl.setVisibility(View.GONE);
                            QRCode.setVisibility(View.GONE);
                            messageqrcode.setVisibility(View.GONE);
                        }

                    }
                }
            });
        }

        @Override
        public void onException(final Exception e) {

            // A failed request changes nothing on screen; the next check is scheduled as after a
            // "waiting" reply, so one failed check does not end polling.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    scheduleLinkCheck();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.rendezvouslinking);
        // Must be set before requestRendezvousLinkId, because the listener and helper calls use
        // myActivity. The id of an earlier screen is cleared, so a failed start polls nothing.
        myActivity = this;
        rendezvoulinkingid = "";
        mAppSettings = new TALBETOAppSettings(this);

        pagetitle = (TextView) findViewById(R.id.pagetitle);
        messageurl = (TextView) findViewById(R.id.messageurl);
        messagecode = (TextView) findViewById(R.id.messagecode);
        messagescreenupdate = (TextView) findViewById(R.id.messagescreenupdate);
        messageerror = (TextView) findViewById(R.id.messageerror);
        QRCode = (ImageView) findViewById(R.id.QRCode);
        messageqrcode = (TextView) findViewById(R.id.messageqrcode);

        //hides before messages updated
        messageerror.setVisibility(View.GONE);
        messageurl.setText("");
        messagecode.setText("");

        // The title text depends on which store build is running.
        if (Constants.isAmazon()) {
            pagetitle.setText(getString(R.string.signinwithAGA));
        } else {
            pagetitle.setText(getString(R.string.signinwithGAA));
        }
        //get link id from server
        requestRendezvousLinkId();
    }

    static void requestRendezvousLinkId() {
        HelperMethods.requestRendezvousLinkId(myActivity, mAppSettings, myListener);
    }

    /**
     * Does nothing without a link id; otherwise asks for the link status once after TIMER_DELAY,
     * if the screen is still open then.
     */
    static void scheduleLinkCheck() {
        if (!HelperMethods.stringHasValue(rendezvoulinkingid)) {
            return;
        }

        // Binds to the calling thread's looper; the callers run on the main thread, so the check
        // is posted there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                //ping for status, unless the screen has been closed since; that ends the polling
                if (!myActivity.isDestroyed()) {
                    HelperMethods.checkRendezvousLinkCompleted(myActivity, mAppSettings, myListener, rendezvoulinkingid);
                }

            }
        }, TIMER_DELAY);
    }
}
