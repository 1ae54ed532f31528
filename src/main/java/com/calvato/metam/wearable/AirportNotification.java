/*
 * Posts one wearable notification per airport from a comma-separated list of ICAO codes, after
 * clearing the app's earlier notifications. Each notification has two pages. The main page shows
 * the airport name and its colored METAR, and a second page shows its colored TAF. Every
 * notification shares one group key, one plain background bitmap and the same gust-highlight
 * thresholds, which come from default preferences and fall back to 15 and 25 when unset.
 */
package com.calvato.metam.wearable;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.calvato.metam.R;
import com.calvato.metam.utils.StringUtils;
import com.calvato.sqliteassistant.DbUtils;

import java.util.HashMap;

public class AirportNotification
{
    public static void showStackNotifications(Context mContext, String nearestAirports,
                                              HashMap<String, String> airportMetars,
                                              HashMap<String, String> airportTAFs)
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // Cancel previously launched notifications
        notificationManager.cancelAll();
        int notificationId = 0;

        // A single 600x600 bitmap filled with one color resource is built once and reused as the
        // wearable background for every airport's notification.
        Bitmap backgroundWear = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        backgroundWear.eraseColor(mContext.getResources().getColor(R.color.unknown_color));

        // The list is split on commas only, so each code is used exactly as given when looking up
        // the name, METAR and TAF maps.
        String[] airports = nearestAirports.split(",");

        int iNoti = 1;
        // The loop walks the list from last to first, and iNoti is incremented before each notify,
        // so ids run from 2 upward. For example, "A,B,C" gives C id 2, B id 3 and A id 4.
        for(int i = airports.length-1; i >= 0; i--)
        {
            //Main notification
            NotificationCompat.Builder metarNotification =
                    new NotificationCompat.Builder(mContext)
                            .setContentTitle(DbUtils.getAirportName(airports[i]))
                            .setContentText(StringUtils.colorMetarCodes(airportMetars.get(airports[i]),
                                    mPrefs.getInt("pref_gust_highlight_yellow", 15),
                                    mPrefs.getInt("pref_gust_highlight_red", 25),
                                    airports[i],
                                    true))
                            .setSmallIcon(R.drawable.ic_launcher).setGroup("group_airports");
            iNoti++;

            //TAF page notification
            String currentTAF = airportTAFs.get(airports[i]);
            // A missing TAF becomes a placeholder string, so the second page still has text to
            // color and show.
            if(currentTAF == null) currentTAF = "No TAF reported";
            NotificationCompat.BigTextStyle secondPageStyle = new NotificationCompat.BigTextStyle();
            secondPageStyle.setBigContentTitle("TAF")
                    .bigText(StringUtils.colorMetarCodes(currentTAF,
                            mPrefs.getInt("pref_gust_highlight_yellow", 15),
                            mPrefs.getInt("pref_gust_highlight_red", 25),
                            airports[i],
                            true));
            // The TAF page is built as a separate notification and only reaches the wearable
            // through WearableExtender.addPage.
            Notification secondPageNotification =
                    new NotificationCompat.Builder(mContext)
                            .setStyle(secondPageStyle)
                            .build();


            // Create a WearableExtender to add functionality for wearables
            Notification twoPageNotification =
                    new NotificationCompat.WearableExtender()
                            .addPage(secondPageNotification)
                            .setBackground(backgroundWear)
                            .extend(metarNotification)
                            .build();

            // Issue the notification
            notificationManager.notify((notificationId + iNoti), twoPageNotification);
        }
    }
}
