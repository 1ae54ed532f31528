package com.calvato.metam.sidemenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.calvato.metam.MetamActivity;
import com.calvato.metam.R;

/**
 * Side menu with eight collapsible groups. Each group's expanded state is kept in the host
 * activity's private preferences under its own key.
 */
public class LeftMenuFragment extends SherlockFragment {

	// Views of the side menu used by this class
	private View sideMenu;
	private LinearLayout usAdvisoriesLayout;
	private LinearLayout usObservationsLayout;
	private LinearLayout usForecastsLayout;
	private LinearLayout akWeatherLayout;
	private LinearLayout globalSatelliteLayout;
	private LinearLayout globalForecastsLayout;
	private LinearLayout operationsLayout;
	private LinearLayout jeppesenLayout;
	
	// Preference keys for the visibility of each group
	private static final String IS_US_ADVISORY_VISIBLE = "IsUSAdvisoryVisible";
	private static final String IS_US_OBSERVATION_VISIBLE = "IsUSObservationVisible";
	private static final String IS_US_FORECAST_VISIBLE = "IsUSForecastVisible";
	private static final String IS_AK_WEATHER_VISIBLE = "IsAKWeatherVisible";
	private static final String IS_GLOBAL_SATELLITE_VISIBLE = "IsGlobalSatelliteVisible";
	private static final String IS_GLOBAL_FORECAST_VISIBLE = "IsGlobalForecastVisible";
	private static final String IS_OPERATIONS_VISIBLE = "IsOperationsVisible";
	private static final String IS_JEPPESEN_VISIBLE = "IsJeppesenVisible";
	
	SharedPreferences prefMetam;
	/**
	 * Null until onActivityCreated. The listeners below use it, and they only get attached there.
	 */
	MetamActivity mMainActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/* Instantiate the private sideMenu
		 * view by inflating the menu_left.xml
		 *  layout. This is our side menu */
		sideMenu = inflater.inflate(R.layout.menu_left, null);
		// Inflated without a parent, so the root's layout parameters are not resolved against the
		// container.
		return sideMenu;
	}
	/**
	 * Needs sideMenu from onCreateView, and the host must be a MetamActivity or the cast throws.
	 * getPreferences is that activity's own file, so other activities' getPreferences do not see
	 * these keys. A key that was never saved reads as true, so every group starts expanded.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// Must call super class
		super.onActivityCreated(savedInstanceState);
		
		// Get the activity
		mMainActivity = (MetamActivity)getActivity();
		
		// Get the activity's private preference file
		prefMetam = mMainActivity.getPreferences(Context.MODE_PRIVATE);
		
		// Check and handle expandable button(s) //
		
		// Get the button for US Advisories
		Button mButton = (Button)sideMenu.findViewById(R.id.us_advisories);
		// Set an OnClickListener (toggleUSAdvisories)  --> below
		mButton.setOnClickListener(toggleUSAdvisories);
		
		/* Get a handle to the linear layout that 
		 * holds the US Weather Advisories */
		usAdvisoriesLayout = (LinearLayout) sideMenu.findViewById(R.id.us_advisories_linearlayout);
		
		// Get the button for US Observations
		mButton = (Button)sideMenu.findViewById(R.id.us_observations_header);
		// Set an OnClickListener (toggleUSObservations)  --> below
		mButton.setOnClickListener(toggleUSObservations);
		
		/* Get a handle to the linear layout that 
		 * holds the US Observations */
		usObservationsLayout = (LinearLayout) sideMenu.findViewById(R.id.us_observation_linearlayout);
		
		// Get the button for US Forecasts
		mButton = (Button)sideMenu.findViewById(R.id.us_forecasts_header);
		// Set an OnClickListener (toggleUSForecasts)  --> below
		mButton.setOnClickListener(toggleUSForecasts);

		/* Get a handle to the linear layout that 
		 * holds the US Forecasts */
		usForecastsLayout = (LinearLayout) sideMenu.findViewById(R.id.us_forecasts_linearlayout);

		// Get the button for AK observations
		mButton = (Button)sideMenu.findViewById(R.id.ak_aawu_header);
		// Set an OnClickListener (toggleAKWeather)  --> below
		mButton.setOnClickListener(toggleAKWeather);

		/* Get a handle to the linear layout that 
		 * holds the AK Weather */
		akWeatherLayout = (LinearLayout) sideMenu.findViewById(R.id.ak_aawu_linearlayout);

		// Get the button for Global Satellite
		mButton = (Button)sideMenu.findViewById(R.id.global_satellite_header);
		// Set an OnClickListener (toggleGlobalSatellite)  --> below
		mButton.setOnClickListener(toggleGlobalSatellite);

		/* Get a handle to the linear layout that 
		 * holds the Global Satellite */
		globalSatelliteLayout = (LinearLayout) sideMenu.findViewById(R.id.global_satellite_linearlayout);

		// Get the button for Global Forecasts
		mButton = (Button)sideMenu.findViewById(R.id.global_forecasts_header);
		// Set an OnClickListener (toggleGlobalForecasts)  --> below
		mButton.setOnClickListener(toggleGlobalForecasts);

		/* Get a handle to the linear layout that 
		 * holds the Global Forecasts */
		globalForecastsLayout = (LinearLayout) sideMenu.findViewById(R.id.global_forecasts_linearlayout);

		// Get the button for Operations
		mButton = (Button)sideMenu.findViewById(R.id.ops_operations_button);
		// Set an OnClickListener (toggleOperations)  --> below
		mButton.setOnClickListener(toggleOperations);

		/* Get a handle to the linear layout that 
		 * holds the Operations */
		operationsLayout = (LinearLayout) sideMenu.findViewById(R.id.ops_operations_group);

		// Get the button for Jeppesen
		mButton = (Button)sideMenu.findViewById(R.id.jep_group_button);
		// Set an OnClickListener (toggleJeppesen)  --> below
		mButton.setOnClickListener(toggleJeppesen);

		/* Get a handle to the linear layout that 
		 * holds the Jeppesen group */
		jeppesenLayout = (LinearLayout) sideMenu.findViewById(R.id.jep_group);
		
		// Hide the linear layout corresponding to each button based on user preference
		if (prefMetam.getBoolean(IS_US_ADVISORY_VISIBLE, true)) {
			usAdvisoriesLayout.setVisibility(View.VISIBLE);
		} else {
			usAdvisoriesLayout.setVisibility(View.GONE);
		}
		
		if (prefMetam.getBoolean(IS_US_OBSERVATION_VISIBLE, true)) {
			usObservationsLayout.setVisibility(View.VISIBLE);
		} else {
			usObservationsLayout.setVisibility(View.GONE);
		}
		
		if (prefMetam.getBoolean(IS_US_FORECAST_VISIBLE, true)) {
			usForecastsLayout.setVisibility(View.VISIBLE);
		} else {
			usForecastsLayout.setVisibility(View.GONE);
		}
		
		if (prefMetam.getBoolean(IS_AK_WEATHER_VISIBLE, true)) {
			akWeatherLayout.setVisibility(View.VISIBLE);
		} else {
			akWeatherLayout.setVisibility(View.GONE);
		}
		
		if (prefMetam.getBoolean(IS_GLOBAL_SATELLITE_VISIBLE, true)) {
			globalSatelliteLayout.setVisibility(View.VISIBLE);
		} else {
			globalSatelliteLayout.setVisibility(View.GONE);
		}
		
		if (prefMetam.getBoolean(IS_GLOBAL_FORECAST_VISIBLE, true)) {
			globalForecastsLayout.setVisibility(View.VISIBLE);
		} else {
			globalForecastsLayout.setVisibility(View.GONE);
		}
		
		if (prefMetam.getBoolean(IS_OPERATIONS_VISIBLE, true)) {
			operationsLayout.setVisibility(View.VISIBLE);
		} else {
			operationsLayout.setVisibility(View.GONE);
		}
		
		if (prefMetam.getBoolean(IS_JEPPESEN_VISIBLE, true)) {
			jeppesenLayout.setVisibility(View.VISIBLE);
		} else {
			jeppesenLayout.setVisibility(View.GONE);
		}
	}
	
	
	
	// Listeners that expand or collapse each group
	private View.OnClickListener toggleUSAdvisories = new View.OnClickListener() {

		// isShown() is also false when any ancestor is hidden. A click then always expands the
		// group and stores true. The view change and the stored flag always flip together.
		@Override
		public void onClick(View v) {
			// Take care of the U.S. Advisories header/linear layout
			SharedPreferences.Editor editor = prefMetam.edit();
			/* Check if the LinearLayout is currently
			 * visible (expanded) and set it to go the
			 * opposite of what it currently is (VISIBLE or GONE) */
			if (usAdvisoriesLayout.isShown()) {
				usAdvisoriesLayout.setVisibility(View.GONE);
				editor.putBoolean(IS_US_ADVISORY_VISIBLE, false);
			} else {
				usAdvisoriesLayout.setVisibility(View.VISIBLE);
				editor.putBoolean(IS_US_ADVISORY_VISIBLE, true);
			}
			// commit() writes synchronously and returns once the value is stored, so the state
			// survives an immediate exit.
			editor.commit();
			
		}
		
	};
	
/**
 * Same toggle for US observations. The layout must pair with IS_US_OBSERVATION_VISIBLE, or
 * onActivityCreated restores the wrong group.
 */
private View.OnClickListener toggleUSObservations = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Take care of the U.S. Observations header/linear layout
			SharedPreferences.Editor editor = prefMetam.edit();
			/* Check if the LinearLayout is currently
			 * visible (expanded) and set it to go the
			 * opposite of what it currently is (VISIBLE or GONE) */
			if (usObservationsLayout.isShown()) {
				usObservationsLayout.setVisibility(View.GONE);
				editor.putBoolean(IS_US_OBSERVATION_VISIBLE, false);
			} else {
				usObservationsLayout.setVisibility(View.VISIBLE);
				editor.putBoolean(IS_US_OBSERVATION_VISIBLE, true);
			}
			editor.commit();
			
		}
		
	};
	
	/**
	 * Same toggle for US forecasts, paired with IS_US_FORECAST_VISIBLE.
	 */
	private View.OnClickListener toggleUSForecasts = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Take care of the U.S. Forecasts header/linear layout
			SharedPreferences.Editor editor = prefMetam.edit();
			/* Check if the LinearLayout is currently
			 * visible (expanded) and set it to go the
			 * opposite of what it currently is (VISIBLE or GONE) */
			if (usForecastsLayout.isShown()) {
				usForecastsLayout.setVisibility(View.GONE);
				editor.putBoolean(IS_US_FORECAST_VISIBLE, false);
			} else {
				usForecastsLayout.setVisibility(View.VISIBLE);
				editor.putBoolean(IS_US_FORECAST_VISIBLE, true);
			}
			editor.commit();
			
		}
		
	};

	/**
	 * Same toggle for the AK group, paired with IS_AK_WEATHER_VISIBLE.
	 */
	private View.OnClickListener toggleAKWeather = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Take care of the AK Weather header/linear layout
			SharedPreferences.Editor editor = prefMetam.edit();
			/* Check if the LinearLayout is currently
			 * visible (expanded) and set it to go the
			 * opposite of what it currently is (VISIBLE or GONE) */
			if (akWeatherLayout.isShown()) {
				akWeatherLayout.setVisibility(View.GONE);
				editor.putBoolean(IS_AK_WEATHER_VISIBLE, false);
			} else {
				akWeatherLayout.setVisibility(View.VISIBLE);
				editor.putBoolean(IS_AK_WEATHER_VISIBLE, true);
			}
			editor.commit();
			
		}
		
	};
	
	/**
	 * Same toggle for global satellite, paired with IS_GLOBAL_SATELLITE_VISIBLE.
	 */
	private View.OnClickListener toggleGlobalSatellite = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Take care of the Global Satellite header/linear layout
			SharedPreferences.Editor editor = prefMetam.edit();
			/* Check if the LinearLayout is currently
			 * visible (expanded) and set it to go the
			 * opposite of what it currently is (VISIBLE or GONE) */
			if (globalSatelliteLayout.isShown()) {
				globalSatelliteLayout.setVisibility(View.GONE);
				editor.putBoolean(IS_GLOBAL_SATELLITE_VISIBLE, false);
			} else {
				globalSatelliteLayout.setVisibility(View.VISIBLE);
				editor.putBoolean(IS_GLOBAL_SATELLITE_VISIBLE, true);
			}
			editor.commit();
			
		}
		
	};

	/**
	 * Same toggle for global forecasts, paired with IS_GLOBAL_FORECAST_VISIBLE.
	 */
	private View.OnClickListener toggleGlobalForecasts = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Take care of the Global Forecasts header/linear layout
			SharedPreferences.Editor editor = prefMetam.edit();
			/* Check if the LinearLayout is currently
			 * visible (expanded) and set it to go the
			 * opposite of what it currently is (VISIBLE or GONE) */
			if (globalForecastsLayout.isShown()) {
				globalForecastsLayout.setVisibility(View.GONE);
				editor.putBoolean(IS_GLOBAL_FORECAST_VISIBLE, false);
			} else {
				globalForecastsLayout.setVisibility(View.VISIBLE);
				editor.putBoolean(IS_GLOBAL_FORECAST_VISIBLE, true);
			}
			editor.commit();
			
		}
		
	};
	
	/**
	 * Same toggle for operations, paired with IS_OPERATIONS_VISIBLE.
	 */
	private View.OnClickListener toggleOperations = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Take care of the Operations header/linear layout
			SharedPreferences.Editor editor = prefMetam.edit();
			/* Check if the LinearLayout is currently
			 * visible (expanded) and set it to go the
			 * opposite of what it currently is (VISIBLE or GONE) */
			if (operationsLayout.isShown()) {
				operationsLayout.setVisibility(View.GONE);
				editor.putBoolean(IS_OPERATIONS_VISIBLE, false);
			} else {
				operationsLayout.setVisibility(View.VISIBLE);
				editor.putBoolean(IS_OPERATIONS_VISIBLE, true);
			}
			editor.commit();
			
		}
		
	};
	
	/**
	 * Same toggle for the Jeppesen group, paired with IS_JEPPESEN_VISIBLE.
	 */
	private View.OnClickListener toggleJeppesen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Take care of the Jeppesen header/linear layout
			SharedPreferences.Editor editor = prefMetam.edit();
			/* Check if the LinearLayout is currently
			 * visible (expanded) and set it to go the
			 * opposite of what it currently is (VISIBLE or GONE) */
			if (jeppesenLayout.isShown()) {
				jeppesenLayout.setVisibility(View.GONE);
				editor.putBoolean(IS_JEPPESEN_VISIBLE, false);
			} else {
				jeppesenLayout.setVisibility(View.VISIBLE);
				editor.putBoolean(IS_JEPPESEN_VISIBLE, true);
			}
			editor.commit();
			
		}
		
	};
}
