/*
 * SAX content handler that fills one METAR from the children of a METAR element. At that element's
 * end tag it passes the METAR to the parent SAXHandler through addMETAR and makes the parent the
 * reader's content handler again. Each startElement starts a fresh text buffer, characters appends
 * to it, and endElement trims that text and stores it in the field chosen by the tag name, matched
 * case-insensitively. Sky layers come from sky_condition attributes at the start tag instead.
 * Coded wx_string groups are turned into English by getParsedWeather and interpretWeather, using
 * code tables built once when the class loads.
 */
package com.calvato.adds;

import com.calvato.metam.SAXHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A METAR handler for XML parsing with SAX. At the end of each METAR element the
 * content handler of the reader is handed back to the parent SAXHandler.
 *
 *
 * TODO make set handler load on each start element; we can continually reuse this handler
 */

public class METARHandler extends DefaultHandler {

    /**
     * Kept so endElement can hand the reader back to parentHandler once the METAR element closes.
     */
    private XMLReader reader;
    private SAXHandler parentHandler;
    /**
     * Created once in the constructor and never replaced, so one handler instance collects a
     * single report.
     */
    private METAR currMETAR;



    /**
     * Descriptor codes joined by "|", with a leading and a trailing "|", e.g. "|MI|PR|...|".
     * Inside a regex group this gives an empty alternative, so the descriptor group can match
     * nothing and group(2) returns "".
     */
    public static String adjectiveList;
    /**
     * Extends the same buffer as adjectiveList, so it holds the descriptor codes as well as the
     * precipitation, obscuration and misc codes. A lone "TS" therefore matches as the weather part
     * and decodes to "thunderstorms".
     */
    public static String weatherTypes;

    /**
     * The four tables map two-letter weather codes to English words; interpretWeather checks them
     * in order: adjectives, precipitation, obscuration, misc.
     */
    private static Map<String, String> adjectives = new HashMap<String, String>();
    private static Map<String, String> precipitation;
    private static Map<String, String> obscuration;
    private static Map<String, String> misc;

    static {
        adjectives.put("MI", "shallow");
        adjectives.put("PR", "partial");
        adjectives.put("BC", "patches");
        adjectives.put("DR", "low drifting");
        adjectives.put("BL", "blowing");
        adjectives.put("SH", "showers");
        adjectives.put("TS", "thunderstorms");
        adjectives.put("FZ", "freezing");
        precipitation = new HashMap<String, String>();
        precipitation.put("DZ", "drizzle");
        precipitation.put("RA", "rain");
        precipitation.put("SN", "snow");
        precipitation.put("SG", "snow grains");
        precipitation.put("IC", "ice crystals");
        // PE and PL both decode to "ice pellets".
        precipitation.put("PE", "ice pellets");
        precipitation.put("PL", "ice pellets");
        precipitation.put("GR", "hail");
        precipitation.put("GS", "small hail");
        // UP is listed so that tokens containing it still match the pattern, but interpretWeather
        // adds no word for it.
        precipitation.put("UP", "unknown precipitation");
        obscuration = new HashMap<String, String>();
        obscuration.put("BR", "mist");
        obscuration.put("FG", "fog");
        obscuration.put("FU", "smoke");
        obscuration.put("VA", "volcanic ash");
        obscuration.put("DU", "dust");
        obscuration.put("SA", "sand");
        obscuration.put("HZ", "haze");
        obscuration.put("PY", "spray");
        misc = new HashMap<String, String>();
        misc.put("PO", "dust whirls");
        misc.put("SQ", "squalls");
        misc.put("FC", "funnel cloud/tornado");
        misc.put("SS", "dust storm");
        // The leading "|" plus the "|" after each code give the empty first and last alternatives
        // described on adjectiveList. Codes follow HashMap key order, which is unspecified.
        StringBuffer weather = new StringBuffer("|");
        
        for (Iterator<String> i = adjectives.keySet().iterator(); i.hasNext();) {
            weather.append(i.next()).append("|");
        }
        
        // Taken before the other tables are appended, so it lists descriptors only.
        adjectiveList = weather.toString();
        
        for (Iterator<String> i = precipitation.keySet().iterator(); i.hasNext();) {
            weather.append(i.next()).append("|");
        }
        for (Iterator<String> i = obscuration.keySet().iterator(); i.hasNext();) {
            weather.append(i.next()).append("|");
        }
        for (Iterator<String> i = misc.keySet().iterator(); i.hasNext();) {
            weather.append(i.next()).append("|");
        }
        weatherTypes = weather.toString();
    }


    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes atts) throws SAXException {

        // A fresh buffer per start tag means endElement sees only text that came after the most
        // recent start tag. For leaf elements that is their own text.
        sb = new StringBuilder();
        //TODO check ADDS documentation for attributes of sky_condition: many attributes may be in "sky_condition"
        if (qName.equalsIgnoreCase("sky_condition")) {
            // Attributes are read by position. One attribute is a cover code alone. With more, the
            // first is the cover and the second the height, e.g. "BKN" and "2500" give "Broken at
            // 2500 ft".
            int length = atts.getLength();
            // This local sb hides the field sb, so building the layer text leaves the element text
            // buffer untouched.
            StringBuilder sb = new StringBuilder();
            if (length == 1) {
                if (atts.getValue(0).trim().equalsIgnoreCase("SKC") || atts.getValue(0).trim().equalsIgnoreCase("CLR")) {
                    sb.append("Clear");
                } else if (atts.getValue(0).trim().equalsIgnoreCase("CAVOK")) {
                    sb.append("Clouds & visibility OK");
                } else {
                    // Cover codes not listed above are kept upper-cased and trimmed.
                    sb.append(atts.getValue(0).toUpperCase().trim());
                }
            } else {
                if (atts.getValue(0).trim().equalsIgnoreCase("FEW")) {
                    sb.append("Few at ").append(atts.getValue(1)).append(" ft");
                } else if (atts.getValue(0).trim().equalsIgnoreCase("SCT")) {
                    sb.append("Scattered at ").append(atts.getValue(1)).append(" ft");
                } else if (atts.getValue(0).trim().equalsIgnoreCase("BKN")) {
                    sb.append("Broken at ").append(atts.getValue(1)).append(" ft");
                } else if (atts.getValue(0).trim().equalsIgnoreCase("OVC")) {
                    sb.append("Overcast at ").append(atts.getValue(1)).append(" ft");
                } else if (atts.getValue(0).trim().equalsIgnoreCase("OVX")) {
                    // OVX gives "Sky Obscured" and drops the second attribute.
                    sb.append("Sky Obscured");
                } else {
                    sb.append(atts.getValue(0).toUpperCase().trim());
                }
            }
            currMETAR.addToSkyCondition(sb.toString());
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // This tag is compared case-sensitively, unlike every other tag here.
        if ("METAR".equals(qName)) {
            parentHandler.addMETAR(currMETAR);
            // After this call the reader sends later events to parentHandler, so this handler
            // receives nothing more.
            reader.setContentHandler(parentHandler);
        } else if (qName.equalsIgnoreCase("raw_text")) {
            currMETAR.setRawText(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("station_id")) {
            currMETAR.setStationId(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("icao_code")) {
            currMETAR.setStationId(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("latitude")) {
            currMETAR.setLatitude(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("longitude")) {
            currMETAR.setLongitude(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("elevation_m")) {
            currMETAR.setElevationM(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("temp_c")) {
            // Text that Float.valueOf cannot parse stores -200, which differs from METAR's -9999
            // default for a missing element.
            try {
                currMETAR.setTempC(Float.valueOf(sb.toString().trim()));
            } catch (NumberFormatException e) {
                currMETAR.setTempC(-200f);
            }
        } else if (qName.equalsIgnoreCase("dewpoint_c")) {
            try {
                currMETAR.setDewpointC(Float.valueOf(sb.toString().trim()));
            } catch (NumberFormatException e) {
                currMETAR.setDewpointC(-200f);
            }
        } else if (qName.equalsIgnoreCase("wind_dir_degrees")) {
            currMETAR.setWindDirDegrees(sb.toString().trim());

            // The check needs raw_text to have closed earlier in the document, or getRawText is
            // null and the value stays "0". indexOf must be above 0, so VRB has to appear after
            // the first character of the raw text.
            if (currMETAR.getWindDirDegrees().equals("0") && (currMETAR.getRawText())!=null){
                if (currMETAR.getRawText().toUpperCase().indexOf("VRB") > 0) {
                    currMETAR.setWindDirDegrees("var");
                }
            }
        } else if (qName.equalsIgnoreCase("wind_speed_kt")) {
            currMETAR.setWindSpeedKt(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("wind_gust_kt")) {
            currMETAR.setWindGustKt(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("visibility_statute_mi")) {
            currMETAR.setVisibilityStatuteMi(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("altim_in_hg")) {
            currMETAR.setAltimInHg(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("sea_level_pressure_mb")) {
            currMETAR.setSeaLevelPressureMb(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("wx_string")) {
            // Stores the decoded text from getParsedWeather, not the original codes.
            currMETAR.setWxString(getParsedWeather(sb.toString().trim()));
        } else if (qName.equalsIgnoreCase("flight_category")) {
            currMETAR.setFlightCategory(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("three_hr_pressure_tendency_mb")) {
            currMETAR.setThreeHrPressureTendencyMb(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("vert_vis_ft")) {
            currMETAR.setVertVisFt(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("precip_in")) {
            currMETAR.setPrecipIn(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("snow_in")) {
            currMETAR.setSnowIn(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("metar_type")) {
            currMETAR.setMetarType(sb.toString().trim());
        } else if (qName.equalsIgnoreCase("observation_time")) {
            currMETAR.setDataTimeStamp(sb.toString().trim());
        }
    }

    /**
     * Stays null until the first startElement, so characters ignores any text before it.
     */
    private StringBuilder sb;

    @Override
    public void characters(char[] ch, int start, int length)
            throws org.xml.sax.SAXException {

        if (sb != null) {
            // SAX may split one element's text across several calls, so each chunk is appended
            // rather than replacing the buffer.
            for (int i = start; i < start + length; i++) {
                sb.append(ch[i]);
            }
        }
    }

    /**
     * Splits on single spaces and decodes each token that fully matches the pattern. Tokens that
     * do not match are dropped. A ", " follows each decoded token that is not the last one, e.g.
     * "-RA BR" gives "light rain, mist".
     */
    public static String getParsedWeather(String codedWeatherString) {
        String[] data = codedWeatherString.split(" ");
        
        // Group 1 is the optional intensity or vicinity mark, group 2 the descriptor and group 3
        // the weather code. For "+TSRA", group 2 first tries its empty alternative, fails because
        // "TSRA" is not a weather code, then backtracks to "TS", leaving "RA" for group 3.
        Pattern pattern = Pattern.compile("^(\\-|\\+|VC)?(" + adjectiveList + ")?(" + weatherTypes + ")$");
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < data.length; i++) {
            
            Matcher matcher = pattern.matcher(data[i]);
            if (matcher.matches()) {
                sb.append(interpretWeather(matcher.group(1), matcher.group(2), matcher.group(3)));
                if (data.length > 1 && i < data.length - 1) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Builds the result as prefix + main words + suffix. For example, "-SHRA" gives "light " +
     * "rain" + " showers" = "light rain showers", and "VCSH" (descriptor empty, weather "SH")
     * gives "showers in vicinity".
     */
    public static String interpretWeather(String strength, String descriptor, String weather) {
        
        StringBuffer pre = new StringBuffer();
        StringBuffer main = new StringBuffer();
        StringBuffer post = new StringBuffer();
        
        // The strength group is null when absent and the descriptor group may be "", so both
        // checks test null and length.
        if ((strength != null) && (strength.length() > 0)) {
            if (strength.equals("+")) {
                pre.insert(0, "heavy ");
            } else if (strength.equals("-")) {
                pre.insert(0, "light ");
            }
            if (strength.equals("VC")) {
                post.append(" in vicinity");
            }

            // "+FC" returns "Tornado" at once and skips every other word.
            if ((strength.equals("+")) && (weather.equals("FC"))) {
                return "Tornado";
            }
        }
        if ((descriptor != null) && (descriptor.length() > 0)) {
            // Showers go after the weather word, not before it.
            if (descriptor.equals("SH")) {
                post.insert(0, " " + adjectives.get(descriptor));
            } else if (descriptor.equals("TS")) {
                // TS is written as singular "thunderstorm " ahead of the weather word, e.g.
                // "+TSRA" gives "heavy thunderstorm rain".
                main.insert(0, "thunderstorm ");
            } else {
                main.append(adjectives.get(descriptor)).append(" ");
            }
        }
        if (adjectives.get(weather) != null) {
            main.append(adjectives.get(weather));
        } else if (precipitation.get(weather) != null) {
            // UP matches but adds nothing, so "-UP" yields only "light ".
            if (!weather.equals("UP")) {
                main.append(precipitation.get(weather));
            }
        } else if (obscuration.get(weather) != null) {
            main.append(obscuration.get(weather));
        } else if (misc.get(weather) != null) {
            main.append(misc.get(weather));
        }
        // The intensity word goes in front of the descriptor and weather words.
        if (pre.length() > 0) {
            main.insert(0, pre);
        }
        main.append(post);
        return main.toString();
    }



    /**
     * The reader must be the one that delivers this handler's events, because endElement resets
     * that reader's content handler to parentHandler.
     */
    public METARHandler(XMLReader reader, SAXHandler parentHandler) {
        this.reader = reader;
        this.parentHandler = parentHandler;
        currMETAR = new METAR();
    }
}
