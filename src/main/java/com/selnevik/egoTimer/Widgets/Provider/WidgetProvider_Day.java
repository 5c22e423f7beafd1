/*
 * Resizable day provider with a fixed Daily type. The inherited updateWidgets builds appwidget_day
 * for the current month through WidgetContentBuilder after the calendar-permission check.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetType;
import com.selnevik.egoTimerLight.R;

public class WidgetProvider_Day extends WidgetProvider {
	
	@Override
	public int getDayLayout() {
		return R.layout.appwidget_day;
	}

	@Override
	public WidgetSize getSize() {
		return WidgetSize.Resizable;
	}

	@Override
	public WidgetType getWidgetType(int widgetId) {
		return WidgetType.Daily;
	}
	
}
