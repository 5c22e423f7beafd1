package calendar.provider.access;

/** What an instances query of CalendarProvider is for; it picks the columns (CalendarQuery). */
public enum QueryType {
	/**
	 * Each constant picks one of the column lists in CalendarQuery.
	 */
	MONTH, EXPORT
}
