/*
 * Tests the first start after TestHost.freshInstall: the dialogs shown, the single default Home
 * page, the UTC clock subtitle, and the outcome of each answer to the disclaimer.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void install() {
        TestHost.freshInstall();
    }

    @Test
    public void firstStartShowsDisclaimerHintDefaultPageAndClock() {
        MetamActivity activity = TestHost.launch().get();
        // Exactly two dialogs appear: the weather-maps access dialog first and the disclaimer
        // last, which makes it the latest alert dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.access_wx_maps_title),
                shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitle().toString());
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.eula_title), shadowOf(disclaimer).getTitle().toString());
        assertEquals(1, activity.getCount());
        assertEquals("Home", activity.getTextForPosition(0));
        // The clock subtitle reads "HH:mm yyyy-MM-dd" followed by Z.
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().matches("\\d\\d:\\d\\d \\d{4}-\\d\\d-\\d\\dZ"));

        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the change log, shown once the disclaimer is accepted, appear as the latest
        // dialog.
        TestHost.idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                .startsWith(activity.getString(R.string.whats_new_title)));
    }

    @Test
    public void decliningTheDisclaimerClosesTheApp() {
        MetamActivity activity = TestHost.launch().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        // The negative answer finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
