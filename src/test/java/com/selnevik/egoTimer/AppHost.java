package com.selnevik.egoTimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimerLight.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the device for the app under Robolectric: starts a screen, answers its permission requests,
 * follows every activity a screen starts, and reports each screen (its visible texts, and a
 * screenshot when shotDir is set). Background work (AsyncTask) runs on its own threads; settle()
 * waits for it and runs what it hands back to the UI thread.
 */
public class AppHost {

    public boolean grantPermissions = true;
    public File shotDir;
    public PrintStream out = System.out;

    /** Every screen the host started, in order. */
    public final List<Activity> screens = new ArrayList<>();
    /** The last intent that left the app (the home screen, or a screen of another app). */
    public Intent leftWith;

    private int shotNr;

    /** Background work (AsyncTask) in flight, counted so that settle() waits for all of it. */
    private static final AtomicInteger pending = new AtomicInteger();
    /**
     * One thread, so background tasks never overlap.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    /**
     * A new install: the database helper, which the app keeps for the process, starts anew.
     * AsyncTasks run one after the other on a background thread, as on a device, and are counted.
     */
    public AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // Counted before it is queued, so settle() never sees zero between the hand-off and
            // the start.
            pending.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    // Released in finally, so a task that throws does not hold settle() for its
                    // full 20 seconds.
                    pending.decrementAndGet();
                }
            });
        });
        forgetDatabaseHelper();
    }

    /** The database helper that EgoTimerDatabase keeps for the process is let go: the next open makes a new one. */
    public static void forgetDatabaseHelper() {
        try {
            // Reaches the private static field by name. If the field is renamed, construction
            // fails with IllegalStateException.
            Field helper = EgoTimerDatabase.class.getDeclaredField("dbHelper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hook for the stand-ins in stubs/ that the start needs: the device's calendar and contacts
     * providers are registered, and the app's own server stand-in starts on this machine and the
     * app is pointed at it before any screen loads the sync classes (their URLs are fixed when
     * they load). The Google REST stand-in is started here too once it is written.
     */
    public static void startStubs() {
        com.selnevik.egoTimer.stubs.DeviceProviders.register();
        AppPrefs.setServerAddress(RuntimeEnvironment.getApplication(),
                com.selnevik.egoTimer.stubs.CloudServer.start());
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** One value of the first row the query finds in the app's database file (null when none). */
    public static String value(String sql, String... args) {
        // Opens the "data" file read-only for each call and always closes it.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("data")
                .getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            d.close();
        }
    }

    /** Starts the screen of the intent and follows the app until it rests on a screen or leaves. */
    public Activity run(Intent intent) {
        return follow(start(intent));
    }

    /** Follows the app from the screen until it rests on a screen or leaves. */
    public Activity follow(Activity current) {
        // At most 30 steps, so screens that keep starting each other still end.
        for (int step = 0; step < 30; step++) {
            settle();
            // A request just answered may start work or screens, so the loop settles again before
            // looking further.
            if (answerPermissionRequest(current)) {
                continue;
            }
            Intent next = nextStarted();
            // Each screen is reported before the app moves on from it.
            report(current);
            if (next == null) {
                return current;
            }
            Activity opened = open(next);
            if (opened == null) {
                return current;
            }
            current = opened;
        }
        return current;
    }

    /**
     * The screen the app opened last (the top of its stack); the system's permission screen,
     * which Robolectric records as a started activity, is left out.
     */
    public Intent nextStarted() {
        Intent next = null;
        Intent i;
        // The whole queue is drained, so older starts do not come back in a later step.
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            // Robolectric hands the started activities back newest first.
            if (next == null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                next = i;
            }
        }
        return next;
    }

    /** Builds and shows the activity an intent names, or records that the intent leaves the app. */
    public Activity open(Intent next) {
        Class<? extends Activity> type = activityClass(next);
        // An intent without a component, or one naming no activity class, counts as leaving the
        // app.
        if (type == null) {
            leftWith = next;
            out.println("== leaves the app: " + next);
            return null;
        }
        return start(next);
    }

    public Activity start(Intent intent) {
        Class<? extends Activity> type = activityClass(intent);
        // Needs an intent naming an activity class; otherwise type is null here.
        out.println("== " + type.getSimpleName());
        // a device gives a shown screen the window focus; the calendar builds its first page then
        Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        screens.add(activity);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Grants or denies the last permission request of the activity, as the user would. */
    public boolean answerPermissionRequest(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Robolectric keeps returning the last request, so answered ones are remembered and not
        // answered twice.
        if (request == null || answered.contains(request)) {
            return false;
        }
        answered.add(request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grantPermissions) {
            // Denial grants nothing, so the app's permission checks keep failing.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        out.println("== permissions " + (grantPermissions ? "granted" : "denied") + ": "
                + String.join(", ", request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

    /**
     * Runs the UI thread's queue (and what is due within a second, as the keyboard and adder
     * delays) and waits until no background task is left.
     */
    public void settle() {
        // The framework's own pool is watched too, for tasks run on it directly.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 20 seconds and returns even if work is still running.
        long until = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < until) {
            // Runs the due posts and those delayed up to a second. Longer delays wait for a later
            // round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (pending.get() == 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without reporting it.
                return;
            }
        }
    }

    /**
     * Settles until the query reads the value (at most 100 rounds, for work done on plain threads),
     * then once more; returns what the query reads then.
     */
    public String await(String value, String sql, String... args) {
        // value must not be null. A query that finds no row reads null and keeps the loop going
        // for all 100 rounds.
        for (int i = 0; i < 100 && !value.equals(value(sql, args)); i++) {
            settle();
        }
        settle();
        return value(sql, args);
    }

    /** Prints the visible texts of the screen and of its open dialogs and writes a screenshot. */
    public void report(Activity activity) {
        out.println("-- " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts(activity)));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && ownedBy(d, activity)) {
                List<String> t = new ArrayList<>();
                collect(d.getWindow().getDecorView(), t);
                out.println("-- dialog: " + String.join(" | ", t));
            }
        }
        if (shotDir != null) {
            // Numbered in order, e.g. the third screenshot of MainActivity is 03-MainActivity.png.
            shot(activity, new File(shotDir, String.format("%02d-%s.png", ++shotNr, activity.getClass().getSimpleName())));
        }
    }

    /** A dialog belongs to the screen whose context it was made with. */
    private static boolean ownedBy(Dialog dialog, Activity activity) {
        Context c = dialog.getContext();
        // Dialogs usually hold their activity inside a theme wrapper, so wrappers are unwrapped
        // down to an activity or the base.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c == activity;
    }

    public static List<String> texts(Activity activity) {
        List<String> t = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), t);
        return t;
    }

    private static void collect(View v, List<String> t) {
        // A hidden view hides its children too, so the whole branch is skipped.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            if (s != null && s.length() > 0) {
                t.add(s.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), t);
            }
        }
    }

    /** Draws the screen, with the dialogs over it, into a PNG. */
    public void shot(Activity activity, File file) {
        View root = activity.getWindow().getDecorView();
        // A screen that has not been laid out gives no file.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && ownedBy(d, activity)) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                // Dialogs are drawn centred over the screen.
                canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
            out.println("   screenshot " + file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the row of the shown list dialog that reads text. */
    public void pick(String text) {
        // Looks only in the newest dialog, which needs an llHolder. Rows must be direct TextView
        // children whose text matches exactly.
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.llHolder);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) {
                tap(row);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A finger tap on the view: down and up at its centre, through its touch and click handling. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // The centre in the view's own coordinates. Events go to the view itself, not through its
        // parents.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // Up comes 50 ms after down, short of a long press, so it counts as a click.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
