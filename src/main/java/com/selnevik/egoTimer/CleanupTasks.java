/*
 * Shows the user's tasks grouped under category or goal headings so they can be sorted into tasks
 * to keep and tasks to clear up, then applies one bulk action to the rest. onResume reads the
 * intent extras, picks a layout and calls loadTasks, which fills the container row by row. Every
 * listed task starts in selectedTasks, and tapping a row moves it to pendingTasks. Once an action
 * is picked, the tapped tasks are reset to new status first. The chosen action then runs on the
 * remaining selected tasks on a worker thread, and finishCleanup syncs and returns to the to-do
 * list.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TaskListFilter;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.ReminderDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class CleanupTasks extends Activity {

	LinearLayout container;
	String origin;
	AppPrefs prefs;
	EgoTimerDatabase dbHelper;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	/**
	 * Total rows returned by all task queries in loadTasks. Zero makes showNothingToCleanup leave
	 * the screen, and readIntentExtras resets it before each load.
	 */
	int rowCount;

    /**
     * When filterCategory is non-empty, loadTasks shows only this one category and goal pair
     * instead of every category from loadCategories.
     */
    String filterCategory = "";
    String filterGoalId = "";
    /**
     * Passed to getCategoryCounts to choose which categories are listed.
     */
    String cleanupFilter = "includeLater";
    /**
     * Chooses which task query loadTasks runs for each category.
     */
    TaskListFilter.FilterType listState= TaskListFilter.FilterType.Today;
	
	int firstDayOfWeek;
	AppController appController;
	
	int paddingSmall;
	int paddingTiny;
	int paddingLarge;
	int marginTop;
	
	int inactiveTextColor;
	int activeTextColor;
	int selectedBackground;
	/**
	 * Set from prefs.getCloudUserId() in onCreate and passed as the last argument to every task
	 * and count query here.
	 */
	long now;

	/**
	 * Ids of the rows the user tapped. applyPendingChanges resets these tasks before any bulk
	 * action runs.
	 */
	ArrayList<String> pendingTasks = new ArrayList<String>();

    /**
     * Ids of the rows left untapped, which are the tasks every bulk action works on. Each task
     * starts here when its row is built.
     */
    ArrayList<String> selectedTasks = new ArrayList<String>();

	/**
	 * Rounds to the nearest pixel: with density 1.5, 5 dp gives 7.5 + 0.5 = 8.
	 */
	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

    private void openToDoList() {
        Intent intent = new Intent(this, ToDoList.class);
        Bundle b = new Bundle();
        b.putString("origin", "cleanup");
        intent.putExtras(b);

        startActivity(intent);
        finish();
    }

	/**
	 * Called at the end of loadTasks. With no rows it shows a toast and leaves through
	 * finishCleanup instead of showing an empty list.
	 */
	private void showNothingToCleanup() {
		if (rowCount == 0) {
			Toast.makeText(CleanupTasks.this,
					getString(R.string.NothingToCleanup), Toast.LENGTH_SHORT)
					.show();
            finishCleanup();
		}
	}

	/**
	 * Hands the untapped task ids to GTTasks under the ARRAYLIST extra. Pending taps are not
	 * applied on this path.
	 */
	private void openGoThroughTasks() {
		Intent intent = new Intent(this, GTTasks.class);
        intent.putExtra("ARRAYLIST", selectedTasks);
		startActivity(intent);
		finish();
	}

    /**
     * Runs on a worker thread from onActionChosen, after applyPendingChanges.
     */
    public void deleteSelected() {
        for (String id : selectedTasks) {
            dbHelper.markTaskDeleted(id);
        }
    }

    /**
     * Sets each selected task's date to postpone days after the current date string, clears its
     * start time and marks it new. A positive offset reschedules it as "ppp", and zero or less as
     * "newTask". For example, postpone 7 sets a date one week ahead.
     */
    public void postponeSelected(int postpone) {
        for (String id : selectedTasks) {
            dbHelper.updateTaskDateGT(
                    id,
                    CommonUtils.addDaysToDate(
                            postpone,
                            CommonUtils.currentDateFormatted(
                                    "yyyy-MM-dd HH:mm:ss", true),
                            "yyyy-MM-dd HH:mm:ss"));
                dbHelper.updateTaskStartTime(id, "");
                dbHelper.setTaskStatus(id, "newTask");
                if (postpone > 0) {
                    appController.rescheduleTask(id, "ppp");
                } else {
                    appController.rescheduleTask(id, "newTask");
                }
        }
    }

	/**
	 * Builds one bold heading and a white 1-px divider for the category, then one row per record.
	 * It reads from the cursor's current position until the cursor is past its last row, so the
	 * caller must pass a cursor already on its first record. When a goal id is given and
	 * buildTaskPath returns text, that path replaces the category title.
	 */
	public void addTaskRows(Cursor c, String title, String assGoalId) {

		LinearLayout layoutCategory = new LinearLayout(CleanupTasks.this);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F);
		layoutCategory.setLayoutParams(params);

		layoutCategory.setOrientation(LinearLayout.VERTICAL);

		if (assGoalId.length() > 0) {
			String sPath = appController.buildTaskPath(assGoalId, true);
			if (sPath.length() != 0) {
				title = sPath;
			}
		}

		TextView titleView = new TextView(CleanupTasks.this);
		titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		if (prefs.isTablet()) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.isSmallPhone() ? 12 : 14);
		}
		titleView.setPadding(paddingSmall, paddingTiny, paddingTiny, paddingTiny);
		titleView.setTextColor(Color.WHITE);

		titleView.setText(title);

		LinearLayout divider = new LinearLayout(CleanupTasks.this);
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		divider.setLayoutParams(dividerParams);
		divider.setBackgroundResource(R.color.white);
		layoutCategory.addView(titleView);
		layoutCategory.addView(divider);
		container.addView(layoutCategory);

		while (!c.isAfterLast()) {
			int titleIndex = c.getColumnIndex("title");
			int idIndex = c.getColumnIndex("_id");

			final String taskTitle = c.getString(titleIndex);
			final String taskId = c.getString(idIndex);

			final LinearLayout layout = new LinearLayout(CleanupTasks.this);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F);
			llp.topMargin = marginTop;
			layout.setLayoutParams(llp);

			final TextView tv = new TextView(CleanupTasks.this);
			tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			if (prefs.isTablet()) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			} else if (prefs.isSmallPhone()) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			} else {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
			tv.setPadding(paddingLarge, paddingTiny, paddingTiny, paddingTiny);
			tv.setTextColor(Color.WHITE);

			tv.setText(taskTitle);

			layout.addView(tv);

			container.addView(layout);
			// The tag holds the row's state as a string: "false" while untapped (id in
			// selectedTasks) and "true" once tapped (id in pendingTasks).
			layout.setTag("false");

            selectedTasks.add(taskId);

			// Each tap moves the id between the two lists and swaps the background and text
			// colour, so toggling twice restores the row.
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String sTag = (String) v.getTag();
					if (sTag.equals("false")) {
						v.setBackgroundResource(selectedBackground);
						addToList(pendingTasks, taskId);
						tv.setTextColor(inactiveTextColor);
                        removeFromList(selectedTasks, taskId);
						v.setTag("true");

					} else if (sTag.equals("true")) {
						v.setBackgroundResource(0);
						removeFromList(pendingTasks, taskId);
						tv.setTextColor(activeTextColor);
                        addToList(selectedTasks, taskId);
						v.setTag("false");
					}
				}
			});

			c.moveToNext();
		}

	}

	/**
	 * Dispatches on the text of the chosen dialog label. Postpone and go-through return at once
	 * because they open their own dialog or screen. The other actions swap to the loading view,
	 * then on a worker thread apply pending taps, run their action and call finishCleanup back on
	 * the UI thread.
	 */
	public void onActionChosen(String sItem) {

		final Thread thread;
		if (sItem.equals(getString(R.string.SetToLater))) {
			showLoading();
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					applyPendingChanges(true, true, true);

					setLaterTasks();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
                            finishCleanup();
						}
					});
				}
			});
		} else if (sItem.equals(getString(R.string.PostponeFor))) {
			showPostponeDialog();
			return;

		} else if (sItem.equals(getString(R.string.GTModeGoThroughTasks))) {
			openGoThroughTasks();
			return;

		} else if (sItem.equals(getString(R.string.AutoDistribute))) {
			showLoading();
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					applyPendingChanges(true, true, true);

					autoDistribute();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishCleanup();
                        }
                    });
				}
			});
		} else if (sItem.equals(getString(R.string.Delete))) {
			showLoading();
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					applyPendingChanges(true, true, true);
					deleteSelected();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishCleanup();
                        }
                    });
				}
			});
		} else if (sItem.equals(getString(R.string.SetTaskInactive))) {
			showLoading();
			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					applyPendingChanges(true, true, true);

					setSelectedInactive();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Shows the hint only while the pref reports it as unshown. This
							// method does not update that pref.
							if (!prefs.isHintInactiveTasksInReviewShown()) {
								Toast.makeText(
										CleanupTasks.this,
										getString(R.string.HintFindInactiveTasksInReview),
										Toast.LENGTH_LONG).show();
							}
                            finishCleanup();
						}
					});

				}
			});
        } else {
            // An unknown label does nothing. The return is also required because thread is only
            // assigned in the branches above, so thread.start() would not compile without it.
            return;
        }
        thread.start();

    }

    public void addToList(ArrayList<String> list, String item) {
        list.add(item);
    }

	/**
	 * Each flag switches one step for every tapped task: status back to newTask, updateTaskDate,
	 * and rescheduling as newTask. One TASKS cloud change is pushed at the end, even when
	 * pendingTasks is empty.
	 */
	public void applyPendingChanges(boolean moveUp, boolean reactivate, boolean changeStart) {

		for (String id : pendingTasks) {
			if (moveUp)
				dbHelper.setTaskStatus(id, "newTask");

			if (reactivate)
				dbHelper.updateTaskDate(id);

			if (changeStart) {
				appController.rescheduleTask(id, "newTask");
			}
		}

		appController.pushCloudChange(SyncTable.TASKS);
	}

	/**
	 * Only changes status to "inactive". No reschedule or cloud push happens here, because
	 * finishCleanup does the push afterwards.
	 */
	public void setSelectedInactive() {
        for (String id : selectedTasks) {
            dbHelper.setTaskStatus(id, "inactive");
        }
	}

    public void removeFromList(ArrayList<String> list, String item) {
        list.remove(item);
    }

	/**
	 * Spreads untapped tasks that are not already dated today or later over the following days, at
	 * most six per day by its own count. It skips any day whose countTasksOnDate is already six or
	 * more. deviationMax + 1 is the day offset from today, and deviationCurrent counts the tasks
	 * placed on that day.
	 */
	public void autoDistribute() {
		int deviationMax = 0;
		int deviationCurrent = 0;

        for (String id : selectedTasks) {
            // => check if already distributed
            String dateCurrent = CommonUtils.formatDateFromUtc(dbHelper.getTaskDateGT(id), "yyyy-MM-dd HH:mm:ss");
            boolean afterToday = CommonUtils.isDateOnOrAfter(dateCurrent, "yyyy-MM-dd HH:mm:ss", true);
            if (afterToday)
                continue;

            String newDate = CommonUtils.addDaysToDate(deviationMax + 1,
                    CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true),
                    "yyyy-MM-dd HH:mm:ss");

			int itemsOnDay = dbHelper.countTasksOnDate(newDate,
					firstDayOfWeek, now);

			// Example: if tomorrow already holds 6 tasks, deviationMax becomes 1 and the task goes
			// two days out. deviationCurrent is set to 1, so the increment below makes it 2.
			while (itemsOnDay >= 6) {
				deviationMax++;

				newDate = CommonUtils.addDaysToDate(deviationMax + 1,
						CommonUtils.currentDateFormatted(
								"yyyy-MM-dd HH:mm:ss", true),
						"yyyy-MM-dd HH:mm:ss");
				itemsOnDay = dbHelper.countTasksOnDate(newDate,
						firstDayOfWeek, now);

				deviationCurrent = 1;
			}

			// Trace on empty days: tasks one to six get deviationCurrent 1 to 6 and offset 1
			// (tomorrow). The seventh pushes the counter to 7, which resets it to 1 and raises
			// deviationMax, so that task lands two days out.
			deviationCurrent++;

			if (deviationCurrent > 6) {
				deviationCurrent = 1;
				deviationMax++;
			}

			// The date is recomputed from deviationMax rather than reusing newDate, because the
			// overflow step above may have moved on to the next day.
			dbHelper.updateTaskDateGT(
					id,
					CommonUtils.addDaysToDate(
                            deviationMax + 1,
							CommonUtils.currentDateFormatted(
									"yyyy-MM-dd HH:mm:ss", true),
							"yyyy-MM-dd HH:mm:ss"));

			dbHelper.updateTaskStartTime(id, "");
			dbHelper.setTaskStatus(id, "newTask");

            if (deviationMax + 1 != 0) {
				appController.rescheduleTask(id, "ppp");
			} else {
				appController.rescheduleTask(
                        id, "newTask");
			}

		}

	}

	/**
	 * Returns two parallel lists: index 0 holds category names and index 1 the matching goal ids,
	 * position for position. A null or empty cursor gives two empty lists. The loop reads from the
	 * cursor's current position, so getCategoryCounts must return the cursor on its first row.
	 */
	public List<List<String>> loadCategories() {

		List<List<String>> all = new ArrayList<List<String>>();
		List<String> categories = new ArrayList<String>();
		List<String> goalIds = new ArrayList<String>();

        long userId = prefs.getCloudUserId();
		Cursor c = dbHelper.getCategoryCounts(cleanupFilter, firstDayOfWeek,
				startsOnMonday(), userId);

		if (c != null) {
			if (c.getCount() > 0) {
				while (!c.isAfterLast()) {
					int catIndex = c.getColumnIndex("category");
					int assIndex = c.getColumnIndex("assGoalId");

					String strCategory = c.getString(catIndex);
					String strAss = c.getString(assIndex);
					categories.add(strCategory);
					goalIds.add(strAss);
					c.moveToNext();
				}
			}
			c.close();
		}

		all.add(categories);
		all.add(goalIds);

		return all;
	}

	/**
	 * True only for the exact pref value "Mo".
	 */
	public boolean startsOnMonday() {
		boolean monday = false;
		String dayOfWeek = prefs.getStartWeekWith();
		if (dayOfWeek.equals("Mo"))
			monday = true;

		return monday;
	}

	/**
	 * Clears both id lists before rebuilding, since each resume calls this through
	 * readIntentExtras. For each category and goal pair it runs the query chosen by listState,
	 * falling back to active tasks for any other state. It adds the count to rowCount and builds
	 * rows only for non-empty cursors.
	 */
	public void loadTasks() {

		pendingTasks.clear();
        selectedTasks.clear();

		List<List<String>> all;
		List<String> categories;
		List<String> goalIds;

		if (filterCategory.length() == 0) {
			all = loadCategories();
			categories = all.get(0);
			goalIds = all.get(1);
		} else {
			categories = new ArrayList<String>();
			goalIds = new ArrayList<String>();

			categories.add(filterCategory);
			goalIds.add(filterGoalId);
		}

		for (int i = 0; i < categories.size(); i++) {
			String category = categories.get(i);
			String assGoalId = goalIds.get(i);
			Cursor c;

			if (listState == TaskListFilter.FilterType.Today) {
				c = dbHelper.getTasksByCategory(category, assGoalId, now);
			} else if (listState == TaskListFilter.FilterType.Postponed) {
				c = dbHelper.getTasksByCategoryAndGoal(category,
						assGoalId, now);
			} else if (listState == TaskListFilter.FilterType.Inactive) {
				c = dbHelper.getInactiveTasks(category,
						assGoalId, now);
			} else {
				c = dbHelper.getActiveTasksByCategory(category,
						assGoalId, now);
			}

			if (c != null) {
				int count = c.getCount();
				rowCount += count;
				if (count > 0)
					addTaskRows(c, category, assGoalId);
				c.close();
			}

		}

        // The button is wired before the empty check, which may leave the screen at once.
        setupButton();

        showNothingToCleanup();
    }

	/**
	 * Shared exit used by the header close, the cleanup button, an empty list and each finished
	 * action. It refreshes sorting strings, pushes a TASKS change and opens the to-do list.
	 */
	public void finishCleanup() {
		appController.prepareSortingStrings();
		appController.pushCloudChange(SyncTable.TASKS);
		openToDoList();
	}

	/**
	 * Releases the wake lock taken in onResume one second later, through a Handler on the calling
	 * thread's looper.
	 */
	public void releaseWakeLockDelayed() {
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (wakeLock != null)
					wakeLock.release();
			}
		};
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 1000);
	}

	public void setupHeader() {

		ResultListener onExit = new ResultListener() {
			@Override
			public void onResult(Object result) {
                finishCleanup();
			}
		};

		ToolbarButtons.setTitle(this, getString(R.string.CleanUp), onExit);

		((TextView) findViewById(R.id.TextViewEditTask))
				.setTextColor(Color.WHITE);

		View header = findViewById(R.id.header);

		if (header != null) {
			header.setBackgroundResource(R.color.theme_profi_red);
		}

	}

    /**
     * With at least one untapped task the button opens the action menu. When every row has been
     * tapped it just finishes, and applyPendingChanges is not called on that path.
     */
    public void setupButton() {

        TextView txtCleanUp = (TextView) findViewById(R.id.btnCleanUp);
        txtCleanUp.setBackgroundResource(R.drawable.bg_shape_app_alpha5);
        txtCleanUp.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    if (selectedTasks.size() > 0) {
                        showActionDialog();
                    } else {
                        finishCleanup();
                    }
                }
            }, null, R.drawable.bg_shape_app_alpha5,
                R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Only tasks for which isDateOnOrAfter is false become "Later", with the start time cleared
     * and the task rescheduled. All other tasks are left untouched.
     */
    public void setLaterTasks() {
        for (String id : selectedTasks) {
            boolean notInPast = CommonUtils.isDateOnOrAfter(
                    dbHelper.getTaskDateGT(id),
                    "yyyy-MM-dd HH:mm:ss", true);
            if (!notInPast) {
                dbHelper.setTaskStatus(id, "Later");
                dbHelper.updateTaskStartTime(id, "");
                appController.rescheduleTask(
                        id, "Later");
            }
        }
    }

	/**
	 * The Later option is listed first only when it is enabled in prefs. The click handler maps
	 * the position back to its label, and onActionChosen compares label text, so the item order
	 * can change without touching the dispatch.
	 */
	public void showActionDialog() {

        String[] items = { getString(R.string.PostponeFor),
                getString(R.string.AutoDistribute), getString(R.string.SetTaskInactive),
				getString(R.string.Delete),
				getString(R.string.GTModeGoThroughTasks) };

        if (prefs.isLaterOptionEnabled())
        {
            items = new String[] { getString(R.string.SetToLater),
                    getString(R.string.PostponeFor), getString(R.string.AutoDistribute),
                    getString(R.string.SetTaskInactive),
                    getString(R.string.Delete), getString(R.string.GTModeGoThroughTasks) };
        }

		final String[] labels = items;
        final ItemsDialog dialog = new ItemsDialog(CleanupTasks.this);
        int titleTextSize = prefs.isTablet() ? 22 : 20;
        dialog.setTitleTextSize(titleTextSize);

        dialog.createDialog(getString(R.string.WhatShouldWeDoWithTheRest), labels,
                new ResultListener() {
                    @Override
                    public void onResult(Object selectedItem) {
                        Integer position = (Integer) selectedItem;
                        String itemText = labels[position].toString();
                        onActionChosen(itemText);
                        dialog.dismiss();
                    }
                }).show();
	}

	/**
	 * Replaces the whole screen with the loading layout, so the task rows are gone once an action
	 * starts. The status text is hidden.
	 */
	public void showLoading() {
		setContentView(R.layout.google_sync_loading);
		findViewById(R.id.txtStatus).setVisibility(View.GONE);
	}

	/**
	 * The dialog starts with the label for progress 7, and the progress listener rewrites the text
	 * as the progress changes. Confirming goes to PostponeCallback, the negative button cancels,
	 * and the cancel listener does nothing.
	 */
	public void showPostponeDialog() {
		final ReminderDialog dialog = new ReminderDialog(CleanupTasks.this);

		String title = getString(R.string.PostponedTasks);
        final IntervalHelper intervalHelper = new IntervalHelper(this);
		final String defaultProgress = intervalHelper.postponeLabel(7);

		ResultListener result = new PostponeCallback(this, intervalHelper, dialog);
		ResultListener progressChanged = new ResultListener() {
			@Override
			public void onResult(Object pos) {
                dialog.setReminderText(intervalHelper.postponeLabel(dialog.getProgress()));
			}
		};

		ResultListener negative = new ResultListener() {
			@Override
			public void onResult(Object pos) {
				dialog.cancel();
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};

		dialog.createDialog(title, defaultProgress, result, negative,
				progressChanged, cancelListener, 13, 7).show();
	}


	/**
	 * Resets every filter field and rowCount first, so values from an earlier intent or resume do
	 * not carry over, then reads the optional extras. A missing cleanup_state keeps Today.
	 */
	public void readIntentExtras() {

		rowCount = 0;
        filterCategory = "";
        filterGoalId = "";
		cleanupFilter = "includeLater";
        listState = TaskListFilter.FilterType.Today;

		if (getIntent().hasExtra("origin")) {
			origin = getIntent().getExtras().getString("origin");
		} else {
			origin = "";
		}

        if (getIntent().hasExtra("cleanup_filter"))
            cleanupFilter = getIntent().getExtras().getString("cleanup_filter");
        else
            cleanupFilter = "includeLater";
        if (getIntent().hasExtra("cleanup_state"))
            listState = TaskListFilter.parseFilter(getIntent().getExtras().getString(
                    "cleanup_state"));
        if (getIntent().hasExtra("cleanup_category"))
            filterCategory = getIntent().getExtras().getString("cleanup_category");
        else
            filterCategory = "";
        if (getIntent().hasExtra("cleanup_assGoalId"))
            filterGoalId = getIntent().getExtras().getString("cleanup_assGoalId");
        else
            filterGoalId = "";

        // Origin "DF" uses the cleanup_df layout without a header. Any other origin gets the full
        // layout with a header, plus the blue container background, which overrides the button
        // background set just before it.
        if (origin.equals("DF")) {

			setContentView(R.layout.cleanup_df);
			ViewHelpers.setBulletText(this, R.string.Clean_Up);

		} else {
			setContentView(R.layout.cleanup_tasks);

			findViewById(R.id.mainll1).setBackgroundResource(R.color.Grey80Percent);

			setupHeader();
		}

		firstDayOfWeek = appController.getDayOfWeek(false);

		// Must be looked up after setContentView above, because loadTasks fills this container.
		container = (LinearLayout) findViewById(R.id.llContainer);
		container.setBackgroundResource(Settings.getButtonBackground());

		if (!origin.equals("DF")) {
			container.setBackgroundResource(R.color.blue_cleanup);
		}

		loadTasks();
	}


	/**
	 * Builds the controller, the prefs and an opened database once. Layout and task loading are
	 * left to onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appController = new AppController(this);

		prefs = new AppPrefs(this);
		setRequestedOrientation(prefs.getOrientationCode());

		dbHelper = new EgoTimerDatabase(this);
		dbHelper.open();

		prefs = new AppPrefs(this);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "TaskSync");

		paddingTiny = dpToPx(1);
		marginTop = dpToPx(5);
		paddingSmall = dpToPx(10);
		paddingLarge = dpToPx(20);
		selectedBackground = Settings.getSelectorBackground();
		// opaque 0x4d4d4d
		inactiveTextColor = Integer.parseInt("4d4d4d", 16) - 16777216;
		activeTextColor = Color.WHITE;
		
		now = prefs.getCloudUserId();

	}



	
	/**
	 * Pairs with onResume: the wake lock acquired there is released one second after pausing.
	 */
	@Override
	public void onPause() {
		super.onPause();

		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

		releaseWakeLockDelayed();
	}

	/**
	 * Acquires the wake lock and rebuilds the whole list from the intent on every resume, so taps
	 * made before leaving are lost.
	 */
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

		wakeLock.acquire();

		readIntentExtras();

	}

}
