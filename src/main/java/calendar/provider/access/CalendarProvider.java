/*
 * Wraps the Android calendar content provider: it builds selections, ContentValues and
 * sync-adapter URIs and runs them through a ContentResolver or an acquired ContentProviderClient.
 * Reads go through two private query overloads. They use the client when one is set and the
 * resolver otherwise, turn a RemoteException into an IllegalStateException, and move each returned
 * cursor to its first row; readString and readStrings then take that row and close the cursor.
 * Every write goes through the resolver, and writes on own-account rows use asSyncAdapter. The
 * client field is the only mutable state; initialize or reconnect sets it. Many public methods
 * only delegate to another under a different name.
 */
package calendar.provider.access;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The app's one access class for the device calendar (android.provider.CalendarContract): calendars,
 * events, instances, reminders, attendees and colours, read and written through the ContentResolver.
 * Events of the app's own account (ACCOUNT_TYPE) are written as its sync adapter and keep the app's
 * fields in sync columns: sync_data5 sync date, sync_data6 local link, sync_data7 shared flag,
 * sync_data8 task id, sync_data9 goal id, sync_data10 sort order, sync_data2/3 the two reminders of a
 * copied event; calendars keep the sync date in cal_sync5, the link in cal_sync6 and the shared flag
 * in cal_sync7. Cursors are returned on their first row.
 */
public class CalendarProvider {

	/**
	 * Marks own-account rows: it goes into every sync-adapter URI, into the account selections and
	 * into new calendars, and isIsoTimerEvent compares an event's account type with it.
	 */
	public static final String ACCOUNT_TYPE = "com.selnevik.egoTimer.account";

	private final ContentResolver resolver;
	/**
	 * Stays null until initialize; while it is null, query falls back to the resolver, so reads
	 * work before a client is acquired.
	 */
	private ContentProviderClient client;

	public CalendarProvider(Context context) {
		resolver = context.getContentResolver();
	}

	// ---- connection

	public boolean isInitialized() {
		// True only when a client was actually acquired; acquireContentProviderClient returns null
		// when no provider answers the authority, so initialize alone does not guarantee true.
		return client != null;
	}

	public void initialize() {
		// Replaces the field without closing what it held; reconnect is the path that closes the
		// old client first.
		client = resolver.acquireContentProviderClient(CalendarContract.AUTHORITY);
	}

	public void reconnect() {
		// The old client is closed and cleared before a new one is acquired, so the field never
		// keeps a closed client unless acquiring it again fails.
		if (client != null) {
			client.close();
		}
		client = null;
		initialize();
	}

	private Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Hands over the field, possibly null, so the overload below picks the resolver when no
		// client is held.
		return query(client, uri, projection, selection, args, order);
	}

	/** Through the given provider client, or the resolver when there is none. */
	private Cursor query(ContentProviderClient via, Uri uri, String[] projection, String selection, String[] args,
						 String order) {
		Cursor c;
		// ContentProviderClient.query declares the checked RemoteException and resolver.query does
		// not. Wrapping it as IllegalStateException lets every caller treat both paths the same
		// way, without handling a checked exception.
		try {
			c = via != null ? via.query(uri, projection, selection, args, order)
					: resolver.query(uri, projection, selection, args, order);
		} catch (android.os.RemoteException e) {
			throw new IllegalStateException(e);
		}
		// Each cursor is moved to row 0 here, so callers read columns at once. An empty cursor
		// then stands after its last row, so the isAfterLast loops in setEventSortOrder and
		// addEventToCalendar run zero times.
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	private String readString(Uri uri, String column, String selection, String[] args) {
		// Only the one column is projected, so getString(0) reads it; the result is null both when
		// no row matches and when the column is null.
		Cursor c = query(uri, new String[]{column}, selection, args, null);
		String value = null;
		if (c != null) {
			if (c.getCount() > 0) {
				value = c.getString(0);
			}
			c.close();
		}
		return value;
	}

	/** The columns of the first matching row, "" for null; all "" when there is none. */
	private String[] readStrings(Uri uri, String[] columns, String selection, String[] args) {
		// Filled with "" up front, so a missing row or a null column never puts a null into the
		// array and callers can index it directly.
		String[] values = new String[columns.length];
		Arrays.fill(values, "");
		Cursor c = query(uri, columns, selection, args, null);
		if (c != null) {
			if (c.getCount() > 0) {
				for (int i = 0; i < columns.length; i++) {
					// Index i of the result matches columns[i] because the projection is the same
					// array.
					values[i] = nonNull(c.getString(i));
				}
			}
			c.close();
		}
		return values;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static Uri asSyncAdapter(Uri uri, String accountName) {
		// With CALLER_IS_SYNCADAPTER set, the provider requires the account name and type as URI
		// parameters and treats the call as that account's sync adapter. Writes then do not set
		// the dirty flag, deletes remove rows instead of marking them deleted, and the sync
		// columns can be written.
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE).build();
	}

	private static Uri eventUri(long eventId) {
		// Puts the id in the path, so calls using this URI need no _id selection.
		return ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
	}

	// ---- instances

	/** Instances between two Julian days (inclusive), with INSTANCES_PROJECTION, or the export columns. */
	public Cursor queryInstances(int startDay, int endDay, QueryType type, boolean visibleOnly) {
		// Only QueryType.EXPORT selects the export columns; every other type gets
		// INSTANCES_PROJECTION.
		String[] projection = type == QueryType.EXPORT ? CalendarQuery.EXPORT_PROJECTION : CalendarQuery.INSTANCES_PROJECTION;
		return getInstancesCursor(startDay, endDay, projection, visibleOnly);
	}

	public Cursor getInstancesCursor(int startDay, int endDay, String[] projection, boolean visibleOnly) {
		// The by-day URI takes start and end Julian days as path segments, appended in that order;
		// for example startDay 2460000 and endDay 2460006 span seven days.
		Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
		ContentUris.appendId(builder, startDay);
		ContentUris.appendId(builder, endDay);
		// VISIBLE=1 keeps only instances of visible calendars; the rows come ordered by instance
		// begin, earliest first.
		return query(builder.build(), projection, visibleOnly ? Instances.VISIBLE + "=1" : null, null,
				Instances.BEGIN + " ASC");
	}

	// ---- events: reading

	public Cursor getEvent(String eventId) {
		// A null id is bound as an empty string rather than as a null argument; the projection is
		// null, so the cursor carries every event column.
		return query(Events.CONTENT_URI, null, Events._ID + "=?", new String[]{nonNull(eventId)}, null);
	}

	/** The event as its own account's sync adapter sees it, deleted rows included. */
	public Cursor getEvent(String eventId, String accountName) {
		// Same lookup as the one-argument overload, but through the sync-adapter URI of the given
		// account.
		return query(asSyncAdapter(Events.CONTENT_URI, accountName), null, Events._ID + "=?",
				new String[]{nonNull(eventId)}, null);
	}

	/**
	 * Delegates to getEvent(String), as do getEventById, getEventCursor and the one-argument
	 * queryEvent below.
	 */
	public Cursor getEventRow(String eventId) {
		return getEvent(eventId);
	}

	public Cursor getEventById(String eventId) {
		return getEvent(eventId);
	}

	public Cursor getEventCursor(String eventId) {
		return getEvent(eventId);
	}

	public Cursor queryEvent(String eventId) {
		return getEvent(eventId);
	}

	public Cursor queryEvent(String eventId, String accountName) {
		return getEvent(eventId, accountName);
	}

	public long getEventStartMillis(String eventId) {
		// DTSTART is read as text and parsed. A missing row or a null start gives 0, and text that
		// is not a number throws NumberFormatException.
		String start = readString(Events.CONTENT_URI, Events.DTSTART, Events._ID + "=?", new String[]{nonNull(eventId)});
		return start == null ? 0 : Long.parseLong(start);
	}

	public String getEventTitle(String eventId) {
		// "" when no event has this id or its title is null.
		return nonNull(readString(Events.CONTENT_URI, Events.TITLE, Events._ID + "=?", new String[]{nonNull(eventId)}));
	}

	/** Title, start and end millis of the event; empty strings when it is gone. */
	public String[] getEventDetails(String eventId) {
		// Index 0 is the title, 1 the start and 2 the end, both in epoch millis as text.
		return readStrings(Events.CONTENT_URI, new String[]{Events.TITLE, Events.DTSTART, Events.DTEND},
				Events._ID + "=?", new String[]{nonNull(eventId)});
	}

	/** Account name and type of the event's calendar. */
	public String[] getEventAccount(long eventId) {
		// Index 0 is the account name and 1 the type; both are "" when the id has no row.
		return readStrings(eventUri(eventId), new String[]{Events.ACCOUNT_NAME, Events.ACCOUNT_TYPE}, null, null);
	}

	/** Colours of one type that the account offers: key, colour, type. */
	public Cursor getAccountColors(String accountName, String accountType, int colorType) {
		// colorType is CalendarContract.Colors.TYPE_CALENDAR or TYPE_EVENT. The rows are sorted by
		// colour key, and index 0 of each row is the key that colorKeyValues takes.
		return query(Colors.CONTENT_URI, new String[]{Colors.COLOR_KEY, Colors.COLOR, Colors.COLOR_TYPE},
				Colors.ACCOUNT_NAME + "=? AND " + Colors.ACCOUNT_TYPE + "=? AND " + Colors.COLOR_TYPE + "=?",
				new String[]{accountName, accountType, Integer.toString(colorType)}, Colors.COLOR_KEY);
	}

	/** The exception events of a repeating event. */
	public Cursor getExceptionEvents(String eventId) {
		// ORIGINAL_ID holds the _id of the repeating event an exception belongs to; DELETED=0
		// leaves out exceptions that are marked deleted but not yet removed.
		return query(Events.CONTENT_URI, null, Events.ORIGINAL_ID + "=? AND " + Events.DELETED + "=0",
				new String[]{nonNull(eventId)}, null);
	}

	public boolean hasCalendarEvent(String eventId) {
		// An event that is only marked deleted counts as absent here, even though getEvent still
		// returns its row.
		Cursor c = query(Events.CONTENT_URI, new String[]{Events._ID}, Events._ID + "=? AND " + Events.DELETED + "=0",
				new String[]{nonNull(eventId)}, null);
		boolean exists = false;
		if (c != null) {
			exists = c.getCount() > 0;
			c.close();
		}
		return exists;
	}

	public boolean isIsoTimerEvent(String eventId) {
		// readString gives null for a missing event, and ACCOUNT_TYPE.equals(null) is false, so an
		// unknown id answers false.
		return ACCOUNT_TYPE.equals(readString(Events.CONTENT_URI, Events.ACCOUNT_TYPE, Events._ID + "=?",
				new String[]{nonNull(eventId)}));
	}

	/** The id the event's sync adapter (e.g. Google) gave it. */
	public String getGoogleEventId(String eventId) {
		// "" when the event has no _SYNC_ID, which holds for rows no sync adapter has synced yet.
		return nonNull(readString(Events.CONTENT_URI, Events._SYNC_ID, Events._ID + "=?", new String[]{nonNull(eventId)}));
	}

	public String getEventIdByGoogleId(String googleId) {
		// The reverse of getGoogleEventId. Only rows not marked deleted count, and the first
		// matching row wins if several share the sync id.
		return nonNull(readString(Events.CONTENT_URI, Events._ID, Events._SYNC_ID + "=? AND " + Events.DELETED + "=0",
				new String[]{nonNull(googleId)}));
	}

	/** The event with this title, start and end. */
	public String findEventId(String title, String startMillis, String endMillis) {
		// All three values must match exactly; start and end are compared as the millis text. The
		// result is "" when nothing matches, and the first row wins when several do.
		return nonNull(readString(Events.CONTENT_URI, Events._ID, Events.TITLE + "=? AND " + Events.DTSTART + "=? AND "
				+ Events.DTEND + "=? AND " + Events.DELETED + "=0", new String[]{nonNull(title), nonNull(startMillis), nonNull(endMillis)}));
	}

	/** The event linked to a task, or -1. */
	public long findEventId(String taskRowId) {
		// SYNC_DATA8 holds the task id, written by eventValues. A missing match gives -1 rather
		// than the "" of the three-argument overload.
		String id = readString(Events.CONTENT_URI, Events._ID, Events.SYNC_DATA8 + "=? AND " + Events.DELETED + "=0",
				new String[]{nonNull(taskRowId)});
		return id == null ? -1 : Long.parseLong(id);
	}

	/** Minutes of the two reminders a copied event keeps. */
	public String[] getReminderDates(String eventId) {
		// Index 0 is the first reminder's minutes and 1 the second's, from SYNC_DATA2 and
		// SYNC_DATA3; each is "" when unset.
		return readStrings(Events.CONTENT_URI, new String[]{Events.SYNC_DATA2, Events.SYNC_DATA3}, Events._ID + "=?",
				new String[]{nonNull(eventId)});
	}

	/**
	 * searchAppointments, searchLocations and searchNotes differ only in the column matched:
	 * title, location or description.
	 */
	public Cursor searchAppointments(String text, Enum<?> filter, boolean mondayStart) {
		return search(Events.TITLE, text, filter, mondayStart);
	}

	public Cursor searchLocations(String text, Enum<?> filter, boolean mondayStart) {
		return search(Events.EVENT_LOCATION, text, filter, mondayStart);
	}

	public Cursor searchNotes(String text, Enum<?> filter, boolean mondayStart) {
		return search(Events.DESCRIPTION, text, filter, mondayStart);
	}

	/**
	 * Events whose column contains the text and that start in this week, month or year (the search
	 * screen's TimeFilter ThisWeek, ThisMonth, ThisYear) or at any time (All).
	 */
	private Cursor search(String column, String text, Enum<?> filter, boolean mondayStart) {
		// The text goes inside % wildcards, so it matches anywhere in the column; a % or _ inside
		// the text itself also acts as a wildcard.
		String selection = column + " LIKE ? AND " + Events.DELETED + "=0";
		String[] args = {"%" + nonNull(text) + "%"};
		// The filter is compared by constant name, so any enum with these names works. A null
		// filter or All adds no date bound. Any name other than All, ThisWeek and ThisMonth takes
		// the year branch.
		if (filter != null && !filter.name().equals("All")) {
			// Today at local midnight is the base of every range below.
			Calendar from = Calendar.getInstance();
			from.set(Calendar.HOUR_OF_DAY, 0);
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			Calendar to = (Calendar) from.clone();
			if (filter.name().equals("ThisWeek")) {
				int firstDay = mondayStart ? Calendar.MONDAY : Calendar.SUNDAY;
				// Steps back to the week's first day. For example, on a Wednesday (DAY_OF_WEEK 4)
				// with mondayStart, (4-2+7)%7 = 2 days back; on a Sunday (1) with mondayStart,
				// (1-2+7)%7 = 6 days back to the previous Monday. The +7 keeps the value from
				// going negative before the modulo.
				from.add(Calendar.DAY_OF_MONTH, -((from.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7));
				to = (Calendar) from.clone();
				// Adding days keeps local midnight, so a week that crosses a daylight-saving
				// change still ends at midnight seven days on.
				to.add(Calendar.DAY_OF_MONTH, 7);
			} else if (filter.name().equals("ThisMonth")) {
				// For example, any day in March gives from March 1 00:00 and to April 1 00:00.
				from.set(Calendar.DAY_OF_MONTH, 1);
				to = (Calendar) from.clone();
				to.add(Calendar.MONTH, 1);
			} else {
				// Starts on January 1 and ends at the next January 1.
				from.set(Calendar.DAY_OF_YEAR, 1);
				to = (Calendar) from.clone();
				to.add(Calendar.YEAR, 1);
			}
			// The range is half-open: a start exactly at `to` belongs to the next period.
			selection += " AND " + Events.DTSTART + ">=? AND " + Events.DTSTART + "<?";
			// The pattern stays at index 0 to match the LIKE placeholder, followed by the two
			// bounds in the order they appear in the selection.
			args = new String[]{args[0], Long.toString(from.getTimeInMillis()), Long.toString(to.getTimeInMillis())};
		}
		// Newest start first.
		return query(Events.CONTENT_URI, null, selection, args, Events.DTSTART + " DESC");
	}

	// ---- events: value builders

	public ContentValues buildEvent(String title, long startMillis, long endMillis, String calendarId, int allDay) {
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, title);
		values.put(Events.DTSTART, startMillis);
		values.put(Events.DTEND, endMillis);
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.ALL_DAY, allDay);
		// All-day events get UTC as their time zone, and the provider requires UTC for them; any
		// allDay other than 1 takes the device's default zone id.
		values.put(Events.EVENT_TIMEZONE, allDay == 1 ? "UTC" : TimeZone.getDefault().getID());
		return values;
	}

	/** A new event that takes all-day flag, zone, description and location from another event. */
	public ContentValues buildEvent(String title, long startMillis, long endMillis, String calendarId, String sourceEventId) {
		// Starts as a timed event in the default zone; if the source row exists, its all-day flag,
		// zone, description and location overwrite those values.
		ContentValues values = buildEvent(title, startMillis, endMillis, calendarId, 0);
		Cursor c = getEvent(sourceEventId);
		if (c != null) {
			if (c.getCount() > 0) {
				// getEvent projects every column, so these getColumnIndex lookups find their
				// columns.
				values.put(Events.ALL_DAY, c.getInt(c.getColumnIndex(Events.ALL_DAY)));
				values.put(Events.EVENT_TIMEZONE, c.getString(c.getColumnIndex(Events.EVENT_TIMEZONE)));
				values.put(Events.DESCRIPTION, c.getString(c.getColumnIndex(Events.DESCRIPTION)));
				values.put(Events.EVENT_LOCATION, c.getString(c.getColumnIndex(Events.EVENT_LOCATION)));
			}
			c.close();
		}
		return values;
	}

	/**
	 * Delegates to buildEvent with the same arguments, as do buildAppointment and
	 * buildEventWithFlag.
	 */
	public ContentValues buildValues(String title, long startMillis, long endMillis, String calendarId, int allDay) {
		return buildEvent(title, startMillis, endMillis, calendarId, allDay);
	}

	public ContentValues buildAppointment(String title, long startMillis, long endMillis, String calendarId, int allDay) {
		return buildEvent(title, startMillis, endMillis, calendarId, allDay);
	}

	public ContentValues buildEventWithFlag(String title, long startMillis, long endMillis, String calendarId, int allDay) {
		return buildEvent(title, startMillis, endMillis, calendarId, allDay);
	}

	public ContentValues newEventValues(String title, long startMillis, long endMillis, String rrule, String duration,
										int allDay, String description, String calendarId) {
		// Both RRULE and DURATION are put even when null, which writes SQL NULL rather than
		// leaving the column out.
		ContentValues values = buildEvent(title, startMillis, endMillis, calendarId, allDay);
		values.put(Events.RRULE, rrule);
		values.put(Events.DURATION, duration);
		values.put(Events.DESCRIPTION, description);
		return values;
	}

	public ContentValues newSimpleEventValues(String title, long startMillis, long endMillis, String calendarId,
											  String description) {
		ContentValues values = buildEvent(title, startMillis, endMillis, calendarId, 0);
		values.put(Events.DESCRIPTION, description);
		return values;
	}

	/** The repeat of an event: rule, last date, duration, exception dates and rule, start and end. */
	public ContentValues recurrenceValues(String rrule, String lastDate, String duration, String exdate, String exrule,
										  String dtStart, String dtEnd) {
		ContentValues values = new ContentValues();
		// Empty rule strings become NULL, so an empty rule clears the repeat instead of storing
		// "". The last date, duration, start and end are written exactly as given, null included.
		values.put(Events.RRULE, emptyToNull(rrule));
		values.put(Events.LAST_DATE, lastDate);
		values.put(Events.DURATION, duration);
		values.put(Events.EXDATE, emptyToNull(exdate));
		values.put(Events.EXRULE, emptyToNull(exrule));
		values.put(Events.DTSTART, dtStart);
		values.put(Events.DTEND, dtEnd);
		return values;
	}

	/** New times of an event; a repeating one carries a duration and no end. */
	public ContentValues timeValues(String dtStart, String dtEnd, String duration, boolean allDay, String rrule,
									String exdate, String timeZone) {
		ContentValues values = new ContentValues();
		values.put(Events.DTSTART, dtStart);
		values.put(Events.DTEND, dtEnd);
		values.put(Events.DURATION, duration);
		// Written as 1 or 0 to match the provider's integer flag.
		values.put(Events.ALL_DAY, allDay ? 1 : 0);
		values.put(Events.RRULE, emptyToNull(rrule));
		// EXDATE is left out when null, so an update keeps the existing exception dates, whereas a
		// null or empty rrule is always written and clears the rule.
		if (exdate != null) {
			values.put(Events.EXDATE, exdate);
		}
		values.put(Events.EVENT_TIMEZONE, timeZone);
		return values;
	}

	/**
	 * Delegates to timeValues unchanged.
	 */
	public ContentValues buildEventValues(String dtStart, String dtEnd, String duration, boolean allDay, String rrule,
										  String exdate, String timeZone) {
		return timeValues(dtStart, dtEnd, duration, allDay, rrule, exdate, timeZone);
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * A one-column set; a null value writes SQL NULL to that column.
	 */
	private static ContentValues single(String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return values;
	}

	public ContentValues titleValues(String title) {
		return single(Events.TITLE, title);
	}

	public ContentValues startValues(String dtStart) {
		return single(Events.DTSTART, dtStart);
	}

	/** An explicit colour (the int as text); the colour key is dropped. */
	public ContentValues colorValues(String color) {
		// The key is cleared in the same write because, while a colour key is set, the provider
		// takes the colour from the account's Colors row instead.
		ContentValues values = single(Events.EVENT_COLOR_KEY, null);
		values.put(Events.EVENT_COLOR, color);
		return values;
	}

	/** A colour of the account's palette; the provider sets the colour from it. */
	public ContentValues colorKeyValues(String colorKey) {
		return single(Events.EVENT_COLOR_KEY, colorKey);
	}

	public ContentValues parseDescription(String description) {
		return single(Events.DESCRIPTION, description);
	}

	public ContentValues parseLocation(String location) {
		return single(Events.EVENT_LOCATION, location);
	}

	/**
	 * Pairs with getReminderDates, which reads SYNC_DATA2 back as the first reminder.
	 */
	public ContentValues parseFirstReminder(String minutes) {
		return single(Events.SYNC_DATA2, minutes);
	}

	/**
	 * Read back as index 1 of getReminderDates.
	 */
	public ContentValues parseSecondReminder(String minutes) {
		return single(Events.SYNC_DATA3, minutes);
	}

	/** The shared flag of an own-account event (1 or 2 shared, 0 not). */
	public ContentValues getAssigneeId(int shared) {
		// Stored as text in SYNC_DATA7, for example shared 2 is written as "2".
		return single(Events.SYNC_DATA7, Integer.toString(shared));
	}

	public ContentValues eventLinkValues(String localLink) {
		return single(Events.SYNC_DATA6, localLink);
	}

	public ContentValues calendarLinkValues(String localLink) {
		// The calendar counterpart of eventLinkValues, using CAL_SYNC6.
		return single(Calendars.CAL_SYNC6, localLink);
	}

	public ContentValues eventSyncIdValues(String cloudId) {
		return single(Events._SYNC_ID, cloudId);
	}

	public ContentValues calendarValues(String cloudId, String name, String displayName, String timeZone, int color,
										String syncDate) {
		ContentValues values = new ContentValues();
		values.put(Calendars._SYNC_ID, cloudId);
		values.put(Calendars.NAME, name);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
		values.put(Calendars.CALENDAR_TIME_ZONE, timeZone);
		values.put(Calendars.CALENDAR_COLOR, color);
		values.put(Calendars.CAL_SYNC5, syncDate);
		return values;
	}

	/** All fields of an own-account event as the cloud sends them (the account goes with the sync-adapter URI). */
	public ContentValues eventValues(String title, String timeZone, String startMillis, String endMillis, int allDay,
									 String duration, String rrule, String exdate, String exrule, String rdate,
									 String lastDate, long calendarId, String color, String location, String taskId,
									 String goalId, String description, String accountName, String cloudId,
									 String syncDate, int shared) {
		// accountName is not put into the values. The local link in SYNC_DATA6 is not set here;
		// eventLinkValues writes it separately.
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, title);
		values.put(Events.EVENT_TIMEZONE, timeZone);
		values.put(Events.DTSTART, startMillis);
		values.put(Events.DTEND, endMillis);
		values.put(Events.ALL_DAY, allDay);
		values.put(Events.DURATION, duration);
		values.put(Events.RRULE, rrule);
		values.put(Events.EXDATE, exdate);
		values.put(Events.EXRULE, exrule);
		values.put(Events.RDATE, rdate);
		values.put(Events.LAST_DATE, lastDate);
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.EVENT_COLOR, color);
		values.put(Events.EVENT_LOCATION, location);
		values.put(Events.SYNC_DATA8, taskId);
		values.put(Events.SYNC_DATA9, goalId);
		values.put(Events.DESCRIPTION, description);
		values.put(Events._SYNC_ID, cloudId);
		values.put(Events.SYNC_DATA5, syncDate);
		// The shared flag is written as text, as getAssigneeId also does.
		values.put(Events.SYNC_DATA7, Integer.toString(shared));
		return values;
	}

	// ---- events: writing

	/** Inserts the event into the calendar and returns its id, or -1. */
	public long insertEvent(ContentValues values, String calendarId) {
		// The calendar id is written into the caller's own ContentValues, replacing any id it
		// held, before inserting through the plain events URI.
		values.put(Events.CALENDAR_ID, calendarId);
		Uri uri = resolver.insert(Events.CONTENT_URI, values);
		// parseId reads the new row id from the returned URI; a null URI, meaning no row was
		// inserted, gives -1.
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	public long addEvent(ContentValues values, String calendarId) {
		return insertEvent(values, calendarId);
	}

	public long saveEvent(ContentValues values, String calendarId) {
		return insertEvent(values, calendarId);
	}

	public long saveAppointment(ContentValues values, String calendarId) {
		return insertEvent(values, calendarId);
	}

	public long insert(ContentValues values, String calendarId) {
		return insertEvent(values, calendarId);
	}

	public long insertEvent(String title, long startMillis, long endMillis, String calendarId) {
		// A timed event: allDay 0, so buildEvent gives it the default zone.
		return insertEvent(title, startMillis, endMillis, calendarId, 0);
	}

	public long insertEvent(String title, long startMillis, long endMillis, String calendarId, int allDay) {
		return insertEvent(buildEvent(title, startMillis, endMillis, calendarId, allDay), calendarId);
	}

	/** An own-account event from the cloud, written as the account's sync adapter. */
	public long insertEvent(String title, String timeZone, String startMillis, String endMillis, int allDay,
							String duration, String rrule, String exdate, String exrule, String rdate, String lastDate,
							long calendarId, String color, String taskId, String goalId, String description,
							String accountName, String cloudId, String syncDate, int shared) {
		ContentValues values = eventValues(title, timeZone, startMillis, endMillis, allDay, duration, rrule, exdate,
				exrule, rdate, lastDate, calendarId, color, null, taskId, goalId, description, accountName, cloudId,
				syncDate, shared);
		// Location was passed as null and its key is then removed, so the insert leaves the column
		// out instead of writing NULL.
		values.remove(Events.EVENT_LOCATION);
		Uri uri = resolver.insert(asSyncAdapter(Events.CONTENT_URI, accountName), values);
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	public int updateEvent(long eventId, ContentValues values) {
		// A plain update, so the provider marks the row dirty for its sync adapter; it returns the
		// rows changed, 0 when the id is gone.
		return resolver.update(eventUri(eventId), values, null, null);
	}

	/** Updates an own-account event as its sync adapter, so it is not marked dirty. */
	public int updateEvent(long eventId, ContentValues values, String accountName) {
		return resolver.update(asSyncAdapter(eventUri(eventId), accountName), values, null, null);
	}

	public int updateEventAsSyncAdapter(long eventId, ContentValues values, String accountName) {
		return updateEvent(eventId, values, accountName);
	}

	public int updateAssignee(long eventId, ContentValues values, String accountName) {
		return updateEvent(eventId, values, accountName);
	}

	public int deleteEvent(long eventId) {
		// Through the plain URI the provider only marks a synced event deleted and keeps the row
		// until its sync adapter removes it, which is why the selections here filter DELETED=0.
		return resolver.delete(eventUri(eventId), null, null);
	}

	public int removeEvent(long eventId) {
		return deleteEvent(eventId);
	}

	/** Removes an own-account event for good, as its sync adapter. */
	public int deleteEvent(long eventId, String accountName) {
		return resolver.delete(asSyncAdapter(eventUri(eventId), accountName), null, null);
	}

	/** Sets the sort order of the task's events in the calendar. */
	public int setEventSortOrder(String taskRowId, String calendarId, int sortOrder) {
		// The account name is read with each id because the update below goes through the
		// sync-adapter URI, and that needs the event's own account.
		Cursor c = query(Events.CONTENT_URI, new String[]{Events._ID, Events.ACCOUNT_NAME}, Events.SYNC_DATA8 + "=? AND "
				+ Events.CALENDAR_ID + "=? AND " + Events.DELETED + "=0", new String[]{nonNull(taskRowId), nonNull(calendarId)}, null);
		int count = 0;
		if (c != null) {
			// The cursor already stands on row 0. Each matching event is updated once, and count
			// sums the rows changed; two matches give 2.
			while (!c.isAfterLast()) {
				count += updateEvent(c.getLong(0), single(Events.SYNC_DATA10, Integer.toString(sortOrder)), c.getString(1));
				c.moveToNext();
			}
			c.close();
		}
		return count;
	}

	/**
	 * Makes sure the event stands in the calendar. An event cannot change calendars, so one in another
	 * calendar is copied there (with its reminders) and removed; the id it now has is returned.
	 */
	public long addEventToCalendar(long eventId, String calendarId) {
		Cursor c = query(eventUri(eventId), null, null, null, null);
		// With no cursor or no row, the id passed in comes back unchanged.
		if (c == null) {
			return eventId;
		}
		long newId = eventId;
		// The calendar ids are compared as text; a null calendarId becomes "" and so differs from
		// any stored id, which triggers the copy.
		if (c.getCount() > 0 && !nonNull(calendarId).equals(c.getString(c.getColumnIndex(Events.CALENDAR_ID)))) {
			ContentValues values = new ContentValues();
			// Only these eleven columns are copied, each read as text; attendees and sync columns
			// stay on the old event.
			for (String column : new String[]{Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART,
					Events.DTEND, Events.DURATION, Events.ALL_DAY, Events.EVENT_TIMEZONE, Events.RRULE, Events.EXDATE,
					Events.EVENT_COLOR}) {
				values.put(column, c.getString(c.getColumnIndex(column)));
			}
			// insertEvent puts calendarId into the values, so the copy lands in the target
			// calendar.
			newId = insertEvent(values, calendarId);
			if (newId != -1) {
				Cursor r = queryReminders(eventId);
				if (r != null) {
					while (!r.isAfterLast()) {
						// Index 2 is MINUTES in queryReminders' projection; each copy is made with
						// the alert method, whatever method the original reminder had.
						createReminder(newId, r.getInt(2));
						r.moveToNext();
					}
					r.close();
				}
				// The old event is removed only after the copy was inserted; if the insert fails,
				// the original stays and its id is returned.
				deleteEvent(eventId);
			} else {
				newId = eventId;
			}
		}
		c.close();
		return newId;
	}

	public long addAppointmentForEvent(long eventId, String calendarId) {
		return addEventToCalendar(eventId, calendarId);
	}

	/** The new event takes the place of the old one, which is removed; the id the new event now has is returned. */
	public long replaceEvent(long newEventId, long oldEventId, String calendarId) {
		// Nothing happens when there is no old event (-1) or both ids are the same. Otherwise, for
		// example, new 12 in calendar 5 with old 7 and target "3": 12 is copied to, say, 15, and
		// both 12 and 7 are deleted, so 15 is returned.
		if (oldEventId != -1 && oldEventId != newEventId) {
			newEventId = addEventToCalendar(newEventId, calendarId);
			deleteEvent(oldEventId);
		}
		return newEventId;
	}

	// ---- own-account events for the cloud sync

	public Cursor queryEventByCloudId(String cloudId, String accountName) {
		// The selection has no DELETED filter, so a row already marked deleted is still found by
		// its cloud id.
		return query(asSyncAdapter(Events.CONTENT_URI, accountName), null, Events._SYNC_ID + "=? AND "
				+ Events.ACCOUNT_NAME + "=? AND " + Events.ACCOUNT_TYPE + "=?", new String[]{nonNull(cloudId), accountName, ACCOUNT_TYPE}, null);
	}

	public String getEventCloudId(String eventId, String accountName) {
		// "" when the event has no cloud id or no row.
		return nonNull(readString(asSyncAdapter(Events.CONTENT_URI, accountName), Events._SYNC_ID, Events._ID + "=?",
				new String[]{nonNull(eventId)}));
	}

	public String getCloudEventId(String eventId, String accountName) {
		// Delegates to getEventCloudId.
		return getEventCloudId(eventId, accountName);
	}

	/** The account's events. */
	public Cursor queryByAccountName(String accountName) {
		// Only _ID is projected; rows marked deleted are left out.
		return query(Events.CONTENT_URI, new String[]{Events._ID}, Events.ACCOUNT_NAME + "=? AND " + Events.ACCOUNT_TYPE
				+ "=? AND " + Events.DELETED + "=0", new String[]{accountName, ACCOUNT_TYPE}, null);
	}

	/** The account's events changed or deleted since the last sync. */
	public Cursor queryEventsForSync(String accountName, ContentProviderClient providerClient) {
		return querySync(providerClient, asSyncAdapter(Events.CONTENT_URI, accountName), Events.ACCOUNT_NAME, accountName);
	}

	public Cursor queryCalendarsForSync(ContentProviderClient providerClient, String accountName) {
		return querySync(providerClient, asSyncAdapter(Calendars.CONTENT_URI, accountName), Calendars.ACCOUNT_NAME, accountName);
	}

	private Cursor querySync(ContentProviderClient providerClient, Uri uri, String accountColumn, String accountName) {
		// The literal column names exist in both the events and the calendars table, so one
		// selection serves both sync queries; the caller's client wins, then the field client,
		// then the resolver.
		String selection = accountColumn + "=? AND account_type=? AND (dirty=1 OR deleted=1)";
		return query(providerClient != null ? providerClient : client, uri, null, selection,
				new String[]{accountName, ACCOUNT_TYPE}, null);
	}

	// ---- calendars

	public Cursor getCalendar(String calendarId) {
		return query(Calendars.CONTENT_URI, null, Calendars._ID + "=?", new String[]{nonNull(calendarId)}, null);
	}

	public Cursor getCalendarCursor(String calendarId) {
		return getCalendar(calendarId);
	}

	public Cursor getCalendars(boolean visibleOnly) {
		// Rows come in _ID order; visibleOnly limits them to VISIBLE=1.
		return query(Calendars.CONTENT_URI, null, visibleOnly ? Calendars.VISIBLE + "=1" : null, null, Calendars._ID);
	}

	public Cursor getCalendarsCursor(boolean visibleOnly) {
		return getCalendars(visibleOnly);
	}

	public Cursor getVisibleCalendars() {
		// getVisibleCalendars and the no-argument queryCalendars both ask for visible calendars;
		// queryAllCalendars asks for all.
		return getCalendars(true);
	}

	public Cursor queryCalendars() {
		return getCalendars(true);
	}

	public Cursor queryAllCalendars() {
		return getCalendars(false);
	}

	/** The visible primary calendar of an account. */
	public Cursor getDefaultCalendarCursor() {
		// The selection has no account filter, so visible primary calendars of every account
		// match; the lowest _ID comes first.
		return query(Calendars.CONTENT_URI, null, Calendars.IS_PRIMARY + "=1 AND " + Calendars.VISIBLE + "=1", null, Calendars._ID);
	}

	/** How much the app may do in the calendar: its access level, 0 when it is gone. */
	public int getAccessScore(String calendarId) {
		String level = readString(Calendars.CONTENT_URI, Calendars.CALENDAR_ACCESS_LEVEL, Calendars._ID + "=?",
				new String[]{nonNull(calendarId)});
		// The level is one of the Calendars.CAL_ACCESS_* values, for example 700 for owner or 200
		// for read; a missing calendar gives 0, the same as CAL_ACCESS_NONE.
		return level == null ? 0 : Integer.parseInt(level);
	}

	public int setCalendarVisible(long calendarId, boolean visible) {
		ContentValues values = new ContentValues();
		values.put(Calendars.VISIBLE, visible ? 1 : 0);
		// A plain update of the VISIBLE column through the calendar's id URI; it returns the rows
		// changed.
		return resolver.update(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId), values, null, null);
	}

	public int setCalendarSelected(long calendarId, boolean selected) {
		return setCalendarVisible(calendarId, selected);
	}

	public int selectCalendar(long calendarId, boolean selected) {
		return setCalendarVisible(calendarId, selected);
	}

	/** The account's calendars, first the oldest. */
	public Cursor queryCalendars(String accountName) {
		// DELETED=0 leaves out calendars that are marked for removal.
		return query(Calendars.CONTENT_URI, null, Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=? AND "
				+ Calendars.DELETED + "=0", new String[]{accountName, ACCOUNT_TYPE}, Calendars._ID);
	}

	public Cursor queryCalendarByCloudId(String cloudId, String accountName) {
		return query(asSyncAdapter(Calendars.CONTENT_URI, accountName), null, Calendars._SYNC_ID + "=? AND "
				+ Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?", new String[]{nonNull(cloudId), accountName, ACCOUNT_TYPE}, null);
	}

	public Cursor queryLinkedCalendar(String cloudId, String accountName) {
		return queryCalendarByCloudId(cloudId, accountName);
	}

	/** Cloud id, colour and time zone of the calendar. */
	public Cursor queryCalendarInfo(String calendarId, String accountName) {
		// Index 0 is the cloud id, 1 the colour and 2 the time zone.
		return query(asSyncAdapter(Calendars.CONTENT_URI, accountName), new String[]{Calendars._SYNC_ID,
				Calendars.CALENDAR_COLOR, Calendars.CALENDAR_TIME_ZONE}, Calendars._ID + "=?", new String[]{nonNull(calendarId)}, null);
	}

	/** The account's calendar with this display name and name, or -1. */
	public long findCalendarRowId(String displayName, String name, String accountName) {
		String id = readString(Calendars.CONTENT_URI, Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME + "=? AND "
				+ Calendars.NAME + "=? AND " + Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
				new String[]{nonNull(displayName), nonNull(name), accountName, ACCOUNT_TYPE});
		// -1 when no calendar matches; the first row wins when several do.
		return id == null ? -1 : Long.parseLong(id);
	}

	public long insertCalendar(String name, String displayName, int color, String accountName, String cloudId) {
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, accountName);
		values.put(Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
		values.put(Calendars.NAME, name);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
		values.put(Calendars.CALENDAR_COLOR, color);
		// The new calendar is owned by the account and is visible and synced, in the device's
		// default zone.
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.OWNER_ACCOUNT, accountName);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		values.put(Calendars._SYNC_ID, cloudId);
		// The account goes both into the values and into the sync-adapter URI, so the row is
		// created under this account.
		Uri uri = resolver.insert(asSyncAdapter(Calendars.CONTENT_URI, accountName), values);
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	public int updateCalendar(long calendarId, ContentValues values, String accountName) {
		return resolver.update(asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId), accountName),
				values, null, null);
	}

	public int deleteCalendar(long calendarId, String accountName) {
		return resolver.delete(asSyncAdapter(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId), accountName),
				null, null);
	}

	public int setCalendarShared(long calendarId, boolean shared) {
		// Unlike updateCalendar, this writes through the plain calendar URI; the flag is stored as
		// "1" or "0".
		return resolver.update(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId),
				single(Calendars.CAL_SYNC7, shared ? "1" : "0"), null, null);
	}

	// ---- reminders and attendees

	/** A notification reminder the given minutes before the event; returns its id, or -1. */
	public long createReminder(long eventId, int minutes) {
		ContentValues values = new ContentValues();
		values.put(Reminders.EVENT_ID, eventId);
		values.put(Reminders.MINUTES, minutes);
		// Every reminder made here uses the alert method.
		values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		Uri uri = resolver.insert(Reminders.CONTENT_URI, values);
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	public int removeReminder(long reminderId) {
		return resolver.delete(ContentUris.withAppendedId(Reminders.CONTENT_URI, reminderId), null, null);
	}

	public int deleteRepeatingReminders(long eventId, int minutes) {
		// Deletes every reminder of the event with exactly these minutes and returns how many were
		// removed.
		return resolver.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=? AND " + Reminders.MINUTES + "=?",
				new String[]{Long.toString(eventId), Integer.toString(minutes)});
	}

	/** The event's reminders: id, method, minutes. */
	public Cursor queryReminders(long eventId) {
		// Sorted by minutes, smallest first; addEventToCalendar reads index 2 as the minutes.
		return query(Reminders.CONTENT_URI, new String[]{Reminders._ID, Reminders.METHOD, Reminders.MINUTES},
				Reminders.EVENT_ID + "=?", new String[]{Long.toString(eventId)}, Reminders.MINUTES);
	}

	public Cursor getRemindersCursor(long eventId) {
		return queryReminders(eventId);
	}

	/** The event's attendees: name, e-mail, id. */
	public Cursor getAttendees(long eventId) {
		return query(Attendees.CONTENT_URI, new String[]{Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees._ID},
				Attendees.EVENT_ID + "=?", new String[]{Long.toString(eventId)}, null);
	}

	/** Copies an attendee (by its id) to another event. */
	public long addAttendee(long eventId, int attendeeId) {
		// Reads the attendee's fields by id. The copy gets the same name, e-mail, relationship,
		// type and status under the new event id.
		Cursor c = query(Attendees.CONTENT_URI, new String[]{Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL,
				Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_STATUS},
				Attendees._ID + "=?", new String[]{Integer.toString(attendeeId)}, null);
		long id = -1;
		if (c != null) {
			if (c.getCount() > 0) {
				ContentValues values = new ContentValues();
				values.put(Attendees.EVENT_ID, eventId);
				values.put(Attendees.ATTENDEE_NAME, c.getString(0));
				values.put(Attendees.ATTENDEE_EMAIL, c.getString(1));
				values.put(Attendees.ATTENDEE_RELATIONSHIP, c.getInt(2));
				values.put(Attendees.ATTENDEE_TYPE, c.getInt(3));
				values.put(Attendees.ATTENDEE_STATUS, c.getInt(4));
				Uri uri = resolver.insert(Attendees.CONTENT_URI, values);
				// -1 when the attendee is gone or the insert returns no URI; otherwise the new
				// attendee row id.
				id = uri == null ? -1 : ContentUris.parseId(uri);
			}
			c.close();
		}
		return id;
	}
}
