/*
 * Holds one forecast report's fields as strings, alongside the inherited station fields. Every
 * field starts as an empty string, and each getter and setter stores or returns the value
 * unchanged, without parsing or checking it. Sky conditions are replaced as a whole list through
 * setSkyCondition; no method appends a single layer.
 */
package com.calvato.adds;

import java.util.ArrayList;

/**
 * Stores TAF specific information. The ADDSProduct class forms the basis and superclass for this object.
 *
 * TODO this class represents a crude starter model for TAF weather stations.
 */

public class TAF extends ADDSProduct {
    /**
     * Issue and bulletin times are stored in the format of the text given, with no date parsing.
     */
    private String issueTime = "";
    private String bulletinTime = "";
    /**
     * The validity window is held as two independent strings; nothing checks that the start comes
     * before the end.
     */
    private String validTimeFrom = "";
    private String validTimeTo = "";
    private String remarks = "";
    /**
     * timeFrom, timeTo, changeIndicator, timeBecoming and probability form one set of period
     * fields, so an object describes at most one period at a time.
     */
    private String timeFrom = "";
    private String timeTo = "";
    private String changeIndicator = "";
    private String timeBecoming = "";
    private String probability = "";
    /**
     * Wind values are strings, like METAR's. Direction, speed and gust are stored separately and
     * not cross-checked.
     */
    private String windDirDegrees = "";
    private String windSpeedKt = "";
    private String windGustKt = "";
    /**
     * Wind shear height, direction and speed are three separate strings that are not checked
     * against each other.
     */
    private String windShearHgtFtAgl = "";
    private String windShearDirDegrees = "";
    private String windShearSpeedKt = "";
    private String visibilityStatuteMi = "";
    private String altimInHg = "";
    private String vertVisFt = "";
    private String wxString = "";
    /**
     * Holds whatever text the caller supplies; nothing here reads it.
     */
    private String notDecoded = "";
    private String cloudType = "";
    /**
     * Turbulence and icing each store an intensity plus a minimum and a maximum height as text,
     * with no check that the minimum is below the maximum.
     */
    private String turbulenceIntensity = "";
    private String turbulenceMinAltFtAgl = "";
    private String turbulenceMaxAltFtAgl = "";
    private String icingIntensity = "";
    private String icingMinAltFtAgl = "";
    private String icingMaxAltFtAgl = "";
    private String validTime = "";
    /**
     * Temperatures are strings here, unlike METAR's Float temperatures with their -9999 default.
     */
    private String sfcTempC = "";
    private String maxTempC = "";
    private String minTempC = "";
    /**
     * Starts as an empty list, so getSkyCondition returns an empty list rather than null until
     * setSkyCondition is called.
     */
    private ArrayList<String> skyCondition = new ArrayList<String>();

    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }

    public String getBulletinTime() {
        return bulletinTime;
    }

    public void setBulletinTime(String bulletinTime) {
        this.bulletinTime = bulletinTime;
    }

    public String getValidTimeFrom() {
        return validTimeFrom;
    }

    public void setValidTimeFrom(String validTimeFrom) {
        this.validTimeFrom = validTimeFrom;
    }

    public String getValidTimeTo() {
        return validTimeTo;
    }

    public void setValidTimeTo(String validTimeTo) {
        this.validTimeTo = validTimeTo;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public String getChangeIndicator() {
        return changeIndicator;
    }

    public void setChangeIndicator(String changeIndicator) {
        this.changeIndicator = changeIndicator;
    }

    public String getTimeBecoming() {
        return timeBecoming;
    }

    public void setTimeBecoming(String timeBecoming) {
        this.timeBecoming = timeBecoming;
    }

    public String getProbability() {
        return probability;
    }

    public void setProbability(String probability) {
        this.probability = probability;
    }

    public String getWindDirDegrees() {
        return windDirDegrees;
    }

    public void setWindDirDegrees(String windDirDegrees) {
        this.windDirDegrees = windDirDegrees;
    }

    public String getWindSpeedKt() {
        return windSpeedKt;
    }

    public void setWindSpeedKt(String windSpeedKt) {
        this.windSpeedKt = windSpeedKt;
    }

    public String getWindGustKt() {
        return windGustKt;
    }

    public void setWindGustKt(String windGustKt) {
        this.windGustKt = windGustKt;
    }

    public String getWindShearHgtFtAgl() {
        return windShearHgtFtAgl;
    }

    public void setWindShearHgtFtAgl(String windShearHgtFtAgl) {
        this.windShearHgtFtAgl = windShearHgtFtAgl;
    }

    public String getWindShearDirDegrees() {
        return windShearDirDegrees;
    }

    public void setWindShearDirDegrees(String windShearDirDegrees) {
        this.windShearDirDegrees = windShearDirDegrees;
    }

    public String getWindShearSpeedKt() {
        return windShearSpeedKt;
    }

    public void setWindShearSpeedKt(String windShearSpeedKt) {
        this.windShearSpeedKt = windShearSpeedKt;
    }

    public String getVisibilityStatuteMi() {
        return visibilityStatuteMi;
    }

    public void setVisibilityStatuteMi(String visibilityStatuteMi) {
        this.visibilityStatuteMi = visibilityStatuteMi;
    }

    public String getAltimInHg() {
        return altimInHg;
    }

    public void setAltimInHg(String altimInHg) {
        this.altimInHg = altimInHg;
    }

    public String getVertVisFt() {
        return vertVisFt;
    }

    public void setVertVisFt(String vertVisFt) {
        this.vertVisFt = vertVisFt;
    }

    public String getWxString() {
        return wxString;
    }

    public void setWxString(String wxString) {
        this.wxString = wxString;
    }

    public String getNotDecoded() {
        return notDecoded;
    }

    public void setNotDecoded(String notDecoded) {
        this.notDecoded = notDecoded;
    }

    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public String getTurbulenceIntensity() {
        return turbulenceIntensity;
    }

    public void setTurbulenceIntensity(String turbulenceIntensity) {
        this.turbulenceIntensity = turbulenceIntensity;
    }

    public String getTurbulenceMinAltFtAgl() {
        return turbulenceMinAltFtAgl;
    }

    public void setTurbulenceMinAltFtAgl(String turbulenceMinAltFtAgl) {
        this.turbulenceMinAltFtAgl = turbulenceMinAltFtAgl;
    }

    public String getTurbulenceMaxAltFtAgl() {
        return turbulenceMaxAltFtAgl;
    }

    public void setTurbulenceMaxAltFtAgl(String turbulenceMaxAltFtAgl) {
        this.turbulenceMaxAltFtAgl = turbulenceMaxAltFtAgl;
    }

    public String getIcingIntensity() {
        return icingIntensity;
    }

    public void setIcingIntensity(String icingIntensity) {
        this.icingIntensity = icingIntensity;
    }

    public String getIcingMinAltFtAgl() {
        return icingMinAltFtAgl;
    }

    public void setIcingMinAltFtAgl(String icingMinAltFtAgl) {
        this.icingMinAltFtAgl = icingMinAltFtAgl;
    }

    public String getIcingMaxAltFtAgl() {
        return icingMaxAltFtAgl;
    }

    public void setIcingMaxAltFtAgl(String icingMaxAltFtAgl) {
        this.icingMaxAltFtAgl = icingMaxAltFtAgl;
    }

    public String getValidTime() {
        return validTime;
    }

    public void setValidTime(String validTime) {
        this.validTime = validTime;
    }

    public String getSfcTempC() {
        return sfcTempC;
    }

    public void setSfcTempC(String sfcTempC) {
        this.sfcTempC = sfcTempC;
    }

    public String getMaxTempC() {
        return maxTempC;
    }

    public void setMaxTempC(String maxTempC) {
        this.maxTempC = maxTempC;
    }

    public String getMinTempC() {
        return minTempC;
    }

    public void setMinTempC(String minTempC) {
        this.minTempC = minTempC;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public ArrayList<String> getSkyCondition() {
        return skyCondition;
    }

    /**
     * Keeps the given list reference rather than copying it. A null argument is stored as is, and
     * getSkyCondition then returns null.
     */
    public void setSkyCondition(ArrayList<String> skyCondition) {
        this.skyCondition = skyCondition;
    }
}
