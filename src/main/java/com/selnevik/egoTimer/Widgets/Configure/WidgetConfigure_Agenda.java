/*
 * Sets up a resizable agenda widget without showing a choice. onCreate fixes the mode to Agenda
 * and creates the widget with the agenda layout. The layout id is then handed to
 * WidgetProvider.updateWidget before RESULT_OK is returned and the activity closes.
 */
package com.selnevik.egoTimer.Widgets.Configure;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimerLight.R;

public class WidgetConfigure_Agenda extends WidgetConfigure {

	/**
	 * Set by createWidget and read by updateWidgetAndFinish, so createWidget has to run first, or
	 * 0 is passed on.
	 */
	int layoutId = 0;

	/**
	 * Replaces the base push of widget's views: WidgetProvider.updateWidget gets the stored layout
	 * id, the widget id, this activity and the Agenda type.
	 */
	@Override
	public void updateWidgetAndFinish() {

		AppWidgetManager awmanager = AppWidgetManager.getInstance(context);
		WidgetProvider.updateWidget(layoutId, widgetId, this, awmanager,
                WidgetContentBuilder.WidgetType.Agenda);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	public WidgetContentBuilder.WidgetSize getWidgetSize() {
		return WidgetContentBuilder.WidgetSize.Resizable;
	}

	@Override
	public int getAgendaLayout() {
		return R.layout.appwidget_agenda;
	}

	@Override
	public void createWidget() {

		layoutId = getAgendaLayout();
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		widget = new WidgetContentBuilder(context, views, getWidgetSize(),
				viewMode, widgetId, CommonUtils.getCurrentMonth(),
				CommonUtils.currentYear());

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before createWidget so the builder receives Agenda and not the List default.
		viewMode = WidgetContentBuilder.WidgetType.Agenda;
		createWidget();

		updateWidgetAndFinish();

	}

}
