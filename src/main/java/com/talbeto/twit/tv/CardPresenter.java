/*
 * Leanback presenter that builds focusable ImageCardViews and fills them from episode JSON
 * objects. onCreateViewHolder loads the focus colors into static fields shared by every instance
 * and picks the card type from mSection and the title setting in mAppSettings, so the owner must
 * assign those public fields before rows are built. onBindViewHolder sizes each card by section,
 * then either shows the fixed live image or sets the title, a progress line and a Glide-loaded
 * thumbnail. onUnbindViewHolder clears the images so recycled cards start blank.
 */
package com.talbeto.twit.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 *
 * It contains an Image CardView
 */
public class CardPresenter extends Presenter {
    /**
     * Square size for the Podcasts section, paired with the thumbnail600x600 key in
     * onBindViewHolder.
     */
    private static final int CARD_WIDTH_PODCASTS = 400;
    private static final int CARD_HEIGHT_PODCASTS = 400;
    private static final String TAG = "CardPresenter";

    /**
     * Default card size, a 16:9 shape paired with the thumbnail600x450 key.
     */
    private static final int CARD_WIDTH = 800;
    private static final int CARD_HEIGHT = 450;
    /**
     * Static, so each onCreateViewHolder call refreshes them for every instance;
     * updateCardBackgroundColor reads them.
     */
    private static int sSelectedBackgroundColor;
    private static int sDefaultBackgroundColor;
    private Drawable mDefaultCardImage;

    /**
     * Public and set by the owner: mAppSettings is read in onCreateViewHolder, and mSection,
     * mContext and mAppSettings are read in onBindViewHolder.
     */
    public Context mContext;
    public TALBETOAppSettings mAppSettings;
    public String mSection;
    public boolean mIsPodcast;

    /**
     * Paints both the card and its info_field child, so the title area takes the same focus color
     * as the frame.
     */
    private static void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? sSelectedBackgroundColor : sDefaultBackgroundColor;

        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Log.d(TAG, "onCreateViewHolder");


        sDefaultBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.default_background);
        sSelectedBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.selected_background);

        //Banner image used when a card image fails to load
        mDefaultCardImage = ContextCompat.getDrawable(parent.getContext(), R.drawable.banner);

        ImageCardView cardView =
                new ImageCardView(parent.getContext()) {
                    // Repaints on every focus change before the framework handles the selection.
                    @Override
                    public void setSelected(boolean selected) {
                        updateCardBackgroundColor(this, selected);
                        super.setSelected(selected);
                    }
                };

        // The later checks can only switch the type to MAIN_ONLY, so either condition hides the
        // info area; for example, a Live card stays image-only whatever the title setting is.
        cardView.setCardType(ImageCardView.CARD_TYPE_INFO_OVER);

        if (mSection != null && (mSection.equals("Podcasts")|| mSection.equals("Live")))
            cardView.setCardType(ImageCardView.CARD_TYPE_MAIN_ONLY);

        //When episode titles are hidden or shown in full, show only the image
        if (mAppSettings.EpisodeTitleIsNone() || mAppSettings.EpisodeTitleIsFull() )
            cardView.setCardType(ImageCardView.CARD_TYPE_MAIN_ONLY);

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // No setSelected call has happened yet, so the unfocused color is applied by hand.
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Log.d(TAG, "onBindViewHolder");

        ImageCardView cardView = (ImageCardView) viewHolder.view;


        // Items that are not a JSONObject are left unbound.
        if (item instanceof JSONObject) {

            JSONObject li = (JSONObject) item;
            try {

                String thumbnailKey = "thumbnail600x450";
                int cardWidth = CARD_WIDTH;
                int cardHeight = CARD_HEIGHT;

                // Only Podcasts changes the thumbnail key and size; Live keeps 800x450 but never
                // reads the key because it shows a drawable.
                if (mSection.equals("Podcasts")) {
                    thumbnailKey = "thumbnail600x600";
                    cardWidth = CARD_WIDTH_PODCASTS;
                    cardHeight = CARD_HEIGHT_PODCASTS;
                }

                cardView.setMainImageDimensions(cardWidth, cardHeight);

                //The live section always uses this fixed image
                if (mSection.equals("Live")) {
                    cardView.getMainImageView().setImageResource(R.drawable.twitlive2);
                } else {

                    //Put the episode number and title
                    String title = HelperMethods.episodeTitle(mContext, mAppSettings, li);
                    cardView.setTitleText(title);

                    String bookmarkId = li.getString("id");
                    String durationText = "";

                    // Elapsed and total time are shown only when a saved position above zero
                    // exists for this id; otherwise the text is cleared, since a recycled card may
                    // still show another episode's times.
                    cardView.setContentText("");
                    // Example: a saved position of 0 leaves the text empty; a positive one with a
                    // duration of 3600 shows the elapsed text, " / ", and 3600 seconds formatted
                    // by formatSecondsToInterval.
                    long videoposition = mAppSettings.getLastVideoPosition(bookmarkId);
                    if (videoposition > 0) {
                        durationText = li.getJSONObject("content").getInt("duration") + "";

                        cardView.setContentText(HelperMethods.elapsedTimeForDisplay(mAppSettings, li) + " / " + HelperMethods.formatSecondsToInterval(Integer.parseInt(durationText)));
                    }

                    //If the image fails to load, use the default image

                    String thumbnailUrl = li.getString(thumbnailKey);

                    // Loads asynchronously into the main image; centerCrop fills the fixed card
                    // dimensions, and mDefaultCardImage appears if the load fails.
                    Glide.with(viewHolder.view.getContext())
                            .load(thumbnailUrl)
                            .centerCrop()
                            .error(mDefaultCardImage)
                            .into(cardView.getMainImageView());
                }//Not Live Section
            } catch (Exception e) {
                // A missing key or a bad number is logged, leaving the card with whatever was set
                // before the failure.
                e.printStackTrace();
            }
        }



    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        Log.d(TAG, "onUnbindViewHolder");
        ImageCardView cardView  = (ImageCardView)viewHolder.view;
        // Drops both images so a recycled view shows nothing stale while its next item binds.
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
