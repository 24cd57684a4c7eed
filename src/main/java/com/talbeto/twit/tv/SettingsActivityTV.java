package com.talbeto.twit.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.talbeto.twit.APGNameValuePair;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivityTV extends Activity {

    /**
     * Static so the nested static fragment can read what onCreate stores here; onDestroy clears
     * them again.
     */
    private static TALBETOAppSettings mAppSettings;
    private static Context myContext;
    private static Activity myActiviy;
    /**
     * buildCheckList passes this as the group id of the refresh options, and
     * onSubGuidedActionClicked compares a tapped option's check set id against it. It must differ
     * from episodeTitleSectionID so the two groups can be told apart.
     */
    private static final int refreshFeedSectionID = 1;
    private static final int refreshFeedSectionIDStart = 100;
    private static GuidedAction refreshFeedSection;
    private static final int episodeTitleSectionID = 2;
    private static final int episodeTitleSectionIDStart = 1000;
    private static GuidedAction episodeTitleSection;
    private static GuidedAction appInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, which rebuilds a restored fragment's actions from them.
        mAppSettings = new TALBETOAppSettings(this);
        myContext = this;
        myActiviy = this;
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment by itself, so a second
        // root is added only on a fresh start.
        if (savedInstanceState == null) {
            GuidedStepFragment fragment = new FirstStepFragment();
            GuidedStepFragment.addAsRoot(this, fragment, android.R.id.content);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only while they still point here; a newer instance may have set them already.
        if (myActiviy == this) {
            mAppSettings = null;
            myContext = null;
            myActiviy = null;
        }
    }

    public static class FirstStepFragment extends GuidedStepFragment {

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.settings);
            return new GuidanceStylist.Guidance(title, null, "", null);
        }

        /**
         * Returns the name of the first pair whose value, as a string, equals selectedValue, or an
         * empty string if none matches. The group's description is therefore blank whenever the
         * stored value is not among the offered pairs.
         */
        public static String getSelectedSettingTitle(ArrayList<APGNameValuePair> selectionArrayList, String selectedValue) {

            for (APGNameValuePair item : selectionArrayList) {
                if (item.getValue().toString().equals(selectedValue)) {
                    return item.getName();
                }
            }
            return "";
        }

        /**
         * Adds one checked action per pair, in list order, all under the same uniqueId. An action
         * starts checked when its value string equals selectedValue, so exactly one is marked when
         * the stored value matches exactly one pair, and none is marked when it matches no pair.
         */
        public static void buildCheckList(ArrayList<APGNameValuePair> selectionArrayList, List<GuidedAction> subActions, String selectedValue, int uniqueId) {

            for (APGNameValuePair item : selectionArrayList) {

                boolean checked = false;

                if (item.getValue().toString().equals(selectedValue)) {
                    checked = true;
                }

                HelperMethods.addCheckedAction(subActions, uniqueId, item.getName(), null, checked);

            }
        }

        /**
         * Depends on the static fields that onCreate sets, so it cannot run before the activity
         * exists. The order of the add calls at the end fixes the on-screen order: info row,
         * refresh group, episode title group.
         */
        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            appInfo = new GuidedAction.Builder()
                    .title(HelperMethods.appNameAndBuildDetails(myContext))
                    .description(myActiviy.getString(R.string.copyright_statement))
                    .focusable(false)
                    .build();

            //Create feed refresh category
            List<GuidedAction> subActionsFeedRefresh = new ArrayList<GuidedAction>();

            ArrayList<APGNameValuePair> settingsArrayListFR = mAppSettings.getFeedRefreshInAPGNameValuePairArrayList();

            // The feed refresh setting is numeric, so appending "" turns it into a string that can
            // be compared with the pair values; a stored 30, for example, becomes "30".
            String currentFeedRefresh = mAppSettings.getFeedRefresh() + "";
            buildCheckList(settingsArrayListFR, subActionsFeedRefresh, currentFeedRefresh, refreshFeedSectionID);

            refreshFeedSection = new GuidedAction.Builder()
                    .subActions(subActionsFeedRefresh)
                    .title(getString(R.string.refresh))
                    .description(getSelectedSettingTitle(settingsArrayListFR, mAppSettings.getFeedRefresh() + ""))
                    .editDescription(getSelectedSettingTitle(settingsArrayListFR, mAppSettings.getFeedRefresh() + ""))
                    .build();


            //Create episode title category
            List<GuidedAction> subActionsEp = new ArrayList<GuidedAction>();
            ArrayList<APGNameValuePair> settingsArrayList = mAppSettings.getEpisodeTitleInAPGNameValuePairArrayList();

            String currentEpisdoeTitle = mAppSettings.getEpisodeTitle();
            buildCheckList(settingsArrayList, subActionsEp, currentEpisdoeTitle, episodeTitleSectionID);

            episodeTitleSection = new GuidedAction.Builder()
                    .subActions(subActionsEp)
                    .title(getString(R.string.episodetitle))
                    .description(getSelectedSettingTitle(settingsArrayList, mAppSettings.getEpisodeTitle()))
                    .editDescription(getSelectedSettingTitle(settingsArrayList, mAppSettings.getEpisodeTitle()))
                    .build();

            actions.add(appInfo);
            actions.add(refreshFeedSection);
            actions.add(episodeTitleSection);
        }

        @Override
        public boolean onSubGuidedActionClicked(GuidedAction action) {

            // The tapped option carries only its title, so the matching pair is found by name. Its
            // value string must be a whole number, because Long.parseLong turns it back into the
            // numeric setting.
            if (action.getCheckSetId() == refreshFeedSectionID) {
                //refresh category
                //the user tapped an option for one of the selectable items on the settings screen

                ArrayList<APGNameValuePair> settingsArrayList = mAppSettings.getFeedRefreshInAPGNameValuePairArrayList();

                for (APGNameValuePair item : settingsArrayList) {

                    if (item.getName().equals(action.getTitle())) {
                        //set the new value
                        mAppSettings.setFeedRefresh(Long.parseLong(item.getValue().toString()));
                        //we are done with screen
                        myActiviy.finish();
                    }
                }
            } else if (action.getCheckSetId() == episodeTitleSectionID) {
                //episode title category
                //the user tapped an option for one of the selectable items on the settings screen

                ArrayList<APGNameValuePair> settingsArrayList = mAppSettings.getEpisodeTitleInAPGNameValuePairArrayList();

                for (APGNameValuePair item : settingsArrayList) {

                    if (item.getName().equals(action.getTitle())) {
                        //set the new value
                        mAppSettings.setEpisodeTitle(item.getValue().toString());
                        //we are done with screen
                        myActiviy.finish();
                    }
                }
            }
            // Runs even after finish has been called above, so the base class still gets to handle
            // the click.
            return super.onSubGuidedActionClicked(action);
        }

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Example_Leanback_GuidedStep;
        }
    }

}
