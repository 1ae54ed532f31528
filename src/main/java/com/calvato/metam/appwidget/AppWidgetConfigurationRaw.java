/*
 * Widget setup screen whose save button refreshes the widget through AppWidgetProviderRaw.
 */
package com.calvato.metam.appwidget;

public class AppWidgetConfigurationRaw extends AppWidgetBaseConfiguration
{
	public AppWidgetConfigurationRaw()
	{
		super();
		setContext(this);
		setIsRawConfiguration(true);
	}
}
