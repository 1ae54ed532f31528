/*
 * Shows one weather chart picked by the CHART_TYPE intent extra, and lets the user move between
 * related charts with three action-bar submenus, fling gestures and a favourite toggle. onCreate
 * sets the title, the navigation mode (navType) and an optional one-time info dialog.
 * onCreateOptionsMenu then loads the chart's caption and URL-fragment arrays, fills the submenus
 * (group ID = chart type, item ID = array index) and loads index 0. Later menu picks and flings
 * change the shared left, middle and right indices, rebuild a URL from those arrays and hand it to
 * loadImage or the WebView. Favourites are one preference string that the add, remove and icon
 * methods all parse the same way, and a time-tick receiver keeps the subtitle on UTC between
 * onStart and onStop.
 */
package com.calvato.metam.sidemenu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.calvato.metam.R;
import com.calvato.metam.utils.InfoDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Activity to display various weather charts
 */
public class WeatherChartActivity extends SherlockActivity {
	/**
	 * Bundle keys under which onSaveInstanceState stores the three current indices and the end of
	 * onCreate reads them back.
	 */
	private static final String LEFT_SPINNER_POS = "LeftSpinnerPosition";
	private static final String MIDDLE_SPINNER_POS = "MiddleSpinnerPosition";
	private static final String RIGHT_SPINNER_POS = "RightSpinnerPosition";

	/**
	 * Fling thresholds used by GestureListener.onFling. The finger must travel more than 120
	 * pixels along an axis and move faster than 200 pixels per second on that same axis. A
	 * 100-pixel flick is ignored however fast it is, and a 150-pixel drag at 150 pixels per second
	 * is ignored too.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Directions passed to the Adjacent...URL helpers, each named from where the finger starts to
	 * where it ends. SWIPE_RIGHT_TO_LEFT is a fling whose end X is smaller than its start X.
	 */
	public static final int SWIPE_TOP_TO_BOTTOM = 0;
	public static final int SWIPE_BOTTOM_TO_TOP = 1;
	public static final int SWIPE_LEFT_TO_RIGHT = 2;
	public static final int SWIPE_RIGHT_TO_LEFT = 3;

	/**
	 * Values of navType. NAV_STATIC turns flings off. NAV_HORIZONTAL lets horizontal flings step
	 * the right index. NAV_HORIZONTAL_VERTICAL also uses vertical flings, either to step the
	 * middle index or to jump to a neighbouring map. An int field starts at 0, so a chart type
	 * that never assigns navType behaves as static.
	 */
	public static final int NAV_STATIC = 0;
	public static final int NAV_HORIZONTAL = 1;
	public static final int NAV_HORIZONTAL_VERTICAL = 2;

	/**
	 * Positions of the left, middle and right action items in the inflated menu.
	 * onCreateOptionsMenu fetches the submenus by these positions, so the menu resource must keep
	 * that order. The same values also serve as submenu group IDs, where 1 and 2 coincide with
	 * CHART_US_ADDS_UA and CHART_US_ADDS_AIRMET.
	 */
	public static final int FIRST_POSITION = 1;
	public static final int SECOND_POSITION = 2;
	public static final int ZERO_POSITION = 0;

	/**
	 * Each value is the intent extra that selects the chart and also its submenu group ID.
	 */
	public static final int CHART_US_ADDS_SFC = 0;
	public static final int CHART_US_ADDS_UA = 1;
	public static final int CHART_US_ADDS_AIRMET = 2;
	public static final int CHART_US_ADDS_SIGMET = 3;
	public static final int CHART_US_ADDS_SIGMET_OCEANIC = 4;
	public static final int CHART_US_ADDS_PIREP = 5;
	public static final int CHART_US_ADDS_METAR = 6;
	public static final int CHART_US_ADDS_SATELLITE = 7;
	public static final int CHART_US_RADAR = 8;
	public static final int CHART_GLOBAL_SATELLITE = 9;
	public static final int CHART_GLOBAL_HIGH_SIGWX = 10;
	public static final int CHART_GLOBAL_UPPER_AIR = 11;
	public static final int CHART_US_COMPOSITE = 12;
	public static final int CHART_EUROPE_SURFACE = 13;
	public static final int CHART_GLOBAL_SATELLITE_ATLANTIC = 14;
	public static final int CHART_GLOBAL_SATELLITE_PACIFIC = 15;
	public static final int CHART_GLOBAL_SATELLITE_OTHER = 16;
	public static final int CHART_GLOBAL_SATELLITE_ANIMATED = 17;
	public static final int CHART_GLOBAL_SATELLITE_EUROPE_AFRICA = 18;
	public static final int CHART_RUSSIA_SURFACE = 19;
	public static final int CHART_RUSSIA_UA = 20;
	public static final int CHART_AK_OBS = 21;
	public static final int CHART_AK_FORECAST = 22;
	public static final int CHART_AK_SIGWX = 23;
	public static final int CHART_EUR_SIGWX = 24;
	public static final int CHART_US_ADDS_FA = 25;
	public static final int CHART_OPS_NAT = 26;

	/**
	 * The seven JEP types share one info-dialog key. All except JEP_HELP take their location list
	 * from the country preference read in onCreateOptionsMenu.
	 */
	public static final int CHART_JEP_SURFACE = 27;
	public static final int CHART_JEP_SAT = 28;
	public static final int CHART_JEP_ICING = 29;
	public static final int CHART_JEP_TURB = 30;
	public static final int CHART_JEP_HIGH_SIGWX = 31;
	public static final int CHART_JEP_UA = 32;
	public static final int CHART_JEP_HELP = 33;

	public static final int CHART_US_ADDS_GTG = 34;

	public static final int CHART_AK_SAT = 35;

	/**
	 * CHART_TYPE is the intent extra key read in onCreate. FAVORITE_CHARTS is the
	 * default-preferences key of the favourites string, whose entries are title;caption;url joined
	 * by a vertical bar.
	 */
	public static final String CHART_TYPE = "chart_type";
	public static final String FAVORITE_CHARTS = "FavoriteCharts";

	/**
	 * chartType is fixed in onCreate and drives every switch in this class. navType only affects
	 * how onFling reacts.
	 */
	private int chartType;
	private int navType;
	private ImageViewTouch iv;
	private WebView wv;
	/**
	 * Caption of the current chart. Its text is also half of the favourites key, so any change to
	 * a caption's wording also changes which stored favourite matches it.
	 */
	private TextView chartMsg;
	/**
	 * Progress indicator that loadImage shows while the image loader works and hides on
	 * completion, failure or cancellation.
	 */
	private ProgressBar mProgress;

	/**
	 * Item IDs of the four action items, captured in onCreateOptionsMenu so that
	 * onOptionsItemSelected can tell top-level taps from submenu picks.
	 */
	private int leftActionItemID;
	private int middleActionItemID;
	private int rightActionItemID;
	private int favActionItemID;
	/**
	 * Kept as fields because the radar handling and setFavoriteChartIcon change these items' icon,
	 * title and enabled state after the menu is built.
	 */
	private MenuItem middleAction;
	private MenuItem favAction;

	/**
	 * Indices into the right, middle and left name and target arrays. Every URL builder reads
	 * them, so each must stay below the length of the array loaded for the current chart. They
	 * survive activity recreation through the saved-instance Bundle.
	 */
	private int currentRightItemShown; // Current right menu selection
	private int currentMiddleItemShown; // Current middle menu selection
	private int currentLeftItemShown; // Current left menu selection

	/**
	 * Time fragments from the AIRMETTimes extra. AirmetURL indexes this list with the right index,
	 * and all AIRMET setup and menu handling is skipped when it is null.
	 */
	private ArrayList<String> airmetTimes;
	/**
	 * Each Names array holds captions, and the matching Targets array holds full URLs or URL
	 * fragments at the same index. Some chart types load only names and build the address in code
	 * instead (GlobalWindTempURL, RegionalSatelliteURL, EuropeUpperAirURL).
	 */
	private String[] leftItemNames; // Chart Name for left button
	private String[] leftItemTargets; // Chart Target for left button
	private String[] middleItemNames; // Chart Name for middle button
	private String[] middleItemTargets; // Chart Target for middle button
	private String[] rightItemNames; // Chart Name for right button
	private String[] rightItemTargets; // Chart Target for right button
	/**
	 * Loop-page addresses parallel to the radar left targets. An empty entry means that location
	 * has no loop, and the radar menu handler then keeps the Animate item disabled.
	 */
	private String[] usRadarLoopURLs;

	/**
	 * Record which action item opened the submenu. The next submenu pick updates the left index,
	 * the middle index, or the right index when both flags are false.
	 */
	private boolean isMiddleActionItemTap;
	private boolean isLeftActionItemTap;
	/**
	 * True while the radar loop shows in the WebView instead of the still image. Within this
	 * class, only the radar Animate toggle and the radar menu handler change it.
	 */
	boolean isRadarAnimated;
	/**
	 * Preference key for the chart's one-time info dialog. It stays empty for chart types without
	 * a dialog, which turns updateDialogPrefs into a no-op.
	 */
	private String dialogPrefsName;
	private SharedPreferences mPrefs;

	/**
	 * mActivity supplies the Context for the altitude toast. timeTick is created and registered in
	 * onStart and unregistered in onStop.
	 */
	private SherlockActivity mActivity;
	private BroadcastReceiver timeTick;

	/**
	 * The loader comes from the library's shared instance, and defaultOptions is passed again on
	 * each display call. lastLoadedURL remembers the last image address so that the favourite
	 * toggle can store it with the entry.
	 */
	protected ImageLoader imageLoader;
	private DisplayImageOptions defaultOptions;
	private String lastLoadedURL;

	/** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Prepares views, the image loader, title, navType and info dialog. The chart arrays and
		// the first image are left to onCreateOptionsMenu, which runs later.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_chart);

		// The caller must supply extras. CHART_TYPE selects the chart, and AIRMETTimes is needed
		// only by the AIRMET type.
		Bundle extras = getIntent().getExtras();
		chartType = extras.getInt(CHART_TYPE);
		airmetTimes = extras.getStringArrayList("AIRMETTimes");

		mActivity = this;
		// Stays empty unless the switch below assigns a dialog key, so updateDialogPrefs writes
		// nothing for charts without a dialog.
		dialogPrefsName = "";

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads the stored favourites once at creation, before any view is set up;
		// createMapFavorites describes the parsing.
		createMapFavorites();

		iv = (ImageViewTouch) findViewById(R.id.chartViewer);
		// Sets fit-to-screen and a minimum zoom of 1.0. The touch listener below treats a scale of
		// 1.0 or less as not zoomed in, and only then passes touches to the fling detector.
		iv.setFitToScreen(true);
		float mScaleFactor = 1.0f;
		iv.setMinZoom(mScaleFactor);

		chartMsg = (TextView) findViewById(R.id.chart_message);

		wv = (WebView) findViewById(R.id.animGIFViewer);
		// The WebView starts hidden. Only the animated satellite type, the radar loop and the
		// later NAT entries swap it in place of the image view.
		wv.setBackgroundColor(Color.TRANSPARENT);

		WebSettings ws = wv.getSettings();
		ws.setLoadWithOverviewMode(true);
		ws.setBuiltInZoomControls(true);

		// setDisplayZoomControls exists only from Honeycomb on, so the version check stops older
		// devices from calling a missing method. Built-in pinch zoom stays on while the on-screen
		// buttons are hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			ws.setDisplayZoomControls((false));

		wv.setVisibility(View.GONE);

		// Defaults used before any restore. The saved Bundle handled at the end of onCreate
		// overwrites them when the activity is recreated.
		currentRightItemShown = ZERO_POSITION;
		currentMiddleItemShown = ZERO_POSITION;
		currentLeftItemShown = ZERO_POSITION;
		// The radar loop starts off, so the first radar location is shown as a still image.
		isRadarAnimated = false;

		// Restore preferences
		@SuppressWarnings("deprecation")
		SharedPreferences prefMetam = getPreferences(MODE_PRIVATE);

		// Load Universal Image Loader
		defaultOptions = new DisplayImageOptions.Builder()
		.cacheOnDisc(true)
		.resetViewBeforeLoading(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();		

		// The display options cache images to disc, clear the view before each load, decode as
		// RGB_565 and scale exactly. The configuration makes those options the default and keeps
		// only one size of each image in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.denyCacheImageMultipleSizesInMemory()
		.defaultDisplayImageOptions(defaultOptions)
		.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// Sets the title and navType for each chart type. It opens the InfoDialog while the
		// activity preference under dialogPrefsName is still true. getBoolean(..., true) means a
		// key that was never written counts as not yet shown, so every dialog appears on first
		// use.
		switch (chartType) {
		case CHART_US_ADDS_SFC: // US ADDS Surface Progs
			getSupportActionBar().setTitle(R.string.chart_surface_prog_title);
			navType = NAV_HORIZONTAL;
			dialogPrefsName = "US_SURFACE";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.nav_title_surface_chart),
						getString(R.string.chart_horz), false);
			break;
		case CHART_US_ADDS_UA: // US ADDS Upper Air
			getSupportActionBar().setTitle(R.string.chart_upper_air_title);
			navType = NAV_HORIZONTAL_VERTICAL;
			dialogPrefsName = "US_UPPER_AIR";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.nav_title_upper_air),
						getString(R.string.chart_horz_vert), false);
			break;
		case CHART_US_ADDS_AIRMET: // US ADDS AIRMET Charts
			// Without AIRMETTimes, the title and navType are left unset, so navType stays 0
			// (NAV_STATIC). The menu setup and menu handler then also skip loading.
			if (airmetTimes != null)
			{
				getSupportActionBar().setTitle(R.string.chart_airmet_title);
				navType = NAV_HORIZONTAL;
				dialogPrefsName = "US_AIRMET";
				if (prefMetam.getBoolean(dialogPrefsName, true))
					new InfoDialog(this, getString(R.string.nav_title_airmet),
							getString(R.string.chart_horz), false);
			}
			break;
		case CHART_US_ADDS_SIGMET: // US ADDS SIGMET Charts
			getSupportActionBar().setTitle(R.string.chart_sigmet_title);
			// Types that set only a title and NAV_STATIC leave dialogPrefsName empty, so they
			// never show an info dialog.
			navType = NAV_STATIC;
			break;
		case CHART_US_ADDS_SIGMET_OCEANIC: // US ADDS Oceanic SIGMET Charts
			getSupportActionBar().setTitle(R.string.chart_oceanic_sigmet_title);
			navType = NAV_STATIC;
			break;
		case CHART_US_ADDS_PIREP: // US ADDS PIREP Charts
			getSupportActionBar().setTitle(R.string.chart_pirep_title);
			navType = NAV_STATIC;
			break;
		case CHART_US_ADDS_METAR: // US ADDS METAR Charts
			getSupportActionBar().setTitle(R.string.chart_metar_title);
			navType = NAV_HORIZONTAL_VERTICAL;
			dialogPrefsName = "US_METAR";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.nav_title_metar),
						getString(R.string.chart_adjacent_location), false);
			break;
		case CHART_US_ADDS_SATELLITE: // US ADDS Satellite Charts
			getSupportActionBar().setTitle(R.string.chart_satellite_title);
			navType = NAV_HORIZONTAL_VERTICAL;
			dialogPrefsName = "US_SATELLITE";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this,
						getString(R.string.nav_title_satellite),
						getString(R.string.chart_adjacent_location), false);
			break;
		case CHART_US_RADAR: // US ADDS Radar Charts
			getSupportActionBar().setTitle(R.string.chart_radar_title);
			navType = NAV_HORIZONTAL_VERTICAL;
			dialogPrefsName = "US_RADAR";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.check_chart_time_msg),
						getString(R.string.radar_age_message) + "\n\n"
								+ getString(R.string.chart_adjacent_radar),
						true);
			break;
		case CHART_GLOBAL_SATELLITE: // GLOBAL Satellite Charts
			getSupportActionBar().setTitle(R.string.chart_global_satellite_title);
			navType = NAV_STATIC;
			break;
		case CHART_GLOBAL_HIGH_SIGWX: // High SIGWX
			getSupportActionBar().setTitle(R.string.chart_24h_high_sigwx_title);
			navType = NAV_STATIC;
			dialogPrefsName = "SIGWX_MERCATOR";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.check_chart_time_msg),
						getString(R.string.highwx_time_msg), true);
			break;
		case CHART_GLOBAL_UPPER_AIR: // Global Upper Air
			getSupportActionBar().setTitle(R.string.chart_global_upper_air_title);
			navType = NAV_HORIZONTAL_VERTICAL;
			dialogPrefsName = "GLOBAL_UPPER_AIR";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.nav_title_upper_air),
						getString(R.string.chart_horz_vert), false);
			break;
		case CHART_US_COMPOSITE: // Composite Charts
			getSupportActionBar().setTitle(R.string.chart_composite_title);
			navType = NAV_STATIC;
			break;
		case CHART_EUROPE_SURFACE: // Europe Surface Charts
			getSupportActionBar().setTitle(R.string.chart_eur_surface_title);
			navType = NAV_HORIZONTAL;
			dialogPrefsName = "EUR_SURFACE";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.nav_title_surface_chart),
						getString(R.string.chart_horz), false);
			break;
		case CHART_GLOBAL_SATELLITE_ATLANTIC: // Global Satellite Atlantic
			getSupportActionBar().setTitle(R.string.chart_satellite_atlantic_title);
			navType = NAV_STATIC;
			break;
		case CHART_GLOBAL_SATELLITE_PACIFIC: // Global Satellite Pacific
			getSupportActionBar().setTitle(R.string.chart_satellite_pacific_title);
			navType = NAV_STATIC;
			break;
		case CHART_GLOBAL_SATELLITE_OTHER: // Global Satellite Other
			getSupportActionBar().setTitle(R.string.chart_satellite_other_title);
			navType = NAV_STATIC;
			break;
		case CHART_GLOBAL_SATELLITE_ANIMATED: // Satellite Global Animated
			getSupportActionBar().setTitle(R.string.chart_satellite_animated_title);
			navType = NAV_STATIC;
			break;
		case CHART_GLOBAL_SATELLITE_EUROPE_AFRICA: // Satellite Global EuAfrica
			getSupportActionBar().setTitle(R.string.chart_satellite_euafrica_title);
			navType = NAV_STATIC;
			break;
		case CHART_RUSSIA_SURFACE: // Russia Surface Charts
			getSupportActionBar().setTitle(R.string.chart_russia_surface_title);
			navType = NAV_STATIC;
			break;
		case CHART_RUSSIA_UA: // Russia Upper Air Charts
			getSupportActionBar().setTitle(R.string.chart_russia_ua_title);
			navType = NAV_STATIC;
			break;
		case CHART_AK_OBS: // Alaska Surface Charts
			getSupportActionBar().setTitle(R.string.chart_ak_obs_title);
			navType = NAV_HORIZONTAL_VERTICAL;
			dialogPrefsName = "AK_OBS";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.nav_title_surf_obs),
						getString(R.string.chart_adjacent_map), false);
			break;
		case CHART_AK_FORECAST: // Alaska Forecast Charts
			getSupportActionBar().setTitle(R.string.chart_ak_forecast_title);
			navType = NAV_STATIC;
			break;
		case CHART_AK_SAT: // Alaska Satellite Charts
			getSupportActionBar().setTitle(R.string.chart_ak_satellite_title);
			navType = NAV_STATIC;
			break;
		case CHART_AK_SIGWX: // Alaska SIGWX Charts
			getSupportActionBar().setTitle(R.string.chart_ak_sigwx_title);
			navType = NAV_HORIZONTAL;
			dialogPrefsName = "AK_SIGNWX";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.nav_title_sigwx_forecast),
						getString(R.string.chart_horz), false);
			break;
		case CHART_EUR_SIGWX: // European Upper Air Charts
			getSupportActionBar().setTitle(R.string.chart_europe_upper_air_title);
			navType = NAV_HORIZONTAL;
			dialogPrefsName = "EUR_SIGWX";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.nav_title_upper_air),
						getString(R.string.eur_highwx_time_msg), false);
			break;
		case CHART_OPS_NAT: // NAT tracks on OPS Charts
			getSupportActionBar().setTitle(R.string.chart_ops_nat_title);
			navType = NAV_STATIC;
			break;
		case CHART_JEP_ICING:
		case CHART_JEP_TURB:
		case CHART_JEP_UA:
		case CHART_JEP_SAT:
		case CHART_JEP_SURFACE:
		case CHART_JEP_HIGH_SIGWX:
		case CHART_JEP_HELP:
			// All seven JEP types share one dialog key. Once false is stored for one of them, the
			// dialog is skipped for the others as well.
			dialogPrefsName = "JEPPESEN_CHARTS";
			if (prefMetam.getBoolean(dialogPrefsName, true)) {
				new InfoDialog(this, getString(R.string.chart_jep_charts_title),
						getString(R.string.chart_jep_charts_msg), false);
			}
			getSupportActionBar().setTitle(R.string.chart_jep_title);
			navType = NAV_STATIC; // Most of them are static (but some are multiparms)
			// Only icing, turbulence and upper-air have location, altitude and time lists to step
			// through. Surface, satellite, high SIGWX and help stay static.
			if ( chartType == CHART_JEP_ICING || chartType == CHART_JEP_TURB || chartType == CHART_JEP_UA)
				navType = NAV_HORIZONTAL_VERTICAL;
			break;
		case CHART_US_ADDS_GTG:
			getSupportActionBar().setTitle(R.string.chart_gtg_title);
			navType = NAV_HORIZONTAL_VERTICAL;
			dialogPrefsName = "US_GTG";
			if (prefMetam.getBoolean(dialogPrefsName, true))
				new InfoDialog(this, getString(R.string.nav_title_gtg),
						getString(R.string.chart_horz_vert), false);
			break;
		default:
			break;
		}

		// Set Home button activation
		ActionBar bar = getSupportActionBar();
		// The home button is handled in onOptionsItemSelected, which finishes the activity.
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);

		// Progress Bar
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		mProgress.setVisibility(View.GONE);

		// Flings on the chart image drive navigation through GestureListener.
		final GestureDetector gdt = new GestureDetector(this,
				new GestureListener());
		iv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Passes the touch to the gesture detector only for a single finger, with no pinch
				// in progress and a scale of at most 1.0, and then consumes it by returning true.
				// When zoomed in or pinching, it returns false so the ImageViewTouch handles pan
				// and zoom itself.
				if (iv.getScrollEnabled() && event.getPointerCount() <= 1
						&& !iv.getScaleDetector().isInProgress()
						&& !(iv.getScale() > 1.0f)) {
					gdt.onTouchEvent(event);
					return true;
				} else
					return false;
			}
		});

		// Restores the indices after recreation. onCreateOptionsMenu still loads index 0 for most
		// types; the animated satellite load and later menu and fling handling read the restored
		// values.
		if (savedInstanceState != null) {
			currentRightItemShown = savedInstanceState
					.getInt(RIGHT_SPINNER_POS);
			currentMiddleItemShown = savedInstanceState
					.getInt(MIDDLE_SPINNER_POS);
			currentLeftItemShown = savedInstanceState
					.getInt(LEFT_SPINNER_POS);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// ACTION_TIME_TICK reaches only receivers registered at runtime, so a receiver is
		// registered on each start. The direct call fills the subtitle at once instead of waiting
		// up to a minute for the first tick.
		IntentFilter filterTimeTick = new IntentFilter(Intent.ACTION_TIME_TICK);
		timeTick = new TimeTickReceiver();
		registerReceiver(timeTick, filterTimeTick);
		runAtMinuteChange();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Must pair with the registration in onStart. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(timeTick);
	}

	// invoked when the activity may be temporarily destroyed, save the instance
	// state here
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the three indices are saved. The chart type comes back from the intent, and
		// onCreateOptionsMenu reloads the arrays.
		super.onSaveInstanceState(outState);

		// Save the current drop down list selections
		outState.putInt(LEFT_SPINNER_POS, currentLeftItemShown);
		outState.putInt(MIDDLE_SPINNER_POS, currentMiddleItemShown);
		outState.putInt(RIGHT_SPINNER_POS, currentRightItemShown);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Builds the action bar for the chart type. It sets default icons and titles, then per
		// type hides unused items, loads the name and target arrays, fills the submenus and shows
		// the first chart. onOptionsItemSelected and onFling index the arrays assigned here.
		MenuInflater inflater = getSupportMenuInflater ();
		inflater.inflate(R.menu.menu_weather_chart_actionbar, menu);

		MenuItem leftAction = menu.findItem(R.id.menu_left_action);
		middleAction = menu.findItem(R.id.menu_middle_action);
		MenuItem rightAction = menu.findItem(R.id.menu_right_action);
		favAction = menu.findItem(R.id.menu_favorite);

		// Default labels that many cases override. The middle title is later compared with the
		// exact strings "Help" and "Animate" to choose its action.
		leftAction.setIcon(R.drawable.ic_product);
		middleAction.setIcon(R.drawable.ic_altitude);
		rightAction.setIcon(R.drawable.ic_time);
		favAction.setIcon(R.drawable.ic_not_favorite);

		leftAction.setTitle("Product");
		middleAction.setTitle("Altitude");
		rightAction.setTitle("Time");
		favAction.setTitle(getString(R.string.add_to_favorites));

		// Item IDs come from the menu resource. Submenu entries get small index IDs, and the
		// handler checks these four IDs first.
		leftActionItemID = leftAction.getItemId();
		middleActionItemID = middleAction.getItemId();
		rightActionItemID = rightAction.getItemId();
		favActionItemID = favAction.getItemId();

		// Submenus are fetched by positions 0, 1 and 2 and cleared, so building the menu again
		// does not append duplicate entries.
		SubMenu leftSub = menu.getItem(ZERO_POSITION).getSubMenu();
		leftSub.clear();
		SubMenu middleSub = menu.getItem(FIRST_POSITION).getSubMenu();
		middleSub.clear();
		SubMenu rightSub = menu.getItem(SECOND_POSITION).getSubMenu();
		rightSub.clear();

		/////////////////////////////////////////////////
		// Pick JEP Location depending on user selected country
		String[] jepLocationNames = new String[5];
		String[] jepLocationTargets = new String[5];
		if (chartType == CHART_JEP_SURFACE || chartType == CHART_JEP_SAT || chartType == CHART_JEP_HIGH_SIGWX
				|| chartType == CHART_JEP_TURB || chartType == CHART_JEP_ICING || chartType == CHART_JEP_UA) {
			// The country preference (default "Europe") is matched by substring in the order
			// Europe, United, Canada, Australia. Any value matching none of these falls to the
			// last pair. Each names array and its component array must have equal length, because
			// they share indices.
			if (mPrefs.getString("user_selected_wxchart_jep_country", "Europe").contains("Europe")) {
				jepLocationNames = getResources().getStringArray(R.array.jep_location_eu);
				jepLocationTargets = getResources().getStringArray(R.array.jep_location_eu_component);   	
			} else if (mPrefs.getString("user_selected_wxchart_jep_country", "Europe").contains("United")) {
				jepLocationNames = getResources().getStringArray(R.array.jep_location_us);
				jepLocationTargets = getResources().getStringArray(R.array.jep_location_us_component);   	
			} else if (mPrefs.getString("user_selected_wxchart_jep_country", "Europe").contains("Canada")) {
				jepLocationNames = getResources().getStringArray(R.array.jep_location_ca);
				jepLocationTargets = getResources().getStringArray(R.array.jep_location_ca_component);   	
			} else if (mPrefs.getString("user_selected_wxchart_jep_country", "Europe").contains("Australia")) {
				jepLocationNames = getResources().getStringArray(R.array.jep_location_au);
				jepLocationTargets = getResources().getStringArray(R.array.jep_location_au_component);   	
			} else {
				jepLocationNames = getResources().getStringArray(R.array.jep_location_mx);
				jepLocationTargets = getResources().getStringArray(R.array.jep_location_mx_component);
			}
		}
		/////////////////////////////////////////////////

		switch (chartType) {
		case CHART_US_ADDS_SFC: // US ADDS Surface Progs
			leftAction.setVisible(false);
			middleAction.setVisible(false);
			rightItemNames = getResources().getStringArray(R.array.adds_surface_prog_list);
			rightItemTargets = getResources().getStringArray(R.array.adds_surface_prog_times_url);
			// Group 0 equals CHART_US_ADDS_SFC, the case onOptionsItemSelected switches on. A
			// picked entry's item ID m becomes the right index.
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(0, m, m, rightItemNames[m]);
			loadImage(rightItemTargets[0]);
			chartMsg.setText(rightItemNames[0]);
			break;
		case CHART_US_ADDS_UA: // US ADDS Upper Air
			leftItemNames = getResources().getStringArray(R.array.adds_upper_air_products);
			leftItemTargets = getResources().getStringArray(R.array.adds_upper_air_products_file_name_component);   	
			middleItemNames = getResources().getStringArray(R.array.adds_upper_air_altitude);
			middleItemTargets = getResources().getStringArray(R.array.adds_upper_air_altitude_file_name_component);
			rightItemNames = getResources().getStringArray(R.array.adds_upper_air_time);
			rightItemTargets = getResources().getStringArray(R.array.adds_upper_air_time_file_name_component);
			// FIRST_POSITION is 1, which equals CHART_US_ADDS_UA, so these entries route back to
			// the upper-air case.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION, m, m, leftItemNames[m]);
			for (int m = 0; m < middleItemNames.length; m++)
				middleSub.add(FIRST_POSITION, m, m, middleItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(FIRST_POSITION, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + middleItemNames[0] + " - " + rightItemNames[0]);
			// The address joins the time, altitude and product fragments; see UpperAirURL.
			loadImage(UpperAirURL(0, 0, 0));
			break;
		case CHART_US_ADDS_AIRMET: // US ADDS AIRMET Charts
			middleAction.setVisible(false);
			// SECOND_POSITION is 2, the AIRMET type. The right names come from resources, but
			// AirmetURL reads time fragments from airmetTimes at the same index, so the extra
			// needs at least as many entries as this names array.
			if (airmetTimes != null)
			{
				leftItemNames = getResources().getStringArray(R.array.adds_airmet_products);
				leftItemTargets = getResources().getStringArray(R.array.adds_airmet_products_file_name_component);   	
				rightItemNames = getResources().getStringArray(R.array.adds_airmet_times);
				for (int m = 0; m < leftItemNames.length; m++)
					leftSub.add(SECOND_POSITION, m, m, leftItemNames[m]);
				for (int m = 0; m < rightItemNames.length; m++)
					rightSub.add(SECOND_POSITION, m, m, rightItemNames[m]);
				chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
				loadImage(AirmetURL(0, 0));
			}
			break;
		case CHART_US_ADDS_SIGMET: // US ADDS SIGMET Charts
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			// Single-list types: only the left submenu is shown, and its targets are complete
			// image addresses.
			leftItemNames = getResources().getStringArray(R.array.adds_sigmet_products);
			leftItemTargets = getResources().getStringArray(R.array.adds_sigmet_products_url);   	
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_US_ADDS_SIGMET, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_US_ADDS_SIGMET_OCEANIC: // US ADDS Oceanic SIGMET Charts
			// The left slot is relabelled as a location picker with a map icon. Its handling is
			// the same as a product list.
			leftAction.setIcon(R.drawable.ic_map);
			leftAction.setTitle("Location");
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.adds_oceanic_sigmet_products);
			leftItemTargets = getResources().getStringArray(R.array.adds_oceanic_sigmet_products_url);   	
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_US_ADDS_SIGMET_OCEANIC, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_US_ADDS_PIREP: // US ADDS PIREP Charts
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.adds_pirep_products);
			leftItemTargets = getResources().getStringArray(R.array.adds_pirep_products_url);   	
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_US_ADDS_PIREP, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_US_ADDS_METAR: // US ADDS Mosaic METARs
			leftAction.setIcon(R.drawable.ic_map);
			leftAction.setTitle("Location");
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.adds_metar_products);
			leftItemTargets = getResources().getStringArray(R.array.adds_metar_products_url);   	
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_US_ADDS_METAR, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_US_ADDS_SATELLITE: // US ADDS Satellite Products
			middleAction.setVisible(false);
			// The image address is the location fragment followed by the product fragment (right +
			// left). The Europe/Africa satellite and Russia upper-air types join them the other
			// way round.
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			leftItemNames = getResources().getStringArray(R.array.adds_satellite_products);
			leftItemTargets = getResources().getStringArray(R.array.adds_satellite_products_file_name_component);   	
			rightItemNames = getResources().getStringArray(R.array.adds_satellite_locations);
			rightItemTargets = getResources().getStringArray(R.array.adds_satellite_locations_file_name_component);
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_US_ADDS_SATELLITE, m, m, leftItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_US_ADDS_SATELLITE, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
			loadImage(rightItemTargets[0] + leftItemTargets[0]);
			break;
		case CHART_US_RADAR: // US ADDS Radar Products
			leftAction.setIcon(R.drawable.ic_map);
			leftAction.setTitle("Location");
			// The Animate item starts disabled with the play-disabled icon. The radar menu handler
			// enables it once a location with a non-empty loop address is picked.
			middleAction.setIcon(R.drawable.ic_play_disabled);
			middleAction.setTitle("Animate");
			middleAction.setEnabled(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.radar_us_products);
			leftItemTargets = getResources().getStringArray(R.array.radar_us_products_url);   	
			// Loop addresses share indices with the radar left targets and names.
			usRadarLoopURLs =  getResources().getStringArray(R.array.radar_us_products_anim_url);
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_US_RADAR, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_GLOBAL_SATELLITE: // Global Satellite Products
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			leftItemNames = getResources().getStringArray(R.array.global_satellite_products);
			leftItemTargets = getResources().getStringArray(R.array.global_satellite_products_file_name_component);   	
			rightItemNames = getResources().getStringArray(R.array.global_satellite_locations);
			rightItemTargets = getResources().getStringArray(R.array.global_satellite_file_name_component);
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_GLOBAL_SATELLITE, m, m, leftItemNames[m]);
			// The long sum adds nine ones, giving 9 = CHART_GLOBAL_SATELLITE as the group ID. The
			// later long sums likewise equal their own type constants.
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
			loadImage(rightItemTargets[0] + leftItemTargets[0]);
			break;
		case CHART_GLOBAL_HIGH_SIGWX: // High SIGWX
			leftAction.setIcon(R.drawable.ic_map);
			leftAction.setTitle("Location");
			// The middle slot becomes a Help button, which onOptionsItemSelected recognises by the
			// exact title "Help".
			middleAction.setIcon(R.drawable.ic_help);
			middleAction.setTitle("Help");
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.global_high_sigwx_locations);
			leftItemTargets = getResources().getStringArray(R.array.global_high_sigwx_locations_file_name_component);   	
			// Ten ones make 10 = CHART_GLOBAL_HIGH_SIGWX.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(HighSIGWXURL(0));
			break;
		case CHART_GLOBAL_UPPER_AIR: // Global Upper Air
			leftAction.setIcon(R.drawable.ic_map);
			leftAction.setTitle("Location");
			// Only names are loaded. GlobalWindTempURL computes the address from the three
			// indices.
			leftItemNames = getResources().getStringArray(R.array.global_wind_temp_locations);
			middleItemNames = getResources().getStringArray(R.array.global_wind_temp_altitudes);
			rightItemNames = getResources().getStringArray(R.array.global_wind_temp_times);
			// Eleven ones make 11 = CHART_GLOBAL_UPPER_AIR; the middle and right submenus below
			// use the same group.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, leftItemNames[m]);
			for (int m = 0; m < middleItemNames.length; m++)
				middleSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, middleItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + middleItemNames[0] + " - " + rightItemNames[0]);
			loadImage(GlobalWindTempURL(0, 0, 0));
			break;
		case CHART_US_COMPOSITE: // Composite Charts
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.unisys_composite_products);
			leftItemTargets = getResources().getStringArray(R.array.unisys_composite_products_url);   	
			// Twelve ones make 12 = CHART_US_COMPOSITE.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_EUROPE_SURFACE: // Europe Surface Charts
			leftAction.setVisible(false);
			middleAction.setVisible(false);
			rightItemNames = getResources().getStringArray(R.array.global_europe_surface);
			rightItemTargets = getResources().getStringArray(R.array.global_europe_surface_url);
			// Thirteen ones make 13 = CHART_EUROPE_SURFACE.
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION, m, m, rightItemNames[m]);
			loadImage(rightItemTargets[0]);
			chartMsg.setText(rightItemNames[0]);
			break;
		case CHART_GLOBAL_SATELLITE_ATLANTIC: // Global Atlantic Satellite Products
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			leftItemNames = getResources().getStringArray(R.array.global_satellite_atl_pac_products);
			leftItemTargets = getResources().getStringArray(R.array.global_satellite_atl_pac_products_file_name_component);   	
			rightItemNames = getResources().getStringArray(R.array.global_satellite_atlantic_locations);
			rightItemTargets = getResources().getStringArray(R.array.global_satellite_atlantic_locations_file_name_component); 
			// Fourteen ones make 14 = CHART_GLOBAL_SATELLITE_ATLANTIC; the right list uses the
			// constant directly.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION, m, m, leftItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_GLOBAL_SATELLITE_ATLANTIC, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
			loadImage(rightItemTargets[0] + leftItemTargets[0]);
			break;
		case CHART_GLOBAL_SATELLITE_PACIFIC: // Global Pacific Satellite Products
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			leftItemNames = getResources().getStringArray(R.array.global_satellite_atl_pac_products);
			leftItemTargets = getResources().getStringArray(R.array.global_satellite_atl_pac_products_file_name_component);
			rightItemNames = getResources().getStringArray(R.array.global_satellite_pacific_locations);
			rightItemTargets = getResources().getStringArray(R.array.global_satellite_pacific_locations_file_name_component); 
			// Fifteen ones make 15 = CHART_GLOBAL_SATELLITE_PACIFIC.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, leftItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_GLOBAL_SATELLITE_PACIFIC, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
			loadImage(rightItemTargets[0] + leftItemTargets[0]);
			break;
		case CHART_GLOBAL_SATELLITE_OTHER: // Global Other Satellite Products except Pacific/Atlantic
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			// Targets are not loaded. RegionalSatelliteURL maps the location and product indices
			// to fixed addresses, with location passed first.
			leftItemNames = getResources().getStringArray(R.array.global_satellite_atl_pac_products);
			rightItemNames = getResources().getStringArray(R.array.global_satellite_other_locations);
			// Sixteen ones make 16 = CHART_GLOBAL_SATELLITE_OTHER.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, leftItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_GLOBAL_SATELLITE_OTHER, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
			loadImage(RegionalSatelliteURL(0, 0));
			break;
		case CHART_GLOBAL_SATELLITE_ANIMATED: // Satellite Global Animated
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			// Favourites are hidden for this type because it loads into the WebView, which
			// bypasses loadImage and lastLoadedURL.
			favAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.global_satellite_animated_products);
			leftItemTargets = getResources().getStringArray(R.array.global_satellite_animated_products_file_name_component);   	
			rightItemNames = getResources().getStringArray(R.array.global_satellite_animated_locations);
			rightItemTargets = getResources().getStringArray(R.array.global_satellite_animated_locations_file_name_component); 
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_GLOBAL_SATELLITE_ANIMATED, m, m, leftItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_GLOBAL_SATELLITE_ANIMATED, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
			iv.setVisibility(View.GONE);
			wv.setVisibility(View.VISIBLE);
			// Unlike the other cases, this load uses the current (possibly restored) indices
			// instead of index 0.
			wv.loadUrl(rightItemTargets[currentRightItemShown] + leftItemTargets[currentLeftItemShown]);
			break;
		case CHART_GLOBAL_SATELLITE_EUROPE_AFRICA: // Global Europe/Africa Satellite Products
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			// Here the product fragment comes first and the location fragment second (left +
			// right).
			leftItemNames = getResources().getStringArray(R.array.global_satellite_eumetsat_products);
			leftItemTargets = getResources().getStringArray(R.array.global_satellite_eumetsat_products_file_name_component);
			rightItemNames = getResources().getStringArray(R.array.global_satellite_eumetsat_locations);
			rightItemTargets = getResources().getStringArray(R.array.global_satellite_eumetsat_locations_file_name_component); 
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_GLOBAL_SATELLITE_EUROPE_AFRICA, m, m, leftItemNames[m]);
			// Eighteen ones make 18 = CHART_GLOBAL_SATELLITE_EUROPE_AFRICA.
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
			loadImage(leftItemTargets[0] + rightItemTargets[0]);
			break;
		case CHART_RUSSIA_SURFACE: // Russia Surface Charts
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.global_russia_surface_obs);
			leftItemTargets = getResources().getStringArray(R.array.global_russia_surface_obs_url);   	
			// Nineteen ones make 19 = CHART_RUSSIA_SURFACE.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_RUSSIA_UA: // Russia Upper Air Charts
			leftAction.setIcon(R.drawable.ic_map);
			leftAction.setTitle("Location");
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_altitude);
			rightAction.setTitle("Pressure Level");
			// The right slot holds pressure levels here. The address is the location fragment
			// followed by the level fragment.
			rightAction.setVisible(true);
			leftItemNames = getResources().getStringArray(R.array.global_russia_ua_location);
			leftItemTargets = getResources().getStringArray(R.array.global_russia_ua_location_url);   	
			// Twenty ones make 20 = CHART_RUSSIA_UA.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION, m, m, leftItemNames[m]);
			rightItemNames = getResources().getStringArray(R.array.global_russia_ua_obs);
			rightItemTargets = getResources().getStringArray(R.array.global_russia_ua_obs_url);   	
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_RUSSIA_UA, m, m, rightItemNames[m]);
			chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
			loadImage(leftItemTargets[0] + rightItemTargets[0]);
			break;
		case CHART_AK_OBS: // Alaska Surface Obs
			leftAction.setIcon(R.drawable.ic_map);
			leftAction.setTitle("Location");
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.ak_obs_location);
			leftItemTargets = getResources().getStringArray(R.array.ak_obs_location_url);   	
			// Twenty-one ones make 21 = CHART_AK_OBS, whose flings use AdjacentAKObsMapURL.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_AK_FORECAST: // Alaska Forecast Charts
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.ak_forecast_product);
			leftItemTargets = getResources().getStringArray(R.array.ak_forecast_product_url);   	
			// Twenty-two ones make 22 = CHART_AK_FORECAST.
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_AK_SAT: // Alaska Satellite
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.ak_satellite_product);
			leftItemTargets = getResources().getStringArray(R.array.ak_satellite_product_url);   	
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_AK_SAT, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_AK_SIGWX: // Alaska SIGWX Charts
			leftAction.setVisible(false);
			middleAction.setVisible(false);
			rightItemNames = getResources().getStringArray(R.array.ak_sigwx_product);
			rightItemTargets = getResources().getStringArray(R.array.ak_sigwx_product_url);   	
			// Twenty-three ones make 23 = CHART_AK_SIGWX.
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+
						FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION+FIRST_POSITION, m, m, rightItemNames[m]);
			loadImage(rightItemTargets[0]);
			chartMsg.setText(rightItemNames[0]);
			break;
		case CHART_EUR_SIGWX: // Europe SIGWX Charts
			middleAction.setVisible(false);
			// Only names are loaded. EuropeUpperAirURL builds the address from the product and
			// time indices.
			leftItemNames = getResources().getStringArray(R.array.eur_sigwx_product);
			rightItemNames = getResources().getStringArray(R.array.eur_sigwx_time);
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_EUR_SIGWX, m, m, leftItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_EUR_SIGWX, m, m, rightItemNames[m]);
			loadImage(EuropeUpperAirURL(0, 0));
			chartMsg.setText(leftItemNames[0] + " - " + rightItemNames[0]);
			break;
		case CHART_OPS_NAT: // NAT Ocean Tracks
			middleAction.setVisible(false);
			rightAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.ops_nat_product);
			leftItemTargets = getResources().getStringArray(R.array.ops_nat_product_url);   	
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_OPS_NAT, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;
		case CHART_JEP_SURFACE: // Jeppesen Surface Charts
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			leftItemNames = getResources().getStringArray(R.array.jep_surface);
			leftItemTargets = getResources().getStringArray(R.array.jep_surface_component);   	
			// The location list chosen from the country preference fills the right slot. Each
			// product target contains a LOC placeholder that is replaced by the location
			// component.
			rightItemNames = jepLocationNames;
			rightItemTargets = jepLocationTargets;
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(CHART_JEP_SURFACE, m, m, leftItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_JEP_SURFACE, m, m, rightItemNames[m]);
			chartMsg.setText(rightItemNames[0] + " - Surface " + leftItemNames[0]);
			loadImage(leftItemTargets[0].replace("LOC", rightItemTargets[0]));
			break;
		case CHART_JEP_SAT: // Jeppesen Satellite Charts
			leftAction.setVisible(false);
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			rightItemNames = jepLocationNames;
			rightItemTargets = jepLocationTargets;
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_JEP_SAT, m, m, rightItemNames[m]);
			chartMsg.setText(rightItemNames[0] + " - IR & Lightning");
			// The address template comes from a string resource, and only its LOC placeholder
			// varies.
			loadImage(getResources().getString(R.string.jep_lightning_url).replace("LOC", rightItemTargets[0]));
			break;
		case CHART_JEP_HIGH_SIGWX: // Jeppesen High SIGWX Forecast Charts
			leftAction.setVisible(false);
			middleAction.setVisible(false);
			rightAction.setIcon(R.drawable.ic_map);
			rightAction.setTitle("Location");
			rightItemNames = jepLocationNames;
			rightItemTargets = jepLocationTargets;
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(CHART_JEP_HIGH_SIGWX, m, m, rightItemNames[m]);
			chartMsg.setText(rightItemNames[0] + " - High SigWX Forecast");
			loadImage(getResources().getString(R.string.jep_hisigwx_url).replace("LOC", rightItemTargets[0]));
			break;
		case CHART_JEP_ICING: // Jeppesen Icing Charts
		case CHART_JEP_TURB: // Jeppesen Turbulence Charts
		case CHART_JEP_UA: // Jeppesen UA Forecast Charts
			leftAction.setIcon(R.drawable.ic_map);
			leftAction.setTitle("Location");
			leftItemNames = jepLocationNames;
			leftItemTargets = jepLocationTargets;
			// The location list fills the left slot for these three types, with one submenu entry
			// per location.
			int numLoc = leftItemNames.length;
			if (chartType == CHART_JEP_ICING)
			{ 
				middleItemNames = getResources().getStringArray(R.array.jep_alt_ice);
				middleItemTargets = getResources().getStringArray(R.array.jep_alt_ice_component);
				rightItemNames = getResources().getStringArray(R.array.jep_time_ice_turb);
				rightItemTargets = getResources().getStringArray(R.array.jep_time_ice_turb_component);
			}
			else if (chartType == CHART_JEP_TURB)
			{
				middleItemNames = getResources().getStringArray(R.array.jep_alt_turb);
				middleItemTargets = getResources().getStringArray(R.array.jep_alt_turb_component);  
				rightItemNames = getResources().getStringArray(R.array.jep_time_ice_turb);
				rightItemTargets = getResources().getStringArray(R.array.jep_time_ice_turb_component);
			}
			else
			{
				middleItemNames = getResources().getStringArray(R.array.jep_altitude);
				middleItemTargets = getResources().getStringArray(R.array.jep_altitude_component);   
				rightItemNames = getResources().getStringArray(R.array.jep_time);
				rightItemTargets = getResources().getStringArray(R.array.jep_time_component);
			}
			// The group ID is chartType itself, so these entries route back to the matching JEP
			// case.
			for (int m = 0; m < numLoc; m++)
				leftSub.add(chartType, m, m, leftItemNames[m]);
			for (int m = 0; m < middleItemNames.length; m++)
				middleSub.add(chartType, m, m, middleItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(chartType, m, m, rightItemNames[m]);

			String title;
			String url;
			if (chartType == CHART_JEP_ICING)
			{ 
				title = "Icing - ";
				url = getResources().getString(R.string.jep_ice_url);
			}
			else if (chartType == CHART_JEP_TURB)
			{ 
				title = "Turb - ";
				url = getResources().getString(R.string.jep_turb_url);
			}
			else
			{
				title = "UA - ";
				url = getResources().getString(R.string.jep_fl_forecast_url);
			}

			chartMsg.setText(title + leftItemNames[0] + " - " + middleItemNames[0] + " - " + rightItemNames[0]);
			// The LOC, ALT and TIM placeholders are replaced in turn. loadJeppesenMultiParameter
			// repeats the same build for later picks and flings.
			loadImage(url.replace("LOC", leftItemTargets[0]).replace("ALT", middleItemTargets[0]).replace("TIM", rightItemTargets[0]));
			break;
		case CHART_JEP_HELP: // Jeppesen help charts
			rightAction.setVisible(false);
			middleAction.setVisible(false);
			leftItemNames = getResources().getStringArray(R.array.jep_help_products);
			leftItemTargets = getResources().getStringArray(R.array.jep_help_urls);   	
			for (int m = 0; m < leftItemNames.length; m++)
				leftSub.add(chartType, m, m, leftItemNames[m]);
			chartMsg.setText(leftItemNames[0]);
			loadImage(leftItemTargets[0]);
			break;

		case CHART_US_ADDS_GTG:
			// The left slot is hidden. The address is the time fragment followed by the altitude
			// fragment.
			leftAction.setVisible(false);
			middleItemNames = getResources().getStringArray(R.array.adds_gtg_alt);
			middleItemTargets = getResources().getStringArray(R.array.adds_gtg_alt_urls);   	
			rightItemNames = getResources().getStringArray(R.array.adds_gtg_time);
			rightItemTargets = getResources().getStringArray(R.array.adds_gtg_time_urls);
			for (int m = 0; m < middleItemNames.length; m++)
				middleSub.add(chartType, m, m, middleItemNames[m]);
			for (int m = 0; m < rightItemNames.length; m++)
				rightSub.add(chartType, m, m, rightItemNames[m]);

			chartMsg.setText(middleItemNames[0] + " - " + rightItemNames[0]);
			loadImage(rightItemTargets[0] + middleItemTargets[0]);
			break;
		default:
			break;
		}

		// Add to favorite actionbar icon if map is a favorite
		setFavoriteChartIcon(getSupportActionBar().getTitle().toString(), chartMsg.getText().toString());
		return true;	
	}

	/**
	 * Every image load goes through here. It records the address for the favourite toggle, then
	 * lets the image loader fetch into the ImageViewTouch, showing the progress bar from start
	 * until success, failure or cancellation. WebView loads bypass this method, so lastLoadedURL
	 * keeps the last image address while a loop or page is showing.
	 */
	private void loadImage(String uri) {
		lastLoadedURL = uri;
		imageLoader.displayImage(uri, iv, defaultOptions, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mProgress.setVisibility(View.GONE);	
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {                    
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {                    
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Handles four kinds of item: home finishes the activity, and the favourite item toggles
	 * stored state by its current title. The left, middle and right action items only record which
	 * submenu is opening. Any other item is a submenu entry, whose item ID is an index and whose
	 * group ID is the chart type.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Go back to the parent activity
			finish();
		} else if (item.getItemId() == favActionItemID) { // Favorite charts
			// The title decides the direction, so the add_to_favorites string must contain "Add".
			// The chart is added with the last image address or removed, and the icon and title
			// flip so that the next tap does the opposite.
			if (item.getTitle().toString().contains("Add"))
			{
				item.setIcon(R.drawable.ic_favorite);
				favAction.setTitle(getString(R.string.remove_from_favorites));
				addToFavoriteCharts(getSupportActionBar().getTitle().toString(), 
						chartMsg.getText().toString(),
						lastLoadedURL);
			}
			else
			{
				item.setIcon(R.drawable.ic_not_favorite);
				favAction.setTitle(getString(R.string.add_to_favorites));
				removeFromFavoriteCharts(getSupportActionBar().getTitle().toString(), 
						chartMsg.getText().toString());
			}
		} else if (item.getItemId() == leftActionItemID || 
				item.getItemId() == middleActionItemID ||
				item.getItemId() == rightActionItemID) { // Action bar buttons for product/altitude/time menus
			// Both flags are reset first, so a tap on the right item leaves both false, which the
			// submenu branch treats as the right slot.
			isLeftActionItemTap = false;
			isMiddleActionItemTap = false;
			if (item.getItemId() == leftActionItemID)
			{
				isLeftActionItemTap = true;
			}
			else if (item.getItemId() == middleActionItemID)
			{
				isMiddleActionItemTap = true;
				// These titles were set only for high SIGWX ("Help") and radar ("Animate"). For
				// other types, a middle tap just opens its submenu.
				if (middleAction.getTitle().equals("Help"))
				{
					chartMsg.setText("");
					// The help image is loaded from the app's assets. The cleared caption means a
					// later favourite check sees an empty caption.
					loadImage("assets://HighSIGWXHelp.png");
				}
				else if (middleAction.getTitle().equals("Animate"))
				{
					ShowRadarAnimationOrStatic(item);
				}
			}
			else if (item.getItemId() == rightActionItemID)
			{

			}
			// Delegates to the superclass instead of returning true here.
			return super.onOptionsItemSelected(item);
		} else { // Handle menu options			
			// Submenu item IDs were assigned as array indices, so the ID becomes the index of the
			// slot tapped last. For example, after tapping the middle item and choosing the third
			// entry, currentMiddleItemShown becomes 2.
			if (isLeftActionItemTap)
				currentLeftItemShown = item.getItemId();
			else if (isMiddleActionItemTap)
				currentMiddleItemShown = item.getItemId();
			else 
				currentRightItemShown = item.getItemId();

			// Dispatches on the group ID, which onCreateOptionsMenu set to the chart type's
			// constant.
			switch(item.getGroupId())
			{
			case CHART_US_ADDS_SFC: // US ADDS Surface Progs
			case CHART_EUROPE_SURFACE: // Europe Surface Charts
			case CHART_AK_SIGWX: // Alaska SIGWX Charts
				// Types with a single right list load the target directly.
				chartMsg.setText(rightItemNames[currentRightItemShown]);
				loadImage(rightItemTargets[currentRightItemShown]);
				break;
			case CHART_US_ADDS_UA: // US ADDS Upper Air
				chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
				loadImage(UpperAirURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
				break;
			case CHART_US_ADDS_AIRMET: // US ADDS AIRMET Charts
				if (airmetTimes != null)
				{
					chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
					loadImage(AirmetURL(currentLeftItemShown, currentRightItemShown));
				}
				break;
			case CHART_US_ADDS_SIGMET: // US ADDS SIGMET Charts
			case CHART_US_ADDS_SIGMET_OCEANIC: // US ADDS Oceanic SIGMET Charts
			case CHART_US_ADDS_PIREP: // US ADDS Pirep Charts
			case CHART_US_COMPOSITE: // Composite Charts
			case CHART_RUSSIA_SURFACE: // Russia Surface Charts
			case CHART_JEP_HELP: // JEP Help Charts
			case CHART_AK_SAT: 
				chartMsg.setText(leftItemNames[currentLeftItemShown]);
				loadImage(leftItemTargets[currentLeftItemShown]);
				break;
			case CHART_US_ADDS_METAR: // US ADDS METAR
			case CHART_AK_OBS: // Alaska Surface Obs
			case CHART_AK_FORECAST: // Alaska Forecast
				chartMsg.setText(leftItemNames[currentLeftItemShown]);
				loadImage(leftItemTargets[currentLeftItemShown]);
				break;
			case CHART_US_ADDS_SATELLITE: // US SATELLITE
			case CHART_GLOBAL_SATELLITE: // GLOBAL SATELLITE
			case CHART_GLOBAL_SATELLITE_ATLANTIC: // Global Atlantic Satellite Products
			case CHART_GLOBAL_SATELLITE_PACIFIC: // Global Pacific Satellite Products
			case CHART_GLOBAL_SATELLITE_EUROPE_AFRICA: // GLOBAL EuAfrica Satellite Products
			case CHART_RUSSIA_UA: // GLOBAL Russia Upper Air
				try {
					// Clamps a left index that is too large for this chart's list. The catch logs
					// both left arrays and the stack trace, so any other out-of-range index does
					// not end the activity.
					if (currentLeftItemShown > leftItemNames.length-1)
						currentLeftItemShown = leftItemNames.length-1;
					chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
					// Mirrors the join order used in onCreateOptionsMenu: product then location
					// for these two types, location then product for the rest.
					if (item.getGroupId() == CHART_GLOBAL_SATELLITE_EUROPE_AFRICA || item.getGroupId() == CHART_RUSSIA_UA)
						loadImage(leftItemTargets[currentLeftItemShown] + rightItemTargets[currentRightItemShown]);
					else
						loadImage(rightItemTargets[currentRightItemShown] + leftItemTargets[currentLeftItemShown]);
				}
				catch (Exception e)
				{
					for (String s : leftItemNames)
						Log.d("===> Left Item: ", s);
					for (String s : leftItemTargets)
						Log.d("===> Left Target: ", s);
					e.printStackTrace();
				}
				break;
			case CHART_US_RADAR: // US Radar
				chartMsg.setText(leftItemNames[currentLeftItemShown]);
				// While the loop is showing, a location with no loop address falls back to the
				// still image and disables Animate; otherwise the loop switches location. While
				// static, Animate is enabled only if the new location has a loop address.
				if (isRadarAnimated)
				{
					if (usRadarLoopURLs[currentLeftItemShown].equals(""))
					{
						iv.setVisibility(View.VISIBLE);
						wv.setVisibility(View.GONE);
						wv.loadUrl("about:blank");
						loadImage(leftItemTargets[currentLeftItemShown]);
						middleAction.setEnabled(false);
						middleAction.setIcon(R.drawable.ic_play_disabled);
						isRadarAnimated = false;
					}
					else
					{
						wv.loadUrl(usRadarLoopURLs[currentLeftItemShown]);
					}
				}
				else
				{
					if (usRadarLoopURLs[currentLeftItemShown].equals(""))
					{
						middleAction.setEnabled(false);
						middleAction.setIcon(R.drawable.ic_play_disabled);
					}
					else
					{
						middleAction.setEnabled(true);
						middleAction.setIcon(R.drawable.ic_play);
					}
					loadImage(leftItemTargets[currentLeftItemShown]);
				}
				break;
			case CHART_GLOBAL_HIGH_SIGWX: // High SIGWX Level
				chartMsg.setText(leftItemNames[currentLeftItemShown]);
				loadImage(HighSIGWXURL(currentLeftItemShown));
				break;
			case CHART_GLOBAL_UPPER_AIR: // Global Upper Air
				// Location 0 has only seven altitudes (indices 0–6), matching
				// NUM_GLOBAL_AMERICAS_ALTITUDES. Picking altitude 7 or higher there shows a toast
				// and clears the image instead of building an address.
				if (currentLeftItemShown == 0 && currentMiddleItemShown > 6) // Need to check for maximum altitude available
				{
					chartMsg.setText("");
					Toast.makeText(mActivity, R.string.americas_max_fl_available, Toast.LENGTH_LONG).show();
					// Clearing the bitmap keeps the previous chart from staying on screen under
					// the empty caption.
					iv.setImageBitmap(null);
				}
				else
				{
					chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
					loadImage(GlobalWindTempURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
				}
				break;
			case CHART_GLOBAL_SATELLITE_OTHER: 
				// Only locations 3 and 6 have a third product in RegionalSatelliteURL. For product
				// index 2 anywhere else, the loader gets null and the caption explains why.
				if (currentLeftItemShown == 2 && currentRightItemShown != 3 && currentRightItemShown != 6)
				{
					loadImage(null);
					chartMsg.setText("Water Vapor image is not available for this region.");
				}
				else
				{
					loadImage(RegionalSatelliteURL(currentRightItemShown, currentLeftItemShown));
					chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
				}
				break;
			case CHART_GLOBAL_SATELLITE_ANIMATED: 
				// Reloads the WebView directly with the location fragment followed by the product
				// fragment.
				chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
				wv.loadUrl(rightItemTargets[currentRightItemShown] + leftItemTargets[currentLeftItemShown]);
				break;
			case CHART_EUR_SIGWX:
				chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
				loadImage(EuropeUpperAirURL(currentLeftItemShown, currentRightItemShown));
				break;
			case CHART_OPS_NAT: // NAT Tracks
				chartMsg.setText(leftItemNames[currentLeftItemShown]);
				// Entries 0 and 1 are images. Later entries load as pages in the WebView, and the
				// visible view is swapped to match.
				if (currentLeftItemShown < 2)
				{
					wv.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
					loadImage(leftItemTargets[currentLeftItemShown]);
				}
				else
				{
					wv.setVisibility(View.VISIBLE);
					iv.setVisibility(View.GONE);
					wv.loadUrl(leftItemTargets[currentLeftItemShown]);
				}
				break;
			case CHART_JEP_SURFACE: // JEP Surface Charts
				chartMsg.setText(rightItemNames[currentRightItemShown] + " - Surface " + leftItemNames[currentLeftItemShown]);
				loadImage(leftItemTargets[currentLeftItemShown].replace("LOC", rightItemTargets[currentRightItemShown]));
				break;
			case CHART_JEP_SAT: // JEP Satellite Charts
				chartMsg.setText(rightItemNames[currentRightItemShown] + " - IR & Lightning");
				loadImage(getResources().getString(R.string.jep_lightning_url).replace("LOC", rightItemTargets[currentRightItemShown]));
				break;
			case CHART_JEP_HIGH_SIGWX: // JEP High SIGWX Forecasts
				chartMsg.setText(rightItemNames[currentRightItemShown] + " - High SigWX Forecast");
				loadImage(getResources().getString(R.string.jep_hisigwx_url).replace("LOC", rightItemTargets[currentRightItemShown]));
				break;
			case CHART_JEP_ICING:
			case CHART_JEP_TURB:
			case CHART_JEP_UA:
				// Builds caption and address from the three current indices.
				loadJeppesenMultiParameter(item.getGroupId());
				break;
			case CHART_US_ADDS_GTG:
				chartMsg.setText(middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
				loadImage(rightItemTargets[currentRightItemShown] + middleItemTargets[currentMiddleItemShown]);
				break;
			default:
				break;
			}

			// Every submenu pick re-checks the favourite state, since a different caption is a
			// different favourite key.
			setFavoriteChartIcon(getSupportActionBar().getTitle().toString(), chartMsg.getText().toString());
		}
		return true;
	}	

	/**
	 * Toggles the radar between the still image and the loop in the WebView. Loading about:blank
	 * when leaving the loop clears the page, and the icon shows the action the next tap will take:
	 * pause while looping, play while static.
	 */
	private void ShowRadarAnimationOrStatic(MenuItem item) {
		if (isRadarAnimated)
		{
			iv.setVisibility(View.VISIBLE);
			wv.setVisibility(View.GONE);
			wv.loadUrl("about:blank");
			item.setIcon(R.drawable.ic_play);
			loadImage(leftItemTargets[currentLeftItemShown]);
			isRadarAnimated = false;
		}
		else
		{
			iv.setVisibility(View.GONE);
			wv.setVisibility(View.VISIBLE);
			item.setIcon(R.drawable.ic_pause);
			isRadarAnimated = true;
			wv.loadUrl(usRadarLoopURLs[currentLeftItemShown]);
		}
	}

	/**
	 * Turns flings into chart navigation for non-static charts. Horizontal flings are checked
	 * first and return once handled. Vertical flings then step the middle index or move to an
	 * adjacent map. Every handled fling re-checks the favourite icon, and a fling at the end of a
	 * list returns false without changing anything.
	 */
	private class GestureListener extends
	GestureDetector.SimpleOnGestureListener {
		/**
		 * Fixed sizes for the global upper-air chart: six times and nine altitudes, with seven
		 * altitudes at location 0. They must agree with the cases in GlobalWindTempURL.
		 */
		private final static int NUMBER_GLOBAL_TIMES = 6;
		private final static int NUM_GLOBAL_AMERICAS_ALTITUDES = 7;
		private final static int NUMBER_GLOBAL_ALTITUDES = 9;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Static charts consume the touch in the listener but ignore flings.
			if (navType == NAV_STATIC) // This is static image - no need to swipe
				return false;

			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // Swipe right to left
				// A right-to-left fling advances the right index by one and stops at the last
				// entry. NAV_HORIZONTAL covers the two surface charts and Alaska SIGWX (single
				// right list), AIRMET, and the Europe SIGWX chart that the else branch builds.
				if (navType == NAV_HORIZONTAL) { // Change time
					if (currentRightItemShown < (rightItemNames.length-1)) {
						currentRightItemShown++;
						if (chartType == CHART_US_ADDS_SFC || chartType == CHART_EUROPE_SURFACE || chartType == CHART_AK_SIGWX) {
							chartMsg.setText(rightItemNames[currentRightItemShown]);
							loadImage(rightItemTargets[currentRightItemShown]);
						}
						else {
							chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
							// CHART_EUR_SIGWX is the only other NAV_HORIZONTAL type, so the else
							// branch builds its address.
							if (chartType == CHART_US_ADDS_AIRMET)
								loadImage(AirmetURL(currentLeftItemShown, currentRightItemShown));
							else
								loadImage(EuropeUpperAirURL(currentLeftItemShown, currentRightItemShown));
						}
						setFavoriteChartIcon(getSupportActionBar().getTitle().toString(), 
								chartMsg.getText().toString());
						return true;
					}
				} else if (navType == NAV_HORIZONTAL_VERTICAL) { // Change location or altitude
					// These types swipe to the neighbouring map instead of changing time.
					if (chartType == CHART_US_ADDS_METAR) {
						// For METAR, satellite, radar and Alaska obs, the fling moves to a
						// neighbouring map. The helper updates the index and loads the image, and
						// the caption is refreshed here afterwards.
						AdjacentMETARSATMapURL(SWIPE_RIGHT_TO_LEFT, false);				
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_SATELLITE) {
						AdjacentMETARSATMapURL(SWIPE_RIGHT_TO_LEFT, true); // true == satellite flag
						chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
					} else if (chartType == CHART_US_RADAR) {
						AdjacentRadarMapURL(SWIPE_RIGHT_TO_LEFT);
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_UA) {															
						// Upper air steps the time index through the array length; at the last
						// time the fling is declined.
						if (currentRightItemShown < (rightItemNames.length-1)) {
							currentRightItemShown++;
							chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
							loadImage(UpperAirURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
						} else // At maximum time
							return false;
					} else if (chartType == CHART_GLOBAL_UPPER_AIR) { // Global Upper Air
						// Uses the fixed count of six times rather than the array length, so index
						// 5 is the last time.
						if (currentRightItemShown < NUMBER_GLOBAL_TIMES-1) {
							currentRightItemShown++;
							chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
							loadImage(GlobalWindTempURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
						} else // At maximum time
							return false;
					} else if (chartType == CHART_AK_OBS) { // Alaska Surface Obs as well
						AdjacentAKObsMapURL(SWIPE_RIGHT_TO_LEFT);
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_GTG || chartType == CHART_JEP_ICING || chartType == CHART_JEP_TURB || chartType == CHART_JEP_UA) { // GTG and Jeppesen charts
						if (currentRightItemShown < rightItemNames.length-1) {
							currentRightItemShown++;
							if (chartType == CHART_US_ADDS_GTG) {
								chartMsg.setText(middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
								loadImage(rightItemTargets[currentRightItemShown] + middleItemTargets[currentMiddleItemShown]);
							}
							else
								loadJeppesenMultiParameter(chartType);
						} else // At maximum time
							return false;
					}
					setFavoriteChartIcon(getSupportActionBar().getTitle().toString(), 
							chartMsg.getText().toString());
					return true;
				}
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // Swipe left to right
				// Mirror of the branch above: a left-to-right fling steps the right index back
				// toward 0.
				if (navType == NAV_HORIZONTAL) { // Change time
					if (currentRightItemShown > 0) {
						currentRightItemShown--;
						if (chartType == CHART_US_ADDS_SFC || chartType == CHART_EUROPE_SURFACE || chartType == CHART_AK_SIGWX) {
							chartMsg.setText(rightItemNames[currentRightItemShown]);
							loadImage(rightItemTargets[currentRightItemShown]);
						}
						else {
							chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
							if (chartType == CHART_US_ADDS_AIRMET) // AIRMET
								loadImage(AirmetURL(currentLeftItemShown, currentRightItemShown));
							else
								loadImage(EuropeUpperAirURL(currentLeftItemShown, currentRightItemShown));
						}
						setFavoriteChartIcon(getSupportActionBar().getTitle().toString(), 
								chartMsg.getText().toString());
						return true;
					}
				} else if (navType == NAV_HORIZONTAL_VERTICAL) { // Change location or altitude				
					if (chartType == CHART_US_ADDS_METAR) {
						AdjacentMETARSATMapURL(SWIPE_LEFT_TO_RIGHT, false);				
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_SATELLITE) {
						AdjacentMETARSATMapURL(SWIPE_LEFT_TO_RIGHT, true); // true == satellite flag
						chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
					} else if (chartType == CHART_US_RADAR) {
						AdjacentRadarMapURL(SWIPE_LEFT_TO_RIGHT);
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_UA) {															
						if (currentRightItemShown > 0) {
							currentRightItemShown--;
							chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
							loadImage(UpperAirURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
						} else // At first time
							return false;
					} else if (chartType == CHART_GLOBAL_UPPER_AIR) {															
						if (currentRightItemShown > 0) {
							currentRightItemShown--;
							chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
							loadImage(GlobalWindTempURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
						} else // At first time
							return false;
					} else if (chartType == CHART_AK_OBS) { // Alaska Surface Obs as well
						AdjacentAKObsMapURL(SWIPE_LEFT_TO_RIGHT);
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_GTG || chartType == CHART_JEP_ICING || chartType == CHART_JEP_TURB || chartType == CHART_JEP_UA) { // GTG and Jeppesen charts
						if (currentRightItemShown > 0) {
							currentRightItemShown--;
							if (chartType == CHART_US_ADDS_GTG) {
								chartMsg.setText(middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
								loadImage(rightItemTargets[currentRightItemShown] + middleItemTargets[currentMiddleItemShown]);
							}
							else
								loadJeppesenMultiParameter(chartType);
						} else // At first time
							return false;
					}
					setFavoriteChartIcon(getSupportActionBar().getTitle().toString(), 
							chartMsg.getText().toString());
					return true;
				}
			}
			// Vertical flings are still tested after an unhandled horizontal one. A finger moving
			// up steps the middle index down, and a finger moving down steps it up.
			if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { // bottom to top swipe				
				// NAV_HORIZONTAL types never react to vertical flings.
				if (navType == NAV_HORIZONTAL_VERTICAL) { // Change altitude or location
					if (chartType == CHART_US_ADDS_METAR) {
						AdjacentMETARSATMapURL(SWIPE_BOTTOM_TO_TOP, false);				
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_SATELLITE) {
						AdjacentMETARSATMapURL(SWIPE_BOTTOM_TO_TOP, true); // true == satellite flag
						chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
					} else if (chartType == CHART_US_RADAR) {
						AdjacentRadarMapURL(SWIPE_BOTTOM_TO_TOP);
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_UA) {															
						if (currentMiddleItemShown > 0) {
							currentMiddleItemShown--;
							chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
							loadImage(UpperAirURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
						} else // At first altitude
							return false;
					} else if (chartType == CHART_GLOBAL_UPPER_AIR) {															
						if (currentMiddleItemShown > 0) {
							currentMiddleItemShown--;
							chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
							loadImage(GlobalWindTempURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
						} else // At first altitude
							return false;
					} else if (chartType == CHART_AK_OBS) { // Alaska Surface Obs as well
						AdjacentAKObsMapURL(SWIPE_BOTTOM_TO_TOP);
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_GTG || chartType == CHART_JEP_ICING || chartType == CHART_JEP_TURB || chartType == CHART_JEP_UA) { // GTG and Jeppesen charts
						if (currentMiddleItemShown > 0) {
							currentMiddleItemShown--;
							if (chartType == CHART_US_ADDS_GTG) {
								chartMsg.setText(middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
								loadImage(rightItemTargets[currentRightItemShown] + middleItemTargets[currentMiddleItemShown]);
							}
							else
								loadJeppesenMultiParameter(chartType);
						} else // At first altitude
							return false;
					}
					setFavoriteChartIcon(getSupportActionBar().getTitle().toString(), 
							chartMsg.getText().toString());
					return true;
				}
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { // top to bottom swipe
				if (navType == NAV_HORIZONTAL_VERTICAL) { // Change altitude or location
					if (chartType == CHART_US_ADDS_METAR) {
						AdjacentMETARSATMapURL(SWIPE_TOP_TO_BOTTOM, false);				
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_SATELLITE) {
						AdjacentMETARSATMapURL(SWIPE_TOP_TO_BOTTOM, true); // true == satellite flag
						chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + rightItemNames[currentRightItemShown]);
					} else if (chartType == CHART_US_RADAR) {
						AdjacentRadarMapURL(SWIPE_TOP_TO_BOTTOM);
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_UA) {															
						// The upper-air altitude bound uses the middle targets' length.
						if (currentMiddleItemShown < middleItemTargets.length-1) {
							currentMiddleItemShown++;
							chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);												
							loadImage(UpperAirURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
						} else // At maximum altitude
							return false;
					} else if (chartType == CHART_GLOBAL_UPPER_AIR) {															
						// At location 0, altitude stops at index 6; elsewhere it stops at index 8.
						// For example, at location 1 and altitude 8, a downward fling returns
						// false.
						if (currentLeftItemShown == 0) { // First location has fewer altitudes
							if (currentMiddleItemShown < NUM_GLOBAL_AMERICAS_ALTITUDES-1) {
								currentMiddleItemShown++;
								chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
								loadImage(GlobalWindTempURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
							} else // At maximum altitude
								return false;
						} else {
							if (currentMiddleItemShown < NUMBER_GLOBAL_ALTITUDES-1) {
								currentMiddleItemShown++;
								chartMsg.setText(leftItemNames[currentLeftItemShown] + " - " + middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
								loadImage(GlobalWindTempURL(currentLeftItemShown, currentMiddleItemShown, currentRightItemShown));
							} else // At maximum altitude
								return false;										
						}
					} else if (chartType == CHART_AK_OBS) { // Alaska Surface Obs as well
						AdjacentAKObsMapURL(SWIPE_TOP_TO_BOTTOM);
						chartMsg.setText(leftItemNames[currentLeftItemShown]);
					} else if (chartType == CHART_US_ADDS_GTG || chartType == CHART_JEP_ICING || chartType == CHART_JEP_TURB || chartType == CHART_JEP_UA) { // GTG and Jeppesen charts
						if (currentMiddleItemShown < middleItemTargets.length-1) {
							currentMiddleItemShown++;
							if (chartType == CHART_US_ADDS_GTG) {
								chartMsg.setText(middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
								loadImage(rightItemTargets[currentRightItemShown] + middleItemTargets[currentMiddleItemShown]);
							}
							else
								loadJeppesenMultiParameter(chartType);
						} else // At maximum altitude
							return false;
					}
					setFavoriteChartIcon(getSupportActionBar().getTitle().toString(), 
							chartMsg.getText().toString());
					return true;
				}
			}
			// Reached when no direction passed its thresholds, or the matched direction did not
			// apply to this navType.
			return false;
		}

	}

	/**
	 * Builds the high-level SIGWX address from the left target plus a suffix chosen by the current
	 * UTC hour. At 09Z the hour falls in 8–13, giving the suffix that begins with _00; at 21Z it
	 * gives the _12 suffix, the same as 00–01Z. Locations 3 to 6 use their target unchanged, and
	 * any other chart type returns the empty string.
	 */
	private String HighSIGWXURL (int locationPos) {
		String sURL = "";
		int zuluHour;
		// A Calendar in the GMT zone gives the UTC hour whatever the device's time zone.
		Calendar zuluCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		zuluHour = zuluCalendar.get(Calendar.HOUR_OF_DAY);
		String timeAppend = ""; 
		// Pick the chart issue time from the current Zulu hour
		if (zuluHour >= 0 && zuluHour < 2)
			timeAppend = "_12_CL_new.gif";
		else if (zuluHour >= 2 && zuluHour < 8)
			timeAppend = "_18_CL_new.gif";
		else if (zuluHour >= 8 && zuluHour < 14)
			timeAppend = "_00_CL_new.gif";
		else if (zuluHour >= 14 && zuluHour < 20)
			timeAppend = "_06_CL_new.gif";
		else
			timeAppend = "_12_CL_new.gif";
		switch (chartType) {
		case CHART_GLOBAL_HIGH_SIGWX:
			// Locations 3 through 6 take no time suffix; every other index gets one appended.
			if (locationPos > 2 && locationPos < 7) // These locations have no time suffix
				sURL = leftItemTargets[locationPos];
			else
				sURL = leftItemTargets[locationPos] + timeAppend;
			break;
		default:
			break;
		}
		return sURL;
	}

	/**
	 * Function to return the URL to load the upper air charts
	 * 
	 * @param positionProduct	The spinner index for product selected
	 * @param positionAltitude	The spinner altitude index for altitude selected
	 * @param positionTime		The spinner index for time selected
	 * @return					The URL as a String of the chart to load
	 */
	private String UpperAirURL (int positionProduct, int positionAltitude, int positionTime) {	
		// The order is fixed: base, then time, altitude and product fragments. All three arrays
		// are indexed directly, so each index must be in range for its own array.
		StringBuilder sb = new StringBuilder();
		sb.append("http://www.aviationweather.gov/adds/data/winds/");
		sb.append(rightItemTargets[positionTime]);
		sb.append(middleItemTargets[positionAltitude]);
		sb.append(leftItemTargets[positionProduct]);
		return sb.toString();
	}

	/**
	 * Function to return the URL to load the AIRMETs chart
	 * 
	 * @param positionProduct	The spinner position in the array for the product selected
	 * @param positionTime		The spinner index for time selected
	 * @return					The URL as a String to load the corresponding image
	 */
	private String AirmetURL (int positionProduct, int positionTime) {	
		StringBuilder sb = new StringBuilder();
		// Product index 4 uses a separate source, keyed by a two-digit hour of three times the
		// time index. Time 2 gives 6, padded to "06"; time 5 gives "15".
		if (positionProduct == 4) // Current Icing
		{
			String sTime = String.format("%d", positionTime*3);
			if (sTime.length() == 1)
				sTime = "0" + sTime;
			sb.append("http://aviationweather.gov/adds/data/icing/ruc");
			sb.append(sTime);
			sb.append(leftItemTargets[positionProduct]);
		}
		else
		{
			// Other products take the time fragment from airmetTimes, which must not be null here;
			// both callers check it first.
			sb.append("http://www.aviationweather.gov/data/products/gairmet/combined/");
			sb.append(airmetTimes.get(positionTime));
			sb.append(leftItemTargets[positionProduct]);
		}
		return sb.toString();
	}

	/**
	 * Loads the previous (or next) location chart
	 * 
	 * @param swipeDirection	The direction of the swipe
	 * @param isSatellite		Set true if the product is a satellite product for METAR (default false)
	 */
	private void AdjacentMETARSATMapURL(int swipeDirection, boolean isSatellite) {
		// Satellite location indices are shifted down by 3 so they share the station numbering of
		// the METAR locations, then shifted back before loading. For example, satellite index 11
		// becomes station 8; a top-to-bottom fling maps 8 to 7, and the right index is set to 10.
		int currentStationSpinnerPosition;
		int satDelta;
		boolean doNothing = false;

		if (isSatellite) {
			satDelta = 3;
			currentStationSpinnerPosition = currentRightItemShown;
		} else {
			satDelta = 0;
			currentStationSpinnerPosition = currentLeftItemShown;
		}
		currentStationSpinnerPosition -= satDelta;
		int spinnerPositionToSet = 0;

		// Each direction first lists stations with no neighbour that way, then maps the rest
		// through a fixed table. Stations 0 and 1 never move, and neither do satellite right
		// indices 0–2, which become negative. A station above 19 matches no case and leaves the
		// target at 0.
		switch (swipeDirection) {
		case SWIPE_TOP_TO_BOTTOM: // Swipe from top of screen to bottom
			if (currentStationSpinnerPosition == 14)
				doNothing = true;
			else if (currentStationSpinnerPosition == 7)
				doNothing = true;
			else if (currentStationSpinnerPosition == 17)
				doNothing = true;
			else if (currentStationSpinnerPosition == 16)
				doNothing = true;
			else if (currentStationSpinnerPosition == 3)
				doNothing = true;
			else if (currentStationSpinnerPosition == 9)
				doNothing = true;
			else {
				if (currentStationSpinnerPosition > 1)
				{
					switch (currentStationSpinnerPosition)
					{
					case 8:
						spinnerPositionToSet = 7;
						break;
					case 13:
						spinnerPositionToSet = 16;
						break;
					case 10:
						spinnerPositionToSet = 9;
						break;
					case 15:
						spinnerPositionToSet = 10;
						break;
					case 11:
						spinnerPositionToSet = 17;
						break;
					case 12:
						spinnerPositionToSet = 19;
						break;
					case 2:
						spinnerPositionToSet = 8;
						break;
					case 4:
						spinnerPositionToSet = 11;
						break;
					case 18:
						spinnerPositionToSet = 6;
						break;
					case 5:
						spinnerPositionToSet = 3;
						break;
					case 6:
						spinnerPositionToSet = 5;
						break;
					case 19:
						spinnerPositionToSet = 14;
						break;
					default:
						break;
					}
				}
				else
					doNothing = true;
			}
			break;
		case SWIPE_BOTTOM_TO_TOP: // Swipe from bottom of screen to top
			if (currentStationSpinnerPosition == 12)
				doNothing = true;
			else if (currentStationSpinnerPosition == 2)
				doNothing = true;
			else if (currentStationSpinnerPosition == 4)
				doNothing = true;
			else if (currentStationSpinnerPosition == 13)
				doNothing = true;
			else if (currentStationSpinnerPosition == 15)
				doNothing = true;
			else if (currentStationSpinnerPosition == 18)
				doNothing = true;
			else {
				if (currentStationSpinnerPosition > 1)
				{
					switch (currentStationSpinnerPosition)
					{
					case 7:
						spinnerPositionToSet = 8;
						break;
					case 16:
						spinnerPositionToSet = 13;
						break;
					case 9:
						spinnerPositionToSet = 10;
						break;
					case 10:
						spinnerPositionToSet = 15;
						break;
					case 17:
						spinnerPositionToSet = 11;
						break;
					case 19:
						spinnerPositionToSet = 12;
						break;
					case 8:
						spinnerPositionToSet = 2;
						break;
					case 11:
						spinnerPositionToSet = 4;
						break;
					case 5:
						spinnerPositionToSet = 6;
						break;
					case 6:
						spinnerPositionToSet = 18;
						break;
					case 3:
						spinnerPositionToSet = 5;
						break;
					case 14:
						spinnerPositionToSet = 19;
						break;
					default:
						break;
					}
				}
				else
					doNothing = true;
			}
			break;
		case SWIPE_LEFT_TO_RIGHT: // Swipe from left to right
			if (currentStationSpinnerPosition == 14)
				doNothing = true;
			else if (currentStationSpinnerPosition == 19)
				doNothing = true;
			else if (currentStationSpinnerPosition == 12)
				doNothing = true;
			else {
				if (currentStationSpinnerPosition > 1)
				{
					switch (currentStationSpinnerPosition)
					{
					case 2:
						spinnerPositionToSet = 12;
						break;
					case 3:
						spinnerPositionToSet = 9;
						break;
					case 4:
						spinnerPositionToSet = 2;
						break;
					case 5:
						spinnerPositionToSet = 10;
						break;
					case 6:
						spinnerPositionToSet = 13;
						break;
					case 7:
						spinnerPositionToSet = 14;
						break;
					case 8:
						spinnerPositionToSet = 19;
						break;
					case 9:
						spinnerPositionToSet = 16;
						break;
					case 10:
						spinnerPositionToSet = 11;
						break;
					case 11:
						spinnerPositionToSet = 8;
						break;
					case 13:
						spinnerPositionToSet = 2;
						break;
					case 15:
						spinnerPositionToSet = 4;
						break;
					case 16:
						spinnerPositionToSet = 17;
						break;
					case 17:
						spinnerPositionToSet = 7;
						break;
					case 18:
						spinnerPositionToSet = 15;
						break;
					}
				}
				else
					doNothing = true;
			}
			break;
		case SWIPE_RIGHT_TO_LEFT: // Swipe from right to left
			if (currentStationSpinnerPosition == 3)
				doNothing = true;
			else if (currentStationSpinnerPosition == 5)
				doNothing = true;
			else if (currentStationSpinnerPosition == 6)
				doNothing = true;
			else if (currentStationSpinnerPosition == 18)
				doNothing = true;
			else {
				if (currentStationSpinnerPosition > 1)
				{
					switch (currentStationSpinnerPosition)
					{
					case 2:
						spinnerPositionToSet = 4;
						break;
					case 4:
						spinnerPositionToSet = 15;
						break;
					case 7:
						spinnerPositionToSet = 17;
						break;
					case 8:
						spinnerPositionToSet = 11;
						break;
					case 9:
						spinnerPositionToSet = 3;
						break;
					case 10:
						spinnerPositionToSet = 5;
						break;
					case 11:
						spinnerPositionToSet = 10;
						break;
					case 12:
						spinnerPositionToSet = 2;
						break;
					case 13:
						spinnerPositionToSet = 6;
						break;
					case 15:
						spinnerPositionToSet = 18;
						break;
					case 17:
						spinnerPositionToSet = 16;
						break;
					case 14:
						spinnerPositionToSet = 7;
						break;
					case 16:
						spinnerPositionToSet = 9;
						break;
					case 19:
						spinnerPositionToSet = 8;
						break;
					}
				}
				else
					doNothing = true;
			}
			break;
		}
		// State changes only when a neighbour exists. The caller updates the caption afterwards
		// from the new indices.
		if (!doNothing) {
			if (isSatellite) {
				currentRightItemShown = spinnerPositionToSet + satDelta;
				// Satellite loads join the location and product fragments in the same order as the
				// satellite menu handler.
				loadImage(rightItemTargets[currentRightItemShown] + leftItemTargets[currentLeftItemShown]);
			} else {
				currentLeftItemShown = spinnerPositionToSet;
				loadImage(leftItemTargets[currentLeftItemShown]);
			}
		}
	}

	/**
	 * Loads the previous (or next) radar location chart
	 * 
	 * @param swipeDirection	The direction of the swipe
	 */
	private void AdjacentRadarMapURL(int swipeDirection) {

		// Radar locations 2–6 and 7–11 form two rows of five. Vertical flings move by 5 between
		// rows, and horizontal flings move by 1 within a row, stopping at the row ends. Locations
		// 0, 1 and 12–15 never move. For example, from 8 a right-to-left fling goes to 9 and a
		// top-to-bottom fling goes to 3.
		int currentProductSpinnerPosition;
		boolean doNothing = false;

		currentProductSpinnerPosition = currentLeftItemShown;
		int spinnerPositionToSet = 0;

		switch (swipeDirection) {
		case SWIPE_TOP_TO_BOTTOM: // Swipe from top of screen to bottom
			if (currentProductSpinnerPosition == 12)
				doNothing = true;
			else if (currentProductSpinnerPosition == 13)
				doNothing = true;
			else if (currentProductSpinnerPosition == 14)
				doNothing = true;
			else if (currentProductSpinnerPosition == 15)
				doNothing = true;
			else if (currentProductSpinnerPosition == 2)
				doNothing = true;
			else if (currentProductSpinnerPosition == 3)
				doNothing = true;
			else if (currentProductSpinnerPosition == 4)
				doNothing = true;
			else if (currentProductSpinnerPosition == 5)
				doNothing = true;
			else if (currentProductSpinnerPosition == 6)
				doNothing = true;
			else if (currentProductSpinnerPosition == 1)
				doNothing = true;
			else if (currentProductSpinnerPosition == 0)
				doNothing = true;
			else {	
				switch (currentProductSpinnerPosition)
				{
				case 7:
					spinnerPositionToSet = 2;
					break;
				case 8:
					spinnerPositionToSet = 3;
					break;
				case 9:
					spinnerPositionToSet = 4;
					break;
				case 10:
					spinnerPositionToSet = 5;
					break;
				case 11:
					spinnerPositionToSet = 6;
					break;
				default:
					break;
				}
			}
			break;
		case SWIPE_BOTTOM_TO_TOP: // Swipe from bottom of screen to top
			if (currentProductSpinnerPosition == 0)
				doNothing = true;
			else if (currentProductSpinnerPosition == 12)
				doNothing = true;
			else if (currentProductSpinnerPosition == 13)
				doNothing = true;
			else if (currentProductSpinnerPosition == 14)
				doNothing = true;
			else if (currentProductSpinnerPosition == 15)
				doNothing = true;
			else if (currentProductSpinnerPosition == 7)
				doNothing = true;
			else if (currentProductSpinnerPosition == 8)
				doNothing = true;
			else if (currentProductSpinnerPosition == 9)
				doNothing = true;
			else if (currentProductSpinnerPosition == 10)
				doNothing = true;
			else if (currentProductSpinnerPosition == 11)
				doNothing = true;
			else if (currentProductSpinnerPosition == 1)
				doNothing = true;
			else {
				switch (currentProductSpinnerPosition)
				{
				case 2:
					spinnerPositionToSet = 7;
					break;
				case 3:
					spinnerPositionToSet = 8;
					break;
				case 4:
					spinnerPositionToSet = 9;
					break;
				case 5:
					spinnerPositionToSet = 10;
					break;
				case 6:
					spinnerPositionToSet = 11;
					break;
				default:
					break;
				}
			}
			break;
		case SWIPE_LEFT_TO_RIGHT: // Swipe from left to right
			if (currentProductSpinnerPosition == 0)
				doNothing = true;
			else if (currentProductSpinnerPosition == 12)
				doNothing = true;
			else if (currentProductSpinnerPosition == 13)
				doNothing = true;
			else if (currentProductSpinnerPosition == 14)
				doNothing = true;
			else if (currentProductSpinnerPosition == 15)
				doNothing = true;
			else if (currentProductSpinnerPosition == 1)
				doNothing = true;
			else if (currentProductSpinnerPosition == 2)
				doNothing = true;
			else if (currentProductSpinnerPosition == 7)
				doNothing = true;
			else {
				switch (currentProductSpinnerPosition)
				{
				case 3:
					spinnerPositionToSet = 2;
					break;
				case 4:
					spinnerPositionToSet = 3;
					break;
				case 5:
					spinnerPositionToSet = 4;
					break;
				case 6:
					spinnerPositionToSet = 5;
					break;
				case 8:
					spinnerPositionToSet = 7;
					break;
				case 9:
					spinnerPositionToSet = 8;
					break;
				case 10:
					spinnerPositionToSet = 9;
					break;
				case 11:
					spinnerPositionToSet = 10;
					break;
				default:
					break;
				}
			}
			break;
		case SWIPE_RIGHT_TO_LEFT: // Swipe from right to left
			if (currentProductSpinnerPosition == 6)
				doNothing = true;
			else if (currentProductSpinnerPosition == 0)
				doNothing = true;
			else if (currentProductSpinnerPosition == 12)
				doNothing = true;
			else if (currentProductSpinnerPosition == 13)
				doNothing = true;
			else if (currentProductSpinnerPosition == 14)
				doNothing = true;
			else if (currentProductSpinnerPosition == 15)
				doNothing = true;
			else if (currentProductSpinnerPosition == 1)
				doNothing = true;
			else if (currentProductSpinnerPosition == 11)
				doNothing = true;
			else {
				switch (currentProductSpinnerPosition)
				{
				case 2:
					spinnerPositionToSet = 3;
					break;
				case 3:
					spinnerPositionToSet = 4;
					break;
				case 4:
					spinnerPositionToSet = 5;
					break;
				case 5:
					spinnerPositionToSet = 6;
					break;
				case 7:
					spinnerPositionToSet = 8;
					break;
				case 8:
					spinnerPositionToSet = 9;
					break;
				case 9:
					spinnerPositionToSet = 10;
					break;
				case 10:
					spinnerPositionToSet = 11;
					break;
				default:
					break;
				}
			}
			break;
		}
		// While the loop is showing, the neighbour's loop page loads in the WebView instead of the
		// still image.
		if (!doNothing) {
			currentLeftItemShown = spinnerPositionToSet;
			if (isRadarAnimated)
				wv.loadUrl(usRadarLoopURLs[currentLeftItemShown]);
			else
				loadImage(leftItemTargets[currentLeftItemShown]);
		}
	}

	/**
	 * Function to return the URL to load for global wind charts
	 * 
	 * @param location		The index of the array containing locations
	 * @param altitude		The altitude index
	 * @param time			The time/info index
	 * @return				The URL to load, or an empty String if no chart matches
	 */
	public String GlobalWindTempURL (int location, int altitude, int time) {

		// The address is the base plus "2", the chart number and ".gif". The chart number is a
		// per-location base chosen by the time index plus an offset from the altitude index.
		String baseURL = "http://www.aviationweather.gov/data/iffdp/";
		int chartNum = 0;

		switch (location)
		{
		// Location 0 base is 300 plus 10 per time step, and the offset is 6 minus the altitude.
		// For example, time 1 and altitude 2 give 310 + 4 = 314, so the file is 2314.gif.
		case 0: // US, Canada, S. America
			switch (time)
			{
			case 0: //24 Hrs
				chartNum = 300;
				break;
			case 1: //36
				chartNum = 310;
				break;
			case 2: //48
				chartNum = 320;
				break;
			case 3: //60
				chartNum = 330;
				break;
			case 4: //72
				chartNum = 340;
				break;
			case 5: //84
				chartNum = 350;
				break;
			default:
				break;
			}
			// Altitudes 0–6 add 6 down to 0, so an altitude above 6 adds nothing here; the menu
			// handler and onFling keep location 0 at or below 6.
			switch (altitude)
			{
			case 0:
				chartNum = chartNum + 6;
				break;
			case 1:
				chartNum = chartNum + 5;
				break;
			case 2:
				chartNum = chartNum + 4;
				break;
			case 3:
				chartNum = chartNum + 3;
				break;
			case 4:
				chartNum = chartNum + 2;
				break;
			case 5:
				chartNum = chartNum + 1;
				break;
			case 6:
				chartNum = chartNum + 0;
				break;
			default:
				break;
			}
			break;
		case 1: // Europe
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 397;
				break;
			case 1: //36
				chartNum = 407;
				break;
			case 2: //48
				chartNum = 417;
				break;
			case 3: //60
				chartNum = 427;
				break;
			case 4: //72
				chartNum = 437;
				break;
			case 5: //84
				chartNum = 447;
				break;
			default:
				break;
			}
			// Europe base is 397 plus 10 per time step. Altitudes 0–6 add 9 minus the altitude,
			// while 7 and 8 add 8 minus the altitude. At time 0, altitude 6 gives 400, 7 gives 398
			// and 8 gives 397, so 399 is never produced.
			if (altitude > 6)
				chartNum = chartNum + (8 - altitude);
			else
				chartNum = chartNum + (8 - altitude) + 1;

			break;
		case 2: // South/Western US, Pacific, Hawaii
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 500;
				break;
			case 1: //36
				chartNum = 510;
				break;
			case 2: //48
				chartNum = 520;
				break;
			case 3: //60
				chartNum = 530;
				break;
			case 4: //72
				chartNum = 540;
				break;
			case 5: //84
				chartNum = 550;
				break;
			}
			// The remaining locations add 8 minus the altitude, so altitude 0 adds 8 and altitude
			// 8 adds 0. A time outside 0–5 leaves the base at 0 and only the offset remains.
			chartNum = chartNum + (8-altitude);
			break;
		case 3: // South Asia
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 900;
				break;
			case 1: //36
				chartNum = 910;
				break;
			case 2: //48
				chartNum = 920;
				break;
			case 3: //60
				chartNum = 930;
				break;
			case 4: //72
				chartNum = 940;
				break;
			case 5: //84
				chartNum = 950;
				break;
			}
			chartNum = chartNum + (8-altitude);
			break;
		case 4: // S. Sea Asia
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 840;
				break;
			case 1: //36
				chartNum = 850;
				break;
			case 2: //48
				chartNum = 860;
				break;
			case 3: //60
				chartNum = 870;
				break;
			case 4: //72
				chartNum = 880;
				break;
			case 5: //84
				chartNum = 890;
				break;
			}
			chartNum = chartNum + (8 - altitude);
			break;
		case 5: // Middle East
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 720;
				break;
			case 1: //36
				chartNum = 730;
				break;
			case 2: //48
				chartNum = 740;
				break;
			case 3: //60
				chartNum = 750;
				break;
			case 4: //72
				chartNum = 760;
				break;
			case 5: //84
				chartNum = 770;
				break;
			}
			chartNum = chartNum + (8 - altitude);
			break;
		case 6: // S. Africa
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 780;
				break;
			case 1: //36
				chartNum = 790;
				break;
			case 2: //48
				chartNum = 800;
				break;
			case 3: //60
				chartNum = 810;
				break;
			case 4: //72
				chartNum = 820;
				break;
			case 5: //84
				chartNum = 830;
				break;
			}
			chartNum = chartNum + (8-altitude);
			break;
		case 7: // N. Sea Asia
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 238;
				break;
			case 1: //36
				chartNum = 248;
				break;
			case 2: //48
				chartNum = 258;
				break;
			case 3: //60
				chartNum = 268;
				break;
			case 4: //72
				chartNum = 278;
				break;
			case 5: //84
				chartNum = 288;
				break;
			}
			chartNum = chartNum + (8 - altitude);
			break;
		// This location's base steps by 9 per time index instead of 10.
		case 8: // Japan/Korea/China
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 184;
				break;
			case 1: //36
				chartNum = 193;
				break;
			case 2: //48
				chartNum = 202;
				break;
			case 3: //60
				chartNum = 211;
				break;
			case 4: //72
				chartNum = 220;
				break;
			case 5: //84
				chartNum = 229;
				break;
			}
			chartNum = chartNum + (8 - altitude);
			break;
		case 9: // Australia
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 600;
				break;
			case 1: //36
				chartNum = 610;
				break;
			case 2: //48
				chartNum = 620;
				break;
			case 3: //60
				chartNum = 630;
				break;
			case 4: //72
				chartNum = 640;
				break;
			case 5: //84
				chartNum = 650;
				break;
			}
			chartNum = chartNum + (8 - altitude);
			break;
		case 10: // Atlantic Ocean
			switch (time)
			{
			case 0: // 24 hrs
				chartNum = 660;
				break;
			case 1: //36
				chartNum = 670;
				break;
			case 2: //48
				chartNum = 680;
				break;
			case 3: //60
				chartNum = 690;
				break;
			case 4: //72
				chartNum = 700;
				break;
			case 5: //84
				chartNum = 710;
				break;
			}
			chartNum = chartNum + (8 - altitude);
			break;	
		}

		String URL = "";
		// A location outside 0–10 leaves chartNum at 0 and returns the empty string.
		if (chartNum != 0)
			URL = baseURL + "2" + String.valueOf(chartNum) + ".gif";
		return URL;
	}

	/**
	 * Function to return the URL to load for global regional satellite based upon the location
	 * 
	 * @param locationPosition		The position of the location drop down item
	 * @param productPosition 		The position of the product
	 * @return						The URL to load
	 */
	private String RegionalSatelliteURL (int locationPosition, int productPosition) {
		// Starts as null, so a location outside 0–6 returns null. Only locations 3 and 6 have a
		// third product; elsewhere any non-zero product gives the second image.
		String chartURL = null;

		switch (locationPosition)
		{
		case 0: // North America
			if (productPosition == 0)
				chartURL = "http://weather.gc.ca/data/satellite/goes_nam_visiblex_100.jpg";
			else
				chartURL = "http://weather.gc.ca/data/satellite/goes_nam_1070_100.jpg";
			break;
		case 1: // East Canada
			if (productPosition == 0)
				chartURL = "http://weather.gc.ca/data/satellite/goes_ecan_visible_100.jpg";
			else
				chartURL = "http://weather.gc.ca/data/satellite/goes_ecan_1070_100.jpg";
			break;
		case 2: // West Canada
			if (productPosition == 0)
				chartURL = "http://weather.gc.ca/data/satellite/goes_wcan_visible_100.jpg";
			else
				chartURL = "http://weather.gc.ca/data/satellite/goes_wcan_1070_100.jpg";
			break;
		case 3: // EUMETSAT America
			if (productPosition == 0)
				chartURL =  "http://oiswww.eumetsat.org/IPPS/html/latestImages/EUMETSAT_MSG_VIS006-america.jpg";
			else if (productPosition == 1)
				chartURL =  "http://oiswww.eumetsat.org/IPPS/html/latestImages/EUMETSAT_MSG_IR108-america.jpg";
			else
				chartURL =  "http://oiswww.eumetsat.org/IPPS/html/latestImages/EUMETSAT_MSG_WV062-america.jpg";
			break;
		case 4: // New Zealand
			if (productPosition == 0) 
				chartURL = "http://www.goes.noaa.gov/sohemi/NEWZVIS.JPG";
			else
				chartURL = "http://www.goes.noaa.gov/sohemi/NEWZIR.JPG";
			break;
		case 5: // Philippines
			if (productPosition == 0) 
				chartURL = "http://www.goes.noaa.gov/sohemi/PHILVIS.JPG";
			else
				chartURL = "http://www.goes.noaa.gov/sohemi/PHILIR.JPG";
			break;
		case 6: // Indonesia
			if (productPosition == 0) 
				chartURL = "http://aviation.bmkg.go.id/latest/MTSAT_VS_Indonesia.png";
			else if (productPosition == 1)
				chartURL = "http://aviation.bmkg.go.id/latest/MTSAT_IR_Indonesia.png";
			else
				chartURL = "http://aviation.bmkg.go.id/latest/MTSAT_WV_Indonesia.png";
			break;
		default:
			break;
		}
		return chartURL;
	}

	/**
	 * Loads the previous (or next) Alaska surface observation chart
	 * 
	 * @param swipeDirection	The direction of the swipe
	 */
	private void AdjacentAKObsMapURL(int swipeDirection) {

		// Fixed neighbour table over positions 0–7, where position 0 never moves. For example,
		// from 2 a left-to-right fling goes to 3, right-to-left goes to 1, and top-to-bottom goes
		// to 6.
		int currentStationSpinnerPosition;
		int spinnerPositionToSet;
		boolean doNothing = false;

		spinnerPositionToSet = 0;

		currentStationSpinnerPosition = currentLeftItemShown;
		switch (swipeDirection) {
		case SWIPE_TOP_TO_BOTTOM: // Swipe from top of screen to bottom
			if (currentStationSpinnerPosition == 7)
				doNothing = true;
			else if (currentStationSpinnerPosition == 0)
				doNothing = true;
			else {	
				switch (currentStationSpinnerPosition)
				{
				case 1:
				case 2:
				case 3:
					spinnerPositionToSet = 6;
					break;
				case 4:
					spinnerPositionToSet = 5;
					break;
				case 5:
				case 6:
					spinnerPositionToSet = 7;
					break;
				}
			}
			break;
		case SWIPE_BOTTOM_TO_TOP: // Swipe from bottom of screen to top
			if (currentStationSpinnerPosition == 0)
				doNothing = true;
			else if (currentStationSpinnerPosition == 1)
				doNothing = true;
			else if (currentStationSpinnerPosition == 2)
				doNothing = true;
			else if (currentStationSpinnerPosition == 3)
				doNothing = true;
			else if (currentStationSpinnerPosition == 4)
				doNothing = true;
			else {
				switch (currentStationSpinnerPosition)
				{
				case 5:
					spinnerPositionToSet = 4;
					break;
				case 6:
					spinnerPositionToSet = 3;
					break;
				case 7:
					spinnerPositionToSet = 6;
					break;
				}
			}
			break;
		case SWIPE_LEFT_TO_RIGHT: // Swipe from left to right
			if (currentStationSpinnerPosition == 7)
				doNothing = true;
			else if (currentStationSpinnerPosition == 0)
				doNothing = true;
			else if (currentStationSpinnerPosition == 5)
				doNothing = true;
			else if (currentStationSpinnerPosition == 4)
				doNothing = true;
			else {
				switch (currentStationSpinnerPosition)
				{
				case 1:
					spinnerPositionToSet = 2;
					break;
				case 2:
					spinnerPositionToSet = 3;
					break;
				case 3:
					spinnerPositionToSet = 4;
					break;
				case 6:
					spinnerPositionToSet = 5;
					break;
				}
			}
			break;
		case SWIPE_RIGHT_TO_LEFT: // Swipe from right to left
			if (currentStationSpinnerPosition == 0)
				doNothing = true;
			else if (currentStationSpinnerPosition == 7)
				doNothing = true;
			else if (currentStationSpinnerPosition == 1)
				doNothing = true;
			else if (currentStationSpinnerPosition == 6)
				doNothing = true;
			else {
				switch (currentStationSpinnerPosition)
				{
				case 2:
					spinnerPositionToSet = 1;
					break;
				case 3:
					spinnerPositionToSet = 2;
					break;
				case 4:
					spinnerPositionToSet = 3;
					break;
				case 5:
					spinnerPositionToSet = 6;
					break;
				}
			}
			break;
		}
		if (!doNothing) {
			currentLeftItemShown = spinnerPositionToSet;
			// Within this class, isRadarAnimated is set only by the radar Animate toggle, so for
			// these charts the still image is loaded.
			if (isRadarAnimated)
				wv.loadUrl(usRadarLoopURLs[currentLeftItemShown]);
			else
				loadImage(leftItemTargets[currentLeftItemShown]);
		}
	}

	/**
	 * Function to return the URL to load for European upper air charts
	 * 
	 * @param posProduct	The product index (0 is the SIGWX chart, others are pressure levels)
	 * @param posTime		The time index
	 * @return				The URL to load
	 */
	private String EuropeUpperAirURL (int posProduct, int posTime) {	
		// posTime indexes four times (0–3) and posProduct five levels (0–4). Product 0 is built
		// from the swc2aro_ prefix; the others use PWB plus a per-time letter and a level
		// fragment. For example, product 2 and time 1 give PWB + D + 25_2ARO_ + 0600.gif after the
		// fixed base.
		StringBuilder sb = new StringBuilder();

		String[] times = {"0000.gif", "0600.gif", "1200.gif", "1800.gif"};
		String[] mbLevels = {"", "20_2ARO_", "25_2ARO_", "30_2ARO_", "40_2ARO_"};
		String[] timeLetter = {"E", "D", "E", "D"};

		sb.append("http://192.36.76.235/tor/");
		if (posProduct == 0)
		{
			sb.append("swc2aro_");
			sb.append(times[posTime]);
		}
		else
		{
			sb.append("PWB");
			sb.append(timeLetter[posTime]);
			sb.append(mbLevels[posProduct]);
			sb.append(times[posTime]);
		}
		return sb.toString();
	}

	/**
	 * Appends title;caption;url, with a vertical bar between entries and no separator before the
	 * first. No duplicate check is done here. Titles and captions must contain neither separator,
	 * because every reader splits on them.
	 */
	private void addToFavoriteCharts (String title, String msg, String url) {
		// An empty string stands for no favourites; each reader checks it before splitting.
		String favsList = mPrefs.getString(FAVORITE_CHARTS,"");
		if (favsList.equals(""))
			favsList = title + ";" + msg + ";" + url;
		else
			favsList = favsList + "|" + title + ";" + msg + ";" + url;
		SharedPreferences.Editor editor = mPrefs.edit(); 
		editor.putString(FAVORITE_CHARTS, favsList);
		editor.commit();
	}

	/**
	 * Rebuilds the string without every entry whose title and caption match, so duplicate entries
	 * go together. preFix puts a bar only between kept entries, and removing the last entry stores
	 * the empty string. An empty stored string is left as it is.
	 */
	private void removeFromFavoriteCharts (String title, String msg) {
		String favsList = mPrefs.getString(FAVORITE_CHARTS,"");
		if (!favsList.equals("")) {
			String[] favCharts = favsList.split("\\|");
			StringBuilder sb = new StringBuilder("");
			String preFix = "";
			for (String s : favCharts) {
				// Only the entry for this title and message is dropped.
				if (!s.startsWith(title + ";" + msg + ";")) {
					sb.append(preFix).append(s);
					preFix = "|";
				}
			}
			SharedPreferences.Editor editor = mPrefs.edit(); 
			editor.putString(FAVORITE_CHARTS, sb.toString());
			editor.commit();
		}
	}

	/**
	 * Marks the chart as a favourite when any stored entry starts with title;caption; the URL is
	 * not compared. With no match or an empty store, it resets to the add icon and title, whose
	 * "Add" text onOptionsItemSelected reads to pick the add direction.
	 */
	private void setFavoriteChartIcon (String title, String msg) {
		String favsList = mPrefs.getString(FAVORITE_CHARTS,"");
		if (!favsList.equals("")) {
			String[] favCharts = favsList.split("\\|");
			StringBuilder sb = new StringBuilder("");
			for (String s : favCharts) {
				// The same test that removal uses decides whether the icon shows the chart as a
				// favorite.
				if (s.startsWith(title + ";" + msg + ";")) {
					favAction.setIcon(R.drawable.ic_favorite);
					favAction.setTitle(getString(R.string.remove_from_favorites));
					return;
				}
			}
		}
		favAction.setIcon(R.drawable.ic_not_favorite);
		favAction.setTitle(getString(R.string.add_to_favorites));
	}

	/**
	 * Splits the favourites string into entries and maps each title to its caption. A repeated
	 * title keeps its last caption, and an entry without a semicolon would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private void createMapFavorites () {
		String favsList = mPrefs.getString(FAVORITE_CHARTS,"");
		HashMap<String,String> mapFavorites = new HashMap<String, String>();
		if (!favsList.equals("")) {
			String[] favCharts = favsList.split("\\|");
			StringBuilder sb = new StringBuilder("");
			for (String s : favCharts) {
				mapFavorites.put(s.split(";")[0], s.split(";")[1]);
			}
		}
	}

	/**
	 * Receives the once-a-minute time tick while registered between onStart and onStop.
	 */
	private class TimeTickReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			runAtMinuteChange();
		}
	}

	/**
	 * Shows the current UTC time in the action-bar subtitle, using the user's pattern followed by
	 * "Z". For example, 14:05 UTC with the default pattern starts with 14:05. An invalid pattern
	 * makes SimpleDateFormat throw IllegalArgumentException.
	 */
	private void runAtMinuteChange () {
		// Preferences are re-read on each call, so a changed time pattern shows at the next tick.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String timeFormat = mPrefs.getString("user_selected_time_format", "HH:mm yyyy-MM-dd"); 	
		SimpleDateFormat dateFormatGmt;
		dateFormatGmt = new SimpleDateFormat(timeFormat);
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		getSupportActionBar().setSubtitle(dateFormatGmt.format(new Date()) + "Z");
	}

	/**
	 * Function to updates the SharedPreferences for the chart type indicating that the InfoDialog has now been shown.
	 */
	public void updateDialogPrefs() {		
		// Uses the same activity-private preferences as the dialog checks in onCreate. Storing
		// false under dialogPrefsName makes those checks skip the dialog for this chart type, and
		// for all JEP types at once, since they share one key.
		@SuppressWarnings("deprecation")
		SharedPreferences prefMetam = getPreferences(MODE_PRIVATE);
		if (!dialogPrefsName.equals("")) { // Only charts with an info dialog have a preference name
			SharedPreferences.Editor editor = prefMetam.edit();
			editor.putBoolean(dialogPrefsName, false);
			editor.commit();
		}
	}

	/**
	 * Rebuilds the caption and address for the icing, turbulence and upper-air types from the
	 * current indices; any other value is treated as upper-air. The resource template's LOC, ALT
	 * and TIM placeholders are replaced by the left, middle and right components.
	 */
	private void loadJeppesenMultiParameter(int chartNumber) {
		String baseURL;
		String msgType;

		if (chartNumber == CHART_JEP_ICING) { 
			baseURL = getResources().getString(R.string.jep_ice_url);
			msgType = "Icing - ";
		} else if (chartNumber == CHART_JEP_TURB) {
			baseURL = getResources().getString(R.string.jep_turb_url);
			msgType = "Turb - ";
		} else {
			baseURL = getResources().getString(R.string.jep_fl_forecast_url);
			msgType = "UA - ";
		}

		// The caption format matches the one built in onCreateOptionsMenu, so favourites saved
		// from either path use the same key.
		chartMsg.setText(msgType + leftItemNames[currentLeftItemShown] + " - " 
				+ middleItemNames[currentMiddleItemShown] + " - " + rightItemNames[currentRightItemShown]);
		loadImage(baseURL.replace("LOC", leftItemTargets[currentLeftItemShown])
				.replace("ALT", middleItemTargets[currentMiddleItemShown])
				.replace("TIM", rightItemTargets[currentRightItemShown]));
	}
}
