/*
 * Resizable agenda provider that always reports the Agenda type. For each widget it binds
 * RemoteViewService_Agenda into appwidget_agenda through the static updateWidget. When a
 * title-click broadcast arrives, it opens preMain and passes on what to launch and an optional
 * date.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetType;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerLight.R;

public class WidgetProvider_Agenda extends WidgetProvider {
	
	@Override
	public int getAgendaLayout() {
		return R.layout.appwidget_agenda;
	}
	
	@Override
	public WidgetSize getSize() {
		return WidgetSize.Resizable;
	}

	@Override
	public WidgetType getWidgetType(int widgetId) {
		return WidgetType.Agenda;
	}
	
	@Override
	public void updateWidgets(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Replaces the base loop, so there is no calendar-permission check here;
		// getLayoutForType(Agenda) resolves to appwidget_agenda.
		for (int appWidgetId : appWidgetIds) {
			updateWidget(getLayoutForType(getWidgetType(appWidgetId)),
					appWidgetId, context, appWidgetManager, WidgetType.Agenda);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super runs first, so the table check, the dispatch to onUpdate and the month handler all
		// run before the title-click handling.
		super.onReceive(context, intent);

		if (intent != null) {
			String intentAction = intent.getAction();
			if (intentAction != null && intentAction.equals("FROM_WIDGET_TITLE_CLICK")) {
				
				Intent i = new Intent(context, preMain.class);
				// fromWidget_Date is forwarded only when LAUNCH_WHAT is present; without
				// LAUNCH_WHAT, preMain starts with no extras.
				if (intent.hasExtra("LAUNCH_WHAT")) {
					String launchWhat = intent.getStringExtra("LAUNCH_WHAT");
					i.putExtra("fromWidget", launchWhat);
					
					if (intent.hasExtra("fromWidget_Date")) {
						String fromWidgetDate = intent.getStringExtra("fromWidget_Date");
						i.putExtra("fromWidget_Date", fromWidgetDate);
					}
				}
				// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP
				// clears activities above an existing preMain in that task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);

			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// checkDatabaseTables is not repeated here because the base onReceive already ran it
		// before dispatching.
		db = new EgoTimerDatabase(context);
		db.open();
		helper = new AppController(context);
		AppPrefs shPrefs = new AppPrefs(context);
		
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}
	
}
