/*
 * Checks the bundled stations database after install: code lookups, nearest-airport search by
 * radius, and when a repeat install replaces the database. Each test first runs
 * TestHost.freshInstall and DbUtils.createDatabaseIfNotExists, so lookups answer from a newly
 * installed copy. The DBVersion default preference decides whether a later install call overwrites
 * the file.
 */
package com.calvato.sqliteassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.calvato.metam.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationsDatabaseTest {
    private Context context;

    @Before
    public void install() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs before createDatabaseIfNotExists so the database is installed from the state
        // freshInstall leaves.
        TestHost.freshInstall();
        DbUtils.createDatabaseIfNotExists(context);
    }

    @Test
    public void lookupsAnswerFromTheInstalledDatabase() {
        // Installing records the bundled version, "1", in the default preferences.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("DBVersion", ""));
        // Lower-case codes are accepted: "kden" finds Denver.
        assertEquals("Denver International", DbUtils.getAirportName("kden"));
        assertEquals("KDEN", DbUtils.getICAOForIATA("DEN"));
        // The result is "longitude,latitude", in that order.
        assertEquals("-104.673,39.8617", DbUtils.getAirportLongitudeLatitude("KDEN"));
        assertEquals("Europe/London", DbUtils.getAirportTimeZone("EGLL"));
        // Each entry of the name list contains a newline followed by a space.
        assertTrue(DbUtils.getAllAirportNames()[0].contains("\n "));
        // Unknown codes give an empty string, never null, for every lookup.
        assertEquals("", DbUtils.getAirportName("ZZZZ"));
        assertEquals("", DbUtils.getICAOForIATA("ZZZ"));
        assertEquals("", DbUtils.getAirportLongitudeLatitude("ZZZZ"));
        assertEquals("", DbUtils.getAirportTimeZone("ZZZZ"));
    }

    @Test
    public void nearestAirportsGrowWithTheRadius() {
        // The radius is a string with its unit. From Denver's own coordinates the first result is
        // KDEN itself.
        String[] near = DbUtils.getNearestAirports("39.8617", "-104.6731", "50 NM");
        assertEquals("KDEN - Denver International", near[0]);
        assertTrue(near.length >= 4);
        // Going from 50 to 75 NM must add airports. From 100 to 150 NM only "no fewer" is
        // required.
        assertTrue(DbUtils.getNearestAirports("39.8617", "-104.6731", "75 NM").length > near.length);
        assertTrue(DbUtils.getNearestAirports("39.8617", "-104.6731", "150 NM").length
                >= DbUtils.getNearestAirports("39.8617", "-104.6731", "100 NM").length);
        // Far from any airport, or with a null latitude, the result is null rather than an empty
        // array.
        assertNull(DbUtils.getNearestAirports("0", "0", "150 NM"));
        assertNull(DbUtils.getNearestAirports(null, "0", "50 NM"));
    }

    @Test
    public void databaseIsReplacedOnlyWhenTheBundledVersionGrows() throws Exception {
        // Removes KDEN from the installed copy, then installs again with the recorded version
        // unchanged.
        SQLiteDatabase db = DbUtils.getStaticDb(DbUtils.DB_STATION);
        db.delete("stations", "ICAO = ?", new String[]{"KDEN"});
        db.close();
        DbUtils.createDatabaseIfNotExists(context);
        // Still missing: an equal version leaves the edited database in place.
        assertEquals("", DbUtils.getAirportName("KDEN"));

        // A stored version below the bundled one makes the next install replace the file, so KDEN
        // returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DBVersion", "0").commit();
        DbUtils.createDatabaseIfNotExists(context);
        assertEquals("Denver International", DbUtils.getAirportName("KDEN"));
    }
}
