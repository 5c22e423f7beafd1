/*
 * Moves a whole set of tasks by the same number of days, so that the earliest one lands on a date
 * the user picks. The set is either a goal's tasks or a category's unassigned tasks. The source
 * field chooses the set, and setGoalId or setCategoryName must be called first to give the
 * matching key. The flow runs from showDatePicker to shiftTasksByDate, then to a confirm dialog
 * showing the task count, then to shiftTasksAsync. That method does the database work off the UI
 * thread, then dismisses the dialog and notifies the callback. updateDateDescription separately
 * shows how soon the earliest task starts.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.DatePickerDialogs;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

public class ShiftTasks {
	
	Activity activity;
	TaskSource source;
	AppController controller;
	String categoryName;
	String goalId;
	AppPrefs prefs;
	EgoTimerDatabase db;
	int dialogWidth;
	long cloudUserId;
	ResultListener callback;
	/**
	 * Reused by getTaskCountText, which empties it at the start of each call.
	 */
	StringBuffer textBuffer = new StringBuffer();

	public enum TaskSource {
		Goal, Category

	}

	public ShiftTasks(Activity activity, TaskSource source, AppController controller, AppPrefs prefs, EgoTimerDatabase db,
			int dialogWidth, ResultListener callback) {
		this.activity = activity;
		this.source = source;
		this.controller = controller;
		this.prefs = prefs;
		this.db = db;
		this.dialogWidth = dialogWidth;
		this.callback = callback;

		// The cloud user id is passed to every task query, so the queries are scoped by that value.
		cloudUserId = prefs.getCloudUserId();

		
	}

	private void shiftTasksByDate(int day, int month, int year, int taskCount) {
		// Turns the picked fields into the same yyyy-MM-dd HH:mm:ss pattern that task dateGT
		// values use, so the two can be compared in days.
		String newDate = CommonUtils.formatDateFromFieldsMinusMinutes(year, month, day, 10, 0, 0, 0, "yyyy-MM-dd HH:mm:ss");

		logDebug("NEW DATE GT " + newDate);

		confirmShiftTasks(newDate, taskCount);

	}

	private static void logDebug(Object msg) {
		Log.v("ShiftTasks", msg.toString());
	}

	/**
	 * The confirm listener does not dismiss the dialog; onPostExecute does that once the shift has
	 * finished. Cancel only dismisses.
	 */
	private void confirmShiftTasks(final String newDate, int taskCount) {

		final String title = activity.getString(R.string.ConfirmShiftTasks);
		String msg = getTaskCountText(taskCount);

		final ConfirmDialog dialog = new ConfirmDialog(activity, ViewHelpers.getDisplayWidth(activity));
		dialog.createDialog(title, msg, new ResultListener() {

			@Override
			public void onResult(Object ret) {

				shiftTasksAsync(newDate, callback, dialog);
			}

		}, new ResultListener() {

			@Override
			public void onResult(Object ret) {

				dialog.dismiss();

			}

		});

		dialog.show();

	}

	private void shiftTasksAsync(final String newDate, final ResultListener callback, final ConfirmDialog dialog) {
		
		// doInBackground runs the database updates off the UI thread. onPostExecute runs on the UI
		// thread and calls callback with no null check, so the callback must be set.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				shiftAllTasks(newDate);

				return "";
			}

			@Override
			protected void onPostExecute(String v) {

				dialog.dismiss();
				callback.onResult(null);

			}
		}.execute();
	}

	/**
	 * Adds taskGap days to this task's own date, so the spacing between tasks is kept. It then
	 * resets the status to "newTask" and reschedules with "ppp" when isDateOnOrAfter holds for the
	 * new date, or with "newTask" otherwise.
	 */
	private void shiftTask(String taskId, String dateGT, int taskGap) {

		String newDate = CommonUtils.addDaysToDate(taskGap, dateGT, "yyyy-MM-dd HH:mm:ss");

		db.updateTaskDateGT(taskId, newDate);

		db.setTaskStatus(taskId, "newTask");

		if (CommonUtils.isDateOnOrAfter(newDate, "yyyy-MM-dd HH:mm:ss", true)) {
			controller.rescheduleTask(taskId, "ppp");
		} else {
			controller.rescheduleTask(taskId, "newTask");
		}

	}
	

	/**
	 * Asks for the rows sorted by dateGT ascending and reads dateGT from the cursor. If there is
	 * no cursor or no rows, it keeps the current UTC timestamp.
	 */
	private String getNextTaskDate() {
		Cursor c = null;
		if (source == TaskSource.Goal) {
			c = db.getTasksByGoal(goalId, "dateGT ASC", cloudUserId);
		} else if (source == TaskSource.Category) {
			c = db.getUnassignedTasks(categoryName, "dateGT ASC", cloudUserId);
		}

		String dateGT = CommonUtils.currentUtcTimestamp();
		if (c != null) {

			if (c.getCount() > 0) {

				int i = c.getColumnIndex("dateGT");
				dateGT = c.getString(i);
			}

			c.close();
		}

		return dateGT;
	}
	

	private String getTextTaskDateDescription() {

		String nextTaskDate = getNextTaskDate();
		logDebug("getTextTaskDateDescription " + nextTaskDate);
		String ret = "";

		if (CommonUtils.isNotEmpty(nextTaskDate)) {

			String weeks = "";
			// A date for which isDateOnOrAfter holds reads as Tomorrow or as a described day
			// count, and a PastTheDeadline result is shown as Today. Any other date reads as
			// Today.
			if (CommonUtils.isDateOnOrAfter(nextTaskDate, "yyyy-MM-dd HH:mm:ss", true)) {
				if (CommonUtils.isTomorrow(nextTaskDate)) {
					weeks = activity.getString(R.string.Tomorrow);
				} else {
					String today = "today";
					int diffUnits = CommonUtils.daysFromDate(today, nextTaskDate, "yyyy-MM-dd HH:mm:ss");
					weeks = CommonUtils.describeDurationDays(activity, diffUnits);

					if (weeks.equals(activity.getString(R.string.PastTheDeadline))) {
						weeks = activity.getString(R.string.Today);
					}
				}
			} else {
				weeks = activity.getString(R.string.Today);
			}

			// The text stays empty when no duration text was produced, which makes
			// updateDateDescription hide the view.
			if (CommonUtils.isNotEmpty(weeks)) {
				ret = activity.getString(R.string.FirstTaskStartsIn) + ": " + weeks;
			}

		}

		return ret;
	}

	private void shiftAllTasks(String newDate) {

		// For example, if the earliest task is on day 5 and the picked date is day 12, taskGap is
		// 7, and every task moves 7 days later.
		String nextTaskDate = getNextTaskDate();

		// days to shift, positive when the new date is later
		int taskGap = CommonUtils.daysFromDate(nextTaskDate, newDate, "yyyy-MM-dd HH:mm:ss");

		Cursor c = null;

		// Unlike getNextTaskDate, any source other than Goal is treated as Category here, and no
		// sort order is passed.
		if (source == TaskSource.Goal) {
			c = db.getTasksByGoal(goalId, "", cloudUserId);
		} else {
			c = db.getUnassignedTasks(categoryName, "", cloudUserId);
		}

		if (c != null) {
			// Reads _id and dateGT from each row and shifts that row by the same gap.
			while (!c.isAfterLast()) {

				int columnIndex = c.getColumnIndex("_id");
				String id = c.getString(columnIndex);
				
				columnIndex = c.getColumnIndex("dateGT");
				String dateGT = c.getString(columnIndex);

				shiftTask(id, dateGT, taskGap);

				c.moveToNext();
			}

			c.close();
		}
	}

	
	/**
	 * For example, 1 gives "1 " followed by the Task string. 3 gives "3 " followed by Tasks, and
	 * so does 0.
	 */
	public String getTaskCountText(int taskCount) {
		textBuffer.setLength(0);
		textBuffer.append(Integer.toString(taskCount));
		textBuffer.append(" ");
		
		textBuffer.append(taskCount == 1 ? activity.getString(R.string.Task) : activity
				.getString(R.string.Tasks));
		
		return textBuffer.toString();
	}

	/**
	 * Shows a one-button dialog, since no second listener is given. The button only dismisses it.
	 */
	public void showNoTasksDialog() {
		// create dialog
		final String title = activity.getString(R.string.NothingToPostone);
		String msg = activity.getString(R.string.ThisGoalHasNoTasks);

		final ConfirmDialog dialog = new ConfirmDialog(activity, ViewHelpers.getDisplayWidth(activity));
		dialog.createDialog(title, msg, new ResultListener() {

			@Override
			public void onResult(Object ret) {

				dialog.dismiss();
			}

		}, null);

		dialog.show();
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * Passing false always hides the text. Passing true computes the description and shows it only
	 * when it is non-empty.
	 */
	public void updateDateDescription(boolean visibility) {
		TextView t = (TextView) activity.findViewById(R.id.txtTasksDateDescription);
		
		if(!visibility){
			t.setVisibility(View.GONE);
		}else{
			
			String s = getTextTaskDateDescription();
			if(CommonUtils.isNotEmpty(s)){
				t.setText(s);
				t.setVisibility(View.VISIBLE);
			}else{
				
				t.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * taskCount is only passed through for the confirm message. Cancelling the picker does
	 * nothing.
	 */
	public void showDatePicker(final int taskCount) {
		PickerListener pickListener = new PickerListener() {

			@Override
			public void onPicked(int year, int month, int day, boolean finish) {
				shiftTasksByDate(day, month, year, taskCount);

			}

			@Override
			public void onPickerCancel() {

			}
		};

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		new DatePickerDialogs(activity, prefs, controller, pickListener, inflater, dialogWidth,
				activity.getResources().getDisplayMetrics().density).showTodayPicker(false, false);
	}

	public void setGoalId(String goalId) {
		this.goalId = goalId;
	}
}
