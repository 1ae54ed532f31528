/*
 * Abstract FragmentActivity base holding a page indicator and view pager for subclasses.
 */
package com.calvato.metam;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.PageIndicator;

public abstract class BaseActivity extends FragmentActivity {
	PageIndicator mIndicator;
	ViewPager mPager;
}
