package com.selnevik.egoTimer;

import android.content.Context;

import com.selnevik.egoTimer.Helpers.AppPrefs;

/**
 * Static view of the app's feature, premium, layout and sync settings for screens, read from
 * {@link AppPrefs}. It keeps no flags of its own; {@link #init(Context)} gives it the application
 * context when the app's controller is created.
 */
public final class AppState {

	private static Context appContext;

	private AppState() {
	}

	public static void init(Context context) {
		// Keeps the application context so this static field never holds a screen. Falls back to
		// the given context when there is none.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private static AppPrefs prefs() {
		// Every getter below throws until init has run.
		if (appContext == null) {
			throw new IllegalStateException("AppState.init was not called");
		}
		// A new AppPrefs is made on each call, so every read sees the stored setting as it is now.
		return new AppPrefs(appContext);
	}

	/** The requested screen orientation (an ActivityInfo constant) from the orientation setting. */
	public static int getOrientation() {
		return prefs().getOrientationCode();
	}

	public static int getOrientationCode() {
		return getOrientation();
	}

	public static int getScreenOrientation() {
		return getOrientation();
	}

	public static boolean isPremium() {
		return prefs().isPremium();
	}

	public static boolean hasPremium() {
		return isPremium();
	}

	/** Premium features are on. */
	public static boolean isFeatureEnabled() {
		return isPremium();
	}

	/** "SIMPLE" or "EXTENDED". */
	public static String getViewMode() {
		return prefs().getMode();
	}

	public static boolean isProgressEnabled() {
		return prefs().isUseProgressReports();
	}

	public static boolean isTablet() {
		return prefs().isTablet();
	}

	public static boolean isCloudSyncActive() {
		return prefs().isAutoSyncCloud();
	}

	public static boolean isCalendarSyncActive() {
		return prefs().isAutoSyncGoogleCalendar();
	}

	public static boolean isTaskSyncActive() {
		return prefs().isAutoSyncGoogleTasks();
	}

	/** Calendar events come from the device calendar, which keeps single occurrences. */
	public static boolean isOccurrencesEnabled() {
		return prefs().isCalendarProviderEnabled();
	}

	/** The assign-time step is the last start-my-day step: today's run is marked as ended. */
	public static void finishAssignTimeStep() {
		// Marks today's start-my-day run as ended.
		prefs().markDateLastMyDayEnded();
	}
}
