/*
 * Fills the details pane for one episode JSON object: the live feed gets a fixed title, while
 * other episodes get a title line built from the episode number, the duration with optional
 * elapsed time, and the title, plus the long description as the body.
 */
package com.talbeto.twit.tv;

import android.content.res.Resources;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A presenter used to populate episode details.
 */
public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter{
    private TALBETOAppSettings mAppSettings;

    /**
     * Last bound item; isLiveFeed reads it, so it is assigned before that check runs.
     */
    private JSONObject mTarget;

    Boolean isLiveFeed() {
        return HelperMethods.isLiveFeed(this.mTarget);
    }

    @Override
    protected void onBindDescription(final ViewHolder vh, Object item) {

        if (item instanceof JSONObject) {
            this.mTarget = (JSONObject) item;

            mAppSettings = new TALBETOAppSettings(vh.view.getContext());

            Resources res = vh.view.getResources();

            try {
                if (isLiveFeed()) {
                    //The live feed just shows a fixed title
                    vh.getTitle().setText("TWiT Live Stream");
                } else {

                    // Example: with a saved position above zero, the text becomes the elapsed
                    // display, " / ", then the formatted duration.
                    String durationText = HelperMethods.formatSecondsToInterval(mTarget.getJSONObject("content").getInt("duration"));

                    //Add the elapsed time

                    String bookmarkId = mTarget.getString("id");

                    long videoposition = mAppSettings.getLastVideoPosition(bookmarkId);
                    if (videoposition > 0)
                    {
                        //Get elapsed time
                        durationText = HelperMethods.elapsedTimeForDisplay(mAppSettings, mTarget) + " / " + durationText;
                    }


                    // Produces "<episode label>: <episodeNumber> | <duration text> | <title>",
                    // using the localized episode string.
                    vh.getTitle().setText(res.getString(R.string.episode) + ": " + this.mTarget.getString("episodeNumber") + " | " +  durationText  + " | " +  mTarget.getString("title"));
                    vh.getBody().setText(this.mTarget.getString("longDescription"));
                }

            } catch (JSONException e) {
                // On a missing key, the title and body keep whatever they showed before.
                e.printStackTrace();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
