package com.calvato.metam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.calvato.metam.MetamActivity;
import com.calvato.sqliteassistant.CachedWXData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NOTAMBatchDownload {
    private static Context mContext;
    private static MetamActivity mMetamActivity;
    private static Map<String, String> monthConversion = new HashMap<>();

    static {
        monthConversion.put("Jan", "01");
        monthConversion.put("Feb", "02");
        monthConversion.put("Mar", "03");
        monthConversion.put("Apr", "04");
        monthConversion.put("May", "05");
        monthConversion.put("Jun", "06");
        monthConversion.put("Jul", "07");
        monthConversion.put("Aug", "08");
        monthConversion.put("Sep", "09");
        monthConversion.put("Oct", "10");
        monthConversion.put("Nov", "11");
        monthConversion.put("Dec", "12");
    }

    //      Sample NOTAM
//    VFW 022351
//    !VFW 02/166 VFW AD AP /RWY 36 /TEMPLATE /PAEWR 2502250635-2502250635PERM
//    AIRPORT CLOSED FOR STUDENT TROOPER RUNNING COMPETITION VIEW RAW TEXT
//    !VFW 02/191 ! VFW AD AP /RWY 36 /TEMPLATE/PAEWR 2502260234-2502272334PERM
//    AIRPORT CLOSED FOR STUDENT TROOPER RUNNING COMPETITION VIEW RAW TEXT
//    !VFW 02/219 VFW AD AP /RWY 16 /TEMPLATE /PAEWR 2502260140-2502262340PERM
//    AIRPORT CLOSED FOR STUDENT TROOPER RUNNING COMPETITION VIEW RAW TEXT

    public static void FetchAllNotams(MetamActivity metamActivity, Context context, String icaoAll) {
        mContext = context;
        mMetamActivity = metamActivity;
        DownloadAllNOTAMs notamDownload = new DownloadAllNOTAMs();
        notamDownload.execute(icaoAll);
    }

    private static class DownloadAllNOTAMs extends AsyncTask<String, Void, ArrayList<Document>> {
        public static final int MAX_NOTAM_AIRPORTS = 50;
        private final String urlNOTAM = "https://pilotweb.nas.faa.gov/PilotWeb/notamRetrievalByICAOAction.do?method=displayByICAOs&reportType=RAW&formatType=ICAO&actionType=notamRetrievalByICAOs&retrieveLocId=";
        Document document;

        @Override
        protected ArrayList<Document> doInBackground(String... savedICAOs) {
            ArrayList<Document> notams;
            try {
                String[] airports = savedICAOs[0].split(",");
                ArrayList<String> airportGroups = new ArrayList<>();
                notams = new ArrayList<>();

                // The request takes at most 50 airports. For example, 120 airports give two full
                // groups of 50 and a remainder group of 20, so three requests. Exactly 100 gives
                // two groups and no remainder. A list of 50 or fewer is sent unchanged.
                if (airports.length > MAX_NOTAM_AIRPORTS) {
                    int count50Group = airports.length / MAX_NOTAM_AIRPORTS;

                    for (int iGroup = 0; iGroup < count50Group; iGroup++) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < MAX_NOTAM_AIRPORTS; i++) {
                            sb.append(airports[(iGroup * MAX_NOTAM_AIRPORTS) + i]);
                            if (i < MAX_NOTAM_AIRPORTS - 1) {
                                sb.append(",");
                            }
                        }
                        airportGroups.add(sb.toString());
                    }
                    // Add remaining airports
                    if (airports.length > (count50Group * MAX_NOTAM_AIRPORTS)) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = (count50Group * MAX_NOTAM_AIRPORTS); i < airports.length; i++) {
                            sb.append(airports[i]);
                            if (i < airports.length - 1) {
                                sb.append(",");
                            }
                        }
                        airportGroups.add(sb.toString());
                    }
                    // get FAA URL and load into Jsouop doc
                    for(String airportGroup: airportGroups) {
                        document = Jsoup.connect(urlNOTAM + airportGroup).get();
                        notams.add(document);
                    }
                } else {
                    // get FAA URL and load into Jsouop doc
                    document = Jsoup.connect(urlNOTAM + savedICAOs[0]).get();
                    notams.add(document);
                }
            } catch (IOException e) {
                notams = null;
            }
            return notams;
        }

        @Override
        protected void onPostExecute(ArrayList<Document> docList) {
            // Convert user preferences for NOTAM sorting prior to parsing document
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean listNOTAMOldToNew = mPrefs.getBoolean("pref_notam_list_order", false);
            boolean sortNOTAMByCreatedDate = mPrefs.getBoolean("pref_notam_sort_date", false);
            if (docList != null && docList.size() > 0) {
                // FAA website returned the NOTAM information
                for (Document doc: docList) {
                    if (doc != null) {
                        Element body = doc.body();
                        Element timeIssued = body.getElementById("alertFont");
                        Elements pres = body.getElementsByTag("PRE");
                        String icaoCurrent = "";
                        int counter = 0;
                        StringBuilder notams = new StringBuilder();
                        ArrayList<String> allNOTAMs = new ArrayList<>();
                        ArrayList<String> icaoNOTAMs = new ArrayList<>();
                        String lineFeed = "\n\n";
//                    From FAA Domestic NOTAM website - not all airports have NOTAMs
//                    loop each airport ICAO to gather air and runway NOTAMs
//  This HTML tag has 0 or more NOTAMs for an airport
                        for (Element pre : pres) {
                            counter++;
                            // Finds the airport ID by climbing three parents from the PRE and then
                            // taking child 1 three times, so this depends on the exact table
                            // nesting of the returned page. A missing id attribute yields an empty
                            // string, which fails the length check below and drops that NOTAM.
                            String icao = pre.parentNode().parentNode().parentNode().childNode(1).childNode(1).childNode(1).attr("id");
                            String notam = pre.text().trim();
                            String useDate;
                            if (sortNOTAMByCreatedDate) {
                                useDate = getNOTAMCreatedDate(notam);
                            } else {
                                useDate = getNOTAMEffectiveDate(notam);
                            }
//                      Sometimes the table row has additional text in the airport ID column
//                                    so ICAO ID must have 4 letters
                            if (icao.length() == 4) {
                                if (icao.equalsIgnoreCase(icaoCurrent)) {
                                    // Prefixing the sort key keeps each NOTAM paired with its
                                    // date. All dates are 10-digit YYMMDDHHmm strings (or "0" or
                                    // "9999999999"), so plain string sorting puts them in time
                                    // order.
                                    icaoNOTAMs.add(useDate + "|" + notam);
                                    // A NOTAM that continues the current airport and is the last
                                    // PRE in the document closes the final group, because no later
                                    // airport change will trigger the write.
                                    if (pres.size() == counter) {
//                            last NOTAM for last airport in document so add to datalist
                                        writeAllNOTAMs(listNOTAMOldToNew, notams, allNOTAMs, icaoNOTAMs, lineFeed);
                                    }
                                } else {
//                        Have now hit the first NOTAM for an airport: NOT the first NOTAM for all airports
                                    if (icaoNOTAMs.size() != 0) {
                                        writeAllNOTAMs(listNOTAMOldToNew, notams, allNOTAMs, icaoNOTAMs, lineFeed);
                                    }
                                    // Each cached entry has the form "issue
                                    // time|ICAO|notam\n\nnotam...". It is started here and
                                    // finished by writeAllNOTAMs.
                                    notams = new StringBuilder(timeIssued.text()).append("|").append(icao).append("|");
                                    icaoNOTAMs.add(useDate + "|" + notam);
//                          This ICAO has a NOTAM stored but may have more in next <pre
                                    icaoCurrent = icao;
                                }
                            }
                        }
                        // The last airport's group is still open when its last NOTAM was its
                        // first one, or when the last PRE was skipped.
                        if (icaoNOTAMs.size() != 0) {
                            writeAllNOTAMs(listNOTAMOldToNew, notams, allNOTAMs, icaoNOTAMs, lineFeed);
                        }
                        // Store the NOTAMs of these airports in the weather cache
                        CachedWXData cachedWXHelper = new CachedWXData();
                        CachedWXData.WeatherDataHandler wxData = cachedWXHelper.new WeatherDataHandler(mContext);
                        wxData.updateNOTAMsForAirports(allNOTAMs);
                    }
                }
            }
            // Runs whether or not anything was downloaded, so the refresh always finishes.
            mMetamActivity.getSupportActionBar().setTitle("Metam");
            mMetamActivity.completeRefresh();
        }

        private void writeAllNOTAMs(boolean listNOTAMOldToNew, StringBuilder notams, ArrayList<String> allNOTAMs, ArrayList<String> icaoNOTAMs, String lineFeed) {
            Collections.sort(icaoNOTAMs);
            // The list is sorted ascending by date, so reversing it puts the newest NOTAM first.
            if (!listNOTAMOldToNew) { //order: new NOTAMs first
                Collections.reverse(icaoNOTAMs);
            }
            for (int i = 0; i < icaoNOTAMs.size(); i++) {
                // Index 1 removes the date key and the first pipe added above, keeping the NOTAM
                // text.
                notams.append(icaoNOTAMs.get(i).split("\\|")[1]);
                if (i != icaoNOTAMs.size() - 1) {
                    notams.append(lineFeed);
                }
            }
            allNOTAMs.add(notams.toString());
            // Clears the list so the next airport's group starts empty.
            icaoNOTAMs.clear();
        }
    }

    // Converts the CREATED: timestamp of a NOTAM to YYMMDDHHmm
    private static String getNOTAMCreatedDate(String notam) {
        Pattern p = Pattern.compile("(CREATED:) (.{20})");
        Matcher m = p.matcher(notam);
        StringBuilder sb = new StringBuilder();
        if (m.find()) {
            // Group 2 is the 20 characters after "CREATED: ", split into day, month name, year and
            // time. For example "05 Mar 2025 14:37:00" becomes "2503051437".
            String[] createTime = m.group(m.groupCount()).trim().split(" ");
            sb.append(createTime[2].substring(2));
            sb.append(monthConversion.get(createTime[1]));
            sb.append(createTime[0]);
            sb.append(createTime[3].substring(0, 5).replace(":", ""));
        } else {
            // A NOTAM without CREATED sorts after every dated one.
            sb.append("9999999999");
        }
        return sb.toString();
    }

    private static String getNOTAMEffectiveDate(String notam) {
        String dateStart = "";

//        NOTAMs are sorted by effective start date. The start date is either taken from a B) field
//        or from a range in the format YYMMDDHHmmEST-YYMMDDHHmmEST (EST = timezone);
//        the second date may be PERM (permanent)
//        VFW 190107
//        !VFW 19/050 VFW AD AP /RWY 16/34 /TEMPLATE/PAEWR B)1903281335/AIRPORT CLOSED FOR RUNNING ACTIVITY C)1903281550
//        !VFW 19/049 VFW AD AP /RWY 16 /TEMPLATE/PAEWR 1904031735-1904031813//AIRPORT CLOSED FOR UTV GROUND TEST C)1904031800/AIRPORT CLOSED F
//        Be careful..... there may be multiple B) or C) dates in a NOTAM

//        Three NOTAM formats occur
//        first:  !VFW 20/501 VFW ILS OR LOC RWY 18R AMDT 7A CANCEL APVL...90/033...
//        second: !VFW 20/706 VFW TWY /TEMPLATE TWYB TMP CLSD FOR GROOVE CUTTING 2003101547-2003110000//
//        third:  !VFW 24/264 VFW NAV ALL VORS S OF DCA / MERIDIAN DOCUMENT 2405221425-2405221601//
        if (notam.contains("B) ") && notam.contains("C) ")) {
            Pattern p = Pattern.compile("(B\\)[ ]{1,2}[\\d]{12})");
            Matcher m = p.matcher(notam);
            if (m.find()) {
                // Uses the B) that the regex matched. A 12-digit YYYYMMDDHHmm value loses its
                // century, so "B) 202503281335" gives "2503281335".
                dateStart = m.group(1).substring(2).trim().substring(2);
            } else {
                // Otherwise takes the 10 characters after "B) " as YYMMDDHHmm.
                dateStart = notam.substring(notam.indexOf("B) ") + "B) ".length(), notam.indexOf("B) ") + 10 + "B) ".length());
            }
            if (dateStart.equals("")) {
                // "0" sorts ahead of every dated NOTAM.
                dateStart = "0";
            }
        } else {
            // Matches "start-end", where the end is 10 digits with up to three E/S/T letters, or
            // PERM. For example "2502260234-2502272334PERM" gives the start "2502260234".
            Pattern p = Pattern.compile("([\\d]{10}-([\\d]{10}[EST]{0,3}|PERM))");
            Matcher m = p.matcher(notam);
//          There may be more than one date range in the NOTAM; the last one found is used
            while (m.find()) {
                if (m.group(1).contains("-")) {
//                      YYMMDDHHmm each for the start and end times - EST possibly on end
                    dateStart = m.group(1).split("-")[0];
                }
            }

//          When there is no explicit time frame for a NOTAM to be in effect it uses a time
//          that can be compared well with explicit NOTAMs
            if (dateStart.equals("")) {
                if (notam.contains(" WEF ")) {
                    //!MFL 20/068 MFL AD AP /DEFICIENCY/AIRPORT DEFICIENCIES - MOSQUITO INFESTATION / WATER...
                    //... 99 LINEAR FEET / 1 INCH OF WATER / NEAR RW2... WEF 2001101701//
                    p = Pattern.compile("([\\d]{10})");
                    m = p.matcher(notam);
                    // Keeps the last 10-digit run in the text, taken as the WEF time.
                    while (m.find()) {
                        dateStart = m.group(1);
                    }
                } else if (notam.contains("WIE UNTIL UFN")) {
                    // NOTAMs in effect immediately sort first.
                    dateStart = "0";
                } else {
                    //!VFW 19/512 VFW WX /WX ASOS 76410 UNSVCBLEW 267-360EW 002-176
                    dateStart = "9999999999";
                }
            }

        }
        return dateStart.trim();
    }

}
