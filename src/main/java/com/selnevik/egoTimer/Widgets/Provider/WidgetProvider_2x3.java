/*
 * Fixed 2x3 provider. Agenda and List share the 2x3 list layout, Monthly and Weekly get their own
 * 2x3 layouts, Daily keeps the base 0, and x2y3 is passed to WidgetContentBuilder.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize;
import com.selnevik.egoTimerLight.R;

public class WidgetProvider_2x3 extends WidgetProvider {
	
	@Override
	public int getAgendaLayout() {
		return R.layout.appwidget_2x3_list;
	}
	
	@Override
	public int getListLayout() {
		return R.layout.appwidget_2x3_list;
	}

	@Override
	public int getMonthLayout() {
		return R.layout.appwidget_2x3_month;
	}

	@Override
	public int getWeekLayout() {
		return R.layout.appwidget_2x3_week;
	}

	@Override
	public WidgetSize getSize() {
		return WidgetSize.x2y3;
	}
}
