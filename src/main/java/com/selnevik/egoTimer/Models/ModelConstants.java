package com.selnevik.egoTimer.Models;

/**
 * One reminder of an item (a row of the reminders table, or a calendar-provider reminder) and
 * the reminder type and action values stored with it.
 */
public class ModelConstants {

	/** Reminder types (the remindertype column). */
	public static final String TYPE_SINGLE = "single";
	public static final String TYPE_REPEATING = "repeating";
	public static final String TYPE_CALENDAR = "calendar";
	/**
	 * TYPE_STANDARD, STATUS_ACTIVE and DEFAULT_VALUE are the same string as TYPE_SINGLE, so a
	 * stored value cannot tell these four apart.
	 */
	public static final String TYPE_STANDARD = TYPE_SINGLE;
	public static final String TYPE_SECONDARY = "secondary";
	public static final String STATUS_ACTIVE = TYPE_SINGLE;
	public static final String DEFAULT_VALUE = TYPE_SINGLE;

	/** Actions (the action column). */
	public static final String ACTION_NOTIFY = "notify";
	public static final String APPOINTMENT = "appointment";
	public static final String NOTIFICATION_PENDING = "pending";

	public int minutes;
	public int requestCode;
	public String externalId;
	public String reminderRowId;
	public long startMillis;
	public String type;
	public String title;
	public String itemId;
	/** The calendar-provider reminder id kept with a stored reminder. */
	public String googleEventId;
	/** Provider reminder row (TYPE_CALENDAR entries). */
	public long providerId;
	/**
	 * Position among the provider reminders; only the three-argument constructor sets it.
	 */
	public int index;

	/**
	 * Leaves googleEventId null, and index and providerId 0.
	 */
	public ModelConstants(int minutes, int requestCode, String externalId, String reminderRowId, long startMillis,
			String type, String title, String itemId) {
		this.minutes = minutes;
		this.requestCode = requestCode;
		this.externalId = externalId;
		this.reminderRowId = reminderRowId;
		this.startMillis = startMillis;
		this.type = type;
		this.title = title;
		this.itemId = itemId;
	}

	/**
	 * Leaves title and itemId null; googleEventId is kept in their place.
	 */
	public ModelConstants(int minutes, int requestCode, String externalId, String reminderRowId, long startMillis,
			String type, String googleEventId) {
		this.minutes = minutes;
		this.requestCode = requestCode;
		this.externalId = externalId;
		this.reminderRowId = reminderRowId;
		this.startMillis = startMillis;
		this.type = type;
		this.googleEventId = googleEventId;
	}

	/** A calendar-provider reminder: minutes, its index there and the provider row id. */
	public ModelConstants(int minutes, int index, long providerId) {
		this.minutes = minutes;
		this.index = index;
		this.providerId = providerId;
	}
}
