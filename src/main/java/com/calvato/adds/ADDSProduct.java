/*
 * Holds the station fields shared by the weather report classes: raw report text, station id and
 * name, coordinates and elevation, all as unparsed strings. It also holds two base query strings
 * for the report data service. METAR and TAF extend it and add their own fields.
 */
package com.calvato.adds;

/**
 * Stores all product related information.
 * Classes that extend this class include METAR and TAF.
 * TODO may need to change to abstract
 */

public class ADDSProduct {
    
    /**
     * Ends with "&" so a caller can append further parameters. The fixed part asks for XML, a
     * six-hour window and only the newest report per station.
     */
    public static final String baseUrlPrimary = "http://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&";
    /**
     * Same query as baseUrlPrimary, sent to a second host.
     */
    public static final String baseUrlSecondary = "http://weather.aero/dataserver_current/httpparam?requestType=retrieve&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&";
    protected String rawText;
    protected String stationId;
    protected String stationName;
    /**
     * Latitude, longitude and elevation stay as the text read from the source and are never
     * converted to numbers here.
     */
    protected String latitude;
    protected String longitude;
    protected String elevationM;

    public String getStationId() {
        return stationId;
    }

    public String getStationName() {
        return stationName;
    }

    public String getRawText() {
        return rawText;
    }
    public String getLatitude() {
        return latitude;
    }
    public String getLongitude() {
        return longitude;
    }
    public String getElevationM() {
        return elevationM;
    }
    public void setStationId(String stationId) {
        this.stationId = stationId;
    }
    public void setStationName(String stationName) {
        this.stationName = stationName;
    }
    public void setRawText(String rawText) {
        this.rawText = rawText;
    }
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
    public void setElevationM(String elevationM) {
        this.elevationM = elevationM;
    }
}
