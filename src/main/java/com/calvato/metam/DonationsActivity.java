/*
 * Shows a donation screen that reflects whether the donation product has been bought. On create it
 * asks the billing client for the purchases already made and shows thanks or the support message.
 * The donate button starts the purchase flow for SKU_DONATION. The result comes back through
 * onPurchasesUpdated, which redraws with the same showSupportState.
 */
package com.calvato.metam;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.billingclient.api.BillingClient;

import java.util.List;

/**
 * The support screen: a donation through in-app billing. A user who has donated is thanked.
 */
public class DonationsActivity extends SherlockActivity implements BillingClient.PurchasesUpdatedListener {
	public static final String SKU_DONATION = "metam_donation";
	private BillingClient mBillingClient;
	private TextView mMessage;
	private Button mDonate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donations);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mMessage = (TextView) findViewById(R.id.donationsMessage);
		mDonate = (Button) findViewById(R.id.donationsButton);
		// The activity is passed as both the context and the listener, so purchase results arrive
		// at onPurchasesUpdated below.
		mBillingClient = new BillingClient(this, this);
		showSupportState(mBillingClient.queryPurchases());
		mDonate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBillingClient.launchBillingFlow(DonationsActivity.this, SKU_DONATION);
			}
		});
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<String> purchasedSkus) {
		// A failed or cancelled purchase still redraws from the list that comes with the result.
		if (responseCode != BillingClient.OK) {
			Toast.makeText(this, R.string.donation_not_completed, Toast.LENGTH_LONG).show();
		}
		showSupportState(purchasedSkus);
	}

	private void showSupportState(List<String> purchasedSkus) {
		boolean hasDonated = purchasedSkus.contains(SKU_DONATION);
		mMessage.setText(hasDonated ? R.string.donation_thanks : R.string.support_dialog_msg);
		// Once the donation is found, the button is removed, so the thanks message stands alone.
		mDonate.setVisibility(hasDonated ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes this screen instead of navigating elsewhere.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
