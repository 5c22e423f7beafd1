/*
 * Builds a review screen that shows counts of open, completed, inactive and deleted tasks and of
 * current, completed and inactive goals, and makes each count row a button that opens the matching
 * list screen. refreshState is the central rebuild: onResume and several change listeners call it,
 * and it rebinds views, sets theme colours, queries each count, wires the click and touch
 * listeners, and then, if progress is enabled, starts a ProgressReportLoader. The loader reads
 * progress reports on a background thread through loadProgressReports and hands each finished view
 * to the UI thread, which appends it to progressReportsLayout. applyThemeColors must run before
 * the bind methods because it sets the two background fields they use.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.ProgressReport.ProgressOverview;
import com.selnevik.egoTimer.ProgressReport.ProgressReportItem;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimerLight.R;

/**
 * Review activity; its dbHelper, cloudSyncer, startMillis, inflater and submitInput come from
 * Activity_Template1.
 */
public class Review1 extends Activity_Template1 {

    View  openTasksView;
    View completedTasksView;
    View inactiveTasksView;
    View deletedTasksView;
    /**
     * Each row view is looked up again by bindViews on every refresh, so these fields always point
     * at the current layout's rows.
     */
    View currentGoalsView, completedGoalsView, inactiveGoalsView;
    /**
     * Day-of-week value from cloudSyncer, reset on every refresh and passed as a filter to each
     * task count query.
     */
    int timeFilter;

    /**
     * Drawable or colour resource ids set by applyThemeColors; every row's touch listener swaps
     * between them.
     */
    int normalBackground, pressedBackground;
    /**
     * Replaced with a new instance on each readIntentExtras call, because an AsyncTask can only be
     * executed once.
     */
    ProgressReportLoader progressLoader;
    /**
     * reportMargin is the top margin and default side padding of the report views;
     * reportSidePadding replaces the side padding on premium tablets.
     */
    int reportMargin, reportSidePadding;
    LinearLayout progressReportsLayout;
    ViewGroup progressContainer;
    @Override
    public void onAdderDone(String text, boolean isTask, boolean isPressedCreate) {

		// Only the text is forwarded; isTask and isPressedCreate are ignored on this screen.
		submitInput(text);

	}

    @Override
    public void setAdderVisible(boolean createTask, boolean refreshStateOnClose) {

    }

    @Override
	public void openMainMenu(boolean isPremium) {

		// The premium flag does not change anything here; the standard options menu opens either
		// way.
		openOptionsMenu();

	}

    /**
     * Given to the interval views so that a change made inside a report reloads the whole screen.
     */
    ResultListener onChangeReload = new ResultListener() {

        @Override
        public void onResult(Object o) {
            refreshState();
        }
    };

    /**
     * Passed unchanged to every interval view builder; it stays -1 in this class.
     */
    int selectedId = -1;

    /**
     * Same effect as onChangeReload, but given to the report header views.
     */
    ResultListener onChangeReloadAlt = new ResultListener() {

        @Override
        public void onResult(Object o) {
            refreshState();
        }
    };

	@Override
	public void onNewItemCreated(String pName) {
		refreshState();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(AppState.getOrientation());
		// Nothing is bound here; the first population happens in onResume through refreshState,
		// which always follows onCreate.
		setContentView(R.layout.review1);
		
	}

    private void bindViews() {
        openTasksView = findViewById(R.id.llOpenTasks);
        completedTasksView = findViewById(R.id.llCompletedTasks);
        inactiveTasksView = findViewById(R.id.llInactiveTasks);
        deletedTasksView = findViewById(R.id.llDeletedTasks);

        currentGoalsView = findViewById(R.id.llCurrentGoals);
        inactiveGoalsView = findViewById(R.id.llInactiveGoals);
        completedGoalsView = findViewById(R.id.llCompletedGoals);
    }

    // Runs inside the loader's background task; finished views are handed over via postProgressView.
    private boolean loadProgressReports() {
        int subTextColor = ViewStyler.getGrayTextColor();
        Cursor cursor = dbHelper.getProgressReports();
        if (cursor == null) return false;
        boolean premium = AppState.isFeatureEnabled();
        while (!cursor.isAfterLast()) {
            final ProgressReportItem item = new ProgressReportItem();
            item.itemId = cursor.getString(cursor.getColumnIndex("_id"));
            item.type = cursor.getString(cursor.getColumnIndex("type"));
            item.body = cursor.getString(cursor.getColumnIndex("body"));
            item.actionType = cursor.getString(cursor.getColumnIndex("action_type"));
            item.actionInterval = cursor.getString(cursor.getColumnIndex("action_interval"));
            item.actionLimit = cursor.getString(cursor.getColumnIndex("action_limit"));
            item.startDate = cursor.getString(cursor.getColumnIndex("start_date"));
            item.parent = cursor.getString(cursor.getColumnIndex("parent"));
            item.parentType = cursor.getString(cursor.getColumnIndex("parent_type"));

            // The start date must be parsed before isActive, which checks this item's dates.
            item.parseStartDate();

            boolean dateOk = item.isActive(dbHelper);

            if (dateOk) {

                // Parent title is only loaded for active rows, since only they are drawn.
                item.loadParentTitle(dbHelper);

                ResultListener onClick = new ResultListener() {

                    @Override
                    public void onResult(Object o) {
                        // The item is captured final so each header opens the overview for its own
                        // row.
                        openProgressOverview(item);

                    }
                };

                View progressView;
                progressView = ProgressReportItem.createReviewItemView(this, dbHelper, inflater, item, true, onClick, onChangeReloadAlt, subTextColor);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                lp.topMargin = reportMargin;


                progressView.setLayoutParams(lp);

                // The header goes first so it lands above its interval layout in
                // progressReportsLayout.
                progressLoader.postProgressView(progressView);

                // actionInterval is dereferenced directly, so a row whose action_interval column
                // is null throws here. INTERVAL_NONSPECIFIC selects the percentage view and a layout without the
                // header flag.
                boolean isHeaderTenantActive = !item.actionInterval.equals(ProgressReportItem.INTERVAL_NONSPECIFIC);
                ViewGroup llLayout = ProgressReportItem.createLayout(this, isHeaderTenantActive, reportMargin);
                // Exactly one builder runs for a known interval; an interval that matches none of
                // these constants leaves llLayout empty, but it is still posted.
                if (item.actionInterval.equals(ProgressReportItem.INTERVAL_DAY)) {
                    ProgressReportItem.addRecentWeekView(this, dbHelper, cloudSyncer, item, llLayout, onChangeReload, selectedId, true, premium);

                } else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_WEEK)) {
                    ProgressReportItem.addRecentWeeksView(this, dbHelper, cloudSyncer, item, llLayout, onChangeReload, selectedId, premium);

                } else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_MONTH)) {
                    ProgressReportItem.addRecentMonthsView(this, dbHelper, cloudSyncer, item, llLayout, onChangeReload, selectedId, premium);

                } else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_YEAR)) {
                    ProgressReportItem.addRecentYearView(this, dbHelper, cloudSyncer, item, llLayout, onChangeReload, selectedId, premium);

                } else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_NONSPECIFIC)) {

                    ProgressReportItem.addPercentageView(this, dbHelper, cloudSyncer, item, llLayout, onChangeReload, selectedId, reportMargin);

                }

                progressLoader.postProgressView(llLayout);

                View progressDivider = ProgressReportItem.createDivider(this, reportMargin);
                // A divider follows each active report, so the list ends with a divider after the
                // last one.
                progressLoader.postProgressView(progressDivider);
            }

            cursor.moveToNext();
        }

        // Closed only on the normal path; an exception thrown inside the loop leaves the cursor
        // open.
        cursor.close();
        return true;
    }

    private void applyTextSizes() {
        // The smaller 14sp size is applied only for non-premium users; premium users keep the
        // layout's sizes.
        if (!AppState.isPremium()) {
            TextView txtOpenT = (TextView) findViewById(R.id.txtTasksOpen);
            TextView txtOpenTsub = (TextView) findViewById(R.id.txtNrTasksOpen);
            TextView txtNrTasksCompleted = (TextView) findViewById(R.id.txtTasksCompleted);
            TextView txtNrTasksCompletedA = (TextView) findViewById(R.id.txtNrTasksCompleted);
            TextView txtNrTasksInactive = (TextView) findViewById(R.id.txtTasksInactive);
            TextView txtNrTasksInactiveA = (TextView) findViewById(R.id.txtNrTasksInactive);
            TextView txtTasksDeleted = (TextView) findViewById(R.id.txtTasksDeleted);
            TextView txtNrTasksDeleted = (TextView) findViewById(R.id.txtNrTasksDeleted);
            TextView txtGoalsCurrent = (TextView) findViewById(R.id.txtGoalsCurrent);
            TextView txtNrGoalsCurrentA = (TextView) findViewById(R.id.txtNrGoalsCurrent);

            // Only the first pair is null-checked; the task rows below are assumed to exist
            // whenever the open-tasks texts do.
            if (txtOpenT != null && txtOpenTsub != null) {
                float fs = 14;
                txtOpenT.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
                txtOpenTsub.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);

                txtNrTasksCompleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
                txtNrTasksCompletedA.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);

                txtNrTasksInactive.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
                txtNrTasksInactiveA.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);

                txtTasksDeleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
                txtNrTasksDeleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);

                // The current-goals texts are checked on their own, separately from the task rows.
                if (txtGoalsCurrent != null && txtNrGoalsCurrentA != null) {
                    txtGoalsCurrent.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
                    txtNrGoalsCurrentA.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
                }
            }
        }
    }

    private void applyThemeColors() {
        findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBgColor());
        ((TextView) findViewById(R.id.txtTitle)).setTextColor(Settings.getHeaderTextColor());
        ((ImageView) findViewById(R.id.imgBack)).setImageResource(Settings.getBackArrow(false));
        // Both states start on the same drawable, so pressing gives no visible change unless the
        // new light theme sets distinct values below.
        normalBackground = R.drawable.bg_shape_review_tasks;
        pressedBackground = R.drawable.bg_shape_review_tasks;

        if (Settings.isNewLightTheme()) {
            normalBackground = R.color.theme_profi_blue_highlighter;
            pressedBackground = R.color.selector_newlight;
        }
    }

    private void openProgressOverview(ProgressReportItem item) {
        Intent goToNextActivity = new Intent(this, ProgressOverview.class);

        // ProgressOverview receives only the row id and loads the rest itself.
        goToNextActivity.putExtra(ProgressOverview.ROWID_EXTRA, item.itemId);

        startActivity(goToNextActivity);

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu1, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item, including ones that match neither branch, so the event is
		// always treated as handled.
		if (item.getItemId() == R.id.Settings) {
			openSettings();
		} else if (item.getItemId() == R.id.Feedback) {
			openFeedback();
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The fade replaces the default transition of whatever screen comes next.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// Every return to this screen requeries all counts and reloads the progress reports.
		refreshState();
	}

	public void bindInactiveTasks() {

		int nrTasks = 0;

		// Unlike the other task counts, this one accepts a null cursor and shows 0.
		Cursor tasks = dbHelper.getInactiveTasks(startMillis);

		if (tasks != null) {
			nrTasks = tasks.getCount();
			tasks.close();
		}

        // The count is frozen at bind time; a tap uses this value, not the live count, until the
        // next refresh rebinds the listener.
        final int countValue = nrTasks;
		String nrTaskS = Integer.toString(nrTasks);

		((TextView) findViewById(R.id.txtNrTasksInactive)).setText(nrTaskS);

		inactiveTasksView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping a row that shows 0 does nothing.
				if (countValue > 0) {
					handleDateTouch("inactive");
				}

			}
		});

		inactiveTasksView.setBackgroundResource(normalBackground);
		// Returning false lets the click listener still receive the tap. Any action other than
		// ACTION_DOWN, including a move, restores the normal background.
		inactiveTasksView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBackground);

				} else {
					v.setBackgroundResource(normalBackground);
				}

				return false;
			}
		});

		// Non-premium users with zero inactive tasks never see this row. It is made visible again
		// here, so it shows after a later refresh that finds inactive tasks.
		if (nrTasks == 0 && !AppState.hasPremium()) {
			inactiveTasksView.setVisibility(View.GONE);
		} else {
			inactiveTasksView.setVisibility(View.VISIBLE);
		}

	}

	public void bindOpenTasks() {

        // The cursor is used without a null check, so this query must return a cursor. Only its
        // row count is read.
        Cursor mNotesCursor = dbHelper.queryTasks("", "opentasks", false, "", "100000", false, "", timeFilter, false, startMillis);

		String nrTaskS;

		if (mNotesCursor.getCount() != 0) {

			nrTaskS = Integer.toString(mNotesCursor.getCount());
		} else {
			nrTaskS = "0";
		}

		mNotesCursor.close();

		((TextView) findViewById(R.id.txtNrTasksOpen)).setText(nrTaskS);

		openTasksView.setBackgroundResource(normalBackground);
		openTasksView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                // Free users who hit the premium gate get the upgrade screen instead of the list,
                // whatever the count is.
                if (cloudSyncer.shouldMonetize(PrefKey.PREMIUM_FEATURE)) {
                    cloudSyncer.openFreemium();
                } else {
                    handleDateTouch("open");
                }
			}
		});

		openTasksView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBackground);

				} else {
					v.setBackgroundResource(normalBackground);

				}
				return false;
			}
		});

	}

	public void bindTitleBar() {
        final ImageView imgBack = ((ImageView) findViewById(R.id.imgBack));
        imgBack.setImageResource(Settings.getBackArrow(false));
		// Both the back arrow and the title bar open TimeManagerActivity1; neither one finishes
		// this activity.
		imgBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				shouldShowTopButtons();
			}
		});

        imgBack.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // The pressed arrow shows only while the finger is down; any later event
                    // switches back to the normal arrow.
                    imgBack.setImageResource(Settings.getBackArrow(true));
                } else {
                    imgBack.setImageResource(Settings.getBackArrow(false));
                }
                return false;
            }
        });

        findViewById(R.id.rlTitle).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

                shouldShowTopButtons();
			}
		});

	}

	public void openSettings() {

		Intent goToNextActivity = new Intent(this,
				com.selnevik.egoTimer.Settings.class);
		startActivity(goToNextActivity);

	}

	public void openFeedback() {

		Intent goToNextActivity = new Intent(this,
				com.selnevik.egoTimer.Feedback.class);
		startActivity(goToNextActivity);

	}


	public void handleDateTouch(String uniqueDate) {

		// Maps the key to a screen. For example, "completed" opens Review1List with Filter
		// "Completed", and "open" gives "Open". Any key other than "open", "completed" or
		// "inactive" falls through to "Deleted".
		if (uniqueDate.equals("inactive")) {
			Intent goToNextActivity = new Intent(this, InactiveTasks.class);
			startActivity(goToNextActivity);
		} else {
			Intent goToNextActivity = new Intent(this, Review1List.class);
			Bundle extras = new Bundle();
			extras.putString("Filter",
					uniqueDate.equals("open") ? "Open" : uniqueDate
							.equals("completed") ? "Completed" : "Deleted");
			goToNextActivity.putExtras(extras);
			startActivity(goToNextActivity);
		}

	}

    @Override
    public void refreshState() {
        super.refreshState();
        // Read before the task binds because each task query filters on it.
        timeFilter = cloudSyncer.getDayOfWeek(false);

        // Views are rebound before anything uses them, so the bind steps below never see stale
        // references.
        bindViews();
        // Must precede the bind calls, which read normalBackground and pressedBackground.
        applyThemeColors();
        // In SIMPLE mode the whole goals block is hidden and its counts are not queried, so their
        // text views keep whatever they showed before.
        if (AppState.getViewMode().equals("SIMPLE")) {
            findViewById(R.id.llGoals).setVisibility(View.GONE);
        } else {
            bindCurrentGoals();
            bindCompletedGoals();
            bindInactiveGoals();
        }
        bindOpenTasks();
        // Binds the completed-tasks count and row.
        restoreInputState();
        bindInactiveTasks();
        bindDeletedTasks();

        bindTitleBar();

        // Runs after the counts are set; it only changes sizes, not text.
        applyTextSizes();

        if (AppState.isProgressEnabled()) {
            // Despite its name, this starts the background loading of progress reports.
            readIntentExtras();
        }
    }

    public void readIntentExtras() {

        progressReportsLayout = (LinearLayout) findViewById(R.id.llProgressReports);
        // Old report views are cleared before the new loader starts adding, so a refresh does not
        // stack duplicate reports.
        progressReportsLayout.removeAllViews();

        int padSides = reportMargin;
        // Example: a premium user on a tablet gets reportSidePadding on both sides; a phone user
        // or a non-premium user gets reportMargin.
        if (AppState.isPremium() && DeviceUtils.isTablet((Context) this)) padSides = reportSidePadding;

        progressReportsLayout.setPadding(padSides, 0, padSides, 0);

        progressLoader = new ProgressReportLoader();
        progressLoader.execute();
    }

    public void shouldShowTopButtons() {
        Intent goToNextActivity = new Intent(this,
                TimeManagerActivity1.class);
        startActivity(goToNextActivity);
    }

	public void restoreInputState() {

        // Same query shape as the open and deleted counts, with only the status argument changed
        // to "completed".
        Cursor mNotesCursor = dbHelper.queryTasks("", "completed", false, "", "100000", false, "", timeFilter, false, startMillis);

		String nrTaskS;

		if (mNotesCursor.getCount() != 0) {
			nrTaskS = Integer.toString(mNotesCursor.getCount());
		} else {
			nrTaskS = "0";
		}

		mNotesCursor.close();



		((TextView) findViewById(R.id.txtNrTasksCompleted)).setText(nrTaskS);

		completedTasksView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same premium gate as the open and deleted rows.
				if (cloudSyncer.shouldMonetize(PrefKey.PREMIUM_FEATURE)) {
					cloudSyncer.openFreemium();
				} else {
					handleDateTouch("completed");
				}
			}
		});

		completedTasksView.setBackgroundResource(normalBackground);
		completedTasksView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBackground);

				} else {
					v.setBackgroundResource(normalBackground);

				}
				return false;
			}
		});

	}

	public void bindCompletedGoals() {

		// Counts goals whose status is "completed"; the other two goal binds differ only in this
		// status string.
		Cursor cursor = dbHelper.getGoalsSorted("completed", "1", "");

		String nrGoalsS;

		if (cursor.getCount() != 0) {
			nrGoalsS = Integer.toString(cursor.getCount());
		} else {
			nrGoalsS = "0";
		}

		cursor.close();



		((TextView) findViewById(R.id.txtNrGoalsCompleted)).setText(nrGoalsS);

		// Unlike the task rows, goal rows open myGoals with no count check and no premium gate.
		completedGoalsView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent goToNextActivity = new Intent(Review1.this, myGoals.class);
				// The tab is chosen with the myGoals constant here, while the other goal rows pass
				// literal tab names through a Bundle.
				goToNextActivity.putExtra("selectedTab", myGoals.completedTab);
				goToNextActivity.putExtra("origin", "review");
				startActivity(goToNextActivity);
			}
		});

		completedGoalsView.setBackgroundResource(normalBackground);
		completedGoalsView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBackground);

				} else {
					v.setBackgroundResource(normalBackground);
				}
				return false;
			}
		});

	}

	public void bindCurrentGoals() {

		Cursor cursor = dbHelper.getGoalsSorted("newGoal", "1", "");

		String nrGoalsS;

		if (cursor.getCount() != 0) {
			nrGoalsS = Integer.toString(cursor.getCount());
		} else {
			nrGoalsS = "0";
		}

		cursor.close();

		((TextView) findViewById(R.id.txtNrGoalsCurrent)).setText(nrGoalsS);

		currentGoalsView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent goToNextActivity = new Intent(Review1.this, myGoals.class); 
				
				Bundle extras = new Bundle();
				// The "origin" extra is "review" on all three goal rows.
				extras.putString("selectedTab", "newGoal");
				extras.putString("origin", "review");
				goToNextActivity.putExtras(extras);
				
				startActivity(goToNextActivity);
			}
		});

		currentGoalsView.setBackgroundResource(normalBackground);
		currentGoalsView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBackground);

				} else {
					v.setBackgroundResource(normalBackground);
				}

				return false;
			}
		});

	}


	

	public void bindDeletedTasks() {

        // Deleted tasks are counted with the same timeFilter and startMillis as the open and
        // completed rows.
        Cursor mNotesCursor = dbHelper.queryTasks("", "deleted", false, "", "100000", false, "", timeFilter, false, startMillis);

		String nrTaskS;

		if (mNotesCursor.getCount() != 0) {
			nrTaskS = Integer.toString(mNotesCursor.getCount());
		} else {
			nrTaskS = "0";
		}

		mNotesCursor.close();



		((TextView) findViewById(R.id.txtNrTasksDeleted)).setText(nrTaskS);

		deletedTasksView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cloudSyncer.shouldMonetize(PrefKey.PREMIUM_FEATURE)) {
					cloudSyncer.openFreemium();
				} else {
					handleDateTouch("deleted");
				}
			}
		});

		deletedTasksView.setBackgroundResource(normalBackground);
		deletedTasksView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBackground);

				} else {
					v.setBackgroundResource(normalBackground);

				}
				return false;
			}
		});


	}

	public void bindInactiveGoals() {

		// Counts goals whose status is "inactive".
		Cursor cursor = dbHelper.getGoalsSorted("inactive", "1", "");

		String nrGoalsS;

		if (cursor.getCount() != 0) {
			nrGoalsS = Integer.toString(cursor.getCount());
		} else {
			nrGoalsS = "0";
		}

		cursor.close();

		((TextView) findViewById(R.id.txtNrGoalsInactive)).setText(nrGoalsS);

		inactiveGoalsView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent goToNextActivity = new Intent(Review1.this, myGoals.class);
				Bundle extras = new Bundle();
				extras.putString("selectedTab", "inactive");
				extras.putString("origin", "review");
				goToNextActivity.putExtras(extras); 
				startActivity(goToNextActivity);
			}
		});

		inactiveGoalsView.setBackgroundResource(normalBackground);
		inactiveGoalsView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBackground);

				} else {
					v.setBackgroundResource(normalBackground);
				}

				return false;
			}
		});

	}


    /**
     * Runs loadProgressReports on a worker thread and delivers the views it builds to the UI
     * thread one at a time through the progress channel. The Boolean result is not used.
     */
    class ProgressReportLoader extends AsyncTask<Void, View, Boolean> {

        /**
         * Set at the start of doInBackground; postProgressView compares against it to decide
         * whether to publish.
         */
        private Thread worker;

        @Override
        protected Boolean doInBackground(Void... voids) {
            worker = Thread.currentThread();
            // Every view posted during this call is queued for onProgressUpdate in the order it
            // was posted.
            return loadProgressReports();
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        public void postProgressView(View view) {
            // Only this loader's own background work may publish through it.
            if (Thread.currentThread() == worker) {
                publishProgress(view);
            }
        }

        @Override
        protected void onProgressUpdate(View... values) {
            // A null view is skipped. Views are appended to the end, so they appear in the order
            // loadProgressReports posted them.
            if (values[0] != null && progressReportsLayout != null) {
                progressReportsLayout.addView(values[0]);
            }
        }

    }

}
