/*
 * Drives the main screen's airport search dialog and its nearest-airports list under Robolectric,
 * and checks where a picked airport ends up. Each test starts from TestHost.freshInstall and a new
 * launch. The search helper fills the dialog it finds by fragment tag, presses the positive
 * button, then idles the main looper so the result is applied before the asserts run. A quick
 * check opens the details screen and leaves the saved "Home" page empty, while a tap in the
 * nearest list saves that station to "Home".
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchAndNearestTest {
    private MetamActivity activity;

    @Before
    public void start() {
        TestHost.freshInstall();
        activity = TestHost.launch().get();
    }

    /**
     * Works only after a menu item has shown the dialog, because findFragmentByTag returns null
     * otherwise and the cast chain throws. The typed text goes in unchanged, so a caller can pass
     * a full list entry or a short lowercase id.
     */
    private void search(String typed) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ICAOSearchDialog")).getDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.dlg_icao_search_input)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's result and any posted work reach the activity before the caller
        // asserts.
        TestHost.idle();
    }

    @Test
    public void theSearchPutsTheAirportIdIntoTheFieldAndAQuickCheckOpensItsDetails() {
        TestHost.tapMenu(activity, R.id.menu_addStation);
        TestHost.tapMenu(activity, R.id.menu_lookupICAO);
        // The text has the form of a full list entry: name, then place, then the id after " - ".
        // The field ends up holding only the id, KSFO.
        search("San Francisco International\n San Francisco - KSFO");
        // The airport code field sits in the action view of the first action bar item, which
        // menu_addStation brought up.
        EditText input = (EditText) activity.getActionBarMenu().getItem(0).getActionView().findViewById(R.id.etAirportCode);
        assertEquals("KSFO", input.getText().toString());

        TestHost.tapMenu(activity, R.id.menu_quickCheck);
        // A lowercase partial id resolves to KORD, and its report is downloaded instead of the
        // station being added.
        search("ord");
        AddStationsTest.waitForDownload(activity);
        // The details intent carries the id, the station name and the raw METAR, which starts with
        // the id and a space.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailPagerActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("KORD", details.getStringExtra("ICAO"));
        assertEquals("Chicago O'Hare International", details.getStringExtra("StationName"));
        assertTrue(details.getStringExtra("METAR").startsWith("KORD "));
        // "Home" is still empty, so a quick check does not save the station to the page.
        assertEquals("", activity.getPreferences(0).getString("Home", ""));
    }

    @Test
    public void aLocationFixListsTheNearestAirportsAndATapAddsOne() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the menu tap, so the app finds it on when it asks for
        // a fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestHost.tapMenu(activity, R.id.menu_nearestAirports);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.70);
        fix.setLongitude(-122.20);
        // The simulated fix at 37.70, -122.20 goes to the registered listeners, and idling lets
        // the list dialog be built.
        shadowOf(locations).simulateLocation(fix);
        TestHost.idle();

        AlertDialog nearest = TestHost.dialogWith(activity.getString(R.string.tap_airport_to_add));
        ListView list = (ListView) shadowOf(nearest).getView();
        // For this fix the first row is KOAK, in "id - name" form, and the list holds at least six
        // airports.
        assertEquals("KOAK - Metropolitan Oakland International", list.getAdapter().getItem(0));
        assertTrue(list.getAdapter().getCount() >= 6);
        // Builds row 1's view from the adapter and passes 1 as both position and id, as a tap on
        // the second row would.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AddStationsTest.waitForDownload(activity);
        // The first four characters of the tapped row are its id, and that id becomes the whole
        // "Home" station list.
        assertEquals(((String) list.getAdapter().getItem(1)).substring(0, 4), activity.getPreferences(0).getString("Home", ""));
    }
}
