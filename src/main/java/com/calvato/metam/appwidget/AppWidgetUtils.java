/*
 * Keeps per-widget station codes and a shared refresh interval in one private SharedPreferences
 * file. Each widget's code lives under its own key, built from a prefix and the widget id, and
 * removing that key clears it. The interval is stored in minutes and is read back as 30 when
 * unset. Radio-button choices are turned into minutes before being saved.
 */
package com.calvato.metam.appwidget;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvato.metam.R;

import java.util.ArrayList;

public class AppWidgetUtils {
    public static final String PREFS_NAME = "com.calvato.metam.appwidget.AppWidgetProvider";
    /**
     * Combined with the widget id, e.g. id 7 gives the key "prefix_7", so several widget instances
     * never share an entry.
     */
    private static final String PREF_PREFIX_KEY = "prefix_";
    /**
     * One interval for all widgets, in minutes.
     */
    public static final String WIDGET_UPDATE_INTERVAL = "update_interval";
 
    // Write the ICAO to the SharedPreferences object for this widget

    static void saveICAOPref(Context context, int appWidgetId, String text) 
    {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        // commit writes the change before returning.
        prefs.commit();
    }
 
    // Read the ICAO from the SharedPreferences object for this widget
    // If there is no preference saved, get the default from a resource

    static String loadICAOPref(Context context, int appWidgetId) 
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A null default marks "never saved", which is different from a saved string.
        String prefix = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (prefix != null) {
            return prefix;
        } else {
            // The fallback comes from a string resource.
            return context.getString(R.string.appwidget_prefix_default);
        }
    }
    
    // Delete the pref for this widget
    static void deleteICAOPref(Context context, int appWidgetId) 
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(PREF_PREFIX_KEY + appWidgetId).commit();
    }
    
    static void loadAllTitlePrefs(Context context,
            ArrayList<Integer> appWidgetIds, ArrayList<String> texts) 
    {
    	
    }
    static void saveUpdateIntervalPref(Context context, int intervalSelection) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(WIDGET_UPDATE_INTERVAL, intervalSelection);
        prefs.commit();
    }
    static int getSavedUpdateInterval(Context context) 
    {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int interval = prefs.getInt(WIDGET_UPDATE_INTERVAL, 30);
        return interval;
    }
    static int getUpdateInterval(int checkedRadioButtonIndex) 
    {
        // Any index outside 0 to 2, such as 3 or -1, falls through to 60 minutes.
        int returnVal = 60;
        switch (checkedRadioButtonIndex) 
        {
        case 0:
            returnVal = 10;
            break;
        case 1:
            returnVal = 15;
            break;
        case 2:
            returnVal = 30;
            break;
        default:
            break;
        }
        return returnVal;
    }
}
