package com.calvato.metam.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.calvato.metam.R;

/**
 * Widget configuration screen; subclasses set the context and whether the raw or parsed provider
 * draws the widget.
 */
public abstract class AppWidgetBaseConfiguration extends SherlockActivity
{
	Context mContext;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/** Widget location & refresh interval preference edit widgets **/
	EditText mAppWidgetPrefix;
	RadioGroup mIntervalGroup;
	boolean mIsRawConfiguration;

	public void setIsRawConfiguration(boolean isRawConfiguration)
	{
		this.mIsRawConfiguration = isRawConfiguration;
	}

	public void setContext(Context context)
	{
		this.mContext = context;
	}

	public AppWidgetBaseConfiguration()
	{
		super();
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);

		// Set the view layout resource to use.
		setContentView(R.layout.widget_config);

		// Bind the action for the save button.
		mAppWidgetPrefix = ((EditText) findViewById(R.id.wgt_icao));
		mIntervalGroup = (RadioGroup) findViewById(R.id.radioUpdateInterval);
		findViewById(R.id.save_button).setOnClickListener(mOnClickListener);

		// Init the radio button to the widget saved sync interval
		RadioButton rb;
		// An interval other than 10, 15, 30 or 60 minutes selects the 30 minute button.
		switch (AppWidgetUtils.getSavedUpdateInterval(AppWidgetBaseConfiguration.this))
		{
			case 10:
				rb = (RadioButton) findViewById(R.id.wgt_10min);
				break;
			case 15:
				rb = (RadioButton) findViewById(R.id.wgt_15min);
				break;
			case 30:
				rb = (RadioButton) findViewById(R.id.wgt_30min);
				break;
			case 60:
				rb = (RadioButton) findViewById(R.id.wgt_60min);
				break;
			default:
				rb = (RadioButton) findViewById(R.id.wgt_30min);
		}
		rb.setChecked(true);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
		}

		// If there is a previous setting for this widget ID, then pre-config
		// the edit text field
		mAppWidgetPrefix.setText(AppWidgetUtils.loadICAOPref(this, mAppWidgetId));
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			String titlePrefix = mAppWidgetPrefix.getText().toString();
			// The interval is taken from the checked button's position in the group, so the button
			// order in the layout must match getUpdateInterval. Unlike the prefix, it is saved
			// with no widget id.
			AppWidgetUtils.saveICAOPref(mContext, mAppWidgetId, titlePrefix);
			// Save the refresh interval too
			AppWidgetUtils.saveUpdateIntervalPref(mContext, AppWidgetUtils.getUpdateInterval(mIntervalGroup
					.indexOfChild(findViewById(mIntervalGroup.getCheckedRadioButtonId()))));

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
			// Draw the widget now, because the host does not call onUpdate for a widget added
			// through a configuration activity.
			if (mIsRawConfiguration)
			{
				AppWidgetProviderRaw.updateAppWidget(mContext, appWidgetManager, mAppWidgetId, titlePrefix);
			}
			else
			{
				AppWidgetProviderParsed.updateAppWidget(mContext, appWidgetManager, mAppWidgetId, titlePrefix);
			}

			// RESULT_OK with the widget id tells the host to keep the widget; otherwise the
			// CANCELED result set in onCreate removes it.
			Intent resultValue = new Intent();
			resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
}
