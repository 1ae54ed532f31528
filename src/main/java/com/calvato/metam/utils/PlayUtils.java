/*
 * Holds a dialog fragment telling the user that Google Play services cannot be used, with the
 * error code in parentheses.
 */
package com.calvato.metam.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calvato.metam.R;

public class PlayUtils {

	/**
	 * Tells that Google Play services is missing, out of date or disabled.
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		/**
		 * The error code is kept in the arguments so it survives when the fragment manager
		 * re-creates the dialog.
		 */
		public static ErrorDialogFragment newInstance(int errorCode) {
			ErrorDialogFragment frag = new ErrorDialogFragment();
			Bundle args = new Bundle();
			args.putInt("errorCode", errorCode);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.google_play_service_not_installed) + " (" + getArguments().getInt("errorCode") + ")")
					.setPositiveButton(R.string.dismiss, null)
					.create();
		}
	}
}
