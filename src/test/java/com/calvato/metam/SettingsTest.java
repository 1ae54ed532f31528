/*
 * Checks the settings screen that the main screen's menu opens. List preferences show the chosen
 * entry as their summary, and number preferences typed as text are stored as ints. Input that is
 * not accepted, here "70%", is replaced by 50 in both the stored int and the shown text.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @SuppressWarnings("deprecation")
    @Test
    public void settingsShowListChoicesAndStoreNumbersAsInts() {
        TestHost.freshInstall();
        MetamActivity activity = TestHost.launch().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Right after the first launch the defaults are already stored as ints, 15 and 3000.
        assertEquals(15, prefs.getInt("pref_gust_highlight_yellow", 0));
        assertEquals(3000, prefs.getInt("pref_custom_ceiling_mins", 0));

        TestHost.tapMenu(activity, R.id.menu_appSettings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The settings activity is built from the intent that the menu tap started, so it receives
        // whatever extras the menu sent.
        MetamPreferences settings = Robolectric.buildActivity(MetamPreferences.class, started).setup().get();
        ListPreference pressure = (ListPreference) settings.findPreference(MetamPreferences.KEY_PREF_USER_PRES);
        assertEquals("inHg", pressure.getSummary());
        pressure.setValue("hPa");
        // The summary follows the value at once: inHg before setValue and hPa right after it,
        // without reopening the screen.
        assertEquals("hPa", pressure.getSummary());

        ((EditTextPreference) settings.findPreference(MetamPreferences.KEY_PREF_GUST_RED_SPEED)).setText("30");
        // The text "30" ends up as the int 30 under the same key.
        assertEquals(30, prefs.getInt(MetamPreferences.KEY_PREF_GUST_RED_SPEED, 0));
        EditTextPreference opacity = (EditTextPreference) settings.findPreference(MetamPreferences.KEY_PREF_RADAR_OPACITY);
        opacity.setText("70%");
        // The stored int is 50 rather than 70, and the field's text is reset to "50" to match.
        assertEquals(50, prefs.getInt(MetamPreferences.KEY_PREF_RADAR_OPACITY, 0));
        assertEquals("50", opacity.getText());
    }
}
