package com.selnevik.egoTimer.MinorActivities

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import o2.EditDialog
import o2.ListDialog

open class CleanupTasks : androidx.appcompat.app.AppCompatActivity() {
	/**
	 * Opened in onCreate and used by every query and update below, so it is non-null only after
	 * onCreate has run.
	 */
	var database: com.selnevik.egoTimer.TaskDatabase? = null
		private set
	var listLayout: LinearLayout? = null
	var settings: com.selnevik.egoTimer.Helpers.Settings2? = null
	private var powerManager: android.os.PowerManager? = null
	var syncHelper: com.selnevik.egoTimer.Helpers.ActivityHelper? = null
		private set
	/**
	 * Taken from the "origin" extra; the value "DF" selects the layout with a header, and any
	 * other value selects the layout with a toolbar.
	 */
	private var origin: String? = null
	/**
	 * These four sizes are set in onCreate from 1, 5, 10 and 20 dp and are read while rows are
	 * built.
	 */
	private var smallPadding = 0
	private var gapPx = 0
	private var paddingPx = 0
	private var textPadding = 0
	/**
	 * Read from syncHelper in loadIntentExtras before reloadItems runs, then passed to the
	 * category query and to the per-day counts.
	 */
	var slotCount = 0
	/**
	 * The total row count across all fetched cursors; showEmptyMessage leaves the screen when it
	 * is still zero.
	 */
	var resultCount = 0

	// Tapped rows; these are reset to new tasks before an action runs
	val checkedIds = java.util.ArrayList<String>()
	// Untapped rows; the chosen action applies to these
	val taskIds = java.util.ArrayList<String>()
	/**
	 * When non-empty, reloadItems shows this single category and goal pair and skips the category
	 * query.
	 */
	var categoryFilter = ""
	var goalIdFilter = ""
	var filterMode = "includeLater"
	var taskFilter = com.selnevik.egoTimer.UI.TaskFilter.FilterMode.Today

	private var selectedBackground = 0
	private var selectedTextColor = 0
	private var plainTextColor = 0
	/**
	 * Read once in onCreate, so a later settings change is not seen until the activity is created
	 * again.
	 */
	private var referenceTime = 0L

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel; for example, 5 dp at density 2.75
	 * gives 13.75 + 0.5 = 14.25, which becomes 14.
	 */
	private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

	private fun openToDoList() {
		val intent = android.content.Intent(this, com.selnevik.egoTimer.ToDoList::class.java)
		val bundle = android.os.Bundle()
		bundle.putString("origin", ORIGIN_TAG)
		intent.putExtras(bundle)
		startActivity(intent)
		finish()
	}

	private fun showEmptyMessage() {
		if (resultCount == 0) {
			android.widget.Toast.makeText(this, getString(2131886705), android.widget.Toast.LENGTH_SHORT).show()
			finishAndOpenList()
		}
	}

	/**
	 * Returns two parallel lists in which the category at index i belongs with the goal id at
	 * index i; both lists stay empty when the cursor is null or has no rows. A null category or
	 * goal id throws NullPointerException through the !! operator.
	 */
	fun loadTaskRows(): List<List<String>> {
		val categories = ArrayList<String>()
		val goalIds = ArrayList<String>()
		val task = database!!.fetchTaskCategories(filterMode, slotCount, startsOnMonday(), settings!!.getReferenceTime())
		if (task != null) {
			if (task.count > 0) {
				while (!task.isAfterLast) {
					val category = task.getString(task.getColumnIndexOrThrow(com.selnevik.egoTimer.TaskDatabase.KEY_CATEGORY))
					val goalId = task.getString(task.getColumnIndexOrThrow(com.selnevik.egoTimer.TaskDatabase.KEY_ASS_GOAL_ID))
					categories.add(category!!)
					goalIds.add(goalId!!)
					task.moveToNext()
				}
			}
			task.close()
		}
		return listOf(categories, goalIds)
	}

	fun startsOnMonday(): Boolean = settings!!.getFirstDayOfWeek() == "Mo"

	/**
	 * Dispatch compares the chosen label with string resources, so labels in the dialog must match
	 * these resources exactly. Database work runs on a new Thread, and runOnUiThread brings
	 * control back because finishAndOpenList starts an activity.
	 */
	fun handleChoice(selected: String) {
		if (selected == getString(2131886908)) {
			setProgressVisible()
			Thread {
				// The marked tasks are restored before the unmarked ones change, because each
				// action reads only taskIds.
				updateTasks(newTask = true, ppp = true, later = true)
				resetLaterTasks()
				runOnUiThread {
					finishAndOpenList()
				}
			}.start()
		} else {
			if (selected == getString(2131886778)) {
				// The postpone dialog runs updateTasks itself once the user confirms.
				showPostponeDialog()
				return
			}
			if (selected == getString(2131886473)) {
				// This path opens GTTasks without running updateTasks on the marked rows.
				openGTTasks()
				return
			}
			if (selected == getString(2131886160)) {
				setProgressVisible()
				Thread {
					updateTasks(newTask = true, ppp = true, later = true)
					postponeLaterTasks()
					runOnUiThread {
						finishAndOpenList()
					}
				}.start()
			} else {
				if (selected == getString(2131886294)) {
					setProgressVisible()
					Thread {
						updateTasks(newTask = true, ppp = true, later = true)
						deleteSelected()
						runOnUiThread {
							finishAndOpenList()
						}
					}.start()
				} else {
					if (selected == getString(2131886904)) {
						setProgressVisible()
						Thread {
							updateTasks(newTask = true, ppp = true, later = true)
							deactivateTasks()
							runOnUiThread {
								// The toast appears only when inactive tasks are hidden, because
								// only then do the deactivated tasks vanish from the list.
								if (!settings!!.isShowInactive()) {
									android.widget.Toast.makeText(
										this,
										getString(2131886499),
										android.widget.Toast.LENGTH_LONG
									).show()
								}
								finishAndOpenList()
							}
						}.start()
						return
					}
					return
				}
			}
		}
	}

	/**
	 * Builds a header and a one-pixel divider, then one tappable row for each remaining cursor
	 * row. The rows are added to listLayout directly, not inside the section. Each row's id starts
	 * in taskIds, and the row's tag string, "false" or "true", records whether it is marked.
	 */
	fun addSection(mCursor: android.database.Cursor, category: String, assGoalId: String) {
		var title = category
		val section = LinearLayout(this)
		section.layoutParams = LinearLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			0.0f
		)
		section.orientation = LinearLayout.VERTICAL

		// A goal title replaces the category name only when the goal id is non-empty and the
		// lookup returns a non-empty title.
		if (assGoalId.isNotEmpty()) {
			val categoryTitle = syncHelper!!.getGoalTitle(assGoalId, true)
			if (categoryTitle.isNotEmpty()) {
				title = categoryTitle
			}
		}

		val categoryView = TextView(this)
		categoryView.setTypeface(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD)
		when {
			settings!!.isLargeScreen() -> categoryView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16.0f)
			settings!!.isSmallScreen() -> categoryView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12.0f)
			else -> categoryView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14.0f)
		}
		categoryView.setPadding(paddingPx, smallPadding, smallPadding, smallPadding)
		categoryView.setTextColor(-1)
		categoryView.setText(title)
		val divider = LinearLayout(this)
		divider.layoutParams = LinearLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			1
		)
		divider.setBackgroundResource(2131100705)

		section.addView(categoryView)
		section.addView(divider)
		listLayout!!.addView(section)

		while (!mCursor.isAfterLast) {
			val nameColumn = mCursor.getColumnIndexOrThrow(com.selnevik.egoTimer.TaskDatabase.KEY_TITLE)
			val idColumn = mCursor.getColumnIndexOrThrow(com.selnevik.egoTimer.TaskDatabase.KEY_ROWID)
			val name = mCursor.getString(nameColumn)
			val id = mCursor.getString(idColumn)

			val row = LinearLayout(this)
			val rowParams = LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				0.0f
			)
			rowParams.topMargin = gapPx
			row.layoutParams = rowParams

			val label = TextView(this)
			label.setTypeface(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD)
			when {
				settings!!.isLargeScreen() -> label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 22.0f)
				settings!!.isSmallScreen() -> label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16.0f)
				else -> label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18.0f)
			}
			label.setPadding(textPadding, smallPadding, smallPadding, smallPadding)
			label.setTextColor(-1)
			label.setText(name)

			row.addView(label)
			listLayout!!.addView(row)
			row.tag = "false"
			taskIds.add(id)

			// Each tap moves the id from one list to the other, so an id sits in exactly one of
			// checkedIds and taskIds at any time.
			row.setOnClickListener {
				val tag = it.tag as String
				if (tag == "false") {
					it.setBackgroundResource(selectedBackground)
					addItem(checkedIds, id!!)
					label.setTextColor(selectedTextColor)
					removeItem(taskIds, id)
					it.tag = "true"
				} else if (tag == "true") {
					it.setBackgroundResource(0)
					removeItem(checkedIds, id!!)
					label.setTextColor(plainTextColor)
					addItem(taskIds, id)
					it.tag = "false"
				}
			}

			mCursor.moveToNext()
		}
	}

	/**
	 * Clears the id lists and the count so a repeated onResume does not duplicate ids. No views
	 * are removed here, so this method depends on loadIntentExtras having just called
	 * setContentView to give it an empty listLayout.
	 */
	fun reloadItems() {
		checkedIds.clear()
		taskIds.clear()
		resultCount = 0

		val categoriesAndGoals = if (categoryFilter.isEmpty()) {
			val rows = loadTaskRows()
			rows[0] to rows[1]
		} else {
			listOf(categoryFilter) to listOf(goalIdFilter)
		}

		val categories = categoriesAndGoals.first
		val goalIds = categoriesAndGoals.second
		var index = 0
		while (index < categories.size) {
			val category = categories[index]
			val goalId = goalIds[index]
			// Any filter mode other than the three named here falls back to fetchTasks.
			val cursor = when (taskFilter) {
				com.selnevik.egoTimer.UI.TaskFilter.FilterMode.Today ->
					database!!.fetchTodayTasks(category, goalId, referenceTime)
				com.selnevik.egoTimer.UI.TaskFilter.FilterMode.Postponed ->
					database!!.fetchPostponedTasks(category, goalId, referenceTime)
				com.selnevik.egoTimer.UI.TaskFilter.FilterMode.Inactive ->
					database!!.fetchInactiveTasks(category, goalId, referenceTime)
				else ->
					database!!.fetchTasks(category, goalId, referenceTime)
			}
			if (cursor != null) {
				// This adds up the counts of all categories fetched, so the empty message appears
				// only when no section was shown.
				resultCount += cursor.count
				if (cursor.count > 0) {
					addSection(cursor, category, goalId)
				}
				cursor.close()
			}
			index++
		}

		// The empty check comes last, so a screen with no rows closes itself right after being
		// built.
		setupActionButton()
		showEmptyMessage()
	}

	open fun finishAndOpenList() {
		syncHelper!!.onTasksChanged()
		syncHelper!!.requestSync(com.selnevik.egoTimer.Cloud.CloudSync.CloudDataType.TASKS)
		openToDoList()
	}

	fun removeItem(mylist: ArrayList<String>, item: String) {
		mylist.remove(item)
	}

	open fun setupActionButton() {
		val button = findViewById<View>(2131296472) as TextView
		button.setBackgroundResource(2131230863)
		button.setOnTouchListener(
			com.selnevik.egoTimer.UI.TouchListener(
				{
					// When every row is marked, or there are no rows, the button leaves without
					// running updateTasks.
					if (taskIds.size > 0) {
						showCategoryDialog()
					} else {
						finishAndOpenList()
					}
				},
				null,
				2131230863,
				2131230969,
				com.selnevik.egoTimer.UI.TouchListener.defaultMode()
			)
		)
	}

	/**
	 * Only unmarked tasks whose stored date fails the date check are touched: each one gets status
	 * "Later" and an empty time, and that status is synced. Tasks with a valid date keep their
	 * state.
	 */
	fun resetLaterTasks() {
		taskIds.forEach { id ->
			val notification = database!!.getTaskDate(id)
			if (!f2.Logger.isValidDate(notification, "yyyy-MM-dd HH:mm:ss", true)) {
				database!!.updateTaskStatus(id, "Later")
				database!!.updateTaskTime(id, "")
				syncHelper!!.syncTaskStatus(id, "Later")
			}
		}
	}

	open fun showCategoryDialog() {
		// With the later list enabled, one extra option is placed first and the other five keep
		// the same order. handleChoice matches labels, not positions, so the order changes only
		// what is displayed.
		val options = if (settings!!.useLaterList()) {
			arrayOf(
				getString(2131886908),
				getString(2131886778),
				getString(2131886160),
				getString(2131886904),
				getString(2131886294),
				getString(2131886473)
			)
		} else {
			arrayOf(
				getString(2131886778),
				getString(2131886160),
				getString(2131886904),
				getString(2131886294),
				getString(2131886473)
			)
		}

		val listDialog = ListDialog(this)
		if (settings!!.isLargeScreen()) {
			listDialog.setTextSize(22)
		} else {
			listDialog.setTextSize(20)
		}

		val title = getString(2131887105)
		// The callback's index is cast to Int and mapped back to its label before it is passed to
		// handleChoice.
		listDialog.create(title, options, { index ->
			handleChoice(options[index as Int].toString())
			listDialog.dismiss()
		}).show()
	}

	open fun setProgressVisible() {
		com.selnevik.egoTimer.Helpers.AdHelper.showProgress(this, false)
	}

	/**
	 * The selection callback copies the label for the current index into the dialog text. On
	 * confirm, setProgressVisible and updateTasks run on the calling thread, while the
	 * postponement runs on a worker thread; the dialog is dismissed as soon as that thread has
	 * started.
	 */
	fun showPostponeDialog() {
		val editDialog = EditDialog(this)
		val title = getString(2131886781)
		val helper = com.selnevik.egoTimer.UI.ItemPicker(this)

		editDialog
			.create(
				title, helper.getLabel(7), {
					setProgressVisible()
					updateTasks(true, true, true)
					Thread {
						val daysToAdd = helper.getDays(editDialog.getSelectedIndex())
						postponeTasks(daysToAdd)
						runOnUiThread {
							finishAndOpenList()
						}
					}.start()
					editDialog.dismiss()
				},
				{ editDialog.dismiss() },
				{
					editDialog.setText(helper.getLabel(editDialog.getSelectedIndex()))
				},
				DialogInterface.OnCancelListener { },
				13,
				7
			)
			.show()
	}

	private fun openGTTasks() {
		val intent = android.content.Intent(this, com.selnevik.egoTimer.MinorActivities.GTTasks::class.java)
		// The unmarked ids are passed under the key that GTTasks supplies.
		intent.putExtra(com.selnevik.egoTimer.MinorActivities.GTTasks.getTaskIdsKey(), taskIds)
		startActivity(intent)
		finish()
	}

	/**
	 * Resets every filter to its default, then overwrites each one whose extra is present. A key
	 * that is present but holds a null string throws through !!. Because onResume calls this
	 * method, every resume rebuilds the layout and the list.
	 */
	open fun loadIntentExtras() {
		resultCount = 0
		categoryFilter = ""
		goalIdFilter = ""
		filterMode = "includeLater"
		taskFilter = com.selnevik.egoTimer.UI.TaskFilter.FilterMode.Today

		if (intent.hasExtra("origin")) {
			val extras = intent.extras
			origin = "${extras!!.getString("origin")}"
		} else {
			origin = ""
		}

		if (intent.hasExtra(FILTER_KEY)) {
			val extras = intent.extras
			filterMode = extras!!.getString(FILTER_KEY)!!
		} else {
			filterMode = "includeLater"
		}

		if (intent.hasExtra(STATE_KEY)) {
			val extras = intent.extras
			taskFilter = com.selnevik.egoTimer.UI.TaskFilter.fromName(extras!!.getString(STATE_KEY))
		} else {
			taskFilter = com.selnevik.egoTimer.UI.TaskFilter.FilterMode.Today
		}

		if (intent.hasExtra(CATEGORY_KEY)) {
			val extras = intent.extras
			categoryFilter = extras!!.getString(CATEGORY_KEY)!!
		} else {
			categoryFilter = ""
		}

		if (intent.hasExtra(GOAL_ID_KEY)) {
			val extras = intent.extras
			goalIdFilter = extras!!.getString(GOAL_ID_KEY)!!
		} else {
			goalIdFilter = ""
		}

		if (origin == "DF") {
			setContentView(2131492945)
			com.selnevik.egoTimer.UI.LayoutHelper.setupHeader(this, 2131886214)
		} else {
			setContentView(2131492946)
			findViewById<View?>(2131297490)?.setBackgroundResource(2131099664)
			setupToolbar()
		}

		com.selnevik.egoTimer.UI.LayoutHelper.setupRootView(this, findViewById<View>(2131297490) as android.view.ViewGroup)

		// slotCount must be set before reloadItems, because loadTaskRows passes it to the category
		// query.
		slotCount = syncHelper!!.getSlotCount(false)
		listLayout = findViewById<View>(2131297211) as LinearLayout
		listLayout!!.setBackgroundResource(com.selnevik.egoTimer.UI.Theme.getBackgroundResource())
		if (origin != "DF") {
			listLayout!!.setBackgroundResource(2131099761)
		}

		reloadItems()
	}

	/**
	 * For each marked id, the flags choose which steps run; every caller in this class passes true
	 * for all three. The sync request is sent once at the end, even when checkedIds is empty.
	 */
	fun updateTasks(newTask: Boolean, ppp: Boolean, later: Boolean) {
		checkedIds.forEach { id ->
			if (newTask) {
				database!!.updateTaskStatus(id, "newTask")
			}
			if (ppp) {
				database!!.resetTask(id)
			}
			if (later) {
				syncHelper!!.syncTaskStatus(id, "newTask")
			}
		}
		syncHelper!!.requestSync(com.selnevik.egoTimer.Cloud.CloudSync.CloudDataType.TASKS)
	}

	/**
	 * Deletes every id in taskIds, which means the unmarked rows.
	 */
	fun deleteSelected() {
		taskIds.forEach { database!!.deleteTask(it) }
	}

	override fun onCreate(savedInstanceState: android.os.Bundle?) {
		super.onCreate(savedInstanceState)
		syncHelper = com.selnevik.egoTimer.Helpers.ActivityHelper(this)
		settings = com.selnevik.egoTimer.Helpers.Settings2(this)
		// Settings must exist before this line, because the orientation is read from it.
		requestedOrientation = settings!!.getScreenOrientation()
		database = com.selnevik.egoTimer.TaskDatabase(this)
		// The database is opened here, before loadIntentExtras can run any query from onResume.
		database!!.open()
		settings = com.selnevik.egoTimer.Helpers.Settings2(this)
		powerManager = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
		window.addFlags(128)
		smallPadding = dpToPx(1)
		gapPx = dpToPx(5)
		paddingPx = dpToPx(10)
		textPadding = dpToPx(20)
		selectedBackground = com.selnevik.egoTimer.UI.Theme.getSelectedBackground()
		selectedTextColor = "4d4d4d".toInt(16) - 16777216
		plainTextColor = -1
		referenceTime = settings!!.getReferenceTime()
	}

	override fun onPause() {
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		com.selnevik.egoTimer.UI.LayoutHelper.setupWindow(this)
		com.selnevik.egoTimer.UI.LayoutHelper.setupLocale(this)
		loadIntentExtras()
	}

	/**
	 * Each unmarked task gets the current date plus the given number of days and an empty time.
	 * Its local status becomes "newTask", and the synced status is "ppp" when days > 0; for
	 * example, days = 0 keeps today's date and syncs "newTask".
	 */
	fun postponeTasks(days: Int) {
		val format = "yyyy-MM-dd HH:mm:ss"
		taskIds.forEach { id ->
			val date = f2.Logger.getCurrentDate(format, true)
			val nextDate = f2.Logger.addDays(days, date, format)
			database!!.updateTaskDate(id, nextDate)
			database!!.updateTaskTime(id, "")
			if (days > 0) {
				database!!.updateTaskStatus(id, "newTask")
				syncHelper!!.syncTaskStatus(id, "ppp")
			} else {
				database!!.updateTaskStatus(id, "newTask")
				syncHelper!!.syncTaskStatus(id, "newTask")
			}
		}
	}

	fun deactivateTasks() {
		taskIds.forEach { id ->
			database!!.updateTaskStatus(id, "inactive")
		}
	}

	fun addItem(mylist: ArrayList<String>, item: String) {
		mylist.add(item)
	}

	// Spreads the tasks over the following days, skipping days that already hold six or more
	fun postponeLaterTasks() {
		val format = "yyyy-MM-dd HH:mm:ss"
		// The offset starts at 1 and never decreases, so tasks never land on today.
		var dayOffset = 1
		var pppCount = 0
		taskIds.forEach { id ->
			val notification = database!!.getTaskDate(id)
			val baseDate = f2.Logger.formatDate(notification, format)
			if (!f2.Logger.isValidDate(baseDate, format, true)) {
				// Only tasks whose formatted date fails the check are moved.
				var date = f2.Logger.addDays(dayOffset, f2.Logger.getCurrentDate(format, true), format)
				var count = database!!.countTasksOnDate(date, slotCount, referenceTime)
				while (count >= 6) {
					pppCount = 1
					dayOffset++
					date = f2.Logger.addDays(dayOffset, f2.Logger.getCurrentDate(format, true), format)
					count = database!!.countTasksOnDate(date, slotCount, referenceTime)
				}
				// pppCount counts this batch's tasks on the current day. Without skips, tasks one
				// to six reach 1 through 6 and stay on day 1; the seventh reaches 7, resets to 1
				// and moves to day 2. After a skip, the loop has already set it to 1, so the first
				// placed task counts as 2.
				pppCount++
				if (pppCount > 6) {
					pppCount = 1
					dayOffset++
				}
				val nextDate = f2.Logger.addDays(dayOffset, f2.Logger.getCurrentDate(format, true), format)
				database!!.updateTaskDate(id, nextDate)
				database!!.updateTaskTime(id, "")
				if (dayOffset != 0) {
					database!!.updateTaskStatus(id, "newTask")
					syncHelper!!.syncTaskStatus(id, "ppp")
				} else {
					database!!.updateTaskStatus(id, "newTask")
					syncHelper!!.syncTaskStatus(id, "newTask")
				}
			}
		}
	}

	/**
	 * The toolbar's back action also goes through finishAndOpenList, so leaving this way still
	 * requests a sync.
	 */
	open fun setupToolbar() {
		com.selnevik.egoTimer.UI.DialogHelper.setupToolbar(this, getString(2131886213), {
			finishAndOpenList()
		})
		(findViewById<View>(2131296310) as TextView).setTextColor(-1)
		findViewById<View?>(2131296983)?.setBackgroundResource(2131100682)
	}

	companion object KEYS {
		private const val ORIGIN_TAG = "cleanup"
		val FILTER_KEY = "cleanup_filter"
		val STATE_KEY = "cleanup_state"
		val CATEGORY_KEY = "cleanup_category"
		val GOAL_ID_KEY = "cleanup_assGoalId"
		val MAX_SLOTS = 6
	}
}
