/*
 * Checks the sliding side menu of the main screen. The home item shows it, group headers fold and
 * unfold their item lists, and a chart item starts the chart screen with its chart type. After
 * pause, stop and destroy, a relaunched activity shows the same fold state, so that state is kept
 * across activity instances.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calvato.metam.sidemenu.WeatherChartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @Test
    public void homeOpensTheMenuWhoseGroupsFoldAndStaySoAndWhoseItemsStartScreens() {
        TestHost.freshInstall();
        ActivityController<MetamActivity> controller = TestHost.launch();
        MetamActivity activity = controller.get();
        View menu = activity.findViewById(R.id.menu_frame);
        // The menu stays hidden until the home item is tapped.
        assertFalse(menu.isShown());

        TestHost.tapMenu(activity, android.R.id.home);
        assertTrue(menu.isShown());
        View advisories = activity.findViewById(R.id.us_advisories_linearlayout);
        assertTrue(advisories.isShown());
        // Each click on the header toggles its item list, first to GONE and then back to VISIBLE.
        activity.findViewById(R.id.us_advisories).performClick();
        assertEquals(View.GONE, advisories.getVisibility());
        activity.findViewById(R.id.us_advisories).performClick();
        assertEquals(View.VISIBLE, advisories.getVisibility());
        // Folds the second group, which is checked after the restart.
        activity.findViewById(R.id.jep_group_button).performClick();

        activity.findViewById(R.id.us_adds_sigmet).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeatherChartActivity.class.getName(), started.getComponent().getClassName());
        // The chart type travels as an int extra, and the -1 default would show that the extra is
        // missing.
        assertEquals(3, started.getIntExtra("chart_type", -1));

        controller.pause().stop().destroy();
        MetamActivity restarted = TestHost.launch().get();
        // After the relaunch the folded group is still GONE and the reopened one is still VISIBLE.
        assertEquals(View.GONE, restarted.findViewById(R.id.jep_group).getVisibility());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.us_advisories_linearlayout).getVisibility());
    }
}
