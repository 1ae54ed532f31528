/*
 * Checks the weather cache end to end. It writes METARs, TAFs and NOTAMs for airports, then reads
 * them back per airport and updates a row in place. The cache needs the stations database
 * installed first, because cached METARs are filled with the station name from it.
 */
package com.calvato.sqliteassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.calvato.adds.METAR;
import com.calvato.adds.TAF;
import com.calvato.metam.TestHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest {

    @Test
    public void downloadIsStoredAndGivenBackPerAirport() throws Exception {
        TestHost.freshInstall();
        DbUtils.createDatabaseIfNotExists(RuntimeEnvironment.getApplication());
        // WeatherDataHandler is an inner class, so it needs a CachedWXData instance to be built.
        CachedWXData.WeatherDataHandler wxDB = new CachedWXData().new WeatherDataHandler(RuntimeEnvironment.getApplication());
        // Empties the cache so the counts below start from zero.
        wxDB.removeAllRows();

        METAR den = new METAR("KDEN");
        den.setRawText("KDEN 011753Z 24012KT 10SM FEW080 20/M05 A3001");
        den.setFlightCategory("VFR");
        den.setTempC(20f);
        den.addToSkyCondition("Few at 8000 ft");
        // Two METARs in one call: a filled one for KDEN and one for KSFO built with the second
        // constructor, which later reads back as "NO DATA".
        wxDB.addOrUpdateAirportWX(new ArrayList<METAR>(Arrays.asList(den, new METAR("KSFO", true))));
        assertEquals(2, wxDB.getAirportWXCount());

        TAF taf = new TAF();
        taf.setStationId("KDEN");
        taf.setRawText("TAF KDEN 011720Z 0118/0224 24012KT P6SM FEW080");
        wxDB.updateTAFsForAirports(Arrays.asList(taf));
        wxDB.updateNOTAMsForAirports(new ArrayList<String>(Arrays.asList("1753Z|KDEN|!DEN 12/001 DEN RWY 16R/34L CLSD")));

        // The name "Denver International" was never set on den, so it must come from the stations
        // database when the cached METAR is rebuilt.
        METAR cached = wxDB.updateMETARFromDB("KDEN");
        assertEquals("Denver International", cached.getStationName());
        assertEquals("VFR", cached.getFlightCategory());
        assertEquals(Arrays.asList("Few at 8000 ft"), cached.getSkyCondition());
        assertEquals(den.getRawText(), wxDB.getMETARForAirport("KDEN"));
        assertTrue(wxDB.getTAFForAirport("KDEN").contains("TAF KDEN 011720Z"));
        assertEquals("!DEN 12/001 DEN RWY 16R/34L CLSD", wxDB.getNOTAMForAirport("KDEN"));
        // The stored time comes back with an "As of: " prefix.
        assertEquals("As of: 1753Z", wxDB.getNOTAMTimeForAirport("KDEN"));
        assertEquals("NO DATA", wxDB.updateMETARFromDB("KSFO").getFlightCategory());
        assertEquals("", wxDB.getNOTAMForAirport("KSFO"));

        // An airport never cached gives null for its METAR but an empty string for its TAF.
        assertFalse(wxDB.IsAirportCached("KJFK"));
        assertNull(wxDB.updateMETARFromDB("KJFK"));
        assertEquals("", wxDB.getTAFForAirport("KJFK"));

        den.setFlightCategory("IFR");
        // Adding KDEN again overwrites its stored row, so the category read back is the new one.
        wxDB.addOrUpdateAirportWX(new ArrayList<METAR>(Arrays.asList(den)));
        assertEquals("IFR", wxDB.updateMETARFromDB("KDEN").getFlightCategory());
    }
}
