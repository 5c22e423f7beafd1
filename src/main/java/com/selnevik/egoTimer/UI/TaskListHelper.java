package com.selnevik.egoTimer.UI;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Edit.TaskParentLoader;
import com.selnevik.egoTimer.Helpers.AlarmReceiver_TaskTimer;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.TextInputDialog;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimer.mTimerService;
import com.selnevik.egoTimerLight.R;

import calendar.provider.access.CalendarProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TaskListHelper {

	/**
	 * Pixel sizes derived from dp values in initSizes; they stay zero until initSizes runs, which
	 * is why the constructor calls it last.
	 */
	int smallPadding;
	int iconMargin;
	int padding;
	int indent;
	int largeGap;
	int rowMinHeight;
	int screenWidth;
	/**
	 * Text colours read from Settings in loadColors; inactiveTextColor is used only for rows whose
	 * status is "inactive".
	 */
	int textColor;
	int inactiveTextColor;
	boolean lightTheme;
	ToDoList activity;
	EgoTimerDatabase db;
	AppController krModel;
	AppPrefs prefs;
	LayoutInflater inflater;
	/**
	 * Edit icon resources for normal and pressed state, chosen in loadColors and handed to
	 * ImageTouchListener when a row expands.
	 */
	public int editButton;
	public int editButtonPressed;

	/**
	 * Cloud user id read once in the constructor; buildLabel compares it with each row's assigned
	 * user id, and 0 makes any assigned task show the assigned-to-someone-else icon.
	 */
	public long cloudUserId;
	/**
	 * Filter and interaction state shared with the activity: selection lists, expanded flag and
	 * position, timer action, timer duration and minute preset are all read and written through
	 * this object.
	 */
	TaskListFilter listState;
	CalendarProvider calendarProvider;
	float density;
	/**
	 * Priority icon resources, one off/on pair for each priority 1 to 3; a selected row shows the
	 * off icon and an unselected row shows the on icon.
	 */
	int imageOff3;
	int imageOn3;
	int imageOff2;
	int imageOn2;
	int imageOff1;
	int imageOn1;
	/**
	 * Background resource for the handle column in sort-handle mode; 0 means no background.
	 */
	int handleBackground = 0;
	/**
	 * True when rows show the drag-handle column; set by loadSortSettings and read by bindRow and
	 * buildRowView.
	 */
	boolean sortHandleMode;
	/**
	 * Row that last received the touch-down callback in completed view.
	 */
	ViewGroup selectedRow;
	/**
	 * hasSubtasks, hasEvents and hasAttachments iterate these lists directly, so each list must be
	 * set through its setter before bindRow runs.
	 */
	List<String> subtaskIds;
	List<String> eventIds;
	/**
	 * Stickers may stay null; bindTaskLabel then draws no sticker icon.
	 */
	List<ListPosition> stickers;
	/**
	 * When true, a task with no assigned user gets the unassigned icon in buildLabel.
	 */
	boolean showUnassigned = false;
	List<String> attachmentIds;

	public void setAttachmentIds(List<String> attachmentIds) {
		this.attachmentIds = attachmentIds;
	}

	/**
	 * Icons appear in the order buildLabel adds these values, not in declaration order.
	 */
	enum RowAttribute {
		Attachments, Subtasks, TaskEvent, Repeat, Sticker, AssignedUser, AssignedToMe, Unassigned
	}

	public TaskListHelper(ToDoList act, EgoTimerDatabase db, AppController krModel, AppPrefs prefs, float density,
			TaskListFilter filter, LayoutInflater inflater, CalendarProvider calendarProvider, int screenWidth) {
		super();
		activity = act;
		this.db = db;
		this.krModel = krModel;
		this.prefs = prefs;
		this.cloudUserId = prefs.getCloudUserId();
		this.density = density;
		this.listState = filter;
		this.inflater = inflater;
		this.calendarProvider = calendarProvider;
		this.screenWidth = screenWidth;
		initSizes();
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 5 dp gives 7.5
	 * + 0.5 = 8 px.
	 */
	private int dpToPx(int dp) {
		return (int) (dp * density + 0.5F);
	}

	/**
	 * Localized "tomorrow" label and a snapshot of the current time, both set in initSizes;
	 * formatAge counts days from this snapshot rather than from the moment of binding.
	 */
	private String tomorrowStr;

	private String currTime;

	private SpannableString buildLabel(TextView tv, String text, boolean hasAttachments, boolean hasSubTasks,
			boolean hasEvents, boolean repeating, ListPosition sticker, long assignedUserId, String assignedUserName) {
		// Collects one attribute per icon to show; the order of these checks is the left-to-right
		// order of the icons.
		List<RowAttribute> attrs = new ArrayList<RowAttribute>();
		if (hasAttachments) {
			attrs.add(RowAttribute.Attachments);
		}
		if (hasSubTasks) {
			attrs.add(RowAttribute.Subtasks);
		}
		if (hasEvents) {
			attrs.add(RowAttribute.TaskEvent);
		}
		if (repeating) {
			attrs.add(RowAttribute.Repeat);
		}
		if (sticker != null) {
			attrs.add(RowAttribute.Sticker);
		}
		// A positive assigned user id picks between the "assigned to me" and "assigned to someone
		// else" icons; an unassigned task gets an icon only when showUnassigned is set.
		if (assignedUserId > 0) {
			if (cloudUserId == 0 || cloudUserId != assignedUserId) {
				attrs.add(RowAttribute.AssignedUser);
			} else {
				attrs.add(RowAttribute.AssignedToMe);
			}
		} else if (showUnassigned) {
			attrs.add(RowAttribute.Unassigned);
		}

		// each icon takes the place of three leading spaces
		int factor = 3;
		// Each attribute reserves three spaces and its image spans the first two of them, leaving
		// the third as a gap. Three attributes give nine leading spaces with spans over 0-2, 3-5
		// and 6-8, end exclusive, followed by the title text.
		String attLocString = CommonUtils.repeatSpaces(attrs.size() * factor);
		SpannableString ss = new SpannableString(attLocString + text);
		int i = 0;
		int j = 2;
		for (RowAttribute attr : attrs) {
			int attrRes = 0;
			if (attr == RowAttribute.Attachments) {
				attrRes = R.drawable.icon_attachment;
			} else if (attr == RowAttribute.Subtasks) {
				attrRes = R.drawable.icon_subtask;
			} else if (attr == RowAttribute.TaskEvent) {
				attrRes = R.drawable.icon_taskevent_forlist;
			} else if (attr == RowAttribute.Repeat) {
				attrRes = Settings.getRepeatIcon();
			} else if (attr == RowAttribute.Sticker) {
				attrRes = sticker.pickIndex(Settings.getStickerStyle());
			} else if (attr == RowAttribute.Unassigned) {
				attrRes = R.drawable.task_unassigned_tiny;
			} else if (attr == RowAttribute.AssignedUser) {
				attrRes = R.drawable.task_assigned_tiny;
			} else if (attr == RowAttribute.AssignedToMe) {
				attrRes = R.drawable.task_assigned_tome_tiny;
			}

			// A sticker is drawn from a Drawable sized to the line height minus two pixels, so it
			// scales with the font. When pickIndex returns -1 no span is set, but the three spaces
			// stay reserved.
			if (attr == RowAttribute.Sticker) {
				if (attrRes != -1) {
					Drawable d = activity.getResources().getDrawable(attrRes);
					int h = tv.getLineHeight() + (-2);
					d.setBounds(0, 0, h, h);
					ImageSpan img = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
					ss.setSpan(img, i,
							j, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			} else {
				// The other icons keep their resource's own size and align to the text baseline.
				ImageSpan img = new ImageSpan(activity, attrRes, ImageSpan.ALIGN_BASELINE);
				ss.setSpan(img, i,
						j, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			i = i + factor;
			j = j + factor;
		}
		return ss;
	}

	/**
	 * Updates the dialog's start/stop button and the row's countdown text from the shared
	 * resetAction together with the state stored in the row's tag.
	 */
	private void refreshTimerButton(int min, int sec, Button btnStartStop, TextView txtTime, ViewGroup parent, int id) {
		String parentState = getRowState(findTimerRow(parent));
		if (listState.resetAction.equals("started")) {
			setTimerLabels(parentState, btnStartStop, txtTime);
		} else if (listState.resetAction.equals("stopped")) {
			if (parentState.equals("TimerStopped")) {
				resetTimerLabels(btnStartStop, txtTime);
			} else if (parentState.equals("TimerReset")) {
				updateTimerLabel(parent);
			}
		} else if (listState.resetAction.equals("reset")) {
			updateTimerLabel(parent);
		}
	}

	private void setTimerLabels(String state, Button btnStartStop, TextView txtTime) {
		// Resets the shared duration to the chosen preset: maxItems 15 gives 15 * 60 * 1000 =
		// 900000 ms, which is shown as 15:00 for stopped or reset rows. A started row only gets
		// the Stop label.
		listState.timestamp = listState.maxItems * 60 * 1000;
		int sec = (int) (listState.timestamp / 1000);
		int min = sec / 60;
		sec = sec % 60;
		if (state.equals("TimerStarted")) {
			btnStartStop.setText(activity.getString(R.string.Stop));
		} else if (state.equals("TimerStopped") || state.equals("TimerReset")) {
			String timerTxt = String.format("%02d:%02d", min, sec);
			txtTime.setText(timerTxt);
			btnStartStop.setText(activity.getString(R.string.Start));
		}
	}

	/**
	 * For priorities 1 to 3, a selected row gets the highlight background and the off icon, and an
	 * unselected row gets no background and the on icon. Any other priority leaves both views
	 * unchanged.
	 */
	private void showSelectionIcon(int itemPriority, String rowId, ImageView imgState, View leftTouch) {
		switch (itemPriority) {
		case 1:
			if (listState.hasTag(rowId)) {
				leftTouch.setBackgroundResource(R.drawable.bg_shape_main_notes);
				imgState.setImageResource(imageOff1);
			} else {
				leftTouch.setBackgroundResource(0);
				imgState.setImageResource(imageOn1);
			}
			break;
		case 2:
			if (listState.hasTag(rowId)) {
				leftTouch.setBackgroundResource(R.drawable.bg_shape_main_notes);
				imgState.setImageResource(imageOff2);
			} else {
				leftTouch.setBackgroundResource(0);
				imgState.setImageResource(imageOn2);
			}
			break;
		case 3:
			if (listState.hasTag(rowId)) {
				leftTouch.setBackgroundResource(R.drawable.bg_shape_main_notes);
				imgState.setImageResource(imageOff3);
			} else {
				leftTouch.setBackgroundResource(0);
				imgState.setImageResource(imageOn3);
			}
		}
	}

	/**
	 * Timer states open the countdown dialog. A Later task goes back to newTask: it is
	 * rescheduled, expansion is cleared and the adapter is rebuilt.
	 */
	public void onRowActionTap(ViewGroup row, String rowId, int position) {
		String taskStatus = db.getTaskStatus(rowId);
		if (taskStatus.equals("Now") || taskStatus.equals("TimerStarted") || taskStatus.equals("TimerStopped")
				|| taskStatus.equals("TimerReset")) {
			showTimerDialog(row, position, rowId);

		} else if (db.getTaskStatus(rowId).equals("Later")) {
			db.setTaskStatus(rowId, "newTask");
			krModel.rescheduleTask(rowId, "newTask");
			krModel.refreshTask(rowId);
			clearExpandState();
			activity.refreshTasks(true, true);
		}
	}

	public void selectRow(ViewGroup row, String rowId, int position) {
		toggleSelection(row, rowId, position);
	}

	private void resetTimerLabels(Button btnStartStop, TextView txtTime) {
		// Rounds the shared remaining time to whole seconds and adds one second before display:
		// 59400 ms rounds to 59 s, becomes 60 s and shows 01:00.
		double millis = listState.timestamp;
		millis = Math.round(Double.valueOf(millis / 1000));
		listState.timestamp = (long) (millis * 1000);

		int sec = (int) (listState.timestamp / 1000);
		sec = sec + 1;

		int min = sec / 60;
		sec = sec % 60;
		String timerTxt = String.format("%02d:%02d", min, sec);

		txtTime.setText(timerTxt);
		btnStartStop.setText(activity.getString(R.string.Start));
	}

	/**
	 * Stores the alarm in the database first so that its row id can make the intent unique. The id
	 * goes into both the data URI and the action, so alarms for different timers do not replace
	 * each other's PendingIntent.
	 */
	private void scheduleTimerAlarm(long time, String rowId) {
		CommonUtils.logDebug("hhhhh setTimerAlarm " + time);
		long alarmRowId = db.insertTaskTimerAlarm(String.valueOf(time), rowId);
		String alarm_id = String.valueOf(alarmRowId);
		CommonUtils.logDebug("hhhhh setTimerAlarm alarm_id: " + alarm_id);
		Intent i = new Intent(activity, AlarmReceiver_TaskTimer.class);
		i.setData(Uri.parse("custom://" + alarm_id));
		i.setAction(alarm_id);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi;
		pi = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, i, 0);
		// From API 19, set may deliver late, so setExact is used to keep the alarm at the end of
		// the countdown.
		if (DeviceUtils.isSdkAtLeast19()) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pi);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);
		}
	}

	/**
	 * Rebuilds an intent with the same data and action as scheduleTimerAlarm so that the
	 * PendingIntent matches and the pending alarm is cancelled, then deletes the stored alarm row.
	 */
	private void cancelTimerAlarm(String alarm_id) {
		Intent i = new Intent(activity.getApplicationContext(), AlarmReceiver_TaskTimer.class);
		i.setData(Uri.parse("custom://" + alarm_id));
		i.setAction(alarm_id);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(PendingIntent.getBroadcast(activity.getApplicationContext(), 0, i, 0));
		db.deleteTimerAlarm(alarm_id);
	}

	/**
	 * Shows the countdown dialog for one row. Start/stop calls toggleTimer, reset calls resetTimer
	 * with markAsNew, and the seek bar picks one of nine preset durations.
	 */
	private void showTimerDialog(final ViewGroup parent, final int position, final String rowId) {
		View myLayout = inflater.inflate(R.layout.dialog_countdowntimer, null);
		myLayout.setBackgroundResource(Settings.getDialogBackground());
		final Button btnStartStop = (Button) myLayout.findViewById(R.id.btnStartStop);
		final Button btnReset = (Button) myLayout.findViewById(R.id.btnReset);

		final TextView txtSetTimer = (TextView) myLayout.findViewById(R.id.txtSetTimer);
		final TextView txtMin = (TextView) myLayout.findViewById(R.id.txtMin);

		final EditText edTime = (EditText) myLayout.findViewById(R.id.edTime);
		final SeekBar seekBar = (SeekBar) myLayout.findViewById(R.id.seekBar1);

		final TextView txtTime = findTimerText(parent);
		txtSetTimer.setTextColor(Settings.getDialogTextColor());
		txtMin.setTextColor(Settings.getDialogTextColor());
		edTime.setTextColor(Settings.getEditTextColor());

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(myLayout);

		btnStartStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTimer(parent, position, (Button) v, edTime);
				dialog.dismiss();
			}

		});
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTimer(parent, position, true);
				dialog.dismiss();
			}

		});

		// Loads the row's stored duration and rounds it to whole seconds: 90499 ms becomes 90000
		// ms, which gives min 1 and sec 30.
		listState.timestamp = readTimerMillis(rowId);

		double millis = listState.timestamp;
		millis = Math.round(Double.valueOf(millis / 1000));
		double taskMills = millis * 1000;
		listState.timestamp = (long) taskMills;
		int sec = (int) (listState.timestamp / 1000);
		int min = sec / 60;
		sec = sec % 60;

		// A maximum of 8 gives progress values 0 to 8, which the listener maps onto nine presets.
		seekBar.setMax(8);
		// A running timer shows "..." in the field. A paused timer shows the minutes and seconds
		// left, for example "1:30". Otherwise the field offers 10 minutes, which toggleTimer
		// parses as whole minutes.
		if (listState.resetAction.equals("started")) {
			edTime.setText("...");
			edTime.setCursorVisible(false);
		} else if (listState.resetAction.equals("stopped")) {
			StringBuffer sDurDisp = new StringBuffer();
			sDurDisp = sDurDisp.append(Integer.toString(min));
			sDurDisp = sDurDisp.append(':');
			sDurDisp = sDurDisp.append(Integer.toString(sec));

			edTime.setText(sDurDisp.toString());
			edTime.setCursorVisible(false);
		} else {
			edTime.setText("10");
			edTime.setSelection(edTime.getText().length());
		}
		refreshTimerButton(min, sec, btnStartStop, txtTime, parent, position);
		// The listener is attached after this call, so this initial position does not overwrite
		// the row's saved duration.
		seekBar.setProgress(2);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Example: progress 4 reaches case 5 and sets 30 minutes, saved below as 30 *
				// 60000 = 1800000 ms. The 15 set first stays only if progress + 1 falls outside 1
				// to 9.
				listState.maxItems = 15;
				switch (progress + 1) {
				case 1:
					listState.maxItems = 5;
					break;
				case 2:
					listState.maxItems = 10;
					break;
				case 3:
					listState.maxItems = 15;
					break;
				case 4:
					listState.maxItems = 20;
					break;
				case 5:
					listState.maxItems = 30;
					break;
				case 6:
					listState.maxItems = 45;
					break;
				case 7:
					listState.maxItems = 60;
					break;
				case 8:
					listState.maxItems = 90;
					break;
				case 9:
					listState.maxItems = 120;
					break;
				}

				String timerRowId = getRowId(findTimerRow(parent));
				// While a timer runs, moving the bar changes maxItems but neither shows nor saves
				// the new duration.
				if (!listState.resetAction.equals("started")) {
					String timerTxt = listState.maxItems + " " + activity.getString(R.string.min);
					txtTime.setText(timerTxt);

					edTime.setText(Integer.toString(listState.maxItems));
					saveRowField(timerRowId, Long.toString(listState.maxItems * 60L * 1000L));
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		dialog.show();

	}

	/**
	 * The inverse of showSelectionIcon. It is called just before toggleSelection flips the tag,
	 * so it draws the state the row is about to have.
	 */
	private void showToggledSelectionIcon(int itemPriority, String rowId, final ImageView imgState, View leftTouch) {
		switch (itemPriority) {
		case 1:
			if (listState.hasTag(rowId)) {
				leftTouch.setBackgroundResource(0);
				imgState.setImageResource(imageOn1);
			} else {
				leftTouch.setBackgroundResource(R.drawable.bg_shape_main_notes);
				imgState.setImageResource(imageOff1);
			}
			break;
		case 2:
			if (listState.hasTag(rowId)) {
				leftTouch.setBackgroundResource(0);
				imgState.setImageResource(imageOn2);
			} else {
				leftTouch.setBackgroundResource(R.drawable.bg_shape_main_notes);
				imgState.setImageResource(imageOff2);
			}
			break;
		case 3:
			if (listState.hasTag(rowId)) {
				leftTouch.setBackgroundResource(0);
				imgState.setImageResource(imageOn3);
			} else {
				leftTouch.setBackgroundResource(R.drawable.bg_shape_main_notes);
				imgState.setImageResource(imageOff3);
			}
		}
	}

	/**
	 * Posted so the scroll runs after the list has applied pending layout changes.
	 */
	private void scrollListTo(final int offset) {
		ListView lv = activity.taskList;
		if (lv != null) {
			lv.post(new Runnable() {
				@Override
				public void run() {
					// Keeps the first visible item and shifts it by offset pixels from the top.
					int position = activity.taskList.getFirstVisiblePosition();
					activity.taskList.setSelectionFromTop(position, offset);
				}
			});
		}

	}

	/**
	 * The target is the adapter's item count, which is one past the last index.
	 */
	private void scrollToEnd() {
		ListView lw = activity.taskList;
		if (lw != null) {
			smoothScrollTo(lw.getAdapter().getCount());
		}
	}

	private void scrollToTop() {
		smoothScrollTo(0);
	}

	/**
	 * Each of these three methods stores a timer status, refreshes the model's copy of the task
	 * and rebuilds the list adapter.
	 */
	public void setTimerStarted(String taskId) {
		db.setTaskStatus(taskId, "TimerStarted");
		krModel.refreshTask(taskId);
		activity.refreshTasks(true, true);
	}

	public void setTimerStopped(String taskId) {
		db.setTaskStatus(taskId, "TimerStopped");
		krModel.refreshTask(taskId);
		activity.refreshTasks(true, true);
	}

	public void setTimerReset(String taskId) {
		db.setTaskStatus(taskId, "TimerReset");
		krModel.refreshTask(taskId);
		activity.refreshTasks(true, true);
	}

	private void addSubtaskRow(ViewGroup parent_llSubTasks, String strSubTaskTitle, String task_rowid,
			boolean isSubTask) {
		// sub tasks of a sub task are stored with a prefixed parent id
		String parentId = isSubTask ? "SUB_" + task_rowid : task_rowid;
		// Only a positive row id, meaning a successful insert, reloads the subtask panel. The
		// cloud push and the refresh below run with the returned id either way.
		long inserted = db.insertSubtask(strSubTaskTitle, "1", parentId, "", "", "");
		if (inserted > 0) {
			openEditSubTask(task_rowid, parent_llSubTasks);
		}

		krModel.pushCloudChangeForId(Long.toString(inserted), CloudSync2.SyncTable.SUBTASKS);

		krModel.refreshTask(Long.toString(inserted));

		// Adds 25 dp to the shared list offset before the adapter is rebuilt.
		listState.offset = listState.offset + dpToPx(25);
		boolean isAdapter = true;
		boolean andRefresh = true;

		activity.refreshTasks(isAdapter, andRefresh);

	}

	/**
	 * Moves a task to Now from its expanded row: it clears expansion, updates the task date,
	 * reschedules, and saves the current shared duration as the row's timer time.
	 */
	private void startTimer(String rowId) {
		listState.expanded = false;
		db.setTaskStatus(rowId, "Now");
		db.updateTaskDate(rowId);
		krModel.rescheduleTask(rowId, "Now");
		String timerTime = Long.toString(listState.timestamp);
		saveRowField(rowId, timerTime);
		krModel.refreshTask(rowId);

		// The start-timer hint appears at most once. The flag is set immediately and again when
		// the dialog returns a result, so a dismissed dialog still counts as shown.
		if (!prefs.isHintStartTimerShown()) {
			ResultListener hintListener = new ResultListener() {

				@Override
				public void onResult(Object obj) {
					prefs.markHintStartTimerShown();
				}

			};
			DialogHelper.showConfirmDialog(activity,
					activity.getString(R.string.Hint_StartTimer), hintListener);
			prefs.markHintStartTimerShown();
		}
		activity.refreshTasks(true, true);

		scrollToTop();

	}

	/**
	 * parent_rowId carries the SUB_ prefix when the parent is itself a subtask; the prefix is
	 * stripped only to read that subtask's title.
	 */
	private void openAddSubtask(final String parent_rowId, final boolean isSubTask,
			final ViewGroup parent_llSubTasks) {

		final TextInputDialog dialog = new TextInputDialog(activity, screenWidth);

		String title = activity.getString(R.string.AddSubTask);
		String init = "";
		// The input is prefilled with the parent's title.
		if (isSubTask == true) {
			String subTaskId = EditSubTask.stripSubPrefix(parent_rowId);
			init = db.getSubtaskTitle(subTaskId);
		} else {
			init = db.getTaskTitle(parent_rowId);
		}

		ResultListener afterOk = new ResultListener() {
			@Override
			public void onResult(Object obj) {

				String subTaskTitle = (String) obj;
				// An empty title leaves the dialog open and adds nothing.
				if (CommonUtils.isNotEmpty(subTaskTitle)) {
					addSubtaskRow(parent_llSubTasks, subTaskTitle, parent_rowId, isSubTask);
					dialog.dismissDialog();
				}
			}

		};

		dialog.showInputDialog(title, init, afterOk, null);
		dialog.show();
	}

	/**
	 * Writes the given string into the row's timer time column through updateTaskTimerTime.
	 */
	public void saveRowField(String rowId, String string) {
		db.updateTaskTimerTime(rowId, string);
	}

	/**
	 * Ten characters means a date-only string in yyyy-MM-dd form; any other length is parsed with
	 * the time of day.
	 */
	private Calendar getCal(String strDate) {
		boolean isDateOnly = strDate.length() == 10;
		String format = null;
		if (isDateOnly) {
			format = "yyyy-MM-dd";
		} else {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		return CommonUtils.parseCalendar(strDate, format, true);
	}

	/**
	 * The label is the month name, a two-digit day, the time when the string has all 19 characters
	 * of date and time, and then the year. The time uses h:mm a when the AM/PM preference is on,
	 * otherwise HH:mm.
	 */
	private void addScheduledRow(ViewGroup parent, String strDate, final String rowId, final String assignedAccountName) {
		Calendar recurDate = getCal(strDate);
		int month = recurDate.get(Calendar.MONTH);
		int day = recurDate.get(Calendar.DAY_OF_MONTH);
		int year = recurDate.get(Calendar.YEAR);

		StringBuffer sRecurr = new StringBuffer();
		sRecurr = sRecurr.append(krModel.getMonthName(month, false));
		sRecurr = sRecurr.append(' ');
		if (day < 10) {
			sRecurr = sRecurr.append('0');
		}
		sRecurr = sRecurr.append(day);
		boolean fullDateStr = strDate.length() == 19;
		if (fullDateStr) {
			sRecurr = sRecurr.append(",  ");
			String dateFormat = "HH:mm";

			if (prefs.isAmPm()) {
				dateFormat = "h:mm a";
			}

			String timeText = CommonUtils.formatDateFromUtc(strDate, dateFormat);
			sRecurr.append(timeText);
		}
		sRecurr = sRecurr.append(" ,   ");
		sRecurr = sRecurr.append(year);

		addTaskLinkRow(parent, sRecurr.toString(), R.drawable.icon_taskevent_forlist, rowId, assignedAccountName);

	}

	/**
	 * A tap on any linked-item line opens the task's editor rather than the item itself.
	 * Touch-down highlights the line orange, any other action clears the highlight, and only
	 * ACTION_UP opens.
	 */
	private void addAttachmentRow(ViewGroup parent, String title, int iconRes, final String rowId, String table) {
		View view = inflater.inflate(R.layout.list_item_task_attachments, null);
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		txtTitle.setTextColor(Settings.getSubItemTextColor());
		((ImageView) view.findViewById(R.id.img)).setImageResource(iconRes);
		parent.addView(view);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange);
				} else {
					v.setBackgroundResource(0);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						activity.openEditTaskKeepingList(rowId);
					}
				}
				return true;
			}
		});
	}

	/**
	 * Works like addAttachmentRow, but a tap opens the appointment with rowId and passes the
	 * calendar account name.
	 */
	private void addTaskLinkRow(ViewGroup parent, String title, int iconRes, final String rowId,
			final String assignedAccountName) {
		View view = inflater.inflate(R.layout.list_item_task_attachments, null);
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		txtTitle.setTextColor(Settings.getSubItemTextColor());
		((ImageView) view.findViewById(R.id.img)).setImageResource(iconRes);
		parent.addView(view);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.bg_shape_app_orange);
				} else {
					v.setBackgroundResource(0);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						activity.openEditAppointment(rowId, assignedAccountName);
					}
				}
				return true;
			}
		});
	}

	/**
	 * Resets only the shared flags and asks the adapter to redraw; bindRow then binds every row
	 * collapsed.
	 */
	private void collapseRow(ViewGroup row, ViewGroup timerRow, String rowId) {

		listState.expanded = false;
		listState.flag = false;
		activity.notifyListChanged();
	}

	/**
	 * Runs from bindRow for the row whose cursor position equals selectedId. It shows the timer
	 * panel and the category path, swaps the handle for the edit icon, and inflates the action
	 * panel with subtasks, linked items and scheduled events.
	 */
	private void expandRow(ViewGroup row, ViewGroup timerRow, final String rowId, final int posi) {
		TextView category = (TextView) row.findViewById(18);

		listState.expanded = true;
		listState.selectedId = activity.getCursorPosition(posi);
		row.setBackgroundResource(Settings.getExpandedRowBackground());
		timerRow.setVisibility(ViewGroup.VISIBLE);

		String strCategoryTxt = lookupCategory(rowId);
		if (strCategoryTxt != null && strCategoryTxt.length() > 0) {
			category.setText(strCategoryTxt);
		}

		findTitleBlock(row).setLayoutParams(expandedParams);

		findHandle(row).setVisibility(View.GONE);
		final View editColumn = findEditColumn(row);
		final ImageView editIcon = findEditIcon(row);

		editIcon.setImageResource(editButton);

		editColumn.setVisibility(View.VISIBLE);
		editIcon.setOnTouchListener(new ImageTouchListener(new ResultListener() {

			@Override
			public void onResult(Object obj) {
				activity.openEditTaskKeepingList(rowId);
			}

		}, editButton, editButtonPressed));

		// A recycled row may still hold an earlier panel; clearing it stops two panels from
		// stacking.
		if (timerRow.getChildCount() > 0) {
			timerRow.removeAllViews();
		}

		View view = inflater.inflate(R.layout.list_item_tasklist_expanded, null);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		timerRow.addView(view, lParams);
		final ViewGroup llAttachments = (ViewGroup) view.findViewById(R.id.llAttachments);
		final ViewGroup llScheduledTasks = (ViewGroup) view.findViewById(R.id.llScheduledTasks);
		final ViewGroup llSubTasks = (ViewGroup) view.findViewById(R.id.llSubTasks);
		bindRowIcons(view, rowId);

		int noteCount = db.countAssNotes(rowId, "tasks");
		int contactCount = db.countContacts(rowId, "tasks");
		int attachmentCount = db.countAttachments(rowId, "tasks");
		int locationCount = db.countAssLocations(rowId, "tasks");
		int subTaskCount = db.countActiveSubtasks(rowId);
		// With showSubtasks on, the event count comes from the upcoming-events cursor and the
		// events are listed with calendar-provider times. Otherwise the appointment count decides
		// and loadScheduled lists the stored dates.
		int taskEventCount = -1;
		if (listState.showSubtasks) {
			Cursor upcomingEvents = db.getUpcomingTaskEvents(rowId);
			taskEventCount = upcomingEvents.getCount();
			upcomingEvents.close();
		} else {
			taskEventCount = db.countAppointmentsForTask(rowId);
		}

		if (subTaskCount > 0) {
			openEditSubTask(rowId, llSubTasks);
		} else {
			llSubTasks.setVisibility(View.GONE);
		}

		// Any one of the four kinds of linked item makes the whole list of linked items load.
		if (noteCount > 0 || contactCount > 0 || attachmentCount > 0 || locationCount > 0) {
			loadSubItems(rowId, llAttachments);
		} else {
			llAttachments.setVisibility(View.GONE);
		}

		if (taskEventCount > 0) {
			if (listState.showSubtasks) {
				loadCalendarEvents(rowId, llScheduledTasks);
			} else {
				loadScheduled(rowId, llScheduledTasks);
			}

		} else {
			llScheduledTasks.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the Now, Later, Schedule and Add Subtask icons. Schedule and Add Subtask show a
	 * feature message instead of acting when shouldMonetize returns true for their key.
	 */
	private void bindRowIcons(final View view, final String rowId) {
		TextView txtNow = (TextView) view.findViewById(R.id.txtNow);
		TextView txtLater = (TextView) view.findViewById(R.id.txtLater);
		TextView txtSchedule = (TextView) view.findViewById(R.id.txtSchedule);
		TextView txtSubtask = (TextView) view.findViewById(R.id.txtSubtask);
		int subItemColor = Settings.getSubItemTextColor();
		txtNow.setTextColor(subItemColor);
		txtLater.setTextColor(subItemColor);
		txtSchedule.setTextColor(subItemColor);
		txtSubtask.setTextColor(subItemColor);
		ImageView imgNow = (ImageView) view.findViewById(R.id.imgNow);
		ImageView imgLater = (ImageView) view.findViewById(R.id.imgLater);
		ImageView imgScheduleTask = (ImageView) view.findViewById(R.id.imgScheduleTask);
		ImageView imgAddSubtask = (ImageView) view.findViewById(R.id.imgAddSubtask);
		int nowIcon = Settings.getNowButtonIcon();
		int laterIcon = Settings.getLaterButtonIcon();
		int scheduleIcon = Settings.getScheduleButtonIcon();
		int addSubtaskIcon = Settings.getAddSubtaskButtonIcon();
		int nowIconPressed = Settings.getNowButtonIconPressed();
		int laterIconPressed = Settings.getLaterButtonIconPressed();
		int scheduleIconPressed = Settings.getScheduleButtonIconPressed();
		int addSubtaskIconPressed = Settings.getAddSubtaskButtonIconPressed();
		imgNow.setImageResource(nowIcon);
		imgLater.setImageResource(laterIcon);
		imgScheduleTask.setImageResource(scheduleIcon);
		imgAddSubtask.setImageResource(addSubtaskIcon);
		imgNow.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object obj) {
				startTimer(rowId);
			}
		}, nowIcon, nowIconPressed));
		imgLater.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object obj) {
				setLater(rowId);
			}
		}, laterIcon, laterIconPressed));
		imgScheduleTask.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object obj) {
				if (krModel.shouldMonetize(PrefKey.SCHEDULED_TASKS)) {
					krModel.showMessageIf(activity, true, R.string.Feature_ScheduledTasks);
				} else {
					openCalendar(rowId);
				}
			}
		}, scheduleIcon, scheduleIconPressed));
		imgAddSubtask.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object obj) {
				if (krModel.shouldMonetize(PrefKey.SUB_TASKS)) {
					krModel.showMessageIf(activity, true, R.string.Feature_SubTasks);
				} else {
					openSubtasks(view, rowId);
				}
			}
		}, addSubtaskIcon, addSubtaskIconPressed));
	}

	/**
	 * Clears expansion without redrawing; callers refresh the list afterwards.
	 */
	public void clearExpandState() {
		listState.expanded = false;
		listState.flag = false;
	}

	/**
	 * Needs activity and density already set, because it converts dp sizes and reads strings.
	 * Calling it again refreshes the time snapshot that formatAge uses.
	 */
	public void initSizes() {
		smallPadding = dpToPx(1);
		iconMargin = dpToPx(2);
		padding = dpToPx(3);
		indent = dpToPx(5);
		largeGap = dpToPx(10);
		rowMinHeight = dpToPx(40);

		tomorrowStr = activity.getString(R.string.Tomorrow);
		currTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		// fullWidthParams is one shared instance, so this margin applies to every timer panel that
		// buildRowView creates.
		fullWidthParams.setMargins(0, padding, 0, padding);

		// Sort mode decides whether rows get the handle column, and loadColors sets the resources
		// buildRowView uses.
		loadSortSettings();
		loadColors();
	}

	/**
	 * Reads the task row. When the task has an assGoalId whose built path is not empty, that path
	 * replaces the stored category. A null category yields an empty string.
	 */
	private String lookupCategory(String rowId) {
		String assGoalId = "";
		String categoryTxt = "";
		Cursor taskCursor = db.getTaskById(rowId);
		if (taskCursor != null) {
			// The loop starts at the cursor's current position without moveToFirst; when there are
			// several rows, the last row's values win.
			while (!taskCursor.isAfterLast()) {

				assGoalId = taskCursor.getString(taskCursor.getColumnIndex("assGoalId"));
				categoryTxt = taskCursor.getString(taskCursor.getColumnIndex("category"));
				taskCursor.moveToNext();
			}
			taskCursor.close();
		}
		String strTaskName = "";
		if (assGoalId.length() > 0) {
			strTaskName = krModel.buildTaskPath(assGoalId, true);
			if (strTaskName.length() > 0) {
				categoryTxt = strTaskName;
			}
		}
		if (categoryTxt == null) {
			categoryTxt = "";
		}
		return categoryTxt;
	}

	// the finders below use the ids set in buildRowView
	private ImageView findEditIcon(ViewGroup row) {
		return (ImageView) row.findViewById(30);
	}

	private View findEditColumn(ViewGroup row) {
		return row.findViewById(29);
	}

	private View findTitleBlock(ViewGroup row) {
		return row.findViewById(42);
	}

	private View findHandle(ViewGroup row) {
		return row.findViewById(28);
	}

	/**
	 * Visibility is read before the state is cleared: a visible panel collapses and a gone panel
	 * expands. When the row is within four positions of the last visible one, the list jumps so
	 * that position posi - 4 is at the top; for example posi 20 with last visible 22 puts 16 on
	 * top.
	 */
	private void toggleRow(ViewGroup row, String rowId, int posi) {
		ViewGroup timerRow = findTimerRow(row);
		int visibility = timerRow.getVisibility();
		clearExpandState();

		if (visibility == View.VISIBLE) {
			collapseRow(row, timerRow, rowId);
		} else if (visibility == View.GONE) {
			openRow(row, timerRow, rowId, posi);
			ListView l = activity.taskList;
			int distanceToEnd = l.getLastVisiblePosition() - posi;

			if (distanceToEnd <= 4) {
				activity.taskList.setSelection(posi - 4);
			}
		}
	}

	/**
	 * Only records which cursor position is expanded; the redraw lets bindRow call expandRow for
	 * that position.
	 */
	private void openRow(ViewGroup row, ViewGroup timerRow, String rowId, int posi) {
		listState.expanded = true;
		listState.selectedId = activity.getCursorPosition(posi);
		activity.notifyListChanged();

	}

	/**
	 * Rereads theme values from Settings, so views built or bound afterwards pick them up. The two
	 * edit icon pairs differ only in the pressed image.
	 */
	public void loadColors() {
		textColor = Settings.getTaskTextColor();
		inactiveTextColor = Settings.getInactiveTaskTextColor();
		handleBackground = Settings.getSortHandleBackground();
		imageOff3 = Settings.getPriority3IconOff();
		imageOn3 = Settings.getPriority3IconOn();
		imageOff2 = Settings.getPriority2IconOff();
		imageOn2 = Settings.getPriority2IconOn();
		imageOff1 = Settings.getPriority1IconOff();
		imageOn1 = Settings.getPriority1IconOn();
		lightTheme = Settings.isLightTheme();
		if (lightTheme) {
			editButton = R.drawable.btnedit_newlight;
			editButtonPressed = R.drawable.btnedit_newlight_pressed;
		} else {
			editButton = R.drawable.btnedit_newlight;
			editButtonPressed = R.drawable.btn_edit_pressed;
		}
	}

	/**
	 * Binds one cursor row into a view made by buildRowView. Views are recycled, so every part
	 * that changes is reset here before the state-specific parts are shown.
	 */
	public void bindRow(final View row, Context mContext, Cursor aCursor, CursorColumns colIndexes,
			boolean isAllOrTodayView) {

		// In completed view the whole row takes taps. A tap opens the row unless a task is being
		// added or host mode is on, touch-down records selectedRow, and a long press shows a toast
		// and returns false.
		if (listState.completedView) {
			TouchFeedbackListener touchListener = new TouchFeedbackListener(new ResultListener() {

				@Override
				public void onResult(Object obj) {
					if (!activity.adder.isAdding && !listState.isHostEnabled()) {
						ViewGroup rowGroup = (ViewGroup) row;
						onRowClick(rowGroup, row, 0);
					}
				}


			}, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop, new ResultListener() {
				
				@Override
				public void onResult(Object obj) {
					selectedRow = (ViewGroup)row;
				}
			});
			
			row.setOnTouchListener(touchListener);
			
			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showManualDeactivatedToast();
					return false;
				}

			});
		}

		// Views are found by the numeric ids set in buildRowView.
		TextView txtTask = (TextView) row.findViewById(32);
		TextView txtTimer = (TextView) row.findViewById(33);

		String strRowId = aCursor.getString(colIndexes.idIndex);

		String state = aCursor.getString(colIndexes.statusIndex);
		String strCategoryTxt = aCursor.getString(colIndexes.categoryIndex);
		String taskDate = CommonUtils.formatDateFromUtc(
				aCursor.getString(colIndexes.dateIndex), "yyyy-MM-dd HH:mm:ss");

		String recur = aCursor.getString(colIndexes.repeatIndex);
		String mon = aCursor.getString(colIndexes.mondayIndex);
		String tue = aCursor.getString(colIndexes.tuesdayIndex);
		String wed = aCursor.getString(colIndexes.wednesdayIndex);
		String thu = aCursor.getString(colIndexes.thursdayIndex);
		String fri = aCursor.getString(colIndexes.fridayIndex);
		String sat = aCursor.getString(colIndexes.saturdayIndex);
		String sun = aCursor.getString(colIndexes.sundayIndex);

		String assignedAccountName = aCursor.getString(colIndexes.assignedUserNameIndex);
		long assignedUserId = aCursor.getLong(colIndexes.assignedUserIdIndex);

		// Each weekday column holds the text "true" for a repeating day. These columns must not be
		// null, because equals is called on each one.
		boolean repeat = mon.equals("true") || tue.equals("true") || wed.equals("true") || thu.equals("true")
				|| fri.equals("true") || sat.equals("true") || sun.equals("true");

		// Timer texts and icons from an earlier binding are cleared and hidden; the state checks
		// below show only what applies.
		txtTimer.setText("");
		TextView txtTimerVal = (TextView) row.findViewById(20);
		txtTimerVal.setText("");
		txtTimer.setVisibility(View.GONE);
		txtTimerVal.setVisibility(View.GONE);
		ImageView imgTimer = (ImageView) row.findViewById(34);
		imgTimer.setVisibility(View.GONE);
		final ImageView imgState = (ImageView) row.findViewById(31);
		imgState.setVisibility(View.VISIBLE);
		View leftTouch = row.findViewById(41);
		TextView txtCategory = (TextView) row.findViewById(18);
		// The category shows only in the all and today views. There it appears when it is not the
		// unsorted label and completed tasks are not hidden, or else when an inactive filter is
		// on.
		if (!isAllOrTodayView) {
			txtCategory.setVisibility(View.GONE);
		} else {
			if (!strCategoryTxt.equals(activity.getString(R.string.unsorted)) && !listState.hideCompleted) {
				txtCategory.setText(strCategoryTxt);
				txtCategory.setVisibility(View.VISIBLE);
			} else {
				if (!listState.isInactiveFilter()) {
					txtCategory.setVisibility(View.GONE);
				} else {
					txtCategory.setText(strCategoryTxt);
					txtCategory.setVisibility(View.VISIBLE);
				}
			}
		}

		// True when the task date is today or later; such rows show a day-count label instead of
		// timer icons, unless their state is Now.
		boolean isAfterToday = CommonUtils.isDateOnOrAfter(taskDate,
				"yyyy-MM-dd HH:mm:ss", true);

		// Now shows the Now icon. Otherwise a task dated today or later shows its age. Otherwise
		// the timer states show icons, with countdown text for started and stopped; Later shows
		// its icon and Do shows an empty label.
		if (state.equals("Now")) {
			imgTimer.setVisibility(View.VISIBLE);
			imgTimer.setImageResource(Settings.getNowStateIcon());
		} else {
			if (isAfterToday) {
				txtTimer.setVisibility(View.VISIBLE);
				String feedback = formatAge(taskDate);
				txtTimer.setText(feedback);
			} else {
				if (state.equals("TimerStarted")) {
					imgTimer.setVisibility(View.VISIBLE);
					txtTimerVal.setVisibility(View.VISIBLE);
					imgTimer.setImageResource(R.drawable.btntimerpressed);

				} else if (state.equals("TimerStopped")) {
					imgTimer.setVisibility(View.VISIBLE);
					txtTimerVal.setVisibility(View.VISIBLE);
					imgTimer.setImageResource(R.drawable.btntimerunpressed);

				} else if (state.equals("TimerReset")) {
					imgTimer.setVisibility(View.VISIBLE);
					txtTimerVal.setVisibility(View.GONE);
					imgTimer.setImageResource(R.drawable.btnnow);

				} else {
					if (state.equals("Later")) {
						txtTimer.setVisibility(View.GONE);
						
						imgTimer.setVisibility(View.VISIBLE);
						imgTimer.setImageResource(Settings.getLaterStateIcon());
					} else if (state.equals("Do")) {
						txtTimer.setVisibility(View.VISIBLE);
						txtTimer.setText("");
					}
				}
			}

		}

		final View centerRow = row.findViewById(40);
		final View taskText = row.findViewById(42);
		taskText.setLayoutParams(compactParams);
		final View handleMain = row.findViewById(28);

		// The handle column shows for rows dated today or later, in sort-handle mode, and for any
		// state other than newTask. Only a newTask row outside handle mode gets the full-width
		// compact text block.
		if (!isAfterToday) {
			if (sortHandleMode) {
				taskText.setLayoutParams(expandedParams);
				handleMain.setVisibility(View.VISIBLE);
			} else {
				if (state.equals("newTask")) {
					taskText.setLayoutParams(compactParams);
					handleMain.setVisibility(View.GONE);
				} else {
					taskText.setLayoutParams(expandedParams);
					handleMain.setVisibility(View.VISIBLE);
				}
			}

		} else {
			taskText.setLayoutParams(expandedParams);
			handleMain.setVisibility(View.VISIBLE);
		}

		// Priority selects which icon pair showSelectionIcon draws.
		final int itemPriority = aCursor.getInt(colIndexes.priorityIndex);
		final String rowId = strRowId;

		showSelectionIcon(itemPriority, rowId, imgState, centerRow);

		final int itemPosition = aCursor.getPosition();

		final ViewGroup rowParam = (ViewGroup) row;

		final ViewGroup timerRow = (ViewGroup) row.findViewById(19);

		// A tap on the priority area draws the icon for the new state first, then toggleSelection
		// flips the tag. Host mode ignores the tap.
		leftTouch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!listState.isHostEnabled()) {
						v.playSoundEffect(SoundEffectConstants.CLICK);
						showToggledSelectionIcon(itemPriority, rowId, imgState, centerRow);
						selectRow(rowParam, rowId, itemPosition);
					}
				}

				return true;
			}

		});

		// Only rows in these states react to taps on the timer icon. For the other states any
		// listener set earlier on a recycled view is removed.
		if (state.equals("Later") || state.equals("Now") || state.equals("TimerStarted") || state.equals("TimerStopped")) {

			imgTimer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {

					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.playSoundEffect(SoundEffectConstants.CLICK);
						onRowActionTap(rowParam, rowId, itemPosition);
					}

					return true;
				}

			});

		} else {
			imgTimer.setOnTouchListener(null);
		}

		bindTaskLabel(txtTask, aCursor.getString(colIndexes.titleIndex), strRowId, recur, repeat, assignedUserId,
				assignedAccountName);

		// The tag on the timer panel is what getRowState, getRowKind and getRowId read later, so
		// it has to be set during binding, before any tap handler runs.
		RowTag tag = new RowTag();
		tag.kind = itemPriority;
		tag.rowId = rowId;
		tag.state = state;
		timerRow.setTag(tag);
		// Every row starts collapsed; expandRow below reopens the selected one.
		timerRow.setVisibility(View.GONE);
		View editColumn = row.findViewById(29);
		editColumn.setVisibility(View.GONE);

		row.setBackgroundResource(rowBackground);
		txtTask.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		// Clears any strike-through left on a reused view.
		txtTask.setPaintFlags(txtTask.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

		int textCol = textColor;
		if (state.equals("inactive")) {
			textCol = inactiveTextColor;
		}

		txtCategory.setTextColor(textCol);
		txtTask.setTextColor(textCol);
		txtCategory.setPaintFlags(txtTask.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

		// Example: with expanded set and selectedId 5, only the row bound at cursor position 5 is
		// expanded.
		if (listState.expanded) {
			int pos = aCursor.getPosition();
			if (pos == listState.selectedId) {
				expandRow(rowParam, timerRow, rowId, pos);
			}
		}

	}

	private void showManualDeactivatedToast() {
		String msg = activity.getString(R.string.ManualDeactivatedModeAll);
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
		int offset = 30;
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, offset);
		toast.show();
	}

	/**
	 * Stored as the timer panel's tag: priority in kind, task status in state, and the task id.
	 */
	class RowTag {
		int kind;
		String state;
		String rowId;
	}

	public void updateCount() {
		krModel.onPeriodicTick(cloudUserId);
	}

	public void setSubtaskIds(List<String> subtaskIds) {
		this.subtaskIds = subtaskIds;
	}

	public void setEventIds(List<String> eventIds) {
		this.eventIds = eventIds;
	}

	public void setStickers(List<ListPosition> stickers) {
		this.stickers = stickers;
	}

	/**
	 * Today gives an empty label. A true isTomorrow result gives the "tomorrow" string.
	 * Anything else gives the day count from currTime, such as "3 d".
	 */
	public String formatAge(String ts) {
		boolean isToday = CommonUtils.isToday(ts, "yyyy-MM-dd HH:mm:ss");
		if (!isToday) {
			boolean isTomorrow = CommonUtils.isTomorrow(ts);
			if (!isTomorrow) {
				int days = CommonUtils.daysFromDate(currTime, ts, "yyyy-MM-dd HH:mm:ss");
				String daysDiffTxt = Integer.toString(days);

				return new StringBuffer().append(daysDiffTxt).append(" d").toString();
			}
		} else {
			return "";
		}

		return tomorrowStr;
	}

	/**
	 * These three lookups are linear scans over the id lists, run for each row bound.
	 */
	private boolean hasEvents(String id) {
		Iterator<String> it = eventIds.iterator();
		while (it.hasNext()) {
			String rowId = it.next();
			if (id.equals(rowId)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasSubtasks(String id) {
		Iterator<String> it = subtaskIds.iterator();
		while (it.hasNext()) {
			String rowId = it.next();
			if (id.equals(rowId)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasAttachments(String id) {
		Iterator<String> it = attachmentIds.iterator();
		while (it.hasNext()) {
			String rowId = it.next();
			if (id.equals(rowId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads subtasks into the panel in the background through TaskParentLoader, with editing
	 * disallowed. Collapsing scrolls the list up by 50 dp, and adding a child first checks the
	 * subtask limit when shouldMonetize applies to sub-sub tasks.
	 */
	public void openEditSubTask(final String task_rowid, final ViewGroup parent_llSubTasks) {
		ResultListener collapse = new ResultListener() {

			@Override
			public void onResult(Object obj) {
				scrollListTo(dpToPx(-50));
			}

		};

		ResultListener addListener = new ResultListener() {

			@Override
			public void onResult(Object obj) {

				String rowId = (String) obj;
				if (krModel.shouldMonetize(PrefKey.SUB_SUB_TASKS)) {
					if (EditSubTask.exceedsChildCount(db, EditSubTask.SUB_TASK_LIMIT)) {
						krModel.showMessageOrUpgrade(activity, R.string.Feature_SubSubTasks);
						return;
					}
				}

				openAddSubtask(rowId, true, parent_llSubTasks);
			}

		};

		boolean disallowEdit = true;
		TaskParentLoader parentLoader = new TaskParentLoader(parent_llSubTasks, task_rowid, db, activity, krModel, density,
				collapse, addListener, disallowEdit, null);
		parentLoader.setTextColor(Settings.getSubItemTextColor());
		parentLoader.execute(new Void[0]);

	}

	/**
	 * Posted to run after layout; any exception from the scroll is only printed.
	 */
	private void smoothScrollTo(final int position) {
		ListView lw = activity.taskList;
		if (lw != null) {
			lw.post(new Runnable() {
				public void run() {
					try {
						activity.taskList.smoothScrollToPosition(position);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * These loaders start at the cursor's current position without moveToFirst, so they rely on
	 * the database returning cursors already on the first row.
	 */
	private void loadAttachments(String rowId, ViewGroup parent) {
		Cursor cursor = db.getAttachments(rowId, "tasks");
		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				addAttachmentRow(parent, cursor.getString(cursor.getColumnIndex("title")),
						R.drawable.edit_icon_attachments_tinyicon, rowId, "ass_attachments");
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	private void loadContacts(String rowId, ViewGroup parent) {
		Cursor cursor = db.getContacts(rowId, "tasks");
		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				addAttachmentRow(parent, cursor.getString(cursor.getColumnIndex("title")),
						R.drawable.edit_icon_contact_tinyicon, rowId, "ass_contacts");
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	private void loadLocations(String rowId, ViewGroup parent) {
		Cursor cursor = db.getLocations(rowId, "tasks");
		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				addAttachmentRow(parent, cursor.getString(cursor.getColumnIndex("title")),
						R.drawable.edit_icon_location_tinyicon, rowId, "ass_location");
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	private void loadNotes(String rowId, ViewGroup parent) {
		Cursor cursor = db.getNotes(rowId, "tasks");
		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				addAttachmentRow(parent, cursor.getString(cursor.getColumnIndex("title")),
						R.drawable.edit_icon_note_tinyicon, rowId, "ass_notes");
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Clears the panel first so that repeated expands do not duplicate lines; the lines appear as
	 * notes, contacts, attachments, then locations.
	 */
	private void loadSubItems(String rowId, ViewGroup parent) {
		parent.removeAllViews();
		loadNotes(rowId, parent);
		loadContacts(rowId, parent);
		loadAttachments(rowId, parent);
		loadLocations(rowId, parent);
	}

	/**
	 * Lists upcoming events by their stored dateGT and opens each one by its row id with no
	 * account name.
	 */
	private void loadScheduled(String rowId, ViewGroup parent) {
		parent.removeAllViews();
		Cursor cursor = db.getUpcomingTaskEvents(rowId);
		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				addScheduledRow(parent, cursor.getString(cursor.getColumnIndex("dateGT")),
						cursor.getString(cursor.getColumnIndex("_id")), "");
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Uses ass_rowid as the calendar-provider event id and prefers that event's dtstart; when the
	 * provider has no such event, the stored dateGT stays.
	 */
	private void loadCalendarEvents(String rowId, ViewGroup parent) {
		parent.removeAllViews();
		Cursor cursor = db.getUpcomingTaskEvents(rowId);
		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				String eventId = cursor.getString(cursor.getColumnIndex("ass_rowid"));
				String accountName = cursor.getString(cursor.getColumnIndex("account_name_for_calendar_provider"));
				String strDate = cursor.getString(cursor.getColumnIndex("dateGT"));
				// prefer the start time stored in the calendar provider
				Cursor eventCursor = calendarProvider.getEventById(eventId);
				if (eventCursor.getCount() > 0) {
					strDate = CommonUtils.formatTimestamp(eventCursor.getString(eventCursor.getColumnIndex("dtstart")),
							"yyyy-MM-dd HH:mm:ss");
				}
				eventCursor.close();
				addScheduledRow(parent, strDate, eventId, accountName);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	public void openCalendar(String rowId) {
		openCalendarPicker(rowId);
	}

	/**
	 * Passes the task id under the key rowId to the picker activity.
	 */
	private void openCalendarPicker(String rowId) {
		Intent taskPick = new Intent(activity, _Calendar_Picker.class);
		Bundle bundle = new Bundle();
		bundle.putString("rowId", rowId);
		taskPick.putExtras(bundle);
		activity.startActivity(taskPick);
	}

	/**
	 * row must be the inflated action panel, because llSubTasks is looked up inside it.
	 */
	public void openSubtasks(View row, String rowId) {
		boolean isSubTask = false;
		openAddSubtask(rowId, isSubTask, (ViewGroup) row.findViewById(R.id.llSubTasks));
	}

	/**
	 * Scans only the list's current child views, so a row scrolled out of view is not found;
	 * returns null when no row matches.
	 */
	private ViewGroup findRowByState(String state) {
		ViewGroup resultRow = null;
		int childCount = activity.taskList.getChildCount();
		for (int posi = 0; posi < childCount; posi++) {
			ViewGroup row = (ViewGroup) activity.taskList.getChildAt(posi);
			ViewGroup timerRow = findTimerRow(row);
			String rowState = getRowState(timerRow);
			if (rowState.equals(state)) {
				resultRow = row;
				break;
			}
		}
		return resultRow;
	}

	/**
	 * Does nothing but show a message when the timer setting is enabled. It always calls
	 * refreshTask for the row at the end, even when no branch started a timer.
	 */
	public void toggleTimer(ViewGroup parent, int id, Button btnStartStop, EditText edTime) {
		if (krModel.shouldMonetize(PrefKey.TIMER)) {
			krModel.showMessageIf(activity, true, R.string.Feature_Timer);
			return;
		}

		db.setTimerStartedTasksNow();

		String parent_rowId = getRowId(findTimerRow(parent));
		// Only one timer runs from this path: starting a row first stops whichever visible row's
		// tag says TimerStarted.
		if (listState.resetAction.equals("started")) {
			if (getRowState(findTimerRow(parent)).equals("TimerStarted")) {
				stopTimer(parent, id);
				btnStartStop.setText(activity.getString(R.string.Start));
			} else {
				ViewGroup runningRow = findRowByState("TimerStarted");
				if (runningRow != null) {
					stopTimer(runningRow, id);
				}
				startTimerFor(parent, parent_rowId);
				btnStartStop.setText(activity.getString(R.string.Stop));

			}
		}

		if (listState.resetAction.equals("stopped")) {
			if (getRowState(findTimerRow(parent)).equals("TimerStopped")) {
				startTimerFor(parent, parent_rowId);
			}

		} else {
			// Reads whole minutes from the dialog field: "10" gives 600000 ms. Text that is not an
			// integer, such as "...", is printed and skipped.
			try {
				long taskMills = Integer.parseInt(edTime.getText().toString()) * 60L * 1000L;
				saveRowField(parent_rowId, Long.toString(taskMills));
				startTimerFor(parent, parent_rowId);
				btnStartStop.setText(activity.getString(R.string.Stop));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		krModel.refreshTask(parent_rowId);
	}

	/**
	 * Pauses the timer. It stops the service, hides the countdown, saves listState.timestamp as
	 * the row's remaining time, marks the row TimerStopped and cancels every alarm stored for it.
	 */
	public void stopTimer(ViewGroup row, int id) {
		listState.resetAction = "stopped";
		Intent in = new Intent(activity, mTimerService.class);
		activity.stopService(in);

		TextView txtTime = findTimerText(row);
		txtTime.setVisibility(View.GONE);

		String parent_rowId = getRowId(findTimerRow(row));
		saveRowField(parent_rowId, Long.toString(listState.timestamp));
		setTimerStopped(parent_rowId);

		List<String> alarmIds = db.getTimerAlarmIds(parent_rowId);
		for (String alarmId : alarmIds) {
			cancelTimerAlarm(alarmId);
		}
	}

	/**
	 * Starts from the row's saved remaining time, or from maxItems minutes when nothing usable is
	 * stored.
	 */
	public void startTimerFor(ViewGroup parent, String parent_rowId) {
		listState.timestamp = readTimerMillis(parent_rowId);
		listState.resetAction = "started";
		TextView txtTime = findTimerText(parent);
		txtTime.setVisibility(View.VISIBLE);

		startTimerService(listState.timestamp, parent_rowId);
		setTimerStarted(parent_rowId);
	}

	/**
	 * The alarm is set for the wall-clock time now plus the duration. The service receives the
	 * duration, the uptime at start and the row id in its bundle.
	 */
	private void startTimerService(long timerDuration, String rowId) {
		long time = System.currentTimeMillis() + timerDuration;
		scheduleTimerAlarm(time, rowId);
		Intent in = new Intent(activity, mTimerService.class);
		Bundle bundle = new Bundle();
		bundle.putString("TimerCommand", "Start");
		bundle.putLong("StartTime", timerDuration);
		bundle.putLong("mStartTime", SystemClock.uptimeMillis());
		bundle.putString("rowId", rowId);

		in.putExtras(bundle);

		mTimerService.startService(activity, in);

	}

	/**
	 * Stops a running timer first so that its alarms are cancelled, then resets the duration to
	 * maxItems minutes and marks the row TimerReset. With markAsNew the status then becomes
	 * newTask instead.
	 */
	public void resetTimer(ViewGroup parent, int id, boolean markAsNew) {
		if (getRowState(findTimerRow(parent)).equals("TimerStarted")) {
			stopTimer(parent, id);
		}
		updateTimerLabel(parent);
		listState.timestamp = listState.maxItems * 60 * 1000;
		listState.resetAction = "reset";
		String rowId = getRowId(findTimerRow(parent));
		setTimerReset(rowId);
		saveRowField(rowId, Long.toString(listState.timestamp));
		if (markAsNew) {
			db.setTaskStatus(rowId, "newTask");
			krModel.refreshTask(rowId);
			activity.refreshTasks(true, true);
		}
	}

	public void updateTimerLabel(ViewGroup row) {
		String timerTxt = listState.maxItems + " " + activity.getString(R.string.min);

		TextView txtTimer = findTimerText(row);

		txtTimer.setText(timerTxt);
	}

	/**
	 * While selection is active, a tap toggles selection. Otherwise, with row timers enabled
	 * outside the all and completed views, it expands or collapses the row. In every other case it
	 * opens the editor with a brief selector background.
	 */
	public void onRowClick(ViewGroup row, View view, int posi) {
		String rowId = getRowId(findTimerRow(row));

		activity.closeMenu(false);
		if (listState.selectable) {
			int itemPriority = getRowKind(findTimerRow(row));

			ImageView imgState = (ImageView) view.findViewById(31);
			View centerRow = view.findViewById(40);

			showToggledSelectionIcon(itemPriority, rowId, imgState, centerRow);

			toggleSelection(row, rowId, posi);
		} else if (prefs.isRowTimerEnabled() && !listState.isAllOrCompleted()) {
			toggleRow(row, rowId, posi);

		} else {
			row.setBackgroundResource(R.drawable.bg_shape_selector);
			activity.openEditTaskKeepingList(rowId);

			row.setBackgroundResource(0);

		}
	}

	/**
	 * tagFilter, views and ids are parallel lists in which entry k of each describes one selected
	 * row, so removing by the same index keeps them aligned. An empty selection hides the action
	 * bar, and an add shows it when selection is not yet active; the count text then reads, for
	 * example, "3 Selected".
	 */
	public void toggleSelection(ViewGroup row, String itemId, int posi) {
		if (listState.hasTag(itemId)) {
			if (listState.tagFilter.contains(itemId)) {
				int index = listState.tagFilter.indexOf(itemId);
				if (index != -1) {
					listState.tagFilter.remove(index);
					listState.views.remove(index);
					listState.ids.remove(index);
				}
			}
			if (listState.tagFilter.size() == 0) {
				activity.hideActionBar();
			}

		} else {
			listState.tagFilter.add(itemId);
			listState.views.add(row);
			listState.ids.add(posi);
			if (!listState.selectable) {
				activity.showActionBar();
			}
		}

		StringBuffer sAmount = new StringBuffer();
		sAmount = sAmount.append(Integer.toString(listState.tagFilter.size()));
		sAmount = sAmount.append(' ');
		sAmount = sAmount.append(activity.getString(R.string.Selected));

		activity.selectedCount.setText(sAmount.toString());
		activity.selectedCount.setTextColor(Settings.getSelectedCountTextColor());
	}

	private void bindTaskLabel(TextView txtTask, String taskTitle, final String rowId, String recur, boolean repeat,
			long assignedUserId, String assignedAccountName) {

		// A non-empty recurrence value counts as repeating even when no weekday flag is set.
		if (repeat == false) {
			if (recur != null && !recur.equals("")) {
				repeat = true;
			}
		}
		ListPosition sticker = null;
		if (stickers != null) {
			sticker = StickerPicker.findStickerInList(stickers, rowId, "tasks");
		}
		txtTask.setText(buildLabel(txtTask, taskTitle, hasAttachments(rowId), hasSubtasks(rowId),
				listState.showSubtasks ? hasEvents(rowId) : db.countAppointmentsForTask(rowId) > 0, repeat, sticker,
				assignedUserId, assignedAccountName));

	}

	/**
	 * Moves the task to Later and redraws without rebuilding the adapter; when no sort order is
	 * set, the list also scrolls to the end.
	 */
	public void setLater(String rowId) {
		listState.expanded = false;
		db.setTaskStatus(rowId, "Later");
		krModel.rescheduleTask(rowId, "Later");
		krModel.refreshTask(rowId);
		boolean isAdapter = false;
		boolean andRefresh = true;
		activity.refreshTasks(isAdapter, andRefresh);

		if (listState.sortOrder.equals("")) {
			scrollToEnd();
		}
	}

	/**
	 * Builds a row in code. The ids set here are what the finders and bindRow look up: 41 priority
	 * area, 31 priority icon, 40 centre row, 42 text block, 18 category, 32 title, 28 handle
	 * column, 29 edit column, 30 edit icon, 33 age label, 34 timer icon, 20 countdown, 19 timer
	 * panel.
	 */
	public View buildRowView() {
		LinearLayout rowLayout = new LinearLayout(activity);
		rowLayout.setGravity(Gravity.CENTER);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setLayoutParams(this.rowParams);
		rowLayout.setBackgroundResource(this.rowBackground);

		RelativeLayout mainRow = new RelativeLayout(activity);
		rowLayout.addView(mainRow, this.wrapParams);
		LinearLayout.LayoutParams llParams = null;

		LinearLayout llHandle = new LinearLayout(activity);
		RelativeLayout.LayoutParams handleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		handleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		handleParams.addRule(RelativeLayout.CENTER_VERTICAL);
		llHandle.setLayoutParams(handleParams);
		llHandle.setId(41);
		mainRow.addView(llHandle);

		ImageView imgState = new ImageView(activity);
		llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = this.iconMargin;
		int indentVal = this.indent;
		llParams.setMargins(indentVal, margin, indentVal, margin);
		imgState.setLayoutParams(llParams);
		imgState.setImageResource(this.imageOn1);
		imgState.setId(31);
		llHandle.addView(imgState);

		LinearLayout centerRow = new LinearLayout(activity);
		centerRow.setOrientation(LinearLayout.HORIZONTAL);
		centerRow.setWeightSum(10.0F);
		centerRow.setId(40);
		RelativeLayout.LayoutParams centerRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The centre row starts after the priority icon.
		centerRowParams.addRule(RelativeLayout.RIGHT_OF, llHandle.getId());
		centerRow.setMinimumHeight(this.rowMinHeight);
		centerRow.setGravity(Gravity.CENTER_VERTICAL);
		mainRow.addView(centerRow, centerRowParams);

		LinearLayout taskText = new LinearLayout(activity);
		taskText.setOrientation(LinearLayout.VERTICAL);
		// expandedParams is one shared instance, so this gravity also applies to every other view
		// that uses it.
		expandedParams.gravity = Gravity.CENTER_VERTICAL;
		taskText.setGravity(Gravity.CENTER_VERTICAL);
		taskText.setLayoutParams(expandedParams);
		taskText.setId(42);
		centerRow.addView(taskText);

		TextView txtCategory = new TextView(activity);
		txtCategory.setTextColor(this.textColor);
		txtCategory.setPadding(indent, 0, 0, 0);
		txtCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getFontSize(Settings.FontSizeTarget.TaskCategory));
		Typeface tf = ViewHelpers.getRobotoRegular(activity);
		txtCategory.setTypeface(tf, Typeface.NORMAL);
		txtCategory.setGravity(Gravity.LEFT);
		txtCategory.setId(18);
		taskText.addView(txtCategory);

		LinearLayout llTaskAndDate = new LinearLayout(activity);
		llTaskAndDate.setOrientation(LinearLayout.VERTICAL);
		llTaskAndDate.setLayoutParams(this.wrapWidthParams);
		llTaskAndDate.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		taskText.addView(llTaskAndDate);

		TextView txtTask = new TextView(activity);
		txtTask.setPadding(indent, 0, 0, padding);
		txtTask.setLayoutParams(this.wrapWidthParams);
		txtTask.setTextColor(this.textColor);
		txtTask.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getFontSize(Settings.FontSizeTarget.Task));
		tf = ViewHelpers.getRobotoMedium(activity);
		txtTask.setTypeface(tf, Typeface.NORMAL);
		txtTask.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		txtTask.setId(32);
		llTaskAndDate.addView(txtTask);

		LinearLayout handleColumn = new LinearLayout(activity);
		handleColumn.setOrientation(LinearLayout.VERTICAL);
		this.weightParams.gravity = Gravity.CENTER_VERTICAL;
		handleColumn.setPadding(padding, 0, padding, 0);
		handleColumn.setLayoutParams(this.weightParams);
		handleColumn.setGravity(Gravity.CENTER);
		handleColumn.setId(28);
		// The handle background is chosen when the view is built, so a later change of sort mode
		// affects only rows built afterwards.
		if (sortHandleMode) {
			handleColumn.setBackgroundResource(handleBackground);
		} else {
			handleColumn.setBackgroundResource(0);
		}
		centerRow.addView(handleColumn);

		LinearLayout editColumn = new LinearLayout(activity);
		editColumn.setOrientation(LinearLayout.VERTICAL);
		editColumn.setLayoutParams(this.weightWrapParams);
		editColumn.setGravity(Gravity.CENTER);
		editColumn.setVisibility(View.GONE);
		editColumn.setId(29);
		centerRow.addView(editColumn);

		ImageView imgEdit = new ImageView(activity);
		imgEdit.setImageResource(this.editButton);
		imgEdit.setId(30);
		editColumn.addView(imgEdit);

		TextView txtTimer = new TextView(activity);
		txtTimer.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
		txtTimer.setLayoutParams(this.iconParams);
		txtTimer.setTextColor(this.textColor);
		txtTimer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		tf = ViewHelpers.getRobotoRegular(activity);
		txtTimer.setTypeface(tf, Typeface.NORMAL);
		txtTimer.setGravity(Gravity.CENTER);
		txtTimer.setVisibility(View.GONE);
		txtTimer.setSingleLine(true);
		txtTimer.setId(33);
		handleColumn.addView(txtTimer);

		ImageView imgTimer = new ImageView(activity);
		imgTimer.setLayoutParams(this.iconParams);
		imgTimer.setVisibility(View.GONE);
		imgTimer.setId(34);
		handleColumn.addView(imgTimer);

		TextView txtCountdown = new TextView(activity);
		// The countdown sits under the timer icon in the handle column, 24 dp tall.
		LinearLayout.LayoutParams countdownParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(24), 1.0f);
		txtCountdown.setLayoutParams(countdownParams);
		txtCountdown.setTextColor(this.textColor);
		txtCountdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		txtCountdown.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		txtCountdown.setGravity(Gravity.CENTER);
		txtCountdown.setVisibility(View.GONE);
		txtCountdown.setSingleLine(true);
		txtCountdown.setId(20);
		handleColumn.addView(txtCountdown);

		// The timer panel carries the RowTag and receives the expanded action panel; it starts
		// hidden.
		LinearLayout llTimer = new LinearLayout(activity);
		llTimer.setOrientation(LinearLayout.HORIZONTAL);
		llTimer.setLayoutParams(this.fullWidthParams);
		llTimer.setWeightSum(4f);
		llTimer.setBackgroundResource(0);
		llTimer.setVisibility(View.GONE);
		llTimer.setId(19);
		rowLayout.addView(llTimer);

		return rowLayout;
	}

	/**
	 * The stored value is parsed as an int. A missing, non-numeric or too-large value falls back
	 * to maxItems minutes, so 15 gives 900000 ms.
	 */
	public Long readTimerMillis(String rowId) {
		long defaultMillis = listState.maxItems * 60L * 1000L;
		String taskTimeString = db.getTaskTimerTime(rowId);
		Long taskTimerTime;
		try {
			taskTimerTime = (long) Integer.parseInt(taskTimeString);
		} catch (NumberFormatException e) {
			taskTimerTime = defaultMillis;
		}
		return taskTimerTime;
	}

	/**
	 * Handle mode is on only for the sort_handle drag mode with no sort field chosen; choosing a
	 * sort field turns it off.
	 */
	public void loadSortSettings() {
		sortMode = prefs.getSortDragDropModeTasks();
		sortValue = prefs.getSortTasksBy();
		sortHandleMode = sortMode.equals("sort_handle");
		if (!sortValue.equals("")) {
			sortHandleMode = false;
		}
	}

	private String sortMode;
	private String sortValue;

	/**
	 * A missing or different tag is caught and treated as newTask; getRowKind falls back to
	 * priority 1 and getRowId to an empty id.
	 */
	public String getRowState(View timerRow) {
		try {
			RowTag rTag = (RowTag) timerRow.getTag();
			return rTag.state;
		} catch (Exception e) {
			Log.d("error", "no Tag");
			return "newTask";
		}
	}

	private int getRowKind(View timerRow) {
		try {
			RowTag rTag = (RowTag) timerRow.getTag();
			return rTag.kind;
		} catch (Exception e) {
			Log.d("error", "no Tag");
			return 1;
		}
	}

	public String getRowId(View timerRow) {
		try {
			RowTag rTag = (RowTag) timerRow.getTag();
			return rTag.rowId;
		} catch (Exception e) {
			Log.d("error", "no Tag");
			return "";
		}
	}

	public TextView findTimerText(ViewGroup parent) {
		return (TextView) parent.findViewById(20);
	}

	public ViewGroup findTimerRow(ViewGroup row) {
		return (ViewGroup) row.findViewById(19);
	}

	/**
	 * Each layout params object below is a single instance shared by every view it is given to, so
	 * changing one changes all rows that use it.
	 */
	AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	LinearLayout.LayoutParams wrapWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * The handle column takes weight 2 of the centre row's weight sum of 10.
	 */
	LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);

	LinearLayout.LayoutParams weightWrapParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
	LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

	/**
	 * Text-block weights in the centre row: expanded takes 8 and leaves 2 for the handle column,
	 * while compact takes all 10 when the handle is hidden.
	 */
	public LinearLayout.LayoutParams expandedParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 8f);

	public LinearLayout.LayoutParams compactParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10f);

	/**
	 * Row background resource, where 0 means none; bindRow resets each row to it.
	 */
	int rowBackground = 0;

}
