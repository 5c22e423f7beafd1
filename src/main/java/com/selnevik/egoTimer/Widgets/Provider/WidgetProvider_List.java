/*
 * Resizable task-list provider. Each widget gets appwidget_list bound to RemoteViewService_List,
 * and row clicks broadcast back here. A completion broadcast toggles a task between completed and
 * open, refreshes the list widgets, pushes the tasks table to cloud sync and shows a toast; a
 * title click opens preMain.
 */
package com.selnevik.egoTimer.Widgets.Provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetSize;
import com.selnevik.egoTimer.Widgets.WidgetContentBuilder.WidgetType;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerLight.R;

public class WidgetProvider_List extends WidgetProvider {

	@Override
	public void updateWidgets(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Replaces the base loop, so there is no permission check and no database type lookup;
		// every widget uses appwidget_list.
		for (int appWidgetId : appWidgetIds) {
			updateWidget(getListLayout(), appWidgetId, context,
					appWidgetManager, WidgetType.List);
			
		}
	}
	
	@Override
	public int getListLayout() {
		return R.layout.appwidget_list;
	}
	
	@Override
	public WidgetSize getSize() {
		return WidgetSize.Resizable;
	}


	@Override
	public WidgetType getWidgetType(int widgetId) {
		return WidgetType.List;
	}
	
	/**
	 * Opens its own connection into the db field. A status of "completed" is set back to
	 * "newTask", and any other status is completed. The list widgets are then refreshed and the
	 * change is pushed.
	 */
	private void completeTask(String taskRowId, String taskTitle,
			Context context) {
		db = new EgoTimerDatabase(context);
		db.open();

		// toggles between completed and open
		if (db.getTaskStatus(taskRowId).equals("completed")) {
			db.setTaskStatus(taskRowId, "newTask");
		} else {
			db.completeTask(taskRowId);
		}

		// This local helper is built on the just-opened db and shadows the field.
		AppController helper = new AppController(context, db);
		helper.refreshListWidget();
		helper.pushCloudChange(SyncTable.TASKS);

		// The toast shows the Completed label, a newline and the title; a missing title extra is
		// concatenated as the text "null".
		Toast toast = Toast.makeText(
				context,
				context.getString(R.string.Completed) + ": \n"
						+ taskTitle, 2000);
		toast.setGravity(Gravity.BOTTOM, 0, 30);
		toast.show();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent != null) {
			String intentAction = intent.getAction();

			if (intentAction != null) {
				if (intentAction.equals("ACTION_SETTASKCOMPLETED")) {

					if (intent.hasExtra("fromWidgetTaskRowId")) {
						String taskRowId = intent
								.getStringExtra("fromWidgetTaskRowId");
						String taskTitle = intent
								.getStringExtra("fromWidgetTaskTitle");

						// A missing or empty row id leaves the task untouched.
						if (CommonUtils.isNotEmpty(taskRowId)) {
							completeTask(taskRowId, taskTitle, context);
						}
					}
				} else if (intentAction.equals("FROM_WIDGET_TITLE_CLICK")) {
					// Unlike the agenda provider, no date extra is forwarded; without LAUNCH_WHAT,
					// preMain starts with no extras.
					Intent i = new Intent(context, preMain.class);

					String launchWhat = null;
					if (intent.hasExtra("LAUNCH_WHAT")) {
						launchWhat = intent.getStringExtra("LAUNCH_WHAT");
						i.putExtra("fromWidget", launchWhat);
					}

					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}
			}

		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// The table check is not repeated here because the base onReceive already ran it; this
		// updateWidgets never reads db.
		db = new EgoTimerDatabase(context);
		db.open();
		
		
		helper = new AppController(context);
		
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}

}
