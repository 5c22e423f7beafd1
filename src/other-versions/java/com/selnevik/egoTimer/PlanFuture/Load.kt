/*
 * Reads plan items and tasks for a date range from the database and turns them into positioned
 * views on a timeline container. Each constructor fixes a mode. All covers the first to last month
 * in setup's calendar data, while Month and Year cover one given period and use a caller-supplied
 * base top. run picks the loader by mode. Items become circle-and-label rows put in the lowest
 * free row. Tasks become name, subtitle and bar views stacked below the item rows in the lowest
 * free column. Each view goes to publishProgress, and onProgressUpdate adds it to setup's
 * container with an animation. setup's placedItems and placedTasks lists are the shared state that
 * collision and duplicate checks read.
 */
package com.selnevik.egoTimer.PlanFuture

import R2.H_2
import f2.BackgroundTask
import f2.Logger
import f2.TraceLog
import android.content.Context
import android.database.Cursor
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.AnimationHelper
import com.selnevik.egoTimer.myGoals
import java.util.Calendar

/**
 * Background loader; the mode field decides whether run calls loadAll, loadMonth or loadYear.
 */
class Load : BackgroundTask {

    /**
     * Holds its final value from the last assignment in each constructor; run reads it once to
     * dispatch.
     */
    private var mode: LoadMode
    /**
     * Supplies the database, all geometry values, the placed-item and placed-task lists and the
     * target container; it is readable from outside but only assigned here.
     */
    lateinit var setup: PlanSetup
        private set
    private lateinit var listener: ParentRefs
    private var paint: Paint? = null
    /**
     * Only the Year constructor sets this, and run dereferences it with !! only in Year mode.
     */
    private var year: YearPeriod? = null
    /**
     * Base top for Month and Year loads: it is the topBase handed to placeTasks and the top handed
     * to placeEvent; in All mode it stays 0.
     */
    private var baseTop: Int = 0
    /**
     * Only the Month constructor sets this, and run dereferences it with !! only in Month mode.
     */
    private var month: MonthPeriod? = null

    /**
     * The All-mode constructor, and the only one that calls setup.prepare() before any loading.
     */
    constructor(setup: PlanSetup, listener: ParentRefs, myScope: H_2) : super(myScope) {
        this.mode = LoadMode.All
        this.setup = setup
        this.listener = listener
        setup.prepare()
        this.mode = LoadMode.All
    }

    /**
     * Month-mode constructor; unlike the All constructor it does not call setup.prepare().
     */
    constructor(
        month: MonthPeriod,
        base_top: Int,
        setup: PlanSetup,
        listener: ParentRefs,
        myScope: H_2,
    ) : super(myScope) {
        this.mode = LoadMode.All
        this.setup = setup
        this.listener = listener
        this.month = month
        this.baseTop = base_top
        this.mode = LoadMode.Month
    }

    /**
     * Year-mode constructor; like the Month one it stores the period and base top and skips
     * setup.prepare().
     */
    constructor(
        year: YearPeriod,
        baseTop: Int,
        setup: PlanSetup,
        listener: ParentRefs,
        myScope: H_2,
    ) : super(myScope) {
        this.mode = LoadMode.All
        this.setup = setup
        this.listener = listener
        this.year = year
        this.baseTop = baseTop
        this.mode = LoadMode.Year
    }

    /**
     * Items whose date fails the format check, or whose month is not found in setup, are skipped
     * and never added to placedItems. The x position is the month's startX plus day times
     * dayWidth, for example 300 + 5 * 20 = 400.
     */
    private fun placeDayEvents(items: List<PlanItem>) {
        // createCircle reads this field, so it must be set before any placeEvent call below.
        paint = setup.circlePaint()
        for (item in items) {
            if (Logger.isValidDate(
                    item.date(),
                    "yyyy-MM-dd HH:mm:ss",
                    false
                )
            ) {
                // toCalendar is only reached after isValidDate accepted the same string and
                // format.
                val c = Logger.toCalendar(
                    item.date(),
                    "yyyy-MM-dd HH:mm:ss",
                    false
                )!!
                val day = c[Calendar.DAY_OF_MONTH]
                val month = c[Calendar.MONTH]
                val year = c[Calendar.YEAR]
                val mr = setup.findMonth(month, year)
                if (mr != null) {
                    val left = mr.startX() + (day * setup.dayWidth())
                    val top = baseTop
                    placeEvent(item, left, top)
                    // Recorded after placement so that findFreeRow for later items sees this
                    // item's row.
                    setup.placedItems()!!.add(item)
                }
            }
        }
    }

    /**
     * Places each task not already in placedTasks, resolving its project name, extending deadline
     * tasks and turning start and span into pixel bounds. Tasks whose month is absent are skipped;
     * the method returns true whatever happens.
     */
    private fun placeTasks(tasks: List<PlanTask>, topBase: Int): Boolean {
        for (task in tasks) {
            if (!isPlaced(task)) {
                val prj = setup.nameResolver().resolve(
                    task.rowId(),
                    false
                )
                task.setTitles(task.parentTitle(), prj)
                val c = Logger.toCalendar(
                    task.startDate(),
                    "yyyy-MM-dd HH:mm:ss",
                    false
                )!!
                val day = c[Calendar.DAY_OF_MONTH]
                val month = c[Calendar.MONTH]
                val year = c[Calendar.YEAR]
                // For deadline tasks the end date becomes the database deadline, but only when the
                // start is before that deadline, so a bar is never shortened here.
                if (task.type() != null && task.type() == "deadline") {
                    val deadline = setup.db().getDeadline(
                        task.rowId()
                    )
                    if (Logger.isBefore(
                            task.startDate(),
                            deadline,
                            "yyyy-MM-dd HH:mm:ss"
                        )
                    ) {
                        task.setEndDate(deadline)
                    }
                }
                val c_deadline = Logger.toCalendar(
                    task.endDate(),
                    "yyyy-MM-dd HH:mm:ss",
                    false
                )
                val numDaysSpan = Logger.daysBetween(
                    c,
                    c_deadline
                )
                val mr = setup.findMonth(month, year)
                if (mr != null) {
                    // Tasks start one day to the left of where items would sit, and the right edge
                    // adds the span plus one day. For example, with startX 300, day 5, dayWidth 20
                    // and span 2, left is 380 and right is 440, so the bar is 60 px wide.
                    val left = mr.startX() + (day * setup.dayWidth()) - setup.dayWidth()
                    val right = left + (numDaysSpan * setup.dayWidth()) + setup.dayWidth()
                    placeTaskViews(task, left, right, topBase)
                    // Recorded only after placement, so isPlaced and findFreeColumn treat it as
                    // taken from now on.
                    setup.placedTasks()!!.add(task)
                }
            }
        }
        return true
    }

    private fun placeEvent(item: PlanItem, leftMargin: Int, topMargin: Int) {
        // Rows are 1-based; the chosen row is stored on the item so later items can see it as
        // taken.
        val rowNum = findFreeRow(item, leftMargin)
        // placeTaskViews stacks tasks below setup.rowCount() item rows, so the row count must be
        // updated before any task is placed.
        setup.updateRowCount(rowNum)
        item.setRow(rowNum)
        // Shifting by the radius centres the circle on the day's x position.
        val left = leftMargin - setup.circleRadius()
        // Row 1 sits at topOffset; for example, with topOffset 40, rowHeight 30 and row 3, top is
        // 40 + 2 * 30 = 100.
        val top = setup.topOffset() + ((rowNum - 1) * setup.rowHeight())
        // The value stored as the absolute left is the topMargin argument (baseTop) added to the
        // circle-shifted left.
        val rlTopMargin = topMargin + left
        item.setAbsoluteLeft(rlTopMargin)
        item.setLeft(left)
        val ll = createRowLayout(item, left, top)
        // The layout is published first, then kept on the item through setView.
        publishProgress(ll)
        item.setView(ll)
    }

    /**
     * Builds three views for a task (name, subtitle and bar), stacks them vertically from one
     * computed top, publishes each one and wires the same touch handling to all three.
     */
    private fun placeTaskViews(task: PlanTask, left: Int, right: Int, topBase: Int) {
        val columnNum = findFreeColumn(task, left, right)
        val itemHeight = setup.rowHeight()
        // Tasks start below all item rows, and each column adds one taskRowHeight. For example,
        // with topOffset 40, rowCount 2, rowHeight 30, column 2 and taskRowHeight 50, top is 40 +
        // 60 + 50 = 150.
        val top = setup.topOffset() + (setup.rowCount() * itemHeight) + ((columnNum - 1) * setup.taskRowHeight())
        task.setTop(top)
        task.place(left, Math.abs(right - left), columnNum, topBase)
        // createNameView records the name height on the task, and the subtitle and bar tops below
        // depend on it.
        val detail = createNameView(task)
        // Set LayoutParams
        var lp = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(task.leftMargin(), top, 0, 0)
        detail.layoutParams = lp
        publishProgress(detail)
        // The subtitle sits directly under the name's line height.
        task.setSubtitleTop(top + task.nameHeight())
        val detail2 = createSubtitleView(task)
        val lp2 = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp2.setMargins(task.leftMargin(), top + task.nameHeight(), 0, 0)
        detail2.layoutParams = lp2
        publishProgress(detail2)
        // The bar sits under the name and subtitle heights plus padding; createSubtitleView has
        // already set the subtitle height used here.
        val topLayout = top + task.nameHeight() + task.subtitleHeight() + setup.padding()
        task.setBarTop(topLayout)
        // createTaskRow sizes its line from task.barWidth().
        val ll = createTaskRow(task)
        val lp3 = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            setup.barHeight()
        )
        lp3.leftMargin = task.leftMargin()
        lp3.topMargin = topLayout
        ll.layoutParams = lp3
        publishProgress(ll)
        task.setNameView(detail)
        task.setSubtitleView(detail2)
        task.setBarView(ll)
        task.setBounds(left, left + task.width())
        // All three listeners return false so the touch is not consumed. ACTION_DOWN reports the
        // task to setup and shows the pressed background on the task's highlight view, and every
        // other action restores the normal background.
        detail.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                setup.onTaskTouched(task)
                task.highlightView()!!.setBackgroundResource(setup.pressedBackground())
            } else {
                task.highlightView()!!.setBackgroundResource(setup.normalBackground())
            }
            false
        })
        detail2.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                setup.onTaskTouched(task)
                task.highlightView()!!.setBackgroundResource(setup.pressedBackground())
            } else {
                task.highlightView()!!.setBackgroundResource(setup.normalBackground())
            }
            false
        })
        ll.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                setup.onTaskTouched(task)
                task.highlightView()!!.setBackgroundResource(setup.pressedBackground())
            } else {
                task.highlightView()!!.setBackgroundResource(setup.normalBackground())
            }
            false
        })
    }

    /**
     * The view is a square 2 * radius on each side, which fits the circle that onDraw paints
     * centred at (radius, radius).
     */
    private fun createCircle(radius: Int): View {
        val c = Circle(setup.context())
        c.setPaint(paint)
        c.setRadius(radius)
        c.setLayoutParams(
            LinearLayout.LayoutParams(
                radius * 2, radius * 2
            )
        )
        return c
    }

    /**
     * Wraps the circle and the truncated title in a horizontal row, placed by margins inside a
     * RelativeLayout container.
     */
    private fun createRowLayout(item: PlanItem, left: Int, top: Int): LinearLayout {
        val ll = LinearLayout(setup.context())
        ll.setOrientation(LinearLayout.HORIZONTAL)
        ll.setGravity(Gravity.CENTER_VERTICAL)
        val lp = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.leftMargin = left
        lp.topMargin = top
        ll.setLayoutParams(lp)
        // Make circle
        val circle = createCircle(setup.circleRadius())
        // Make text view
        val tv = createDetailView(item)
        // Add to Layout
        ll.addView(circle)
        ll.addView(tv)
        // Same pressed and normal background handling as the task views; setView is called in
        // placeEvent after this returns, and the safe call skips a null view.
        ll.setOnTouchListener(View.OnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                setup.onItemTouched(item)
                item.view()?.setBackgroundResource(setup.pressedBackground())
            } else {
                item.view()?.setBackgroundResource(setup.normalBackground())
            }
            false
        })
        return ll
    }

    /**
     * Lays out a cap spacer, a line and a second cap spacer in a row, then widens the task to the
     * bar width.
     */
    private fun createTaskRow(task: PlanTask): LinearLayout {
        val ll = LinearLayout(setup.context())
        ll.setOrientation(LinearLayout.HORIZONTAL)
        ll.setGravity(Gravity.CENTER_VERTICAL)
        val s = createSpacer()
        ll.addView(s)
        // The line fills the bar minus both caps but never falls below 2 px. For example, barWidth
        // 60 and capWidth 8 give 44, while barWidth 10 gives -6, which becomes 2.
        var length = task.barWidth() - (setup.capWidth() * 2)
        if (length < 2) {
            length = 2
        }
        val line = createLine(length)
        ll.addView(line)
        val spacer2 = createSpacer()
        ll.addView(spacer2)
        task.fitWidth(task.barWidth())
        return ll
    }

    private fun createLine(length: Int): View {
        val v = View(setup.context())
        v.setLayoutParams(
            LinearLayout.LayoutParams(
                length, setup.lineThickness()
            )
        )
        v.id = 68
        val res = setup.lineBackground()
        v.setBackgroundResource(res)
        return v
    }

    /**
     * A cap sized capWidth by barHeight with the cap background, used at both ends of a task bar.
     */
    private fun createSpacer(): View {
        val spacer = View(setup.context())
        spacer.layoutParams = LinearLayout.LayoutParams(
            setup.capWidth(),
            setup.barHeight())
        val res2 = setup.capBackground()
        spacer.setBackgroundResource(res2)
        return spacer
    }

    /**
     * Collects the rows of other placed items within reach of this left position, then returns the
     * lowest row from 1 to maxRows that is not taken. For example, taken rows {1, 2} with maxRows
     * 4 give 3. When every row is taken, or maxRows is below 1, it falls back to row 1, so items
     * may share a row.
     */
    private fun findFreeRow(itemCompare: PlanItem, left: Int): Int {
        val takenRows = ArrayList<Int>()
        val a = setup.placedItems()!!
        for (p in a) {
            if (p != itemCompare) {
                if (overlapsRow(p, left)) {
                    takenRows.add(p.row())
                }
            }
        }
        val maxRows = setup.maxRows()
        for (row in 1..maxRows) {
            if (!takenRows.contains(row)) {
                return row
            } else {
                if (row == maxRows) {
                    break
                }
            }
        }
        return 1
    }

    /**
     * Same search as findFreeRow, but over task columns using the widened span test. When every
     * column from 1 to maxColumns is taken it falls back to column 1.
     */
    private fun findFreeColumn(itemCompare: PlanTask, left: Int, right: Int): Int {
        val takenRows = ArrayList<Int>()
        val e = setup.placedTasks()!!
        for (p in e) {
            if (p != itemCompare) {
                if (overlapsColumn(p, left, right)) {
                    takenRows.add(p.column())
                }
            }
        }
        val maxColumns = setup.maxColumns()
        for (col in 1..maxColumns) {
            if (!takenRows.contains(col)) {
                return col
            } else {
                if (col == maxColumns) {
                    break
                }
            }
        }
        return 1
    }

    // Small view that paints a circle
    inner class Circle(context: Context?) : View(context) {
        /**
         * Default radius; createCircle always replaces it.
         */
        private var radius = 10
        var p: Paint? = Paint(Paint.ANTI_ALIAS_FLAG)

        fun setRadius(r: Int) {
            radius = r
        }

        /**
         * Centres the circle at (radius, radius) with that radius, so it touches all four edges of
         * its square view.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawCircle(
                radius.toFloat(),
                radius.toFloat(),
                radius.toFloat(),
                p!!
            )
        }

        fun setPaint(paint: Paint?) {
            p = paint
        }

        /**
         * Gives the default paint a red fill; createCircle then replaces the paint with the shared
         * paint field through setPaint.
         */
        init {
            p!!.setColor(Color.RED)
            p!!.setStyle(Paint.Style.FILL)
        }
    }

    /**
     * Titles are truncated to 20 characters and sized in sp; left padding separates the text from
     * the circle.
     */
    private fun createDetailView(item: PlanItem): TextView {
        val itemView = TextView(setup.context())
        val name = Logger.truncate(item.title(), 20)
        itemView.setText(name)
        val s = setup.itemTextSize()
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, s.toFloat())
        itemView.setTextColor(setup.textColor())
        itemView.setSingleLine()
        itemView.setPadding(setup.padding(), 0, 0, 0)
        return itemView
    }

    /**
     * Truncates the name to 40 characters and measures it with the view's own paint, then records
     * the name height and width on the task and widens the task to fit. Done tasks are struck
     * through and inactive tasks are drawn dark gray.
     */
    private fun createNameView(task: PlanTask): TextView {
        val itemView =
            TextView(setup.context())
        var name = task.name()
        name = Logger.truncate(name, 40)
        itemView.text = name
        val count = 66
        itemView.id = count
        val s = setup.taskTextSize()
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, s.toFloat())
        itemView.setTextColor(setup.textColor())
        itemView.setSingleLine()
        val heightViewToAlignWithIcon =
            itemView.getLineHeight()
        task.setNameHeight(heightViewToAlignWithIcon)
        val paint: Paint = itemView.getPaint()
        val width = paint.measureText(name).toInt()
        val widthNormal = width
        task.setNameWidth(widthNormal)
        task.fitWidth(width)
        if (task.status() == myGoals.statusDone()) {
            itemView.paintFlags =
                itemView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else if (task.status() == myGoals.statusInactive()) {
            itemView.setTextColor(Color.DKGRAY)
        }
        return itemView
    }

    /**
     * Same as createNameView, but with a 30-character limit and the subtitle text size; the height
     * and width are stored as the subtitle's and the task is widened to fit.
     */
    private fun createSubtitleView(task: PlanTask): TextView {
        val itemView = TextView(setup.context())
        var name = task.subtitle()

        name = Logger.truncate(name, 30)

        itemView.text = name
        itemView.setTextColor(setup.textColor())
        val s = setup.subtitleTextSize()
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, s.toFloat())
        val count = 67
        itemView.id = count
        val paint: Paint = itemView.getPaint()
        val width = paint.measureText(name).toInt()
        val lineHeight =
            itemView.getLineHeight()
        task.setSubtitleHeight(lineHeight)
        task.setSubtitleWidth(width)
        task.fitWidth(width)
        itemView.setSingleLine()
        if (task.status() == myGoals.statusDone()) {
            itemView.paintFlags =
                itemView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else if (task.status() == myGoals.statusInactive()) {
            itemView.setTextColor(Color.DKGRAY)
        }
        return itemView
    }

    /**
     * A linear scan using == (equals) over placedTasks; a null list counts as not placed.
     */
    private fun isPlaced(task: PlanTask): Boolean {
        if (setup.placedTasks() != null) {
            for (t in setup.placedTasks()!!) {
                if (t == task) {
                    return true
                }
            }
        }
        return false
    }

    // Reads the PlanItem objects of the date range
    private fun readItems(
        mindt: String,
        maxdt: String
    ): List<PlanItem> {
        // The cursor is read from its current position, with no move to the first row, until
        // isAfterLast, and is closed afterwards. A null cursor gives an empty list.
        val ret = ArrayList<PlanItem>()
        val cursor: Cursor? = setup.db().getItems(mindt, maxdt)
        if (cursor != null) {
            while (!cursor.isAfterLast) {
                val rowId: String? =
                    cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.KEY_ROWID))
                val title: String? =
                    cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.KEY_DESCRIPTION))
                val rawDate: String? =
                    cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.KEY_DATE))
                val dt = Logger.convertDate(
                    rawDate,
                    "yyyy-MM-dd HH:mm:ss"
                )
                // Title and row id are asserted non-null; the date is kept as converted to the
                // "yyyy-MM-dd HH:mm:ss" format.
                val item = PlanItem(
                    title!!, rowId!!, dt
                )
                ret.add(item)
                cursor.moveToNext()
            }
            cursor.close()
        }
        return ret
    }

    private fun loadCurrentPlanItems(): Boolean {
        // The range runs from the first month's start to the last month's end. With no months,
        // nothing is read and the result is false, which loadAll ignores.
        return if (setup.calendarData()!!.months().size > 0) {

            val c: MonthPeriod = setup.calendarData()!!.months()[0] as MonthPeriod
            val mindt: String = c.start()
            val c2: MonthPeriod =
                setup.calendarData()!!.months()[setup.calendarData()!!.months().size - 1] as MonthPeriod
            val maxdt: String = c2.end()

            // READ PlanItem and draw them

            val items = readItems(mindt, maxdt)
            placeDayEvents(items)
            true
        } else {
            false
        }
    }

    // Reads the range of tasks according do mindt; maxdt and adds them to ret list
    private fun readTasks(
        mindt: String,
        maxdt: String
    ): List<PlanTask> {
        // Reads each task row and fills in its parent title and description by one of two lookups;
        // parent fields default to empty strings until one succeeds.
        val ret: MutableList<PlanTask> =
            ArrayList()
        val cursor: Cursor? = setup.db().getTasks(mindt, maxdt)
        if (cursor != null) {
            while (!cursor.isAfterLast) {
                // Read ColumnIndices to store them accordingly
                // Get rowId and parent_rowId
                val rowId: String? = cursor.getString(
                    cursor.getColumnIndexOrThrow(TaskDatabase.KEY_ROWID)
                )
                val parent_rowId: String? = cursor.getString(
                    cursor.getColumnIndexOrThrow(TaskDatabase.KEY_PARENT_ROWID)
                )
                // Raw String dates
                val rawStart: String? = cursor.getString(
                    cursor.getColumnIndexOrThrow(TaskDatabase.KEY_START)
                )
                val rawEnd: String? = cursor.getString(
                    cursor.getColumnIndexOrThrow(TaskDatabase.KEY_END)
                )
                val parentName: String? = cursor.getString(
                    cursor.getColumnIndexOrThrow(TaskDatabase.KEY_TITLE)
                )
                // Convert the dates according to Dates Format Constants
                val startDate = Logger.convertDate(
                    rawStart,
                    "yyyy-MM-dd HH:mm:ss"
                )
                val endDate = Logger.convertDate(
                    rawEnd,
                    "yyyy-MM-dd HH:mm:ss"
                )
                val task = PlanTask(
                    rowId!!, parent_rowId!!, startDate, endDate
                )
                task.setParentName(parentName)
                task.setParentTitle("")
                task.setParentDescription("")
                TraceLog.log("LOAD parent_rowId " + parent_rowId)
                // A prefixed parent id is stripped and looked up directly as a task row. Otherwise
                // the parent title and description come from database lookups keyed by the task's
                // own row id.
                if (PlanFuture.hasParentPrefix(parent_rowId)) {
                    val parent_rowId2: String = PlanFuture.stripParentPrefix(parent_rowId)
                    TraceLog.log("LOAD parent_rowId stripped " + parent_rowId2)
                    val parent_cursor: Cursor? = setup.db().getTaskCursor(parent_rowId2)
                    if (parent_cursor != null) {
                        // The cursor is read at its current position once count is above 0. It is
                        // closed after reading.
                        if (parent_cursor.count > 0) {
                            val title: String = parent_cursor.getString(
                                parent_cursor.getColumnIndexOrThrow(TaskDatabase.KEY_TITLE)
                            )
                            task.setParentTitle(title)
                            val description: String = parent_cursor.getString(
                                parent_cursor.getColumnIndexOrThrow(TaskDatabase.KEY_DESCRIPTION)
                            )
                            task.setParentDescription(description)
                            TraceLog.log("LOAD TITLE " + task.parentTitle())
                        }
                        parent_cursor.close()
                    }
                } else {
                    task.setParentTitle(setup.db().getParentTitle(
                        task.rowId()
                    ))
                    task.setParentDescription(setup.db().getParentDescription(
                        task.rowId()
                    ))
                }

                ret.add(task)
                cursor.moveToNext()
            }
            cursor.close()
        }
        return ret
    }

    /**
     * Returns null when the calendar data has no months, which makes loadAll return false without
     * placing tasks.
     */
    private fun getTaskRange(): List<PlanTask>? {
        val tasks: List<PlanTask>?
        if (setup.calendarData()!!.months().size > 0) {
            val c: MonthPeriod = setup.calendarData()!!.months()[0] as MonthPeriod
            val s_dt: String = c.start()
            val c2: MonthPeriod =
                setup.calendarData()!!.months()[setup.calendarData()!!.months().size - 1] as MonthPeriod
            val e_dt: String = c2.end()

            // READ TASKS and draw them
            tasks = readTasks(s_dt, e_dt)
        } else {
            tasks = null
        }
        return tasks
    }

    /**
     * Loads items, then tasks, for one month; items go first so that rowCount is final before task
     * tops are computed.
     */
    private fun loadMonth(
        month: MonthPeriod,
        topBase: Int
    ): Boolean {
        val mindt: String = month.start()
        val maxdt: String = month.end()

        // READ TASKS and draw them
        val items = readItems(mindt, maxdt)
        placeDayEvents(items)
        val tasks = readTasks(mindt, maxdt)
        return placeTasks(tasks, topBase)
    }

    /**
     * Same order as loadMonth, over the year's start and end.
     */
    private fun loadYear(
        month: YearPeriod,
        topBase: Int
    ): Boolean {
        val mindt: String = month.start()
        val maxdt: String = month.end()

        // READ TASKS and draw them
        val items = readItems(mindt, maxdt)
        placeDayEvents(items)
        val tasks = readTasks(mindt, maxdt)
        return if (tasks != null) {
            placeTasks(tasks, topBase)
        } else {
            false
        }
    }

    enum class LoadMode {
        All, Month, Year
    }

    /**
     * Only clears the loading flag; the result value is ignored.
     */
    fun finishLoad(ret: Boolean?) {
        setup.setLoading(false)
    }

    // Two items clash when their positions are within 200 px of each other
    private fun overlapsRow(
        next: PlanItem,
        left: Int
    ): Boolean {
        val nextLeft = next.position()
        val nextRight = nextLeft + 200
        val left2 = left
        val right2 = left2 + 200
        // This holds when the two positions are at most 200 px apart. For example, left 100
        // clashes with position 250, but left 100 and position 350 do not clash, because 300 >=
        // 350 is false.
        return (left2 <= nextRight && right2 >= nextLeft)
    }

    // Two tasks clash when their spans, widened by 50 px on each side, overlap
    private fun overlapsColumn(
        next: PlanTask,
        left: Int,
        right: Int
    ): Boolean {
        val nextLeft = next.startX() - 50
        val nextRight = next.endX() + 50
        val left2 = left - 50
        val right2 = right + 50
        // The comparison is strict, so a gap of exactly 100 px does not clash. For example, [200,
        // 300] against [0, 100] gives 150 < 150, which is false.
        return (left2 < nextRight && right2 > nextLeft)
    }

    override fun onPostExecute(result: Any?) {
        finishLoad(result as Boolean?)
    }

    /**
     * Takes only the first progress value as the published View; when the container is null the
     * view is not added, but it is still animated.
     */
    override fun onProgressUpdate(vararg values: Any?) {
        val v = values[0] as View
        setup.container()?.addView(v)
        // Add Animation
        AnimationHelper.animate(v, AnimationHelper.defaultAnimation())
    }

    /**
     * Forwards the parameters to run, whose Boolean result reaches onPostExecute through
     * finishLoad.
     */
    override fun doInBackground(vararg params: Any?): Any {
        return run(*(params as Array<Void?>))
    }

    /**
     * Marks setup as working before loading; in this class only the loading flag is cleared, in
     * finishLoad.
     */
    fun run(vararg params: Void?): Boolean {
        setup.setWorking(true)
        val ret: Boolean
        ret = if (mode === LoadMode.Month) {
            loadMonth(month!!, baseTop)
        } else if (mode === LoadMode.Year) {
            loadYear(year!!, baseTop)
        } else {
            loadAll()
        }
        return ret
    }

    /**
     * Places items first, then tasks with a top base of 0; the result is false only when no month
     * range exists.
     */
    fun loadAll(): Boolean {
        loadCurrentPlanItems()
        val tasks = getTaskRange()
        val ret = tasks?.let { placeTasks(it, 0) } ?: false
        return ret
    }

    companion object
}
