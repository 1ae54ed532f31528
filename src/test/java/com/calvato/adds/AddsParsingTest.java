/*
 * Runs ADDS-style XML responses through SAXHandler and checks the METAR and TAF lists it collects.
 * parse wraps each data fragment in the response envelope and parses it with the JDK's SAX parser.
 * The METAR test expects decoded values; the TAF test expects the last forecast to overwrite
 * earlier ones.
 */
package com.calvato.adds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvato.metam.SAXHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class AddsParsingTest {

    static SAXHandler parse(String data) throws Exception {
        SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
        SAXHandler handler = new SAXHandler(saxParser.getXMLReader());
        // Empty errors and warnings elements come before data, as in a real response, so the
        // handler has to pass over them.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response version=\"1.2\"><errors/><warnings/>" + data + "</response>";
        saxParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        return handler;
    }

    @Test
    public void metarResponseParsesIntoDecodedMetars() throws Exception {
        // The first METAR covers many fields. The second leaves out dewpoint, base height and
        // other fields to test the defaults.
        SAXHandler handler = parse("<data num_results=\"2\"><METAR>"
                + "<raw_text>KDEN 011753Z VRB03KT 3SM -SHRA BR FEW080 BKN120 20/M05 A3001</raw_text>"
                + "<station_id>KDEN</station_id><observation_time>2026-12-01T17:53:00Z</observation_time>"
                + "<temp_c>20.0</temp_c><dewpoint_c>-5.0</dewpoint_c><wind_dir_degrees>0</wind_dir_degrees>"
                + "<wind_speed_kt>3</wind_speed_kt><visibility_statute_mi>3.0</visibility_statute_mi>"
                + "<altim_in_hg>30.01</altim_in_hg><wx_string>-SHRA BR</wx_string>"
                + "<sky_condition sky_cover=\"FEW\" cloud_base_ft_agl=\"8000\"/><sky_condition sky_cover=\"BKN\" cloud_base_ft_agl=\"12000\"/>"
                + "<flight_category>MVFR</flight_category><elevation_m>1640.0</elevation_m></METAR>"
                + "<METAR><raw_text>KSFO 011756Z 28015G25KT 10SM CLR 15/08 A2992</raw_text><station_id>KSFO</station_id>"
                + "<temp_c>15.0</temp_c><wind_dir_degrees>280</wind_dir_degrees><wind_gust_kt>25</wind_gust_kt>"
                + "<sky_condition sky_cover=\"CLR\"/><flight_category>VFR</flight_category></METAR></data>");

        assertEquals(2, handler.getMETARS().size());
        METAR den = handler.getMETARS().get(0);
        assertEquals("KDEN", den.getStationId());
        // Direction 0 with a speed of 3 is expected to read "var".
        assertEquals("var", den.getWindDirDegrees());
        assertEquals("light rain showers, mist", den.getWxString());
        // Each sky_condition is expected as cover word plus base, for example FEW with 8000 giving
        // "Few at 8000 ft".
        assertEquals(Arrays.asList("Few at 8000 ft", "Broken at 12000 ft"), den.getSkyCondition());
        assertEquals(-5.0f, den.getDewpointC(), 0.01);
        assertEquals("MVFR", den.getFlightCategory());
        assertEquals("1640.0", den.getElevationM());
        METAR sfo = handler.getMETARS().get(1);
        assertEquals("280", sfo.getWindDirDegrees());
        assertEquals("25", sfo.getWindGustKt());
        assertEquals(Arrays.asList("Clear"), sfo.getSkyCondition());
        // A METAR with no dewpoint_c is expected to report -9999 for it.
        assertEquals(-9999f, sfo.getDewpointC(), 0.01);
    }

    @Test
    public void tafResponseParsesIntoTafs() throws Exception {
        // KDEN has two forecast groups and KSFO has none, to check both overwriting and a TAF with
        // only header fields.
        SAXHandler handler = parse("<data num_results=\"2\"><TAF>"
                + "<raw_text>TAF KDEN 011720Z 0118/0224 24012KT P6SM FEW080 FM012200 30015G25KT P6SM SCT100</raw_text>"
                + "<station_id>KDEN</station_id><issue_time>2026-12-01T17:20:00Z</issue_time>"
                + "<forecast><fcst_time_from>2026-12-01T18:00:00Z</fcst_time_from><wind_speed_kt>12</wind_speed_kt>"
                + "<sky_condition sky_cover=\"FEW\" cloud_base_ft_agl=\"8000\"/></forecast>"
                + "<forecast><fcst_time_from>2026-12-01T22:00:00Z</fcst_time_from><change_indicator>FM</change_indicator>"
                + "<wind_gust_kt>25</wind_gust_kt><sky_condition sky_cover=\"SCT\" cloud_base_ft_agl=\"10000\"/></forecast>"
                + "</TAF><TAF><raw_text>TAF AMD KSFO 011730Z 0118/0224 28012KT P6SM SKC</raw_text><station_id>KSFO</station_id></TAF></data>");

        assertEquals(2, handler.getTAFS().size());
        TAF den = handler.getTAFS().get(0);
        assertEquals("KDEN", den.getStationId());
        assertTrue(den.getRawText().startsWith("TAF KDEN 011720Z"));
        assertEquals("2026-12-01T17:20:00Z", den.getIssueTime());
        // later change groups overwrite the earlier ones
        assertEquals("FM", den.getChangeIndicator());
        // The second fcst_time_from resets the sky list, so only SCT 10000 from the second
        // forecast remains.
        assertEquals(Arrays.asList("SCT 10000"), den.getSkyCondition());
        assertEquals("KSFO", handler.getTAFS().get(1).getStationId());

        // An empty data element must still give an empty TAF list rather than null.
        assertEquals(0, parse("<data num_results=\"0\"/>").getTAFS().size());
    }
}
