/*
 * Sorts a page of saved stations by id and by airport name, reorders it by dragging in the list
 * manager, and checks that the saved "Home" string and the shown rows agree and survive a restart.
 * The page is seeded with TestHost.savePages before launch. Each launch waits for getIsAppLaunch
 * to turn false, so the start-up load has filled the list before any menu tap. An empty "Home"
 * string stays empty after a sort.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.terlici.dragndroplist.DragNDropListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SortAndReorderTest {

    /**
     * Joins the first four characters of each row's text with commas, so the result compares
     * directly with the saved "Home" string. Every row needs at least four characters of text, or
     * substring throws.
     */
    private static String firstColumn(MetamActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < activity.getFragmentByName("Home").metarListView.getAdapter().getCount(); i++) {
            sb.append(i > 0 ? "," : "").append(TestHost.rowText(activity.getFragmentByName("Home").metarListView, i).substring(0, 4));
        }
        return sb.toString();
    }

    /** Drags a row by its handle and lets it go over another row. */
    private static void drag(DragNDropListView list, int from, int to, int handle) {
        View grip = list.getChildAt(from).findViewById(handle);
        Rect at = new Rect();
        grip.getDrawingRect(at);
        // Converts the handle's own rect into list coordinates, so the down event lands on the
        // handle's centre.
        list.offsetDescendantRectToMyCoords(grip, at);
        // The drop point is the vertical middle of the target row. For example, a row with top 0
        // and height 80 gives y 40.
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        // One down time shared by all three events, with event times 100 and 200 ms later, makes
        // them a single gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, at.centerX(), toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at.centerX(), toY, 0));
    }

    @Test
    public void thePageIsSortedAndReorderedAndTheOrderStaysAfterARestart() {
        TestHost.freshInstall();
        TestHost.savePages("Home", "KSFO,KDEN,KORD");
        ActivityController<MetamActivity> controller = TestHost.launch();
        final MetamActivity activity = controller.get();
        TestHost.waitUntil(() -> !activity.getIsAppLaunch());

        TestHost.tapMenu(activity, R.id.menu_sortAlphaICAO);
        // Sorting by id saves the new order as well as showing it.
        assertEquals("KDEN,KORD,KSFO", activity.getPreferences(0).getString("Home", ""));
        assertEquals("KDEN,KORD,KSFO", firstColumn(activity));
        TestHost.tapMenu(activity, R.id.menu_sortAlphaAirportName);
        // Sorting by name orders Chicago O'Hare, Denver and San Francisco, which gives
        // KORD,KDEN,KSFO.
        assertEquals("KORD,KDEN,KSFO", firstColumn(activity));

        // With the handle side set to false, rows carry only the left handle, and the assert below
        // checks that the right one is absent.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_drag_handle_side", false).commit();
        TestHost.tapMenu(activity, R.id.menu_manageList);
        DragNDropListView list = ((AirportListOrderFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).list;
        assertNull(list.getChildAt(0).findViewById(R.id.drag_touch_target_right));
        // Drags the third row, KSFO, over the first row, which gives KSFO,KORD,KDEN.
        drag(list, 2, 0, R.id.drag_touch_target_left);
        activity.onBackPressed();
        // Leaving with back and then idling puts the dragged order into both "Home" and the shown
        // list.
        TestHost.idle();
        assertEquals("KSFO,KORD,KDEN", activity.getPreferences(0).getString("Home", ""));
        assertEquals("KSFO,KORD,KDEN", firstColumn(activity));

        controller.pause().stop().destroy();
        final MetamActivity restarted = TestHost.launch().get();
        TestHost.waitUntil(() -> !restarted.getIsAppLaunch());
        assertEquals("KSFO,KORD,KDEN", firstColumn(restarted));

        // An empty "Home" string is sorted without error and stays empty.
        restarted.getPreferences(0).edit().putString("Home", "").commit();
        TestHost.tapMenu(restarted, R.id.menu_sortAlphaAirportName);
        assertEquals("", restarted.getPreferences(0).getString("Home", ""));
    }
}
