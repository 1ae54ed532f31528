/*
 * Formats aviation weather text for display. TAF forecasts get a line break before each change
 * group and a one-time marker where the local day rolls over. METAR/TAF text gets colored spans
 * for hazard codes, wind gusts and runway visual range. Runway condition groups are decoded into
 * plain text, and SIGMET, AIRMET, CWA and PIREP overlays are rendered as styled text in a
 * TextView. Every method is static and no mutable state is shared. colorMetarCodes colors in
 * magenta the exact marker line that PrettyTAFView inserts, so the two strings must stay
 * identical.
 */
package com.calvato.metam.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.TextView;

import com.calvato.metam.map.PirepOverlay;
import com.calvato.metam.map.PolygonOverlay;
import com.calvato.sqliteassistant.DbUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	static final int YELLOW = Color.YELLOW;
	/**
	 * Used instead of YELLOW whenever a caller asks for dark colors, in both the code coloring and
	 * the gust coloring.
	 */
	static final int DARK_YELLOW = Color.rgb(229, 229, 0);
	/**
	 * Neutral text color, used to recolor codes that would otherwise pick up a hazard color from a
	 * shorter code they contain, and to color gusts below the yellow threshold.
	 */
	public static final String DefaultFontColor = "#BCBCBC";
	/**
	 * Sentinel used by addPostMidnightLine: a parsed day, hour or offset equal to or above it
	 * counts as "not parsed", so the midnight check is skipped.
	 */
	public static final int ERROR = 99;

	/**
	 * Splits the text on the literal word "BREAK" into separate forecasts, then on whitespace into
	 * tokens, and rebuilds each forecast with change groups on their own lines. Each forecast is
	 * followed by two blank lines. For example, "TAF KXYZ 121130Z 1212/1318 18010KT FM121800
	 * 20015KT" gets "\n" before FM121800 because that token sits past index 2.
	 */
	public static String PrettyTAFView(String TAF, String icao) {
		boolean midnightWasMarked = false;
		String[] splitTAFS = TAF.split("BREAK");
		String htmlText = "";
		for(String forecast: splitTAFS) {
			String spaces[] = forecast.split("\\s+");
			StringBuilder sb = new StringBuilder();
			if(spaces != null && spaces.length > 0) {
				for(int i=0; i < spaces.length; i++) {
					// i > 2 keeps the header tokens (type, station, issue time) on the first line.
					// length() > 3 makes the substring(0,4) PROB test safe, so it also requires FM
					// tokens to be longer than three characters.
					if(i > 2 && spaces[i].length() > 3 && (spaces[i].equalsIgnoreCase("BECMG") 
							|| spaces[i].equalsIgnoreCase("TEMPO") || spaces[i].substring(0,2).equalsIgnoreCase("FM") 
							|| spaces[i].substring(0,4).equalsIgnoreCase("PROB"))) {
						// midnightWasMarked is declared outside the forecast loop, so at most one
						// marker is added across all forecasts joined by BREAK.
						if(!midnightWasMarked) {//Just label first prediction starting after midnight LOCAL
							try {
								// The change group and the following one or two tokens are passed
								// on for time parsing. If the group is the last token, spaces[i+1]
								// throws and the catch below logs the station and leaves the flag
								// false.
								midnightWasMarked = addPostMidnightLine(icao, spaces[i], spaces[i+1], spaces.length > 3 ? spaces[i+2] : null);
								if(midnightWasMarked) {
									// The marker goes on its own line immediately before the
									// change group that triggered it, because the group's own "\n"
									// is appended right after.
									sb.append("\n--- Following start after midnight local time ---");
								}
							} catch (Exception e) {
								Log.e("split taf error: " , icao);
								midnightWasMarked = false;
							}
						}
						//if(taf itself contains PROB), and uppercased next string == TEMPO, add both to the skip
						if(spaces.length > i+1 && spaces[i].substring(0, 4).equalsIgnoreCase("PROB")
								&& spaces[i+1].equalsIgnoreCase("TEMPO")) {
							// PROB followed by TEMPO stays on one line. The extra i++ keeps TEMPO
							// from being seen as a separate change group and getting its own line
							// break.
							sb.append("\n").append(spaces[i]).append(" ").append(spaces[i+1]).append(" ");
							i++; //skip iterator ahead 1
						} else {
							sb.append("\n").append(spaces[i]).append(" ");	
						}
					} else {
						sb.append(spaces[i]).append(" ");
					}
				}
				// Each forecast gets two trailing newlines, separating forecasts visually in the
				// returned text.
				htmlText += sb.toString() + "\n\n";
			}
		}
		return htmlText;
	}

	/**
	 * Returns true when a TAF change group starts on or after the next local midnight at the
	 * airport. It compares the group's UTC day and hour with the airport's current local date and
	 * its UTC offset, and returns false whenever any of these values could not be determined.
	 */
	private static boolean addPostMidnightLine(String icao, String tafToken, String tafNextToken, String tafNextNextToken) {

		// Time zone ID for the station, looked up through the database helper and used for both
		// the offset and the local date.
		String timeZoneOlson = DbUtils.getAirportTimeZone(icao);

		int localTimeZoneHours = ERROR;
		try { //offset of the airport time zone in whole hours
			// getOffset gives milliseconds, and integer division truncates toward zero, so a -5.5
			// hour zone becomes -5. If this line throws, the value stays ERROR and the method
			// returns false.
			localTimeZoneHours = TimeZone.getTimeZone(timeZoneOlson).getOffset(System.currentTimeMillis())/3600000 % 24;
		} catch (Exception e) {
		}
		// Current day of month in the airport's zone. It is compared directly with the TAF
		// day-of-month.
		int dateNowLocal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneOlson)).get(Calendar.DATE);
		int dateForecast = ERROR, hourTAF = ERROR;
		//parse the date and hour of this TAF forecast
		try {
			// FM groups carry their time inside the token: FM121800 gives day 12, hour 18.
			if(tafToken.substring(0, 2).equalsIgnoreCase("FM")) {
				dateForecast = Integer.parseInt(tafToken.substring(2,4));
				hourTAF = Integer.parseInt(tafToken.substring(4,6));
			} else if(tafToken.substring(0, 4).equalsIgnoreCase("PROB")) {
				//if(taf itself contains PROB), and uppercased next string == TEMPO, use the doubled token with time info
				if(tafNextToken.equalsIgnoreCase("TEMPO") && tafNextNextToken != null) {
					// For PROB30 TEMPO 1218/1224, the time comes from the third token, giving day
					// 12, hour 18. A PROB group not followed by TEMPO leaves both values at ERROR,
					// so it is never marked.
					dateForecast = Integer.parseInt(tafNextNextToken.substring(0, 2));
					hourTAF = Integer.parseInt(tafNextNextToken.substring(2, 4));
				}
			} else {
				// BECMG and TEMPO take their time from the next token: "1218/1220" gives day 12,
				// hour 18.
				dateForecast = Integer.parseInt(tafNextToken.substring(0, 2));
				hourTAF = Integer.parseInt(tafNextToken.substring(2,4));
			}
		} catch (Exception e) {
		}
		// Proceeds only when the offset, the day and the hour were all parsed successfully.
		if(hourTAF < ERROR && localTimeZoneHours < ERROR && dateForecast < ERROR) {//switch to 24 hour math
			//UTC hour at which local midnight occurs: for negative offsets take the absolute value,
			//for positive offsets count back from 24
			int localMidnightUTC = localTimeZoneHours <= 0 ? -localTimeZoneHours : 24-localTimeZoneHours;
			// For an offset of -5, local midnight is 05 UTC. Group FM130600 while the local date
			// is the 12th gives 13 > 12 and 6 >= 5, so the method returns true.
			if(localTimeZoneHours <= 0) {
				if (dateForecast > dateNowLocal && hourTAF >= localMidnightUTC) {
					//UTC date is tomorrow relative to LOCAL to report, hour past midnight local time
					return true;
				} 
			} else { //date rolled over LOCALLY unless UTC is same day and has not reached midnight
				// For an offset of +2, local midnight is 22 UTC on the previous UTC day. With the
				// local date the 12th, FM122300 is the same day with 23 >= 22, so it returns true;
				// any later day also returns true.
				if (dateForecast > dateNowLocal || dateForecast == dateNowLocal && hourTAF >= localMidnightUTC) {
					//UTC & LOCAL date is tomorrow, hour past midnight local time OR UTC date is tomorrow, hour before LOCAL midnight
					return true;
				} 
			}					
		}
		return false;
	}

	/*
	 * Colors the weather codes in the text of the given textview
	 */
	public static void colorWeatherCodes(TextView tv, int yellowGustKnot, int redGustKnot, String ICAO) {
		// Replaces the view's text with its colored version, always using the light-background
		// palette.
		tv.setText(colorMetarCodes(tv.getText().toString(), yellowGustKnot, redGustKnot, ICAO, false));
	}

	/**
	 * Adds foreground spans for each listed code in turn. Every call searches the same plain text,
	 * and earlier spans are never removed, so a longer code listed later adds its own span over a
	 * shorter code it contains. The TAF/BREAK/FM/marker spans come next, then the station ID, gust
	 * and RVR coloring.
	 */
	public static Spannable colorMetarCodes(String textToColor, int yellowGustKnot, int redGustKnot, String ICAO, boolean useDarkColors) {

		// Copies the text into a span-capable string; the characters never change afterward, so
		// each s.toString() below returns the same text.
		Spannable s = new SpannableString(textToColor);
		int useYello = YELLOW;
		if(useDarkColors) {
			useYello = StringUtils.DARK_YELLOW;
		}

		// The extra character covers the third digit of the cloud height: "OVC00" plus 1 colors
		// all of "OVC004". Each call passes true, so matches starting within the first 21
		// characters are never colored.
		s = applySpanColoring(s, s.toString(), "OVC00", useYello, 1, true);
		s = applySpanColoring(s, s.toString(), "BKN00", useYello, 1, true);
		s = applySpanColoring(s, s.toString(), "3/4SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "1SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "2SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "1/8SM", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "1/4SM", Color.RED, 0, true);
		// "1/2SM" also matches inside "1 1/2SM" and "2 1/2SM", which later get their own yellow
		// span over the same characters.
		s = applySpanColoring(s, s.toString(), "1/2SM", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "1 1/8SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "1 1/4SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "1 1/2SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "1 5/8SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "1 3/4SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "2 1/8SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "2 1/4SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "2 1/2SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "2 5/8SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "2 3/4SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "11/2SM", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "21/2SM", useYello, 0, true);
		// Two-letter codes match anywhere in the text, including inside longer words and codes
		// such as TSNO or VISNO. Those longer codes are given the neutral color further down.
		s = applySpanColoring(s, s.toString(), "TS", Color.RED, 0, true);
		// Colors each "+" character alone, since no extra characters are added.
		s = applySpanColoring(s, s.toString(), "+", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "CB", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "LT", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "LTG", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "FC", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "SS", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "DS", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "FG", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "FZ", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "SN", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "SG", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "IC", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "PL", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "GR", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "GS", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "WS", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "PRESFR", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "BR", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "FU", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "SA", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "RA", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "+RA", Color.RED, 0, true);
		s = applySpanColoring(s, s.toString(), "BL", useYello, 0, true);
		s = applySpanColoring(s, s.toString(), "VV00", useYello, 1, true);
		s = applySpanColoring(s, s.toString(), "TSRA", Color.RED, 0, true);
		// These remarks and words contain hazard substrings (VIS..., TS, FZRA, LT in ALT, SN...).
		// Neutral spans are added over them after the hazard spans.
		s = applySpanColoring(s, s.toString(), "VISNO", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "TSNO", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "FZRANO", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "ALT", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "FCST", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "DSNT", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "SFC", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "BLU", Color.parseColor(DefaultFontColor), 0, true);
		// Extends the span 9 characters past each "TAF" so the following characters share the
		// neutral color.
		s = applySpanColoring(s, s.toString(), "TAF", Color.parseColor(DefaultFontColor), 9, true);
		// Covers "BREAK" plus the next five characters.
		s = applySpanColoring(s, s.toString(), "BREAK", Color.parseColor(DefaultFontColor), 5, true);
		s = applySpanColoring(s, s.toString(), "GRN", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "ALT", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "WSHFT", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "11SM", Color.parseColor(DefaultFontColor), 0, true);
		s = applySpanColoring(s, s.toString(), "12SM", Color.parseColor(DefaultFontColor), 0, true);

		s = applySpanColoring(s, s.toString(), "Russian FC", Color.parseColor(DefaultFontColor), 0, true);
		// "FM" plus six characters covers a full group such as FM121800. It is blue when dark
		// colors are requested and cyan otherwise.
		s = applySpanColoring(s, s.toString(), "FM", useDarkColors ? Color.BLUE : Color.CYAN, 6, true);
		// Must match the marker text in PrettyTAFView character for character, or the magenta span
		// is never applied.
		s = applySpanColoring(s, s.toString(), "--- Following start after midnight local time ---", Color.MAGENTA, 0, true);
		// Innermost first: the station ID is made neutral, then gusts are colored, then low RVR
		// values are marked red, all on the same span object.
		s = applyRVRColoring(applyWindSpanColoring(applySpanColoring(s, s.toString(), ICAO, Color.parseColor(DefaultFontColor), 0, true), s.toString(), yellowGustKnot, redGustKnot, useDarkColors),
				s.toString());

		return s;
	}

	/**
	 * Scans a METAR for runway state groups and returns a plain-text block per runway. The newer
	 * R##/xxxxxx form is tried first; the older 8-character digit form is used only when no newer
	 * group was taken. Any group whose decoder returns "" makes the whole result "". icao must
	 * have at least two characters for the prefix check.
	 */
	public static String DecodedSnowtam(String rawMETAR, String icao) {
		StringBuilder sb = new StringBuilder("");
		boolean isParallelRunway = false;
		boolean isNewFormat = false;
		boolean isRussianAirport = false;
		String prefixICAO = icao.substring(0,2);

		// These two-letter ICAO prefixes set the flag that adds the Russian friction-coefficient
		// scale in the decoder.
		if(prefixICAO.equals("UE") || prefixICAO.equals("UH") || prefixICAO.equals("UI") 
				|| prefixICAO.equals("UL") || prefixICAO.equals("UM") || prefixICAO.equals("UN") 
				|| prefixICAO.equals("UO") || prefixICAO.equals("UR") || prefixICAO.equals("US") 
				|| prefixICAO.equals("UU") || prefixICAO.equals("UW")) {
			isRussianAirport = true;
		}

		//Old format uses digital coding
		Pattern pOld = Pattern.compile("([^TRE]{1})[0-9|\\/]{8}");
		//New format snowtam code
		Pattern pNew = Pattern.compile("R([0-9][0-9][A-Z]?)\\/([^\\s]+)");

		// Old format: one character other than T, R or E, then eight characters from digits, '|'
		// or '/'. The leading character is usually the separating space, which trim() removes.
		Matcher mOld = pOld.matcher(rawMETAR);
		// New format: R, two digits, an optional letter, a slash, then every non-space character.
		// This also matches RVR groups such as R24L/1200V2400, which are filtered below.
		Matcher mNew = pNew.matcher(rawMETAR);

		while(mNew.find()) {
			isNewFormat = true;
			String fullCode = mNew.group(0).trim();
			// sRwy keeps the leading "R", which is why the runway designator is read from index 1.
			String sRwy = fullCode.substring(0, fullCode.indexOf("/"));
			String rightCode = fullCode.substring(sRwy.length()+1, fullCode.length());
			// Six characters after the slash is a runway state code: R24/290195 gives runway "24"
			// and code "290195".
			if (rightCode.length() == 6) {
				// P/M-prefixed six-character values such as P1500N are RVR readings, not runway
				// state, and are skipped.
				if(rightCode.startsWith("P") || rightCode.startsWith("M")) {
					//P/M coded value, don't report
					continue;
				} else {
					// Designator 88 means all runways and 99 means a repeated report; anything
					// else is printed as the runway number.
					if(sRwy.length() > 2 && sRwy.substring(1, sRwy.length()).equals("88")) {
						sb.append("All Runways: ");			
					} else if(sRwy.length() > 2 && sRwy.substring(1, sRwy.length()).equals("99")) {
						sb.append("Repeated Report: ");
					} else {
						sb.append("RWY ").append(sRwy.substring(1,sRwy.length())).append(": ");
					}
					String plainTextSnowtam = "";
					try {
						plainTextSnowtam = decodeSnowtamRightCode(rightCode, isRussianAirport);
					} catch (Exception e) {
						plainTextSnowtam = "Snowtam code '" + rightCode + "' could not be parsed. Please report this code to support@weather-app.example.";
					} finally {
						// An empty decode means a letter-coded group. The method then returns ""
						// and drops everything decoded so far, including earlier runways.
						if(plainTextSnowtam.equals("")) {
							return "";
						} else {
							sb.append("\n").append(plainTextSnowtam);
							sb.append("\n\n");
						}
					}
				}
			} else if (rightCode.endsWith("U") || rightCode.endsWith("D") || rightCode.endsWith("N")) {
				//continue processing
				continue;
			} else { // multi-code, so assume - regardless of coding - to be deposit-coding
				// Any other right-hand length switches to the old-format scan and stops the
				// new-format loop. Text already appended to sb stays in front of the old-format
				// output.
				isNewFormat = false;
				break;
			}
		}
		if(!isNewFormat) {
			while(mOld.find()) {
				// After trim, the first two characters are the runway and the next six the state:
				// " 88290195" gives runway 88 and code "290195".
				String fullCode = mOld.group(0).trim();
				String rwyString = fullCode.substring(0, 2);
				int rwy;
				try {
					rwy = Integer.parseInt(rwyString);
				} catch (NumberFormatException e) {
					return "";
				}
				// Runways up to 36 are printed as-is. The L suffix is added when the previous
				// group was a right-hand parallel, and the flag is then cleared.
				if(rwy <= 36) {
					sb.append("RWY ").append(rwyString);
					if(isParallelRunway) {
						isParallelRunway = false;
						sb.append("L: ");
					} else {
						sb.append(": ");
					}
				} else if (rwy <= 86) {
					// Values above 36 and up to 86 subtract 50 and mark a right parallel, so 74
					// prints "RWY 24R" and the next runway up to 36 prints with "L". Values other
					// than 88 above 86 get no runway label.
					isParallelRunway = true;
					sb.append("RWY ").append(rwy-50).append("R: ");
				} else if(rwy == 88) {
					sb.append("All Runways: ");
				} 

				// Always the six characters following the two-digit runway.
				String rightCode = fullCode.substring(2, 8);

				String plainTextSnowtam = "";
				try {
					plainTextSnowtam = decodeSnowtamRightCode(rightCode, isRussianAirport);
				} catch (Exception e) {
					plainTextSnowtam = "Snowtam code '" + rightCode + "' could not be parsed. Please report this code to support@weather-app.example.";
				} finally {
					if(plainTextSnowtam.equals("")) {
						return "";
					} else {
						sb.append("\n").append(plainTextSnowtam);
						sb.append("\n\n");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Builds one styled text block for all polygons and puts it in the view. Each of the US
	 * SIGMET, international SIGMET, CWA and AIRMET types gets a bold colored header, expiry,
	 * altitude lines and its text. Any other overlay type adds nothing.
	 */
	public static void FormatMapOverlayText(TextView rawOverlay, List<PolygonOverlay> polys) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SpannableStringBuilder sb = new SpannableStringBuilder();
		int start;
		for(PolygonOverlay poly : polys) {

			String validToTimeSpan = "Unknown";
			// The parsed time is shifted by the default zone's offset, so the timestamp string is
			// treated as UTC before being turned into a relative span such as "in 2 hours". Any
			// parse failure leaves "Unknown".
			try {
				validToTimeSpan = DateUtils.getRelativeTimeSpanString(sdf.parse(poly.getTimeValidTo()).getTime() 
						+ TimeZone.getDefault().getOffset(sdf.parse(poly.getTimeValidTo()).getTime()),
						System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
			} catch (Exception e){}

			// Only SIGMETs, international SIGMETs, AIRMETs and CWAs add text. CWA altitudes are in
			// hundreds of feet, hence "00 ft"; SIGMET altitudes are in feet.
			switch(poly.getOverlayType()) {
			// All three types share the header, expiry and altitude code below and differ only in
			// the header content and units.
			case PolygonOverlay.OVERLAY_US_SIGMET:
			case PolygonOverlay.OVERLAY_INTL_SIGMET:
			case PolygonOverlay.OVERLAY_CWA:
				start = sb.length();
				if(poly.getOverlayType() == PolygonOverlay.OVERLAY_INTL_SIGMET) {
					sb.append(poly.getIntlHazardString(poly.getIntlHazardType())).append(" (")
					.append(poly.getQualifierString(poly.getQualifierType())).append(")").append("\n");
				} else if(poly.getOverlayType() == PolygonOverlay.OVERLAY_US_SIGMET){
					sb.append(poly.getUSHazardString(poly.getUSHazardType())).append(" (")
					.append(poly.getSeverityString(poly.getSeverityType())).append(")").append("\n");
				} else { //CWA, which doesn't have a hazard or severity
					sb.append(poly.getUSHazardString(poly.getUSHazardType())).append("\n");
				}
				// The span runs from the recorded start to the current end, so only the header
				// line is colored and bolded.
				sb.setSpan(new ForegroundColorSpan(-13388315), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Make bold
				sb.append("Expires ").append(validToTimeSpan).append("\n");

				// With both altitudes, equal values print one "Tops" line and different ones print
				// a range. CWA values get "00" appended to the digits, so "180" reads "18000 ft".
				if(!poly.getAltBase().equals("") && !poly.getAltTops().equals("")) {
					if(poly.getAltBase().equals(poly.getAltTops())) {
						sb.append("Tops ").append(poly.getAltTops());
						sb.append((poly.getOverlayType() == PolygonOverlay.OVERLAY_CWA ? "00 ft" : " ft")).append("\n");
					} else {
						if(poly.getOverlayType() == PolygonOverlay.OVERLAY_US_SIGMET)
							sb.append ("Tops ");
						sb.append(poly.getAltBase());
						sb.append((poly.getOverlayType() == PolygonOverlay.OVERLAY_CWA ? "00 ft to " : " ft to "));
						sb.append(poly.getAltTops());
						sb.append((poly.getOverlayType() == PolygonOverlay.OVERLAY_CWA ? "00 ft" : " ft")).append("\n");
					}
				} else if(!poly.getAltBase().equals("")) {
					sb.append("Base ").append(poly.getAltBase());
					sb.append((poly.getOverlayType() == PolygonOverlay.OVERLAY_CWA ? "00 ft" : " ft")).append("\n");
				}  else if(!poly.getAltTops().equals("")) {
					sb.append("Tops ").append(poly.getAltTops());
					sb.append((poly.getOverlayType() == PolygonOverlay.OVERLAY_CWA ? "00 ft" : " ft")).append("\n");
				}
				// International SIGMETs add the FIR name; CWAs add the issuing ID with its name in
				// parentheses.
				if(poly.getOverlayType() == PolygonOverlay.OVERLAY_INTL_SIGMET)
					sb.append("FIR ").append(poly.getNameSource()).append("\n");
				else if(poly.getOverlayType() == PolygonOverlay.OVERLAY_CWA)
					sb.append(poly.getIDSource()).append(" (").append(poly.getNameSource()).append(")\n");
				// The overlay's free text follows after a blank line, then two newlines separate
				// it from the next polygon.
				sb.append("\n").append(poly.getOverlayText()).append("\n\n");	
				break;
			// AIRMET headers take their color from ColorUtils per hazard type, unlike the fixed
			// color used for SIGMETs and CWAs.
			case PolygonOverlay.OVERLAY_AIRMET:
				start = sb.length();
				sb.append(poly.getUSHazardString(poly.getUSHazardType()));
				// IFR, mountain obscuration and the HAZARD_M_FZLVL type print no severity.
				if(poly.getUSHazardType() == PolygonOverlay.HAZARD_IFR || poly.getUSHazardType() == PolygonOverlay.HAZARD_MTN_OBSCN || poly.getUSHazardType() == PolygonOverlay.HAZARD_M_FZLVL)
					sb.append("\n");
				else
					sb.append(" (").append(poly.getSeverityString(poly.getSeverityType())).append(")").append("\n");
				sb.setSpan(new ForegroundColorSpan(ColorUtils.getAirmetColor(poly.getUSHazardType(), false)),
						start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Make bold
				// AIRMET altitudes are always in hundreds of feet; FZL or SFC bases print as words,
				// and only icing adds the freezing-level pair.
				if(!poly.getAltBase().equals("") && !poly.getAltTops().equals("")) {
					// AIRMET altitudes always get "00 ft", so "120" reads "12000 ft".
					if(poly.getAltBase().equals(poly.getAltTops())) {
						sb.append("Tops ").append(poly.getAltTops()).append("00 ft").append("\n");
					} else if(poly.getAltBase().equals("FZL") || poly.getAltBase().equals("SFC")) {
						// An FZL or SFC base prints as the word itself. Only icing AIRMETs with
						// such a base add the freezing level line, as tops/base.
						sb.append(poly.getAltBase()).append(" to ").append(poly.getAltTops()).append("00 ft").append("\n");
						if(poly.getUSHazardType() == PolygonOverlay.HAZARD_ICE) {
							sb.append("Freezing level ").append(poly.getFzlTops()).append("/").append(poly.getFzlBase()).append("\n");
						}
					} else {
						sb.append(poly.getAltBase()).append("00 ft to ").append(poly.getAltTops()).append("00 ft").append("\n");
					}
				} else if(!poly.getAltBase().equals("")) {
					sb.append("Base ").append(poly.getAltBase()).append("00 ft").append("\n");
				}  else if(!poly.getAltTops().equals("")) {
					sb.append("Tops ").append(poly.getAltTops()).append("00 ft").append("\n");
				}
				// Empty overlay text still leaves one blank line after the block.
				if(!poly.getOverlayText().equals("")) {
					sb.append(poly.getOverlayText()).append("\n\n");
				} else {
					sb.append("\n");
				}
				break;
			}
		}
		rawOverlay.setText(sb);
	}

	/**
	 * Picks one of four layouts. Windshear or mountain-wave turbulence gets a red header with the
	 * turbulence block; a report with both intensities gets a combined header with icing then
	 * turbulence. An empty turbulence intensity means icing only, and anything else is turbulence
	 * only.
	 */
	public static void FormatPirepOverlayText(TextView rawOverlay, PirepOverlay pirep) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SpannableStringBuilder sb = new SpannableStringBuilder();
		StyleSpan bold = new StyleSpan(Typeface.BOLD); // Span to make text bold            

		String obsAge = "Unknown";
		// Parsed the same way as polygon expiry times; any failure leaves "Unknown".
		try {
			obsAge = DateUtils.getRelativeTimeSpanString(sdf.parse(pirep.getObsTime()).getTime() 
					+ TimeZone.getDefault().getOffset(sdf.parse(pirep.getObsTime()).getTime()),
					System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
		} catch (Exception e){}

		// Only the turbulence type text decides this branch, whatever icing values the report has.
		if(!pirep.getTurbType().equals("") && (pirep.getTurbType().contains("Windshear") || pirep.getTurbType().contains("Mountain"))) {
			sb.append(pirep.getTurbType()).append("\n\n");
			// The builder is empty before the header is appended, so 0 to length covers exactly
			// the header and its blank line.
			sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(bold, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Make bold
			writeUrgentPirep(pirep, sb, bold);
			writeTurbulenceReport(pirep, obsAge, sb, false);
		} else if(!pirep.getTurbIntensity().equals("") && !pirep.getIceIntensity().equals("")){
			sb.append("Icing & Turbulence").append("\n\n");
			setPirepHeaderFormat(sb, bold);
			writeUrgentPirep(pirep, sb, bold);
			writeIcingReport(pirep, obsAge, sb, false);
			sb.append("\n\n");
			writeTurbulenceReport(pirep, obsAge, sb, true);
		} else if(pirep.getTurbIntensity().equals("")) {//icing only
			sb.append("Icing").append("\n\n");
			setPirepHeaderFormat(sb, bold);
			writeUrgentPirep(pirep, sb, bold);
			writeIcingReport(pirep, obsAge, sb, false);
		} else {//Turb only
			sb.append("Turbulence").append("\n\n");
			setPirepHeaderFormat(sb, bold);
			writeUrgentPirep(pirep, sb, bold);
			writeTurbulenceReport(pirep, obsAge, sb, false);
		}
		rawOverlay.setText(sb);
	}

	/**
	 * Appends a red bold URGENT line when the report type contains "Urgent". The span starts at
	 * the first "URGENT" in the text and runs to the end.
	 */
	private static void writeUrgentPirep(PirepOverlay pirep, SpannableStringBuilder sb, StyleSpan bold) {
		if(pirep.getAirepType().contains("Urgent")) {	                
			sb.append("URGENT").append("\n\n");
			sb.setSpan(new ForegroundColorSpan(Color.RED), sb.toString().indexOf("URGENT"), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new StyleSpan(Typeface.BOLD), sb.toString().indexOf("URGENT"), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Make bold
		}	
	}

	/**
	 * Colors and bolds everything appended so far, so it must run right after the header and
	 * before any other text.
	 */
	private static void setPirepHeaderFormat(SpannableStringBuilder sb, StyleSpan bold) {
		sb.setSpan(new ForegroundColorSpan(-13388315), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(bold, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Make bold
	}

	/**
	 * Appends six labeled lines. The labels are found again by text search in boldPirepCategories,
	 * so their wording must match the strings searched there.
	 */
	private static void writeIcingReport(PirepOverlay pirep, String obsAge, SpannableStringBuilder sb, boolean processInReverse) {
		sb.append("Report Age: ").append(obsAge).append("\n");
		sb.append("Intensity: ").append(pirep.getIceIntensity()).append("\n");
		sb.append("Type: ").append(pirep.getIceType()).append("\n");
		sb.append("Flight Level: ").append(pirep.getFlightLevel()).append("\n");
		sb.append("Aircraft: ").append(pirep.getAircraftType()).append("\n");		
		sb.append("Raw PIREP: ").append(pirep.getRawObservation()).append("\n");	                

		boldPirepCategories(sb, processInReverse);
	}	

	/**
	 * Same six labels as the icing block, filled from the turbulence fields, so a combined report
	 * holds each label twice.
	 */
	private static void writeTurbulenceReport(PirepOverlay pirep, String obsAge, SpannableStringBuilder sb, boolean processInReverse) {
		sb.append("Report Age: ").append(obsAge).append("\n");
		sb.append("Intensity: ").append(pirep.getTurbIntensity()).append("\n");
		sb.append("Type: ").append(pirep.getTurbType()).append("\n");
		sb.append("Flight Level: ").append(pirep.getFlightLevel()).append("\n");
		sb.append("Aircraft: ").append(pirep.getAircraftType()).append("\n");		
		sb.append("Raw PIREP: ").append(pirep.getRawObservation()).append("\n");	                
		boldPirepCategories(sb, processInReverse);
	}

	/**
	 * Bolds and colors each label from its first occurrence, or its last when processInReverse is
	 * true. Each span covers exactly the label text, ending before its value.
	 */
	private static void boldPirepCategories(SpannableStringBuilder sb, boolean processInReverse) {
		// Searches the whole builder text, so a label is found even when the same word appears
		// earlier in the header.
		int reportAgePosition = processInReverse ? sb.toString().lastIndexOf("Report Age:") : sb.toString().indexOf("Report Age:");
		int intensityPosition = processInReverse ? sb.toString().lastIndexOf("Intensity:") : sb.toString().indexOf("Intensity:");
		int typePosition = processInReverse ? sb.toString().lastIndexOf("Type:") : sb.toString().indexOf("Type:");
		int flPosition = processInReverse ? sb.toString().lastIndexOf("Flight Level:") : sb.toString().indexOf("Flight Level:");
		int acPosition = processInReverse ? sb.toString().lastIndexOf("Aircraft:") : sb.toString().indexOf("Aircraft:");
		int prPosition = processInReverse ? sb.toString().lastIndexOf("Raw PIREP:") : sb.toString().indexOf("Raw PIREP:");

		sb.setSpan(new StyleSpan(Typeface.BOLD), reportAgePosition, reportAgePosition + "Report Age:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(-10223), reportAgePosition, reportAgePosition + "Report Age:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		sb.setSpan(new StyleSpan(Typeface.BOLD), intensityPosition, intensityPosition + "Intensity:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(-10223), intensityPosition, intensityPosition + "Intensity:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                 	                

		sb.setSpan(new StyleSpan(Typeface.BOLD), typePosition, typePosition + "Type:".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(-10223), typePosition, typePosition + "Type:".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);                 	                

		sb.setSpan(new StyleSpan(Typeface.BOLD), flPosition, flPosition + "Flight Level:".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(-10223), flPosition, flPosition + "Flight Level:".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);                 	                

		sb.setSpan(new StyleSpan(Typeface.BOLD), acPosition, acPosition + "Aircraft:".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(-10223), acPosition, acPosition + "Aircraft:".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);                 	                

		sb.setSpan(new StyleSpan(Typeface.BOLD), prPosition, prPosition + "Raw PIREP:".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(new ForegroundColorSpan(-10223), prPosition, prPosition + "Raw PIREP:".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);                 	                            	                
	}

	/**
	 * Decodes a six-character runway state code: deposit, extent, two-digit depth, two-digit
	 * friction, each on its own line with a five-space indent. "290195" gives "Wet or Water
	 * Patches", "51% to 100%", "Depth 1 mm" and "Braking Action Good". Codes starting or ending
	 * with an uppercase letter, other than CLRD and SNOCLO, return "".
	 */
	private static String decodeSnowtamRightCode(String rightCode, boolean isRussianAirport) {
		StringBuilder sb = new StringBuilder("     ");
		String result = "";
		// CLRD plus two digits gives a cleared runway and friction: "CLRD62" reads "Friction Coeff
		// = 0.62". "//" means not reported.
		if(rightCode.substring(0, 4).equalsIgnoreCase("CLRD")) {
			if(rightCode.substring(4,6).equals("//")) {
				sb.append("Cleared\n     Friction Coeff not reported");
			} else {
				sb.append("Cleared\n     Friction Coeff = 0.").append(rightCode.substring(4, 6));
			}
			result = sb.toString();
		} else if(rightCode.equalsIgnoreCase("SNOCLO")) {
			sb.append("Airport closed");
			result = sb.toString();
		} else if(rightCode.substring(0, 1).matches("[A-Z]") || rightCode.substring(rightCode.length()-1, rightCode.length()).matches("[A-Z]")) {
			//letter-coded, not decoded
			result = "";
		} else {//not CLRD, SNOCLO or letter-coded
			// The four tables are built on every call and are used only on this digit-coded path.
			HashMap<String, String> mapDeposit = new HashMap<String,String>();
			mapDeposit.put("0", "Clear and Dry");
			mapDeposit.put("1", "Damp");
			mapDeposit.put("2", "Wet or Water Patches");
			mapDeposit.put("3", "Rime or Frost < 1mm");
			mapDeposit.put("4", "Dry Snow");
			mapDeposit.put("5", "Wet Snow ");
			mapDeposit.put("6", "Slush");
			mapDeposit.put("7", "Ice");
			mapDeposit.put("8", "Compacted or Rolled Snow");
			mapDeposit.put("9", "Frozen Ruts or Ridges");
			mapDeposit.put("/", "Deposit type not reported");

			HashMap<String, String> mapContaminationExtent = new HashMap<String,String>();
			mapContaminationExtent.put("1", "10% or less of runway covered");
			mapContaminationExtent.put("2", "11% to 25% of runway covered");
			mapContaminationExtent.put("5", "26% to 50% of runway covered ");
			mapContaminationExtent.put("9", "51% to 100% of runway covered");
			mapContaminationExtent.put("/", "Contamination extent not reported");

			HashMap<String, String> mapDepositDepth = new HashMap<String,String>();
			mapDepositDepth.put("92", "Depth 10 cm");
			mapDepositDepth.put("93", "Depth 15 cm");
			mapDepositDepth.put("94", "Depth 20 cm");
			mapDepositDepth.put("95", "Depth 25 cm");
			mapDepositDepth.put("96", "Depth 30 cm");
			mapDepositDepth.put("97", "Depth 35 cm");
			mapDepositDepth.put("98", "Depth 40 cm");
			mapDepositDepth.put("99", "Runway not operational");
			mapDepositDepth.put("//", "Insignificant depth");

			HashMap<String, String> mapBrakingConditions = new HashMap<String,String>();
			mapBrakingConditions.put("91", "Braking Action Poor");
			mapBrakingConditions.put("92", "Braking Action Medium-Poor");
			mapBrakingConditions.put("93", "Braking Action Medium");
			mapBrakingConditions.put("94", "Braking Action Medium-Good ");
			mapBrakingConditions.put("95", "Braking Action Good");
			mapBrakingConditions.put("99", "Braking Action unreliable or not measurable");
			mapBrakingConditions.put("//", "Braking action not reported");

			sb.append(mapDeposit.get(rightCode.substring(0,1))).append("\n     ");
			sb.append(mapContaminationExtent.get(rightCode.substring(1, 2))).append("\n     ");

			// "//" depth means insignificant depth.
			if(rightCode.substring(2,4).equals("//")) {
				sb.append(mapDepositDepth.get(rightCode.substring(2,4))).append("\n     ");
			} else if(!rightCode.substring(2,3).equals("/") && rightCode.substring(3, 4).equals("/")) {//depth code ending with a slash
				// A depth such as "4/" returns "", which makes DecodedSnowtam return "" as well.
				return "";
			} else {
				// Depth codes like "/5" reach this line and throw, which the caller turns into its
				// could-not-be-parsed message.
				int depthCode = Integer.parseInt(rightCode.substring(2,4));
				if(depthCode == 0) {
					sb.append("Depth < 1 mm\n     ");
				} else if(depthCode <= 90) {
					// Depths 01 to 90 are millimetres with a leading zero dropped: "05" reads 5 mm
					// and "45" reads 45 mm. 00 is shown as under 1 mm.
					sb.append("Depth ").append((rightCode.substring(2,3).equals("0") ? rightCode.substring(3,4) : rightCode.substring(2,4))).append(" mm\n     ");
				} else {			
					// Codes 91 to 99 are read from the depth table, for example 95 gives "Depth 25
					// cm".
					sb.append(mapDepositDepth.get(rightCode.substring(2, 4))).append("\n     ");
				}
			}

			// A slash anywhere in the friction pair means braking action is not reported.
			if(rightCode.substring(4,6).contains("/")) {
				sb.append(mapBrakingConditions.get("//"));
			} else {
				int frictionCode = Integer.parseInt(rightCode.substring(4, 6));
				// Values up to 90 are a coefficient with the digits after "0.". "40" reads 0.40.
				if(frictionCode <= 90) {
					sb.append("Friction Coeff = 0.").append(rightCode.substring(4, 6));
					// Russian stations get a second scale line before the standard one. 33 gives
					// Russian "BA POOR" and standard "MEDIUM".
					if(isRussianAirport) {
						if(frictionCode <= 30) {
							sb.append("\n     (Russian FC: BA UNRELIABLE)");
						} else if (frictionCode <= 34) {
							sb.append("\n     (Russian FC: BA POOR)");
						} else if (frictionCode <= 36) {
							sb.append("\n     (Russian FC: BA POOR/MEDIUM)");
						} else if (frictionCode <= 39) {
							sb.append("\n     (Russian FC: BA MEDIUM)");
						} else if (frictionCode <= 42) {
							sb.append("\n     (Russian FC: BA MEDIMU/GOOD)");
						} else {
							sb.append("\n     (Russian FC: BA GOOD)");
						}
					}
					//Map friction coefficient to braking action
					if(frictionCode <= 25) {
						// Standard scale: up to 25 poor, 26-29 poor/medium, 30-35 medium, 36-39
						// medium/good, 40 and up good.
						sb.append("\n     (Braking Action POOR)");
					} else if (frictionCode <= 29) {
						sb.append("\n     (Braking Action POOR/MEDIUM)");
					} else if (frictionCode <= 35) {
						sb.append("\n     (Braking Action MEDIUM)");
					} else if (frictionCode <= 39) {
						sb.append("\n     (Braking Action MEDIUM/GOOD)");
					} else {
						sb.append("\n     (Braking Action GOOD)");
					}
				} else {
					// Codes above 90 are read from the braking table, for example 91 gives
					// "Braking Action Poor".
					sb.append(mapBrakingConditions.get(rightCode.substring(4, 6)));
				}
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Adds one span per non-overlapping occurrence of targetText, extended by numberCharsEndAdd
	 * characters. The extended end must stay within the text for setSpan to accept it.
	 */
	public static Spannable applySpanColoring(Spannable textViewSpan, String textViewText, String targetText, int fontColor, int numberCharsEndAdd, boolean skipFirst20Chars) {
		int startSpan = 0;
		int endSpan = 0;
		// The search resumes at the end of the previous span, so extended spans skip occurrences
		// inside them.
		while( (startSpan = textViewText.indexOf(targetText, endSpan)) >= 0 ) {
			endSpan = startSpan + (targetText.length()) + numberCharsEndAdd;
			ForegroundColorSpan foreColour = new ForegroundColorSpan(fontColor);
			if(skipFirst20Chars) {
				// Only matches starting after index 20 are colored, so codes at the very start of
				// the text, such as "TAF" at index 0, keep the default color.
				if(startSpan > 20) //don't color TAF keywords at start of 1st prediction, but otherwise do
					textViewSpan.setSpan( foreColour, startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				textViewSpan.setSpan( foreColour, startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}			
		}
		return textViewSpan;
	}

	/**
	 * Colors each gust group neutral, yellow or red by comparing its value with the two thresholds
	 * given in knots.
	 */
	private static Spannable applyWindSpanColoring(Spannable textViewSpan, String textViewText, int yellowGustKnots, int redGustKnots, boolean useDarkColors) {
		int useYello = YELLOW;
		if(useDarkColors) {
			useYello = StringUtils.DARK_YELLOW;
		}

		// The unit is chosen once for the whole text: any "MPS" anywhere switches to
		// meters-per-second matching and threshold conversion.
		int startSpan = textViewText.indexOf("MPS", 0);
		int lowerYellow = yellowGustKnots;
		int lowerRed = redGustKnots;

		Pattern p;
		// The knot pattern needs a two-digit gust from 10 to 99, so three-digit gusts such as
		// G120KT are not matched.
		if(startSpan < 0) {
			p = Pattern.compile("G([1-9][0-9])KT");
		} else {
			p = Pattern.compile("G([0-9][0-9])MPS");
			//Convert from knots to MPS
			lowerYellow = (int) Math.round(0.51444 * lowerYellow);
			// One knot is 0.51444 m/s, so thresholds of 25 and 35 knots become round(12.86)=13 and
			// round(18.01)=18.
			lowerRed = (int) Math.round(0.51444 * lowerRed);
		}
		Matcher m = p.matcher(textViewText);

		// The span covers the whole match, such as "G35KT".
		while( m.find()) {
			String s = m.group(1);
			int windValue;
			try {
				windValue = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				return textViewSpan;
			}
			// Gusts below the yellow threshold still get a span, in the neutral color.
			ForegroundColorSpan foreColour = new ForegroundColorSpan(Color.parseColor(DefaultFontColor));
			if(windValue >= lowerYellow && windValue < lowerRed) {
				foreColour = new ForegroundColorSpan(useYello);
			} else if(windValue >= lowerRed) {
				foreColour = new ForegroundColorSpan(Color.RED);
			}
			textViewSpan.setSpan( foreColour, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return textViewSpan;
	}

	/**
	 * Marks RVR groups red when the reported distance is low. Feet values are flagged unless they
	 * are a steady 6000, and meter values are flagged below 1500. Six-digit runway state groups
	 * such as R24/290195 match the pattern but are left uncolored.
	 */
	private static Spannable applyRVRColoring(Spannable textViewSpan, String textViewText) {
		int startSpan = 0;
		boolean applyColoring = false;
		// Runway numbers 00 to 39 only, so R88 and R99 state groups never match.
		Pattern p = Pattern.compile("R([0-3][0-9][A-Z]?)\\/([^\\s]+)");
		Matcher m = p.matcher(textViewText);

		while( m.find() ) {
			applyColoring = false;
			String rvr = m.group(0);
			//First, strip up to and including slash on R/....
			String subRVR = rvr.substring(rvr.indexOf("/",startSpan)+1);
			// A second slash after the first means the value is not a plain RVR, and it is left
			// uncolored.
			if(subRVR.indexOf("/",startSpan) == -1) {
				//Values in feet: flag any non-6000FT value, or any varying value
				if(subRVR.indexOf("FT", startSpan) != -1) {
					// Any feet value without "6000" is flagged, such as R06/4000FT; a 6000 value
					// is flagged only when varying, with a V.
					if(subRVR.indexOf("6000",startSpan) == -1) {//not standard
						applyColoring = true;  //R06/4000FT
					} else if (subRVR.indexOf("V",startSpan) != -1){
						applyColoring = true;
					}
				} else { //value in meters, e.g. P0900
					if(subRVR.length() > 3) {
						// For a varying value, the four characters before V are the lower bound:
						// R24L/1200V2400 gives 1200 < 1500, so it is red.
						if(subRVR.indexOf("V",startSpan) != -1) { //R24L/1200V2400
							//look at low V value
							if (Integer.parseInt(subRVR.substring(subRVR.indexOf("V")-4, subRVR.indexOf("V"))) < 1500) {
								// The upper bound after V is not checked.
								applyColoring = true;
							}
						} else if(subRVR.length() == 4) { //R/0750
							// A bare four-digit value: R06/0750 gives 750, so it is red.
							applyColoring = isBelow1500(subRVR);
						} else if(subRVR.length() == 5) { //either R/P0900 or R/0750U 
							// Five characters are either a P prefix with four digits or four
							// digits with a trend letter; the four digits are picked from the
							// matching end.
							if(subRVR.startsWith("P")) {
								applyColoring = isBelow1500(subRVR.substring(1, 5));
							} else {
								applyColoring = isBelow1500(subRVR.substring(0, 4));
							}
						} else if (subRVR.length() == 6) {
							// Only P-prefixed six-character values such as P0750U are checked;
							// other six-character values, such as ones starting with M, stay
							// uncolored.
							if(subRVR.startsWith("P")) {
								applyColoring = isBelow1500(subRVR.substring(1, 5)); //R/P0750U etc
							}
						}
					}
				}
			}

			if(applyColoring) {
				ForegroundColorSpan foreColour = new ForegroundColorSpan(Color.RED);
				textViewSpan.setSpan( foreColour, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return textViewSpan;
	}

	/**
	 * Non-numeric input counts as not below the limit, so it is never colored.
	 */
	private static boolean isBelow1500(String subRVR) {
		boolean isBelowLimit = false;
		try {
			if(Integer.parseInt(subRVR) < 1500) {
				isBelowLimit = true;
			}
		}catch (NumberFormatException e) { 
			//that's fine, it's not a number
		}
		return isBelowLimit;
	}

	/**
	 * readLine drops each line terminator and lines are joined with nothing between them, so the
	 * result holds no newlines. On an IOException the text read so far is returned.
	 */
	public static String inputStreamToString(InputStream is) {
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		String line;
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return total.toString();
	}

	/**
	 * Collects three-letter uppercase words surrounded by whitespace, except DTY, TFP and BLK, as
	 * a comma list, empty when no word is kept.
	 */
	public static String getSouthwestAirports(String input) {

		// The match consumes the leading whitespace, which trim removes below, and only peeks at
		// the trailing whitespace. Adjacent codes such as " LAX PHX " are therefore both found,
		// but a code at the very start of the input is not.
		Pattern p = Pattern.compile("(\\s[A-Z]{3})(?=\\s)");
		Matcher m = p.matcher(input);
		StringBuilder sb = new StringBuilder();

		while( m.find() ) {
			if(m.group(1).trim().equalsIgnoreCase("DTY") 
					|| m.group(1).trim().equalsIgnoreCase("TFP")
					|| m.group(1).trim().equalsIgnoreCase("BLK")) {
				//not an airport code, skip
			} else {
				sb.append(m.group(1).trim()).append(",");
			}
		}
		// Drops the trailing comma; Math.max keeps an empty result as "". " LAX DTY PHX " gives
		// "LAX,PHX".
		return sb.substring(0, Math.max(sb.length()-1, 0));
	}
}
