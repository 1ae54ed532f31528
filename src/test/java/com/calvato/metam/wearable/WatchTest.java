/*
 * Exercises the watch activity under Robolectric, from a fresh install with the stations database
 * created. Each test presses one of the watch's buttons or feeds it a speech result. It then
 * checks three things: which notifications the phone posted, which weather requests TestHost
 * recorded, and what the message page opened by the watch says. Work ends when the watch activity
 * finishes, so tests wait on isFinishing() before reading results. notifications() reads the
 * notification manager's shadow, and messageShown() builds the page from the watch's last started
 * intent.
 */
package com.calvato.metam.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.calvato.metam.MetamWearActivity;
import com.calvato.metam.R;
import com.calvato.metam.ReturnMessagePageActivity;
import com.calvato.metam.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Set afresh before each test; theWatchListUsesThePageChosenInTheSettings replaces controller
     * and watch with a second activity after the first one finishes.
     */
    Application app;
    ActivityController<MetamWearActivity> controller;
    MetamWearActivity watch;

    @Before
    public void start() throws Exception {
        // Runs before the database is created and the activity is built, so both see the state it
        // leaves.
        TestHost.freshInstall();
        app = RuntimeEnvironment.getApplication();
        com.calvato.sqliteassistant.DbUtils.createDatabaseIfNotExists(app);
        // setup() takes the activity through create, start and resume, so its buttons exist and
        // can be clicked right away.
        controller = Robolectric.buildActivity(MetamWearActivity.class).setup();
        watch = controller.get();
        // the watch looks for the phone on a thread of its own
        Thread.sleep(300);
    }

    /** The phone's notifications, newest first, as (title, text, TAF page). */
    List<String[]> notifications() {
        // Reads every posted notification and keeps only the first wearable page of each. A
        // notification without pages would make get(0) throw rather than be skipped.
        // String.valueOf turns a missing title, text or big text into the string "null" rather
        // than null, so comparisons below fail instead of throwing.
        List<String[]> shown = new ArrayList<String[]>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            Notification page = new NotificationCompat.WearableExtender(n).getPages().get(0);
            shown.add(new String[]{String.valueOf(NotificationCompat.getExtras(n).getCharSequence(NotificationCompat.EXTRA_TITLE)),
                    String.valueOf(NotificationCompat.getExtras(n).getCharSequence(NotificationCompat.EXTRA_TEXT)),
                    String.valueOf(NotificationCompat.getExtras(page).getCharSequence(NotificationCompat.EXTRA_BIG_TEXT))});
        }
        return shown;
    }

    /** The watch screen that shows the phone's message, started as the watch starts it. */
    String messageShown() {
        // getNextStartedActivity removes the intent it returns, so a second call reads the next
        // one. If the watch started nothing, started is null and the next line throws.
        Intent started = shadowOf(watch).getNextStartedActivity();
        assertEquals(ReturnMessagePageActivity.class.getName(), started.getComponent().getClassName());
        // The page is built from the very intent the watch started, so it sees the same extras.
        ReturnMessagePageActivity page = Robolectric.buildActivity(ReturnMessagePageActivity.class, started).setup().get();
        // On this page the btnSingleAirport view must carry the Close text; the check fails if a
        // different layout was shown.
        assertEquals(page.getString(R.string.close), ((TextView) page.findViewById(R.id.btnSingleAirport)).getText().toString());
        return ((TextView) page.findViewById(R.id.textPrompt)).getText().toString();
    }

    @Test
    public void nearestAirportsArePostedOnThePhoneAndTheWatchScreenCloses() {
        // A last known fix near San Francisco International, so nearest-airport search centres
        // there.
        TestHost.lastKnownFix(app, 37.62, -122.37);

        watch.findViewById(R.id.btnNearestAirports).performClick();
        TestHost.waitUntil(() -> watch.isFinishing());
        List<String[]> shown = notifications();
        // Exactly five airports must be posted: no more and no fewer.
        assertEquals(5, shown.size());
        // Titles are joined with ";" after each, so contains("San Carlos;") matches only a whole
        // title, not one that merely starts with it, and the failure message lists every title.
        String titles = "";
        for (String[] n : shown) {
            titles += n[0] + ";";
        }
        assertTrue(titles, titles.contains("San Francisco International;") && titles.contains("San Carlos;"));
        for (String[] n : shown) {
            if (n[0].equals("San Francisco International")) {
                assertTrue(n[1].startsWith("KSFO "));
                // The third field is the big text of the first wearable page, where the TAF
                // appears.
                assertTrue(n[2].startsWith("TAF KSFO "));
            } else if (n[0].equals("San Carlos")) {
                // For an airport without a forecast, the page carries this fixed text in place of
                // a TAF.
                assertEquals("No TAF reported", n[2]);
            }
        }
    }

    @Test
    public void theWatchListUsesThePageChosenInTheSettings() {
        // The app's own preferences hold the page list and the Route page's stations; the
        // assertions below expect its two stations, KDEN and KORD.
        app.getSharedPreferences("MetamActivity", 0).edit().putString("PageOrder", "Home,Route")
                .putString("Route", "KDEN;KORD|KDEN,KORD").commit();
        // The default preference names which page the watch list button sends.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_wearable_list", "Route").commit();
        watch.findViewById(R.id.btnWearList).performClick();
        TestHost.waitUntil(() -> watch.isFinishing());
        // Two notifications, one per station of the Route page.
        assertEquals(2, notifications().size());
        // The METAR request for both stations must go out as one call with this exact query,
        // including the six-hour window and most recent report only.
        assertTrue(TestHost.requests().contains("https://www.aviationweather.gov/adds/dataserver_current/httpparam?requestType=retrieve"
                + "&format=xml&hoursBeforeNow=6&mostRecentForEachStation=true&dataSource=metars&stationString=KDEN,KORD"));

        // The first activity has finished, so a new one is built to press the button again.
        controller = Robolectric.buildActivity(MetamWearActivity.class).setup();
        watch = controller.get();
        // "Gone" is not in PageOrder, so the watch shows msg_no_such_page instead of posting
        // notifications.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_wearable_list", "Gone").commit();
        watch.findViewById(R.id.btnWearList).performClick();
        TestHost.waitUntil(() -> watch.isFinishing());
        assertEquals(app.getString(R.string.msg_no_such_page), messageShown());
    }

    @Test
    public void spokenAirportsAreSentAsCodes() {
        // The single airport button starts speech recognition for a result, which the next line
        // retrieves.
        watch.findViewById(R.id.btnSingleAirport).performClick();
        Intent speech = shadowOf(watch).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // Simulates the recognizer hearing a phonetically spelled code; the watch must turn it
        // into KSFO.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("kilo ciara foxtrot oscar")));
        shadowOf(watch).receiveResult(speech, android.app.Activity.RESULT_OK, heard);
        // The prompt is checked right after the result arrives, before the watch finishes.
        assertEquals("Fetching METAR & TAF for KSFO", ((TextView) watch.findViewById(R.id.textPrompt)).getText().toString());
        TestHost.waitUntil(() -> watch.isFinishing());
        assertEquals("San Francisco International", notifications().get(0)[0]);
        // The recorded requests must include one for the METAR of KSFO.
        assertTrue(TestHost.requests().contains("dataSource=metars&stationString=KSFO\n"));

        // A second client on the Wearable API stands in for the watch sending a message to the
        // phone.
        com.google.android.gms.common.api.GoogleApiClient client = new com.google.android.gms.common.api.GoogleApiClient.Builder(app)
                .addApi(com.google.android.gms.wearable.Wearable.API).build();
        // The first connected node is taken as the phone; await() blocks for the node list.
        String phone = com.google.android.gms.wearable.Wearable.NodeApi.getConnectedNodes(client).await().getNodes().get(0).getId();
        // The airports travel in the message path, mixed case ("KDEN kord"), with no data bytes;
        // the phone must turn them into two notifications.
        com.google.android.gms.wearable.Wearable.MessageApi.sendMessage(client, phone, "KDEN kord", null);
        // The handling is asynchronous, so this polls until exactly two notifications are shown.
        TestHost.waitUntil(() -> notifications().size() == 2);
        // Their order is not fixed, so both titles are joined and each is looked for.
        String titles = notifications().get(0)[0] + ";" + notifications().get(1)[0];
        assertTrue(titles, titles.contains("Denver International") && titles.contains("Chicago O'Hare International"));
    }

    @Test
    public void withoutAnyMetarTheWatchSaysSo() {
        watch.findViewById(R.id.btnSingleAirport).performClick();
        Intent speech = shadowOf(watch).getNextStartedActivityForResult().intent;
        // Spoken as four "zulu", i.e. ZZZZ, an airport for which no METAR comes back.
        shadowOf(watch).receiveResult(speech, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("zulu zulu zulu zulu"))));
        TestHost.waitUntil(() -> watch.isFinishing());
        // With no METAR the watch opens the message page with msg_no_metar instead of posting a
        // notification.
        assertEquals(app.getString(R.string.msg_no_metar), messageShown());
    }
}
