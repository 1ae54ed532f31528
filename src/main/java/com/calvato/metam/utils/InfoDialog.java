/*
 * Builds and immediately shows an info dialog with an opt-out button and a dismiss button. Neither
 * path checks a stored flag, so callers decide whether to show it. The constructor hands the
 * opt-out to WeatherChartActivity.updateDialogPrefs, while setInfoDialog writes false under the
 * caller's key in the default shared preferences.
 */
package com.calvato.metam.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvato.metam.sidemenu.WeatherChartActivity;

public class InfoDialog {
	/**
	 * Held so the dialog built by the constructor stays reachable from the instance.
	 */
	AlertDialog dlg;

	public InfoDialog(final WeatherChartActivity mActivity, String title, String message, boolean isAlertIcon) {
		dlg = new AlertDialog.Builder(mActivity).create();
		dlg.setTitle(title);
		if (isAlertIcon)
			dlg.setIcon(android.R.drawable.ic_dialog_alert);
		else
			dlg.setIcon(android.R.drawable.ic_dialog_info);
		// Cancelling with Back stores nothing, same as the negative button.
		dlg.setCancelable(true); // set to false to force touching a button
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Do Not Show Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				mActivity.updateDialogPrefs();
			}
		});
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Remind Me Next Time", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
			}
		});
		dlg.setMessage(message);
		dlg.show();
	}

	public static void setInfoDialog(final Activity mActivity, final String dialogPrefsName, String title, String message, boolean isAlertIcon) {
		AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
		dlg.setTitle(title);
		if (isAlertIcon)
			dlg.setIcon(android.R.drawable.ic_dialog_alert);
		else
			dlg.setIcon(android.R.drawable.ic_dialog_info);
		dlg.setCancelable(true); // set to false to force touching a button
		dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Do Not Show Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				// Uses the default shared preferences, so the key must match the one the calling
				// activity reads from that same store.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
				if (!dialogPrefsName.equals("")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(dialogPrefsName, false);
					editor.commit();
				}
			}
		});
		dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Remind Me Next Time", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
			}
		});
		dlg.setMessage(message);
		dlg.show();
	}

}
