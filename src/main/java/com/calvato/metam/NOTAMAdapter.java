/*
 * Builds one card view per NOTAM string for a list, showing the parsed effective period, a
 * coloured status line, the raw text and a share button. getView calls getEffectiveDateRange,
 * which returns the formatted "From/To" text and also stores the status string in
 * mEffectivityRelativeDate. getView then reads that field, so the date text must be computed
 * before the header is filled in. Each date in the NOTAM is read as UTC and followed by the
 * matching airport-zone time from setLocalTime.
 */
package com.calvato.metam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NOTAMAdapter extends ArrayAdapter<String> {
	Context mContext;
	TimeZone mLocalTZ;
	/**
	 * Status text written by getEffectiveDateRange for the item being bound and read straight
	 * after by getView; it carries no meaning across items.
	 */
	String mEffectivityRelativeDate;
	
	//Constants
	public static final int lengthDateString = 10;
	/**
	 * Digit counts of the two date forms: 10 for yyMMddHHmm and 12 for yyyyMMddHHmm. The B) and C)
	 * markers include their trailing space, so an offset of the marker length lands on the first
	 * digit.
	 */
	public static final int lengthFullDateString = 12;
	public static final String BDate = "B) ";
	public static final String CDate = "C) "; 
	     
	public NOTAMAdapter(Context context, int resource,
			ArrayList<String> objects, TimeZone localTimeZone) {
		super(context, resource, objects);
		mContext = context;
		mLocalTZ = localTimeZone;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderCard vh;
		View v = convertView;
		// Reuses the recycled card and its cached ViewHolderCard when one is given; otherwise it
		// inflates through the Activity's inflater, which requires mContext to be an Activity.
		if (v == null) {
			LayoutInflater in = ((Activity)mContext).getLayoutInflater();
			v = in.inflate(R.layout.v_notam_card, null, false);
			vh = new ViewHolderCard();
			vh.notamCardHeader = (LinearLayout) v.findViewById(R.id.notamCardHeader);
			vh.notamShare = (ImageView) v.findViewById(R.id.notamShareIcon);
			vh.notamEffectiveDate = (TextView) v.findViewById(R.id.notamItemEffectiveDate);
			vh.notamEffectivityIndicator = (TextView) v.findViewById(R.id.notamItemEffectivityIndicator);
			vh.notamItemText = (TextView) v.findViewById(R.id.notamItemText);
			v.setTag(vh);
		} else {
			vh = (ViewHolderCard) v.getTag();
		}
		final String notam = getItem(position);
		// Must run before the next lines, because this call also sets mEffectivityRelativeDate.
		vh.notamEffectiveDate.setText(getEffectiveDateRange(notam));
		
		//set text string for header here
		vh.notamEffectivityIndicator.setText(mEffectivityRelativeDate);
		
		//lastly - set effectivity indicator in header
		//we'll need to account for an empty string as well
		if (!mEffectivityRelativeDate.equals("")) {
			// Header colour follows the status text: one colour for "Active Now", another for
			// "NOTAM expired", and a third both for future "Effective ..." text and for the empty
			// status left when parsing fails early.
			if (mEffectivityRelativeDate.contains("Active")) {
				vh.notamCardHeader.setBackgroundColor(Color.parseColor("#209020"));
			} else if (mEffectivityRelativeDate.contains("expired")) {
				vh.notamCardHeader.setBackgroundColor(Color.parseColor("#0000FF"));
			} else {
				vh.notamCardHeader.setBackgroundColor(Color.parseColor("#ff6500"));
			}
		} else {
			vh.notamCardHeader.setBackgroundColor(Color.parseColor("#ff6500"));
		}
		
		vh.notamItemText.setText(notam);
		// The listener is replaced on every bind because a recycled view would otherwise share the
		// text of the item it showed before.
		vh.notamShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Hands the full NOTAM text to any app that accepts plain-text ACTION_SEND.
			    Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, notam);
			    sendIntent.setType("text/plain");
			    mContext.startActivity(sendIntent);
			}
			
		});
		return v;
	}
	
	/**
	 * Returns the display text for the effective period and sets mEffectivityRelativeDate. It
	 * tries three forms in order: "B) ... C) ..." fields, "start-end" digit pairs, then WEF or
	 * "WIE UNTIL UFN" wording. Any exception returns an error message instead.
	 */
	private String getEffectiveDateRange(String notam) {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat sdfInput = new SimpleDateFormat("yyMMddHHmm");
		SimpleDateFormat sdfLongInput = new SimpleDateFormat("yyyyMMddHHmm");
		SimpleDateFormat sdfLocalOutput = new SimpleDateFormat("HH:mm");
		String dateStart = "";
		String dateEnd = "";
		boolean isLongDateFormat = false;
		// Reset first so that a failure before the status step leaves the status empty.
		mEffectivityRelativeDate = "";
		
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SimpleDateFormat sdfOutput;
		if (mPrefs.getBoolean("pref_notam_use_short_date_format", false)) {
			sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		} else {
			sdfOutput = new SimpleDateFormat("dd MMM y HH:mm");
		}
		try {
			// Collapsing runs of whitespace to one space lets the fixed offsets after "B) " and
			// "C) " land on digits even when the source had double spaces.
			notam = notam.replaceAll("\\s{2,}", " ");
			if (notam.contains(BDate) && notam.contains(CDate)) {
				// A 12-digit B) date selects the yyyyMMddHHmm parser. For example, "B)
				// 201403051200" gives dateStart "201403051200" and sets isLongDateFormat, which
				// later picks the parser for the status as well.
				Pattern p = Pattern.compile("(B\\)[ ]{1,2}[\\d]{12})");
				if (p.matcher(notam).find()) {
					isLongDateFormat = true;
					dateStart = notam.substring(notam.indexOf(BDate) + BDate.length(), notam.indexOf(BDate) + lengthFullDateString + BDate.length());
					sb.append("From: ").append(sdfOutput.format(sdfLongInput.parse(dateStart, new ParsePosition(0)).getTime()))
						.append("Z");
					//display the local time corresponding to this UTC
					setLocalTime(sb, sdfLongInput, sdfLocalOutput, dateStart);
				} else {
					// For example, "B) 1403051200 C) ..." takes the 10 characters after the
					// marker, "1403051200", and parses them as yyMMddHHmm.
					dateStart = notam.substring(notam.indexOf(BDate) + BDate.length(), notam.indexOf(BDate) + lengthDateString + BDate.length());
					sb.append("From: ").append(sdfOutput.format(sdfInput.parse(dateStart, new ParsePosition(0)).getTime()))
					.append("Z");
					//display the local time corresponding to this UTC
					setLocalTime(sb, sdfInput, sdfLocalOutput, dateStart);
				}
				if (notam.contains(CDate + "PERM")) {
					sb.append("\n").append("To: Permanent");
				} else {
					// The end date's length is checked separately from the start; later, endTime
					// picks its parser again from dateEnd's length.
					Pattern pC = Pattern.compile("(C\\) [\\d]{12})");
					if (pC.matcher(notam).find()) {
						dateEnd = notam.substring(notam.indexOf(CDate) + CDate.length(), notam.indexOf(CDate) + lengthFullDateString + CDate.length());
						sb.append("\n").append("To: ").append(sdfOutput.format(sdfLongInput.parse(dateEnd, new ParsePosition(0)).getTime()))
							.append("Z");
						//display the local time corresponding to this UTC
						setLocalTime(sb, sdfLongInput, sdfLocalOutput, dateEnd);
					} else {
						dateEnd = notam.substring(notam.indexOf(CDate) + CDate.length(), notam.indexOf(CDate) + lengthDateString + CDate.length());
						sb.append("\n").append("To: ").append(sdfOutput.format(sdfInput.parse(dateEnd, new ParsePosition(0)).getTime()))
							.append("Z");
						//display the local time corresponding to this UTC
						setLocalTime(sb, sdfInput, sdfLocalOutput, dateEnd);
					}
					// A " EST" suffix is only shown here; dateEnd holds just digits, so an
					// estimated end still counts toward expiry.
					if (notam.contains(dateEnd + " EST")) {
						sb.append(" (Estimated)");
					}
				}
			} else {
				// Matches pairs such as "1403051200-1403101800", "1403051200-1403101800EST" or
				// "1403051200-PERM"; [EST]{0,3} accepts up to three of those letters. Each match
				// adds its own From/To block, but dateStart and dateEnd keep only the last pair,
				// and that pair alone drives the status.
				Pattern p = Pattern.compile("([\\d]{10}-([\\d]{10}[EST]{0,3}|PERM))");
				Matcher m = p.matcher(notam);
				while (m.find()) {
					if (m.group(1).contains("-")) {
						dateStart = m.group(1).split("-")[0];
						dateEnd = m.group(1).split("-")[1];
						if (sb.length() > 0) sb.append("\n");
						sb.append("From: ").append(sdfOutput.format(sdfInput.parse(dateStart, new ParsePosition(0)).getTime()))
							.append("Z");
						//display the local time corresponding to this UTC
						setLocalTime(sb, sdfInput, sdfLocalOutput, dateStart);
						// "PERM" is 4 characters. A 13-character end is 10 digits plus a 3-letter
						// suffix and is shown as estimated; only its first 10 characters are
						// parsed.
						if (dateEnd.length() == 4) {
							sb.append("\n").append("To: Permanent");
						} else {
							sb.append("\n").append("To: ").append(sdfOutput.format(sdfInput.parse(dateEnd.substring(0, 10), new ParsePosition(0)).getTime()))
								.append("Z");
							//display the local time corresponding to this UTC
							setLocalTime(sb, sdfInput, sdfLocalOutput, dateEnd.substring(0, 10));
							if (dateEnd.length() == 13) {
								sb.append(" (Estimated)");
							}
						}
					}
				}
				// Runs only when no range was found. With " WEF ", each 10-digit run becomes a
				// start with no end, so dateEnd stays empty and the NOTAM never reads as expired.
				if (sb.toString().equals("")) {
					if (notam.contains(" WEF ")) {
						p = Pattern.compile("([\\d]{10})");
						m = p.matcher(notam);
						while (m.find()) {
							dateStart = m.group(1);
							if (sb.length() > 0) sb.append("\n");
							sb.append("From: ").append(sdfOutput.format(sdfInput.parse(dateStart, new ParsePosition(0)).getTime()))
								.append("Z");
							//display the local time corresponding to this UTC
							setLocalTime(sb, sdfInput, sdfLocalOutput, dateStart);
							sb.append("\n").append("To: Not specified (WEF)");
						}
					} else if (notam.contains("WIE UNTIL UFN")) {
						// These two fallbacks leave dateStart empty, which later gives the
						// "Unknown - see NOTAM" status.
						sb.append("From: Immediately\nTo: Until further notice");
					} else {
						sb.append("From: See NOTAM\nTo: See NOTAM");
					}
				}
			}
			//need to create a relative time string here
			//will need to consider PERM and other options
			if (dateStart.equals("")) {
				mEffectivityRelativeDate = "Unknown - see NOTAM";
			} else {
				long startTime;
				if (isLongDateFormat) {
					startTime = sdfLongInput.parse(dateStart, new ParsePosition(0)).getTime();
				} else {
					startTime = sdfInput.parse(dateStart, new ParsePosition(0)).getTime();
				}
				// An endTime of 0 means no end: an empty end, PERM, or an EST suffix from the
				// range form. Otherwise a 12-character end uses the long parser and any other uses
				// the short one.
				long endTime = (dateEnd.equals("") || dateEnd.contains("PERM") || dateEnd.contains("EST")) ? 0 : (dateEnd.length() == lengthFullDateString ? sdfLongInput : sdfInput).parse(dateEnd, new ParsePosition(0)).getTime();
				// The parsers run in the device zone, so the digits become the instant they would
				// name in local time. Subtracting the device offset from now puts now on the same
				// footing, so the comparison treats the NOTAM digits as UTC.
				if (startTime <= System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis())) {
					mEffectivityRelativeDate = "Active Now";
				} else {
					mEffectivityRelativeDate = "Effective " +
							DateUtils.getRelativeTimeSpanString(
									TimeZone.getDefault().getOffset(startTime) + startTime,
									System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
				}
				//if the endTime is before now (converted to UTC)
				if (endTime != 0 && endTime < System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis())) {
					// Expiry is checked last so that it overrides the "Active Now" or "Effective
					// ..." text.
					mEffectivityRelativeDate = "NOTAM expired";
				}
			}
		} catch (Exception e) {
			// Any failure, such as a substring past the end of a short NOTAM or a null from parse,
			// yields this message as the date text.
			e.printStackTrace();
			return "Error parsing effective dates.";
		}
		return sb.toString();
	}
	
	/**
	 * Parses the UTC digits and appends "/HH:mmL" after adding mLocalTZ's offset. Parse and format
	 * both use the device zone, so their shifts cancel. For example, "1403051200" with an airport
	 * offset of -5 h appends "/07:00L".
	 */
	private void setLocalTime(StringBuilder sb, SimpleDateFormat sdfInput, SimpleDateFormat sdfLocalOutput, String dateZulu) {
		long timeInput = sdfInput.parse(dateZulu, new ParsePosition(0)).getTime();
		sb.append("/").append(sdfLocalOutput.format(timeInput + mLocalTZ.getOffset(timeInput))).append("L");
	}
	
	/**
	 * Caches the card's subviews in the view's tag so that recycled cards skip findViewById.
	 */
	static class ViewHolderCard {
		LinearLayout notamCardHeader;
		TextView notamEffectiveDate;
		TextView notamEffectivityIndicator;
		TextView notamItemText;
		ImageView notamShare;
	}

}
