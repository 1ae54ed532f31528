/*
 * Shows an information dialog whose title is the "What's New" title followed by the app's version
 * name, with the change text as its message.
 */
package com.calvato.metam.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.calvato.metam.R;

/**
 * The "What's New" dialog: the changes in this version.
 */
public class ChangeLogDialog {
	private final Activity mActivity;

	public ChangeLogDialog(Activity activity) {
		mActivity = activity;
	}

	public void show() {
		// If the package lookup fails, the version stays empty and the title shows without it.
		String version = "";
		try {
			// The leading space separates title and version; version "2.1" makes the title end in
			// " 2.1".
			version = " " + mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A null listener on the positive button just closes the dialog.
		new AlertDialog.Builder(mActivity)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(mActivity.getString(R.string.whats_new_title) + version)
				.setMessage(R.string.whats_new_text)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.show();
	}
}
