/*
 * Tests the context menu a long press opens on a station row; going by the tests, item 0 shows the
 * raw METAR, 1 the past hours, 2 removes the station and 3 lists nearby stations, and the menu
 * also carries sun times. Setup stores a Home page and a Route page in the path format, then waits
 * until getIsAppLaunch is false.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {
    private MetamActivity activity;

    @Before
    public void start() {
        TestHost.freshInstall();
        // Route uses the path format: the path IDs joined by ";", then "|", then the comma list of
        // stations shown.
        TestHost.savePages("Home", "KSFO,KDEN", "Route", "KDEN;KORD|KDEN,KDPA,KORD");
        activity = TestHost.launch().get();
        TestHost.waitUntil(() -> !activity.getIsAppLaunch());
    }

    private ListView page(String name) {
        return activity.getFragmentByName(name).metarListView;
    }

    /** Long-presses a row; gives the context menu that opens. */
    private AlertDialog longPress(ListView list, int row) {
        // showContextMenuForChild stands in for the long press; the menu is then the latest alert
        // dialog.
        list.showContextMenuForChild(list.getChildAt(row));
        TestHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(AlertDialog menu, int item) {
        // Menu entries are clicked by position, with no view passed.
        menu.getListView().performItemClick(null, item, item);
        TestHost.idle();
    }

    @Test
    public void rawMetarHistoryAndSunTimesOfAStation() {
        AlertDialog menu = longPress(page("Home"), 0);
        // The ranges are wide: sunrise between 05:00 and 07:59 and sunset between 16:00 and 20:59,
        // local time.
        assertTrue(TestHost.texts(menu.getListView()).matches(".*Sunrise/sunset \\(local\\): 0[5-7]:\\d\\d/(1[6-9]|20):\\d\\d.*"));
        assertTrue(TestHost.texts(menu.getListView()).matches(".*Civil twilight \\(local\\): 0[5-7]:\\d\\d/(1[7-9]|2[01]):\\d\\d.*"));
        choose(menu, 0);
        AlertDialog raw = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("KSFO", shadowOf(raw).getTitle());
        assertTrue(shadowOf(raw).getMessage().toString().matches("KSFO \\d{6}Z 28015G27KT 1/4SM FG VV002 12/12 A2992 RMK AO2"));

        choose(longPress(page("Home"), 0), 1);
        // The history loads in the background, so the test waits until the dialog message starts
        // with KSFO; six reports are separated by blank lines.
        TestHost.waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("KSFO"));
        AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("KSFO - Past 6 Hours", shadowOf(history).getTitle());
        assertEquals(6, shadowOf(history).getMessage().toString().split("\n\n").length);
    }

    @Test
    public void removingAStationKeepsThePagesOtherStationsAndItsPath() {
        // KJFK is added to the preferences without a reload, so the list still has two rows;
        // removing KSFO leaves KDEN,KJFK stored and one row shown.
        activity.getPreferences(0).edit().putString("Home", "KSFO,KDEN,KJFK").commit();
        choose(longPress(page("Home"), 0), 2);
        assertEquals("KDEN,KJFK", activity.getPreferences(0).getString("Home", ""));
        assertEquals(1, page("Home").getAdapter().getCount());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        TestHost.idle();
        choose(longPress(page("Route"), 1), 2);
        // Removing KDPA from the Route page keeps the path part before "|" unchanged.
        assertEquals("KDEN;KORD|KDEN,KORD", activity.getPreferences(0).getString("Route", ""));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        TestHost.idle();
        // Removing the last station on Home deletes the whole page, leaving Route as the only and
        // current page.
        choose(longPress(page("Home"), 0), 2);
        assertEquals(1, activity.getCount());
        assertEquals("Route", activity.getCurrentPage());
    }

    @Test
    public void nearbyStationsAreListedAndATapAddsOne() {
        choose(longPress(page("Home"), 1), 3);
        AlertDialog nearby = TestHost.dialogWith(activity.getString(R.string.tap_airport_to_add));
        ListView list = (ListView) shadowOf(nearby).getView();
        assertEquals("KDEN - Denver International", list.getAdapter().getItem(0));
        assertEquals("KAPA - Centennial", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        AddStationsTest.waitForDownload(activity);
        // Tapping the second nearby entry, KAPA, appends it to Home, which then shows three rows.
        assertEquals("KSFO,KDEN,KAPA", activity.getPreferences(0).getString("Home", ""));
        assertEquals(3, page("Home").getAdapter().getCount());
    }
}
