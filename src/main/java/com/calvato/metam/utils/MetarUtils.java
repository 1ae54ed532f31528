/*
 * Formats METAR weather report fields for display and writes some of them straight into Android
 * views: wind, wind arrow, temperature and dewpoint, vertical visibility, altimeter, visibility,
 * flight category, report age and cloud layers. Each method reads the user's unit choice from
 * default SharedPreferences on every call. When a key is unset it falls back to knots, Celsius,
 * feet, inHg or miles. Cloud strings built by getFormattedCloudLayer are later split on spaces by
 * the ceiling and metric helpers, which read the height from the third word. The three static
 * NumberFormat instances are shared by all methods.
 */
package com.calvato.metam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvato.metam.R;
import com.nineoldandroids.view.ViewHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class MetarUtils {

    /**
     * Used for inHg pressure, so 30.0 prints as "30.00".
     */
    private static NumberFormat twoDecimalsFormat = new DecimalFormat("##.00"); //formats datatext to 2 decimal digits
    /**
     * Has no fraction digits, so the value is rounded to a whole number: 1013.2 prints as "1013".
     * Used for hPa, temperatures and report age.
     */
    private static NumberFormat maxFourDigitsFormat = new DecimalFormat("####"); //formats datatext without decimal digits
    /**
     * The pattern has no required integer digit, so 0.5 prints as ".5" and 10 prints as "10.0".
     */
    private static NumberFormat oneDecimalFormat = new DecimalFormat("###.0"); //formats datatext to 1 decimal digit

    /**
     * Multiplies hPa to get inHg, so dividing inHg by it gives hPa: 29.92 / 0.02952999 is about
     * 1013.2.
     */
    public static final double HPA_TO_INHG = 0.02952999;
    public static final double KNOT_TO_MPS = 0.5144444;
    /**
     * Combined with KNOT_TO_MPS this gives about 1.852 km/h per knot.
     */
    public static final double MPS_TO_KPH = 3.6;
    public static final double SM_TO_KM = 1.609344;
    public static final double FT_TO_METER = 0.3048;

    /**
     * Builds strings such as "090° 12kt G20kt", "var 5kt" or "calm" from raw knot values. Speed
     * and gust are converted before the direction rules are applied.
     */
    public static String getFormattedWind(Context context, String windDirDeg, String windSpeedKnots,
                                   String windGustKnots) {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder sb = new StringBuilder();

        String windSpeed = "";
        String windGust = "";
        // Only "m/s" and "km/h" trigger conversion, and case is ignored. Any other stored value is
        // shown in knots.
        if(mPrefs.getString("user_selected_speed_unit", "knots").equalsIgnoreCase("m/s")
                || mPrefs.getString("user_selected_speed_unit", "knots").equalsIgnoreCase("km/h")){

            double conversionFactor;
            String unitString;
            if(mPrefs.getString("user_selected_speed_unit", "knots").equalsIgnoreCase("m/s")){
                conversionFactor = KNOT_TO_MPS;
                unitString = "m/s";
            } else {
                conversionFactor = KNOT_TO_MPS * MPS_TO_KPH;
                unitString = "km/h";
            }

            if (!windSpeedKnots.equals("")) {
                // The product is formatted with no decimals and then rounded again. For example,
                // 10 kt in km/h gives 18.52, then "19", then "19km/h". A non-numeric speed throws
                // NumberFormatException, which is not caught here.
                windSpeed = (sb.append(roundToNearestInteger(String.format("%.0f", Float.parseFloat(windSpeedKnots) * conversionFactor))))
                        .append(unitString).toString();
                // Clears the shared builder so the gust string does not start with the speed text.
                sb.delete(0, sb.length());
            }
            if (!windGustKnots.equals("")) {
                windGust = (sb.append(roundToNearestInteger(String.format("%.0f", Float.parseFloat(windGustKnots) * conversionFactor))))
                        .append(unitString).toString();
                sb.delete(0, sb.length());
            }
        } else { //knots
            // An empty gust still becomes "kt" here, but it is only shown when windGustKnots is
            // non-empty.
            windSpeed = (sb.append(windSpeedKnots).append("kt")).toString();
            sb.delete(0, sb.length());
            windGust = (sb.append(windGustKnots).append("kt")).toString();
            sb.delete(0, sb.length());
        }

        String passThruWind;

        /*
        Special Cases
         */
        if(windDirDeg.equalsIgnoreCase("var")){ //TODO: add this into SettingsActivity
            // Variable wind shows the direction text as given, followed by the speed, with no
            // degree sign and no gust.
            passThruWind = windDirDeg + " " + windSpeed;
        } else if(windSpeedKnots.equals("0"))
        {
            // Matches only the exact raw string "0" and is checked after "var". A value like "00"
            // falls through to the degree format.
            passThruWind = "calm"; //TODO: put this into resources
        } else {

            //Convert 2 digit wind directions to 3 digit wind directions (to align the wind data)
            if (windDirDeg.length() == 2) {
                // Pads "90" to "090". Single-digit directions are not padded.
                windDirDeg = "0" + windDirDeg;
            }

            if (!windGustKnots.equals("")) {
                sb.append(windDirDeg).append("\u00b0 ").append(windSpeed).append(" G").append(windGust);
            } else {
                sb.append(windDirDeg).append("\u00b0 ").append(windSpeed);
            }

            passThruWind = sb.toString();

        }

        return passThruWind;
    }

    /**
     * Shows, hides and rotates the arrow based on the string from getFormattedWind and the raw
     * direction in degrees.
     */
    public static void setWindArrow(Context context, ImageView windArrow, String windString, String windDirDeg) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        float windDir;

        boolean showWindArrow = true;
        // Relies on the lowercase "var" and "calm" that getFormattedWind produces. Either word
        // hides the arrow.
        if (windString.contains("var")
                || windString.contains("calm")) {
            showWindArrow = false;
        }

        //Set arrow direction based on wind direction
        windArrow.clearAnimation();

        if(showWindArrow){
            windArrow.setVisibility(View.VISIBLE);
        }else {
            windArrow.setVisibility(View.INVISIBLE);
        }

        // An empty direction leaves the arrow visible with its previous rotation and image.
        if (!windDirDeg.equals("") && showWindArrow) { //if vrbl then just leave arrow and don't change direction

            try {
                windDir = Float.valueOf(windDirDeg);
                //Convert wind direction into -180 to 180 reference frame:
                if (windDir > 180) {
                    // Maps the direction into -180..180. For example, 270 becomes -90.
                    windDir -= 360;
                }

                String savedWindArrowPref = mPrefs.getString("user_selected_wind_arrow_mode", "Windsock (points with the wind)");

                //Map old "RIGHT"/"LEFT" preference values onto the current modes
                if(savedWindArrowPref.contains("RIGHT")){
                    // Older stored values are rewritten with commit so the lookup just below reads
                    // the new mode.
                    mPrefs.edit().putString("user_selected_wind_arrow_mode", "Tetrahedron (points into the wind)").commit();
                } else if(savedWindArrowPref.contains("LEFT")){
                    mPrefs.edit().putString("user_selected_wind_arrow_mode", "Windsock (points with the wind)").commit();
                }

                //Check to see if we want an arrow or a tetrahedron
                if (mPrefs.getString("user_selected_wind_arrow_mode", "Windsock (points with the wind)").contains("Tetrahedron")) {
                    // A tetrahedron points into the wind, so the arrow is turned by half a circle:
                    // 90 becomes -90, and 270 becomes -90 and then -270.
                    windDir -= 180;
                    // The image changes only in tetrahedron mode. Otherwise the arrow keeps its
                    // current drawable.
                    windArrow.setImageResource(R.drawable.wind_arrow);
                }

                // Runs after the tetrahedron check, so when this boolean is true its image
                // replaces wind_arrow.
                if (mPrefs.getBoolean("pref_show_wind_arrow", false)) {
                    windArrow.setImageResource(R.drawable.arrow);
                }

                // Rotation is in degrees and is applied through the nineoldandroids helper.
                ViewHelper.setRotation(windArrow, windDir);
            } catch (NumberFormatException e) { //if the wind direction can't be parsed
                // An unparsable direction hides the arrow even though it was made visible above.
                windArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Values below -150 mark a missing reading and are shown as "--". A null in either argument
     * returns an empty string.
     */
    public static String getFormattedTemperature(Context context, Float tOATC, Float tDewC) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder sb = new StringBuilder();

        // A value of exactly -150 matches none of the branches below, so the result stays empty.
        String returnTemp = "";

        if(tOATC == null || tDewC == null){
            returnTemp = "";
        } else {
            float valTemp = tOATC;
            float valDewpoint = tDewC;
            String degreeUnit = "C"; //by default
            //Temperature
            if (valTemp > -150 && valDewpoint > -150) {
                if (mPrefs.getString("user_selected_temp_unit", "Celsius (\u00b0C)").equalsIgnoreCase("Fahrenheit (\u00b0F)")) {
                    degreeUnit = "F";
                    // Celsius to Fahrenheit: 20 becomes 68.
                    valTemp = (valTemp * 9 / 5) + 32;
                    valDewpoint = (valDewpoint * 9 / 5) + 32;
                }
                // Example result: "20°C/12°C".
                returnTemp = sb.append(maxFourDigitsFormat.format(valTemp)).append("\u00b0").append(degreeUnit)
                        .append("/").append(maxFourDigitsFormat.format(valDewpoint)).append("\u00b0").append(degreeUnit).toString();
            } else if (valTemp < -150 && valDewpoint < -150) {
                if (mPrefs.getString("user_selected_temp_unit", "Celsius (\u00b0C)").equalsIgnoreCase("Fahrenheit (\u00b0F)")) {
                    degreeUnit = "F";
                }
                // The unit letter still follows the preference even though no number is shown:
                // "--°F/--°F".
                returnTemp = sb.append("--").append("\u00b0").append(degreeUnit).append("/").append("--").append("\u00b0").append(degreeUnit).toString();
            } else if (valTemp < -150) {
                if (mPrefs.getString("user_selected_temp_unit", "Celsius (\u00b0C)").equalsIgnoreCase("Fahrenheit (\u00b0F)")) {
                    degreeUnit = "F";
                    // Only the dewpoint is converted, because the temperature is missing.
                    valDewpoint = (valDewpoint * 9 / 5) + 32;
                }
                returnTemp = sb.append("--").append("\u00b0").append(degreeUnit).append("/").append(maxFourDigitsFormat.format(valDewpoint)).append("\u00b0").append(degreeUnit).toString();

            } else if (valDewpoint < -150) {
                if (mPrefs.getString("user_selected_temp_unit", "Celsius (\u00b0C)").equalsIgnoreCase("Fahrenheit (\u00b0F)")) {
                    degreeUnit = "F";
                    // Only the temperature is converted, because the dewpoint is missing.
                    valTemp = (valTemp * 9 / 5) + 32;
                }
                returnTemp = sb.append(maxFourDigitsFormat.format(valTemp)).append("\u00b0").append(degreeUnit).append("/").append("--").append("\u00b0").append(degreeUnit).toString();
            }
            sb.delete(0, sb.length());
        }

        return returnTemp;
    }

    /**
     * Returns text such as "1000 ft vertical vis", or "300 m vertical vis" in metric, or an empty
     * string for empty input.
     */
    public static String getFormattedVerticalVisibility(Context context, String vertVisibilityFT) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder sb = new StringBuilder();

        String verticalVizFormatted;
        boolean isMetricHeight = false;

        if (mPrefs.getString("user_selected_height_unit", "feet").equalsIgnoreCase("meters")) {
            isMetricHeight = true;
        }

        if (!vertVisibilityFT.equals("")) {
            if(isMetricHeight){
                // 1000 ft is 304.8 m, which rounds to 300 m. A non-numeric value throws here.
                verticalVizFormatted = sb.append(heightToNearestTenMetersFromFeet(vertVisibilityFT)).append(" m vertical vis").toString();
            } else {
                verticalVizFormatted = sb.append(vertVisibilityFT).append(" ft vertical vis").toString();
            }
        } else {
            verticalVizFormatted = "";
        }

        return verticalVizFormatted;
    }

    public static String getFormattedAltimeter(Context context, String altimeterINHG) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder sb = new StringBuilder();

        String altimeterFormatted;
        //Barometric Pressure
        if (!altimeterINHG.equals("")) {
            float valPressure;
            try {
                // A parse failure sets the value to 0, which the check below treats as missing.
                valPressure = Float.valueOf(altimeterINHG);
            } catch (NumberFormatException e) {
                valPressure = 0;
            }
            // Any value under 1, including 0 and negatives, gives an empty string.
            if (valPressure < 1) {
                altimeterFormatted = ""; //missing or invalid pressure
            } else {
                if (mPrefs.getString("user_selected_pressure_unit", "inHg").equalsIgnoreCase("hPa")) { //convert inHg to hPa
                    // 29.92 inHg divided by the factor gives about 1013.2, shown as "1013 hPa".
                    valPressure /= HPA_TO_INHG;
                    altimeterFormatted = sb.append(maxFourDigitsFormat.format(valPressure)).append(" hPa").toString();
                } else {
                    // Example result: "29.92 inHg".
                    altimeterFormatted = sb.append(twoDecimalsFormat.format(valPressure)).append(" inHg").toString();
                }
            }
        } else {
            altimeterFormatted = "";
        }
        return altimeterFormatted;
    }

    public static String getFormattedVisibility(Context context, String visibilitySM) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder sb = new StringBuilder();

        String visibilityFormatted;

        //Distance of Visibility
        if (!visibilitySM.equals("")) {
            float valViz;
            try {
                valViz = Float.valueOf(visibilitySM);
            } catch (NumberFormatException e) {
                // The value -1 falls below the -0.1 threshold, so an unreadable value gives an
                // empty string.
                valViz = -1; //negative one flags an unreadable value
            }
            // The threshold is slightly below zero so that a visibility of 0 is still formatted.
            if (valViz < -.1) {
                visibilityFormatted = ""; //missing or invalid visibility
            } else {
                if (mPrefs.getString("user_selected_distance_unit", "miles").equalsIgnoreCase("km")) {
                    // 10 miles becomes 16.09 km, shown as "16.1 km".
                    valViz *= SM_TO_KM;
                    visibilityFormatted = sb.append(oneDecimalFormat.format(valViz)).append(" km").toString();
                } else {
                    visibilityFormatted = sb.append(oneDecimalFormat.format(valViz)).append(" miles").toString();
                }
            }
        } else {
            visibilityFormatted = "";
        }

        return visibilityFormatted;
    }

    /**
     * Shows the category text, or "UNK" when it is empty. The background color is chosen from the
     * original category and visibility strings.
     */
    public static void setFlightCondition(Context context, TextView tvFlightCondition, String flightCategory, String visibilitySM) {

        tvFlightCondition.setText(flightCategory);
        if (flightCategory.equals("")) { //show unknown when no category is given
            tvFlightCondition.setText("UNK");
        }

        //Set Text Color
        tvFlightCondition.setTextColor(Color.WHITE);
        tvFlightCondition.setBackgroundColor(ColorUtils.getFlightConditionColor(context, flightCategory, visibilitySM));

    }

    /**
     * Expects a 20-character UTC timestamp. The pattern reads the first 19 characters and parse
     * ignores the trailing character.
     */
    public static void setReportAge(TextView tvAge, String reportTime) {
        StringBuilder sb = new StringBuilder();
        if (!reportTime.equals("") && reportTime.length() == 20) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date then = null;
            try {
                then = sdf.parse(reportTime);
            } catch (ParseException e) {
                // On a parse failure the view is left unchanged.
                e.printStackTrace();
                return;
            }
            long now = System.currentTimeMillis();
            //report time is UTC but parsed in the local time zone, so remove the local offset
            float ageInMinutes = ((now - then.getTime()) - TimeZone.getDefault().getOffset(then.getTime())) / 1000 / 60;

            // Anything over 360 minutes shows "> 6 hours" instead of a number.
            if (ageInMinutes > 360) { // > 6 hours
                tvAge.setText("> 6 hours");
            } else {
                tvAge.setText(sb.append(maxFourDigitsFormat.format(ageInMinutes)).append(" min ago"));
            }

            sb.delete(0, sb.length());

            //Set Text Color based on Age information
            if (ageInMinutes > 60) {
                // Reports older than an hour turn red, and newer ones turn green.
                tvAge.setTextColor(Color.parseColor("#ff0000"));
            } else {
                tvAge.setTextColor(Color.parseColor("#209020"));
            }

        } else {
            // An empty or wrongly sized time string shows "Unknown" in red.
            tvAge.setText("Unknown");
            tvAge.setTextColor(Color.parseColor("#ff0000"));
        }
    }

    /**
     * Both branches return the same text as was passed in.
     */
    public static String getRawMETAR(String rawMETARText) {

        String rawTextFormatted;

        if (rawMETARText.equals("")) {
            rawTextFormatted = "";
        } else {
            rawTextFormatted = rawMETARText;
        }

        return rawTextFormatted;
    }

    /**
     * Fills up to three views from the first three entries in list order, so the list must be
     * ordered lowest first. Any further entries are ignored.
     */
    public static void setCloudLayers(Context context, TextView lowCloud, TextView midCloud, TextView highCloud, ArrayList<String> listSkyCondition, String rawMETAR) {

        //Get default shared preferences
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        //TODO: it would be better if this was passed in from somewhere else rather than defined here to avoid unecessary/repeated calls to sharedPref
        boolean isMetricHeight = false;
        if (mPrefs.getString("user_selected_height_unit","feet").equalsIgnoreCase("meters")) {
            isMetricHeight = true;
        }

        if (listSkyCondition.size() > 0) {

            //put sky conditions that are lowest into the bottom layer
            //etc. so that the bottom layer should be the lowest clouds etc.

            lowCloud.setText("");
            if (listSkyCondition.size() > 0) {
                String lowCloudString = listSkyCondition.get(0);
                // Each entry is converted to meters here when the height preference is "meters".
                lowCloud.setText(setCloudLevelString(isMetricHeight, lowCloudString));
            }

            midCloud.setText("");
            if (listSkyCondition.size() > 1) {
                String midCloudString = listSkyCondition.get(1);
                midCloud.setText(setCloudLevelString(isMetricHeight, midCloudString));
            }

            highCloud.setText("");
            if (listSkyCondition.size() > 2) {
                String highCloudString = listSkyCondition.get(2);
                highCloud.setText(setCloudLevelString(isMetricHeight, highCloudString));

            }
        } else {
            //Check raw metar for NSC or NCD
            if (rawMETAR.toUpperCase().indexOf("NSC") > 0) {
                // The indexOf result must be above 0, so a match at the very first character is
                // not counted. NSC is checked before NCD.
                lowCloud.setText("no significant clouds"); //TODO: make this resources-based not hard-coded
            } else if(rawMETAR.toUpperCase().indexOf("NCD") > 0){
                lowCloud.setText("no cloud detected");
            } else {
                lowCloud.setText("");
            }

            // Cleared so that text from an earlier report does not stay on screen.
            midCloud.setText("");
            highCloud.setText("");
        }
    }

    /**
     * Turns a cover code and height into text such as "Broken at 3500 ft". The height is always
     * written in feet and converted later by setCloudLevelString.
     */
    public static String getFormattedCloudLayer(String cloudCover, String cloudHeight) {
        StringBuilder sb = new StringBuilder();

        if (cloudCover.equalsIgnoreCase("SKC") || cloudCover.equalsIgnoreCase("CLR")) {
            sb.append("Clear");
        } else if (cloudCover.equalsIgnoreCase("CAVOK")) {
            sb.append("Ceiling & visibility OK"); //ceilings and visibility are OK
        } else if (cloudCover.equalsIgnoreCase("FEW")) {
            sb.append("Few at ").append(cloudHeight).append(" ft");
        } else if (cloudCover.equalsIgnoreCase("SCT")) {
            sb.append("Scattered at ").append(cloudHeight).append(" ft");
        } else if (cloudCover.equalsIgnoreCase("BKN")) {
            sb.append("Broken at ").append(cloudHeight).append(" ft");
        } else if (cloudCover.equalsIgnoreCase("OVC")) {
            sb.append("Overcast at ").append(cloudHeight).append(" ft");
        } else if (cloudCover.equalsIgnoreCase("OVX")) {
            sb.append("Sky Obscured");
        } else {
            // An unknown code is echoed back in upper case and trimmed, without its height.
            sb.append(cloudCover.toUpperCase().trim());
        }

        return sb.toString();

    }

    public static String roundToNearestInteger(String aString){
        // Math.round rounds halves up, so "18.5" becomes "19" and "-2.5" becomes "-2". Non-numeric
        // input throws NumberFormatException.
        return String.valueOf(Math.round(Float.parseFloat(aString)));
    }

    public static String heightToNearestTenMetersFromFeet(String heightInFeet){
        // Rounds to tens of meters: 3500 ft is 1066.8 m, which gives 106.68, then 107, then
        // "1070".
        return String.valueOf(  ((long) Math.round((Double.valueOf(heightInFeet) * FT_TO_METER / 10)) )*10);
    }

    /**
     * Scans formatted cloud strings in list order and returns the first ceiling found. An obscured
     * sky gives "0", and a list with no ceiling gives "25000".
     */
    public static String getLowestBKNOrOVCOrOVXCeilingFT(ArrayList<String> listSkyCondition){

        //look through lowest clouds and return values with 'BKN' or 'OVC' or 'VV' (e.g. Sky Obscured)
        for(String skyCondition : listSkyCondition){
            if(skyCondition.contains("Obscured")){ //can't see the top of skycondition
                return "0";
            } else if(skyCondition.contains("Broken") || skyCondition.contains("Overcast")) {
                String[] skyItems = skyCondition.split(" ");
                // With "Broken at 3500 ft", the third word is "3500". The entry must have at least
                // three words.
                return skyItems[2].trim();
            }
        }

        //otherwise no ceiling so default return value:
        return "25000";
    }

    /*
    Helper methods
     */

    private static String setCloudLevelString(boolean isMetricHeight, String wxString) {
        // Converts only in metric mode and only for strings containing " ft". "Clear" and "Sky
        // Obscured" are returned unchanged.
        if(isMetricHeight) {
            if(wxString.contains(" ft")) {
                StringBuilder sb = buildMetricCloudLevel(wxString);
                wxString = sb.toString();
            }
        }
        return wxString;
    }

    private static StringBuilder buildMetricCloudLevel(String wxString) {
        String[] skyItems;
        skyItems = wxString.split(" ");
        StringBuilder sb = new StringBuilder();
        // Keeps the first two words and replaces the third with meters, so "Broken at 3500 ft"
        // becomes "Broken at 1070 m".
        sb.append(skyItems[0]).append(" ").append(skyItems[1]).append(" ")
                .append(MetarUtils.heightToNearestTenMetersFromFeet(skyItems[2])).append(" m");
        return sb;
    }
}
