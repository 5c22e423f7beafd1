/*
 * Queues reminder maintenance as background work: callers pass an Intent to enqueueUpdate, and
 * onHandleWork reads its "what" extra to pick one ReminderManager action for the row id in
 * "app_rowId". "update" resets that row's reminders, "update_repeating_instances" reschedules
 * them, and "create" builds a new reminder entry from the other extras. An Intent with no "what",
 * an unknown one, or a missing required string does nothing.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.selnevik.egoTimer.Helpers.ReminderManager;

public class serviceReminderUpdater extends JobIntentService {

    /**
     * Set to a new ReminderManager at the start of each onHandleWork call, so it is null until the
     * first work item runs.
     */
    ReminderManager reminders;


    public static void enqueueUpdate(Context context, Intent intent) {
        // JobIntentService expects every enqueue for the same service class to use the same job
        // id, so this fixed value is shared by all callers.
        JobIntentService.enqueueWork(context, serviceReminderUpdater.class, 1008, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        final AppController app = new AppController(getApplicationContext());
        reminders = new ReminderManager(getApplicationContext());

        if (intent != null && intent.hasExtra("what")) {
            String what = intent.getStringExtra("what");
            if (what != null) {
                if (what.equals("update")) {
                    if (intent.hasExtra("app_rowId")) {
                        String app_rowId = intent.getStringExtra("app_rowId");
                        if (app_rowId != null) {
                            reminders.resetReminders(app_rowId, true);
                        }
                    }
                } else if (what.equals("update_repeating_instances")) {
                    if (intent.hasExtra("app_rowId")) {
                        String app_rowId = intent.getStringExtra("app_rowId");
                        if (app_rowId != null) {
                            reminders.rescheduleAll(app_rowId);
                        }
                    }
                } else if (what.equals("create")) {
                    String rowId = intent.getStringExtra("app_rowId");
                    String title = intent.getStringExtra("title");
                    // Missing numeric extras fall back to defaults instead of skipping creation: 5
                    // minutes here, and 0 for reminderStartMillis below.
                    int minutesBefore = intent.getIntExtra("minutesBefore", 5);
                    String table_type = intent.getStringExtra("table_type");
                    long reminderStartMillis = intent.getLongExtra("reminderStartMillis", 0);
                    String reminder_type = intent.getStringExtra("reminder_type");
                    String reminder_action = intent.getStringExtra("reminder_action");

                    // Only the string extras are checked, because the numeric ones always have
                    // defaults; if any of them is null the request is dropped silently.
                    if (rowId != null && title != null && table_type != null && reminder_type != null && reminder_action != null) {
                        reminders.createReminderEntry(rowId, title, minutesBefore, table_type, reminderStartMillis, reminder_type, reminder_action, true, -1L);
                    }
                }
            }
        }
    }
}
