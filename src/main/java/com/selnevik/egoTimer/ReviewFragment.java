/*
 * Shows the review screen: counts of open, completed, inactive and deleted tasks and of completed
 * goals, with an optional list of progress reports below them. onCreateView opens the database and
 * sets the shared state (prefs, lock, paddings, backgrounds) that refresh needs, and onResume then
 * calls refresh. refresh queries each count through a cursor, writes it to its label and attaches
 * a touch handler that either opens the paid-feature screen or starts the matching list activity.
 * When progress reports are enabled, a ProgressLoadTask builds the report views on its worker
 * thread and passes each one through publishProgress, so the UI thread appends them to
 * progressContainer in order. onStop cancels that task.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.ProgressReport.ProgressOverview;
import com.selnevik.egoTimer.ProgressReport.ProgressReportItem;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimerLight.R;

public class ReviewFragment extends androidx.fragment.app.Fragment {
	View openTasksLayout, completedTasksLayout, inactiveTasksLayout,
			deletedTasksLayout, completedGoalsLayout;
	/**
	 * Day-of-week value from lock.getDayOfWeek(false), read again on every refresh and passed to
	 * each queryTasks call.
	 */
	int filterMode;

	EgoTimerDatabase taskDb;

	ViewGroup rootView;
	ViewGroup progressContainer;
	LayoutInflater inflater;

	/**
	 * The most recently started report loader; addProgressReports replaces it each time, and
	 * onStop cancels it.
	 */
	ProgressLoadTask loadTask;

	public AppPrefs prefs;
	AppController lock;
	/**
	 * Set once in onCreateView from prefs.getCloudUserId() and passed as the last argument of
	 * every queryTasks call.
	 */
	long dayStart;
	
	/**
	 * Pixel values of 10 dp and 50 dp, set in onCreateView; smallPadding is also the gap between
	 * report views.
	 */
	int smallPadding, widePadding;

	/**
	 * Background resource for the count rows; in theme 1 it is 0, which clears the background
	 * instead of setting one.
	 */
	int selectedBackground;
	int selectedHighlight;

	/**
	 * Given to the per-period report views; any result rebuilds the whole screen through refresh.
	 */
	ResultListener refreshListener = new ResultListener() {

		@Override
		public void onResult(Object result) {
			refresh();
		}
	};
	int todayColor = Color.WHITE;

	/**
	 * Given to the report header views; it rebuilds the whole screen the same way refreshListener
	 * does.
	 */
	ResultListener refreshListenerAlt = new ResultListener() {

		@Override
		public void onResult(Object result) {
			refresh();
		}
	};

	/**
	 * pos is ignored, so every position gets the same Review title.
	 */
	static String getTitle(Context ctx, int pos) {
		return ctx.getString(R.string.Review);
	}

	public ReviewFragment() {
		super();

	}

	private void openProgressOverview(final ProgressReportItem item) {
		Intent i = new Intent(getActivity(), ProgressOverview.class);
		i.putExtra(ProgressOverview.ROWID_EXTRA, item.itemId);
		getActivity().startActivity(i);
	}

	/**
	 * message is ignored; the fragment always starts with no arguments.
	 */
	public static final ReviewFragment newInstance(String message) {
		return new ReviewFragment();
	}

	/**
	 * Starts myGoals with an empty extras bundle, so the filter argument is not passed on.
	 */
	private void openGoals(String filter) {
		Intent i = new Intent(getActivity(), myGoals.class);
		Bundle b = new Bundle();

		i.putExtras(b);
		startActivity(i);
	}

	/**
	 * Called from ProgressLoadTask.doInBackground, so every publishView call in here comes from
	 * the worker thread and is delivered. It returns false only when the cursor is null, and true
	 * once every row has been read. The loop starts at the cursor's current position without
	 * calling moveToFirst.
	 */
	private boolean loadProgressReports() {
		int textColor = ViewStyler.getGrayTextColor();

		Cursor c = taskDb.getProgressReports();
		if (c == null)
			return false;

		boolean showPercentInOngoingProgressReport = prefs.showPercentInOngoingProgressReport();

		// Each row that passes both checks publishes three views in this order: a header, a
		// container for the period view, then a divider.
		while (!c.isAfterLast()) {

			final ProgressReportItem item = new ProgressReportItem();
			item.itemId = c.getString(c.getColumnIndex("_id"));
			item.type = c.getString(c.getColumnIndex("type"));
			item.body = c.getString(c.getColumnIndex("body"));
			item.actionType = c.getString(c.getColumnIndex("action_type"));
			item.actionInterval = c.getString(c.getColumnIndex("action_interval"));
			item.actionLimit = c.getString(c.getColumnIndex("action_limit"));
			item.startDate = c.getString(c.getColumnIndex("start_date"));
			item.parent = c.getString(c.getColumnIndex("parent"));
			item.parentType = c.getString(c.getColumnIndex("parent_type"));

			item.parseStartDate();

			// Rows that are inactive, or whose parent title is empty after loading, publish
			// nothing but still advance the cursor.
			if (item.isActive(taskDb)) {
				item.loadParentTitle(taskDb);
				if (CommonUtils.isNotEmpty(item.title)) {

					ResultListener openProgressOverview = new ResultListener() {

						@Override
						public void onResult(Object result) {
							openProgressOverview(item);
						}
					};

					View v = ProgressReportItem.createReviewItemView(getActivity(), taskDb, inflater, item, true,
							openProgressOverview, refreshListenerAlt, textColor);
					// The header fills the width and has a small top margin; it is given
					// LinearLayout params because progressContainer receives it.
					LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llparams.topMargin = smallPadding;
					v.setLayoutParams(llparams);
					loadTask.publishView(v);

					// The second argument is true for every interval except the nonspecific one.
					ViewGroup container = ProgressReportItem.createLayout(getActivity(),
							!item.actionInterval.equals(ProgressReportItem.INTERVAL_NONSPECIFIC), smallPadding);

					// Only one branch runs, chosen by the interval string. An interval that
					// matches none of them still publishes an empty container and a divider.
					if (item.actionInterval.equals(ProgressReportItem.INTERVAL_DAY)) {

						ProgressReportItem.addRecentWeekView(getActivity(), taskDb, lock, item, container,
								refreshListener, todayColor, true, showPercentInOngoingProgressReport);
					} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_WEEK)) {
						ProgressReportItem.addRecentWeeksView(getActivity(), taskDb, lock, item, container, refreshListener,
								todayColor, showPercentInOngoingProgressReport);
					} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_MONTH)) {
						ProgressReportItem.addRecentMonthsView(getActivity(), taskDb, lock, item, container,
								refreshListener, todayColor, showPercentInOngoingProgressReport);
					} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_YEAR)) {
						ProgressReportItem.addRecentYearView(getActivity(), taskDb, lock, item, container, refreshListener,
								todayColor, showPercentInOngoingProgressReport);
					} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_NONSPECIFIC)) {
						ProgressReportItem.addPercentageView(getActivity(), taskDb, lock, item, container, refreshListener,
								todayColor, smallPadding);
					}

					loadTask.publishView(container);

					View fill = ProgressReportItem.createDivider(getActivity(), smallPadding);

					loadTask.publishView(fill);

				}
			}
			// Runs for skipped rows too, so the loop always ends at isAfterLast.
			c.moveToNext();
		}

		c.close();

		return true;
	}

	private void resetState() {
	}

	/**
	 * Applies only when both the preference and the device check report a tablet. The width is set
	 * in raw pixels, 500 or 800 on a large tablet, and the cast requires v to sit inside a
	 * LinearLayout.
	 */
	private void applyTabletWidth(View v) {
		boolean isTablet = prefs.isTablet() && DeviceUtils.isTablet(getActivity());
		if (isTablet) {
			boolean isBigTab = DeviceUtils.isLargeTablet(getActivity());

			int nNewWidth = 500;
			if (isBigTab) {
				nNewWidth = 800;
			}

			LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) (v.getLayoutParams());

			l.width = nNewWidth;
			v.setLayoutParams(l);
		}
	}

	/**
	 * Runs after the bind methods in refresh, so its changes win. In the dark theme all seven
	 * underlines are hidden, which undoes bindInactiveTasks making the inactive underline visible.
	 * In theme 1 the row backgrounds are cleared, the underlines turn grey, the current and
	 * inactive goal underlines are hidden, and every label gets black Roboto text.
	 */
	private void applyUnderlineStyle(View v) {

		if (Settings.isDarkTheme()) {

			View vUnderlineCompletedGoals = v.findViewById(R.id.vUnderlineCompletedGoals);
			View vUnderlineInactiveGoals = v.findViewById(R.id.vUnderlineInactiveGoals);
			View vUnderlineCurrentGoals = v.findViewById(R.id.vUnderlineCurrentGoals);

			View vUnderlineOpen = v.findViewById(R.id.vUnderlineOpen);
			View vUnderlineCompleted = v.findViewById(R.id.vUnderlineCompleted);
			View vUnderlineInactive = v.findViewById(R.id.vUnderlineInactive);
			View vUnderlineDeleted = v.findViewById(R.id.vUnderlineDeleted);

			vUnderlineCurrentGoals.setVisibility(View.GONE);
			vUnderlineCompletedGoals.setVisibility(View.GONE);
			vUnderlineInactiveGoals.setVisibility(View.GONE);

			vUnderlineOpen.setVisibility(View.GONE);
			vUnderlineCompleted.setVisibility(View.GONE);
			vUnderlineInactive.setVisibility(View.GONE);
			vUnderlineDeleted.setVisibility(View.GONE);
		}

		if (prefs.getTheme() == 1) {

			Typeface tf = ViewHelpers.getRobotoRegular(getActivity());

			View llOpenTasks = v.findViewById(R.id.llOpenTasks);
			View vUnderlineOpen = v.findViewById(R.id.vUnderlineOpen);

			View llCompletedTasks = v.findViewById(R.id.llCompletedTasks);
			View vUnderlineCompleted = v.findViewById(R.id.vUnderlineCompleted);

			View llInactiveTasks = v.findViewById(R.id.llInactiveTasks);
			View vUnderlineInactive = v.findViewById(R.id.vUnderlineInactive);

			View llDeletedTasks = v.findViewById(R.id.llDeletedTasks);
			View vUnderlineDeleted = v.findViewById(R.id.vUnderlineDeleted);

			llOpenTasks.setBackgroundResource(0);
			vUnderlineOpen.setBackgroundResource(R.color.Grey80Percent);

			llCompletedTasks.setBackgroundResource(0);
			vUnderlineCompleted.setBackgroundResource(R.color.Grey80Percent);

			llInactiveTasks.setBackgroundResource(0);
			vUnderlineInactive.setBackgroundResource(R.color.Grey80Percent);

			llDeletedTasks.setBackgroundResource(0);
			vUnderlineDeleted.setBackgroundResource(R.color.Grey80Percent);

			// In theme 1 the underlines get the same tablet width as the rows above them, so the
			// two line up.
			applyTabletWidth(vUnderlineOpen);
			applyTabletWidth(vUnderlineCompleted);
			applyTabletWidth(vUnderlineInactive);
			applyTabletWidth(vUnderlineDeleted);

			View llCurrentGoals = v.findViewById(R.id.llCurrentGoals);
			View llCompletedGoals = v.findViewById(R.id.llCompletedGoals);
			View llInactiveGoals = v.findViewById(R.id.llInactiveGoals);
			View vUnderlineCurrentGoals = v.findViewById(R.id.vUnderlineCurrentGoals);
			View vUnderlineCompletedGoals = v.findViewById(R.id.vUnderlineCompletedGoals);
			View vUnderlineInactiveGoals = v.findViewById(R.id.vUnderlineInactiveGoals);

			llCurrentGoals.setBackgroundResource(0);
			vUnderlineCurrentGoals.setBackgroundResource(R.color.Grey80Percent);

			llCompletedGoals.setBackgroundResource(0);
			vUnderlineCompletedGoals.setBackgroundResource(R.color.Grey80Percent);

			llInactiveGoals.setBackgroundResource(0);
			vUnderlineInactiveGoals.setBackgroundResource(R.color.Grey80Percent);

			vUnderlineCurrentGoals.setVisibility(View.GONE);
			vUnderlineInactiveGoals.setVisibility(View.GONE);

			applyTabletWidth(vUnderlineCurrentGoals);
			applyTabletWidth(vUnderlineInactiveGoals);
			applyTabletWidth(vUnderlineCompletedGoals);

			int textColor = Color.BLACK;

			TextView txtTasksOpen = (TextView) v.findViewById(R.id.txtTasksOpen);
			TextView txtTasksCompleted = (TextView) v.findViewById(R.id.txtTasksCompleted);
			TextView txtTasksInactive = (TextView) v.findViewById(R.id.txtTasksInactive);
			TextView txtTasksDeleted = (TextView) v.findViewById(R.id.txtTasksDeleted);
			TextView txtGoalsCurrent = (TextView) v.findViewById(R.id.txtGoalsCurrent);
			TextView txtGoalsCompleted = (TextView) v.findViewById(R.id.txtGoalsCompleted);
			TextView txtGoalsInactive = (TextView) v.findViewById(R.id.txtGoalsInactive);

			TextView txtNrGoalsInactive = (TextView) v.findViewById(R.id.txtNrGoalsInactive);
			TextView txtNrGoalsCompleted = (TextView) v.findViewById(R.id.txtNrGoalsCompleted);
			TextView txtNrGoalsCurrent = (TextView) v.findViewById(R.id.txtNrGoalsCurrent);
			TextView txtNrTasksDeleted = (TextView) v.findViewById(R.id.txtNrTasksDeleted);
			TextView txtNrTasksInactive = (TextView) v.findViewById(R.id.txtNrTasksInactive);
			TextView txtNrTasksOpen = (TextView) v.findViewById(R.id.txtNrTasksOpen);
			TextView txtNrTasksCompleted = (TextView) v.findViewById(R.id.txtNrTasksCompleted);

			txtTasksOpen.setTextColor(textColor);
			txtTasksCompleted.setTextColor(textColor);
			txtTasksInactive.setTextColor(textColor);
			txtTasksDeleted.setTextColor(textColor);
			txtGoalsCurrent.setTextColor(textColor);
			txtGoalsCompleted.setTextColor(textColor);
			txtGoalsInactive.setTextColor(textColor);

			txtNrGoalsInactive.setTextColor(textColor);
			txtNrGoalsCompleted.setTextColor(textColor);
			txtNrGoalsCurrent.setTextColor(textColor);
			txtNrTasksDeleted.setTextColor(textColor);
			txtNrTasksCompleted.setTextColor(textColor);
			txtNrTasksInactive.setTextColor(textColor);
			txtNrTasksOpen.setTextColor(textColor);

			txtTasksOpen.setTypeface(tf);
			txtTasksCompleted.setTypeface(tf);
			txtTasksInactive.setTypeface(tf);
			txtTasksDeleted.setTypeface(tf);
			txtGoalsCurrent.setTypeface(tf);
			txtGoalsCompleted.setTypeface(tf);
			txtGoalsInactive.setTypeface(tf);

			txtNrGoalsInactive.setTypeface(tf);
			txtNrGoalsCompleted.setTypeface(tf);
			txtNrGoalsCurrent.setTypeface(tf);
			txtNrTasksDeleted.setTypeface(tf);
			txtNrTasksCompleted.setTypeface(tf);
			txtNrTasksInactive.setTypeface(tf);
			txtNrTasksOpen.setTypeface(tf);

		}
	}

	/**
	 * Clears the old report views before the new task starts, so each run appends to an empty
	 * container. A tablet gets 50 dp side padding and anything else gets 10 dp.
	 */
	public void addProgressReports() {

		progressContainer = (ViewGroup) rootView.findViewById(R.id.llProgressReports);
		progressContainer.removeAllViews();
		ViewGroup scrollContainer = progressContainer;

		if (prefs.isTablet() && DeviceUtils.isTablet(getActivity())) {

			scrollContainer.setPadding(widePadding, 0, widePadding, 0);
		} else {

			scrollContainer.setPadding(smallPadding, 0, smallPadding, 0);
		}

		loadTask = new ProgressLoadTask();
		loadTask.execute();

	}

	/**
	 * The count is the cursor's row count, and 0 rows leaves the text "0". Whether the premium
	 * check passes is decided when the row is touched, not when it is bound.
	 */
	public void bindCompletedTasks(View view) {
		Cursor c = taskDb.queryTasks("", "completed", false, "", "100000", false, "",
				filterMode, false, dayStart);
		String taskCount = "0";

		if (c.getCount() != 0) {
			taskCount = Integer.toString(c.getCount());
		}
		c.close();
		TextView txtNrTasksCompleted = (TextView) view.findViewById(R.id.txtNrTasksCompleted);
		txtNrTasksCompleted.setText(taskCount);

		completedTasksLayout.setBackgroundResource(selectedBackground);

		completedTasksLayout.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {

				if (lock.shouldMonetize(PrefKey.PREMIUM_REVIEW)) {
					lock.openFreemium();
				} else {
					openTaskList("completed");
				}
			}
		}, selectedBackground, selectedHighlight));
		applyTabletWidth(completedTasksLayout);
	}

	/**
	 * "inactive" opens InactiveTasks. "open" and "completed" become the "Open" and "Completed"
	 * filters, and any other value, including "deleted", becomes "Deleted".
	 */
	public void openTaskList(String aFilter) {
		if (aFilter.equals("inactive")) {

			Intent ii = new Intent(getActivity(), InactiveTasks.class);
			startActivity(ii);

		} else {

			Intent i = new Intent(getActivity(), Review1List.class);
			Bundle b = new Bundle();

			String filter = "Deleted";
			if (aFilter.equals("open"))
				filter = "Open";
			else if (aFilter.equals("completed"))
				filter = "Completed";

			b.putString("Filter", filter);
			i.putExtras(b);
			startActivity(i);

		}
	}

	/**
	 * Needs rootView, prefs and lock from onCreateView. It runs from onResume and from both
	 * refresh listeners, and each run queries every count again and attaches new touch handlers.
	 */
	public void refresh() {
		filterMode = lock.getDayOfWeek(false);

		openTasksLayout = rootView.findViewById(R.id.llOpenTasks);
		completedTasksLayout = rootView.findViewById(R.id.llCompletedTasks);
		inactiveTasksLayout = rootView.findViewById(R.id.llInactiveTasks);
		deletedTasksLayout = rootView.findViewById(R.id.llDeletedTasks);

		View llCurrentGoals = rootView.findViewById(R.id.llCurrentGoals);
		View llInactiveGoals = rootView.findViewById(R.id.llInactiveGoals);
		completedGoalsLayout = rootView.findViewById(R.id.llCompletedGoals);

		resetState();

		// In SIMPLE mode the goals section is hidden and its count is never queried, so
		// completedGoalsLayout gets no touch handler.
		if (prefs.getMode().equals("SIMPLE"))

		{
			rootView.findViewById(R.id.llGoals).setVisibility(View.GONE);
		} else {

			bindCompletedGoals(rootView);

		}

		bindOpenTasks(rootView);

		bindCompletedTasks(rootView);

		bindInactiveTasks(rootView);

		bindDeletedTasks(rootView);

		// Must come after the bind calls: in theme 1 it sets row backgrounds to 0, overriding the
		// selectedBackground the bind methods just applied.
		applyUnderlineStyle(rootView);

		if (prefs.isUseProgressReports()) {
			addProgressReports();

		}

	}

	/**
	 * A completedness flag of "1" and an empty parent id select completed goals at any level.
	 * Unlike the task rows, touching this row never checks for the premium feature.
	 */
	public void bindCompletedGoals(View view) {
		String isCompleted = "1";
		String parentId = "";
		Cursor c = taskDb.getGoalsSorted("completed", isCompleted, parentId);
		String taskCount = "0";

		if (c.getCount() != 0) {
			taskCount = Integer.toString(c.getCount());
		}
		c.close();

		TextView txtNrGoalsCompleted = (TextView) view.findViewById(R.id.txtNrGoalsCompleted);

		txtNrGoalsCompleted.setText(taskCount);

		completedGoalsLayout.setBackgroundResource(selectedBackground);

		completedGoalsLayout.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				openGoals("completed");
			}
		}, selectedBackground, selectedHighlight));
		applyTabletWidth(completedGoalsLayout);
	}

	/**
	 * Loads reports off the UI thread and delivers each finished View as a progress update;
	 * nothing runs when it finishes.
	 */
	class ProgressLoadTask extends AsyncTask<Void, View, Boolean> {

		/**
		 * The thread that runs doInBackground, recorded so publishView can tell which thread is
		 * calling.
		 */
		private Thread worker;

		@Override
		protected Boolean doInBackground(Void... params) {
			worker = Thread.currentThread();
			return loadProgressReports();
		}


		/**
		 * worker stays null until doInBackground starts, so a call made before that, or from any
		 * other thread, is dropped without error.
		 */
		public void publishView(View v) {
			// Only this task's own background work may publish through it.
			if (Thread.currentThread() == worker) {
				publishProgress(v);
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {

		}

		/**
		 * Runs on the UI thread and adds the views in the order they were published. A null view,
		 * or a container that is not set yet, is skipped.
		 */
		@Override
		protected void onProgressUpdate(View... v) {
			if (v[0] != null && progressContainer != null) {
				progressContainer.addView(v[0]);
			}
		}

	}

	/**
	 * Same pattern as bindCompletedTasks, but with the "deleted" filter.
	 */
	public void bindDeletedTasks(View view) {
		Cursor c = taskDb.queryTasks("", "deleted", false, "", "100000", false, "",
				filterMode, false, dayStart);
		String taskCount = "0";

		if (c.getCount() != 0) {
			taskCount = Integer.toString(c.getCount());
		}
		c.close();

		TextView txtNrTasksDeleted = (TextView) view.findViewById(R.id.txtNrTasksDeleted);
		txtNrTasksDeleted.setText(taskCount);

		deletedTasksLayout.setBackgroundResource(selectedBackground);

		deletedTasksLayout.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				if (lock.shouldMonetize(PrefKey.PREMIUM_REVIEW)) {
					lock.openFreemium();
				} else {
					openTaskList("deleted");
				}
			}
		}, selectedBackground, selectedHighlight));
		applyTabletWidth(deletedTasksLayout);
	}

	/**
	 * This is the only count that checks the cursor for null; a null cursor counts as 0. With 0
	 * tasks and showInactiveTasks off, the row and its underline are hidden. Touching the row
	 * opens the list only when the count is above 0, with no premium check.
	 */
	public void bindInactiveTasks(View view) {
		Cursor c = taskDb.queryTasks("", "inactive", false, "", "100000", false, "", filterMode,
				false, dayStart);
		int nrCount = 0;

		if (c != null) {
			nrCount = c.getCount();
			c.close();
		}

		String taskCount = Integer.toString(nrCount);
		TextView txtNrTasksInactive = (TextView) view.findViewById(R.id.txtNrTasksInactive);
		txtNrTasksInactive.setText(taskCount);

		if ((nrCount == 0) && (!prefs.showInactiveTasks())) {
			inactiveTasksLayout.setVisibility(View.GONE);
			View vUnderline = view.findViewById(R.id.vUnderlineInactive);

			if (vUnderline != null) {
				vUnderline.setVisibility(View.GONE);
			}
		} else {
			inactiveTasksLayout.setVisibility(View.VISIBLE);
			View vUnderline = view.findViewById(R.id.vUnderlineInactive);

			if (vUnderline != null) {
				vUnderline.setVisibility(View.VISIBLE);
			}
		}

		inactiveTasksLayout.setBackgroundResource(selectedBackground);

		// The count is captured when the row is bound; the next refresh attaches a new handler
		// with the current count.
		final int boundCount = nrCount;

		inactiveTasksLayout.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				if (boundCount > 0)
					openTaskList("inactive");
			}
		}, selectedBackground, selectedHighlight));

		applyTabletWidth(inactiveTasksLayout);
	}

	/**
	 * Same pattern as bindCompletedTasks, but with the "opentasks" filter.
	 */
	public void bindOpenTasks(View view) {
		Cursor c = taskDb.queryTasks("", "opentasks", false, "", "100000", false, "", filterMode,
				false, dayStart);
		String taskCount = "0";

		if (c.getCount() != 0) {
			taskCount = Integer.toString(c.getCount());
		}
		c.close();

		TextView txtNrTasksOpen = (TextView) view.findViewById(R.id.txtNrTasksOpen);
		txtNrTasksOpen.setText(taskCount);

		openTasksLayout.setBackgroundResource(selectedBackground);

		openTasksLayout.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				if (lock.shouldMonetize(PrefKey.PREMIUM_REVIEW)) {
					lock.openFreemium();
				} else {
					openTaskList("open");
				}
			}
		}, selectedBackground, selectedHighlight));

		applyTabletWidth(openTasksLayout);

	}

	/**
	 * Sets the state that refresh reads, so it must run before onResume. It opens the database
	 * here, and the fragment keeps that connection.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.main_fragm_review, container, false);
		this.inflater = inflater;
		lock = new AppController(getActivity());

		taskDb = new EgoTimerDatabase(getActivity());
		taskDb.open();

		this.prefs = new AppPrefs(getActivity());
		DeviceUtils dUtils = new DeviceUtils(getActivity());

		float density = getResources().getDisplayMetrics().density;

		// dayStart takes the cloud user id as-is; its only use is as the last queryTasks argument.
		dayStart = prefs.getCloudUserId();
		String timestamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		View vvv = rootView.findViewById(R.id.llProgressReports);
		applyTabletWidth(vvv);

		// Dates for today are drawn white in the dark theme and mid-grey (128, 128, 128) in the
		// others.
		todayColor = Settings.isDarkTheme() ? Color.WHITE
				: Color.rgb(128, 128, 128);

		int padding10 = ViewHelpers.dpToPixels(getActivity(), 5);
		smallPadding = ViewHelpers.dpToPixels(getActivity(), 10);
		widePadding = ViewHelpers.dpToPixels(getActivity(), 50);

		// Theme 1 sets no row background and uses the light selector when the row is pressed; the
		// other themes take both colours from Settings.
		if (prefs.getTheme() == 1) {
			selectedBackground = 0;
			selectedHighlight = R.color.selector_newlight;
		} else {
			selectedBackground = Settings.getSelectedButtonBackground();
			selectedHighlight = Settings.getButtonPressedBackground();
		}
		return rootView;
	}


	/**
	 * Because refresh runs on every resume, the counts pick up changes made in the list screens
	 * opened from here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refresh();

	}

	/**
	 * Cancelling stops further progress from being posted, because a cancelled AsyncTask does not
	 * deliver publishProgress, so no more report views are added once the fragment stops.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (loadTask != null) {
			loadTask.cancel(true);
		}

	}
}
