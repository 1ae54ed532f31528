/*
 * Adds page titles to the detail adapter, taking each one from the provider by position.
 */
package com.calvato.metam;

import android.support.v4.app.FragmentManager;

class DetailTitleFragmentAdapter extends DetailPagerAdapter {
    private TextProvider mProvider;

    public DetailTitleFragmentAdapter(FragmentManager fm, TextProvider provider) {
        super(fm,provider);
        mProvider = provider;
    }

    @Override
    public String getPageTitle(int position) {
        return mProvider.getTextForPosition(position);
    }
}
