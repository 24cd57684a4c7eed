/*
 * Builds the recent tab: a search box over a wrapping FlexboxLayout listing the user's play
 * history. refreshItems asks the settings object for the history, passing the host MainActivity's
 * mLatest and mShows, and filters it by the query. The list is kept in mHistory and handed to
 * loadItems, which rebuilds the rows. Tapping a row logs the action and opens EpisodeActivity with
 * that episode's JSON.
 */
package com.talbeto.twit.ui.main;

import android.content.Context;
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentFragment extends Fragment {

    private PageViewModel pageViewModel;
    private static final String ARG_SECTION_NUMBER = "section_number";
    View root;
    /**
     * Created in onCreateView after the ad setup; refreshItems needs it for the play history and
     * loadItems needs it for the row layout and logging.
     */
    private TALBETOAppSettings mAppSettings;
    /**
     * Its query text is read on each resume so the rebuilt list keeps the filter.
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
     * SectionsPagerAdapter creates this page at position 2, so the stored index is 3; onCreate
     * falls back to 1 when there are no arguments.
     */
    public static RecentFragment newInstance(int index) {
        RecentFragment fragment = new RecentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    String PageTitle(){
        String retValue = getActivity().getResources().getString(R.string.recent);
        return retValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on each resume, so recent plays appear, filtered by any text still in
        // the search box.
        refreshItems(mSearchView.getQuery().toString());

        // The purchase state is refreshed through an Amazon-specific call on Amazon builds and
        // through querySkuDetails on the rest.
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
        // Uses the same searchable layout as the downloads tab, so the container and search view
        // IDs match.
        root = inflater.inflate(R.layout.fragment_main_flexbox_withsearch, container, false);

        //Setup Ad
        LinearLayout linearLayoutPage    = root.findViewById(R.id.LinearLayout_Page);
        HelperMethods.initAdView(linearLayoutPage, adView, getContext(), getActivity(), mAppSettings);

        mSearchView = root.findViewById(R.id.simpleSearchView);
        // Each keystroke and each submit rebuild the list; returning false keeps the SearchView's
        // own default behaviour.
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
     * Holds the filtered history from the last refresh; loadItems receives the same list.
     */
    ArrayList<JSONObject> mHistory;

    void refreshItems() {
        // The empty string is passed straight to filterFeed as the query.
        String filter = "";
        refreshItems(filter);
    }
    void refreshItems(String titleContains)  {
        try {
            // The host must be a MainActivity; a cast failure, or any other exception, is caught
            // below and printed, and the rows already built stay on screen.
            mHistory = HelperMethods.filterFeed(mAppSettings.getPlayHistory(((MainActivity)getActivity()).mLatest, ((MainActivity)getActivity()).mShows), titleContains);
            loadItems(mHistory, "title", "longDescription");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * episodes must be non-null. A null list throws after the rows are cleared, leaving the page
     * empty.
     */
    void loadItems(final ArrayList<JSONObject> episodes, String titleField, String descriptionField) throws JSONException {

        // Depends on root from onCreateView for the rows container.
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final FlexboxLayout l         = root.findViewById(R.id.FlexboxLayout_Items);

        l.removeAllViews();
        final Context context = getContext();
        // An empty history, or a query with no matches, shows the nohistory placeholder instead of
        // rows.
        if (episodes.size() == 0){
            View vi                 = inflater.inflate(R.layout.nohistory, null);
            l.addView(vi);
        }
        else
        {
            // Rows follow the list's own order; no sort is applied here.
            for (int i = 0; i < episodes.size(); i++) {
                final JSONObject episode = episodes.get(i);


                View vi;
                if(mAppSettings.EpisodeTitleIsFull())
                {
                    vi                 = inflater.inflate(R.layout.itemnotitlewrap, null);
                } else {
                    vi                 = inflater.inflate(R.layout.itemminimal, null);
                }

                final LinearLayout linearLayout = vi.findViewById(R.id.LinearLayoutItem);
                // The tag holds the episode so that the click handler sends its JSON text as
                // ITEM_EXTRA.
                linearLayout.setTag(episode);
                HelperMethods.layoutEpisodeTitle(mAppSettings, inflater, vi, episode, getContext(), titleField, descriptionField);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A missing "title" or "id" makes getString throw; only the log entry
                            // is lost, and the intent below still starts.
                            JSONObject contextData = new JSONObject();
                            contextData.put("title",episode.getString("title"));
                            contextData.put("id",episode.getString("id"));
                            HelperMethods.logAction(context,mAppSettings,"Tapped Episode: " + episode.getString("title"), contextData.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        // Unlike the downloads tab, no subscription check is made before opening
                        // the episode.
                        Intent intent = new Intent(getContext(), EpisodeActivity.class);
                        intent.putExtra("ITEM_EXTRA", linearLayout.getTag().toString());
                        startActivity(intent);
                    }
                });
                l.addView(vi);
            }
        }
    }
}
