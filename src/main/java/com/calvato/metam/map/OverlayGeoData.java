package com.calvato.metam.map;

import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;

/**
 * This class handles the downloading of aviation weather overlay data from the
 * NWS
 */
public class OverlayGeoData {
    /**
     * These values are the switch labels in getOverlayObjects, so each must stay distinct.
     */
    public final static int TYPE_US_SIGMET = 0;
    public final static int TYPE_INTL_SIGMET = 1;
    public final static int TYPE_US_AIRMET = 2;
    public final static int TYPE_US_CWA = 3;
    public final static int TYPE_US_PIREP = 4;
    public final static int TYPE_US_PIREP_TURB = 5;
    public final static int TYPE_US_PIREP_ICING = 6;

    /**
     * Downloads US SIGMET data from the NWS aviationweather.gov web site.
     * 
     * @return GeoJSONObject if the download was a success, null otherwise
     */
    public static GeoJSONObject getUSSIGMETObjects() {
        return getOverlayObjects(TYPE_US_SIGMET);
    }

    /**
     * Downloads US AIRMET data from the NWS aviationweather.gov web site.
     * 
     * @return GeoJSONObject if the download was a success, null otherwise
     */
    public static GeoJSONObject getUSAIRMETObjects() {
        return getOverlayObjects(TYPE_US_AIRMET);
    }

    /**
     * Downloads US Center Weather Advisories data from the NWS
     * aviationweather.gov web site.
     * 
     * @return GeoJSONObject if the download was a success, null otherwise
     */
    public static GeoJSONObject getUSCWAObjects() {
        return getOverlayObjects(TYPE_US_CWA);
    }

    /**
     * Downloads US pilot reports.
     * 
     * @return GeoJSONObject if the download was a success, null otherwise
     */
    public static GeoJSONObject getUSPirepObjects() {
        return getOverlayObjects(TYPE_US_PIREP);
    }

    public static GeoJSONObject getUSPirepTurbObjects() {
        return getOverlayObjects(TYPE_US_PIREP_TURB);
    }

    public static GeoJSONObject getUSPirepIcingObjects() {
        return getOverlayObjects(TYPE_US_PIREP_ICING);
    }

    /**
     * Downloads the International SIGMET data from the NWS aviationweather.gov
     * web site.
     * 
     * @return GeoJSONObject if the download was a success, null otherwise
     */
    public static GeoJSONObject getInternationalSIGMETObjects() {
        return getOverlayObjects(TYPE_INTL_SIGMET);
    }

    /**
     * @param overlayType identifies the overlay data to retrieve
     * @return GeoJSONObject if the download was a success, null otherwise
     */
	private static GeoJSONObject getOverlayObjects(int overlayType) {

        // Stays null unless a stream was opened and parsed, so callers get null on any failure.
        GeoJSONObject result = null;

        URL url = null;

        // A FileNotFoundException, such as a missing resource on the server, returns null
        // silently. URL, I/O and JSON errors are logged and also return null.
        try {
            switch (overlayType) {
            case TYPE_US_SIGMET:
                url = new URL(
                        "http://www.aviationweather.gov/gis/scripts/SigmetJSON.php?type=all");
                break;
            case TYPE_INTL_SIGMET:
                url = new URL(
                        "http://www.aviationweather.gov/gis/scripts/IsigmetJSON.php?type=all");
                break;
            case TYPE_US_AIRMET:
                url = new URL(
                        "http://www.aviationweather.gov/gis/scripts/GairmetJSON.php?type=all");
                break;
            case TYPE_US_CWA:
                url = new URL(
                        "http://www.aviationweather.gov/gis/scripts/CwaJSON.php?type=all");
                break;
            case TYPE_US_PIREP:
                url = new URL(
                        "https://www.aviationweather.gov/gis/scripts/AirepJSON.php?type=all&bbox=-179.0,15.0,-1.0,70.0");
                break;
            case TYPE_US_PIREP_TURB:
                url = new URL(
                        "https://www.aviationweather.gov/gis/scripts/AirepJSON.php?type=turb&bbox=-179.0,15.0,-1.0,70.0");
                break;
            case TYPE_US_PIREP_ICING:
                url = new URL(
                        "https://www.aviationweather.gov/gis/scripts/AirepJSON.php?type=icing&bbox=-179.0,15.0,-1.0,70.0");
                break;
            default:
                break;
            }
            // Uses the platform's default connection settings. No timeout is set here.
            URLConnection con = url.openConnection();
            InputStream in = new BufferedInputStream(con.getInputStream());

            if (in != null) {
                // Parses the whole stream into one GeoJSON object before the stream is closed.
                result = GeoJSON.parse(in);
                in.close();
            }
        } catch (FileNotFoundException e) {
            // no data available, return null
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
