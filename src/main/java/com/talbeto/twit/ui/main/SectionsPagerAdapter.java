/*
 * Supplies the main screen's five tabs, in this order: latest, shows, history, downloads and
 * about. getItem creates a new fragment for each position and passes it position + 1 as its
 * section index. Tab labels come from TAB_TITLES, indexed by the same position.
 */
package com.talbeto.twit.ui.main;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talbeto.twit.R;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order here must match the branches in getItem; getPageTitle indexes the array directly,
     * so a position outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    @StringRes
    private static final int[] TAB_TITLES = new int[]{
            R.string.the_latest,
        R.string.shows,
        R.string.history,
        R.string.downloads,
        R.string.about
    };
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if(position==0) {
            // Position 0 becomes index 1; every tab's index is its position plus one.
            return TheLatestFragment.newInstance(position + 1);
        } else if(position==1) {
            return ShowFragment.newInstance(position + 1);
        } else if(position==2) {
            return RecentFragment.newInstance(position + 1);
        } else if(position==3) {
            return DownloadsFragment.newInstance(position + 1);
        }
        else {
            // Any position other than 0 to 3 falls through to the about page.
            return AboutFragment.newInstance(position + 1);
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Show 5 total pages.
        return 5;
    }
}
