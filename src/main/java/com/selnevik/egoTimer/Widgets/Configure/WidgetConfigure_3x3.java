/*
 * Sets up a 3x3 widget with all four modes. List and agenda share the 3x3 list layout, and month
 * and week each have a 3x3 layout of their own; everything else is inherited.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;

import com.selnevik.egoTimerLight.R;

public class WidgetConfigure_3x3 extends WidgetConfigure {

	public com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize getWidgetSize() {
		return com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize.x3y3;
	}

	public int getAgendaLayout() {
		return R.layout.appwidget_3x3_list;
	}

	public int getListLayout() {
		return R.layout.appwidget_3x3_list;
	}

	public int getMonthLayout() {
		return R.layout.appwidget_3x3_month;
	}

	public int getWeekLayout() {
		return R.layout.appwidget_3x3_week;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
