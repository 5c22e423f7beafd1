/*
 * Runs a text search across tasks, subtasks, appointments, goals, notes, diary entries and the
 * items attached to them. It lists the hits as tappable rows, and each row opens the matching
 * editor or diary day. The query arrives in the launching intent. onResume reads it, startSearch
 * asks for calendar permissions if they are needed, and runSearch hands performSearch and the
 * three rendering passes to a CoroutineAsyncTask. Each method that walks a cursor appends to the
 * shared results list through removeMatchingResults and addResult, and every query reads the
 * shared scope set by the tabs. Tapping a tab changes the scope and reruns the whole search for
 * the stored query.
 */
package com.selnevik.egoTimer.SideActivities

import R2.H_2
import R2.I_2
import R2.N0_2
import R2.X_2

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.CalendarContract
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.selnevik.egoTimer.Edit.EditAppointment
import com.selnevik.egoTimer.Edit.EditDiary
import com.selnevik.egoTimer.Edit.EditGoal
import com.selnevik.egoTimer.Edit.EditNote
import com.selnevik.egoTimer.Edit.EditSubTask
import com.selnevik.egoTimer.Edit.EditTask
import com.selnevik.egoTimer.Helpers.ActivityHelper
import com.selnevik.egoTimer.Helpers.CalendarPermissions
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.ThemeColors
import com.selnevik.egoTimer.UI.TouchListener

import utils.CoroutineAsyncTask
import utils.Logger
import calendar.NoteTags
import provider.ItemCursor

import kotlinx.coroutines.CoroutineExceptionHandler

import java.util.Calendar

@SuppressLint("InlinedApi")
open class SearchableActivity : AppCompatActivity() {
    private lateinit var database: TaskDatabase
    private lateinit var accountManager: ActivityHelper
    private lateinit var settings: Settings2
    /**
     * Built in onCreate and passed to every CoroutineAsyncTask that runSearch starts. It must be
     * set before the first onResume triggers a search.
     */
    private lateinit var job: H_2
    /**
     * Replaced by a new empty list at the start of each performSearch, and null before the first
     * search. While it is null, renderResults returns at once and removeMatchingResults catches
     * the failed access.
     */
    private var results: MutableList<ResultItem>? = null
    private var textColor = ThemeColors.textColor()
    private lateinit var resultsContainer: LinearLayout
    /**
     * Last query read from the intent. Tab taps and the permission callbacks rerun the search with
     * this text.
     */
    private var mysearch = ""
    /**
     * Date range applied by every database and calendar query. It starts at All and only selectTab
     * changes it.
     */
    private var scope: SearchScope = SearchScope.All
    private lateinit var tabAll: TextView
    private lateinit var tabThisWeek: TextView
    private lateinit var tabThisMonth: TextView
    private lateinit var tabThisYear: TextView
    private lateinit var calPro: ItemCursor
    /**
     * Set once the permission request is refused. From then on, startSearch runs the search
     * without asking again for the rest of this activity instance.
     */
    private var permDenied = false
    private lateinit var typeface: Typeface
    private lateinit var bold: Typeface
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the AndroidX result API requires. The callback passes the map of grants to
     * handlePermissionResult.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results -> handlePermissionResult(this, results) }

    /**
     * Passed to each query to limit hits to a date range. setupTabs links one tab to each value.
     */
    enum class SearchScope {
        All,
        ThisWeek,
        ThisMonth,
        ThisYear,
    }

    /**
     * Kind of each hit, which picks its label, its editor and how a tap opens it. The
     * _CalendarProvider values carry calendar event ids. The Ass_ values are items attached to
     * another record, and their rows open that parent record instead.
     */
    enum class ItemType {
        Task,
        Subtask,
        Appointment,
        Appointment_CalendarProvider,
        Goal,
        Note,
        DiaryEntry,
        Ass_Note,
        Ass_Note_CalendarProvider,
        Ass_Contact,
        Ass_Attachment,
        Ass_Location,
        Ass_Location_CalendarProvider,
    }

    /**
     * One hit from any search. For attached items, parentRowId and tableTypeForAssNotes name the
     * parent record. dateGT is filled only for diary-or-note hits, or for attached items of a
     * diary once renderResults looks it up.
     */
    inner class ResultItem {
        var title: String? = null
        var type: ItemType? = null
        var tableTypeForAssNotes: String? = null
        var parentRowId: String? = null
        var accountName: String? = null
        var status: String = ""
        var rowId: String = ""
        var dateGT: String = ""

        /**
         * Identity key used by removeMatchingResults. The same row id under a different type
         * counts as a different hit, so a task and a note that both have id 7 both stay.
         */
        fun matches(
            rowId: String,
            type: ItemType,
        ): Boolean {
            return this.rowId == rowId && this.type === type
        }
    }

    /**
     * Falls back to the task label for null and for the types not listed, which are
     * Ass_Note_CalendarProvider and Ass_Location_CalendarProvider.
     */
    private fun getTypeLabel(type: ItemType?): String {
        return when (type) {
            ItemType.Task -> getString(R.string.task)
            ItemType.Goal -> getString(R.string.goal)
            ItemType.Appointment -> getString(R.string.appointment)
            ItemType.Note -> getString(R.string.note)
            ItemType.Subtask -> getString(R.string.subtask)
            ItemType.Ass_Note -> getString(R.string.ass_note)
            ItemType.Appointment_CalendarProvider -> getString(R.string.appointment)
            ItemType.Ass_Contact -> getString(R.string.ass_contact)
            ItemType.Ass_Attachment -> getString(R.string.ass_attachment)
            ItemType.Ass_Location -> getString(R.string.ass_location)
            ItemType.DiaryEntry -> getString(R.string.dayEntry)
            else -> getString(R.string.task)
        }
    }

    /**
     * The third argument is the drawable that selectTab puts on the tapped tab, and the fourth
     * goes to TouchListener unchanged. setupTabs passes the theme tab background as the third
     * argument and the tab_selected drawable as the fourth.
     */
    private fun setupTab(
        newScope: SearchScope,
        view: TextView,
        selectedTab: Int,
        bg: Int,
    ) {
        view.setOnTouchListener(TouchListener({ selectTab(view, newScope, selectedTab) }, selectedTab, bg))
    }

    /**
     * Clears the background and restores the normal text colour on all four tabs. Afterwards, only
     * the tab that selectTab marks looks chosen.
     */
    private fun resetTabHighlights() {
        tabAll.setBackgroundResource(0)
        tabThisWeek.setBackgroundResource(0)
        tabThisMonth.setBackgroundResource(0)
        tabThisYear.setBackgroundResource(0)
        tabAll.setTextColor(textColor)
        tabThisWeek.setTextColor(textColor)
        tabThisMonth.setTextColor(textColor)
        tabThisYear.setTextColor(textColor)
    }

    /**
     * The order matters. Highlights are reset before the tapped tab is marked, and scope is stored
     * before runSearch, so the new search reads the new range.
     */
    private fun selectTab(
        view: TextView,
        newScope: SearchScope,
        selectedTab: Int,
    ) {
        resetTabHighlights()
        view.setBackgroundResource(selectedTab)
        view.setTextColor(Theme.accentTextColor())
        scope = newScope
        runSearch(mysearch)
    }

    /**
     * Diary entries, and attached items whose parent is a diary, open the day view instead of the
     * prepared intent. Every other hit starts the editor intent built in renderResults. For
     * attached diary items, renderResults has already filled dateGT from the parent row.
     */
    open fun openItem(item: ResultItem, type: ItemType?, intent: Intent?) {
        if (type === ItemType.DiaryEntry) {
            openDiaryEntry(item.dateGT)
        } else if (type === ItemType.Ass_Note || type === ItemType.Ass_Attachment || type === ItemType.Ass_Contact || type === ItemType.Ass_Location) {
            if (item.tableTypeForAssNotes == "type_diary") {
                openDiaryEntry(item.dateGT)
            } else {
                startActivity(intent)
            }
        } else {
            startActivity(intent)
        }
    }

    /**
     * Parses the stored timestamp with the given pattern and loads it into a Calendar in the
     * default time zone. It then opens that day by its day of year and year.
     */
    private fun openDiaryEntry(dateGT: String) {
        val millis = Logger.parseDateToMillis(dateGT, "yyyy-MM-dd HH:mm:ss")
        val date = Calendar.getInstance()
        date.timeInMillis = millis
        ActivityHelper.openDay(
            this,
            settings,
            date[Calendar.DAY_OF_YEAR],
            date[Calendar.YEAR],
        )
    }

    /**
     * ACTION_SEARCH intents carry the text under SearchManager.QUERY, and any other launch is read
     * from the mysearch extra. A missing extra becomes the text null, because Kotlin's toString on
     * a null receiver returns it. Only a query that Logger.isFilled accepts starts a search.
     */
    private fun readQueryFromIntent() {
        val intent = intent
        if (Intent.ACTION_SEARCH == intent.action) {
            mysearch = intent.getStringExtra(SearchManager.QUERY).toString()
        } else {
            mysearch = intent.getStringExtra("mysearch").toString()
        }
        if (Logger.isFilled(mysearch)) {
            startSearch(mysearch)
        }
    }

    /**
     * Remembers the refusal so that startSearch does not ask again, then searches anyway with the
     * stored query.
     */
    private fun onPermissionDenied() {
        permDenied = true
        runSearch(mysearch)
    }

    private fun onPermissionGranted() {
        runSearch(mysearch)
    }

    /**
     * With calendar sync on, hits come only from the calendar provider, one pass per account, and
     * the local appointment table is skipped. With sync off, only the local table is searched. The
     * calendar query does not take the account, so every pass sees the same rows.
     * removeMatchingResults then leaves one hit per event, carrying the last account's name.
     */
    fun searchAppointments(queryString: String) {
        if (settings.isCalendarSyncEnabled) {
            val accounts = accountManager.getAccounts()
            Logger.logDebug("accounts " + accounts.size)
            for (i in accounts.indices) {
                val accountName = accounts[i].name
                searchCalendarAppointments(queryString, accountName)
            }
        } else {
            searchDbAppointments(queryString)
        }
    }

    /**
     * Reads the event id and title from the calendar cursor. The status passed in is not one that
     * addResult maps, so the hit gets a blank status and is drawn in the first rendering pass.
     */
    fun searchCalendarAppointments(queryString: String, account_name: String) {
        val appCursor = calPro.queryCalendarAppointments(queryString, scope, isWeekStartMonday)
        var indexId: Int
        var indexTitle: Int
        if (appCursor != null) {
            indexId = appCursor.getColumnIndexOrThrow(CalendarContract.Events._ID)
            indexTitle = appCursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE)
            if (appCursor.count > 0) {
                // The loop reads before it moves, so the cursor must already stand on its first
                // row. The count check skips the loop for an empty cursor, and the cursor is
                // closed either way.
                while (!appCursor.isAfterLast) {
                    val value1 = appCursor.getString(indexTitle)
                    val id = appCursor.getString(indexId)
                    val itemType = ItemType.Appointment_CalendarProvider
                    // Removing any earlier hit with the same id and type before adding keeps one
                    // row per record. This matters when the same record is found twice, as with
                    // the two halves of a split query or with several accounts.
                    removeMatchingResults(id ?: "", itemType)
                    this.addResult(
                        value1 ?: "",
                        "newAppointment",
                        itemType,
                        NoteTags.calendarTag(),
                        id ?: "",
                        "",
                        "",
                        account_name,
                        "",
                    )
                    appCursor.moveToNext()
                }
            }
            appCursor.close()
        }
    }

    /**
     * Local appointment search. The status comes from the row, so completed appointments get a
     * label. Deleted ones are dropped by addResult, because only tasks keep deleted rows.
     */
    fun searchDbAppointments(queryString: String) {
        val cursor =
            database.queryAppointments(
                queryString,
                scope,
                TaskDatabase.COL_DATE_GT,
                isWeekStartMonday,
            )
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val value1 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TITLE))
                    val value2 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_STATUS))
                    val value3 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_ROW_ID))
                    val typedata = ItemType.Appointment
                    removeMatchingResults(value3 ?: "", typedata)
                    this.addResult(
                        value1 ?: "",
                        value2 ?: "",
                        typedata,
                        TaskDatabase.TABLE_APPOINTMENT,
                        value3 ?: "",
                        "",
                        "",
                        "",
                        "",
                    )
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
    }

    /**
     * Attachment hits use the file name as their title and store the parent id and the parent
     * table type. renderResults uses these to open the parent record rather than the attachment.
     */
    fun searchAttachments(queryString: String) {
        val cursor =
            database.queryAttachments(
                queryString,
                scope,
                TaskDatabase.COL_ASS_DATE,
                isWeekStartMonday,
            )
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val fileName = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TITLE))
                    val rowid = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_ROW_ID))
                    val foreignId = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_PARENT_ID))
                    val parentTable = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TYPE))
                    val typedata = ItemType.Ass_Attachment
                    removeMatchingResults(rowid ?: "", typedata)
                    this.addResult(
                        fileName ?: "",
                        "",
                        typedata,
                        TaskDatabase.TABLE_ASS_ATTACHMENT,
                        rowid ?: "",
                        parentTable ?: "",
                        foreignId ?: "",
                        "",
                        "",
                    )
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
    }

    /**
     * Works like searchAttachments, for contact rows. The contact title is shown, and the parent
     * id and type send the tap to the parent's editor.
     */
    fun searchContacts(queryString: String) {
        val cursor =
            database.queryContacts(
                queryString,
                scope,
                TaskDatabase.COL_ASS_DATE,
                isWeekStartMonday,
            )
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val fileName = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TITLE))
                    val rowid = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_ROW_ID))
                    val foreignId = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_PARENT_ID))
                    val parentTable = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TYPE))
                    val typedata = ItemType.Ass_Contact
                    removeMatchingResults(rowid ?: "", typedata)
                    this.addResult(
                        fileName ?: "",
                        "",
                        typedata,
                        TaskDatabase.TABLE_ASS_CONTACT,
                        rowid ?: "",
                        parentTable ?: "",
                        foreignId ?: "",
                        "",
                        "",
                    )
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
    }

    /**
     * Calendar events whose location matches become location hits. The event id fills both rowId
     * and parentRowId, and the calendar tag fills the parent type. Because this type is not in the
     * Ass_ branch of renderResults, the row opens EditAppointment with the event id.
     */
    fun searchCalendarLocations(queryString: String, account_name: String) {
        val appCursor = calPro.queryCalendarLocations(queryString, scope, isWeekStartMonday)
        var indexId: Int
        var indexTitle: Int
        if (appCursor != null) {
            indexId = appCursor.getColumnIndexOrThrow(CalendarContract.Events._ID)
            indexTitle = appCursor.getColumnIndexOrThrow(CalendarContract.Events.EVENT_LOCATION)
            if (appCursor.count > 0) {
                while (!appCursor.isAfterLast) {
                    val name = appCursor.getString(indexId)
                    val location = appCursor.getString(indexTitle)
                    val typeData = ItemType.Ass_Location_CalendarProvider
                    removeMatchingResults(name ?: "", typeData)
                    this.addResult(
                        location ?: "",
                        "",
                        typeData,
                        NoteTags.calendarTag(),
                        name ?: "",
                        NoteTags.calendarTag(),
                        name ?: "",
                        account_name,
                        "",
                    )
                    appCursor.moveToNext()
                }
            }
            appCursor.close()
        }
    }

    /**
     * Searches the local location rows first. Then, with calendar sync on, it searches calendar
     * event locations once per account.
     */
    fun searchLocations(queryString: String) {
        val cursor =
            database.queryLocations(
                queryString,
                scope,
                TaskDatabase.COL_ASS_DATE,
                isWeekStartMonday,
            )
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val description = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TITLE))
                    val rowid = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_ROW_ID))
                    val foreignId = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_PARENT_ID))
                    val parentTable = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TYPE))
                    val typedata = ItemType.Ass_Location
                    removeMatchingResults(rowid ?: "", typedata)
                    this.addResult(
                        description ?: "",
                        "",
                        typedata,
                        TaskDatabase.TABLE_ASS_LOCATION,
                        rowid ?: "",
                        parentTable ?: "",
                        foreignId ?: "",
                        "",
                        "",
                    )
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
        if (settings.isCalendarSyncEnabled) {
            val accounts = accountManager.getAccounts()
            for (i in accounts.indices) {
                val accountName = accounts[i].name
                searchCalendarLocations(queryString, accountName)
            }
        }
    }

    /**
     * Searches the local attached notes first. Then, when sync is on, it searches calendar event
     * descriptions once per account. The row's own type column becomes the parent table type that
     * renderResults uses to choose the editor.
     */
    fun searchNotes(queryString: String) {
        val cursor =
            database.queryNotes(
                queryString,
                scope,
                TaskDatabase.COL_ASS_DATE,
                isWeekStartMonday,
            )
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val value1 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TITLE)) ?: ""
                    val value2 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_ROW_ID)) ?: ""
                    val value3 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_PARENT_ID)) ?: ""
                    val value4 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TYPE)) ?: ""
                    val value5 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_DESCRIPTION)) ?: ""
                    val typedata = ItemType.Ass_Note
                    removeMatchingResults(value2, typedata)
                    this.addResult(
                        value1,
                        "",
                        typedata,
                        TaskDatabase.TABLE_ASS_NOTE,
                        value2,
                        value4,
                        value3,
                        value5,
                        "",
                    )
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
        if (settings.isCalendarSyncEnabled) {
            val accounts = accountManager.getAccounts()
            for (i in accounts.indices) {
                val accountName = accounts[i].name
                searchCalendarNotes(queryString, accountName)
            }
        }
    }

    /**
     * Calendar events whose description matches become note hits. Each is titled by its
     * description and opens through EditAppointment with the event id.
     */
    fun searchCalendarNotes(queryString: String, account_name: String) {
        val appCursor = calPro.queryCalendarNotes(queryString, scope, isWeekStartMonday)
        var indexId: Int
        var indexTitle: Int
        if (appCursor != null) {
            indexId = appCursor.getColumnIndexOrThrow(CalendarContract.Events._ID)
            indexTitle = appCursor.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION)
            if (appCursor.count > 0) {
                while (!appCursor.isAfterLast) {
                    val name = appCursor.getString(indexId)
                    val description = appCursor.getString(indexTitle)
                    val typedata = ItemType.Ass_Note_CalendarProvider
                    removeMatchingResults(name ?: "", typedata)
                    this.addResult(
                        description ?: "",
                        "",
                        typedata,
                        NoteTags.calendarTag(),
                        name ?: "",
                        NoteTags.calendarTag(),
                        name ?: "",
                        account_name,
                        "",
                    )
                    appCursor.moveToNext()
                }
            }
            appCursor.close()
        }
    }

    /**
     * Each call starts a new task: doSearch rebuilds results and showSearchResults draws them.
     * Both halves lock the activity, so a run started by a tab tap cannot replace the list while
     * another run is still building or drawing it.
     */
    fun runSearch(query: String) {
        object : CoroutineAsyncTask<Void, String>(job) {
            override fun doSearch(vararg voids: Void?): String {
                synchronized(this@SearchableActivity) {
                    performSearch(query)
                }
                return ""
            }

            override fun showSearchResults(result: String?) {
                synchronized(this@SearchableActivity) {
                    val resultsContainer = getResultsContainer()
                    // Cleared before redrawing so that rows from the previous query or scope do
                    // not pile up.
                    resultsContainer.removeAllViews()
                    // Three passes fill the list in order: open hits first, then completed ones,
                    // then those marked completed 28 days ago.
                    renderResults(1)
                    renderResults(2)
                    renderResults(3)
                }
            }
        }.execute()
    }

    /**
     * Goal search. The third query argument here is the goal title column, where the other local
     * searches pass a date column.
     */
    fun searchGoals(queryString: String) {
        val cursor = database.queryGoals(queryString, scope, TaskDatabase.COL_GOAL_TITLE, isWeekStartMonday)
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val value1 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TITLE))
                    val value2 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_STATUS))
                    val value3 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_ROW_ID))
                    val typedata = ItemType.Goal
                    removeMatchingResults(value3 ?: "", typedata)
                    this.addResult(
                        value1 ?: "",
                        value2 ?: "",
                        typedata,
                        TaskDatabase.TABLE_GOAL,
                        value3 ?: "",
                        "",
                        "",
                        "",
                        "",
                    )
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
    }

    /**
     * One query covers both notes and diary entries, and the normalized type column decides which
     * each row is. Only these hits carry dateGT, which openDiaryEntry later parses.
     */
    fun searchDiaryAndNotes(queryString: String) {
        val cursor =
            database.queryDiaryNotes(
                queryString,
                scope,
                TaskDatabase.COL_DATE_GT,
                isWeekStartMonday,
            )
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val value1 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TITLE))
                    val value2 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_STATUS))
                    val value3 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_ROW_ID))
                    val value4 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_DATE_GT))
                    val typeRaw = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TYPE))
                    val typeStr = Logger.normalize(typeRaw)
                    var typedata = ItemType.Note
                    if (typeStr == "type_diary") {
                        typedata = ItemType.DiaryEntry
                    }
                    removeMatchingResults(value3 ?: "", typedata)
                    this.addResult(
                        value1 ?: "",
                        value2 ?: "",
                        typedata,
                        TaskDatabase.TABLE_NOTE,
                        value3 ?: "",
                        "",
                        "",
                        "",
                        value4 ?: "",
                    )
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
    }

    /**
     * Subtask search, with the same row handling as searchTasks.
     */
    fun searchSubtasks(queryString: String) {
        val cursor =
            database.querySubtasks(
                queryString,
                scope,
                TaskDatabase.COL_DATE_GT,
                isWeekStartMonday,
            )
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val value1 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TITLE))
                    val value2 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_STATUS))
                    val value3 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_ROW_ID))
                    val typedata = ItemType.Subtask
                    removeMatchingResults(value3 ?: "", typedata)
                    this.addResult(
                        value1 ?: "",
                        value2 ?: "",
                        typedata,
                        TaskDatabase.TABLE_SUBTASK,
                        value3 ?: "",
                        "",
                        "",
                        "",
                        "",
                    )
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
    }

    /**
     * Task search. Tasks are the only type whose deleted rows addResult keeps.
     */
    fun searchTasks(queryString: String) {
        val cursor =
            database.queryTasks(
                queryString,
                scope,
                TaskDatabase.COL_DATE_GT,
                isWeekStartMonday,
            )
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val value1 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_TITLE))
                    val value2 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_STATUS))
                    val value3 = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.COL_ROW_ID))
                    val typedata = ItemType.Task
                    removeMatchingResults(value3 ?: "", typedata)
                    this.addResult(
                        value1 ?: "",
                        value2 ?: "",
                        typedata,
                        TaskDatabase.TABLE_TASK,
                        value3 ?: "",
                        "",
                        "",
                        "",
                        "",
                    )
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
    }

    /**
     * Resets results and then runs every search for the query. A query is cut only at its first
     * space, and the second half keeps that space, so buy milk now gives buy and " milk now". Hits
     * found by both halves collapse to one through removeMatchingResults.
     */
    open fun performSearch(query: String) {
        results = ArrayList()
        if (query.contains(" ")) {
            // a query with a space is searched as its two halves around the first space
            val index = query.indexOf(" ")
            val searchcomplete1 = query.substring(0, index)
            val searchcomplete2 = query.substring(index, query.length)
            searchTasks(searchcomplete1)
            searchTasks(searchcomplete2)
            searchAppointments(searchcomplete1)
            searchAppointments(searchcomplete2)
            searchGoals(searchcomplete1)
            searchGoals(searchcomplete2)
            searchDiaryAndNotes(searchcomplete1)
            searchDiaryAndNotes(searchcomplete2)
            searchSubtasks(searchcomplete1)
            searchSubtasks(searchcomplete2)
            searchNotes(searchcomplete1)
            searchNotes(searchcomplete2)
            searchContacts(searchcomplete1)
            searchContacts(searchcomplete2)
            searchAttachments(searchcomplete1)
            searchAttachments(searchcomplete2)
            searchLocations(searchcomplete1)
            searchLocations(searchcomplete2)
        } else {
            searchTasks(query)
            searchAppointments(query)
            searchGoals(query)
            searchDiaryAndNotes(query)
            searchSubtasks(query)
            searchNotes(query)
            searchContacts(query)
            searchAttachments(query)
            searchLocations(query)
        }
    }

    /**
     * Shows the result text in a dialog, with closeActivity as its callback. It is called from
     * onCreate, before any search runs.
     */
    fun showHint() {
        DialogHelper.showDialog(
            this,
            getString(R.string.result),
        ) { closeActivity() }
    }

    fun getResultsContainer(): LinearLayout {
        return resultsContainer
    }

    fun setResults(results: MutableList<ResultItem>?) {
        this.results = results
    }

    /**
     * Marks the All tab as chosen, to match the starting scope, and wires up all four tabs. Dark
     * themes also get a divider background behind the tab row.
     */
    fun setupTabs() {
        val bg = Theme.tabBackground()
        tabAll.setBackgroundResource(bg)
        tabAll.setTextColor(Theme.accentTextColor())
        setupTab(SearchScope.All, tabAll, bg, R.drawable.tab_selected)
        setupTab(SearchScope.ThisWeek, tabThisWeek, bg, R.drawable.tab_selected)
        setupTab(SearchScope.ThisMonth, tabThisMonth, bg, R.drawable.tab_selected)
        setupTab(SearchScope.ThisYear, tabThisYear, bg, R.drawable.tab_selected)
        if (!Theme.isLightTheme) {
            val searchLayout = findViewById<View>(R.id.llSearchTabs)
            searchLayout.setBackgroundResource(R.drawable.bkg_divider)
        }
    }

    /**
     * Draws one pass of the list into resultsContainer, keeping only hits whose status fits
     * completedType. Each hit gets an inflated row with its title, type label and status, plus an
     * intent chosen by its type. The empty-list check and the count message run at the end of each
     * pass.
     */
    fun renderResults(completedType: Int) {
        if (results == null) {
            return
        }
        for (i in results!!.indices) {
            val item = results!![i]
            val status = item.status
            // Pass 1 keeps hits whose status is neither completed label, pass 2 keeps only
            // completed, and pass 3 keeps only completed 28 days ago. So a task mapped from
            // deleted appears only in pass 3, and a hit with a blank status appears only in pass
            // 1.
            if (!(
                    completedType == 1 && (
                        status == getString(R.string.completed) ||
                            status == getString(R.string.completed28DaysAgo)
                    ) ||
                        (completedType == 2 && status != getString(R.string.completed)) ||
                        (completedType == 3 && status != getString(R.string.completed28DaysAgo))
                )
            ) {
                val type = item.type

                val layoutInflater = LayoutInflater.from(this)
                val viewItem = layoutInflater.inflate(R.layout.search_item, null)
                resultsContainer.addView(viewItem)
                val tvTitle = viewItem.findViewById<View>(R.id.tvTaskTitle) as TextView
                tvTitle.setTextColor(textColor)
                tvTitle.typeface = typeface
                tvTitle.maxLines = 3
                tvTitle.ellipsize = TextUtils.TruncateAt.END
                // A diary entry whose title contains this fixed marker is retitled as the
                // day-entry label followed by its dateGT.
                if (type === ItemType.DiaryEntry && item.title!!.contains("ww95lg**{f3957g121")) {
                    item.title = getString(R.string.dayEntry) + " " + item.dateGT
                }
                if (type === ItemType.DiaryEntry) {
                    // When a diary folder is set, diary titles are cut to their first four
                    // characters plus the diary label in brackets. For example, Holiday plans
                    // shows as Holi... followed by the label.
                    if (Logger.isFilled(settings.diaryFolder)) {
                        val shortTitle = item.title!!.take(4)
                        tvTitle.text = shortTitle + "... (" + getString(R.string.diaryLabel) + ")"
                    } else {
                        tvTitle.text = item.title
                    }
                } else {
                    tvTitle.text = item.title
                }
                val tvSubtitle = viewItem.findViewById<View>(R.id.tvSubtitle) as TextView
                tvSubtitle.setTextColor(textColor)
                tvSubtitle.visibility = View.GONE
                val tvInfo = viewItem.findViewById<View>(R.id.tvDetails) as TextView
                tvInfo.setTextColor(textColor)
                val typeLabel = getTypeLabel(type)
                if (Logger.isFilled(typeLabel)) {
                    tvInfo.text = typeLabel
                    tvInfo.typeface = typeface
                } else {
                    tvInfo.visibility = View.GONE
                }
                val tvDate = viewItem.findViewById<View>(R.id.tvTime) as TextView
                tvDate.setTextColor(textColor)
                if (Logger.isFilled(item.status)) {
                    tvDate.text = item.status
                    tvDate.typeface = typeface
                } else {
                    tvDate.visibility = View.GONE
                }

                // For attached items, the code below replaces this with the parent's row id, so
                // the RowId extra carries the id the editor must open. Types not listed below keep
                // the EditTask default.
                var rowId = item.rowId
                var editIntent = Intent(this@SearchableActivity, EditTask::class.java)
                if (type === ItemType.Task) {
                    editIntent = Intent(this@SearchableActivity, EditTask::class.java)
                } else if (type === ItemType.Goal) {
                    editIntent = Intent(this@SearchableActivity, EditGoal::class.java)
                } else if (type === ItemType.Note) {
                    editIntent = Intent(this@SearchableActivity, EditNote::class.java)
                } else if (type === ItemType.DiaryEntry) {
                    editIntent = Intent(this@SearchableActivity, EditDiary::class.java)
                } else if (type === ItemType.Appointment) {
                    editIntent = Intent(this@SearchableActivity, EditAppointment::class.java)
                } else if (type === ItemType.Appointment_CalendarProvider || type === ItemType.Ass_Note_CalendarProvider || type === ItemType.Ass_Location_CalendarProvider) {
                    editIntent = Intent(this@SearchableActivity, EditAppointment::class.java)
                } else if (type === ItemType.Subtask) {
                    editIntent = Intent(this@SearchableActivity, EditSubTask::class.java)
                } else if (type === ItemType.Ass_Note ||
                    type === ItemType.Ass_Attachment ||
                    type === ItemType.Ass_Contact ||
                    type === ItemType.Ass_Location
                ) {
                    // associated items open their parent item
                    rowId = item.parentRowId!!
                    // The parent's table type picks the editor, and an unrecognised parent type
                    // stays on EditTask.
                    val parentType = item.tableTypeForAssNotes!!
                    editIntent = Intent(this@SearchableActivity, EditTask::class.java)
                    if (parentType == TaskDatabase.TABLE_TASK) {
                        editIntent =
                            Intent(
                                this@SearchableActivity,
                                EditTask::class.java,
                            )
                    } else if (parentType == TaskDatabase.TABLE_APPOINTMENT) {
                        editIntent =
                            Intent(
                                this@SearchableActivity,
                                EditAppointment::class.java,
                            )
                    } else if (parentType == NoteTags.calendarTag()) {
                        editIntent =
                            Intent(
                                this@SearchableActivity,
                                EditAppointment::class.java,
                            )
                    } else if (parentType == TaskDatabase.TABLE_GOAL) {
                        editIntent =
                            Intent(
                                this@SearchableActivity,
                                EditGoal::class.java,
                            )
                    } else if (parentType == TaskDatabase.TABLE_NOTE) {
                        editIntent =
                            Intent(
                                this@SearchableActivity,
                                EditNote::class.java,
                            )
                    } else if (parentType == TaskDatabase.TABLE_SUBTASK) {
                        editIntent =
                            Intent(
                                this@SearchableActivity,
                                EditSubTask::class.java,
                            )
                    } else if (parentType == "type_diary") {
                        editIntent =
                            Intent(
                                this@SearchableActivity,
                                EditDiary::class.java,
                            )
                    }
                    // Builds the title of an attached item: its own text, then the parent's title
                    // in brackets on a new line. For example, a note call back on the task Plumber
                    // reads call back, then (Plumber).
                    val categoryTitle = StringBuffer()

                    var mTitle = item.title!!
                    if (parentType == "type_diary") {
                        // Filled here so that openItem can open the parent diary day when the row
                        // is tapped.
                        item.dateGT = database.getDateGT(item.parentRowId!!)
                        if (Logger.isFilled(settings.diaryFolder)) {
                            val shortTitle = item.title!!.take(4)
                            mTitle = shortTitle + "..."
                        }
                    }
                    categoryTitle.append(mTitle)

                    // When the parent title is empty, the brackets are left out entirely. Diary
                    // parents get the same four-character cut and diary label as diary titles when
                    // a diary folder is set.
                    var categoryName = database.getAssociatedTitle(item.tableTypeForAssNotes!!, item.parentRowId!!)!!
                    if (categoryName.isNotEmpty()) {
                        categoryTitle.append("\n(")
                        if (parentType == "type_diary") {
                            if (Logger.isFilled(settings.diaryFolder)) {
                                categoryName = categoryName.take(4)
                                categoryName = categoryName + "... (" + getString(R.string.diaryLabel) + ")"
                            }
                        }
                        categoryTitle.append(categoryName)
                        categoryTitle.append(")")
                    }
                    tvTitle.text = categoryTitle.toString()
                }

                editIntent.putExtra("RowId", rowId)

                // The closure captures this row's own item, type and intent, so each row opens its
                // own hit.
                val fnOpen: (Any?) -> Unit = { openItem(item, type, editIntent) }
                viewItem.setOnTouchListener(
                    TouchListener(fnOpen, null, 0, R.drawable.background_rc_border_single, TouchListener.defaultColor()),
                )
            }
        }

        // Only the unrestricted scope closes the activity when there are no hits. Under a narrower
        // tab, the empty list stays so that another tab can be tried.
        if (results!!.size == 0 && scope == SearchScope.All) {
            Toast.makeText(this, getString(R.string.itemNotFound), Toast.LENGTH_SHORT).show()
            finish()
        }
        showResultCount(results!!.size)
    }

    /**
     * Shows the total number of hits in the list, not the number drawn in the current pass.
     */
    fun showResultCount(count: Int) {
        DialogHelper.showMessage(this, getString(R.string.result) + ": " + count)
    }

    /**
     * Builds a ResultItem and turns the raw status into display text. completed and deleted become
     * the two completed labels, inactive becomes the next-schedule label, and anything else
     * becomes blank. results must already be set, which performSearch does before any search runs.
     */
    fun addResult(
        title: String,
        status: String,
        type: ItemType,
        table: String,
        rowId: String,
        table_type_for_ass_notes: String,
        parent_rowId_for_ass_notes: String,
        account_name_forcalendarprovider: String,
        dateGT: String,
    ) {
        val result = ResultItem()
        result.title = title
        result.rowId = rowId
        result.type = type
        result.dateGT = dateGT
        result.status = status
        result.tableTypeForAssNotes = table_type_for_ass_notes
        result.parentRowId = parent_rowId_for_ass_notes
        result.accountName = account_name_forcalendarprovider
        when (status) {
            "completed" -> result.status = getString(R.string.completed)
            "deleted" -> result.status = getString(R.string.completed28DaysAgo)
            "inactive" -> result.status = getString(R.string.nextSchedule)
            else -> result.status = ""
        }
        // deleted items are only listed for tasks
        if (status == "deleted") {
            if (type === ItemType.Task) {
                results!!.add(result)
            }
        } else {
            results!!.add(result)
        }
    }

    /**
     * The order matters. The database, settings, helpers and job are built before any view work.
     * The four tab fields are looked up before resetTabHighlights and setupTabs use them, because
     * reading a lateinit field early throws. No search runs here; onResume starts it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        database = TaskDatabase(this)
        database.initialize()
        settings = Settings2(this, database)
        accountManager = ActivityHelper(this, database, settings)
        calPro = ItemCursor(this)
        // The context includes CoroutineErrorHandler under the CoroutineExceptionHandler key. An
        // uncaught failure in a coroutine that runs with this context therefore prints a stack
        // trace.
        job = I_2.a(X_2.c() + N0_2.b() + CoroutineErrorHandler(CoroutineExceptionHandler))
        setRequestedOrientation(settings.orientation)
        setContentView(R.layout.activity_search)
        val mainLayout = findViewById<View>(R.id.layout_search)
        LayoutHelper.applyTheme(mainLayout, settings, this)
        val mainLayoutHeader = findViewById<ViewGroup>(R.id.layout_search)
        LayoutHelper.applyLayout(this, mainLayoutHeader)
        mainLayout.setBackgroundResource(Theme.mainBackground())
        typeface = LayoutHelper.regularTypeface(this)
        bold = LayoutHelper.boldTypeface(this)
        resultsContainer = findViewById<View>(R.id.llSearchFragmentResults) as LinearLayout
        database.ensureTable(TaskDatabase.TABLE_ASS_CONTACT)
        database.ensureTable(TaskDatabase.TABLE_ASS_NOTE)
        database.ensureTable(TaskDatabase.weekStartKey())
        database.ensureTable(TaskDatabase.orientationKey())
        showHint()
        tabAll = findViewById<View>(R.id.tvSearchAll) as TextView
        tabThisWeek = findViewById<View>(R.id.tvSearchThisWeek) as TextView
        tabThisMonth = findViewById<View>(R.id.tvSearchThisMonth) as TextView
        tabThisYear = findViewById<View>(R.id.tvSearchThisYear) as TextView
        // Clears all four tabs first, so that setupTabs leaves only All highlighted.
        resetTabHighlights()
        setupTabs()
    }

    public override fun onPause() {
        super.onPause()
        LayoutHelper.pause(this)
    }

    /**
     * Reads the intent on every resume, so the search repeats each time the activity returns to
     * the front.
     */
    public override fun onResume() {
        super.onResume()
        LayoutHelper.resume(this)
        readQueryFromIntent()
    }

    /**
     * Asks for calendar permissions only when they are missing and have not been refused before.
     * The request ends in handlePermissionResult, which runs the search either way. When
     * permissions are present, or after a refusal, it searches at once.
     */
    fun startSearch(query: String) {
        if (!CalendarPermissions.hasPermissions(this) && !permDenied) {
            CalendarPermissions.ensurePermissions(this) { requestPermissions() }
        } else {
            runSearch(query)
        }
    }

    /**
     * True only when the week-start setting is exactly Mo. Every query receives it along with
     * scope.
     */
    val isWeekStartMonday: Boolean
        get() {
            val weekStart = settings.weekStart
            return weekStart == "Mo"
        }

    /**
     * Maps each type to its storage table. Calendar-provider notes and locations map to the local
     * attached tables, diary entries share the note table, and null gives an empty string.
     */
    fun getTableName(type: ItemType?): String {
        return when (type) {
            null -> {
                ""
            }
            ItemType.Task -> {
                TaskDatabase.TABLE_TASK
            }
            ItemType.Subtask -> {
                TaskDatabase.TABLE_SUBTASK
            }
            ItemType.Appointment_CalendarProvider -> {
                NoteTags.calendarTag()
            }
            ItemType.Appointment -> {
                TaskDatabase.TABLE_APPOINTMENT
            }
            ItemType.Goal -> {
                TaskDatabase.TABLE_GOAL
            }
            ItemType.Note -> {
                TaskDatabase.TABLE_NOTE
            }
            ItemType.DiaryEntry -> {
                TaskDatabase.TABLE_NOTE
            }
            ItemType.Ass_Note -> {
                TaskDatabase.TABLE_ASS_NOTE
            }
            ItemType.Ass_Note_CalendarProvider -> {
                TaskDatabase.TABLE_ASS_NOTE
            }
            ItemType.Ass_Contact -> {
                TaskDatabase.TABLE_ASS_CONTACT
            }
            ItemType.Ass_Attachment -> {
                TaskDatabase.TABLE_ASS_ATTACHMENT
            }
            ItemType.Ass_Location -> {
                TaskDatabase.TABLE_ASS_LOCATION
            }
            ItemType.Ass_Location_CalendarProvider -> {
                TaskDatabase.TABLE_ASS_LOCATION
            }
        }
    }

    /**
     * Drops every hit with this id and type. Any failure, such as results still being null, is
     * printed and ignored.
     */
    private fun removeMatchingResults(rowId: String, type: ItemType) {
        try {
            val it = results!!.iterator()
            while (it.hasNext()) {
                val result = it.next()
                if (result.matches(rowId, type)) {
                    it.remove()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun closeActivity() {
        finish()
    }

    private fun handlePermissionResult(
        activity: SearchableActivity,
        results: Map<String, Boolean>,
    ) {
        // all returns true on an empty map, so a result with no entries counts as granted.
        val allGranted =
            results.values.all { granted -> granted }
        if (allGranted) {
            activity.onPermissionGranted()
        } else {
            activity.onPermissionDenied()
        }
    }

    /**
     * Launches the system request for the permissions listed by CalendarPermissions. The answer
     * arrives in the permissionLauncher callback.
     */
    private fun requestPermissions() {
        permissionLauncher.launch(CalendarPermissions.permissionsToRequest())
    }
}
