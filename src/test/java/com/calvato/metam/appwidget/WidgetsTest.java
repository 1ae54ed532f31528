/*
 * Exercises both kinds of home screen widget, raw and parsed, from placement through refresh and
 * deletion. place does what a launcher does with the manifest's widget XML, so the initial layout
 * and the configuration screen come from the app's own resources. text, colour and gustColour then
 * read the views that the shadow widget manager holds for a widget id. Because the data arrives
 * from background work, each test waits until the widget's id field shows the station. The alarm
 * test uses the schedule made when a widget is saved, and counts fetches in the request log.
 */
package com.calvato.metam.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvato.metam.MetamActivity;
import com.calvato.metam.R;
import com.calvato.metam.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Namespace of the android: attributes that are read from the widget XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    Application app;
    /**
     * Shadow of the widget manager, used both to create widgets and to read back their current
     * views.
     */
    ShadowAppWidgetManager home;

    @Before
    public void start() {
        TestHost.freshInstall();
        app = RuntimeEnvironment.getApplication();
        // Loads the preference defaults so widgets can read settings such as the gust limits
        // without the main screen having run.
        PreferenceManager.setDefaultValues(app, R.xml.metamprefs, false);
        home = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Places a widget as a launcher does: reads the provider's widget XML from the manifest,
     * creates the widget with its initial layout and opens its configuration screen, where the
     * station and the interval are saved.
     */
    int place(Class<? extends AppWidgetProvider> provider, String station, int interval) throws Exception {
        // GET_META_DATA is required, because without it metaData is null and the id of the
        // provider XML cannot be read.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA);
        XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        // Skips ahead to the first start tag, which is the provider element whose attributes are
        // read next.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        // The widget starts with the layout named by initialLayout, or 0 if that attribute is
        // missing.
        int id = home.createWidget(provider, xml.getAttributeResourceValue(ANDROID, "initialLayout", 0));
        // The configuration activity is the class named by the XML's configure attribute, and the
        // new widget id goes in as an extra.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, xml.getAttributeValue(ANDROID, "configure")).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The XML gives only a class name, so the class is loaded by name before the activity is
        // built.
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(configure.getComponent().getClassName()), configure).setup().get();
        ((EditText) screen.findViewById(R.id.wgt_icao)).setText(station);
        ((RadioButton) screen.findViewById(interval)).setChecked(true);
        // The interval argument is the id of a radio button, for example R.id.wgt_15min, and not a
        // count of minutes.
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(screen.isFinishing());
        // Saving must finish the screen with RESULT_OK, which a launcher reads as a sign to keep
        // the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return id;
    }

    String text(int widget, int view) {
        // Reads the widget's current view on every call, so a waitUntil loop sees each new update.
        return ((TextView) home.getViewFor(widget).findViewById(view)).getText().toString();
    }

    int colour(int widget) {
        // The id field's background carries the flight category colour.
        return ((ColorDrawable) home.getViewFor(widget).findViewById(R.id.wgtAirportICAO).getBackground()).getColor();
    }

    int gustColour(int widget) {
        Spanned raw = (Spanned) ((TextView) home.getViewFor(widget).findViewById(R.id.wgtRawMETAR)).getText();
        int at = raw.toString().indexOf("G25KT");
        // Reads the colour span that covers the first three characters of "G25KT". This assumes
        // the raw text contains "G25KT" with a foreground span on it.
        return raw.getSpans(at, at + 3, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void aRawWidgetShowsItsStationsMetarAndOpensTheApp() throws Exception {
        // The id is typed in lowercase, and the next asserts show it displayed in uppercase but
        // saved as typed.
        int widget = place(AppWidgetProviderRaw.class, "kden", R.id.wgt_15min);
        TestHost.waitUntil(() -> text(widget, R.id.wgtAirportICAO).equals("KDEN"));
        // The raw text holds the station, a six-digit time with Z, and the gusting wind group.
        assertTrue(text(widget, R.id.wgtRawMETAR).matches("KDEN \\d{6}Z 24012G25KT .*"));
        assertEquals(app.getResources().getColor(R.color.vfr_color), colour(widget));
        int red = gustColour(widget);
        assertEquals("kden", AppWidgetUtils.loadICAOPref(app, widget));
        // The checked 15-minute button is saved as the shared update interval.
        assertEquals(15, AppWidgetUtils.getSavedUpdateInterval(app));

        // Raising the red gust limit to 30 before placing a second widget changes the colour of
        // the 25 kt gust, so the limit is read when a widget is drawn.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_gust_highlight_red", 30).commit();
        int second = place(AppWidgetProviderRaw.class, "KDEN", R.id.wgt_15min);
        TestHost.waitUntil(() -> text(second, R.id.wgtAirportICAO).equals("KDEN"));
        assertTrue(gustColour(second) != red);

        // A click on the widget's root view starts the main screen.
        home.getViewFor(widget).findViewById(R.id.wgtStationWidget).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MetamActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aParsedWidgetShowsTheDecodedReportInTheChosenUnits() throws Exception {
        int widget = place(AppWidgetProviderParsed.class, "KSFO", R.id.wgt_30min);
        TestHost.waitUntil(() -> text(widget, R.id.wgtAirportICAO).equals("KSFO"));
        assertTrue(text(widget, R.id.wgtReportTime).matches("\\d\\d:53 Z"));
        assertTrue(text(widget, R.id.wgtLocalTime).matches("\\d\\d:\\d\\d L"));
        // Default units are shown: Celsius, knots, statute miles, inches of mercury and feet.
        assertEquals("12/12°C", text(widget, R.id.wgtTemp));
        assertEquals("280° 15kt G 27kt", text(widget, R.id.wgtWind));
        assertEquals("0.25 mi", text(widget, R.id.wgtVisibility));
        assertEquals("29.92 in", text(widget, R.id.wgtBaro));
        assertEquals("fog", text(widget, R.id.wgtWeather));
        assertEquals("200' vert", text(widget, R.id.wgtVerticalVisibility));
        // The report falls in the lifr category, so the id field uses lifr_color.
        assertEquals(app.getResources().getColor(R.color.lifr_color), colour(widget));
        View shown = home.getViewFor(widget);
        // Measures the view at 1000 by 200 px, then checks that the id field is at least as wide
        // as "KSFO" plus its padding, so the id is not clipped.
        shown.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        TextView id = (TextView) shown.findViewById(R.id.wgtAirportICAO);
        assertTrue(id.getMeasuredWidth() >= id.getPaint().measureText("KSFO") + id.getTotalPaddingLeft() + id.getTotalPaddingRight());

        // Switches every unit setting before a new widget is placed; the widgets already placed
        // are not checked again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_selected_temp_unit", "Fahrenheit (°F)")
                .putString("user_selected_pressure_unit", "hPa").putString("user_selected_distance_unit", "km")
                .putString("user_selected_speed_unit", "m/s").putString("user_selected_height_unit", "meters").commit();
        int metric = place(AppWidgetProviderParsed.class, "KDEN", R.id.wgt_30min);
        TestHost.waitUntil(() -> text(metric, R.id.wgtAirportICAO).equals("KDEN"));
        // 20 and -5 °C become 68 and 23 °F, 12 and 25 kt become about 6.2 and 12.9 m/s, shown as 6
        // and 13, 10 mi becomes 16.1 km, and 30.01 inHg becomes 1016, labelled mb.
        assertEquals("68/23°F", text(metric, R.id.wgtTemp));
        assertEquals("240° 6 G 13m/s", text(metric, R.id.wgtWind));
        assertEquals("16.1 km", text(metric, R.id.wgtVisibility));
        assertEquals("1016 mb", text(metric, R.id.wgtBaro));
        assertTrue(text(metric, R.id.wgtCloudLow).startsWith("FEW at "));
    }

    @Test
    public void theAlarmRefreshesEveryWidgetAndDeletingTheLastOneCancelsIt() throws Exception {
        int known = place(AppWidgetProviderRaw.class, "KORD", R.id.wgt_10min);
        // ZZZZ has no report, so its widget shows "No data returned" but stays registered.
        int unknown = place(AppWidgetProviderRaw.class, "ZZZZ", R.id.wgt_10min);
        TestHost.waitUntil(() -> text(known, R.id.wgtAirportICAO).equals("KORD"));
        TestHost.waitUntil(() -> text(unknown, R.id.wgtRawMETAR).startsWith("No data returned"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Saving schedules a repeating alarm at the chosen interval: 10 minutes is 600000 ms.
        assertEquals(10 * 60000, alarm.getIntervalMs());

        // Counts the pieces of the request log split on "stationString=". For example, three such
        // requests give four pieces, and one refresh of two widgets adds two.
        int asked = TestHost.requests().split("stationString=").length;
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        // Starts the update service with the intent saved in the alarm, as happens when the alarm
        // fires.
        Robolectric.buildService(AppWidgetProviderRaw.AppWidgetService.class, update).create().startCommand(0, 1);
        TestHost.waitUntil(() -> TestHost.requests().split("stationString=").length == asked + 2);
        TestHost.waitUntil(() -> text(unknown, R.id.wgtRawMETAR).startsWith("No data returned"));
        // The unknown widget does not take on the known widget's station.
        assertFalse(text(unknown, R.id.wgtAirportICAO).equals("KORD"));
        assertTrue(text(known, R.id.wgtRawMETAR).startsWith("KORD "));

        AppWidgetProvider provider = home.getAppWidgetProviderFor(known);
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, known));
        // Deleting one widget removes only that widget's "prefix_" entry, and the alarm stays
        // while another widget is left.
        assertFalse(app.getSharedPreferences(AppWidgetUtils.PREFS_NAME, 0).contains("prefix_" + known));
        assertTrue(app.getSharedPreferences(AppWidgetUtils.PREFS_NAME, 0).contains("prefix_" + unknown));
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm() != null);
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, unknown));
        // Once the last widget is deleted and DISABLED arrives, no alarm is scheduled any more.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long start = System.currentTimeMillis();
        // With no active network, onUpdate with an empty id array must return within 10 seconds
        // for both providers.
        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[0]);
        new AppWidgetProviderParsed().onUpdate(app, AppWidgetManager.getInstance(app), new int[0]);
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
