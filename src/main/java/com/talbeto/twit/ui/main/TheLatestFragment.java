/*
 * Shows the latest episodes as tappable items in a flexbox and lets a search box filter them. Data
 * comes from the static array MainActivity.mLatest, passed through HelperMethods.filterFeed with
 * the current query. loadItems rebuilds every item view each time the query changes or the
 * fragment resumes. Tapping an item logs the tap and opens EpisodeActivity with the episode JSON
 * as text. It also registers a purchase-update listener and asks the purchase manager to refresh
 * on create and on resume.
 */
package com.talbeto.twit.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TheLatestFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    SearchView mSearchView;
    private TALBETOAppSettings mAppSettings;
    View root;
    private PageViewModel pageViewModel;
    private AdView adView;

    /**
     * Stores the section index in the arguments so it survives recreation; onCreate reads it back
     * into the view model.
     */
    public static TheLatestFragment newInstance(int index) {
        TheLatestFragment fragment = new TheLatestFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Needs the fragment attached, since getActivity() returns null otherwise.
     */
    String PageTitle() {
        return getActivity().getResources().getString(R.string.the_latest);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, filtered by any text still in the search box, so it
        // reflects whatever MainActivity.mLatest holds at that moment.
        refreshItems(mSearchView.getQuery().toString());

        // The store check in Constants picks which purchase refresh runs; onCreate makes the same
        // choice.
        if (Constants.isAmazon()) {
            APGInAppPurchaseManager.onResumeAmazonIAPOne();
        }
        else {
            APGInAppPurchaseManager.querySkuDetails();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);

        // Defaults to 1 when the fragment was created without arguments.
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);

        // The listener is added to the purchase manager each time onCreate runs.
        APGInAppPurchaseManager.addAPGInAppPurchaseManagerPurchasesUpdatedListener(mMySyncListener);

        if (Constants.isAmazon()) {
            APGInAppPurchaseManager.onResumeAmazonIAPOne();
        }
        else {
            APGInAppPurchaseManager.querySkuDetails();
        }

        // Settings must exist before onCreateView, which passes them to the ad setup; loadItems
        // later reads them to pick the item layout.
        mAppSettings = new TALBETOAppSettings(getActivity());

    }

    /**
     * Listener handed to the purchase manager in onCreate; it posts its work to the UI thread.
     */
    APGInAppPurchaseManagerPurchasesUpdatedListener mMySyncListener = new APGInAppPurchaseManagerPurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated() {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain simpleSearchView, LinearLayout_Page and FlexboxLayout_Items;
        // loadItems looks up the flexbox on this root later.
        root = inflater.inflate(R.layout.fragment_main_flexbox_withsearch, container, false);
        mSearchView = root.findViewById(R.id.simpleSearchView); // inititate a search view

        // Both submit and each keystroke re-filter the list; returning false leaves the
        // SearchView's default handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                refreshItems(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                refreshItems(s);
                return false;
            }
        });

        pageViewModel.getText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
            }
        });

        LinearLayout LinearLayout_Page = root.findViewById(R.id.LinearLayout_Page);
        // The ad is placed in the page layout using the settings loaded in onCreate.
        HelperMethods.initAdView(LinearLayout_Page, adView, getContext(), getActivity(), mAppSettings);

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        if (visible) {
            this.getId();
        }
    }

    public void refreshItems() {
        refreshItems("");
    }

    /**
     * Any failure, such as a bad JSON entry or a call before the view exists, is printed and
     * swallowed, leaving the list as it was or only partly rebuilt.
     */
    public void refreshItems(String filter) {
        try {
            MainActivity act = (MainActivity) getActivity();
            // The title and longDescription keys tell the item layout which episode fields to
            // show.
            loadItems(HelperMethods.filterFeed(MainActivity.mLatest, filter), "title", "longDescription");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadItems(JSONArray items, String keyTitle, String keyDescription) throws JSONException {
        final LayoutInflater inflater  = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FlexboxLayout FlexboxLayout_Items = root.findViewById(R.id.FlexboxLayout_Items);

        // Old items are removed before the null check, so a null result leaves the list empty.
        FlexboxLayout_Items.removeAllViews();

        final Context myContext = getContext();

        if (items == null) {
            return;
        }

        for (int idx = 0; idx < items.length(); idx++) {
            final JSONObject episode = items.getJSONObject(idx);


            View view = null;

            // The settings choose between a layout that wraps the full title and a minimal one.
            if (mAppSettings.EpisodeTitleIsFull()) {
                view = inflater.inflate(R.layout.itemnotitlewrap, null);
            }
            else {
                view = inflater.inflate(R.layout.itemminimal, null);
            }
            LinearLayout LinearLayoutReceipt = view.findViewById(R.id.LinearLayoutItem);
            // The episode object is kept as the tag so the click handler can send it on.
            LinearLayoutReceipt.setTag(episode);
            HelperMethods.layoutEpisodeTitle(mAppSettings, inflater, view, episode, getContext(), keyTitle, keyDescription);

            LinearLayoutReceipt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), EpisodeActivity.class);

                    // A missing title or id only skips the log entry; the episode still opens.
                    try {
                        JSONObject exraParams = new JSONObject();
                        exraParams.put("title", episode.getString("title"));
                        exraParams.put("id", episode.getString("id"));
                        HelperMethods.logAction(myContext, mAppSettings,"Tapped Episode: " + episode.getString("title"), exraParams.toString());
                    }
                    catch (JSONException jsonEx) {
                        jsonEx.printStackTrace();
                    }

                    // The extra carries the whole episode as JSON text from JSONObject.toString.
                    intent.putExtra("ITEM_EXTRA", LinearLayoutReceipt.getTag().toString());
                    startActivity(intent);
                }
            });
            FlexboxLayout_Items.addView(view);
        }
    }

    /**
     * Opens the URL and decodes its content into a Drawable, blocking on network I/O on the
     * calling thread. Any exception, such as a bad URL or a failed read, yields null, and
     * try-with-resources closes the stream.
     */
    public Drawable LoadImageFromWebOperations(String url) {
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            Drawable d = Drawable.createFromStream(is, "src name");
            return d;
        } catch (Exception e) {
            return null;
        }
    }
}
