/*
 * Holds one decoded observation report on top of the inherited station fields, filled in field by
 * field by METARHandler as it reads XML. The two temperatures are Float and start at -9999 until
 * set. Every other field starts as an empty string. Sky layers build up in a list in the order
 * they arrive. The two-argument constructor can mark a station that has no report by setting the
 * flight category to "NO DATA".
 */
package com.calvato.adds;

import java.util.ArrayList;

/**
 * Stores METAR specific information. The ADDSProduct class forms the basis and superclass for this object.
 */

public class METAR extends ADDSProduct {
    
    /**
     * Keeps -9999 while no temp_c element has been read. METARHandler stores -200 when the
     * element's text is not a number, so the two values tell a missing reading apart from an
     * unreadable one.
     */
    private Float tempC = -9999f;
    
    /**
     * Uses the same -9999 (missing) and -200 (unreadable) convention as tempC.
     */
    private Float dewpointC = -9999f;
    /**
     * Besides the number read from the feed, this can hold "var" when METARHandler sees "0" and
     * the raw text contains VRB.
     */
    private String windDirDegrees = "";
    private String windSpeedKt = "";
    
    private String windGustKt = "";
    
    private String visibilityStatuteMi = "";
    
    private String altimInHg = "";
    private String seaLevelPressureMb = "";
    /**
     * Holds the English text built by METARHandler.getParsedWeather, not the coded groups. For
     * example, "-RA BR" is stored as "light rain, mist".
     */
    private String wxString = "";
    
    private String flightCategory = "";
    private String threeHrPressureTendencyMb = "";
    private String vertVisFt = "";
    private String precipIn = "";
    private String snowIn = "";
    private String metarType = "";
    
    /**
     * One readable entry per sky_condition element, such as "Broken at 2500 ft", in document
     * order.
     */
    private ArrayList<String> skyCondition = new ArrayList<String>();

    public METAR() {
    }

    public METAR(String stringStationID) {
        setStationId(stringStationID);
    }

    /**
     * Both branches set the station id; only hasNodata adds the "NO DATA" flight category, which
     * leaves every other field at its default.
     */
    public METAR(String stringStationID, boolean hasNodata) {
        if (hasNodata) {
            setStationId(stringStationID);
            setFlightCategory("NO DATA");
        } else {
            setStationId(stringStationID);
        }
    }

    /**
     * Receives the trimmed text of the observation_time element.
     */
    private String dataTimeStamp = "";

    public Float getTempC() {
        return tempC;
    }

    public Float getDewpointC() {
        return dewpointC;
    }

    public String getWindDirDegrees() {
        return windDirDegrees;
    }

    public String getWindSpeedKt() {
        return windSpeedKt;
    }

    public String getWindGustKt() {
        return windGustKt;
    }

    public String getVisibilityStatuteMi() {
        return visibilityStatuteMi;
    }

    public String getAltimInHg() {
        return altimInHg;
    }

    public String getSeaLevelPressureMb() {
        return seaLevelPressureMb;
    }

    public String getWxString() {
        return wxString;
    }

    public String getFlightCategory() {
        return flightCategory;
    }

    public String getThreeHrPressureTendencyMb() {
        return threeHrPressureTendencyMb;
    }

    public String getVertVisFt() {
        return vertVisFt;
    }

    public String getPrecipIn() {
        return precipIn;
    }

    public String getSnowIn() {
        return snowIn;
    }

    public String getMetarType() {
        return metarType;
    }

    public String getDataTimeStamp() {
        return dataTimeStamp;
    }

    /**
     * Returns the list itself, so changes made by a caller show up in this object.
     */
    public ArrayList<String> getSkyCondition() {
        return skyCondition;
    }

    public String getRawTAF() {
        return rawTAF;
    }

    /**
     * METARHandler never fills this; it changes only through setRawTAF.
     */
    private String rawTAF = "";

    public void setDewpointC(Float dewpointC) {
        this.dewpointC = dewpointC;
    }

    public void setWindDirDegrees(String windDirDegrees) {
        this.windDirDegrees = windDirDegrees;
    }

    public void setWindSpeedKt(String windSpeedKt) {
        this.windSpeedKt = windSpeedKt;
    }

    public void setWindGustKt(String windGustKt) {
        this.windGustKt = windGustKt;
    }

    public void setVisibilityStatuteMi(String visibilityStatuteMi) {
        this.visibilityStatuteMi = visibilityStatuteMi;
    }

    public void setTempC(Float tempC) {
        this.tempC = tempC;
    }

    public void setAltimInHg(String altimInHg) {
        this.altimInHg = altimInHg;
    }

    public void setSeaLevelPressureMb(String seaLevelPressureMb) {
        this.seaLevelPressureMb = seaLevelPressureMb;
    }

    public void setWxString(String wxString) {
        this.wxString = wxString;
    }

    public void setFlightCategory(String flightCategory) {
        this.flightCategory = flightCategory;
    }

    public void setThreeHrPressureTendencyMb(String threeHrPressureTendencyMb) {
        this.threeHrPressureTendencyMb = threeHrPressureTendencyMb;
    }

    public void setVertVisFt(String vert_vis_ft) {
        vertVisFt = vert_vis_ft;
    }

    public void setPrecipIn(String precip_in) {
        precipIn = precip_in;
    }

    public void setSnowIn(String snow_in) {
        snowIn = snow_in;
    }

    public void setMetarType(String metar_type) {
        metarType = metar_type;
    }

    public void setDataTimeStamp(String timeStamp) {
        dataTimeStamp = timeStamp;
    }

    /**
     * Appends a layer after any already stored, keeping arrival order.
     */
    public void addToSkyCondition(String newSkyCondition) {
        skyCondition.add(newSkyCondition);
    }
    /**
     * Replaces an existing entry. The index must be below the current list size, or ArrayList
     * throws IndexOutOfBoundsException.
     */
    public void setSkyCondition(String condition, int index){
        skyCondition.set(index, condition);
    }

    public void setRawTAF(String raw_taf) {
        rawTAF = raw_taf;
    }
}
