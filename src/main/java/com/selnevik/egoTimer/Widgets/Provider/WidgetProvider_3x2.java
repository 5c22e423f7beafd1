/*
 * Fixed 3x2 provider. Agenda, List and Weekly use the 3x2 list layout, only Monthly has its own
 * layout, Daily keeps the base 0, and x3y2 is passed to WidgetContentBuilder.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize;
import com.selnevik.egoTimerLight.R;

public class WidgetProvider_3x2 extends WidgetProvider {
	
	@Override
	public int getAgendaLayout() {
		return R.layout.appwidget_3x2_list;
	}
	
	@Override
	public int getListLayout() {
		return R.layout.appwidget_3x2_list;
	}
	
	@Override
	public int getMonthLayout() {
		return R.layout.appwidget_3x2_month;
	}
	
	@Override
	public int getWeekLayout() {
		return R.layout.appwidget_3x2_list;
	}
	
	@Override
	public WidgetSize getSize() {
		return WidgetSize.x3y2;
	}

}
