/*
 * Groups Android runtime permissions into arrays, each tied to a request code from 4401 to 4407,
 * and routes the outcome to one stored granted or denied callback. requestPermission saves both
 * callbacks in static fields and then asks the activity. The activity's result handler must
 * forward the result to handlePermissionResult, which decides from the number of permissions
 * belonging to the returned code. Because the callbacks are static, a newer request replaces any
 * pending ones. The has* checks test permissions directly and treat SDK levels below 23 as
 * granted.
 */
package com.selnevik.egoTimer.Helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.selnevik.egoTimer.UI.callback.ResultListener;

public class PermissionHelper {

	/**
	 * Shared by all callers and overwritten on every requestPermission call.
	 */
	public static ResultListener onGrantedCallback;
	public static ResultListener onDeniedCallback;

	public final static String[] calendarPermissions = new String[] { Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR };
	public static final String[] contactsPermissions = new String[] { Manifest.permission.READ_CONTACTS };
	public final static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
	public static final String[] audioPermissions = new String[] { Manifest.permission.RECORD_AUDIO };
	public static final String[] storagePermissions = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	public static final String[] accountsPermissions = new String[] { Manifest.permission.GET_ACCOUNTS };
	public static final String[] calendarAccountsPermissions = new String[] {
			Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.GET_ACCOUNTS };

	/**
	 * Counts as granted only when the first permLength results are all granted, and an empty array
	 * (a cancelled request) gives denied. Example: code 4407 with results GRANTED, DENIED, GRANTED
	 * gives permLength 3 and so denied.
	 */
	public static void handlePermissionResult(int requestCode, String permissions[], int[] grantResults) {
		CommonUtils.logDebug("onPermissionsResult");

		boolean gotPermission = false;
		boolean gotPermission1 = grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
		boolean gotPermission2 = grantResults.length > 1
				&& grantResults[1] == PackageManager.PERMISSION_GRANTED;
		boolean gotPermission3 = grantResults.length > 2
				&& grantResults[2] == PackageManager.PERMISSION_GRANTED;

		for (int i : grantResults) {
			CommonUtils.logDebug("grantResults i " + i);
		}

		// An unknown code keeps this default of 1, so only the first result is checked.
		int permLength = 1;
		switch (requestCode) {
		case 4401:
			permLength = calendarPermissions.length;
			break;
		case 4402:
			permLength = contactsPermissions.length;
			break;
		case 4403:
			permLength = locationPermissions.length;
			break;
		case 4404:
			permLength = audioPermissions.length;
			break;
		case 4405:
			permLength = storagePermissions.length;
			break;
		case 4406:
			permLength = accountsPermissions.length;
			break;
		case 4407:
			permLength = calendarAccountsPermissions.length;
			break;
		}

		// Each array here has one to three entries, so these cases cover every known code.
		switch (permLength) {
		case 1:
			gotPermission = gotPermission1;
			break;
		case 2:
			gotPermission = gotPermission1 && gotPermission2;
			break;
		case 3:
			gotPermission = gotPermission1 && gotPermission2 && gotPermission3;
			break;
		}

		// If request is cancelled, the result arrays are empty.
		CommonUtils.logDebug("PERMISSION GRANTED " + gotPermission);

		// A missing callback makes the method return without notifying anyone.
		if (gotPermission) {
			if (onGrantedCallback == null)
				return;
			onGrantedCallback.onResult(null);
		} else {
			CommonUtils.logDebug("PERMISSIONG DENIED SEND CALLBACK");
			// denied
			if (onDeniedCallback == null)
				return;
			CommonUtils.logDebug("PERMISSIONG DENIED CALLBACK NOT NULL");
			onDeniedCallback.onResult(null);
		}
	}

	/**
	 * An unknown code still stores the callbacks but requests nothing, so neither callback fires.
	 * Activity.requestPermissions exists only from API 23.
	 */
	public static void requestPermission(Activity activity, int request,
			ResultListener onGranted, ResultListener onDenied) {
		onGrantedCallback = onGranted;
		onDeniedCallback = onDenied;

		CommonUtils.logDebug("requestPermission " + request);
		switch (request) {
		case 4401:
			activity.requestPermissions(calendarPermissions, 4401);
			break;
		case 4402:
			activity.requestPermissions(contactsPermissions, 4402);
			break;
		case 4403:
			activity.requestPermissions(locationPermissions, 4403);
			break;
		case 4404:
			activity.requestPermissions(audioPermissions, 4404);
			break;
		case 4405:
			activity.requestPermissions(storagePermissions,
					4405);
			break;

		case 4406:
			activity.requestPermissions(accountsPermissions, 4406);
			break;
		case 4407:
			activity.requestPermissions(calendarAccountsPermissions,
					4407);
			break;
		}
	}

	public static boolean hasAccountsPermission(Context context) {
		return hasPermission(context, Manifest.permission.GET_ACCOUNTS);
	}

	/**
	 * Below API 23 permissions are granted at install time, so this returns true without asking.
	 */
	public static boolean hasPermission(Context context, String permission) {
		if (!DeviceUtils.isSdkAtLeast23()) {
			return true;
		}
		int perm = context.checkSelfPermission(permission);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	/**
	 * True on API 26 and up regardless of input, and on 23 to 25 when canBackup is set. Otherwise
	 * a null context gives false, and a non-null one falls to the GET_ACCOUNTS check, which is
	 * itself always true below 23.
	 */
	public static boolean checkPermission(Context context, boolean canBackup) {
		if (DeviceUtils.isSdkAtLeast26()) {
			return true;
		}
		if (canBackup && DeviceUtils.isSdkAtLeast23()) {
			return true;
		}
		if (context == null)
			return false;
		return hasAccountsPermission(context);
	}

	public static boolean hasAudioPermission(Context context) {
		return hasPermission(context, Manifest.permission.RECORD_AUDIO);
	}

	/**
	 * Both read and write must be granted; either one alone returns false.
	 */
	public static boolean hasCalendarPermissions(Context context) {
		return hasPermission(context, Manifest.permission.READ_CALENDAR)
				&& hasPermission(context, Manifest.permission.WRITE_CALENDAR);
	}

	public static boolean hasContactsPermission(Context context) {
		return hasPermission(context, Manifest.permission.READ_CONTACTS);
	}

	/**
	 * Like the calendar check, this requires both read and write.
	 */
	public static boolean hasStoragePermissions(Context context) {
		return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
				&& hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean hasLocationPermission(Context context) {
		return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

}
