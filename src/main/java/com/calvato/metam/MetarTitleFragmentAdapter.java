/*
 * Supplies each page's title by asking the TextProvider for the text at that position; the
 * fragments themselves come from MetarFragmentAdapter.
 */
package com.calvato.metam;

import android.support.v4.app.FragmentManager;

class MetarTitleFragmentAdapter extends MetarFragmentAdapter {
    private TextProvider mProvider;
    
    public MetarTitleFragmentAdapter(FragmentManager fm, TextProvider provider) {
        super(fm, provider);
        mProvider = provider;
    }
    
    @Override
    public String getPageTitle(int position) {

    	return mProvider.getTextForPosition(position);
    }
}
