/*
 * Sets up a resizable week widget as soon as it is created. onCreate sets mode Weekly and reuses
 * the base createWidget, which then picks this class's week layout.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;

import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimerLight.R;

public class WidgetConfigure_Week extends WidgetConfigure {

	@Override
	public WidgetContentBuilder.WidgetSize getWidgetSize() {
		return WidgetContentBuilder.WidgetSize.Resizable;
	}

	@Override
	public int getWeekLayout() {
		return R.layout.appwidget_week;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before createWidget: left as List, the base would pick the base class's 2x2
		// list layout.
		viewMode = WidgetContentBuilder.WidgetType.Weekly;
		createWidget();
		updateWidgetAndFinish();
	}

}
