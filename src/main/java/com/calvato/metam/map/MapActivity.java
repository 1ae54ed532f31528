/*
 * Shows weather stations on a map, colouring each marker by one chosen METAR or TAF value, and
 * opens a sliding bottom panel with the station's report and forecast when a marker is tapped.
 * onCreateOptionsMenu starts the first load: refreshMetars either reuses the SQLite databases or
 * runs FetchGZipFile, which downloads two gzipped CSV files, turns them into a METAR and a TAF
 * database, and then calls mapNearbyStations. That method queries up to 100 random stations inside
 * the visible region, draws text or dot markers, and on its first run switches on the default
 * radar. The flags isDataLoaded and isRefreshing gate every redraw, tap and search, while
 * parameterToPlot and overlayToPlot decide what each redraw shows. GeoJSON layers (SIGMET, AIRMET,
 * CWA polygons, PIREP markers) and radar or satellite tile overlays are fetched in AsyncTasks and
 * drawn on the main thread.
 */
package com.calvato.metam.map;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calvato.adds.METARHandler;
import com.calvato.metam.R;
import com.calvato.metam.utils.ColorUtils;
import com.calvato.metam.utils.GraphicsUtils;
import com.calvato.metam.utils.InfoDialog;
import com.calvato.metam.utils.MapUtils;
import com.calvato.metam.utils.MetarUtils;
import com.calvato.metam.utils.NetworkUtils;
import com.calvato.metam.utils.StringUtils;
import com.calvato.sqliteassistant.DbUtils;
import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Geometry;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.koushikdutta.ion.Ion;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.BufferOverflowException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Serves as the fused location client's connection and location callback, so the client built in
 * onCreate reports back to this activity. onConnected uses the connection only to choose the first
 * camera position.
 */
public class MapActivity extends SherlockFragmentActivity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Request code handed to startResolutionForResult when Play services report a connection
	 * failure that the user can resolve.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	DisplayMetrics mMetrics;
	LatLng airportCoordinates;
	String icaoFromDetail;
	int screenHeightPX;
	LinearLayout bottomPanel;
	View metarPanel;
  View horizLine;
	TextView tafPanel;
	GoogleMap map;
	LocationListener locListener;
	SharedPreferences mPrefs;
	Marker selectedMarker;

	// Used for finding the closest station based on GPS coords
	Location mCurrentLocation;
	//Define an object that holds accuracy and frequency parameters
	private LocationRequest mLocationRequest;
	//Google API client used to get GPS coords
	private GoogleApiClient mGoogleApiClient;
	boolean mUpdatesRequested;
	/**
	 * Becomes true once the METAR database can be queried, either because a recent one was reused
	 * or because createMetarDatabase finished. Redraws, camera changes and mapNearbyStations test
	 * it before touching the database.
	 */
	boolean isDataLoaded;
	/**
	 * True from FetchGZipFile.onPreExecute until its onPostExecute, while the databases are being
	 * deleted and rebuilt. Marker taps, the ICAO search and the route dialog refuse to run during
	 * that window, and camera moves don't redraw.
	 */
	boolean isRefreshing;
	/**
	 * Chosen once in onCreate from the list-format preference; decides whether a marker tap fills
	 * the formatted panel through fetchStationMetar or the raw-text panel through
	 * fetchStationRawMetar.
	 */
	boolean isRawPane;

	/**
	 * Column positions used two ways. For raw through baro (0 to 11) they index both a METAR CSV
	 * row and the airports table. From flight condition on (12 to 20) they index only the table,
	 * because createMetarDatabase copies those fields out of the CSV_ positions below into table
	 * columns 12 to 20.
	 */
	private static final int COL_RAW = 0;
	private static final int COL_ICAO = 1;
	private static final int COL_TIME = 2;
	private static final int COL_LAT = 3;
	private static final int COL_LONG = 4;
	private static final int COL_OATC = 5;
	private static final int COL_DEWC = 6;
	private static final int COL_WIND_DIR = 7;
	private static final int COL_WIND_SPD = 8;
	private static final int COL_WIND_GUST = 9;
	private static final int COL_VIS_SM = 10;
	private static final int COL_BARO = 11;
	private static final int COL_FLIGHT_COND = 12;
	private static final int COL_WX_STRING = 13;
	private static final int COL_COVER_LOW = 14;
	private static final int COL_CEILING_LOW = 15;
	private static final int COL_COVER_MID = 16;
	private static final int COL_CEILING_MID = 17;
	private static final int COL_COVER_HIGH = 18;
	private static final int COL_CEILING_HIGH = 19;
	private static final int COL_VERT_VIS = 20;
	/**
	 * Positions in a TAF CSV row for the first forecast period. getMinsBustedCode adds
	 * COL_TAF_FIXED_DELTA times the period number: for the second period visibility is read at 21
	 * + 37 = 58, the low cover type at 26 + 37 = 63 and its height at 64.
	 */
	private static final int COL_TAF_VIS = 21;
	private static final int COL_TAF_LOW_CLOUD_TYPE_LOW = 26;
	private static final int COL_TAF_LOW_CLOUD_HEIGHT_LOW = 27;
	private static final int COL_TAF_LOW_CLOUD_TYPE_MID = 29;
	private static final int COL_TAF_LOW_CLOUD_HEIGHT_MID = 30;
	private static final int COL_TAF_LOW_CLOUD_TYPE_HI = 32;
	private static final int COL_TAF_LOW_CLOUD_HEIGHT_HI = 33;
  private static final int COL_TAF_FIXED_DELTA = 37; //FM1 starts at column 21, FM2 at 21+37, FM3 at 21+37+37, etc

	/**
	 * Positions of the flight-condition, weather and sky fields inside a METAR CSV row;
	 * createMetarDatabase reads these and stores them in table columns 12 to 20, where the COL_
	 * indices above find them again.
	 */
	private static final int CSV_CEILING_HIGH = 27;
	private static final int CSV_COVER_HIGH = 26;
	private static final int CSV_CEILING_MID = 25;
	private static final int CSV_COVER_MID = 24;
	private static final int CSV_CEILING_LOW = 23;
	private static final int CSV_COVER_LOW = 22;
	private static final int CSV_WX_STRING = 21;
	private static final int CSV_FLIGHT_COND = 30;
	private static final int CSV_VERT_VIS = 41;

	/**
	 * The TAF table is built as raw, icao, lat, lon, mins_busted, so index 4 reads the stored
	 * go/no-go code.
	 */
	private static final int COL_TAF_DB_MINS_BUSTED_CODE = 4;
	/**
	 * Plot choices that aren't table columns. Their values (-1 and 996 to 999) lie outside 0 to
	 * 20, so they never collide with a real COL_ case in the switch in mapNearbyStations;
	 * COL_NO_MARKERS stops drawing altogether.
	 */
	private static final int COL_NO_MARKERS = -1;
	private static final int COL_CUST_MINS_DOT_TAF = 996;
	private static final int COL_CUST_MINS_DOT = 997;
	private static final int TEMPERATURE_SPREAD = 999;
	private static final int COL_FLTCAT_DOT = 998;
	/**
	 * Holds either a COL_ index or one of the pseudo values above, and is read on every redraw.
	 * overlayToPlot holds a PolygonOverlay type and tells mapOverlayPolygons how to read the
	 * GeoJSON properties.
	 */
	int parameterToPlot;
	int overlayToPlot;
	String titleToShow;
	/**
	 * Suffixes for titles; they are fixed in onCreate from the unit preferences and later tested
	 * with contains() to decide whether a value must be converted before display.
	 */
	private String unitTemp;
	private String unitBaro;
	private String unitWind;
	private String unitViz;
	private String unitVertViz;
	Menu abMenu;
	private static final String TITLE_ICAO = "ICAO/Flight Rules";
	private static final String TITLE_LOW_CEILING = "Low Ceiling";
	private static final String TITLE_VIS = "Visibility";
	private static final String TITLE_WX = "WX Phenomena";
	private static final String TITLE_TSPREAD = "Temp-Dew";
	private static final String TITLE_TEMP = "OAT";
	private static final String TITLE_DEWP = "Dewpoint";
	private static final String TITLE_BARO = "Altimeter";
	private static final String TITLE_WGUST = "Wind Gust";
	private static final String TITLE_WSPD = "Wind Speed";
	private static final String TITLE_FLT_RULES = "Flight Rules";
	private static final String TITLE_CUST_MINS = "METAR Custom Minimums";
	private static final String TITLE_CUST_MINS_TAF = "TAF Custom Minimums";

	/**
	 * Both databases live under the app's database path and use the same table name, so every
	 * query builds its SQL from DB_TABLE_NAME whichever file it opens.
	 */
	public final static String DB_METARS_NAME = "allMetars.db";
	public final static String DB_TAFS_NAME = "allTafs.db";
	public final static String DB_TABLE_NAME = "airports";

	/**
	 * Private directory name under which fetchCSVFiles writes allMetars.csv and allTafs.csv before
	 * the import methods read and delete them.
	 */
	public static final String WXFILES = "wxfiles";
	public static final String CUSTOM_MINIMUMS_DOT = "custom_minimums_dot";
	/**
	 * Base for both downloads: refreshMetars appends the METAR cache file name and fetchCSVFiles
	 * appends the TAF one.
	 */
	public static final String URL_PRIMARY_BASE = "http://www.aviationweather.gov/adds/dataserver_current/current/";
	public static final String URL_SECONDARY_BASE = "http://weather.aero/dataserver1_4/cache/";

	private static final int POSITION_UNSET = 0;//bottom panel is closed after activity load
	private static final int POSITION_CLOSED = 1;//bottom panel is closed by gesture
	private static final int POSITION_SHORT = 2;//bottom panel is short METAR after tap
	private static final int POSITION_TALL = 3;//bottom panel fills screen due to TAF tap
	/**
	 * The plotted lists keep handles to map objects so the next redraw can remove the previous set
	 * before adding a new one; otherwise markers and polygons would pile up on the map.
	 */
	Polyline plottedFlightRoute;
	ArrayList<Marker> plottedMarkers;
	ArrayList<Polygon> plottedPolygons;
	/**
	 * Data behind the drawn overlays. onMapClick hit-tests listSigAirOutPolygons, and each PIREP
	 * marker's title is an index into listPireps, so both lists are cleared and refilled in step
	 * with the markers in mapOverlayPolygons.
	 */
	List<PolygonOverlay> listSigAirOutPolygons;
	List<PirepOverlay> listPireps;
  ArrayList<Marker> plottedPireps;
	ArrayList<Marker> routeDistanceLabels;
  /**
   * One of the POSITION_ values. It changes only in setBottomPanelPosition, closedPanelTapMovement
   * and GestureListener, and the panel's touch listener consumes gestures only in SHORT or TALL.
   */
  private int bottomPanelPosition;
  int[] bottomPanelHeights;
	boolean isFlightPathPlotted;
	boolean isRadarVisible;
	boolean isSatelliteVisible;
	boolean mapIsDark;
	ImageButton toggleRadar;
	ImageButton toggleSatellite;
	ImageButton playbackRadar;
  ImageView mapLegend;
	BroadcastReceiver timeTick;
	IntentFilter filterTimeTick;
	TileOverlay tilePrecipOverlay;
  /**
   * Last tile overlay added by plotPrecipitationOverlay or GetNWSRadar. overlayNexrad holds every
   * precipitation overlay currently on the map, one per animation frame over the US, or the
   * precipitation and pressure layers elsewhere.
   */
  TileOverlay tileSatelliteOverlay;
	ArrayList<TileOverlay> overlayNexrad;
	boolean isRadarAnimating;
	/**
	 * True until the first mapNearbyStations run completes. Until then the camera listener doesn't
	 * toggle radar on border crossings, and checkOnceForDefaultRadarOn may still switch radar on
	 * from the preference.
	 */
	boolean isInOnCreate;
	TextView displayedOverLayTime;
	/**
	 * Frame times from GetNWSRadar, in the same order as the overlays it adds, so index i of both
	 * lists describes the same frame. The mirror source sets it to null, which turns off the time
	 * label updates.
	 */
	ArrayList<String> nwsRadarTimes;
	String irSatTime;
	/**
	 * Matches the eight FILE_NEXRAD_ names, one tile overlay per name.
	 */
	public static final int NUM_NEXRAD = 8;
	/**
	 * Index in overlayNexrad of the frame currently visible while the loop runs; reset to 0
	 * whenever a new US overlay set is built.
	 */
	int iNexrad;
	/**
	 * Host prefixes for the mirror tile servers; each of the eight frames picks one of the four at
	 * random.
	 */
	public static final String SERVER_US_NEXRAD_0 ="mesonet";
	public static final String SERVER_US_NEXRAD_1 ="mesonet1";
	public static final String SERVER_US_NEXRAD_2 ="mesonet2";
	public static final String SERVER_US_NEXRAD_3 ="mesonet3";
  /**
   * Whether the camera target was over the US the last time it was checked; a change in this value
   * is what triggers a swap between the US radar loop and the global layers.
   */
  boolean wasOverUS;
  /**
   * Multiplier applied to wind values in knots before display; stays 1 for knots.
   */
  double windConversionFactor;
	/**
	 * Most recent GeoJSON fetched by FetchOverlayData. mapOverlayPolygons rereads it on every
	 * redraw, so overlays are redrawn without another download.
	 */
	GeoJSONObject geojsonOverlay;
  int dotNumber;
	/**
	 * Tile URL templates with zoom, x and y placeholders, passed to TranslucentUrlTileProvider for
	 * the layers shown outside the US.
	 */
	public static final String URL_GLOBAL_PRECIP = "http://tile.openweathermap.org/map/precipitation/{zoom}/{x}/{y}.png";
  public static final String URL_GLOBAL_PRESS = "http://tile.openweathermap.org/map/pressure_cntr/{zoom}/{x}/{y}.png";
	/**
	 * Tile layer names for the current mirror frame and seven older ones, in the order
	 * plotPrecipitationOverlay adds them; only the first is visible until the loop runs.
	 */
	public static final String FILE_NEXRAD_BASE = "nexrad-n0q-900913";
	public static final String FILE_NEXRAD_M05 = "nexrad-n0q-900913-m05m";
	public static final String FILE_NEXRAD_M10 = "nexrad-n0q-900913-m10m";
	public static final String FILE_NEXRAD_M15 = "nexrad-n0q-900913-m15m";
	public static final String FILE_NEXRAD_M20 = "nexrad-n0q-900913-m20m";
	public static final String FILE_NEXRAD_M25 = "nexrad-n0q-900913-m25m";
	public static final String FILE_NEXRAD_M30 = "nexrad-n0q-900913-m30m";
	public static final String FILE_NEXRAD_M35 = "nexrad-n0q-900913-m35m";
	/**
	 * Sentinel texts placed in paramText so the marker code draws a coloured dot instead of a text
	 * bitmap; they are never shown.
	 */
	public static final String FLIGHT_CATEGORY_DOT="flight_category_dot";
	public static final String CUSTOM_MINIMUMS_DOT_TAF="custom_minimums_dot_taf";
  /**
   * Line counts for the TAF view: 8 when it sits below the METAR block, 14 when it alone shows
   * overlay or PIREP text.
   */
  public static final int MAX_LINES_TAF = 8;
  public static final int MAX_LINES_OVERLAY = 14;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get values from intent
		Bundle extras = getIntent().getExtras();
		// The coordinates extra is "longitude,latitude", so part 1 becomes the latitude:
		// "-122.3,47.4" yields LatLng(47.4, -122.3). Without extras both values stay null and the
		// camera follows the device location instead.
		airportCoordinates = null;
		if (extras != null) {
			// Get the latlng of selected airport
			airportCoordinates = new LatLng(
					Double.valueOf(extras.getString("coordinates").split(",")[1]),
					Double.valueOf(extras.getString("coordinates").split(",")[0]));
			icaoFromDetail = extras.getString("icao");
		}

		if (!NetworkUtils.HaveNetworkConnection(this)){
			Toast.makeText(this, "No network connection - can't fetch map or weather data.", Toast.LENGTH_LONG).show();
			finish();
		}

		setContentView(R.layout.f_station_map);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each info dialog is keyed by a preference name; it is offered only while that preference
		// is true or unset.
		if (mPrefs.getBoolean("INFO_MAPS", true)) {
			InfoDialog.setInfoDialog(this, "INFO_MAPS",
					getString(R.string.dlg_maps_info_title),
					getString(R.string.dlg_maps_info_msg),
					false);
		}

		displayFetchInfo();
		mCurrentLocation = null;

		// Initialize defaults
		isDataLoaded = false;
		isRefreshing = false;
		isRadarVisible = mPrefs.getBoolean("pref_map_show_radar", false);
		isRadarAnimating = false;
		isSatelliteVisible = false;
		isInOnCreate = true;
		isFlightPathPlotted = false;
		unitTemp = " (\u00b0C)";
		unitBaro = " (inHg)";
		unitWind = " (kt)";
		unitViz = " (SM)";
		unitVertViz = " (ft)";
    windConversionFactor = 1;
    bottomPanelPosition = POSITION_UNSET;
    bottomPanelHeights = new int[3];
    dotNumber = 0;

		// Check user preferences for units
		if (mPrefs.getString("user_selected_temp_unit", "Celsius (\u00b0C)").contains("Fahrenheit")) {
			unitTemp = " (\u00b0F)";
		}
		if (mPrefs.getString("user_selected_pressure_unit", "inHg").equalsIgnoreCase("hPa")) {
			unitBaro = " (hPa)";
		}
		if (mPrefs.getString("user_selected_distance_unit", "miles").equalsIgnoreCase("km")) {
			unitViz = " (km)";
		}
		// Both branches also set the factor used on knots: 20 kt shows as 20 × 0.5144444 ≈ 10 m/s,
		// or 20 × 1.852 ≈ 37 km/h.
		if (mPrefs.getString("user_selected_speed_unit", "knots").equalsIgnoreCase("m/s") ||
				mPrefs.getString("user_selected_speed_unit", "knots").equalsIgnoreCase("km/h")) {
			if (mPrefs.getString("user_selected_speed_unit", "knots").equalsIgnoreCase("m/s")) {
				unitWind = " (m/s)";
        //knots to m/s
        windConversionFactor = 0.5144444;
			} else {
				unitWind = " (km/h)";
        //knots to km/h
        windConversionFactor = 1.8519998400000002;
			}
		}
		if (mPrefs.getString("user_selected_height_unit", "feet").equalsIgnoreCase("meters")) {
			unitVertViz = " (m)";
		}

		// getDefaultPlotParameter also sets titleToShow, and its titles embed the unit suffixes,
		// so this call must come after the unit checks above.
		parameterToPlot = getDefaultPlotParameter();
		overlayToPlot = PolygonOverlay.OVERLAY_NONE;
		mMetrics = new DisplayMetrics();
		// The display metrics are reused for every text bitmap drawn onto markers and route
		// labels.
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		screenHeightPX = mMetrics.heightPixels;
		
		// Enable the Home Button in the ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Fused Location Provider (GoogleAPI) settings for user location
		// Create the LocationRequest object
		mLocationRequest = new LocationRequest();
		// Set the update interval to 10 minutes
		mLocationRequest.setInterval(600000);
		mLocationRequest.setFastestInterval(600000);
		// Use balanced power accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// The client is connected in onStart and disconnected in onStop; onConnected or
		// onConnectionFailed reports the outcome.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		mUpdatesRequested = false;

		// Picks one of the two bottom panels and hides the other. All later panel code works
		// through bottomPanel, metarPanel, tafPanel and horizLine, so it runs the same for either
		// layout.
		if (mPrefs.getString("user_selected_wxlist_format", "Formatted weather data").contains("weather")) {
			bottomPanel = (LinearLayout) findViewById(R.id.mapPaneView);
			LinearLayout otherPanel = (LinearLayout) findViewById(R.id.mapRawPaneView);
			otherPanel.setVisibility(View.GONE);
			metarPanel = findViewById(R.id.mapMETAR);
			tafPanel = (TextView) findViewById(R.id.mapTAF);
      horizLine = findViewById(R.id.mapPaneHorizontalLine);
			isRawPane = false;
		} else {
			bottomPanel = (LinearLayout) findViewById(R.id.mapRawPaneView);
			LinearLayout otherPanel = (LinearLayout) findViewById(R.id.mapPaneView);
			otherPanel.setVisibility(View.GONE);
			metarPanel = findViewById(R.id.mapRawMETAR);
			tafPanel = (TextView) findViewById(R.id.mapRawTAF);
      horizLine = findViewById(R.id.mapRawPaneHorizontalLine);
			isRawPane = true;
		}

		listSigAirOutPolygons = new ArrayList<>();
		listPireps = new ArrayList<>();

		// Fling detection for the bottom panel; see GestureListener for the distances and speeds.
		final GestureDetector gdt = new GestureDetector(this, new GestureListener());

		// Setup a touch listener on the TAF panel for swipe gestures
		bottomPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are consumed only while the panel is open (SHORT or TALL); while closed
				// or unset they pass through untouched.
				boolean consumed = false;
				if (bottomPanelPosition == POSITION_SHORT || bottomPanelPosition == POSITION_TALL) {
					gdt.onTouchEvent(event);
					consumed = true;
				}
				return consumed;
			}
		});

		// Get a handle to the Map Fragment
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapStations)).getMap();
		// The blue my-location layer follows the locate-me preference and is independent of the
		// camera moves made in onConnected.
		map.setMyLocationEnabled(mPrefs.getBoolean("pref_map_locate_me", false));

		// When the map is moved, check if 1. we need to redraw the stations,
		// and 2. if we need to change between CONUS and Global precipitation maps
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				// Redrawing only when data is loaded and no refresh runs keeps queries away from a
				// database that FetchGZipFile may be deleting and rebuilding.
				if (isDataLoaded && !isRefreshing) {
					redrawStationsAndPolygons();
				}
        // When the camera crosses the US border the radar source must change, so the precipitation
        // overlays are removed and rebuilt for the new side. Before the first plot this is
        // skipped, and checkOnceForDefaultRadarOn draws radar instead.
        if (wasOverUS != MapUtils.isOverUS(map.getCameraPosition().target)) {
          if (isRadarVisible && !isInOnCreate) {
            //crossed the US border, so toggle radar off and on again
            removePrecipOverlays();
            TogglePrecipOverlay();
          }
          wasOverUS = MapUtils.isOverUS(map.getCameraPosition().target);
        }
        if (overlayToPlot == PolygonOverlay.OVERLAY_PIREP) {
        }
			}
		});

    // Chromium builds get on-screen zoom controls
    if (Build.BRAND.equalsIgnoreCase("chromium")) {
      map.getUiSettings().setZoomControlsEnabled(true);
    }

		// Set the map type (street, terrain, hybrid) based on user preferences,
    // also sets if map tile is dark for markers
		if (mPrefs.getString("user_selected_base_map", "Street Map").contains("Street")) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      mapIsDark = false;
		} else if (mPrefs.getString("user_selected_base_map", "Street Map").contains("Terrain")) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
      mapIsDark = false;
		} else if (mPrefs.getString("user_selected_base_map", "Street Map").contains("Satellite")) {
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
      mapIsDark = true;
		} else if (mPrefs.getString("user_selected_base_map", "Street Map").contains("Hybrid")) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      mapIsDark = true;
		} else {
      //catch all
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      mapIsDark = false;
    }

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// During a refresh the databases may not exist, so taps only show a notice.
				if (isRefreshing) {
					Toast.makeText(MapActivity.this, "Stand by one while refreshing weather data...", Toast.LENGTH_SHORT).show();
				} else {
					// Markers added without a title, such as the selection ring and the route
					// distance labels, are ignored. Station markers always carry a snippet, either
					// "dot" or value|colour.
					if (marker.getTitle() != null) {
						// PIREP markers are added with a title and no snippet. Their title is the
						// report's index in listPireps.
						if (marker.getSnippet() == null && listPireps.size() > 0){//from PIREP overlay
              metarPanel.setVisibility(View.GONE);
              horizLine.setVisibility(View.GONE);
              // PIREP text replaces the panel content: the METAR block and divider are hidden, the
              // TAF view grows to 14 scrollable lines and is scrolled back to the top before the
              // new text goes in.
              tafPanel.setLines(MAX_LINES_OVERLAY);
              tafPanel.setMovementMethod(new ScrollingMovementMethod());
              tafPanel.setText("");
              tafPanel.scrollTo(0, 0);
              StringUtils.FormatPirepOverlayText(tafPanel, listPireps.get(Integer.parseInt(marker.getTitle())));
              setBottomPanelPosition(true, false);
						} else {//from METAR station overlay
							// Station markers fill the panel from the database and open it as a
							// marker tap.
							highlightSelectedMarker(marker.getTitle(), marker.getPosition(), marker.getSnippet());
						}
					}
				}
				// Returning true consumes every click, so the map never shows its own info window
				// or moves the camera to the marker.
				return true;
			}
		});

		//when a map is tapped in a location without a marker - either display
		//an overlay info or close TAF/METAR text views if open
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latlng) {
        // With no overlay, or with PIREPs whose markers handle their own taps, a tap on open map
        // only closes the panel.
        if (overlayToPlot == PolygonOverlay.OVERLAY_NONE || overlayToPlot == PolygonOverlay.OVERLAY_PIREP) {
            setBottomPanelPosition(false, false);
        } else {
          List<PolygonOverlay> polyHit = new ArrayList<>();
          //now check if in polygon from current result set (only check if not PIREPS)
          for (PolygonOverlay poly : listSigAirOutPolygons) {
            // Every polygon containing the tap point is collected, so overlapping SIGMETs or
            // AIRMETs are shown together in one scrolling text.
            if (MapUtils.isPointInPolygon(latlng, poly.getOverlayCornerPoints())) {
              polyHit.add(poly);
            }
          }
          if (polyHit.size() > 0) {
            // show the text of all hit polygons
            metarPanel.setVisibility(View.GONE);
            horizLine.setVisibility(View.GONE);
            tafPanel.setLines(MAX_LINES_OVERLAY);
            tafPanel.setMovementMethod(new ScrollingMovementMethod());
            tafPanel.setText("");
            tafPanel.scrollTo(0, 0);
            StringUtils.FormatMapOverlayText(tafPanel, polyHit);
            setBottomPanelPosition(true, false);
          } else {
            setBottomPanelPosition(false, false);
          }
        }
			}
		});

    toggleRadar = (ImageButton) findViewById(R.id.mapRadar);
    playbackRadar = (ImageButton) findViewById(R.id.mapPlayback);
    displayedOverLayTime = (TextView) findViewById(R.id.mapRadarTime);
    toggleSatellite = (ImageButton) findViewById(R.id.mapSatellite);
    mapLegend = (ImageView) findViewById(R.id.mapOverlayLegend);

    mapLegend.setVisibility(View.GONE);

    // Turn precipitation radar map on and off
    playbackRadar.setVisibility(View.GONE);
    // Radar and satellite are mutually exclusive: turning radar on also turns satellite off and
    // removes its tiles.
    if (toggleRadar != null) {
      // defaults to "off" to start (set via Settings if "on" - done in checkOnceForDefaultRadarOn())
      toggleRadar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Turning radar off hides the playback button and time label, removes all precipitation
          // tiles and stops the frame loop.
          if (isRadarVisible) {
            playbackRadar.setVisibility(View.GONE);
            displayedOverLayTime.setVisibility(View.GONE);
            removePrecipOverlays();
            if (isRadarAnimating) {
              toggleRadar.removeCallbacks(loopNexrad);
            }
            toggleRadar.setBackgroundResource(R.drawable.button_background_not_selected);
          } else {
            if (isSatelliteVisible) {
              isSatelliteVisible = false;
              if (tileSatelliteOverlay != null) {
                tileSatelliteOverlay.clearTileCache();
                tileSatelliteOverlay.remove();
                tileSatelliteOverlay = null;
              }
              toggleSatellite.setBackgroundResource(R.drawable.button_background_not_selected);
            }
            mapLegend.setVisibility(View.GONE);
            playbackRadar.setVisibility(View.VISIBLE);
            playbackRadar.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_dark));
            toggleRadar.setBackgroundResource(R.drawable.button_background_selected);
          }
          // The flag is flipped only after the buttons are set; TogglePrecipOverlay draws only
          // when radar is now visible, while switching off relies on removePrecipOverlays above.
          isRadarAnimating = false;
          isRadarVisible =! isRadarVisible;
          TogglePrecipOverlay();
        }
      });
    }

    // Animate the precipitation radar loop
    if (playbackRadar != null) {
      playbackRadar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (isRadarVisible && overlayNexrad != null && overlayNexrad.size() > 0) {
            //kind of a hack idea - do this always to clear the overlap map tile
            //why bother querying on whether already visible?
            overlayNexrad.get(0).setVisible(false);
            for (int i = 0; i < 7; i++) {
              if (overlayNexrad != null && i < overlayNexrad.size())
                overlayNexrad.get(i).setVisible(false);
              else {
                Toast.makeText(MapActivity.this, "Stand by one, still loading data...", Toast.LENGTH_SHORT).show();
                return;
              }
            }
            // Stopping the loop: all frames are hidden, then only frame 0 is shown again and the
            // label returns to its time, the last four characters plus Z, e.g. a value ending in
            // 1845 shows 1845Z.
            if (isRadarAnimating) {
              playbackRadar.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_dark));
              toggleRadar.removeCallbacks(loopNexrad);
              if (overlayNexrad != null) {
                for (int i = 0; i < overlayNexrad.size(); i++) {
                  overlayNexrad.get(i).setVisible(false);
                }
              }
              overlayNexrad.get(0).setVisible(true);
              if (nwsRadarTimes != null) {
                displayedOverLayTime.setText(nwsRadarTimes.get(0).substring(nwsRadarTimes.get(0).length() - 4) + "Z");
              }
            } else {
              // Starting the loop runs the first step at once; it hides frame iNexrad and steps
              // backward, then reposts itself every 700 ms.
              playbackRadar.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_dark));
              if (toggleRadar != null) loopNexrad.run();
            }
            isRadarAnimating = !isRadarAnimating;
          }
        }
      });
    }
      // The playback button stays hidden until radar is turned on, either by the button or by
      // checkOnceForDefaultRadarOn.
      playbackRadar.setVisibility(View.GONE);

      // Turn infrared satellite map on and off
      if (toggleSatellite != null) {
        // defaults to "off" to start
        toggleSatellite.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            playbackRadar.setVisibility(View.GONE);
            if (isSatelliteVisible) {
              toggleSatellite.setBackgroundResource(R.drawable.button_background_not_selected);
              mapLegend.setVisibility(View.GONE);
              displayedOverLayTime.setVisibility(View.GONE);
              if (tileSatelliteOverlay != null) {
                tileSatelliteOverlay.clearTileCache();
                tileSatelliteOverlay.remove();
                tileSatelliteOverlay = null;
              }
            } else {
              // Turning satellite on first stops the radar loop, removes its frames and resets the
              // radar button, so only one overlay family is on the map.
              if (isRadarVisible) {
                isRadarVisible = false;
                if (isRadarAnimating) {
                  isRadarAnimating = false;
                  toggleRadar.removeCallbacks(loopNexrad);
                  playbackRadar.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_dark));
                }
                removePrecipOverlays();
                toggleRadar.setBackgroundResource(R.drawable.button_background_not_selected);
              }
              toggleSatellite.setBackgroundResource(R.drawable.button_background_selected);
              mapLegend.setVisibility(View.VISIBLE);
              displayedOverLayTime.setVisibility(View.VISIBLE);
            }
            // ToggleSatelliteOverlay adds tiles only when the new state is visible; switching off
            // already removed them above.
            isSatelliteVisible = !isSatelliteVisible;
            ToggleSatelliteOverlay();
          }
        });
      }

    //get location updates for current user's location
		locListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Zoom to user's current location
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(), location.getLongitude()),
						8));
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Connecting starts the path to onConnected, which positions the camera.
		mGoogleApiClient.connect();
		filterTimeTick = new IntentFilter(Intent.ACTION_TIME_TICK);
		// The receiver is created here, registered in onResume and unregistered in onPause.
		timeTick = new TimeTickReceiver();
	}
	
	@Override
	protected void onStop() {
	  if (mGoogleApiClient.isConnected()) {
		mGoogleApiClient.disconnect();
	  }
	  super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
    // unregisterReceiver throws if the receiver isn't registered, so the failure is caught and
    // only logged.
    try{
      unregisterReceiver(timeTick);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Stops the radar loop so it doesn't keep reposting while the activity isn't visible.
    toggleRadar.removeCallbacks(loopNexrad);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(timeTick, filterTimeTick);
		// The time tick arrives only at the next minute change, so the subtitle is filled in at
		// once.
		runAtMinuteChange();// update the subtitle
	}

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

	/*
	 * Called by Location Services when the request to connect the client
	   finishes successfully. At this point, you can request the current
	   location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		// Get last known location here
		try {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest,	this);
			mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			// Camera choice: airport coordinates from the intent win, otherwise the last known
			// location, both at zoom 8. With neither, updates are requested again and the camera
			// stays where it was.
			if (mCurrentLocation == null && airportCoordinates == null) {
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,	this);
			} else {
				if (airportCoordinates == null) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()),
							8));
				} else {
					// Zoom to airport location
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							airportCoordinates,
							8));
					// When opened for one station, the camera goes to that airport instead of the
					// user's position. Its METAR panel opens in mapNearbyStations, once the data
					// is loaded.
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Called by Location Services if the connection to the location client
	   drops because of an error.
	 */
	@Override
	public void onConnectionSuspended(int i) {
	}
	
	/*
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Resolvable failures open the Play services resolution screen; otherwise the map can't
		// work and the activity closes with a notice.
		if (connectionResult.hasResolution()) {
          try {
              // Start an Activity that tries to resolve the error
              connectionResult.startResolutionForResult(this,CONNECTION_FAILURE_RESOLUTION_REQUEST);
          } catch (IntentSender.SendIntentException e) {
              e.printStackTrace();
          }
      } else {
          Toast.makeText(this, getString(R.string.google_play_service_not_installed), Toast.LENGTH_LONG).show();
          finish();
      }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Kept so FetchGZipFile can find the refresh item at index 2 and the search handler can
		// collapse item 1.
		abMenu = menu;
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu from the map_menu layout file
		getSupportMenuInflater().inflate(R.menu.map_menu, menu);
		abMenu = menu;
		// The first data load is started here, after the menu exists, so FetchGZipFile can put its
		// spinning icon on the refresh item.
		refreshMetars(false);
		return true;
	}
	
	AutoCompleteTextView airportSearch;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that end in return skip super.onOptionsItemSelected; home, refresh, route and
		// unknown items break out and reach it.
		boolean result = true;
		// Handle item clicks
		switch (item.getItemId()) {
		case android.R.id.home://ActionBar home/up button, for back function
			finish();
			break;
		case R.id.menu_map_airport://expands ActionBar with an ICAO search field		
			expandAirportSearchView(item);
			return result;
		case R.id.menu_map_refresh:
			refreshMetars(true);
			break;
		case R.id.menu_map_route://add/remove flight route to map
			// Removing a route deletes every distance label and the polyline, then restores the
			// menu title so the next tap adds a route again.
			if (isFlightPathPlotted) {
				for (int i = 0; i < routeDistanceLabels.size(); i++) {
					routeDistanceLabels.get(i).remove();
				}
				routeDistanceLabels.clear();
				routeDistanceLabels.trimToSize();
				if (plottedFlightRoute != null) {
					plottedFlightRoute.remove();
				}
				isFlightPathPlotted = false;
				item.setTitle("Add flight route");
			} else {
				// A new label list is made before the dialog opens; isFlightPathPlotted becomes
				// true when the dialog is shown and is reset by the dialog's cancel and failure
				// paths.
				routeDistanceLabels = new ArrayList<>();
				isFlightPathPlotted = showFlightRouteDialog(item);
			}
			break;
		case R.id.menu_mapICAO://map ICAOs only
			parameterToPlot = COL_ICAO;
			titleToShow = TITLE_ICAO;
			// Text-marker modes remove the selection ring because its text bitmap belongs to the
			// previous parameter.
			if (selectedMarker != null) {
        selectedMarker.remove();
      }
			redrawStationsAndPolygons();
			return result;
		case R.id.menu_mapFlightRuleDot://map current flight rules as dots
			parameterToPlot = COL_FLTCAT_DOT;
			titleToShow = TITLE_FLT_RULES;
			redrawStationsAndPolygons();
			return result;
		case R.id.menu_mapCustomMinsDot://map custom minimum based on METAR reported conditions as dots
			// Custom-minimum dots need the custom minimums preference; without it only an
			// explanation dialog is offered and the plot stays unchanged.
			if (!mPrefs.getBoolean("pref_custom_minimums", false)) {
				if (mPrefs.getBoolean("CUSTOM_MINS", true)) {
					InfoDialog.setInfoDialog(
							this,
							"CUSTOM_MINS",
							getString(R.string.dlg_maps_custom_mins),
							getString(R.string.dlg_maps_custom_mins_msg),
					  	false);
				}
			} else {
				parameterToPlot = COL_CUST_MINS_DOT;
				titleToShow = TITLE_CUST_MINS;
				redrawStationsAndPolygons();
			}
			return result;
    case R.id.menu_mapCustomMinsDotTAF://map custom minimum based on TAF reported conditions as dots
      if (!mPrefs.getBoolean("pref_custom_minimums", false)) {
        if (mPrefs.getBoolean("CUSTOM_MINS_TAF", true)) {
          InfoDialog.setInfoDialog(
              this,
              "CUSTOM_MINS_TAF",
              getString(R.string.dlg_maps_custom_mins_taf),
              getString(R.string.dlg_maps_custom_mins_msg_taf),
              false);
        }
      } else {
        parameterToPlot = COL_CUST_MINS_DOT_TAF;
        titleToShow = TITLE_CUST_MINS_TAF;
        redrawStationsAndPolygons();
      }
      return result;
    case R.id.menu_mapVisibility://map visibility
      parameterToPlot = COL_VIS_SM;
      titleToShow = TITLE_VIS + unitViz;
      if (selectedMarker != null) {
        selectedMarker.remove();
      }
      redrawStationsAndPolygons();
      return result;
    case R.id.menu_mapLowCeil://map lowest ceiling
      parameterToPlot = COL_CEILING_LOW;
      titleToShow = TITLE_LOW_CEILING + unitVertViz;
      if (selectedMarker != null) {
        selectedMarker.remove();
      }
      redrawStationsAndPolygons();
      return result;
    case R.id.menu_mapWeather://map weather phenomena
      parameterToPlot = COL_WX_STRING;
      titleToShow = TITLE_WX;
      if (selectedMarker != null) {
        selectedMarker.remove();
      }
      redrawStationsAndPolygons();
      return result;
    case R.id.menu_mapTemp://map temperature from METAR
      parameterToPlot = COL_OATC;
      titleToShow = TITLE_TEMP + unitTemp;
      if (selectedMarker != null) {
        selectedMarker.remove();
      }
      redrawStationsAndPolygons();
      return result;
    case R.id.menu_mapDew://map dew point from METAR
      parameterToPlot = COL_DEWC;
      titleToShow = TITLE_DEWP + unitTemp;
      if (selectedMarker != null) {
        selectedMarker.remove();
      }
      redrawStationsAndPolygons();
      return result;
    case R.id.menu_mapTempSpread://map temperatures spread from METAR
      parameterToPlot = TEMPERATURE_SPREAD;
      titleToShow = TITLE_TSPREAD + unitTemp;
      if (selectedMarker != null) {
        selectedMarker.remove();
      }
      redrawStationsAndPolygons();
      return result;
    case R.id.menu_mapWindSpd://map sustained winds from METAR
      parameterToPlot = COL_WIND_SPD;
      titleToShow = TITLE_WSPD + unitWind;
      if (selectedMarker != null) {
        selectedMarker.remove();
      }
      redrawStationsAndPolygons();
      return result;
    case R.id.menu_mapWindGust://map wind gusts from METAR
      parameterToPlot = COL_WIND_GUST;
      titleToShow = TITLE_WGUST + unitWind;
      if (selectedMarker != null) {
        selectedMarker.remove();
      }
      redrawStationsAndPolygons();
      return result;
    case R.id.menu_mapAltimeter://map altimeter setting from METAR
      parameterToPlot = COL_BARO;
      titleToShow = TITLE_BARO + unitBaro;
      if (selectedMarker != null) {
        selectedMarker.remove();
      }
      redrawStationsAndPolygons();
      return result;
		case R.id.menu_mapNoMarkers://remove METAR markers and the selected airport marker
			parameterToPlot = COL_NO_MARKERS;
			if (selectedMarker != null) {
        selectedMarker.remove();
      }
			redrawStationsAndPolygons();
			return result;
		case R.id.menu_map_layers://dummy button for showing the submenu
			return result;
		case R.id.menu_map_layer_sigmet://add US SIGMETs
			// Each overlay choice sets overlayToPlot before the fetch starts, because
			// mapOverlayPolygons reads the GeoJSON properties by that type when the task finishes;
			// the panel is closed so old overlay text disappears.
			overlayToPlot = PolygonOverlay.OVERLAY_US_SIGMET;
			FetchOverlayData fetchUSSigmet = new FetchOverlayData();
			fetchUSSigmet.execute(OverlayGeoData.TYPE_US_SIGMET);
      setBottomPanelPosition(false, false);
			return result;
		case R.id.menu_map_layer_intl_sigmet://add international SIGMETs
			overlayToPlot = PolygonOverlay.OVERLAY_INTL_SIGMET;
			FetchOverlayData fetchIntlSigmet = new FetchOverlayData();
			fetchIntlSigmet.execute(OverlayGeoData.TYPE_INTL_SIGMET);
      setBottomPanelPosition(false, false);
			return result;
		case R.id.menu_map_layer_airmet://add US AIRMETs
			overlayToPlot = PolygonOverlay.OVERLAY_AIRMET;
			FetchOverlayData fetchUSAirmet = new FetchOverlayData();
			fetchUSAirmet.execute(OverlayGeoData.TYPE_US_AIRMET);
      setBottomPanelPosition(false, false);
			return result;
		case R.id.menu_map_layer_cwa://add US CWAs
			overlayToPlot = PolygonOverlay.OVERLAY_CWA;
			FetchOverlayData fetchUSCWA = new FetchOverlayData();
			fetchUSCWA.execute(OverlayGeoData.TYPE_US_CWA);
      setBottomPanelPosition(false, false);
			return result;
		case R.id.menu_map_layer_pirep://add US PIREPs
			overlayToPlot = PolygonOverlay.OVERLAY_PIREP;
			FetchOverlayData fetchUSPirep = new FetchOverlayData();
			fetchUSPirep.execute(OverlayGeoData.TYPE_US_PIREP);
      setBottomPanelPosition(false, false);
			return result;
		case R.id.menu_map_layer_turb://add US turbulence reports
			// Turbulence and icing reports reuse the PIREP overlay type, since they are drawn as
			// point markers like all PIREPs.
			overlayToPlot = PolygonOverlay.OVERLAY_PIREP;
			FetchOverlayData fetchUSPirepTurb = new FetchOverlayData();
			fetchUSPirepTurb.execute(OverlayGeoData.TYPE_US_PIREP_TURB);
      setBottomPanelPosition(false, false);
			return result;
		case R.id.menu_map_layer_icing://add US icing reports
			overlayToPlot = PolygonOverlay.OVERLAY_PIREP;
			FetchOverlayData fetchUSPirepIcing = new FetchOverlayData();
			fetchUSPirepIcing.execute(OverlayGeoData.TYPE_US_PIREP_ICING);
      setBottomPanelPosition(false, false);
			return result;
		case R.id.menu_map_layer_none:
			// With no overlay selected, mapOverlayPolygons clears the lists and map objects and
			// then draws nothing.
			overlayToPlot = PolygonOverlay.OVERLAY_NONE;
			mapOverlayPolygons();
			return result;
		default:
			break;
		}

		result = super.onOptionsItemSelected(item);
		
		return result;
	}

	private boolean expandAirportSearchView(MenuItem item) {
		if (isRefreshing) {
      return false;
    }
			// The menu item turns into an autocomplete field filled with every airport name from
			// the database; with no names the field still opens but offers no suggestions.
			item.setActionView(R.layout.map_icao_autocomplete);
			airportSearch = (AutoCompleteTextView) item.getActionView().findViewById(R.id.ab_airport_search);
	    String[] airportNames = DbUtils.getAllAirportNames();
	    if (airportNames != null) {
		    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.autocomplete_dropdown_list, airportNames);
		    adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		    airportSearch.setAdapter(adapter);
	    }
			
			// Focus and the soft keyboard are requested in a posted task so they run after the
			// action view is attached.
			airportSearch.post(new Runnable() { 
				@Override
				public void run() {
					airportSearch.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(airportSearch, InputMethodManager.SHOW_IMPLICIT);
				}
			});
			
			airportSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
					if (map != null) {
						//get the ICAO from the clicked item
						String aptString = (String)adapterView.getItemAtPosition(pos);
						//ICAO is the last 4 chars, so pull out and query for LatLng
						String longLat = DbUtils.getAirportLongitudeLatitude(aptString.substring(aptString.length()-4, aptString.length()));
						if (longLat != null && !longLat.equals("")) {
							// Zoom to the selected airport
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(
									new LatLng(
											(Double.parseDouble(longLat.split(",")[1])), 
											(Double.parseDouble(longLat.split(",")[0]))),
									8));
						}
						//hide keyboard
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(airportSearch.getWindowToken(), 0);
						//reset to blank in case user returns to this view
						airportSearch.setText("");
						// Clearing the text and collapsing the item returns the action bar to
						// normal after a pick.
						abMenu.getItem(1).collapseActionView();
					}
		        }
			});
		return true;
	}
	
	private boolean showFlightRouteDialog(final MenuItem item) {
		if (isRefreshing) {
      return false;
    }
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get the layout inflater
    LayoutInflater inflater = getLayoutInflater();

    // Get the text box of the dialog
    View dialogView = inflater.inflate(R.layout.map_path_input, null);
    final EditText pathInput = (EditText) dialogView.findViewById(R.id.flight_path_input);
    pathInput.requestFocus();

		// The title switches before the dialog appears; the cancel and failure paths set it back.
		item.setTitle("Remove flight route");
		
		builder.setView(dialogView)
			   .setPositiveButton("Add Path", new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int id) {
					   // Codes are separated by spaces after trimming. A four-character code is
					   // used as an ICAO code, anything else is first converted from IATA, so
					   // "ABCD EFG" looks up ABCD and the ICAO code found for EFG.
					   if (pathInput != null && !pathInput.getText().toString().equals("")) {
						   if (pathInput.getText().toString().trim().contains(" ")) {						   	
							   String[] airports = pathInput.getText().toString().trim().split(" ");
							   PolylineOptions flightPath = new PolylineOptions();
							   LatLng previousWaypoint = new LatLng(0,0);
							   boolean cancelOps = false;
							   // distanceBetween fills index 0 with the distance in metres and
							   // index 1 with the initial bearing in degrees.
							   float[] distance = new float[2];
							   
							   flightPath.geodesic(true);
							   int iCount = 0;
							   for (String airport : airports) {
								   String latLong = DbUtils.getAirportLongitudeLatitude((airport.length() == 4) ? airport : DbUtils.getICAOForIATA(airport));
								   if (latLong.equals("")) {
									   Toast.makeText(MapActivity.this, airport + ": Wrong airport code or not found in database.", Toast.LENGTH_SHORT).show();
									   cancelOps = true;
									   initToAddFlightRoute();
									   break;
								   }
								   LatLng waypoint = new LatLng(
										   Double.parseDouble(latLong.split(",")[1]),
										   Double.parseDouble(latLong.split(",")[0]));
								   flightPath.add(waypoint);
								   // Each leg gets one label placed at its starting waypoint, so n
								   // airports give n - 1 labels. A 185200 m leg is 185.2 km ×
								   // 0.539957 ≈ 100, shown as "100".
								   if (iCount > 0) {
                    // The label is rotated by the bearing minus 90, or plus 90 when negative:
                    // bearing 90 gives 0, bearing 45 gives -45, bearing -30 gives 60, so the text
                    // stays readable along the leg.
                    Location.distanceBetween(previousWaypoint.latitude, previousWaypoint.longitude, waypoint.latitude, waypoint.longitude, distance);
										//distance label in nautical miles
										Marker newLabel = map.addMarker(new MarkerOptions()
											.icon(BitmapDescriptorFactory.fromBitmap(
												GraphicsUtils.rotateBitmap(GraphicsUtils.getTextAsBitmap(
														String.format("%.0f",(distance[0]/1000f)*0.539957f),
														getFontSize(),
                            Color.parseColor("#000000"),
														mMetrics,
														false), (distance[1] >=0) ? (distance[1]-90) : distance[1]+90)))
											.position(new LatLng(previousWaypoint.latitude, previousWaypoint.longitude)));
										routeDistanceLabels.add(newLabel);
                  }
                  previousWaypoint = new LatLng(waypoint.latitude, waypoint.longitude);
                  iCount++;
                }
							   // A bad code stops the loop, and the labels already added for
							   // earlier legs are removed.
							   if (!cancelOps) {
								   // The polyline is added only when every code was found;
								   // otherwise the dialog's reset helper has already undone the
								   // labels and the menu state.
								   plottedFlightRoute = map.addPolyline(flightPath);
							   }
						   } else {
							   // A single code without spaces can't form a route, so the same
							   // reset runs with a notice.
							   initToAddFlightRoute();
							   Toast.makeText(MapActivity.this, "Two or more airport codes needed.", Toast.LENGTH_SHORT).show();
						   }
						} else {
							initToAddFlightRoute();
							Toast.makeText(MapActivity.this, "Two or more airport codes needed.", Toast.LENGTH_SHORT).show();
						}
					}

				   private void initToAddFlightRoute() {
					 item.setTitle("Add flight route");
					 isFlightPathPlotted = false;
					 for (Marker label : routeDistanceLabels) label.remove();
					 routeDistanceLabels.clear();
				   }
			   })
			   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
						item.setTitle("Add flight route");
						isFlightPathPlotted = false;
					   dialog.cancel();
				   }
			   });

		builder.create().show();
		return true;
	}
	
	private void redrawStationsAndPolygons() {
		// Both conditions protect the database: nothing is queried before the first load or while
		// a refresh rebuilds it.
		if (isDataLoaded && !isRefreshing){
			mapNearbyStations(parameterToPlot);
			mapOverlayPolygons();
		}
	}
	
	//refresh is for "lazy" METAR data pulls (if METARs more than 5 mins old)
	//forced is for "force" download (like the refresh button)
	private void refreshMetars(boolean isForcedDownload) {
		// All three paths record the fetch time before starting FetchGZipFile, so the 5-minute
		// window counts from when a download began. Example: a database from 3 minutes ago is
		// reused; one from 6 minutes ago triggers a new download.
		String csvURL = URL_PRIMARY_BASE + "metars.cache.csv.gz";
		
		if (isForcedDownload) {
			mPrefs.edit().putLong("lastAllMetarDataFetch", System.currentTimeMillis()).commit();
			FetchGZipFile task = new FetchGZipFile();
			task.execute(csvURL);
		} else {
			File dbFile = getDatabasePath(DB_METARS_NAME);
			if (dbFile.exists()) {
				//5 minutes in between each fetch
				if (System.currentTimeMillis() - mPrefs.getLong("lastAllMetarDataFetch", 0) > 1000 * 60 * 5) {
					mPrefs.edit().putLong("lastAllMetarDataFetch", System.currentTimeMillis()).commit();
					FetchGZipFile task = new FetchGZipFile();
					task.execute(csvURL);
				} else {
					// Reusing the existing database marks the data loaded and draws at once
					// without a network call.
					isDataLoaded = true;
					redrawStationsAndPolygons();
				}
			} else {
				mPrefs.edit().putLong("lastAllMetarDataFetch", System.currentTimeMillis()).commit();
				FetchGZipFile task = new FetchGZipFile();
				task.execute(csvURL);
			}
		}
	}
	
	private int getDefaultPlotParameter() {
		// Branches are tested in order with contains(), so the first match wins: the default "ICAO
		// & Flight Rules" text hits the ICAO branch before "Rules (Dot)". Dewpoint alone needs an
		// exact match, and any text matching nothing maps to wind gust.
		String savedDefault = mPrefs.getString("user_selected_map_default_parameter", "ICAO &amp; Flight Rules");
		if (savedDefault.contains("ICAO")) {
			titleToShow = TITLE_ICAO;
			return COL_ICAO;
		} else if (savedDefault.contains("Rules (Dot)")) {
			titleToShow = TITLE_FLT_RULES;
			return COL_FLTCAT_DOT;
		} else if (savedDefault.contains("METAR Custom")) {
			titleToShow = TITLE_CUST_MINS;
			return COL_CUST_MINS_DOT;
    } else if (savedDefault.contains("TAF Custom")) {
      titleToShow = TITLE_CUST_MINS_TAF;
      return COL_CUST_MINS_DOT_TAF;
    } else if (savedDefault.contains("Visibility")){
      titleToShow = TITLE_VIS + unitViz;
      return COL_VIS_SM;
    } else if (savedDefault.contains("Lowest")) {
			titleToShow = TITLE_LOW_CEILING + unitVertViz;
			return COL_CEILING_LOW;
		} else if (savedDefault.contains("Weather")) {
			titleToShow = TITLE_WX;
			return COL_WX_STRING;
		} else if (savedDefault.contains("Temperature")) {
			titleToShow = TITLE_TEMP + unitTemp;
			return COL_OATC;
		} else if (savedDefault.equals("Dewpoint")) {
			titleToShow = TITLE_DEWP + unitTemp;
			return COL_DEWC;
		} else if (savedDefault.contains("Temp-Dewpoint")) {
			titleToShow = TITLE_TSPREAD + unitTemp;
			return TEMPERATURE_SPREAD;
		} else if (savedDefault.contains("Altimeter")) {
			titleToShow = TITLE_BARO + unitBaro;
			return COL_BARO;
		} else if (savedDefault.contains("Speed")){
			titleToShow = TITLE_WSPD + unitWind;
			return COL_WIND_SPD;
		} else if (savedDefault.contains("None")){
      titleToShow = "No Markers";
      return COL_NO_MARKERS;
    } else {
			titleToShow = TITLE_WGUST + unitWind;
			return COL_WIND_GUST;
		}
	}
	
	private void displayFetchInfo() {
		if (mPrefs.getBoolean("DATA_FETCH", true)) {
			InfoDialog.setInfoDialog(this, "DATA_FETCH",
					getString(R.string.dlg_maps_data_fetch),
					getString(R.string.dlg_maps_data_fetch_msg),
					false);
		}
	}
	
	/**
	 * Get nearby airports from database, defined by the currently shown map region
	 */
	private void mapNearbyStations(int mapParameterToMap) {
		
		// The title is set before the loaded check, so it changes even when the method then
		// returns with a notice.
		getSupportActionBar().setTitle(titleToShow);
		// "####" rounds to a whole number (1013.4 shows 1013), "##0.0" keeps one decimal (5 shows
		// 5.0), "##.00" keeps two (29.92 shows 29.92).
		NumberFormat maxFourDigitsFormat = new DecimalFormat("####");
		NumberFormat oneDecimalFormat = new DecimalFormat("##0.0");
		NumberFormat twoDecimalsFormat = new DecimalFormat("##.00");

		if (!isDataLoaded) {
			Toast.makeText(this,
					getString(R.string.map_data_not_loaded),
					Toast.LENGTH_LONG).show();
			return;
		}
		// The station passed from the detail screen is highlighted on the first draw only;
		// clearing icaoFromDetail keeps later redraws from reopening its panel.
		if (icaoFromDetail != null) {
			highlightSelectedMarker(icaoFromDetail, airportCoordinates, null);
			icaoFromDetail = null;
		}

		//fresh set of flight category markers, so must remove previous instance from map
		if (plottedMarkers != null && plottedMarkers.size() > 0) {
			for (int i = 0; i < plottedMarkers.size(); i++) {
				plottedMarkers.get(i).remove();
			}
			plottedMarkers.clear();
			plottedMarkers.trimToSize();
		}
		plottedMarkers = new ArrayList<>();

		// With markers off the query is skipped, but the one-time default radar check still runs.
		if (parameterToPlot == COL_NO_MARKERS) {
			checkOnceForDefaultRadarOn();
			return;
		}

		LatLngBounds mapBounds = map.getProjection().getVisibleRegion().latLngBounds;

		// If the boundaries cross -180/180, can't do SELECT with an AND - must do OR (unless going around the entire globe)
		String queryStationDB;

		// When the view crosses the antimeridian the southwest longitude exceeds the northeast
		// one, e.g. 170 and -170, so the query asks for lon >= 170 OR lon <= -170 instead of a
		// range. ORDER BY RANDOM() LIMIT 100 caps the markers at 100, so a crowded region shows a
		// different sample on each redraw.
		if (mapBounds.southwest.longitude > mapBounds.northeast.longitude) {
			queryStationDB = String.format("SELECT * FROM %s WHERE lat >= %s AND lat <= %s AND ((lon >= %s AND lon <= 180) OR (lon <= %s AND lon >= -180)) ORDER BY RANDOM() LIMIT 100",
					DB_TABLE_NAME,
					String.valueOf(mapBounds.southwest.latitude), 
					String.valueOf(mapBounds.northeast.latitude), 
					String.valueOf(mapBounds.southwest.longitude),
					String.valueOf(mapBounds.northeast.longitude));
		} else {
			queryStationDB = String.format("SELECT * FROM %s WHERE lat >= %s AND lat <= %s AND lon >= %s AND lon <= %s ORDER BY RANDOM() LIMIT 100",
					DB_TABLE_NAME,
					String.valueOf(mapBounds.southwest.latitude), 
					String.valueOf(mapBounds.northeast.latitude), 
					String.valueOf(mapBounds.southwest.longitude),
					String.valueOf(mapBounds.northeast.longitude));
		}
    SQLiteDatabase db = null;
    Cursor cur = null;
    try
    {
      // On a database error cleanupDatabaseException deletes the METAR file and clears the fetch
      // time, so the next refresh downloads afresh.
      db = SQLiteDatabase.openDatabase(getDatabasePath(DB_METARS_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
      cur = db.rawQuery(queryStationDB, null);
    } catch (SQLException se) {
      cleanupDatabaseException(true);
			if (cur != null) {
        cur.close();
      }
			if (db != null) {
        db.close();
      }
      se.printStackTrace();
      return;
		}
		
		String paramText;
		int paramColor = Color.BLACK;
		float fontSize = getFontSize();
    Bitmap dotMVFR, dotIFR, dotLIFR, dotVFR, dotUnknown, dotBlack;
    // Dot bitmaps are 15 dp squares drawn once per redraw and only in the dot modes; in the other
    // modes they stay null and text bitmaps are used instead.
    if (mapParameterToMap == COL_FLTCAT_DOT || mapParameterToMap == COL_CUST_MINS_DOT || mapParameterToMap == COL_CUST_MINS_DOT_TAF) {
      int dotSize = (int) GraphicsUtils.dipToPixels(MapActivity.this, 15);
      // Create a bitmap for scaling purposes
      dotVFR = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(dotVFR);
      Drawable shape = getResources().getDrawable(R.drawable.vfr_circle);
      shape.setBounds(0, 0, dotVFR.getWidth(), dotVFR.getHeight());
      shape.draw(canvas);

      dotMVFR = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(dotMVFR);
      shape = getResources().getDrawable(R.drawable.mvfr_circle);
      shape.setBounds(0, 0, dotMVFR.getWidth(), dotMVFR.getHeight());
      shape.draw(canvas);

      dotIFR = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(dotIFR);
      shape = getResources().getDrawable(R.drawable.ifr_circle);
      shape.setBounds(0, 0, dotIFR.getWidth(), dotIFR.getHeight());
      shape.draw(canvas);

      dotLIFR = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(dotLIFR);
      shape = getResources().getDrawable(R.drawable.lifr_circle);
			shape.setBounds(0, 0, dotLIFR.getWidth(), dotLIFR.getHeight());
			shape.draw(canvas);
			
			dotUnknown = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(dotUnknown);
      shape = getResources().getDrawable(R.drawable.unk_circle);
			shape.setBounds(0, 0, dotUnknown.getWidth(), dotUnknown.getHeight());
			shape.draw(canvas);

      dotBlack = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(dotBlack);
      shape = getResources().getDrawable(R.drawable.black_circle);
      shape.setBounds(0, 0, dotBlack.getWidth(), dotBlack.getHeight());
      shape.draw(canvas);
		} else dotVFR = dotMVFR = dotIFR = dotLIFR = dotUnknown = dotBlack = null;

		Marker newMarker = null;
		if (cur.moveToFirst())
		{
			while (!cur.isAfterLast())
			{
				paramText = "";
				//value and color plotted for the selected parameter
				switch (mapParameterToMap) {
				// The ICAO text is coloured by flight category, which ColorUtils derives from the
				// stored category and visibility.
				case COL_ICAO:
					paramText = cur.getString(COL_ICAO);
					paramColor = ColorUtils.getFlightConditionColor(this, cur.getString(COL_FLIGHT_COND), cur.getString(COL_VIS_SM));
					break;
				case COL_FLTCAT_DOT:
					paramText = FLIGHT_CATEGORY_DOT;
					paramColor = ColorUtils.getFlightConditionColor(this, cur.getString(COL_FLIGHT_COND), cur.getString(COL_VIS_SM));
					break;
				case COL_CUST_MINS_DOT:
					paramText = CUSTOM_MINIMUMS_DOT;
					//get lowest ceiling from the sky condition
					ArrayList<String> skyCondition = makeSkyConditionArray(cur);
					String lowestCeilingFT;
					if (skyCondition.size() > 0) {
						lowestCeilingFT = MetarUtils.getLowestBKNOrOVCOrOVXCeilingFT(skyCondition);
					} else {//if no clouds/ceiling given, set very high (unlikely to impact visual flight)
						lowestCeilingFT = "26000";
					}
					paramColor = ColorUtils.getCustomGoNoGoColor(this, cur.getString(COL_VIS_SM), lowestCeilingFT);
					break;
        case COL_CUST_MINS_DOT_TAF:
          //use TAF minimums code and color accordingly
          paramText = CUSTOM_MINIMUMS_DOT_TAF;
          // One TAF database query runs per plotted station. Codes: -2 no TAF row (black), -1 no
          // custom minimums or unreadable (unknown colour), 1 minimums broken (IFR colour), 0
          // within minimums (VFR colour).
          switch(fetchTAFMinsBustedCode(cur.getString(COL_ICAO))) {
            case -2://return if no TAF found for this airport
              paramColor = Color.BLACK;
              break;
            case -1://if no custom mins are set, show unknown color
              paramColor = getResources().getColor(R.color.unknown_color);
              break;
            case 1://mins are busted, so IFR
              paramColor = getResources().getColor(R.color.ifr_color);
              break;
            case 0://mins are good, so VFR
              paramColor = getResources().getColor(R.color.vfr_color);
              break;
            default://if we get down here, just show unknown color
              paramColor = getResources().getColor(R.color.unknown_color);
              break;
          }
          break;
        case TEMPERATURE_SPREAD:
					try {
						// The colour uses the Celsius spread before any conversion; the text is
						// converted afterwards. Example: 15 °C and 10 °C give a 5.0 spread colour;
						// in Fahrenheit the text reads 59 - 50 = 9.0.
						Float tT = cur.getFloat(COL_OATC);
						Float tD = cur.getFloat(COL_DEWC);
            paramColor = ColorUtils.getTempSpreadColor(tT - tD);
						if (unitTemp.contains("F")) {
							tT = tT * 9 / 5 + 32f;
							tD = tD * 9 / 5 + 32f;
						}
						paramText = oneDecimalFormat.format(tT - tD);
					} catch (NumberFormatException e) {
						paramText = "N/A";
					}
					break;
        case COL_BARO:
					// An unreadable value leaves 0, and anything below 1 shows N/A. In hPa mode
					// the inHg reading is divided by MetarUtils.HPA_TO_INHG and printed as a whole
					// number; in inHg it keeps two decimals.
					Float valPressure = 0f;
					try {
						valPressure = Float.valueOf(cur.getString(COL_BARO));
						if (unitBaro.contains("hPa")) {
							valPressure = (float) (valPressure / MetarUtils.HPA_TO_INHG);
						}
					} catch (NumberFormatException e) {
						// unreadable pressure is shown as N/A
					}
					if (valPressure < 1) {
						paramText = "N/A";
					} else {
						if (unitBaro.contains("hPa")) {
							paramText = maxFourDigitsFormat.format(valPressure);
						} else {
							paramText = twoDecimalsFormat.format(valPressure);
						}
					}
					//UI - pressure color is flight condition color
					paramColor = ColorUtils.getFlightConditionColor(this, cur.getString(COL_FLIGHT_COND), cur.getString(COL_VIS_SM));
					break;
				case COL_CEILING_LOW:
					// Ceilings are stored in feet; the metre option multiplies by
					// MetarUtils.FT_TO_METER and rounds to a whole number.
					if (unitVertViz.contains("m")) {
						try {
							Float valVertViz = (float) (Float.valueOf(cur.getString(COL_CEILING_LOW))*MetarUtils.FT_TO_METER);
							paramText = maxFourDigitsFormat.format(valVertViz);
						} catch (NumberFormatException e) {
							paramText = "N/A";
						}
					} else {
						paramText = cur.getString(COL_CEILING_LOW);
					}
					paramColor = ColorUtils.getFlightConditionColor(this, cur.getString(COL_FLIGHT_COND), cur.getString(COL_VIS_SM));
					break;
				case COL_DEWC:
				case COL_OATC:
					try {
						Float temp = (mapParameterToMap == COL_OATC) ? cur.getFloat(COL_OATC) : cur.getFloat(COL_DEWC);
            // createMetarDatabase stores -9999 for blank temperatures, so anything below -9000 is
            // shown as grey N/A. A Fahrenheit display turns 20 °C into 20 × 9 / 5 + 32 = 68.
            if (temp < -9000) {
              paramText = "N/A";
              paramColor = Color.GRAY;
              break;
            }
						if (unitTemp.contains("F")) {
              temp = temp * 9 / 5 + 32f;
              paramColor = ColorUtils.getTempFColor(temp);
            } else {
              paramColor = ColorUtils.getTempCColor(temp);
            }
						paramText = maxFourDigitsFormat.format(temp);
					} catch (NumberFormatException e) {
						paramText = "N/A";
					}
					break;
				case COL_VIS_SM:
					if (unitViz.contains("km")) {
						try {
							// Visibility is stored in statute miles; the km option multiplies by
							// MetarUtils.SM_TO_KM and keeps one decimal.
							Float valViz = (float) (Float.valueOf(cur.getString(COL_VIS_SM))*MetarUtils.SM_TO_KM);
							paramText = oneDecimalFormat.format(valViz);
						} catch (NumberFormatException e) {
							paramText = "N/A";
						}
					} else {
						paramText = cur.getString(COL_VIS_SM);
					}
					paramColor = ColorUtils.getFlightConditionColor(this, cur.getString(COL_FLIGHT_COND), cur.getString(COL_VIS_SM));
					break;
				case COL_WIND_GUST:
					paramText = cur.getString(COL_WIND_GUST);
					// A blank gust gives empty text and therefore no marker. The conversion shows
					// 25 kt as 25 × 0.5144444 ≈ 12.86, printed as "13" m/s, while the colour is
					// still taken from the stored knots.
					if (!paramText.equals("")) {
						if (unitWind.contains("m/s") || unitWind.contains("km/h")) {
							paramText = MetarUtils.roundToNearestInteger(String.format("%.0f",Double.valueOf(Float.parseFloat(paramText)*windConversionFactor))).toString();
						}
						try {
							paramColor = ColorUtils.getWindSpeedColor(this, Integer.valueOf(cur.getString(COL_WIND_GUST)));
						} catch (NumberFormatException e) {
							paramColor = Color.BLACK;
						}
					} else {
						paramText = "";
					}
					break;
				case COL_WIND_SPD:
					paramText = cur.getString(COL_WIND_SPD);
					// A speed of exactly "0" reads "calm". The colour always comes from the stored
					// knots value, falling back to black when it can't be parsed.
					if (paramText.equals("0")) {
						paramText = "calm";
					} else if (!paramText.equals("") && paramText != null) {
						if (unitWind.contains("m/s") || unitWind.contains("km/h")) {
							paramText = MetarUtils.roundToNearestInteger(String.format("%.0f",Double.valueOf(Float.parseFloat(paramText)*windConversionFactor))).toString();
						}
					} else {
						paramText = "";
					}
          paramColor = Color.BLACK;
					try {
						paramColor = ColorUtils.getWindSpeedColor(this, Integer.valueOf(cur.getString(COL_WIND_SPD)));
					} catch (NumberFormatException e) {
						// keep black for unreadable wind speed
					}
					break;
				case COL_WX_STRING:
					paramText = cur.getString(COL_WX_STRING);
					paramColor = ColorUtils.getFlightConditionColor(this, cur.getString(COL_FLIGHT_COND), cur.getString(COL_VIS_SM));
					break;
				}
				
				// Stations with nothing to show get no marker at all.
				if (!paramText.equals("")){
					// The dot is picked by comparing paramColor with each flight-category colour
					// resource; any other colour gets the unknown dot. The snippet "dot" tells the
					// click handler the marker is a station.
					if (paramText.equals(FLIGHT_CATEGORY_DOT)) {
						if (dotVFR != null && dotMVFR != null && dotIFR != null && dotLIFR != null && dotUnknown != null) {
              Bitmap dot;
              if (paramColor == getResources().getColor(R.color.vfr_color)) {
                dot = dotVFR;
              } else if (paramColor == getResources().getColor(R.color.mvfr_color)) {
                dot = dotMVFR;
              } else if (paramColor == getResources().getColor(R.color.ifr_color)) {
                dot = dotIFR;
              } else if (paramColor == getResources().getColor(R.color.lifr_color)) {
                dot = dotLIFR;
              } else {//is unknown
                dot = dotUnknown;
              }
              newMarker = map.addMarker(new MarkerOptions()
                  .icon(BitmapDescriptorFactory.fromBitmap(dot))
                  .position(new LatLng(cur.getDouble(COL_LAT), cur.getDouble(COL_LONG)))
                  .snippet("dot")
                  .title(cur.getString(COL_ICAO)));
            }
					} else if (paramText.equals(CUSTOM_MINIMUMS_DOT) || paramText.equals(CUSTOM_MINIMUMS_DOT_TAF)) {
						// Custom-minimum dots use only the VFR, IFR, black (no TAF) and unknown
						// bitmaps.
						if (dotVFR != null && dotIFR != null && dotUnknown != null) {
              Bitmap dot;
              if (paramColor == getResources().getColor(R.color.vfr_color)) {
                dot = dotVFR;
              } else if (paramColor == getResources().getColor(R.color.ifr_color)) {
                dot = dotIFR;
              } else if (paramColor == Color.BLACK) {
                dot = dotBlack;
              } else {//is unknown
                dot = dotUnknown;
              }
              newMarker = map.addMarker(new MarkerOptions()
                  .icon(BitmapDescriptorFactory.fromBitmap(dot))
                  .position(new LatLng(cur.getDouble(COL_LAT), cur.getDouble(COL_LONG)))
                  .snippet("dot")
                  .title(cur.getString(COL_ICAO)));
            }
					} else {
            // Text markers carry "value|colour" in their snippet so highlightSelectedMarker can
            // redraw the same value as the selection marker.
            newMarker = map.addMarker(new MarkerOptions()
                  .icon(BitmapDescriptorFactory.fromBitmap(GraphicsUtils.getTextAsBitmap(
                      paramText,
                      fontSize,
                      paramColor,
                      mMetrics,
                      false)))
                  .position(new LatLng(cur.getDouble(COL_LAT), cur.getDouble(COL_LONG)))
                  .snippet(getMarkerSnippet(paramText, paramColor))
                  .title(cur.getString(COL_ICAO)));
          }
					if (newMarker != null) {
            plottedMarkers.add(newMarker);
          }
				}
				cur.moveToNext();
			}
		}

		if (cur != null) cur.close();
		if (db != null) db.close();

    // Set the flag that we once set the first view for the map
		// If we set this on the first tap, that would prevent changing across the 
		// CONUS/Global map radar overlay border
		if (isInOnCreate) wasOverUS = MapUtils.isOverUS(map.getCameraPosition().target);

    checkOnceForDefaultRadarOn();
	}

	private String getMarkerSnippet(String mapValueToPlot, int paramColor) {
		//pipe delimited: value, then color
		StringBuilder sbMarkerParams = new StringBuilder(mapValueToPlot);
		// Example: value "12" drawn in Color.BLACK gives "12|-16777216".
		sbMarkerParams.append("|").append(String.valueOf(paramColor));
		return sbMarkerParams.toString();
	}

	private float getFontSize() {
		float fontSize;
		// Any font preference other than Small or Medium falls back to the large size.
		if (mPrefs.getString("user_selected_map_font_size", "Medium").equalsIgnoreCase("Small")) {
			fontSize = getResources().getDimension(R.dimen.map_font_small);
		} else if (mPrefs.getString("user_selected_map_font_size", "Medium").equalsIgnoreCase("Medium")) {
			fontSize = getResources().getDimension(R.dimen.map_font_medium);
		} else {
			fontSize = getResources().getDimension(R.dimen.map_font_large);
		}
		return fontSize;
	}

	private void checkOnceForDefaultRadarOn() {
		// If first time in OnCreate for map fragment, check if we want radar on by default
		// doing it here and not after "onConnected" so it first loads markers and then overlay
		if (isInOnCreate) {
			// We are displaying radar overlay by default
			if (mPrefs.getBoolean("pref_map_show_radar", false)) {
        playbackRadar.setVisibility(View.VISIBLE);
        toggleRadar.setBackgroundResource(R.drawable.button_background_selected);
				isRadarVisible = true;
        removePrecipOverlays();
				TogglePrecipOverlay();
			}
			// The flag is cleared even when the radar preference is off, so the check runs only
			// once per activity instance.
			isInOnCreate = false;
		}
	}

  // Queries the database and updates the UI when marker is clicked
	private void fetchStationMetar(String icao) {
    SQLiteDatabase db = null;
    Cursor cur = null;
		// No need to throw toast if database doesn't exist, since that should be
		// caught when we tried to query the nearby airports
    try
    {
      db = SQLiteDatabase.openDatabase(getDatabasePath(DB_METARS_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
      // The ICAO code is bound as the LIKE argument, and the panel is filled only when exactly one
      // row matches.
      String queryStationDB = "SELECT * FROM " + DB_TABLE_NAME + " WHERE icao LIKE ?";
      cur = db.rawQuery(queryStationDB, new String[] { String.valueOf(icao) });
    } catch (SQLException se) {
      cleanupDatabaseException(true);
			if (cur != null) {
        cur.close();
      }
			if (db != null) {
        db.close();
      }
      se.printStackTrace();
      return;
		}
		
		if (cur != null && cur.getCount() == 1) {
			cur.moveToNext();
			TextView mICAO = (TextView) bottomPanel.findViewById(R.id.textICAOId);
			TextView mName = (TextView) bottomPanel.findViewById(R.id.textFullAirportName);
			TextView mFlightCat = (TextView) bottomPanel.findViewById(R.id.textFlightCategory);
			ImageView mWindArrow = (ImageView) bottomPanel.findViewById(R.id.imgWindArrow);
			// The wind image depends on two preferences checked in order, so the arrow preference
			// overrides the tetrahedron image when both are set.
			if (mPrefs.getString("user_selected_wind_arrow_mode", "Windsock (points with the wind)").contains("Tetrahedron")) {
				mWindArrow.setImageResource(R.drawable.wind_arrow);
			}
			if (mPrefs.getBoolean("pref_show_wind_arrow", false)) {
        mWindArrow.setImageResource(R.drawable.arrow);
      }
			
			TextView mWind = (TextView) bottomPanel.findViewById(R.id.textWind);
			TextView mTemp = (TextView) bottomPanel.findViewById(R.id.textTemps);
			TextView mBaro = (TextView) bottomPanel.findViewById(R.id.textBaro);
			TextView mClouds1 = (TextView) bottomPanel.findViewById(R.id.textClouds1);
			TextView mClouds2 = (TextView) bottomPanel.findViewById(R.id.textClouds2);
			TextView mClouds3 = (TextView) bottomPanel.findViewById(R.id.textClouds3);
			TextView mVertVisibility = (TextView) bottomPanel.findViewById(R.id.textVerticalVis);
			TextView mVisibility = (TextView) bottomPanel.findViewById(R.id.textVisibility);
			TextView mWeather = (TextView) bottomPanel.findViewById(R.id.textWeather);
			TextView mReportAge = (TextView) bottomPanel.findViewById(R.id.textReportAge);
			
			mICAO.setText(cur.getString(COL_ICAO));
			mName.setText(DbUtils.getAirportName(cur.getString(COL_ICAO)));
			mWind.setText(MetarUtils.getFormattedWind(this, 
					cur.getString(COL_WIND_DIR),
					cur.getString(COL_WIND_SPD),
					cur.getString(COL_WIND_GUST)));
			MetarUtils.setWindArrow(this, mWindArrow, mWind.getText().toString(), cur.getString(COL_WIND_DIR));
			
			mTemp.setText(MetarUtils.getFormattedTemperature(this, 
					cur.getFloat(COL_OATC),
					cur.getFloat(COL_DEWC)));
			mVertVisibility.setText(MetarUtils.getFormattedVerticalVisibility(this,
					cur.getString(COL_VERT_VIS)));
			mBaro.setText(MetarUtils.getFormattedAltimeter(this, cur.getString(COL_BARO)));
			mVisibility.setText(MetarUtils.getFormattedVisibility(this, cur.getString(COL_VIS_SM)));
			MetarUtils.setFlightCondition(this, mFlightCat, cur.getString(COL_FLIGHT_COND),
          cur.getString(COL_VIS_SM));
			mWeather.setText(METARHandler.getParsedWeather(cur.getString(COL_WX_STRING)));
			MetarUtils.setReportAge(mReportAge, cur.getString(COL_TIME));
			ArrayList<String> skyCondition = makeSkyConditionArray(cur);
			MetarUtils.setCloudLayers(this, mClouds1,	mClouds2, mClouds3, skyCondition, cur.getString(COL_RAW));
			
			// With custom minimums on, the airport name turns green or red by the same visibility
			// and lowest-ceiling rule used for the dot markers.
			if (mPrefs.getBoolean("pref_custom_minimums", false)) {
				String lowestCeilingFT;
				if (skyCondition.size() > 0) {
					lowestCeilingFT = MetarUtils.getLowestBKNOrOVCOrOVXCeilingFT(skyCondition);
				} else {//if no clouds/ceiling given, set very high (unlikely to impact visual flight)
					lowestCeilingFT = "26000";
				}
				mName.setTextColor(ColorUtils.getCustomGoNoGoColor(this, cur.getString(COL_VIS_SM), lowestCeilingFT));
			}
			
			//Add TAF info
			fetchStationTAF(mICAO.getText().toString(), false);
		}
		if (cur != null) cur.close();
		if (db != null) db.close();
	}
	
	private void fetchStationRawMetar(String icao) {
    SQLiteDatabase db = null;
    Cursor cur = null;
    // No need to throw toast if database doesn't exist, since that should be
    // caught when we tried to query the nearby airports
    try
    {
      db = SQLiteDatabase.openDatabase(getDatabasePath(DB_METARS_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
      String queryStationDB = "SELECT * FROM " + DB_TABLE_NAME + " WHERE icao LIKE ?";
      cur = db.rawQuery(queryStationDB, new String[] { String.valueOf(icao) });
    } catch (SQLException se) {
      cleanupDatabaseException(true);
      if (cur != null) {
        cur.close();
      }
      if (db != null) {
        db.close();
      }
      se.printStackTrace();
      return;
    }
		
		if (cur != null && cur.getCount() == 1) {
			cur.moveToNext();
			TextView mICAO = (TextView) bottomPanel.findViewById(R.id.aptICAO);
			TextView mRaw = (TextView) bottomPanel.findViewById(R.id.rawText);
			TextView mFlightCat = (TextView) bottomPanel.findViewById(R.id.flightCondition);
			TextView mReportAge = (TextView) bottomPanel.findViewById(R.id.ageText);
			
			String stationName = DbUtils.getAirportName(cur.getString(COL_ICAO));
			mICAO.setText(cur.getString(COL_ICAO));
			MetarUtils.setFlightCondition(this, mFlightCat, cur.getString(COL_FLIGHT_COND), cur.getString(COL_VIS_SM));
			MetarUtils.setReportAge(mReportAge, cur.getString(COL_TIME));
			// The raw panel shows the station name, a blank line, then the raw METAR; highlighting
			// colours weather codes and gusts above the yellow (default 15) and red (default 25)
			// thresholds.
			mRaw.setText(stationName + "\n\n" + cur.getString(COL_RAW));
			if (mPrefs.getBoolean("pref_highlight_taf", true)) {
				StringUtils.colorWeatherCodes(mRaw,
						mPrefs.getInt("pref_gust_highlight_yellow", 15),
						mPrefs.getInt("pref_gust_highlight_red", 25),
						mICAO.getText().toString());
			}
			
			if (mPrefs.getBoolean("pref_custom_minimums", false)) {
				if (stationName != null && !stationName.equals("")) {
					ArrayList<String> skyCondition = makeSkyConditionArray(cur);
					String lowestCeilingFT;
					if (skyCondition != null && skyCondition.size() > 0) {
						lowestCeilingFT = MetarUtils.getLowestBKNOrOVCOrOVXCeilingFT(skyCondition);
					} else {//if no clouds/ceiling given, set very high (unlikely to impact visual flight)
						lowestCeilingFT = "26000";
					}
					// With custom minimums on, only the station name span is recoloured by the
					// go/no-go result, leaving the code highlighting in place.
					Spannable spanRange = new SpannableString(mRaw.getText());
					spanRange = StringUtils.applySpanColoring(spanRange, mRaw.getText().toString(), stationName, ColorUtils.getCustomGoNoGoColor(
							this,
							cur.getString(COL_VIS_SM),
							lowestCeilingFT),
							0,
							false);
					mRaw.setText(spanRange);
				}
			}
			
			//Add TAF info
			fetchStationTAF(mICAO.getText().toString(), true);
		}
		if (cur != null) cur.close();
		if (db != null) db.close();
	}

	private ArrayList<String> makeSkyConditionArray(Cursor cur) {
		// Layers are collected low, mid, high and only when their cover field isn't empty, so a
		// clear sky yields an empty list, which the callers treat as a 26000 ft ceiling.
		ArrayList<String> skyCondition = new ArrayList<>();
		if (!cur.getString(COL_COVER_LOW).equals("")) {
			skyCondition.add(MetarUtils.getFormattedCloudLayer(
					cur.getString(COL_COVER_LOW),
					cur.getString(COL_CEILING_LOW)));
		}
		if (!cur.getString(COL_COVER_MID).equals("")) {
			skyCondition.add(MetarUtils.getFormattedCloudLayer(
					cur.getString(COL_COVER_MID),
					cur.getString(COL_CEILING_MID)));
		}
		if (!cur.getString(COL_COVER_HIGH).equals("")) {
			skyCondition.add(MetarUtils.getFormattedCloudLayer(
					cur.getString(COL_COVER_HIGH),
					cur.getString(COL_CEILING_HIGH)));
		}
		return skyCondition;
	}

	// Queries the forecasts in the database and updates the UI
	private void fetchStationTAF(String icao, boolean isRaw) {
    SQLiteDatabase db = null;
    Cursor cur = null;
    try {
      File file = new File(getDatabasePath(DB_TAFS_NAME).getPath());
      // The TAF file is built after the METAR file during a refresh, so it can be missing while
      // METARs already display; the panel then shows a notice instead of a TAF.
      if (!file.exists()) {
        Toast.makeText(this, "TAF database not ready yet...", Toast.LENGTH_SHORT).show();
        return;
      }
      try {
        db = SQLiteDatabase.openDatabase(getDatabasePath(DB_TAFS_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        String queryStationDB = "SELECT * FROM " + DB_TABLE_NAME + " WHERE icao LIKE ?";
        cur = db.rawQuery(queryStationDB, new String[] { String.valueOf(icao) });
      } catch (SQLException se) {
        cleanupDatabaseException(false);
        if (db != null) {
          db.close();
        }
        if (cur != null) {
          cur.close();
        }
        se.printStackTrace();
        return;
      }
    } catch (SQLException se) {
      se.printStackTrace();
    }
    TextView mTAF;
    // The raw and formatted layouts keep their TAF views under different ids, so isRaw decides
    // which one receives the text.
    if (isRaw) {
      mTAF = (TextView) bottomPanel.findViewById(R.id.mapRawTAF);
    } else {
      mTAF = (TextView) bottomPanel.findViewById(R.id.mapTAF);
    }
    if (cur != null) {
      // Exactly one matching row is shown; zero or several show "No TAF Found", as does a failed
      // query.
      if (cur.getCount() == 1) {
        cur.moveToNext();
        mTAF.setText("TAF\n\n" + cur.getString(COL_RAW));
        mTAF.setMovementMethod(new ScrollingMovementMethod());
        StringUtils.colorWeatherCodes(
            mTAF,
            mPrefs.getInt("pref_gust_highlight_yellow", 15),
            mPrefs.getInt("pref_gust_highlight_red", 25),
            icao);
      } else {
        mTAF.setText("TAF\n\nNo TAF Found");
      }
      cur.close();
    } else {
      mTAF.setText("TAF\n\nNo TAF Found");
    }
    if (db != null) {
      db.close();
    }
  }

	// Queries the forecasts in the database for the minimums busting code, -1 if unknown, -2 if no TAF
	private int fetchTAFMinsBustedCode(String icao) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		// Returns the stored code (1, 0 or -1), -2 when no single row matches, and -1 when the
		// database is missing. A value that can't be read deletes the TAF database through
		// cleanupDatabaseException and also yields -1.
		int returnCode = -1;
		try {
			File file = new File(getDatabasePath(DB_TAFS_NAME).getPath());
			if (file.exists()) {
				try {
					db = SQLiteDatabase.openDatabase(getDatabasePath(DB_TAFS_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
					String queryStationDB = "SELECT * FROM " + DB_TABLE_NAME + " WHERE icao LIKE ?";
					cur = db.rawQuery(queryStationDB, new String[] { String.valueOf(icao) });
				} catch (SQLException se) {
					cleanupDatabaseException(false);
					if (cur != null) {
						cur.close();
					}
					if (db != null) {
						db.close();
					}
				}
			}
		} catch (SQLException se){
			se.printStackTrace();
		}

		try {
			if (cur != null) {
				if (cur.moveToFirst()) {
					if (cur.getCount() == 1) {
						returnCode = Integer.parseInt(cur.getString(COL_TAF_DB_MINS_BUSTED_CODE));
					} else {
						returnCode = -2;
					}
				} else {
					returnCode = -2;
				}
			}
		} catch (Exception e) {
			cleanupDatabaseException(false);
			returnCode = -1;
		} finally {
			if (cur != null) {
        cur.close();
      }
		}
		if (db != null) db.close();
		return returnCode;
	}

	private void cleanupDatabaseException(Boolean isMETAR) {
		//attempt to clean up the database file to recover from error
		if (isMETAR) {
			deleteDatabase(DB_METARS_NAME);
			Toast.makeText(MapActivity.this, "There was a problem fetching METAR data. Close map and try again.", Toast.LENGTH_LONG).show();
		} else {
			deleteDatabase(DB_TAFS_NAME);
			Toast.makeText(MapActivity.this, "There was a problem fetching TAF data. Close map and try again.", Toast.LENGTH_LONG).show();
		}
		// Setting the fetch time to 0 makes the next lazy refresh download at once instead of
		// waiting out the 5-minute window.
		mPrefs.edit().putLong("lastAllMetarDataFetch", 0).commit();
	}

	// Slides open the METAR part of the bottom panel
	public void showMetarPanel() {
		// The panel sits below the screen edge because of the negative bottom margin set in
		// setBottomPanelPosition; moving it up by the METAR block's height reveals just that
		// block. The map padding keeps its controls and centre above the panel.
		ObjectAnimator moveUp = ObjectAnimator.ofFloat(bottomPanel, "translationY",
				new float[] { -metarPanel.getHeight() });
		map.setPadding(0, 0, 0, metarPanel.getHeight());
		moveUp.setDuration(400)
			.setInterpolator(new DecelerateInterpolator());
		moveUp.start();
	}

	// Slides closed the METAR part of the bottom panel
	public void closeMetarPanel() {
		// Both close methods also remove the selection ring, since the station it marked is no
		// longer shown.
		ObjectAnimator moveDown = ObjectAnimator.ofFloat(bottomPanel, "translationY",
				new float[] { metarPanel.getHeight() });
		moveDown.setDuration(400)
			.setInterpolator(new AccelerateInterpolator());
		moveDown.start();
		map.setPadding(0, 0, 0, 0);
		if (selectedMarker != null) {
      selectedMarker.remove();
    }
	}

	// Slides open the full bottom panel
	public void showTafPanel() {
		// Moving up by the whole panel height reveals METAR and TAF together, or the overlay text
		// when the METAR block is hidden.
		ObjectAnimator moveUp = ObjectAnimator.ofFloat(bottomPanel, "translationY",
				new float[] { -bottomPanel.getHeight() });
		map.setPadding(0, 0, 0, bottomPanel.getHeight());
		moveUp.setDuration(400)
			.setInterpolator(new DecelerateInterpolator());
		moveUp.start();
	}

	// Slides closed the full bottom panel
	public void closeTafPanel() {
		ObjectAnimator moveDown = ObjectAnimator.ofFloat(bottomPanel, "translationY",
				new float[] { bottomPanel.getHeight() });
		moveDown.setDuration(400)
			.setInterpolator(new AccelerateInterpolator());
		moveDown.start();
		map.setPadding(0, 0, 0, 0);
		if (selectedMarker != null) {
      selectedMarker.remove();
    }
	}

	@Override
	public void onLocationChanged(Location location) {
	}
	
	// Shows the current UTC time as the ActionBar subtitle
	private void runAtMinuteChange() {
		// The time pattern comes from the preference and is printed in GMT with a Z suffix, e.g.
		// "18:45" followed by the date and then Z with the default pattern.
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat(mPrefs.getString("user_selected_time_format", "HH:mm yyyy-MM-dd"));
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		getSupportActionBar().setSubtitle(dateFormatGmt.format(new Date()) + "Z");
	}

	//Implement the BroadcastReceiver to update the subtitle every minute
	private class TimeTickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		  runAtMinuteChange();
		}
	}

	// Fetches the files and unzips into internal storage
	private Boolean fetchCSVFiles(String urlMetars) {
		try {
			InputStream input;
			OutputStream output;
			String csvFileName;
			// Pass 0 downloads the METAR file from the given URL, pass 1 the TAF file from the
			// primary base. Each is streamed through a gzip decoder in 2 KB chunks into the
			// private wxfiles directory.
			for (int i = 0; i < 2; i++) {
				URL url;
				if (i == 0) {
					csvFileName = "allMetars.csv";
					url = new URL(urlMetars);
				} else {
					csvFileName = "allTafs.csv";
					url = new URL(URL_PRIMARY_BASE + "tafs.cache.csv.gz");
				}

				input = url.openConnection().getInputStream();
				InputStream gzippedResponse = new GZIPInputStream(input);
				InputSource is = new InputSource(gzippedResponse);
				input = new BufferedInputStream(is.getByteStream());

				File fileCSV = new File(getDir(WXFILES, Context.MODE_PRIVATE), csvFileName);
				output = new FileOutputStream(fileCSV);

				byte data[] = new byte[2048];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			}
			return true;
		} catch (BufferOverflowException e) {
			isRefreshing = false;
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			isRefreshing = false;
			e.printStackTrace();
			return false;
		}
	}
	
	// Create a sqlite database from the downloaded CSV file in internal storage
	private void createMetarDatabase() {
    // Does nothing when the CSV is missing. Otherwise the old database is deleted first, so a
    // failed import leaves no METAR database and mapNearbyStations reports the data as not loaded.
    File file = new File(getDir(WXFILES, Context.MODE_PRIVATE) + "/" + "allMetars.csv");
    if (file.exists()) {
      try {
        File dbFile = getDatabasePath(DB_METARS_NAME);
        if (dbFile.exists()) {
          dbFile.delete();
        }
        FileInputStream is = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String InsertString1 = "INSERT INTO " + DB_TABLE_NAME
            + " (raw, icao, obs_time, lat, lon, oat_c, dewp_c, wind_dir, wind_spd, wind_gust, vis_sm, baro, flight_cond, wx_string, cover_low, ceil_low, cover_mid, ceil_mid, cover_high, ceil_high, vert_vis_ft) VALUES (";
        String InsertString2 = ");";
        SQLiteDatabase db = openOrCreateDatabase(DB_METARS_NAME,
            SQLiteDatabase.OPEN_READWRITE, null);

        try {
          // Create the table
          db.beginTransaction();
          db.execSQL("CREATE TABLE IF NOT EXISTS airports (raw TEXT, icao TEXT, obs_time TEXT, lat NUMERIC, lon NUMERIC, oat_c NUMERIC, dewp_c NUMERIC, wind_dir TEXT, wind_spd TEXT, wind_gust TEXT, vis_sm TEXT, baro TEXT, flight_cond TEXT, wx_string TEXT, cover_low TEXT, ceil_low TEXT, cover_mid TEXT, ceil_mid TEXT, cover_high TEXT, ceil_high TEXT, vert_vis_ft TEXT)");
          String line;
          int iRow = 0;
          while ((line = reader.readLine()) != null) {
            // The limit -1 keeps trailing empty fields, so a row whose last columns are blank
            // still has every column.
            String[] rowData = line.split(",", -1);
            // Lines without a comma are skipped and not counted; the first line with a comma is
            // the header, which the iRow check skips.
            if (rowData.length > 1) {
              if (iRow > 0) {
                // The first twelve values come from the COL_ positions and the rest from the CSV_
                // positions, in the column order of the INSERT. Blank temperatures become -9999,
                // which the display code treats as missing.
                Object[] values = new Object[] {
								rowData[COL_RAW],
								rowData[COL_ICAO],
								rowData[COL_TIME],
								rowData[COL_LAT],
								rowData[COL_LONG],
								rowData[COL_OATC].trim().equals("") ? "-9999" : rowData[COL_OATC],
								rowData[COL_DEWC].trim().equals("") ? "-9999" : rowData[COL_DEWC],
								rowData[COL_WIND_DIR],
								rowData[COL_WIND_SPD],
								rowData[COL_WIND_GUST],
								rowData[COL_VIS_SM],
								rowData[COL_BARO],
								rowData[CSV_FLIGHT_COND],
								rowData[CSV_WX_STRING],
								rowData[CSV_COVER_LOW],
								rowData[CSV_CEILING_LOW],
								rowData[CSV_COVER_MID],
								rowData[CSV_CEILING_MID],
								rowData[CSV_COVER_HIGH],
								rowData[CSV_CEILING_HIGH],
								rowData[CSV_VERT_VIS] };
                db.execSQL(InsertString1
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                    + InsertString2, values);
              }
              iRow++;
            }
          }
          // All inserts sit in one transaction, so the rows are committed together only after the
          // whole file has been read.
          db.setTransactionSuccessful();
          db.endTransaction();
          db.close();
          isDataLoaded = true;
        } catch (IOException onCreateException) {
          isRefreshing = false;
          onCreateException.printStackTrace();
        } finally {
          try {
            is.close();
            // The CSV is deleted whether or not the import worked, so a later run can't reuse a
            // stale file.
            file.delete();
          } catch (IOException ioe) {
            ioe.printStackTrace();
          }
        }
      } catch (Exception e) {
        isRefreshing = false;
        e.printStackTrace();
      }
    }
	}

	// Create a sqlite database from the downloaded CSV file in internal storage
	private void createTafDatabase() {
    File file = new File(getDir(WXFILES, Context.MODE_PRIVATE) + "/" + "allTafs.csv");
    if (file.exists()) {
      try {
        File dbFile = getDatabasePath(DB_TAFS_NAME);
        if (dbFile.exists()) {
          dbFile.delete();
        }
        FileInputStream is = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String InsertString1 = "INSERT INTO " + DB_TABLE_NAME
            + " (raw, icao, lat, lon, mins_busted) VALUES (";
        String InsertString2 = ");";
        SQLiteDatabase db = openOrCreateDatabase(DB_TAFS_NAME,
            SQLiteDatabase.OPEN_READWRITE, null);

        try {
          // Create the table
          db.beginTransaction();
          db.execSQL("CREATE TABLE IF NOT EXISTS airports (raw TEXT, icao TEXT, lat NUMERIC, lon NUMERIC, mins_busted NUMERIC)");
          String line;
          int iRow = 0;
          boolean setMinsBusted = false;
          // Without custom minimums every row stores -1. With them, visibility is stored in
          // tenths: a preference of 50 means 5.0 SM, compared against forecast visibility.
          int minsCeiling = 3000;
          float minsVisibility = 5;
          if (mPrefs.getBoolean("pref_custom_minimums", false)) {
            setMinsBusted = true;
            minsCeiling = mPrefs.getInt("pref_custom_ceiling_mins", 3000);
            minsVisibility = mPrefs.getInt("pref_custom_visibility_mins", 50);
            minsVisibility = minsVisibility / 10;
          }
          while ((line = reader.readLine()) != null) {
            String[] rowData = line.split(",");
            if (rowData.length > 1) {
              if (iRow > 0) {
                int minsBustedCode;
                if (setMinsBusted) {
                  minsBustedCode = getMinsBustedCode(minsCeiling, minsVisibility, rowData);
                } else {//use default -1 to set unknown color
                  minsBustedCode = -1;
                }
                db.execSQL(InsertString1 + "?, ?, ?, ?, ?" + InsertString2,
                    new Object[] { rowData[0], rowData[1], rowData[7], rowData[8], minsBustedCode });
              }
              iRow++;
            }
          }
          db.setTransactionSuccessful();
          db.endTransaction();
          db.close();
          isDataLoaded = true;
        } catch (IOException onCreateException) {
          isRefreshing = false;
          onCreateException.printStackTrace();
        } finally {
          try {
            is.close();
            file.delete();
          } catch (IOException ioe) {
            ioe.printStackTrace();
          }
        }
      } catch (Exception e) {
        isRefreshing = false;
        e.printStackTrace();
      }
    }
	}

	/**
	 * Checks up to eight forecast periods, each 37 columns further along the row. In each period
	 * visibility is checked first, then the low, mid and high layers; the first period that breaks
	 * minimums returns 1. Otherwise the code of the last period examined is returned: 0 within
	 * minimums, -1 unknown. Example with 3000 ft and 5 SM: visibility 6 and BKN at 2500 gives 1;
	 * visibility 6 and SKC gives 0.
	 */
	private int getMinsBustedCode(int minsCeiling, float minsVisibility, String[] rowData) {
		int minsBustedCode = -1;
		try {
      for (int i = 0; i < 8; i++) {
        int deltaCol = (i * COL_TAF_FIXED_DELTA); //FM1 starts at column 21, FM2 at 21+37, FM3 at 21+37+37, etc
        // A row that ends before this period's visibility column has no more periods, so the code
        // found so far is returned.
        if (rowData.length <= (COL_TAF_VIS + deltaCol)) {
          return minsBustedCode;
        }

        float minVis;
        if (rowData[COL_TAF_VIS + deltaCol].equals("")) {
          minVis = -1; //if value is missing, return unknown
        } else {
          minVis = Float.parseFloat(rowData[COL_TAF_VIS + deltaCol]);
        }
        if (minVis < 0) {
          minsBustedCode = -1; //if value is missing, return unknown
        } else if (minVis < minsVisibility) {
          minsBustedCode = 1;
        } else {
          minsBustedCode = 0;
        }
        if (minsBustedCode == 1) {
          return minsBustedCode; //bailout of for-loop - no need to keep checking
        }

        if (minsBustedCode == 0 || minsBustedCode == -1) { //only continue checking if mins is not busted
          if (rowData.length > (COL_TAF_LOW_CLOUD_HEIGHT_LOW + deltaCol)) {
            // SKC and NSC count as within minimums and OVX always breaks them; BKN or OVC compare
            // their height with the ceiling minimum, e.g. 2500 against 3000 breaks it. Any other
            // cover leaves the visibility result unchanged.
            if (rowData[COL_TAF_LOW_CLOUD_TYPE_LOW + deltaCol].equals("")) {
              minsBustedCode = -1; //if value is missing, return unknown
            } else if (rowData[COL_TAF_LOW_CLOUD_TYPE_LOW + deltaCol].equals("SKC") ||
                rowData[COL_TAF_LOW_CLOUD_TYPE_LOW + deltaCol].equals("NSC")) {
              minsBustedCode = 0;
            } else if (rowData[COL_TAF_LOW_CLOUD_TYPE_LOW + deltaCol].equals("OVX")) {
              minsBustedCode = 1;
            } else if (rowData[COL_TAF_LOW_CLOUD_TYPE_LOW + deltaCol].equals("BKN") ||
                rowData[COL_TAF_LOW_CLOUD_TYPE_LOW + deltaCol].equals("OVC")) {
              if (!rowData[COL_TAF_LOW_CLOUD_HEIGHT_LOW + deltaCol].equals("")) {
                if (Float.parseFloat(rowData[COL_TAF_LOW_CLOUD_HEIGHT_LOW + deltaCol]) < minsCeiling) {
                  minsBustedCode = 1;
                } else {
                  minsBustedCode = 0;
                }
              } else {
                minsBustedCode = -1; //cover given, but no ceiling
              }
            }
            if (minsBustedCode == 1) {
              return minsBustedCode; //bailout of for-loop - no need to keep checking
            }
          }
          if (rowData.length >= (COL_TAF_LOW_CLOUD_HEIGHT_MID + deltaCol)) {
            // Mid and high layers are checked only when the period is still fully within minimums,
            // so an unknown result from the lower checks isn't overwritten.
            if (minsBustedCode == 0 && !rowData[COL_TAF_LOW_CLOUD_TYPE_MID + deltaCol].equals("")) {
              if (rowData[COL_TAF_LOW_CLOUD_TYPE_MID + deltaCol].equals("BKN") ||
                  rowData[COL_TAF_LOW_CLOUD_TYPE_MID + deltaCol].equals("OVC")) {
                if (!rowData[COL_TAF_LOW_CLOUD_HEIGHT_MID + deltaCol].equals("")) {
                  if (Float.parseFloat(rowData[COL_TAF_LOW_CLOUD_HEIGHT_MID + deltaCol]) < minsCeiling) {
                    minsBustedCode = 1;
                  } else {
                    minsBustedCode = 0;
                  }
                } else {
                  minsBustedCode = -1; //cover given, but no ceiling
                }
              }
              if (minsBustedCode == 1) {
                return minsBustedCode; //bailout of for-loop - no need to keep checking
              }
            }
          }
          if (rowData.length >= (COL_TAF_LOW_CLOUD_HEIGHT_HI + deltaCol)) {
            if (minsBustedCode == 0) {
              if (!rowData[COL_TAF_LOW_CLOUD_TYPE_HI + deltaCol].equals("")) {
                if (rowData[COL_TAF_LOW_CLOUD_TYPE_HI + deltaCol].equals("BKN") ||
                    rowData[COL_TAF_LOW_CLOUD_TYPE_HI + deltaCol].equals("OVC")) {
                  if (!rowData[COL_TAF_LOW_CLOUD_HEIGHT_HI + deltaCol].equals("")) {
                    if (Float.parseFloat(rowData[COL_TAF_LOW_CLOUD_HEIGHT_HI + deltaCol]) < minsCeiling) {
                      minsBustedCode = 1;
                    } else {
                      minsBustedCode = 0;
                    }
                  } else {
                    minsBustedCode = -1; //cover given, but no ceiling
                  }
                }
              }
            }
            if (minsBustedCode == 1) {
              return minsBustedCode;
            }
          }
        }

        if (minsBustedCode == 1) {
          return minsBustedCode; //bailout of for-loop - no need to keep checking
        }
      }
		} catch(Exception e) {
      e.printStackTrace();
      return -1;
    }
		return minsBustedCode;
	}

	private void mapOverlayPolygons() {

    //reset list container
    listSigAirOutPolygons.clear();
    listPireps.clear();

		//fresh set of polygons, so must remove previous instance from map
		if (plottedPolygons != null && plottedPolygons.size() > 0) {
			for (int i = 0; i < plottedPolygons.size(); i++) {
				plottedPolygons.get(i).remove();
			}
			plottedPolygons.clear();
			plottedPolygons.trimToSize();
		}
		plottedPolygons = new ArrayList<>();
    //reset list of PIREP overlay markers also
    if (plottedPireps != null && plottedPireps.size() > 0) {
      for (int i = 0; i < plottedPireps.size(); i++) {
        plottedPireps.get(i).remove();
      }
      plottedPireps.clear();
      plottedPireps.trimToSize();
    }
    plottedPireps = new ArrayList<>();

		// Draw the selected overlay
		if (overlayToPlot != PolygonOverlay.OVERLAY_NONE &&
        geojsonOverlay != null && geojsonOverlay.getType().equalsIgnoreCase("FeatureCollection")) {
			try {
				FeatureCollection features = new FeatureCollection(geojsonOverlay.toJSON());
				List<Feature> listFeatures = features.getFeatures();

				if (listFeatures.size() <= 0) {
					return;
				}

				JSONObject prop;
				Geometry geo;
				JSONArray coordinates;
        PirepOverlay pirep;
        PolygonOverlay poly;
        JSONArray ring;
        JSONArray pointCoords;
        ArrayList<LatLng> listCoordinates;

        for (int i = 0; i < listFeatures.size(); i++) {
					prop = listFeatures.get(i).getProperties();
					geo = listFeatures.get(i).getGeometry();
					// Only the outer ring of each polygon is used. GeoJSON stores points as
					// [longitude, latitude], so [-100.5, 40.2] becomes LatLng(40.2, -100.5).
					if (geo.getType().equalsIgnoreCase("Polygon")) {//has polygon coordinates
						coordinates = geo.toJSON().getJSONArray("coordinates");
						if (coordinates.length() > 0) {
							ring = coordinates.getJSONArray(0);
							if (ring.length() <= 0) continue;
							listCoordinates = new ArrayList<>();

							for (int j = 0; j < ring.length(); j++) {
								pointCoords = ring.getJSONArray(j);
								listCoordinates.add(new LatLng(
										(Double) pointCoords.get(1),
										(Double) pointCoords.get(0)));
							}

							poly = new PolygonOverlay();
							poly.setOverlayCornerPoints(listCoordinates);

							// Each overlay type reads its own property names; optional properties
							// fall back to empty strings through the try blocks instead of
							// dropping the whole feature.
							if (overlayToPlot == PolygonOverlay.OVERLAY_INTL_SIGMET) {//international SIGMET
								poly.setTimeValidTo((String) prop.get("validTimeTo"));
								poly.setIntlHazardType((String) prop.get("hazard"));
								poly.setOverlayText((String) prop.get("rawSigmet"));
								poly.setOverlayType("INTL_SIGMET");
								poly.setSeverityType("");
								poly.setQualifierType((String) prop.get("qualifier"));
								poly.setNameSource((String) prop.get("firName"));
								try {
									poly.setAltBase(String.valueOf(prop.get("base")));
								} catch (JSONException e) {
									poly.setAltBase("");
								}
								try {
									poly.setAltTops(String.valueOf(prop.get("top")));
								} catch (JSONException e) {
									poly.setAltTops("");
								}
							} else if (overlayToPlot == PolygonOverlay.OVERLAY_US_SIGMET) {//US SIGMET
								poly.setTimeValidTo((String) prop.get("validTimeTo"));
								poly.setUsHazardType((String) prop.get("hazard"));
								poly.setOverlayText((String) prop.get("rawAirSigmet"));
								poly.setOverlayType("SIGMET");
								poly.setSeverityType((String) prop.get("severity"));
								poly.setQualifierType("");
								try {
									poly.setAltBase(String.valueOf(prop.get("altitudeHi1")));
								} catch (JSONException e) {
									poly.setAltBase("");
								}
								try {
									poly.setAltTops(String.valueOf(prop.get("altitudeHi2")));
								} catch (JSONException e) {
									poly.setAltTops("");
								}
							} else if (overlayToPlot == PolygonOverlay.OVERLAY_AIRMET) {//US AIRMET
								poly.setTimeValidFrom((String) prop.get("validTime"));
								poly.setUsHazardType((String) prop.get("hazard"));
								poly.setSeverityType("");
								poly.setOverlayType("AIRMET");
								try {
									poly.setSeverityType((String) prop.get("severity"));
								} catch (JSONException e) {
									poly.setSeverityType("");
								}
								try {
									poly.setOverlayText((String) prop.get("dueTo"));
								} catch (JSONException e) {
									poly.setOverlayText("");
								}
								try {
									poly.setAltBase(String.valueOf(prop.get("base")));
								} catch (JSONException e) {
									poly.setAltBase("");
								}
								try {
									poly.setAltTops(String.valueOf(prop.get("top")));
								} catch (JSONException e) {
									poly.setAltTops("");
								}
								try {
									poly.setFzlBase(String.valueOf(prop.get("fzlbase")));
								} catch (JSONException e) {
									poly.setFzlBase("");
								}
								try {
									poly.setFzlTops(String.valueOf(prop.get("fzltop")));
								} catch (JSONException e) {
									poly.setFzlTops("");
								}
								poly.setQualifierType("");
							} else {//USA CWA
								poly.setUsHazardType((String) prop.get("hazard"));
								poly.setOverlayType("CWA");
								poly.setIDSource((String) prop.get("cwsu"));
								poly.setNameSource((String) prop.get("name"));
								poly.setTimeValidTo((String) prop.get("validTimeTo"));
								poly.setOverlayText((String) prop.get("cwaText"));
								try {
									poly.setAltBase(String.valueOf(prop.get("base")));
								} catch (JSONException e) {
									poly.setAltBase("");
								}
								try {
									poly.setAltTops(String.valueOf(prop.get("top")));
								} catch (JSONException e) {
									poly.setAltTops("");
								}
							}

							//track the active polygon overlays
							listSigAirOutPolygons.add(poly);

							PolygonOptions area;
							// SIGMETs get an opaque red outline and a red fill with alpha 0x33
							// (about 20 % opacity); CWAs a black outline with the same fill;
							// AIRMETs colours chosen by hazard type.
							if (overlayToPlot == PolygonOverlay.OVERLAY_INTL_SIGMET || overlayToPlot == PolygonOverlay.OVERLAY_US_SIGMET) {
								area = new PolygonOptions()
										.addAll(listCoordinates)
										.strokeColor(0xFFFF0000)
										.strokeWidth(5)
										.fillColor(0x33FF0000);
							} else if (overlayToPlot == PolygonOverlay.OVERLAY_CWA) {
								area = new PolygonOptions()
										.addAll(listCoordinates)
										.strokeColor(0xFF000000)
										.strokeWidth(5)
										.fillColor(0x33FF0000);
							} else {
								area = new PolygonOptions()
										.addAll(listCoordinates)
										.strokeColor(ColorUtils.getAirmetColor(poly.getUSHazardType(), false))
										.strokeWidth(5)
										.fillColor(ColorUtils.getAirmetColor(poly.getUSHazardType(), true));
							}
							Polygon newPoly = map.addPolygon(area);
							plottedPolygons.add(newPoly);
						}
          } else {//is a PIREP (has points coordinates)
            // Point features that carry a hazard property are skipped, so only point reports get
            // PIREP markers.
            if (prop.has("hazard")) continue;

            pirep = new PirepOverlay();

            coordinates = geo.toJSON().getJSONArray("coordinates");
            // Point coordinates are [longitude, latitude], so index 1 is the latitude.
            pirep.setCoordinates(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));
            setPirepProps(prop, pirep, i);
            listPireps.add(pirep);

            //add data to the display
            processPirepForMapDisplay(prop, pirep, listPireps.size() - 1);
          }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

  private void processPirepForMapDisplay(JSONObject prop, PirepOverlay pirep, int listNumber) throws JSONException {
    try {
      // Low-level wind shear and mountain-wave reports get a two-line text label: the type in the
      // middle and the flight level below. Other reports get a turbulence or icing icon plus the
      // flight level line; reports with neither stay in listPireps but show nothing.
      if (prop.has("tbType1") && prop.getString("tbType1").equalsIgnoreCase("LLWS")) {
        addPirepOverlayText(prop, pirep, "LLWS", Color.parseColor("#aa0000"), listNumber, true);
        addPirepOverlayText(prop, pirep, getUrgentOrNot(prop, pirep), Color.parseColor("#aa0000"), listNumber, false);
      } else if (prop.has("tbType1") && prop.getString("tbType1").equalsIgnoreCase("MWAVE")) {
        addPirepOverlayText(prop, pirep, "MWAV", Color.parseColor("#ff8800"), listNumber, true);
        addPirepOverlayText(prop, pirep, getUrgentOrNot(prop, pirep), Color.parseColor("#ff8800"), listNumber, false);
      } else {
        String urlIcon;
        if (prop.has("tbInt1")) {
          urlIcon = pirep.getTurbURL();
          if (!urlIcon.equals("")) {
            addPirepIcon(pirep, urlIcon, listNumber);
            addPirepOverlayText(prop, pirep, getUrgentOrNot(prop, pirep), pirep.getTurbColor(), listNumber, false);
          }
        } else if (prop.has("icgInt1")) {
          urlIcon = pirep.getIcingURL();
          if (!urlIcon.equals("")) {
            addPirepIcon(pirep, urlIcon, listNumber);
            addPirepOverlayText(prop, pirep, getUrgentOrNot(prop, pirep), pirep.getIcingColor(), listNumber, false);
          }
        }
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }
  }

  private void addPirepOverlayText(JSONObject prop, PirepOverlay pirep, String textForIcon, int fontColor, int listNumber, boolean isTopLine) throws JSONException {
    //add the text/indicator to the map overlay
    Marker newPirepText = map.addMarker(new MarkerOptions()
        .icon(BitmapDescriptorFactory.fromBitmap(GraphicsUtils.getTextAsBitmap(
            textForIcon,
            16f,
            fontColor,
            mMetrics,
            false)))
        .anchor(0.5f, isTopLine ? 0.5f : -0.5f)//top line centered on the report, other line below it
        .title(String.valueOf(listNumber))
        .position(pirep.getCoordinates()));
    plottedPireps.add(newPirepText);
  }

  private void addPirepIcon(PirepOverlay pirep, String urlIcon, int listNumber) throws InterruptedException, ExecutionException {
    //gets the web image and waits for it
    int iconSize = (int) GraphicsUtils.dipToPixels(MapActivity.this, 36);
    // The icon is scaled to a 36 dp square before it becomes a marker.
    Bitmap bmImg = Ion.with(getApplicationContext()).load(urlIcon).withBitmap().resize(iconSize, iconSize).asBitmap().get();
    //add the image marker to the map overlay
    Marker newPirep = map.addMarker(new MarkerOptions()
        .icon(BitmapDescriptorFactory.fromBitmap(bmImg))
        .position(pirep.getCoordinates())
        .anchor(0.5f, 0.5f)
        .title(String.valueOf(listNumber)));
    plottedPireps.add(newPirep);
  }

  private String getUrgentOrNot(JSONObject prop, PirepOverlay pirep) throws JSONException {
	String airepText = pirep.getFlightLevel();
    // Urgent reports get "UUA " in front of the flight level, so a level of "120" reads "UUA 120".
    if (prop.getString("airepType").contains("Urgent")) {
	  airepText = "UUA " + airepText;
    }
	return airepText;
  }

	private void setPirepProps(JSONObject prop, PirepOverlay pirep, int listNumber) throws JSONException {
		// Only properties present in the feature are copied; missing ones keep whatever defaults
		// PirepOverlay has.
		pirep.setListNumber(listNumber);
		if (prop.has("icaoId")) pirep.setIcaoID(prop.getString("icaoId"));
		if (prop.has("acType")) pirep.setAircraftType(prop.getString("acType"));
		if (prop.has("obsTime")) pirep.setObsTime(prop.getString("obsTime"));
		if (prop.has("temp")) pirep.setTemperature(prop.getString("temp"));
		if (prop.has("wdir")) pirep.setWindDir(prop.getString("wdir"));
		if (prop.has("wspd")) pirep.setWindSpd(prop.getString("wspd"));
		if (prop.has("cloudCvg1")) pirep.setCloudCoverage(prop.getString("cloudCvg1"));
		if (prop.has("cloudBas1")) pirep.setCloudBase(prop.getString("cloudBas1"));
		if (prop.has("cloudTop1")) pirep.setCloudTop(prop.getString("cloudTop1"));
		if (prop.has("fltlvl")) pirep.setFlightLevel(prop.getString("fltlvl"));
		if (prop.has("rawOb")) pirep.setRawObservation(prop.getString("rawOb"));
		if (prop.has("airepType")) pirep.setAirepType(prop.getString("airepType"));
		if (prop.has("tbInt1")) pirep.setTurbIntensity(prop.getString("tbInt1"));
		if (prop.has("tbType1")) pirep.setTurbType(prop.getString("tbType1"));
		if (prop.has("tbFreq1")) pirep.setTurbFreq(prop.getString("tbFreq1"));
		if (prop.has("icgInt1")) pirep.setIceIntensity(prop.getString("icgInt1"));
		if (prop.has("icgType1")) pirep.setIceType(prop.getString("icgType1"));
	}

	private int setBottomPanelPosition(boolean isPolygonTap, boolean isMarkerTap) {
    // The first open sets a bottom margin equal to the panel's negative measured height, which
    // puts the panel just below the screen edge so the slide animations reveal it from there.
    if (bottomPanelPosition == POSITION_UNSET) {
      FrameLayout.LayoutParams botParams = (FrameLayout.LayoutParams) bottomPanel.getLayoutParams();
      int yOffset = (int) (bottomPanel.getMeasuredHeight() * -1f);
      botParams.setMargins(0, 0, 0, yOffset);
      bottomPanel.setLayoutParams(botParams);
      bottomPanel.setVisibility(View.VISIBLE);
      if (mPrefs.getBoolean("INFO_MAPS_TAF", true)) {
        InfoDialog.setInfoDialog(this, "INFO_MAPS_TAF",
            getString(R.string.dlg_maps_info_taf_title),
            getString(R.string.dlg_maps_info_taf_msg),
            false);
      }
      closedPanelTapMovement(isPolygonTap, isMarkerTap);
    } else if (bottomPanelPosition == POSITION_CLOSED) {
      closedPanelTapMovement(isPolygonTap, isMarkerTap);
    } else if (bottomPanelPosition == POSITION_SHORT) {
			// From SHORT a polygon tap grows the panel to TALL and a map tap closes it; another
			// marker tap keeps it SHORT and only the content changes.
			if (isPolygonTap) {
        showTafPanel();
        bottomPanelPosition = POSITION_TALL;
      } else if (!isPolygonTap && !isMarkerTap) {
        closeMetarPanel();
        bottomPanelPosition = POSITION_CLOSED;
      }
		} else {//bottom panel is tall
			// From TALL a map tap closes the panel. A marker tap returns to SHORT only when the
			// METAR block was hidden by overlay text; with it already visible the panel stays
			// TALL.
			if (!isPolygonTap && !isMarkerTap) {
        closeTafPanel();
        bottomPanelPosition = POSITION_CLOSED;
      } else if (!isPolygonTap && isMarkerTap) {
        //open the METAR and TAF
        if (metarPanel.getVisibility() == View.GONE) {
          tafPanel.setLines(MAX_LINES_TAF);
          metarPanel.setVisibility(View.VISIBLE);
          horizLine.setVisibility(View.VISIBLE);
          showMetarPanel();
          bottomPanelPosition = POSITION_SHORT;
        }
      }
		}
		return bottomPanelPosition;
	}

	private void closedPanelTapMovement(boolean isPolygonTap, boolean isMarkerTap) {
		// A marker tap wins over a polygon tap: it restores the METAR block and the 8-line TAF and
		// opens to SHORT. A polygon tap opens to TALL, and a plain tap only records CLOSED.
		if (isMarkerTap) {
      //open the METAR and TAF
      metarPanel.setVisibility(View.VISIBLE);
      horizLine.setVisibility(View.VISIBLE);
      tafPanel.setLines(MAX_LINES_TAF);
      showMetarPanel();
      bottomPanelPosition = POSITION_SHORT;
    } else if (isPolygonTap) {
      showTafPanel();
      bottomPanelPosition = POSITION_TALL;
    } else {
      bottomPanelPosition = POSITION_CLOSED;
    }
	}

	private void TogglePrecipOverlay() {
		// Overlay precipitation data if on
		if (isRadarVisible) {
      // Satellite tiles are removed before radar is drawn so the two overlays never stack.
      if (tileSatelliteOverlay != null) tileSatelliteOverlay.remove();
			plotPrecipitationOverlay();
		}
	}

	private void ToggleSatelliteOverlay() {
		// Overlay satellite data if on
		if (isSatelliteVisible) {
      if (tilePrecipOverlay != null) tilePrecipOverlay.remove();
      // The satellite frame time must be fetched first, so the tiles are added in
      // GetSSECIRSatellite.onPostExecute.
      GetSSECIRSatellite task = new GetSSECIRSatellite();
      task.execute();
		}
	}

	private void removePrecipOverlays() {
		// Remove visible precipitation data overlay, if any
		if (tilePrecipOverlay != null) {
			// Every frame is hidden and the list emptied, so the next radar plot starts with a
			// fresh set and the loop can't reach old frames.
			tilePrecipOverlay.remove();
      tilePrecipOverlay = null;
		}
		if (overlayNexrad != null) {
			for (int i = 0; i < overlayNexrad.size(); i++) {
				overlayNexrad.get(i).setVisible(false);
			}
			overlayNexrad.clear();
			overlayNexrad.trimToSize();
		}
	}

	// NEXRAD loop over the US, global precipitation and pressure elsewhere
	private void plotPrecipitationOverlay() {
		if (MapUtils.isOverUS(map.getCameraPosition().target)) {
			if (isRadarVisible) {
				playbackRadar.setVisibility(View.VISIBLE);
			}
			iNexrad = 0;
			// The primary source fetches frame times asynchronously and builds its overlays in
			// GetNWSRadar; the mirror source builds its eight frames here at once, without frame
			// times.
			if (mPrefs.getString("user_selected_nexrad_source", "Primary source (NWS)").contains("Primary")) {
				if (isRadarVisible) {
					displayedOverLayTime.setVisibility(View.VISIBLE);
				}
				GetNWSRadar task = new GetNWSRadar();
				task.execute();
			} else {
				nwsRadarTimes = null;
				displayedOverLayTime.setVisibility(View.GONE);
				overlayNexrad = new ArrayList<>();
				String[] serversNexrad = {SERVER_US_NEXRAD_0, SERVER_US_NEXRAD_1, SERVER_US_NEXRAD_2, SERVER_US_NEXRAD_3};
				String[] nameRadar = {FILE_NEXRAD_BASE, FILE_NEXRAD_M05, FILE_NEXRAD_M10,
						FILE_NEXRAD_M15, FILE_NEXRAD_M20, FILE_NEXRAD_M25,
						FILE_NEXRAD_M30, FILE_NEXRAD_M35};
				for (int i = 0; i < NUM_NEXRAD; i++) {
					StringBuilder sbURL = new StringBuilder("http://");
					//spread tile requests over the mirror servers
					int randomNumber = new Random().nextInt(4) + 0;
					if (randomNumber < 0 || randomNumber > 4) {
						randomNumber = 0;
					}
					sbURL.append(serversNexrad[randomNumber]).append(".agron.iastate.edu/cache/tile.py/1.0.0/");
					sbURL.append(nameRadar[i]).append("/{zoom}/{x}/{y}.png?");
					// The current time in milliseconds is appended to each URL, so every plot
					// requests a fresh URL for its tiles.
					tilePrecipOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(
							new TranslucentUrlTileProvider(sbURL.toString() + new Date().getTime(),
									mPrefs.getInt("pref_radar_opacity", 50))));
					// Only frame 0 starts visible; the loop reveals the others one at a time.
					if (i != 0) {
						tilePrecipOverlay.setVisible(false);
					}
					overlayNexrad.add(tilePrecipOverlay);
				}
			}
		} else {
			// Outside the US there is no loop: it is stopped, the playback controls are hidden,
			// and two static layers are added, precipitation and pressure.
			toggleRadar.removeCallbacks(loopNexrad);
			overlayNexrad = new ArrayList<>();
			if (playbackRadar != null) {
				playbackRadar.setVisibility(View.GONE);
				playbackRadar.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_dark));
			}
			if (displayedOverLayTime != null) {
				displayedOverLayTime.setVisibility(View.GONE);
			}
			tilePrecipOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(
					new TranslucentUrlTileProvider(URL_GLOBAL_PRECIP, mPrefs.getInt("pref_radar_opacity", 50))));
			overlayNexrad.add(tilePrecipOverlay);
			tilePrecipOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(
					new TranslucentUrlTileProvider(URL_GLOBAL_PRESS, mPrefs.getInt("pref_radar_opacity", 50))));
			overlayNexrad.add(tilePrecipOverlay);
		}
	}

	private class GetNWSRadar extends AsyncTask<Void, Void, ArrayList<String>> {

		public static final String UKN = "UKN";

		@Override
		protected ArrayList<String> doInBackground(Void... voids) {
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL("http://www.srh.noaa.gov/ridge2/ajax/radar_paths.php?callback=?&rid=NAT&pid=N0Q");
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				// Each match is a run of digits ending in a dot, and the dot is cut off, so
				// "1845." becomes "1845".
				Pattern p = Pattern.compile("([0-9])\\d+\\.");
				Matcher m = p.matcher(StringUtils.inputStreamToString(in));
				nwsRadarTimes = new ArrayList<>();
				while (m.find()) {
					nwsRadarTimes.add(m.group(0).trim().substring(0, m.group(0).length() - 1));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// A failed request returns a single "UKN" entry, which onPostExecute shows as the
				// time instead of building overlays.
				nwsRadarTimes = new ArrayList<>();
				nwsRadarTimes.add(UKN);
			} catch (IOException e) {
				e.printStackTrace();
				nwsRadarTimes = new ArrayList<>();
				nwsRadarTimes.add(UKN);
			} finally {
				urlConnection.disconnect();
				// returning here also swallows any other failure
				return nwsRadarTimes;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			if (result != null && !result.isEmpty()) {
				displayedOverLayTime.setVisibility(View.VISIBLE);
				if (result.get(0).equals(UKN)) {
					displayedOverLayTime.setText(UKN);
				} else {
					int iCount = 0;
          // One overlay per returned time, in the order received; only the first is visible and
          // its time labels the map.
          overlayNexrad = new ArrayList<>();
					for (String file : result) {
						tilePrecipOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(
								new TranslucentUrlTileProvider("http://ridgewms.srh.noaa.gov/tc/tc.py/1.0.0/ridge::NAT-N0Q-" + file + "/{zoom}/{x}/{y}.png",
										mPrefs.getInt("pref_radar_opacity", 50))));
						if (iCount > 0) tilePrecipOverlay.setVisible(false);
            overlayNexrad.add(tilePrecipOverlay);
						iCount++;
					}
					displayedOverLayTime.setText(result.get(0).substring(result.get(0).length() - 4) + "Z");
				}
			} else {
				Toast.makeText(MapActivity.this, "Could not fetch radar overlay", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class GetSSECIRSatellite extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL("http://realearth.ssec.wisc.edu/proxy/products.php?products=globalir");
				urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				irSatTime = StringUtils.inputStreamToString(in);
				if (!irSatTime.equals("")) {
					// The product response is cut to the 15 characters that end four characters
					// before its end, with dots turned into underscores, and that text goes into
					// the tile URL.
					irSatTime = irSatTime.substring(irSatTime.length() - 19, irSatTime.length() - 4);
					irSatTime = irSatTime.replace(".","_");
				} else {
					irSatTime = getString(R.string.unknown);
				}
			} catch (MalformedURLException e) {
				irSatTime = getString(R.string.unknown);
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				irSatTime = getString(R.string.unknown);
				e.printStackTrace();
				return null;
			} finally {
				urlConnection.disconnect();
			}
			return irSatTime;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && !result.equals(getString(R.string.unknown))) {
				tileSatelliteOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(
						new TranslucentUrlTileProvider("http://realearth.ssec.wisc.edu/proxy/image.php?products=SSEC-globaliravn_" + result + "&x={x}&y={y}&z={zoom}",
								mPrefs.getInt("pref_radar_opacity", 50))));
				displayedOverLayTime.setVisibility(View.VISIBLE);
				// The label shows four characters taken from near the end of the frame value,
				// followed by Z.
				displayedOverLayTime.setText(result.substring(result.length() - 6, result.length() - 2) + "Z");
			} else {
				Toast.makeText(MapActivity.this, "Satellite imagery not available at this time.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Steps backward through the frames every 700 ms, wrapping from 0 to the last frame. With the
	 * mesonet frames (base, m05 … m35) it plays current, 35 min ago, 30 min ago … 5 min ago,
	 * current. It runs on toggleRadar's message queue, so removeCallbacks(loopNexrad) on that view
	 * stops it.
	 */
	Runnable loopNexrad = new Runnable() {
		@Override
		public void run() {
			if (overlayNexrad != null) {
				overlayNexrad.get(iNexrad).setVisible(false);
				if (iNexrad == 0) {
					iNexrad = overlayNexrad.size() - 1;
				} else {
					iNexrad--;
				}
				overlayNexrad.get(iNexrad).setVisible(true);
				// The label uses the same index as the overlay list, so this relies on
				// nwsRadarTimes holding one entry per frame in the same order.
				if (nwsRadarTimes != null) displayedOverLayTime.setText(nwsRadarTimes.get(iNexrad).substring(nwsRadarTimes.get(iNexrad).length() - 4) + "Z");
				toggleRadar.postDelayed(loopNexrad, 700);
			}
		}
	};

	private class FetchOverlayData extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... overlayType) {
			boolean result = false;
			// Runs the network fetch off the main thread. The result lands in the shared
			// geojsonOverlay field, and a type not listed leaves the previous value in place.
			switch (overlayType[0]) {
			case OverlayGeoData.TYPE_US_SIGMET://US SIGMETS
				geojsonOverlay = OverlayGeoData.getUSSIGMETObjects();
				break;
			case OverlayGeoData.TYPE_INTL_SIGMET://International SIGMETs
				geojsonOverlay = OverlayGeoData.getInternationalSIGMETObjects();
				break;
			case OverlayGeoData.TYPE_US_AIRMET://US AIRMETs
				geojsonOverlay = OverlayGeoData.getUSAIRMETObjects();
				break;
			case OverlayGeoData.TYPE_US_CWA://US CWAs
				geojsonOverlay = OverlayGeoData.getUSCWAObjects();
				break;
			case OverlayGeoData.TYPE_US_PIREP://US PIREPSs - all
				geojsonOverlay = OverlayGeoData.getUSPirepObjects();
				break;
			case OverlayGeoData.TYPE_US_PIREP_TURB://US PIREPSs - turbulence
				geojsonOverlay = OverlayGeoData.getUSPirepTurbObjects();
				break;
			case OverlayGeoData.TYPE_US_PIREP_ICING://US PIREPSs - icing
				geojsonOverlay = OverlayGeoData.getUSPirepIcingObjects();
				break;
			}
			if (geojsonOverlay != null) result = true;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mapOverlayPolygons();
			} else {
				Toast.makeText(MapActivity.this, "Overlay data could not be fetched. Try again in a minute.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class FetchGZipFile extends AsyncTask<String, Integer, Boolean> {

		MenuItem refreshIcon;

		@Override
		protected void onPreExecute() {
			getSupportActionBar().setTitle("Fetching data...");
			if (abMenu != null) {
				// Menu index 2 holds the refresh item, whose view is replaced by a spinning image
				// until onPostExecute removes it.
				refreshIcon = abMenu.getItem(2);//cheat since we know we set it at #2
				ImageView iv = (ImageView) ((LayoutInflater) getSystemService(MapActivity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_action_view, null);

				Animation rotation = AnimationUtils.loadAnimation(MapActivity.this, R.anim.clockwise_refresh);
				rotation.setRepeatCount(Animation.INFINITE);
				iv.startAnimation(rotation);
				refreshIcon.setActionView(iv);
			}
			// Clear old CSV files if they exist
			File file = new File(getDir(MapActivity.WXFILES, 0).getPath());
			if (file.exists()) {
				file.delete();
			}
			// Set last so every redraw and tap starting from now waits until onPostExecute clears
			// it.
			isRefreshing = true;
		}

		@Override
		protected Boolean doInBackground(String... sUrl) {
			// Download, METAR import and TAF import run in this order, with progress 0, 1 and 3
			// changing the title. The result is always true, since failures are handled inside the
			// called methods.
			fetchCSVFiles(sUrl[0]);
			publishProgress(0);
			createMetarDatabase();
			publishProgress(1);
			createTafDatabase();
			publishProgress(3);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progress[0] == 0) {
				getSupportActionBar().setTitle("Loading METARs...");
			} else if (progress[0] == 1) {
				getSupportActionBar().setTitle("Loading TAFs...");
			} else if (progress[0] == 2) {
				getSupportActionBar().setTitle("Loading AIRMETs...");
			} else {
				getSupportActionBar().setTitle("Airport Map");
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (refreshIcon != null && refreshIcon.getActionView() != null) {
				refreshIcon.getActionView().clearAnimation();
				refreshIcon.setActionView(null);
			}
			isRefreshing = false;
			// Draws the new data at once; if the METAR import failed, isDataLoaded may still be
			// false and mapNearbyStations only shows its notice.
			mapNearbyStations(parameterToPlot);
		}
	}

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private final int SWIPE_MIN_DISTANCE = 120;
    private final int SWIPE_THRESHOLD_VELOCITY = 200;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // An upward fling of more than 120 px at over 200 px/s opens the full panel; the same
      // downward closes it. Smaller or slower moves change nothing.
      if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        showTafPanel();
        bottomPanelPosition = POSITION_TALL;
      } else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
        closeTafPanel();
        bottomPanelPosition = POSITION_CLOSED;
      }
      return true;
    }
  }

	private void highlightSelectedMarker(String icao, LatLng airportCoords, String paramValAndColor) {

		// The panel content is filled before the marker changes, so the station's data is in place
		// when the panel slides open.
		if (isRawPane) {
			fetchStationRawMetar(icao);
		} else {
			fetchStationMetar(icao);
		}

		// In dot modes a 30 dp ring, light on dark maps and dark on light ones, is drawn over the
		// station; the 0.75 anchor places it relative to the dot below.
		if (parameterToPlot == COL_FLTCAT_DOT || parameterToPlot == COL_CUST_MINS_DOT || parameterToPlot == COL_CUST_MINS_DOT_TAF) {
			int dotSize = (int) GraphicsUtils.dipToPixels(MapActivity.this, 30);
			Bitmap dotSelected = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dotSelected);
			Drawable shape;
      //show marker appropriate to map background tile - dark for streets and terrain, light for satellite or hybrid
			if (mapIsDark) {
        shape = getResources().getDrawable(R.drawable.selected_circle_light);
      } else {
        shape = getResources().getDrawable(R.drawable.selected_circle_dark);
      }
			shape.setBounds(0, 0, dotSelected.getWidth(), dotSelected.getHeight());
			shape.draw(canvas);

			if (selectedMarker != null) {
        selectedMarker.remove();
      }//remove current indicator
			selectedMarker = map.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromBitmap(dotSelected))
					.anchor(0.5f, 0.75f)
					.position(airportCoords));
		} else {
			// In text modes the tapped value is redrawn from the marker's "value|colour" snippet
			// with the final flag set to true, which gives the highlighted text bitmap. A null
			// snippet, as when coming from the detail screen, draws no highlight.
			if (overlayToPlot != PolygonOverlay.OVERLAY_PIREP) {//don't highlight markers when PIREP overlays are plotted
				if (selectedMarker != null) { selectedMarker.remove(); }//remove current indicator

				if (paramValAndColor != null) {
					String[] markerParams = paramValAndColor.split("\\|");
					selectedMarker = map.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory.fromBitmap(GraphicsUtils.getTextAsBitmap(
										markerParams[0],
										getFontSize(),
										Integer.parseInt(markerParams[1]),
										mMetrics,
										true)))
							.position(airportCoords));
				}
			}
		}
    // Every highlight ends as a marker tap, which opens or keeps the METAR and TAF panel.
    setBottomPanelPosition(false, true);
	}
}
