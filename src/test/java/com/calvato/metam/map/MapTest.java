package com.calvato.metam.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    MetamActivity main;
    MapActivity map;

    @Before
    public void start() {
        TestHost.freshInstall();
        main = TestHost.launch().get();
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location denver = new Location(LocationManager.GPS_PROVIDER);
        denver.setLatitude(39.80);
        denver.setLongitude(-104.80);
        denver.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, denver);
    }

    /** Opens the map from the main screen's map item and waits for its stations. */
    ActivityController<MapActivity> open() {
        TestHost.tapMenu(main, R.id.menu_mapStations);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        map = controller.get();
        TestHost.waitUntil(() -> map.isDataLoaded && !map.isRefreshing && map.plottedMarkers != null && !map.plottedMarkers.isEmpty());
        return controller;
    }

    Marker station(String icao) {
        for (Marker marker : map.plottedMarkers) {
            if (icao.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    String titles() {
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
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.idle();
    }

    /** A tap on the station, with the camera moved to it first. */
    void tapStation(LatLng at) {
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
        map.onOptionsItemSelected(map.abMenu.findItem(id));
        TestHost.idle();
    }

    /** The value KDEN's marker shows. */
    String plotted(String icao) {
        return station(icao).getSnippet().split("\\|")[0];
    }

    @Test
    public void openingTheMapPlotsTheStationsInViewColouredByFlightCategory() {
        open();
        assertTrue(titles(), titles().contains("KDEN") && titles().contains("KAPA") && titles().contains("KBJC"));
        assertFalse(titles().contains("KSFO"));
        assertEquals("KDEN|" + map.getResources().getColor(R.color.vfr_color), station("KDEN").getSnippet());
        assertEquals("KBJC|" + map.getResources().getColor(R.color.ifr_color), station("KBJC").getSnippet());

        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.62, -122.37), 8));
        assertTrue(titles(), titles().contains("KSFO") && titles().contains("KOAK"));
        assertFalse(titles().contains("KDEN"));
    }

    @Test
    public void eachPlottedValueShowsInTheUnitsTheSettingsChoose() {
        open();
        int[] items = {R.id.menu_mapTemp, R.id.menu_mapDew, R.id.menu_mapTempSpread, R.id.menu_mapVisibility, R.id.menu_mapLowCeil,
                R.id.menu_mapWindSpd, R.id.menu_mapWindGust, R.id.menu_mapAltimeter};
        String[] values = {"20", "-5", "25.0", "10.0", "8000", "12", "25", "30.01"};
        for (int i = 0; i < items.length; i++) {
            choose(items[i]);
            assertEquals(values[i], plotted("KDEN"));
        }
        assertEquals("Altimeter (inHg)", map.getSupportActionBar().getTitle());
        choose(R.id.menu_mapWeather);
        assertEquals("-SN BR", plotted("KBJC"));
        assertEquals(null, station("KDEN"));
        choose(R.id.menu_mapFlightRuleDot);
        assertEquals("dot", station("KDEN").getSnippet());
        choose(R.id.menu_mapCustomMinsDot);
        assertEquals(map.getString(R.string.dlg_maps_custom_mins), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Flight Rules", map.getSupportActionBar().getTitle());
        choose(R.id.menu_mapNoMarkers);
        assertTrue(map.plottedMarkers.isEmpty());

        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("user_selected_temp_unit", "Fahrenheit (°F)").putString("user_selected_distance_unit", "km")
                .putString("user_selected_speed_unit", "m/s").putString("user_selected_pressure_unit", "hPa")
                .putString("user_selected_height_unit", "meters").putBoolean("pref_custom_minimums", true).commit();
        open();
        String[] converted = {"68", "23", "45.0", "16.1", "2438", "6", "13", "1016"};
        for (int i = 0; i < items.length; i++) {
            choose(items[i]);
            assertEquals(converted[i], plotted("KDEN"));
        }
        assertEquals("Altimeter (hPa)", map.getSupportActionBar().getTitle());
        choose(R.id.menu_mapCustomMinsDot);
        assertEquals("METAR Custom Minimums", map.getSupportActionBar().getTitle());
        assertEquals("dot", station("KDEN").getSnippet());
    }

    @Test
    public void tappingAStationOpensItsMetarAndTafAndAFlingOrATapClosesIt() {
        open();
        tapStation(new LatLng(39.8617, -104.6731));
        assertTrue(panel() < 0);
        assertEquals("KDEN", text(map.bottomPanel, R.id.textICAOId));
        assertEquals("Denver International", text(map.bottomPanel, R.id.textFullAirportName));
        assertTrue(text(map.bottomPanel, R.id.mapTAF).startsWith("TAF\n\nTAF KDEN"));
        TestHost.dialogWith(map.getString(R.string.dlg_maps_info_taf_title));

        tapMap(10, 10);
        assertTrue(panel() >= 0);

        tapStation(new LatLng(37.6189, -122.3750));
        assertEquals("KSFO", text(map.bottomPanel, R.id.textICAOId));
        long t = SystemClock.uptimeMillis();
        map.bottomPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        map.bottomPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        map.bottomPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue(panel() >= 0);

        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("user_selected_wxlist_format", "Raw METAR and TAF").commit();
        open();
        tapStation(new LatLng(39.8617, -104.6731));
        assertTrue(text(map.bottomPanel, R.id.rawText).startsWith("Denver International\n\nKDEN "));
        assertTrue(text(map.bottomPanel, R.id.mapRawTAF).startsWith("TAF\n\nTAF KDEN"));
    }

    @Test
    public void openedFromDetailsTheMapCentresOnTheAirportAndOpensItsPanel() {
        open();
        TestHost.savePages("Home", "KSFO");
        MetamActivity withPage = TestHost.launch().get();
        TestHost.waitUntil(() -> !withPage.getIsAppLaunch());
        android.widget.ListView list = withPage.getFragmentByName("Home").getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        com.calvato.metam.DetailPagerActivity details = Robolectric.buildActivity(com.calvato.metam.DetailPagerActivity.class,
                shadowOf(withPage).getNextStartedActivity()).setup().get();
        details.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(details, 0, R.id.menu_map_location, 0, 0, "Map"));
        map = Robolectric.buildActivity(MapActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        TestHost.waitUntil(() -> map.map.getCameraPosition().target.latitude > 37);
        assertEquals(37.6189, map.map.getCameraPosition().target.latitude, 0.001);
        assertEquals(-122.375, map.map.getCameraPosition().target.longitude, 0.001);
        assertEquals("KSFO", text(map.bottomPanel, R.id.textICAOId));
        assertTrue(panel() < 0);
    }

    @Test
    public void theClockSubtitleAndTheFirstUseHints() {
        open();
        assertTrue(map.getSupportActionBar().getSubtitle().toString().matches("\\d\\d:\\d\\d \\d{4}-\\d\\d-\\d\\dZ"));
        TestHost.dialogWith(map.getString(R.string.dlg_maps_info_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        int shown = ShadowDialog.getShownDialogs().size();
        open();
        for (int i = shown; i < ShadowDialog.getShownDialogs().size(); i++) {
            assertFalse(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(i)).getTitle())
                    .equals(map.getString(R.string.dlg_maps_info_title)));
        }
    }
}
