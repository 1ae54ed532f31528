/*
 * Holds one weather report with turbulence and icing observations, for drawing on a map. Each
 * setter for turbulence or icing turns a text token into one of the int codes below and stores it
 * in a protected field. Each getter reads that code back through a lookup table, a colour switch
 * or the icon URL builder. Those tables and switches share the five code fields, so any value
 * stored there must be a key in the tables. The remaining fields are plain text or position values
 * with simple accessors. Until a setter runs, every code is UNSET, which gives empty labels, black
 * colours and the "-N" icon codes.
 */
package com.calvato.metam.map;

import android.graphics.Color;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

public class PirepOverlay {

    /**
     * Public icon-service prefix; getTurbURL and getIcingURL append an icon code, a colour and a
     * scale query parameter to it.
     */
    public static final String WX_ICON_BASE_URL = "https://www.aviationweather.gov/gis/scripts/wxicon.php?code=";

    /**
     * Colours are kept as six hex digits without '#', because the icon URLs take them in that bare
     * form while the int colour getters prepend '#' before parsing.
     */
    private static final String BLACK = "000000";
    private static final String BLUE = "0000ff";
    private static final String GREEN = "00aa00";
    private static final String ORANGE = "ff8800";
    private static final String RED = "aa0000";
    private static final String MAGENTA = "cc00cc";

    /**
     * Icing intensity codes, ordered from none to most severe; -1 marks a missing or unrecognised
     * token and is also a key in every icing table.
     */
    public static final int ICE_INTENSITY_UNSET = -1;
    public static final int ICE_INTENSITY_NEG = 0;
    public static final int ICE_INTENSITY_NEG_CLR = 1;
    public static final int ICE_INTENSITY_TRC = 2;
    public static final int ICE_INTENSITY_TRC_LGT = 3;
    public static final int ICE_INTENSITY_LGT = 4;
    public static final int ICE_INTENSITY_LGT_MOD = 5;
    public static final int ICE_INTENSITY_MOD = 6;
    public static final int ICE_INTENSITY_MOD_SEV = 7;
    public static final int ICE_INTENSITY_HVY = 8;
    public static final int ICE_INTENSITY_SEV = 9;

    /**
     * Icing type codes; -1 is the UNSET value produced by setIceType for any token other than
     * RIME, CLEAR or MIXED.
     */
    public static final int ICE_TYPE_UNSET = -1;
    public static final int ICE_TYPE_RIME = 0;
    public static final int ICE_TYPE_CLEAR = 1;
    public static final int ICE_TYPE_MIXED = 2;

    /**
     * Turbulence intensity codes, ordered from none to extreme; -1 is the UNSET value, and each
     * code from -1 to 8 is a key in turbIntensity and urlTurbulence.
     */
    public static final int TURB_INTENSITY_UNSET = -1;
    public static final int TURB_INTENSITY_NEG = 0;
    public static final int TURB_INTENSITY_SM_LGT = 1;
    public static final int TURB_INTENSITY_LGT = 2;
    public static final int TURB_INTENSITY_LGT_MOD = 3;
    public static final int TURB_INTENSITY_MOD = 4;
    public static final int TURB_INTENSITY_MOD_SEV = 5;
    public static final int TURB_INTENSITY_SEV = 6;
    public static final int TURB_INTENSITY_SEV_EXTM = 7;
    public static final int TURB_INTENSITY_EXTM = 8;

    /**
     * Turbulence type codes; -1 is what setTurbType stores for any unrecognised token.
     */
    public static final int TURB_TYPE_UNSET = -1;
    public static final int TURB_TYPE_CAT = 0;
    public static final int TURB_TYPE_CHOP = 1;
    public static final int TURB_TYPE_LLWS = 2;
    public static final int TURB_TYPE_MWAVE = 3;

    /**
     * Turbulence frequency codes; -1 is what setTurbFreq stores for any unrecognised token.
     */
    public static final int TURB_FREQ_UNSET = -1;
    public static final int TURB_FREQ_ISOL = 0;
    public static final int TURB_FREQ_OCNL = 1;
    public static final int TURB_FREQ_CONT = 2;

    /**
     * Display labels by turbulence intensity code. UNSET maps to an empty string, so
     * getTurbIntensity returns "" rather than null for a report with no intensity.
     */
    private static final SparseArray<String> turbIntensity = new SparseArray<>();
    static {
        turbIntensity.put(TURB_INTENSITY_NEG, "Negative");
        turbIntensity.put(TURB_INTENSITY_SM_LGT, "Smooth-Light");
        turbIntensity.put(TURB_INTENSITY_LGT, "Light");
        turbIntensity.put(TURB_INTENSITY_LGT_MOD, "Light-Moderate");
        turbIntensity.put(TURB_INTENSITY_MOD, "Moderate");
        turbIntensity.put(TURB_INTENSITY_MOD_SEV, "Moderate-Severe");
        turbIntensity.put(TURB_INTENSITY_SEV, "Severe");
        turbIntensity.put(TURB_INTENSITY_SEV_EXTM, "Severe-Extreme");
        turbIntensity.put(TURB_INTENSITY_EXTM, "Extreme");
        turbIntensity.put(TURB_INTENSITY_UNSET, "");
    }

    /**
     * Icon codes by turbulence intensity, used only by getTurbURL; several intensities share one
     * icon code and differ only in the colour that getTurbColor adds to the URL.
     */
    private static final SparseArray<String> urlTurbulence = new SparseArray<>();
    static {
        urlTurbulence.put(TURB_INTENSITY_NEG, "TUR-N");             // blue
        urlTurbulence.put(TURB_INTENSITY_SM_LGT, "TUR-N");          // green
        urlTurbulence.put(TURB_INTENSITY_LGT, "TUR-L");             // green
        urlTurbulence.put(TURB_INTENSITY_LGT_MOD, "TUR-LM");        // orange
        urlTurbulence.put(TURB_INTENSITY_MOD, "TUR-M");             // orange
        urlTurbulence.put(TURB_INTENSITY_MOD_SEV, "TUR-MS");        // red
        urlTurbulence.put(TURB_INTENSITY_SEV, "TUR-S");             // red
        urlTurbulence.put(TURB_INTENSITY_SEV_EXTM, "TUR-X");        // magenta
        urlTurbulence.put(TURB_INTENSITY_EXTM, "TUR-X");            // magenta
        urlTurbulence.put(TURB_INTENSITY_UNSET, "TUR-N");           // black
    }

    /**
     * Display labels by turbulence type code; UNSET maps to "" so getTurbType never returns null
     * for codes set through setTurbType.
     */
    private static final SparseArray<String> turbType = new SparseArray<>();
    static {
        turbType.put(TURB_TYPE_CAT, "Clear Air Turbulence");
        turbType.put(TURB_TYPE_CHOP, "Chop");
        turbType.put(TURB_TYPE_LLWS, "Low Level Windshear");
        turbType.put(TURB_TYPE_MWAVE, "Mountain Wave");
        turbType.put(TURB_TYPE_UNSET, "");
    }

    /**
     * Display labels by turbulence frequency code; UNSET maps to "".
     */
    private static final SparseArray<String> turbFreq = new SparseArray<>();
    static {
        turbFreq.put(TURB_FREQ_ISOL, "Isolated");
        turbFreq.put(TURB_FREQ_OCNL, "Occasional");
        turbFreq.put(TURB_FREQ_CONT, "Continuous");
        turbFreq.put(TURB_FREQ_UNSET, "");
    }

    /**
     * Display labels by icing intensity code; each of the eleven codes from -1 to 9 has an entry,
     * with UNSET mapped to "".
     */
    private static final SparseArray<String> iceIntensity = new SparseArray<>();
    static {
        iceIntensity.put(ICE_INTENSITY_NEG, "Negative");
        iceIntensity.put(ICE_INTENSITY_NEG_CLR, "Negative/Clear");
        iceIntensity.put(ICE_INTENSITY_TRC, "Trace");
        iceIntensity.put(ICE_INTENSITY_TRC_LGT, "Trace-Light");
        iceIntensity.put(ICE_INTENSITY_LGT, "Light");
        iceIntensity.put(ICE_INTENSITY_LGT_MOD, "Light-Moderate");
        iceIntensity.put(ICE_INTENSITY_MOD, "Moderate");
        iceIntensity.put(ICE_INTENSITY_MOD_SEV, "Moderate-Severe");
        iceIntensity.put(ICE_INTENSITY_HVY, "Heavy");
        iceIntensity.put(ICE_INTENSITY_SEV, "Severe");
        iceIntensity.put(ICE_INTENSITY_UNSET, "");
    }

    /**
     * Icon codes by icing intensity, used only by getIcingURL. NEG, NEG_CLR and UNSET share
     * "ICE-N", and HVY and SEV share "ICE-S".
     */
    private static final SparseArray<String> urlIcing = new SparseArray<>();
    static {
        urlIcing.put(ICE_INTENSITY_NEG, "ICE-N");
        urlIcing.put(ICE_INTENSITY_NEG_CLR, "ICE-N");
        urlIcing.put(ICE_INTENSITY_TRC, "ICE-T");
        urlIcing.put(ICE_INTENSITY_TRC_LGT, "ICE-TL");
        urlIcing.put(ICE_INTENSITY_LGT, "ICE-L");
        urlIcing.put(ICE_INTENSITY_LGT_MOD, "ICE-LM");
        urlIcing.put(ICE_INTENSITY_MOD, "ICE-M");
        urlIcing.put(ICE_INTENSITY_MOD_SEV, "ICE-MS");
        urlIcing.put(ICE_INTENSITY_HVY, "ICE-S");
        urlIcing.put(ICE_INTENSITY_SEV, "ICE-S");
        urlIcing.put(ICE_INTENSITY_UNSET, "ICE-N");
    }

    /**
     * Display labels by icing type code; UNSET maps to "".
     */
    private static final SparseArray<String> iceType = new SparseArray<>();
    static {
        iceType.put(ICE_TYPE_RIME, "Rime");
        iceType.put(ICE_TYPE_CLEAR, "Clear");
        iceType.put(ICE_TYPE_MIXED, "Mixed");
        iceType.put(ICE_TYPE_UNSET, "");
    }

    /**
     * Decoded codes, all starting UNSET. The setters only ever store constants declared above.
     * SparseArray.get returns null for a key it does not hold, so any other value written here by
     * a subclass makes the label getters return null.
     */
    protected int turbIntensityReport = TURB_INTENSITY_UNSET;
    protected int turbTypeReport = TURB_TYPE_UNSET;
    protected int turbFreqReport = TURB_FREQ_UNSET;
    protected int iceIntensityReport = ICE_INTENSITY_UNSET;
    protected int iceTypeReport = ICE_TYPE_UNSET;

    /**
     * Plain int with no default assignment, so it is 0 until setListNumber runs.
     */
    private int listNumber; // position on PIREP list
    private String icaoID;
    private String obsTime;
    /**
     * Map position of the report; stored and returned by reference as given, with no validation or
     * copy.
     */
    private LatLng coordinates;
    private String aircraftType;
    private String temperature;
    private String windDir;
    private String windSpd;
    private String cloudCoverage;
    private String cloudBase;
    private String cloudTop;
    private String flightLevel;
    private String airepType;
    /**
     * Full undecoded report text, kept alongside the decoded fields.
     */
    private String rawObservation;

    /**
     * Maps a turbulence intensity code to a bare hex colour in five bands: blue for none, then
     * green, orange, red and magenta for each pair of increasing intensities.
     */
    private String getTurbColor(int codeIntensity) {
        String color;
        switch (codeIntensity) {
            case TURB_INTENSITY_NEG:
                color = BLUE;
                break;
            case TURB_INTENSITY_SM_LGT:
            case TURB_INTENSITY_LGT:
                color = GREEN;
                break;
            case TURB_INTENSITY_LGT_MOD:
            case TURB_INTENSITY_MOD:
                color = ORANGE;
                break;
            case TURB_INTENSITY_MOD_SEV:
            case TURB_INTENSITY_SEV:
                color = RED;
                break;
            case TURB_INTENSITY_SEV_EXTM:
            case TURB_INTENSITY_EXTM:
                color = MAGENTA;
                break;
            // UNSET and any code not listed above both give black, so an out-of-range value still
            // yields a parseable colour.
            case TURB_INTENSITY_UNSET:
            default:
                color = BLACK;
                break;
        }
        return color;
    }

    /**
     * Maps an icing intensity code to a bare hex colour in the same bands as getTurbColor. Trace,
     * trace-light and light share green.
     */
    private String getIcingColor(int codeIntensity) {
        String color;
        switch (codeIntensity) {
            case ICE_INTENSITY_NEG:
                color = BLUE;
                break;
            case ICE_INTENSITY_TRC:
            case ICE_INTENSITY_TRC_LGT:
            case ICE_INTENSITY_LGT:
                color = GREEN;
                break;
            case ICE_INTENSITY_LGT_MOD:
            case ICE_INTENSITY_MOD:
                color = ORANGE;
                break;
            case ICE_INTENSITY_MOD_SEV:
            case ICE_INTENSITY_SEV:
                color = RED;
                break;
            case ICE_INTENSITY_UNSET:
            default:
                color = BLACK;
                break;
        }
        return color;
    }

    /**
     * Int colour for the map, from the stored turbulence intensity. Adding the '#' char to the
     * bare hex string gives, for MOD, "#ff8800", which Color.parseColor turns into the opaque ARGB
     * value 0xFFFF8800.
     */
    public int getTurbColor() {
        return Color.parseColor('#' + getTurbColor(turbIntensityReport));
    }

    /**
     * Same as getTurbColor() but for icing; with no intensity set it parses "#000000" into opaque
     * black, 0xFF000000.
     */
    public int getIcingColor() {
        return Color.parseColor('#' + getIcingColor(iceIntensityReport));
    }

    /**
     * Builds the turbulence icon URL from the icon code and the bare colour for the current
     * intensity, at scale 6. For MOD the tail is "TUR-M&color=ff8800&scale=6"; with nothing set it
     * is "TUR-N&color=000000&scale=6".
     */
    public String getTurbURL() {
        String turbURL = new StringBuilder()
                .append(WX_ICON_BASE_URL)
                .append(urlTurbulence.get(turbIntensityReport))
                .append("&color=")
                .append(getTurbColor(turbIntensityReport))
                .append("&scale=6")
                .toString();
        return turbURL;
    }

    /**
     * Builds the icing icon URL in the same way at scale 4. For LGT the tail is
     * "ICE-L&color=00aa00&scale=4".
     */
    public String getIcingURL() {
        String icingURL = new StringBuilder()
                .append(WX_ICON_BASE_URL)
                .append(urlIcing.get(iceIntensityReport))
                .append("&color=")
                .append(getIcingColor(iceIntensityReport))
                .append("&scale=4")
                .toString();
        return icingURL;
    }

    /**
     * Returns the label for the stored code, for example "Light-Moderate" after
     * setTurbIntensity("LGT-MOD").
     */
    public String getTurbIntensity() {
        return turbIntensity.get(turbIntensityReport);
    }

    /**
     * Decodes a turbulence intensity token by trimming it and comparing it without regard to case,
     * so " lgt-mod " stores TURB_INTENSITY_LGT_MOD. A null argument throws NullPointerException
     * from trim(). Each call replaces the previous code.
     */
    public void setTurbIntensity(String turbIntensity) {
        if (turbIntensity.trim().equalsIgnoreCase("NEG")) {
            turbIntensityReport = TURB_INTENSITY_NEG;
        } else if (turbIntensity.trim().equalsIgnoreCase("SMTH-LGT")) {
            turbIntensityReport = TURB_INTENSITY_SM_LGT;
        } else if (turbIntensity.trim().equalsIgnoreCase("LGT")) {
            turbIntensityReport = TURB_INTENSITY_LGT;
        } else if (turbIntensity.trim().equalsIgnoreCase("LGT-MOD")) {
            turbIntensityReport = TURB_INTENSITY_LGT_MOD;
        } else if (turbIntensity.trim().equalsIgnoreCase("MOD")) {
            turbIntensityReport = TURB_INTENSITY_MOD;
        } else if (turbIntensity.trim().equalsIgnoreCase("MOD-SEV")) {
            turbIntensityReport = TURB_INTENSITY_MOD_SEV;
        } else if (turbIntensity.trim().equalsIgnoreCase("SEV")) {
            turbIntensityReport = TURB_INTENSITY_SEV;
        } else if (turbIntensity.trim().equalsIgnoreCase("SEV-EXTM")) {
            turbIntensityReport = TURB_INTENSITY_SEV_EXTM;
        } else if (turbIntensity.trim().equalsIgnoreCase("EXTM")) {
            turbIntensityReport = TURB_INTENSITY_EXTM;
        } else {
            turbIntensityReport = TURB_INTENSITY_UNSET;
        }
    }

    /**
     * Returns "" until setTurbType has matched a token.
     */
    public String getTurbType() {
        return turbType.get(turbTypeReport);
    }

    /**
     * Accepts CAT, CHOP, LLWS or MWAVE, trimmed and in any case; anything else stores UNSET. A
     * null argument throws NullPointerException.
     */
    public void setTurbType(String turbType) {
        if (turbType.trim().equalsIgnoreCase("CAT")) {
            turbTypeReport = TURB_TYPE_CAT;
        } else if (turbType.trim().equalsIgnoreCase("CHOP")) {
            turbTypeReport = TURB_TYPE_CHOP;
        } else if (turbType.trim().equalsIgnoreCase("LLWS")) {
            turbTypeReport = TURB_TYPE_LLWS;
        } else if (turbType.trim().equalsIgnoreCase("MWAVE")) {
            turbTypeReport = TURB_TYPE_MWAVE;
        } else {
            turbTypeReport = TURB_TYPE_UNSET;
        }
    }

    /**
     * Returns the frequency label, or "" while the code is UNSET.
     */
    public String getTurbFreq() {
        return turbFreq.get(turbFreqReport);
    }

    /**
     * Accepts ISOL, OCNL or CONT, trimmed and in any case; anything else stores UNSET. A null
     * argument throws NullPointerException.
     */
    public void setTurbFreq(String freqType) {
        if (freqType.trim().equalsIgnoreCase("ISOL")) {
            turbFreqReport = TURB_FREQ_ISOL;
        } else if (freqType.trim().equalsIgnoreCase("OCNL")) {
            turbFreqReport = TURB_FREQ_OCNL;
        } else if (freqType.trim().equalsIgnoreCase("CONT")) {
            turbFreqReport = TURB_FREQ_CONT;
        } else {
            turbFreqReport = TURB_FREQ_UNSET;
        }
    }

    /**
     * Returns the icing label for the stored code, for example "Trace-Light" after
     * setIceIntensity("TRC-LGT").
     */
    public String getIceIntensity() {
        return iceIntensity.get(iceIntensityReport);
    }

    /**
     * Decodes an icing intensity token, trimmed and compared without regard to case. Tokens are
     * tested in order, and no token equals more than one of them, so the order does not change the
     * result. A null argument throws NullPointerException.
     */
    public void setIceIntensity(String iceIntensity) {
        if (iceIntensity.trim().equalsIgnoreCase("NEG")) {
            iceIntensityReport = ICE_INTENSITY_NEG;
        } else if (iceIntensity.trim().equalsIgnoreCase("NEGclr")) {
            iceIntensityReport = ICE_INTENSITY_NEG_CLR;
        } else if (iceIntensity.trim().equalsIgnoreCase("TRC")) {
            iceIntensityReport = ICE_INTENSITY_TRC;
        } else if (iceIntensity.trim().equalsIgnoreCase("TRC-LGT")) {
            iceIntensityReport = ICE_INTENSITY_TRC_LGT;
        } else if (iceIntensity.trim().equalsIgnoreCase("LGT")) {
            iceIntensityReport = ICE_INTENSITY_LGT;
        } else if (iceIntensity.trim().equalsIgnoreCase("LGT-MOD")) {
            iceIntensityReport = ICE_INTENSITY_LGT_MOD;
        } else if (iceIntensity.trim().equalsIgnoreCase("MOD")) {
            iceIntensityReport = ICE_INTENSITY_MOD;
        } else if (iceIntensity.trim().equalsIgnoreCase("MOD-SEV")) {
            iceIntensityReport = ICE_INTENSITY_MOD_SEV;
        } else if (iceIntensity.trim().equalsIgnoreCase("HVY")) {
            iceIntensityReport = ICE_INTENSITY_HVY;
        } else if (iceIntensity.trim().equalsIgnoreCase("SEV")) {
            iceIntensityReport = ICE_INTENSITY_SEV;
        } else {
            iceIntensityReport = ICE_INTENSITY_UNSET;
        }
    }

    /**
     * Returns "" until setIceType has matched a token.
     */
    public String getIceType() {
        return iceType.get(iceTypeReport);
    }

    /**
     * Accepts RIME, CLEAR or MIXED, trimmed and in any case; anything else stores UNSET. A null
     * argument throws NullPointerException.
     */
    public void setIceType(String iceType) {
        if (iceType.trim().equalsIgnoreCase("RIME")) {
            iceTypeReport = ICE_TYPE_RIME;
        } else if (iceType.trim().equalsIgnoreCase("CLEAR")) {
            iceTypeReport = ICE_TYPE_CLEAR;
        } else if (iceType.trim().equalsIgnoreCase("MIXED")) {
            iceTypeReport = ICE_TYPE_MIXED;
        } else {
            iceTypeReport = ICE_TYPE_UNSET;
        }
    }

    /**
     * Returns null until setCoordinates has been called.
     */
    public LatLng getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    public String getIcaoID() {
        return icaoID;
    }

    public void setIcaoID(String icaoID) {
        this.icaoID = icaoID;
    }

    public String getObsTime() {
        return obsTime;
    }

    public void setObsTime(String obsTime) {
        this.obsTime = obsTime;
    }

    public String getAircraftType() {
        return aircraftType;
    }

    public void setAircraftType(String aircraftType) {
        this.aircraftType = aircraftType;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getWindDir() {
        return windDir;
    }

    public void setWindDir(String windDir) {
        this.windDir = windDir;
    }

    public String getWindSpd() {
        return windSpd;
    }

    public void setWindSpd(String windSpd) {
        this.windSpd = windSpd;
    }

    public String getCloudCoverage() {
        return cloudCoverage;
    }

    public void setCloudCoverage(String cloudCoverage) {
        this.cloudCoverage = cloudCoverage;
    }

    public String getCloudBase() {
        return cloudBase;
    }

    public void setCloudBase(String cloudBase) {
        this.cloudBase = cloudBase;
    }

    public String getCloudTop() {
        return cloudTop;
    }

    public void setCloudTop(String cloudTop) {
        this.cloudTop = cloudTop;
    }

    public String getFlightLevel() {
        return flightLevel;
    }

    public void setFlightLevel(String flightLevel) {
        this.flightLevel = flightLevel;
    }

    /**
     * Returns exactly what setRawObservation stored, which can be null.
     */
    public String getRawObservation() {
        return rawObservation;
    }

    public void setRawObservation(String rawObservation) {
        this.rawObservation = rawObservation;
    }

    public String getAirepType() {
        return airepType;
    }

    public void setAirepType(String airepType) {
        this.airepType = airepType;
    }

    /**
     * Returns 0 until setListNumber has been called, since the field has no other initialiser.
     */
    public int getListNumber() {
        return listNumber;
    }

    public void setListNumber(int listNumber) {
        this.listNumber = listNumber;
    }
}
