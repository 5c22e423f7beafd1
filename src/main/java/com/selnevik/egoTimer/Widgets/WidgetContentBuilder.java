package com.selnevik.egoTimer.Widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Cal.DayCell;
import com.selnevik.egoTimer.Cal.agenda.AgendaBuilder;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_2x2;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_2x3;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_2x4;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_3x2;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_3x3;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_4x1;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_4x2;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_4x3;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Agenda;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Month;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Loads the data of a home-screen widget (today's tasks and appointments, or the days of the agenda,
 * month, week or day) and lays it out into the widget's RemoteViews. Built without RemoteViews it
 * only loads, for the collection factories.
 */
public class WidgetContentBuilder {

	public enum WidgetSize {
		x2y2, x2y3, x2y4, x3y2, x3y3, x4y1, x4y2, x4y3, Resizable
	}

	public enum WidgetType {
		List, Agenda, Monthly, Weekly, Daily
	}

	/**
	 * The same pattern serves the database range, the completed-task date and the dates put into
	 * click intents.
	 */
	private static final String dateFormat = "yyyy-MM-dd HH:mm:ss";

	Context context;
	RemoteViews views;
	WidgetSize size;
	WidgetType type;
	int widgetId;
	int month;
	int year;

	EgoTimerDatabase db;
	AppController helper;
	AppPrefs prefs;

	public boolean useProvider;

	public List<WidgetItem> items = new ArrayList<WidgetItem>();

	public WidgetContentBuilder(Context context, RemoteViews views, WidgetSize size, WidgetType type,
			int widgetId, int month, int year) {
		this(context, size, type, widgetId, month, year);
		this.views = views;
	}

	public WidgetContentBuilder(Context context, WidgetSize size, WidgetType type, int widgetId,
			int month, int year) {
		this.context = context;
		this.size = size;
		this.type = type;
		this.widgetId = widgetId;
		this.month = month;
		this.year = year;

		db = new EgoTimerDatabase(context);
		db.open();
		helper = new AppController(context, db);
		prefs = new AppPrefs(context);
		// Public, so a caller can change the source before loading. loadDays picks the calendar
		// provider or the app database by it.
		useProvider = prefs.isCalendarProviderEnabled();
	}

	/** The stored type (its toString()); an unknown or empty value is the List widget. */
	public static WidgetType parseWidgetType(String str) {
		// The match is exact and case-sensitive. Null never equals a name, so it also falls back
		// to List.
		for (WidgetType t : WidgetType.values()) {
			if (t.toString().equals(str)) {
				return t;
			}
		}
		return WidgetType.List;
	}

	/** The size sent with the month-switch intent; null when unknown. */
	public static WidgetSize parseWidgetSize(String str) {
		for (WidgetSize s : WidgetSize.values()) {
			if (s.toString().equals(str)) {
				return s;
			}
		}
		// The builder must not be given a null size: maxRows, isNarrow, switchMonth and
		// providerClass all read it.
		return null;
	}

	/**
	 * Needs the constructor that takes RemoteViews. The load-only builder has none to fill.
	 */
	public RemoteViews getViews() {
		WidgetProvider.applyBackground(context, views, type);
		if (type == WidgetType.Monthly) {
			buildMonth();
		} else if (type == WidgetType.Weekly) {
			buildWeek();
		} else if (type == WidgetType.Daily) {
			buildDay();
		} else if (type == WidgetType.Agenda) {
			buildAgenda();
		} else {
			buildList();
		}
		return views;
	}

	/**
	 * Today's appointments and time slots (by start), then today's open tasks and, when the
	 * setting is on, the tasks completed today.
	 */
	public void loadTaskList() {
		items = new ArrayList<WidgetItem>();

		Calendar now = Calendar.getInstance();
		// Minutes since midnight, e.g. 14:35 gives 875, compared with the events' start and end
		// minutes.
		int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		Calendar from = Calendar.getInstance();
		CommonUtils.setStartOfDay(from);
		Calendar to = Calendar.getInstance();
		CommonUtils.setEndOfDay(to);

		List<DayCell> days = loadDays(from, to);
		// The range is today only, so the first cell holds all of today's events.
		if (days.size() > 0) {
			for (TaskItem event : days.get(0).events) {
				WidgetItem item = new WidgetItem();
				item.title = event.taskTitle;
				item.date = event.deadline;
				item.time = event.allDay ? "" : event.startTime;
				item.color = event.calendarEvent != null ? Integer.toString(event.calendarEvent.color) : "";
				// All-day events never count as started or ended, so they always show as future
				// items.
				boolean started = !event.allDay && event.getStartMinutes() <= nowMinutes;
				boolean ended = !event.allDay && event.getEndMinutes() <= nowMinutes;
				// Assigned time slots drop off once they have ended. Appointments stay and show as
				// past.
				if (event.parentId != null && event.parentId.startsWith("assignedTime")) {
					if (ended) {
						continue;
					}
					item.type = started ? "AssignedTime_Now" : "AssignedTime_Future";
				} else {
					// Ended is tested first, because an ended appointment has also started.
					item.type = ended ? "Appointment_Past" : started ? "Appointment_Now" : "Appointment_Future";
				}
				items.add(item);
			}
		}

		long userId = prefs.getCloudUserId();
		addTasks(db.getTodayTasks(prefs.getSortTasksBy(), helper.getDayOfWeek(false), userId));
		if (prefs.isShowCompletedTasksListWidget()) {
			// Completed tasks come after the open ones, so they are the first cut by a fixed
			// widget's row limit.
			addTasks(db.getCompletedTasksOnDate(CommonUtils.now(dateFormat, false), userId));
		}
	}

	private void addTasks(Cursor c) {
		if (c == null) {
			return;
		}
		// Reads from the cursor's current row, so the query must hand the cursor back already on
		// its first row. An empty cursor adds nothing.
		while (!c.isAfterLast()) {
			WidgetItem item = new WidgetItem();
			item.type = "Task";
			item.taskRowId = c.getString(c.getColumnIndex("_id"));
			item.title = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("title")));
			// for tasks the time field holds the priority
			item.time = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("priority")));
			item.status = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("status")));
			items.add(item);
			c.moveToNext();
		}
		// The cursor is closed here; callers must not use it afterwards.
		c.close();
	}

	/** The agenda: the days from today to the same day next month, each with its events. */
	public List<DayCell> getCalendarEvents() {
		Calendar from = Calendar.getInstance();
		CommonUtils.setStartOfDay(from);
		Calendar to = Calendar.getInstance();
		// Calendar clamps the day: 31 January gives the end of February.
		to.add(Calendar.MONTH, 1);
		CommonUtils.setEndOfDay(to);
		return loadDays(from, to);
	}

	/** One cell per day from the first to the last day, through the calendar's agenda loader. */
	private List<DayCell> loadDays(Calendar from, Calendar to) {
		AgendaBuilder agenda = new AgendaBuilder(db, helper, context, prefs, null);
		long fromMillis = from.getTimeInMillis();
		long toMillis = to.getTimeInMillis();
		List<TaskItem> events;
		if (useProvider) {
			events = agenda.loadEvents(fromMillis, toMillis);
			// Provider events are sorted by start here. The database path takes the order its
			// loader gives.
			agenda.sortByStart(events);
		} else {
			// The database is queried with UTC strings of the same millisecond bounds.
			events = agenda.loadEventsForRange(CommonUtils.formatMillisUtc(fromMillis, dateFormat),
					CommonUtils.formatMillisUtc(toMillis, dateFormat));
		}
		return agenda.buildAgenda(fromMillis, toMillis, events, null);
	}

	/** How many rows a fixed-size widget has room for; the resizable ones show all. */
	private int maxRows() {
		if (size == WidgetSize.Resizable) {
			return Integer.MAX_VALUE;
		}
		String name = size.toString();
		// The last character of the size is its height: x4y3 gives 2 * 3 = 6 rows, x4y1 gives 2.
		return 2 * Integer.parseInt(name.substring(name.length() - 1));
	}

	private boolean isNarrow() {
		// Every fixed width-2 size counts as narrow; the month grid then shows dots instead of
		// event lines.
		return size != WidgetSize.Resizable && size.toString().startsWith("x2");
	}

	private void buildList() {
		views.setTextViewText(R.id.txtTitle, context.getString(R.string.Today));
		views.setOnClickPendingIntent(R.id.txtTitle, openApp(0, "widget_dst_todo", null));
		views.removeAllViews(R.id.llList);

		loadTaskList();
		// Items past the row limit are still loaded but not drawn.
		int max = Math.min(items.size(), maxRows());
		for (int i = 0; i < max; i++) {
			WidgetItem item = items.get(i);
			// A task's time field holds its priority, so no time is shown for it.
			RemoteViews row = newRow(item.title, item.type.equals("Task") ? "" : item.time);
			if (item.type.equals("Task")) {
				if (item.status.equals("completed")) {
					row.setTextColor(R.id.title1, Color.GRAY);
				} else {
					showColor(row, priorityColor(item.time));
				}
				// Index 0 is taken by the title, so rows start at 1 and each click keeps its own
				// intent.
				row.setOnClickPendingIntent(R.id.row, openApp(i + 1, "widget_dst_todo", null));
			} else {
				if (item.type.equals("Appointment_Past")) {
					row.setTextColor(R.id.title1, Color.LTGRAY);
				}
				showColor(row, CommonUtils.parseIntOrZero(item.color));
				row.setOnClickPendingIntent(R.id.row, openApp(i + 1, "widget_dst_calendar", item.date));
			}
			views.addView(R.id.llList, row);
		}
	}

	private int priorityColor(String prio) {
		if (prio.equals("3")) {
			return Color.RED;
		} else if (prio.equals("2")) {
			return Color.YELLOW;
		} else if (prio.equals("1")) {
			return Color.WHITE;
		}
		// Zero means no colour strip, as showColor skips it.
		return 0;
	}

	private void buildAgenda() {
		views.setTextViewText(R.id.txtTitle, context.getString(R.string.Agenda));
		views.setOnClickPendingIntent(R.id.txtTitle, openApp(0, "widget_dst_calendar", null));
		views.removeAllViews(R.id.llList);

		int rows = 0;
		int max = maxRows();
		for (DayCell day : getCalendarEvents()) {
			// Headers and event rows both count toward the limit, so a day's header can appear
			// with none of its events.
			if (rows >= max) {
				break;
			}
			// Days without events are skipped, except today, which always gets a header.
			if (day.events.size() == 0 && !day.isToday()) {
				continue;
			}
			RemoteViews header = new RemoteViews(context.getPackageName(), R.layout.appwidget_agenda_header);
			header.setTextViewText(R.id.txtWeekday, day.getWeekdayName());
			header.setTextViewText(R.id.txtDay, day.formatDate());
			header.setInt(R.id.row, "setBackgroundResource",
					day.isToday() ? R.color.agenda_header_today : R.color.widget_agenda_header);
			header.setOnClickPendingIntent(R.id.row, openApp(++rows, "widget_dst_calendar", dayString(day)));
			views.addView(R.id.llList, header);

			for (TaskItem event : day.events) {
				if (rows >= max) {
					break;
				}
				RemoteViews row = newRow(event.taskTitle, event.allDay ? "" : event.startTime);
				showColor(row, event.calendarEvent != null ? event.calendarEvent.color : 0);
				row.setOnClickPendingIntent(R.id.row, openApp(++rows, "widget_dst_calendar", dayString(day)));
				views.addView(R.id.llList, row);
			}
		}
	}

	private void buildDay() {
		Calendar from = Calendar.getInstance();
		CommonUtils.setStartOfDay(from);
		Calendar to = Calendar.getInstance();
		CommonUtils.setEndOfDay(to);
		// Assumes the loader returns a cell for today even when today has no events.
		DayCell day = loadDays(from, to).get(0);

		views.setTextViewText(R.id.txtTitle, day.getWeekdayName() + ", " + day.formatDate());
		views.setOnClickPendingIntent(R.id.txtTitle, openApp(0, "widget_dst_calendar", dayString(day)));
		views.removeAllViews(R.id.llList);

		int i = 0;
		// No row limit here: every event of the day is added.
		for (TaskItem event : day.events) {
			RemoteViews row = newRow(event.taskTitle, event.allDay ? "" : event.startTime + " - " + event.endTime);
			showColor(row, event.calendarEvent != null ? event.calendarEvent.color : 0);
			row.setOnClickPendingIntent(R.id.row, openApp(++i, "widget_dst_calendar", dayString(day)));
			views.addView(R.id.llList, row);
		}
	}

	private void buildWeek() {
		Calendar from = Calendar.getInstance();
		CommonUtils.adjustToWeekStart(from, prefs.isStartWeekMonday());
		Calendar to = (Calendar) from.clone();
		// The start day plus 6 gives seven days, to the end of the last day.
		to.add(Calendar.DAY_OF_YEAR, 6);
		CommonUtils.setEndOfDay(to);
		List<DayCell> days = loadDays(from, to);

		views.setTextViewText(R.id.txtTitle, days.get(0).formatDate() + " - " + days.get(days.size() - 1).formatDate());
		views.setOnClickPendingIntent(R.id.txtTitle, openApp(0, "widget_dst_calendar", dayString(days.get(0))));
		views.removeAllViews(R.id.llGrid);

		float dateSize = prefs.getWidgetFontSizeWeekDates();
		float eventSize = prefs.getWidgetFontSizeWeekAppointments();
		// Walks the dates in step with the cells, so there must be one cell per day.
		Calendar c = (Calendar) from.clone();
		for (int i = 0; i < days.size(); i++) {
			DayCell day = days.get(i);
			RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.appwidget_month_cell);
			cell.setTextViewText(R.id.txtDay,
					helper.getWeekdayLabel(c.get(Calendar.DAY_OF_WEEK), false) + " " + c.get(Calendar.DAY_OF_MONTH));
			cell.setTextViewTextSize(R.id.txtDay, TypedValue.COMPLEX_UNIT_SP, dateSize);
			cell.setTextViewText(R.id.txtEvents, eventLines(day, false));
			cell.setTextViewTextSize(R.id.txtEvents, TypedValue.COMPLEX_UNIT_SP, eventSize);
			if (day.isToday()) {
				cell.setInt(R.id.cell, "setBackgroundResource", R.color.agenda_header_today);
			}
			cell.setOnClickPendingIntent(R.id.cell, openApp(i + 1, "widget_dst_calendar", dayString(day)));
			views.addView(R.id.llGrid, cell);
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	private void buildMonth() {
		Calendar first = Calendar.getInstance();
		// Cleared so the time fields are zero and the first of the month starts at midnight. The
		// month is zero-based.
		first.clear();
		first.set(year, month, 1);
		Calendar from = (Calendar) first.clone();
		CommonUtils.adjustToWeekStart(from, prefs.isStartWeekMonday());
		Calendar to = (Calendar) from.clone();
		// The start plus 41 days gives 42 cells, 6 rows of 7. That covers a 31-day month after up
		// to 6 days of the previous one.
		to.add(Calendar.DAY_OF_YEAR, 41);
		CommonUtils.setEndOfDay(to);
		List<DayCell> days = loadDays(from, to);

		views.setTextViewText(R.id.txtTitle, helper.getMonthName(month, true) + " " + year);
		views.setTextViewTextSize(R.id.txtTitle, TypedValue.COMPLEX_UNIT_SP, prefs.getWidgetFontSizeMonthHeader());
		views.setOnClickPendingIntent(R.id.txtTitle, openApp(0, "widget_dst_calendar",
				CommonUtils.formatCalendarWith(first, dateFormat)));
		views.setOnClickPendingIntent(R.id.btnBack, switchMonth(false));
		views.setOnClickPendingIntent(R.id.btnFwd, switchMonth(true));
		views.removeAllViews(R.id.llGrid);

		float dateSize = prefs.getWidgetFontSizeMonthDates();
		float eventSize = prefs.getWidgetFontSizeMonthAppointments();
		RemoteViews labels = new RemoteViews(context.getPackageName(), R.layout.appwidget_month_row);
		Calendar c = (Calendar) from.clone();
		// The labels start from the grid's first day, so each label sits over its column.
		for (int i = 0; i < 7; i++) {
			RemoteViews label = new RemoteViews(context.getPackageName(), R.layout.appwidget_month_cell);
			label.setTextViewText(R.id.txtDay, helper.getWeekdayLabel(c.get(Calendar.DAY_OF_WEEK), false));
			label.setTextViewTextSize(R.id.txtDay, TypedValue.COMPLEX_UNIT_SP, dateSize);
			label.setViewVisibility(R.id.txtEvents, View.GONE);
			labels.addView(R.id.llRow, label);
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		views.addView(R.id.llGrid, labels);

		c = (Calendar) from.clone();
		RemoteViews row = null;
		for (int i = 0; i < days.size(); i++) {
			// A new row every 7 cells. i = 0 creates the first one, so row is never null below.
			if (i % 7 == 0) {
				row = new RemoteViews(context.getPackageName(), R.layout.appwidget_month_row);
				views.addView(R.id.llGrid, row);
			}
			DayCell day = days.get(i);
			RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.appwidget_month_cell);
			cell.setTextViewText(R.id.txtDay, Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
			cell.setTextViewTextSize(R.id.txtDay, TypedValue.COMPLEX_UNIT_SP, dateSize);
			// Days of the previous and next month are greyed.
			if (c.get(Calendar.MONTH) != month) {
				cell.setTextColor(R.id.txtDay, Color.GRAY);
			}
			cell.setTextViewText(R.id.txtEvents, eventLines(day, isNarrow()));
			cell.setTextViewTextSize(R.id.txtEvents, TypedValue.COMPLEX_UNIT_SP, eventSize);
			if (day.isToday()) {
				cell.setInt(R.id.cell, "setBackgroundResource", R.color.agenda_header_today);
			}
			cell.setOnClickPendingIntent(R.id.cell, openApp(i + 1, "widget_dst_calendar", dayString(day)));
			row.addView(R.id.llRow, cell);
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	/** The events of a day, one a line ("10:00 Dentist"); a narrow cell shows a dot per event. */
	private String eventLines(DayCell day, boolean dotsOnly) {
		StringBuilder sb = new StringBuilder();
		for (TaskItem event : day.events) {
			if (dotsOnly) {
				// One bullet per event with no line breaks, so a narrow cell shows only a count.
				sb.append("\u2022");
				continue;
			}
			if (sb.length() > 0) {
				sb.append("\n");
			}
			if (!event.allDay) {
				sb.append(event.startTime).append(" ");
			}
			sb.append(event.taskTitle);
		}
		return sb.toString();
	}

	private static String dayString(DayCell day) {
		Calendar c = Calendar.getInstance();
		// Cleared so the date string ends in 00:00:00. The day comes from its year and day of
		// year.
		c.clear();
		c.set(Calendar.YEAR, day.year);
		c.set(Calendar.DAY_OF_YEAR, day.dayOfYear);
		return CommonUtils.formatCalendarWith(c, dateFormat);
	}

	private RemoteViews newRow(String title, String time) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.appwidget_listview_item_var);
		row.setTextViewText(R.id.title1, title);
		row.setTextViewText(R.id.time1, time);
		return row;
	}

	private void showColor(RemoteViews row, int color) {
		// With colour 0 the strip is left as the layout has it.
		if (color != 0) {
			row.setViewVisibility(R.id.color, View.VISIBLE);
			row.setInt(R.id.color, "setBackgroundColor", color);
		}
	}

	/**
	 * A tap on a title goes to the providers' title click: the app opens on the task list
	 * (widget_dst_todo) or on the calendar's day (widget_dst_calendar, at the date when given).
	 */
	private PendingIntent openApp(int index, String launchWhat, String date) {
		// Every title and row click goes to the agenda provider, whatever the widget type.
		Intent intent = new Intent(context, WidgetProvider_Agenda.class);
		intent.setAction("FROM_WIDGET_TITLE_CLICK");
		intent.putExtra("LAUNCH_WHAT", launchWhat);
		if (date != null) {
			intent.putExtra("fromWidget_Date", date);
		}
		// The request code is widgetId * 1000 + index, e.g. widget 7, row 3 gives 7003. Distinct
		// codes keep FLAG_UPDATE_CURRENT from overwriting another row's extras. Indices must stay
		// below 998, which the month arrows use. FLAG_IMMUTABLE is required when targeting Android
		// 12 and later.
		return PendingIntent.getBroadcast(context, widgetId * 1000 + index, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** The arrows of the month: the widget's provider draws the next or the previous month. */
	private PendingIntent switchMonth(boolean forward) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, 1);
		// Month arithmetic rolls the year: December 2023 forward gives month 0 of 2024.
		c.add(Calendar.MONTH, forward ? 1 : -1);

		String action = forward ? "action_switch_month_fwd" : "action_switch_month_back";
		// Resizable widgets get their own action names, with the suffix.
		if (size == WidgetSize.Resizable) {
			action = action + "_resizable";
		}
		Intent intent = new Intent(context, providerClass());
		intent.setAction(action);
		intent.putExtra("AppWidgetId", widgetId);
		intent.putExtra("widget_size", size.toString());
		intent.putExtra("setMonth", c.get(Calendar.MONTH));
		intent.putExtra("setYear", c.get(Calendar.YEAR));
		// Codes 999 and 998 keep the two arrows apart from each other and from the row clicks.
		return PendingIntent.getBroadcast(context, widgetId * 1000 + (forward ? 999 : 998), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private Class<?> providerClass() {
		switch (size) {
			case x2y2:
				return WidgetProvider_2x2.class;
			case x2y3:
				return WidgetProvider_2x3.class;
			case x2y4:
				return WidgetProvider_2x4.class;
			case x3y2:
				return WidgetProvider_3x2.class;
			case x3y3:
				return WidgetProvider_3x3.class;
			case x4y1:
				return WidgetProvider_4x1.class;
			case x4y2:
				return WidgetProvider_4x2.class;
			case x4y3:
				return WidgetProvider_4x3.class;
			default:
				// The resizable size falls through to the month provider.
				return WidgetProvider_Month.class;
		}
	}
}
