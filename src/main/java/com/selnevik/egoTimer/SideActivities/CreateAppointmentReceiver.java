/*
 * Creates a blank one-hour appointment starting now, opens it in EditAppointment, and finishes.
 * Where it is stored depends on AppPrefs. With the calendar provider enabled, it is inserted into
 * the default calendar through CalendarProvider. Otherwise it is added to the app database. If the
 * provider is enabled but no default calendar id is set, the activity finishes without creating
 * anything. onCreate opens the database and constructs an AppController before the appointment is
 * made.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class CreateAppointmentReceiver extends Activity {

    EgoTimerDatabase dbHelper;

    private void createAppointment() {
        long appId = 0;
        // The start is the current moment and the end is one hour later; for example, 14:05 gives
        // an end of 15:05.
        Calendar c = Calendar.getInstance();
        long startMillis = c.getTimeInMillis();
        c.add(Calendar.HOUR, 1);
        long endMillis = c.getTimeInMillis();

        AppPrefs prefs = new AppPrefs(this);

        if (prefs.isCalendarProviderEnabled()) {

            String calId = prefs.getDefaultCalendarId();

            if (CommonUtils.isNotEmpty(calId)) {
                CalendarProvider provider = new CalendarProvider(getApplicationContext());
                // A single space is passed as the title, and the new event id from the provider
                // becomes the row id that is opened.
                appId = provider.insert(provider.buildValues(" ", startMillis, endMillis, calId, 0), calId);
            } else {

                finish();
                return;
            }

        } else {

            // The database path stores formatted date strings rather than millis; the end is the
            // start plus 60 minutes in the same format.
            String column_addDateFrom = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
            String column_addDateTo = CommonUtils.addMinutesFormatted(60, column_addDateFrom, "yyyy-MM-dd HH:mm:ss", true);

            ArrayList CalEntryReminderArraylist = new ArrayList();

            // Saved with a single-space title, no reminders, a random color index and a white hex
            // color; the start string is passed a second time near the end of the argument list.
            appId = dbHelper.addAppointment(" ", "", "shared", "",
                    "", column_addDateFrom, "", "", column_addDateTo, "", "", "x", "", "false", "false", "false",
                    "false", "false", "false", "false", "", "", "", "", column_addDateFrom, Integer.toString(CommonUtils.randomColorIndex("noAlpha")), "#" + "FFFFFF",
                    CalEntryReminderArraylist, true, "", "");

        }

        openAppointment(String.valueOf(appId));

    }

    /**
     * Passes the id as "RowId" with origin "ShareReceiver", then finishes, so back navigation from
     * the editor skips this activity.
     */
    public void openAppointment(String rowid) {

        Intent openAddEditAppointment = new Intent(this, EditAppointment.class);

        Bundle bundle = new Bundle();
        bundle.putString("RowId", rowid);
        bundle.putString("origin", "ShareReceiver");
        openAddEditAppointment.putExtras(bundle);
        startActivity(openAddEditAppointment);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = new EgoTimerDatabase(this);
        dbHelper.open();

        new AppController(this);

        this.createAppointment();
    }

}
