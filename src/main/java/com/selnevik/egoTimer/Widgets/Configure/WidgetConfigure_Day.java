/*
 * Sets up a resizable day widget as soon as it is created. onCreate sets mode Daily, createWidget
 * uses the day layout, and the base updateWidgetAndFinish pushes the builder's views.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.widget.RemoteViews;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimerLight.R;

public class WidgetConfigure_Day extends WidgetConfigure {

	int layoutId = 0;

	public WidgetContentBuilder.WidgetSize getWidgetSize() {
		return WidgetContentBuilder.WidgetSize.Resizable;
	}

	/**
	 * Uses the day layout directly, since the base createWidget would fall back to the list layout
	 * for Daily.
	 */
	public void createWidget() {

		layoutId = getDayLayout();
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		widget = new WidgetContentBuilder(context, views, getWidgetSize(),
				viewMode, widgetId, CommonUtils.getCurrentMonth(),
				CommonUtils.currentYear());

	}

	public int getDayLayout() {
		return R.layout.appwidget_day;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before createWidget, or the builder would get List.
		viewMode = WidgetContentBuilder.WidgetType.Daily;

		createWidget();

		updateWidgetAndFinish();

	}

}
