/*
 * Tests for the screens reached from the main menu: help with the change log, the donation screen,
 * and settings export and import. The open helper taps a menu item, checks that the next started
 * intent names the expected activity class, and builds that activity from the same intent. Each
 * test starts from TestHost.freshInstall and its own launch.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvato.metam.utils.ChangeLogDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    private static <T extends android.app.Activity> T open(MetamActivity activity, int menuId, Class<T> screen) {
        TestHost.tapMenu(activity, menuId);
        // getNextStartedActivity removes the intent it returns, so each open reads only the intent
        // started by its own tap.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void helpAndTheChangeLogShowTheirTexts() {
        TestHost.freshInstall();
        MetamActivity activity = TestHost.launch().get();
        HelpActivity help = open(activity, R.id.menu_appHelp, HelpActivity.class);
        // The help text is reached by position: the first child of the content view is a container
        // whose first child is the TextView starting with "Pages".
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().startsWith("Pages"));
        assertEquals(help.getString(R.string.help_title), help.getSupportActionBar().getTitle());

        new ChangeLogDialog(activity).show();
        // The change log title is the whats-new string followed by " 12.1", so this expectation
        // moves with that version text.
        assertEquals(activity.getString(R.string.whats_new_title) + " 12.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void theSupportScreenOffersADonationThatBillingLeavesUnpaid() {
        TestHost.freshInstall();
        MetamActivity activity = TestHost.launch().get();
        DonationsActivity support = open(activity, R.id.menu_support, DonationsActivity.class);
        View donate = support.findViewById(R.id.donationsButton);
        assertEquals(View.VISIBLE, donate.getVisibility());
        // Under Robolectric the purchase does not complete, so the click shows the
        // donation_not_completed toast and the button stays visible.
        donate.performClick();
        assertEquals(support.getString(R.string.donation_not_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, donate.getVisibility());
        assertEquals(support.getString(R.string.support_dialog_msg), ((TextView) support.findViewById(R.id.donationsMessage)).getText().toString());
    }

    @Test
    public void exportedSettingsAndPagesComeBackOnImport() {
        TestHost.freshInstall();
        MetamActivity activity = TestHost.launch().get();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences pages = activity.getPreferences(0);
        // commit writes synchronously, so the export that follows sees the two pages.
        pages.edit().putString("PageOrder", "Home,Work").putString("Work", "KDEN,KSFO").commit();

        ImportExportSettings backup = open(activity, R.id.menu_settingsImportExport, ImportExportSettings.class);
        backup.findViewById(R.id.btnExport).performClick();
        // Both stores are changed after the export; the import has to undo each change. The
        // settings are never set before the export, so the expected Celsius and 25 values are the
        // ones in effect when the export ran.
        settings.edit().putString("user_selected_temp_unit", "Fahrenheit (°F)").putInt("pref_gust_highlight_red", 40).commit();
        // Work is removed and PageOrder is cut back to Home; the import has to restore both keys.
        pages.edit().putString("PageOrder", "Home").remove("Work").commit();

        backup.findViewById(R.id.btnImport).performClick();
        assertEquals(backup.getString(R.string.settings_imported), ((TextView) backup.findViewById(R.id.importExportStatus)).getText().toString());
        assertEquals("Celsius (°C)", settings.getString("user_selected_temp_unit", ""));
        assertEquals(25, settings.getInt("pref_gust_highlight_red", 0));
        assertEquals("Home,Work", pages.getString("PageOrder", ""));
        assertEquals("KDEN,KSFO", pages.getString("Work", ""));
    }
}
