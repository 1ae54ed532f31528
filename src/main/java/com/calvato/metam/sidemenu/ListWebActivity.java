/*
 * Shows a list of product names passed in the launching intent and, when one is tapped, loads the
 * matching URL into a WebView that replaces the list. The "Products" and "ProductsURLs" extras are
 * parallel arrays, and the tapped position indexes both of them. Back and the home button return
 * from the web view to the list, and they leave the activity only when the list is showing.
 */
package com.calvato.metam.sidemenu;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calvato.metam.R;

public class ListWebActivity extends SherlockActivity {
	ListView lv;
	WebView wv;

	public static final String PRODUCTS = "Products";
	public static final String PRODUCT_URLS = "ProductsURLs";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_web_view);

		// Get the bundle from the intent
		Bundle b = getIntent().getExtras();
		// Both arrays must be present, of equal length and in the same order, since a list
		// position is reused as the URL index.
		final String[] products = b.getStringArray(ListWebActivity.PRODUCTS);
		final String[] productURLS = b.getStringArray(ListWebActivity.PRODUCT_URLS);

		// Set home button to work
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Set the view references
		lv = (ListView) findViewById(R.id.viewList);
		wv = (WebView) findViewById(R.id.viewWeb);
		wv.setVisibility(View.GONE);

		// Get the WebSettings and set zoom
		WebSettings ws=wv.getSettings();
		ws.setBuiltInZoomControls(true);  
		// A wide viewport plus built-in zoom lets pages laid out wider than the screen be
		// pinch-zoomed.
		ws.setUseWideViewPort(true);

		// Hide the on-screen zoom controls if SDK is 11 or greater (Honeycomb and up)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			ws.setDisplayZoomControls(false);

		// Set the adapter and the listener
		lv.setAdapter(new ArrayAdapter<String>(ListWebActivity.this, android.R.layout.simple_list_item_1, products));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				wv.loadUrl(productURLS[position]);
				lv.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		// While a page is shown, home acts like back and returns to the list; from the list it
		// finishes directly.
		case android.R.id.home:
			// Go back or exit
			if (wv.getVisibility() == View.VISIBLE)
				onBackPressed();
			else
				finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// The page stays loaded in the hidden WebView until the next tap replaces it.
		if (wv.getVisibility() == View.VISIBLE) {
			lv.setVisibility(View.VISIBLE);
			wv.setVisibility(View.GONE);
		} else
			super.onBackPressed();
	}
}
