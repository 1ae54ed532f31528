package com.calvato.metam;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * One MetarListFragment per page title of the text provider. Fragments are kept by page name, so
 * after a page is added, renamed or removed each position shows the fragment of its own page.
 */
public class MetarFragmentAdapter extends FragmentPagerAdapter {
	private TextProvider mProvider;

	public MetarFragmentAdapter(FragmentManager fm, TextProvider provider) {
		super(fm);
		mProvider = provider;
	}

	@Override
	public Fragment getItem(int position) {
		return MetarListFragment.newInstance(mProvider.getTextForPosition(position));
	}

	@Override
	public int getCount() {
		return mProvider.getCount();
	}

	@Override
	public long getItemId(int position) {
		return mProvider.getTextForPosition(position).hashCode();
	}

	@Override
	public int getItemPosition(Object object) {
		String page = ((MetarListFragment) object).getContent();
		for (int i = 0; i < mProvider.getCount(); i++) {
			if (mProvider.getTextForPosition(i).equals(page)) {
				return i;
			}
		}
		return POSITION_NONE;
	}
}
