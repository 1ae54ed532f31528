/*
 * Copies a bundled SQLite station database from the app's assets into a fixed databases folder,
 * and answers station lookups against its stations table. The copy is redone when the version in
 * the assets is higher than the one saved in default shared preferences. createDatabaseIfNotExists
 * must have run before the lookup methods read anything, because the lookups go to the copied
 * file. Each lookup opens its own connection through getStaticDb and closes it before returning.
 * getStaticDb's fallback path uses the context that the constructor stores in a static field, so
 * that fallback is only tried once a DbUtils has been constructed.
 */
package com.calvato.sqliteassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DbUtils {
    /**
     * Serves both as the preference key and as the name of the asset file that holds the bundled
     * version number.
     */
    private static final String DB_VERSION = "DBVersion";
    /**
     * Fixed absolute path, used for the copy target and for the first open attempt in getStaticDb.
     */
    private static final String DB_PATH = "/data/data/com.calvato.metam/databases/";
    public static final String DB_STATION = "stations.sqlite";
    private static final String COL_CITY = "CITY";
    private static final String DB_TABLE = "stations";

    private static final String COL_ICAO = "ICAO";
    private static final String COL_IATA = "IATA";
    private static final String COL_LONGITUDE = "LONG";
    private static final String COL_LATITUDE = "LAT";
    private static final String COL_TIMEZONE = "TIMEZONE";
    private static final String COL_STATION_NAME = "STATION_NAME";
    /**
     * Static, so the context from the most recently constructed instance is shared by all static
     * methods; only getStaticDb's fallback reads it.
     */
    static Context mContext;

    public DbUtils(Context context) {
        mContext = context;
    }

    /**
     * The copy happens when the folder or the file is missing, or when the asset version parses
     * higher than the stored one. For example, stored "3" and asset "4" deletes and recopies the
     * file, while asset "3" keeps it.
     */
    public static void createDatabaseIfNotExists(Context context) throws IOException {
        boolean createDB = false;

        InputStream myInput;

        File fDBFolder = new File(DB_PATH);
        File fDB = new File(DB_PATH + DB_STATION);

        // The result of mkdir is not checked; if the folder still is not there, opening the
        // FileOutputStream below throws IOException.
        if (!fDBFolder.exists()) {
            // create the db folder
            fDBFolder.mkdir();
            createDB = true;
        } else {
            // the db folder exists
            if (!fDB.exists()) {
                createDB = true;
            } else {
                // the db exists...check its version
                boolean shouldUpgrade = false;

                //Preferences
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Defaults to "0", so a missing preference counts as older than any positive asset
                // version.
                String installedDBVersion = mPrefs.getString(DB_VERSION,"0");

                myInput = context.getAssets().open(DB_VERSION);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(myInput));

                StringBuilder assetVersion = new StringBuilder();
                String line;
                // Lines are joined with no separator, so an asset holding "1" and "2" on two lines
                // reads as 12.
                while ((line = reader.readLine()) != null) {
                    assetVersion.append(line);
                }
                reader.close();
                // If either string fails to parse, the exception is printed and shouldUpgrade
                // stays false, so the existing file is kept.
                try {
                    int vAPK = Integer.parseInt(assetVersion.toString());
                    int vInstalled = Integer.parseInt(installedDBVersion);
                    if (vAPK > vInstalled) {
                        shouldUpgrade = true;
                    }
                } catch (NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }

                if (shouldUpgrade) {
                    // delete the old version
                    fDB.delete();
                    createDB = true;
                }
            }
        }

        if (createDB) {
            myInput = context.getAssets().open(DB_STATION);
            OutputStream myOutput = new FileOutputStream(fDB);
            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at the end of the asset stream.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

            // The stored version comes from the first row of the copied database's appprops table,
            // not from the asset version file. If that table has no rows, the preference is left
            // unchanged.
            SQLiteDatabase newDb = DbUtils.getStaticDb(DB_STATION);
            Cursor cur = newDb.query("appprops", new String[]{"dbversion"},
                    null, null, null, null, null);
            int iCount = cur.getCount();

            if (iCount > 0) {
                //get the preference editor
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor e = mPrefs.edit();

                //update the preference with the new db version
                cur.moveToNext();
                e.putString(DB_VERSION, cur.getString(0));
                e.commit();

            }
            cur.close();
            newDb.close();

        }
    }

    /**
     * Tries DB_PATH first. If that throws SQLException, it tries dataDir/databases on API 17 and
     * later, provided mContext is set. It returns null when both attempts fail or the fallback is
     * skipped. CREATE_IF_NECESSARY opens a new empty file where none exists.
     */
    public static SQLiteDatabase getStaticDb(String nameDatabase) {
        SQLiteDatabase sdb = null;
        try {
            sdb = SQLiteDatabase.openDatabase(DB_PATH + nameDatabase, null, SQLiteDatabase.CREATE_IF_NECESSARY);

        } catch (SQLException e) {
            try {
                // fall back to the app's own data directory
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (mContext != null) {
                        sdb = SQLiteDatabase.openDatabase(mContext.getApplicationInfo().dataDir + "/databases/" + nameDatabase, null, SQLiteDatabase.CREATE_IF_NECESSARY);

                    }
                }
            } catch (SQLException err) {
                err.printStackTrace();
            }

        }
        return sdb;
    }

    /**
     * Retrieves STATION_NAME, CITY and ICAO of all stations
     *
     * @return java.util.String[]
     */
    public static String[] getAllAirportNames() {
        // Returns null when the table is empty or no database opens. Each entry has the form
        // "NAME\n CITY - ICAO".
        SQLiteDatabase ldb = getStaticDb(DB_STATION);
        if (ldb == null) return null;
        String[] columnNames = new String[]{COL_STATION_NAME,COL_CITY,COL_ICAO};
        Cursor cursor = ldb.query(DB_TABLE, columnNames, null, null, null, null, null);
        final int iCount = cursor.getCount();
        String[] saStations = null;
        if(iCount > 0) {
            saStations = new String[iCount];
            int index = 0;
            // The array is sized from getCount, so index fills it exactly. A row with name "A",
            // city "B" and ICAO "C" becomes "A\n B - C".
            while (cursor.moveToNext()) {
                saStations[index] = cursor.getString(cursor.getColumnIndex(COL_STATION_NAME));
                saStations[index] += "\n " + cursor.getString(cursor.getColumnIndex(COL_CITY));
                saStations[index] += " - " + cursor.getString(cursor.getColumnIndex(COL_ICAO));
                index++;
            }
            cursor.close();
            ldb.close();
        } else {
            cursor.close();
            ldb.close();
        }
        return saStations;
    }

    /**
     * Retrieves StationName from the provided ICAO
     *
     * @param ICAO 4 char station code
     * @return StationName using ICAO
     */
    public static String getAirportName(String ICAO) {
        SQLiteDatabase ldb = getStaticDb(DB_STATION);
        if (ldb == null) return "";
        String[] columnNames = new String[]{COL_STATION_NAME};
        // LIKE with a bound argument is case-insensitive for ASCII in SQLite, so "abcd" matches a
        // stored "ABCD". Any % or _ in the argument acts as a wildcard.
        Cursor cursor = ldb.query(DB_TABLE, columnNames,
                COL_ICAO + " like ?", new String[]{ICAO}, null, null, null);
        final int iCount = cursor.getCount();
        String[] saStations;
        String modifiedString = "";
        // Zero matches and several matches both leave the result as an empty string.
        if (iCount == 1) {

            saStations = new String[iCount];
            int index = 0;
            while (cursor.moveToNext()) {
                saStations[index] = cursor.getString(cursor.getColumnIndex(COL_STATION_NAME));
                index++;
            }
            cursor.close();
            ldb.close();
            modifiedString = saStations[0];
        } else {
            cursor.close();
            ldb.close();
        }
        return modifiedString;
    }

    /**
     * Retrieves ICAO code for the provided IATA code
     *
     * @param IATA 3 char station code
     * @return ICAO
     */
    public static String getICAOForIATA(String IATA) {
        SQLiteDatabase ldb = getStaticDb(DB_STATION);
        if (ldb == null) return "";
        String[] columnNames = new String[]{COL_ICAO};
        // Same LIKE matching as getAirportName, but on the IATA column.
        Cursor cursor = ldb.query(DB_TABLE, columnNames,
                COL_IATA + " like ?", new String[]{IATA}, null, null, null);
        final int iCount = cursor.getCount();
        String[] saStations;
        String modifiedString = "";
        // Only a single matching row yields the ICAO code; otherwise an empty string is returned.
        if (iCount == 1) {

            saStations = new String[iCount];
            int index = 0;
            while (cursor.moveToNext()) {
                saStations[index] = cursor.getString(cursor.getColumnIndex(COL_ICAO));
                index++;
            }
            cursor.close();
            ldb.close();
            modifiedString = saStations[0];
        } else {
            cursor.close();
            ldb.close();
        }
        return modifiedString;
    }

    /**
     * @param ICAO 4 char station code
     * @return String (longitude,latitude)
     */
    public static String getAirportLongitudeLatitude(String ICAO) {
        SQLiteDatabase ldb = getStaticDb(DB_STATION);
        if (ldb == null) return "";
        String[] columnNames = new String[]{COL_LATITUDE, COL_LONGITUDE};
        Cursor cursor = ldb.query(DB_TABLE, columnNames,
                COL_ICAO + " like ?", new String[]{ICAO}, null, null, null);
        final int iCount = cursor.getCount();
        String[] saStations;
        String modifiedString = "";
        if (iCount == 1) {
            saStations = new String[iCount];

            while (cursor.moveToNext()) {
                // Columns are read by name, so the result is "longitude,latitude" even though
                // columnNames lists latitude first.
                saStations[0] = cursor.getString(cursor.getColumnIndex(COL_LONGITUDE)) + "," + cursor.getString(cursor.getColumnIndex(COL_LATITUDE));
            }
            cursor.close();
            ldb.close();
            modifiedString = saStations[0];
        } else {
            cursor.close();
            ldb.close();
        }
        return modifiedString;
    }

    /**
     * Returns an empty string when the database cannot be opened, when no station matches, or when
     * several stations match.
     */
    public static String getAirportTimeZone(String ICAO) {
        SQLiteDatabase localdb = getStaticDb(DB_STATION);
        String modifiedString = "";
        if (localdb != null) {
            String[] columnNames = new String[]{COL_TIMEZONE};
            Cursor cursor = localdb.query(DB_TABLE, columnNames,
                    COL_ICAO + " like ?", new String[]{ICAO}, null, null, null);
            final int iCount = cursor.getCount();
            String[] saStations;
            if (iCount == 1) {

                saStations = new String[iCount];
                int index = 0;
                while (cursor.moveToNext()) {
                    saStations[index] = cursor.getString(cursor.getColumnIndex(COL_TIMEZONE));
                    index++;
                }
                cursor.close();
                localdb.close();
                modifiedString = saStations[0];
            } else {
                cursor.close();
                localdb.close();
            }
        }
        return modifiedString;
    }

    /**
     * Converts the distance label into a limit on the squared distance, then lists stations within
     * it, nearest first.
     */
    public static String[] getNearestAirports(String lat, String lon, String distance) {
        // squared-distance limits for the selected search radius
        double maxDist;
        // "150 " must be tested before "50 ", because "150 " also contains "50 ". Any label
        // matching none of the four uses the largest limit.
        if (distance.contains("150 ")) {
            maxDist = 29796.9;
        } else if (distance.contains("75 ")) {
            maxDist = 7449.2;
        } else if (distance.contains("100 ")) {
            maxDist = 13242.9;
        } else if (distance.contains("50 ")) {
            maxDist = 3310;
        } else {
            maxDist = 52971.8;
        }
        SQLiteDatabase lDb;
        try {
            lDb = getStaticDb(DB_STATION);
        } catch (SQLException error) {
            return new String[]{"error"};
        }
        // A single "error" element means no database could be opened, while null means a missing
        // coordinate or no station in range.
        if (lDb == null) return new String[]{"error"};
        if (lat == null || lon == null) {
            // a missing coordinate matches no station
            lDb.close();
            return null;
        }
        // coordinates are passed as bound arguments
        String distanceFormula = "(69.1 * (" + COL_LATITUDE + " - ?)) " +
                "* (69.1 * (" + COL_LATITUDE + " - ?)) " + "+ " +
                "(53.0 * (" + COL_LONGITUDE + " - ?)) " +
                "* (53.0 * (" + COL_LONGITUDE + " - ?))";
        // The formula scales degree differences by 69.1 for latitude and 53.0 for longitude and
        // sums their squares without a square root. That is why the limits above are squared; for
        // example, 3310 corresponds to a radius of about 57.5 in those units. A station one degree
        // north of the given point scores 69.1 × 69.1 = 4774.81, so it passes the 7449.2 limit but
        // not the 3310 one.
        String query = "SELECT " + COL_ICAO + "," + COL_STATION_NAME + " FROM " + DB_TABLE +
                " WHERE " + distanceFormula + " <=  " + maxDist +
                " ORDER BY " + distanceFormula + " ASC";
        // The formula appears twice, in WHERE and in ORDER BY, with four placeholders each. That
        // gives eight arguments in the order lat, lat, lon, lon, repeated once.
        String[] queryArgs = new String[]{lat, lat, lon, lon, lat, lat, lon, lon};
        Cursor nearestCursor = lDb.rawQuery(query, queryArgs);

        final int iCount = nearestCursor.getCount();
        String[] tempID;
        if (iCount > 0) {
            tempID = new String[iCount];

            int i = 0;
            while (nearestCursor.moveToNext()) {
                // Each entry reads "ICAO - NAME", in ascending order of the scaled distance.
                tempID[i] = nearestCursor.getString(nearestCursor.getColumnIndex(COL_ICAO));
                tempID[i] += " - " + nearestCursor.getString(nearestCursor.getColumnIndex(COL_STATION_NAME));
                i++;
            }
            nearestCursor.close();
            lDb.close();
            return tempID;
        } else {
            nearestCursor.close();
            lDb.close();
            // Also null when no station lies within the limit, which is the same value as for a
            // missing coordinate.
            return null;
        }
    }
}
