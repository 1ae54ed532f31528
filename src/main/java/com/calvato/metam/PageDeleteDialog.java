/*
 * Asks for confirmation with a title and message given as string resource ids. OK calls
 * doPositiveClick and Cancel calls doNegativeClick on the hosting activity, which must be a
 * MetamActivity.
 */
package com.calvato.metam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks before the current page is deleted; the answer goes to MetamActivity.
 */
public class PageDeleteDialog extends DialogFragment {

	/**
	 * The ids go into the arguments Bundle because the fragment manager re-creates fragments with
	 * the no-argument constructor and restores only their arguments.
	 */
	static public PageDeleteDialog newInstance(int title, int message) {
		PageDeleteDialog frag = new PageDeleteDialog();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getArguments().getInt("title"))
				.setMessage(getArguments().getInt("message"))
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					// The cast fails with ClassCastException if the dialog is shown from any
					// activity other than MetamActivity.
					public void onClick(DialogInterface dialog, int whichButton) {
						((MetamActivity) getActivity()).doPositiveClick();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((MetamActivity) getActivity()).doNegativeClick();
					}
				})
				.create();
	}
}
