package com.selnevik.egoTimer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's calendar provider (authority com.android.calendar, android.provider.
 * CalendarContract), which Robolectric lacks. It keeps Calendars, Events, Reminders, Attendees and
 * Colors in SQLite, expands events into Instances (by time or by Julian day) with their repeat rules
 * (DAILY, WEEKLY, MONTHLY, YEARLY with INTERVAL, COUNT, UNTIL, BYDAY, BYMONTHDAY, EXDATE and exception
 * events), computes CalendarAlerts by instance from the reminders, and keeps the sync-adapter rules the
 * app relies on: an app's write marks an event dirty, an app's delete of a synced event only flags it.
 * Registered by DeviceProviders.register().
 */
public class CalendarProviderStub extends ContentProvider {

	private static final int CALENDARS = 1, CALENDARS_ID = 2, EVENTS = 3, EVENTS_ID = 4, INSTANCES_WHEN = 5,
			INSTANCES_BY_DAY = 6, REMINDERS = 7, REMINDERS_ID = 8, ATTENDEES = 9, ATTENDEES_ID = 10, COLORS = 11,
			ALERTS_BY_INSTANCE = 12;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final long DAY = 86400000L;
	private static final int EPOCH_JULIAN_DAY = 2440588;

	static {
		String a = CalendarContract.AUTHORITY;
		MATCHER.addURI(a, "calendars", CALENDARS);
		MATCHER.addURI(a, "calendars/#", CALENDARS_ID);
		MATCHER.addURI(a, "events", EVENTS);
		MATCHER.addURI(a, "events/#", EVENTS_ID);
		MATCHER.addURI(a, "instances/when/#/#", INSTANCES_WHEN);
		MATCHER.addURI(a, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
		MATCHER.addURI(a, "reminders", REMINDERS);
		MATCHER.addURI(a, "reminders/#", REMINDERS_ID);
		MATCHER.addURI(a, "attendees", ATTENDEES);
		MATCHER.addURI(a, "attendees/#", ATTENDEES_ID);
		MATCHER.addURI(a, "colors", COLORS);
		MATCHER.addURI(a, "calendar_alerts/by_instance", ALERTS_BY_INSTANCE);
	}

	private static final String[] CALENDAR_COLUMNS = {"account_name", "account_type", "_sync_id", "dirty INTEGER DEFAULT 0",
			"name", "calendar_displayName", "calendar_color INTEGER", "calendar_color_index", "calendar_access_level INTEGER DEFAULT 700",
			"visible INTEGER DEFAULT 1", "sync_events INTEGER DEFAULT 1", "calendar_location", "calendar_timezone", "ownerAccount",
			"isPrimary INTEGER", "canOrganizerRespond INTEGER DEFAULT 1", "canModifyTimeZone INTEGER DEFAULT 1",
			"maxReminders INTEGER DEFAULT 5", "allowedReminders DEFAULT '0,1'", "deleted INTEGER DEFAULT 0",
			"cal_sync1", "cal_sync2", "cal_sync3", "cal_sync4", "cal_sync5", "cal_sync6", "cal_sync7", "cal_sync8", "cal_sync9", "cal_sync10"};
	private static final String[] EVENT_COLUMNS = {"calendar_id INTEGER", "title", "description", "eventLocation",
			"eventColor INTEGER", "eventColor_index", "eventStatus INTEGER", "selfAttendeeStatus INTEGER DEFAULT 0",
			"dtstart INTEGER", "dtend INTEGER", "duration", "eventTimezone", "eventEndTimezone", "allDay INTEGER DEFAULT 0",
			"accessLevel INTEGER DEFAULT 0", "availability INTEGER DEFAULT 0", "hasAlarm INTEGER DEFAULT 0", "rrule", "rdate",
			"exrule", "exdate", "original_id INTEGER", "original_sync_id", "originalInstanceTime INTEGER", "originalAllDay INTEGER",
			"lastDate INTEGER", "hasAttendeeData INTEGER DEFAULT 0", "organizer", "uid2445", "customAppPackage", "customAppUri",
			"_sync_id", "dirty INTEGER DEFAULT 0", "deleted INTEGER DEFAULT 0", "lastSynced INTEGER DEFAULT 0",
			"sync_data1", "sync_data2", "sync_data3", "sync_data4", "sync_data5", "sync_data6", "sync_data7", "sync_data8",
			"sync_data9", "sync_data10"};
	/** Calendar columns that the Events and Instances views carry. */
	private static final String[] CALENDAR_IN_EVENTS = {"account_name", "account_type", "calendar_color", "calendar_displayName",
			"calendar_access_level", "visible", "sync_events", "calendar_timezone", "ownerAccount", "maxReminders",
			"allowedReminders", "canOrganizerRespond", "canModifyTimeZone"};

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "calendar_provider_stub.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(table("Calendars", CALENDAR_COLUMNS));
				db.execSQL(table("Events", EVENT_COLUMNS));
				db.execSQL(table("Reminders", new String[]{"event_id INTEGER", "minutes INTEGER DEFAULT -1", "method INTEGER DEFAULT 0"}));
				db.execSQL(table("Attendees", new String[]{"event_id INTEGER", "attendeeName", "attendeeEmail",
						"attendeeStatus INTEGER DEFAULT 0", "attendeeRelationship INTEGER DEFAULT 0", "attendeeType INTEGER DEFAULT 0",
						"attendeeIdentity", "attendeeIdNamespace"}));
				db.execSQL(table("Colors", new String[]{"account_name", "account_type", "data", "color_type INTEGER",
						"color_index", "color INTEGER"}));
				db.execSQL(table("Instances", new String[]{"event_id INTEGER", "begin INTEGER", "end INTEGER",
						"startDay INTEGER", "endDay INTEGER", "startMinute INTEGER", "endMinute INTEGER"}));
				db.execSQL(table("CalendarAlerts", new String[]{"event_id INTEGER", "begin INTEGER", "end INTEGER",
						"alarmTime INTEGER", "creationTime INTEGER", "receivedTime INTEGER", "notifyTime INTEGER",
						"state INTEGER DEFAULT 0", "minutes INTEGER"}));
				StringBuilder events = new StringBuilder("CREATE VIEW view_events AS SELECT Events.*");
				for (String column : CALENDAR_IN_EVENTS) {
					events.append(", Calendars.").append(column).append(" AS ").append(column);
				}
				events.append(", COALESCE(Events.eventColor, Calendars.calendar_color) AS displayColor"
						+ " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
				db.execSQL(events.toString());
				StringBuilder instances = new StringBuilder("CREATE VIEW view_instances AS SELECT Instances._id AS _id,"
						+ " Instances.event_id AS event_id, begin, end, startDay, endDay, startMinute, endMinute, displayColor");
				for (String column : EVENT_COLUMNS) {
					instances.append(", view_events.").append(column.split(" ")[0]);
				}
				for (String column : CALENDAR_IN_EVENTS) {
					instances.append(", view_events.").append(column);
				}
				db.execSQL(instances.append(" FROM Instances JOIN view_events ON Instances.event_id = view_events._id").toString());
				db.execSQL("CREATE VIEW view_alerts AS SELECT CalendarAlerts.*, view_events.title AS title,"
						+ " view_events.dtstart AS dtstart, view_events.eventLocation AS eventLocation, view_events.allDay AS allDay"
						+ " FROM CalendarAlerts JOIN view_events ON CalendarAlerts.event_id = view_events._id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(String name, String[] columns) {
		return "CREATE TABLE " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", columns) + ")";
	}

	/**
	 * Every URI has a null type here, unlike the system provider, which gives MIME types for
	 * events, reminders and instances.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static boolean isSyncAdapter(Uri uri) {
		return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
	}

	/** The selection with a leading condition whose values come first in the arguments. */
	private static String and(String condition, String selection) {
		return selection == null || selection.length() == 0 ? condition : condition + " AND (" + selection + ")";
	}

	private static String[] args(String[] first, String[] rest) {
		if (rest == null) {
			return first;
		}
		String[] all = new String[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	private static String idArg(Uri uri) {
		return Long.toString(ContentUris.parseId(uri));
	}

	private static String tableOf(int match) {
		switch (match) {
			case CALENDARS:
			case CALENDARS_ID:
				return "Calendars";
			case EVENTS:
			case EVENTS_ID:
				return "Events";
			case REMINDERS:
			case REMINDERS_ID:
				return "Reminders";
			case ATTENDEES:
			case ATTENDEES_ID:
				return "Attendees";
			case COLORS:
				return "Colors";
			default:
				throw new IllegalArgumentException("Unknown URL");
		}
	}

	private static boolean hasId(int match) {
		return match == CALENDARS_ID || match == EVENTS_ID || match == REMINDERS_ID || match == ATTENDEES_ID;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		Cursor c;
		if (match == INSTANCES_WHEN || match == INSTANCES_BY_DAY) {
			List<String> segments = uri.getPathSegments();
			long first = Long.parseLong(segments.get(2));
			long last = Long.parseLong(segments.get(3));
			String range;
			String[] bounds = {Long.toString(last), Long.toString(first)};
			if (match == INSTANCES_BY_DAY) {
				ZoneId zone = ZoneId.systemDefault();
				fillInstances(db, LocalDate.ofEpochDay(first - EPOCH_JULIAN_DAY).atStartOfDay(zone).toInstant().toEpochMilli() - DAY,
						LocalDate.ofEpochDay(last + 1 - EPOCH_JULIAN_DAY).atStartOfDay(zone).toInstant().toEpochMilli() + DAY);
				range = "startDay<=? AND endDay>=?";
			} else {
				fillInstances(db, first, last);
				range = "begin<=? AND end>=?";
			}
			c = db.query("view_instances", projection, and(range, selection), args(bounds, selectionArgs), null, null,
					sortOrder == null ? "begin ASC" : sortOrder);
			c.getCount();
		} else if (match == ALERTS_BY_INSTANCE) {
			long now = System.currentTimeMillis();
			fillAlerts(db, now - DAY, now + 35 * DAY);
			c = db.query("view_alerts", projection, selection, selectionArgs, null, null, sortOrder == null ? "alarmTime" : sortOrder);
			c.getCount();
		} else {
			String table = match == EVENTS || match == EVENTS_ID ? "view_events" : tableOf(match);
			c = hasId(match) ? db.query(table, projection, and("_id=?", selection), args(new String[]{idArg(uri)}, selectionArgs),
					null, null, sortOrder) : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		}
		c.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		ContentValues v = new ContentValues(values);
		if (match == CALENDARS) {
			if (!v.containsKey("account_name") && uri.getQueryParameter("account_name") != null) {
				v.put("account_name", uri.getQueryParameter("account_name"));
				v.put("account_type", uri.getQueryParameter("account_type"));
			}
			if (!v.containsKey("isPrimary")) {
				String owner = v.getAsString("ownerAccount");
				v.put("isPrimary", owner != null && owner.equals(v.getAsString("account_name")) ? 1 : 0);
			}
		} else if (match == EVENTS) {
			// Only calendar_id and dtstart are required here; the system provider also rejects a
			// new event without eventTimezone.
			if (v.get("calendar_id") == null || v.get("dtstart") == null) {
				throw new IllegalArgumentException("New events need calendar_id and dtstart");
			}
			if (!isSyncAdapter(uri)) {
				v.put("dirty", 1);
			}
			applyColorKey(db, v, v.getAsLong("calendar_id"));
		} else if (match != REMINDERS && match != ATTENDEES && match != COLORS) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		long id = db.insert(tableOf(match), null, v);
		if (match == REMINDERS) {
			db.execSQL("UPDATE Events SET hasAlarm=1 WHERE _id=?", new Object[]{v.getAsLong("event_id")});
		}
		notifyChange();
		return id == -1 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		ContentValues v = new ContentValues(values);
		String where = hasId(match) ? and("_id=?", selection) : selection;
		String[] whereArgs = hasId(match) ? args(new String[]{idArg(uri)}, selectionArgs) : selectionArgs;
		if ((match == EVENTS || match == EVENTS_ID || match == CALENDARS || match == CALENDARS_ID) && !isSyncAdapter(uri)) {
			v.put("dirty", 1);
		}
		if ((match == EVENTS || match == EVENTS_ID) && v.containsKey("eventColor_index")) {
			Cursor c = db.query("Events", new String[]{"calendar_id"}, where, whereArgs, null, null, null);
			if (c.moveToFirst()) {
				applyColorKey(db, v, c.getLong(0));
			}
			c.close();
		}
		int count = db.update(tableOf(match), v, where, whereArgs);
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		String where = hasId(match) ? and("_id=?", selection) : selection;
		String[] whereArgs = hasId(match) ? args(new String[]{idArg(uri)}, selectionArgs) : selectionArgs;
		int count = 0;
		if (match == EVENTS || match == EVENTS_ID) {
			Cursor c = db.query("Events", new String[]{"_id", "_sync_id"}, where, whereArgs, null, null, null);
			while (c.moveToNext()) {
				String syncId = c.getString(1);
				if (isSyncAdapter(uri) || syncId == null || syncId.length() == 0) {
					deleteEventRow(db, c.getLong(0));
				} else {
					db.execSQL("UPDATE Events SET deleted=1, dirty=1 WHERE _id=?", new Object[]{c.getLong(0)});
				}
				count++;
			}
			c.close();
		} else if (match == CALENDARS || match == CALENDARS_ID) {
			Cursor c = db.query("Calendars", new String[]{"_id"}, where, whereArgs, null, null, null);
			while (c.moveToNext()) {
				Cursor e = db.query("Events", new String[]{"_id"}, "calendar_id=?", new String[]{c.getString(0)}, null, null, null);
				while (e.moveToNext()) {
					deleteEventRow(db, e.getLong(0));
				}
				e.close();
				count += db.delete("Calendars", "_id=?", new String[]{c.getString(0)});
			}
			c.close();
		} else {
			count = db.delete(tableOf(match), where, whereArgs);
			if (match == REMINDERS || match == REMINDERS_ID) {
				db.execSQL("UPDATE Events SET hasAlarm = EXISTS (SELECT 1 FROM Reminders WHERE event_id = Events._id)");
			}
		}
		notifyChange();
		return count;
	}

	private static void deleteEventRow(SQLiteDatabase db, long eventId) {
		String[] id = {Long.toString(eventId)};
		db.delete("Reminders", "event_id=?", id);
		db.delete("Attendees", "event_id=?", id);
		db.delete("Events", "_id=? OR original_id=?", new String[]{id[0], id[0]});
	}

	/** An event colour given by its key takes the colour the calendar's account defines for it. */
	private static void applyColorKey(SQLiteDatabase db, ContentValues v, Long calendarId) {
		String key = v.getAsString("eventColor_index");
		if (key == null || calendarId == null) {
			return;
		}
		Cursor c = db.rawQuery("SELECT Colors.color FROM Colors JOIN Calendars ON Colors.account_name = Calendars.account_name"
				+ " AND Colors.account_type = Calendars.account_type WHERE Calendars._id=? AND Colors.color_index=?"
				+ " AND Colors.color_type=?", new String[]{calendarId.toString(), key,
				Integer.toString(CalendarContract.Colors.TYPE_EVENT)});
		if (!c.moveToFirst()) {
			c.close();
			throw new IllegalArgumentException("No such color key " + key);
		}
		v.put("eventColor", c.getInt(0));
		c.close();
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
	}

	// ---- instances

	/** Refills the Instances table with every occurrence that meets [from, to]. */
	private static void fillInstances(SQLiteDatabase db, long from, long to) {
		db.beginTransaction();
		try {
			db.delete("Instances", null, null);
			for (Occurrence o : occurrences(db, from, to)) {
				ContentValues v = new ContentValues();
				v.put("event_id", o.eventId);
				v.put("begin", o.begin);
				v.put("end", o.end);
				ZoneId zone = o.allDay ? ZoneOffset.UTC : ZoneId.systemDefault();
				ZonedDateTime start = Instant.ofEpochMilli(o.begin).atZone(zone);
				ZonedDateTime end = Instant.ofEpochMilli(Math.max(o.begin, o.end - 1)).atZone(zone);
				v.put("startDay", start.toLocalDate().toEpochDay() + EPOCH_JULIAN_DAY);
				v.put("endDay", end.toLocalDate().toEpochDay() + EPOCH_JULIAN_DAY);
				v.put("startMinute", start.getHour() * 60 + start.getMinute());
				v.put("endMinute", end.getHour() * 60 + end.getMinute());
				db.insert("Instances", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Refills CalendarAlerts with one alert per reminder of each occurrence in [from, to]. */
	private static void fillAlerts(SQLiteDatabase db, long from, long to) {
		db.beginTransaction();
		try {
			db.delete("CalendarAlerts", null, null);
			for (Occurrence o : occurrences(db, from, to)) {
				Cursor r = db.query("Reminders", new String[]{"minutes"}, "event_id=?", new String[]{Long.toString(o.eventId)},
						null, null, null);
				while (r.moveToNext()) {
					int minutes = r.getInt(0) == -1 ? 10 : r.getInt(0);
					ContentValues v = new ContentValues();
					v.put("event_id", o.eventId);
					v.put("begin", o.begin);
					v.put("end", o.end);
					v.put("alarmTime", o.begin - minutes * 60000L);
					v.put("minutes", minutes);
					db.insert("CalendarAlerts", null, v);
				}
				r.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	static final class Occurrence {
		long eventId, begin, end;
		boolean allDay;
	}

	private static List<Occurrence> occurrences(SQLiteDatabase db, long from, long to) {
		List<Occurrence> result = new ArrayList<>();
		Cursor c = db.query("Events", new String[]{"_id", "dtstart", "dtend", "duration", "allDay", "rrule", "exdate",
				"eventTimezone", "original_id", "originalInstanceTime", "eventStatus"}, "deleted=0", null, null, null, null);
		while (c.moveToNext()) {
			if (!c.isNull(10) && c.getInt(10) == CalendarContract.Events.STATUS_CANCELED) {
				continue;
			}
			long id = c.getLong(0);
			long start = c.getLong(1);
			boolean allDay = c.getInt(4) == 1;
			String rrule = c.getString(5);
			boolean repeats = rrule != null && rrule.length() > 0;
			long length = !c.isNull(2) && (!repeats || c.isNull(3)) ? c.getLong(2) - start
					: c.isNull(3) ? (allDay ? DAY : 0) : parseDuration(c.getString(3));
			List<Long> begins;
			if (!repeats) {
				begins = new ArrayList<>();
				begins.add(start);
			} else {
				ZoneId zone = allDay ? ZoneOffset.UTC : zoneOf(c.getString(7));
				// RDATE and EXRULE are never read here, unlike the system provider, which adds and
				// removes those dates.
				begins = expand(start, rrule, c.getString(6), zone, from - length, to);
				List<Long> changed = new ArrayList<>();
				Cursor e = db.query("Events", new String[]{"originalInstanceTime"}, "original_id=?", new String[]{Long.toString(id)},
						null, null, null);
				while (e.moveToNext()) {
					changed.add(e.getLong(0));
				}
				e.close();
				begins.removeAll(changed);
			}
			for (long begin : begins) {
				if (begin <= to && begin + length >= from) {
					Occurrence o = new Occurrence();
					o.eventId = id;
					o.begin = begin;
					o.end = begin + length;
					o.allDay = allDay;
					result.add(o);
				}
			}
		}
		c.close();
		return result;
	}

	private static ZoneId zoneOf(String id) {
		try {
			return id == null || id.length() == 0 ? ZoneId.systemDefault() : ZoneId.of(id);
		} catch (Exception e) {
			return ZoneId.systemDefault();
		}
	}

	/** An RFC 2445 duration such as P3600S, PT1H30M, P1D or P2W, in millis. */
	static long parseDuration(String duration) {
		if (duration == null || duration.length() == 0) {
			return 0;
		}
		long sign = duration.startsWith("-") ? -1 : 1;
		long millis = 0;
		long number = 0;
		for (char ch : duration.toUpperCase().toCharArray()) {
			if (Character.isDigit(ch)) {
				number = number * 10 + (ch - '0');
			} else {
				long unit = ch == 'W' ? 7 * DAY : ch == 'D' ? DAY : ch == 'H' ? 3600000L : ch == 'M' ? 60000L : ch == 'S' ? 1000L : 0;
				millis += number * unit;
				number = 0;
			}
		}
		return sign * millis;
	}

	/**
	 * Start times of the occurrences of a repeating event that begin at or before {@code to}, leaving out
	 * the EXDATE ones; occurrences before {@code from} are counted (for COUNT) but not returned.
	 */
	static List<Long> expand(long dtstart, String rrule, String exdate, ZoneId zone, long from, long to) {
		LocalDateTime first = LocalDateTime.ofInstant(Instant.ofEpochMilli(dtstart), zone);
		String freq = "DAILY";
		int interval = 1;
		int count = -1;
		long until = Long.MAX_VALUE;
		List<int[]> byDay = new ArrayList<>();
		List<Integer> byMonthDay = new ArrayList<>();
		DayOfWeek weekStart = DayOfWeek.MONDAY;
		for (String part : rrule.replaceFirst("^RRULE:", "").split(";")) {
			String[] kv = part.split("=", 2);
			if (kv.length < 2) {
				continue;
			}
			String value = kv[1].trim();
			switch (kv[0].trim().toUpperCase()) {
				case "FREQ":
					freq = value.toUpperCase();
					break;
				case "INTERVAL":
					interval = Math.max(1, Integer.parseInt(value));
					break;
				case "COUNT":
					count = Integer.parseInt(value);
					break;
				case "UNTIL":
					until = parseDate(value, zone, true);
					break;
				case "WKST":
					weekStart = dayOf(value);
					break;
				case "BYMONTHDAY":
					for (String d : value.split(",")) {
						byMonthDay.add(Integer.parseInt(d.trim()));
					}
					break;
				case "BYDAY":
					for (String d : value.split(",")) {
						d = d.trim();
						String ordinal = d.substring(0, d.length() - 2);
						byDay.add(new int[]{ordinal.length() == 0 || ordinal.equals("+") ? 0 : Integer.parseInt(ordinal.replace("+", "")),
								dayOf(d.substring(d.length() - 2)).getValue()});
					}
					break;
				// Other rule parts, such as BYMONTH, BYSETPOS and BYYEARDAY, are ignored here; the
				// system provider applies them.
				default:
			}
		}
		List<Long> excluded = new ArrayList<>();
		if (exdate != null) {
			for (String line : exdate.split("\n")) {
				String values = line.replaceFirst("^EXDATE", "");
				ZoneId exZone = zone;
				int colon = values.lastIndexOf(':');
				if (colon >= 0) {
					String params = values.substring(0, colon);
					int tzid = params.indexOf("TZID=");
					if (tzid >= 0) {
						exZone = zoneOf(params.substring(tzid + 5).split(";")[0]);
					}
					values = values.substring(colon + 1);
				}
				for (String v : values.split(",")) {
					if (v.trim().length() > 0) {
						excluded.add(v.trim().length() == 8 ? LocalDate.parse(v.trim(), DateTimeFormatter.BASIC_ISO_DATE)
								.atTime(first.toLocalTime()).atZone(zone).toInstant().toEpochMilli() : parseDate(v.trim(), exZone, false));
					}
				}
			}
		}
		List<Long> result = new ArrayList<>();
		LocalDate startDate = first.toLocalDate();
		LocalTime time = first.toLocalTime();
		int n = 0;
		for (int period = 0; period < 100000; period++) {
			List<LocalDate> candidates = new ArrayList<>();
			LocalDate periodStart;
			switch (freq) {
				case "WEEKLY": {
					periodStart = startDate.with(TemporalAdjusters.previousOrSame(weekStart)).plusWeeks((long) period * interval);
					for (int i = 0; i < 7; i++) {
						LocalDate d = periodStart.plusDays(i);
						if (byDay.isEmpty() ? d.getDayOfWeek() == startDate.getDayOfWeek() : hasDay(byDay, d)) {
							candidates.add(d);
						}
					}
					break;
				}
				case "MONTHLY": {
					YearMonth month = YearMonth.from(startDate).plusMonths((long) period * interval);
					periodStart = month.atDay(1);
					if (!byMonthDay.isEmpty()) {
						for (int d : byMonthDay) {
							int day = d > 0 ? d : month.lengthOfMonth() + d + 1;
							if (day >= 1 && day <= month.lengthOfMonth()) {
								candidates.add(month.atDay(day));
							}
						}
					} else if (!byDay.isEmpty()) {
						for (int[] d : byDay) {
							List<LocalDate> days = new ArrayList<>();
							for (LocalDate x = month.atDay(1); !x.isAfter(month.atEndOfMonth()); x = x.plusDays(1)) {
								if (x.getDayOfWeek().getValue() == d[1]) {
									days.add(x);
								}
							}
							if (d[0] == 0) {
								candidates.addAll(days);
							} else {
								int index = d[0] > 0 ? d[0] - 1 : days.size() + d[0];
								if (index >= 0 && index < days.size()) {
									candidates.add(days.get(index));
								}
							}
						}
					} else if (startDate.getDayOfMonth() <= month.lengthOfMonth()) {
						candidates.add(month.atDay(startDate.getDayOfMonth()));
					}
					break;
				}
				case "YEARLY": {
					int year = startDate.getYear() + period * interval;
					periodStart = LocalDate.of(year, 1, 1);
					if (startDate.getMonthValue() != 2 || startDate.getDayOfMonth() != 29 || periodStart.isLeapYear()) {
						candidates.add(startDate.withYear(year));
					}
					break;
				}
				// HOURLY, MINUTELY and SECONDLY rules fall here and repeat daily, unlike the
				// system provider, which repeats them by their own unit.
				default: {
					periodStart = startDate.plusDays((long) period * interval);
					if (byDay.isEmpty() || hasDay(byDay, periodStart)) {
						candidates.add(periodStart);
					}
				}
			}
			if (periodStart.atTime(time).atZone(zone).toInstant().toEpochMilli() > Math.min(to, until)) {
				break;
			}
			candidates.sort(null);
			for (LocalDate d : candidates) {
				if (d.isBefore(startDate)) {
					continue;
				}
				long begin = d.atTime(time).atZone(zone).toInstant().toEpochMilli();
				if (begin > until || (count >= 0 && n >= count) || begin > to) {
					return result;
				}
				n++;
				if (begin >= from && !excluded.contains(begin)) {
					result.add(begin);
				}
			}
		}
		return result;
	}

	private static boolean hasDay(List<int[]> byDay, LocalDate d) {
		for (int[] day : byDay) {
			if (day[1] == d.getDayOfWeek().getValue()) {
				return true;
			}
		}
		return false;
	}

	private static DayOfWeek dayOf(String code) {
		switch (code.toUpperCase()) {
			case "MO":
				return DayOfWeek.MONDAY;
			case "TU":
				return DayOfWeek.TUESDAY;
			case "WE":
				return DayOfWeek.WEDNESDAY;
			case "TH":
				return DayOfWeek.THURSDAY;
			case "FR":
				return DayOfWeek.FRIDAY;
			case "SA":
				return DayOfWeek.SATURDAY;
			default:
				return DayOfWeek.SUNDAY;
		}
	}

	/** 20240105, 20240105T093000 (in the zone) or 20240105T093000Z; a bare date as its end when endOfDay. */
	private static long parseDate(String value, ZoneId zone, boolean endOfDay) {
		if (value.length() == 8) {
			LocalDate d = LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE);
			return (endOfDay ? d.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
					: d.atStartOfDay(zone).toInstant().toEpochMilli());
		}
		LocalDateTime t = LocalDateTime.parse(value.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
		return t.atZone(value.endsWith("Z") ? ZoneOffset.UTC : zone).toInstant().truncatedTo(ChronoUnit.SECONDS).toEpochMilli();
	}
}
