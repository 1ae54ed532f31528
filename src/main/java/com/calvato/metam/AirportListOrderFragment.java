/*
 * Lets the user reorder one page's comma-separated station list by drag and drop, and saves the
 * new order when the fragment stops. onCreate reads the station string and page name from the
 * arguments. It turns each code that has a database name into a row map and builds the drag
 * adapter with the left or right handle layout from preferences. onCreateView attaches that
 * adapter and flags any drop. onStop writes the codes back under the page name only after a drop,
 * refreshes the page, and shows the action bar that onCreate hid.
 */
package com.calvato.metam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.calvato.sqliteassistant.DbUtils;
import com.terlici.dragndroplist.DragNDropListView;
import com.terlici.dragndroplist.DragNDropSimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * The fragment that allows the user to reorder the airport list
 * 
 */
public class AirportListOrderFragment extends SherlockListFragment {
	public static final String CURRENT_STATION_LIST = "current_page_station_list";
	public static final String CURRENT_PAGE_NAME = "current_page_name";
	
	private String currentPageName;
	MetamActivity mMainActivity;
	/**
	 * Set by any drop, even a drop back onto the same row; onStop saves only when this is true.
	 */
	boolean listHasChanged;

	DragNDropSimpleAdapter adapter;
	
	DragNDropListView list;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = (MetamActivity) getActivity();
		mMainActivity.getSupportActionBar().hide();
		
		listHasChanged = false;
		String stationList = getArguments().getString(CURRENT_STATION_LIST);
		currentPageName = getArguments().getString(CURRENT_PAGE_NAME);
		
		ArrayList<String> airportList = new ArrayList<String>();
		if (stationList != null && !stationList.equals("")) {
			String [] mStations = stationList.split(",");
			Collections.addAll(airportList, mStations);
		}

		ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
		int iItem = 0;
		for (String str : airportList) {
			HashMap<String, String> item = new HashMap<String, String>();
			String airportName = DbUtils.getAirportName(str);
			// Codes with no database name get no row, so _id counts only kept rows, and those
			// codes are left out of what onStop saves.
			if (!airportName.equals("")) {
				item.put("_id", String.valueOf(iItem));
				item.put("name",str+" - "+airportName);
				items.add(item);
				iItem++;
			}
		}

        // Handle drag handle location from user preference
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default true picks the right-hand handle layout; each layout names its own touch
        // target id.
        boolean useRightDrag = mPrefs.getBoolean("pref_drag_handle_side",true);
		
			if (useRightDrag) {
				adapter = new DragNDropSimpleAdapter(
		        		mMainActivity,
		        		items,
		        		R.layout.airport_list_row_right_drag,
		        		new String[] { "name" },
		        		new int[] {R.id.airport_name}, R.id.drag_touch_target_right);
			} else {
				adapter = new DragNDropSimpleAdapter(
		        		mMainActivity,
		        		items,
		        		R.layout.airport_list_row_left_drag,
		        		new String[] { "name" },
		        		new int[] {R.id.airport_name}, R.id.drag_touch_target_left);
			}
        
        // Bring up Info Dialog - Reorder Airports Hint
        String dialogPrefsName = "airportOrderHintShown";
		SharedPreferences prefMetam = mMainActivity.getPreferences(Context.MODE_PRIVATE);
        if (!prefMetam.getBoolean(dialogPrefsName, false)) {
        	mMainActivity.showInfoDialog(prefMetam, dialogPrefsName, getSherlockActivity().getString(R.string.reorder_airports_title), getSherlockActivity().getString(R.string.reorder_instructions));
        }

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.airport_list_order, container, false);
		list = (DragNDropListView) view.findViewById(android.R.id.list);
		if (list != null) {
			list.setDragNDropAdapter(adapter);
			list.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
	 
				@Override
				public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
				}
	 
				@Override
				public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
					listHasChanged = true;
				}
			});
		}
		
		return view;
	}
	
	public void onStop() {
		super.onStop();
		
		if (listHasChanged) {
			String preFix = "";
			StringBuilder sb = new StringBuilder();
			SharedPreferences prefMetam = mMainActivity.getPreferences(Context.MODE_PRIVATE);
			for (int i=0;i<adapter.getCount();i++) {
				sb.append(preFix);
				// HashMap.toString lists entries in no fixed order, e.g. "{_id=0, name=ABCD - Some
				// Field}". Splitting on commas and checking which part holds name= finds the name
				// entry, and the text after = is cut to four characters. Here part 0 lacks name=,
				// so part 1 " name=ABCD - Some Field}" yields "ABCD".
				if ((adapter.getItem(i).toString().split(","))[0].contains("name=")) {
					sb.append((adapter.getItem(i).toString().split(","))[0].split("=")[1].substring(0, 4));
				}
				else {
					sb.append((adapter.getItem(i).toString().split(","))[1].split("=")[1].substring(0, 4));
				}
				preFix = ",";
			}
			SharedPreferences.Editor editor = prefMetam.edit();
			// Replaces the page's list in the activity's private preferences, keyed by the page
			// name, before the page is refreshed.
			editor.putString(currentPageName, sb.toString()).commit();
			mMainActivity.refreshThisPage();
		}
		
		// Undoes the hide in onCreate whether or not anything was saved.
		mMainActivity.getSupportActionBar().show();	
	}

}
