/*
 * Caches aviation weather per airport in a local SQLite table and reads it back as value objects
 * or as METAR objects. CachedWXData holds one station's row, filled either from a live METAR or
 * column by column from a query. The inner WeatherDataHandler writes whole rows from METAR lists,
 * then patches only the TAF or NOTAM columns of rows that already exist, keyed by the station
 * code. Reads go through getAirportWX, which turns a row into a CachedWXData or null. Since the
 * handler is an inner class, it can only be created through an existing CachedWXData instance.
 */
package com.calvato.sqliteassistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calvato.adds.METAR;
import com.calvato.adds.TAF;
import com.calvato.metam.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One station's cached weather, with each field mirroring one column of the weatherData table.
 */
public class CachedWXData {

	String mICAO;
	String mAirportName;
	String mFlightCategory;
	String mWindSpeed;
	String mWindDirection;
	String mWindGust;
	/**
	 * Left null by the METAR constructor when the report carries no temperature; the same holds
	 * for mDewpoint.
	 */
	Float mOAT;
	Float mDewpoint;
	String mAltimeter;
	String mVerticalVisibility;
	String mVisibility;
	String mCloudsHigh;
	String mCloudsMid;
	String mCloudsLow;
	String mWeatherPhenomena;
	String mReportTime;
	String mRawMETAR;
	/**
	 * Only the full constructor sets the TAF and the two NOTAM fields, so an object built from a
	 * METAR has them all null.
	 */
	String mRawTAF;
	String mRawNOTAM;
	String mNOTAMCurrentTime;
	
	public String getAirportName() {
		return mAirportName;
	}
	public String getFlightCategory() {
		return mFlightCategory;
	}
	public String getWindSpeed() {
		return mWindSpeed;
	}
	public String getWindDirection() {
		return mWindDirection;
	}
	public String getWindGust() {
		return mWindGust;
	}
	public Float getOAT() {
		return mOAT;
	}
	public Float getDewpoint() {
		return mDewpoint;
	}
	public String getAltimeter() {
		return mAltimeter;
	}
	public String getVisibility() {
		return mVisibility;
	}
	public void setVisibility(String visibility) {
		this.mVisibility = visibility;
	}
	public String getVerticalVisibility() {
		return mVerticalVisibility;
	}
	public String getWeatherPhenomena() {
		return mWeatherPhenomena;
	}
	public String getCloudsLow() {
		return mCloudsLow;
	}
	public String getCloudsMid() {
		return mCloudsMid;
	}
	public String getCloudsHigh() {
		return mCloudsHigh;
	}
	public String getReportTime() {
		return mReportTime;
	}
	public String getRawMETAR() {
		return mRawMETAR;
	}
	public String getRawTAF() {
		// A station without a TAF has none stored, which reads as "".
		return mRawTAF == null ? "" : mRawTAF;
	}
	public String getNOTAM() {
		return mRawNOTAM;
	}
	public String getNOTAMCurrentTime() {
		return mNOTAMCurrentTime;
	}
	
	/**
	 * Every field stays null here; getRawTAF still yields "" because of its null check.
	 */
	public CachedWXData() {
		
	}
	
	/**
	 * Copies the observation fields from a METAR; TAF and NOTAM fields are not touched and stay
	 * null.
	 */
	public CachedWXData( METAR metar ) {
		mICAO = metar.getStationId();
		mAirportName = metar.getStationName();
		mFlightCategory = metar.getFlightCategory();
		mWindSpeed = metar.getWindSpeedKt();
		mWindDirection = metar.getWindDirDegrees();
		mWindGust = metar.getWindGustKt();
		
		if (metar.getTempC() != null)
			mOAT = metar.getTempC();
		
		if (metar.getDewpointC() != null)
			mDewpoint = metar.getDewpointC();
		
		mAltimeter = metar.getAltimInHg();
		mVerticalVisibility = metar.getVertVisFt();
		mVisibility = metar.getVisibilityStatuteMi();
		// Layers start as "" rather than null so a report with fewer than three sky conditions
		// still gives empty strings for the missing layers.
		mCloudsHigh = "";
		mCloudsMid = "";
		mCloudsLow = "";
				
		// First three sky conditions map to low, mid and high cloud layers
		int i = 0;
		for (String condition : metar.getSkyCondition()) {
			switch (i) {
				case 0:
					mCloudsLow = condition;
					break;
				case 1:
					mCloudsMid = condition;
					break;
				case 2:
					mCloudsHigh = condition;
					break;
			}
			i++;
		}
		mWeatherPhenomena = metar.getWxString();
		mReportTime = metar.getDataTimeStamp();
		mRawMETAR =  metar.getRawText();		
	}
	
	
	/**
	 * Parameter order matches the column order of the projection in getAirportWX, which passes
	 * values by position; reordering either breaks the mapping silently.
	 */
	public CachedWXData( String ICAO, String aptName, String flightCategory, String windSpeed, String windDirection,
						 String windGust, Float oat, Float dewpoint, String altimeter, String vertViz, String viz,
						 String cloudsHigh, String cloudsMid, String cloudsLow, String wxPhenom, String reportTime,
						 String rawMETAR, String rawTAF, String rawNOTAM, String notamCurrentTime) {
		
		mICAO = ICAO;
		mAirportName = aptName;
		mFlightCategory = flightCategory;
		mWindSpeed = windSpeed;
		mWindDirection = windDirection;
		mWindGust = windGust;
		mOAT = oat;
		mDewpoint = dewpoint;
		mAltimeter = altimeter;
		mVerticalVisibility = vertViz;
		mVisibility = viz;
		mCloudsHigh = cloudsHigh;
		mCloudsMid = cloudsMid;
		mCloudsLow = cloudsLow;
		mWeatherPhenomena = wxPhenom;
		mReportTime = reportTime;		
		mRawMETAR = rawMETAR;
		mRawTAF = rawTAF;
		mRawNOTAM = rawNOTAM;
		mNOTAMCurrentTime = notamCurrentTime;
	}
	

    /**
     * SQLite helper for one table whose primary key is the station code. Each public method opens
     * its own database and closes it before returning.
     */
    public class WeatherDataHandler extends SQLiteOpenHelper {

		/**
		 * Returned by getNOTAMTimeForAirport when the station is uncached or no NOTAM time was
		 * stored.
		 */
		private static final String NOTAM_TIME_NOT_AVAILABLE = "NOTAM time not available";
		// All Static variables
        // Database Version
        private static final int DATABASE_VERSION = 4;
     
        // Database Name
        private static final String DATABASE_NAME = "cachedwx";
     
        // Weather table name
        private static final String TABLE_AIRPORTS = "weatherData";
     
        // Weather table column names
        private static final String COL_ICAO = "icao";
        /**
         * Column names must agree with onCreate, with the ContentValues keys and with the
         * projection in getAirportWX.
         */
        private static final String COL_APT = "airport_name";
        private static final String COL_FLIGHT_CAT = "flight_category";
        private static final String COL_WIND_SPEED = "wind_speed";
        private static final String COL_WIND_DIRECTION = "wind_direction";
        private static final String COL_WIND_GUST = "wind_gust";
        private static final String COL_TEMPERATURE = "t_oat";
        private static final String COL_DEWPOINT = "t_dewpoint";
        private static final String COL_BARO = "altimeter";
        private static final String COL_VERT_VIZ = "vert_visability";
        private static final String COL_VIZ = "visability";
        private static final String COL_CLOUDS_HIGH = "clouds_high";
        private static final String COL_CLOUDS_MID = "clouds_mid";
        private static final String COL_CLOUDS_LOW = "clouds_low";
        private static final String COL_WX_PHENOM = "wx_phenomenan";
        private static final String COL_REPORT_TIME = "report_time";
        private static final String COL_RAW_METAR = "raw_metar";
        private static final String COL_RAW_TAF = "raw_taf";
        private static final String COL_NOTAM = "raw_notam";
        private static final String COL_NOTAM_CURRENT_TIME = "notam_current_time";
		
        public WeatherDataHandler(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        /**
         * Counts rows by running a full select and reading the cursor's row count.
         */
        public int getAirportWXCount() {
            String countQuery = "SELECT  * FROM " + TABLE_AIRPORTS;
            SQLiteDatabase db = this.getReadableDatabase();
            try 
            {
            	Cursor cursor = db.rawQuery(countQuery, null);
            	int cnt = cursor.getCount();
            	cursor.close();
            	return cnt;
            } 
            finally
            {
            	// The finally block closes the database even if the query throws.
            	db.close();
            }
        }

        /**
         * Deletes every row but keeps the table.
         */
        public void removeAllRows() {
            SQLiteDatabase db = this.getWritableDatabase();
            
            db.delete(TABLE_AIRPORTS, null, null);
            db.close();
		}
        
        /**
         * Writes one full row per METAR inside a single transaction, so either every report in the
         * list is stored or none is.
         */
        public void addOrUpdateAirportWX( List<METAR> weatherReports ) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values;
            
            db.beginTransaction();
            try {
                for (METAR metar : weatherReports) 
                {
                	// The looked-up airport name is written back onto the caller's METAR object
                	// before being stored.
                	metar.setStationName(DbUtils.getAirportName(metar.getStationId()));  	
                    values = new ContentValues();
                	values.put(COL_ICAO, metar.getStationId());
                	values.put(COL_APT, metar.getStationName());
                	values.put(COL_FLIGHT_CAT, metar.getFlightCategory());
                	values.put(COL_WIND_SPEED, metar.getWindSpeedKt());
                	values.put(COL_WIND_DIRECTION, metar.getWindDirDegrees());
                	values.put(COL_WIND_GUST, metar.getWindGustKt());
                	values.put(COL_TEMPERATURE, metar.getTempC());
                	values.put(COL_DEWPOINT, metar.getDewpointC());
                	values.put(COL_BARO, metar.getAltimInHg());
                	values.put(COL_VERT_VIZ, metar.getVertVisFt());
                	values.put(COL_VIZ, metar.getVisibilityStatuteMi());
                	
                	// Reset to "" before the loop so layers the report lacks are stored as empty
                	// strings; getAirportWX and updateMETARFromDB rely on these columns not being
                	// null.
                	values.put(COL_CLOUDS_LOW, "");
                	values.put(COL_CLOUDS_MID, "");
                	values.put(COL_CLOUDS_HIGH, "");
                    int i = 0;
                    for (String condition : metar.getSkyCondition()) {
                    	switch (i) {
	                		case 0:
	                        	values.put(COL_CLOUDS_LOW, condition );
	                			break;
	                		case 1:
	                        	values.put(COL_CLOUDS_MID, condition );
	                			break;
	                		case 2:
	                        	values.put(COL_CLOUDS_HIGH, condition );
	                			break;
                    	}
                    	i++;
                    }
                	
                	values.put(COL_WX_PHENOM, metar.getWxString());
                	values.put(COL_REPORT_TIME, metar.getDataTimeStamp());
                	values.put(COL_RAW_METAR, metar.getRawText());
                	// The NOTAM text and its time are not put in values, so a row replaced by
                	// CONFLICT_REPLACE holds NULL for them until updateNOTAMsForAirports runs
                	// again.
                	values.put(COL_RAW_TAF, metar.getRawTAF());
                     
                    // icao is the primary key; a row for an existing icao is replaced with the
                    // new report.
                    db.insertWithOnConflict(TABLE_AIRPORTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } 
                // Without this mark, endTransaction rolls back every insert made in the loop.
                db.setTransactionSuccessful();
            } 
            finally 
			{
                db.endTransaction();
            }
     
            db.close();
        }
        
        /**
         * Only the raw_taf column of rows that already exist is changed; a TAF for a station with
         * no row matches nothing and is dropped, because update never inserts.
         */
        public void updateTAFsForAirports( List<TAF> tafs ) 
        {
    		SQLiteDatabase db = this.getWritableDatabase();
        	
            db.beginTransaction();
            try 
            {
            	for (TAF taf : tafs) {
            		ContentValues values = new ContentValues(); 
            		// The stored TAF is the formatted text from PrettyTAFView, not the raw text.
            		values.put(COL_RAW_TAF, StringUtils.PrettyTAFView(taf.getRawText(), taf.getStationId()));
            		db.update(TABLE_AIRPORTS, values, "icao = ?", new String[] { taf.getStationId() } );		
            	}
	            
            	db.setTransactionSuccessful();
            } 
            finally 
            {
            	db.endTransaction();
            }
     
            db.close();
        }
        
        /**
         * Single-station form of updateTAFsForAirports, run without an explicit transaction; an
         * uncached station again updates no row.
         */
        public void updateTAFForAirport( String ICAO, String tafText ) 
        {
    		SQLiteDatabase db = this.getWritableDatabase();
    		ContentValues values = new ContentValues();
    		values.put(COL_RAW_TAF, StringUtils.PrettyTAFView(tafText, ICAO));
    		db.update(TABLE_AIRPORTS, values, "icao = ?", new String[] { ICAO } );   
    		db.close();
        }
 

        // Each entry is "time|icao|notam text"
        public void updateNOTAMsForAirports( ArrayList<String> notams ) {
        	// split takes a regex, so the pipe is escaped. Example: "t|ABCD|body" gives time "t",
        	// station "ABCD" and text "body"; only the third field is stored as the NOTAM.
        	try {
        		SQLiteDatabase db = this.getWritableDatabase();     	
        		db.beginTransaction();
        		try {
        			for (String notam : notams) {
        				String[] split = notam.split("\\|");
            			ContentValues values = new ContentValues();
            			// The time is stored with an "As of: " prefix, and getNOTAMTimeForAirport
            			// returns it as stored.
            			values.put(COL_NOTAM_CURRENT_TIME, "As of: " + split[0]);
            			values.put(COL_NOTAM, split[2]);			
            			// Like the TAF updates, a NOTAM for a station without a cached row changes
            			// nothing.
            			db.update(TABLE_AIRPORTS, values, "icao = ?", new String[] { split[1] } );
				}	            
            		db.setTransactionSuccessful();
        		}
        		finally {
        			db.endTransaction();
        		}
     
        		db.close();
        	}
        	catch ( SQLException ex ) {
				Log.d("SQLError:", ex.getMessage());
			}
        }
       
        
        /**
         * Gives "" both for an uncached station and for a row whose NOTAM column is null.
         */
        public String getNOTAMForAirport(String ICAO) {
        	CachedWXData report = getAirportWX(ICAO);
        	
			if (report != null) {
				if (report.getNOTAM() != null) {
					return report.getNOTAM();
	    		} else {
	    			return "";
	    		}
			}

     		return "";
        }
        
        public String getNOTAMTimeForAirport(String ICAO) {
        	CachedWXData report = getAirportWX(ICAO);
        	
			if (report != null) {
				if (report.getNOTAMCurrentTime() != null) {
					return report.getNOTAMCurrentTime();
	    		} else {
	    			return NOTAM_TIME_NOT_AVAILABLE;
	    		}
			}

     		return NOTAM_TIME_NOT_AVAILABLE;
        }
        
        
        /**
         * Returns a new METAR filled from the cache, or null when the station has no row. The
         * cached row is read three times: by IsAirportCached, by getAirportWX here, and again in
         * the private overload.
         */
        public METAR updateMETARFromDB( String ICAO ) {
            CachedWXData wx;
            METAR airportWx = new METAR();
            
            if ( IsAirportCached(ICAO) )
            {
    			wx = getAirportWX( ICAO );
    			airportWx.setStationName(wx.getAirportName());
				airportWx.setStationId(ICAO);
				
    			// Passing a METAR selects the private overload, which copies every cached
    			// observation field onto this object.
    			return updateMETARFromDB(airportWx);
            }
            else 
			{
            	airportWx = null;
			}
            
            return airportWx;
        }
          
        /**
         * Gives "" for an uncached station and for a station without a TAF.
         */
        public String getTAFForAirport(String ICAO) {
         	CachedWXData report = getAirportWX( ICAO );
        	
        	if (report != null) {
        		return report.getRawTAF();
        	} 
        	else 
        	{
        		return "";
        	}
        }
        
        public String getMETARForAirport(String ICAO) {
         	CachedWXData report = getAirportWX( ICAO );
        	
        	if (report != null) {
        		return report.getRawMETAR();
        	} 
        	else 
        	{
        		return "";
        	}
        }
        
        /**
         * Existence is tested by fetching the full row and checking it for null.
         */
        public boolean IsAirportCached(String ICAO)
        {
        	boolean ret = false;
        	
        	CachedWXData wxData = getAirportWX( ICAO );
        	
        	if ( wxData != null )
        		ret = true;
        	
        	return ret;
        }
        
        /**
         * The PRIMARY KEY on icao is what lets CONFLICT_REPLACE in addOrUpdateAirportWX replace an
         * existing station's row; temperatures are REAL, and everything else is TEXT.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String CREATE_AIRPORT_TABLE = "CREATE TABLE " + TABLE_AIRPORTS + "("
            	    + COL_ICAO + " TEXT PRIMARY KEY," 
        	        + COL_APT + " TEXT," 
            	    + COL_FLIGHT_CAT + " TEXT,"
            	    + COL_WIND_SPEED + " TEXT,"
            	    + COL_WIND_DIRECTION + " TEXT,"
            	    + COL_WIND_GUST + " TEXT,"
            	    + COL_TEMPERATURE + " REAL,"
            	    + COL_DEWPOINT + " REAL,"
            	    + COL_BARO + " TEXT,"
            	    + COL_VERT_VIZ + " TEXT,"
            	    + COL_VIZ + " TEXT,"
            	    + COL_CLOUDS_HIGH + " TEXT,"
            	    + COL_CLOUDS_MID + " TEXT,"
            	    + COL_CLOUDS_LOW + " TEXT,"
            	    + COL_WX_PHENOM + " TEXT,"
            	    + COL_REPORT_TIME + " TEXT,"
            	    + COL_RAW_METAR + " TEXT,"
            	    + COL_RAW_TAF + " TEXT,"
            	    + COL_NOTAM + " TEXT,"
            	    + COL_NOTAM_CURRENT_TIME + " TEXT"
            	    + ")";
            
            db.execSQL(CREATE_AIRPORT_TABLE);
        }
     
        /**
         * Any version change discards all cached weather rather than migrating it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_AIRPORTS);
            
            // Create tables again
            onCreate(db);
        }

    	/**
    	 * Reads the row for one station and returns it as a CachedWXData, or null when no row
    	 * matches. Column positions 0 to 19 in the projection line up with the full constructor's
    	 * parameters.
    	 */
    	private CachedWXData getAirportWX( String ICAO ) {
    		SQLiteDatabase db = this.getReadableDatabase();
    		 
    		Cursor cursor = db.query(TABLE_AIRPORTS, new String[] { COL_ICAO,
    				COL_APT, 
    				COL_FLIGHT_CAT, 
    				COL_WIND_SPEED, 
    				COL_WIND_DIRECTION, 
    				COL_WIND_GUST, 
    				COL_TEMPERATURE, 
    				COL_DEWPOINT, 
    				COL_BARO, 
    				COL_VERT_VIZ, 
    				COL_VIZ, 
    				COL_CLOUDS_HIGH, 
    				COL_CLOUDS_MID, 
    				COL_CLOUDS_LOW, 
    				COL_WX_PHENOM, 
    				COL_REPORT_TIME, 
    				COL_RAW_METAR, 
    				COL_RAW_TAF, 
    				COL_NOTAM,
    				COL_NOTAM_CURRENT_TIME}, COL_ICAO + "=?",
    				new String[] { ICAO }, null, null, null, null);
    		
    		try {
	    		if (cursor != null)
	    			cursor.moveToFirst();
	    		 
	    		CachedWXData data = null;
	    		
	    		// A count of zero means the station is not cached; callers test the null result
	    		// rather than the cursor.
	    		if (cursor.getCount() > 0 ) {
		    		data = new CachedWXData( cursor.getString(0), 
		    					cursor.getString(1), 
		    					cursor.getString(2), 
		    					cursor.getString(3), 
		    					cursor.getString(4), 
		    					cursor.getString(5), 
		    					cursor.getFloat(6), 
		    					cursor.getFloat(7), 
		    					cursor.getString(8), 
		    					cursor.getString(9), 
		    					cursor.getString(10),
		    					cursor.getString(11),
		    					cursor.getString(12),
		    					cursor.getString(13),
		    					cursor.getString(14),
		    					cursor.getString(15),
		    					cursor.getString(16),
		    					cursor.getString(17),
		    					cursor.getString(18),
		    					cursor.getString(19));
	    		}
                
	    		db.close();
	    		 
	    		return data;
    		}
    		finally
    		{
    			// Closing here runs on every path, including when building the object throws.
    			cursor.close();
    			db.close();
    		}
    	}

    	/**
    	 * Overwrites the observation fields of the given METAR with cached values; the station id
    	 * must already be set, because it is the lookup key.
    	 */
    	private METAR updateMETARFromDB( METAR airportWx) {
    		CachedWXData wx = getAirportWX( airportWx.getStationId() );

    		airportWx.setFlightCategory(wx.getFlightCategory());
    		airportWx.setWindSpeedKt(wx.getWindSpeed());
    		airportWx.setWindDirDegrees(wx.getWindDirection());
    		airportWx.setWindGustKt(wx.getWindGust());
    		airportWx.setTempC(wx.getOAT());
    		airportWx.setDewpointC(wx.getDewpoint());
    		airportWx.setAltimInHg(wx.getAltimeter());
    		// The sky condition list is cleared and rebuilt in low, mid, high order from non-empty
    		// layers only. Example: low "A", mid "", high "" leaves a list of one entry, "A".
    		airportWx.getSkyCondition().clear();
    		
    		if ( !wx.getCloudsLow().equals("")  )
    			airportWx.addToSkyCondition(wx.getCloudsLow());
    		if ( !wx.getCloudsMid().equals("") )
    			airportWx.addToSkyCondition(wx.getCloudsMid());
    		if ( !wx.getCloudsHigh().equals("") )
    			airportWx.addToSkyCondition(wx.getCloudsHigh());

    		airportWx.setVertVisFt(wx.getVerticalVisibility());
    		airportWx.setVisibilityStatuteMi(wx.getVisibility());	
    		airportWx.setWxString(wx.getWeatherPhenomena());
    		airportWx.setRawText(wx.getRawMETAR());
    		airportWx.setDataTimeStamp(wx.getReportTime());
    		// getRawTAF turns a missing TAF into "", so the METAR never gets a null TAF from the
    		// cache.
    		airportWx.setRawTAF(wx.getRawTAF());
    		
    		return airportWx;
    	}
    }
}
