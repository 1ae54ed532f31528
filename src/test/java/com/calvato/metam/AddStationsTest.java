/*
 * Robolectric tests for the station entry field in the action bar, checking which station IDs end
 * up stored under the current page's name and shown in its list. The enter helper opens the
 * add-station item, types the text, sends Enter and then blocks in waitForDownload. That wait
 * treats the action bar title reading "Metam" again as the end of the download, and other test
 * classes reuse it. Each test begins from TestHost.freshInstall and a newly launched activity held
 * in the activity field.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddStationsTest {
    private MetamActivity activity;

    @Before
    public void start() {
        TestHost.freshInstall();
        activity = TestHost.launch().get();
    }

    /** Types IDs into the action bar field and presses Enter. */
    static void enter(MetamActivity activity, String text) {
        // The menu item is tapped first so its action view exists; getItem(0) takes the
        // add-station item to be the first menu item.
        TestHost.tapMenu(activity, R.id.menu_addStation);
        EditText input = (EditText) activity.getActionBarMenu().getItem(0).getActionView().findViewById(R.id.etAirportCode);
        input.setText(text);
        // Only the ACTION_DOWN half of Enter is sent, so the field has to submit on key down for
        // the entry to be taken.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForDownload(activity);
    }

    static void waitForDownload(final MetamActivity activity) {
        TestHost.waitUntil(() -> "Metam".equals(activity.getSupportActionBar().getTitle().toString()));
    }

    private String stations() {
        // Stations are kept in the activity's private preferences under the page name; a page with
        // nothing stored gives an empty string.
        return activity.getPreferences(0).getString(activity.getCurrentPage(), "");
    }

    private ListView list() {
        return activity.getFragmentByName(activity.getCurrentPage()).metarListView;
    }

    @Test
    public void stationsAreAddedBySpacesCommasIataCodesAndScheduleLists() {
        TestHost.tapMenu(activity, R.id.menu_refreshData);
        enter(activity, "KDEN KSFO");
        enter(activity, "KORD,KJFK");
        // Lowercase three-letter codes get a K prefix, and KDEN, already stored, is not added a
        // second time, so five IDs remain after the three entries.
        enter(activity, "den aus");
        assertEquals("KDEN,KSFO,KORD,KJFK,KAUS", stations());
        assertTrue(TestHost.rowText(list(), 0), TestHost.rowText(list(), 0).contains("| VFR |"));
        // From a schedule-style line only HOU and MDW become stations; the flight number, times
        // and DTY/BLK tokens are dropped, bringing the page to 7 rows.
        enter(activity, "sw@ 1234 DTY 0600 HOU MDW 1010 BLK");
        assertEquals("KDEN,KSFO,KORD,KJFK,KAUS,KHOU,KMDW", stations());
        assertEquals(7, list().getAdapter().getCount());
        assertTrue(TestHost.rowText(list(), 6).startsWith("KMDW | Chicago Midway International"));
        // A schedule line that holds no airport codes leaves both the stored list and the 7 rows
        // unchanged.
        enter(activity, "sw@ 1234 DTY 0700 BLK");
        assertEquals("KDEN,KSFO,KORD,KJFK,KAUS,KHOU,KMDW", stations());
        assertEquals(7, list().getAdapter().getCount());
    }

    @Test
    public void aFlightPathListsTheStationsAlongItAndDisablesInput() {
        enter(activity, "KDEN-KORD-KJFK");
        // A dash-joined route is stored as the route IDs joined by ";", then "|", then the comma
        // list of stations along it, starting at KDEN and ending at KJFK.
        assertTrue(stations(), stations().startsWith("KDEN;KORD;KJFK|KDEN,"));
        assertTrue(stations().endsWith(",KJFK"));
        assertFalse(activity.getActionBarMenu().getItem(0).isEnabled());
        // The list has one row for each comma entry after the "|".
        assertEquals(stations().split("\\|")[1].split(",").length, list().getAdapter().getCount());
    }

    @Test
    public void unknownIdsAreAddedOnlyAsTheAnswerSays() {
        enter(activity, "KDEN ZZZZ");
        // Answering the unknown-ID dialog with the positive button keeps only the known station,
        // so ZZZZ is dropped and KDEN stays.
        TestHost.dialogWith("ZZZZ").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDownload(activity);
        assertEquals("KDEN", stations());

        enter(activity, "KSFO YYYY");
        TestHost.dialogWith("YYYY").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral answer cancels the whole entry, KSFO included; no download follows, so
        // idling is enough here.
        TestHost.idle();
        assertEquals("KDEN", stations());

        enter(activity, "KSFO YYYY");
        // The negative answer keeps the unknown ID, which then gets a row with the no-TAF view.
        TestHost.dialogWith("YYYY").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForDownload(activity);
        assertEquals("KDEN,KSFO,YYYY", stations());
        assertTrue(TestHost.rowText(list(), 2).startsWith("YYYY"));
        assertNotNull(list().getAdapter().getView(2, null, list()).findViewById(R.id.noDataTAF));
    }
}
