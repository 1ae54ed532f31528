/*
 * Pager adapter whose page count is the number of fragments added; each page's fragment is built
 * fresh from its position and the provider's titles.
 */
package com.calvato.metam;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class DetailPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private TextProvider mProvider;

    public DetailPagerAdapter(FragmentManager fm, TextProvider provider) {
        super(fm);
        mProvider = provider;
    }

    public void addFragment(Fragment fragment) {
        mFragments.add(fragment);
        this.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
    	// Two titles mean TAF then Forecast; otherwise 0 is TAF, 1 is NOTAM and anything else is
    	// Forecast. With NOTAM off there are two titles, so position 1 builds a Forecast page.
    	return mProvider.getCount() == 2
    		? position == 0
    		? TAFFragment.newInstance(mProvider.getTextForPosition(position))
    		: WXForecastFragment.newInstance(mProvider.getTextForPosition(position))
    		: position == 0
    		? TAFFragment.newInstance(mProvider.getTextForPosition(position))
    		: position == 1
    		// NOTAM Tab
    		? NOTAMFragment.newInstance(mProvider.getTextForPosition(position))
    		// NOAA Forecast Tab
    		: WXForecastFragment.newInstance(mProvider.getTextForPosition(position));
    }

    @Override
    public int getCount() {
        return mFragments.size();

    }
}
