/*
 * Turns each METAR record into a list row, choosing one of three layouts on every call: a
 * place-holder for stations with "NO DATA", raw report text, or a fully formatted panel. getView
 * reads the shared preferences each time, and the list-format preference picks raw or formatted
 * mode. In raw mode the TAF comes from the cached weather database through
 * CachedWXData.WeatherDataHandler, and the text is colour-coded by applyTAFColorCoding. mPrefs is
 * assigned only in getView, so applyTAFColorCoding depends on getView having run first. ViewHolder
 * carries each row's widget references as the row's tag.
 */
package com.calvato.metam;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvato.adds.METAR;
import com.calvato.metam.utils.ColorUtils;
import com.calvato.metam.utils.MetarUtils;
import com.calvato.metam.utils.StringUtils;
import com.calvato.sqliteassistant.CachedWXData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class MetarAdapter extends ArrayAdapter<METAR> 
{
	/**
	 * Same list reference handed to the superclass, so getView reads records from it by the same
	 * positions the adapter reports.
	 */
	private ArrayList<METAR> items;
	private Context mContext; 
	/**
	 * Re-read at the start of every getView, so a changed preference takes effect the next time a
	 * row is drawn.
	 */
	SharedPreferences mPrefs;

	public MetarAdapter(Context context, int textViewResourceId, ArrayList<METAR>list) 
	{
		super(context, textViewResourceId, list);
		this.items = list;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentViewGroup) 
	{
		// Stays -1 in formatted mode; in raw mode 0 means METAR only, 1 TAF only, 2 METAR plus
		// TAF.
		int typeRawView = -1;
		boolean rawView=false;

		// No fraction digits are printed, so an age of 45.0 is shown as "45".
		NumberFormat maxFourDigitsFormat = new DecimalFormat("####");
		StringBuilder sb = new StringBuilder();	
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		String wxListFormat = mPrefs.getString("user_selected_wxlist_format", "Formatted weather data");
		
		// Any value containing "weather", such as the default "Formatted weather data", gives the
		// formatted view. Other values fall through substring checks, and anything matching
		// neither "METAR only" nor "TAF only" becomes the combined mode 2.
		if (wxListFormat.contains("weather")) 
			rawView = false;
		else 
		{
			rawView = true;
			if (wxListFormat.contains("METAR only"))
				typeRawView = 0;
			else if (wxListFormat.contains("TAF only"))
				typeRawView = 1;
			else
				typeRawView = 2;
		}
		
		// Rows are always inflated fresh, since the layout depends on the record and view mode
		View rowView = null;
		// A null record still gets a layout inflated below, but the fill-in step at the null check
		// is skipped, so the row stays blank.
		METAR metarRecord = items.get(position);

		// rowView was just set to null, so this branch runs on every call; convertView is never
		// reused and each row gets its own new ViewHolder.
		if (rowView == null) 
		{	
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// No data available for this station, so show place holder
			if (metarRecord != null && metarRecord.getFlightCategory().equals("NO DATA"))
			{
				rowView = inflater.inflate(R.layout.nodatapanel, null);

				ViewHolder vhNoData = new ViewHolder();
						
				vhNoData.outAirportICAO = (TextView) rowView.findViewById(R.id.textICAOId);
				vhNoData.outStationName = (TextView) rowView.findViewById(R.id.textFullAirportName);
				vhNoData.outTaf = (TextView) rowView.findViewById(R.id.noDataTAF);

				rowView.setTag(vhNoData);
			} 
			else if (rawView)
			{
				rowView = inflater.inflate(R.layout.rawdatapanel, null);
		
				ViewHolder vhRawData = new ViewHolder();
		
				vhRawData.outAirportICAO = (TextView) rowView.findViewById(R.id.aptICAO);
				vhRawData.outStationName = (TextView) rowView.findViewById(R.id.textFullAirportName);
				vhRawData.outRawData = (TextView) rowView.findViewById(R.id.rawText);
				vhRawData.outFlightCategory = (TextView) rowView.findViewById(R.id.flightCondition);
				vhRawData.outAge = (TextView) rowView.findViewById(R.id.ageText);
		
				rowView.setTag(vhRawData);
		
			} 
			else // full formatted data view
			{			
				rowView = inflater.inflate(R.layout.metarpanel, null);
			
				ViewHolder vhFullData = new ViewHolder();
			
				vhFullData.outStationID = (TextView) rowView.findViewById(R.id.textICAOId);
				vhFullData.outStationName = (TextView) rowView.findViewById(R.id.textFullAirportName);
				vhFullData.outFlightCategory = (TextView) rowView.findViewById(R.id.textFlightCategory);
				vhFullData.outWind = (TextView) rowView.findViewById(R.id.textWind);
				vhFullData.arrowWind = (ImageView) rowView.findViewById(R.id.imgWindArrow);
				vhFullData.outTempDewpoint = (TextView) rowView.findViewById(R.id.textTemps);
				vhFullData.outVertVis = (TextView) rowView.findViewById(R.id.textVerticalVis);
				vhFullData.outBaro = (TextView) rowView.findViewById(R.id.textBaro);
				vhFullData.outVisibility = (TextView) rowView.findViewById(R.id.textVisibility);
				vhFullData.outWeather = (TextView) rowView.findViewById(R.id.textWeather);
				vhFullData.outAge = (TextView) rowView.findViewById(R.id.textReportAge);			
				// In the formatted layout this reference points at the textEmpty view, which later
				// receives the raw METAR text.
				vhFullData.outRawData= (TextView) rowView.findViewById(R.id.textEmpty);
				vhFullData.outClouds1 = (TextView) rowView.findViewById(R.id.textClouds1);
				vhFullData.outClouds2 = (TextView) rowView.findViewById(R.id.textClouds2);
				vhFullData.outClouds3 = (TextView) rowView.findViewById(R.id.textClouds3);
			
				rowView.setTag(vhFullData);
			}
		}
		
		// The holder always matches the layout just inflated, because the tag was set in the same
		// branch.
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		if (metarRecord != null)
		{
			if (metarRecord.getFlightCategory().equals("NO DATA")) 
			{
				holder.outAirportICAO.setText(metarRecord.getStationId());
				holder.outStationName.setText(metarRecord.getStationName());

				// TAF text is only displayed in raw view when a TAF is actually posted.
				if (rawView && !metarRecord.getRawTAF().equals("")) 
				{

					// "Larger" and "Largest" are compared ignoring case; any other value leaves
					// the size defined by the layout.
					if (mPrefs.getString("user_selected_raw_data_font_size", "Default").equalsIgnoreCase("Larger")) 
					{
						holder.outTaf.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_raw_data_large));
					}
					else if (mPrefs.getString("user_selected_raw_data_font_size", "Default").equalsIgnoreCase("Largest"))
					{
						holder.outTaf.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_raw_data_huge));
					}		
					
					holder.outTaf.setText(metarRecord.getRawTAF());
					this.applyTAFColorCoding(metarRecord.getStationId(), holder.outTaf);
				} 
				else 
				{
					// Hidden in formatted mode and whenever no TAF is posted, so the place-holder
					// shows only station id and name.
					holder.outTaf.setVisibility(View.GONE);
				}
			} 

			else
			{
				// An exception while filling a row is printed and the partly filled row is still
				// returned.
				try 
				{
					if (rawView) 
					{
						if (mPrefs.getString("user_selected_raw_data_font_size", "Default").equalsIgnoreCase("Larger")) 
						{
							holder.outRawData.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_raw_data_large));
							holder.outStationName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_raw_data_large));
							holder.outAirportICAO.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_raw_data_large));
						}
						else if (mPrefs.getString("user_selected_raw_data_font_size", "Default").equalsIgnoreCase("Largest")) 
						{
							holder.outRawData.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_raw_data_huge));
							// At "Largest" only the report text uses the huge size; station name
							// and ICAO id stay at the large size.
							holder.outStationName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_raw_data_large));
							holder.outAirportICAO.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.font_raw_data_large));
						}
						
						// A new database helper is built for every row. getTAFForAirport looks up
						// the cached TAF by station id, and an empty string means none is cached.
						CachedWXData metarCachedWX = new CachedWXData();
						CachedWXData.WeatherDataHandler metarDBHelper = metarCachedWX.new WeatherDataHandler(mContext);
						holder.outAirportICAO.setText(metarRecord.getStationId());
						holder.outStationName.setText(metarRecord.getStationName());
						String sTAF = metarDBHelper.getTAFForAirport(metarRecord.getStationId());
						
						if (typeRawView == 0) // METAR 
						{
							// METAR only mode ignores sTAF, which is still fetched above.
							holder.outRawData.setText(metarRecord.getRawText() + "\n");
						} 
						else if (typeRawView == 1) // TAF
						{
							if (!sTAF.equals("")) 
								holder.outRawData.setText(sTAF);
							else
								holder.outRawData.setText(sb.append(metarRecord.getStationId()).append(": No TAF reported. Tap for TAFs within 50NM.\n").toString());
						}
						else if (typeRawView == 2) // METAR and TAF
						{
							if (!sTAF.equals("")) 
								holder.outRawData.setText(sb.append(metarRecord.getRawText()).append("\n\n").append(sTAF).toString());
							else
								holder.outRawData.setText(sb.append(metarRecord.getRawText()).append("\n\n").append("No TAF reported. Tap for TAFs within 50NM.").toString());
						}

						// Reset so the age text below starts from an empty builder.
						sb = new StringBuilder();
						
						// The runway report is decoded only outside TAF only mode and only for
						// station ids not starting with K, P or Y. substring(0,1) needs a
						// non-empty id; an empty one throws and is caught by the outer catch.
						if (typeRawView != 1 && !metarRecord.getStationId().substring(0,1).equals("K") && !metarRecord.getStationId().substring(0,1).equals("P") && !metarRecord.getStationId().substring(0,1).equals("Y")) 
						{
							String sDecodedSnowtam = StringUtils.DecodedSnowtam(metarRecord.getRawText(), metarRecord.getStationId());
							if (!sDecodedSnowtam.equals("")) 
							{
								holder.outRawData.setText(holder.outRawData.getText() + "\nRunway Report:\n" + sDecodedSnowtam);
							}
						}

						// Runs after all text, including any runway report, has been set, so
						// colouring covers the final content.
						applyTAFColorCoding(metarRecord.getStationId(), holder.outRawData);

						holder.outFlightCategory.setText(metarRecord.getFlightCategory().trim());
						// An empty category is shown as "UNK"; the background colour is still
						// computed from the original value and the visibility.
						if (metarRecord.getFlightCategory().equals(""))
							holder.outFlightCategory.setText("UNK");
						holder.outFlightCategory.setTextColor(Color.WHITE);
						holder.outFlightCategory.setBackgroundColor(ColorUtils.getFlightConditionColor(this.mContext, metarRecord.getFlightCategory(), metarRecord.getVisibilityStatuteMi()));

						// Display the age of this report in minutes, or "> 6 hours" when older.
						if (!metarRecord.getDataTimeStamp().equals("") && metarRecord.getDataTimeStamp().length() == 20)
						{
							// The length-20 check expects one character after the 19-character
							// pattern. parse(String) stops once the pattern is matched, so that
							// trailing character is ignored.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							Date metarDate;
							try 
							{
								metarDate = sdf.parse(metarRecord.getDataTimeStamp());
								long dataAge = System.currentTimeMillis();
								TimeZone tz = TimeZone.getDefault();        	               
								// sdf parses in the device's default zone, so subtracting that
								// zone's offset treats the stamp as UTC. Example: a difference of
								// 2,700,000 ms after the offset gives 45 minutes.
								long agePlusTimeZone = dataAge - metarDate.getTime() - tz.getOffset(metarDate.getTime());
								// Integer division happens before the float conversion, so age is
								// whole minutes, truncated. 2,700,000 gives 45 ("45 min ago",
								// green), 4,200,000 gives 70 (red), and over 360 shows "> 6
								// hours".
								float age = agePlusTimeZone /1000 / 60;
								if (age > 360)
									holder.outAge.setText("> 6 hours");
								else
									holder.outAge.setText(sb.append(maxFourDigitsFormat.format(age)).append(" min ago"));
								// Cleared after use so the builder holds no leftover text.
								sb.delete(0, sb.length());
								// The colour threshold of 60 minutes is separate from the
								// 360-minute text cutoff, so any age over an hour is red.
								if (age > 60)
									holder.outAge.setTextColor(Color.parseColor("#ff0000"));
								else
									holder.outAge.setTextColor(Color.parseColor("#209020"));
							} 
							catch (ParseException e) 
							{
								e.printStackTrace();
							}	 
						}
						else 
						{
							// A missing stamp, or one not exactly 20 characters long, is shown as
							// "Unknown" in red.
							holder.outAge.setText("Unknown");
							holder.outAge.setTextColor(Color.parseColor("#ff0000"));
						}	    							
					} 
					else // complete formatted data view
					{
						holder.outStationID.setText(metarRecord.getStationId());
						holder.outStationName.setText(metarRecord.getStationName());

						// The station id turns red when the raw METAR contains a TEMPO or INTER
						// group, and blue otherwise.
						if ((MetarUtils.getRawMETAR(metarRecord.getRawText()).contains("TEMPO ") || MetarUtils.getRawMETAR(metarRecord.getRawText()).contains("INTER ")))
							holder.outStationID.setTextColor(Color.parseColor("#FF0000"));
						else
							holder.outStationID.setTextColor(Color.parseColor("#33B5E5"));

						holder.outWind.setText(MetarUtils.getFormattedWind(this.getContext(), metarRecord.getWindDirDegrees(), metarRecord.getWindSpeedKt(), metarRecord.getWindGustKt()));
						// The arrow is set from the wind text just written into outWind, so this
						// call must stay after setText.
						MetarUtils.setWindArrow(this.getContext(), holder.arrowWind, holder.outWind.getText().toString(), metarRecord.getWindDirDegrees());
						holder.outTempDewpoint.setText(MetarUtils.getFormattedTemperature(this.getContext(), metarRecord.getTempC(), metarRecord.getDewpointC()));
						holder.outVertVis.setText(MetarUtils.getFormattedVerticalVisibility(this.getContext(), metarRecord.getVertVisFt()));
						holder.outBaro.setText(MetarUtils.getFormattedAltimeter(this.getContext(), metarRecord.getAltimInHg()));
						holder.outVisibility.setText(MetarUtils.getFormattedVisibility(this.getContext(), metarRecord.getVisibilityStatuteMi()));

						// Display the flight condition of this report.
						MetarUtils.setFlightCondition(this.getContext(), holder.outFlightCategory, metarRecord.getFlightCategory(), metarRecord.getVisibilityStatuteMi());

						holder.outWeather.setText(metarRecord.getWxString()); 

						// Display the age of this report.
						MetarUtils.setReportAge(holder.outAge, metarRecord.getDataTimeStamp());

						// Raw METAR text
						holder.outRawData.setText(MetarUtils.getRawMETAR(metarRecord.getRawText()));	

						// Below plugs in up to three cloud layer strings
						MetarUtils.setCloudLayers(this.getContext(), holder.outClouds1, holder.outClouds2, holder.outClouds3, metarRecord.getSkyCondition(), metarRecord.getRawText()); 			
					}

					// Runs after either raw or formatted filling, but never for NO DATA rows. With
					// no sky layers the ceiling defaults to "26000", and the go/no-go colour of
					// the station name comes from visibility and that ceiling.
					if (mPrefs.getBoolean("pref_custom_minimums", false)) 
					{
						String sLowestCeilingInFt = "26000";
						if (metarRecord.getSkyCondition().size() > 0)						
							sLowestCeilingInFt = MetarUtils.getLowestBKNOrOVCOrOVXCeilingFT(metarRecord.getSkyCondition());
								
						holder.outStationName.setTextColor(ColorUtils.getCustomGoNoGoColor(mContext, 
									metarRecord.getVisibilityStatuteMi(), sLowestCeilingInFt));
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return rowView;        
	}		

	/**
	 * Highlighting is on by default. Gust thresholds default to 15 (yellow) and 25 (red), read
	 * from the mPrefs set by the latest getView.
	 */
	public void applyTAFColorCoding(String airportICAO, TextView tv)
	{
		// Highlight weather codes and gust values when enabled in preferences
		if (mPrefs.getBoolean("pref_highlight_taf", true)) 	
			StringUtils.colorWeatherCodes(tv, mPrefs.getInt("pref_gust_highlight_yellow", 15), mPrefs.getInt("pref_gust_highlight_red", 25), airportICAO);
	}
	
	/**
	 * Each layout fills only its own subset of these fields and the rest stay null. NO DATA uses
	 * outAirportICAO, outStationName and outTaf; raw uses outAirportICAO, outStationName,
	 * outRawData, outFlightCategory and outAge; formatted uses the others, so a field should be
	 * read only in the branch for its layout.
	 */
	static class ViewHolder 
	{
		public TextView outStationID;
		public TextView outAirportICAO;
		public TextView outStationName;
		public TextView outFlightCategory;
		public TextView outWind;
		public ImageView arrowWind;
		public TextView outTempDewpoint;
		public TextView outVertVis;
		public TextView outBaro;
		public TextView outWeather;
		public TextView outVisibility;
		public TextView outClouds1;
		public TextView outClouds2;
		public TextView outClouds3;
		public TextView outAge;
		public TextView outRawData;
		public TextView outTaf; //TAF
	}
}
