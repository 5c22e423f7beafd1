/*
 * Sets up a resizable month widget as soon as it is created. onCreate sets mode Monthly,
 * createWidget always takes the month layout, and the base updateWidgetAndFinish pushes the
 * builder's views.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.os.Bundle;
import android.widget.RemoteViews;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimerLight.R;

public class WidgetConfigure_Month extends WidgetConfigure {

	int layoutId = 0;

	@Override
	public WidgetContentBuilder.WidgetSize getWidgetSize() {
		return WidgetContentBuilder.WidgetSize.Resizable;
	}

	@Override
	public int getMonthLayout() {
		return R.layout.appwidget_month;
	}

	/**
	 * Takes the month layout no matter what viewMode holds; viewMode still reaches the builder,
	 * which is why onCreate sets it first.
	 */
	@Override
	public void createWidget() {

		layoutId = getMonthLayout();
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		widget = new WidgetContentBuilder(context, views, getWidgetSize(),
				viewMode, widgetId, CommonUtils.getCurrentMonth(),
				CommonUtils.currentYear());

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewMode = WidgetContentBuilder.WidgetType.Monthly;
		createWidget();
		updateWidgetAndFinish();
	}

}
