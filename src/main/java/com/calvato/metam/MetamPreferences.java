/*
 * Builds the app's settings screen from the metamprefs XML resource and keeps each list and
 * checkbox preference's summary line showing its current setting. onCreate looks up the
 * preferences by key and sets first summaries, and it also swaps the wearable list's choices for
 * the saved page order. onResume reads every value back from the default SharedPreferences and
 * registers this activity as a change listener; onPause unregisters it, so live updates happen
 * only while the screen is in front. onSharedPreferenceChanged refreshes the one summary whose key
 * changed, and the two NOTAM ordering keys also open a restart notice.
 */
package com.calvato.metam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class MetamPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Preference keys shared with the rest of the app; each one looked up in onCreate must match a
	 * key in R.xml.metamprefs exactly, or findPreference returns null and the setSummary call
	 * right after it throws.
	 */
	public static final String KEY_PREF_USER_TEMP = "user_selected_temp_unit";
	public static final String KEY_PREF_USER_PRES = "user_selected_pressure_unit";
	public static final String KEY_PREF_USER_DIST = "user_selected_distance_unit";
	public static final String KEY_PREF_USER_SPEED = "user_selected_speed_unit";
	public static final String KEY_PREF_USER_HEIGHT = "user_selected_height_unit";
	public static final String KEY_PREF_USER_WINDARROW = "user_selected_wind_arrow_mode";
	public static final String KEY_PREF_USER_REFRESH_FREQUENCY = "user_selected_refresh_frequency";
	public static final String KEY_PREF_USER_PROXIMITY_AIRPORT_RADIUS = "user_selected_proximity_radius";
	public static final String KEY_PREF_RAW_DATA_FONT_SIZE = "user_selected_raw_data_font_size";
	public static final String KEY_PREF_USER_WX_LIST_FORMAT = "user_selected_wxlist_format";
	public static final String KEY_PREF_USER_TIME_FORMAT = "user_selected_time_format";
	public static final String KEY_CHECKBOX_HIGHLIGHT_TAF = "pref_highlight_taf";
	
	public static final String KEY_CHECKBOX_NOTAM_USE_SHORT_DATE_FORMAT = "pref_notam_use_short_date_format";
	public static final String KEY_CHECKBOX_SHOW_WIND_AS_ARROW = "pref_show_wind_arrow";
	/**
	 * These keys have no field or summary handling in this class; they are only exposed so other
	 * code can read the same stored values.
	 */
	public static final String KEY_PREF_GUST_YELLOW_SPEED = "pref_gust_highlight_yellow";
	public static final String KEY_PREF_GUST_RED_SPEED = "pref_gust_highlight_red";
	public static final String KEY_PREF_MAP_FONT_SIZE = "user_selected_map_font_size";
	public static final String KEY_CHECKBOX_SHOW_NOTAM = "pref_show_notam";

	public static final String KEY_PREF_MAP_DEFAULT_PARAMETER = "user_selected_map_default_parameter";
	public static final String KEY_PREF_WXCHARTS_JEP_COUNTRY = "user_selected_wxchart_jep_country";
	public static final String KEY_CHECKBOX_DRAG_HANDLE = "pref_drag_handle_side";
	public static final String KEY_LIST_WEARABLE_LIST = "pref_wearable_list";
	public static final String KEY_CHECKBOX_MAP_LOCATE_ME = "pref_map_locate_me";
	public static final String KEY_CHECKBOX_MAP_SHOW_RADAR = "pref_map_show_radar";
	public static final String KEY_PREF_NEXRAD_DATA_SOURCE = "user_selected_nexrad_source";
	public static final String KEY_PREF_MAP_BASEMAP = "user_selected_base_map";
	public static final String KEY_CHECKBOX_CUSTOM_MINS = "pref_custom_minimums";
	public static final String KEY_PREF_CUSTOM_CEILING_MINS = "pref_custom_ceiling_mins";
	public static final String KEY_PREF_CUSTOM_VISIBILITY_MINS = "pref_custom_visibility_mins";
	public static final String KEY_CHECKBOX_LOAD_DATA_ON_START = "pref_load_data_on_start";
	public static final String KEY_PREF_RADAR_OPACITY = "pref_radar_opacity";
	public static final String KEY_CHECKBOX_NOTAM_LIST_ORDER = "pref_notam_list_order";
	public static final String KEY_CHECKBOX_NOTAM_SORT_DATE = "pref_notam_sort_date";
	
	/**
	 * List preferences whose summaries show a label for the stored value; all are assigned in
	 * onCreate and used again in onResume and onSharedPreferenceChanged, so each must be non-null
	 * after onCreate.
	 */
	private ListPreference mWXListPreference;
	private ListPreference mRawDataFontSize;
	private ListPreference mWearableList;
	private ListPreference mTempPreference;
	private ListPreference mPressurePreference;
	private ListPreference mDistancePreference;
	private ListPreference mSpeedPreference;
	private ListPreference mWindArrowModePreference;
	private ListPreference mHeightPreference;
	private ListPreference mAirportProximityPreference;
	private ListPreference mRefreshFrequencyPreference;
	private ListPreference mTimeFormatPreference;
	private ListPreference mMapFontSize;
	private ListPreference mMapDefaultParameter;
	private ListPreference mWXChartJep;
	private ListPreference mNexradSource;
	private ListPreference mBasemap;
	
	/**
	 * Checkbox preferences whose summaries come from a pair of string resources picked by the
	 * checked state rather than from an entry label.
	 */
	private CheckBoxPreference mShowNOTAMPreference;
	private CheckBoxPreference mShowWindDirAsArrow;
	private CheckBoxPreference mHighlightTAFPreference;
	private CheckBoxPreference mMapLocateMe;
	private CheckBoxPreference mMapShowRadar;
	private CheckBoxPreference mDragHandleLocation;
	private CheckBoxPreference mCustomMins;
	private CheckBoxPreference mLoadDataOnStart;
	private CheckBoxPreference mNOTAMUserDateFormat;
	
	private CheckBoxPreference mNOTAMListOrder;
	private CheckBoxPreference mNOTAMSortDate;
	

	

	/**
	 * Runs once per activity instance: inflates the preference XML, binds every field, gives list
	 * preferences a first summary and loads the wearable page choices.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Shows the action bar's up arrow; onOptionsItemSelected handles android.R.id.home by
		// finishing this activity.
		getSupportActionBar().setHomeButtonEnabled(true);	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Must come before any findPreference call, since the preference screen is empty until the
		// XML has been added.
		addPreferencesFromResource(R.xml.metamprefs);
        // The cast throws ClassCastException if the XML declares a different preference type under
        // this key.
        mWXListPreference = (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_WX_LIST_FORMAT);
        // getEntry maps the stored value to its display label; it gives null when the value
        // matches none of the entry values, which leaves the summary empty.
        mWXListPreference.setSummary(mWXListPreference.getEntry());
        
        mRawDataFontSize = (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_RAW_DATA_FONT_SIZE);
        mRawDataFontSize.setSummary(mRawDataFontSize.getEntry());
        
        mTempPreference =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_TEMP);
        mTempPreference.setSummary(mTempPreference.getEntry());
        mPressurePreference =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_PRES);
        mPressurePreference.setSummary(mPressurePreference.getEntry());
        mDistancePreference =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_DIST);
        mDistancePreference.setSummary(mDistancePreference.getEntry());
        mSpeedPreference =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_SPEED);
        mSpeedPreference.setSummary(mSpeedPreference.getEntry());
        mHeightPreference =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_HEIGHT);
        mHeightPreference.setSummary(mHeightPreference.getEntry());
        mWindArrowModePreference =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_WINDARROW);
        mWindArrowModePreference.setSummary(mWindArrowModePreference.getEntry());
        
        mRefreshFrequencyPreference =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_REFRESH_FREQUENCY);
        mRefreshFrequencyPreference.setSummary(mRefreshFrequencyPreference.getEntry());
        
        mTimeFormatPreference = (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_TIME_FORMAT);
        mTimeFormatPreference .setSummary(mTimeFormatPreference.getEntry());
        
        mAirportProximityPreference =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_USER_PROXIMITY_AIRPORT_RADIUS);
        mAirportProximityPreference.setSummary(mAirportProximityPreference.getEntry());
        
        // Checkbox summaries are not set here; onResume, which always follows onCreate, sets them
        // from the stored booleans.
        mShowNOTAMPreference = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_SHOW_NOTAM);
        
        mShowWindDirAsArrow = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_SHOW_WIND_AS_ARROW);
        mHighlightTAFPreference = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_HIGHLIGHT_TAF);
        
        mMapFontSize =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_MAP_FONT_SIZE);
        mMapFontSize.setSummary(mMapFontSize.getEntry());
        
        mMapDefaultParameter =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_MAP_DEFAULT_PARAMETER);
        mMapDefaultParameter .setSummary(mMapDefaultParameter.getEntry());
        
        mWXChartJep =  (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_WXCHARTS_JEP_COUNTRY);
        mWXChartJep.setSummary(mWXChartJep.getEntry());
                
        mDragHandleLocation=  (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_DRAG_HANDLE);
        mMapLocateMe =  (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_MAP_LOCATE_ME);
        mMapShowRadar = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_MAP_SHOW_RADAR);
        
        mNexradSource = (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_NEXRAD_DATA_SOURCE);
        mNexradSource.setSummary(mNexradSource.getEntry());
        
        mBasemap = (ListPreference)getPreferenceScreen().findPreference(KEY_PREF_MAP_BASEMAP);
        mBasemap.setSummary(mBasemap.getEntry());
        
        mCustomMins = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_CUSTOM_MINS);
        mLoadDataOnStart = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_LOAD_DATA_ON_START);
        
        mNOTAMUserDateFormat   = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_NOTAM_USE_SHORT_DATE_FORMAT);
        mNOTAMListOrder   = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_NOTAM_LIST_ORDER);
        mNOTAMSortDate   = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_CHECKBOX_NOTAM_SORT_DATE);
        
        // Both calls run before the entries are replaced below, so this first summary comes from
        // the XML entry list, and onResume overwrites it with the stored string anyway.
        mWearableList =  (ListPreference)getPreferenceScreen().findPreference(KEY_LIST_WEARABLE_LIST);
        mWearableList.setSummary(mWearableList.getEntry());
        // The wearable list's entries are replaced with the comma-separated "PageOrder" string
        // kept in the private "MetamActivity" preferences. Entries and values get the
        // same strings, so the stored value is also the text shown. For example, "A,B" gives two
        // choices, "A" and "B". An empty or absent string leaves the entries from the XML in
        // place.
        if (mWearableList!= null){
        	// offer the saved airport pages as the wearable list choices
        	SharedPreferences settings = this.getApplicationContext().getSharedPreferences("MetamActivity", MODE_PRIVATE);
    		// The default "" means the activity has never saved a page order, and that case keeps
    		// the XML choices.
    		String pages = settings.getString("PageOrder", "");
    		if (!pages.equals("")){
    			// split(",") keeps empty strings between commas but drops trailing ones: "A,,B"
    			// gives three choices, the middle one empty, while "A,B," gives just "A" and "B".
    			String[] pageList = pages.split(",");
    			// The arrays are created as String[] but typed CharSequence[]; storing only
    			// Strings in them is what keeps them from throwing ArrayStoreException.
    			CharSequence[] entries = new String[pageList.length];
    			CharSequence[] entryValues = new String[pageList.length];
    			for (int i=0; i<pageList.length; i++){
    				entries[i]=pageList[i];
    				entryValues[i]=pageList[i];
    			}
    			// Once the values are replaced, a previously stored value that is not among the
    			// new pages has no matching entry, so getEntry returns null for it later.
    			mWearableList.setEntries(entries);
    			mWearableList.setEntryValues(entryValues);
    		}
        }
	}

	/**
	 * Summaries are refreshed here because the stored values can change while the listener is
	 * unregistered, such as from another screen or process.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// This is the same store the preference screen writes to, so values read here match what
		// the widgets show.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// List summaries here show the raw stored value string, with "" when the key has never
		// been written; onCreate and the change listener show the entry label instead.
		mWXListPreference.setSummary(prefs.getString(KEY_PREF_USER_WX_LIST_FORMAT, ""));
		mRawDataFontSize.setSummary(prefs.getString(KEY_PREF_RAW_DATA_FONT_SIZE, ""));
		mTempPreference.setSummary(prefs.getString(KEY_PREF_USER_TEMP, ""));
		mPressurePreference.setSummary(prefs.getString(KEY_PREF_USER_PRES, ""));
		mDistancePreference.setSummary(prefs.getString(KEY_PREF_USER_DIST, ""));
		mSpeedPreference.setSummary(prefs.getString(KEY_PREF_USER_SPEED, ""));
		mHeightPreference.setSummary(prefs.getString(KEY_PREF_USER_HEIGHT,  ""));
		mWindArrowModePreference.setSummary(prefs.getString(KEY_PREF_USER_WINDARROW,  ""));
		mRefreshFrequencyPreference.setSummary(prefs.getString(KEY_PREF_USER_REFRESH_FREQUENCY, ""));
		mTimeFormatPreference .setSummary(prefs.getString(KEY_PREF_USER_TIME_FORMAT, ""));
		mAirportProximityPreference.setSummary(prefs.getString(KEY_PREF_USER_PROXIMITY_AIRPORT_RADIUS,  ""));
		// Each boolean default here must stay the same as the one used for that key in
		// onSharedPreferenceChanged, or an unset preference's summary would flip meaning after the
		// first unrelated change.
		mShowNOTAMPreference.setSummary(prefs.getBoolean(KEY_CHECKBOX_SHOW_NOTAM, true) ? R.string.prefs_show_notam : R.string.prefs_do_not_show_notam );
		mShowWindDirAsArrow.setSummary(prefs.getBoolean(KEY_CHECKBOX_SHOW_WIND_AS_ARROW, true) ? R.string.prefs_show_wind_as_arrow : R.string.prefs_do_not_show_wind_as_arrow);
		mHighlightTAFPreference.setSummary(prefs.getBoolean(KEY_CHECKBOX_HIGHLIGHT_TAF, true) ? R.string.prefs_highlight_taf : R.string.prefs_do_not_highlight_taf);
		mMapFontSize.setSummary(prefs.getString(KEY_PREF_MAP_FONT_SIZE, ""));
		mMapDefaultParameter.setSummary(prefs.getString(KEY_PREF_MAP_DEFAULT_PARAMETER,  ""));
		mWXChartJep.setSummary(prefs.getString(KEY_PREF_WXCHARTS_JEP_COUNTRY, ""));
		mDragHandleLocation.setSummary(prefs.getBoolean(KEY_CHECKBOX_DRAG_HANDLE, true) ? R.string.prefs_drag_handle_on_right : R.string.prefs_drag_handle_on_left);
		// The two map keys and the three NOTAM keys below default to false, while all other
		// checkboxes default to true.
		mMapLocateMe.setSummary(prefs.getBoolean(KEY_CHECKBOX_MAP_LOCATE_ME, false) ? R.string.prefs_map_locate_me_summary_on : R.string.prefs_map_locate_me_summary_off);
		mMapShowRadar.setSummary(prefs.getBoolean(KEY_CHECKBOX_MAP_SHOW_RADAR, false) ? R.string.prefs_map_show_radar_on : R.string.prefs_map_show_radar_off);
		mNexradSource.setSummary(prefs.getString(KEY_PREF_NEXRAD_DATA_SOURCE, ""));
		mBasemap.setSummary(prefs.getString(KEY_PREF_MAP_BASEMAP, ""));
		mCustomMins.setSummary(prefs.getBoolean(KEY_CHECKBOX_CUSTOM_MINS, true) ? R.string.prefs_use_custom_mins : R.string.prefs_do_not_use_custom_mins);
		mLoadDataOnStart.setSummary(prefs.getBoolean(KEY_CHECKBOX_LOAD_DATA_ON_START, true) ? R.string.prefs_load_data_on_start : R.string.prefs_do_not_load_data_on_start);
		mNOTAMUserDateFormat.setSummary(prefs.getBoolean(KEY_CHECKBOX_NOTAM_USE_SHORT_DATE_FORMAT, false) ? R.string.prefs_notam_user_date_format : R.string.prefs_notam_default_date_format);
		mNOTAMListOrder.setSummary(prefs.getBoolean(KEY_CHECKBOX_NOTAM_LIST_ORDER, false) ? R.string.prefs_notam_sort_old_to_new : R.string.prefs_notam_sort_new_to_old);
		mNOTAMSortDate.setSummary(prefs.getBoolean(KEY_CHECKBOX_NOTAM_SORT_DATE, false) ? R.string.prefs_notam_sort_date_created : R.string.prefs_notam_sort_date_effective);
		
		mWearableList.setSummary(prefs.getString(KEY_LIST_WEARABLE_LIST, ""));
		
		
		// Registered only after every summary is set, so a change arriving now updates a screen
		// that is already correct; this is paired with the unregister in onPause.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// After this, changes reach no summary until onResume reads all values again.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Exactly one branch runs per change, chosen by key; keys not tested here, such as the gust
	 * and custom-minimum values, are ignored. List branches read getEntry for the preference's
	 * current value, and checkbox branches re-read the boolean from the default preferences.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(KEY_PREF_USER_WX_LIST_FORMAT)) {
			mWXListPreference.setSummary(mWXListPreference.getEntry());
		} else if (key.equals(KEY_PREF_RAW_DATA_FONT_SIZE)) {
			mRawDataFontSize.setSummary(mRawDataFontSize.getEntry());
		} else if (key.equals(KEY_PREF_USER_TEMP)) {
			mTempPreference.setSummary(mTempPreference.getEntry());
		} else if (key.equals(KEY_PREF_USER_PRES)) {
			mPressurePreference.setSummary(mPressurePreference.getEntry());
		} else if (key.equals(KEY_PREF_USER_DIST)) {
			mDistancePreference.setSummary(mDistancePreference.getEntry());
		} else if (key.equals(KEY_PREF_USER_SPEED)) {
			mSpeedPreference.setSummary(mSpeedPreference.getEntry());
		} else if (key.equals(KEY_PREF_USER_HEIGHT)) {
			mHeightPreference.setSummary(mHeightPreference.getEntry());
		} else if (key.equals(KEY_PREF_USER_WINDARROW)) {
			mWindArrowModePreference.setSummary(mWindArrowModePreference.getEntry());
		} else if (key.equals(KEY_PREF_USER_REFRESH_FREQUENCY)) {
			mRefreshFrequencyPreference.setSummary(mRefreshFrequencyPreference.getEntry());
		} else if (key.equals(KEY_PREF_USER_TIME_FORMAT)) {
			mTimeFormatPreference.setSummary(mTimeFormatPreference.getEntry());
		} else if (key.equals(KEY_PREF_USER_PROXIMITY_AIRPORT_RADIUS)) {
			mAirportProximityPreference.setSummary(mAirportProximityPreference.getEntry());
		} else if (key.equals(KEY_PREF_MAP_FONT_SIZE)) {
			mMapFontSize.setSummary(mMapFontSize.getEntry());
		} else if (key.equals(KEY_PREF_MAP_DEFAULT_PARAMETER)) {
			mMapDefaultParameter.setSummary(mMapDefaultParameter.getEntry());
		} else if (key.equals(KEY_PREF_WXCHARTS_JEP_COUNTRY)) {
			mWXChartJep.setSummary(mWXChartJep.getEntry());
		} else if (key.equals(KEY_LIST_WEARABLE_LIST)) {
			mWearableList.setSummary(mWearableList.getEntry());
		} else if (key.equals(KEY_CHECKBOX_SHOW_WIND_AS_ARROW)) {
			
			// The default true here matches onResume; it only matters if the key has been removed.
			boolean windArrow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, true);
			mShowWindDirAsArrow.setSummary( windArrow   ? R.string.prefs_show_wind_as_arrow : R.string.prefs_do_not_show_wind_as_arrow  );
			
		} else if (key.equals(KEY_CHECKBOX_HIGHLIGHT_TAF)) {
			
			boolean tafHighlight = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, true);
			mHighlightTAFPreference.setSummary( tafHighlight   ? R.string.prefs_highlight_taf : R.string.prefs_do_not_highlight_taf  );
					
		} else if (key.equals(KEY_CHECKBOX_SHOW_NOTAM)) {
			
			boolean showNOTAM = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, true);
			mShowNOTAMPreference.setSummary( showNOTAM   ? R.string.prefs_show_notam : R.string.prefs_do_not_show_notam  );
			
		} else if (key.equals(KEY_CHECKBOX_DRAG_HANDLE)) {
			
			boolean dragHandle = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, true);
			mDragHandleLocation.setSummary(dragHandle? R.string.prefs_drag_handle_on_right : R.string.prefs_drag_handle_on_left);
			
		} else if (key.equals(KEY_CHECKBOX_MAP_LOCATE_ME)) {
			
			// The default false here matches onResume's default for this key.
			boolean mapLocateMe = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, false);
			mMapLocateMe.setSummary(mapLocateMe? R.string.prefs_map_locate_me_summary_on : R.string.prefs_map_locate_me_summary_off);
		} else if (key.equals(KEY_CHECKBOX_MAP_SHOW_RADAR)) {
					
			boolean mapShowRadar = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, false);
			mMapShowRadar.setSummary(mapShowRadar? R.string.prefs_map_show_radar_on : R.string.prefs_map_show_radar_off);
		} else if (key.equals(KEY_PREF_NEXRAD_DATA_SOURCE)) {
		
			mNexradSource.setSummary(mNexradSource.getEntry());
		} else if (key.equals(KEY_PREF_MAP_BASEMAP)) {
		
			mBasemap.setSummary(mBasemap.getEntry());
		}  else if (key.equals(KEY_CHECKBOX_CUSTOM_MINS)) {
			
			boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, true);
			mCustomMins.setSummary(isChecked? R.string.prefs_use_custom_mins : R.string.prefs_do_not_use_custom_mins);
		} else if (key.equals(KEY_CHECKBOX_LOAD_DATA_ON_START)) {
			
			boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, true);
			mLoadDataOnStart.setSummary(isChecked? R.string.prefs_load_data_on_start : R.string.prefs_do_not_load_data_on_start);
		}  else if (key.equals(KEY_CHECKBOX_NOTAM_USE_SHORT_DATE_FORMAT)) {
			
			boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, false);
			mNOTAMUserDateFormat.setSummary(isChecked? R.string.prefs_notam_user_date_format : R.string.prefs_notam_default_date_format);
		} else if (key.equals(KEY_CHECKBOX_NOTAM_LIST_ORDER)) {
			
			boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, false);
			mNOTAMListOrder.setSummary(isChecked? R.string.prefs_notam_sort_old_to_new : R.string.prefs_notam_sort_new_to_old);
			// Only the two NOTAM ordering keys trigger the notice, and it appears on every change
			// to either one, in both directions.
			showRestartDialog();
		} else if (key.equals(KEY_CHECKBOX_NOTAM_SORT_DATE)) {
			
			boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, false);
			mNOTAMSortDate.setSummary(isChecked? R.string.prefs_notam_sort_date_created : R.string.prefs_notam_sort_date_effective);
			showRestartDialog();
		}
	}
	
	/**
	 * Shows a modal notice that a restart is needed; it restarts nothing, and its single Dismiss
	 * button only closes it. It uses this activity as the dialog's context, so callers must run
	 * while the activity is showing, which holds for the listener because it is registered only
	 * between onResume and onPause.
	 */
	public void showRestartDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// set dialog message

		builder.setMessage("Restart Metam (exit using Back button) for change to take effect.")
				.setTitle("Restart Metam")
				.setNegativeButton("Dismiss",
						new DialogInterface.OnClickListener() {
							// The empty handler is enough because AlertDialog closes itself after
							// any button click.
							@Override
							public void onClick(
									DialogInterface dialog,
									int id) {
								// do nothing
							}
						});

		// create alert dialog

		AlertDialog dialog = builder.create();

		// show it

		dialog.show();
	}
	
	/**
	 * Handles the up arrow enabled in onCreate by closing the screen and returning true; every
	 * other item goes to the superclass, whose result is returned unchanged.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
       
        boolean handled = true;
      
        switch (item.getItemId()) {
          
            // finish() returns to whatever activity opened the settings, instead of starting a
            // parent activity.
            case android.R.id.home:
                finish();
                break;
           
            default:
                // handled was set to true up front, so only this default branch can make the
                // method return false.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        
        return handled;
    }
}
