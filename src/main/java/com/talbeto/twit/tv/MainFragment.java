/*
 * Builds a TV browse screen of card and button rows from JSON feed data held in static fields.
 * Rows are rebuilt by loadRows in a fixed order: history, live, latest, subscription buttons,
 * about buttons, then one row per show. onActivityCreated creates the settings object, registers a
 * listener for owned-SKU refreshes and prepares the background and UI. onResume asks
 * HelperMethods.refreshFeed for fresh data and rebuilds at once from what is already stored; when
 * the feed arrives, the sync listener replaces the statics on the main looper and rebuilds again.
 * Clicks on buttons dispatch on their "action" string, and clicks on feed items open the details
 * screen and remember the section and item so the next rebuild can restore focus.
 */
package com.talbeto.twit.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.APGProduct;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.APGServiceManagerAsyncListner;
import com.talbeto.twit.APGServiceManagerGetFeedTask;
import com.talbeto.twit.ConstantValues;
import com.talbeto.twit.Constants;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;
import com.talbeto.twit.RefreshOwnedSkusListner;
import com.talbeto.twit.TestingListner;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed data, the settings object and the remembered selection all live on this fragment, and the
 * static fields let the static loadFeedFromFile fill the same arrays that loadRows reads.
 */
public class MainFragment extends BrowseFragment {
    private static final String TAG = "MainFragment";
    /**
     * Delay in milliseconds before a scheduled background change runs; a newer schedule within
     * this window cancels the older one.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 300;
    /**
     * Width and height go straight into ViewGroup.LayoutParams, so both are raw pixels, not
     * density-independent units.
     */
    private static final int GRID_ITEM_WIDTH = 200;
    private static final int GRID_ITEM_HEIGHT = 200;
    private static final int NUM_ROWS = 6;
    private static final int NUM_COLS = 15;

    /**
     * Points at the most recent instance that ran onActivityCreated.
     */
    public static MainFragment mMainFragment;
    public static FragmentManager fm = null;
    public static MainActivityTV mMainActivity;

    /**
     * Filled only by loadFeedFromFile, from the "downloads" array of the podcasts file; that
     * method leaves it as an empty array on any failure, never null.
     */
    public static JSONArray mDownloads;

    /**
     * loadRows null-checks each of mLiveVideo, mLiveAudio, mLatest and mShows and skips the
     * matching row while it is null, so rows appear only once feed data has been loaded or
     * received.
     */
    public static JSONArray mLiveVideo;
    public static JSONArray mLiveAudio;
    public static JSONArray mLatest;
    public static JSONArray mShows;
    public static JSONObject mSettings;
    public static JSONArray mProducts;

    public static TabLayout tabs;

    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    private Timer mBackgroundTimer;
    private String mBackgroundUri;
    private BackgroundManager mBackgroundManager;

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds the
     * fragment; UpdateBackgroundTask posts through it so Glide and BackgroundManager are not
     * touched from the Timer thread.
     */
    private final Handler mHandler = new Handler();

    private TALBETOAppSettings mAppSettings;
    /**
     * Starts at 0; each call to HelperMethods.refreshFeed receives the stored value and its return
     * value replaces it, in both onResume and the sync listener.
     */
    private long mLastRefresh = 0;
    /**
     * An empty string means no remembered selection; loadRows fills both fields from the focused
     * card only while either one is empty, and a feed-item click overwrites both.
     */
    public String mSelectedSectionTitle = "";
    public String mSelectedItemID = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ACCOUNT_ACTION_ID is the request code used when the account screen is started from the
        // click handler. Results from the settings screen (SETTING_ID) are not acted on here.
        if (requestCode == ConstantValues.ACCOUNT_ACTION_ID) {
            // Only a completed link triggers a purchase refresh; a cancelled or failed account
            // screen leaves the rows as they are.
            if (resultCode == ConstantValues.RendezvousLink_COMPLETE_ID) {
                APGInAppPurchaseManager.refreshPurhcases(mAppSettings.getBookmarkJSON());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);

        // Assigned before the listener is registered, so the static handle is set before any
        // SKU-refresh callback can run.
        mMainFragment = this;
        mAppSettings = new TALBETOAppSettings(getActivity());
        // Registration here is matched by removal in onDestroy; the listener rebuilds rows through
        // getActivity(), so it relies on the fragment staying attached while registered.
        APGServiceManagerGetFeedTask.AddRefreshOwnedSkusListner(mRefreshOwnedSkusListner);

        // Must run before the UI is shown, because it also reads the display size that
        // updateBackground later uses as the Glide target size.
        prepareBackgroundManager();

        setupUIElements();

        setupEventListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same listener object added in onActivityCreated, so later SKU refreshes
        // no longer reach this fragment.
        APGServiceManagerGetFeedTask.RemoveRefreshOwnedSkusListner(mRefreshOwnedSkusListner);

        // mBackgroundTimer exists only after startBackgroundTimer has run once, so it can still be
        // null here.
        if (mBackgroundTimer != null) {
            Log.d(TAG, "onDestroy: " + mBackgroundTimer.toString());
            mBackgroundTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadRows runs right after the refresh request and draws from whatever the statics
        // already hold; fresh data arrives later through mMySyncListener, which rebuilds again.
        // Any exception from either call is only printed, so a bad feed cannot stop the fragment
        // from resuming.
        try {
            mLastRefresh = HelperMethods.refreshFeed(
                    this.getActivity(),
                    mAppSettings,
                    mMySyncListener,
                    mLastRefresh);
            loadRows();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The two files are read in separate try blocks, so a failure with the podcasts file does not
     * stop feed.json from loading. On a feed.json failure the fields keep their earlier values,
     * and because they are assigned in order, a missing key part way through leaves the earlier
     * ones updated and the later ones unchanged.
     */
    public static void loadFeedFromFile(Context context) {
        try {
            String feedData = HelperMethods.readFromFile(context, "podcasts.json");
            // Empty file content yields an empty array instead of a JSON parse error.
            if (feedData.length() > 0) {
                JSONObject jsonDownloadData = new JSONObject(feedData);
                mDownloads = jsonDownloadData.getJSONArray("downloads");
            } else {
                mDownloads = new JSONArray();
            }
        } catch (Exception e) {
            mDownloads = new JSONArray();
            e.printStackTrace();
        }
        try {
            String feedData = HelperMethods.readFromFile(context,"feed.json");
            JSONObject jsonSavedData = new JSONObject(feedData);
            JSONObject jsonFeed = jsonSavedData.getJSONObject("feed");
            mSettings = jsonSavedData.getJSONObject("settings");
            mProducts = jsonSavedData.getJSONArray("products");
            mLiveVideo = jsonFeed.getJSONObject("live").getJSONArray("streams");
            mLiveAudio = jsonFeed.getJSONObject("live").getJSONArray("audiostreams");
            mLatest = jsonFeed.getJSONObject("latest").getJSONArray("episodes");
            // mShows must be an array of show objects, each with "title" and "episodes", because
            // loadRows reads both keys for every show.
            mShows = jsonFeed.getJSONArray("shows");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * Discards and rebuilds the whole row adapter on every call, then tries to put focus back on
    * the remembered card. pos starts as the currently selected row index, and newColumn stays -1
    * unless a card whose section and id match the remembered ones is found.
    */
   public void loadRows() throws JSONException {
        int pos = this.getSelectedPosition();
        int newColumn = -1;

        // Captures the focused card as the remembered selection only when nothing is remembered
        // yet; once a click has set both fields, the focused position is ignored.
        if (pos>=0 && (!HelperMethods.stringHasValue(mSelectedItemID) || !HelperMethods.stringHasValue(mSelectedSectionTitle))) {
            RowsFragment rowsFragment = this.getRowsFragment();
            RowPresenter.ViewHolder vh = rowsFragment.getRowViewHolder(pos);
            if (vh != null) {
                // Every row built below is a ListRow, so this cast holds. The selected item is a
                // JSONObject, or null when the row is empty (a live row with no video streams),
                // and buttons have no "id", which is why the id is read only when present.
                ListRowPresenter.ViewHolder lvh = (ListRowPresenter.ViewHolder)vh;
                ListRow listRow = (ListRow)lvh.getRow();
                mSelectedSectionTitle = listRow.getHeaderItem().getName();
                JSONObject jsonEpisode = (JSONObject) lvh.getSelectedItem();
                if (jsonEpisode != null && jsonEpisode.has("id")) {
                    mSelectedItemID = jsonEpisode.getString("id");
                }
            }
        }

        // Each row gets its own CardPresenter with its own mSection, so the presenter created just
        // below serves only as a starting value.
        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        CardPresenter cardPresenter = new CardPresenter();


        // num is both the HeaderItem id and the row index, so pos = num records where the
        // remembered section now sits. For example, with no play history but live data present,
        // live is row 0, latest row 1, subscription row 2, about row 3 and the first show row 4.
        int num = 0;

        // Play history is derived from the latest episodes and shows, then filtered with an empty
        // filter string; the row is added only when at least one entry remains.
        ArrayList<JSONObject> filteredList = HelperMethods.filterFeed(mAppSettings.getPlayHistory(mLatest, mShows), "");
        if (filteredList != null && filteredList.size() > 0) {
            cardPresenter = new CardPresenter();
            cardPresenter.mAppSettings = mAppSettings;
            cardPresenter.mContext = getActivity();
            cardPresenter.mSection = getActivity().getString(R.string.history);
            HeaderItem header = new HeaderItem(0, cardPresenter.mSection);
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
            for (int j = 0; j < filteredList.size(); j++) {
                JSONObject jsonEpisode = filteredList.get(j);
                listRowAdapter.add(jsonEpisode);
                // getString("id") throws when a card lacks "id", and the JSONException leaves
                // loadRows before setAdapter, so every card in these rows needs an id for the
                // rebuild to finish.
                if (mSelectedSectionTitle.equals(cardPresenter.mSection) && mSelectedItemID.equals(jsonEpisode.getString("id"))) {
                    newColumn = j;
                }
            }
            rowsAdapter.add(new ListRow(header, listRowAdapter));
            if (mSelectedSectionTitle.equals(cardPresenter.mSection)) pos = num;
            num++;
        }

        // The row is added when either live array exists, but cards come only from mLiveVideo;
        // with audio streams alone the row appears with no cards.
        if (mLiveVideo != null || mLiveAudio != null) {
            cardPresenter = new CardPresenter();
            cardPresenter.mAppSettings = mAppSettings;
            cardPresenter.mContext = getActivity();
            cardPresenter.mSection = getActivity().getString(R.string.live);
            HeaderItem header = new HeaderItem(num, cardPresenter.mSection);
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
            if (mLiveVideo != null) {
                for (int j = 0; j < mLiveVideo.length(); j++) {
                    JSONObject jsonEpisode = mLiveVideo.getJSONObject(j);
                    listRowAdapter.add(jsonEpisode);
                    if (mSelectedSectionTitle.equals(cardPresenter.mSection) && mSelectedItemID.equals(jsonEpisode.getString("id"))) {
                        newColumn = j;
                    }
                }
            }
            rowsAdapter.add(new ListRow(header, listRowAdapter));
            if (mSelectedSectionTitle.equals(cardPresenter.mSection)) pos = num;
            num++;
        }

        if (mLatest != null) {
            cardPresenter = new CardPresenter();
            cardPresenter.mAppSettings = mAppSettings;
            cardPresenter.mContext = getActivity();
            cardPresenter.mSection = getActivity().getString(R.string.the_latest);
            HeaderItem header = new HeaderItem(num, cardPresenter.mSection);
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
            for (int j = 0; j < mLatest.length(); j++) {
                JSONObject jsonEpisode = mLatest.getJSONObject(j);
                listRowAdapter.add(jsonEpisode);
                if (mSelectedSectionTitle.equals(cardPresenter.mSection) && mSelectedItemID.equals(jsonEpisode.getString("id"))) {
                    newColumn = j;
                }
            }
            rowsAdapter.add(new ListRow(header, listRowAdapter));
            if (mSelectedSectionTitle.equals(cardPresenter.mSection)) pos = num;
            num++;
        }

        // The same helper-made title serves as the header and as the match against
        // mSelectedSectionTitle, so the two always agree.
        String subscriptionSectionTitle = HelperMethods.SubscriptionSectionTitle(getActivity());
        HeaderItem _subscriptionHeader = new HeaderItem(num, subscriptionSectionTitle);

        // Buttons are JSONObjects with "title" for display and "action" for dispatch; the click
        // listener treats any item carrying "action" as a button.
        GridItemPresenter gridPresenter = new GridItemPresenter();
        ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(gridPresenter);

        JSONObject buttonJSON = new JSONObject();
        buttonJSON.put("title",getString(R.string.account));
        buttonJSON.put("action",getString(R.string.account));
        // The account button is always the first button in this row, whatever the subscription
        // state.
        gridRowAdapter.add(buttonJSON);

        // With an active subscription the extra button depends on platform and state: on Amazon
        // only a grace-period subscription gets restore; elsewhere grace period gives restore,
        // auto-renew gives upgrade or downgrade unless the subscription is active on another
        // platform, and no auto-renew gives resubscribe. Without one, purchase buttons for each
        // available plan are followed by restore.
        if (APGInAppPurchaseManager.hasActiveSubscription()) {
            APGProduct activeSubscription = APGInAppPurchaseManager.ActiveSubscription();
            if (Constants.isAmazon()) {
                if (activeSubscription.isInGracePeriod()) {
                    buttonJSON = new JSONObject();
                    buttonJSON.put("title", getString(R.string.restore));
                    buttonJSON.put("action", getString(R.string.restore));
                    gridRowAdapter.add(buttonJSON);
                }
            } else {
                if (activeSubscription.isInGracePeriod()) {
                    buttonJSON = new JSONObject();
                    buttonJSON.put("title", getString(R.string.restore));
                    buttonJSON.put("action", getString(R.string.restore));
                    gridRowAdapter.add(buttonJSON);
                } else {
                    if (activeSubscription.AutoRenewEnabled()) {
                        if (APGInAppPurchaseManager.hasActiveSubscriptionOnDifferentPlatform()) {

                        } else {
                            // Matches by suffix, "." plus the plan's id without the bundle part,
                            // so a product id ending in the monthly plan's id offers the yearly
                            // upgrade and one ending in the yearly plan's id offers the monthly
                            // downgrade; any other id adds nothing.
                            if (activeSubscription.ProductId().endsWith("." + APGInAppPurchaseManager.Subscription1Month.ProductIdWithOutBundleId())) {
                                buttonJSON = new JSONObject();
                                buttonJSON.put("title", getString(R.string.upgradetoyearly));
                                buttonJSON.put("action", getString(R.string.upgradetoyearly));
                                gridRowAdapter.add(buttonJSON);
                            } else if (activeSubscription.ProductId().endsWith("." + APGInAppPurchaseManager.Subscription1Year.ProductIdWithOutBundleId())) {
                                buttonJSON = new JSONObject();
                                buttonJSON.put("title", getString(R.string.downgradetomonthly));
                                buttonJSON.put("action", getString(R.string.downgradetomonthly));
                                gridRowAdapter.add(buttonJSON);
                            }
                        }
                    } else {
                        buttonJSON = new JSONObject();
                        buttonJSON.put("title", getString(R.string.resubscribe));
                        buttonJSON.put("action", getString(R.string.resubscribe));
                        gridRowAdapter.add(buttonJSON);
                    }
                }
            }
            if (APGInAppPurchaseManager.hasActiveSubscriptionOnDifferentPlatform()) {
            }
        } else {
            // Purchase buttons use the literal actions "monthly" and "yearly" rather than resource
            // strings, and the click handler matches those literals; the title shows the product
            // name with its price.
            if (APGInAppPurchaseManager.Subscription1Month != null && APGInAppPurchaseManager.Subscription1Month.AvailableForPurchase()) {
                buttonJSON = new JSONObject();
                buttonJSON.put("title", APGInAppPurchaseManager.Subscription1Month.ProductTitleWithPrice());
                buttonJSON.put("action", "monthly");
                gridRowAdapter.add(buttonJSON);
            }
            if (APGInAppPurchaseManager.Subscription1Year != null && APGInAppPurchaseManager.Subscription1Year.AvailableForPurchase()) {
                buttonJSON = new JSONObject();
                buttonJSON.put("title", APGInAppPurchaseManager.Subscription1Year.ProductTitleWithPrice());
                buttonJSON.put("action", "yearly");
                gridRowAdapter.add(buttonJSON);
            }
            buttonJSON = new JSONObject();
            buttonJSON.put("title", getString(R.string.restore));
            buttonJSON.put("action", getString(R.string.restore));
            gridRowAdapter.add(buttonJSON);
        }
        // Terms of service and privacy policy are always the last two buttons in the subscription
        // row.
        buttonJSON = new JSONObject();
        buttonJSON.put("title", getString(R.string.termsofservice));
        buttonJSON.put("action", getString(R.string.termsofservice));
        gridRowAdapter.add(buttonJSON);
        buttonJSON = new JSONObject();
        buttonJSON.put("title", getString(R.string.privacypolicy));
        buttonJSON.put("action", getString(R.string.privacypolicy));
        gridRowAdapter.add(buttonJSON);
        rowsAdapter.add(new ListRow(_subscriptionHeader, gridRowAdapter));
       if (mSelectedSectionTitle.equals(subscriptionSectionTitle)) pos = num;
        num++;

        // The about row always holds exactly two buttons, settings then about.
        HeaderItem _aboutHeader = new HeaderItem(num, getString(R.string.about));

        gridPresenter = new GridItemPresenter();
        gridRowAdapter = new ArrayObjectAdapter(gridPresenter);

        buttonJSON = new JSONObject();
        buttonJSON.put("title", getString(R.string.settings));
        buttonJSON.put("action", getString(R.string.settings));
        gridRowAdapter.add(buttonJSON);

        buttonJSON = new JSONObject();
        buttonJSON.put("title",  getString(R.string.about2));
        buttonJSON.put("action", getString(R.string.about2));
        gridRowAdapter.add(buttonJSON);

        rowsAdapter.add(new ListRow(_aboutHeader, gridRowAdapter));
        if (mSelectedSectionTitle.equals(getString(R.string.about))) pos = num;
        num++;

        // One row per show, headed by the show's title and marked as a podcast row; a show whose
        // title equals another row's header would also match the remembered section, and the last
        // such row wins pos.
        if (mShows != null) {
            for (int i = 0; i < mShows.length(); i++) {
                JSONObject jsonShow = mShows.getJSONObject(i);
                cardPresenter = new CardPresenter();
                cardPresenter.mAppSettings = mAppSettings;
                cardPresenter.mContext = getActivity();
                cardPresenter.mSection = jsonShow.getString("title");
                cardPresenter.mIsPodcast = true;
                HeaderItem header = new HeaderItem(num, cardPresenter.mSection);
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
                // The episodes array is fetched again on each pass; each episode becomes one card,
                // and its index j is the column used to restore focus.
                for (int j = 0; j < jsonShow.getJSONArray("episodes").length(); j++) {
                    JSONObject jsonEpisode = jsonShow.getJSONArray("episodes").getJSONObject(j);
                    listRowAdapter.add(jsonEpisode);
                    if (mSelectedSectionTitle.equals(cardPresenter.mSection) && mSelectedItemID.equals(jsonEpisode.getString("id"))) {
                        newColumn = j;
                    }
                }
                rowsAdapter.add(new ListRow(header, listRowAdapter));
                if (mSelectedSectionTitle.equals(cardPresenter.mSection)) pos = num;
                num++;
            }
        }

        // Replaces the previous adapter, so focus moves to the new rows before selection is
        // restored below.
        setAdapter(rowsAdapter);

        // Restores focus only when a matching card was found; pos and newColumn come from the same
        // section match, so the column belongs to the chosen row. The row is selected without
        // smooth scrolling and the task then selects the card at that column.
        if (pos>=0 && newColumn>=0) {
            RowsFragment rowsFragment = this.getRowsFragment();
            rowsFragment.setSelectedPosition(pos, false, new ListRowPresenter.SelectItemViewHolderTask(newColumn));
        }

    }


    /**
     * The background manager is attached to the activity window; the default drawable is the Glide
     * error fallback, and the metrics give the screen size for the background image.
     */
    private void prepareBackgroundManager() {
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attach(getActivity().getWindow());
        mDefaultBackground = ContextCompat.getDrawable(getActivity(), R.drawable.background);
        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    private void setupUIElements() {
        setBadgeDrawable(getActivity().getResources().getDrawable(R.drawable.hd_overhang_logo5));
        // Both badge and title are set, and the badge is what shows.
        setTitle(getString(R.string.app_name)); // Badge, when set, takes precedent
        // over title
        setHeadersState(HEADERS_ENABLED);
        // Lets Back return from the rows to the header list.
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.fastlane_background));
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.search_opaque));
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    /**
     * Loads the image center-cropped at full screen size and hands it to the background manager
     * when ready; a failed load shows the default background instead. It then cancels
     * mBackgroundTimer, which is set whenever this runs through UpdateBackgroundTask, so the
     * one-shot timer's thread ends.
     */
    private void updateBackground(String uri) {
        int width = mMetrics.widthPixels;
        int height = mMetrics.heightPixels;
        Glide.with(getActivity())
                .load(uri)
                .centerCrop()
                .error(mDefaultBackground)
                .into(new SimpleTarget<GlideDrawable>(width, height) {
                    @Override
                    public void onResourceReady(GlideDrawable resource,
                                                GlideAnimation<? super GlideDrawable>
                                                        glideAnimation) {
                        mBackgroundManager.setDrawable(resource);
                    }
                });
        mBackgroundTimer.cancel();
    }

    /**
     * Debounces background changes: cancelling the pending timer means only the last request
     * within 300 ms loads. For example, three requests 100 ms apart leave only the third, which
     * runs 300 ms after it; mBackgroundUri is read when the task fires, not when it is scheduled.
     */
    private void startBackgroundTimer() {
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new MainFragment.UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    /**
     * Runs on the Timer's own thread, so it only posts the real work to mHandler.
     */
    private class UpdateBackgroundTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateBackground(mBackgroundUri);
                }
            });

        }
    }

    /**
     * Draws each button as a fixed-size, centered white-text TextView; it must be focusable so
     * D-pad navigation can land on it.
     */
    private class GridItemPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT));
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            // A JSONObject shows its "title"; if that key is missing the text is left as it was
            // and the error is printed. Any other item is cast to String.
            if (item instanceof JSONObject) {
                JSONObject jsonItem = (JSONObject) item;
                try {
                    ((TextView) viewHolder.view).setText(jsonItem.getString("title"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ((TextView) viewHolder.view).setText((String) item);
            }
        }

        /**
         * Nothing is held per view, so unbinding has nothing to release.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            if (item instanceof JSONObject) {
                JSONObject jsonFeedItem = (JSONObject) item;
            }
        }
    }

    /**
     * Routes a click by item type: JSON buttons by their action string, JSON feed items to the
     * details screen, plain strings to an error screen or a toast.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof JSONObject) {
                JSONObject jsonFeedItem = (JSONObject) item;
                Log.d(TAG, "Item: " + item.toString());

                // Branches are tried in order and the first match wins; most compare with equals,
                // but privacy, terms and about use contains, so an action whose text includes one
                // of those strings matches it.
                if (jsonFeedItem.has("action")) {
                    try {
                        if (jsonFeedItem.getString("action").equals(getString(R.string.settings))) {
                            Intent settingsIntent = new Intent(getActivity(), SettingsActivityTV.class);
                            MainFragment.this.startActivityForResult(settingsIntent, ConstantValues.SETTING_ID);
                        }
                        else if (jsonFeedItem.getString("action").equals(getString(R.string.resubscribe))) {
                            // Without an active subscription nothing happens; otherwise the
                            // product title and id are logged before the purchase flow starts
                            // again for that same product.
                            APGProduct activeSubscription = APGInAppPurchaseManager.ActiveSubscription();
                            if (activeSubscription != null ) {
                                try {
                                    JSONObject jsonData = new JSONObject();
                                    jsonData.put("title", activeSubscription.ProductTitle());
                                    jsonData.put("id", activeSubscription.ProductId());
                                    HelperMethods.logAction(getActivity(), mAppSettings, "Tapped Resubscribe Button: " + activeSubscription.ProductTitle(), jsonData.toString());
                                } catch (JSONException jex) {
                                    jex.printStackTrace();
                                }

                                APGInAppPurchaseManager.purchaseProduct(activeSubscription, MainFragment.this.getActivity());
                            }
                        }
                        else if (jsonFeedItem.getString("action").equals(getString(R.string.upgradetoyearly))) {
                            HelperMethods.handleUpgradeToYearly(getActivity(), MainFragment.this.getActivity(), mAppSettings);
                        }
                        else if (jsonFeedItem.getString("action").equals(getString(R.string.downgradetomonthly))) {
                            HelperMethods.handleDowngradeToMonthly(getActivity(), MainFragment.this.getActivity(), mAppSettings);
                        }
                        else if (jsonFeedItem.getString("action").equals(getString(R.string.managesubscription))) {
                        }
                        else if (jsonFeedItem.getString("action").equals("test")) {
                            // The test listener rebuilds the rows whether the request completes or
                            // fails.
                            HelperMethods.handleTestButton(getActivity(), MainFragment.this.getActivity(), mAppSettings, mTestingListener);
                        }
                        else if (jsonFeedItem.getString("action").equals(getString(R.string.account))) {
                            Intent accountIntent = new Intent(getActivity(), AccountSignInActvityTV.class);
                            // The result comes back to onActivityResult under ACCOUNT_ACTION_ID,
                            // where a completed link refreshes purchases.
                            MainFragment.this.startActivityForResult(accountIntent, ConstantValues.ACCOUNT_ACTION_ID);
                        }
                        else if (jsonFeedItem.getString("action").equals("monthly")) {
                            // The product passed is the static plan object that was checked for
                            // availability when the button was built.
                            HelperMethods.handleSubPurchase(getActivity(), MainFragment.this.getActivity(), mAppSettings, APGInAppPurchaseManager.Subscription1Month);
                        }
                        else if (jsonFeedItem.getString("action").equals("yearly")) {
                            HelperMethods.handleSubPurchase(getActivity(), MainFragment.this.getActivity(), mAppSettings, APGInAppPurchaseManager.Subscription1Year);
                        }
                        else if (jsonFeedItem.getString("action").equals(getString(R.string.restore))) {
                            HelperMethods.logAction(getActivity(), mAppSettings, "Tapped Restore Button");
                            // Uses the same purchase refresh as a completed account link, passing
                            // the stored bookmark JSON.
                            APGInAppPurchaseManager.refreshPurhcases(mAppSettings.getBookmarkJSON());
                        }
                        else if (jsonFeedItem.getString("action").contains(getString(R.string.privacypolicy))) {
                            HelperMethods.logAction(getActivity(), mAppSettings, "Tapped Privacy Button");
                            // The alert body joins a localized prefix with a fixed web address.
                            HelperMethods.displayAlert(getActivity(), getString(R.string.privacypolicy), getString(R.string.toreadprivacypolicy) + " https://player.example/PrivacyPolicy.aspx");
                        }
                        else if (jsonFeedItem.getString("action").contains(getString(R.string.termsofservice))) {
                            HelperMethods.logAction(getActivity(), mAppSettings, "Tapped Terms Of Service Button");
                            HelperMethods.displayAlert(getActivity(), getString(R.string.termsofservice), getString(R.string.toreadtermsofservice) + " https://player.example/TermsOfUse.aspx");
                        }
                        else if (jsonFeedItem.getString("action").contains(getString(R.string.about2))) {
                            HelperMethods.logAction(getActivity(), mAppSettings, "Tapped About Button");
                            HelperMethods.displayAlert(getActivity(), HelperMethods.appNameAndBuildDetails(getActivity()), getString(R.string.copyright_statement));
                        }
                    }
                    catch (JSONException jex) { jex.printStackTrace(); }
                }
                else {
                    // The cast holds because every row built by loadRows uses ListRowPresenter.
                    // Recording the section title and id here lets the next loadRows, such as the
                    // one in onResume after returning from details, put focus back on this card;
                    // if the item has no id, the previous id stays.
                    ListRowPresenter.ViewHolder lvh = (ListRowPresenter.ViewHolder) rowViewHolder;
                    ListRow listRow = (ListRow)lvh.getRow();
                    String selectedTitle = listRow.getHeaderItem().getName();
                    mSelectedSectionTitle = selectedTitle;
                    try {
                        mSelectedItemID = jsonFeedItem.getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    // The whole episode travels as a JSON string under "episode".
                    intent.putExtra("episode", jsonFeedItem.toString());

                    // Builds a shared-element transition from the card's main image under the name
                    // "hero"; the cast requires the clicked card view to be an ImageCardView.
                    Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            getActivity(),
                            ((ImageCardView) itemViewHolder.view).getMainImageView(),
                            "hero").toBundle();
                    getActivity().startActivity(intent, bundle);
                }
            } else if (item instanceof String) {
                String text = (String) item;
                // A string containing the error-fragment text opens the browse error screen; any
                // other string is only shown as a short toast.
                if (text.contains(getString(R.string.error_fragment))) {
                    Intent intent = new Intent(getActivity(), BrowseErrorActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The callback's thread is not fixed here, so the rebuild is posted to the activity's UI
     * thread because loadRows replaces the adapter and selects views.
     */
    RefreshOwnedSkusListner mRefreshOwnedSkusListner = new RefreshOwnedSkusListner() {
        @Override
        public void onResulReturned(JSONArray skus) {
            getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    loadRows();
                                                }
                                                catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
            );
        }
    };

    /**
     * Success and failure both rebuild the rows, so buttons reflect whatever purchase state the
     * test left behind.
     */
    TestingListner mTestingListener = new TestingListner() {
        @Override
        public void onRequestCompleted() {
            getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    loadRows();
                                                }
                                                catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
            );
        }

        @Override
        public void onException(Exception ex) {
            getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    loadRows();
                                                }
                                                catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
            );
        }
    };

    /**
     * Bridges feed results into the UI: the completion callback may arrive off the main thread, so
     * all work is posted to the main looper.
     */
    APGServiceManagerAsyncListner mMySyncListener = new APGServiceManagerAsyncListner() {
        @Override
        public void onRequestCompleted(
                String result,
                final JSONArray liveVideo,
                final JSONArray liveAudio,
                final JSONArray latest,
                final JSONArray shows,
                final JSONObject settings,
                final JSONArray products) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // All six feed fields are replaced together before the rebuild; mDownloads is
                    // not part of this result and keeps its value.
                    mLiveVideo = liveVideo;
                    mLiveAudio = liveAudio;
                    mLatest = latest;
                    mShows = shows;
                    mSettings = settings;
                    mProducts = products;

                    try {
                        // Passes the stored timestamp back so the helper applies its own rule on
                        // whether to fetch again, then rebuilds rows from the new data; any
                        // exception is only printed.
                        mLastRefresh = HelperMethods.refreshFeed(
                                MainFragment.this.getActivity(),
                                mAppSettings,
                                mMySyncListener,
                                mLastRefresh);
                        loadRows();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onBeforeRequestStarts() {

        }

        @Override
        public void onNothingReturned() {

        }

        @Override
        public void onException(Exception ex) {

        }
    };
}
