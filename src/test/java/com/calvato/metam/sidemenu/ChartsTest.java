/*
 * Robolectric tests that open chart screens from the main screen's side menu and check captions,
 * fetched image addresses, the web view fallback, swipe navigation, favourites, hint dialogs and
 * the UTC clock. Each test starts from a fresh install. open() builds the chart activity from the
 * intent the click produced and fills a MenuBuilder, and tap() and choose() then select items from
 * it. shows() waits for the request and then for the drawn image, so a caption asserted before it
 * checks the selection rather than the download.
 */
package com.calvato.metam.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.calvato.metam.MetamActivity;
import com.calvato.metam.R;
import com.calvato.metam.TestHost;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
    /**
     * Prefix shared by most expected addresses; shows() matches whole addresses, so prefix and
     * suffix must join to the exact requested string.
     */
    private static final String AWC = "http://www.aviationweather.gov";
    /**
     * Reassigned in the AIRMET test so that later open() calls click the relaunched main screen.
     */
    MetamActivity main;
    WeatherChartActivity chart;
    /**
     * Recreated by every open(), so item lookups always refer to the current chart screen.
     */
    Menu menu;

    @Before
    public void start() {
        // ImageLoader is a process-wide singleton, so a configuration left by an earlier test
        // would otherwise carry into this one.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        TestHost.freshInstall();
        main = TestHost.launch().get();
    }

    /** Taps the side menu item; the chart screen opens as the tap starts it, with its action bar. */
    void open(int sideMenuItem) {
        // The click only records the start intent; getNextStartedActivity removes it from the
        // queue, so each open() must follow exactly one click.
        main.findViewById(sideMenuItem).performClick();
        chart = Robolectric.buildActivity(WeatherChartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The test builds its own menu and asks the activity to fill it through its panel
        // callback; tap() and choose() find items by id in this instance.
        menu = new MenuBuilder(chart);
        chart.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Runs work the activity posted while starting, such as hint dialogs and the first image
        // load.
        TestHost.idle();
    }

    void tap(int action) {
        chart.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(action));
        TestHost.idle();
    }

    /**
     * The action is tapped first, as a user would open its submenu, then the item at a zero-based
     * submenu index is selected; on the SIGMET screen index 3 gives "Icing".
     */
    void choose(int action, int index) {
        tap(action);
        chart.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(action).getSubMenu().getItem(index));
        TestHost.idle();
    }

    /**
     * Holds chart labels and also messages such as a product being unavailable for a region.
     */
    String caption() {
        return ((TextView) chart.findViewById(R.id.chart_message)).getText().toString();
    }

    /** Waits until the chart with the URL was fetched and shows. */
    void shows(String url) {
        // A request counts only as a whole line or as the final entry, so checking F00 cannot
        // match a longer address that begins with it.
        TestHost.waitUntil(() -> TestHost.requests().contains(url + "\n") || TestHost.requests().endsWith(url));
        // Both conditions are needed: the drawable appears before the progress bar is hidden.
        TestHost.waitUntil(() -> ((ImageView) chart.findViewById(R.id.chartViewer)).getDrawable() != null
                && chart.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /** A fling over the chart from (x, y) by (dx, dy). */
    void swipe(int dx, int dy) {
        View view = chart.findViewById(R.id.chartViewer);
        long t = SystemClock.uptimeMillis();
        // Fixed start point; swipe(-200, 0) goes from x 160 through 60 to -40.
        float x = 160, y = 200;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The midpoint move and the 10 ms steps give the gesture a distance and a speed to be read
        // as a fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        TestHost.idle();
    }

    /**
     * The same web view shows animated loops and HTML pages, so this returns whichever was loaded
     * last.
     */
    String webPage() {
        return shadowOf((WebView) chart.findViewById(R.id.animGIFViewer)).getLastLoadedUrl();
    }

    @Test
    public void productListsShowTheirFirstProductAndLoadAnotherOne() {
        open(R.id.us_adds_sigmet);
        assertEquals("SIGMETs", chart.getSupportActionBar().getTitle());
        assertEquals("All SIGMETs", caption());
        shows(AWC + "/adds/data/airmets/sigmets_all.gif");
        // Index 3 of the left submenu is "Icing"; the caption changes at once, and the matching
        // image follows.
        choose(R.id.menu_left_action, 3);
        assertEquals("Icing", caption());
        shows(AWC + "/adds/data/airmets/sigmets_ice.gif");

        open(R.id.ak_aawu_forecasts);
        choose(R.id.menu_left_action, 2);
        assertEquals("Freezing level", caption());
        shows("http://aawu.arh.noaa.gov/fcst/fzlvl.gif");

        open(R.id.ops_nat);
        shows(AWC + "/data/products/nat/nat_east.gif");
        // On the NAT screen this item leads to a page, not an image, so the web view becomes
        // visible instead.
        choose(R.id.menu_left_action, 2);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.animGIFViewer).getVisibility());
        assertEquals("https://www.notams.faa.gov/common/nat.html", webPage());
    }

    @Test
    public void chartsByTimeSwipeToTheNextAndThePreviousTime() {
        open(R.id.us_adds_surface_prog);
        shows(AWC + "/data/products/progs/F00_wpc_prog.gif");
        // A leftward swipe steps forward in time: Analysis (F00) becomes "6 hr prog" (F06).
        swipe(-200, 0);
        assertEquals("6 hr prog", caption());
        shows(AWC + "/data/products/progs/F06_wpc_prog.gif");
        swipe(-200, 0);
        // One step forward and one back ends on the same time, so the two directions are inverses.
        swipe(200, 0);
        assertEquals("6 hr prog", caption());

        open(R.id.global_eur_surface);
        // The step depends on the product: here one forward swipe jumps from the first chart to
        // +24 hr.
        swipe(-200, 0);
        assertEquals("+24 hr", caption());
        shows("http://www.metoffice.gov.uk/data/charts/surface_T24.gif");
    }

    @Test
    public void neighbouringMapsAreSwipedTo() {
        open(R.id.us_adds_metar);
        choose(R.id.menu_left_action, 2);
        assertEquals("Southwest", caption());
        // From "Southwest", a leftward swipe moves to "Southern Plains" and a downward one then to
        // "Central Rockies".
        swipe(-200, 0);
        assertEquals("Southern Plains", caption());
        shows(AWC + "/adds/data/metars/sp_metars.gif");
        swipe(0, 200);
        assertEquals("Central Rockies", caption());

        open(R.id.us_adds_satellite);
        choose(R.id.menu_right_action, 5);
        assertEquals("Visible - Southwest", caption());
        // An upward swipe from this region leaves the caption unchanged, while a downward one
        // reaches "Great Basin".
        swipe(0, -200);
        assertEquals("Visible - Southwest", caption());
        swipe(0, 200);
        assertEquals("Visible - Great Basin", caption());
        shows(AWC + "/adds/data/satellite/latest_gb_vis.jpg");

        open(R.id.ak_aawu_obs);
        choose(R.id.menu_left_action, 1);
        swipe(200, 0);
        assertEquals("Southcentral", caption());
        shows("http://aawu.arh.noaa.gov/obs/sc_obs.gif");
    }

    @Test
    public void usRadarShowsStillImagesAndAnimatesALoop() {
        open(R.id.us_radar);
        shows("http://radar.weather.gov/ridge/Conus/RadarImg/latest_radaronly.gif");
        // Item 13 disables the middle action and item 6 ("Northeast") enables it again, so the
        // action depends on the selected region.
        choose(R.id.menu_left_action, 13);
        assertFalse(menu.findItem(R.id.menu_middle_action).isEnabled());
        choose(R.id.menu_left_action, 6);
        assertEquals("Northeast", caption());
        shows("http://radar.weather.gov/ridge/Conus/RadarImg/northeast.gif");
        assertTrue(menu.findItem(R.id.menu_middle_action).isEnabled());
        // The middle action plays the region's loop in the web view rather than in the image view.
        tap(R.id.menu_middle_action);
        assertEquals(View.VISIBLE, chart.findViewById(R.id.animGIFViewer).getVisibility());
        assertEquals("http://radar.weather.gov/ridge/Conus/Loop/northeast_loop.gif", webPage());
    }

    @Test
    public void productsByLocation() {
        open(R.id.global_satellite);
        // The right menu picks the region and the left one the product; the caption joins them as
        // "product - region".
        choose(R.id.menu_right_action, 1);
        choose(R.id.menu_left_action, 1);
        assertEquals("Infrared - Europe and Africa", caption());
        shows("http://www.ssd.noaa.gov/imagery/global/euaf_ir.jpg");

        open(R.id.global_satellite_euafrica);
        choose(R.id.menu_right_action, 2);
        shows("http://oiswww.eumetsat.org/IPPS/html/latestImages/EUMETSAT_MSG_VIS006-africa.jpg");

        open(R.id.global_satellite_other);
        choose(R.id.menu_left_action, 2);
        // An unavailable product reports it in the caption instead of loading an image.
        assertEquals("Water Vapor image is not available for this region.", caption());
        choose(R.id.menu_right_action, 6);
        assertEquals("Water vapour - Indonesia", caption());
        shows("http://aviation.bmkg.go.id/latest/MTSAT_WV_Indonesia.png");
    }

    @Test
    public void chartsByProductAltitudeAndTime() {
        open(R.id.us_adds_upper_air);
        shows(AWC + "/adds/data/winds/ruc00hr_sfc_wind.gif");
        // Left advances time and down raises altitude: the surface wind at 00 hr becomes 3,000 ft
        // at +3 hr (030 and 03 in the address).
        swipe(-200, 0);
        swipe(0, 200);
        assertEquals("Wind - 3,000 ft - +3 hr", caption());
        shows(AWC + "/adds/data/winds/ruc03hr_030_wind.gif");

        open(R.id.global_upper_air);
        // Middle item 7 raises a toast about the Americas' maximum level; picking Europe
        // afterwards gives an FL450 caption.
        choose(R.id.menu_middle_action, 7);
        assertEquals(chart.getString(R.string.americas_max_fl_available), ShadowToast.getTextOfLatestToast());
        choose(R.id.menu_left_action, 1);
        assertEquals("Europe - FL450 - 24 hr", caption());

        open(R.id.us_adds_gtg);
        swipe(0, 200);
        assertEquals("FL150 - Analysis", caption());
        shows(AWC + "/data/products/turbulence/F00_gtg_FL150.gif");

        // The country must be stored before open() because the screen reads it when it starts; it
        // then appears in both caption and address.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("user_selected_wxchart_jep_country", "United States").commit();
        open(R.id.jep_icing);
        swipe(-200, 0);
        assertEquals("Icing - United States - FL050 - +12 hr", caption());
        shows("http://wx.jeppesen.com/charts/usa/icing_050_12.gif");
    }

    @Test
    public void airmetEuropeSigwxAndHighSigwxCharts() {
        TestHost.savePages("Home", "KDEN");
        MetamActivity withPages = TestHost.launch().get();
        // The G-AIRMET addresses are built from these times, so the chart is opened only once they
        // are loaded.
        TestHost.waitUntil(() -> withPages.getAIRMETTimes() != null);
        main = withPages;
        open(R.id.us_adds_airmet);
        String now = withPages.getAIRMETTimes().get(0);
        assertEquals(5, withPages.getAIRMETTimes().size());
        shows(AWC + "/data/products/gairmet/combined/" + now + "_gairmet_ifr.gif");
        swipe(-200, 0);
        assertEquals("IFR - +3 hr", caption());
        // The forward swipe uses the second loaded time, with the caption "+3 hr".
        shows(AWC + "/data/products/gairmet/combined/" + withPages.getAIRMETTimes().get(1) + "_gairmet_ifr.gif");

        open(R.id.global_eur_ua);
        choose(R.id.menu_left_action, 2);
        swipe(-200, 0);
        assertEquals("250 hPa - 06Z", caption());
        shows("http://192.36.76.235/tor/PWBD25_2ARO_0600.gif");

        open(R.id.global_high_sigwx);
        // The expected issue follows the current UTC hour: hour 21 or 1 gives "12", 5 gives "18",
        // 10 gives "00" and 15 gives "06".
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        String issue = hour < 2 || hour >= 20 ? "12" : hour < 8 ? "18" : hour < 14 ? "00" : "06";
        shows(AWC + "/data/products/swh/sigwx_A_" + issue + "_CL_new.gif");
        // After the middle action the caption is empty; the test waits for the progress bar so no
        // load is still running when it ends.
        tap(R.id.menu_middle_action);
        assertEquals("", caption());
        TestHost.waitUntil(() -> chart.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void theStarKeepsFavouritesAndHintsStopAfterDoNotShowAgain() {
        open(R.id.us_adds_surface_prog);
        AlertDialog hint = TestHost.dialogWith(chart.getString(R.string.chart_horz));
        // The positive button dismisses the hint; reopening the same chart below shows no new
        // dialog.
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        shows(AWC + "/data/products/progs/F00_wpc_prog.gif");
        tap(R.id.menu_favorite);
        // Favourites are saved as "group;caption;address", and the star item's title switches to
        // remove.
        assertEquals("Surface progs;Analysis;" + AWC + "/data/products/progs/F00_wpc_prog.gif",
                PreferenceManager.getDefaultSharedPreferences(chart).getString("FavoriteCharts", ""));
        assertEquals(chart.getString(R.string.remove_from_favorites), menu.findItem(R.id.menu_favorite).getTitle());

        int shown = ShadowAlertDialog.getShownDialogs().size();
        // The count of shown dialogs stays the same and the star is still set, so both the hint
        // choice and the favourite persist.
        open(R.id.us_adds_surface_prog);
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(chart.getString(R.string.remove_from_favorites), menu.findItem(R.id.menu_favorite).getTitle());
        tap(R.id.menu_favorite);
        // Removing the only favourite leaves an empty string.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(chart).getString("FavoriteCharts", ""));
        open(R.id.us_adds_upper_air);
        // A different chart still shows exactly one new dialog.
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void theChartScreenShowsTheUtcClock() {
        open(R.id.us_adds_pirep);
        // Subtitle format is hours:minutes, then the date, then "Z".
        assertTrue(chart.getSupportActionBar().getSubtitle().toString().matches("\\d\\d:\\d\\d \\d{4}-\\d\\d-\\d\\dZ"));
        chart.getSupportActionBar().setSubtitle("");
        // The subtitle is cleared first, so a non-empty one ending in "Z" shows that the tick
        // broadcast rewrote it.
        chart.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TestHost.idle();
        assertTrue(chart.getSupportActionBar().getSubtitle().toString().endsWith("Z"));
    }
}
