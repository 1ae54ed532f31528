package com.calvato.metam.wearable;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.calvato.metam.utils.WebUtils;
import com.calvato.sqliteassistant.DbUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles wearable requests ("nearest", "wearlist" or a space-separated ICAO list). It fetches
 * METARs, then TAFs, posts notifications on the phone and replies to the requesting node with one
 * of the paths below.
 */
public class ListenerService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    public static final String NO_METAR =
            "/start/NoMETAR";
    public static final String NO_SUCH_PAGE =
            "/start/NoSuchPage";
    public static final String NOTIFICATION_FIRED =
            "/start/ResultNotification";
    private static final long CONNECTION_TIME_OUT_MS = 2000;

    private GoogleApiClient client;
    private String nodeId;

    private boolean isNearest = false;
    // Holders for all information
    private HashMap<String, String> airportMetars = new HashMap<>();
    private HashMap<String, String> airportTAFs = new HashMap<>();
    /**
     * Comma-separated ICAOs that returned a METAR, in requested order. It is set in METARFetch
     * before TAFFetch starts and read when the notifications are built.
     */
    private String nearestAirportsIncreasingDist;

    private Location mCurrentLocation;
    private LocationRequest mLocationRequest;

    // Receive path from wearable
    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        // Kept so every reply goes back to the node that sent this request.
        nodeId = messageEvent.getSourceNodeId();
        airportMetars.clear();
        airportTAFs.clear();
        // Building a GoogleApiClient
        client = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mLocationRequest = new LocationRequest();
        // 30*60*1000 = 1,800,000 ms. The request is only used on the nearest path.
        mLocationRequest.setInterval(30*60*1000); //30 minutes - update interval in milliseconds
        mLocationRequest.setFastestInterval(30*60*1000); //30 minutes - update interval in milliseconds
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        //If requesting for Nearest Airports
        if (messageEvent.getPath().equalsIgnoreCase("nearest"))
        {
            // Set before connect() because onConnected() reads it. METARFetch also uses it to pick
            // the airport cap.
            isNearest = true;
            // Calling client.connect() calls onConnected()
            client.connect();
        }
        else if (messageEvent.getPath().equalsIgnoreCase("wearlist"))
        {
            isNearest = false;
            // Get the preselected WearList Group and get the corresponding WearList
            getWearList();
        }
        else //Path holds the ICAOs: fetch weather for those airports
        {
            // Reset so an earlier nearest request does not leave the cap at 5 airports.
            isNearest = false;
            getAirportWeather(messageEvent.getPath().trim());
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        if(client != null && client.isConnected())
            client.disconnect();

        super.onDestroy();
    }

    // Fetch list of ICAOs to fetch weather for
    private void getWearList()
    {
        // The selected group name comes from the default preferences, and its ICAO list is stored
        // under that name in the "MetamActivity" preferences.
        SharedPreferences wearPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String wearListSelected = wearPrefs.getString("pref_wearable_list", "");
        // A group with no stored ICAOs is answered with NO_SUCH_PAGE.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MetamActivity", MODE_PRIVATE);

        // Fetch the WearList ICAOs corresponding to the WearList group selected; a flight path
        // page's path before "|" is left out
        String wearAirports = prefs.getString(wearListSelected, "");
        wearAirports = wearAirports.substring(wearAirports.indexOf("|") + 1);

        // The selected WearList group has airports
        if(!wearAirports.equals(""))
            getAirportWeather(wearAirports);
        // WearList groups don't exist - wearAirports is empty
        else
            messageToWearable(NO_SUCH_PAGE);
    }

    // Get list of nearest airports, based on current location
    private void getNearestAirports()
    {
        // Look up the airports near the user's current location
        String[] nearestAirports = DbUtils.getNearestAirports(String.valueOf(mCurrentLocation.getLatitude())
                , String.valueOf(mCurrentLocation.getLongitude()), "50 ");

        StringBuilder nearestAirportsICAOs = new StringBuilder();
        // Keeps the text before the first "-" of each entry, e.g. "ABCD - Name" gives "ABCD". The
        // codes are joined with spaces and trimmed later in METARFetch.
        for (String nearestAirportsIterator:nearestAirports)
            nearestAirportsICAOs.append(nearestAirportsIterator.split("-")[0].trim()).append(" ");

        // Get weather for the landing options list obtained above
        getAirportWeather(nearestAirportsICAOs.toString());
    }

    // Fetch weather for list of landing options, provided in "requestedICAO"
    private void getAirportWeather(String requestedICAO)
    {
        // Start new AsyncTask with all requested ICAOs
        METARFetch task = new METARFetch();
        task.execute(requestedICAO);
    }

    private void showToast(String message)
    {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    // When GoogleApiClient is created successfully
    @Override
    public void onConnected(Bundle bundle)
    {
        if (isNearest)
        {
            try
            {
                LocationServices.FusedLocationApi.requestLocationUpdates(client, mLocationRequest, this);
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(client);

                // Without a last known location no reply is sent to the wearable, only a toast on
                // the phone.
                if (mCurrentLocation == null)
                    showToast("Could not get current location.");
                else getNearestAirports();
            }
            catch(Exception e)
            {
                // Failures are printed, and the wearable is told that no METAR came.
                e.printStackTrace();
                messageToWearable(NO_METAR);
            }
        }
        // Else, get weather for wearlist - nothing of importance to do in onConnected()
    }

    @Override
    public void onConnectionSuspended(int i)
    { }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        showToast("Connection failed....");
    }

    @Override
    public void onLocationChanged(Location location)
    { }

    //Send message to the wearable node that made the request
    private void messageToWearable(final String message)
    {
        // blockingConnect cannot run on the main thread, so the send gets its own thread. The
        // shared client is disconnected afterwards.
        new Thread(new Runnable() {
            public void run() {
                client.blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);
                Wearable.MessageApi.sendMessage(client, nodeId, message, null);
                client.disconnect();
            }
        }).start();
    }

    // First part of METAR/TAF "dialogue" - this part receives METAR data after fetching from aviationweather.gov
    private class METARFetch extends AsyncTask<String, Void, String>
    {
        private String airportICAOs;

        @Override
        protected String doInBackground(String... RequestedAirports)
        {
            // Turns the space-separated request into the server's comma list, e.g. " abcd efgh "
            // becomes "ABCD,EFGH".
            airportICAOs = RequestedAirports[0].trim().replaceAll(" ", ",").toUpperCase();
            // Fetch METARs
            String weatherURL = "https://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve"
                    + "&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&dataSource=metars&stationString=" + airportICAOs;
            // Contains XML METARs
            return WebUtils.GetSourceStringFromURL(weatherURL);
        }

        @Override
        protected void onPostExecute(String xmlMETAR)
        {
            //Extract Raw METARs
            Pattern pRawMetar = Pattern.compile("<raw_text>(.*?)<\\/raw_text>");
            Matcher pMatchRawMetar = pRawMetar.matcher(xmlMETAR);
            String rawMetar;
            String metarAirportICAO;
            int permissibleAirports = 1;
            while(pMatchRawMetar.find())
            {
                // group(0) still includes the tags. "<raw_text>" is 10 characters and
                // "</raw_text>" is 11, so a length of 21 or less means empty text, and the
                // substring below strips both tags.
                rawMetar = pMatchRawMetar.group(0).trim();
                if(rawMetar.length() <= 21)
                    continue;
                // Extract metar text between <raw_text> tags
                rawMetar = rawMetar.substring(10, rawMetar.length() - 11);
                // Extract 4 letter airport ICAO
                metarAirportICAO = rawMetar.substring(0, 4);
                // Store (key,value) as (ICAO,metar)
                airportMetars.put(metarAirportICAO, rawMetar);
            }

            //Get TAFs for airports listed in airportMetars
            String[] requestedAirports = airportICAOs.split(",");

            StringBuilder airportsCombined = new StringBuilder();
            for (String requestedAirport:requestedAirports)
            {
                // If METAR report data is available
                if(airportMetars.get(requestedAirport) != null)
                {
                    // Add airport to list of available airports
                    airportsCombined.append(requestedAirport).append(",");
                    // The count starts at 1 and rises after each append. Stopping at 6 keeps 5
                    // airports for a nearest request, and stopping at 13 keeps 12 otherwise, in
                    // requested order.
                    permissibleAirports++;
                    //End loop once the maximum number of displayable airports is reached
                    if(isNearest ? permissibleAirports == 6 : permissibleAirports == 13)
                        break;
                }
            }

            // No weather was reported by any of the airports - end here
            if(airportsCombined.toString().length() == 0)
                messageToWearable(NO_METAR);
            // Prepare to fetch TAFs as well
            else
            {
                // Remove last comma
                nearestAirportsIncreasingDist = airportsCombined.deleteCharAt(airportsCombined.length() - 1).toString();
                // Get TAFs for airports returned with METARs
                TAFFetch task = new TAFFetch();
                task.execute(nearestAirportsIncreasingDist);
            }
        }
    }

    // Second part of METAR/TAF "dialogue" - this part receives TAF data after fetching from aviationweather.gov
    private class TAFFetch extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... nearestICAOs)
        {
            // Fetch TAFs
            String tafURL = "https://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&dataSource=tafs&stationString="
                    + nearestICAOs[0].trim();
            // Contains XML TAFs
            return WebUtils.GetSourceStringFromURL(tafURL);
        }

        @Override
        protected void onPostExecute(String xmlTAF)
        {
            //Extract Raw TAFs
            Pattern pRawTAF = Pattern.compile("<raw_text>(.*?)<\\/raw_text>");
            Matcher pMatchRawTAF = pRawTAF.matcher(xmlTAF);
            String rawTAF;
            String tafAirportICAO;
            while(pMatchRawTAF.find())
            {
                rawTAF = pMatchRawTAF.group(0).trim();
                if(rawTAF.length() <= 21)
                    continue;
                rawTAF = rawTAF.substring(10, rawTAF.length() - 11);
                //Ensure that we select the correct 4 letters, depending on whether or not the report is an amendment
                if(rawTAF.substring(0, 3).equalsIgnoreCase("TAF"))
                {
                    // An amended TAF starts "TAF AMD XXXX", a plain one starts "TAF XXXX", and
                    // others start with the station itself. The four letters after the prefix
                    // become the map key.
                    if(rawTAF.substring(0, 7).equalsIgnoreCase("TAF AMD"))
                        tafAirportICAO = rawTAF.substring(8, 12);
                    else
                        tafAirportICAO = rawTAF.substring(4, 8);
                }
                else tafAirportICAO = rawTAF.substring(0, 4);
                airportTAFs.put(tafAirportICAO, rawTAF);
            }
            // Notifications are posted before the wearable is told they fired.
            AirportNotification.showStackNotifications(getApplicationContext(), nearestAirportsIncreasingDist, airportMetars, airportTAFs);
            messageToWearable(NOTIFICATION_FIRED);
        }
    }
}
