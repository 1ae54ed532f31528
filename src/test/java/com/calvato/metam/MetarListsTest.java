/*
 * Checks that a start downloads the saved stations of all pages together and that each page lists
 * its own rows, in each of the three list formats. Two pages are stored before launch, and the
 * test waits until getIsAppLaunch is false.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetarListsTest {

    @Test
    public void aStartDownloadsEverySavedStationAndEachPageShowsItsRowsInEachFormat() {
        TestHost.freshInstall();
        TestHost.savePages("Home", "KDEN,KSFO,ZZZZ", "Trip", "EGLL");
        final MetamActivity activity = TestHost.launch().get();
        TestHost.waitUntil(() -> !activity.getIsAppLaunch());

        String requests = TestHost.requests();
        // One request per data kind carries the stations of both pages, in page order; the indexes
        // check that METARs go first, TAFs next and NOTAMs last.
        int metars = requests.indexOf("dataSource=metars&stationString=KDEN,KSFO,ZZZZ,EGLL");
        int tafs = requests.indexOf("dataSource=tafs&stationString=KDEN,KSFO,ZZZZ,EGLL");
        int notams = requests.indexOf("retrieveLocId=KDEN,KSFO,ZZZZ,EGLL");
        assertTrue(requests, metars >= 0 && tafs > metars && notams > tafs);

        ListView home = activity.getFragmentByName("Home").metarListView;
        assertEquals(3, home.getAdapter().getCount());
        assertTrue(TestHost.rowText(home, 0).startsWith("KDEN | Denver International | VFR"));
        assertTrue(TestHost.rowText(home, 1).startsWith("KSFO | San Francisco International | LIFR"));
        // The unknown station's row has ZZZZ alone as its first field and shows the no-TAF view.
        assertEquals("ZZZZ", TestHost.rowText(home, 2).split(" \\| ")[0]);
        assertNotNull(home.getAdapter().getView(2, null, home).findViewById(R.id.noDataTAF));
        assertTrue(TestHost.rowText(activity.getFragmentByName("Trip").metarListView, 0).startsWith("EGLL | London Heathrow"));

        String[] formats = {"Raw METAR only", "Raw TAF only", "Raw METAR and TAF"};
        for (String format : formats) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("user_selected_wxlist_format", format).commit();
            // The row is read right after each commit, so the format change has to take effect
            // without a new download.
            String row = TestHost.rowText(home, 0);
            // The wind group from the METAR shows in every format except TAF only, and "TAF KDEN"
            // in every format except METAR only.
            assertEquals(format, !format.contains("TAF only"), row.contains("24012G25KT"));
            assertEquals(format, !format.contains("METAR only"), row.contains("TAF KDEN"));
        }
    }
}
