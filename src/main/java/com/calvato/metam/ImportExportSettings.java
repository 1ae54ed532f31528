/*
 * Backs up two preference stores, the default settings and MetamActivity's page store, to one file
 * on external storage. They are written as two serialized HashMaps, default settings first, and
 * read back in the same order. Each restore clears its store first, so keys missing from the
 * backup are removed. Each button runs its whole operation on the main thread and shows the
 * outcome or the exception message in mStatus.
 */
package com.calvato.metam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the settings and the pages with their stations to a file and reads them back.
 */
public class ImportExportSettings extends SherlockActivity {
	public static final String BACKUP_FILE = "metam_settings.bak";
	// MetamActivity's own preferences: the page order and each page's stations
	private static final String PAGES_PREFS = "MetamActivity";
	private TextView mStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_export_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mStatus = (TextView) findViewById(R.id.importExportStatus);
		findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportSettings();
			}
		});
		findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importSettings();
			}
		});
	}

	private File backupFile() {
		// The same path is used for writing, reading and the message shown after export.
		return new File(Environment.getExternalStorageDirectory(), BACKUP_FILE);
	}

	private void exportSettings() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(backupFile()));
			// getAll is copied into a HashMap, which is Serializable. The two writeObject calls
			// must stay in the same order as the two readObject calls in importSettings.
			out.writeObject(new HashMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(this).getAll()));
			out.writeObject(new HashMap<String, Object>(getSharedPreferences(PAGES_PREFS, Context.MODE_PRIVATE).getAll()));
			// Closing flushes the object stream to the file before success is reported.
			out.close();
			mStatus.setText(getString(R.string.settings_exported, backupFile().getPath()));
		} catch (Exception e) {
			// Any failure, such as missing storage or no permission to write, is shown with its
			// message instead of being thrown.
			mStatus.setText(getString(R.string.settings_not_exported, e.getMessage()));
		}
	}

	@SuppressWarnings("unchecked")
	private void importSettings() {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(backupFile()));
			// The default preferences are cleared and committed before the second map is read. If
			// the second read fails, the first store has already been replaced.
			restore(PreferenceManager.getDefaultSharedPreferences(this), (Map<String, Object>) in.readObject());
			restore(getSharedPreferences(PAGES_PREFS, Context.MODE_PRIVATE), (Map<String, Object>) in.readObject());
			in.close();
			mStatus.setText(R.string.settings_imported);
		} catch (Exception e) {
			mStatus.setText(getString(R.string.settings_not_imported, e.getMessage()));
		}
	}

	private void restore(SharedPreferences prefs, Map<String, Object> values) {
		// On an Android editor, clear() takes effect before all the puts at commit, whatever the
		// call order.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			// The branches cover the SharedPreferences value types. Any other non-null value, such
			// as a String, is stored through toString, and null values are skipped.
			if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(entry.getKey(), (Float) value);
			} else if (value != null) {
				editor.putString(entry.getKey(), value.toString());
			}
		}
		// commit writes synchronously, so the status set after restore returns reflects stored
		// values.
		editor.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
