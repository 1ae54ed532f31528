/*
 * Tests the ways a download starts (the refresh menu item, a pull on the list and an expired
 * refresh interval on resume) and the behaviour without a network. metarDownloads counts logged
 * METAR requests for KDEN,KSFO, so each test compares counts before and after an action. spinner
 * and pull both reach the page layout as the list's grandparent.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    private static int metarDownloads() {
        // The limit -1 keeps trailing empty pieces, so a log holding the text twice splits into 3
        // pieces and counts 2.
        return TestHost.requests().split("dataSource=metars&stationString=KDEN,KSFO", -1).length - 1;
    }

    /** The pull-to-refresh progress bar above the page's list. */
    private static ProgressBar spinner(ListView list) {
        ViewGroup layout = (ViewGroup) list.getParent().getParent();
        // The progress bar is taken to be the last child of the page layout.
        return (ProgressBar) layout.getChildAt(layout.getChildCount() - 1);
    }

    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 60, 0));
        // The drag goes down to half the view's height plus 20, e.g. to y=420 on an 800-pixel
        // view, far enough to start a refresh.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 50, 20 + view.getHeight() / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 20 + view.getHeight() / 2, 0));
    }

    @Test
    public void theMenuItemPullingAndAnExpiredIntervalDownloadAgain() {
        TestHost.freshInstall();
        TestHost.savePages("Home", "KDEN,KSFO", "Texas", "KAUS");
        ActivityController<MetamActivity> controller = TestHost.launch();
        final MetamActivity activity = controller.get();
        TestHost.waitUntil(() -> !activity.getIsAppLaunch());
        int downloads = metarDownloads();
        ListView list = activity.getFragmentByName("Home").metarListView;

        TestHost.tapMenu(activity, R.id.menu_refreshData);
        // The spinner is visible right after the tap, before the download completes.
        assertEquals(View.VISIBLE, spinner(list).getVisibility());
        AddStationsTest.waitForDownload(activity);
        assertEquals(View.GONE, spinner(list).getVisibility());
        assertEquals(downloads + 1, metarDownloads());

        pull((View) list.getParent().getParent());
        assertEquals(View.VISIBLE, spinner(list).getVisibility());
        AddStationsTest.waitForDownload(activity);
        assertEquals(View.GONE, spinner(list).getVisibility());
        assertEquals(downloads + 2, metarDownloads());
        assertEquals(2, list.getAdapter().getCount());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("user_selected_refresh_frequency", "10 minutes").commit();
        controller.pause();
        // The fetch time is moved back while paused so that resume checks it: 9 minutes is inside
        // the 10-minute interval and downloads nothing.
        activity.setTimeLastHTTPDataFetch(System.currentTimeMillis() - 9 * 60000);
        controller.resume();
        TestHost.idle();
        assertEquals(downloads + 2, metarDownloads());
        controller.pause();
        // At 11 minutes the interval has passed and resume downloads once more.
        activity.setTimeLastHTTPDataFetch(System.currentTimeMillis() - 11 * 60000);
        controller.resume();
        AddStationsTest.waitForDownload(activity);
        assertEquals(downloads + 3, metarDownloads());
        // None of the refreshes changes the stored station lists.
        assertEquals("KDEN,KSFO", activity.getPreferences(0).getString("Home", ""));
        assertEquals("KAUS", activity.getPreferences(0).getString("Texas", ""));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void withoutANetworkTheAppSaysSoAndShowsTheCachedWeather() {
        TestHost.freshInstall();
        TestHost.savePages("Home", "KDEN,KSFO");
        ActivityController<MetamActivity> online = TestHost.launch();
        TestHost.waitUntil(() -> !online.get().getIsAppLaunch());
        // The online run downloads and caches the weather, then is torn down before the network is
        // removed.
        online.pause().stop().destroy();

        ConnectivityManager cm = (ConnectivityManager) online.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the new launch sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MetamActivity offline = TestHost.launch().get();
        assertEquals(offline.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
        ListView list = offline.getFragmentByName("Home").metarListView;
        // The cached rows still appear, with KSFO keeping its LIFR category.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(TestHost.rowText(list, 1).startsWith("KSFO | San Francisco International | LIFR"));

        TestHost.tapMenu(offline, R.id.menu_refreshData);
        // The refresh menu item also only repeats the no-connection toast.
        assertEquals(offline.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
    }
}
