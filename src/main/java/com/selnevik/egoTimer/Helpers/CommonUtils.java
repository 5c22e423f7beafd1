package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimerLight.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers shared by the whole app: date strings in the stored forms, start and end of
 * day, week, month and year, day arithmetic and comparison, parsing with zero defaults, null and
 * empty strings, logging, colours and background work.
 *
 * Conventions used by the callers: dates are text in "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd",
 * "HH:mm"), months in year/month/day arguments are zero-based as in {@link Calendar}, columns
 * named dateGT hold GMT text, and a boolean "utc"/"gmt" flag next to a format selects GMT instead
 * of the device zone. A week flag of true means the week starts on Monday.
 */
public final class CommonUtils {

    public static final String TAG = "egoTimer";

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "HH:mm";

    /**
     * A fixed 24 hours. Millis arithmetic with it ignores DST changes, which is why calendar-day
     * comparisons go through dayNumber instead.
     */
    private static final long DAY_MILLIS = 86400000L;
    private static final int DEFAULT_EDIT_TEXT_MAX_LENGTH = 200;

    private static final Random RANDOM = new Random();
    /**
     * Threads are created as needed and reused, so work handed to runInBackground never waits
     * behind other work.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private CommonUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------------------

    public static void log(String message) {
        // String.valueOf turns a null message into "null", because Log throws on a null message.
        Log.i(TAG, String.valueOf(message));
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    // ---------------------------------------------------------------------------------------
    // Strings
    // ---------------------------------------------------------------------------------------

    public static boolean isNotEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }

    public static boolean hasText(CharSequence s) {
        return isNotEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String nonNull(String s) {
        return nullToEmpty(s);
    }

    public static String emptyIfNull(String s) {
        return nullToEmpty(s);
    }

    /** The first maxLength characters of s; null stays null. */
    public static String truncate(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength);
    }

    /** Text longer than maxLength is cut so that it ends in "..." within maxLength characters. */
    public static String truncateWithEllipsis(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        // With room for the dots ("abcdefgh", 5) gives "ab..."; with maxLength of 3 or less there
        // is no room, and the text is just cut.
        if (maxLength <= 3) {
            return s.substring(0, maxLength);
        }
        return s.substring(0, maxLength - 3) + "...";
    }

    public static String repeatSpaces(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static int countWhitespace(String s) {
        int count = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (Character.isWhitespace(s.charAt(i))) {
                    count++;
                }
            }
        }
        return count;
    }

    public static boolean isValidEmail(CharSequence email) {
        return isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** "1" or "true" (any case). */
    public static boolean isFlagSet(String value) {
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    /** Only the text "true", in any case. */
    public static boolean isTrue(String value) {
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    public static boolean isOne(int value) {
        return value == 1;
    }

    public static boolean intToBoolean(int value) {
        return value != 0;
    }

    /** "1" for true and "0" for false, the form {@link #isFlagSet} reads back. */
    public static String boolToFlag(boolean value) {
        return value ? "1" : "0";
    }

    public static String joinWithComma(List<String> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (String item : items) {
                // Null and empty items are skipped, so ["a", null, "", "b"] gives "a,b", with no
                // empty fields and no stray commas.
                if (isNotEmpty(item)) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(item);
                }
            }
        }
        return sb.toString();
    }

    /** Joins the non-empty parts with a comma, e.g. ("a", "") gives "a" and ("a", "b") "a,b". */
    public static String joinNonEmpty(String first, String second) {
        List<String> parts = new ArrayList<String>();
        parts.add(first);
        parts.add(second);
        return joinWithComma(parts);
    }

    /**
     * Splits a comma list, trims the entries and drops empty ones. An entry longer than
     * itemLength (dates written one after the other) is cut into pieces of itemLength.
     */
    public static List<String> splitCommaList(String s, int itemLength) {
        List<String> out = new ArrayList<String>();
        if (s == null) {
            return out;
        }
        for (String part : s.split(",")) {
            String p = part.trim();
            // With itemLength 19, "2024-03-05 09:00:002024-03-06 09:00:00" becomes two dates. An
            // itemLength of 0 or less keeps every entry whole.
            if (p.length() > itemLength && itemLength > 0) {
                out.addAll(splitEvery(p, itemLength));
            } else if (p.length() > 0) {
                out.add(p);
            }
        }
        return out;
    }

    /** Cuts s into pieces of length n; the last one may be shorter. */
    public static List<String> splitEvery(String s, int n) {
        List<String> out = new ArrayList<String>();
        if (s == null || n <= 0) {
            return out;
        }
        for (int i = 0; i < s.length(); i += n) {
            // Pieces are trimmed, and blank ones are dropped.
            String piece = s.substring(i, Math.min(s.length(), i + n)).trim();
            if (piece.length() > 0) {
                out.add(piece);
            }
        }
        return out;
    }

    /** Non-empty lines of the text. */
    public static List<String> splitLines(String s) {
        List<String> out = new ArrayList<String>();
        if (s != null) {
            // Splits on "\n" and "\r\n"; a lone "\r" stays inside the line.
            for (String line : s.split("\\r?\\n")) {
                if (line.trim().length() > 0) {
                    out.add(line);
                }
            }
        }
        return out;
    }

    /**
     * The dates of an exception line ("EXDATE:20240305T090000Z,...") as local
     * "yyyy-MM-dd HH:mm:ss" texts written one after the other, ready for splitEvery(s, 19).
     */
    public static String extractDates(String line) {
        if (line == null) {
            return "";
        }
        String body = line;
        // Everything up to the first colon (the property name and its parameters) is dropped; text
        // without a colon is read whole.
        int colon = body.indexOf(':');
        if (colon >= 0) {
            body = body.substring(colon + 1);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : body.split(",")) {
            String p = part.trim();
            if (p.length() == 0) {
                continue;
            }
            String local = fromCompactDate(p);
            // An entry that can't be read is left out rather than adding text.
            if (local.length() > 0) {
                sb.append(local);
            }
        }
        return sb.toString();
    }

    public static String readStream(InputStream in, String encoding) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The caller keeps ownership of in: it is read to the end here but not closed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    public static void limitEditTextLength(EditText editText) {
        setEditTextMaxLength(editText, DEFAULT_EDIT_TEXT_MAX_LENGTH);
    }

    public static void setEditTextMaxLength(EditText editText, int maxLength) {
        if (editText != null) {
            // setFilters replaces every filter the field had, not just an earlier length limit.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }
    }

    // ---------------------------------------------------------------------------------------
    // Numbers, parsing with zero defaults, random values
    // ---------------------------------------------------------------------------------------

    public static int parseIntOrZero(String s) {
        try {
            // null, blank, non-numeric and out-of-range text all give 0 (a null's trim throws and
            // is caught). " 42 " gives 42, "4.2" gives 0, "3000000000" gives 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseInt(String s) {
        return parseIntOrZero(s);
    }

    public static int toInt(String s) {
        return parseIntOrZero(s);
    }

    public static long parseLongOrZero(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static long parseLong(String s) {
        return parseLongOrZero(s);
    }

    public static long toLong(String s) {
        return parseLongOrZero(s);
    }

    public static long parseLongOrMinusOne(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            // -1 lets a caller tell unreadable text apart from a stored 0.
            return -1L;
        }
    }

    public static double parseDoubleOrZero(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0d;
        }
    }

    /** The number in s plus add, as text; text that is not a number counts as 0. */
    public static String addToNumericString(String s, long add) {
        // ("1000", 500) gives "1500"; ("x", 500) gives "500".
        return Long.toString(parseLongOrZero(s) + add);
    }

    public static String addMillis(String millis, long add) {
        return addToNumericString(millis, add);
    }

    /** 0 <= n < bound. */
    public static int randomInt(int bound) {
        // A bound of 0 or less is raised to 1, which always yields 0; nextInt would throw on it.
        return RANDOM.nextInt(Math.max(1, bound));
    }

    public static int getRandomInt(int bound) {
        return randomInt(bound);
    }

    /** True with the given chance in percent. */
    public static boolean isRandomPick(int percent) {
        // A percent of 0 or less is never picked; 100 or more is always picked.
        return RANDOM.nextInt(100) < percent;
    }

    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * A random index into the eight plain event colours of {@link #getBackgroundResources()}, the
     * value stored in a row's colour column.
     */
    public static int randomColorIndex(String palette) {
        // palette is not used; the index is always 0..7.
        return RANDOM.nextInt(8);
    }

    // ---------------------------------------------------------------------------------------
    // Rows, lists and SQL fragments
    // ---------------------------------------------------------------------------------------

    /**
     * OR of the routine-day columns for the given Calendar.DAY_OF_WEEK values; no day gives a
     * clause that is never true.
     */
    public static String buildRoutineWhereClause(List<Integer> daysOfWeek) {
        StringBuilder sb = new StringBuilder();
        if (daysOfWeek != null) {
            for (Integer day : daysOfWeek) {
                // A null entry, or a value outside the Calendar weekdays, adds no column.
                String column = routineColumn(day == null ? -1 : day);
                if (column != null) {
                    if (sb.length() > 0) {
                        sb.append(" OR ");
                    }
                    // The routine columns hold the text "true". [MONDAY, FRIDAY] gives "
                    // isRoutineMo='true' OR isRoutineFr='true' ".
                    sb.append(column).append("='true'");
                }
            }
        }
        if (sb.length() == 0) {
            // "1 = 2" is always false, so an empty day list matches no rows instead of leaving an
            // empty condition in the WHERE.
            return " 1 = 2 ";
        }
        // The ORs carry no parentheses, so a caller that ANDs this clause with others has to wrap
        // it.
        return " " + sb + " ";
    }

    private static String routineColumn(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                return "isRoutineMo";
            case Calendar.TUESDAY:
                return "isRoutineTu";
            case Calendar.WEDNESDAY:
                return "isRoutineWe";
            case Calendar.THURSDAY:
                return "isRoutineTh";
            case Calendar.FRIDAY:
                return "isRoutineFr";
            case Calendar.SATURDAY:
                return "isRoutineSa";
            case Calendar.SUNDAY:
                return "isRoutineSu";
            default:
                return null;
        }
    }

    /** The Calendar.DAY_OF_WEEK values met from start to end (each at most once, in order). */
    public static List<Integer> weekdaysInRange(Calendar start, Calendar end) {
        List<Integer> days = new ArrayList<Integer>();
        // Counting starts at the start of start's day, so a start at 23:00 still counts its own
        // weekday.
        Calendar c = copyAtDayStart(start);
        // At most seven days: a range of a week or more gives all seven, beginning with start's
        // weekday.
        for (int i = 0; i < 7 && !c.after(end); i++) {
            days.add(c.get(Calendar.DAY_OF_WEEK));
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return days;
    }

    /**
     * Reads an RRULE into the fields the editor keeps, in this order: repeat days (1 daily, 7
     * weekly, 30 monthly, 365 yearly), the flags Monday to Sunday ("true"/"false"), count, end
     * date (local "yyyy-MM-dd HH:mm:ss"), interval and the last-day-of-month flag. Missing parts
     * are "" (flags "false").
     */
    public static List<String> parseRRule(String rrule) {
        String repeatDays = "";
        String count = "";
        String until = "";
        String interval = "";
        boolean endOfMonth = false;
        boolean[] days = new boolean[7];
        // codes and days share the index, Monday first, which is also the order of the output
        // flags.
        String[] codes = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };

        String rule = nullToEmpty(rrule).trim();
        if (rule.startsWith("RRULE:")) {
            rule = rule.substring(6);
        }
        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            // Keys are case-insensitive but values are not: "FREQ=daily" sets no repeat.
            String key = part.substring(0, eq).trim().toUpperCase(Locale.US);
            String value = part.substring(eq + 1).trim();
            if (key.equals("FREQ")) {
                if (value.equals("DAILY")) {
                    repeatDays = "1";
                } else if (value.equals("WEEKLY")) {
                    repeatDays = "7";
                } else if (value.equals("MONTHLY")) {
                    // "30" and "365" mark monthly and yearly repeats; they are not exact day
                    // counts.
                    repeatDays = "30";
                } else if (value.equals("YEARLY")) {
                    repeatDays = "365";
                }
            } else if (key.equals("COUNT")) {
                count = value;
            } else if (key.equals("UNTIL")) {
                // An UNTIL that can't be read gives "".
                until = fromCompactDate(value);
            } else if (key.equals("INTERVAL")) {
                interval = value;
            } else if (key.equals("BYMONTHDAY")) {
                // Only "-1" sets the last-day flag; other BYMONTHDAY values are ignored.
                endOfMonth = value.equals("-1");
            } else if (key.equals("BYDAY")) {
                for (String d : value.split(",")) {
                    String code = d.trim();
                    // "1MO" / "-1FR" carry a position; the weekday is the last two letters.
                    if (code.length() >= 2) {
                        // "-1FR" gives "FR", and "1MO" gives "MO"; the position is dropped.
                        code = code.substring(code.length() - 2);
                    }
                    for (int i = 0; i < 7; i++) {
                        if (codes[i].equals(code)) {
                            days[i] = true;
                        }
                    }
                }
            }
        }

        // Index 0 is the repeat days, 1..7 the flags Monday..Sunday, 8 the count, 9 the end date,
        // 10 the interval and 11 the last-day flag. "RRULE:FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5" gives
        // ["7","true","false","true","false","false","false","false","5","","","false"].
        List<String> out = new ArrayList<String>();
        out.add(repeatDays);
        for (boolean d : days) {
            out.add(d ? "true" : "false");
        }
        out.add(count);
        out.add(until);
        out.add(interval);
        out.add(endOfMonth ? "true" : "false");
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Background work and device
    // ---------------------------------------------------------------------------------------

    public static void runInBackground(Runnable work) {
        // Nothing is returned, so the caller can't wait for the work or cancel it.
        BACKGROUND.execute(work);
    }

    public static int dpToPx(Context context, int dp) {
        return scaleToPx(dp, context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp, float density) {
        return scaleToPx(dp, density);
    }

    public static int scaleToPx(int dp, float density) {
        return ViewHelpers.scaleToPixels(density, dp);
    }

    public static boolean isEnglishLocale() {
        return DeviceUtils.isLanguageEnglish();
    }

    public static boolean isNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Prompts are shown in the daytime only, from 08:00 to 21:59 local time. */
    public static boolean canShowPrompts() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // 22:00 is already outside the window.
        return hour >= 8 && hour < 22;
    }

    /** "3 days", "2 weeks", "5 months", "1 year"; a negative count is past the deadline. */
    public static String describeDurationDays(Context context, int days) {
        if (days < 0) {
            return context.getString(R.string.PastTheDeadline);
        }
        // Counts are rounded down: 13 gives "1 week" and 59 gives "1 month". From 365 days on, the
        // Year string follows the count whatever the count is, e.g. 800 gives "2 " plus it.
        if (days < 7) {
            return days + " " + context.getString(days == 1 ? R.string.day : R.string.days);
        }
        if (days < 30) {
            int weeks = days / 7;
            return weeks + " " + context.getString(weeks == 1 ? R.string.week : R.string.weeks);
        }
        if (days < 365) {
            int months = days / 30;
            return months + " " + context.getString(months == 1 ? R.string.month : R.string.months);
        }
        int years = days / 365;
        return years + " " + context.getString(R.string.Year);
    }

    // ---------------------------------------------------------------------------------------
    // Colours
    // ---------------------------------------------------------------------------------------

    /** Perceived luminance (0..255) below the middle counts as dark. */
    public static boolean isDarkColorInt(int color) {
        // Pure green comes to about 149.7 and still counts as dark; grey #A0A0A0 (160) counts as
        // light.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 150;
    }

    public static boolean isDark(int color) {
        return isDarkColorInt(color);
    }

    /** Lifts the colour's HSV value to at least minBrightness percent. */
    public static int ensureMinBrightness(int color, float minBrightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The percent becomes an HSV value between 0 and 1, so 40 means 0.4. The value is only
        // raised, never lowered, and hue, saturation and alpha are kept.
        float min = minBrightness / 100f;
        if (hsv[2] < min) {
            hsv[2] = min;
        }
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int adjustColor(int color, float minBrightness) {
        return ensureMinBrightness(color, minBrightness);
    }

    /** Multiplies the HSV value by factor (0.8 gives a colour at 80% brightness). */
    public static int scaleColorBrightness(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Clamped to 0..1, so a factor above 1 can't push the value past full brightness.
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int darkenColor(int color, float factor) {
        return scaleColorBrightness(color, factor);
    }

    /** Opaque colour lifted to at least the given brightness, as used for colour chips. */
    public static int opaqueWithMinBrightness(int color, float minBrightness) {
        // Alpha is forced to 0xFF before the brightness is raised.
        return ensureMinBrightness(color | 0xFF000000, minBrightness);
    }

    /**
     * Reads a colour given as "#RRGGBB", "#AARRGGBB", the decimal text of a colour int, or six or
     * eight hex digits without '#' (digits alone count as decimal). Unreadable text gives 0.
     */
    public static int parseColor(String s) {
        if (s == null) {
            return 0;
        }
        String t = s.trim();
        try {
            if (t.startsWith("#")) {
                // Color.parseColor takes "#RRGGBB" and "#AARRGGBB" and throws on anything else,
                // which gives 0.
                return Color.parseColor(t);
            }
            // Checked before hex, so "123456" reads as decimal 123456, not as hex. The long is cut
            // to an int: "4294967295" gives 0xFFFFFFFF, and "-16777216" gives opaque black.
            if (t.matches("-?\\d+")) {
                return (int) Long.parseLong(t);
            }
            if (t.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
                return Color.parseColor("#" + t);
            }
            // 0 is transparent black, the same value as unreadable text, so the two can't be told
            // apart.
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Like {@link #parseColor} but always opaque. */
    public static int parseColorNoAlpha(String s) {
        // "#112233" gives 0xFF112233; unreadable text gives opaque black, 0xFF000000.
        return parseColor(s) | 0xFF000000;
    }

    public static int parseColorValue(String s) {
        return parseColor(s);
    }

    public static int normalizeColor(String s) {
        return parseColorNoAlpha(s);
    }

    /** "#RRGGBB". */
    public static String formatHexColor(int color) {
        // Alpha is dropped: 0x80FF8000 gives "#FF8000".
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    /** The twelve colour swatches of the full palette. */
    public static int[] getColorResources() {
        return new int[] { R.drawable.event_color_0, R.drawable.event_color_1, R.drawable.event_color_2,
                R.drawable.event_color_3, R.drawable.event_color_4, R.drawable.event_color_5,
                R.drawable.event_color_6, R.drawable.event_color_7, R.drawable.event_color_8,
                R.drawable.event_color_9, R.drawable.event_color_10, R.drawable.event_color_11 };
    }

    /** The first eight swatches: the plain event backgrounds. */
    public static int[] getBackgroundResources() {
        int[] all = getColorResources();
        int[] out = new int[8];
        // Swatches 0..7 of the twelve.
        System.arraycopy(all, 0, out, 0, 8);
        return out;
    }

    public static int[] getColorBackgrounds() {
        return getColorResources();
    }

    /**
     * The swatch for a stored colour index; with plainOnly only the eight plain backgrounds
     * count. An index outside the palette gives the default background.
     */
    public static int getBackgroundResource(int index, boolean plainOnly) {
        int[] palette = plainOnly ? getBackgroundResources() : getColorResources();
        // With plainOnly, index 9 gives the default background; without it, index 9 gives
        // event_color_9.
        if (index < 0 || index >= palette.length) {
            return R.drawable.bg_shape_app_blue;
        }
        return palette[index];
    }

    public static int getColorDrawableRes(int index, boolean plainOnly) {
        return getBackgroundResource(index, plainOnly);
    }

    // ---------------------------------------------------------------------------------------
    // Date text: parsing and formatting
    // ---------------------------------------------------------------------------------------

    private static SimpleDateFormat formatter(String pattern, TimeZone zone) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe and these helpers
        // also run on background threads. Locale.US keeps the digits and AM/PM in ASCII whatever
        // the device language, and strict parsing rejects dates such as "2024-02-30".
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setLenient(false);
        f.setTimeZone(zone);
        return f;
    }

    private static TimeZone zone(boolean gmt) {
        return gmt ? GMT : TimeZone.getDefault();
    }

    /** The pattern matching the length of a stored date text. */
    public static String getDatePattern(String date) {
        // Goes by trimmed length: 10 is a date, 5 "HH:mm", 8 "HH:mm:ss", 16 a date with minutes;
        // anything else, null and empty included, is a full date-time.
        int len = date == null ? 0 : date.trim().length();
        if (len == 10) {
            return DATE_FORMAT;
        }
        if (len == 5) {
            return TIME_FORMAT;
        }
        if (len == 8) {
            return "HH:mm:ss";
        }
        if (len == 16) {
            return "yyyy-MM-dd HH:mm";
        }
        return DATE_TIME_FORMAT;
    }

    public static String getDateFormat(String date) {
        return getDatePattern(date);
    }

    /**
     * Parses text in the given zone: with the pattern when it reads the whole text, else with the
     * pattern matching the text's length, else with the pattern reading the start of the text
     * (a date pattern on a date-time text gives the date). A time without a date is placed on
     * today's date in that zone. Returns null when the text can't be read.
     */
    private static Date parse(String text, String pattern, TimeZone zone) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.length() == 0) {
            return null;
        }
        // The attempts go in this order: the given pattern over the whole text, then the pattern
        // fitting the text's length, then the given pattern over the start of the text.
        // "2024-03-05 09:30" with DATE_TIME_FORMAT is read by length as "yyyy-MM-dd HH:mm".
        // "2024-03-05T09:30" with DATE_FORMAT fails both of the first two and is read from its
        // first ten characters.
        String byLength = getDatePattern(t);
        String used = null;
        Date d = null;
        if (pattern != null) {
            d = parseWhole(t, pattern, zone);
            used = pattern;
        }
        if (d == null) {
            d = parseWhole(t, byLength, zone);
            used = byLength;
        }
        if (d == null && pattern != null) {
            d = formatter(pattern, zone).parse(t, new ParsePosition(0));
            used = pattern;
        }
        // A pattern without a year reads a time only, which lands on 1970-01-01, so the date is
        // moved to today in the same zone: "09:30" read in GMT gives today at 09:30 GMT.
        if (d != null && !used.contains("y")) {
            Calendar today = Calendar.getInstance(zone);
            Calendar c = Calendar.getInstance(zone);
            c.setTime(d);
            c.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            d = c.getTime();
        }
        return d;
    }

    private static Date parseWhole(String text, String pattern, TimeZone zone) {
        ParsePosition pos = new ParsePosition(0);
        Date d = formatter(pattern, zone).parse(text, pos);
        // The whole text must be used, so trailing characters make this attempt fail.
        return d != null && pos.getIndex() == text.length() ? d : null;
    }

    private static String format(Date d, String pattern, TimeZone zone) {
        if (d == null) {
            // A null Date gives "", so every conversion of unreadable text returns "".
            return "";
        }
        return formatter(pattern, zone).format(d);
    }

    /** Text from one zone and pattern into another; unreadable text gives "". */
    private static String convert(String text, String inPattern, TimeZone inZone, String outPattern, TimeZone outZone) {
        return format(parse(text, inPattern, inZone), outPattern, outZone);
    }

    /** The current time in the pattern, in GMT when utc is set, else in the device zone. */
    public static String currentDateFormatted(String pattern, boolean utc) {
        return format(new Date(), pattern, zone(utc));
    }

    public static String getCurrentDateTime(String pattern, boolean utc) {
        return currentDateFormatted(pattern, utc);
    }

    public static String getNowString(String pattern, boolean utc) {
        return currentDateFormatted(pattern, utc);
    }

    public static String getCurrentDateString(String pattern, boolean utc) {
        return currentDateFormatted(pattern, utc);
    }

    public static String currentDateString(String pattern, boolean utc) {
        return currentDateFormatted(pattern, utc);
    }

    public static String getCurrentDate(String pattern, boolean utc) {
        return currentDateFormatted(pattern, utc);
    }

    public static String currentDateTime(String pattern, boolean utc) {
        return currentDateFormatted(pattern, utc);
    }

    public static String now(String pattern, boolean utc) {
        return currentDateFormatted(pattern, utc);
    }

    public static String nowFormatted(String pattern, boolean utc) {
        return currentDateFormatted(pattern, utc);
    }

    public static String formatNow(String pattern, boolean utc) {
        return currentDateFormatted(pattern, utc);
    }

    /** Now, local, "yyyy-MM-dd HH:mm:ss". */
    public static String currentDateTime() {
        return currentDateFormatted(DATE_TIME_FORMAT, false);
    }

    public static String getNow() {
        return currentDateTime();
    }

    public static String today() {
        return currentDateTime();
    }

    /** Now in GMT, "yyyy-MM-dd HH:mm:ss": the form stored in dateGT columns. */
    public static String currentUtcTimestamp() {
        return currentDateFormatted(DATE_TIME_FORMAT, true);
    }

    public static String getTimestamp() {
        return currentUtcTimestamp();
    }

    /** A field of the current date (e.g. Calendar.MONTH), in GMT when utc is set. */
    public static int getCalendarField(int field, boolean utc) {
        return Calendar.getInstance(zone(utc)).get(field);
    }

    /** Zero-based month, as Calendar.MONTH. */
    public static int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public static int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Days since 1970-01-01 in UTC. */
    public static int getDayNumberUtc() {
        // Counts UTC days, so near local midnight it can differ by one from the local date.
        return (int) (System.currentTimeMillis() / DAY_MILLIS);
    }

    public static int getTimeZoneOffsetSeconds(long millis) {
        // The offset includes DST at that moment; UTC+2 gives 7200.
        return TimeZone.getDefault().getOffset(millis) / 1000;
    }

    public static int getCalendarOffsetSeconds(Calendar c) {
        return c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000;
    }

    /**
     * Reads date text into a Calendar in the device zone. With utc set the text is a GMT time and
     * is converted; date-only text keeps its day. Unreadable text gives the current time.
     */
    public static Calendar parseCalendar(String text, String pattern, boolean utc) {
        // A date-only pattern is always read in the device zone, even with utc set. Otherwise
        // "2024-03-05" would read as midnight GMT and fall on March 4 anywhere west of GMT. A null
        // pattern counts as a date with a time.
        boolean dateOnly = pattern != null && !pattern.contains("H") && !pattern.contains("h");
        Date d = parse(text, pattern, zone(utc && !dateOnly));
        // Unreadable text leaves the Calendar at the current time.
        Calendar c = Calendar.getInstance();
        if (d != null) {
            c.setTime(d);
        }
        return c;
    }

    public static Calendar toCalendar(String text, String pattern, boolean utc) {
        return parseCalendar(text, pattern, utc);
    }

    public static Date parseDate(String text, String pattern, boolean utc) {
        // Never null: unreadable text gives the current time.
        return parseCalendar(text, pattern, utc).getTime();
    }

    /** Millis of a GMT text; unreadable text gives 0. */
    public static long parseUtcMillis(String text, String pattern) {
        Date d = parse(text, pattern, GMT);
        // 0 is also the real moment 1970-01-01 00:00:00 GMT; callers treat it as unreadable.
        return d == null ? 0L : d.getTime();
    }

    public static long parseToMillis(String text, String pattern) {
        return parseUtcMillis(text, pattern);
    }

    /** Millis of a local text; unreadable text gives 0. */
    public static long parseDateMillis(String text, String pattern) {
        // Read in the device zone, so the same text gives a different moment than parseUtcMillis
        // unless the device is on GMT.
        Date d = parse(text, pattern, TimeZone.getDefault());
        return d == null ? 0L : d.getTime();
    }

    public static boolean isParseable(String text, String pattern) {
        // The trimmed text must be exactly as long as the pattern, so "2024-3-5" fails
        // "yyyy-MM-dd".
        if (text == null || pattern == null || text.trim().length() != pattern.length()) {
            return false;
        }
        return parseWhole(text.trim(), pattern, TimeZone.getDefault()) != null;
    }

    /** Text of exactly the pattern's form that reads as a real date. */
    public static boolean isValidDate(String text, String pattern, boolean utc) {
        // utc is not used; the text is read in the device zone.
        return isParseable(text, pattern);
    }

    public static String formatCalendar(Calendar c, String pattern) {
        if (c == null) {
            return "";
        }
        // Formatted in the Calendar's own zone, not the device zone.
        return format(c.getTime(), pattern, c.getTimeZone());
    }

    public static String formatCalendarWith(Calendar c, String pattern) {
        return formatCalendar(c, pattern);
    }

    public static String calendarToString(Calendar c, String pattern) {
        return formatCalendar(c, pattern);
    }

    public static String formatDate(Calendar c, String pattern) {
        return formatCalendar(c, pattern);
    }

    /** "HH:mm:ss". */
    public static String formatTime(Calendar c) {
        return formatCalendar(c, "HH:mm:ss");
    }

    /** The moment of the Calendar in GMT, "yyyy-MM-dd HH:mm:ss". */
    public static String formatDateTimeInGmt(Calendar c) {
        return format(c.getTime(), DATE_TIME_FORMAT, GMT);
    }

    /** The start of the Calendar's day, expressed in GMT, "yyyy-MM-dd HH:mm:ss". */
    public static String getUtcBeginningOfDay(Calendar c) {
        // In UTC+2, the day 2024-03-05 gives "2024-03-04 22:00:00".
        return formatDateTimeInGmt(copyAtDayStart(c));
    }

    /** Converts text from one pattern to another, same zone; unreadable text gives "". */
    public static String convertDateFormat(String text, String inPattern, String outPattern) {
        TimeZone z = TimeZone.getDefault();
        return convert(text, inPattern, z, outPattern, z);
    }

    public static String convertFormat(String text, String inPattern, String outPattern) {
        return convertDateFormat(text, inPattern, outPattern);
    }

    public static String reformatDate(String text, String inPattern, String outPattern) {
        return convertDateFormat(text, inPattern, outPattern);
    }

    /** Brings date text into the pattern's form, e.g. "2024-03-05 09:30" to "2024-03-05 09:30:00". */
    public static String normalizeDate(String text, String pattern) {
        // The text is read by its length. "2024-03-05" with DATE_TIME_FORMAT gives "2024-03-05
        // 00:00:00". Unreadable text comes back as it is, and null becomes "".
        Date d = parse(text, null, TimeZone.getDefault());
        return d == null ? nullToEmpty(text) : format(d, pattern, TimeZone.getDefault());
    }

    /** GMT text (read by its length) to local text in outPattern; unreadable text gives "". */
    public static String formatDateFromUtc(String utcText, String outPattern) {
        // In UTC+2, GMT "2024-03-05 22:30:00" with DATE_TIME_FORMAT gives "2024-03-06 00:30:00".
        return convert(utcText, null, GMT, outPattern, TimeZone.getDefault());
    }

    public static String utcToLocal(String utcText, String outPattern) {
        return formatDateFromUtc(utcText, outPattern);
    }

    public static String fromGMT(String utcText, String outPattern) {
        return formatDateFromUtc(utcText, outPattern);
    }

    public static String formatStoredDate(String utcText, String outPattern) {
        return formatDateFromUtc(utcText, outPattern);
    }

    /** Local text to GMT text in the pattern; unreadable text gives "". */
    public static String formatDateInGmt(String localText, String pattern) {
        // The one pattern reads and writes. In UTC+2, "2024-03-05 01:00:00" gives "2024-03-04
        // 23:00:00".
        return convert(localText, pattern, TimeZone.getDefault(), pattern, GMT);
    }

    /** The Calendar's moment as GMT text in the pattern. */
    public static String formatDateInGmt(Calendar c, String pattern) {
        return format(c.getTime(), pattern, GMT);
    }

    public static String toGMT(String localText, String pattern) {
        return formatDateInGmt(localText, pattern);
    }

    public static String localToUtc(String localText, String pattern) {
        return formatDateInGmt(localText, pattern);
    }

    public static String toDatabaseDate(String localText, String pattern) {
        return formatDateInGmt(localText, pattern);
    }

    /** A stored GMT time ("HH:mm" or a full date) as local "HH:mm". */
    public static String gmtTimeToLocal(String utcText) {
        // A bare "HH:mm" is placed on today's date before shifting, so today's offset, DST
        // included, is the one applied.
        return formatDateFromUtc(utcText, TIME_FORMAT);
    }

    /** A local "HH:mm" as GMT "HH:mm" (today's offset). */
    public static String formatTimeInGmt(String localTime) {
        return formatDateInGmt(localTime, TIME_FORMAT);
    }

    /** "HH:mm" to "h:mm AM/PM"; text that is not a time is returned as it is. */
    public static String formatTimeTo12Hour(String time) {
        if (time == null) {
            return null;
        }
        // From longer text the "HH:mm" is taken out of its last eight characters, so "2024-03-05
        // 14:30:00" reads "14:30". Both reading and writing use GMT, so only the form changes:
        // "14:30" gives "2:30 PM".
        Date d = parse(time.length() > 5 ? time.substring(time.length() - 8, time.length() - 3) : time, TIME_FORMAT, GMT);
        if (d == null) {
            return time;
        }
        return format(d, "h:mm a", GMT);
    }

    public static String to12HourFormat(String time) {
        return formatTimeTo12Hour(time);
    }

    /** Millis in GMT text. */
    public static String formatMillisUtc(long millis, String pattern) {
        return format(new Date(millis), pattern, GMT);
    }

    public static String formatMillisInGmt(long millis, String pattern) {
        return formatMillisUtc(millis, pattern);
    }

    public static String formatMillisInGmt(String millis, String pattern) {
        // Unreadable millis text counts as 0, which gives 1970-01-01 00:00:00.
        return formatMillisUtc(parseLongOrZero(millis), pattern);
    }

    public static String millisToUtcDate(String millis, String pattern) {
        return formatMillisInGmt(millis, pattern);
    }

    public static String formatTimestamp(String millis, String pattern) {
        return formatMillisInGmt(millis, pattern);
    }

    /** Millis in local text. */
    public static String formatMillis(long millis, String pattern) {
        return format(new Date(millis), pattern, TimeZone.getDefault());
    }

    public static String millisToLocalDate(String millis, String pattern) {
        return formatMillis(parseLongOrZero(millis), pattern);
    }

    /** Local date fields (zero-based month) in the pattern. */
    public static String formatDateFromFields(int year, int month, int day, int hour, int minute, int second,
            String pattern) {
        return formatCalendar(createCalendar(year, month, day, hour, minute, second, 0), pattern);
    }

    public static String formatDate(int year, int month, int day, int hour, int minute, int second, String pattern) {
        return formatDateFromFields(year, month, day, hour, minute, second, pattern);
    }

    public static String formatDateTime(int year, int month, int day, int hour, int minute, int second,
            String pattern) {
        return formatDateFromFields(year, month, day, hour, minute, second, pattern);
    }

    /** Local date fields plus addMinutes, in the pattern. */
    public static String formatDateTime(int year, int month, int day, int hour, int minute, int second, int addMinutes,
            String pattern) {
        Calendar c = createCalendar(year, month, day, hour, minute, second, 0);
        c.add(Calendar.MINUTE, addMinutes);
        return formatCalendar(c, pattern);
    }

    /** Local date fields minus minusMinutes, in the pattern. */
    public static String formatDateFromFieldsMinusMinutes(int year, int month, int day, int hour, int minute,
            int second, int minusMinutes, String pattern) {
        return formatDateTime(year, month, day, hour, minute, second, -minusMinutes, pattern);
    }

    /** A local Calendar of the fields (zero-based month); the last argument is milliseconds. */
    public static Calendar createCalendar(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        // clear() keeps milliseconds and other fields of the current time out. The Calendar is
        // lenient, so fields out of range roll over: month 12 of 2024 gives January 2025.
        c.clear();
        c.set(year, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c;
    }

    /** Millis of the local fields plus addMinutes. */
    public static long buildCalendarMillis(int year, int month, int day, int hour, int minute, int second,
            int addMinutes) {
        Calendar c = createCalendar(year, month, day, hour, minute, second, 0);
        // Adding can cross days and months: 23:50 plus 20 minutes gives 00:10 the next day.
        c.add(Calendar.MINUTE, addMinutes);
        return c.getTimeInMillis();
    }

    public static long getMillis(int year, int month, int day, int hour, int minute, int second, int addMinutes) {
        return buildCalendarMillis(year, month, day, hour, minute, second, addMinutes);
    }

    /**
     * A field of the date in the text, plus add: "year", "month" (zero-based), "day" (of month),
     * "weekday" (Calendar.DAY_OF_WEEK), "hour", "minute".
     */
    public static int getDateFieldPlus(String text, String field, String pattern, int add) {
        Calendar c = parseCalendar(text, pattern, false);
        int value;
        // Any other field name, "day" included, gives the day of the month. ("2024-03-05",
        // "month", ..., 1) gives 3, that is March's zero-based 2 plus 1.
        if (field.equals("year")) {
            value = c.get(Calendar.YEAR);
        } else if (field.equals("month")) {
            value = c.get(Calendar.MONTH);
        } else if (field.equals("weekday")) {
            value = c.get(Calendar.DAY_OF_WEEK);
        } else if (field.equals("hour")) {
            value = c.get(Calendar.HOUR_OF_DAY);
        } else if (field.equals("minute")) {
            value = c.get(Calendar.MINUTE);
        } else {
            value = c.get(Calendar.DAY_OF_MONTH);
        }
        return value + add;
    }

    public static int parseYearFromString(String text) {
        // Null text or text shorter than four characters gives 0.
        return parseIntOrZero(text == null || text.length() < 4 ? "" : text.substring(0, 4));
    }

    /** The month of "yyyy-MM-dd..." text, zero-based. */
    public static int parseMonthFromString(String text) {
        // "2024-03-05" gives 2; text shorter than seven characters gives -1 (0 minus 1).
        return parseIntOrZero(text == null || text.length() < 7 ? "" : text.substring(5, 7)) - 1;
    }

    public static int parseDayFromString(String text) {
        return parseIntOrZero(text == null || text.length() < 10 ? "" : text.substring(8, 10));
    }

    /** A day of month 1..31, else 1. */
    public static int parseDayOfMonthOrDefault(String s) {
        int d = parseIntOrZero(s);
        // "0" and "32" both give 1.
        return d >= 1 && d <= 31 ? d : 1;
    }

    /** A number 1..31 (days, and months 1..12 read the same way), else 0. */
    public static int parseDayOfMonth(String s) {
        int d = parseIntOrZero(s);
        return d >= 1 && d <= 31 ? d : 0;
    }

    /** A four-digit year, else 0 (unknown year). */
    public static int parseYear(String s) {
        int y = parseIntOrZero(s);
        // A two-digit year such as "24" gives 0.
        return y >= 1000 && y <= 9999 ? y : 0;
    }

    /** A known year, else the current year. */
    public static int validYearOrDefault(int year) {
        return year >= 1000 && year <= 9999 ? year : currentYear();
    }

    /** Within 0..11. */
    public static int clampMonthIndex(int month) {
        return Math.max(0, Math.min(11, month));
    }

    /** Within 1..31. */
    public static int clampDayOfMonth(int day) {
        return Math.max(1, Math.min(31, day));
    }

    /** Local text as RRULE/EXDATE text: "yyyyMMdd'T'HHmmss'Z'" in UTC; a date only gives "yyyyMMdd". */
    public static String toCompactUtcDate(String localText) {
        if (localText == null) {
            return "";
        }
        String t = localText.trim();
        // A date alone is only stripped of its dashes, without a zone shift: "2024-03-05" gives
        // "20240305". With a time it is moved to UTC: in UTC+1, "2024-03-05 09:00:00" gives
        // "20240305T080000Z". Unreadable text gives "".
        if (t.length() == 10) {
            return t.replace("-", "");
        }
        return convert(t, null, TimeZone.getDefault(), "yyyyMMdd'T'HHmmss'Z'", GMT);
    }

    /** RRULE/EXDATE text ("yyyyMMdd'T'HHmmss'Z'", "yyyyMMdd'T'HHmmss", "yyyyMMdd") as local text. */
    private static String fromCompactDate(String compact) {
        String t = compact.trim();
        // A trailing "Z" means UTC, which is converted to local time. Eight digits are a date in
        // the device zone. A time without "Z" is a floating local time and is kept as it is.
        if (t.endsWith("Z")) {
            return convert(t, "yyyyMMdd'T'HHmmss'Z'", GMT, DATE_TIME_FORMAT, TimeZone.getDefault());
        }
        if (t.length() == 8) {
            return convert(t, "yyyyMMdd", TimeZone.getDefault(), DATE_FORMAT, TimeZone.getDefault());
        }
        return convert(t, "yyyyMMdd'T'HHmmss", TimeZone.getDefault(), DATE_TIME_FORMAT, TimeZone.getDefault());
    }

    /** An RFC 3339 date from Google ("2024-03-05T00:00:00.000Z") as GMT "yyyy-MM-dd HH:mm:ss". */
    public static String convertRfc3339Date(String rfc) {
        // Text shorter than ten characters comes back as it is, and null becomes "".
        if (rfc == null || rfc.length() < 10) {
            return nullToEmpty(rfc);
        }
        String t = rfc.trim();
        if (t.length() == 10) {
            // An all-day date gets midnight and no zone shift.
            return t + " 00:00:00";
        }
        try {
            Date d;
            if (t.endsWith("Z")) {
                // Fractions of a second are dropped before parsing: "2024-03-05T10:00:00.123Z"
                // gives "2024-03-05 10:00:00".
                String noMillis = t.replaceAll("\\.\\d+Z$", "Z");
                d = formatter("yyyy-MM-dd'T'HH:mm:ss'Z'", GMT).parse(noMillis);
            } else {
                String noMillis = t.replaceAll("\\.\\d+", "");
                // An offset form is moved to GMT: "2024-03-05T10:00:00+02:00" gives "2024-03-05
                // 08:00:00".
                d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(noMillis);
            }
            return format(d, DATE_TIME_FORMAT, GMT);
        } catch (ParseException e) {
            // Text that can't be read comes back trimmed but otherwise unchanged.
            return t;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Durations (RFC 2445 "P..." texts)
    // ---------------------------------------------------------------------------------------

    /** Millis of "P3600S", "PT1H30M", "P1D", "P2W"; null or unreadable text gives 0. */
    public static long parseIsoDurationMillis(String duration) {
        if (duration == null) {
            return 0L;
        }
        // Lower case is accepted, and a leading sign applies to the whole duration.
        String d = duration.trim().toUpperCase(Locale.US);
        int sign = 1;
        if (d.startsWith("-")) {
            sign = -1;
            d = d.substring(1);
        } else if (d.startsWith("+")) {
            d = d.substring(1);
        }
        if (!d.startsWith("P")) {
            return 0L;
        }
        long total = 0L;
        long number = 0L;
        boolean hasNumber = false;
        // "T" is skipped, so "M" means minutes in both the date and the time part: "P1M" is one
        // minute, not a month. "PT1H30M" gives 5,400,000; "P2W" gives 1,209,600,000; "-PT15M"
        // gives -900,000.
        for (int i = 1; i < d.length(); i++) {
            char ch = d.charAt(i);
            if (Character.isDigit(ch)) {
                number = number * 10 + (ch - '0');
                hasNumber = true;
            } else if (ch == 'T') {
                continue;
            } else {
                // A unit with no number in front of it, or an unknown unit such as "Y" in "P1Y",
                // makes the whole text 0.
                if (!hasNumber) {
                    return 0L;
                }
                switch (ch) {
                    case 'W':
                        total += number * 7 * DAY_MILLIS;
                        break;
                    case 'D':
                        total += number * DAY_MILLIS;
                        break;
                    case 'H':
                        total += number * 3600000L;
                        break;
                    case 'M':
                        total += number * 60000L;
                        break;
                    case 'S':
                        total += number * 1000L;
                        break;
                    default:
                        return 0L;
                }
                number = 0L;
                hasNumber = false;
            }
        }
        // Digits after the last unit are ignored: "P1DT5" gives one day.
        return sign * total;
    }

    public static long parseDuration(String duration) {
        return parseIsoDurationMillis(duration);
    }

    /** "P<seconds>S" for the span between the two millis. */
    public static String formatIsoDuration(long startMillis, long endMillis) {
        // Rounded to whole seconds: 1,499 ms gives "P1S" and 1,500 ms gives "P2S". An end before
        // the start gives a negative number after "P", e.g. "P-60S".
        return "P" + Math.round((endMillis - startMillis) / 1000.0) + "S";
    }

    /** "P<seconds>S" for the span between two GMT texts. */
    public static String getDurationString(String start, String end, String pattern) {
        // Text that can't be read counts as 0 millis.
        return formatIsoDuration(parseUtcMillis(start, pattern), parseUtcMillis(end, pattern));
    }

    // ---------------------------------------------------------------------------------------
    // Day arithmetic on text (wall-clock fields, no zone shift)
    // ---------------------------------------------------------------------------------------

    private static String addToText(int field, int amount, String text, String pattern) {
        // Read and written in GMT, so the wall-clock fields move without any DST jump: "2024-03-30
        // 12:00:00" plus one day always gives "2024-03-31 12:00:00".
        Date d = parse(text, pattern, GMT);
        if (d == null) {
            return "";
        }
        Calendar c = Calendar.getInstance(GMT);
        c.setTime(d);
        c.add(field, amount);
        // The result is written in the pattern even when the text was read by its length: (1,
        // "2024-03-05 09:00:00", "yyyy-MM-dd") gives "2024-03-06".
        return format(c.getTime(), pattern, GMT);
    }

    /** The date text moved by days, same pattern; unreadable text gives "". */
    public static String addDaysToDate(int days, String text, String pattern) {
        return addToText(Calendar.DAY_OF_YEAR, days, text, pattern);
    }

    public static String addDays(int days, String text, String pattern) {
        return addDaysToDate(days, text, pattern);
    }

    public static String shiftDate(int days, String text, String pattern) {
        return addDaysToDate(days, text, pattern);
    }

    /** The date text moved by minutes, same pattern; unreadable text gives "". */
    public static String addMinutesToDate(int minutes, String text, String pattern) {
        return addToText(Calendar.MINUTE, minutes, text, pattern);
    }

    /** As {@link #addMinutesToDate}; utc tells that the text is GMT (it is shifted as it stands). */
    public static String addMinutes(int minutes, String text, String pattern, boolean utc) {
        return addMinutesToDate(minutes, text, pattern);
    }

    public static String addMinutesFormatted(int minutes, String text, String pattern, boolean utc) {
        return addMinutesToDate(minutes, text, pattern);
    }

    /** Replaces the date part of a "yyyy-MM-dd ..." text by the date of newDate, keeping the time. */
    public static String replaceDatePart(String text, String newDate) {
        if (newDate == null || newDate.length() < 10) {
            return text;
        }
        if (text == null || text.length() < 10) {
            return newDate;
        }
        // ("2024-03-05 09:30:00", "2024-04-01") gives "2024-04-01 09:30:00". A short newDate
        // leaves the text unchanged; a short text is replaced by newDate whole.
        return newDate.substring(0, 10) + text.substring(10);
    }

    public static long addDaysToMillis(long millis, int days) {
        // Fixed 24-hour days: across a DST change the local clock time moves by an hour. days *
        // DAY_MILLIS is computed as a long.
        return millis + days * DAY_MILLIS;
    }

    public static long addDaysMillis(long millis, int days) {
        return addDaysToMillis(millis, days);
    }

    public static void addMonths(Calendar c, int months) {
        c.add(Calendar.MONTH, months);
    }

    /** Adds months; the day of month is clamped to the length of the target month. */
    public static void addMonthsClamped(Calendar c, int months) {
        // Calendar.add on MONTH already clamps the day: January 31, 2024 plus one month gives
        // February 29.
        addMonths(c, months);
    }

    // ---------------------------------------------------------------------------------------
    // Differences
    // ---------------------------------------------------------------------------------------

    /** Day number of a local calendar date (days since 1970-01-01), free of DST shifts. */
    private static long dayNumber(Calendar c) {
        // The local date fields are set on a GMT calendar, where every day is exactly DAY_MILLIS
        // long, so the division is exact. 2024-03-05 gives 19787.
        Calendar u = Calendar.getInstance(GMT);
        u.clear();
        u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return u.getTimeInMillis() / DAY_MILLIS;
    }

    private static Calendar calendarOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /** Calendar days from a to b (b later gives a positive count); "today" stands for now. */
    public static int daysFromDate(String a, String b, String pattern) {
        // "today" is the literal text. Other text that can't be read also counts as now.
        // ("2024-03-05 23:59:00", "2024-03-06 00:01:00") gives 1.
        Calendar ca = "today".equals(a) ? Calendar.getInstance() : parseCalendar(a, pattern, false);
        Calendar cb = "today".equals(b) ? Calendar.getInstance() : parseCalendar(b, pattern, false);
        return (int) (dayNumber(cb) - dayNumber(ca));
    }

    public static int getDaysBetween(String start, String end, String pattern) {
        return daysFromDate(start, end, pattern);
    }

    /** Calendar days between a and b, as a count (never negative). */
    public static long diffInDays(String a, String b, String pattern) {
        return Math.abs(daysFromDate(a, b, pattern));
    }

    public static int daysBetweenCalendars(Calendar a, Calendar b) {
        // Only the dates count, not the times, and the order doesn't matter.
        return (int) Math.abs(dayNumber(b) - dayNumber(a));
    }

    public static int daysBetween(long aMillis, long bMillis) {
        // Both millis are turned into local dates first.
        return daysBetweenCalendars(calendarOf(aMillis), calendarOf(bMillis));
    }

    /** Millis from start to end, both read in the pattern. */
    public static long getMillisBetween(String start, String end, String pattern) {
        // Both texts are read as GMT, so the result is the plain wall-clock difference, with no
        // DST hour added or lost.
        return parseUtcMillis(end, pattern) - parseUtcMillis(start, pattern);
    }

    public static long timeBetween(String start, String end, String pattern) {
        return getMillisBetween(start, end, pattern);
    }

    /** Millis between two "yyyy-MM-dd HH:mm:ss" texts, as a count. */
    public static long absMillisDifference(String a, String b) {
        return Math.abs(getMillisBetween(a, b, DATE_TIME_FORMAT));
    }

    // ---------------------------------------------------------------------------------------
    // Comparisons
    // ---------------------------------------------------------------------------------------

    /** a at or after b (both read in the pattern). */
    public static boolean isParsedDateOnOrAfter(String a, String b, String pattern) {
        // Unreadable text counts as 0, which is before any readable date.
        return parseUtcMillis(a, pattern) >= parseUtcMillis(b, pattern);
    }

    /** a strictly before b. */
    public static boolean isBefore(String a, String b, String pattern) {
        return parseUtcMillis(a, pattern) < parseUtcMillis(b, pattern);
    }

    /** a strictly before b; utc tells that both texts are GMT (the order is the same either way). */
    public static boolean isBefore(String a, String b, String pattern, boolean utc) {
        return isBefore(a, b, pattern);
    }

    public static boolean isEarlier(String a, String b, String pattern) {
        return isBefore(a, b, pattern);
    }

    /** The date of a is on or before the date of b; with strictlyBefore only an earlier date counts. */
    public static boolean isDateOnOrBefore(String a, String b, String pattern, boolean strictlyBefore) {
        // With a on Monday and b on Tuesday the result is true either way; on the same day it is
        // true only without strictlyBefore.
        int days = daysFromDate(a, b, pattern);
        return strictlyBefore ? days > 0 : days >= 0;
    }

    /** Both texts on the same calendar date. */
    public static boolean isSameDate(String a, String b, String pattern) {
        // The parse checks are needed because two unreadable texts both count as now and would
        // otherwise land on the same date.
        return daysFromDate(a, b, pattern) == 0 && isParseable(a, pattern) && isParseable(b, pattern);
    }

    public static boolean isSameDay(String a, String b, String pattern) {
        return isSameDate(a, b, pattern);
    }

    /** The (local) text falls on today's date. */
    public static boolean isToday(String text, String pattern) {
        Date d = parse(text, pattern, TimeZone.getDefault());
        return d != null && isToday(d.getTime());
    }

    /** The GMT "yyyy-MM-dd HH:mm:ss" text falls on tomorrow's local date (callers show "Tomorrow"). */
    public static boolean isTomorrow(String utcText) {
        Date d = parse(utcText, DATE_TIME_FORMAT, GMT);
        // Read as GMT but compared as local dates: in UTC+1, GMT "2024-03-05 23:30:00" is already
        // March 6.
        return d != null && dayNumber(calendarOf(d.getTime())) == dayNumber(Calendar.getInstance()) + 1;
    }

    /** The text (GMT when utc is set) is now or later. */
    public static boolean isDateOnOrAfter(String text, String pattern, boolean utc) {
        Date d = parse(text, pattern, zone(utc));
        // Now itself counts as on or after.
        return d != null && d.getTime() >= System.currentTimeMillis();
    }

    /** The text (GMT when utc is set) lies before now. */
    public static boolean isDatePassed(String text, String pattern, boolean utc) {
        Date d = parse(text, pattern, zone(utc));
        return d != null && d.getTime() < System.currentTimeMillis();
    }

    /** The GMT text falls on today's local date or earlier. */
    public static boolean isTodayOrBefore(String utcText, String pattern) {
        Date d = parse(utcText, pattern, GMT);
        // Unreadable or empty text counts as today or before.
        return d == null || dayNumber(calendarOf(d.getTime())) <= dayNumber(Calendar.getInstance());
    }

    private static long todayNumber() {
        return dayNumber(Calendar.getInstance());
    }

    /** The day is today or later; with strictlyAfter only later days count. */
    public static boolean isOnOrAfterToday(Calendar c, boolean strictlyAfter) {
        long day = dayNumber(c);
        return strictlyAfter ? day > todayNumber() : day >= todayNumber();
    }

    public static boolean isTodayOrLater(Calendar c, boolean strictlyAfter) {
        return isOnOrAfterToday(c, strictlyAfter);
    }

    /** The date (zero-based month) is today or later; with strictlyAfter only later days count. */
    public static boolean isDateOnOrAfterToday(int year, int month, int day, boolean strictlyAfter) {
        return isOnOrAfterToday(createCalendar(year, month, day, 0, 0, 0, 0), strictlyAfter);
    }

    public static boolean isDateInFuture(int year, int month, int day, boolean strictlyAfter) {
        return isDateOnOrAfterToday(year, month, day, strictlyAfter);
    }

    /** The day of year is after today, or today too when includeToday is set. */
    public static boolean isDayOfYearOnOrAfterToday(int year, int dayOfYear, boolean includeToday) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_YEAR, dayOfYear);
        // includeToday is turned into its opposite, strictlyAfter.
        return isOnOrAfterToday(c, !includeToday);
    }

    public static boolean isYearDayToday(int year, int dayOfYear) {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) == year && now.get(Calendar.DAY_OF_YEAR) == dayOfYear;
    }

    public static boolean isToday(Calendar c) {
        return dayNumber(c) == todayNumber();
    }

    public static boolean isToday(long millis) {
        return isToday(calendarOf(millis));
    }

    public static boolean isFutureMillis(long millis) {
        return millis > System.currentTimeMillis();
    }

    public static boolean isInFuture(long millis) {
        return isFutureMillis(millis);
    }

    /** The millis fall between the start and the end of today. */
    public static boolean isWithinTodayRange(long millis) {
        // Half-open: the start of tomorrow is not today. The range is 24 hours long even on a day
        // with a DST change.
        return millis >= startOfTodayMillis() && millis < startOfTodayMillis() + DAY_MILLIS;
    }

    /** The millis lie less than 24 hours from now. */
    public static boolean isWithinOneDay(long millis) {
        // Counts both directions, past and future.
        return Math.abs(System.currentTimeMillis() - millis) < DAY_MILLIS;
    }

    /** Today at hour:minute is later than now. */
    public static boolean isTimeAfterNow(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        // Compared in minutes of the day, seconds ignored; the current minute itself is not after
        // now.
        return hour * 60 + minute > now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    /** "HH:mm" a before "HH:mm" b. */
    public static boolean isTimeEarlier(String a, String b) {
        return minuteOfDay(a) < minuteOfDay(b);
    }

    private static int minuteOfDay(String time) {
        // Text shorter than five characters counts as 00:00; "09:05" gives 545.
        if (time == null || time.length() < 5) {
            return 0;
        }
        return parseIntOrZero(time.substring(0, 2)) * 60 + parseIntOrZero(time.substring(3, 5));
    }

    /** (unit, year) before (unit2, year2), where unit is a day, week or month of that year. */
    public static boolean isEarlierThan(int unit, int year, int unit2, int year2) {
        // The year is compared first, so (52, 2023) is earlier than (1, 2024).
        return year < year2 || (year == year2 && unit < unit2);
    }

    public static boolean isLaterThan(int unit, int year, int unit2, int year2) {
        return year > year2 || (year == year2 && unit > unit2);
    }

    public static boolean isEarlierOrEqual(int unit, int year, int unit2, int year2) {
        return !isLaterThan(unit, year, unit2, year2);
    }

    // ---------------------------------------------------------------------------------------
    // Start and end of day, week, month, year
    // ---------------------------------------------------------------------------------------

    public static Calendar copyCalendar(Calendar c) {
        // The clone keeps the time and zone, so changing the copy leaves the original as it was.
        return (Calendar) c.clone();
    }

    public static Calendar copyAtDayStart(Calendar c) {
        Calendar copy = copyCalendar(c);
        setStartOfDay(copy);
        return copy;
    }

    public static long toMillis(Calendar c) {
        return c.getTimeInMillis();
    }

    public static void setStartOfDay(Calendar c) {
        // HOUR_OF_DAY rather than HOUR, so afternoon times go back to midnight too.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    public static void clearTime(Calendar c) {
        setStartOfDay(c);
    }

    public static void normalizeCalendar(Calendar c) {
        setStartOfDay(c);
    }

    public static void setEndOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        // The day ends at 23:59:59.999, so a comparison with <= takes in the whole last second.
        c.set(Calendar.MILLISECOND, 999);
    }

    public static void setToEndOfDay(Calendar c) {
        setEndOfDay(c);
    }

    public static long startOfDayMillis(Calendar c) {
        return copyAtDayStart(c).getTimeInMillis();
    }

    public static long startOfTodayMillis() {
        return startOfDayMillis(Calendar.getInstance());
    }

    public static Calendar todayCalendar() {
        return copyAtDayStart(Calendar.getInstance());
    }

    /** Start of today, local "yyyy-MM-dd HH:mm:ss". */
    public static String todayString() {
        return formatCalendar(todayCalendar(), DATE_TIME_FORMAT);
    }

    public static String currentStartOfDay() {
        return todayString();
    }

    public static String getStartOfDayFormatted() {
        return todayString();
    }

    /** End of today, local "yyyy-MM-dd HH:mm:ss". */
    public static String currentEndOfDay() {
        Calendar c = Calendar.getInstance();
        setEndOfDay(c);
        return formatCalendar(c, DATE_TIME_FORMAT);
    }

    public static String formatEndOfDay() {
        return currentEndOfDay();
    }

    /** First day of the Calendar's week, 00:00; the week starts on Monday when mondayFirst is set. */
    public static void adjustToWeekStart(Calendar c, boolean mondayFirst) {
        int first = mondayFirst ? Calendar.MONDAY : Calendar.SUNDAY;
        // Sunday with mondayFirst goes (1 - 2 + 7) % 7 = 6 days back, to Monday; the +7 keeps the
        // number non-negative.
        int back = (c.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        c.add(Calendar.DAY_OF_YEAR, -back);
        setStartOfDay(c);
    }

    /** Last day of the Calendar's week, 23:59:59. */
    public static void adjustToWeekEnd(Calendar c, boolean mondayFirst) {
        adjustToWeekStart(c, mondayFirst);
        // Six days after the start is the last day of the same week.
        c.add(Calendar.DAY_OF_YEAR, 6);
        setEndOfDay(c);
    }

    public static void toWeekStart(Calendar c, boolean sundayFirst) {
        // The flag is inverted: toWeekStart(c, true) starts the week on Sunday.
        adjustToWeekStart(c, !sundayFirst);
    }

    public static void toWeekEnd(Calendar c, boolean sundayFirst) {
        adjustToWeekEnd(c, !sundayFirst);
    }

    private static String weekBound(boolean mondayFirst, int weeksFromNow, boolean end) {
        Calendar c = Calendar.getInstance();
        // WEEK_OF_YEAR moves by whole weeks, also across the end of the year.
        c.add(Calendar.WEEK_OF_YEAR, weeksFromNow);
        if (end) {
            adjustToWeekEnd(c, mondayFirst);
        } else {
            adjustToWeekStart(c, mondayFirst);
        }
        return formatCalendar(c, DATE_TIME_FORMAT);
    }

    /** Start of the current week, local "yyyy-MM-dd HH:mm:ss". */
    public static String formatWeekStartDateTime(boolean mondayFirst) {
        return weekBound(mondayFirst, 0, false);
    }

    /** End of the current week, local "yyyy-MM-dd HH:mm:ss". */
    public static String formatWeekEndDateTime(boolean mondayFirst) {
        return weekBound(mondayFirst, 0, true);
    }

    public static String formatNextWeekStart(boolean mondayFirst) {
        return weekBound(mondayFirst, 1, false);
    }

    public static String formatNextWeekEnd(boolean mondayFirst) {
        return weekBound(mondayFirst, 1, true);
    }

    public static String formatPreviousWeekStart(boolean mondayFirst) {
        return weekBound(mondayFirst, -1, false);
    }

    public static String formatPreviousWeekEnd(boolean mondayFirst) {
        return weekBound(mondayFirst, -1, true);
    }

    public static void setStartOfMonth(Calendar c) {
        // The day is set before the time is cleared; both leave the month as it is.
        c.set(Calendar.DAY_OF_MONTH, 1);
        setStartOfDay(c);
    }

    public static void toMonthStart(Calendar c) {
        setStartOfMonth(c);
    }

    public static void setEndOfMonth(Calendar c) {
        // getActualMaximum follows the Calendar's month and year: February 2024 gives 29.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        setEndOfDay(c);
    }

    public static void toMonthEnd(Calendar c) {
        setEndOfMonth(c);
    }

    public static void setStartOfYear(Calendar c) {
        // Day 1 of the year is January 1.
        c.set(Calendar.DAY_OF_YEAR, 1);
        setStartOfDay(c);
    }

    public static void setEndOfYear(Calendar c) {
        // December 31 exists every year, so the day never needs clamping.
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        setEndOfDay(c);
    }

    public static void setToYearEnd(Calendar c) {
        setEndOfYear(c);
    }

    private static String monthBound(int monthsFromNow, boolean end) {
        Calendar c = Calendar.getInstance();
        // Starting from the 1st keeps the month add from clamping the day.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsFromNow);
        if (end) {
            setEndOfMonth(c);
        } else {
            setStartOfMonth(c);
        }
        return formatCalendar(c, DATE_TIME_FORMAT);
    }

    public static String getStartOfMonthFormatted() {
        return monthBound(0, false);
    }

    public static String getEndOfMonthFormatted() {
        return monthBound(0, true);
    }

    public static String getPreviousMonthStart() {
        return monthBound(-1, false);
    }

    public static String getPreviousMonthEnd() {
        return monthBound(-1, true);
    }

    public static String getStartOfYearFormatted() {
        Calendar c = Calendar.getInstance();
        setStartOfYear(c);
        return formatCalendar(c, DATE_TIME_FORMAT);
    }
}
