/*
 * Robolectric tests for the favourite charts list, the list-then-web product screens, the Nav
 * Canada screen and plain web screens, each reached from the side menu. open() clicks the item,
 * checks that the started intent targets the expected screen and builds that screen through
 * setup(). Favourites live in one preference string: "|" separates entries and ";" separates
 * group, caption and address, and the list shows "group: caption".
 */
package com.calvato.metam.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvato.metam.MetamActivity;
import com.calvato.metam.R;
import com.calvato.metam.TestHost;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.terlici.dragndroplist.DragNDropListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FavouritesAndWebTest {
    /**
     * Forecast hour and file name are appended, e.g. PROG + "00_wpc_prog.gif".
     */
    private static final String PROG = "http://www.aviationweather.gov/data/products/progs/F";
    private MetamActivity main;

    @Before
    public void start() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        TestHost.freshInstall();
        main = TestHost.launch().get();
    }

    private <T extends android.app.Activity> ActivityController<T> open(int sideMenuItem, Class<T> screen) {
        main.findViewById(sideMenuItem).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Checking the class name first makes a wrong routing fail here instead of as a cast error
        // later.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        TestHost.idle();
        // The controller is returned so a caller can call get() or ignore the screen, as the
        // second Nav Canada open does.
        return controller;
    }

    @Test
    public void favouriteChartsAreListedShownFullScreenAndReordered() {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("FavoriteCharts",
                "Surface progs;Analysis;" + PROG + "00_wpc_prog.gif|Surface progs;6 hr prog;" + PROG + "06_wpc_prog.gif").commit();
        FavoriteChartsList favourites = open(R.id.favorite_charts, FavoriteChartsList.class).get();
        DragNDropListView list = (DragNDropListView) favourites.findViewById(android.R.id.list);
        assertEquals("Surface progs: Analysis", TestHost.rowText(list, 0));
        assertTrue(favourites.getSupportActionBar().getSubtitle().toString().endsWith("Z"));

        // The grip's rectangle is converted to list coordinates so the touch lands on row 1's drag
        // target.
        View grip = list.getChildAt(1).findViewById(R.id.drag_touch_target_right);
        Rect at = new Rect();
        grip.getDrawingRect(at);
        list.offsetDescendantRectToMyCoords(grip, at);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        // Releasing near the top of the list (y 2) moves row 1 above row 0, so "6 hr prog" becomes
        // the first row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at.centerX(), 2, 0));
        assertEquals("Surface progs: 6 hr prog", TestHost.rowText(list, 0));

        // Row 1 now holds Analysis; clicking it shows that chart full screen with "group: caption"
        // as the title.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        View chart = favourites.findViewById(R.id.chartImage);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals("Surface progs: Analysis", favourites.getSupportActionBar().getTitle());
        TestHost.waitUntil(() -> TestHost.requests().contains(PROG + "00_wpc_prog.gif"));
        // The first back only hides the full-screen chart and shows the list again; the second
        // leaves the screen.
        favourites.onBackPressed();
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        favourites.onBackPressed();
        // The stored string now has the dragged order, with the 6 hr prog entry first.
        assertEquals("Surface progs;6 hr prog;" + PROG + "06_wpc_prog.gif|Surface progs;Analysis;" + PROG + "00_wpc_prog.gif",
                PreferenceManager.getDefaultSharedPreferences(main).getString("FavoriteCharts", ""));

        // An empty favourites string shows the empty message instead of rows.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("FavoriteCharts", "").commit();
        FavoriteChartsList none = open(R.id.favorite_charts, FavoriteChartsList.class).get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.emptyMessage).getVisibility());
    }

    @Test
    public void webProductListsNavCanadaAndStatusPages() {
        ListWebActivity forecasts = open(R.id.us_adds_fa, ListWebActivity.class).get();
        ListView products = (ListView) forecasts.findViewById(R.id.viewList);
        assertEquals("Boston", ((TextView) products.getAdapter().getView(0, null, products)).getText().toString());
        // A null view is passed because only the position matters: position 2 loads the third
        // forecast page.
        products.performItemClick(null, 2, 2);
        WebView page = (WebView) forecasts.findViewById(R.id.viewWeb);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("http://www.aviationweather.gov/adds/fa/fa_chi.php", shadowOf(page).getLastLoadedUrl());
        // Back returns from the page to the product list within the same screen.
        forecasts.onBackPressed();
        assertEquals(View.VISIBLE, products.getVisibility());

        ListWebActivity airmets = open(R.id.ak_airmet, ListWebActivity.class).get();
        ((ListView) airmets.findViewById(R.id.viewList)).performItemClick(null, 1, 1);
        assertEquals("http://aawu.arh.noaa.gov/airmets/sc.php", shadowOf((WebView) airmets.findViewById(R.id.viewWeb)).getLastLoadedUrl());

        NavCanadaActivity navCanada = open(R.id.global_nav_canada, NavCanadaActivity.class).get();
        // The information dialog must be dismissed before the list responds.
        TestHost.dialogWith(navCanada.getString(R.string.info_nav_canada_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        ((ListView) navCanada.findViewById(R.id.listNavCanProducts)).performItemClick(null, 2, 2);
        // This product opens in an external browser through an ACTION_VIEW intent, not in the app.
        Intent browser = shadowOf(navCanada).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://flightplanning.navcanada.ca/", browser.getDataString());
        int dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        // Reopening shows no new dialog, so the information dialog appears only on the first
        // visit.
        open(R.id.global_nav_canada, NavCanadaActivity.class);
        assertEquals(dialogs, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());

        WebDisplayActivity rvr = open(R.id.us_rvr, WebDisplayActivity.class).get();
        assertEquals("US RVR Monitor", rvr.getSupportActionBar().getTitle());
        // This screen's content view holds the web view as its only child, loaded from the usRVR
        // string resource.
        WebView rvrPage = (WebView) ((android.view.ViewGroup) rvr.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(rvr.getString(R.string.usRVR), shadowOf(rvrPage).getLastLoadedUrl());
        assertEquals("US Airspace Status", open(R.id.ops_us_atc_status, WebDisplayActivity.class).get().getSupportActionBar().getTitle());
    }
}
