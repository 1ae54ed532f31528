/*
 * Maps weather values to ARGB display colors. Flight-category colors come from resources, and
 * go/no-go colors are judged against user minimums read from default shared preferences.
 * Temperatures and spreads use fixed bands, wind speed uses preference-based thresholds, and each
 * hazard type has its own overlay color. All methods are static, and numeric inputs that arrive as
 * strings go through getFloatValue, whose -1 result callers treat as unknown.
 */
package com.calvato.metam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.calvato.metam.R;
import com.calvato.metam.map.PolygonOverlay;

/***
 * Library that contains all color formatting.
 * 
 */
public class ColorUtils {
	Context mContext;

	public ColorUtils(Context context) {
		mContext = context;
	}

	public static int getFlightConditionColor(Context context, String flightCondition,
			String visibilitySM) {
		// Holds -1 when visibilitySM doesn't parse. That value lands in the under-1 band below
		// unless the category is empty.
		float valViz = getFloatValue(visibilitySM);

		// A recognised category (case-insensitive) wins. An empty category with unparseable
		// visibility gives the unknown color. Otherwise visibility alone picks the band: under 1
		// LIFR, under 3 IFR, under 5 MVFR, else VFR. Example: category "" with visibility "2.5"
		// gives the IFR color.
		return flightCondition.equalsIgnoreCase("VFR") ? context.getResources()
				.getColor(R.color.vfr_color) : flightCondition
				.equalsIgnoreCase("MVFR") ? context.getResources().getColor(
				R.color.mvfr_color) : flightCondition.equalsIgnoreCase("IFR") ? context
				.getResources().getColor(R.color.ifr_color) : flightCondition
				.equalsIgnoreCase("LIFR") ? context.getResources().getColor(
				R.color.lifr_color) : (flightCondition.equalsIgnoreCase("") && valViz < 0) ? context
				.getResources().getColor(R.color.unknown_color) : (valViz < 1 ? context
				.getResources().getColor(R.color.lifr_color)
				: (valViz < 3 ? context.getResources()
						.getColor(R.color.ifr_color) : (valViz < 5 ? context
						.getResources().getColor(R.color.mvfr_color) : context
						.getResources().getColor(R.color.vfr_color))));
	}

	public static int getCustomGoNoGoColor(Context context, String visibilitySM,
			String lowestBKNOVCCeilingFt) {
		float valViz = getFloatValue(visibilitySM);
		float valCeiling = getFloatValue(lowestBKNOVCCeilingFt);

		// Get the settings
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Ceiling minimum in feet, default 3000.
		int minsCeiling = mPrefs.getInt("pref_custom_ceiling_mins", 3000);
		// Stored in tenths of a statute mile, hence the division by 10 below: the default 50 means
		// 5.0.
		int minsVisibility = mPrefs.getInt("pref_custom_visibility_mins", 50);

		// Return the correct colors
		return (valViz > -0.5f && valCeiling > -0.5f ? ((valViz >= minsVisibility / 10f && valCeiling >= minsCeiling) ? context
				.getResources().getColor(R.color.vfr_color) : context
				.getResources().getColor(R.color.ifr_color))
				: context.getResources().getColor(R.color.unknown_color)); // VFR
																				// or
																				// IFR?
	}

	public static int getTempCColor(Float tempC) {
		int oatColor = Color.BLACK;
		// A null tempC fails unboxing inside the try; the exception is swallowed and black is
		// returned.
		try {
			if (tempC <= -20f)
				oatColor = Color.MAGENTA;
			else if (tempC <= 0f)
				oatColor = Color.BLUE;
			else if (tempC < 10f)
				oatColor = 0xFF00AAAA;
			else if (tempC < 20f)
				oatColor = 0xFF209020;
			else if (tempC < 35f)
				oatColor = 0xFFC97221;
			else
				oatColor = Color.RED;
		} catch (Exception e) {
		}
		return oatColor;
	}

	public static int getTempFColor(Float tempF) {
		int oatColor = Color.BLACK;
		try {
			// Same bands as getTempCColor converted to Fahrenheit: -20 C is -4 F, 0 C is 32 F, 10
			// C is 50 F, 20 C is 68 F, and 35 C is 95 F.
			if (tempF <= -4f)
				oatColor = Color.MAGENTA;
			else if (tempF <= 32f)
				oatColor = Color.BLUE;
			else if (tempF < 50f)
				oatColor = 0xFF00AAAA;
			else if (tempF < 68f)
				oatColor = 0xFF209020;
			else if (tempF < 95f)
				oatColor = 0xFFC97221;
			else
				oatColor = Color.RED;
		} catch (Exception e) {
		}
		return oatColor;
	}

	public static int getTempSpreadColor(Float spreadC) {
		int spreadColor = Color.BLACK;
		try {
			// 1.1 and 2.2 are inclusive upper bounds, so a spread of exactly 2.2 takes the middle
			// color; null is swallowed as in the temperature methods.
			if (spreadC <= 1.1)
				spreadColor = Color.RED;
			else if (spreadC <= 2.2)
				spreadColor = 0xFFFFA500;
			else
				spreadColor = 0xFF209020;
		} catch (Exception e) {
		}
		return spreadColor;
	}

	public static int getWindSpeedColor(Context context, float speed) {
		int speedColor;
		// Get preferences
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		int yellowLimit = mPrefs.getInt("pref_gust_highlight_yellow", 15);
		int redLimit = mPrefs.getInt("pref_gust_highlight_red", 25);
		// Determine highlight color
		if (speed < yellowLimit)
			speedColor = Color.BLUE;
		else if (speed < redLimit)
			speedColor = 0xFFFFA500;
		else
			speedColor = Color.RED;

		return speedColor;
	}

	public static int getAirmetColor(int hazardType, boolean isFill) {
		int color;
		// Fill colors carry alpha 0x33 (51 of 255) so areas stay translucent, while outlines are
		// opaque. Hazard kinds that share a case share both colors.
		switch (hazardType) {
		case PolygonOverlay.HAZARD_MTN_OBSCN:
			color = (isFill ? 0x337444C6 : Color.parseColor("#8945DC"));
			break;
		case PolygonOverlay.HAZARD_IFR:
			color = (isFill ? 0x33E344BF : Color.parseColor("#E344BF"));
			break;
		case PolygonOverlay.HAZARD_TURB:
		case PolygonOverlay.HAZARD_TURB_HI:
			color = (isFill ? 0x33FF5200 : Color.parseColor("#FF5200"));
			break;
		case PolygonOverlay.HAZARD_ICE:
			color = (isFill ? 0x3300FFFF : Color.CYAN);
			break;
		case PolygonOverlay.HAZARD_TURB_LOW:
			color = (isFill ? 0x33C41B00 : Color.parseColor("#C41B00"));
			break;
		case PolygonOverlay.HAZARD_SFC_WINDS:
		case PolygonOverlay.HAZARD_LLWS:
			color = (isFill ? 0x33FF0000 : Color.parseColor("#FF0000"));
			break;
		case PolygonOverlay.HAZARD_FZLVL:
		case PolygonOverlay.HAZARD_M_FZLVL:
			color = (isFill ? 0x33467AFF : Color.parseColor("#467AFF"));
			break;
		// Unlisted hazard types get opaque black for both fill and outline.
		default:
			color = Color.BLACK;
			break;
		}
		return color;
	}

	// NumberFormatException safe
	private static float getFloatValue(String floatString) {
		// -1 marks a failed parse, so a genuine "-1" input can't be told apart from bad text.
		float floatVal = -1;
		try {
			floatVal = Float.valueOf(floatString);
		} catch (NumberFormatException ne) {
			// Just return default -1
		}
		return floatVal;
	}
}
