/*
 * Lists the user's inactive tasks and, on request, makes the pending ones active again, optionally
 * deleting the selected ones. The button handler reads pendingTasks and selectedTasks. With both
 * non-empty it asks whether to delete the rest; otherwise it reopens directly.
 * runCleanupInBackground shows a loading screen and runs openToDoList, plus deleteSelected when
 * asked, on a worker thread. It then hands over to finishCleanup on the UI thread, which pushes
 * the TASKS change, may sync Google calendars, and closes the activity.
 */
package com.selnevik.egoTimer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Sync.GoogleSyncManager;
import com.selnevik.egoTimer.UI.TaskListFilter;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

public class InactiveTasks extends CleanupTasks {

	/**
	 * deleteRest chooses whether deleteSelected runs after the pending tasks are reopened; the
	 * loading layout replaces the list before the worker starts.
	 */
	public void runCleanupInBackground(final boolean deleteRest) {

		showLoading();

		new Thread(new Runnable() {
			public void run() {
				openToDoList();
				if (deleteRest) {

					deleteSelected();
				}
				// finishCleanup calls finish and builds a sync manager with this activity, so it
				// is posted back to the UI thread instead of running on the worker.
				InactiveTasks.this.runOnUiThread(new Runnable() {
					public void run() {
						finishCleanup();
					}
				});
			}
		}).start();
	}

	@Override
	public void finishCleanup() {
		appController.pushCloudChange(CloudSync2.SyncTable.TASKS);
		// Calendar sync runs only when the auto-sync preference is on; the activity finishes
		// either way.
		if (prefs.isAutoSyncGoogleCalendar()) {
			new GoogleSyncManager(this, false).syncCalendarsIfOnline();
		}
		finish();
	}

	@Override
	public void setupHeader() {
		// The inherited header setup runs first, then the title is overwritten with the
		// inactive-tasks string.
		super.setupHeader();
		TextView h = (TextView) findViewById(R.id.TextViewEditTask);
		h.setText(getString(R.string.InactiveTasks));
	}

	@Override
	public void setupButton() {
		TextView btn = (TextView) findViewById(R.id.btnCleanUp);
		ViewStyler.styleButtonText(btn);

		final int alphaBackground = ViewStyler.getAlphaBackground();
		int selectorBackground = ViewStyler.getSelectorBackground();

		// Both backgrounds and the default slop go to TouchFeedbackListener, and the button starts
		// on the alpha background.
		btn.setBackgroundResource(alphaBackground);

		btn.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {
					public void onResult(Object result) {
						// Three cases. With nothing pending, a toast is shown. With pending and
						// selected tasks, the user is asked. With pending tasks only, they are
						// reopened without deleting; for example, 2 pending and 0 selected calls
						// runCleanupInBackground(false).
						if (pendingTasks.size() > 0) {
							if (selectedTasks.size() > 0) {
								showActionDialog();
							} else {
								runCleanupInBackground(false);
							}
						} else {
							Toast.makeText(InactiveTasks.this,
									getString(R.string.NothingSelected),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, null, alphaBackground, selectorBackground,
				TouchFeedbackListener.defaultSlop));
	}

	@Override
	public void showActionDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this,
				ViewHelpers.getRobotoBold(this));
		// Yes reopens the pending tasks and deletes the selected ones; No only reopens. Each
		// answer starts the background work and then dismisses the dialog.
		dialog.setUseYesNo(true);
		dialog.createDialog(
				getString(R.string.QuestionDeleteTheRest),
				null,
				new ResultListener() {
					public void onResult(Object result) {
						runCleanupInBackground(true);
						dialog.dismiss();
					}
				}, new ResultListener() {
					public void onResult(Object result) {
						runCleanupInBackground(false);
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	@Override
	public void showLoading() {
		// The whole content view is swapped, so the task list is no longer on screen while the
		// worker runs; the status line is hidden.
		setContentView(R.layout.google_sync_loading);
		findViewById(R.id.txtStatus).setVisibility(View.GONE);
	}

	@Override
	public void readIntentExtras() {
		// prefs is created here because the orientation and later setup read it.
		prefs = new AppPrefs(this);
		setRequestedOrientation(prefs.getOrientationCode());

		setContentView(R.layout.cleanup_tasks);

		TextView buttonDescription = (TextView) findViewById(R.id.txtDescription);
		buttonDescription.setText(getString(R.string.SelectInactiveTasks));

		TextView btnCleanUp = ((TextView) findViewById(R.id.btnCleanUp));
		btnCleanUp.setText(getString(R.string.SetTasksActive));

		firstDayOfWeek = appController.getDayOfWeek(false);

		container = (LinearLayout) findViewById(R.id.llContainer);
		TextView h = (TextView) findViewById(R.id.TextViewEditTask);
		h.setText(getString(R.string.InactiveTasks));

		setupHeader();

		// The row count and filters are reset and the filter type set to inactive before loadTasks
		// runs.
		rowCount = 0;
		this.filterCategory = "";
		this.filterGoalId = "";
		cleanupFilter = "inactive";
		listState = TaskListFilter.FilterType.Inactive;
		loadTasks();

		// Both texts are forced to white after the list has been loaded.
		buttonDescription.setTextColor(Color.WHITE);
		btnCleanUp.setTextColor(Color.WHITE);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	/**
	 * Runs on the worker thread. For each pending id, the status is set to "newTask" and the task
	 * rescheduled; then its date is updated and it is rescheduled again. A single TASKS cloud push
	 * follows the loop.
	 */
	public void openToDoList() {
		for (String taskId : pendingTasks) {
			dbHelper.setTaskStatus(taskId, "newTask");
			appController.rescheduleTask(taskId, "newTask");
			dbHelper.updateTaskDate(taskId);
			appController.rescheduleTask(taskId, "newTask");
		}
		appController.pushCloudChange(CloudSync2.SyncTable.TASKS);
	}

}
