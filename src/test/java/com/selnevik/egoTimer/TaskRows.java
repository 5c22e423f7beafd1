package com.selnevik.egoTimer;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import org.robolectric.shadows.ShadowDialog;

/**
 * Tasks the task-list tests make through the app's database, their rows read back from the file,
 * and the touches a finger makes on the list screens.
 */
class TaskRows {

    final EgoTimerDatabase db;

    TaskRows(Context context) {
        // The database is opened once here and shared by every helper.
        db = new EgoTimerDatabase(context);
        db.open();
    }

    /** The stored (UTC) time of now plus the days, as the app writes dateGT. */
    static String daysFromNow(int days) {
        // Adds whole days to the current time in the stored format. For example, 7 gives the same
        // clock time one week later, and -1 gives yesterday.
        return CommonUtils.addDaysToDate(days, CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true),
                "yyyy-MM-dd HH:mm:ss");
    }

    String add(String title, int priority, String category, int days) {
        // Every task is a new "Dump" task due the given number of days from now; only title,
        // priority and category vary.
        return Long.toString(db.addTask(title, "", "Dump", "newTask", priority, category, "", "x", "", "", "",
                daysFromNow(days), false));
    }

    String get(String id, String column) {
        // column is pasted into the SQL, so it may be an expression such as substr(dateGT, 1, 10).
        // Only the id is bound as an argument.
        return AppHost.value("SELECT " + column + " FROM tasks WHERE _id=?", id);
    }

    int count(String where, String... args) {
        // where is pasted into the SQL too. "1" counts every row.
        return Integer.parseInt(AppHost.value("SELECT COUNT(*) FROM tasks WHERE " + where, args));
    }

    /** Waits, running the UI thread, until the task's column holds the value (work done on plain threads). */
    String await(AppHost host, String id, String column, String value) {
        // Returns the column's value once it equals value. Use this where the app writes from
        // threads the UI loop does not wait for.
        return host.await(value, "SELECT " + column + " FROM tasks WHERE _id=?", id);
    }

    /** A stroke of the finger from (x1, y1) to (x2, y2) in the view's coordinates. */
    static void stroke(View v, float x1, float y1, float x2, float y2) {
        // All events share the down time t, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // There are ten moves 10 ms apart, then the up at 120 ms. For example, going from x 10 to
        // x 70, the moves land at 16, 22, … 70.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** The view under root whose text is exactly the given one, or null. */
    static View withText(View root, String text) {
        // Text is trimmed before the comparison, and the search is depth-first, so the first match
        // wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the latest dialog that shows the text. */
    static void choose(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // withText returns null when no view shows the text.
        AppHost.tap(withText(d.getWindow().getDecorView(), text));
    }
}
