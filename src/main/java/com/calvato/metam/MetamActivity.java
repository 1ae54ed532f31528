/*
 * Hosts a pager of user-named pages, each listing weather for a saved set of stations, together
 * with a sliding side menu that opens chart and web pages. Page names and their station strings
 * live in the activity-private preferences: "PageOrder" holds the comma-joined page names, and
 * each page name is the key of that page's station string, where a ";" marks a flight path.
 * Downloads start by constructing WeatherBatchDownload; completeRefresh then redraws every live
 * MetarListFragment or, in quick-check mode, opens one cached airport. Fragments are found by page
 * name through weak references gathered in onAttachFragment. The flags isAppLaunch,
 * isRefreshManual, isComingFromRestart and mIsQuickCheck are exposed through getters, and
 * completeRefresh resets them.
 */
package com.calvato.metam;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.calvato.metam.map.MapActivity;
import com.calvato.metam.sidemenu.LeftMenuFragment;
import com.calvato.metam.sidemenu.ListWebActivity;
import com.calvato.metam.sidemenu.NavCanadaActivity;
import com.calvato.metam.sidemenu.WeatherChartActivity;
import com.calvato.metam.utils.ChangeLogDialog;
import com.calvato.metam.utils.NetworkUtils;
import com.calvato.metam.utils.PlayUtils;
import com.calvato.metam.utils.StringUtils;
import com.calvato.metam.utils.WeatherBatchDownload;
import com.calvato.metam.utils.WebUtils;
import com.calvato.sqliteassistant.CachedWXData;
import com.calvato.sqliteassistant.DbUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The title indicator reads page names through getTextForPosition and getCount. onFinishNameDialog
 * and onFinishRenameDialog receive the names typed into PageNameDialog.
 */
public class MetamActivity extends SlidingFragmentActivity implements TextProvider, PageNameDialog.PageNameDialogListener {
	
	/**
	 * Null until expandAirportInputEditText first runs. The menu, key and clock code all treat
	 * null as "airport input not open".
	 */
	private EditText airportInput;
	public Menu actionBarMenu;
	/**
	 * A cached copy of the pager position, refreshed by getCurrentPosition and by onPageSelected.
	 */
	private Integer currentPosition = 0;
	/**
	 * currentPage is a cached name. The location listener, the Enter-key handler and
	 * removeCurrentPage read this field directly, while other code calls getCurrentPage, which
	 * re-reads the pager first.
	 */
	private String icaoIDFromDatabaseSearch, currentPage, inputAirports;
	private SharedPreferences mPrefs;
    public final static String COMMA = ",";
    public final static String PREFS_NAME = "MetamPrefsFile";

    private boolean mIsQuickCheck, mIsNetworkAvailable;
    private boolean isRefreshManual, isComingFromRestart, userRequestsDataLoadOnLaunch, isAppLaunch;
	/**
	 * Menu items are fetched by position with getItem, so these indices must match the item order
	 * in menu_actionbar. If that resource is reordered, the wrong items get enabled or hidden.
	 */
	private static final int menuIndexAirportInput = 0,
		menuIndexMap = 1,
		menuIndexICAOSearch = 5,
		menuIndexDonate = 7;
	/**
	 * The number of cached weather rows, counted in onCreate before a launch download clears the
	 * table. onCreateOptionsMenu reads it to decide whether to spin the refresh icon.
	 */
	private int recordCount;
	/**
	 * Computed once in onCreate from the screen size. Both onCreate and onConfigurationChanged
	 * apply them as the sliding menu's behind offset.
	 */
	private float slidingPortOffsetWidth, slidingLandOffsetWidth;
	
	// keys for saved instance state
	// currently only used for time since last asynchronous HTTP data fetch
	private final static String KEY_REFRESH_TIME = "LastHTTPRefreshTime";
	
	//TimeTick methods
	BroadcastReceiver timeTick;
	/**
	 * Both objects are rebuilt in onStart. onResume registers the receiver and onPause unregisters
	 * it, so the receiver is live only while the activity is in the foreground.
	 */
	IntentFilter filterTimeTick;

    /**
     * Reads the live pager position and also updates the cached field.
     */
    public Integer getCurrentPosition(){
    	currentPosition = mPager.getCurrentItem();
    	return currentPosition;
    }
    
	private ArrayList<String> mPageTitles = new ArrayList<String>();
	private MetarFragmentAdapter mAdapter;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	/**
	 * Weak references let the pager release fragments. getFragmentByName skips references whose
	 * fragment has been collected.
	 */
	private List<WeakReference<MetarListFragment>> fragList = new ArrayList<WeakReference<MetarListFragment>>();
	/**
	 * Zero until restored or set. With zero, onResume sees a huge elapsed time, so a refresh is
	 * due unless the app is still in its launch phase.
	 */
	private long mTimeLastHTTPDataFetch;
	/**
	 * Passed unchanged to every chart activity. It stays null if setAIRMETTimes is never called.
	 */
	private ArrayList<String> mAIRMETTimes;
	
    /**
     * A two-element result from getValidICAOs: element 0 holds the validated IDs joined by commas
     * (or hyphens for a flight path), element 1 holds the rejected IDs joined by commas.
     */
    private ArrayList<String> resultAirportIDCheck;
	
	public void setIcaoIDFromDatabaseSearch(String icaoIDFromDatabaseSearch) {
		this.icaoIDFromDatabaseSearch = icaoIDFromDatabaseSearch;
	}	
	public List<WeakReference<MetarListFragment>>getFragList(){
		return fragList;
	}
	/**
	 * Re-reads the pager so the cached page name matches what is on screen.
	 */
	public String getCurrentPage() {
		currentPage = getTextForPosition(mPager.getCurrentItem());
		return currentPage;
	}
	/**
	 * The page list is never empty, because onCreate adds a default page and pages are only
	 * removed while more than one exists. Index size-1 is therefore always valid.
	 */
	public String getLastPage() {
		return getTextForPosition(mPageTitles.size()-1);
	}	
	public Menu getActionBarMenu() {
		return actionBarMenu;
	}
	public boolean getIsRefreshManual() {
		return isRefreshManual;
	}
	public boolean getIsQuickCheck() {
		return mIsQuickCheck;
	}
	public void setRefreshManual(boolean isRefreshManual) {
		this.isRefreshManual = isRefreshManual;
	}
	public boolean getIsComingFromRestart() {
		return isComingFromRestart;
	}
	public void setIsComingFromRestart(boolean isComingFromRestart) {
		this.isComingFromRestart = isComingFromRestart;
	}	
	public boolean getIsAppLaunch() {
		return isAppLaunch;
	}
	public void setIsAppLaunch(boolean isAppLaunch) {
		this.isAppLaunch = isAppLaunch;
	}
	
	public long getTimeLastHTTPDataFetch() {
		return mTimeLastHTTPDataFetch;
	}
	
	/**
	 * Apart from the restore in onCreate, this setter is the only place the fetch time changes.
	 * onResume's automatic refresh depends on it being kept current.
	 */
	public void setTimeLastHTTPDataFetch(long timeLastHTTPDataFetch) {
		this.mTimeLastHTTPDataFetch = timeLastHTTPDataFetch;
	}
	
	public ArrayList<String> getAIRMETTimes() {
		return mAIRMETTimes;
	}
	public void setAIRMETTimes(ArrayList<String> aIRMETTimes) {
		this.mAIRMETTimes = aIRMETTimes;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The launch download in onCreate runs only while this is true. It is cleared on first run
        // (no saved pages), by completeRefresh, and by the add-page, rename-page and add-station
        // menu items.
        isAppLaunch = true;
        
        if (savedInstanceState != null) {
        	// Restoring the fetch time stops onResume from downloading again right after the
        	// activity is recreated.
        	mTimeLastHTTPDataFetch = savedInstanceState.getLong(KEY_REFRESH_TIME);
        }
        
        //Load saved prefs and run first-time methods to initialize system
		PreferenceManager.setDefaultValues(this, R.xml.metamprefs, false);
		// mPrefs must be assigned before determineStartupScreensShown, because that method reads
		// and writes it.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		determineStartupScreensShown();
    	try {
			// A failure here is only logged. Startup continues and the later database calls run
			// against whatever database exists.
			DbUtils.createDatabaseIfNotExists(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
        
		//Set up the pages in the system
		SharedPreferences prefMetam = getPreferences(MODE_PRIVATE); 
		// Page data lives in the activity-private preferences from getPreferences. This is a
		// different file from the default shared preferences in mPrefs, which hold the settings
		// and the hint flags.
		String pageList = prefMetam.getString("PageOrder", ""); 
		
		// An empty page order means first run. A default page is created and saved, and
		// isAppLaunch is cleared so no launch download starts.
		if (pageList.equalsIgnoreCase("")){
			mPageTitles.add(getString(R.string.default_page_name));
			updatePrefsForNewPage(getString(R.string.default_page_name));
			pageList = getString(R.string.default_page_name);
			isAppLaunch = false;
		}else{
			// Each comma-separated token becomes one page title, in the stored order.
			String[] pageNames = pageList.split(",");
				for (int iPage = 0; iPage <= pageNames.length-1; iPage++){
					mPageTitles.add(pageNames[iPage]);
				}
		}
		
		//Determine if loading of saved data is needed and request load if needed
		mIsNetworkAvailable = NetworkUtils.HaveNetworkConnection(this);
	    CachedWXData airportCachedWX = new CachedWXData();
	    CachedWXData.WeatherDataHandler wxDB = airportCachedWX.new WeatherDataHandler(this);
	    // Counted before any rows are removed below, so it reflects the cache left from the
	    // previous session.
	    recordCount = wxDB.getAirportWXCount();
	    userRequestsDataLoadOnLaunch = mPrefs.getBoolean("pref_load_data_on_start", true);
		// The launch download needs all three: still in launch, a network connection, and the
		// "load data on start" setting, which defaults to true.
		if (isAppLaunch && mIsNetworkAvailable && userRequestsDataLoadOnLaunch) {
	            new WebUtils(this);
	            //Step 1: remove all cache folders
	            try {
	            	// The whole cache directory is deleted first. The favorite charts are then
	            	// cached again; they are stored as "|"-separated entries.
	            	trimCache(this);
	            	String favChartsList = mPrefs.getString("FavoriteCharts", "");
	            	String[] favCharts = favChartsList.split("\\|");
	                cacheFavoriteCharts(favCharts);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            // Step 2: Remove all current data
	            wxDB.removeAllRows();
            	new WeatherBatchDownload(this, this, prefMetam);
		}
		//DB housekeeping
		isRefreshManual = false;
    	isComingFromRestart = false;
		mIsQuickCheck = false;
		boolean mCacheHasDataRecords = false;
        if (recordCount > 0){
        	mCacheHasDataRecords = true;
        }
        wxDB.close();
	     // With no network, the message depends on whether cached rows exist. With a network, no
	     // toast is shown.
	     if(!mIsNetworkAvailable && !mCacheHasDataRecords)
       		Toast.makeText(this, R.string.no_data_no_cached_data, Toast.LENGTH_LONG).show();
	     else if(!mIsNetworkAvailable)
       		Toast.makeText(this, R.string.no_data_connection, Toast.LENGTH_LONG).show();
			
        mAdapter = new MetarTitleFragmentAdapter(getSupportFragmentManager(), this);
        mPager = (ViewPager)findViewById(R.id.pager);
        // The pager keeps at most one page on each side of the current one alive. Fragments for
        // other pages may be gone, so getFragmentByName can return null.
        mPager.setOffscreenPageLimit(1);
        mPager.setCurrentItem(0);
        mPager.setAdapter(mAdapter);
        // Caches the name of page 0 as the starting page.
        currentPage = getCurrentPage();
        TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
        titleIndicator.setViewPager(mPager);
        titleIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
        titleIndicator.setBackgroundColor(Color.parseColor("#006485"));
        titleIndicator.setFooterIndicatorHeight(10f);
        // The title indicator takes over as the pager's own page listener, so page-change
        // callbacks are registered on the indicator rather than on the pager.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	            @Override
	            public void onPageScrolled(int position, float positionOffset,
	                    int positionOffsetPixels) {
	            	//nothing happens here
	            }
	            
	            @Override
	            public void onPageSelected(int position) {
	            	// Keeps the cached name and position in step with the newly selected page
	            	// before the flight-path check reads them.
	            	currentPage = getTextForPosition(position);
	            	currentPosition = position;
            		
	            	//if the current page is a Flight Path, disable the airport input option
	            	if (actionBarMenu != null){
		            	if (isCurrentPageFlightPath()){	            		
		            		actionBarMenu.getItem(menuIndexAirportInput).setEnabled(false);
		            		// An alpha of 80 greys out the disabled input icon; 255 restores it to
		            		// full opacity.
		            		actionBarMenu.getItem(menuIndexAirportInput).getIcon().setAlpha(80);
		            		// An input box left open from the previous page is closed, because the
		            		// flight-path page cannot accept typed stations.
		            		if (actionBarMenu.getItem(menuIndexAirportInput).isActionViewExpanded())
		            			actionBarMenu.getItem(menuIndexAirportInput).collapseActionView(); 	                 	            		
		            	} 
		            	else{
		            		actionBarMenu.getItem(menuIndexAirportInput).setEnabled(true);
		            		actionBarMenu.getItem(menuIndexAirportInput).getIcon().setAlpha(255);
		            	}
	            	}
	            	//ensure data is up to date
	            	updateDataAgeOnCurrentPage();
	            }

	           @Override
	            public void onPageScrollStateChanged(int state) {
	            	//nothing happens here
	           }
       	});
        mIndicator = titleIndicator;      
        // The home button toggles the sliding menu, as handled in onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        
        // set the sliding left menu
        setBehindContentView(R.layout.menu_frame);
        // The side menu's content is a LeftMenuFragment placed into menu_frame.
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		final SherlockFragment mFrag = new LeftMenuFragment();
		t.replace(R.id.menu_frame, mFrag);
		t.commit();
        
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f); // the fade spread over the offset range
		// In margin touch mode the menu can be dragged open only from the screen edge, which
		// leaves swipes in the middle to the pager.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setBackgroundColor(Color.parseColor("#272728"));
		sm.setMode(SlidingMenu.LEFT);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The shorter screen side drives the portrait offset and the longer side drives the
		// landscape offset, whichever way the device is held.
		float minVal = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels);
		float maxVal = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels);
		
		float widthFactor;
		// For example, a 720x1280 screen gives a shorter side of 720, which is ≤720, so the factor
		// is 0.2 and the portrait offset is 144 px. A 1200x1920 screen gives 0.4, so 480 px.
		if (minVal <=720){ //most phones
			widthFactor = 0.2f;
		}else{ //tablets, largest Nexus 7 resolution, large factor on large phones
			widthFactor = 0.4f;
		}
		
		float heightFactor;
		// For example, a longer side of 1280 exceeds 960, so the factor is 0.6 and the landscape
		// offset is 768 px. An 800 px side gives 0.4, so 320 px.
		if (maxVal <=960){ //smaller tablets, phones
			heightFactor = 0.4f;
		}else{ //largest Nexus 7 resolution, larger tablets
			heightFactor = 0.6f;
		}
		
		//calculate offsets
		slidingPortOffsetWidth = minVal * widthFactor;
		slidingLandOffsetWidth = maxVal * heightFactor;
		
		// The behind offset is how much of the main content stays visible while the menu is open.
		// onConfigurationChanged applies the other value after a rotation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	    	sm.setBehindOffset((int)slidingPortOffsetWidth);
		}else{
	    	sm.setBehindOffset((int) slidingLandOffsetWidth);
		}
		
		// redraw the sliding menu once it has opened
		getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener(){
            @Override
            public void onOpened(){
                getSlidingMenu().invalidate();
            }
        }) ;
				
		//Init the location manager and listener
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
				// The radius preference string, for example the default "50 NM", is handed to
				// DbUtils unparsed.
				String radiusSearch = mPrefs.getString("user_selected_proximity_radius", "50 NM");
		    	String[] airportList = DbUtils.getNearestAirports(String.valueOf(location.getLatitude()), 
		    			String.valueOf(location.getLongitude()), radiusSearch);
		    	if (airportList != null){
		    		// A first element of "error" reports a lookup failure, and null gets its own
		    		// message. Any other array is shown as a tappable list on the page named by
		    		// the cached currentPage.
		    		if (airportList[0].equals("error")){
			    		Toast.makeText(getApplicationContext(), "Error getting airports - try again after restarting app.", Toast.LENGTH_LONG).show();

		    		}else{
			    		MetarListFragment mlf = getFragmentByName(currentPage);
				    	if (mlf != null)
				    		mlf.showNearestAirportsList(airportList, getString(R.string.tap_airport_to_add));
		    		}
		    	}else{
		    		Toast.makeText(getApplicationContext(), R.string.nearest_airports_no_latlong, Toast.LENGTH_LONG).show();

		    	}
		    	//stop updating the location because the method to push airports into the listviews should be done now
		    	locationManager.removeUpdates(locationListener);
		    }

		    public void onStatusChanged(String provider, int status, Bundle extras) {}

		    public void onProviderEnabled(String provider) {}

		    public void onProviderDisabled(String provider) {}
		  };
	}
	
    /**
     * This pairs with the registration in onResume. Registering without this matching unregister
     * would leak the receiver.
     */
    @Override
    public void onPause(){
    	super.onPause();
    	// disable the time tick listener
    	unregisterReceiver(timeTick);
    }
    @Override
    public void onResume(){
    	super.onResume();
    	// enable time tick listener
        registerReceiver(timeTick, filterTimeTick);
        // Updates the clock subtitle at once, instead of waiting up to a minute for the first time
        // tick.
        runAtMinuteChange();
        String refreshFrequency = mPrefs.getString("user_selected_refresh_frequency", "30 minutes");
        // Only the first word of the setting is kept. For example, "30 minutes" gives "30", so the
        // rate is 60000 × 30 = 1,800,000 ms.
        refreshFrequency = refreshFrequency.split("\\s+")[0].trim();
        long refreshRateMS = 31536000000L; // 1 year
        // A token longer than two characters keeps the one-year rate, which in practice turns
        // automatic refresh off.
        if (refreshFrequency.length() <= 2){
        	refreshRateMS = 60000L * Long.parseLong(refreshFrequency);
        }
        if (System.currentTimeMillis() - mTimeLastHTTPDataFetch > refreshRateMS){
        	// During launch, onCreate has already decided about downloading. Skipping here
        	// prevents a second download before completeRefresh clears isAppLaunch.
        	if (!isAppLaunch){
        		if (NetworkUtils.HaveNetworkConnection(this)){
	            	//*************** Data download section ***************//
	   			    CachedWXData airportCachedWX = new CachedWXData();
	   			    CachedWXData.WeatherDataHandler wxDB = airportCachedWX.new WeatherDataHandler(this);
	            	// Remove all current data
	            	wxDB.removeAllRows();
	            	// Download weather for the saved stations, leaving each page's list as it is
	            	isRefreshManual = true;
	            	new WeatherBatchDownload(this, this, getPreferences(MODE_PRIVATE));
	            	
        		}else{
        			Toast.makeText(this, R.string.no_data_connection, Toast.LENGTH_LONG).show();
        		}  		
        	}
        }
    }

    /**
     * onRestart runs only when a stopped activity comes back, which lets the fragments tell a
     * return from a fresh start.
     */
    @Override
    public void onRestart() {
    	super.onRestart();
    	isComingFromRestart = true;
    }
    
    /**
    * Set-up for the time tick listener
    */
   private class TimeTickReceiver extends BroadcastReceiver {
	    // this should be running every minute
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	runAtMinuteChange();   
	    }
	}  
    @Override
    public void onStart() {
    	super.onStart();
        // A new receiver is created on every start. The previous one was already unregistered in
        // onPause, so replacing it loses nothing; onResume depends on these fields being set
        // first.
        filterTimeTick = new IntentFilter(Intent.ACTION_TIME_TICK);
        timeTick = new TimeTickReceiver();	
    }
    @Override
    public void onStop(){
    	super.onStop();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// Only portrait and landscape change the offset; any other orientation value leaves it as
    	// it is.
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
    		getSlidingMenu().setBehindOffset((int) slidingLandOffsetWidth);
		}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			getSlidingMenu().setBehindOffset((int)slidingPortOffsetWidth);
		}
    }
    	    
    @Override /* persist any relevant state */ 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated activity does not treat its data as stale and download again
		// straight away.
		outState.putLong(KEY_REFRESH_TIME, mTimeLastHTTPDataFetch);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    // Show all menu items as long as ICAO search isn't active
	    for (int i = 0; i < menuIndexICAOSearch; i++) {
	        menu.getItem(i).setVisible(true);
	    }
	    if (airportInput == null) {
	        menu.getItem(menuIndexICAOSearch).setVisible(false);
	    } else if (airportInput.getVisibility() == View.VISIBLE && menu.getItem(menuIndexAirportInput).isActionViewExpanded()) {
     		for (int i = 0; i < menuIndexICAOSearch; i++) {
     			menu.getItem(i).setVisible(false);
     		}
     		menu.getItem(menuIndexICAOSearch).setVisible(true);
     	} else {
     		// ICAO search completed / inactive
     		menu.getItem(menuIndexICAOSearch).setVisible(false);
     	} 	        
	    
	    // If Honeycomb or later is not active, hide the map menu item
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
	        menu.getItem(menuIndexMap).setVisible(false);
	    
	    // For Android Open Source Build (Chromium), disable donate button since
	    // the builds don't include the donation module
	    if (android.os.Build.BRAND.equalsIgnoreCase("chromium")){
	    	actionBarMenu.getItem(menuIndexDonate).setVisible(false);
	    }
	    return true;
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) { 
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu_actionbar, menu);
        //Get airport input view
        MenuItem menuItem = menu.findItem(R.id.menu_addStation);
        // The add-station item gets the collapsible text box as its action view.
        // expandAirportInputEditText sets it again and looks up the EditText inside it.
        menuItem.setActionView(R.layout.collapsible_edittext);
        // Stored so the page listener, the key handler and the dialogs can enable, disable or
        // collapse items outside the menu callbacks.
        actionBarMenu = menu;
		
		// start the Rotating Progress Indicator on initial launch (if data is in cache)
		if(isAppLaunch && recordCount > 0 && mIsNetworkAvailable && userRequestsDataLoadOnLaunch){
			startRefreshIconRotation();
		}
		
		//Airport Input Icon Change Check
		SharedPreferences prefMetam = getPreferences(MODE_PRIVATE);
		String pageCheckText = prefMetam.getString(getCurrentPage(), ""); 
		//determine if a page is a flight path and disable input if needed
			if (pageCheckText.indexOf(";") >= 0){
		    	actionBarMenu.getItem(menuIndexAirportInput).collapseActionView(); 	//collapse if needed
        		actionBarMenu.getItem(menuIndexAirportInput).setEnabled(false);
        		actionBarMenu.getItem(menuIndexAirportInput).getIcon().setAlpha(80);
		    }
		
	    return super.onCreateOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
			case R.id.menu_appHelp:
				startActivity(new Intent(MetamActivity.this, HelpActivity.class));				
		         return true;

		    case R.id.menu_appSettings:
		    	startActivity(new Intent(MetamActivity.this, MetamPreferences.class));
		    	return true;
		    	
		    case R.id.menu_settingsImportExport:
		    	startActivity(new Intent(MetamActivity.this, ImportExportSettings.class));		    	
		    	return true;
		    	
		    case R.id.menu_support:
		    	startActivity(new Intent(MetamActivity.this, DonationsActivity.class));
		    	return true;
		    		    
		    case R.id.menu_refreshData:
		    	refreshAllWeatherData();		    	
		    	return true; 
		    	
		    case R.id.menu_lookupICAO:
				// With no input box yet, it is created on the lookup item. A hidden box is shown
				// again instead.
				if (airportInput == null) {
				    expandAirportInputEditText(item);
				} else if (airportInput.getVisibility() == View.INVISIBLE || airportInput.getVisibility() == View.GONE) {
				    airportInput.setVisibility(View.VISIBLE);
				}
				// The box is made focusable and focused so that doPositiveClickAddAirport, which
				// appends only to a focused box, can insert the chosen ID.
				if (!airportInput.isFocusable() || !airportInput.isFocusableInTouchMode()) {
				    airportInput.setFocusable(true);
				    airportInput.setFocusableInTouchMode(true);
				    airportInput.requestFocus();
    			} else{
    					if (!airportInput.isFocused())
    	    				airportInput.requestFocus();	
    			}    			
    			for (int i = 0; i < menuIndexICAOSearch; i++) {
    	            actionBarMenu.getItem(i).setVisible(true);
    	        }
    			showICAOSearchDialog(false); //false indicates this is not a quick check from the menu
    			return true;  
    			
		    case R.id.menu_sortAlphaICAO:
		    	// Sorting rewrites the saved station string, and refreshThisPage then redraws the
		    	// page from it.
		    	sortAirportList(false);
		    	refreshThisPage();
		    	return true;
		    	
		    case R.id.menu_sortAlphaAirportName:
		    	sortAirportList(true);
		    	refreshThisPage();
		    	return true;	    	

    		// The ordering screen receives the page name and its raw station string. It replaces
    		// the whole content view and is put on the back stack, so Back returns to the pager.
    		case R.id.menu_manageList:
    			SharedPreferences prefMetamStations = getPreferences(MODE_PRIVATE); 
    			String stationListThisPage = prefMetamStations.getString(getCurrentPage(), "");
    			Bundle arguments = new Bundle();
    			arguments.putString(AirportListOrderFragment.CURRENT_PAGE_NAME, getCurrentPage());
    			arguments.putString(AirportListOrderFragment.CURRENT_STATION_LIST, stationListThisPage);
    			AirportListOrderFragment fragment = new AirportListOrderFragment();
    			fragment.setArguments(arguments);
    			FragmentManager fm = getSupportFragmentManager();
    			FragmentTransaction ft = fm.beginTransaction();
    			ft.replace(android.R.id.content, fragment); 
    			ft.addToBackStack("airportorder");
    			ft.commit();				     
    	        return true;
		    
		    case R.id.menu_quickCheck:
		    	showICAOSearchDialog(true);		    	
		    	return true;
		    		    	
		    case R.id.menu_nearestAirports:
		    	Criteria criteria = new Criteria();
			    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			    // With enabledOnly set to true, only providers that are currently enabled are
			    // listed.
			    List<String> providers = locationManager.getProviders(criteria, true); // this setting makes sure enabled providers
		        boolean hasActiveLocationProvider = false;

			    // Request updates from the network and GPS providers if they are enabled
		    	for (String providerName : providers) 
		    	{
		    		if(providerName.equals(LocationManager.NETWORK_PROVIDER)){
		    			hasActiveLocationProvider = true; 
		    			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		    		}
		    		if(providerName.equals(LocationManager.GPS_PROVIDER)){
		    			hasActiveLocationProvider = true; 
		    			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		    		}
		    	}
		    	if (!hasActiveLocationProvider) {
		    		//User does not have GPS or Location enabled. 
	    			Toast.makeText(this, "Enable GPS or network to detect location.", Toast.LENGTH_LONG).show();
				}
	    		return true;
			    		    	
		    case R.id.menu_addPage:
		    	isAppLaunch = false;
		    	showPageNameDialog();
		    	return true;
		    	
		    case R.id.menu_removePage:
		    	// At least one page must always remain; getLastPage and the title adapter depend
		    	// on a non-empty list.
		    	if (mAdapter.getCount() > 1) {
					showPageDeleteDialog();
				}else{
					Toast.makeText(this, R.string.last_page_warning, Toast.LENGTH_SHORT).show();
				}
		    	return true;
		    	
		    case R.id.menu_renamePage:
		    	isAppLaunch = false;
		    	showPageRenameDialog();
		    	return true;
		    	
		    case R.id.menu_mapStations:
		    	//Open the Map View
		    
	            if (checkForGoogleServices()) {
	                startActivity(new Intent(this, MapActivity.class));
	            }
	            return true;
	            
		    case android.R.id.home:
		    	toggle();
				// The hint keeps appearing on every home tap until the user picks "Do Not Show
				// Again" in showInfoDialog.
				Boolean catToggleHintShown = mPrefs.getBoolean(categoryToggleHintShownPref, false);
				if (!catToggleHintShown)
					showInfoDialog(mPrefs, categoryToggleHintShownPref, getString(R.string.hint_toggle_group_category_title), getString(R.string.hint_toggle_group_category_msg));
		    	return true;
		    	
		    case R.id.menu_addStation:
		    	isAppLaunch = false;
				Boolean icaoLookupHintShown = mPrefs.getBoolean(icaoLookupHintShownPref, false);
				if (!icaoLookupHintShown)
					showInfoDialog(mPrefs, icaoLookupHintShownPref, getString(R.string.hint_icao_lookup_title), getString(R.string.hint_icao_lookup_msg));

					// Only the hint dialog depends on icaoLookupHintShown. This version branch
					// always runs: on Honeycomb and later the box expands inline, while older
					// versions get GBAddAirportDialog.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
					expandAirportInputEditText(item);
				}else{
					//Show the popup dialog for ICAO search
					final DialogFragment newFragment = GBAddAirportDialog.newInstance();					
					newFragment.show(getSupportFragmentManager(), "GBAddAirportDialog");
				}
		    	return true;				
					
	        default:
	            return super.onOptionsItemSelected(item);
	    }	    
	}
	
    /**
     * With name sorting, each entry becomes "name;ICAO" before the sort and is cut back to the
     * ICAO after it. For example, "KIAH,KAUS" becomes "Houston…;KIAH","Austin…;KAUS", sorts to
     * Austin first, and is saved as "KAUS,KIAH". Without name sorting, a plain case-sensitive
     * string sort is used.
     */
    private void sortAirportList(boolean sortByAirportName) {
    	SharedPreferences prefStations = getPreferences(MODE_PRIVATE); 
		String[] stations = prefStations.getString(getCurrentPage(), "").split(",");
		
		//if we want it sorted by name then allow an array to hold the airport name prepended to the ICAO
		//ie Houston International;KIAH
		//once sorted we then strip apart the ICAO again to set the new list to prefs
		if (sortByAirportName){
			for (int i = 0; i < stations.length; i++){
				stations[i] = DbUtils.getAirportName(stations[i]) + ";" + stations[i];
			}
		}
		Arrays.sort(stations);
		StringBuilder sb = new StringBuilder();
		String del = "";
		for(int i = 0; i < stations.length;i++){
			// A limit of -1 keeps trailing empty fields, so index 1 exists even when the ICAO part
			// is empty.
			sb.append(del).append(sortByAirportName ? stations[i].split(";", -1)[1] : stations[i]);
			del = ",";
		}
		SharedPreferences.Editor editor = prefStations.edit();
        // commit writes synchronously, so refreshThisPage, which runs next, reads the new order.
        editor.putString(getCurrentPage(), sb.toString()).commit();       
	}
	
    /**
     * Check to ensure that Google Play services is installed and enabled on this device, and check the version of this app's client library is compatible
     * @return true if Google Play services is available
     */
    protected boolean checkForGoogleServices() {
        // Check that Google Play services is available
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == status) {
            return true;
        }

        // Google Play services is not available for some reason
        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            // Show the error dialog from Google Play services
            PlayUtils.ErrorDialogFragment.newInstance(status).show(getSupportFragmentManager(), "ERROR_DIALOG_FRAGMENT");
        } else {
        	//Google Play Services is not installed.
        	Toast.makeText(this, getString(R.string.google_play_service_not_installed), Toast.LENGTH_LONG).show();
        	this.finish();
            return false;
        }
		return false;
    }
	
	/**
	 * Used by the refresh menu item. It clears the table and downloads again for all saved
	 * stations, or only shows a toast when there is no connection.
	 */
	public void refreshAllWeatherData(){
    	// Marks the refresh as manual until completeRefresh clears the flag (WeatherBatchDownload
    	// clears it when no station is saved).
    	isRefreshManual = true;
    	// A manual refresh is not a return from restart, so the restart flag is cleared before the
    	// download reads it.
    	isComingFromRestart = false;
    	if (NetworkUtils.HaveNetworkConnection(this)){
    		//Fire up rotating refresh icon!
			startRefreshIconRotation();
			SharedPreferences prefMetam = getPreferences(MODE_PRIVATE); 
		    CachedWXData airportCachedWX = new CachedWXData();
		    CachedWXData.WeatherDataHandler wxDB = airportCachedWX.new WeatherDataHandler(this);
			// Remove all current data
			wxDB.removeAllRows();
			// Download weather for the saved stations
		    new WeatherBatchDownload(this, this, prefMetam);
			
    	}else{
    		Toast.makeText(this, R.string.no_data_connection, Toast.LENGTH_LONG).show();
    	}
    }
   
    /**
     * Each call sets a fresh action view, so airportInput always points to the EditText that is
     * now shown. The focus and keyboard requests are posted so they run after the view has been
     * attached.
     */
    private void expandAirportInputEditText(MenuItem item){
        item.setActionView(R.layout.collapsible_edittext);
        airportInput = (EditText)item.getActionView().findViewById(R.id.etAirportCode);
        airportInput.post(new Runnable() {
            @Override
            public void run() {
            	airportInput.requestFocus();
    			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.showSoftInput(airportInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // The Enter handler has to be attached to each newly inflated EditText.
        SetEditTextboxReturnListener(airportInput);
    }
    
    /**
     * On Enter key-down, the typed text is sent to addAirports, the keyboard is hidden and the box
     * collapsed, and true is returned to consume the key. Enter is not consumed when the menu or
     * the current page's fragment is missing, and all other keys pass through.
     */
    public void SetEditTextboxReturnListener(final EditText inputID) {  	
    	
    	inputID.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	    		if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    			MetarListFragment curFrag = getFragmentByName(currentPage);
	    			if (actionBarMenu != null && curFrag !=null){
		    			// Hyphenated input starts a flight path, which is only allowed on an empty
		    			// page. For example, "KIAH-KDFW" typed on a page that already lists
		    			// stations only shows a warning. The "sw@" form is exempt.
		    			if ((actionBarMenu.getItem(menuIndexAirportInput).isEnabled()) && (curFrag.metarList.size() > 0) && inputID.getText().toString().contains("-") && !inputID.getText().toString().startsWith("sw@")){
		    				Toast.makeText(MetamActivity.this, R.string.msg_attempted_flight_path_input, Toast.LENGTH_LONG).show();
		    			}else{
					    	inputAirports = inputID.getText().toString().trim();
					    	addAirports();
					    	//Disable the Airport input option if this is a Flight Path
					    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    	imm.hideSoftInputFromWindow(airportInput.getWindowToken(), 0);
					    	actionBarMenu.getItem(menuIndexAirportInput).collapseActionView();
					    	// After accepting flight-path input, the box is locked. The Dismiss
					    	// button in addAirports' flight-path dialog unlocks it again.
					    	if (inputAirports.indexOf("-") >= 0 && !inputAirports.startsWith("sw@")){		    		
					    		actionBarMenu.getItem(menuIndexAirportInput).collapseActionView(); 	//collapse if needed
				        		actionBarMenu.getItem(menuIndexAirportInput).setEnabled(false);
				        		actionBarMenu.getItem(menuIndexAirportInput).getIcon().setAlpha(80);
				        		
					    	}
		    			}
		    			String weatherFormatPref = mPrefs.getString("user_selected_wxlist_format", "Formatted weather data");
		    			// The hint about red-font IDs appears once after input, until the user
		    			// picks "Do Not Show Again".
		    			if (weatherFormatPref.contains("weather")){ //this is the same for both options
		    				Boolean icaoRedFontHintShown = mPrefs.getBoolean(icaoRedFontShownPref, false);
		    				if (!icaoRedFontHintShown){
		    					showInfoDialog(mPrefs, icaoRedFontShownPref, getString(R.string.hint_icao_red_font_title), getString(R.string.hint_icao_red_font_msg));
		    					return true;
		    				}
		    			}
		    			return true;
	    			}
			    }
			    return false;
			}
		});
	}
	
	/**
	 * There are three routes: the "sw@" list, input with an "@" suffix, and plain input. Every
	 * route ends in WeatherBatchDownload, either directly or through a dialog button. For example,
	 * "kiah kdfw" has no comma or hyphen, so spaces become commas and the result is "KIAH,KDFW";
	 * "KIAH, KDFW" keeps its comma and just loses the space.
	 */
	private void addAirports() {		
		if (inputAirports.startsWith("sw@")) {
			//Southwest Airlines direct airports list special case				
			resultAirportIDCheck = getValidICAOs(StringUtils.getSouthwestAirports(inputAirports)); //note this only returns a data structure to the system to handle rest of data download
			startRefreshIconRotation();
			new WeatherBatchDownload(this, MetamActivity.this, resultAirportIDCheck.get(0));
			
		}else{
			// if user did not put commas or hyphens in the ICAO list,
			// spaces are treated as comma separators
			if (inputAirports.indexOf(COMMA) == -1 && inputAirports.indexOf("-") == -1){
				inputAirports = inputAirports.replace(" ", ",").toUpperCase().trim();
			}
			//Trim out all whitespace
			inputAirports = inputAirports.replace(" ", "").toUpperCase().trim();
			isComingFromRestart = false;
			
			//Any text after "@" is kept and appended to the validated list
			if (inputAirports.contains("@")){
				// For example, "KIAH,KDFW@X" validates "KIAH,KDFW" and saves "KIAH,KDFW@X". Only
				// the text between the first and second "@" is carried over, and it is already
				// upper-cased.
				resultAirportIDCheck = getValidICAOs(inputAirports.split("@")[0]);
				resultAirportIDCheck.set(0, resultAirportIDCheck.get(0) + "@" + inputAirports.split("@")[1]);
			}else{
				resultAirportIDCheck = getValidICAOs(inputAirports);
			}
			
			// An empty rejected list means every ID was found, so the download starts with no
			// dialog.
			if (resultAirportIDCheck.get(1).equals("")){
				startRefreshIconRotation();
	        	new WeatherBatchDownload(this, MetamActivity.this, resultAirportIDCheck.get(0));
			}else{			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// A flight path with unknown waypoints is never downloaded; Dismiss only unlocks
				// the input. Normal input offers three choices: valid IDs only, everything as
				// typed, or nothing.
				if (inputAirports.indexOf("-") >= 0){
					//the flight path option
					builder.setMessage("These IDs were not found in the airport database and may not be valid ICAO or IATA IDs:\n\n" +
							resultAirportIDCheck.get(1) +
							"\n\nFlight path input requires valid airports for all waypoints. Please try again if an input error was made.")
							.setTitle(getString(R.string.airport_input_check_title_not_found))
						   	.setCancelable(true);
					builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									actionBarMenu.getItem(menuIndexAirportInput).setEnabled(true);
									actionBarMenu.getItem(menuIndexAirportInput).getIcon().setAlpha(255);
									dialog.dismiss();
								}
						   	});
				}else{
					//the default (ie "normal") input option
					builder.setMessage("These IDs were not found in the airport database and may not be valid ICAO or IATA IDs:\n\n" +
										resultAirportIDCheck.get(1) +
										"\n\nDo you want to add them to the weather list (may not return valid weather data)?")
										.setTitle(R.string.airport_input_check_title_not_found);
				
					builder.setPositiveButton("Add valid inputs only", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {		
									startRefreshIconRotation();
									new WeatherBatchDownload(MetamActivity.this, MetamActivity.this, resultAirportIDCheck.get(0));
								}
							});
				
					builder.setNegativeButton("Add all inputs", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {		
									startRefreshIconRotation();
									// "Add all inputs" sends the normalized text itself, so IATA
									// codes stay unconverted and duplicates stay in.
									new WeatherBatchDownload(MetamActivity.this, MetamActivity.this, inputAirports); 
								}
				   
						   });			   
			           
					builder.setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
						   });
				}
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	/**
	 * An entry point for codes typed elsewhere (the dialog used on older versions). It runs the
	 * same normalization and validation as the Enter key.
	 */
	public void addGBAirports(String airportCodes){
		inputAirports = airportCodes;
		addAirports();		
	}
		
	/**
	 * A hyphen makes the input a flight path: valid IDs are rejoined with "-", while rejected IDs
	 * are always joined with ",". For example, "IAH-KDFW-KIAH" gives "KIAH-KDFW" if the database
	 * maps IAH to KIAH, because the repeated KIAH is skipped.
	 */
	private ArrayList<String> getValidICAOs(String inputCodes) {
		ArrayList<String> returnList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		StringBuilder sbFailed = new StringBuilder();
		String delimiter = "";
		String delimiterFailed = "";
		String[] listInputCodes;
		boolean isFlightPath = false;

		//Check if this is a Flight Path list
		if (inputCodes.contains("-")){ //this is a flight Path list; use hyphen delimiter
			listInputCodes = inputCodes.split("-");
			isFlightPath = true; //use to add back delimiter below
		}else{
			listInputCodes = inputCodes.split(",");
		}
		
		for (int i = 0; i < listInputCodes.length; i++){
			
			// if the length is < 4, it is assumed to be an IATA code and the matching ICAO is looked up
			if (listInputCodes[i].length() < 4) {
				String icao = DbUtils.getICAOForIATA(listInputCodes[i]);
				if (!icao.equals("")) listInputCodes[i] = icao;
			}
						
			if (DbUtils.getAirportName(listInputCodes[i]).equals("")) { // getAirportName returns blank for an invalid ID
				sbFailed.append(delimiterFailed).append(listInputCodes[i]);
				delimiterFailed = ",";
			} else {
				// Strip duplicates entries for airports
				if (!sb.toString().contains(listInputCodes[i])){
					sb.append(delimiter).append(listInputCodes[i]);
					delimiter = ",";
					if (isFlightPath) delimiter = "-";
				}
			}
		}
		returnList.add(sb.toString());
		returnList.add(sbFailed.toString());
		return returnList;
	}
	
	/**
	 * Only the current page's fragment gets the spinner, and nothing happens if that fragment is
	 * not attached.
	 */
	private void startRefreshIconRotation(){
    	// Fire up the rotating refresh icon on the ActionBar
		MetarListFragment mlf = getFragmentByName(getCurrentPage());
    	if (mlf != null)
			mlf.startRefreshProgressBarAnimation();
	}
	
	/**
	 * In normal mode it clears the launch, restart and manual flags, then reloads and redraws
	 * every page that still has a live fragment and stops its spinner. In quick-check mode it
	 * opens the detail screen for icaoIDFromDatabaseSearch if that airport was cached, or shows a
	 * toast otherwise. Either way mIsQuickCheck ends up false.
	 */
	public void completeRefresh()
	{	//Called after the data on a fragment is refreshed
		if (mIsQuickCheck == false){
			isAppLaunch = false;	
			isComingFromRestart = false;
			isRefreshManual = false;
			for (String item: mPageTitles) {
            	MetarListFragment mlf = getFragmentByName(item);
            	if (mlf != null)
            	{
                	   mlf.refreshAllSavedStations();
                	   mlf.ma.notifyDataSetChanged();
                	   mlf.stopRefreshProgressBarAnimation();
            	}
            }
			updateDataAgeOnCurrentPage();
			
		}else{ //we are preparing for a quick detail view of a single airport
			//we check to see if the airport is cached
			//if it is, load it by uniquely calling a DetailPagerActivity activity
			CachedWXData airportCachedWX = new CachedWXData();
			CachedWXData.WeatherDataHandler wxDB = airportCachedWX.new WeatherDataHandler(this);
			// The quick-check ID must have been set through setIcaoIDFromDatabaseSearch before
			// doAirportQuickCheck started the download.
			if (wxDB.IsAirportCached(icaoIDFromDatabaseSearch)){
				Intent intent = new Intent();
		        intent.setClass(this, DetailPagerActivity.class);
		        intent.putExtra("ICAO", icaoIDFromDatabaseSearch);
		        intent.putExtra("StationName", DbUtils.getAirportName(icaoIDFromDatabaseSearch));
		        intent.putExtra("METAR", wxDB.getMETARForAirport(icaoIDFromDatabaseSearch));
		        startActivity(intent);
			}else{
				Toast.makeText(this, "Weather data did not download - try again", Toast.LENGTH_SHORT).show();
			}
			mIsQuickCheck = false;
		}
	}
	
	// These are the TextProvider methods of the PageFragmentAdapter
	public String getTextForPosition(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return mPageTitles.get(position);
    }
	@Override
    public int getCount() {
        return mPageTitles.size();
    }
    
	//Removes the saved display stations for current page
    public void removeCurrentPage(){
    	int position = mPager.getCurrentItem();
    	String pageTitleToRemove = getTextForPosition(position);
    	MetarListFragment curFrag = getFragmentByName(currentPage);	
    	mAdapter.destroyItem(mPager, position, curFrag);
    	mPageTitles.remove(position);
     	mIndicator.notifyDataSetChanged();    	
    	mAdapter.notifyDataSetChanged();
    	//build the new Page List Order
    	String pageOrder = "";
    	if (mPageTitles.size() > 0){
    		for (String item: mPageTitles) {
    	        pageOrder = pageOrder + item + COMMA ;        
    		}
    		// Drops the trailing comma, so "A,C," becomes "A,C".
    		if (pageOrder.length() > 1) {
    		    pageOrder = pageOrder.substring(0, pageOrder.length()-1);
    		}
    	}
    	
    	// After removal the pager may show a different page, so the cached name is refreshed.
    	getCurrentPage();
    	SharedPreferences prefMetam = getPreferences(MODE_PRIVATE); 
        SharedPreferences.Editor editor = prefMetam.edit();
        //Update the setting and commit
    	editor.putString("PageOrder", pageOrder).commit();     	
     	editor.remove(pageTitleToRemove).commit(); 
    }
    
	void showPageDeleteDialog() {
        // Create and show the dialog.
		final DialogFragment newFragment = PageDeleteDialog.newInstance(
        		R.string.alert_dialog_page_delete_title, R.string.alert_dialog_page_delete_message);
		newFragment.show(getSupportFragmentManager(), "PageDeleteDialog");
    }

    /**
     * The delete dialog's confirm action removes the current page; the cancel action in
     * doNegativeClick does nothing.
     */
    public void doPositiveClick() {
    	removeCurrentPage();    	
    }
    
    public void doNegativeClick() {
    }  

	@Override
	public void onAttachFragment(Fragment fragment){
		// An exact class match: subclasses of MetarListFragment are not tracked. A fragment that
		// is attached again adds another reference.
		if (fragment.getClass() == MetarListFragment.class){
			fragList.add(new WeakReference<MetarListFragment>((MetarListFragment)fragment));
		}
	}
	/**
	 * Compares each live fragment's getContent with the page name, ignoring case. When several
	 * match, the last one in the list wins, and null is returned when none match.
	 */
	public MetarListFragment getFragmentByName(String pageName){
		 
		MetarListFragment ret = null;
		for(WeakReference<MetarListFragment> ref : fragList)
		{
			 MetarListFragment f = ref.get();
			 if(f != null)
			 {
			  if(f.getContent().equalsIgnoreCase(pageName))					  
		    	  ret = f;
			 }
			 else
			 {
			   fragList.remove(f);
			 }
		}
		return ret;
	}
    //POPUP DIALOG METHODS FOR PAGE INPUT
    //Add page dialog
    private void showPageNameDialog() {
        // Create the fragment and show it as a dialog.
    	//Then listens for onFinishNameDialog to be returned
        FragmentManager fm = getSupportFragmentManager();
        // false asks for a new page name and true for a rename. The dialog answers through
        // onFinishNameDialog or onFinishRenameDialog.
        PageNameDialog.newInstance(false, getCurrentPage()).show(fm, "fragment_name_page");     
    }
    
    private void showPageRenameDialog() {
        // Create the fragment and show it as a dialog.
    	//Then listens for onFinishRenameDialog to be returned
        FragmentManager fm = getSupportFragmentManager();
        PageNameDialog.newInstance(true, getCurrentPage()).show(fm, "fragment_rename_page");
    }
    
	public void onFinishNameDialog(String inputText) {
		// For example, with a page "Home" already present, the input " home " is trimmed to
		// "home", matches ignoring case, and is rejected with an alert.
		if (!IsPageNameDuplicate(inputText.trim())){
    		// The new page is appended, saved to preferences, and then shown by moving the pager
    		// to the last position.
    		mPageTitles.add(inputText.trim());
			updatePrefsForNewPage(inputText.trim());
			mIndicator.notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();        				
			mPager.setCurrentItem(mPageTitles.size()-1);
		}
    }
	
	public void onFinishRenameDialog(String newName) {
		// The new name is used exactly as given. Changing only the case of the current name counts
		// as a duplicate, because the current page matches itself.
		if (!IsPageNameDuplicate(newName)){
	    	SharedPreferences prefMetam = getPreferences(MODE_PRIVATE);
	    	String oldName = getCurrentPage();					
	    	// The station list is moved from the old key to the new one, and "PageOrder" is
	    	// rewritten, all in a single commit.
	    	String stationList = prefMetam.getString(oldName, "");
	    	//update list names
	    	mPageTitles.set(getCurrentPosition(), newName);
	    	String pageOrder = TextUtils.join(COMMA, mPageTitles);
	    	SharedPreferences.Editor editor = prefMetam.edit();
	    	editor.putString("PageOrder", pageOrder);
	    	editor.putString(newName, stationList);
	    	editor.remove(oldName);
	    	editor.commit();
	    	mIndicator.notifyDataSetChanged();
	    	mAdapter.notifyDataSetChanged();
		}
	}
	
    /**
     * Besides returning true on the first case-insensitive match, it shows the duplicate alert
     * itself, so callers need no message of their own.
     */
    public boolean IsPageNameDuplicate(String inputText) {
    	boolean ret = false;
    	for (String pg : mPageTitles) {
    		if (pg.equalsIgnoreCase(inputText)){
	        	String pageTitle = getResources().getString(R.string.duplicate_page_title);
	        	String pageText = getResources().getString(R.string.duplicate_page_text);
	        	new AlertDialog.Builder(MetamActivity.this)
	        		.setIcon(android.R.drawable.ic_dialog_alert)
	        		.setTitle(pageTitle)
	        		.setMessage(pageText)
	        		.setPositiveButton(
	        				R.string.alert_dialog_ok,
	        				new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int which) {
    						dialog.dismiss();
	        					}
	        				})
	        			.show();
	        	ret = true;	
	        	return ret;
	    	}
		}
		return ret;
	}
    
    //ICAO Search Dialog
    //Dialog for search of regional airports
    private void showICAOSearchDialog(boolean isQuickCheck) {
        // Create and show the popup box. 
    	final DialogFragment newFragment = ICAOSearchDialog.newInstance(isQuickCheck);
        newFragment.show(getSupportFragmentManager(), "ICAOSearchDialog");
    }
    
    public void doPositiveClickAddAirport() {
        //Add the selected airport to the user list    	
        if (airportInput != null && airportInput.isFocused())
        	airportInput.setText(airportInput.getText().append(icaoIDFromDatabaseSearch));
    }
    
    public void doAirportQuickCheck() {
        //Download from internet just the METAR of the specified airport. Used instead of detail view in database
        if (icaoIDFromDatabaseSearch.equals("")){
        	mIsQuickCheck = false;
        	Toast.makeText(this, getString(R.string.airport_icao_intput_not_valid), Toast.LENGTH_LONG).show();
        }else{
        	mIsQuickCheck = true;
        	new WeatherBatchDownload(this, MetamActivity.this, icaoIDFromDatabaseSearch);
        	//completeRefresh sets mIsQuickCheck back to false
        }
    }
 
    //Adds a new page into the saved module
    private void updatePrefsForNewPage(String inputText){
    	SharedPreferences prefMetam = getPreferences(MODE_PRIVATE); 
        String stationList = prefMetam.getString(inputText, "");
        String pageOrder = prefMetam.getString("PageOrder", ""); 

        if (stationList.equalsIgnoreCase("")){
	        SharedPreferences.Editor editor = prefMetam.edit();
	        editor.putString(inputText, stationList);
	        if (pageOrder.equalsIgnoreCase(""))
	        	editor.putString("PageOrder", inputText); 
	        else
	        	editor.putString("PageOrder", pageOrder + "," + inputText);
	        //Update the setting and commit        	
	        editor.commit();        
        }
	}
    
    /**
     * These hint and startup keys live in mPrefs, the default shared preferences, not in the page
     * preferences.
     */
    private final static String categoryToggleHintShownPref = "categoryToggleHintShownPref";
    private final static String icaoLookupHintShownPref = "icaoLookupHintShownPref";
    private final static String icaoRedFontShownPref = "icaoRedFontShownPref";
    private final static String sideMenuHintShownPref = "sideMenuHintShown";
    private final static String welcomeScreenShownPref = "welcomeScreenShown";
    private final static String disclaimerShownPref = "disclaimerShown";
    private final static String supportDialogShownPref = "showSupportDialog";
    private final static String timeHackForSupportDialogPref = "timeHackForSupportDialog";
    private final static String lastInstalledBuildPref = "lastInstalledVersion";
    private final static String lastInstalledVersionNamePref = "lastInstalledVersionName";
	private final static int timeUntilShowSupportDialog = 432000000; // = 5 days
    
    /**
     * Startup checks run in this order: the side-menu hint, then the donation timer, then the
     * disclaimer or the What's New screen. An accepted disclaimer then leads into What's New.
     */
    private void determineStartupScreensShown() {
    	PackageInfo pinfo = null;
		int packageBuild = -1;
		String packageAppVersionName = null;
		try {
			// If the package lookup fails, the build stays -1 and the name stays null, so both the
			// disclaimer and What's New are treated as due.
			pinfo = getPackageManager().getPackageInfo("com.calvato.metam", 0);
			packageBuild = pinfo.versionCode;
			packageAppVersionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        
	    //Determine if the User has seen the side menu how-to yet
	    Boolean sideMenuHintShown = mPrefs.getBoolean(sideMenuHintShownPref, false);
	    //Determine if the User has been displayed the Donation popup window
	    Boolean supportDialogShown = mPrefs.getBoolean(supportDialogShownPref, false);
	    //Time of the first run, used to delay the Donation popup window
	    long supportTimeHack = mPrefs.getLong(timeHackForSupportDialogPref, 0);
	    
	    if (!sideMenuHintShown) {
	    	showInfoDialog(mPrefs, sideMenuHintShownPref, getString(R.string.access_wx_maps_title), getString(R.string.access_wx_maps_msg));
		}
	    
	    // The first run only records the start time. A later run shows the donation dialog once
	    // 432,000,000 ms have passed; for example, six days is 518,400,000 ms.
	    if (!supportDialogShown && supportTimeHack == 0){ //first time anyone run app
    		SharedPreferences.Editor editor = mPrefs.edit();
    		editor.putBoolean(supportDialogShownPref, false);
    		editor.putLong(timeHackForSupportDialogPref, System.currentTimeMillis());
    		editor.commit();
	    }else if (!supportDialogShown && (System.currentTimeMillis() - supportTimeHack) > timeUntilShowSupportDialog){
	    	showDonateDialog(mPrefs, supportDialogShownPref);	    	
	    }
	    
	    //What's New screen is due when the build number increases,
	    //the disclaimer when the major version increases
	    Boolean welcomeScreenShown;
	    Boolean disclaimerShown;
		if (packageAppVersionName == null || packageBuild == -1){
			welcomeScreenShown = false; //Set this as false since some error occured
		    disclaimerShown = false; //Set this as false since some error occured
		}else{
	        // default to 0 so that it will display the welcome dialog on first running
	        int lastInstalledBuild = mPrefs.getInt(lastInstalledBuildPref, 0);
	        // The default " 0" yields a major version of 0, so any first install shows the
	        // disclaimer.
	        String lastInstalledAppVersionName = mPrefs.getString(lastInstalledVersionNamePref, " 0");
	        
	        // The major version is read from the first two characters. The version name must
	        // therefore start with two digits or with a digit and whitespace; for example, "12.3"
	        // gives 12.
	        int currentMajorVersion = Integer.parseInt(packageAppVersionName.substring(0, 2).trim());
	        int lastInstalledMajorVersion = Integer.parseInt(lastInstalledAppVersionName.substring(0, 2).trim());
	        
	        // A higher build number makes What's New due and stores the new build, so it appears
	        // once per build.
	        if (packageBuild > lastInstalledBuild) {
	        	welcomeScreenShown = false;
	        	SharedPreferences.Editor editor = mPrefs.edit();
	    		editor.putInt(lastInstalledBuildPref, packageBuild);
	    		editor.commit();			
	    	} else {
	    		welcomeScreenShown = true;
	    	}
	        
			// A higher major version makes the disclaimer due and stores the new version name.
			if (currentMajorVersion > lastInstalledMajorVersion){ //only show disclaimer on a major version change
				disclaimerShown = false;
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(lastInstalledVersionNamePref, packageAppVersionName);
				editor.commit();
			} else {
				disclaimerShown = true;
			}
		}

    	if (!disclaimerShown) {
    		String disclaimerTitle = getResources().getString(R.string.eula_title);
    		String disclaimerText = getResources().getString(R.string.eula_disclaimer);
    		TextView msgView = new TextView(getApplicationContext());
    		msgView.setText(disclaimerText);
    		msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.myfont_size_13));
        	new AlertDialog.Builder(MetamActivity.this)
        		.setIcon(android.R.drawable.ic_dialog_info)
        		.setTitle(disclaimerTitle)
        		.setView(msgView)
        		.setPositiveButton(
        				R.string.alert_dialog_i_accept,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putBoolean(disclaimerShownPref, true);
							editor.commit();
							dialog.dismiss();
							showOneTimeDialog(getString(R.string.whats_new_title), getString(R.string.whats_new_text), welcomeScreenShownPref);
        					}
        				})
        		 .setNegativeButton(
        				 R.string.alert_dialog_i_decline,
        				 new DialogInterface.OnClickListener() {
        					 // Declining the disclaimer closes the activity.
        					 public void onClick(DialogInterface dialog, int which) {
        						 finish();
        						 }
        					 }
        				 )
			.show();
    	}else if (!welcomeScreenShown) {
    		showOneTimeDialog(getString(R.string.whats_new_title), getString(R.string.whats_new_text), welcomeScreenShownPref);
    	}
	}
    
    /**
     * Shows the change log and marks the given key as seen right away, however the dialog is then
     * closed. The title and message parameters are not used.
     */
    private void showOneTimeDialog(String dialogTitle, String dialogMsg, String dialogPrefs) {
		ChangeLogDialog changeLogDialog = new ChangeLogDialog(this);
		changeLogDialog.show();
		// Save the state so we don't show this 1 time message again
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(dialogPrefs, true);
		editor.commit();
    }
    
    /**
     * Either button marks the dialog as shown. Closing it with Back leaves the flag unset, so it
     * appears again on the next launch.
     */
    public void showDonateDialog(final SharedPreferences prefMetam, final String dialogPrefName){
    	AlertDialog dlg = new AlertDialog.Builder(this).create();
    	dlg.setTitle(getString(R.string.support_dialog_title));
    	dlg.setIcon(android.R.drawable.ic_dialog_info);
    	dlg.setCancelable(true);
    	final MetamActivity activity = this;
    	dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Support Metam!", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dlg, int arg1) {
    			SharedPreferences.Editor editor = prefMetam.edit();
    			editor.putBoolean(dialogPrefName, true);
    			editor.commit();
    			startActivity(new Intent(activity, DonationsActivity.class));				  
    		}
    	});
    	dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "No thanks.", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dlg, int arg1) {
    			SharedPreferences.Editor editor = prefMetam.edit();
    			editor.putBoolean(dialogPrefName, true);
    			editor.commit();
    			dlg.dismiss();
    		}
    	});
    	dlg.setMessage(getString(R.string.support_dialog_msg));
    	dlg.show();
    }
    
    /**
     * Only "Do Not Show Again" stores the flag. "Remind Me Next Time" or Back leave it unset, so
     * the hint returns the next time it is triggered.
     */
    public void showInfoDialog(final SharedPreferences prefMetam, final String dialogPrefName, String title, String message){
    	AlertDialog dlg = new AlertDialog.Builder(this).create();
    	dlg.setTitle(title);
    	dlg.setIcon(android.R.drawable.ic_dialog_info);
    	dlg.setCancelable(true);
    	dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Do Not Show Again", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dlg, int arg1) {
    			SharedPreferences.Editor editor = prefMetam.edit();
    			editor.putBoolean(dialogPrefName, true);
    			editor.commit();
    		}
    	});
    	dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Remind Me Next Time", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dlg, int arg1) {
    			dlg.dismiss();
    		}
    	});
    	dlg.setMessage(message);
    	dlg.show();
    }


	/**
	 * Makes the current page's list rebind and redraw. It is called on every page change, every
	 * minute tick and after each refresh.
	 */
	private void updateDataAgeOnCurrentPage(){

    	//ensure data is up to date
    	MetarListFragment mlf = getFragmentByName(getCurrentPage());
    	if (mlf != null){
	    	MetarAdapter ma = mlf.ma;
			ma.notifyDataSetChanged();	    	
			mlf.metarListView.invalidate(); 
    	}
	} 
    
    private Boolean isCurrentPageFlightPath(){
    	SharedPreferences prefMetam = getPreferences(MODE_PRIVATE); 
    	String pageCheckText = prefMetam.getString(getCurrentPage(), ""); 
    	//determine if a page is a flight path and disable input if needed
    	if (pageCheckText.indexOf(";") >= 0){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Skipped while the airport box has focus. Preferences are re-read so that a changed time
     * format takes effect on the next tick. The subtitle is the time in GMT in that format,
     * followed by "Z".
     */
    private void runAtMinuteChange(){
    	// skip the clock update while the airport input has focus
    	if (airportInput == null || !airportInput.isFocused()){
        	mPrefs = PreferenceManager.getDefaultSharedPreferences(MetamActivity.this);
        	String timeFormat = mPrefs.getString("user_selected_time_format", "HH:mm yyyy-MM-dd");            	
        	SimpleDateFormat dateFormatGmt = new SimpleDateFormat(timeFormat);
        	dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        	getSupportActionBar().setSubtitle(dateFormatGmt.format(new Date()) + "Z");
       		updateDataAgeOnCurrentPage();
    	}
    }
    
	private LocationManager locationManager; 
	private LocationListener locationListener;
    /**
     * Dispatches side-menu buttons by view id. Most open WeatherChartActivity with a chart
     * constant; the others open a web page, a list of products, favorites or the Nav Canada
     * screen. Ids not listed do nothing.
     */
    public void ButtonOnClick(View v) {

		switch(v.getId()){

			// Favorite Charts menu
			case (R.id.favorite_charts):
				Intent intentChart = new Intent();
		        intentChart.setClass(this, com.calvato.metam.sidemenu.FavoriteChartsList.class); 
		        startActivity(intentChart);
				break;
			
			// Enroute charts menu
			case (R.id.us_adds_sigmet):
				launchChartActivity(WeatherChartActivity.CHART_US_ADDS_SIGMET);
				break;
			case (R.id.us_adds_oceanic_sigmet):
				launchChartActivity(WeatherChartActivity.CHART_US_ADDS_SIGMET_OCEANIC);
				break;
			case (R.id.us_unisys_composite):
				launchChartActivity(WeatherChartActivity.CHART_US_COMPOSITE);
				break;
			case (R.id.us_adds_pirep):
				launchChartActivity(WeatherChartActivity.CHART_US_ADDS_PIREP);
				break;
			case (R.id.us_adds_metar):
				launchChartActivity(WeatherChartActivity.CHART_US_ADDS_METAR);
				break;
			case (R.id.us_adds_satellite):				
				launchChartActivity(WeatherChartActivity.CHART_US_ADDS_SATELLITE);
				break;
			case (R.id.us_radar):
				launchChartActivity(WeatherChartActivity.CHART_US_RADAR);
				break;	
			case(R.id.us_rvr):
				launchWebPageActivity(getResources().getString(R.string.usRVR), "US RVR Monitor");
				break;
			case(R.id.us_adds_surface_prog):
				launchChartActivity(WeatherChartActivity.CHART_US_ADDS_SFC);
				break;
			case(R.id.us_adds_upper_air):
				launchChartActivity(WeatherChartActivity.CHART_US_ADDS_UA);
				break;
			case(R.id.us_adds_airmet):	
				launchChartActivity(WeatherChartActivity.CHART_US_ADDS_AIRMET);
				break;
			case(R.id.us_adds_gtg):	
				launchChartActivity(WeatherChartActivity.CHART_US_ADDS_GTG);
				break;
				
			case(R.id.us_adds_fa):
				Intent intentFA = new Intent();
				intentFA.setClass(this, ListWebActivity.class);
				// ListWebActivity receives two resource arrays: product names and the matching
				// URLs.
				intentFA.putExtra(ListWebActivity.PRODUCTS, getResources().getStringArray(R.array.adds_area_forecast_products)); 
				intentFA.putExtra(ListWebActivity.PRODUCT_URLS, getResources().getStringArray(R.array.adds_area_forecast_products_urls));
				startActivity(intentFA);
				break;		
			
			case(R.id.ak_aawu_obs):	
				launchChartActivity(WeatherChartActivity.CHART_AK_OBS);
				break;
			case(R.id.ak_aawu_sat):	
				launchChartActivity(WeatherChartActivity.CHART_AK_SAT);
				break;
			case(R.id.ak_aawu_forecasts):	
				launchChartActivity(WeatherChartActivity.CHART_AK_FORECAST);
				break;
			case(R.id.ak_aawu_sigwx):	
				launchChartActivity(WeatherChartActivity.CHART_AK_SIGWX);
				break;
				
			case(R.id.ak_airmet):
				Intent intentAirmetAK = new Intent();
				intentAirmetAK.setClass(this, ListWebActivity.class);
				intentAirmetAK.putExtra(ListWebActivity.PRODUCTS, getResources().getStringArray(R.array.ak_airmet_products)); 
				intentAirmetAK.putExtra(ListWebActivity.PRODUCT_URLS, getResources().getStringArray(R.array.ak_airmet_products_urls));
				startActivity(intentAirmetAK);
				break;				
				
			case(R.id.ak_fa):
				Intent intentFAAK = new Intent();
				intentFAAK.setClass(this, ListWebActivity.class);
				intentFAAK.putExtra(ListWebActivity.PRODUCTS, getResources().getStringArray(R.array.ak_area_forecast_products)); 
				intentFAAK.putExtra(ListWebActivity.PRODUCT_URLS, getResources().getStringArray(R.array.ak_area_forecast_products_urls));
				startActivity(intentFAAK);
				break;				
				
			case(R.id.global_satellite):
				launchChartActivity(WeatherChartActivity.CHART_GLOBAL_SATELLITE);
				break;
			case(R.id.global_satellite_atlantic):
				launchChartActivity(WeatherChartActivity.CHART_GLOBAL_SATELLITE_ATLANTIC);
				break;		
			case(R.id.global_satellite_pacific):
				launchChartActivity(WeatherChartActivity.CHART_GLOBAL_SATELLITE_PACIFIC);
				break;
			case(R.id.global_satellite_euafrica):
				launchChartActivity(WeatherChartActivity.CHART_GLOBAL_SATELLITE_EUROPE_AFRICA);
				break;
			case(R.id.global_satellite_other):
				launchChartActivity(WeatherChartActivity.CHART_GLOBAL_SATELLITE_OTHER);
				break;
			case(R.id.global_satellite_animated):
				launchChartActivity(WeatherChartActivity.CHART_GLOBAL_SATELLITE_ANIMATED);
				break;	
			case(R.id.global_eur_surface):
				launchChartActivity(WeatherChartActivity.CHART_EUROPE_SURFACE);
				break;	
			case(R.id.global_eur_ua):
				launchChartActivity(WeatherChartActivity.CHART_EUR_SIGWX);
				break;	
			case(R.id.global_nav_canada):
				//Nav Canada products are shown in their own activity
				Intent intent = new Intent();
		        intent.setClass(this, NavCanadaActivity.class);
				startActivity(intent);
				break;	
				
			case(R.id.global_upper_air):
				launchChartActivity(WeatherChartActivity.CHART_GLOBAL_UPPER_AIR);
				break;	
			case(R.id.global_high_sigwx):
				launchChartActivity(WeatherChartActivity.CHART_GLOBAL_HIGH_SIGWX);
				break;						

			case(R.id.jep_surface):
				launchChartActivity(WeatherChartActivity.CHART_JEP_SURFACE);
				break;	
			case(R.id.jep_ir_lightning):
				launchChartActivity(WeatherChartActivity.CHART_JEP_SAT);
				break;	
			case(R.id.jep_icing):
				launchChartActivity(WeatherChartActivity.CHART_JEP_ICING);
				break;	
			case(R.id.jep_turb):
				launchChartActivity(WeatherChartActivity.CHART_JEP_TURB);
				break;	
			case(R.id.jep_high_sigwx):
				launchChartActivity(WeatherChartActivity.CHART_JEP_HIGH_SIGWX);
				break;	
			case(R.id.jep_ua):
				launchChartActivity(WeatherChartActivity.CHART_JEP_UA);
				break;	
			case(R.id.jep_help):
				launchChartActivity(WeatherChartActivity.CHART_JEP_HELP);
				break;	
				
			case(R.id.ops_us_airport_status):
				launchWebPageActivity(getResources().getString(R.string.opsAirportStatus), "US Airport Status");
				break;
			case(R.id.ops_us_atc_status):
				launchWebPageActivity(getResources().getString(R.string.opsAirspaceStatus), "US Airspace Status");
				break;
			case(R.id.ops_nat):
				launchChartActivity(WeatherChartActivity.CHART_OPS_NAT);
				break;					
		}
	}
    
    private void launchWebPageActivity(String url, String title){
		Intent intentOpsApt = new Intent();
        intentOpsApt.setClass(this, com.calvato.metam.sidemenu.WebDisplayActivity.class);
        intentOpsApt.putExtra("WebTitle", title);
        intentOpsApt.putExtra("WebURL", url);
        startActivity(intentOpsApt);
    }
    
    /**
     * The AIRMET times are attached for every chart type and may be null.
     */
    private void launchChartActivity(int chartType){
		Intent intent = new Intent();
        intent.setClass(this, com.calvato.metam.sidemenu.WeatherChartActivity.class);
        intent.putExtra(WeatherChartActivity.CHART_TYPE, chartType);
        intent.putStringArrayListExtra("AIRMETTimes", getAIRMETTimes());
        startActivity(intent);
    }
    
    /**
     * Method to clear the app cache directory
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }
     
    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, returning false. A
     * plain file is deleted directly. When given the cache directory, the directory itself is
     * deleted too.
     */
    public static boolean deleteDir(File dir) {
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    
    /**
     * Method to refresh the displayed data of the page
     */
    public void refreshThisPage() {
    	// Reloads the current page from its saved stations without downloading. Nothing happens if
    	// no fragment is attached.
    	MetarListFragment mlf = getFragmentByName(getCurrentPage());
    	if (mlf != null){
	    	mlf.refreshAllSavedStations();
	    	mlf.ma.notifyDataSetChanged();
    	}
    }
    
    /**
     * Sets up the shared ImageLoader with disk caching, clears its disk cache, then preloads each
     * favorite chart image. Favorites arrive as "|"-separated entries, each ";"-separated with the
     * image URL as the third field.
     */
    private void cacheFavoriteCharts(String[] favCharts){
    	
		// Create global configuration and initialize ImageLoader with this configuration
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.RGB_565) 
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();        				
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		//Clear the cache
		imageLoader.clearDiscCache();
	
    	// An empty preference splits into one empty string, which means there are no favorites.
    	if (favCharts.length == 1 && favCharts[0].equals("")){
    		//user does not have any favorite charts, skip loading the cached images
    	}else{
	    	for (String item: favCharts){
	    		String imageURL = item.split(";")[2];
	    		//if the item is not cached, let's do it
	    		File cachedImage = ImageLoader.getInstance().getDiscCache().get(imageURL);
				// The disk cache was cleared just above, so this check normally finds no file and
				// each favorite is downloaded again.
				if (!cachedImage.exists()){
		    		// Loaded only to fill the disk cache; the listener does nothing with the
		    		// bitmap.
		    		imageLoader.loadImage(imageURL, defaultOptions, new SimpleImageLoadingListener() {
		    			@Override
		    			 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		    			   //do nothing
		    			 }
		    			});
				}
			}
    	}
    }
}
