/*
 * Asks for a page name, either for a new page or to rename an existing one, and reports the typed
 * text to the host activity when the keyboard's Done action fires. The mode and current name
 * travel in the fragment arguments and are read back in onCreate.
 */
package com.calvato.metam;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class PageNameDialog extends DialogFragment implements TextView.OnEditorActionListener{
	private EditText mEditText;
	private boolean isRename;
	private String currentPageName;

	public interface PageNameDialogListener {
		void onFinishNameDialog(String inputText);
		void onFinishRenameDialog(String inputText);
	}
	
	/**
	 * Keeping the values in arguments lets them survive the fragment being recreated.
	 */
	public static PageNameDialog newInstance(boolean isRename, String currentPageName) {
		PageNameDialog frag = new PageNameDialog();
		Bundle args = new Bundle();
		args.putString("currentPageName", currentPageName);
		args.putBoolean("isRename", isRename);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		isRename = getArguments().getBoolean("isRename");
		currentPageName = getArguments().getString("currentPageName");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.fragment_name_page, container);
		mEditText = (EditText) view.findViewById(R.id.dlg_new_page_name);
		// Rename mode pre-fills the current name.
		if (isRename) {
			getDialog().setTitle(R.string.dlg_rename_page_title);
			mEditText.setText(currentPageName);
		} else {
			getDialog().setTitle(R.string.dlg_name_page_title);
		}
		
		mEditText.requestFocus();
		// Requesting focus together with this soft input mode opens the keyboard along with the
		// dialog.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mEditText.setOnEditorActionListener(this);
		return view;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// The host activity must implement PageNameDialogListener. The text is passed as typed
			// and may be empty. Returning true consumes Done; other actions return false so that
			// default handling runs.
			PageNameDialogListener activity = (PageNameDialogListener) getActivity();
			if (isRename) {
				activity.onFinishRenameDialog(mEditText.getText().toString());
			} else {
				activity.onFinishNameDialog(mEditText.getText().toString());
			}
			this.dismiss();
			return true;
		}
		return false;
	}
}
