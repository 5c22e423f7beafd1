/*
 * Fixed 4x1 provider. Agenda, List, Monthly and Weekly all use the 4x1 list layout, Daily keeps
 * the base 0, and x4y1 is passed to WidgetContentBuilder; month switching also maps x4y1 to this
 * layout.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize;
import com.selnevik.egoTimerLight.R;

public class WidgetProvider_4x1 extends WidgetProvider {
	
	@Override
	public int getAgendaLayout() {
		return R.layout.appwidget_4x1_list;
	}
	
	@Override
	public int getListLayout() {
		return R.layout.appwidget_4x1_list;
	}

	@Override
	public int getMonthLayout() {
		return R.layout.appwidget_4x1_list;
	}

	@Override
	public int getWeekLayout() {
		return R.layout.appwidget_4x1_list;
	}

	@Override
	public WidgetSize getSize() {
		return WidgetSize.x4y1;
	}

}
