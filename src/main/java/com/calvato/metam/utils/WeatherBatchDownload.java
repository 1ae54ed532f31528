/*
 * Fetches current METAR reports and then TAF forecasts over HTTP for a comma-separated list of
 * station codes, caches them through CachedWXData, and then either starts the NOTAM download or
 * ends the activity's refresh. A constructor starts the chain: MetarRetrieval parses the METAR XML
 * on a background thread, and its onPostExecute stores results, refreshes the activity's fragments
 * and starts TAFRetrieval, whose onPostExecute either calls NOTAMBatchDownload or
 * postFetchCleanUp. The instance fields carry state between these steps: runAirports and
 * showSkippedDialog are reset in onPreExecute, set while the station query is built, and read
 * afterwards to add placeholder entries and to choose a dialog. A list containing '-' or ';' is
 * sent as a flight-path query instead, and the stations it returns are saved to the current page's
 * preferences.
 */
package com.calvato.metam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.calvato.adds.METAR;
import com.calvato.adds.TAF;
import com.calvato.metam.MetamActivity;
import com.calvato.metam.MetarListFragment;
import com.calvato.metam.R;
import com.calvato.metam.SAXHandler;
import com.calvato.sqliteassistant.CachedWXData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class WeatherBatchDownload {

    Context mContext;
    MetamActivity mMainActivity;
    /**
     * mAirportList is the list later handed to TAFRetrieval and the NOTAM fetch; runAirports holds
     * only the stations queried in the current METAR run and drives the placeholder entries.
     */
    String mAirportList, runAirports;
    /**
     * Normalized flight-path text with spaces removed and '-' turned into ';';
     * saveFlightPathAirportsToPrefs joins it to the returned stations with '|'.
     */
    private String flightPathAirports;
    private boolean showSkippedDialog, isQuickCheck, isFlightPathQuery;

    /**
     * Starts no download and leaves mContext and mMainActivity null, so the methods that reach the
     * activity need one of the other constructors.
     */
    public WeatherBatchDownload() {

    }

    /**
     * Refreshes the stations saved on every page, and only when a network connection exists;
     * isQuickCheck is false, so the fetched results refresh all fragments.
     */
    public WeatherBatchDownload(MetamActivity aContext, Context pContext, SharedPreferences prefsSavedAirports) {
        mContext = pContext;
        mMainActivity = aContext;
        isQuickCheck = false;
        // First pull up all the saved airports
        if (NetworkUtils.HaveNetworkConnection(mContext)) {
            mAirportList = getAllSavedAirports(prefsSavedAirports);
            // getAllSavedAirports returns "" when no page order is stored, so there is nothing to
            // fetch and the manual-refresh flag is cleared straight away.
            if (!mAirportList.equals("")) {
                //Everything looks good. Continue with parsing metars
                MetarRetrieval task = new MetarRetrieval();
                task.execute(mAirportList);
            } else {
                //Nothing saved to download, so no refresh is under way
                mMainActivity.setRefreshManual(false);
            }
        }
    }

    /**
     * Fetches a caller-supplied list and takes the quick-check flag from the activity; the task is
     * started only when a network connection exists.
     */
    public WeatherBatchDownload(MetamActivity aContext, Context pContext,
                                String airportsCSV) {
        mContext = pContext;
        mMainActivity = aContext;
        mAirportList = airportsCSV;
        isQuickCheck = aContext.getIsQuickCheck();

        if (NetworkUtils.HaveNetworkConnection(mContext)) {
            //Everything looks good. Continue with parsing metars
            MetarRetrieval task = new MetarRetrieval();
            task.execute(mAirportList);
        }
    }

    /**
     * Reads "PageOrder" as a comma list of page keys, and each key's value is either a plain
     * station list or "flightpath|stations". Only the part after '|' is kept. Example: PageOrder
     * "A,B" with A="KSFO,KLAX" and B="X;Y|KLAX,KSEA" collects "KSFO,KLAX,KLAX,KSEA", which becomes
     * "KSFO,KLAX,KSEA".
     */
    public static String getAllSavedAirports(SharedPreferences prefsAirports) {
        String allAirports = "";
        String pageList = prefsAirports.getString("PageOrder", "");
        String preFix = "";
        StringBuilder airportList = new StringBuilder("");
        if (!pageList.equalsIgnoreCase("")) {
            String[] pages = pageList.split(",");
            for (String page : pages) {
                airportList.append(preFix);
                preFix = ",";
                String thisPage = prefsAirports.getString(page, "");
                // The '|' form is the one written by saveFlightPathAirportsToPrefs, and index 1 is
                // the returned-station part.
                if (thisPage.contains("|")) {
                    airportList.append(thisPage.split("\\|")[1]);
                } else {
                    airportList.append(thisPage);
                }
            }

            //Purge all duplicates
            ArrayList<String> finalAirports = new ArrayList<>();
            String[] airportArray = airportList.toString().split(",");
            for (String aList : airportArray) {
                // ArrayList.contains uses equals, so "ksfo" and "KSFO" both survive.
                if (!finalAirports.contains(aList))
                    finalAirports.add(aList);
            }

            //Convert back to comma separated list and remove white spaces
            String airportCSV = finalAirports.toString().replaceAll("\\s+", "");

            //Strip [ and ]
            allAirports = airportCSV.substring(1, airportCSV.length() - 1);
        }

        return allAirports;
    }

    /**
     * Called from doInBackground for plain station queries; it returns the stationString to send
     * and sets runAirports to match. New stations are merged into the current page's saved list
     * only outside a quick check, app launch, manual refresh or restart. Otherwise the input is
     * run unchanged.
     */
    private String addInputStationsToPreferenceList(String addTheseCSVStations) {
        String inputToRun = "";
        boolean skipAddingStation;

        if (!isQuickCheck) {
            if(!mMainActivity.getIsAppLaunch() && !mMainActivity.getIsRefreshManual() && !mMainActivity.getIsComingFromRestart()) {
                SharedPreferences prefMetam = mMainActivity.getPreferences(Context.MODE_PRIVATE);
                String stationList = prefMetam.getString(mMainActivity.getCurrentPage(), "");

                //Same list being added. no action required.
                if (stationList.equals(addTheseCSVStations)) {
                    runAirports = stationList;
                    return stationList;
                }

                String[] savedStationList = stationList.split(",");
                String[] newStationList = addTheseCSVStations.split(",");

                //Don't add stations that are already saved. and make sure ICAO code is correctly entered
                for (int iNew = 0; iNew <= newStationList.length - 1; iNew++) {
                    skipAddingStation = false;

                    for (int iSaved = 0; iSaved <= savedStationList.length - 1; iSaved++) {
                        // An empty saved list still splits to one "" element, so this loop runs at
                        // least once and the length check is applied to every new station.
                        if (newStationList[iNew].equalsIgnoreCase(savedStationList[iSaved]) || newStationList[iNew].length() != 4) {
                            skipAddingStation = true; //Station already exists or Query entered was not valid
                            showSkippedDialog = true;
                            break;
                        }
                    }

                    if (!skipAddingStation) {
                        //Add to preference
                        if (stationList.equals("")) {
                            stationList = newStationList[iNew];
                        } else {
                            stationList = stationList + "," + newStationList[iNew];
                        }
                        //Add to comma separated list to run now
                        inputToRun = inputToRun + newStationList[iNew] + ",";
                    }
                }

                //Strip last comma
                inputToRun = inputToRun.substring(0, inputToRun.length() - 1);

                // commit writes synchronously, which runs here on the task's background thread.
                SharedPreferences.Editor editor = prefMetam.edit();
                editor.putString(mMainActivity.getCurrentPage(), stationList);
                editor.commit();

                //All stations saved in preferences - but to run now use only the input stations
                runAirports = inputToRun;
                // Reassigning the parameter makes the method return only the newly added stations,
                // not the whole saved list.
                addTheseCSVStations = inputToRun;
            } else {
                //On app launch, restart or manual refresh use the input stations unchanged
                runAirports = addTheseCSVStations;
            }
        } else {
            //A quick check runs the input stations unchanged
            runAirports = addTheseCSVStations;
        }
        return addTheseCSVStations;
    }

    /**
     * Stores "flightpath|returnedStations" under the current page key, the format
     * getAllSavedAirports splits on '|'.
     */
    private void saveFlightPathAirportsToPrefs(String airportCSV) {
        flightPathAirports = flightPathAirports + "|" + airportCSV;
        SharedPreferences prefMetam = mMainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefMetam.edit();
        editor.putString(mMainActivity.getCurrentPage(), flightPathAirports);
        editor.commit();
    }

    /**
     * Only the first argument is used, as one comma-separated station list.
     */
    public class TAFRetrieval extends AsyncTask<String, Void, List<TAF>> {

        @Override
        protected List<TAF> doInBackground(String... airportICAOs) {
            List<TAF> tafs;
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser = factory.newSAXParser();
                SAXHandler handler = new SAXHandler(saxParser.getXMLReader());
                // The SAX parser reads straight from the URL, and SAXHandler collects the TAF
                // elements as it goes.
                saxParser
                        .parse(
                                "http://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&dataSource=tafs&stationString="
                                        + airportICAOs[0], handler);
                tafs = handler.getTAFS();
            } catch (Exception e) {
                e.printStackTrace();
                tafs = null;
            }
            return tafs;
        }

        @Override
        protected void onPostExecute(List<TAF> tafs) {
            mMainActivity.getSupportActionBar().setTitle(R.string.msg_saving_tafs);

            if (tafs != null && tafs.size() != 0) {
                CachedWXData wxCache = new CachedWXData();
                CachedWXData.WeatherDataHandler wxDB = wxCache.new WeatherDataHandler(mContext);
                wxDB.updateTAFsForAirports(tafs);
            }

            //Now that Metars and TAFs are done. Download NOTAMs
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
            // NOTAMs are fetched only above API level FROYO and when "pref_show_notam" is on
            // (default true); otherwise the refresh ends here.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO
                    && mPrefs.getBoolean("pref_show_notam", true)) {
                mMainActivity.getSupportActionBar().setTitle(R.string.msg_saving_notams);
                NOTAMBatchDownload.FetchAllNotams(mMainActivity, mContext, mAirportList);
            } else {
                postFetchCleanUp();
            }
        }
    }

    public class MetarRetrieval extends AsyncTask<String, Void, List<METAR>> {

        @Override
        protected void onPreExecute() {
            mMainActivity.getSupportActionBar().setTitle(R.string.msg_fetching_metars);
            // Reset per run so that a dialog flag or a station list from a previous run is not
            // reused.
            showSkippedDialog = false;
            runAirports = "";
        }

        @Override
        protected List<METAR> doInBackground(String... airportICAOs) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser = factory.newSAXParser();
                SAXHandler handler = new SAXHandler(saxParser
                        .getXMLReader());

                // A '-' or ';' anywhere in the input marks a flight-path query rather than a
                // station list.
                if (airportICAOs[0].contains("-") || airportICAOs[0].contains(";")) {
                    //Flight path query: the part after "@" goes first, otherwise a default of 11.5 is prepended
                    isFlightPathQuery = true;
                    // Example: "KSFO - KLAX" becomes "KSFO;KLAX". The '@' part, if present, stays
                    // in flightPathAirports and is saved with it.
                    flightPathAirports = airportICAOs[0].replace(" ", "").replace("-", ";").trim();

                    if (airportICAOs[0].contains("@")) {
                        // Example: "KSFO;KLAX@25" is sent as "25;KSFO;KLAX".
                        airportICAOs[0] = flightPathAirports.split("@")[1] + ";" + flightPathAirports.split("@")[0];
                    } else {
                        // Example: "KSFO;KLAX" is sent as "11.5;KSFO;KLAX".
                        airportICAOs[0] = "11.5;" + flightPathAirports;
                    }

                    saxParser
                            .parse(
                                    "http://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&dataSource=metars&&flightPath="
                                            + airportICAOs[0], handler);
                } else {
                    isFlightPathQuery = false;
                    // addInputStationsToPreferenceList runs here on the background thread before
                    // the URL is built, so runAirports is set before onPostExecute reads it.
                    saxParser
                            .parse(
                                    "http://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&dataSource=metars&stationString="
                                            + addInputStationsToPreferenceList(airportICAOs[0]), handler);
                }
                return handler.getMETARS();
            } catch (Exception e) {
                // Any exception, including one raised while the station list is built, returns
                // null. If showSkippedDialog was already set by then, onPostExecute shows the
                // skipped-input dialog instead of the fetch-failure one.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<METAR> metars) {
            if (metars == null) {
                MetarListFragment mlf = mMainActivity.getFragmentByName(mMainActivity.getCurrentPage());
                if (mlf != null && mlf.isAdded()) {
                    if (showSkippedDialog) {
                        mlf.showDismissDialog((mMainActivity.getResources().getString(R.string.dlg_skippedinput_msg)),
                                (mMainActivity.getResources().getString(R.string.dlg_skippedinput_title)));
                        showSkippedDialog = false;
                    } else {
                        mlf.showDismissDialog((mMainActivity.getResources().getString(R.string.dlg_failed_fetch_msg)),
                                (mMainActivity.getResources().getString(R.string.dlg_failed_fetch_title)));
                    }
                }
                // The chain stops here: no TAF or NOTAM fetch follows a failed METAR fetch.
                postFetchCleanUp();
            } else if (metars.size() == 0 && !mMainActivity.getIsAppLaunch() && !mMainActivity.getIsComingFromRestart()) {
                MetarListFragment mlf = mMainActivity.getFragmentByName(mMainActivity.getCurrentPage());
                if (mlf != null && mlf.isAdded()) {
                    //No METARs returned: store a placeholder entry for each station run now
                    CachedWXData wxCache = new CachedWXData();
                    CachedWXData.WeatherDataHandler wxDB = wxCache.new WeatherDataHandler(mContext);
                    ArrayList<METAR> emptyMetar = new ArrayList<>();
                    for (String airport : runAirports.split(","))
                        emptyMetar.add(new METAR(airport, true));
                    wxDB.addOrUpdateAirportWX(emptyMetar);
                    // Fragments are held weakly, so any that were collected are skipped.
                    for (WeakReference<MetarListFragment> reference : mMainActivity.getFragList()) {
                        MetarListFragment f = reference.get();
                        if (f != null) {
                            f.refreshAllSavedStations();
                        }
                    }
                }
                postFetchCleanUp();
            } else {
                mMainActivity.getSupportActionBar().setTitle(R.string.msg_saving_metars);

                if (showSkippedDialog) {
                    MetarListFragment mlf = mMainActivity.getFragmentByName(mMainActivity.getCurrentPage());
                    if (mlf != null && mlf.isAdded()) {
                        mlf.showDismissDialog((mMainActivity.getResources().getString(R.string.dlg_skippedinput_msg)),
                                (mMainActivity.getResources().getString(R.string.dlg_skippedinput_title)));
                    }
                    showSkippedDialog = false;
                }

                // Only plain station queries are checked. Example: runAirports "KSFO,KSEA" with
                // only a KSFO report adds a placeholder for KSEA. The id comparison is
                // case-sensitive.
                if (!isFlightPathQuery) {
                    String[] airports = runAirports.split(",");
                    //Add placeholder entries for any missing metars of the stations run now
                    if (airports.length != metars.size()) {
                        for (String airport : airports) {
                            boolean isNotPresentInMetars = true;
                            for (METAR metar : metars) {
                                if (airport.equals(metar.getStationId())) {
                                    isNotPresentInMetars = false;
                                    break;
                                }
                            }

                            if (isNotPresentInMetars) //Metar not found for this stations. Add placeholder entry
                                metars.add(new METAR(airport, true));
                        }
                    }
                }

                CachedWXData wxCache = new CachedWXData();
                CachedWXData.WeatherDataHandler wxDB = wxCache.new WeatherDataHandler(mContext);
                wxDB.addOrUpdateAirportWX(metars);

                // The order of the returned stations becomes the saved station list for the
                // flight-path page.
                if (isFlightPathQuery) {
                    String preFix = "";
                    StringBuilder airportListOrder = new StringBuilder();
                    for (int i = 0; i < metars.size(); i++) {
                        METAR metar = metars.get(i);
                        airportListOrder.append(preFix).append(metar.getStationId());
                        preFix = ",";
                    }

                    //Save the flight path and the retrieved airports to preferences, then use only the retrieved list
                    saveFlightPathAirportsToPrefs(airportListOrder.toString());
                    // The TAF and NOTAM steps then use the stations actually returned rather than
                    // the flight-path text.
                    mAirportList = airportListOrder.toString();
                }

                //Skip refreshing all fragments if this is a quick check
                if (!isQuickCheck) {
                    for (WeakReference<MetarListFragment> reference : mMainActivity.getFragList()) {
                        MetarListFragment f = reference.get();
                        if (f != null) {
                            f.refreshAllSavedStations();
                        }
                    }
                }

                //Record last fetch time
                mMainActivity.setTimeLastHTTPDataFetch(System.currentTimeMillis());
                mMainActivity.getSupportActionBar().setTitle(R.string.msg_fetching_tafs);
                TAFRetrieval task = new TAFRetrieval();
                // For plain queries mAirportList is still the full input list, not just
                // runAirports, so TAFs are fetched for every station given.
                task.execute(mAirportList);
            }
        }
    }

    /**
     * Ends a refresh by restoring the title and telling the activity the refresh is complete; it
     * is reached from a failed or empty METAR result or from the TAF step when NOTAMs are skipped.
     */
    private void postFetchCleanUp() {
        mMainActivity.getSupportActionBar().setTitle("Metam");
        mMainActivity.completeRefresh();
    }

}
