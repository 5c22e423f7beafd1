/*
 * Shows a review screen with counts of tasks and goals in several states, and optionally a list of
 * report cards built from stored report definitions. Each onResume calls refresh. refresh first
 * binds the row views and sets the row background resources, then each bind method queries the
 * database, writes a count and wires the row's click and touch handlers. Reports load inside a
 * coroutine launched with Dispatchers.b(), and each finished view is attached through
 * addViewToReports on the scope's own context. onStop cancels that scope's context, and the
 * callbacks handed to report views lead back to refresh.
 */
package com.selnevik.egoTimer.MinorActivities

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.selnevik.egoTimer.Helpers.ConnectivityChecker
import com.selnevik.egoTimer.ProgressReport.ProgressOverview
import com.selnevik.egoTimer.ProgressReport.ReportItem
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.TimeManagerActivity1
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.ThemeColors
import com.selnevik.egoTimer.myGoals

import features.FeatureKeys

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class Review1 : Activity_Template1() {
	/**
	 * Passed to every ReportItem fill call, so any completion event there re-runs the whole
	 * refresh, including counts and reports.
	 */
	private var onCompleteCallback: (Any?) -> Unit = { args: Any? -> refreshOnCallback(args) }
	/**
	 * Never changed in this class, so every fill call receives -1.
	 */
	private var selectedIndex = -1
	private var buildreports: LinearLayout? = null
	/**
	 * Stays null until the first rebuildReports; before that, addViewToReports drops every view it
	 * is given.
	 */
	var reportsContainer: android.view.ViewGroup? = null
		private set
	/**
	 * Set by applyThemeColors before any bind method runs; each row is reset to this resource on
	 * bind and on every touch action except ACTION_DOWN.
	 */
	var normalBgRes = 0
		private set
	/**
	 * Equal to normalBgRes unless the theme has colored buttons, so press feedback is only visible
	 * on such themes.
	 */
	var pressedBgRes = 0
		private set
	/**
	 * Handed to createReportView; after a report is dismissed, the whole screen refreshes.
	 */
	private var onDeleteCallback: (Any?) -> Unit = { args: Any? -> refreshOnDismiss(args) }
	/**
	 * Read from the activity helper on every refresh; only the open, completed and deleted task
	 * counts use it, not inactive tasks or goals.
	 */
	private var reviewFilter = 0

	/**
	 * These row fields are null until bindViews runs, and the bind methods dereference them with
	 * !!, so bindViews must run first.
	 */
	var btnOpenTasks: View? = null

	var btnCompletedTasks: View? = null

	var btnInactiveTasks: View? = null

	var btnDeletedTasks: View? = null

	var btnCurrentGoals: View? = null

	var btnCompletedGoals: View? = null

	var btnInactiveGoals: View? = null

	override fun onCreate(state: android.os.Bundle?) {
		super.onCreate(state)
		// The orientation comes from settings and is requested before the layout is inflated.
		this.setRequestedOrientation(getSettingsHelper()!!.getScreenOrientation())
		this.setContentView(R.layout.activity_review1)
		val root: android.view.ViewGroup = this.findViewById(R.id.root)
		// LayoutHelper receives the root here and is told about pause and resume in onPause and
		// onResume.
		LayoutHelper.setupLayout(this, root)
	}

	override fun getReviewFilter(): Int {
		return this.reviewFilter
	}

	override fun setReviewFilter(filter: Int) {
		this.reviewFilter = filter
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.menuInflater.inflate(R.menu.menu_review, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val id = item.itemId
		if (id == R.id.action_settings) {
			this.openSettings()
		} else if (id == R.id.action_feedback) {
			this.openFeedback()
		}
		// Returns true for every item, including ids not handled above.
		return true
	}

	override fun refresh() {
		super.refresh()
		val activityHelper = getActivityHelper()!!
		// The filter is read once, before any count query, so all three filtered task counts in
		// one refresh use the same value.
		this.setReviewFilter(activityHelper.getFilter(false))
		// Must come before the bind methods, which use the row fields with !!.
		this.bindViews()
		// Must also come before the bind methods, because they apply normalBgRes and their touch
		// listeners read both background fields.
		this.applyThemeColors()
		val settings = getSettingsHelper()!!
		val appVersion = settings.getAppVersion()
		// In the tasks-only version the goals section is hidden and no goal queries run at all.
		if (appVersion == Settings.getTasksOnlyVersion()) {
			val section = this.findViewById<View>(R.id.section_goals)
			section.visibility = View.GONE
		} else {
			this.bindNewGoals()
			this.bindCompletedGoals()
			this.bindInactiveGoals()
		}
		this.bindOpenTasks()
		this.bindCompletedTasks()
		this.bindInactiveTasks()
		this.bindDeletedTasks()
		// Sets the home icon again after applyThemeColors has set it, and adds the click and touch
		// handlers.
		this.bindNavigation()
		this.setTextSizes()
		// When reports are disabled, the container is left as it is.
		if (getSettingsHelper()!!.isReportsEnabled()) {
			this.rebuildReports()
		}
	}


	private fun applyThemeColors() {
		val root = findViewById<android.view.View>(R.id.root)
		val theme = Theme

		root.setBackgroundResource(theme.getBackgroundRes())

		findViewById<TextView>(R.id.label_tasks)!!.setTextColor(theme.getTextColor())

		val arrow = findViewById<ImageView>(R.id.imageButton1)
		arrow.setImageResource(
			theme.getHomeIcon(false)
		)

		// Both start out as the same drawable, so on themes without colored buttons, pressing a
		// row does not change its look.
		normalBgRes = R.drawable.darkselectableitembg
		pressedBgRes = R.drawable.darkselectableitembg

		if (theme.hasColoredButtons()) {
			normalBgRes = R.color.fire
			pressedBgRes = R.color.twitter_hover
		}
	}


	private fun setTextSizes() {
		val settings = getSettingsHelper()!!
		// Only small layouts are resized. The labels and numbers of the four task rows and of
		// current goals get 14sp, while the completed and inactive goals rows keep their layout
		// sizes.
		if (!settings.isLargeLayout()) {
			val tvOpenTasksLabel = findViewById<TextView>(R.id.tvOpenTasksLbl)
			val tvOpenTasks = findViewById<TextView>(R.id.tvOpenTasksNbr)
			val tvCompletedTasksLabel = findViewById<TextView>(R.id.tvCompletedTasksLbl)
			val tvCompletedTasks = findViewById<TextView>(R.id.tvCompletedTasksNbr)
			val tvInactiveTasksLabel = findViewById<TextView>(R.id.tvInactiveTasksLbl)
			val tvInactiveTasks = findViewById<TextView>(R.id.tvInactiveTasksNbr)
			val tvDeletedTasksLabel = findViewById<TextView>(R.id.tvDeletedTasksLbl)
			val tvDeletedTasks = findViewById<TextView>(R.id.tvDeletedTasksNbr)
			val tvCurrentGoalsLabel = findViewById<TextView>(R.id.tvCurrentGoalsLbl)
			val tvCurrentGoalsNumber = findViewById<TextView>(R.id.tvCurrentGoalsNbr)
			val size = 14f
			tvOpenTasksLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
			tvOpenTasks.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
			tvCompletedTasksLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
			tvCompletedTasks.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
			tvInactiveTasksLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
			tvInactiveTasks.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
			tvDeletedTasksLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
			tvDeletedTasks.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
			tvCurrentGoalsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
			tvCurrentGoalsNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
		}
	}

	/**
	 * The show flag is ignored, and the menu is always opened.
	 */
	override fun onShowOptionsMenu(show: Boolean) {
		this.openOptionsMenu()
	}

	/**
	 * Only the text is forwarded; the walkthrough and noPriority flags are ignored.
	 */
	override fun onInputSubmitted(input: String, walkthrough: Boolean, noPriority: Boolean) {
		this.handleInput(input)
	}

	override fun onStateChanged(hasFiles: Boolean, hasSuggestions: Boolean) {
	}

	/**
	 * The dump content is ignored, and any dump triggers a full refresh.
	 */
	override fun onDump(dump: String) {
		this.refresh()
	}

	/**
	 * "inactive" opens InactiveTasks with no extras, and "open" and "completed" pass the matching
	 * filter to Review1List. Any other string, unknown ones included, falls through to the deleted
	 * filter.
	 */
	fun openReviewList(type: String) {
		if (type == "inactive") {
			this.startActivity(Intent(this, InactiveTasks::class.java))
		} else {
			val intent = Intent(this, Review1List::class.java)
			val b = Bundle()
			if (type == "open") {
				b.putString("Filter", Review1List.openFilter())
			} else if (type == "completed") {
				b.putString("Filter", Review1List.completedFilter())
			} else {
				b.putString("Filter", Review1List.deletedFilter())
			}
			intent.putExtras(b)
			this.startActivity(intent)
		}
	}

	/**
	 * Both the home image and the btManager view open the time manager. The touch listener only
	 * swaps the icon and returns false, so the click still fires.
	 */
	fun bindNavigation() {
		val image = this.findViewById<ImageView>(R.id.imageButton1)
		val t = Theme
		image.setImageResource(
			t.getHomeIcon(
				false
			)
		)
		image.setOnClickListener(android.view.View.OnClickListener { this.openTimeManager() })
		image.setOnTouchListener(HomeImageTouchListener(image))
		val btManager = this.findViewById<android.view.View>(R.id.btManager)
		btManager.setOnClickListener(android.view.View.OnClickListener { this.openTimeManager() })
	}

	/**
	 * Counts the rows that the "opentasks" query returns for the current filter; for example, 12
	 * rows shows "12" and an empty cursor shows "0". The cursor is closed before the row is wired.
	 */
	fun bindOpenTasks() {
		val c = getDatabase()!!.fetchTasks(
			"",
			"opentasks",
			false,
			"",
			"100000",
			false,
			"",
			this.getReviewFilter(),
			false, this.getQueryOptions()
		)!!
		var count = "0"
		if (c.count != 0) {
			count = c.count.toString()
		}
		c.close()
		val txtCompletedNumber = this.findViewById<TextView>(R.id.tvOpenTasksNbr)
		txtCompletedNumber.text = count
		// The row is reset on each refresh, so a row left in its pressed look is restored.
		btnOpenTasks!!.setBackgroundResource(normalBgRes)

		this.btnOpenTasks!!.setOnClickListener(
			android.view.View.OnClickListener {
				// The lock is checked on each tap rather than at bind time, so a change in lock
				// state applies without a refresh.
				val activityHelper = getActivityHelper()!!

				// a locked feature shows a message instead of the list
				if (activityHelper.isLocked(FeatureKeys.taskLists())) {
					val activityHelper1 = getActivityHelper()!!

					activityHelper1.showLockedMessage()
				} else {
					openReviewList("open")
				}
			}
		)

		// Any action other than ACTION_DOWN, including a move or a cancel, restores the normal
		// background. Returning false keeps the click listener working.
		btnOpenTasks!!.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBgRes)
				} else {
					v.setBackgroundResource(normalBgRes)
				}
				return false
			}
		})
	}

	fun bindInactiveTasks() {
		// This query may return null, in which case the count stays 0 and there is no cursor to
		// close.
		val c = getDatabase()!!.fetchInactiveTasks(this.getQueryOptions())
		var count = 0
		if (c != null) {
			count = c.count
			c.close()
		}
		val txtCompletedNumber = this.findViewById<TextView>(R.id.tvInactiveTasksNbr)
		txtCompletedNumber.text = count.toString()
		// A new listener is made on each refresh, holding the count from this refresh; with a
		// count of 0, taps do nothing.
		btnInactiveTasks!!.setOnClickListener(InactiveTasksClickListener(count, this))
		btnInactiveTasks!!.setBackgroundResource(normalBgRes)
		btnInactiveTasks!!.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBgRes)
				} else {
					v.setBackgroundResource(normalBgRes)
				}
				return false
			}
		})
		// The row is hidden while empty unless settings ask to show it, and shown again on a
		// later refresh otherwise.
		if (count == 0 && !getSettingsHelper()!!.isShowEmptyInactiveTasks()) {
			btnInactiveTasks!!.visibility = View.GONE
		} else {
			btnInactiveTasks!!.visibility = View.VISIBLE
		}
	}

	/**
	 * Same pattern as bindOpenTasks, using the "completed" query and opening the completed list.
	 */
	fun bindCompletedTasks() {
		val c = getDatabase()!!.fetchTasks(
			"",
			"completed",
			false,
			"",
			"100000",
			false,
			"",
			this.getReviewFilter(),
			false, this.getQueryOptions()
		)!!
		var count = "0"
		if (c.count != 0) {
			count = c.count.toString()
		}
		c.close()
		val txtCompletedNumber = this.findViewById<TextView>(R.id.tvCompletedTasksNbr)
		txtCompletedNumber.text = count
		btnCompletedTasks!!.setOnClickListener(android.view.View.OnClickListener {
			val activityHelper = getActivityHelper()!!

			if (activityHelper.isLocked(FeatureKeys.taskLists())) {
				val activityHelper1 = getActivityHelper()!!

				activityHelper1.showLockedMessage()
			} else {
				openReviewList("completed")
			}
		})
		btnCompletedTasks!!.setBackgroundResource(normalBgRes)
		btnCompletedTasks!!.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBgRes)
				} else {
					v.setBackgroundResource(normalBgRes)
				}
				return false
			}
		})
	}

	fun bindCompletedGoals() {
		// Counts goal rows for the "completed" status. Unlike the task rows, the click below opens
		// the goals screen without checking for a lock.
		val c = getDatabase()!!.fetchGoals("completed", "1", "")!!
		var count = "0"
		if (c.count != 0) {
			count = c.count.toString()
		}
		c.close()
		val txtCompletedNumber = this.findViewById<TextView>(R.id.tvCompletedGoalsNbr)
		txtCompletedNumber.text = count
		// The tab comes from myGoals.getCompletedTab(), while the other goal rows pass a literal
		// tab string in a Bundle.
		btnCompletedGoals!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				val intent = Intent(
					this@Review1,
					myGoals::class.java
				)
				intent.putExtra("selectedTab", myGoals.getCompletedTab())

				intent.putExtra("origin", "review")
				startActivity(
					intent
				)
			}
		})
		btnCompletedGoals!!.setBackgroundResource(normalBgRes)
		btnCompletedGoals!!.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBgRes)
				} else {
					v.setBackgroundResource(normalBgRes)
				}
				return false
			}
		})
	}

	fun bindDeletedTasks() {
		val c = getDatabase()!!.fetchTasks(
			"",
			"deleted",
			false,
			"",
			"100000",
			false,
			"",
			this.getReviewFilter(),
			false, this.getQueryOptions()
		)!!
		var count = "0"
		if (c.count != 0) {
			count = c.count.toString()
		}
		c.close()
		val txtCompletedNumber = this.findViewById<TextView>(R.id.tvDeletedTasksNbr)
		txtCompletedNumber.text = count
		btnDeletedTasks!!.setOnClickListener(android.view.View.OnClickListener {
			val activityHelpers = getActivityHelper()!!

			if (activityHelpers.isLocked(FeatureKeys.taskLists())) {
				val activityHelpers1 = getActivityHelper()!!

				activityHelpers1.showLockedMessage()
			} else {
				openReviewList("deleted")
			}
		})
		btnDeletedTasks!!.setBackgroundResource(normalBgRes)
		btnDeletedTasks!!.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBgRes)
				} else {
					v.setBackgroundResource(normalBgRes)
				}
				return false
			}
		})
	}

	/**
	 * The "newGoal" string is used both as the query status and as the selectedTab extra sent to
	 * myGoals.
	 */
	fun bindNewGoals() {
		val c = getDatabase()!!.fetchGoals("newGoal", "1", "")!!
		var count = "0"
		if (c.count != 0) {
			count = c.count.toString()
		}
		c.close()
		val txtCompletedNumber = this.findViewById<TextView>(R.id.tvCurrentGoalsNbr)
		txtCompletedNumber.text = count
		btnCurrentGoals!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				val intent: Intent = Intent(this@Review1, myGoals::class.java)
				val b = Bundle()
				b.putString("selectedTab", "newGoal")
				b.putString("origin", "review")
				intent.putExtras(b)
				startActivity(intent)
			}
		})
		btnCurrentGoals!!.setBackgroundResource(normalBgRes)
		btnCurrentGoals!!.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBgRes)
				} else {
					v.setBackgroundResource(normalBgRes)
				}
				return false
			}
		})
	}

	fun bindInactiveGoals() {
		// Same pattern as bindNewGoals, using the "inactive" status for both the query and the
		// tab.
		val c = getDatabase()!!.fetchGoals("inactive", "1", "")!!
		var count = "0"
		if (c.count != 0) {
			count = c.count.toString()
		}
		c.close()
		val txtCompletedNumber = this.findViewById<TextView>(R.id.tvInactiveGoalsNbr)
		txtCompletedNumber.text = count
		btnInactiveGoals!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				val intent: Intent = Intent(this@Review1, myGoals::class.java)
				val b = Bundle()
				b.putString("selectedTab", "inactive")
				b.putString("origin", "review")
				intent.putExtras(b)
				startActivity(
					intent
				)
			}
		})
		btnInactiveGoals!!.setBackgroundResource(normalBgRes)
		btnInactiveGoals!!.setOnTouchListener(object : View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(pressedBgRes)
				} else {
					v.setBackgroundResource(normalBgRes)
				}
				return false
			}
		})
	}

	override fun onPause() {
		super.onPause()
		LayoutHelper.onActivityPaused(this)
	}

	/**
	 * Refreshing on each resume means counts changed in screens opened from here appear on return.
	 */
	override fun onResume() {
		super.onResume()
		LayoutHelper.onActivityResumed(this)
		this.refresh()
	}

	/**
	 * Note that btnCurrentGoals is bound to the R.id.btnNewGoals view.
	 */
	private fun bindViews() {
		this.btnOpenTasks = this.findViewById(R.id.btnOpenTasks)
		this.btnCompletedTasks = this.findViewById(R.id.btnCompletedTasks)
		this.btnInactiveTasks = this.findViewById(R.id.btnInactiveTasks)
		this.btnDeletedTasks = this.findViewById(R.id.btnDeletedTasks)
		this.btnCurrentGoals = this.findViewById(R.id.btnNewGoals)
		this.btnInactiveGoals = this.findViewById(R.id.btnInactiveGoals)
		this.btnCompletedGoals = this.findViewById(R.id.btnCompletedGoals)
	}

	fun openSettings() {
		val intent = Intent(this, Settings::class.java)
		startActivity(intent)
	}

	fun openTimeManager() {
		val intent = Intent(this, TimeManagerActivity1::class.java)
		startActivity(intent)
	}

	fun openFeedback() {
		val intent = Intent(this, Feedback::class.java)
		startActivity(intent)
	}

	/**
	 * Cancelling the scope's context stops its coroutines at their next suspension point and keeps
	 * later launches from it from running; loadReports itself has no suspension point.
	 */
	override fun onStop() {
		super.onStop()
		val scope = getCoroutineScope()
		scope?.coroutineContext?.cancel()
	}

	/**
	 * The args are ignored; any dismissal leads to a full refresh.
	 */
	private fun refreshOnDismiss(args: Any?) {
		this.refresh()
	}

	private fun refreshOnCallback(args: Any?) {
		this.refresh()
	}

	/**
	 * Not assigned anywhere in this class, so every margin, spacer and padding that uses it is 0
	 * as the code stands.
	 */
	private var spacing = 0
	/**
	 * Called from the background load; the null checks run when the launched coroutine runs, not
	 * at call time.
	 */
	fun addViewToReports(view: android.view.View?) {
		val scope = getCoroutineScope()
		// views are attached on the scope's own context
		scope?.launch {
			if (view != null && reportsContainer != null) {
				reportsContainer!!.addView(view)
			}
		}
	}

	/**
	 * Old report views are removed before the new load starts, so views from a previous refresh
	 * are not kept.
	 */
	fun rebuildReports() {
		buildreports = this.findViewById(R.id.reports_container)
		reportsContainer = buildreports

		buildreports!!.removeAllViews()

		// A large layout with a network connection uses horizontalPadding, and any other case uses
		// spacing; both are 0 here.
		if (getSettingsHelper()!!.isLargeLayout() && ConnectivityChecker.isConnected(this)) {
			buildreports!!.setPadding(horizontalPadding, 0, horizontalPadding, 0)
		} else {
			buildreports!!.setPadding(spacing, 0, spacing, 0)
		}

		val scope = getCoroutineScope()
		// The Boolean returned by loadReports is discarded.
		scope?.launch(Dispatchers.b()) {
			this@Review1.loadReports()
		}
	}

	/**
	 * Like spacing, never assigned here, so it is 0.
	 */
	private var horizontalPadding = 0

	/**
	 * Turns each report row into a ReportItem and, if it is visible, queues three views in order:
	 * a header, a body container filled according to its interval, and a spacer. Returns false
	 * only when the cursor is null.
	 */
	private fun loadReports(): Boolean {
		val color: Int = ThemeColors.getReportColor()
		val c: Cursor? = getDatabase()!!.fetchReports()

		if (c == null) return false

		val s = getSettingsHelper()!!

		// Read once before the loop and applied to every report's fill call that takes it.
		val confirmWhenDeleteTask = s.isConfirmDeleteTask()

		// Both branches call moveToNext, so reports that are not visible are skipped without
		// ending the loop.
		while (!c.isAfterLast()) {
			val l = ReportItem()
			var data: String =
				c.getString(
					c.getColumnIndexOrThrow(TaskDatabase.KEY_TITLE)
				)
			l.setTitle(data)
			data =
				c.getString(
					c.getColumnIndexOrThrow(TaskDatabase.KEY_TYPE)
				)
			l.setType(data)
			data =
				c.getString(
					c.getColumnIndexOrThrow(TaskDatabase.KEY_ROWID)
				)
			l.setRowId(data)
			data =
				c.getString(
					c.getColumnIndexOrThrow(TaskDatabase.KEY_REPORT_INTERVAL)
				)
			l.setInterval(data)
			data =
				c.getString(
					c.getColumnIndexOrThrow(TaskDatabase.KEY_REPORT_CATEGORY)
				)
			l.setCategory(data)
			data =
				c.getString(
					c.getColumnIndexOrThrow(TaskDatabase.KEY_REPORT_CHART)
				)
			l.setChartType(data)
			data =
				c.getString(
					c.getColumnIndexOrThrow(TaskDatabase.KEY_REPORT_SORT)
				)
			l.setSortOrder(data)
			data =
				c.getString(
					c.getColumnIndexOrThrow(TaskDatabase.KEY_DATE_CREATED)
				)
			l.setDateCreated(data)
			data =
				c.getString(
					c.getColumnIndexOrThrow(TaskDatabase.KEY_REPORT_GOAL)
				)
			l.setGoal(data)
			// prepare runs after all the setters and before isVisible, so the visibility check
			// sees the full definition.
			l.prepare()

			// Data is loaded only for visible reports.
			if (l.isVisible(getDatabase()!!)) {

				l.loadData(getDatabase()!!)

				// Holds this loop's item, so tapping a report's header opens the overview for that
				// report's row id.
				val callback: (Any?) -> Unit = { args: Any? ->
					proceedToProgressOverview(
						l
					)
				}
				var b: android.view.View = ReportItem
					.createReportView(
						this, this.getDatabase()!!, this.getInflater()!!, l,
						true, callback,
						onDeleteCallback, color
					)

				// Full width and content height, with a top margin of spacing.
				val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				)
				layoutParams.topMargin = this.spacing

				b.layoutParams = layoutParams

				this.addViewToReports(b)

				// The second argument is true for every interval except INTERVAL_DAY_WITHOUT_TIME.
				// An interval that matches none of the five branches below leaves the container
				// empty, but it is still added.
				val group = ReportItem
					.createContainer(this, l.getInterval() != ReportItem.INTERVAL_DAY_WITHOUT_TIME, this.spacing)
				// the interval decides how the report body is filled
				if (l.getInterval() == ReportItem.INTERVAL_PIE) {

					ReportItem.fillPieChart(
						this, getDatabase()!!, getActivityHelper()!!, l,
						group, this.onCompleteCallback, this.selectedIndex, true, confirmWhenDeleteTask
					)
				} else if (l.getInterval() == ReportItem.INTERVAL_SUMMARY) {
					ReportItem.fillSummary(
						this, getDatabase()!!, getActivityHelper()!!, l,
						group, this.onCompleteCallback, this.selectedIndex, confirmWhenDeleteTask
					)
				} else if (l.getInterval() == ReportItem.INTERVAL_HORIZONTALPIE) {

					ReportItem.fillHorizontalPie(
						this, getDatabase()!!, getActivityHelper()!!, l,
						group, this.onCompleteCallback, this.selectedIndex, confirmWhenDeleteTask
					)
				} else if (l.getInterval() == ReportItem.INTERVAL_LIST) {

					ReportItem.fillList(
						this, getDatabase()!!, getActivityHelper()!!, l,
						group, this.onCompleteCallback, this.selectedIndex, confirmWhenDeleteTask
					)
				} else if (l.getInterval() == ReportItem.INTERVAL_DAY_WITHOUT_TIME) {
					ReportItem
						.fillDayWithoutTime(
							this, getDatabase()!!, getActivityHelper()!!, l,
							group, this.onCompleteCallback, this.selectedIndex, this.spacing
						)
				}
				// Attached only after being filled, so for two visible reports the queued order is
				// header, body, spacer, header, body, spacer.
				this.addViewToReports(group)
				b = ReportItem
					.createSpacer(this, this.spacing)
				this.addViewToReports(b)

				c.moveToNext()
			} else {
				c.moveToNext()
			}
		}
		// Closed only after the loop reaches the end of the rows.
		c.close()
		return true
	}

	/**
	 * Only the report's row id is passed, under the key that ProgressOverview provides.
	 */
	private fun proceedToProgressOverview(r: ReportItem) {
		val intent: Intent = Intent(this, ProgressOverview::class.java)
		intent.putExtra(ProgressOverview.getReportIdKey(), r.getRowId())
		startActivity(intent)
	}
}
