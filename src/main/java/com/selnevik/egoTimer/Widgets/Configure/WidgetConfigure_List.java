/*
 * Sets up a resizable list widget without showing a choice. onCreate sets mode List and creates
 * the widget with the list layout. The layout id then goes to WidgetProvider.updateWidget before
 * RESULT_OK is returned and the activity closes.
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

public class WidgetConfigure_List extends WidgetConfigure {

	/**
	 * Filled by createWidget; updateWidgetAndFinish passes it on, so it holds 0 until createWidget
	 * has run.
	 */
	int layoutId = 0;

	/**
	 * Pushes the widget through WidgetProvider.updateWidget with the stored layout id and the List
	 * type, not through the builder's views as the base class does.
	 */
	@Override
	public void updateWidgetAndFinish() {

		AppWidgetManager awmanager = AppWidgetManager.getInstance(context);
		WidgetProvider.updateWidget(layoutId, widgetId, this, awmanager,
                WidgetContentBuilder.WidgetType.List);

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
	public int getListLayout() {
		return R.layout.appwidget_list;
	}

	@Override
	public void createWidget() {

		layoutId = getListLayout();
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		widget = new WidgetContentBuilder(context, views, getWidgetSize(),
				viewMode, widgetId, CommonUtils.getCurrentMonth(),
				CommonUtils.currentYear());

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set explicitly before createWidget so the builder gets List whatever the field held
		// before.
		viewMode = WidgetContentBuilder.WidgetType.List;

		createWidget();
		updateWidgetAndFinish();

	}

}
