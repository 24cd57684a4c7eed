/*
 * Shows a leanback details screen for one episode or for the live feed, described by a JSON string
 * passed in the activity's "episode" extra. refreshPAge rebuilds the whole page: it sets the title
 * and description, builds one DetailsOverviewRow with play and subscription actions, registers the
 * row presenter that handles those actions, and loads the background cover. The rebuild runs from
 * onCreate, from onResume, and from the owned-SKU listener, which hops to the UI thread first.
 * mTarget, mAdapter and mPresenterSelector are shared across these steps. When mTarget is null,
 * the page is skipped and MainActivityTV is started.
 */
package com.talbeto.twit.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.DetailsFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.APGServiceManagerGetFeedTask;
import com.talbeto.twit.ConstantValues;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;
import com.talbeto.twit.RefreshOwnedSkusListner;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailsFragment extends DetailsFragment {
    private static final String TAG = "VideoDetailsFragment";

    /**
     * Ids carried by each Action; onActionClicked picks its branch by comparing against these
     * values, so they must stay distinct.
     */
    private static final int ACTION_WATCH_TRAILER = 1;
    private static final int ACTION_RENT = 2;
    private static final int ACTION_BUY = 3;
    private static final int ACTION_PLAY_VIDEO = 10;
    private static final int ACTION_PLAY_AUDIO = 20;
    private static final int SUB_MONTHLY = 500;
    private static final int SUB_YEARLY = 501;
    private static final int SUB_ACCOUNT = 502;
    private static final int SUB_RESTORE = 503;

    /**
     * Size in dp of the overview card image request; convertDpToPixel turns it into pixels before
     * it reaches Glide.
     */
    private static final int DETAIL_THUMB_WIDTH = 274;
    private static final int DETAIL_THUMB_HEIGHT = 274;

    private static final int NUM_COLS = 10;

    private TALBETOAppSettings mAppSettings;
    private ArrayObjectAdapter mAdapter;
    private ClassPresenterSelector mPresenterSelector;
    private DetailsFragmentBackgroundController mDetailsBackground;
    /**
     * Reset to empty at the start of every refreshPAge, so a live feed always ends up with an
     * empty description.
     */
    private String mPagetitle=new String("");
    private String mPageDescription=new String("");

    /**
     * Parsed episode or live-feed JSON; stays null when the extra is absent or fails to parse.
     */
    JSONObject mTarget;
    /**
     * Image path from refreshNowPlayingFile, forwarded to handlePlayButtonClick; live feeds never
     * update it, so it keeps whatever it held before.
     */
    String mImagePath;

    /**
     * Registered in onCreate and removed in onDestroy; the result may arrive off the main thread,
     * so the rebuild is posted with runOnUiThread because it touches views and adapters.
     */
    RefreshOwnedSkusListner mRefreshOwnedSkusListner = new RefreshOwnedSkusListner() {
        @Override
        public void onResulReturned(JSONArray results) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPAge();
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ACCOUNT_ACTION_ID is the request code used when starting AccountSignInActvityTV for
        // SUB_ACCOUNT. Purchases are refreshed only when that activity returns
        // RendezvousLink_COMPLETE_ID; every other result is ignored.
        switch (requestCode) {
            case ConstantValues.ACCOUNT_ACTION_ID:
                switch (resultCode) {
                    case ConstantValues.RendezvousLink_COMPLETE_ID:
                        APGInAppPurchaseManager.refreshPurhcases(mAppSettings.getBookmarkJSON());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume recreates the action list from the current purchase and
        // sign-in state, so options added or removed while away are reflected.
        refreshPAge();
    }


    Boolean isLiveFeed() {
        return HelperMethods.isLiveFeed(mTarget);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate DetailsFragment");
        super.onCreate(savedInstanceState);

        // Both objects must exist before the refreshPAge call at the end of onCreate, since the
        // background setup and the action handlers use them.
        mAppSettings = new TALBETOAppSettings(getActivity());
        mDetailsBackground = new DetailsFragmentBackgroundController(this);

        APGServiceManagerGetFeedTask.AddRefreshOwnedSkusListner(mRefreshOwnedSkusListner);

        // The extra is read as a Serializable and cast to String; a missing extra or a
        // JSONException leaves mTarget null.
        String itemJSON = (String) getActivity().getIntent().getSerializableExtra("episode");
        try {
            if (itemJSON != null)
                mTarget = new JSONObject(itemJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        refreshPAge();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        APGServiceManagerGetFeedTask.RemoveRefreshOwnedSkusListner(mRefreshOwnedSkusListner);
    }

    /**
     * Rebuilds the page from mTarget; each call creates a fresh selector and adapter, so repeated
     * refreshes replace the rows rather than adding to them.
     */
    private void refreshPAge() {
        mPagetitle = "";
        mPageDescription = "";


        try {
            if (isLiveFeed())
                mPagetitle = mTarget.getString("title");
            else if (mTarget != null) {
                try {
                    // Own try block so a missing thumbnail600x450 key does not stop the title and
                    // description from being filled in.
                    mImagePath = HelperMethods.refreshNowPlayingFile(getActivity(), mTarget.getString("thumbnail600x450"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Example: episodeNumber "12" and title "News" give the episode string followed by
                // ": 12 | News". If any of the three keys is missing, the outer catch leaves the
                // remaining fields empty; a missing longDescription still keeps the title.
                mPagetitle = getString(R.string.episode) + ": " + mTarget.getString("episodeNumber") + " | " + mTarget.getString("title");
                mPageDescription = mTarget.getString("longDescription");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mTarget != null) {
            // Order matters: the row is added to mAdapter, its presenter is registered on
            // mPresenterSelector, and only then is the adapter handed to the fragment.
            mPresenterSelector = new ClassPresenterSelector();
            mAdapter = new ArrayObjectAdapter(mPresenterSelector);
            try {
                // If this throws, no row is added, but the presenter and adapter are still
                // installed.
                setupDetailsOverviewRow();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setupDetailsOverviewRowPresenter();
            setupRelatedMovieListRow();
            setAdapter(mAdapter);
            try {
                // Catches any exception, not only JSONException, so a failed cover load or decode
                // still leaves the page shown.
                initializeBackground(mTarget);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setOnItemViewClickedListener(new ItemViewClickedListener());
        }
        else
            startActivity(new Intent(getActivity(), MainActivityTV.class));
    }

    /**
     * The live feed gets a bundled cover bitmap at once; an episode loads thumbnail600x450 through
     * Glide, and the cover changes only when onResourceReady fires.
     */
    private void initializeBackground(JSONObject episodeDetails) throws JSONException {
        if (isLiveFeed()) {
            mDetailsBackground.enableParallax();
            Bitmap coverBitmap = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.twitlive2);
            mDetailsBackground.setCoverBitmap(coverBitmap);
            // Notifying over the full range makes the row redraw with the new cover.
            mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());
        } else {

            // getString throws when the key is missing; that exception reaches refreshPAge's catch
            // before any Glide request is made.
            mImagePath = HelperMethods.refreshNowPlayingFile(getActivity(), mTarget.getString("thumbnail600x450"));

            mDetailsBackground.enableParallax();
            Glide.with(getActivity())
                    .load(episodeDetails.getString("thumbnail600x450"))
                    .asBitmap()
                    .centerCrop()
                    .error(R.drawable.default_background)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap,
                                                    GlideAnimation<? super Bitmap> glideAnimation) {
                            mDetailsBackground.setCoverBitmap(bitmap);
                            mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());
                        }
                    });

        }
    }

    /**
     * Builds the only row of the page: the card image, the title data taken from mTarget, and an
     * action list chosen from media availability and subscription state.
     */
    private void setupDetailsOverviewRow() throws JSONException {

        Log.d(TAG, "doInBackground: " + mTarget.toString());
        final DetailsOverviewRow row = new DetailsOverviewRow(mTarget);
        // Placeholder shown until the Glide request below delivers, or kept if it never does.
        row.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_background));

        if (isLiveFeed()) {
            Bitmap coverBitmap = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.spacer);

            // For the live feed, the spacer bitmap fills the card image slot.
            row.setImageBitmap(getActivity(), coverBitmap);

            mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());
        } else {

            mDetailsBackground.enableParallax();
            // optString returns an empty string instead of throwing when thumbnail1600x400 is
            // missing, so this load never aborts the row.
            Glide.with(getActivity())
                    .load(mTarget.optString("thumbnail1600x400"))
                    .centerCrop()
                    .error(R.drawable.default_background)
                    .into(new SimpleTarget<GlideDrawable>(convertDpToPixel(getActivity(), DETAIL_THUMB_WIDTH), convertDpToPixel(getActivity(), DETAIL_THUMB_HEIGHT)) {
                        @Override
                        public void onResourceReady(GlideDrawable resource,
                                                    GlideAnimation<? super GlideDrawable> glideAnimation) {
                            Log.d(TAG, "details overview card image url ready: " + resource);
                            row.setImageDrawable(resource);
                            mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());
                        }
                    });
        }

        // Actions appear in this order: video, audio, then the monthly, yearly and account
        // options.
        ArrayObjectAdapter actionAdapter = new ArrayObjectAdapter();

        if (hasVideo()) {
            Action action = new Action(ACTION_PLAY_VIDEO,
                    getResources().getString(R.string.playvideo));
            action.setIcon(getResources().getDrawable(R.drawable.ic_play_3_32));
            actionAdapter.add(action);
        }
        if (hasAudio()) {
            Action action = new Action(ACTION_PLAY_AUDIO,
                    getResources().getString(R.string.playaudio));
            action.setIcon(getResources().getDrawable(R.drawable.ic_audio_32));
            actionAdapter.add(action);
        }

        // Subscription actions are offered only when the details flag is on and there is no active
        // subscription. Each plan needs a non-null product that is available for purchase, and the
        // account action needs a missing access token.
        if(HelperMethods.getShowSubOptionsOnDetails()) {
            if (APGInAppPurchaseManager.hasActiveSubscription() == false) {
                if (APGInAppPurchaseManager.Subscription1Month != null)
                    if (APGInAppPurchaseManager.Subscription1Month.AvailableForPurchase())
                        actionAdapter.add(new Action(SUB_MONTHLY, getResources().getString(R.string.subscribe), APGInAppPurchaseManager.Subscription1Month.ProductTitleWithPrice()));
                if (APGInAppPurchaseManager.Subscription1Year != null)
                    if (APGInAppPurchaseManager.Subscription1Year.AvailableForPurchase())
                        actionAdapter.add(new Action(SUB_YEARLY, getResources().getString(R.string.subscribe), APGInAppPurchaseManager.Subscription1Year.ProductTitleWithPrice()));

                if (!HelperMethods.hasAccessToken())
                    actionAdapter.add(new Action(SUB_ACCOUNT, getResources().getString(R.string.account)));
            }
        }
        row.setActionsAdapter(actionAdapter);

        mAdapter.add(row);
    }

    /**
     * For the live feed, availability depends on MainFragment having loaded its static live audio
     * stream; episodes are checked from their JSON.
     */
    Boolean hasAudio() {
        if (isLiveFeed())
            return MainFragment.mLiveAudio != null;
        else
            return HelperMethods.hasAudio(mTarget);
    }

    Boolean hasVideo() {

        if (isLiveFeed())
            return MainFragment.mLiveVideo != null;
        else
            return HelperMethods.hasVideo(mTarget);
    }

    /**
     * Relies on mPagetitle, mPageDescription and mImagePath as last set by refreshPAge.
     */
    void handlePlayButtonClick(String mediaType) {
        HelperMethods.handlePlayButtonClick(getActivity(), getActivity(), mTarget, mediaType, mPagetitle, mAppSettings, mPageDescription, mImagePath);
    }

    String getURL(String format, Boolean latestBitRateFirst) {
        return HelperMethods.getURL(mTarget, format, latestBitRateFirst, getActivity());
    }

    private void setupDetailsOverviewRowPresenter() {
        // Set detail background and style.
        FullWidthDetailsOverviewRowPresenter detailsPresenter =
                new FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter());
        detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.selected_background));

        // Hook up transition element.
        FullWidthDetailsOverviewSharedElementHelper mHelper = new FullWidthDetailsOverviewSharedElementHelper();
        // The shared-element transition plays only if the launching activity's shared view uses
        // the transition name "hero".
        mHelper.setSharedElementEnterTransition(getActivity(), "hero");
        detailsPresenter.setListener(mHelper);
        detailsPresenter.setParticipatingEntranceTransition(true);

        // Live-feed play buttons use MainFragment's static live streams; episode play buttons go
        // through handlePlayButtonClick with "videos" or "audios".
        detailsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                if (action.getId() == ACTION_PLAY_VIDEO) {
                    if (isLiveFeed())
                        HelperMethods.handlePlayLiveFeedButtonClick(getActivity(), getActivity(), MainFragment.mLiveVideo, "videos", mAppSettings);
                    else
                        handlePlayButtonClick("videos");
                } else if (action.getId() == ACTION_PLAY_AUDIO) {
                    if (isLiveFeed())
                        HelperMethods.handlePlayLiveFeedButtonClick(getActivity(), getActivity(), MainFragment.mLiveAudio, "audios", mAppSettings);
                    else
                        handlePlayButtonClick("audios");
                } else if (action.getId() == SUB_MONTHLY) {
                    HelperMethods.handleSubPurchase(getActivity(), getActivity(), mAppSettings, APGInAppPurchaseManager.Subscription1Month);
                } else if (action.getId() == SUB_YEARLY) {
                    HelperMethods.handleSubPurchase(getActivity(), getActivity(), mAppSettings, APGInAppPurchaseManager.Subscription1Year);
                } else if (action.getId() == SUB_ACCOUNT) {
                    Intent tmpIntent = new Intent(getActivity(), AccountSignInActvityTV.class);
                    // The result returns to onActivityResult under ACCOUNT_ACTION_ID.
                    startActivityForResult(tmpIntent, ConstantValues.ACCOUNT_ACTION_ID);
                }
                else if (action.getId() == SUB_RESTORE) {
                    HelperMethods.logAction(getActivity(), mAppSettings, "Tapped Restore Button");
                    // Passing the listener makes the page rebuild once the owned SKUs come back.
                    APGInAppPurchaseManager.refreshPurhcases(mAppSettings.getBookmarkJSON(), mRefreshOwnedSkusListner);
                }
            }
        });
        // Keying on DetailsOverviewRow.class makes the selector pick this presenter for the row
        // added in setupDetailsOverviewRow.
        mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
    }

    /**
     * Formats the saved playback position stored under this episode's id; throws JSONException
     * when mTarget has no "id".
     */
    String elapsedTimeForDisplay() throws JSONException {
        return HelperMethods.formatMillisecondsToInterval(mAppSettings.getLastVideoPosition(mTarget.getString("id")));
    }

    private void setupRelatedMovieListRow() {
    }

    /**
     * Scales by screen density and rounds: 274 dp at density 1.5 is 411.0, which rounds to 411 px.
     */
    private int convertDpToPixel(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
        }
    }
}
