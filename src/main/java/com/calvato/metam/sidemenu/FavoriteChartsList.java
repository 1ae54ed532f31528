/*
 * Shows the user's saved favorite charts as a drag-to-reorder list and, on tap, loads the chart
 * image into a zoomable view in place of the list. onCreate parses the "FavoriteCharts"
 * preference, a "|"-separated string of "first;second;url" entries, into label/url maps that back
 * the adapter. onBackPressed writes the adapter's order back into the same preference after a drop
 * has happened. The image and list views swap visibility, and back first returns from the image to
 * the list before leaving. While the activity is started, a minute-tick broadcast keeps the action
 * bar subtitle showing the current GMT time.
 */
package com.calvato.metam.sidemenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calvato.metam.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.terlici.dragndroplist.DragNDropListView;
import com.terlici.dragndroplist.DragNDropSimpleAdapter;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FavoriteChartsList extends SherlockActivity {

	/**
	 * Backing list of maps with "label" and "url" keys, in stored order; null when the preference
	 * is empty.
	 */
	ArrayList<Map<String, String>> chartList;
	SharedPreferences mPrefs;
	ImageLoader imageLoader;
	ImageViewTouch iv;
	DisplayImageOptions defaultOptions;
	DragNDropSimpleAdapter adapter;
	DragNDropListView favListView;
	/**
	 * Set only by the drop listener; onBackPressed rewrites the preference only when it is true.
	 */
	boolean listOrderWasChanged;
	int longPressItemID;
	private BroadcastReceiver timeTick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_chart_list);

		// Get the preference for the list of favorite charts
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The empty default means nothing has been saved yet and selects the empty-message branch
		// below.
		String favsList = mPrefs.getString("FavoriteCharts", ""); //$NON-NLS-1$

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// RGB_565 stores two bytes per pixel instead of four, halving bitmap memory for large
		// chart images; images are also cached on disc.
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
		.denyCacheImageMultipleSizesInMemory()
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		// Initialize ImageLoader with configuration.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// Get the view from fav_chart_list.xml
		favListView = (DragNDropListView)findViewById(android.R.id.list);

		// Register the ListView for Context menu
		registerForContextMenu(favListView);

		TextView emptyView = (TextView)findViewById(R.id.emptyMessage);

		if (!favsList.equals("")) {
			// Hide the empty text view because the list is not empty
			emptyView.setVisibility(View.GONE);
			
			// Split the preference on the | char
			String[] charts = favsList.split("\\|");
			listOrderWasChanged = false;

			// Instantiate the list for all items
			chartList = new ArrayList<Map<String, String>>();

			// Each entry must hold at least two ";"-separated fields, because index 1 is read for
			// the label unconditionally.
			for (String chart: charts) {
				// Create a map for each item
				HashMap<String, String> item = new HashMap<String, String>();
				// Split the items into label parts and url
				String[] listItemParts = checkPrefsForJeppesenBug(chart).split(";");

				// For "A;B;u" the label is "A: B" and the url "u"; an entry with only two fields
				// gets a label but is never added, so it drops out of the list and out of any
				// order saved later.
				item.put("label", listItemParts[0] + ": " + listItemParts[1]);
				// Only items that have a url are added to the list
				if (listItemParts.length > 2) {
					item.put("url", listItemParts[2]);
					chartList.add(item);
				}
			}

			// The preference defaults to true, which picks the row layout with the drag handle on
			// the right.
			if (mPrefs.getBoolean("pref_drag_handle_side",true)) {
				adapter = new DragNDropSimpleAdapter(this, chartList, R.layout.airport_list_row_right_drag, new String[] {"label"}, new int[] {R.id.airport_name}, R.id.drag_touch_target_right);
			} else {
				adapter = new DragNDropSimpleAdapter(this, chartList, R.layout.airport_list_row_left_drag, new String[] {"label"}, new int[] {R.id.airport_name}, R.id.drag_touch_target_left);
			}

			if (adapter != null)
				favListView.setAdapter(adapter);

			// iv is assigned only in the non-empty branch, which is why onBackPressed null-checks
			// it.
			iv = (ImageViewTouch) findViewById(R.id.chartImage);
			iv.setFitToScreen(true);
			iv.setMinZoom(1);


			favListView
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					// The click id is used as an index into chartList, so it must match the item's
					// position there.
					imageLoader.displayImage(
							chartList.get((int)id).get("url"),
							iv);
					getSupportActionBar().setTitle(chartList.get((int)id).get("label"));
					iv.setVisibility(View.VISIBLE);
					favListView.setVisibility(View.GONE);
					// Home is disabled while the image shows, leaving the back key as the way back
					// to the list.
					getSupportActionBar().setHomeButtonEnabled(false);
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				}

			});

			favListView.setDragNDropAdapter(adapter);
			favListView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
				@Override
				public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
				}

				@Override
				public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
					// Any drop, even onto its starting position, counts as a change to the order.
					listOrderWasChanged = true;	
				}
			});

		} else {
			/* The list is empty so we want to show a label indicating
			 * that it is empty, and hide the list view (ListView) */
			chartList = null;

			// Show the text view
			emptyView.setVisibility(View.VISIBLE);

			// Hide the list view
			favListView.setVisibility(View.GONE);
		}
	}

	/**
	 * For an entry containing one of the three matched prefixes, the semicolon after the "Turb",
	 * "UA" or "Icing" field becomes " - ", so "…;Turb;X;u" turns into "…;Turb - X;u" and splits
	 * into three parts instead of four. Only the first matching prefix is rewritten, though every
	 * occurrence of it is replaced.
	 */
	private String checkPrefsForJeppesenBug (String prefsString) {
		// Fix Jeppesen bug in preferences string //
		if (prefsString.contains("Jeppesen;Turb;")) {
			prefsString = prefsString.replace("Jeppesen;Turb;", "Jeppesen;Turb - ");
		} else if (prefsString.contains("Jeppesen;UA;")) {
			prefsString = prefsString.replace("Jeppesen;UA;", "Jeppesen;UA - ");
		} else if (prefsString.contains("Jeppesen;Icing;")) {
			prefsString =  prefsString.replace("Jeppesen;Icing;", "Jeppesen;Icing - ");
		}

		return prefsString;

	}
	@Override
	public void onBackPressed() {
		if (iv != null && iv.getVisibility() == View.VISIBLE) {
			// Change title back
			getSupportActionBar().setTitle("Favorites");
			iv.setVisibility(View.GONE);
			favListView.setVisibility(View.VISIBLE);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		} else {
			// A single item cannot be reordered, so nothing is saved unless there are two or more
			// items.
			if (listOrderWasChanged && favListView.getCount() > 1) {
				StringBuilder sb = new StringBuilder("");
				String preFix = "";

				// Loop through the list and build the string
				for (int i = 0; i < adapter.getCount(); i++) {
					// Get the item
					@SuppressWarnings("unchecked")
					Map<String,String> item = (Map<String, String>) adapter.getItem(i);

					// Replace the ": " with ; so that the colon isn't in the label
					String label = item.get("label").replace(": ", ";");

					// Rebuilds the stored form: label "A: B" with url "u" becomes "A;B;u", and
					// each entry after the first is preceded by "|".
					sb.append(preFix + label + ";" + item.get("url"));
					preFix = "|";
				}

				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("FavoriteCharts", sb.toString());
				// commit writes synchronously, so the new order is stored before the activity
				// finishes.
				editor.commit();
			}
			super.onBackPressed();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter filterTimeTick = new IntentFilter(Intent.ACTION_TIME_TICK);
		timeTick = new TimeTickReceiver();
		// ACTION_TIME_TICK arrives once a minute; the immediate call fills the subtitle without
		// waiting for the first tick.
		registerReceiver(timeTick, filterTimeTick);
		runAtMinuteChange();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart; each start creates and registers a new receiver.
		unregisterReceiver(timeTick);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		case android.R.id.home:
			// onBackPressed saves any changed order before finish closes the activity.
			onBackPressed();
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);

		}
		return handled;
	}

	private void runAtMinuteChange() {
		// The time format is reread on every tick, so a changed preference shows up within a
		// minute.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String timeFormat = mPrefs.getString("user_selected_time_format", "HH:mm yyyy-MM-dd");
		SimpleDateFormat sdfGMT = new SimpleDateFormat(timeFormat);
		// Formatting in GMT and appending "Z" shows UTC time whatever the device's own time zone.
		sdfGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		getSupportActionBar().setSubtitle(sdfGMT.format(new Date()) + "Z");

	}

	private class TimeTickReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			runAtMinuteChange();

		}
	}

}
