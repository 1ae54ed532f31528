/*
 * Drives the stations map opened from the main screen. It covers the markers for the stations in
 * view, the choice of plotted value and unit, the bottom panel that a station tap opens, opening
 * from details, the first-use hints, refresh, airport search, flight routes, radar and satellite
 * layers, and area and pilot report layers. Each test starts from a fresh install with a last
 * known GPS fix near Denver. open goes through the main screen's map item and waits for plotted
 * markers. station and plotted read a marker's title and its snippet, where the shown value comes
 * before "|".
 */
package com.calvato.metam.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvato.metam.MetamActivity;
import com.calvato.metam.R;
import com.calvato.metam.TestHost;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    MetamActivity main;
    /**
     * Each call to open reassigns this field, so the helpers act on the most recently opened map
     * screen.
     */
    MapActivity map;

    @Before
    public void start() {
        TestHost.freshInstall();
        main = TestHost.launch().get();
        // The last known fix at 39.80, -104.80 is set before any map opens, which puts the
        // Denver-area stations in view.
        TestHost.lastKnownFix(main, 39.80, -104.80);
    }

    /** Lets the panel's slide end: the animation library keeps its running slides between tests. */
    @After
    public void finishSlides() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the map from the main screen's map item and waits for its stations. */
    ActivityController<MapActivity> open() {
        TestHost.tapMenu(main, R.id.menu_mapStations);
        // Built from the intent the menu tap started, so any extras the main screen adds reach the
        // map.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        map = controller.get();
        // Waits for loaded data, no refresh in progress and at least one marker, so a view with no
        // stations would time out.
        TestHost.waitUntil(() -> map.isDataLoaded && !map.isRefreshing && map.plottedMarkers != null && !map.plottedMarkers.isEmpty());
        return controller;
    }

    Marker station(String icao) {
        // Returns null when no plotted marker has the id, which the weather-view assert on KDEN
        // relies on.
        for (Marker marker : map.plottedMarkers) {
            if (icao.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    String titles() {
        // Space-joined titles, used both for contains checks and as the failure message.
        StringBuilder sb = new StringBuilder();
        for (Marker marker : map.plottedMarkers) {
            sb.append(marker.getTitle()).append(' ');
        }
        return sb.toString();
    }

    /** A tap on the map view at a point. */
    void tapMap(float x, float y) {
        View view = map.getSupportFragmentManager().findFragmentById(R.id.mapStations).getView();
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point count as a tap for the map view, and idling
        // lets its click handling finish.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.idle();
    }

    /** A tap on the station, with the camera moved to it first. */
    void tapStation(LatLng at) {
        // Centres the camera on the point at zoom 8, then taps 3 px above the view's centre.
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(at, 8));
        View view = map.getSupportFragmentManager().findFragmentById(R.id.mapStations).getView();
        tapMap(view.getWidth() / 2f, view.getHeight() / 2f - 3);
    }

    /** The bottom panel's place once its slide has ended: below 0 while it is open. */
    float panel() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return map.bottomPanel.getTranslationY();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Picks a menu item of the map's action bar. */
    void choose(int id) {
        // The id must be an item of the map's own action bar menu, or findItem returns null.
        map.onOptionsItemSelected(map.abMenu.findItem(id));
        TestHost.idle();
    }

    /** The value KDEN's marker shows. */
    String plotted(String icao) {
        // Returns the text before the first "|". For a snippet such as "KDEN|" plus a colour int,
        // that is "KDEN".
        return station(icao).getSnippet().split("\\|")[0];
    }

    @Test
    public void openingTheMapPlotsTheStationsInViewColouredByFlightCategory() {
        open();
        // Only stations in view are plotted: the Denver-area ones appear and KSFO does not.
        assertTrue(titles(), titles().contains("KDEN") && titles().contains("KAPA") && titles().contains("KBJC"));
        assertFalse(titles().contains("KSFO"));
        assertEquals("KDEN|" + map.getResources().getColor(R.color.vfr_color), station("KDEN").getSnippet());
        assertEquals("KBJC|" + map.getResources().getColor(R.color.ifr_color), station("KBJC").getSnippet());

        // Moving the camera replots for the new view with no wait, adding KSFO and KOAK and
        // dropping KDEN.
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.62, -122.37), 8));
        assertTrue(titles(), titles().contains("KSFO") && titles().contains("KOAK"));
        assertFalse(titles().contains("KDEN"));
    }

    @Test
    public void eachPlottedValueShowsInTheUnitsTheSettingsChoose() {
        open();
        int[] items = {R.id.menu_mapTemp, R.id.menu_mapDew, R.id.menu_mapTempSpread, R.id.menu_mapVisibility, R.id.menu_mapLowCeil,
                R.id.menu_mapWindSpd, R.id.menu_mapWindGust, R.id.menu_mapAltimeter};
        // Values pair with menu items by index. For example, the temperature spread of 25.0 is 20
        // minus -5.
        String[] values = {"20", "-5", "25.0", "10.0", "8000", "12", "25", "30.01"};
        for (int i = 0; i < items.length; i++) {
            choose(items[i]);
            assertEquals(values[i], plotted("KDEN"));
        }
        // The title names the plotted value and its unit.
        assertEquals("Altimeter (inHg)", map.getSupportActionBar().getTitle());
        choose(R.id.menu_mapWeather);
        // The weather view plots only stations that report weather: KBJC shows "-SN BR", and KDEN
        // has no marker.
        assertEquals("-SN BR", plotted("KBJC"));
        assertEquals(null, station("KDEN"));
        choose(R.id.menu_mapFlightRuleDot);
        // Dot mode puts "dot" in the snippet.
        assertEquals("dot", station("KDEN").getSnippet());
        choose(R.id.menu_mapCustomMinsDot);
        // With custom minimums still off, the item opens the custom minimums dialog and the title
        // stays "Flight Rules".
        assertEquals(map.getString(R.string.dlg_maps_custom_mins), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Flight Rules", map.getSupportActionBar().getTitle());
        choose(R.id.menu_mapNoMarkers);
        // No-markers mode leaves the plotted list empty.
        assertTrue(map.plottedMarkers.isEmpty());

        // Changes every unit and turns custom minimums on, then opens a new map that reads these
        // settings.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("user_selected_temp_unit", "Fahrenheit (°F)").putString("user_selected_distance_unit", "km")
                .putString("user_selected_speed_unit", "m/s").putString("user_selected_pressure_unit", "hPa")
                .putString("user_selected_height_unit", "meters").putBoolean("pref_custom_minimums", true).commit();
        open();
        // Converted KDEN values: a spread of 25 °C is 45 °F (25 × 9/5), 8000 ft is about 2438 m,
        // and the rest match the widget conversions.
        String[] converted = {"68", "23", "45.0", "16.1", "2438", "6", "13", "1016"};
        for (int i = 0; i < items.length; i++) {
            choose(items[i]);
            assertEquals(converted[i], plotted("KDEN"));
        }
        assertEquals("Altimeter (hPa)", map.getSupportActionBar().getTitle());
        choose(R.id.menu_mapCustomMinsDot);
        // With the setting on, custom minimums plot as dots under their own title.
        assertEquals("METAR Custom Minimums", map.getSupportActionBar().getTitle());
        assertEquals("dot", station("KDEN").getSnippet());
    }

    @Test
    public void tappingAStationOpensItsMetarAndTafAndAFlingOrATapClosesIt() {
        open();
        // These are KDEN's coordinates, so the tap lands on its marker and opens the panel, with a
        // translation below 0.
        tapStation(new LatLng(39.8617, -104.6731));
        assertTrue(panel() < 0);
        assertEquals("KDEN", text(map.bottomPanel, R.id.textICAOId));
        assertEquals("Denver International", text(map.bottomPanel, R.id.textFullAirportName));
        assertTrue(text(map.bottomPanel, R.id.mapTAF).startsWith("TAF\n\nTAF KDEN"));
        // Opening a TAF for the first time shows its info dialog, and dialogWith throws if that
        // dialog is missing.
        TestHost.dialogWith(map.getString(R.string.dlg_maps_info_taf_title));

        // A tap at 10,10, away from the centred marker, closes the panel.
        tapMap(10, 10);
        assertTrue(panel() >= 0);

        tapStation(new LatLng(37.6189, -122.3750));
        assertEquals("KSFO", text(map.bottomPanel, R.id.textICAOId));
        long t = SystemClock.uptimeMillis();
        // A downward drag on the panel from y 10 to y 200 closes it.
        map.bottomPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        map.bottomPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        map.bottomPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue(panel() >= 0);

        // In the raw list format, the panel shows the airport name followed by the raw METAR, and
        // the TAF appears in its own raw view.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("user_selected_wxlist_format", "Raw METAR and TAF").commit();
        open();
        tapStation(new LatLng(39.8617, -104.6731));
        assertTrue(text(map.bottomPanel, R.id.rawText).startsWith("Denver International\n\nKDEN "));
        assertTrue(text(map.bottomPanel, R.id.mapRawTAF).startsWith("TAF\n\nTAF KDEN"));
    }

    @Test
    public void openedFromDetailsTheMapCentresOnTheAirportAndOpensItsPanel() {
        // A "Home" page holding KSFO lets a row click open the details screen, and its map item
        // opens the map.
        TestHost.savePages("Home", "KSFO");
        MetamActivity withPage = TestHost.launch().get();
        TestHost.waitUntil(() -> !withPage.getIsAppLaunch());
        android.widget.ListView list = withPage.getFragmentByName("Home").getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        com.calvato.metam.DetailPagerActivity details = Robolectric.buildActivity(com.calvato.metam.DetailPagerActivity.class,
                shadowOf(withPage).getNextStartedActivity()).setup().get();
        details.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(details, 0, R.id.menu_map_location, 0, 0, "Map"));
        map = Robolectric.buildActivity(MapActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // Waits for a latitude above 37, and the asserts that follow pin the camera to KSFO within
        // 0.001.
        TestHost.waitUntil(() -> map.map.getCameraPosition().target.latitude > 37);
        assertEquals(37.6189, map.map.getCameraPosition().target.latitude, 0.001);
        assertEquals(-122.375, map.map.getCameraPosition().target.longitude, 0.001);
        TestHost.waitUntil(() -> map.isDataLoaded && !map.isRefreshing);
        // Once the data loads, the panel opens for the airport that was passed in, together with
        // its TAF.
        assertEquals("KSFO", text(map.bottomPanel, R.id.textICAOId));
        assertTrue(text(map.bottomPanel, R.id.mapTAF).startsWith("TAF\n\nTAF KSFO"));
        assertTrue(panel() < 0);
    }

    @Test
    public void theClockSubtitleAndTheFirstUseHints() {
        open();
        // The subtitle is a time and a date ending in Z, matched only by its digit pattern.
        assertTrue(map.getSupportActionBar().getSubtitle().toString().matches("\\d\\d:\\d\\d \\d{4}-\\d\\d-\\d\\dZ"));
        TestHost.dialogWith(map.getString(R.string.dlg_maps_info_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Records the dialog count after the hint is dismissed, so only dialogs shown later are
        // checked.
        int shown = ShadowDialog.getShownDialogs().size();
        open();
        // Reopening the map must not show the info hint again.
        for (int i = shown; i < ShadowDialog.getShownDialogs().size(); i++) {
            assertFalse(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(i)).getTitle())
                    .equals(map.getString(R.string.dlg_maps_info_title)));
        }
    }

    @Test
    public void refreshAirportSearchAndFlightRoute() {
        open();
        // Counts METAR cache downloads before the refresh, so the wait below needs a higher count.
        int downloads = TestHost.requests().split("metars.cache.csv.gz").length;
        choose(R.id.menu_map_refresh);
        TestHost.waitUntil(() -> !map.isRefreshing && TestHost.requests().split("metars.cache.csv.gz").length > downloads);

        choose(R.id.menu_map_airport);
        android.widget.AutoCompleteTextView search = map.airportSearch;
        // A separate ListView over the search adapter serves as the parent argument for the click
        // listener. If no entry ends in KJFK, the loop runs past the end of the adapter.
        android.widget.ListView dropDown = new android.widget.ListView(map);
        dropDown.setAdapter(search.getAdapter());
        int row = 0;
        while (!((String) search.getAdapter().getItem(row)).endsWith("KJFK")) {
            row++;
        }
        search.getOnItemClickListener().onItemClick(dropDown, null, row, row);
        TestHost.idle();
        // Picking KJFK centres the camera on its latitude and also plots nearby KLGA.
        assertEquals(40.6398, map.map.getCameraPosition().target.latitude, 0.001);
        assertTrue(titles().contains("KJFK") && titles().contains("KLGA"));

        choose(R.id.menu_map_route);
        AlertDialog route = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) route.findViewById(R.id.flight_path_input)).setText("KDEN ORD KJFK");
        route.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Three route points give two legs, each with a distance label.
        assertEquals(3, map.plottedFlightRoute.getPoints().size());
        assertEquals(2, map.routeDistanceLabels.size());
        // The route item toggles: its title reads "Remove" while a route is shown, and choosing it
        // again clears the labels.
        assertEquals("Remove flight route", map.abMenu.findItem(R.id.menu_map_route).getTitle().toString());
        choose(R.id.menu_map_route);
        assertTrue(map.routeDistanceLabels.isEmpty());
        assertEquals("Add flight route", map.abMenu.findItem(R.id.menu_map_route).getTitle().toString());
    }

    @Test
    public void radarLoopAndInfraredSatelliteLayers() {
        open();
        map.findViewById(R.id.mapRadar).performClick();
        // The radar button loads eight frames.
        TestHost.waitUntil(() -> map.overlayNexrad != null && map.overlayNexrad.size() == 8);
        TextView time = (TextView) map.findViewById(R.id.mapRadarTime);
        String latest = map.nwsRadarTimes.get(0);
        // The time label is the part of the frame time from index 8 onward, followed by Z.
        assertEquals(latest.substring(8) + "Z", time.getText().toString());
        // At first only the latest frame, index 0, is visible.
        assertTrue(map.overlayNexrad.get(0).isVisible() && !map.overlayNexrad.get(1).isVisible());
        // Tiles for the latest frame are requested at zoom 8.
        TestHost.waitUntil(() -> TestHost.requests().contains("ridgewms.srh.noaa.gov/tc/tc.py/1.0.0/ridge::NAT-N0Q-" + latest + "/8/"));
        map.findViewById(R.id.mapPlayback).performClick();
        assertEquals(map.nwsRadarTimes.get(7).substring(8) + "Z", time.getText().toString());
        // Playback starts from the oldest frame, index 7.
        assertTrue(map.overlayNexrad.get(7).isVisible() && !map.overlayNexrad.get(0).isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // After 700 ms of looper time the label has moved on to frame 6.
        assertEquals(map.nwsRadarTimes.get(6).substring(8) + "Z", time.getText().toString());

        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.47, -0.46), 8));
        TestHost.idle();
        // At 51.47, -0.46 the radar overlay shrinks to two entries, playback is hidden, and
        // precipitation tiles come from another tile source at zoom 8.
        assertEquals(2, map.overlayNexrad.size());
        assertEquals(View.GONE, map.findViewById(R.id.mapPlayback).getVisibility());
        TestHost.waitUntil(() -> TestHost.requests().contains("tile.openweathermap.org/map/precipitation/8/"));

        map.findViewById(R.id.mapSatellite).performClick();
        TestHost.waitUntil(() -> map.tileSatelliteOverlay != null);
        assertEquals(View.VISIBLE, map.findViewById(R.id.mapOverlayLegend).getVisibility());
        // The satellite time label is on the hour or the half hour, for example "1230Z".
        assertTrue(time.getText().toString().matches("\\d\\d[03]0Z"));
        // Infrared satellite images are requested for the tiles at zoom 8.
        TestHost.waitUntil(() -> TestHost.requests().matches("(?s).*realearth.ssec.wisc.edu/proxy/image.php\\?products=SSEC-globaliravn_\\d{8}_\\d{6}&x=\\d+&y=\\d+&z=8(\n.*|$)"));
    }

    @Test
    public void areaLayersDrawTheirAreasAndATapInsideShowsTheText() {
        open();
        choose(R.id.menu_map_layer_sigmet);
        // The SIGMET layer draws two polygons.
        TestHost.waitUntil(() -> map.plottedPolygons != null && map.plottedPolygons.size() == 2);
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.0, -103.0), 8));
        tapMap(10, 10);
        // With the camera at 40.0, -103.0, a tap at 10,10 lands in a SIGMET area and shows its
        // text in the panel.
        assertTrue(map.tafPanel.getText().toString(), map.tafPanel.getText().toString().contains("CONVECTIVE SIGMET 45C"));
        assertTrue(panel() < 0);

        choose(R.id.menu_map_layer_intl_sigmet);
        // Each layer choice replaces the polygon list, so checking the type of the first entry
        // shows that the switch is done.
        TestHost.waitUntil(() -> map.listSigAirOutPolygons.size() == 1 && map.listSigAirOutPolygons.get(0).getOverlayType() == PolygonOverlay.OVERLAY_INTL_SIGMET);
        choose(R.id.menu_map_layer_airmet);
        TestHost.waitUntil(() -> map.listSigAirOutPolygons.size() == 2 && map.listSigAirOutPolygons.get(0).getOverlayType() == PolygonOverlay.OVERLAY_AIRMET);
        // The two AIRMET polygons have different fill colours.
        assertTrue(map.plottedPolygons.get(0).getFillColor() != map.plottedPolygons.get(1).getFillColor());
        choose(R.id.menu_map_layer_cwa);
        TestHost.waitUntil(() -> map.listSigAirOutPolygons.size() == 1 && map.listSigAirOutPolygons.get(0).getOverlayType() == PolygonOverlay.OVERLAY_CWA);
        choose(R.id.menu_map_layer_none);
        assertTrue(map.plottedPolygons.isEmpty());
    }

    @Test
    public void pirepLayersPlotTheReportsWithIconsAndATapShowsThatReport() {
        open();
        choose(R.id.menu_map_layer_pirep);
        TestHost.waitUntil(() -> map.plottedPireps != null && map.plottedPireps.size() >= 6);
        // Four reports plot as at least six markers, so at least one report gets more than one
        // marker. Icons are requested by condition code, such as ICE-M and ICE-S.
        assertEquals(4, map.listPireps.size());
        assertTrue(TestHost.requests().contains("https://www.aviationweather.gov/gis/scripts/wxicon.php?code=ICE-M&color="));
        assertTrue(TestHost.requests().contains("wxicon.php?code=ICE-S&color="));
        Marker apa = null;
        for (Marker marker : map.plottedPireps) {
            // Picks the marker at exactly latitude 39.4 with a square icon. If none matches, apa
            // stays null and moveCamera throws.
            if (marker.getPosition().latitude == 39.4 && marker.getIconBitmap().getWidth() == marker.getIconBitmap().getHeight()) {
                apa = marker;
            }
        }
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(apa.getPosition(), 8));
        View view = map.getSupportFragmentManager().findFragmentById(R.id.mapStations).getView();
        tapMap(view.getWidth() / 2f, view.getHeight() / 2f);
        // A tap on that marker shows its report text in the panel.
        assertTrue(map.tafPanel.getText().toString(), map.tafPanel.getText().toString().contains("APA UUA"));

        choose(R.id.menu_map_layer_turb);
        TestHost.waitUntil(() -> map.listPireps.size() == 2);
        choose(R.id.menu_map_layer_icing);
        // The turbulence and icing layers each keep two reports, and the first icing report is
        // from KAPA.
        TestHost.waitUntil(() -> map.listPireps.size() == 2 && map.listPireps.get(0).getIcaoID().equals("KAPA"));
    }
}
