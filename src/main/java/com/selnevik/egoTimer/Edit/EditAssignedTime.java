/*
 * An activity that edits the start and end time of one stored time span and saves each accepted
 * change at once. Each resume reloads the row named by the "RowId" extra, shows its goal, category
 * or spare-time title and two time buttons. A tapped button opens a picker, and the chosen time is
 * checked against the other end, reformatted and written to the database, followed by a cloud push
 * for that row. The hour and minute fields, the text and date-time strings and the year/month/day
 * fields are shared state that every load, pick and save reads or writes. A confirm dialog marks
 * the row deleted and closes the screen.
 */
package com.selnevik.egoTimer.Edit;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.TimeSetListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.TimePickerDialog2;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class EditAssignedTime extends FragmentActivity {
	/**
	 * Id of the edited row, reread from the intent on every resume and used for loading, saving,
	 * deleting and the cloud push.
	 */
	String rowId;
	EgoTimerDatabase database;
	Cursor cursor;
	int startTimeColumn;
	int endTimeColumn;
	/**
	 * Local times as "HH:mm", shown on the buttons and parsed back into the hour and minute
	 * fields.
	 */
	String startTimeText;
	String endTimeText;
	/**
	 * Full "yyyy-MM-dd HH:mm:ss" strings that saveTimes converts for storage; they combine
	 * year/month/day with the chosen hour and minute.
	 */
	String startDateTime;
	String endDateTime;

	String goalId;
	String type;
	int requestCode = 10;
	Button startButton;
	Button endButton;
	int startHour = 0;
	int startMinute = 0;
	int endHour = 0;
	int endMinute = 0;
	/**
	 * Date given to every formatted time; it starts as today and is replaced by the stored start
	 * date when a row holds a full date-time.
	 */
	int year;
	int month;
	int day;
	String title;
	TextView titleView;

	AppController controller;

	AppPrefs prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new AppPrefs(this);

		// The theme and the no-title window feature are set before setContentView, since a window
		// feature must be requested before content is added.
		if (prefs.isTablet()) {
			super.setTheme(android.R.style.Theme_Dialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			super.setTheme(android.R.style.Theme_Black_NoTitleBar);
		}

		controller = new AppController(this);

		database = new EgoTimerDatabase(this);
		database.open();

		setContentView(R.layout.editassignedtime);

		adjustLayoutWidth();

		// Today's date is the default for rows that store only a time of day.
		Calendar d = Calendar.getInstance();

		year = d.get(Calendar.YEAR);
		month = d.get(Calendar.MONTH); // java int based months start at 0
		day = d.get(Calendar.DAY_OF_MONTH);

	}

	public void showTimePicker(int type, int hour, int min) {

		// type 1 sets the start time, any other value the end time
		TimeSetListener listener = new TimeSetListener() {
			@Override
			public void onTimeSet(int h, int m, boolean allDay) {
				if (type == 1) {

					setStartTime(h, m);
				} else {
					setEndTime(h, m);
				}

			}
		};

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TimePickerDialog2 dialog = new TimePickerDialog2(this, prefs, listener,
				inflater, ViewHelpers.getDisplayWidth(this),
				getResources().getDisplayMetrics().density);

		boolean showAllDay = false;
		boolean initAllDay = false;
		dialog.showPicker(hour, min, showAllDay, initAllDay);

	}

	private void setEndTime(int h, int m) {

		this.endHour = h;
		this.endMinute = m;

		if (isStartAfterEnd() == false) {
			String dateString = CommonUtils.formatDateFromFields(year, month, day, endHour, endMinute, 0,
					"HH:mm");
			endTimeText = dateString;
			updateEndTimeText();

			dateString = CommonUtils.formatDateFromFields(year, month, day, endHour, endMinute, 0,
					"yyyy-MM-dd HH:mm:ss");
			endDateTime = dateString;

			saveTimes();

		} else {
			Toast.makeText(this,
					getString(R.string.StartTimeIsAfterEndTime) + ". " + getString(R.string.TimeNotSet),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void setStartTime(int h, int m) {

		this.startHour = h;
		this.startMinute = m;
		// A time already past only triggers a warning; it is still applied and saved.
		if (CommonUtils.isTimeAfterNow(startHour, startMinute) == false) {
			Toast.makeText(this, getString(R.string.TimeIsInThePast), Toast.LENGTH_SHORT).show();
		}

		// When the new start is not before the end, the end moves one hour later: a start of 10:30
		// over an end of 10:00 gives an end of 11:30.
		if (isStartAfterEnd()) {
			endHour = startHour + 1;
			endMinute = startMinute;

			// A start in the 23:00 hour gives an end hour of 24, which lies past the day, so the
			// end is clamped to 23:59. A start of exactly 23:59 still
			// equals that end, and the span is saved with zero length.
			if (endHour > 23 || isStartAfterEnd()) {
				endHour = 23;
				endMinute = 59;
			}

			String dateString = CommonUtils.formatDateFromFields(year, month, day, endHour, endMinute, 0,
					"yyyy-MM-dd HH:mm:ss");
			endDateTime = dateString;

			dateString = CommonUtils.formatDateFromFields(year, month, day, endHour, endMinute, 0, "HH:mm");
			endTimeText = dateString;
			updateEndTimeText();
		}

		String dateString = CommonUtils.formatDateFromFields(year, month, day, startHour, startMinute, 0,
				"yyyy-MM-dd HH:mm:ss");
		startDateTime = dateString;

		dateString = CommonUtils.formatDateFromFields(year, month, day, startHour, startMinute, 0, "HH:mm");
		startTimeText = dateString;
		updateStartTimeText();

		// Both ends are saved together, so a pushed-forward end is stored along with the new
		// start.
		saveTimes();
	}

	/**
	 * Compares minutes since midnight, so 09:15 is 555 and 10:00 is 600; equal times count as
	 * start after end, so a zero-length span is rejected by setEndTime.
	 */
	public boolean isStartAfterEnd() {
		return ((startHour * 60) + startMinute) >= ((endHour * 60) + endMinute);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// The content is reloaded on each resume, so the screen reflects the database again after
		// returning from the goal or category editor.
		initContent();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void initContent() {

		if (getIntent().hasExtra("RowId")) {
			rowId = this.getIntent().getExtras().getString("RowId");
		} else {
			// Without a "RowId" extra the row with id "1" is edited.
			rowId = "1";
		}

		startButton = (Button) this.findViewById(R.id.btnStartTime);
		endButton = (Button) this.findViewById(R.id.btnEndTime);

		loadContent();

		// Runs after loadContent, which may already have called finish when the row was not found.
		setupDeleteButton();

		hideMenuButtons();

		findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());
		findViewById(R.id.mainll1Border).setBackgroundResource(Settings.getSettingsBackground2());

		setupDividersAndLabels();
	}

	private void hideMenuButtons() {
		ToolbarButtons tb = new ToolbarButtons();
		// The callback closes this screen when the header's back action is used.
		tb.setupHeaderShadow(this, new ResultListener() {
			@Override
			public void onResult(Object result) {
				closeScreen();
			}
		}, true);

		View btnMenu = findViewById(R.id.btnMenu);
		if (btnMenu != null) {
			btnMenu.setVisibility(View.INVISIBLE);

		}
		View btnShare = findViewById(R.id.btnShare);
		if (btnShare != null) {
			btnShare.setVisibility(View.INVISIBLE);
		}
	}

	private void adjustLayoutWidth() {
		if (prefs.isTablet()) {
			// On tablets the content is given a fixed width of 500dp, shown as a dialog, while
			// phones keep the layout's own width.
			int layoutWidth = ViewHelpers.dpToPixels(this, 500);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth,
					FrameLayout.LayoutParams.MATCH_PARENT);
			findViewById(R.id.mainll1).setLayoutParams(params);
		}
	}

	public void setupDividersAndLabels() {
		ViewStyler.applyViewBackground(findViewById(R.id.divider1));
		ViewStyler.applyViewBackground(findViewById(R.id.divider2));
		findViewById(R.id.divider1).setVisibility(View.INVISIBLE);

		// Style FROM/TO labels
		TextView txtFrom = (TextView) findViewById(R.id.txtFrom);
		ViewStyler.styleSecondaryText(txtFrom);
		TextView txtTo = (TextView) findViewById(R.id.txtTo);
		ViewStyler.styleSecondaryText(txtTo);

		ViewStyler.styleTextView((TextView) findViewById(R.id.btnStartTime));
		ViewStyler.styleTextView((TextView) findViewById(R.id.btnEndTime));


		ViewStyler.setHeaderTitle(this, "assignedtime");

		int marginInPixels = ViewHelpers.dpToPixels(this, 5);
		boolean condensed = prefs.isSmallPhone();
		ViewStyler.setHeaderButtonPadding(this, marginInPixels, condensed);
	}

	public void loadContent() {

		// The picker fields are filled only when the row loads; otherwise the activity finishes
		// without showing times.
		if (loadAssignedTime()) {

			titleView = (TextView) findViewById(R.id.txtTitle);
			setupTitleView();
			if (title != null) {
				titleView.setText(title);
			}

			setupStartTimeButton();
			setupEndTimeButton();

			if (startTimeText.length() > 0) {

				// The text is assumed to be "HH:mm", so characters 0-2 are the hour and 3-5 the
				// minute: "07:45" gives 7 and 45.
				startHour = Integer.parseInt(startTimeText.substring(0, 2));
				startMinute = Integer.parseInt(startTimeText.substring(3, 5));
			} else {
				startHour = 0;
				startMinute = 0;
			}
			updateStartTimeText();

			if (startTimeText.length() > 0) {

				// The end time is parsed the same way from its "HH:mm" text.
				endHour = Integer.parseInt(endTimeText.substring(0, 2));
				endMinute = Integer.parseInt(endTimeText.substring(3, 5));
			} else {
				endHour = 0;
				endMinute = 0;
			}
			updateEndTimeText();

		} else {
			finish();
		}

	}

	public void setupEndTimeButton() {

		endButton.setTextColor(Settings.getGreyTextColor2());

		int bg = Settings.getWhiteCornerDrawable();
		endButton.setBackgroundResource(bg);
		// TouchFeedbackListener is given the normal and pressed backgrounds and calls back when
		// the button is tapped.
		endButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				showEndTimePicker();

			}
		}, bg, R.drawable.bg_shape_selector_yellow));

	}

	public void setupStartTimeButton() {

		startButton.setTextColor(Settings.getGreyTextColor2());

		int bg = Settings.getWhiteCornerDrawable();
		startButton.setBackgroundResource(bg);

		startButton.setBackgroundResource(bg);
		startButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				showStartTimePicker();
			}
		}, bg, R.drawable.bg_shape_selector_yellow));
	}

	public void setupTitleView() {

		titleView.setTextColor(Settings.getBackgroundTint());

		int bg = Settings.getTaskHeaderDrawable();
		titleView.setBackgroundResource(bg);
		// A tap on the title opens the editor for the owning goal or category; a "mysparetime" row
		// or a null type does nothing.
		titleView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {

				if (type != null) {
					if (type.equals("goal")) {
						openGoal(goalId);
					} else if (type.equals("category")) {
						openCategory(goalId, title);

					}
				}
			}
		}, bg, R.drawable.bg_shape_orange_10corner));
	}

	private void openCategory(String rowId, String title) {
		// The category id and title are passed to EditCategory as "RowId" and "title".
		Intent intent = new Intent(this, EditCategory.class);
		Bundle b = new Bundle();
		b.putString("RowId", rowId);
		b.putString("title", title);
		intent.putExtras(b);
		this.startActivity(intent);
	}

	public void showDeleteDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));

		ResultListener ok = new ResultListener() {
			@Override
			public void onResult(Object result) {
				// The row is marked deleted and the screen closes before the dialog is dismissed.
				deleteAssignedTime();

				dialog.dismiss();
			}
		};
		ResultListener cancel = new ResultListener() {
			@Override
			public void onResult(Object result) {

				dialog.dismiss();
			}
		};
		// A null title gives the dialog only the message.
		String title = null;
		String msg = getString(R.string.DoYouWantToDeleteThisTimeSpan);
		dialog.createDialog(title, msg, ok, cancel);
		dialog.show();
	}

	/**
	 * Returns true only when the cursor for rowId has at least one row; it fills the text,
	 * date-time, date, type, goalId and title fields from that row.
	 */
	public boolean loadAssignedTime() {
		boolean completed = false;
		cursor = database.getAssignedTime(rowId);
		if (cursor != null) {
			if (cursor.getCount() > 0) {

				startTimeColumn = cursor.getColumnIndex("starttime");
				endTimeColumn = cursor.getColumnIndex("endtime");
				String starttime = cursor.getString(startTimeColumn);
				String endtime = cursor.getString(endTimeColumn);

				// a stored value of length 5 holds only a time (HH:mm)
				if (starttime.length() == 5) {

					try {
						// For a time-only row both date-times take today's date with the stored
						// HH:mm, so saving one changed time keeps the other stored time.
						startTimeText = CommonUtils.gmtTimeToLocal(starttime);
						endTimeText = CommonUtils.gmtTimeToLocal(endtime);

						startDateTime = CommonUtils.formatDateFromFields(year, month, day,
								Integer.parseInt(startTimeText.substring(0, 2)),
								Integer.parseInt(startTimeText.substring(3, 5)), 0, "yyyy-MM-dd HH:mm:ss");
						endDateTime = CommonUtils.formatDateFromFields(year, month, day,
								Integer.parseInt(endTimeText.substring(0, 2)),
								Integer.parseInt(endTimeText.substring(3, 5)), 0, "yyyy-MM-dd HH:mm:ss");

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					// A full stored date-time keeps its own date: year, month and day are taken
					// from the start, so later saves write the row's date rather than today's.
					startDateTime = CommonUtils.formatStoredDate(starttime, "yyyy-MM-dd HH:mm:ss");
					endDateTime = CommonUtils.formatStoredDate(endtime, "yyyy-MM-dd HH:mm:ss");

					startTimeText = CommonUtils.formatStoredDate(starttime, "HH:mm");
					endTimeText = CommonUtils.formatStoredDate(endtime, "HH:mm");

					Calendar startCalendar = CommonUtils.parseCalendar(startDateTime, "yyyy-MM-dd HH:mm:ss", false);
					year = startCalendar.get(Calendar.YEAR);
					month = startCalendar.get(Calendar.MONTH); // java int based months
													// start at 0
					day = startCalendar.get(Calendar.DAY_OF_MONTH);

				}

				// The type decides where the title comes from: the goal table, the category table
				// or the spare-time lookup, with goalID as the key in each case.
				type = cursor.getString(cursor.getColumnIndex("type"));
				goalId = cursor.getString(cursor.getColumnIndex("goalID"));
				Cursor cTitle;
				if (type.equals("goal")) {
					cTitle = database.getGoalById(goalId);
					if (cTitle != null) {
						if (cTitle.getCount() > 0) {
							title = cTitle.getString(cTitle.getColumnIndex("title"));
							// A title cursor is closed only when it held a row.
							cTitle.close();

						}
					}
				} else if (type.equals("category")) {
					cTitle = database.getCategory(goalId);
					if (cTitle != null) {
						if (cTitle.getCount() > 0) {
							title = cTitle.getString(cTitle.getColumnIndex("title"));
							cTitle.close();

						}
					}
				} else if (type.equals("mysparetime")) {
					title = database.getSpareTimeTitle(goalId);
				}

				completed = true;
			}
		}

		cursor.close();

		return completed;
	}

	public void updateStartTimeText() {
		String text = startTimeText;
		if (prefs.isAmPm()) {
			// With the AM/PM preference the stored "HH:mm" text is converted only for display; the
			// field keeps the 24-hour form that loadContent parses.
			text = CommonUtils.to12HourFormat(startTimeText);
		}
		startButton.setText(text);
	}

	public void updateEndTimeText() {
		String text = endTimeText;
		if (prefs.isAmPm()) {
			text = CommonUtils.to12HourFormat(endTimeText);
		}
		endButton.setText(text);
	}

	public void setupDeleteButton() {
		ImageView btnDeleteTask = (ImageView) findViewById(R.id.btnDelete);

		int imgResource = R.drawable.btndelete_topbar;
		// Dark themes get the grey delete icon; the pressed image is the same for both.
		if (!(Settings.isLightTheme())) {
			imgResource = R.drawable.btndelete_topbar_grey;
		}

		btnDeleteTask.setImageResource(imgResource);

		btnDeleteTask.setOnTouchListener(new ImageTouchListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				showDeleteDialog();
			}
		}, imgResource, R.drawable.btndelete_topbar_pressed));

	}

	public void closeScreen() {
		finish();
	}

	public void deleteAssignedTime() {
		// The row is only marked deleted through the database call, and no cloud push is sent
		// here.
		database.markAssignedTimeDeleted(rowId);
		closeScreen();
	}

	public void showEndTimePicker() {
		// Type 2 routes the picked time to setEndTime, and the picker opens at the current end.
		showTimePicker(2, endHour, endMinute);
	}

	public void showStartTimePicker() {
		showTimePicker(1, startHour, startMinute);
	}

	public void saveTimes() {
		// Both local date-time strings are converted to the stored form before the update, and the
		// change is pushed for sync under the assigned-time table.
		String starttime = CommonUtils.toDatabaseDate(startDateTime, "yyyy-MM-dd HH:mm:ss");
		String endtime = CommonUtils.toDatabaseDate(endDateTime, "yyyy-MM-dd HH:mm:ss");

		database.updateAssignedTime(rowId, starttime, endtime);
		controller.pushCloudChangeForId(rowId, CloudSync2.SyncTable.ASSIGNEDTIME);
	}

	public void openGoal(String rowId) {
		Intent intent = new Intent(this, EditGoal.class);

		Bundle b = new Bundle();
		b.putString("RowId", rowId);
		intent.putExtras(b);
		// The goal editor is started for a result with request code 10, but this screen reloads in
		// onResume and does not wait for a result.
		this.startActivityForResult(intent, requestCode);
	}

}
