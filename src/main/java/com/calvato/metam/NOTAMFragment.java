/*
 * Shows an airport's NOTAMs on a detail page. It reads the ICAO code from the host activity's
 * intent, loads the cached NOTAM text, splits it into cards for NOTAMAdapter, and passes the text
 * to DetailPagerActivity for sharing. With nothing cached but a network connection, it hides the
 * list and loads the FAA mobile NOTAM search page for that airport in a WebView instead. With no
 * network it only shows a toast, and the WebView cache is cleared when the fragment detaches.
 */
package com.calvato.metam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.calvato.metam.utils.NetworkUtils;
import com.calvato.sqliteassistant.CachedWXData;
import com.calvato.sqliteassistant.DbUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

public class NOTAMFragment extends SherlockFragment {
	private String mContent = "???";
	private WebView wv;
	private DetailPagerActivity mDetailActivity;

	/**
	 * Sets mContent on the instance directly; it is not stored in the fragment arguments.
	 */
	public static NOTAMFragment newInstance(String content) {
		NOTAMFragment fragment = new NOTAMFragment();
		fragment.mContent = content;
		return fragment;
	}

	public String getContent() {
		return mContent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				Boolean.FALSE);
		// The host must be a DetailPagerActivity, or this cast throws.
		mDetailActivity = (DetailPagerActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.detail_notam, container, false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Get handle to linear layout
		LinearLayout layout = (LinearLayout) getActivity().findViewById(
				R.id.notamLL);
		TextView notamValidDate = (TextView) getActivity().findViewById(
				R.id.notamValidDate);
		ListView notamList = (ListView) getActivity().findViewById(
				R.id.notamList);
		// Add empty header and footer views to pad the list
		notamList.addFooterView(new View(getActivity()), null, false);
		// The empty, non-selectable header and footer pad the list. They are added before
		// setAdapter, which older ListView versions require.
		notamList.addHeaderView(new View(getActivity()), null, false);

		Bundle extras = getActivity().getIntent().getExtras();

		// The intent extras must hold "ICAO"; the airport's zone name drives the local times shown
		// on each card.
		String tz = DbUtils.getAirportTimeZone(extras.getString("ICAO"));

		CachedWXData airportCachedWX = new CachedWXData();
		// Get all relevant NOTAM info as a string
		CachedWXData.WeatherDataHandler wxDB = airportCachedWX.new WeatherDataHandler(
				getActivity());
		String notam = wxDB.getNOTAMForAirport(extras.getString("ICAO"));
		// An empty string means nothing is cached for this airport.
		if (!notam.equals("")) {
			// set NOTAMs for airport
			mDetailActivity.setAirportNOTAMs(notam);
			// Blank lines separate NOTAMs, so each chunk becomes one card.
			ArrayList<String> notams = new ArrayList<String>(Arrays.asList(notam.split("\n\n")));
			notamValidDate.setText(wxDB.getNOTAMTimeForAirport(extras.getString("ICAO")));
			NOTAMAdapter na = new NOTAMAdapter(getActivity(), R.layout.v_notam_card, notams, TimeZone.getTimeZone(tz));
			notamList.setAdapter(na);
		} else {
			// Placeholder text so that sharing still has something to send.
			mDetailActivity.setAirportNOTAMs("NOTAM was not stored locally and cannot be shared.");
			if (NetworkUtils.HaveNetworkConnection(getActivity())) {
				// hide views that may display data from previous inflations
				notamValidDate.setVisibility(View.GONE);
				notamList.setVisibility(View.GONE);
				// Devices newer than Froyo get a toast explaining the fallback. Froyo gets a
				// dialog shown only once, tracked by the FROYO_NOTAM_DIALOG_VIEWED preference that
				// is set when OK is tapped. Both then load the same page.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
					wv = (WebView) getActivity().findViewById(R.id.notamWebView);
					
					WebSettings ws = wv.getSettings();
					// Overview mode with a wide viewport fits the page to the screen width.
					ws.setLoadWithOverviewMode(true);
					ws.setUseWideViewPort(true);
					wv.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), getResources().getString(R.string.notam_revert_to_mobile), Toast.LENGTH_LONG).show();
					wv.loadUrl("http://www.faa.gov/mobile/index.cfm?event=notams.dosearch&airportCode="
							+ extras.getString("ICAO"));
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					if (!prefs.getBoolean("FROYO_NOTAM_DIALOG_VIEWED", false)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Unfortunately the HTML parsing library Metam uses does not support Froyo. You will be shown the FAA" +
								" mobile NOTAM page instead of the card UI and NOTAMS will not be saved for offline use.")
						       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
						           @Override
						           public void onClick(DialogInterface dialog, int id) {
						        	   prefs.edit().putBoolean("FROYO_NOTAM_DIALOG_VIEWED", true).commit();
						           }
						       });
						builder.setTitle("Android 2.2 Users");
						builder.create().show();
					}
					wv = (WebView) getActivity().findViewById(R.id.notamWebView);
					WebSettings ws = wv.getSettings();
					ws.setLoadWithOverviewMode(true);
					ws.setUseWideViewPort(true);
					wv.setVisibility(View.VISIBLE);
					wv.loadUrl("http://www.faa.gov/mobile/index.cfm?event=notams.dosearch&airportCode="
							+ extras.getString("ICAO"));
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.notam_unable_to_show), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		// delete contents of WebView when detached
		if (wv != null) {
			// Passing true also removes the disk cache files, not just the in-memory cache.
			wv.clearCache(true);
		}
	}
}
