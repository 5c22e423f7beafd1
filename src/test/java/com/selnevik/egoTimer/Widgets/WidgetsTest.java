package com.selnevik.egoTimer.Widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_2x2;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_3x3;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_4x2;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_4x3;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_Agenda;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_Day;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_List;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_Month;
import com.selnevik.egoTimer.Widgets.Configure.WidgetConfigure_Week;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_2x2;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_3x3;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_4x2;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_4x3;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Agenda;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Day;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_List;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Month;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Week;
import com.selnevik.egoTimerLight.R;

import calendar.provider.access.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The home-screen widgets as a launcher uses them (Robolectric's AppWidgetManager is the host): it
 * binds a widget id to a provider and starts the provider's configure screen, shows the views the app
 * hands AppWidgetManager, sends the pending intents a tap sends and serves the collection widgets'
 * rows from their RemoteViews services.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final AppHost host = new AppHost();
    private Application app;
    private EgoTimerDatabase db;
    private AppPrefs prefs;
    private CalendarProvider provider;
    private String calendarId;
    private ShadowAppWidgetManager widgets;
    /**
     * Each placed widget takes the next id from 1; the last test relies on its only widget getting
     * 1.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        AppHost.startStubs();
        app = RuntimeEnvironment.getApplication();
        // Calendar permissions are granted for every test; the last test takes them away again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        db = new EgoTimerDatabase(app);
        db.open();
        prefs = new AppPrefs(app);
        provider = new CalendarProvider(app);
        calendarId = Long.toString(provider.insertCalendar("Home", "Home", 0xff3366cc, "me@example.com", "cal-1"));
        // The new calendar becomes the default, so the events inserted into it are the ones the
        // widgets show.
        prefs.setDefaultCalendarId(calendarId);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Local time plusDays from now, on the hour: at(1, 10) is tomorrow at 10:00:00.000.
     */
    private static long at(int plusDays, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, plusDays);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A task of today, stored as the app stores it. */
    private String task(String title) {
        // Status "newTask" and a date of now make it one of today's tasks; returns the new row's
        // id as text.
        return Long.toString(db.addTask(title, "", "Dump", "newTask", 3, "", "", "x", "", "", "",
                CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true), false));
    }

    /** The launcher binds a new widget id to the provider and starts the configure screen with it. */
    private ActivityController<? extends Activity> place(Class<? extends AppWidgetProvider> providerClass,
            Class<? extends Activity> configure) {
        int id = nextId++;
        // The id is bound to the provider before the configure screen starts, which gets it in
        // EXTRA_APPWIDGET_ID.
        widgets.bindAppWidgetId(id, new ComponentName(app, providerClass));
        ActivityController<? extends Activity> c = Robolectric.buildActivity(configure,
                new Intent(app, configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        host.settle();
        return c;
    }

    /** Places a fixed-size widget and picks its view (a radio button of the configure screen). */
    private int placeAs(Class<? extends AppWidgetProvider> providerClass, Class<? extends Activity> configure,
            int radio) {
        Activity conf = place(providerClass, configure).get();
        // The radio button picks what the widget shows; OK finishes the configure screen.
        conf.findViewById(radio).performClick();
        conf.findViewById(R.id.btnOK).performClick();
        host.settle();
        return placed(conf);
    }

    /** The id the configure screen handed back with RESULT_OK. */
    private int placed(Activity conf) {
        assertTrue(conf.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        // A missing id comes back as -1, which no bound widget has.
        return shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    private String shown(int widgetId) {
        return texts(widgets.getViewFor(widgetId));
    }

    private static String texts(View v) {
        List<String> t = new ArrayList<>();
        collect(v, t);
        // Visible, non-empty texts in depth-first order, joined by " | ".
        return String.join(" | ", t);
    }

    private static void collect(View v, List<String> t) {
        // A view that is not VISIBLE is skipped with all its children, so text under a hidden
        // parent never counts.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            t.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), t);
            }
        }
    }

    /** A finger's tap on a view of a widget: its pending intent goes out and is delivered. */
    private void tap(View v) {
        // performClick returns false for a view with no click handler, so a view without a pending
        // intent fails here.
        assertTrue(v.performClick());
        host.settle();
    }

    /** The factory of a collection widget's RemoteViews service, as the host binds it, with fresh data. */
    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int widgetId) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(
                new Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Called before reading, as a host does, so the factory serves the data as it is now.
        factory.onDataSetChanged();
        return factory;
    }

    private List<View> rows(Class<? extends RemoteViewsService> service, int widgetId) {
        RemoteViewsService.RemoteViewsFactory factory = factory(service, widgetId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row is inflated into a throwaway FrameLayout parent.
            rows.add(factory.getViewAt(i).apply(app, new FrameLayout(app)));
        }
        return rows;
    }

    @Test
    public void fixedSizeWidgetsShowTheViewChosenOnPlacing() {
        provider.insertEvent("Dentist", at(0, 10), at(0, 11), calendarId);
        task("Water plants");

        int month = placeAs(WidgetProvider_4x3.class, WidgetConfigure_4x3.class, R.id.rbMonth);
        // The database records the chosen view for the widget id.
        assertEquals("Monthly", db.getAppWidgetType(Integer.toString(month)));
        // The message is everything the widget shows, so a failure prints it.
        assertTrue(shown(month), shown(month).contains("10:00 Dentist"));

        int week = placeAs(WidgetProvider_3x3.class, WidgetConfigure_3x3.class, R.id.rbWeek);
        assertTrue(shown(week), shown(week).contains("10:00 Dentist"));

        int list = placeAs(WidgetProvider_4x2.class, WidgetConfigure_4x2.class, R.id.rbList);
        assertTrue(shown(list), shown(list).contains("Dentist") && shown(list).contains("Water plants"));

        int agenda = placeAs(WidgetProvider_2x2.class, WidgetConfigure_2x2.class, R.id.rbAgenda);
        assertTrue(shown(agenda), shown(agenda).contains("Dentist"));
    }

    @Test
    public void resizableMonthWeekAndDayWidgetsShowTheAppointments() {
        provider.insertEvent("Dentist", at(0, 10), at(0, 11), calendarId);

        int month = placed(place(WidgetProvider_Month.class, WidgetConfigure_Month.class).get());
        assertTrue(shown(month), shown(month).contains("10:00 Dentist"));
        int week = placed(place(WidgetProvider_Week.class, WidgetConfigure_Week.class).get());
        assertTrue(shown(week), shown(week).contains("10:00 Dentist"));
        int day = placed(place(WidgetProvider_Day.class, WidgetConfigure_Day.class).get());
        assertTrue(shown(day), shown(day).contains("Dentist") && shown(day).contains("10:00 - 11:00"));
    }

    @Test
    public void listAndAgendaWidgetsServeTodaysTasksAndTheAgenda() {
        provider.insertEvent("Dentist", at(1, 10), at(1, 11), calendarId);
        task("Water plants");

        int list = placed(place(WidgetProvider_List.class, WidgetConfigure_List.class).get());
        assertTrue(texts(inList(RemoteViewService_List.class, list, "Water plants")).contains("Water plants"));

        int agenda = placed(place(WidgetProvider_Agenda.class, WidgetConfigure_Agenda.class).get());
        List<View> rows = rows(RemoteViewService_Agenda.class, agenda);
        // today's header, tomorrow's header and its appointment
        assertEquals(3, rows.size());
        assertTrue(texts(rows.get(2)), texts(rows.get(2)).contains("Dentist"));
    }

    @Test
    public void theMonthArrowsSwitchMonthForwardAndBack() {
        int month = placed(place(WidgetProvider_Month.class, WidgetConfigure_Month.class).get());
        Calendar c = Calendar.getInstance();
        String now = shown(month);

        // Forward once, then back twice: the month ends one before the current one, and c follows
        // the same steps.
        tap(widgets.getViewFor(month).findViewById(R.id.btnFwd));
        c.add(Calendar.MONTH, 1);
        assertTrue(shown(month), shown(month).startsWith(monthTitle(c)));

        tap(widgets.getViewFor(month).findViewById(R.id.btnBack));
        tap(widgets.getViewFor(month).findViewById(R.id.btnBack));
        c.add(Calendar.MONTH, -2);
        assertTrue(shown(month), shown(month).startsWith(monthTitle(c)));
        // The shown text must differ from before, since the month title does.
        assertFalse(now.equals(shown(month)));
    }

    private String monthTitle(Calendar c) {
        // The month name from AppController, then the year.
        return new com.selnevik.egoTimer.AppController(app).getMonthName(c.get(Calendar.MONTH), true) + " "
                + c.get(Calendar.YEAR);
    }

    @Test
    public void tickingATaskInTheListWidgetCompletesIt() {
        String id = task("Water plants");
        int list = placed(place(WidgetProvider_List.class, WidgetConfigure_List.class).get());

        // The red checkbox completes the task; the row is then read again from a fresh factory.
        tap(inList(RemoteViewService_List.class, list, "Water plants").findViewById(R.id.checkboxRed));

        assertEquals("completed", db.getTaskStatus(id));
        assertEquals(View.VISIBLE, inList(RemoteViewService_List.class, list, "Water plants").findViewById(R.id.checkboxCompleted).getVisibility());
    }

    /** The collection widget's row that shows the text, drawn into the widget's list as the host does. */
    private View inList(Class<? extends RemoteViewsService> service, int widgetId, String text) {
        ListView list = widgets.getViewFor(widgetId).findViewById(R.id.listView1);
        RemoteViewsService.RemoteViewsFactory factory = factory(service, widgetId);
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Marked as a collection child, as a host marks list rows, so its clicks go through
            // the list's pending intent template.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            View v = row.apply(app, list);
            if (texts(v).contains(text)) {
                try {
                    // ListView refuses plain addView, so the protected addViewInLayout is called;
                    // the row becomes a child of the list and its clicks can reach the template.
                    Method add = ViewGroup.class.getDeclaredMethod("addViewInLayout", View.class, int.class,
                            ViewGroup.LayoutParams.class);
                    add.setAccessible(true);
                    // Index -1 appends; the params are MATCH_PARENT wide and WRAP_CONTENT high.
                    add.invoke(list, v, -1, new AbsListView.LayoutParams(-1, -2));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return v;
            }
        }
        throw new AssertionError("the widget shows no " + text);
    }

    @Test
    public void tappingAnAppointmentOfTheAgendaWidgetOpensTheAppOnItsDay() {
        provider.insertEvent("Dentist", at(1, 10), at(1, 11), calendarId);
        int agenda = placed(place(WidgetProvider_Agenda.class, WidgetConfigure_Agenda.class).get());

        // a tap on a whole row of a list is the list's item click
        View row = inList(RemoteViewService_Agenda.class, agenda, "Dentist");
        // True only when something handled the item click.
        assertTrue(((ListView) row.getParent()).performItemClick(row, 0, 0));
        host.settle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("widget_dst_calendar", started.getStringExtra("fromWidget"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(at(1, 10));
        // Only the first ten characters, the yyyy-MM-dd of tomorrow, are compared.
        assertEquals(CommonUtils.formatCalendarWith(tomorrow, "yyyy-MM-dd"),
                started.getStringExtra("fromWidget_Date").substring(0, 10));
    }

    @Test
    public void tappingADayOfTheMonthWidgetOpensTheCalendarOnThatDay() {
        int month = placed(place(WidgetProvider_Month.class, WidgetConfigure_Month.class).get());
        ViewGroup grid = widgets.getViewFor(month).findViewById(R.id.llGrid);
        // the first week row after the weekday labels; its first cell
        View cell = ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
        String day = ((TextView) cell.findViewById(R.id.txtDay)).getText().toString();

        tap(cell);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("widget_dst_calendar", started.getStringExtra("fromWidget"));
        Activity landed = host.run(started);

        assertTrue(landed instanceof _Calendar);
        Calendar shown = ((_Calendar) landed).calendarHelper.getCalendar();
        // The opened calendar's day of the month equals the number shown in the tapped cell.
        assertEquals(day, Integer.toString(shown.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void changingATaskInTheAppRefreshesTheWidgets() {
        // Completed tasks are hidden in the list widget, so completing the task takes its row
        // away.
        prefs.setShowCompletedTasksListWidget(false);
        String id = task("Water plants");
        int list = placeAs(WidgetProvider_4x2.class, WidgetConfigure_4x2.class, R.id.rbList);
        assertTrue(shown(list), shown(list).contains("Water plants"));

        // Done before the edit, so the broadcasts sent while editing reach only the 4x2 provider.
        deliverExplicitBroadcastsOnlyTo(WidgetProvider_4x2.class);
        ActivityController<EditTask> editor = Robolectric.buildActivity(EditTask.class,
                new Intent(app, EditTask.class).putExtra("RowId", id)).setup();
        host.settle();
        AppHost.tap(editor.get().findViewById(R.id.imgTaskCheckbox));
        // The widget is checked after the editor has paused and stopped.
        editor.pause().stop();
        host.settle();

        assertEquals("completed", db.getTaskStatus(id));
        // The list starts with the Today heading and no longer shows the task.
        assertTrue(shown(list), shown(list).startsWith(app.getString(R.string.Today)));
        assertFalse(shown(list), shown(list).contains("Water plants"));
    }

    /**
     * A device hands an explicit broadcast to its component only; Robolectric hands it also to every
     * receiver whose filter has its action (all providers have APPWIDGET_UPDATE), so the host keeps
     * just the provider of the widget.
     */
    private void deliverExplicitBroadcastsOnlyTo(Class<? extends AppWidgetProvider> keep) {
        // Iterates over a copy, since unregistering changes the registered list.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (w.broadcastReceiver instanceof AppWidgetProvider && w.broadcastReceiver.getClass() != keep) {
                app.unregisterReceiver(w.broadcastReceiver);
            }
        }
    }

    @Test
    public void aResizableWidgetPlacedWithoutCalendarPermissionKeepsItsId() {
        // Without calendar permissions the configure screen still ends with RESULT_OK and hands
        // back the bound id, 1.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Activity conf = place(WidgetProvider_Month.class, WidgetConfigure_Month.class).get();
        assertEquals(1, placed(conf));
    }
}
