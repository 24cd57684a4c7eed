/*
 * Builds the downloads tab: a search box over a wrapping FlexboxLayout of episode rows taken from
 * MainActivity.mDownloads. Every query change, every resume and every removal calls refreshItems
 * with the current text. refreshItems filters the list through HelperMethods.filterFeed, and
 * loadItems sorts the result and rebuilds all the rows. Each row keeps its episode JSON in its
 * tag, so the click and long-press handlers act on exactly that episode. onCreateView must have
 * run first, because loadItems looks up the rows container through root and refreshItems reads
 * mSearchView.
 */
package com.talbeto.twit.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.APGInAppPurchaseManagerPurchasesUpdatedListener;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.Constants;
import com.talbeto.twit.EpisodeActivity;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.MainActivity;
import com.talbeto.twit.R;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab page listing the episodes in MainActivity.mDownloads, filtered by the search box. Rows are
 * ordered by the "downloaded" field, descending. Tapping a row opens EpisodeActivity with that
 * episode's JSON; a long press offers to remove that download.
 */
public class DownloadsFragment extends Fragment {

    private PageViewModel pageViewModel;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set in onCreateView; loadItems finds the FlexboxLayout_Items container through it, so any
     * refresh before the view exists throws, and refreshItems catches and prints the error.
     */
    View root;
    /**
     * Created in onCreateView; loadItems reads it to pick the row layout and passes it to title
     * layout and action logging.
     */
    private TALBETOAppSettings mAppSettings;
    /**
     * Its current query is reused by onResume and after a removal, so a rebuild keeps the user's
     * filter.
     */
    SearchView mSearchView;


    private AdView adView;

    APGInAppPurchaseManagerPurchasesUpdatedListener mMySyncListener = new APGInAppPurchaseManagerPurchasesUpdatedListener(){
        @Override
        public void onPurchasesUpdated() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    /**
     * The index is stored under ARG_SECTION_NUMBER and read back in onCreate; SectionsPagerAdapter
     * creates this page at position 3, so it passes 4.
     */
    public static DownloadsFragment newInstance(int index) {
        DownloadsFragment fragment = new DownloadsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    String PageTitle(){
        String retValue = getActivity().getResources().getString(R.string.downloads);
        return retValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so downloads that finished while the page was away
        // appear, filtered by any text still in the search box.
        refreshItems(mSearchView.getQuery().toString());

        // The purchase state is refreshed by a different call for Amazon builds than for other
        // builds, the same split that onCreate makes.
        if(Constants.isAmazon()) {
            APGInAppPurchaseManager.onResumeAmazonIAPOne();
        } else {
            APGInAppPurchaseManager.querySkuDetails();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Defaults to 1 when the fragment was built without arguments rather than through
        // newInstance.
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);

        APGInAppPurchaseManager.addAPGInAppPurchaseManagerPurchasesUpdatedListener(mMySyncListener);
        if(Constants.isAmazon()) {
            APGInAppPurchaseManager.onResumeAmazonIAPOne();
        } else {
            APGInAppPurchaseManager.querySkuDetails();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the container that hosts the page attaches the
        // returned view itself.
        root = inflater.inflate(R.layout.fragment_main_flexbox_withsearch, container, false);

        //Setup Ad
        LinearLayout linearLayoutPage    = root.findViewById(R.id.LinearLayout_Page);
        HelperMethods.initAdView(linearLayoutPage, adView, getContext(), getActivity(), mAppSettings);

        mSearchView = root.findViewById(R.id.simpleSearchView);
        // Submit and each keystroke both re-filter, so the list narrows as the user types;
        // returning false leaves the SearchView's default handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                refreshItems(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                refreshItems(newText);
                return false;
            }
        });
        mAppSettings = new TALBETOAppSettings(getActivity());
        pageViewModel.getText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {

            }
        });
        return root;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            this.getId();
        }
    }

    /**
     * An empty filter is passed, which HelperMethods.filterFeed receives like any other query
     * text.
     */
    void refreshItems() {
        String filter = "";
        refreshItems(filter);
    }
    void refreshItems(String filter)  {

        try {

            // An exception from filtering or from building rows is printed and swallowed, so the
            // page keeps whatever rows were added before the failure.
            JSONArray filteredArray = HelperMethods.filterFeed(MainActivity.mDownloads, filter);
            loadItems(filteredArray, "title", "longDescription");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list returns before removeAllViews, so the rows already shown stay untouched.
     */
    void loadItems(final JSONArray episodes, String titleField, String descriptionField) throws JSONException {
        if (episodes == null){
            return;
        }
        String sortField = "downloaded";
        boolean asc = false;
        // The sorted array, not the filtered one, drives the rows; it is final so that the
        // handlers below can capture each element.
        final JSONArray sorted = HelperMethods.sortJSONArray(episodes, sortField, asc);

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final FlexboxLayout l         = root.findViewById(R.id.FlexboxLayout_Items);

        final Activity activity = getActivity();

        // Old rows are cleared before the rebuild, so repeated refreshes do not stack duplicate
        // rows.
        l.removeAllViews();
        final Context context = getContext();
        // A query that matches nothing shows the same nodownloads placeholder as having no
        // downloads at all.
        if (sorted.length() == 0){
            View vi                 = inflater.inflate(R.layout.nodownloads, null);
            l.addView(vi);
        }
        else
        {
            for (int i = 0; i < sorted.length(); i++) {
                final JSONObject episode = sorted.getJSONObject(i);


                View vi;
                // The full-title setting picks itemnotitlewrap; otherwise each row uses
                // itemminimal.
                if(mAppSettings.EpisodeTitleIsFull())
                {
                    vi                 = inflater.inflate(R.layout.itemnotitlewrap, null);
                } else {
                    vi                 = inflater.inflate(R.layout.itemminimal, null);
                }

                final LinearLayout linearLayout = vi.findViewById(R.id.LinearLayoutItem);
                // The tag carries the episode JSON; the click handler turns it into a string for
                // EpisodeActivity's ITEM_EXTRA.
                linearLayout.setTag(episode);
                HelperMethods.layoutEpisodeTitle(mAppSettings, inflater, vi, episode, getContext(), titleField, descriptionField);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opening a download needs a subscription or the download feature
                            if(!APGInAppPurchaseManager.hasActiveSubscription() && !HelperMethods.getDownloadEnabled()){
                                APGInAppPurchaseManager.displayUpgradeMessage(activity);
                                return;
                            }
                            // If the episode lacks "title" or "id", getString throws, and only the
                            // logging is skipped; the activity still opens because the intent is
                            // built after the catch.
                            JSONObject contextData = new JSONObject();
                            contextData.put("title",episode.getString("title"));
                            contextData.put("id",episode.getString("id"));
                            HelperMethods.logAction(context,mAppSettings,"Tapped Episode: " + episode.getString("title"), contextData.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(getContext(), EpisodeActivity.class);
                        intent.putExtra("ITEM_EXTRA", linearLayout.getTag().toString());
                        startActivity(intent);
                    }
                });
                // A long press asks before the download's files and entry are removed.
                linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // optString gives an empty title rather than throwing when the episode has
                        // no "title".
                        new AlertDialog.Builder(activity)
                                .setTitle(episode.optString("title"))
                                .setPositiveButton(R.string.removedownload, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The removal uses optString, so a missing id is passed as
                                        // an empty string; the list is then rebuilt with the
                                        // current query so the row disappears and the filter
                                        // stays.
                                        MainActivity.removeDownload(episode.optString("id"));
                                        refreshItems(mSearchView.getQuery().toString());
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        // Returning true consumes the long press, so the ordinary click does not
                        // also open the episode.
                        return true;
                    }
                });
                // Rows are added in sorted order, so the first element of sorted is shown first.
                l.addView(vi);
            }
        }
    }
}
