/*
 * Shows the page at the WEB_URL extra in a full-screen WebView, with the WEB_TITLE extra as the
 * action bar title. The up arrow closes the screen.
 */
package com.calvato.metam.sidemenu;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * A web page: extras WebTitle (the action bar title) and WebURL.
 */
public class WebDisplayActivity extends SherlockActivity {
	public static final String WEB_TITLE = "WebTitle";
	public static final String WEB_URL = "WebURL";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getIntent().getStringExtra(WEB_TITLE));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		WebView wv = new WebView(this);
		wv.getSettings().setBuiltInZoomControls(true);
		// A wide viewport uses the page's own viewport width, so the page is laid out as designed
		// and can then be zoomed.
		wv.getSettings().setUseWideViewPort(true);
		// With a WebViewClient set, followed links load in this WebView instead of being handed to
		// another app.
		wv.setWebViewClient(new WebViewClient());
		setContentView(wv);
		// The URL is loaded after the view is installed as the content.
		wv.loadUrl(getIntent().getStringExtra(WEB_URL));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
