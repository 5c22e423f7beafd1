/*
 * Resizable month provider fixed to the Monthly type. The inherited updateWidgets renders
 * appwidget_month for the current month. Its own handleSwitchMonth answers only the _resizable
 * forward and back actions, so the base fixed-size month actions are ignored by this provider.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.selnevik.egoTimer.Widgets.WidgetContentBuilder;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetType;
import com.selnevik.egoTimerLight.R;

public class WidgetProvider_Month extends WidgetProvider {
	
	@Override
	public int getMonthLayout() {
		return R.layout.appwidget_month;
	}

	@Override
	public WidgetSize getSize() {
		return WidgetSize.Resizable;
	}

	@Override
	public WidgetType getWidgetType(int widgetId) {
		return WidgetType.Monthly;
	}
	
	@Override
	public void handleSwitchMonth(Context context, Intent intent) {

		// The action is non-null here because the base onReceive checks it before calling.
		if (intent.getAction().equals("action_switch_month_fwd_resizable")
				|| intent.getAction().equals("action_switch_month_back_resizable")) {

			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				// Get the ID of the App Widget that triggered this intent
				if (bundle.containsKey("AppWidgetId")) {
					int appWidgetId = bundle.getInt("AppWidgetId");
					// Size is always Resizable and the layout always appwidget_month; widget_size
					// in the extras is not read.
					WidgetSize size = WidgetSize.Resizable;

					// Missing month or year extras read as 0 from the Bundle.
					int month = bundle.getInt("setMonth");
					int year = bundle.getInt("setYear");

					RemoteViews updateViewsFwd = new RemoteViews(context.getPackageName(),
							R.layout.appwidget_month);
					widget = new WidgetContentBuilder(context, updateViewsFwd, size,
							WidgetType.Monthly, appWidgetId, month, year);

					RemoteViews updateViews = widget.getViews();
					AppWidgetManager.getInstance(context.getApplicationContext())
							.updateAppWidget(appWidgetId, updateViews);
				}
			}
		}

	}

}
