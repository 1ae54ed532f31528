package com.calvato.metam;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.calvato.metam.utils.WebUtils;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What Android gives the app and Robolectric does not, and how a user starts and drives it. */
public final class TestHost {
    public static final File DATABASES = new File("/data/data/com.calvato.metam/databases");

    /** The app's folder as a fresh install has it, without the databases folder. */
    public static void freshInstall() {
        File[] files = DATABASES.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        DATABASES.delete();
        DATABASES.getParentFile().mkdirs();
    }

    /** The launcher starts the main screen and its start-up runs. */
    public static ActivityController<MetamActivity> launch() {
        ActivityController<MetamActivity> controller = Robolectric.buildActivity(MetamActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread and the app's background work run until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Pages and their stations as MetamActivity saves them: name, stations, name, stations... */
    public static void savePages(String... pagesAndStations) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("MetamActivity", 0).edit();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < pagesAndStations.length; i += 2) {
            order.append(i > 0 ? "," : "").append(pagesAndStations[i]);
            editor.putString(pagesAndStations[i], pagesAndStations[i + 1]);
        }
        editor.putString("PageOrder", order.toString()).commit();
    }

    /** The URLs that the stand-in server was asked for so far, one a line. */
    public static String requests() {
        return WebUtils.GetSourceStringFromURL("http://standin.local/requests");
    }

    /** The showing alert dialog whose title or message has the text. */
    public static AlertDialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && (String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text)
                    || String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).contains(text))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog with " + text);
    }

    /** The texts of a list row, joined by " | ". */
    public static String rowText(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    public static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            sb.append(text.isEmpty() || sb.length() == 0 ? "" : " | ").append(text);
        }
        return sb.toString();
    }

    /** A tap on an action bar or overflow item of the main screen. */
    public static void tapMenu(MetamActivity activity, int id) {
        MenuItem item = id == android.R.id.home
                ? new ActionMenuItem(activity, 0, id, 0, 0, "Home") : activity.getActionBarMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** The GPS is on and its last fix, taken now, is at the position. */
    public static void lastKnownFix(Context context, double latitude, double longitude) {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }
}
