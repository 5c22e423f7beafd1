package calendar.provider.access;

import android.provider.CalendarContract.Instances;

/** Column lists of the instance queries; callers read the columns by position. */
public final class CalendarQuery {

	/** Calendar views and reminder alerts. */
	public static final String[] INSTANCES_PROJECTION = {
			Instances.TITLE,            // 0
			Instances.ALL_DAY,          // 1
			Instances.CALENDAR_COLOR,   // 2
			Instances.EVENT_TIMEZONE,   // 3
			Instances.EVENT_ID,         // 4
			Instances.BEGIN,            // 5
			Instances.END,              // 6
			Instances.DTSTART,          // 7
			Instances.CALENDAR_ID,      // 8
			Instances.DURATION,         // 9
			Instances.DESCRIPTION,      // 10
			Instances.EVENT_ID,         // 11
			Instances.EVENT_COLOR,      // 12
	};

	/** The CSV export: id first and the title in place of the description. */
	public static final String[] EXPORT_PROJECTION = {
			Instances.EVENT_ID,         // 0
			Instances.ALL_DAY,          // 1
			Instances.CALENDAR_COLOR,   // 2
			Instances.EVENT_TIMEZONE,   // 3
			Instances.EVENT_ID,         // 4
			Instances.BEGIN,            // 5
			Instances.END,              // 6
			Instances.DTSTART,          // 7
			Instances.CALENDAR_ID,      // 8
			Instances.DURATION,         // 9
			Instances.TITLE,            // 10
	};

	/**
	 * Only holds the column lists. Callers read columns by position, so adding or reordering an
	 * entry shifts every later index that code reads.
	 */
	private CalendarQuery() {
	}
}
