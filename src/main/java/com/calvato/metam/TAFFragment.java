/*
 * Displays the TAF forecast for an airport named in the hosting activity's intent extras, along
 * with the METAR from that intent and, for stations whose ICAO does not begin with K, P or Y, a
 * decoded runway report. onActivityCreated wires up the views and applies the font-size and
 * highlighting preferences. It then shows a TAF from the local weather cache or, when the cache is
 * empty and a network exists, starts NearbyTAFRetrieval. That task parses the TAFs within 50 NM
 * off the main thread, then caches, renders and reports them to the DetailPagerActivity. ICAO and
 * rawMETARString, set in onActivityCreated, are the state the buttons and the task read.
 */
package com.calvato.metam;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.calvato.adds.TAF;
import com.calvato.metam.utils.NetworkUtils;
import com.calvato.metam.utils.StringUtils;
import com.calvato.sqliteassistant.CachedWXData;
import com.calvato.sqliteassistant.DbUtils;

import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class TAFFragment extends SherlockFragment {

	/**
	 * Default gust thresholds handed to StringUtils.colorWeatherCodes when pref_gust_highlight_red
	 * or pref_gust_highlight_yellow has not been set by the user.
	 */
	public static final int gustRedLimit = 25;
	public static final int gustYellowLimit = 15;
	
	/**
	 * Host activity, cast in onCreate; it receives the displayed METAR and TAF text through
	 * setAirportMETAR and setAirportTAF and shows the first-view info dialog.
	 */
	private DetailPagerActivity mDetailActivity;
	private TextView rawTAFTitle; 
	
	private SharedPreferences mPrefs;
	private boolean highlightTAF;
	private boolean networkAvailable;
	/**
	 * Station id taken from the intent extras; it stays empty when there are no extras, and both
	 * browser buttons check for empty before building a URL.
	 */
	private String ICAO = "";
	private TextView rawTAF;
	/**
	 * METAR text from the extras; fetchTAF falls back to its first four characters as the station
	 * id when ICAO is not four characters long.
	 */
	private String rawMETARString = "";
	private String mContent = "???";
	
	  /**
	   * Factory method for this fragment class. Constructs a new fragment holding the given content.
	   * @param content 
	    */
	  public static TAFFragment newInstance(String content) {
	       TAFFragment fragment = new TAFFragment();
	       // Content lives only in this field, not in the fragment arguments, so a fragment
	       // recreated by the system through the default constructor holds "???" again.
	       fragment.mContent = content;
	       return fragment;
	   }
	  
	  public String getContent(){
		  return mContent;
	  }
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     mDetailActivity = ((DetailPagerActivity)getActivity());
	     
	     // Network state is sampled once here; onActivityCreated uses this snapshot to choose
	     // between fetching and cache-only display.
	     networkAvailable= NetworkUtils.HaveNetworkConnection(mDetailActivity);
	     getSherlockActivity().setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
	 }
	 
	 @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.detail_taf, container, false);
		}
	 
		
		  @SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
			public void onActivityCreated(Bundle savedInstanceState){
				super.onActivityCreated(savedInstanceState);
				
				// Highlighting defaults to on when the user never set pref_highlight_taf.
				mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				highlightTAF = mPrefs.getBoolean("pref_highlight_taf", true);
					
				Intent intent = getActivity().getIntent();
				Bundle extras = intent.getExtras();	
				TextView rawMETAR = (TextView)getActivity().findViewById(R.id.rawMETARinTAF);
				TextView rawMETARTitle = (TextView)getActivity().findViewById(R.id.rawMETARTitle);
				TextView decodedSnowtam = (TextView)getActivity().findViewById(R.id.decodedSnowtam);
				TextView decodedSnowtamTitle = (TextView)getActivity().findViewById(R.id.decodedSnowtamTitle);
				rawTAF = (TextView)getActivity().findViewById(R.id.rawTAF);
				rawTAFTitle = (TextView)getActivity().findViewById(R.id.rawTAFTitle);
				ScrollView viewTop = (ScrollView)getActivity().findViewById(R.id.viewTop);
				Button tafTranslate = (Button)getActivity().findViewById(R.id.translatedTAF);
				Button tdaShow = (Button)getActivity().findViewById(R.id.showTDA);
								
				tafTranslate.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view){
						// Opens the translated TAF page for ICAO in a browser; if no app can
						// handle the view intent, the ActivityNotFoundException is caught and a
						// toast is shown instead.
						if(!ICAO.equals("")){
							try{
								Uri uri = Uri.parse("http://www.aviationweather.gov/adds/tafs/index.php?std_trans=translated&" +
											"station_ids=" + ICAO);
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri); 
								browserIntent.setDataAndType(uri, "text/html"); 
								browserIntent.addCategory(Intent.CATEGORY_BROWSABLE); 
								startActivity(browserIntent);
							}
							catch (ActivityNotFoundException e){
								Toast.makeText(getActivity(), "No application found to handle a URL. Is a web browser installed?", Toast.LENGTH_LONG).show();
								e.printStackTrace();
								// No application can handle this.
							}
							}
						else
							Toast.makeText(getActivity(), "Could not fetch translated TAF", Toast.LENGTH_SHORT).show();
						}});
				tdaShow.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view){
						// Same pattern as the translate button, but opens the expanded TAF board
						// for ICAO.
						if(!ICAO.equals("")){
							try{

								Uri uri = Uri.parse("http://aviationweather.gov/taf/board?format=expanded&ids="+ICAO);
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri); 
								browserIntent.setDataAndType(uri, "text/html"); 
								browserIntent.addCategory(Intent.CATEGORY_BROWSABLE); 
								startActivity(browserIntent);
							}
							catch (ActivityNotFoundException e){
								Toast.makeText(getActivity(), "No application found to handle a URL. Is a web browser installed?", Toast.LENGTH_LONG).show();
								e.printStackTrace();
								// No application can handle this.
							}
						}
					else
						Toast.makeText(getActivity(), "Could not fetch TDA", Toast.LENGTH_SHORT).show();
						
					}
					});
				
				//Set color of METAR/TAF titles (to differentiate from the body text)
				rawTAFTitle.setTextColor(Color.parseColor("#33B5E5"));
				rawMETARTitle.setTextColor(Color.parseColor("#33B5E5"));
				decodedSnowtamTitle.setTextColor(Color.parseColor("#33B5E5"));
				
				//Set raw text size based on user preferences
				if(mPrefs.getString("user_selected_raw_data_font_size", "Default").equalsIgnoreCase("Larger")){
					rawMETAR.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_raw_data_large));
					rawTAF.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_raw_data_large));
					decodedSnowtam.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_raw_data_large));
				}
				else if(mPrefs.getString("user_selected_raw_data_font_size", "Default").equalsIgnoreCase("Largest")){
					rawMETAR.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_raw_data_huge));
					rawTAF.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_raw_data_huge));
					decodedSnowtam.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.font_raw_data_huge));
				}
				
				CachedWXData wxCache = new CachedWXData();
				// WeatherDataHandler is an inner class of CachedWXData, so it must be built
				// through an instance of it.
				CachedWXData.WeatherDataHandler wxDB = wxCache.new WeatherDataHandler(mDetailActivity);
				
				// All station-specific work depends on the extras; with none, only the
				// unrecognized-airport message is set and ICAO stays empty.
				if(extras != null){
					ICAO = extras.getString("ICAO");
					String stationName = extras.getString("StationName");
					rawMETARString = extras.getString("METAR");
					rawTAFTitle.setText("TAF:");
					rawMETARTitle.setText("METAR:");
					((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(stationName);
					rawMETAR.setText(rawMETARString);
					if(highlightTAF)
						StringUtils.colorWeatherCodes(rawMETAR, mPrefs.getInt("pref_gust_highlight_yellow", gustYellowLimit), mPrefs.getInt("pref_gust_highlight_red", gustRedLimit), ICAO);
						
					//Decode a runway report for stations not starting with K, P or Y
					if(rawMETARString != null && !(ICAO.substring(0,1).equals("K") || ICAO.substring(0,1).equals("P") || ICAO.substring(0,1).equals("Y"))){
						String sDecodedSnowtam = StringUtils.DecodedSnowtam(rawMETARString, ICAO);
						if (sDecodedSnowtam.equals("")){
							decodedSnowtam.setVisibility(View.GONE);
							decodedSnowtamTitle.setVisibility(View.GONE);
						}
						else{
							decodedSnowtamTitle.setText("\nRUNWAY REPORT:");
							decodedSnowtam.setText(sDecodedSnowtam);
					}
				}
					if(networkAvailable){

						// A non-empty cached TAF is shown as is without any fetch; an empty cache
						// hides the translate button and starts the nearby-TAF lookup.
						if(wxDB.getTAFForAirport(ICAO).equals("")){
							tafTranslate.setVisibility(View.GONE);
							fetchTAF();
						}
						else{
							rawTAF.setText(wxDB.getTAFForAirport(ICAO));
							if(highlightTAF)
								StringUtils.colorWeatherCodes(rawTAF, mPrefs.getInt("pref_gust_highlight_yellow", gustYellowLimit), mPrefs.getInt("pref_gust_highlight_red", gustRedLimit), ICAO);
							// The activity receives the plain text of the view, so any
							// highlighting spans are dropped.
							mDetailActivity.setAirportTAF(rawTAF.getText().toString());
						}
					
					}
					//Network not available
					else{
						// Offline, both browser buttons are hidden; the cached TAF is shown if one
						// exists, otherwise only a toast appears and rawTAF keeps its layout text.
						tafTranslate.setVisibility(View.GONE);
						tdaShow.setVisibility(View.GONE);
						if(wxDB.getTAFForAirport(ICAO).equals(""))
							Toast.makeText(getActivity(), "No TAF data cached. Try again when network is available.", Toast.LENGTH_LONG).show();
						else{
							rawTAF.setText(wxDB.getTAFForAirport(ICAO));
							if(highlightTAF)
								StringUtils.colorWeatherCodes(rawTAF, mPrefs.getInt("pref_gust_highlight_yellow", gustYellowLimit), mPrefs.getInt("pref_gust_highlight_red", gustRedLimit), ICAO);
							mDetailActivity.setAirportTAF(rawTAF.getText().toString());
						}
					}
				}
				else{
					rawTAF.setText(getString(R.string.requested_airport_id_not_reconizable));					
				}
				
				// Runs in every case, so without extras the activity receives whatever text the
				// METAR view already held.
				mDetailActivity.setAirportMETAR(rawMETAR.getText().toString());
					
			    //Suppose to show the first time the user views a TAF
				String dialogPrefsName = "showTAFHighlighting";
				// The flag is read from the activity's private preferences rather than the default
				// ones, and showInfoDialog is handed that same object and key.
				SharedPreferences prefMetam = getActivity().getPreferences(Context.MODE_PRIVATE);
				boolean showHighlightingInfo = prefMetam.getBoolean(dialogPrefsName, false);
				if(!showHighlightingInfo){
					mDetailActivity.showInfoDialog(prefMetam,dialogPrefsName, getSherlockActivity().getString(R.string.taf_highlight_title),
							getSherlockActivity().getString(R.string.taf_highlight_message));
				}
		  }
			
			private void fetchTAF(){
				NearbyTAFRetrieval fetchTAF = new NearbyTAFRetrieval();
				// A four-character ICAO is used directly; otherwise the METAR's first four
				// characters are used, e.g. a METAR beginning "CYYZ 121200Z" gives "CYYZ".
				if(ICAO.length()==4)
					fetchTAF.execute(ICAO);
				else
					fetchTAF.execute(rawMETARString.substring(0, 4));
			}
			
			/**
			 * Non-static inner class, so it reads and writes the fragment's fields (ICAO, rawTAF,
			 * mPrefs, mDetailActivity) directly.
			 */
			public class NearbyTAFRetrieval extends AsyncTask<String, Void, List<TAF>>{
			 	
			 	@Override
			 	protected List<TAF> doInBackground(String... airportICAOs) {
			 		List<TAF> tafs = null;
			 		try{
			 			SAXParserFactory spf = SAXParserFactory.newInstance();
			 			SAXParser sp = spf.newSAXParser();

			 			SAXHandler saxoh = new SAXHandler(sp.getXMLReader());
			 			// The airport's coordinates from the local database are appended after the
			 			// 50 NM radial distance, asking for the most recent TAF per station issued
			 			// within the last six hours around that point.
			 			String latLong = DbUtils.getAirportLongitudeLatitude(airportICAOs[0]);
			 			sp.parse("http://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&dataSource=tafs&radialDistance=50;"+latLong, saxoh);
			 			tafs = saxoh.getTAFS();
			 		}
			 		catch (Exception e){
			 			e.printStackTrace();

			 		}
			 		return tafs;
			 	}

			 	@Override
			 	protected void onPostExecute(List<TAF> tafs){
			 		// With no TAFs, the fallback message is both displayed and reported to the
			 		// activity.
			 		if(tafs == null || tafs.size() == 0){
			 			rawTAF.setText("TAF not available for this airport or any airports within 50 NM.");
			 			if(mDetailActivity != null){
			 				mDetailActivity.setAirportTAF(rawTAF.getText().toString());
			 			}
			 		}
			 		//Update the display
			 		else{
			 			//Join the raw TAFs into one string for caching
			 			StringBuilder sbRetValue = new StringBuilder();
			 			// Each raw TAF is followed by the literal marker "BREAK", so TAFs A and B
			 			// become "ABREAKBBREAK"; the cache and PrettyTAFView both receive this
			 			// joined form.
			 			for(TAF taf:tafs)
			 				sbRetValue.append(taf.getRawText()).append("BREAK");

			 			// When the fragment has no host activity, nothing is cached or displayed.
			 			if(mDetailActivity != null){
			 				CachedWXData wxCache = new CachedWXData();
			 				CachedWXData.WeatherDataHandler wxDB = wxCache.new WeatherDataHandler(mDetailActivity);
			 				// Stored under the requested ICAO even though the list can include
			 				// other stations, so the next onActivityCreated finds a non-empty
			 				// cache and skips the fetch.
			 				wxDB.updateTAFForAirport(ICAO,sbRetValue.toString());
			 				rawTAF.setText(StringUtils.PrettyTAFView(sbRetValue.toString(), ICAO));
			 				if(highlightTAF)
			 					StringUtils.colorWeatherCodes(rawTAF, mPrefs.getInt("pref_gust_highlight_yellow", gustYellowLimit), mPrefs.getInt("pref_gust_highlight_red", gustRedLimit), ICAO);
			 				// The title is changed because the text may hold TAFs from several
			 				// stations near ICAO.
			 				rawTAFTitle.setText("Most recent TAFs within 50 NM of "+ ICAO + ":");
			 				mDetailActivity.setAirportTAF(rawTAF.getText().toString());
			 			}	
			 		}
			 		
			 	}
	 	}
}
