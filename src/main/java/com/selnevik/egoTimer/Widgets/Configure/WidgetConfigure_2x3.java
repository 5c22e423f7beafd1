/*
 * Sets up a 2x3 widget with all four modes. List and agenda share the 2x3 list layout, month and
 * week each get their own, and the rest of the flow is the base class's.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;

import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimerLight.R;

public class WidgetConfigure_2x3 extends WidgetConfigure {

	public WidgetContentBuilder.WidgetSize getWidgetSize() {
		return WidgetContentBuilder.WidgetSize.x2y3;
	}

	public int getAgendaLayout() {
		return R.layout.appwidget_2x3_list;
	}

	public int getListLayout() {
		return R.layout.appwidget_2x3_list;
	}

	public int getMonthLayout() {
		return R.layout.appwidget_2x3_month;
	}

	public int getWeekLayout() {
		return R.layout.appwidget_2x3_week;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
