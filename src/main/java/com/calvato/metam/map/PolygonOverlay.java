/*
 * Holds one decoded weather overlay. The string setters turn report tokens into integer codes, and
 * static lookup tables turn those codes back into display labels. Four of the five token setters
 * trim their input before comparing, and every one compares whole tokens ignoring case, falling
 * back to an unset or unknown code. Every code those setters can produce has an entry in its
 * table, so a setter result always has a label. The polygon points, validity times, sources and
 * altitudes are stored and returned as given, and setters can run in any order; an int field not
 * yet set holds Java's default 0.
 */
package com.calvato.metam.map;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Class to hold the values of an Overlay, supporting the different types of Overlays.
 */
public class PolygonOverlay {
	/*
	 * Overlay Types
	 */
	public static final int OVERLAY_NONE = 0;
	
	/**
	 * Chosen by setOverlayType for the token "SIGMET"; the international kind needs the separate
	 * token "INTL_SIGMET".
	 */
	public static final int OVERLAY_US_SIGMET = 1;
	
	public static final int OVERLAY_INTL_SIGMET = 2;
	
	public static final int OVERLAY_AIRMET = 3;
	
	public static final int OVERLAY_OUTLOOK = 4;
	
	public static final int OVERLAY_CWA = 5;
	
	public static final int OVERLAY_PIREP = 6;
	
	/*
	 * US SIGMET Hazard Types
	 */
	public static final int HAZARD_UNSET = -1;
	
	/**
	 * Zero is also the default of usHazardType, so an overlay whose US hazard was never set reads
	 * as mountain obscuration rather than HAZARD_UNSET.
	 */
	public static final int HAZARD_MTN_OBSCN = 0;
	
	public static final int HAZARD_IFR = 1;
	
	public static final int HAZARD_TURB = 2;
	
	public static final int HAZARD_ICE = 3;
	
	public static final int HAZARD_CONVECTIVE = 4;
	
	public static final int HAZARD_ASH = 5;
	
	public static final int HAZARD_TURB_HI = 6;
	
	public static final int HAZARD_TURB_LOW = 7;
	
	public static final int HAZARD_SFC_WINDS = 8;
	
	public static final int HAZARD_LLWS = 9;
	
	public static final int HAZARD_FZLVL = 10;
	
	public static final int HAZARD_TS = 11;
	
	public static final int HAZARD_M_FZLVL = 12;
	
	/*
	 * US SIGMET Severity Types
	 */
	public static final int SEVERITY_NONE = 0;
	
	public static final int SEVERITY_LT_MOD = 1;
	
	public static final int SEVERITY_MOD = 2;
	
	public static final int SEVERITY_MOD_SEV = 3;
	
	public static final int SEVERITY_SEV = 4;
	
	public static final int SEVERITY_UNSET = -1;
	
	/*
	 * Non-US SIGMET Hazard Types
	 */
	public static final int ISIG_HAZARD_UNSET = -1;
	
	/**
	 * International hazard values are not in declaration order: they run 0 to 10 starting from
	 * ISIG_HAZARD_TS, and intlHazards is keyed by these numbers, not by position.
	 */
	public static final int ISIG_HAZARD_RAC = 10;
	
	public static final int ISIG_HAZARD_DS = 8;
	
	public static final int ISIG_HAZARD_VA = 9;
	
	public static final int ISIG_HAZARD_SS = 7;
	
	public static final int ISIG_HAZARD_TC = 6;
	
	public static final int ISIG_HAZARD_ICING = 5;
	
	public static final int ISIG_HAZARD_MTW = 4;
	
	public static final int ISIG_HAZARD_TURB = 2;
	
	public static final int ISIG_HAZARD_LLWS = 3;
	
	public static final int ISIG_HAZARD_TSGR = 1;
	
	/**
	 * Zero is also the default of intlHazardType, so an overlay whose international hazard was
	 * never set reports thunderstorms.
	 */
	public static final int ISIG_HAZARD_TS = 0;
	
	/*
	 * International SIGMET QUALIFYERS
	 */
	public static final int ISIG_QUALIFYER_UNK = 0;
	
	/**
	 * Qualifier codes key the qualifier table directly; the unknown code is 0 here, not -1 as with
	 * the hazard and severity fallbacks.
	 */
	public static final int ISIG_QUALIFYER_ISOL = 1;
	
	public static final int ISIG_QUALIFYER_SEV = 2;
	
	public static final int ISIG_QUALIFYER_EMBD = 3;
	
	public static final int ISIG_QUALIFYER_FRQ = 4;
	
	public static final int ISIG_QUALIFYER_OBSC = 5;
	
	/*
	 * Overlay Types 
	 */
	protected int overlayType;
	
	/*
	 * US SIGMET Hazard Types
	 */
	protected int usHazardType;
	
	/*
	 * US SIGMET Severity Types
	 */
	protected int severityType;
	
	/*
	 * Non-US SIGMET Hazard Types
	 */
	protected int intlHazardType;
	
	/*
	 * International Qualifer Types
	 */
	protected int qualifierType;
	
	/*
	 * Overlay Text
	 */
	protected String overlayText;
	
	/*
	 * Overlay Corner Points
	 */
	protected ArrayList<LatLng> overlayCornerPoints;
	
	/*
	 * Time Valid To
	 */
	protected String timeValidTo;
	
	/*
	 * Time Valid From
	 */
	protected String timeValidFrom;
	
	/*
	 * ID Source
	 */
	protected String idSource;
	
	/*
	 * Name Source
	 */
	protected String nameSource;
	
	/*
	 * Altitude Base
	 */
	protected String altBase;
	
	/*
	 * Altitude Top
	 */
	protected String altTops;
	
	/*
	 * Freezing Level Base
	 */
	protected String fzlBase;
	
	/*
	 * Freezing Level Top
	 */
	protected String fzlTops;
	
	/*
	 * Display names of the international SIGMET hazard types
	 */
	private static final SparseArray<String> intlHazards = new SparseArray<String>();
	static {
		// SparseArray keeps keys sorted by number whatever the insert order; the -1 entry gives
		// setIntlHazardType's fallback a "See Text" label.
		intlHazards.put(ISIG_HAZARD_TS, "Thunderstorms");
		intlHazards.put(ISIG_HAZARD_TSGR, "Thunderstorms with Hail");
		intlHazards.put(ISIG_HAZARD_TURB, "Turbulence");
		intlHazards.put(ISIG_HAZARD_LLWS, "Low Level Wind Shear");
		intlHazards.put(ISIG_HAZARD_MTW, "Mountain Wave");
		intlHazards.put(ISIG_HAZARD_ICING, "Icing");
		intlHazards.put(ISIG_HAZARD_TC, "Tropical Cyclone");
		intlHazards.put(ISIG_HAZARD_SS, "Sand Storm");
		intlHazards.put(ISIG_HAZARD_DS, "Dust Storm");
		intlHazards.put(ISIG_HAZARD_VA, "Volcanic Ash");
		intlHazards.put(ISIG_HAZARD_RAC, "Radioactive Cloud");
		intlHazards.put(ISIG_HAZARD_UNSET, "See Text");
	}
	
	private static final SparseArray<String> usHazards;
	static {
		// Covers every code setUsHazardType can assign, 0 to 12 plus HAZARD_UNSET, so
		// getUSHazardString never returns null for setter output.
		usHazards = new SparseArray<String>();
		usHazards.put(HAZARD_ICE, "Ice");
		usHazards.put(HAZARD_IFR, "IFR");
		usHazards.put(HAZARD_MTN_OBSCN, "Mountain Obscuration");
		usHazards.put(HAZARD_TURB, "Turbulence");
		usHazards.put(HAZARD_ASH, "Ash");
		usHazards.put(HAZARD_CONVECTIVE, "Convective");
		usHazards.put(HAZARD_UNSET,  "See Text");
		usHazards.put(HAZARD_TURB_HI, "Turbulence High");
		usHazards.put(HAZARD_TURB_LOW, "Turbulence Low");
		usHazards.put(HAZARD_SFC_WINDS, "Surface Winds");
		usHazards.put(HAZARD_LLWS, "Low Level Windshear");
		usHazards.put(HAZARD_TS, "Thunderstorms");
		usHazards.put(HAZARD_FZLVL, "Freezing Level");
		usHazards.put(HAZARD_M_FZLVL, "Multiple Freezing Levels");
	}
	
	private static final SparseArray<String> severity;
	static {
		// Keyed 0 to 4 plus SEVERITY_UNSET, matching exactly the values setSeverityType assigns.
		severity = new SparseArray<String>();
		severity.put(SEVERITY_NONE, "Not Severe");
		severity.put(SEVERITY_LT_MOD, "Light-Moderate");
		severity.put(SEVERITY_MOD, "Moderate");
		severity.put(SEVERITY_MOD_SEV, "Moderate-Severe");
		severity.put(SEVERITY_SEV, "Severe");
		severity.put(SEVERITY_UNSET, "See Text");
	}
	
	private static final SparseArray<String> qualifier;
	static {
		// The "See Text" label sits on key 0 because ISIG_QUALIFYER_UNK is 0, which is also the
		// default before setQualifierType runs.
		qualifier = new SparseArray<String>();
		qualifier.put(ISIG_QUALIFYER_EMBD, "Embedded");
		qualifier.put(ISIG_QUALIFYER_FRQ, "Frequent");
		qualifier.put(ISIG_QUALIFYER_SEV, "Severe");
		qualifier.put(ISIG_QUALIFYER_ISOL, "Isolated");
		qualifier.put(ISIG_QUALIFYER_UNK, "See Text");
		qualifier.put(ISIG_QUALIFYER_OBSC, "Obscured");
	}
	
	/**
	 * Overlay Type setter
	 * @param overlayType String representation of the overlay type
	 */
	public void setOverlayType(String overlayType) {
		// Surrounding whitespace is trimmed and case ignored, so " sigmet " gives
		// OVERLAY_US_SIGMET; any other text, empty included, gives OVERLAY_NONE, and null throws
		// NullPointerException at trim.
		if(overlayType.trim().equalsIgnoreCase("SIGMET")) {
			this.overlayType = OVERLAY_US_SIGMET;
		}
		else if(overlayType.trim().equalsIgnoreCase("INTL_SIGMET")) {
			this.overlayType = OVERLAY_INTL_SIGMET;
		}
		else if(overlayType.trim().equalsIgnoreCase("OUTLOOK")) {
			this.overlayType = OVERLAY_OUTLOOK;
		}
		else if(overlayType.trim().equalsIgnoreCase("AIRMET")) {
			this.overlayType = OVERLAY_AIRMET;
		}
		else if(overlayType.trim().equalsIgnoreCase("CWA")) {
			this.overlayType = OVERLAY_CWA;
		}
		else {
			this.overlayType = OVERLAY_NONE;
		}
	}
	
	/**
	 * US SIGMET Hazard Type setter
	 * @param usHazardType String representation of the US Sigmet hazard type
	 */
	public void setUsHazardType(String usHazardType) {
		// Two spellings reach mountain obscuration, "MT_OBSC" and "MTN OBSCN"; the inner space in
		// the second must match exactly, since only outer whitespace is trimmed.
		if(usHazardType.trim().equalsIgnoreCase("MT_OBSC") || usHazardType.trim().equalsIgnoreCase("MTN OBSCN")) {
			this.usHazardType = HAZARD_MTN_OBSCN;
		}
		else if(usHazardType.trim().equalsIgnoreCase("IFR")) {
			this.usHazardType = HAZARD_IFR;
		}
		else if (usHazardType.trim().equalsIgnoreCase("TURB-HI")) {
			// Because comparisons are whole-token, "TURB-HI" and "TURB-LO" never fall into the
			// plain "TURB" branch, and "turb" alone gives HAZARD_TURB.
			this.usHazardType = HAZARD_TURB_HI;
		}
		else if(usHazardType.trim().equalsIgnoreCase("TURB-LO")) {
			this.usHazardType = HAZARD_TURB_LOW;
		}
		else if(usHazardType.trim().equalsIgnoreCase("TURB")) {
			this.usHazardType = HAZARD_TURB;
		}
		else if(usHazardType.trim().equalsIgnoreCase("ICE") || usHazardType.trim().equalsIgnoreCase("ICING")) {
			this.usHazardType = HAZARD_ICE;
		}
		else if(usHazardType.trim().equalsIgnoreCase("CONVECTIVE")) {
			this.usHazardType = HAZARD_CONVECTIVE;
		}
		else if(usHazardType.trim().equalsIgnoreCase("ASH")) {
			this.usHazardType = HAZARD_ASH;
		}
		else if(usHazardType.trim().equalsIgnoreCase("SFC_WIND") || usHazardType.trim().equalsIgnoreCase("SFC_WND")) {
			this.usHazardType = HAZARD_SFC_WINDS;
		}
		else if(usHazardType.trim().equalsIgnoreCase("LLWS")) {
			this.usHazardType = HAZARD_LLWS;
		}
		else if(usHazardType.trim().equalsIgnoreCase("FZLVL")) {
			this.usHazardType = HAZARD_FZLVL;
		}
		else if(usHazardType.trim().equalsIgnoreCase("M_FZLVL")) {
			this.usHazardType = HAZARD_M_FZLVL;
		}
		else if(usHazardType.trim().equalsIgnoreCase("TS")) {
			this.usHazardType = HAZARD_TS;
		}
		else {
			// Any unmatched token gives HAZARD_UNSET, whose label is "See Text".
			this.usHazardType = HAZARD_UNSET;
		}
	}
	
	/**
	 * US Sigmet Severity Type setter
	 * @param severityType String representation of the severity type
	 */
	public void setSeverityType(String severityType) {
		// Accepts either the digit or the word, and each digit equals its constant's value, so "2"
		// and " mod " both give SEVERITY_MOD; anything else, such as "5", gives SEVERITY_UNSET.
		if(severityType.trim().equalsIgnoreCase("0") || severityType.trim().equalsIgnoreCase("NONE")) {
			this.severityType = SEVERITY_NONE;
		}
		else if(severityType.trim().equalsIgnoreCase("1") || severityType.trim().equalsIgnoreCase("LT-MOD")) {
			this.severityType = SEVERITY_LT_MOD;
		}
		else if(severityType.trim().equalsIgnoreCase("2") || severityType.trim().equalsIgnoreCase("MOD")) {
			this.severityType = SEVERITY_MOD;
		}
		else if(severityType.trim().equalsIgnoreCase("3") || severityType.trim().equalsIgnoreCase("MOD-SEV")) {
			this.severityType = SEVERITY_MOD_SEV;
		}
		else if(severityType.trim().equalsIgnoreCase("4") || severityType.trim().equalsIgnoreCase("SEV")) {
			this.severityType = SEVERITY_SEV;
		}
		else {
			this.severityType = SEVERITY_UNSET;
		}
	}
	
	/**
	 * Intl Sigmet Hazard Type setter
	 * @param intlHazardType String representation of the Intl Sigmet Hazard type
	 */
	public void setIntlHazardType(String intlHazardType) {
		if(intlHazardType.trim().equalsIgnoreCase("TS")) {
			this.intlHazardType = ISIG_HAZARD_TS;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("TSGR")) {
			this.intlHazardType = ISIG_HAZARD_TSGR;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("TURB")) {
			this.intlHazardType = ISIG_HAZARD_TURB;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("LLWS")) {
			this.intlHazardType = ISIG_HAZARD_LLWS;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("MTW")) {
			this.intlHazardType = ISIG_HAZARD_MTW;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("ICING")) {
			this.intlHazardType = ISIG_HAZARD_ICING;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("TC")) {
			this.intlHazardType = ISIG_HAZARD_TC;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("SS")) {
			this.intlHazardType = ISIG_HAZARD_SS;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("DS")) {
			this.intlHazardType = ISIG_HAZARD_DS;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("VA")) {
			this.intlHazardType = ISIG_HAZARD_VA;
		}
		else if(intlHazardType.trim().equalsIgnoreCase("RDOACT CLD")) {
			this.intlHazardType = ISIG_HAZARD_RAC;
		}
		else {
			// Unmatched tokens give -1, labelled "See Text" in intlHazards.
			this.intlHazardType = ISIG_HAZARD_UNSET;
		}
	}
	
	/**
	 * International sigmet qualifier type setter
	 * @param qualifierType string representation of qualifier type.
	 */
	public void setQualifierType(String qualifierType) {
		// Unlike the other token setters this compares without trimming, so " EMBD" gives
		// ISIG_QUALIFYER_UNK; null throws NullPointerException.
		if(qualifierType.equalsIgnoreCase("EMBD")) {
			this.qualifierType = ISIG_QUALIFYER_EMBD;
		} else if(qualifierType.equalsIgnoreCase("ISOL")) {
			this.qualifierType = ISIG_QUALIFYER_ISOL;
		} else if(qualifierType.equalsIgnoreCase("SEV")) {
			this.qualifierType = ISIG_QUALIFYER_SEV;
		} else if(qualifierType.equalsIgnoreCase("FRQ")) {
			this.qualifierType = ISIG_QUALIFYER_FRQ;
		} else if(qualifierType.equalsIgnoreCase("OBSC")) {
			this.qualifierType = ISIG_QUALIFYER_OBSC;
		} else {
			this.qualifierType = ISIG_QUALIFYER_UNK;
		}
	}
	
	/*
	 * Getters and setters
	 */
	
	
	public int getOverlayType() {
		// Returns 0, OVERLAY_NONE, until setOverlayType runs.
		return overlayType;
	}

	public int getUSHazardType() {
		// Returns 0, HAZARD_MTN_OBSCN, until setUsHazardType runs.
		return usHazardType;
	}

	public int getSeverityType() {
		return severityType;
	}

	public int getIntlHazardType() {
		return intlHazardType;
	}

	public int getQualifierType() {
		return qualifierType;
	}
	
	public String getSeverityString(int severityType) {
		// Looks up the code passed in, not this object's field, so pass getSeverityType() for this
		// overlay's label; SparseArray.get returns null for a code with no entry, such as 7.
		return severity.get(severityType);
	}
	
	public String getUSHazardString(int hazardType) {
		// Like getSeverityString, reads only the static table; pass getUSHazardType() for this
		// overlay, and a code outside 0 to 12 or -1 gives null.
		return usHazards.get(hazardType);
	}
	
	public String getIntlHazardString(int hazardType) {
		// Pass getIntlHazardType(); a code outside 0 to 10 or -1 gives null.
		return intlHazards.get(hazardType);
	}
	
	public String getQualifierString(int qualifierType) {
		// Pass getQualifierType(); a code outside 0 to 5 gives null.
		return qualifier.get(qualifierType);
	}
	
	public String getOverlayText() {
		return overlayText;
	}
	
	public void setOverlayText(String overlayText) {
		this.overlayText = overlayText;
	}

	public ArrayList<LatLng> getOverlayCornerPoints() {
		// Returns the stored list itself, so a caller's changes to it show in this overlay; null
		// until the setter runs.
		return overlayCornerPoints;
	}

	public void setOverlayCornerPoints(ArrayList<LatLng> overlayCornerPoints) {
		// Keeps the caller's list reference rather than copying it.
		this.overlayCornerPoints = overlayCornerPoints;
	}

	public String getTimeValidTo() {
		// Validity times are kept as the text given; no parsing or format check happens here.
		return timeValidTo;
	}

	public void setTimeValidTo(String timeValidTo) {
		this.timeValidTo = timeValidTo;
	}

	public String getTimeValidFrom() {
		return timeValidFrom;
	}

	public void setTimeValidFrom(String timeValidFrom) {
		this.timeValidFrom = timeValidFrom;
	}

	public String getIDSource() {
		return idSource;
	}

	public void setIDSource(String idSource) {
		this.idSource = idSource;
	}

	public String getNameSource() {
		return nameSource;
	}

	public void setNameSource(String nameSource) {
		this.nameSource = nameSource;
	}

	public String getAltBase() {
		// Altitude and freezing level values are kept as text, unparsed, as with the times.
		return altBase;
	}

	public void setAltBase(String altBase) {
		this.altBase = altBase;
	}

	public String getAltTops() {
		return altTops;
	}

	public void setAltTops(String altTops) {
		this.altTops = altTops;
	}

	public String getFzlBase() {
		return fzlBase;
	}

	public void setFzlBase(String fzlBase) {
		this.fzlBase = fzlBase;
	}

	public String getFzlTops() {
		return fzlTops;
	}

	public void setFzlTops(String fzlTops) {
		this.fzlTops = fzlTops;
	}
}
