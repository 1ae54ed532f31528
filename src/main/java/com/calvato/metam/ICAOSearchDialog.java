/*
 * Dialog fragment with an autocomplete field over all airport names from the database, used either
 * for a quick check or to add an airport. The positive button turns the typed text into an ICAO
 * code and hands it to the host MetamActivity. It then asks the host for the quick check or the
 * add, depending on the flag saved in the arguments. The negative button only cancels.
 */
package com.calvato.metam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.calvato.sqliteassistant.DbUtils;

/**
 * Airport Name Search dialog.
 * Used either for a quick check of a single airport or to add an airport to the list
 *
 */
public class ICAOSearchDialog extends DialogFragment {

    int dialogTitle;
    int dialogMessage;
    boolean isQuickCheck;

    /**
     * The mode flag and resource ids go in the arguments bundle so onCreate can restore them when
     * the fragment is re-created.
     */
    static public ICAOSearchDialog newInstance(boolean isQuickCheck) {
        ICAOSearchDialog frag = new ICAOSearchDialog();
        Bundle args = new Bundle();
        args.putInt("title", R.string.dlg_icao_search_title);
        args.putInt("message", R.string.dlg_icao_search_label);
        args.putBoolean("isQuickCheck", isQuickCheck);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        dialogTitle = getArguments().getInt("title");
        dialogMessage = getArguments().getInt("message");
        isQuickCheck = getArguments().getBoolean("isQuickCheck");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View v = factory.inflate(R.layout.fragment_icao_search, null);
        final AutoCompleteTextView mAutoComplete = (AutoCompleteTextView) v.findViewById(R.id.dlg_icao_search_input);
        
        String[] airportNames = DbUtils.getAllAirportNames();
        // With no names from the database the field still works, just without suggestions.
        if (airportNames != null) {
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_dropdown_list, airportNames);
	        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	        mAutoComplete.setAdapter(adapter);
        }

		int posMessage;
		// Only the positive button's label and its final action depend on the mode.
		if (isQuickCheck) {
			posMessage = R.string.icao_search_dialog_quick_check;
		} else {
			posMessage = R.string.icao_search_dialog_add_airport;
		}
		
		
		return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(dialogTitle)
                .setView(v)
                .setCancelable(true)
		        .setPositiveButton(posMessage, // String for either Quick Check or Add Airport
		                new DialogInterface.OnClickListener() {
		                    // getActivity() is cast to MetamActivity without a check, so only that
		                    // activity can host this dialog.
		                    public void onClick(DialogInterface dialog, int whichButton) {
                                String returnICAO = mAutoComplete.getText().toString().trim();
                                // Input is trimmed, then upper-cased before use. Longer input
                                // keeps its last four characters, so "Springfield ABCD" gives
                                // "ABCD". Exactly four characters are taken as an ICAO code, and
                                // three as an IATA code looked up in the database. Anything else,
                                // including one or two characters, sends an empty code.
                                if (!returnICAO.equalsIgnoreCase("") && returnICAO.length() > 4) {
                                	returnICAO = returnICAO.substring(returnICAO.length()-4, returnICAO.length());
                                    ((MetamActivity) getActivity()).setIcaoIDFromDatabaseSearch(returnICAO.toUpperCase());
                                } else if (!returnICAO.equalsIgnoreCase("") && returnICAO.length() == 4) {
                                	// Proceed with received ICAO input
                                    ((MetamActivity) getActivity()).setIcaoIDFromDatabaseSearch(returnICAO.toUpperCase());
                                } else if (!returnICAO.equalsIgnoreCase("") && returnICAO.length() == 3) {
                                	// Let's assume an IATA code was given and look up its ICAO
                                    ((MetamActivity) getActivity()).setIcaoIDFromDatabaseSearch(DbUtils.getICAOForIATA(returnICAO.toUpperCase()));
                                } else {
                                	 // Send empty ICAO - App will handle as needed
                                    ((MetamActivity) getActivity()).setIcaoIDFromDatabaseSearch("");
                                }
                            	
				    	// The ICAO was set just above, so the action that follows runs with this
				    	// input's code.
				    	if (isQuickCheck)
				    		// Perform a quick check on an entered airport name; no airport is added to the list
				    		((MetamActivity) getActivity()).doAirportQuickCheck();
				    	else
				    		// With the ICAO set, add the airport to the list
				    		((MetamActivity) getActivity()).doPositiveClickAddAirport();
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
