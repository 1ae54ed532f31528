/*
 * Lists products from one string-array resource. A tap opens the entry at the same index of a
 * second array as a URL through an ACTION_VIEW intent, so the two arrays must keep matching order
 * and length. Until the user opts out, onCreate also shows a terms dialog. Its positive button
 * stores false under dialogPrefsName in this activity's private preferences, and that stored flag
 * is what onCreate reads on the next launch.
 */
package com.calvato.metam.sidemenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calvato.metam.R;

/**
 * ListView Table for NAV CANADA Products (Forecasts, Charts)
 * 
 */
public class NavCanadaActivity extends SherlockActivity {
	ListView lv;
	/**
	 * Runs parallel to the displayed product names: index i here is the link for row i of the
	 * list.
	 */
	private String[] productsURLS;
	/**
	 * Preference key for the terms-dialog flag. A missing key reads as true, so the dialog keeps
	 * appearing until the opt-out button writes false.
	 */
	private final String dialogPrefsName = "NAV_CANADA_PRODUCTS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_nav_canada);

		// Enable "Up" button navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		String[] products = getResources().getStringArray(
				R.array.global_nav_can_products);
		productsURLS = getResources().getStringArray(
				R.array.global_nav_can_products_urls);

		lv = (ListView) findViewById(R.id.listNavCanProducts);
		lv.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, products));

		// Clicking on individual products
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// position indexes productsURLS directly, so a list row past the end of that array
				// would throw ArrayIndexOutOfBoundsException.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(productsURLS[position]));
				startActivity(browserIntent);
			}
		});

		// Show the NAV CANADA terms until the user chooses not to see them again
		if (getPreferences(MODE_PRIVATE).getBoolean(dialogPrefsName, true))
			ShowInfoDialog(getString(R.string.info_nav_canada_title),
					getString(R.string.info_nav_canada_tos), false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so no menu event falls through; only the home (Up) item
		// acts, and it closes this activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/***
	 * Display an info dialog with the option to not show it again
	 */
	private void ShowInfoDialog(String title, String message, boolean isAlertIcon) {
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(title);
		if (isAlertIcon)
			dlg.setIcon(android.R.drawable.ic_dialog_alert);
		else
			dlg.setIcon(android.R.drawable.ic_dialog_info);
		dlg.setCancelable(true); // set to false to force touching a button
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Do Not Show Again",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						// getPreferences is scoped to this activity, so this flag is separate from
						// flags kept in the default shared preferences.
						SharedPreferences prefMetam = getPreferences(MODE_PRIVATE);
						if (!dialogPrefsName.equals("")) {
							SharedPreferences.Editor editor = prefMetam.edit();
							editor.putBoolean(dialogPrefsName, false);
							editor.commit();
						}
					}
				});
		// Like cancelling with Back, this button saves nothing, so the dialog returns on the next
		// onCreate.
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Remind Me Next Time",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				});
		dlg.setMessage(message);
		dlg.show();
	}

}
