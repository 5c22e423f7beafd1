/*
 * Lists up to 200 sharing-log rows from the database as tappable text lines, each opening the
 * shared item's editor or the calendar, and offers a toolbar button that empties the log. onCreate
 * opens the database, marks all sharings seen and wires the delete button. onResume reloads rows
 * through loadEntries and redraws them through showEntries, so the list is rebuilt each time the
 * screen comes to the front. Each row becomes a SharingEntry, and showEntries leaves out entries
 * that isRedundant reports.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class SharingsLog extends Activity {

	LinearLayout logHolder;

	EgoTimerDatabase database;

	AppPrefs settings;
	AppController appHelper;
	/**
	 * Both are pixel values converted from 5 dp and 10 dp in onCreate, before any entry view is
	 * built.
	 */
	int padding;
	int topMargin;

	/**
	 * The date is formatted and the message built through SharingsNotifier; a tap opens the item
	 * by its table type and assignment id.
	 */
	private View createEntryView(final SharingEntry entry) {

		String logDate = SharingsNotifier.formatSharingDate(entry.logDate, appHelper);
		String logTxt = SharingsNotifier.buildLogMessage(this, entry.userName, entry.rowId, entry.predicate,
				entry.tableType, entry.logText, logDate, false);

		View tv = createLogTextView(logTxt);
		tv.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				openItem(entry.tableType, entry.assignmentId);
			}
		}, 0, R.drawable.bg_shape_selector_yellow));
		return tv;
	}

	private TextView createLogTextView(final String logTxt) {
		TextView textView = new TextView(SharingsLog.this);
		textView.setText(logTxt);
		// The text is 18 sp on tablets and 14 sp otherwise.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.isTablet() ? 18 : 14);
		textView.setPadding(padding, padding, padding, padding);

		ViewStyler.styleSecondaryText(textView);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = topMargin;

		return textView;
	}

	private void placeholder() {

	}

	/**
	 * Tasks, goals, categories and notes open their editor with the assignment id as RowId.
	 * Calendars and isotimer_events open the calendar with CHECK_NEW_SHARINGS instead of an id.
	 * Any other table type starts nothing and leaves the log open.
	 */
	private void openItem(String tableType, String assignmentId) {

		Intent i = null;
		if (tableType.equals("tasks")) {
			i = new Intent(this, EditTask.class);
			i.putExtra("RowId", assignmentId);
		} else if (tableType.equals("goals")) {
			i = new Intent(this, EditGoal.class);
			i.putExtra("RowId", assignmentId);
		} else if (tableType.equals("categories")) {
			i = new Intent(this, EditCategory.class);
			i.putExtra("RowId", assignmentId);
		} else if (tableType.equals("calendars")) {
			i = new Intent(this, _Calendar.class);
			i.putExtra("CHECK_NEW_SHARINGS", true);
		} else if (tableType.equals("isotimer_events")) {
			i = new Intent(this, _Calendar.class);
			i.putExtra("CHECK_NEW_SHARINGS", true);
		} else if (tableType.equals("notes")) {
			i = new Intent(this, EditNote.class);
			i.putExtra("RowId", assignmentId);
		}
		if (i != null) {
			startActivity(i);
			finish();
		}

	}

	private void showEntries(List<SharingEntry> entries) {

		logHolder = (LinearLayout) findViewById(R.id.llHolder);
		// Clearing first keeps repeated onResume calls from stacking duplicate rows.
		logHolder.removeAllViews();

		for (SharingEntry entry : entries) {
			if (!entry.isRedundant(entries)) {
				View v = createEntryView(entry);
				logHolder.addView(v);
			}
		}

	}

	/**
	 * Holds one cursor row; a null log text is stored as an empty string.
	 */
	class SharingEntry {
		String rowId;
		String logText;
		String userName;
		String logDate;
		String predicate;
		String tableType;
		String assignmentId;

		public SharingEntry(String rowId, String tableType, String assignmentId, String logText, String userName,
				String logDate, String predicate) {
			this.rowId = rowId;
			this.tableType = tableType;
			this.assignmentId = assignmentId;
			this.logText = CommonUtils.nullToEmpty(logText);
			this.userName = userName;
			this.logDate = logDate;
			this.predicate = predicate;
		}

		private boolean isEarlierThan(SharingEntry entryToCompare) {
			return !CommonUtils.isParsedDateOnOrAfter(logDate, entryToCompare.logDate, "yyyy-MM-dd HH:mm:ss");
		}

		private boolean isLaterThan(SharingEntry entryToCompare) {
			return CommonUtils.isSameDate(entryToCompare.logDate, logDate, "yyyy-MM-dd HH:mm:ss");
		}

		/**
		 * SharingEntry does not override equals, so the match is by reference; it also needs both
		 * date checks to pass against that entry.
		 */
		public boolean isRedundant(List<SharingEntry> entries) {
			for (SharingEntry e : entries) {
				if (e.equals(this) && isLaterThan(e) && isEarlierThan(e)) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Column indexes are looked up by name once, before the loop. The cursor is closed after
	 * reading, and a null cursor gives an empty list.
	 */
	private List<SharingEntry> loadEntries() {
		List<SharingEntry> entries = new ArrayList<SharingEntry>();

		Cursor c = database.getSharingsLog("200");
		if (c != null) {

			int idxComment = c.getColumnIndex("comment");
			int idxLog = c.getColumnIndex("log");
			int idxUserName = c.getColumnIndex("user_name");
			int idxDate = c.getColumnIndex("log_date");
			int idxPredicate = c.getColumnIndex("predicate");
			int idxAssignmentTableType = c.getColumnIndex("table_type");
			int idxAssId = c.getColumnIndex("assId");

			while (!c.isAfterLast()) {
				String logText = c.getString(idxLog);
				String comment = c.getString(idxComment);
				String userName = c.getString(idxUserName);
				String logDate = c.getString(idxDate);
				String predicate = c.getString(idxPredicate);
				String tableType = c.getString(idxAssignmentTableType);
				String assignmentId = c.getString(idxAssId);

				// The log column fills rowId and the comment column fills logText.
				entries.add(new SharingEntry(logText, tableType, assignmentId, comment, userName, logDate, predicate));

				c.moveToNext();
			}

			c.close();
		}

		return entries;
	}

	private void setupScreen() {
		placeholder();
		setupTitle();

	}

	private void onEmptyLog() {

		CommonUtils.logDebug("ON EMPTY LOG");

		confirmClearLog();
	}

	private void setupDeleteButton() {
		ImageView btnDelete = (ImageView) findViewById(R.id.btnDelete);
		if (btnDelete != null) {
			btnDelete.setImageResource(R.drawable.btndelete_topbar);
			ResultListener listener = new ResultListener() {

				@Override
				public void onResult(Object result) {

					onEmptyLog();

				}
			};

			btnDelete.setOnTouchListener(new ImageTouchListener(listener, R.drawable.btndelete_topbar,
					R.drawable.btndelete_topbar_pressed));
		}

	}

	private void setupTitle() {
		ToolbarButtons.setTitle(this, getString(R.string.SharingsLog), null);
	}

	/**
	 * Confirming marks every sharing deleted, closes the dialog and finishes the activity;
	 * cancelling only closes the dialog.
	 */
	private void confirmClearLog() {
		final ConfirmDialog d = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));
		d.createDialog(getString(R.string.QuestionEmptyLog), "", new ResultListener() {

			@Override
			public void onResult(Object result) {
				database.markAllSharingsDeleted();

				d.dismiss();
				SharingsLog.this.finish();
			}

		}, new ResultListener() {

			@Override
			public void onResult(Object result) {

				d.dismiss();
			}

		});
		d.show();
	}

	private void refreshLog() {
		List<SharingEntry> entries = loadEntries();
		showEntries(entries);
	}

	/**
	 * Only marks sharings as seen, so the rows stay listed; removal goes through confirmClearLog.
	 */
	private void clearLog() {
		database.markAllSharingsSeen();
	}

	/**
	 * Padding and margin are computed before any view is built, and the sharings are marked seen
	 * on creation only, not on each resume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = new EgoTimerDatabase(this);
		database.open();


		settings = new AppPrefs(this, database);
		appHelper = new AppController(this, database, settings);

		padding = ViewHelpers.dpToPixels(this, 5);
		topMargin = ViewHelpers.dpToPixels(this, 10);

		setRequestedOrientation(settings.getOrientationCode());

		setContentView(R.layout.sharings_log);

		View mainLayout = findViewById(R.id.mainll1);
		mainLayout.setBackgroundResource(Settings.getHighlightColor());

		setupScreen();
		clearLog();
		setupDeleteButton();

	}

	/**
	 * Rebuilds the list from the database every time the activity returns to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshLog();
	}

}
