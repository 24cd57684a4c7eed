/*
 * Builds a settings screen with two spinners, one for the feed refresh value and one for the
 * episode title. Each spinner is filled with name/value pairs supplied by TALBETOAppSettings and
 * preselected on the pair whose value matches the stored setting. When the user picks an item, its
 * value is written back through the matching setter. The shared lookup helper compares values as
 * strings, so the refresh setting, stored as a number, is turned into text before the search.
 */
package com.talbeto.twit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class SettingsActivity extends Activity {

    /**
     *  Ad Objects.
     */
    private AdView adView;
    public TALBETOAppSettings mAppSettings;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        HelperMethods.initAdView((LinearLayout) findViewById(R.id.LinearLayout_ForAd), adView, this, this, mAppSettings);

        // The settings object must exist before the two init methods below, since both read from
        // it and their listeners write to it.
        mAppSettings = new TALBETOAppSettings(this);

        initRefreshFeedSpinner();
        initEpisodeTitleSpinner();
    }

    //init refresh feed Spinner
    private void initRefreshFeedSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.Spinner_RefreshFeed);
        ArrayList<APGNameValuePair> valeus = mAppSettings.getFeedRefreshInAPGNameValuePairArrayList();
        ArrayAdapter<APGNameValuePair> adapter = new ArrayAdapter<APGNameValuePair>(this, android.R.layout.simple_spinner_item, valeus);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The stored refresh number is turned into text so it can be compared with each pair's
        // value string. For example, a stored 15 becomes "15"; if no pair's value reads "15", the
        // first item is shown.
        spinner.setSelection(getValuePostionInAPGNameValuePairAdapter(adapter, "" + mAppSettings.getFeedRefresh(), 0));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                APGNameValuePair i = (APGNameValuePair) parent.getItemAtPosition(pos);
                // The chosen value is parsed back into a long, so a pair whose value is not a
                // whole number throws NumberFormatException here.
                mAppSettings.setFeedRefresh(Long.parseLong(i.getValue().toString()));
            }

            @Override
            public void onNothingSelected(
                    AdapterView<?> parentView) {
            }

        });
    }

    //init episode title
    private void initEpisodeTitleSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.Spinner_EpisodeTitle);
        ArrayList<APGNameValuePair> valeus = mAppSettings.getEpisodeTitleInAPGNameValuePairArrayList();
        ArrayAdapter<APGNameValuePair> adapter = new ArrayAdapter<APGNameValuePair>(this, android.R.layout.simple_spinner_item, valeus);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The title setting is already a string, so it is searched for directly; a value no pair
        // holds falls back to position 0.
        spinner.setSelection(getValuePostionInAPGNameValuePairAdapter(adapter, mAppSettings.getEpisodeTitle(), 0));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                APGNameValuePair i = (APGNameValuePair) parent.getItemAtPosition(pos);
                // The episode title is stored as the value's string form, without conversion.
                mAppSettings.setEpisodeTitle(i.getValue().toString());

            }

            @Override
            public void onNothingSelected(
                    AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Returns the position of the first item whose value equals the given string,
     * or the default value when none matches.
     */
    public int getValuePostionInAPGNameValuePairAdapter(ArrayAdapter<APGNameValuePair> adapter, String valeuToSearch, int defaultValue){

        // Linear scan in adapter order: with duplicate values the first match wins, and an empty
        // adapter returns defaultValue at once.
        for(int i=0; i < adapter.getCount(); i++){
            if(adapter.getItem(i).getValue().toString().equals(valeuToSearch)){
                return i;
            }
        }

        return defaultValue;

    }
}
