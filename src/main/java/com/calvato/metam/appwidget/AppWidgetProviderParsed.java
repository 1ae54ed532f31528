/*
 * Keeps home-screen widgets showing a decoded METAR weather report for one station each. onUpdate
 * makes every widget open MetamActivity when tapped, starts a one-minute background wait for a
 * network connection, and sets a repeating alarm that starts AppWidgetService. The service, like
 * updateAppWidget, builds one RawMetarRetrieval per widget. That task downloads the
 * aviationweather.gov XML off the main thread, then fills the widget's views in the user's chosen
 * units. The alarm's PendingIntent lives in a static field that the scheduling code and onDisabled
 * share, and onDeleted removes each deleted widget's stored station.
 */
package com.calvato.metam.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.calvato.adds.METARHandler;
import com.calvato.metam.MetamActivity;
import com.calvato.metam.R;
import com.calvato.metam.utils.ColorUtils;
import com.calvato.metam.utils.MetarUtils;
import com.calvato.metam.utils.NetworkUtils;
import com.calvato.metam.utils.WebUtils;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Receives the widget broadcasts for the 1x4 parsed layout and holds the helpers and nested types
 * that refresh it.
 */
public class AppWidgetProviderParsed extends AppWidgetProvider {

	/**
	 * Only wires the tap action here, and no report is fetched. Data arrives when the alarm set
	 * below starts AppWidgetService, or when updateAppWidget is called.
	 */
	@Override
	public void onUpdate(final Context context, AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {

		//	check for an internet connection
		final int N = appWidgetIds.length;
		// Returns at once, because the check runs on its own thread, and its outcome does not gate
		// the loop below.
		checkForInternetForOneMinute(context);
		// Setting the alarm again with an equal PendingIntent replaces the earlier alarm, so
		// repeated updates do not stack alarms.
		setRepeatingUpdateInterval(context);

		for (int i = 0; i < N; i++) {

			int appWidgetId = appWidgetIds[i]; 

			Intent intent = new Intent(context, MetamActivity.class);
			// Request code 0 and flags 0 give every widget an equal PendingIntent, and all of them
			// open the same activity.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			// A fresh RemoteViews carries only the layout's defaults, and updateAppWidget replaces
			// the widget's whole view with it.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x4_parsed);
			views.setOnClickPendingIntent(R.id.wgtStationWidget, pendingIntent);	

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	static void checkForInternetForOneMinute(final Context context)
	{
		// This runs on a thread of its own, so onUpdate does not wait here. It makes at most 30
		// checks 2 seconds apart, about one minute, and setting i to 31 ends the loop as soon as a
		// connection is seen.
		Runnable r = new Runnable() {
			public void run() {
				for (int i=0; i < 30; i++) {
					if (NetworkUtils.HaveNetworkConnection(context)) {
						i=31;
					} else {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							// An interrupt only prints the trace, and the loop goes on to its next
							// check.
							e.printStackTrace();
						}
					}
				}
			}
		};
		new Thread(r).start();
	}

	/*
	 * 	For the interval specified in the shared preferences for the widget, sets the 
	 * 	time to refresh widget from Aviation Weather
	 * 
	 * 	@param context, the caller's context
	 */
	private static void setRepeatingUpdateInterval(Context context)
	{
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first trigger is the top of the current hour, so 14:37 becomes 14:00:00.000. That
		// moment has already passed, so AlarmManager fires the alarm at once and then once per
		// interval.
		Calendar TIME = Calendar.getInstance();
		TIME.set(Calendar.MINUTE, 0);
		TIME.set(Calendar.SECOND, 0);
		TIME.set(Calendar.MILLISECOND, 0);

		Intent intentService = new Intent(context, AppWidgetService.class);
		// Built once per process. FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this
		// service intent before making the new one.
		if (service == null)
			service = PendingIntent.getService(context, 0, intentService, PendingIntent.FLAG_CANCEL_CURRENT);

		int updateInterval;
		
		SharedPreferences prefs = context.getSharedPreferences(
				AppWidgetUtils.PREFS_NAME, Context.MODE_PRIVATE);
		// Falls back to 30 minutes when the widget preference file has no value. 30 gives 60000*30
		// = 1,800,000 ms between alarms.
		updateInterval = prefs.getInt(AppWidgetUtils.WIDGET_UPDATE_INTERVAL, 30);

		// repeat at the interval the user picked, in minutes
		manager.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), 60000*updateInterval, service);
	}

	/**
	 * Shared by setRepeatingUpdateInterval and onDisabled. Being static, it lasts only as long as
	 * the process.
	 */
	private static PendingIntent service = null;

	/**
	 * Called when the last widget of this provider is removed. Cancelling the alarm stops the
	 * service from being started again.
	 */
	@Override
	public void onDisabled(Context context) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A process started after the alarm was set has no service yet, so the PendingIntent that
		// the system still holds for the alarm is looked up.
		if (service == null)
			service = PendingIntent.getService(context, 0, new Intent(context, AppWidgetService.class), PendingIntent.FLAG_NO_CREATE);
		// FLAG_NO_CREATE yields null when the system holds no matching PendingIntent, so there may
		// be nothing to cancel.
		if (service != null)
			alarmManager.cancel(service);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Each deleted widget id has its stored station removed through AppWidgetUtils.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			AppWidgetUtils.deleteICAOPref(context, appWidgetIds[i]);
		}
	}

	/**
	 * Refreshes one widget right away for the station the caller passes, and also re-arms the
	 * repeating alarm.
	 */
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, String airportICAO) {

		setRepeatingUpdateInterval(context);
		
		Intent intent = new Intent(context, MetamActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x4_parsed);
		views.setOnClickPendingIntent(R.id.wgtStationWidget, pendingIntent);	

		// refresh station data
		RawMetarRetrieval metarTask = new RawMetarRetrieval(views,appWidgetId,appWidgetManager,context);
		// execute runs doInBackground on a worker thread. onPostExecute then runs on the main
		// thread and pushes the filled views to this widget.
		metarTask.execute(airportICAO);
	}

	/**
	 * Single-use task tied to one widget's views and id. Its result is the downloaded response
	 * text, and it must be built and executed on the main thread.
	 */
	public static class RawMetarRetrieval extends AsyncTask<String, Void, String> {

		private SharedPreferences mPrefsMetam;

		private RemoteViews mViews;

		private int mWidgetID;

		private AppWidgetManager mAppWidgetManager;

		private Context mAppContext;

		public RawMetarRetrieval(RemoteViews views, int appWidgetID,
				AppWidgetManager appWidgetManager, Context appContext) {

			mViews = views;
			mWidgetID = appWidgetID;
			mAppWidgetManager = appWidgetManager;
			mAppContext = appContext;

		}

		private String xmlAirportICAOName;

		@Override
		protected String doInBackground(String... params) { 

			// Read here and used by onPostExecute for every unit choice. AsyncTask runs
			// onPostExecute only after doInBackground, so the field is set by then.
			mPrefsMetam = PreferenceManager.getDefaultSharedPreferences(mAppContext);

			// The tag name that the parser matches to pick out the station id.
			xmlAirportICAOName = "station_id";

			// Asks for the newest METAR per station from the last six hours, in XML. params[0]
			// must be non-null, since it is trimmed.
			String url = "http://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&&dataSource=metars&stationString=" + params[0].trim();
			return WebUtils.GetSourceStringFromURL(url);
		}

		@Override
		protected void onPostExecute(String result) {

			String rawMETAR, aptICAO, flightCat, timeUTC, timeLocal;
			String tempOAT, tempDew, baro, windDir, windSpd, windGust, visibility, vertVisibility, weather;
			String skyLow, skyMid, skyHigh;
			String unitTemp, unitBaro, unitWind, unitViz;

			Date dateReport = null;

			// These defaults stay on screen for any tag that is missing or empty in the response.
			rawMETAR = "Not Available"; aptICAO = "ICAO"; flightCat = ""; timeUTC = "N/A"; timeLocal = "N/A";
			tempOAT = ""; tempDew = ""; baro = ""; windDir = ""; windSpd = ""; windGust = "";visibility = ""; vertVisibility = ""; weather = "";
			skyLow = ""; skyMid = "";
			int skyCoverCount = 0;

			// The presence of raw_text is the test for whether a report came back. Without it, the
			// else branch shows a no-data message.
			if (result.contains("<raw_text>")) { 

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();

					xpp.setInput( new StringReader( result ) );
					int eventType = xpp.getEventType();
					// Pull loop. For a start tag of interest it steps one event to reach the text,
					// and the next() at the bottom then moves past it.
					while (eventType != XmlPullParser.END_DOCUMENT) {

						if(eventType == XmlPullParser.START_TAG) {

							// Each field copies text only when the next event is TEXT. An empty
							// element yields END_TAG, so the default remains.
							if(xpp.getName().equalsIgnoreCase("raw_text"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								rawMETAR = xpp.getText();
							}}

							else if(xpp.getName().equalsIgnoreCase(xmlAirportICAOName))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								aptICAO = xpp.getText();
							}}

							else if(xpp.getName().equalsIgnoreCase("flight_category"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								flightCat = xpp.getText();
							}}

							else if(xpp.getName().equalsIgnoreCase("observation_time"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 					
								// Parses the timestamp in the device's default zone, and fmtOut
								// formats in that same zone. A time part of 14:53:00 therefore
								// prints back as 14:53 Z, unchanged.
								SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								dateReport = fmt.parse(xpp.getText());
								SimpleDateFormat fmtOut = new SimpleDateFormat("HH:mm");
								timeUTC = fmtOut.format(dateReport) + " Z";		

								// the UTC time was read in the default zone, so shifting by the zone offset gives local time
								final long gmtOffset = TimeZone.getDefault().getOffset(dateReport.getTime());
								// In a zone at UTC-5 the offset is -18,000,000 ms, so 14:53 Z
								// shows as 09:53 L.
								long localMillis = dateReport.getTime() + gmtOffset;
								timeLocal = fmtOut.format(localMillis) + " L";
							}}

							else if(xpp.getName().equalsIgnoreCase("temp_c"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								tempOAT = xpp.getText();
							}}

							else if(xpp.getName().equalsIgnoreCase("dewpoint_c"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								tempDew = xpp.getText();
							}}	

							else if(xpp.getName().equalsIgnoreCase("wind_dir_degrees"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								windDir = xpp.getText();
							}}								

							else if(xpp.getName().equalsIgnoreCase("wind_speed_kt"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								windSpd = xpp.getText();
							}}	

							else if(xpp.getName().equalsIgnoreCase("wind_gust_kt"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								windGust = xpp.getText();
							}}												

							else if(xpp.getName().equalsIgnoreCase("altim_in_hg"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								baro = xpp.getText();
							}}									

							else if(xpp.getName().equalsIgnoreCase("visibility_statute_mi"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								visibility = xpp.getText();
							}}

							else if(xpp.getName().equalsIgnoreCase("vert_vis_ft"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								vertVisibility = xpp.getText();
							}}										

							else if(xpp.getName().equalsIgnoreCase("wx_string"))
							{ eventType = xpp.next();
							if(eventType == XmlPullParser.TEXT) { 
								weather = xpp.getText();
							}}

							else if(xpp.getName().equalsIgnoreCase("sky_condition"))
							{

							// Stays empty when the layer has no cloud_base_ft_agl attribute, so
							// only the cover text shows.
							String thisCloudLayerHeight = "";

							// With meters chosen, the feet value goes through MetarUtils. A value
							// that will not convert falls back to the raw feet text with " ft".
							if (mPrefsMetam.getString("user_selected_height_unit", "feet")
									.equalsIgnoreCase("meters")) {

								if (xpp.getAttributeValue(null, "cloud_base_ft_agl") == null) {
									thisCloudLayerHeight = "";
								} else {
									thisCloudLayerHeight = xpp.getAttributeValue(null, "cloud_base_ft_agl");
								}

								if (!thisCloudLayerHeight.equals("")) {
									try {
										thisCloudLayerHeight = MetarUtils.heightToNearestTenMetersFromFeet(
												xpp.getAttributeValue(null, "cloud_base_ft_agl"))+" m";
									} catch (NumberFormatException e) {
										if (xpp.getAttributeValue(null, "cloud_base_ft_agl") == null) {
											thisCloudLayerHeight = "";
										} else {
											thisCloudLayerHeight = xpp.getAttributeValue(null, "cloud_base_ft_agl") + " ft";
										}
									}
								} 

							} else {

								if (xpp.getAttributeValue(null, "cloud_base_ft_agl") == null) {
									thisCloudLayerHeight = "";
								} else {
									thisCloudLayerHeight = xpp.getAttributeValue(null, "cloud_base_ft_agl") + " ft";
								}	
							}

							// Layers fill low, mid and high in document order. A fourth or later
							// layer only raises the count.
							switch (skyCoverCount) {
							case 0:
								skyLow = skyCoverMap.get(xpp.getAttributeValue(null, "sky_cover"))+" "+thisCloudLayerHeight;
								break;
							case 1:
								skyMid = skyCoverMap.get(xpp.getAttributeValue(null, "sky_cover"))+" "+thisCloudLayerHeight;
								break;
							case 2:
								skyHigh = skyCoverMap.get(xpp.getAttributeValue(null, "sky_cover"))+" "+thisCloudLayerHeight;
								break;
							}
							skyCoverCount++;
							// Moves past this element's start so that the loop's own next()
							// continues after it.
							xpp.next();
							}

						}
						// Runs for every event, so tags the loop does not handle are simply
						// stepped over.
						eventType = xpp.next();
					}

				} catch (Throwable t) {
				} 

				// DEFAULT UNITS
				boolean isMetricTemp = true;
				// The catch above swallows any failure while parsing, so fields read before it
				// still display. Every unit starts from the default set here.
				unitTemp = "\u00B0C";
				// Only the exact Fahrenheit label switches the unit. Any other stored text keeps
				// Celsius.
				if (mPrefsMetam.getString("user_selected_temp_unit", "Celsius (\u00B0C)")
						.equalsIgnoreCase("Fahrenheit (\u00B0F)")) {
					isMetricTemp = false;
				}

				// Pressure stays in inHg unless the stored value is hPa.
				boolean isMetricBaro = false;
				unitBaro = " in";
				if (mPrefsMetam.getString("user_selected_pressure_unit", "inHg")
						.equalsIgnoreCase("hPa")) {
					isMetricBaro = true;
				}

				// Visibility stays in statute miles unless the stored value is km.
				boolean isMetricViz = false;
				unitViz = " mi";
				if (mPrefsMetam.getString("user_selected_distance_unit", "miles")
						.equalsIgnoreCase("km")) {
					isMetricViz = true;
				}

				// m/s sets both flags, km/h sets only isMetricWind, and anything else keeps knots.
				boolean isMetricWind = false;
				boolean isWindMS = false;
				unitWind = "kt";
				if (mPrefsMetam.getString("user_selected_speed_unit", "knots")
						.equalsIgnoreCase("m/s")
						|| mPrefsMetam.getString("user_selected_speed_unit", "knots").equalsIgnoreCase("km/h")) {

					isMetricWind = true;
					if (mPrefsMetam.getString("user_selected_speed_unit", "knots").equalsIgnoreCase("m/s")) {
						isWindMS = true;
					}
				}

				// parse temp values
				if (tempOAT != null && !tempOAT.equals("")) {
					try {

						// 12.5 °C with Fahrenheit chosen gives 12.5*9/5+32 = 54.5. The "####"
						// pattern rounds half-even, giving 54, and -3.2 °C stays "-3".
						float tOAT = Float.valueOf(tempOAT);
						if (!isMetricTemp) {
							tOAT = tOAT * 9/5 + 32;
							unitTemp = "\u00B0F";
						}
						tempOAT = new DecimalFormat("####").format(tOAT);

					} catch (NumberFormatException e) {
						tempOAT = "NA"; 
					}					
				} else {
					// A missing temperature shows NA and drops the unit suffix.
					tempOAT = "NA";
					unitTemp = "";
				}

				if (tempDew != null && !tempDew.equals("")) {
					try {

						float tDew = Float.valueOf(tempDew);
						if (!isMetricTemp) {
							tDew = tDew * 9/5 + 32;
							unitTemp = "\u00B0F";
						}
						tempDew = new DecimalFormat("####").format(tDew);

					} catch (NumberFormatException e) {
						tempDew = "NA"; 
					}					
				} else {
					tempDew = "/NA";
					unitTemp = "";
				}

				// parse pressure values
				if (baro != null && !baro.equals("")) {
					try {

						float tBaro = Float.valueOf(baro);
						// Formats to two decimals in inHg, for example 29.92. For hPa it divides
						// by MetarUtils.HPA_TO_INHG and rounds to a whole number with " mb".
						baro = new DecimalFormat("##.00").format(tBaro);

						if (isMetricBaro) {
							tBaro = (float) (tBaro/MetarUtils.HPA_TO_INHG);
							baro = new DecimalFormat("####").format(tBaro);
							unitBaro = " mb";
						}

					} catch (NumberFormatException e) {
						baro = "NA";
					}			
				} else {
					baro = "NA";
					unitBaro = "";
				}

				// parse wind direction and speed, if wind is > 0 for use variable wind text
				if (windSpd != null && !windSpd.equals("")) {

					// In knots a speed of 0 reads Calm and a "var" direction reads variable.
					// Otherwise it is, say, "270° 15kt", or "270° 15kt G 25kt" when a gust is
					// present.
					if (!isMetricWind) {

						if (windSpd.equalsIgnoreCase("0")) {
							mViews.setTextViewText(R.id.wgtWind, "Calm");
						} else if (windDir.equalsIgnoreCase("var")) {
							mViews.setTextViewText(R.id.wgtWind, "var "
									+windSpd + "kt");
						} else {
							mViews.setTextViewText(
									R.id.wgtWind, 
									TextUtils.isEmpty(windGust)
									?windDir + "° " + windSpd + "kt"
											:windDir + "° " + windSpd + "kt G "+windGust+"kt");
						}

					} else {

						if (windSpd.equalsIgnoreCase("0")) {
							mViews.setTextViewText(R.id.wgtWind, "Calm");
						} else {

							// The gust gets the same knots-to-metric conversion as the speed. A
							// gust that fails to parse shows NA.
							if (windGust != null && !windGust.equals("")) {

								try {
									float tWindGust = Float.valueOf(windGust);

									// convert kt to m/s
									tWindGust *= .5144444f;

									// convert m/s to km/h
									unitWind = "m/s";
									if (!isWindMS) {
										tWindGust *= 3.6f;
										unitWind = "km/h";
									}

									windGust = new DecimalFormat("####").format(tWindGust);

								} catch (NumberFormatException e) {
									windGust = "NA";
								}				
							}

							try {
								// 15 kt times 0.5144444 is 7.72 m/s, shown as 8. For km/h it is
								// then times 3.6, which is 27.78 and shown as 28.
								float tWindSpd = Float.valueOf(windSpd);

								// convert kt to m/s
								tWindSpd *= .5144444f;

								// convert m/s to km/h
								unitWind = "m/s";

								if (!isWindMS) {
									tWindSpd *= 3.6f;
									unitWind = "km/h";
								}

								windSpd = new DecimalFormat("####").format(tWindSpd);

							} catch (NumberFormatException e) {
								windSpd = "NA";
							}

							if (windDir.equalsIgnoreCase("var")) {
								mViews.setTextViewText(R.id.wgtWind, 
										"var "+windSpd + unitWind);
							} else {
								mViews.setTextViewText(
										R.id.wgtWind,
										TextUtils.isEmpty(windGust)
										?windDir + "° " + windSpd+unitWind
												:windDir + "° " + windSpd+" G "+windGust+unitWind);
							}

						}
					}					
				}

				// The flight colour gets the visibility in statute miles, before any conversion.
				mViews.setInt(R.id.wgtAirportICAO, "setBackgroundColor", ColorUtils.getFlightConditionColor(
						mAppContext, flightCat, visibility));	

				// parse visibility values
				if (visibility != null && !visibility.equals("")) {
					try {

						// 10 mi times 1.609344 is 16.09, shown as 16.1 km. In miles the received
						// string is kept as it is.
						float tVisibility = Float.valueOf(visibility);

						if (isMetricViz) {
							tVisibility *= 1.609344f;
							unitViz = " km";
							visibility = new DecimalFormat("#0.0").format(tVisibility);
						}

					} catch (NumberFormatException e) {
						visibility = "NA";
					}	

				}

				// The raw report, station and both times are written whatever the unit choices.
				mViews.setTextViewText(R.id.wgtAirportICAO,aptICAO);
				mViews.setTextViewText(R.id.wgtRawMETAR,rawMETAR);
				mViews.setTextViewText(R.id.wgtReportTime,timeUTC);
				mViews.setTextViewText(R.id.wgtLocalTime,timeLocal);

				// Both times start white, and the staleness check below may turn them red.
				mViews.setTextColor(R.id.wgtReportTime, Color.WHITE);
				mViews.setTextColor(R.id.wgtLocalTime, Color.WHITE);

				if (dateReport != null) {

					final long timeNowMills = System.currentTimeMillis();
					final long timeReportMills = dateReport.getTime()
							+ TimeZone.getDefault().getOffset(dateReport.getTime());

					// Long division drops fractional minutes before the float. A gap of 5,400,000
					// ms gives 90, which is over 60 and turns both times red.
					final float diffMins = (timeNowMills - timeReportMills)/1000/60;

					if (diffMins>60) {
						mViews.setTextColor(R.id.wgtReportTime, Color.RED);
						mViews.setTextColor(R.id.wgtLocalTime, Color.RED);
					}
				}

				mViews.setTextViewText(R.id.wgtTemp,tempOAT+"/"+tempDew+unitTemp);
				mViews.setTextViewText(R.id.wgtBaro,baro + unitBaro);
				// An empty visibility shows N/A, and otherwise the number is followed by its unit.
				mViews.setTextViewText(R.id.wgtVisibility, visibility.equals("")?"N/A":visibility + unitViz);

				// PARSE WEATHER CODES
				Pattern pattern = Pattern.compile("^(\\-|\\+|VC)?("+METARHandler.adjectiveList+")?("+METARHandler.weatherTypes+")$");
				// Each space-separated token is matched as an optional intensity or proximity
				// prefix, an optional descriptor and a weather type, using METARHandler's lists.
				// Tokens that do not match are skipped.
				String[] data = weather.split(" ");
				StringBuilder sb = new StringBuilder();

				Matcher matcher;

				for (int i = 0; i < data.length; i++) {
					matcher = pattern.matcher(data[i]);
					if (matcher.matches()) {
						sb.append(METARHandler.interpretWeather(matcher.group(1), matcher.group(2), matcher.group(3)));
						// Adds a comma after a matched token unless it is the last token.
						if (data.length > 1 && i < data.length - 1) {
							sb.append(", ");
						}
					}
				}

				mViews.setTextViewText(R.id.wgtWeather,sb.toString());

				// Vertical visibility follows the height unit. With meters, a value that will not
				// parse is blanked, and in feet it shows with an apostrophe.
				if (mPrefsMetam.getString("user_selected_height_unit", "feet")
						.equalsIgnoreCase("meters")) {

					if (vertVisibility != null && !vertVisibility.equalsIgnoreCase("")) {
						try {
							Float.valueOf(vertVisibility);
							vertVisibility = MetarUtils.heightToNearestTenMetersFromFeet(vertVisibility);
						} catch (NumberFormatException e) {					
							vertVisibility = "";
						}
					}
					mViews.setTextViewText(R.id.wgtVerticalVisibility, vertVisibility.equals("")?"":vertVisibility+"m vert");
				} else {
					mViews.setTextViewText(R.id.wgtVerticalVisibility, vertVisibility.equals("")?"":vertVisibility + "' vert");
				}

				// Only the low and mid cloud layers are placed in the layout.
				mViews.setTextViewText(R.id.wgtCloudLow, skyLow);
				mViews.setTextViewText(R.id.wgtCloudMid, skyMid);

				// Replaces this widget's whole view with the filled RemoteViews.
				mAppWidgetManager.updateAppWidget(mWidgetID, mViews);

			} else {
				// With no report, the message is spread over the wind and two cloud fields.
				mViews.setTextViewText(R.id.wgtWind,"No data returned.");
				mViews.setTextViewText(R.id.wgtCloudLow,"Try later or switch");
				mViews.setTextViewText(R.id.wgtCloudMid,"Data Source.");
				mAppWidgetManager.updateAppWidget(mWidgetID, mViews);
			}
		}
	}

	/**
	 * Turns sky_cover attribute codes into display text, and each layer's height is appended after
	 * it.
	 */
	static private final Map<String, String> skyCoverMap = new HashMap<String, String>();
	static {
		skyCoverMap.put("FEW", "FEW at");
		skyCoverMap.put("SCT", "SCT at");
		skyCoverMap.put("BKN", "BKN at");
		skyCoverMap.put("OVC", "OVC at");
		skyCoverMap.put("OVX", "Sky Obscured");
		skyCoverMap.put("CAVOK", "Clouds/Vis OK");
		skyCoverMap.put("CLR", "Clear");
		skyCoverMap.put("SKC", "Skies clear");
		skyCoverMap.put("NSC", "No sign. clouds");
		skyCoverMap.put("NCD", "No cloud detected");
	}


	/**
	 * Started by the repeating alarm to refresh every widget of this provider in one pass.
	 */
	public static class AppWidgetService extends Service {

		Context mAppContext;

		@Override
		public void onCreate() {
			super.onCreate();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {

			// buildUpdate only starts the tasks and returns. The downloads finish later, on their
			// own.
			buildUpdate();
			return super.onStartCommand(intent, flags, startId);
		}

		private void buildUpdate() {

			try {
				// With no connection, or if the check throws, the whole round is skipped, and the
				// next alarm tries again.
				if (!NetworkUtils.HaveNetworkConnection(this)) {
					return;
				} 
			} catch (Exception e) {
				return;
			}

			mAppContext = this.getApplicationContext();

			ComponentName thisWidget = new ComponentName(this,AppWidgetProviderParsed.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);

			// The ids come from the system for this provider class, so deleted widgets are not
			// included.
			int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
			for (int i = 0, N = appWidgetIds.length; i < N; ++i) {

				// Reads the station that AppWidgetUtils stored for this widget id.
				String airportICAO = AppWidgetUtils.loadICAOPref(this, appWidgetIds[i]);
				// Each widget gets its own RemoteViews, so no field of another widget stays on it.
				RemoteViews view = new RemoteViews(
						getPackageName(), R.layout.widget_1x4_parsed);

				Intent intent = new Intent(this, MetamActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				view.setOnClickPendingIntent(R.id.wgtStationWidget, pendingIntent);	

				// The task receives the application context, and each task fetches and updates
				// only its own widget.
				RawMetarRetrieval metarTask = new RawMetarRetrieval(view,appWidgetIds[i],manager,mAppContext);
				metarTask.execute(airportICAO);
			}
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Returns null, so the service cannot be bound and is only started.
			return null;
		}

	}
}
