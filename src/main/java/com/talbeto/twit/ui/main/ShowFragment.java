/*
 * Builds the shows tab: a grid of show thumbnails taken from the host MainActivity's mShows. Each
 * resume calls refreshItems, which calls loadItems to clear the container and add one itempodcast
 * row per show. A row's image is fetched through HelperMethods.loadImage, and tapping the row logs
 * the action and opens EpisodesActivity with that show's JSON.
 */
package com.talbeto.twit.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.APGInAppPurchaseManagerPurchasesUpdatedListener;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.Constants;
import com.talbeto.twit.EpisodesActivity;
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

public class ShowFragment extends Fragment {

    private PageViewModel pageViewModel;
    private static final String ARG_SECTION_NUMBER = "section_number";
    View root;
    /**
     * Created in onCreate, before onCreateView, so it already exists when the ad setup and the
     * click logging use it.
     */
    private TALBETOAppSettings mAppSettings;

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
     * SectionsPagerAdapter creates this page at position 1, so the stored index is 2.
     */
    public static ShowFragment newInstance(int index) {
        ShowFragment fragment = new ShowFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    String PageTitle(){
        String retValue = getActivity().getResources().getString(R.string.shows);
        return retValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No search filter here; the whole show list is rebuilt on each resume.
        refreshItems();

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

        mAppSettings = new TALBETOAppSettings(getActivity());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // This layout has no search view, only the page and item containers.
        root = inflater.inflate(R.layout.flexbox, container, false);

        //Setup Ad
        LinearLayout linearLayoutPage    = root.findViewById(R.id.LinearLayout_Page);
        HelperMethods.initAdView(linearLayoutPage, adView, getContext(), getActivity(), mAppSettings);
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

    public void refreshItems() {
        try {
            // The host must be a MainActivity; a failed cast, a missing view or a JSON error is
            // printed rather than thrown.
            loadItems(((MainActivity) getActivity()).mShows, "title", "description");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are cleared before the null check, so a null list leaves the page empty rather than
     * keeping the old rows.
     */
    public void loadItems(JSONArray shows, String titleField, String descriptionField) throws JSONException {

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final FlexboxLayout l         = root.findViewById(R.id.FlexboxLayout_Items);
        l.removeAllViews();
        final Context context = getContext();
        if (shows == null){
            return;
        }

            // If a show lacks "id", "thumbnail600x600" or "title", getString throws; the loop
            // stops there, and the rows already added stay on screen.
            for (int i = 0; i < shows.length(); i++) {

                final JSONObject show = shows.getJSONObject(i);

                View vi                 = inflater.inflate(R.layout.itempodcast, null);

                final TextView episodeName        = vi.findViewById(R.id.itemttitle);

                final LinearLayout linearLayout = vi.findViewById(R.id.LinearLayoutItem);
                linearLayout.setTag(show);
                // The show is tagged on both the row view and its inner LinearLayout; the click
                // handler reads the inner layout's tag.
                vi.setTag(show);

                final ImageView imageView = (ImageView)vi.findViewById(R.id.imageView1);

                // The first name is built from the show id, for example id "abc" gives
                // "abc_thumbnail600x600.png"; the second argument is the image URL from the show
                // JSON.
                HelperMethods.loadImage(getActivity(),imageView, show.getString("id") + "_thumbnail600x600.png", show.getString("thumbnail600x600"));

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject contextData = new JSONObject();
                            contextData.put("title",show.getString("title"));
                            contextData.put("id",show.getString("id"));
                            HelperMethods.logAction(context,mAppSettings,"Opened Show: " + show.getString("title"), contextData.toString());
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                        // The show's JSON text goes to EpisodesActivity, the show's episode list,
                        // not the single-episode screen.
                        Intent intent = new Intent(getActivity(), EpisodesActivity.class);
                        intent.putExtra("ITEM_EXTRA", linearLayout.getTag().toString());
                        startActivity(intent);
                    }
                });
                l.addView(vi);
            }

    }

    /**
     * Opens the URL's content stream and decodes it into a Drawable; try-with-resources closes the
     * stream, and any exception, bad URL or I/O failure returns null.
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
