/*
 * Tests for the station details screen opened from the main list: the METAR/TAF tab, the NOTAM
 * tab, the forecast tab, sharing, the map launch and the clock subtitle. Setup stores one Home
 * page with KDEN, KBDU, ZZZZ and EDDF, then waits until getIsAppLaunch is false so the rows exist.
 * The open helper finds the row whose text starts with the ICAO, clicks it, takes the intent the
 * main activity started and builds DetailPagerActivity from it. share calls the share menu handler
 * directly and returns the intent it started; both helpers read the started intent right after the
 * action that produced it.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.calvato.metam.map.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private MetamActivity main;

    @Before
    public void start() {
        TestHost.freshInstall();
        TestHost.savePages("Home", "KDEN,KBDU,ZZZZ,EDDF");
        main = TestHost.launch().get();
        TestHost.waitUntil(() -> !main.getIsAppLaunch());
    }

    /** Taps the row of the station on the main screen; the details open as the tap starts them. */
    private ActivityController<DetailPagerActivity> open(String icao) {
        ListView list = main.getFragmentByName("Home").metarListView;
        int row = 0;
        // Rows are scanned from the top until one starts with the ICAO, so the station has to be
        // on the Home page.
        while (!TestHost.rowText(list, row).startsWith(icao)) {
            row++;
        }
        // getChildAt(row) needs the row to be a laid-out child of the list; position and id are
        // both passed as the row index.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent details = shadowOf(main).getNextStartedActivity();
        ActivityController<DetailPagerActivity> controller = Robolectric.buildActivity(DetailPagerActivity.class, details).setup();
        // Idling lets work posted by the tabs run before the caller reads their views.
        TestHost.idle();
        return controller;
    }

    private static String text(DetailPagerActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static Intent share(DetailPagerActivity details) {
        // An ActionMenuItem carrying menu_share is handed to onOptionsItemSelected, the same path
        // a tap on the share item takes.
        details.onOptionsItemSelected(new ActionMenuItem(details, 0, R.id.menu_share, 0, 0, "Share"));
        return shadowOf(details).getNextStartedActivity();
    }

    @Test
    public void theMetarTafTabShowsTheReportsAndOpensTheTafPages() {
        DetailPagerActivity details = open("KDEN").get();
        assertEquals("Denver International", details.getSupportActionBar().getTitle());
        assertTrue(text(details, R.id.rawMETARinTAF).startsWith("KDEN "));
        // The raw METAR is styled text: at least one span falls in the first 200 characters.
        assertTrue(((Spanned) ((TextView) details.findViewById(R.id.rawMETARinTAF)).getText()).getSpans(0, 200, Object.class).length > 0);
        assertTrue(text(details, R.id.rawTAF).startsWith("TAF KDEN"));
        details.findViewById(R.id.translatedTAF).performClick();
        assertEquals("http://www.aviationweather.gov/adds/tafs/index.php?std_trans=translated&station_ids=KDEN",
                shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.showTDA).performClick();
        // Both buttons open web pages whose URLs carry the station ID, KDEN here.
        assertEquals("http://aviationweather.gov/taf/board?format=expanded&ids=KDEN", shadowOf(details).getNextStartedActivity().getDataString());

        Intent shared = share(details);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // (?s) lets .* cross line breaks; the shared text is "METAR:", the raw METAR, a blank
        // line, "TAF:" and the raw TAF.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)METAR:\nKDEN .*\n\nTAF:\nTAF KDEN .*"));

        DetailPagerActivity frankfurt = open("EDDF").get();
        assertTrue(text(frankfurt, R.id.decodedSnowtam).startsWith("RWY 25C: \n     Wet or Water Patches"));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection for every later open in this test:
        // the two web buttons are hidden while the cached TAF is still shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        DetailPagerActivity offline = open("KDEN").get();
        assertEquals(View.GONE, offline.findViewById(R.id.translatedTAF).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.showTDA).getVisibility());
        assertTrue(text(offline, R.id.rawTAF).startsWith("TAF KDEN"));
        // KBDU has no cached TAF, and its shared text must not contain the word "null".
        assertFalse(share(open("KBDU").get()).getStringExtra(Intent.EXTRA_TEXT).contains("null"));
    }

    @Test
    public void withoutACachedTafTheTafsWithin50NmAreShown() {
        DetailPagerActivity boulder = open("KBDU").get();
        // Without a cached TAF the title changes only after a search for nearby TAFs, so the test
        // waits for it.
        TestHost.waitUntil(() -> text(boulder, R.id.rawTAFTitle).startsWith("Most recent"));
        assertEquals("Most recent TAFs within 50 NM of KBDU:", text(boulder, R.id.rawTAFTitle));
        assertTrue(text(boulder, R.id.rawTAF).contains("TAF KBJC"));
        assertTrue(text(boulder, R.id.rawTAF).contains("TAF KDEN"));

        DetailPagerActivity unknown = open("ZZZZ").get();
        // The unknown ID ends with "TAF not available" as its TAF text.
        TestHost.waitUntil(() -> text(unknown, R.id.rawTAF).startsWith("TAF not available"));
    }

    @Test
    public void theNotamTabShowsCardsWithTheirDatesAndStatesAndSharesThem() {
        DetailPagerActivity details = open("KDEN").get();
        ListView cards = (ListView) details.findViewById(R.id.notamList);
        assertTrue(text(details, R.id.notamValidDate).startsWith("As of: "));
        // The adapter holds two rows besides the four NOTAM cards; with the newest card at
        // position 1 and the expired one at 4, the cards fill positions 1 to 4.
        assertEquals(4, cards.getAdapter().getCount() - 2);
        String newest = TestHost.rowText(cards, 1);
        assertTrue(newest, newest.startsWith("Effective In 2"));
        // The long date format looks like "05 Dec 2013 14:00Z/07:00L", followed by a "To:" line.
        assertTrue(newest, newest.matches("(?s).*From: \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\dZ/\\d\\d:\\d\\dL\nTo: .*"));
        assertTrue(TestHost.rowText(cards, 2).startsWith("Active Now"));
        assertTrue(TestHost.rowText(cards, 3).startsWith("Active Now"));
        assertTrue(TestHost.rowText(cards, 3).contains("(Estimated)"));
        assertTrue(TestHost.rowText(cards, 4).startsWith("NOTAM expired"));
        // A card's own share icon shares only that card, starting with its NOTAM ID.
        cards.getAdapter().getView(2, null, cards).findViewById(R.id.notamShareIcon).performClick();
        assertTrue(shadowOf(details).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("!DEN 12/045"));
        ((ViewPager) details.findViewById(R.id.detail_pager)).setCurrentItem(1);
        // On the NOTAM tab the share menu shares every NOTAM under a "NOTAMs:" heading, starting
        // with the newest card.
        assertTrue(share(details).getStringExtra(Intent.EXTRA_TEXT).startsWith("NOTAMs:\n!DEN 12/052"));

        // The short date format switches the From line to the "2013-12-05 14:00Z" form.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_notam_use_short_date_format", true).commit();
        DetailPagerActivity frankfurt = open("EDDF").get();
        ListView single = (ListView) frankfurt.findViewById(R.id.notamList);
        assertTrue(TestHost.rowText(single, 1).matches("(?s)Effective.*From: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\dZ.*A2201/26.*"));

        DetailPagerActivity boulder = open("KBDU").get();
        // For KBDU the card list is hidden and the FAA search page for the station is loaded in
        // the web view.
        assertEquals(View.GONE, boulder.findViewById(R.id.notamList).getVisibility());
        assertEquals("http://www.faa.gov/mobile/index.cfm?event=notams.dosearch&airportCode=KBDU",
                shadowOf((WebView) boulder.findViewById(R.id.notamWebView)).getLastLoadedUrl());
    }

    @Test
    public void theNotamSettingsOrderTheCardsAndCanLeaveTheTabOut() {
        // With both ordering preferences set and a fresh download, the order flips: 11/210 comes
        // first and 12/052 last.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_notam_list_order", true)
                .putBoolean("pref_notam_sort_date", true).commit();
        TestHost.tapMenu(main, R.id.menu_refreshData);
        AddStationsTest.waitForDownload(main);
        ListView cards = (ListView) open("KDEN").get().findViewById(R.id.notamList);
        assertTrue(TestHost.rowText(cards, 1).contains("!DEN 11/210"));
        assertTrue(TestHost.rowText(cards, 4).contains("!DEN 12/052"));

        // With NOTAMs turned off the pager has only two tabs, no NOTAM list is inflated, and the
        // forecast web view is still there.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_show_notam", false).commit();
        DetailPagerActivity details = open("KDEN").get();
        assertEquals(2, ((ViewPager) details.findViewById(R.id.detail_pager)).getAdapter().getCount());
        assertNull(details.findViewById(R.id.notamList));
        assertTrue(details.findViewById(R.id.webView_forecast) != null);
    }

    @Test
    public void theForecastTabMapButtonAndClock() {
        ActivityController<DetailPagerActivity> controller = open("KDEN");
        DetailPagerActivity details = controller.get();
        // The forecast URL is built from the station's latitude and longitude.
        assertEquals("http://mobile.weather.gov/index.php?lat=39.8617&lon=-104.673",
                shadowOf((WebView) details.findViewById(R.id.webView_forecast)).getLastLoadedUrl());
        // EDDF's pager also has only two tabs, even with NOTAMs shown.
        assertEquals(2, ((ViewPager) open("EDDF").get().findViewById(R.id.detail_pager)).getAdapter().getCount());

        details.onOptionsItemSelected(new ActionMenuItem(details, 0, R.id.menu_map_location, 0, 0, "Map"));
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("KDEN", map.getStringExtra("icao"));
        // The coordinates extra is "longitude,latitude", the reverse of the order in the forecast
        // URL.
        assertEquals("-104.673,39.8617", map.getStringExtra("coordinates"));

        String clock = details.getSupportActionBar().getSubtitle().toString();
        assertTrue(clock.matches("\\d\\d:\\d\\d \\d{4}-\\d\\d-\\d\\dZ"));
        // The subtitle is cleared by hand and the main looper is moved one second on; the clock
        // has to write it again.
        details.getSupportActionBar().setSubtitle("");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(details.getSupportActionBar().getSubtitle().toString().isEmpty());
        controller.pause();
        details.getSupportActionBar().setSubtitle("");
        // While paused, two seconds pass and the subtitle stays empty, so the clock stops on pause
        // and starts again on resume.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("", details.getSupportActionBar().getSubtitle().toString());
        controller.resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(details.getSupportActionBar().getSubtitle().toString().isEmpty());
    }

    @Test
    public void aForecastWithoutCoordinatesSaysSo() {
        // KXYZ is stored and downloaded without coordinates, so opening its details shows the
        // coordinates_missing toast.
        main.getPreferences(0).edit().putString("Home", "KDEN,KXYZ").commit();
        TestHost.tapMenu(main, R.id.menu_refreshData);
        AddStationsTest.waitForDownload(main);
        open("KXYZ");
        assertEquals(main.getString(R.string.coordinates_missing), ShadowToast.getTextOfLatestToast());
    }
}
