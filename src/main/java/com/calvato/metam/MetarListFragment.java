/*
 * Shows one page of METAR weather reports as a list, for the group of stations stored in the
 * activity's private preferences under the page name mContent. onCreate wraps metarList in a
 * MetarAdapter. onCreateView fills that same list from the cached weather database, and
 * onViewCreated hands pull-to-refresh to the host activity. A tap opens DetailPagerActivity for
 * the station. A long press builds a context menu with raw text, history, removal, nearby
 * stations, and sunrise and twilight times, and every menu handler indexes metarList by the
 * pressed row's position.
 */
package com.calvato.metam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ca.rmen.sunrisesunset.SunriseSunset;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.calvato.adds.METAR;
import com.calvato.metam.utils.MetarHistory;
import com.calvato.metam.utils.WeatherBatchDownload;
import com.calvato.sqliteassistant.CachedWXData;
import com.calvato.sqliteassistant.DbUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MetarListFragment extends SherlockListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Bundle key that carries mContent across fragment recreation, written in onSaveInstanceState
	 * and read back in onCreateView.
	 */
	private static final String KEY_CONTENT = "MetarListFragmentPosition";

	/**
	 * Page name that is also the preferences key for this page's station string; it is set by
	 * newInstance or restored from the saved Bundle.
	 */
	private String mContent = "???";
	private PullToRefreshLayout mPullToRefreshLayout;
	MetarAdapter ma;
	/**
	 * Rows behind the adapter; click and context-menu positions index straight into it, so it must
	 * match the rows on screen.
	 */
	ArrayList<METAR> metarList = new ArrayList<METAR>();
	
	MetamActivity mMainActivity;
	ListView metarListView;
	MenuItem refreshItem;

	public MetarListFragment(){
	}	
	
	/**
	 * The name is set on the field and not in fragment arguments, so after the system recreates
	 * the fragment it returns only through the saved Bundle.
	 */
	public static MetarListFragment newInstance(String content) {
		MetarListFragment fragment = new MetarListFragment();
		fragment.mContent = content;
		return fragment;
	}
	
	/**
	 * Set the refresh state to true.
	 */
	public void startRefreshProgressBarAnimation() {
		// The layout is built in onViewCreated, so calls made before then are ignored.
		if (mPullToRefreshLayout != null)
			mPullToRefreshLayout.setRefreshing(true);
	}

	/**
	 * Set the refresh state to false. 
	 */
	public void stopRefreshProgressBarAnimation() {
		if (mPullToRefreshLayout != null)
			mPullToRefreshLayout.setRefreshComplete();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		//Do nothing
	}

	public String getContent() {
		return mContent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MetamActivity, or this cast throws; page management, refresh and
		// preferences all go through this reference.
		mMainActivity = (MetamActivity)getActivity();
		// The adapter holds this same list instance, so later edits to metarList reach the adapter
		// once notifyDataSetChanged is called.
		ma = new MetarAdapter(getActivity(),R.layout.metarpanel,metarList);
		setListAdapter(ma);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
		View v = inflater.inflate(R.layout.metar_list_view, container, false);
		metarListView = (ListView) v.findViewById(android.R.id.list);
		// Stations are loaded before the view is returned, so the list already has its rows when
		// the adapter first draws.
		refreshAllSavedStations();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(metarListView);
		metarListView.getEmptyView().setVisibility(View.GONE);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		ViewGroup viewGroup = (ViewGroup) v;
		// A new layout is created here, and insertLayoutInto places it inside the fragment's view
		// group around the list.
		mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
				
		// We can now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(getActivity())
		// Mark the list and its empty view as pullable
		.insertLayoutInto(viewGroup).theseChildrenArePullable(new View[] {getListView(), getListView().getEmptyView()})
		// Set the OnRefreshListener
		.listener(new OnRefreshListener() {
			@Override
			public void onRefreshStarted(View view) {
				// Pulling asks the activity to refresh all weather data; this fragment does no
				// downloading itself.
				mMainActivity.refreshAllWeatherData();
			}
		})
		// Finally commit the setup to our PullToRefreshLayout
		.setup(mPullToRefreshLayout);
	}

	@Override
	public void onDetach(){
		super.onDetach();
	}

	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l,v,position,id);	
		Intent newAct = new Intent();
		newAct.setClass(getActivity(), DetailPagerActivity.class);
		// The row position picks the METAR; the station id, name and raw text travel as extras
		// named ICAO, StationName and METAR.
		newAct.putExtra("ICAO", metarList.get(position).getStationId());
		newAct.putExtra("StationName", metarList.get(position).getStationName());
		newAct.putExtra("METAR", metarList.get(position).getRawText());
		// Tell the activity that it is not coming back from a restart.
        mMainActivity.setIsComingFromRestart(false);

        startActivity(newAct);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);		
		getActivity().getMenuInflater().inflate(R.menu.context_menu_metar, menu);
		// Depends on the menu resource order: the fourth item's title has "50 NM" swapped for the
		// user's chosen radius, so a choice of "25 NM" shows that value instead.
		menu.getItem(3).setTitle(menu.getItem(3).getTitle().toString().replace("50 NM",PreferenceManager.getDefaultSharedPreferences(mMainActivity).getString("user_selected_proximity_radius", "50 NM")));
		// The two sun-time strings are added as items without ids, so selecting one falls to the
		// default branch below.
		String[] sunTimes = getSunTimes(menuInfo);
		menu.add(sunTimes[0]);
		menu.add(sunTimes[1]);
		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
		String wxListFormat = mPrefs.getString("user_selected_wxlist_format", "Formatted weather data");
		// When the list already shows raw METAR text, the item that shows raw text is dropped.
		if (wxListFormat.contains("METAR")) menu.removeItem(R.id.cmenu_showRaw);
	}
	
	@Override
	public boolean onContextItemSelected (android.view.MenuItem item){
		boolean booleanreturn = false;
		// Context item selections can reach every fragment, so only the page the user sees acts on
		// them; the others return false.
		if (getUserVisibleHint()){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			switch (item.getItemId()) {
			case R.id.cmenu_showRaw:
				showDismissDialog(metarList.get(info.position).getRawText(), metarList.get(info.position).getStationId());
				booleanreturn = true;
				break;
			case R.id.cmenu_showHistory:
				new MetarHistory(mMainActivity, metarList.get(info.position).getStationId());
				booleanreturn = true;
				break;
			case R.id.cmenu_removeStation:
				
				/* Work on the fragment of the page currently shown. */
				
				String curPageName = mMainActivity.getCurrentPage();
				int numberPages = mMainActivity.getCount();
				// This fragment's list, adapter and page name are rebound to the current page's
				// fragment, so the removal edits the page on screen; the reassignment persists on
				// this instance.
				MetarListFragment mlf = mMainActivity.getFragmentByName(curPageName);
				if (mlf!= null){
					metarList = mlf.metarList;
					ma = mlf.ma;
					mContent = mlf.mContent;
					
					/* The first check is to see if we're trying to delete the only station on the page but have more than
					 * one page left.
					 */
					if (metarList.size() == 1 && numberPages > 1){
						mMainActivity.removeCurrentPage();
					} else {
											
						// Take the station out of the stored station list.
						removeInvalidStationFromPrefsString(metarList.remove(info.position).getStationId());
						ma.notifyDataSetChanged();
						metarListView.invalidateViews();
					}
				}

				booleanreturn = true;
				break;
			case R.id.cmenu_listNearbyStations:
				// The database returns "longitude,latitude", for example "-1.5,52.0" gives lon
				// "-1.5" and lat "52.0"; any other shape leaves nearestAirports null and shows the
				// no-coordinates toast.
				String[] longLat = DbUtils.getAirportLongitudeLatitude(metarList.get(info.position).getStationId()).split(",");
				String[] nearestAirports = null;
				if (longLat.length == 2) nearestAirports = DbUtils.getNearestAirports(longLat[1],longLat[0],PreferenceManager.getDefaultSharedPreferences(mMainActivity).getString("user_selected_proximity_radius", "50 NM"));
				if (nearestAirports != null){
					// A first element of "error" signals that the airport lookup failed.
					if (nearestAirports[0].equals("error")){
						Toast.makeText(mMainActivity,"Error getting airports - try again after restarting app.",
								Toast.LENGTH_LONG).show();
					}else {
						showNearestAirportsList(nearestAirports,
							getSherlockActivity().getString(R.string.tap_airport_to_add));
					}
				}else {
					Toast.makeText(mMainActivity,R.string.nearest_airports_no_latlong,
						Toast.LENGTH_LONG).show();
				}
				booleanreturn = true;
				break;
			default:
				// Unknown ids, including the sun-time items, go to the superclass.
				booleanreturn = super.onContextItemSelected(item);
				break;
			}
		}
		return booleanreturn;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}
	
	public void refreshAllSavedStations(){
		SharedPreferences prefMetam = mMainActivity.getPreferences(Activity.MODE_PRIVATE);
		// The stored value is a comma-separated station list, optionally preceded by a path and
		// "|"; for example "P|A,B" becomes "A,B". With more than one "|" the whole string is kept
		// and logged, and an empty value loads nothing.
		String prefsStationOrder = prefMetam.getString(mContent, "");
		if (prefsStationOrder.contains("|")){
			String[] temp = prefsStationOrder.split("\\|");
			if (temp.length == 2){
				prefsStationOrder = temp[1];
			} else {
				Log.d("Station split: ", prefsStationOrder);
			}
		}

		if (mMainActivity != null){
			CachedWXData wxCache = new CachedWXData();
			CachedWXData.WeatherDataHandler wxDB = wxCache.new WeatherDataHandler(mMainActivity);
			
			// The list is rebuilt only when stations are saved and the cache holds weather;
			// otherwise metarList keeps its current rows.
			if (!prefsStationOrder.equals("") && wxDB.getAirportWXCount() > 0){
				
				// Load the saved stations from the weather cache, skipping those without cached data.
				String[] stationsToLoad = prefsStationOrder.split(",");
				metarList.clear();
								
				for (String station : stationsToLoad){
					// A null return means the station has no cached weather, so it is left out of
					// the list but stays in the preferences.
					METAR airport = wxDB.updateMETARFromDB(station);
					if (airport != null){
						metarList.add(airport);
					}
				}
			}
		}
	}
	
	// Removes one station from this page's station list in the preferences. A flight path's path
	// before "|" and the stations without cached weather stay.
	@SuppressWarnings("static-access")
	private void removeInvalidStationFromPrefsString(String station){
		SharedPreferences prefMetam = getActivity().getPreferences(mMainActivity.MODE_PRIVATE);
		String saved = prefMetam.getString(mContent, "");
		// indexOf returns -1 when there is no "|", which makes the path empty and the whole string
		// the station list. For example, "P|A,B,C" gives the path "P|" and the stations A, B and
		// C.
		String path = saved.substring(0, saved.indexOf("|") + 1);
		ArrayList<String> stations = new ArrayList<String>(Arrays.asList(saved.substring(path.length()).split(",")));
		// Only the first matching entry is removed; an absent station leaves the list unchanged,
		// so removing B from A,B,C writes back "P|A,C".
		stations.remove(station);
		SharedPreferences.Editor editor = prefMetam.edit();
		// commit writes synchronously, so the next refreshAllSavedStations reads the shortened
		// list.
		editor.putString(mContent, path + TextUtils.join(",", stations)).commit();
	}
	
	/**
	 * Used with the raw METAR text as the message and the station id as the title.
	 */
	public void showDismissDialog(String message, String title){
		if (mMainActivity != null){
			AlertDialog dlg = new AlertDialog.Builder(mMainActivity).create();
	        dlg.setTitle(title);
	        dlg.setMessage(message);
	        dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss", new DialogInterface.OnClickListener(){
	            @Override
	            public void onClick(DialogInterface dlg, int which) {
	                dlg.dismiss();
	            }
	        });
	        dlg.show();
	    }
	}
	
	@SuppressWarnings("static-access")
	public void showNearestAirportsList(String[] stringList, String alertTitle){
		
		// Returns null once the fragment is detached, and then no dialog is shown.
		Activity thisActivity = getSherlockActivity();
		
		if ( thisActivity != null){
			final AlertDialog dlg = new AlertDialog.Builder(thisActivity).create();
			dlg.setTitle(alertTitle);
			dlg.setCancelable(true);
			dlg.setButton(dlg.BUTTON_POSITIVE, getString(R.string.dismiss), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
				}
			});

			ListView modeList = new ListView(thisActivity);
			ArrayAdapter<String> modeAdapter = new ArrayAdapter<String> (thisActivity, 
					android.R.layout.simple_list_item_1, android.R.id.text1, stringList);
			modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tell the activity that it is not coming back from a restart.
					mMainActivity.setIsComingFromRestart(false);
					
					// The first four characters of the tapped row are taken as the ICAO code, so
					// each row must start with a code at least four characters long.
					String icaoToAdd = parent.getItemAtPosition(position).toString().subSequence(0, 4).toString();
					// The chosen station is handed to WeatherBatchDownload with the activity
					// passed for both of its first two parameters.
					new WeatherBatchDownload(mMainActivity, mMainActivity, icaoToAdd);
					dlg.dismiss();
				}
			});
			modeList.setAdapter(modeAdapter);
			dlg.setView(modeList);
			dlg.show();
		}
	}
	
	private String[] getSunTimes(ContextMenu.ContextMenuInfo menuInfo){
		String[] result = new String[2];
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		String olsonTimeZone = DbUtils.getAirportTimeZone(metarList.get(info.position).getStationId());
		// TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so the times
		// would then print in GMT.
		TimeZone thisTZ = TimeZone.getTimeZone(olsonTimeZone);

		String[] longLat = DbUtils.getAirportLongitudeLatitude(metarList.get(info.position).getStationId()).split(",");
		String lat = null;
		String lon = null;
		if (longLat.length == 2){
			lat = longLat[1];
			lon = longLat[0];
		}

		if (lat != null && lon != null){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(thisTZ);
			StringBuilder sb = new StringBuilder();
			// Both calculations use the current date in the airport's zone, and SimpleDateFormat
			// renders the results as local HH:mm.
			Calendar[] sunriseSunset = SunriseSunset.getSunriseSunset(Calendar.getInstance(thisTZ), Double.parseDouble(lat), Double.parseDouble(lon));
			Calendar[] civilTwilight = SunriseSunset.getCivilTwilight(Calendar.getInstance(thisTZ), Double.parseDouble(lat), Double.parseDouble(lon));
			// A null result is treated as polar day or night, so a fixed message is shown in place
			// of times.
			if (sunriseSunset == null){
				result[0] = "No sunrise/sunset (up/down all day)";
			} else {
				sb.append(getString(R.string.sunrises_and_sets)).append(sdf.format(sunriseSunset[0].getTime()))
				.append("/").append(sdf.format(sunriseSunset[1].getTime()));
				result[0] = sb.toString();
			}

			if (civilTwilight == null){
				result[1] = "No civil twilight (up/down all day)";
			} else {
				StringBuilder sb1 = new StringBuilder();
				sb1.append(getString(R.string.civil_twilight)).append(sdf.format(civilTwilight[0].getTime()))
						.append("/").append(sdf.format(civilTwilight[1].getTime()));
				result[1] = sb1.toString();
			}
		} else {
			// Without coordinates, both menu items show that the times could not be determined.
			result[0] = getString(R.string.sunrise_set_could_not_be_determined);
			result[1] = getString(R.string.civil_twilight_could_not_be_determined);
		}
		
		return result;
	}
	
}
