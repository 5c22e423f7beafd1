/*
 * Handles confirmation of the postpone dialog: it shows loading and applies the tapped rows'
 * changes on the calling thread, then starts a PostponeWorker for the remaining tasks and closes
 * the dialog.
 */
package com.selnevik.egoTimer;

import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ReminderDialog;

class PostponeCallback implements ResultListener {
    final CleanupTasks tasks;
    final IntervalHelper intervalHelper;
    final ReminderDialog dialog;

    PostponeCallback(CleanupTasks tasks, IntervalHelper intervalHelper, ReminderDialog dialog) {
        this.tasks = tasks;
        this.intervalHelper = intervalHelper;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Object pos) {
        tasks.showLoading();
        tasks.applyPendingChanges(true, true, true);

        new Thread(new PostponeWorker(this)).start();

        dialog.cancel();
    }
}
