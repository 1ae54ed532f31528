/*
 * Shows a station's recent METARs in a dialog. The constructor starts a background fetch, then
 * shows a placeholder dialog that the task's onPostExecute fills in. The task reads dlg and
 * mMetamActivity, which the no-argument constructor leaves null.
 */
package com.calvato.metam.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.calvato.metam.MetamActivity;
import com.calvato.metam.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetarHistory {
	AlertDialog dlg;
	MetamActivity mMetamActivity;

	public MetarHistory() {

	}

	/***
	 * Shows a dialog with the METAR history of a station
	 * 
	 * @param mActivity
	 * @param ICAO
	 */
	public MetarHistory(MetamActivity mActivity, String ICAO) {
		mMetamActivity = mActivity;
		// The task is started before dlg is assigned. This works because onPostExecute runs on the
		// main thread after this constructor returns, by which time dlg exists.
		MetarHistoryRetrieval task = new MetarHistoryRetrieval();
		task.execute(ICAO);
		dlg = new AlertDialog.Builder(mActivity).create();
		dlg.setTitle(ICAO + " - Past 6 Hours");
		dlg.setCancelable(true); // set to false to force touching a button
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getResources().getString(R.string.dismiss),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				});
		dlg.setMessage(mActivity.getString(R.string.fetching_metar_history));
		dlg.show();

	}

	/***
	 * Fetch the METARs of the past 6 hours for the station
	 */
	private class MetarHistoryRetrieval extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... airportICAO) {
			String urlName = "http://www.aviationweather.gov/adds/metars/?station_ids=" + airportICAO[0]
					+ "&std_trans=standard&chk_metars=on&hoursStr=past+6+hours&submitmet=Submit";
			return WebUtils.GetSourceStringFromURL(urlName);
		}

		@Override
		protected void onPostExecute(String metarHTMLSource) {
			if (metarHTMLSource != null && metarHTMLSource.contains("<FONT FACE=\"Monospace,Courier\">")) {
				StringBuilder sb = new StringBuilder();
				// Non-greedy with DOTALL, so each monospace FONT block is captured separately,
				// even across line breaks, and the blocks are joined with blank lines.
				Pattern p1 = Pattern.compile("<FONT FACE=\"Monospace,Courier\">(.*?)</FONT>", Pattern.DOTALL);
				Matcher m1 = p1.matcher(metarHTMLSource);
				while (m1.find())
					sb.append(m1.group(1)).append("\n\n");
				dlg.setMessage(sb.toString());
			} else {
				dlg.setMessage("METAR history unavailable.");
			}
			// Skips showing while the activity is finishing; otherwise a dialog the user already
			// dismissed reappears with the result.
			if (!mMetamActivity.isFinishing())
				dlg.show();
		}
	}
}
