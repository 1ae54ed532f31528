/*
 * Widget setup screen whose save button refreshes the widget through AppWidgetProviderParsed.
 */
package com.calvato.metam.appwidget;

public class AppWidgetConfigurationParsed extends AppWidgetBaseConfiguration
{
	public AppWidgetConfigurationParsed()
	{
		super();
		setContext(this);
		setIsRawConfiguration(false);
	}
}
