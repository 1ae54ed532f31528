/*
 * Builds the help screen in code rather than from a layout. A padded TextView holds the HTML help
 * string inside a ScrollView, and the up arrow closes the screen.
 */
package com.calvato.metam;

import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calvato.metam.utils.GraphicsUtils;

/**
 * The app's help text.
 */
public class HelpActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.help_title);
		TextView helpText = new TextView(this);
		// 12 dp is converted so the padding has the same physical size on every screen, for
		// example 24 px at density 2.
		int pad = (int) GraphicsUtils.dipToPixels(this, 12);
		helpText.setPadding(pad, pad, pad, pad);
		// The string resource holds HTML markup, which Html.fromHtml turns into styled text.
		helpText.setText(Html.fromHtml(getString(R.string.help_text)));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(helpText);
		setContentView(scroll);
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
