/*
 * Loads a mobile forecast page for the selected airport's coordinates into a WebView when a
 * network connection exists, and otherwise hides the WebView. The ICAO comes from the hosting
 * activity's intent extras, DbUtils turns it into coordinates, and onDetach clears the WebView
 * cache.
 */
package com.calvato.metam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.calvato.metam.utils.NetworkUtils;
import com.calvato.sqliteassistant.DbUtils;

/**
 * Shows the weather forecast for the selected airport in a WebView.
 */
public class WXForecastFragment extends SherlockFragment {
	
	private String mContent = "???";
	private WebView wv;
	
	/**
	   * Factory method for this fragment class. Constructs a new fragment holding the given content.
	   	@param content 
	    */
	  public static WXForecastFragment newInstance(String content) {
	   	  WXForecastFragment fragment = new WXForecastFragment();
	       fragment.mContent = content;
	       return fragment;
	   }
	  
	  public String getContent(){
		  return mContent;
	  }

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     getSherlockActivity().setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	     return inflater.inflate(R.layout.detail_forecast, container, false);
	 }

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	 @Override
		public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);
			
					
			// Looked up through the activity rather than the inflated view, so it relies on the
			// layout already being attached by the time onActivityCreated runs.
			wv = (WebView)getActivity().findViewById(R.id.webView_forecast);
			if(NetworkUtils.HaveNetworkConnection(getActivity())){
				wv.setBackgroundColor(0x000000);
				WebSettings ws = wv.getSettings();
				//Allow user to use pinch-zoom navigation
				ws.setLoadWithOverviewMode(true);
				// Wide viewport plus overview mode fits the page width to the screen; built-in
				// pinch zoom is enabled, and the on-screen zoom buttons are hidden from Honeycomb
				// on, where setDisplayZoomControls exists.
				ws.setUseWideViewPort(true);
				ws.setBuiltInZoomControls(true);
				ws.setJavaScriptEnabled(true);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					ws.setDisplayZoomControls(false);
				Intent intent = getActivity().getIntent();
				Bundle extras = intent.getExtras();
				StringBuilder url = new StringBuilder();
				// The coordinate string is split on commas with longitude first: "-73.78,40.64"
				// gives lat=40.64 and lon=-73.78. Any result other than exactly two parts shows
				// the coordinates-missing toast instead.
				String latLong[] = DbUtils.getAirportLongitudeLatitude(extras.getString("ICAO")).split(",");
				if(latLong.length == 2){
					url.append("http://mobile.weather.gov/index.php?lat=").append(latLong[1]).append("&lon=").append(latLong[0]);
					wv.loadUrl(url.toString());
				}
				else
					Toast.makeText(getActivity(), R.string.coordinates_missing, Toast.LENGTH_SHORT).show();
		  }
			else
				wv.setVisibility(View.GONE);
	  }
	 
	 @Override
	 public void onDetach(){
		 super.onDetach();
		 // wv is null if onActivityCreated never ran; clearCache(true) also removes cached files
		 // on disk.
		 if(wv != null)
			 wv.clearCache(true);
	 }
}
