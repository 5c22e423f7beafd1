/*
 * Feeds a list widget that mixes appointments, assigned times and tasks. On refresh
 * WidgetContentBuilder loads the task list and its items are copied here; getViewAt inflates one
 * layout, resets it to a baseline, and then lets the item's type choose the time text, colors,
 * color stripe and which screen a row click opens. Task rows go through fillTaskRow, which shows
 * priority either as a checkbox or as a color stripe, depending on a preference, and wires the
 * checkboxes to a set-completed action.
 */
package com.selnevik.egoTimer.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

	class ListRemoteViewsFactory implements
			RemoteViewsService.RemoteViewsFactory {

		private Context context;
		private int appWidgetId;

		private WidgetContentBuilder loader;

		private List<WidgetItem> items;
		private EgoTimerDatabase database;

		private AppPrefs prefs;

		/**
		 * Read once when the factory is built; true shows priority checkboxes, false shows a color
		 * stripe instead.
		 */
		boolean showCheckboxes = true;

		/**
		 * Tablet text size in sp for title and time, reloaded from preferences on each refresh.
		 */
		float titleTextSize = 12;

		int count = 0;

		public ListRemoteViewsFactory(Context context, Intent intent) {
			this.context = context;

			this.database = new EgoTimerDatabase(this.context);
			this.database.open();

			prefs = new AppPrefs(this.context);
			showCheckboxes = prefs.isShowCheckboxesListWidget();

			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		}

		/**
		 * Relies on getViewAt having already hidden every checkbox and the stripe, so it only
		 * turns on the one view a task needs.
		 */
		private void fillTaskRow(RemoteViews row, WidgetItem item) {

			// Tasks show no time text; the time field carries the priority instead.
			row.setTextViewText(R.id.time1, "");

			// for tasks the time field holds the priority
			String prio = item.time;
						
			// setPaintFlags replaces the whole flag set, so the non-completed branch also clears
			// any strikethrough.
			if (item.status.equals("completed")) {	
				  row.setTextColor(R.id.title1, Color.GRAY);
                row.setInt(R.id.title1, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	          } else {
	        	  row.setTextColor(R.id.title1, Color.WHITE);
                row.setInt(R.id.title1, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
	          }
		

			// Example: priority "2", not completed, shows the yellow checkbox; a completed task
			// shows only the completed box whatever its priority; a priority outside 1 to 3 shows
			// none.
			if (showCheckboxes) {
				
				if (item.status.equals("completed")) {
                    row.setViewVisibility(R.id.checkboxCompleted, View.VISIBLE);			
				} else {

				
				if (prio.equals("3")) {
                    row.setViewVisibility(R.id.checkboxRed, View.VISIBLE);

				} else if (prio.equals("2")) {

                    row.setViewVisibility(R.id.checkboxYellow, View.VISIBLE);

				} else if (prio.equals("1")) {

                    row.setViewVisibility(R.id.checkboxWhite, View.VISIBLE);
				}
				}
		   		
			} else {
				// The stripe is made visible even when no priority matches, in which case no
				// background resource is set on it.
				int resourceId = 0;
				
                row.setViewVisibility(R.id.color, View.VISIBLE);
				if (prio.equals("1")){
					resourceId = R.color.white; 
                    row.setInt(R.id.color,
							"setBackgroundResource", resourceId);
				} else if (prio.equals("2")){
					resourceId = R.color.Yellow; 
                    row.setInt(R.id.color,
							"setBackgroundResource", resourceId);
				} else if (prio.equals("3")){
					resourceId = R.color.red; 
                    row.setInt(R.id.color,
							"setBackgroundResource", resourceId);
				}

			}

 			// Carries the task's row id and title so the receiver of ACTION_SETTASKCOMPLETED knows
 			// which task to mark.
 			Bundle extras = new Bundle();
			extras.putString("fromWidgetTaskRowId", item.taskRowId);
			extras.putString("fromWidgetTaskTitle", item.title);
			
            Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			
            fillInIntent.setAction("ACTION_SETTASKCOMPLETED");
						
			
			// Only the checkboxes get this intent; in stripe mode a tap reaches only the row click
			// that getViewAt sets.
			if (showCheckboxes) {
				
                row.setOnClickFillInIntent(R.id.checkboxRed, fillInIntent);
                row.setOnClickFillInIntent(R.id.checkboxYellow, fillInIntent);
                row.setOnClickFillInIntent(R.id.checkboxWhite, fillInIntent);
                row.setOnClickFillInIntent(R.id.checkboxCompleted, fillInIntent);
				
			} 

		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public long getItemId(int position) {
			// Every position reports id 0, consistent with hasStableIds returning false.
			return 0;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			// A blank row is returned when no refresh has filled items yet or the position is past
			// the end.
			RemoteViews row = new RemoteViews(context.getPackageName(),
					R.layout.appwidget_listview_item_var);

			if (items != null) {
				if (position < this.items.size()) {
					final WidgetItem item = items.get(position);
					String title = item.title;

					row.setTextViewText(R.id.title1, title);

					if (DeviceUtils.isTablet()) {
						row.setTextViewTextSize(R.id.title1,
								TypedValue.COMPLEX_UNIT_SP, titleTextSize);

						row.setTextViewTextSize(R.id.time1,
								TypedValue.COMPLEX_UNIT_SP, titleTextSize);
					}

                    // Sets a known baseline (white text, no strikethrough, checkboxes and stripe
                    // hidden) that the type branches and fillTaskRow then override.
                    row.setInt(R.id.time1, "setBackgroundResource", 0);
                    row.setTextColor(R.id.time1, Color.WHITE);
                    row.setInt(R.id.title1, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                    row.setTextColor(R.id.title1, Color.WHITE);
                    row.setViewVisibility(R.id.checkboxCompleted, View.GONE);
                    row.setViewVisibility(R.id.checkboxRed, View.GONE);
                    row.setViewVisibility(R.id.checkboxYellow, View.GONE);
                    row.setViewVisibility(R.id.checkboxWhite, View.GONE);
                    row.setViewVisibility(R.id.color, View.GONE);


					// Calendar is the default target; only Task rows switch the click to the to-do
					// screen, and unknown types keep the default.
					String launchWhat = "widget_dst_calendar";
					// Current assigned times show the localized "Now" with a dimmed title.
					if (item.type.equals("AssignedTime_Now")) {
						String text = context.getString(R.string.Now);
						row.setTextViewText(R.id.time1, text);
						row.setTextColor(R.id.title1, Color.LTGRAY);

						launchWhat = "widget_dst_calendar";

					} else if (item.type.equals("AssignedTime_Future")) {
						String text = item.time;
						row.setTextViewText(R.id.time1, text);
						row.setTextColor(R.id.title1, Color.LTGRAY);

						launchWhat = "widget_dst_calendar";

					} else if (item.type.equals("Appointment_Now")) {
                        row.setTextColor(R.id.time1, Color.WHITE);

						String text = context.getString(R.string.Now);

						row.setTextViewText(R.id.time1, text);

						launchWhat = "widget_dst_calendar";

					} else if (item.type.equals("Appointment_Future")) {
                        row.setTextColor(R.id.time1, Color.WHITE);

						String text = item.time;
						row.setTextViewText(R.id.time1, text);

						launchWhat = "widget_dst_calendar";

					} else if (item.type.equals("Appointment_Past")) {
                        row.setTextColor(R.id.time1, Color.LTGRAY);
                        row.setTextColor(R.id.title1, Color.LTGRAY);
						
						String text = item.time;
						row.setTextViewText(R.id.time1, text);

						launchWhat = "widget_dst_calendar";

					} else if (item.type.equals("Task")) {
						fillTaskRow(row, item);
						launchWhat = "widget_dst_todo";

					}
					// Only current and future appointments get a stripe, and only when the color
					// parses to a nonzero value; otherwise it stays hidden.
					if (item.type.equals("Appointment_Now") || item.type.equals("Appointment_Future")) {
						String color = item.color;
						if (CommonUtils.isNotEmpty(color)){
							int colorValue = CommonUtils.parseIntOrZero(color);
							if (colorValue != 0){
                                row.setViewVisibility(R.id.color, View.VISIBLE);
                                row.setInt(R.id.color,
										"setBackgroundColor", colorValue);
							}

						}
					
					}

					// The row click carries only LAUNCH_WHAT, unlike the agenda rows, which also
					// send a date.
					Bundle extras = new Bundle();
					extras.putString("LAUNCH_WHAT", launchWhat);


					Intent fillInIntent = new Intent();
                    fillInIntent.setAction("FROM_WIDGET_TITLE_CLICK");
					fillInIntent.putExtras(extras);
                    row.setOnClickFillInIntent(R.id.row, fillInIntent);
				}
			}

			return row;
		}

		@Override
		public int getViewTypeCount() {
			// Every row, task or appointment, uses the same list item layout.
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public void onCreate() {

		}

		@Override
		public void onDataSetChanged() {
			// Without calendar permission nothing is reloaded, so the previous items and count
			// stay.
			if (!PermissionHelper.hasCalendarPermissions(context))
				return;

			loader = new WidgetContentBuilder(context, WidgetContentBuilder.WidgetSize.Resizable, WidgetContentBuilder.WidgetType.List, appWidgetId,  CommonUtils.getCurrentMonth(), CommonUtils.currentYear());
			// loadTaskList must run before loader.items is read; the ArrayList copy keeps later
			// changes to that list off this factory's items.
			loader.loadTaskList();
            items = new ArrayList<WidgetItem>(loader.items);
            count = items.size();

			// Reread on each refresh so a changed font preference applies at the next data change.
			titleTextSize = prefs.getWidgetFontSizeList();



		}

		@Override
		public void onDestroy() {

		}

	}
