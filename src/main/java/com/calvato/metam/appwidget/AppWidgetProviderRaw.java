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
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.widget.RemoteViews;

import com.calvato.metam.MetamActivity;
import com.calvato.metam.R;
import com.calvato.metam.utils.ColorUtils;
import com.calvato.metam.utils.NetworkUtils;
import com.calvato.metam.utils.StringUtils;
import com.calvato.metam.utils.WebUtils;

import java.io.StringReader;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//This widget displays the raw METAR in a 1x4 format,
//refreshed by a repeating alarm that starts AppWidgetService.

public class AppWidgetProviderRaw extends AppWidgetProvider {
	/**
	 * Held statically so the alarm set in setRepeatingUpdateInterval and the cancel in onDisabled
	 * use the same PendingIntent. It is shared by every instance of this widget in the process.
	 */
	private static PendingIntent service = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		//for loop updates all instances of the widget
		final int N = appWidgetIds.length;
		//wait one minute for internet, on a thread of its own
		checkForInternetForOneMinute(context);
		setRepeatingUpdateInterval(context);		
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			Intent intent = new Intent(context, MetamActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);			
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x4_raw);
			views.setOnClickPendingIntent(R.id.wgtStationWidget, pendingIntent);	
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}	
	/**
	 * The loop runs on a thread of its own, so the caller does not wait. It ends once a
	 * connection is seen, or after 30 checks 2 seconds apart, about 60 seconds.
	 */
	static void checkForInternetForOneMinute(final Context context) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() 
			{
				// Wait up to one minute (30 checks, 2 seconds apart) before giving up
				for (int i = 0; i < 30; i++) 
				{
					//check if we have internet
					if (NetworkUtils.HaveNetworkConnection(context) == true)
					{
						break;//yup, exit out of loop and proceed normally
					}
					else
					{
						try 
						{
							Thread.sleep(2000);
						} 
						catch (InterruptedException e) 
						{
							// An interrupted sleep is logged, and the loop goes on to the next
							// check.
							e.printStackTrace();
						}
					}
				}
			}
		};
		new Thread(runnable).start();
	}
    private static void setRepeatingUpdateInterval(Context context) 
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The start time is the top of the current hour. At 10:47 the first trigger is 10:00,
        // which is already past, so AlarmManager fires at once and then repeats on the interval.
        Calendar TIME = Calendar.getInstance();
        TIME.set(Calendar.MINUTE, 0);
        TIME.set(Calendar.SECOND, 0);
        TIME.set(Calendar.MILLISECOND, 0);
        Intent intentService = new Intent(context, AppWidgetService.class);//call the update service
        
        //set new repeating alarm with the specified interval
        if (service == null) {
        	// The PendingIntent is created with FLAG_CANCEL_CURRENT only the first time. Later
        	// calls reuse the cached one, so setRepeating replaces the existing alarm instead of
        	// adding another.
        	service = PendingIntent.getService(context, 0, intentService, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        //get interval (in minutes) from preferences
        SharedPreferences prefs = context.getSharedPreferences(AppWidgetUtils.PREFS_NAME, Context.MODE_PRIVATE);
		// The interval is in minutes and defaults to 30. Multiplying by 60000 gives milliseconds,
		// so 30 becomes 1,800,000 ms.
		int interval = prefs.getInt(AppWidgetUtils.WIDGET_UPDATE_INTERVAL, 30);
        // An RTC alarm does not wake the device. A trigger that falls while the device is asleep
        // is delivered at the next wake.
        alarmManager.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), 60000 * interval, service);
    }
    @Override
    public void onDisabled(Context context)
    {
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// get rid of pending intent on cancel
    	if (service == null) {
    		// A process started after the alarm was set looks up the PendingIntent the alarm holds.
    		service = PendingIntent.getService(context, 0, new Intent(context, AppWidgetService.class), PendingIntent.FLAG_NO_CREATE);
    	}
    	if (service != null) {
    		alarmManager.cancel(service); 
    	}
    }
    @Override
	public void onDeleted(Context context, int[] appWidgetIds) {
    	final int N = appWidgetIds.length;
    	for (int i=0; i<N; i++)
    	{
    		// Drops each removed widget's saved station so its key does not linger in the prefs
    		// file.
    		AppWidgetUtils.deleteICAOPref(context, appWidgetIds[i]);
    	}
	}
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId, String titlePrefix) 
	{
        // Reschedules the repeating alarm before fetching. The view text is filled in later, in
        // onPostExecute.
        setRepeatingUpdateInterval(context);
		// Create an Intent to launch first activity
		Intent intent = new Intent(context, MetamActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x4_raw);
		//set the views with pending intent
		views.setOnClickPendingIntent(R.id.wgtStationWidget, pendingIntent);		
	    //get the weather data
		RawMetarRetrieval retrieval = new RawMetarRetrieval(views, appWidgetId, appWidgetManager, context);
		retrieval.execute(titlePrefix);
	}
	/**
	 * Fetches the METAR XML off the main thread, then fills the RemoteViews and pushes them to one
	 * widget id on the UI thread.
	 */
	public static class RawMetarRetrieval extends AsyncTask<String, Void, String> 
	{
		private RemoteViews mViews = null;
		private AppWidgetManager mAppWidgetManager = null;
		private int mWidgetID;
		private Context mAppContext = null;
		private String xmlAirportICAOName;
		
		public RawMetarRetrieval(RemoteViews views, int appWidgetID, AppWidgetManager appWidgetManager, Context appContext)
		{
			mViews = views;
			mWidgetID = appWidgetID;
			mAppWidgetManager = appWidgetManager;
			mAppContext = appContext;
		}
		@Override
		protected String doInBackground(String... params) 
		{				
			xmlAirportICAOName = "station_id";
			// params[0] is the station id and is trimmed before use. The query asks for the most
			// recent report per station within the last 6 hours.
			String url = "http://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&&dataSource=metars&stationString=" + params[0].trim();
			return WebUtils.GetSourceStringFromURL(url);
		}
		@Override
		protected void onPostExecute(String result) 
		{
			String rawMETAR = "Not Available";
			String aptICAO = "ICAO";
			String flightCat = "";
			String visibility = "";
				
			// Parsing runs only when the response holds a raw_text element. Any other response
			// shows the message below instead.
			if (result.contains("<raw_text>"))
			{
				// A parse failure is swallowed. Fields already read keep their values, and the
				// rest keep the defaults set above.
				try 
				{
				    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				    factory.setNamespaceAware(true);
				    XmlPullParser xpp = factory.newPullParser();
				    // Pass in the XML data
				    xpp.setInput( new StringReader ( result ) );
				    int eventType = xpp.getEventType();
				    while (eventType != XmlPullParser.END_DOCUMENT) 
				    {
				        if (eventType == XmlPullParser.START_TAG) 
				        {
				        	// extract the text of the tags we need
				        	if (xpp.getName().equalsIgnoreCase("raw_text")) 
				        	{	
				        		// next() moves onto the tag's text. The outer next() at the loop
				        		// end then steps past it. If a tag repeats, the last occurrence
				        		// wins.
				        		eventType = xpp.next();
				        		if (eventType == XmlPullParser.TEXT) 
				        		{
				        			rawMETAR = xpp.getText();
				        		}
				        	} 
				        	else if (xpp.getName().equalsIgnoreCase(xmlAirportICAOName)) 
				        	{		
				        		eventType = xpp.next();
				        		if (eventType == XmlPullParser.TEXT) 
				        		{
				        			aptICAO = xpp.getText();
				        		}
				        	} 
				        	else if (xpp.getName().equalsIgnoreCase("flight_category")) 
				        	{		
				        		eventType = xpp.next();
				        		if (eventType == XmlPullParser.TEXT) 
				        		{
				        			flightCat = xpp.getText();
				        		}
				        	} 
				        	else if (xpp.getName().equalsIgnoreCase("visibility_statute_mi")) 
				        	{		
				        		eventType = xpp.next();
				        		if (eventType == XmlPullParser.TEXT) 
				        		{
				        			visibility = xpp.getText();
				        		}
				        	}
				        } 
				        eventType = xpp.next();
				    }
				}
				catch (Throwable t) 
				{
				}
				if (visibility != null && !visibility.equals(""))
				{	
					try 
					{
						Float.valueOf(visibility).floatValue();
					} 
					catch (NumberFormatException e) 
					{
					}
				}
				// Gust highlight thresholds come from default shared preferences: 15 for yellow
				// and 25 for red when unset.
				Spannable spanRange = StringUtils.colorMetarCodes(rawMETAR, 
						PreferenceManager.getDefaultSharedPreferences(mAppContext).getInt("pref_gust_highlight_yellow", 15), 
						PreferenceManager.getDefaultSharedPreferences(mAppContext).getInt("pref_gust_highlight_red", 25), 
						aptICAO, false);
				mViews.setTextViewText(R.id.wgtAirportICAO, aptICAO);					
				mViews.setTextViewText(R.id.wgtRawMETAR, spanRange);
				// background color of the ICAO from flight category and visibility
				mViews.setInt(R.id.wgtAirportICAO, "setBackgroundColor", ColorUtils.getFlightConditionColor(mAppContext, flightCat, visibility));
				//update the views
				mAppWidgetManager.updateAppWidget(mWidgetID, mViews);
			} 
			else 
			{
				mViews.setTextViewText(R.id.wgtRawMETAR, "No data returned. Try later or switch Settings > Data Source.");
				mAppWidgetManager.updateAppWidget(mWidgetID, mViews);
			}
		}
	}
	/**
	 * Started by the repeating alarm. Each start refreshes every placed instance of this widget.
	 */
	public static class AppWidgetService extends Service {
		//the metar widget returns the raw report
		Context mAppContext;
		
		@Override
		public void onCreate() 
		{
			super.onCreate();
		}
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) 
		{
			buildUpdate();
			return super.onStartCommand(intent, flags, startId);
		}
		private void buildUpdate()
		{
			try 
			{
				// With no connection, or if the check throws, this cycle is skipped and the
				// widgets keep their last content.
				if (NetworkUtils.HaveNetworkConnection(this) == false)
				{
					return;
				}
			} catch (Exception ex) {
				return;
			}
			mAppContext = this.getApplicationContext();
			ComponentName thisWidget = new ComponentName(this, AppWidgetProviderRaw.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			// Ids of all instances of AppWidgetProviderRaw currently placed.
			int[] widgetID = manager.getAppWidgetIds(thisWidget);
			final int N = widgetID.length;
			String airportICAO;
			
			
			//need to get the ICAO codes saved in prefs
			for (int i=0; i<N; i++) 
			{
				//Build the widget update, one for each widget
				RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget_1x4_raw);
				// Create an Intent to launch MetamActivity
				Intent intent = new Intent(AppWidgetService.this, MetamActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(AppWidgetService.this, 0, intent, 0);		
				//set the views with pending intent
				view.setOnClickPendingIntent(R.id.wgtStationWidget, pendingIntent);
				// Each widget's saved station, or the resource default when none is saved.
				airportICAO = AppWidgetUtils.loadICAOPref(AppWidgetService.this, widgetID[i]);			
			    //get the weather data
				RawMetarRetrieval retrieval = new RawMetarRetrieval(view, widgetID[i], manager, mAppContext);
				retrieval.execute(airportICAO);
			}
		}
		@Override
		public IBinder onBind(Intent intent) 
		{
			// Started only, never bound.
			return null;
		}
	}	
}
