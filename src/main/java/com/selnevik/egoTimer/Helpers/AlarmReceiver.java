/*
 * Handles a scheduled reminder broadcast by copying its extras into fields and showing the
 * reminder through ReminderAlertReceiver. Absent or null string extras become empty strings, so
 * showReminder always gets a non-null title and note.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimer.SideActivities.ReminderAlertReceiver;

public final class AlarmReceiver extends BroadcastReceiver {

    /**
     * All of these are reassigned on each onReceive, so their initial values never reach
     * showReminder.
     */
    private AppPrefs settings;
    private String title = "";
    private String note = "";
    private String targetClass = "";
    private int alarmId = -1;
    private long eventId;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.settings = new AppPrefs(context);
        Bundle bundle = intent.getExtras();
        String titleExtra = "";
        // The hasExtra check guards the Bundle read, so an intent with no extras never reads from
        // a null bundle.
        if (intent.hasExtra("title")) {
            String stringExtra = bundle.getString("title");
            if (stringExtra != null) {
                titleExtra = stringExtra;
            }
        }
        this.title = titleExtra;
        String noteExtra = "";
        if (intent.hasExtra("note")) {
            String stringExtra = bundle.getString("note");
            if (stringExtra != null) {
                noteExtra = stringExtra;
            }
        }
        this.note = noteExtra;
        // A missing event_id gives 0.
        this.eventId = intent.hasExtra("event_id") ? bundle.getLong("event_id") : 0L;
        String targetClassExtra = "";
        if (intent.hasExtra("targetClass")) {
            String stringExtra = bundle.getString("targetClass");
            if (stringExtra != null) {
                targetClassExtra = stringExtra;
            }
        }
        this.targetClass = targetClassExtra;
        // Reads with a default of 0, so the -1 initial value is replaced even when the extra is
        // absent.
        this.alarmId = intent.getIntExtra(ReminderAlert.ALARM_ID_KEY, 0);
        // Only the presence of nosound counts; its value is not read.
        boolean noNotify = intent.hasExtra("nosound");
        // Cloud mode and local mode show the reminder alike (the reminder mode picks notification
        // or alert), with the same arguments and the same false flag.
        if (this.settings.isAutoSyncCloud()) {
            ReminderAlertReceiver.showReminder(this.title, this.note, context, this.settings, noNotify, false, this.eventId);
            return;
        }
        ReminderAlertReceiver.showReminder(this.title, this.note, context, this.settings, noNotify, false, this.eventId);
    }

}
