/*
 * Shows a leanback dialog whose title, description, icon and button texts come from intent extras,
 * and acts on the tapped button according to an alert id. onCreate copies the optional extras
 * (live stream JSON, stream source, and page data for resuming) into static fields, then adds
 * AlertSelectionFragment. That fragment's click handler reads these fields together with the
 * settings, context and activity that onCreate also stored. Upgrade alerts start sign-in or a
 * subscription purchase, stream alerts launch the first URL of the chosen live stream, and resume
 * alerts pass the stored page data to the resume handler; each of these branches then finishes the
 * activity. onSelection maps a boolean to RESULT_OK or RESULT_CANCELED.
 */
package com.talbeto.twit.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.ConstantValues;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVDialogActivity extends Activity implements DialogContract {

    private static final int YES = 0;
    private static final int NO = 1;
    public static final String ARG_TITLE_RES = "arg_title";
    public static final String ARG_DESC_RES = "arg_desc";
    public static final String ARG_ICON_RES = "arg_icon";
    public static final String ARG_BUTTONS_RES = "arg_buttons";
    public static final String ARG_NEGATIVE_RES = "arg_no";
    public static final String ARG_POSITIVE_RES = "arg_yes";
    public static final String ARG_ALERT_ID_RES = "arg_alert_id";
    public static final String ARG_JSONOBJECT_RES = "arg_json";
    public static final String ARG_STREAMTYPE_RES = "arg_streamtype";
    public static final String ARG_JSONSUMMARYOBJECT_RES = "arg_jsonsummary";
    public static final String ARG_PAGETITLE_RES = "arg_pagetitle";
    public static final String ARG_ID_RES = "arg_id";
    public static final String ARG_URL_RES = "arg_url";
    public static final String ARG_PAGEDESCRIPTION_RES = "arg_pagedescription";
    public static final String ARG_IMAGEPATH_RES = "arg_imagepath";
    public static final String ARG_ISVIDEO_RES = "arg_isvideo";
    public static final String ARG_TIME_RES = "arg_time";
    /**
     * Static so the nested static fragment can read them. Each is set only when its key is
     * present, so values from an earlier dialog remain when a later intent leaves a key out. The
     * settings, context and activity are cleared again in onDestroy.
     */
    private static TALBETOAppSettings mAppSettings;
    private static Context myContext;
    private static Activity myActiviy;
    private static String mJSON;
    private static String mStreamSource;
    private static String mPageTitle;
    private static String mPageDesciption;
    private static String mImagePath;
    private static boolean mIsVideo;
    private static String mTime;
    private static String mID;
    private static String mURL;
    private static JSONObject mSummary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mAppSettings = new TALBETOAppSettings(this);
        myContext = this;
        myActiviy = this;

        // The starting intent must carry extras, because every line below reads from this bundle
        // without checking it.
        final Bundle extras = getIntent().getExtras();

        final int iconResId = extras.getInt(ARG_ICON_RES);
        final String description = extras.getString(ARG_DESC_RES);
        final String title = extras.getString(ARG_TITLE_RES);
        final ArrayList<String> buttons = extras.getStringArrayList(ARG_BUTTONS_RES);
        // The caller must put the alert id as an int, since getInt on a long extra or on a missing
        // key yields 0. The value is widened here and then stored with putLong in newInstance,
        // which matches the getLong calls inside the fragment.
        final long alertId = extras.getInt(ARG_ALERT_ID_RES);

        if (extras.containsKey(ARG_JSONOBJECT_RES)) {
            mJSON = extras.getString(ARG_JSONOBJECT_RES);
        }
        if (extras.containsKey(ARG_STREAMTYPE_RES)) {
            mStreamSource = extras.getString(ARG_STREAMTYPE_RES);
        }
        if (extras.containsKey(ARG_PAGETITLE_RES)) {
            mPageTitle = extras.getString(ARG_PAGETITLE_RES);
        }
        // If the summary string is not valid JSON, the error is only logged and mSummary keeps
        // whatever an earlier dialog left in it.
        if (extras.containsKey(ARG_JSONSUMMARYOBJECT_RES)) {
            try {
                mSummary = new JSONObject(extras.getString(ARG_JSONSUMMARYOBJECT_RES));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (extras.containsKey(ARG_ID_RES)) {
            mID = extras.getString(ARG_ID_RES);
        }
        if (extras.containsKey(ARG_URL_RES)) {
            mURL = extras.getString(ARG_URL_RES);
        }
        if (extras.containsKey(ARG_PAGEDESCRIPTION_RES)) {
            mPageDesciption = extras.getString(ARG_PAGEDESCRIPTION_RES);
        }
        if (extras.containsKey(ARG_IMAGEPATH_RES)) {
            mImagePath = extras.getString(ARG_IMAGEPATH_RES);
        }
        if (extras.containsKey(ARG_ISVIDEO_RES)) {
            mIsVideo = extras.getBoolean(ARG_ISVIDEO_RES);
        }
        if (extras.containsKey(ARG_TIME_RES)) {
            mTime = extras.getString(ARG_TIME_RES);
        }

        // The display values travel as fragment arguments, so the fragment reads them from its own
        // bundle. The optional data reaches the fragment only through the static fields filled in
        // above.
        GuidedStepFragment.add(getFragmentManager(), AlertSelectionFragment
                .newInstance(title, iconResId, description, buttons, alertId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only while they still point here; a newer dialog may have set them already.
        if (myActiviy == this) {
            mAppSettings = null;
            myContext = null;
            myActiviy = null;
        }
    }

    /**
     * Sets the result from the user's choice and closes the dialog.
     */
    @Override
    public void onSelection(boolean success) {
        if (success) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The id given here is what onGuidedActionClicked later reads back through action.getId().
     */
    private static void addAction(List<GuidedAction> actions, long id,
                                  String title, String desc) {
        actions.add(new GuidedAction.Builder()
                .id(id)
                .title(title)
                .description(desc)
                .build());
    }

    /**
     * Shows one action per button text and handles the user's choice
     * according to the alert id.
     */
    public static class AlertSelectionFragment extends
            BaseGuidedStepFragment<DialogContract> {

        /**
         * Stores the alert id as a long, which is how onGuidedActionClicked reads it, and stores
         * the button list unchanged so that a tapped action's id can index into it.
         */
        public static AlertSelectionFragment newInstance(String title, int icon, String desc, ArrayList<String> buttons, long theID) {
            Bundle args = new Bundle();
            args.putString(ARG_TITLE_RES, title);
            args.putInt(ARG_ICON_RES, icon);
            args.putString(ARG_DESC_RES, desc);
            args.putStringArrayList(ARG_BUTTONS_RES, buttons);
            args.putLong(ARG_ALERT_ID_RES, theID);

            AlertSelectionFragment f = new AlertSelectionFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

            final String title = getArguments().getString(ARG_TITLE_RES);
            final String desc = getArguments().getString(ARG_DESC_RES);
            // The icon extra must name a drawable resource; a missing key gives 0, which
            // getDrawable cannot resolve.
            Drawable iconDrawable = getActivity().getDrawable(getArguments().getInt(ARG_ICON_RES));

            return new GuidanceStylist.Guidance(title, desc, "", iconDrawable);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // The button list extra has to be present, because the loop below iterates over it
            // directly.
            ArrayList<String> buttons = getArguments().getStringArrayList(ARG_BUTTONS_RES);
            //Add a button for each string
            int i = 0;
            // The action id equals the list index, so buttons.get(id) returns the tapped button's
            // text.
            for (String button : buttons) {
                addAction(actions, i, button, "");
                i += 1;
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            // DISPLAYUPGRADE_ACTION_ID handles sign-in or subscription, CHOOSESTREAM_ACTION_ID picks a
            // live stream, and RESUMEVIDEO_ACTION_ID resumes playback. Any other id leaves the dialog
            // open.
            final long alertId = getArguments().getLong(ARG_ALERT_ID_RES);

            // The tapped text is compared with the sign-in string and with each subscription's
            // title-with-price text, so the button texts must equal those strings exactly. A text
            // that matches none of them does nothing, yet the dialog still closes at the finish
            // call below.
            if (alertId == ConstantValues.DISPLAYUPGRADE_ACTION_ID) {
                ArrayList<String> buttons = getArguments().getStringArrayList(ARG_BUTTONS_RES);
                String selectedText = buttons.get((int) action.getId());
                if (selectedText.equals(getActivity().getString(R.string.signin))) {
                    HelperMethods.logAction(getActivity(), mAppSettings, "Tapped Account Button");
                    Intent myIntent = new Intent(getActivity(), AccountSignInActvityTV.class);
                    // The result of the sign-in screen is delivered to the activity that hosts
                    // this fragment.
                    getActivity().startActivityForResult(myIntent, ConstantValues.ACCOUNT_ACTION_ID);
                } else if (selectedText.equals(APGInAppPurchaseManager.Subscription1Year.ProductTitleWithPrice())) {
                    try {
                        JSONObject additionalInfo = new JSONObject();
                        additionalInfo.put("title", APGInAppPurchaseManager.Subscription1Year.ProductTitle());
                        additionalInfo.put("id", APGInAppPurchaseManager.Subscription1Year.ProductId());

                        HelperMethods.logAction(myActiviy, mAppSettings, "Tapped Subscribe Button: " + APGInAppPurchaseManager.Subscription1Year.ProductTitle(), additionalInfo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    APGInAppPurchaseManager.purchaseProduct(APGInAppPurchaseManager.Subscription1Year, myActiviy);
                } else if (selectedText.equals(APGInAppPurchaseManager.Subscription1Month.ProductTitleWithPrice())) {
                    try {
                        JSONObject additionalInfo = new JSONObject();
                        additionalInfo.put("title", APGInAppPurchaseManager.Subscription1Month.ProductTitle());
                        additionalInfo.put("id", APGInAppPurchaseManager.Subscription1Month.ProductId());

                        HelperMethods.logAction(myActiviy, mAppSettings, "Tapped Subscribe Button: " + APGInAppPurchaseManager.Subscription1Month.ProductTitle(), additionalInfo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    APGInAppPurchaseManager.purchaseProduct(APGInAppPurchaseManager.Subscription1Month, myActiviy);
                }
                myActiviy.finish();
            } else if (alertId == ConstantValues.CHOOSESTREAM_ACTION_ID) {
                //should always get the url index indicate by selected tag
                try {
                    // mJSON must be an array of live streams listed in the same order as the
                    // buttons, because the action id picks the array element. For example, with
                    // action id 2 and mStreamSource "videos", the URL comes from element 2, then
                    // its "content" object, then that object's "videos" array, first entry, "url".
                    JSONArray liveStreams = new JSONArray(mJSON);
                    JSONObject aLiveStream = liveStreams.getJSONObject((int) action.getId()); // fetch JSONObject

                    JSONArray streams = aLiveStream.getJSONObject("content").getJSONArray(mStreamSource);

                    String url = streams.getJSONObject(0).getString("url");
                    String theID = aLiveStream.getString("id");
                    String title = aLiveStream.getString("title");

                    // The last flag is true only when the source key is "videos". If any key is
                    // missing, the JSONException is logged, nothing is launched, and the dialog
                    // still closes.
                    HelperMethods.launchMedia(myContext, myActiviy, url, theID ,title, mStreamSource.equals("videos"), mAppSettings, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myActiviy.finish();
            } else if (alertId == ConstantValues.RESUMEVIDEO_ACTION_ID) {
                // The tapped button's text decides how playback resumes, and the page data stored
                // in onCreate describes the item to resume.
                ArrayList<String> buttons = getArguments().getStringArrayList(ARG_BUTTONS_RES);
                String selectedText = buttons.get((int) action.getId());
                HelperMethods.handleResmePlayback(selectedText, myContext, mAppSettings, mPageTitle, mSummary, mID, mURL, mPageDesciption, mImagePath, mIsVideo, myActiviy, mTime );
                myActiviy.finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the dialog without setting a result here, so the caller receives
        // RESULT_CANCELED unless onSelection set a result earlier.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
