/*
 * Dialog fragment with one text field whose trimmed content goes to the host's addGBAirports when
 * the positive button is pressed; the negative button cancels. The title and message resource ids
 * travel in the arguments bundle, so a re-created fragment reads the same ids in onCreate before
 * onCreateDialog builds the dialog.
 */
package com.calvato.metam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * GB Add Airport dialog. This presents a single textfield to enter GB airports names
 *
 */
public class GBAddAirportDialog extends DialogFragment {

    int dialogTitle;
    int dialogMessage;

    static public GBAddAirportDialog newInstance() {
        GBAddAirportDialog frag = new GBAddAirportDialog();
        Bundle args = new Bundle();
        args.putInt("title", R.string.gb_dialog_title);
        args.putInt("message", R.string.gb_dialog_msg);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; newInstance sets both keys.
        dialogTitle = getArguments().getInt("title");
        dialogMessage = getArguments().getInt("message");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		// Inflated with no parent because the AlertDialog hosts the view.
		final View v = factory.inflate(R.layout.fragment_gb_airport_add, null);
		final EditText airportCodes = (EditText) v.findViewById(R.id.dlg_gb_airports);

		// The positive button reuses the title string as its label.
		return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_airplane)
                .setTitle(dialogTitle)
                .setView(v)
                .setCancelable(true)
		        .setPositiveButton(R.string.gb_dialog_title,
		                new DialogInterface.OnClickListener() {
		                    // The host activity must be a MetamActivity, since getActivity() is
		                    // cast without a check.
		                    public void onClick(DialogInterface dialog, int whichButton) {
				    		((MetamActivity) getActivity()).addGBAirports(airportCodes.getText().toString().trim());
		                }
		            }
		        )
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .create();
    }
}
