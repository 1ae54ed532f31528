/*
 * Builds one TAF from the SAX events inside the element at which the parent installed this
 * handler. Every value is written into the TAF object that the parent holds. startElement reads
 * the fields carried in attributes (sky, turbulence, icing) and clears the text buffer. characters
 * fills the buffer, and endElement stores the trimmed text under the name of the element that just
 * closed. The depth counter tells a nested end tag from the closing tag of the installing element.
 * That closing tag hands the finished TAF and the reader back to the parent.
 */
package com.calvato.adds;

import com.calvato.metam.SAXHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A TAF handler for XML parsing with SAX, installed by SAXHandler at a TAF (or Station) element.
 * The TAF being read is held by the parent (SAXHandler.getTaf). At the end tag of the element it
 * was installed for, the TAF is added to the parent and the reader is handed back to it.
 */
public class TAFHandler extends DefaultHandler {

    /**
     * The reader whose content handler is switched back to the parent when this handler's element
     * closes.
     */
    private XMLReader reader;
    private SAXHandler parentHandler;
    /**
     * Cleared at every start tag, so at an end tag it holds only the text of the element that just
     * closed. This holds only for leaf elements; at the end of a parent it would hold its
     * children's text too.
     */
    private StringBuilder sb = new StringBuilder();
    // elements opened inside this handler's own element and not yet closed
    private int depth = 0;

    public TAFHandler(XMLReader reader, SAXHandler parentHandler) {
        this.reader = reader;
        this.parentHandler = parentHandler;
        // Every method reads and writes through parentHandler.getTaf(), so the fresh TAF must be
        // in place before the reader delivers any event to this handler.
        parentHandler.setTaf(new TAF());
    }

    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Each child start raises the depth and each child end lowers it. The installing element's
        // own start tag was handled by the parent, so depth starts at 0.
        depth++;
        sb.setLength(0);
        TAF taf = parentHandler.getTaf();
        // sky_condition is empty and carries its data in attributes, so it is handled here and not
        // at the end tag.
        if (qName.equalsIgnoreCase("sky_condition")) {
            String base = atts.getValue("cloud_base_ft_agl");
            // For example, sky_cover "SCT" with cloud_base_ft_agl "10000" gives "SCT 10000".
            // sky_cover "CLR" with no base gives "CLR".
            taf.getSkyCondition().add(atts.getValue("sky_cover") + (base == null ? "" : " " + base));
            // A later sky_condition without cloud_type keeps the last value rather than clearing
            // it.
            if (atts.getValue("cloud_type") != null) {
                taf.setCloudType(atts.getValue("cloud_type"));
            }
        } else if (qName.equalsIgnoreCase("turbulence_condition")) {
            // Each turbulence_condition overwrites all three values. Attributes.getValue returns
            // null for an absent attribute, so a missing one clears its field.
            taf.setTurbulenceIntensity(atts.getValue("turbulence_intensity"));
            taf.setTurbulenceMinAltFtAgl(atts.getValue("turbulence_min_alt_ft_agl"));
            taf.setTurbulenceMaxAltFtAgl(atts.getValue("turbulence_max_alt_ft_agl"));
        } else if (qName.equalsIgnoreCase("icing_condition")) {
            taf.setIcingIntensity(atts.getValue("icing_intensity"));
            taf.setIcingMinAltFtAgl(atts.getValue("icing_min_alt_ft_agl"));
            taf.setIcingMaxAltFtAgl(atts.getValue("icing_max_alt_ft_agl"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The comparison uses depth before the decrement. For
        // <TAF><station_id>X</station_id></TAF>, the station_id end sees 1 and leaves 0, and the
        // TAF end then sees 0.
        if (depth-- == 0) {
            parentHandler.addTAF(parentHandler.getTaf());
            // After this call the reader sends every later event to the parent. The return keeps
            // the closing tag from being treated as a field.
            reader.setContentHandler(parentHandler);
            return;
        }
        TAF taf = parentHandler.getTaf();
        String text = sb.toString().trim();
        if (qName.equalsIgnoreCase("raw_text")) {
            taf.setRawText(text);
        } else if (qName.equalsIgnoreCase("station_id")) {
            taf.setStationId(text);
        } else if (qName.equalsIgnoreCase("issue_time")) {
            taf.setIssueTime(text);
        } else if (qName.equalsIgnoreCase("bulletin_time")) {
            taf.setBulletinTime(text);
        } else if (qName.equalsIgnoreCase("valid_time_from")) {
            taf.setValidTimeFrom(text);
        } else if (qName.equalsIgnoreCase("valid_time_to")) {
            taf.setValidTimeTo(text);
        } else if (qName.equalsIgnoreCase("remarks")) {
            taf.setRemarks(text);
        } else if (qName.equalsIgnoreCase("latitude")) {
            taf.setLatitude(text);
        } else if (qName.equalsIgnoreCase("longitude")) {
            taf.setLongitude(text);
        } else if (qName.equalsIgnoreCase("elevation_m")) {
            taf.setElevationM(text);
        } else if (qName.equalsIgnoreCase("fcst_time_from")) {
            // A TAF holds one set of change-group fields, so each forecast overwrites the last.
            taf.setTimeFrom(text);
            // The sky list is reset when fcst_time_from closes. Only sky conditions that follow
            // fcst_time_from inside the last forecast survive; any that appear before it in that
            // forecast are dropped.
            taf.setSkyCondition(new ArrayList<String>());
        } else if (qName.equalsIgnoreCase("fcst_time_to")) {
            taf.setTimeTo(text);
        } else if (qName.equalsIgnoreCase("change_indicator")) {
            taf.setChangeIndicator(text);
        } else if (qName.equalsIgnoreCase("time_becoming")) {
            taf.setTimeBecoming(text);
        } else if (qName.equalsIgnoreCase("probability")) {
            taf.setProbability(text);
        } else if (qName.equalsIgnoreCase("wind_dir_degrees")) {
            taf.setWindDirDegrees(text);
        } else if (qName.equalsIgnoreCase("wind_speed_kt")) {
            taf.setWindSpeedKt(text);
        } else if (qName.equalsIgnoreCase("wind_gust_kt")) {
            taf.setWindGustKt(text);
        } else if (qName.equalsIgnoreCase("wind_shear_hgt_ft_agl")) {
            taf.setWindShearHgtFtAgl(text);
        } else if (qName.equalsIgnoreCase("wind_shear_dir_degrees")) {
            taf.setWindShearDirDegrees(text);
        } else if (qName.equalsIgnoreCase("wind_shear_speed_kt")) {
            taf.setWindShearSpeedKt(text);
        } else if (qName.equalsIgnoreCase("visibility_statute_mi")) {
            taf.setVisibilityStatuteMi(text);
        } else if (qName.equalsIgnoreCase("altim_in_hg")) {
            taf.setAltimInHg(text);
        } else if (qName.equalsIgnoreCase("vert_vis_ft")) {
            taf.setVertVisFt(text);
        } else if (qName.equalsIgnoreCase("wx_string")) {
            taf.setWxString(text);
        } else if (qName.equalsIgnoreCase("not_decoded")) {
            taf.setNotDecoded(text);
        } else if (qName.equalsIgnoreCase("valid_time")) {
            taf.setValidTime(text);
        } else if (qName.equalsIgnoreCase("sfc_temp_c")) {
            taf.setSfcTempC(text);
        } else if (qName.equalsIgnoreCase("max_temp_c")) {
            taf.setMaxTempC(text);
        } else if (qName.equalsIgnoreCase("min_temp_c")) {
            taf.setMinTempC(text);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A parser may split one text node over several calls, so the pieces are appended rather
        // than replacing each other.
        sb.append(ch, start, length);
    }
}
