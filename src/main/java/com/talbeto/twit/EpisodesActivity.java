/*
 * Lists a show's episodes as tappable cards in a flexbox, under a banner and a search box. The
 * show JSON from the extra is kept in target. loadItems(String) filters target's episodes through
 * HelperMethods.filterFeed and passes the result to loadItems(JSONArray), which rebuilds every
 * card. Tapping a card opens EpisodeActivity with that episode's JSON and the show title.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodesActivity extends Activity {
    /**
     * The show object; title, id, thumbnail1600x400 and episodes are read from it.
     */
    JSONObject target;
    SearchView mSearchView;
    private TALBETOAppSettings mAppSettings;
    private AdView adView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listactivity_flexbox_withsearch);

        try {
            HelperMethods.initAdView((LinearLayout) findViewById(R.id.LinearLayout_Page), adView, this, this, mAppSettings); // Top Ad
            mAppSettings = new TALBETOAppSettings(this);
            mSearchView = findViewById(R.id.simpleSearchView);
            // Both submitting and every text change re-filter the list. Returning false leaves the
            // search view's default handling in place.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    try {
                        loadItems(query);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        loadItems(newText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });

            target = new JSONObject(getIntent().getStringExtra("ITEM_EXTRA"));
            ImageView img = findViewById(R.id.imageView1);
            TextView pagetitle = findViewById(R.id.pagetitle);
            pagetitle.setText(target.getString("title"));
            HelperMethods.logAction(this, mAppSettings, "Accessed " + pagetitle.getText() + " Page");

            String imgid = target.getString("id");
            String imgpath1600x400 = target.getString("thumbnail1600x400");
            HelperMethods.loadImage(getApplicationContext(), img, imgid + "_" + "thumbnail1600x400.png", imgpath1600x400);
            // The first fill uses the whole episodes array, with no filter.
            loadItems(target.getJSONArray("episodes"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void loadItems(String filter) throws JSONException {
        // Each call filters the full stored array, not the previous result, so deleting characters
        // widens the list again.
        loadItems(HelperMethods.filterFeed(target.getJSONArray("episodes"), filter));
    }

    public void loadItems(JSONArray items) throws JSONException {

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        FlexboxLayout segmentsLayout = (FlexboxLayout) findViewById(R.id.FlexboxLayout_Items);
        // Clearing first means each call replaces the cards instead of appending to them.
        segmentsLayout.removeAllViews(); // remove the old views

        for (int i = 0; i < items.length(); i++) {
            // items
            JSONObject episode = items.getJSONObject(i);

            View itemView;
            // The setting picks between two card layouts; the rest of the card setup is the same
            // for both.
            if(mAppSettings.EpisodeTitleIsFull())
            {
                itemView = inflater.inflate(R.layout.itemnotitlewrap, null);
            }
            else
            {
                itemView = inflater.inflate(R.layout.itemminimal, null);
            }

            final LinearLayout receipt = (LinearLayout) itemView.findViewById(R.id.LinearLayoutItem);
            // The card carries its episode object, which the click handler later turns into the
            // extra for the detail screen.
            receipt.setTag(episode);

            HelperMethods.layoutEpisodeTitle(mAppSettings, inflater, itemView, episode, this, "episodeNumber|title", "longDescription");

            final EpisodesActivity myContext = this;

            receipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View receiptView) {
                    // track action
                    try {
                        JSONObject l = new JSONObject();
                        l.put("title", episode.getString("title"));
                        l.put("id", episode.getString("id"));
                        HelperMethods.logAction(myContext, mAppSettings, "Opened Episode: " + episode.getString("title"), l.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent myIntent = new Intent(getApplicationContext(), EpisodeActivity.class);
                    // toString gives the JSON text that EpisodeActivity parses back in its
                    // onCreate.
                    myIntent.putExtra("ITEM_EXTRA", receipt.getTag().toString());
                    try {
                        // The show title becomes the prefix of the episode page title there; if it
                        // cannot be read, the episode still opens without it.
                        myIntent.putExtra("showtitle", target.getString("title"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(myIntent);
                }
            });

            // insert into main view
            segmentsLayout.addView(itemView);
        }
    }
}
