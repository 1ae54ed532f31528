package com.calvato.metam;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A number setting that is edited as text and stored as an int, for the settings read with
 * getInt. Text that is not a whole number is not stored.
 */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		if (!getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		return String.valueOf(getPersistedInt(0));
	}

	/** The dialog shows what is stored, also after text that was not stored. */
	@Override
	public String getText() {
		return getPersistedString(super.getText());
	}

	@Override
	protected boolean persistString(String value) {
		try {
			return persistInt(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
