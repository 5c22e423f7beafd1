/*
 * Answers questions about the running device: API level thresholds, default locale language and
 * country, screen rotation and size class, connectivity, accounts, placed home-screen widgets,
 * Play Services state and stored purchase state. Static methods read system services or Build
 * fields on each call and keep no state. Instance methods use the context given at construction to
 * reach the package manager, the app database, app preferences and system services. The size
 * checks form a chain: getScreenSizeCategory calls isLandscape, which uses getCurrentOrientation
 * and then getScreenOrientation, so size results depend on the rotation at the moment of the call.
 */
package com.selnevik.egoTimer.Helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerLight.R;

import calendar.provider.access.CalendarProvider;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class DeviceUtils {

	/**
	 * Used by every instance method; set once by the constructor.
	 */
	Context context;

	public DeviceUtils(Context context) {
		this.context = context;
	}

	/**
	 * Returns the opposite of isSdkAtLeast12, since both compare against the same API level.
	 */
	public static boolean isSdkBelow12() {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return true;
		}
		return false;
	}

	/**
	 * Makes the same comparison as isSdkAtLeast11 and gives the same result.
	 */
	public static boolean isSdkAtLeast11Alt() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast11() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast13() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast14() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast16() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast17() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast19() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast21() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return true;
		}
		return false;
	}

	/**
	 * Makes the same comparison as isSdkAtLeast14.
	 */
	public static boolean isSdkAtLeast14Alt() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast12() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast23() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast24() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast26() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return true;
		}
		return false;
	}

	public static boolean isSdkAtLeast29() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the current API level to the debug log on each call before comparing it.
	 */
	public static boolean isSdkAtLeast30() {
		CommonUtils.logDebug("BUILD SDK: " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the two-letter language code of the default locale; an empty code gives false
	 * rather than a comparison.
	 */
	public static boolean isLanguageEnglish() {
		String language = Locale.getDefault().getLanguage();
		if (CommonUtils.isNotEmpty(language)) {
			return language.equals("en");
		}
		return false;
	}

	public static boolean isLanguageFrench() {
		String language = Locale.getDefault().getLanguage();
		if (CommonUtils.isNotEmpty(language)) {
			return language.equals("fr");
		}
		return false;
	}

	public static boolean isLanguageGerman() {
		String language = Locale.getDefault().getLanguage();
		if (CommonUtils.isNotEmpty(language)) {
			return language.equals("de");
		}
		return false;
	}

	public static boolean isSupported() {
		return true;
	}

	public static boolean isEnabled() {
		return true;
	}

	public boolean hasCalendarProvider() {
		try {
			Uri calendarUri = CalendarContract.Events.CONTENT_URI;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true when at least one activity resolves the intent.
	 */
	public boolean canHandleIntent(Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities;
		// From API 26 the query passes no flags, so activities outside the default category also
		// count as matches; below it only MATCH_DEFAULT_ONLY matches count.
		if (isSdkAtLeast26()) {
			activities = pm.queryIntentActivities(intent, 0);
		} else {
			activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		}
		return activities.size() > 0;
	}

	/**
	 * The intent has only an action, with no data, type or category, so an activity that needs
	 * data may not match.
	 */
	public boolean canHandleAction(String action) {
		Intent intent = new Intent(action);
		return canHandleIntent(intent);
	}

	/**
	 * Returns a three-letter language code for database lookups. It falls back to "eng" when the
	 * locale lookup throws or when the database has no row for the code.
	 */
	public String getDatabaseLanguage() {

		String language_code = "eng";// ISO3 (not iso2)
		try {
			language_code = Locale.getDefault().getISO3Language();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ISO 639-2 has both bibliographic and terminology codes for German and French; the lookup
		// uses the terminology forms, so "ger" becomes "deu" and "fre" becomes "fra".
		if (language_code.equals("ger")) {
			language_code = "deu";
		} else if (language_code.equals("fre")) {
			language_code = "fra";
		}

		if (language_code != null) {
			// Opens a fresh database helper on each call to query for the code; the cursor is
			// closed before returning.
			EgoTimerDatabase mDbHelper = new EgoTimerDatabase(context);
			mDbHelper.open();
			Cursor curSub = mDbHelper.getLanguageByIsoCode(language_code);
			if (curSub.getCount() > 0) {
				// OK
			} else {
				// Example: a locale giving "jpn" with no matching row makes the method return
				// "eng".
				language_code = "eng";
			}
			curSub.close();
		} else {
			language_code = "";
		}

		return language_code;
	}

	/**
	 * Returns true when the model or device name exactly matches an entry in the fixed list, or
	 * when either name starts with the list's shared prefix.
	 */
	public static boolean isXperiaDevice() {
		String items[] = { "Xperia Z (C6603)", "Xperia ZL (C6503)", "Xperia Z2", "Xperia Z2 (D6503)", "Xperia Z1",
				"Xperia Z1 (C6943)", "Xperia Z1 Compact", "Xperia Z1 Compact (D5503)", "Xperia Z2 (D6543)",
				"Xperia Z3 Compact (D5803)", "Xperia Z3 (D6603)", "R821 (R821)", "Xperia M2 (D2305)", "C6602", "C6603",
				"C6503", "Xperia Z", "Xperia ZL", "Yuga", "yuga", "Odin", "odin" };

		// Null Build fields become empty strings, so the equals and startsWith checks below cannot
		// hit null.
		String devModel = CommonUtils.nullToEmpty(Build.MODEL);
		String devDevice = CommonUtils.nullToEmpty(Build.DEVICE);

		for (String element : items) {
			if (element.equals(devModel)) {
				return true;
			}
		}

		for (String element : items) {
			if (element.equals(devDevice)) {
				return true;
			}
		}

		// The prefix check catches model names that are not in the list.
		if (devModel.startsWith("Xperia")) {
			return true;
		}

		if (devDevice.startsWith("Xperia")) {
			return true;
		}

		return false;
	}

	// Returns an ActivityInfo.SCREEN_ORIENTATION_* value for the display's current rotation
	public static int getScreenOrientation(Display display) {
		// The device's natural orientation is taken to be portrait when the screen is taller than
		// wide at rotation 0 or 180, or wider than tall at 90 or 270. Example: a screen 800 wide
		// and 1280 high at rotation 90 is natural landscape and maps to PORTRAIT.
		int rotation = display.getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// natural orientation of the device is portrait
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_180:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_270:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			default:
				Log.e("", "Unknown screen orientation. Defaulting to portrait.");
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			// For a device whose natural orientation is landscape, each rotation maps one quarter
			// turn away from the natural-portrait table above.
			switch (rotation) {
			case Surface.ROTATION_0:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case Surface.ROTATION_180:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			case Surface.ROTATION_270:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			default:
				Log.e("", "Unknown screen orientation. Defaulting to landscape.");
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
	}

	/**
	 * Uses the default display of the window manager, so it reflects the rotation at the moment of
	 * the call.
	 */
	public static int getCurrentOrientation(Context context) {
		return getScreenOrientation(
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
	}

	public boolean isOnline() {
		return isNetworkConnected(context);
	}

	private int getOrientation() {
		return getCurrentOrientation(context);
	}

	public boolean isPortraitRotation() {
		int orientation = getOrientation();
		// 1 and 9 are the values of ActivityInfo.SCREEN_ORIENTATION_PORTRAIT and REVERSE_PORTRAIT
		// that getScreenOrientation returns.
		if (orientation == 1) {
			return true;// portrait
		}
		if (orientation == 9) {
			return true;// reverse portrait
		}
		return false;
	}

	// Default = Sunday
	public String getDefaultWeekStart() {

		// getISO3Country throws when the country has no three-letter code; in that case the method
		// returns the Sunday default.
		String country = "";
		try {
			country = Locale.getDefault().getISO3Country();
		} catch (Exception e) {
			e.printStackTrace();
			return "Su";
		}
		String lang = context.getResources().getConfiguration().locale.getLanguage();

		// Sunday
		if (country.equalsIgnoreCase("USA") || country.equalsIgnoreCase("CAN") || country.equalsIgnoreCase("PRT")
				|| country.equalsIgnoreCase("GRC") || country.equalsIgnoreCase("GBR") || country.equalsIgnoreCase("MEX")
				|| country.equalsIgnoreCase("BRA") || country.equalsIgnoreCase("ISR")
				|| country.equalsIgnoreCase("ARG")) {

			return "Su";
		}

		// Example: a German locale gives "DEU" and so "Mo"; a French locale gives "FRA", which is
		// in neither list and falls through to "Su".
		if (country.equalsIgnoreCase("DEU") || country.equalsIgnoreCase("AUT") || country.equalsIgnoreCase("ESP")
				|| country.equalsIgnoreCase("ITA") || country.equalsIgnoreCase("CHE") || country.equalsIgnoreCase("NOR")
				|| country.equalsIgnoreCase("DNK") || country.equalsIgnoreCase("SWE") || country.equalsIgnoreCase("POL")
				|| country.equalsIgnoreCase("RUS")) {

			return "Mo";
		}

		return "Su";
	}

	/**
	 * Returns true only for the listed three-letter country codes. If the country lookup throws,
	 * the code stays empty and the result is false.
	 */
	public boolean isUsCountry() {
		String countryCode = "";
		try {
			countryCode = Locale.getDefault().getISO3Country();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (countryCode.equalsIgnoreCase("USA") || countryCode.equalsIgnoreCase("AUS")
				|| countryCode.equalsIgnoreCase("EGY") || countryCode.equalsIgnoreCase("HKG")
				|| countryCode.equalsIgnoreCase("PRK") || countryCode.equalsIgnoreCase("SGP")) {
			return true;
		}
		return false;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when the package is not installed, when the version lookup throws, or when its
	 * versionCode is below the fixed threshold.
	 */
	public static boolean isPlayServicesVersionSupported(Activity activity) {
		try {
			if (activity.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode >= 3136136) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes every account name to the debug log, then checks whether at least one account of the
	 * com.google type exists.
	 */
	public static boolean hasGoogleAccount(final Context context) {
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccounts();
		for (Account account : accounts) {
			CommonUtils.logDebug("DEBUG ACCOUNTS " + account.name);
		}
		return manager.getAccountsByType("com.google").length >= 1;
	}

	public static boolean hasEgoTimerAccount(final Context context) {

		// Returns false without touching AccountManager when PermissionHelper.checkPermission
		// rejects the context.
		if (!PermissionHelper.checkPermission(context, true)) {
			return false;
		}

		final Account[] accounts = AccountManager.get(context).getAccountsByType("com.selnevik.egoTimer.account");
		if (accounts.length < 1)
			return false;
		return true;
	}

	/**
	 * Avoids repeating the maker's name. Example: manufacturer "maker" with model "maker M1" gives
	 * "Maker M1"; with model "M1" it gives "Maker M1" as well.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest as it is; input that
	 * CommonUtils.isNotEmpty rejects becomes "".
	 */
	private static String capitalize(final String line) {
		if (!CommonUtils.isNotEmpty(line)) {
			return "";
		}
		char first = line.charAt(0);
		if (Character.isUpperCase(first)) {
			return line;
		} else {
			return Character.toUpperCase(first) + line.substring(1);
		}
	}

	public static float getDensity(Activity act) {
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	/**
	 * Returns the width in pixels for the current rotation, so the value changes when the device
	 * turns.
	 */
	public static int getScreenWidth(Activity act) {
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * Compares the build's app_platform string resource with a fixed value; a null resource gives
	 * false.
	 */
	public static boolean isAmazonPlatform(Context context) {
		String platform = context.getString(R.string.app_platform);
		return platform != null && platform.equals("amazon");
	}

	/**
	 * Returns "" when the package lookup throws or when versionName is null.
	 */
	public static String getAppVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();
		String res = "";
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			res = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return CommonUtils.nullToEmpty(res);
	}

	/**
	 * Listed from smallest to largest; getScreenSizeCategory picks one value.
	 */
	public enum ScreenSize {
		TinyPhone, SmallPhone, Phone, SevenInch, TenInch
	}

	/**
	 * Converts pixels to dp by dividing by density. Tablet classes come from the shorter side and
	 * phone classes from the longer side, with different thresholds for landscape and portrait.
	 */
	public static ScreenSize getScreenSizeCategory(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float density = metrics.density;
		// Example: 1080 by 1920 pixels at density 3 gives 360 by 640 dp. In portrait the shorter
		// side, 360, is below 600 and the longer side, 640, is above 540, so the result is Phone.
		float widthDp = widthPixels / density;
		float heightDp = heightPixels / density;
		float shortestDp = Math.min(widthDp, heightDp);
		// Landscape uses lower tablet thresholds, 670 and 550 dp, than portrait, which uses 720
		// and 600 dp.
		if (isLandscape(activity)) {
			if (shortestDp >= 670) {
				return ScreenSize.TenInch;
			}
			if (shortestDp >= 550) {
				return ScreenSize.SevenInch;
			}

			// Despite its name, this holds the longer side. At most 500 dp gives SmallPhone, and
			// at most 450 dp gives TinyPhone.
			float shortestDimension = Math.max(widthDp, heightDp);
			if (shortestDimension <= 500) {
				if (shortestDimension <= 450) {
					return ScreenSize.TinyPhone;
				}
				return ScreenSize.SmallPhone;
			}

		} else {
			if (shortestDp >= 720) {
				return ScreenSize.TenInch;
			}
			if (shortestDp >= 600) {
				return ScreenSize.SevenInch;
			}

			// The longer side decides the phone classes in portrait: at most 540 dp gives
			// SmallPhone, and at most 480 dp gives TinyPhone.
			float longestDdimension = Math.max(widthDp, heightDp);
			if (longestDdimension <= 540) {
				if (longestDdimension <= 480) {
					return ScreenSize.TinyPhone;
				}
				return ScreenSize.SmallPhone;
			}
		}

		// Screens that meet neither a tablet threshold nor a small-phone limit land here.
		return ScreenSize.Phone;
	}

	public static boolean isTenInch(Activity activity) {
		return getScreenSizeCategory(activity) == ScreenSize.TenInch;
	}

	/**
	 * Returns true for both the SevenInch and TenInch classes.
	 */
	public static boolean isTabletSize(Activity activity) {
		ScreenSize screenSize = getScreenSizeCategory(activity);
		if (screenSize == ScreenSize.SevenInch || screenSize == ScreenSize.TenInch) {
			return true;
		}
		return false;
	}

	public static boolean isPhone(Activity activity) {
		ScreenSize screenSize = getScreenSizeCategory(activity);
		// The plain Phone class is not counted here; only the two smaller classes return true.
		if (screenSize == ScreenSize.SmallPhone || screenSize == ScreenSize.TinyPhone) {
			return true;
		}
		return false;
	}

	public static boolean isTinyPhone(Activity activity) {
		ScreenSize screenSize = getScreenSizeCategory(activity);
		if (screenSize == ScreenSize.TinyPhone) {
			return true;
		}
		return false;
	}

	/**
	 * 0 and 8 are the values of SCREEN_ORIENTATION_LANDSCAPE and REVERSE_LANDSCAPE that
	 * getScreenOrientation returns.
	 */
	public static boolean isLandscape(Context context) {
		int orientation = getCurrentOrientation(context);
		if (orientation == 0) {
			return true;// landscape
		}
		if (orientation == 8) {
			return true;// reverse landscape
		}
		return false;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns true only when there is an active network and it reports connected; a null context
	 * gives false without any lookup.
	 */
	public static boolean isNetworkConnected(Context c) {
		if (c == null) {
			return false;
		}
		NetworkInfo activeNetwork = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected()) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true when the calendar provider has rows for the stored login email. An empty email
	 * returns false without a query.
	 */
	public boolean hasCalendarEvents() {
		CalendarProvider calProv = new CalendarProvider(context);
		String accName = new AppPrefs(context).getLoginEmail();
		if (CommonUtils.isNotEmpty(accName)) {
			// The cursor is closed after counting and before returning, on both the true and false
			// paths.
			Cursor cur = calProv.queryByAccountName(accName);
			if (cur != null) {
				int count = cur.getCount();
				cur.close();
				if (count > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only RINGER_MODE_SILENT counts, so vibrate mode returns false.
	 */
	public static boolean isSilentMode(Context ctx) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			return true;
		}
		return false;
	}

	/**
	 * Currency.getInstance throws IllegalArgumentException when the default locale has no
	 * supported country, for example a locale with only a language.
	 */
	public static Currency getDeviceCurrency() {
		return Currency.getInstance(Locale.getDefault());
	}

	/**
	 * Finds installed providers whose label equals the given text, and returns true when any of
	 * them has at least one placed instance.
	 */
	public static boolean hasWidget(Context context, String appwidgetlabel) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		List<AppWidgetProviderInfo> appWidgetInfos = appWidgetManager.getInstalledProviders();
		boolean hasWidgets = false;
		if (appWidgetInfos != null) {
			for (AppWidgetProviderInfo info : appWidgetInfos) {
				// Matching is by exact label text, so the label must match the string resource the
				// caller passes.
				if (info.label.equals(appwidgetlabel)) {
					if (appWidgetManager.getAppWidgetIds(info.provider).length > 0) {
						return true;
					}
				}
			}
		}
		return hasWidgets;
	}

	public static boolean hasAgendaWidget(Context context) {
		return hasWidget(context, context.getString(R.string.widget_agenda));
	}

	public static boolean hasWeekWidget(Context context) {
		return hasWidget(context, context.getString(R.string.widget_week));
	}

	public static boolean hasMonthWidget(Context context) {
		return hasWidget(context, context.getString(R.string.widget_month));
	}

	public static boolean hasListWidget(Context context) {
		return hasWidget(context, context.getString(R.string.widget_list));
	}

	/**
	 * Stops at the first widget type found, in the order list, week, month, agenda.
	 */
	public static boolean hasAnyWidget(Context context) {
		return hasListWidget(context) || hasWeekWidget(context) || hasMonthWidget(context)
				|| hasAgendaWidget(context);
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. For any other result it returns false.
	 */
	public static boolean checkPlayServices(Activity act) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		if (resultCode != ConnectionResult.SUCCESS) {
			// An error dialog with request code 1 is shown only for missing, outdated or disabled
			// Play Services; other failure codes return false silently.
			if (resultCode == ConnectionResult.SERVICE_MISSING
					|| resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
					|| resultCode == ConnectionResult.SERVICE_DISABLED) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, act, 1).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Tablets are screens whose shorter side is at least 600 dp; large tablets at least 720 dp,
	 * the thresholds getScreenSizeCategory uses in landscape. Without a context the system's
	 * display configuration is read.
	 */
	public static boolean isTablet() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isLargeTablet() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 720;
	}

	public static boolean isLargeTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 720;
	}

	public static boolean isSmallTablet(Context context) {
		// Returns true for a smallest width from 600 up to but not including 720 dp; for example
		// 650 gives true and 800 gives false.
		return isTablet(context) && !isLargeTablet(context);
	}

	/**
	 * Below API 23, Android grants permissions at install time rather than at run time.
	 */
	public static boolean isLegacyPermissionModel() {
		return !isSdkAtLeast23();
	}

	public boolean hasCalendarPermission() {
		return PermissionHelper.hasCalendarPermissions(context);
	}

	/**
	 * Returns false when the keyguard service is unavailable.
	 */
	public boolean isDeviceLocked() {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km != null && km.isKeyguardLocked();
	}

	/**
	 * True until the app has counted its first start on this device.
	 */
	public boolean isDeviceNew() {
		return new AppPrefs(context).getNumberOfStarts() == 0;
	}

	/**
	 * Reads the stored purchase (or an active promo code); nothing here grants it.
	 */
	public boolean isPremium() {
		AppPrefs prefs = new AppPrefs(context);
		return prefs.isPurchased() || prefs.isPromoCodeActive();
	}

	public boolean hasMenuButton() {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	/**
	 * Builds a temporary instance only to reach isPremium with the given context.
	 */
	public static boolean isProVersion(Context context) {
		return new DeviceUtils(context).isPremium();
	}

}
