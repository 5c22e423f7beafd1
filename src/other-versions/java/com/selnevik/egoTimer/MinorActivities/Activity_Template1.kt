/*
 * Base activity for screens that host a quick-entry drawer (the adder) for tasks, appointments and
 * notes, plus a row of icon buttons for search, calendar, tasks, settings and mode. onCreate
 * builds the database, settings, sync helpers, the adder and a coroutine scope; onStart attaches
 * the input listener; setupViews wires the buttons and reopens any saved adder input. Text typed
 * into the adder goes through inputListener to handleInputResult and saveTextEntry, which picks a
 * task, appointment or note path by input type. Appointments pass through saveAppointment, the
 * date and time pickers and createAppointment, all sharing the year, month, day, hour and minute
 * fields. Every database or calendar write is passed to syncHelper.markChanged, and commitChanges
 * runs after entries and in onStop.
 */
package com.selnevik.egoTimer.MinorActivities

import R2.X_2
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.selnevik.egoTimer.Cal.CalendarDefaults
import com.selnevik.egoTimer.Cal._Calendar
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.Edit.EditAppointment
import com.selnevik.egoTimer.Edit.EditCategory
import com.selnevik.egoTimer.Edit.EditGoal
import com.selnevik.egoTimer.Edit.EditTask
import com.selnevik.egoTimer.Helpers.ActivityHelper
import com.selnevik.egoTimer.Helpers.DeviceHelper
import com.selnevik.egoTimer.Helpers.MainHelper
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.Helpers.SyncManager
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings
import com.selnevik.egoTimer.SideActivities.SearchableActivity
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.TimeManagerActivity1
import com.selnevik.egoTimer.ToDoList
import com.selnevik.egoTimer.UI.CalendarSourcePicker
import com.selnevik.egoTimer.UI.DrawerController
import com.selnevik.egoTimer.UI.IconTouchListener
import com.selnevik.egoTimer.UI.KeyboardHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.TouchListener
import e2.CalendarSource
import f2.Logger
import f2.Logger2
import java.util.Calendar
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import l2.Category
import l2.ClockProvider
import o2.CalendarListener
import o2.CalendarPicker
import o2.DateTimePopup
import o2.SearchDialog
import o2.TimePicker
import r2.DatePickerListener
import r2.InputListener
import r2.TimeListener
import u2.CalendarProviderHelper

/**
 * Subclasses must implement onItemAdded, onAdderVisible and onModeChanged, and can override the
 * open hooks such as onAdderReset and onSyncChanged. setupViews looks up the buttons with
 * findViewById and casts them to ImageView, so the subclass layout has to be set first and has to
 * contain them; otherwise the cast throws.
 */
abstract class Activity_Template1 : AppCompatActivity() {

	/**
	 * Created and opened in onCreate and shared with Settings2, SyncManager, DrawerController and
	 * MainHelper.
	 */
	var db: TaskDatabase? = null
	var helper: Settings2? = null
	var syncHelper: ActivityHelper? = null
		private set
	/**
	 * Filled from syncHelper.getLayoutMode in setupViews.
	 */
	open var layoutMode = 0
	var taskButton: ImageView? = null
	var settingsButton: ImageView? = null
	var calendarButton: ImageView? = null
	private var topButton: ImageView? = null
	private var dumpButton: ImageView? = null
	private var modeButton: ImageView? = null
	/**
	 * year, month, day, hour and minute hold the appointment being built. month is 0-based like
	 * java.util.Calendar, because resetDateToNow copies Calendar.MONTH and showNewItemDialog
	 * writes it back into Calendar.MONTH.
	 */
	var year = 2000
	var month = 0
	var day = 1
	var hour = 10
	var minute = 0
	/**
	 * Set from the time picker through setAllDay; createAppointment treats it as true for
	 * "touchDailyAllDay" no matter what it holds.
	 */
	private var allDay = false
	var description = ""
		private set
	/**
	 * Set by saveAppointment and used as the title in both createDbAppointment and
	 * createCalendarEvent.
	 */
	var eventTitle = ""
		private set
	/**
	 * createTask writes this on the background thread, and the runOnUiThread block in
	 * createTaskAsync reads it afterwards.
	 */
	var createdTaskId = ""
	/**
	 * endTime and endDate are filled by createDbAppointment, each as the start plus the default
	 * duration.
	 */
	var endTime = ""
	var endDate = ""
	/**
	 * Read from the "origin" extra, with "" when it is absent; shouldShowAdder checks it.
	 */
	var origin: String = ""

	private val requestCode = 1234

	var counter = 0
		private set
	var calendar: Calendar? = null
	open var screenTag: String = ""
	/**
	 * True when the launching intent has an "isSyncing" extra, whatever its value. openTimeManager
	 * and openCalendarScreen pass it on as "true".
	 */
	private var isSyncing = false
	var isTablet = false
		private set
	var density = 0f
	/**
	 * Timestamp in "yyyy-MM-dd HH:mm:ss" taken in setupViews. It is the fallback target date in
	 * createTask and a creation field in createDbAppointment.
	 */
	var currentDate: String = ""
		private set
	/**
	 * Chooses between the Android calendar provider and the local database in createAppointment.
	 * It is read from settings in setupViews.
	 */
	var useCalendarProvider = false
	/**
	 * Reset to null by showNewItemDialog and to "" by setupViews. After a quick-mode appointment
	 * it holds the new row id.
	 */
	var lastMode: String? = null
	var screenWidth = 0
		private set
	var adder: DrawerController? = null
		private set
	var inflater: LayoutInflater? = null
	private var syncManager: SyncManager? = null
	/**
	 * Loaded from settings in onCreate. It chooses the icon variants and turns on the 15dp right
	 * margin in adjustRightMarginForTopButton.
	 */
	open var isEmbedded = false
	var startTime: Long = 0
	/**
	 * Built in onCreate and cancelled in onDestroy.
	 */
	var coroutineScope: CoroutineScope? = null
		private set
	var mainHelper: MainHelper? = null
		private set
	private var isFeatureEnabled = true

	/**
	 * Attached to the adder in setupAdder, and only when shouldShowAdder holds.
	 */
	private val inputListener = object : InputListener {
		override fun onInput(
			s: String?,
			keepOpen: Boolean,
			type: DrawerController.InputType?,
			reload: Boolean
		) {
			var text = s
			// On wide screens a tap only collapses an unpinned, showing adder
			if (!isEmbedded && DeviceHelper.isWideScreen(this@Activity_Template1)) {
				if (!adder!!.isPinned()) {
					if (adder!!.isShowing()) {
						adder!!.collapse()
						return
					}
				}
			}
			// An appointment entry closes the drawer here, because the date and time pickers take
			// over the input from this point.
			if (type == DrawerController.InputType.Appointment) {
				adder!!.close(true, true)
			}
			// A null entry becomes "", and saveTextEntry then ignores it.
			if (text == null) {
				text = ""
			}
			// The second argument decides whether the adder stays open for another entry. The
			// third is stored in shouldReload.
			handleInputResult(text, keepOpen, reload)
		}

		override fun onVisibilityChanged(show: Boolean) {
			onAdderVisible(false, show)
		}
	}

	private var shouldReload = false
	/**
	 * Calendar chosen in showCalendarPicker. showNewItemDialog clears it, and it is the second
	 * choice in createCalendarEvent after the adder's own calendar id.
	 */
	private var calendarId: String? = null
	/**
	 * Set to true when the appointment editor is launched.
	 */
	var isEditing = false
	/**
	 * The three launchers are registered as field initializers because AndroidX only allows
	 * registerForActivityResult before the activity reaches STARTED.
	 */
	private val appointmentLauncher = registerForActivityResult(
		ActivityResultContracts.StartActivityForResult(),
	) { result ->
		closeAppointmentResult(result)
	}
	private val goalLauncher = registerForActivityResult(
		ActivityResultContracts.StartActivityForResult(),
	) { result ->
		closeGoalResult(result)
	}
	private val categoryLauncher = registerForActivityResult(
		ActivityResultContracts.StartActivityForResult(),
	) { result ->
		closeCategoryResult(result)
	}

	/**
	 * Keeps the onCreate bundle so restoreAdderState can reopen the adder input once setupViews
	 * has built the views.
	 */
	private var savedState: Bundle? = null

	private fun closeAppointmentResult(result: ActivityResult) {
		result.d()
	}

	private fun closeGoalResult(result: ActivityResult) {
		result.d()
	}

	private fun closeCategoryResult(result: ActivityResult) {
		result.d()
	}

	/**
	 * Opens Notes_Main when the start-screen setting equals the notes screen, and
	 * TimeManagerActivity1 otherwise. "showFeelings" is always sent, and "isSyncing" is sent only
	 * while isSyncing is true.
	 */
	open fun openTimeManager() {
		var i = Intent(this, TimeManagerActivity1::class.java)

		if (helper!!.getStartScreen() == Settings.notesScreen()) {
			i = Intent(this, Notes_Main::class.java)
		}

		if (isSyncing) {
			val b: Bundle = Bundle()
			b.putString("isSyncing", "true")
			i.putExtras(b)
		}
		i.putExtra("showFeelings", "true")

		startActivity(i)
	}

	/**
	 * resetDateToNow runs before show, so the picker opens on today rather than on the date left
	 * by the last appointment. Choosing a date stores it and goes on to onDatePicked with the same
	 * mode. Cancelling closes the adder.
	 */
	private fun showDatePicker(mode: String) {
		val listener = object : DatePickerListener {
			override fun onDateSet(selectedYear: Int, selectedMonth: Int, selectedDay: Int, z: Boolean) {
				year = selectedYear
				month = selectedMonth
				day = selectedDay
				onDatePicked(mode)
			}

			override fun onCancel() {
				adder!!.close(false, false)
			}
		}
		val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		val picker = DateTimePopup(this, helper!!, syncHelper!!, listener, layoutInflater, screenWidth, density)
		resetDateToNow()
		picker.show(year, month, day, false, false, true)
	}

	/**
	 * Choosing a calendar stores its id and fills the row again through bindCalendarInfo.
	 * Cancelling does nothing, so the earlier choice stays.
	 */
	private fun showCalendarPicker(
		calendarView: TextView?,
		calendarInfo: TextView?,
		calendarButton: View?,
	) {
		val listener = object : CalendarListener {
			override fun onCalendarSelected(calID: String) {
				setCalendarId(calID)
				bindCalendarInfo(calID, calendarView, calendarInfo, calendarButton)
			}

			override fun onCancel() {
			}
		}
		CalendarPicker(
			this,
			helper!!,
			CalendarSourcePicker.Source.Android_Calendar_Provider,
			listener,
			inflater!!,
			density
		).show(false)
	}

	/**
	 * "touchDaily" and "touchDailyAllDay" create the appointment at once, with hour and minute
	 * left as they were. Every other mode, "touchMoWe" included, sets 09:00 and asks for a time.
	 * For example, mode "" with a date picked becomes 9:00 in the time picker, which then calls
	 * createAppointment.
	 */
	private fun onDatePicked(mode: String) {
		when (mode) {
			"touchMoWe" -> {
				hour = 9
				minute = 0
				showTimePicker(mode)
			}
			"touchDailyAllDay" -> createAppointment(mode)
			"touchDaily" -> createAppointment(mode)
			else -> {
				hour = 9
				minute = 0
				showTimePicker(mode)
			}
		}
		// The date check runs after the branch above. It only shows a toast at the top of the
		// screen and does not stop the branch.
		if (!Logger.isDateAllowed(year, month, day, false)) {
			val string = getString(2131886272)
			val toast = Toast.makeText(applicationContext, string, Toast.LENGTH_SHORT)
			toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 30)
			toast.show()
		}
	}

	/**
	 * Reopens the adder input when the saved bundle says it was open, then refills its text and
	 * type. The key is removed afterwards, so a later call cannot reopen it again from the same
	 * bundle.
	 */
	private fun restoreAdderState() {
		if (savedState != null) {
			adder!!.setInputOpen(savedState!!.getBoolean("Adder_InputIsAdd"))
			if (adder!!.isInputOpen()) {
				adder!!.showInput(true)
				onAdderVisible(true, true)
				restoreAdderInput(savedState)
			}
			savedState!!.remove("Adder_InputIsAdd")
		}
	}

	/**
	 * Reads one calendar row from the provider helper and shows its name, its account and a colour
	 * swatch. The account gets an " (isoTimer)" suffix when its type is the app's own account
	 * type. A null or empty cursor leaves every view as it was. getColumnIndexOrThrow throws if a
	 * column is missing.
	 */
	private fun bindCalendarInfo(
		s: String,
		view: TextView?,
		view1: TextView?,
		view2: View?,
	) {
		val cursor: Cursor? = CalendarProviderHelper(this).getCalendar(s)
		if (cursor != null) {
			if (cursor.count > 0) {
				val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
				val accountName = cursor.getString(cursor.getColumnIndexOrThrow("account_name"))
				val accountType = cursor.getString(cursor.getColumnIndexOrThrow("account_type"))
				val color = cursor.getString(
					cursor.getColumnIndexOrThrow(
						"calendar_color"
					)
				)
				var accountName2 = accountName
				if ((accountType != null
						&& "com.selnevik.egoTimer.account" == accountType
						&& accountName2 != null)
				) {
					accountName2 = "$accountName2 (isoTimer)"
				}
				if (Logger.isValid(name) && view != null) {
					view.text = name
				}
				if (view1 != null) {
					view1.visibility = View.VISIBLE
				}
				if (Logger.isValid(accountName2) && view1 != null) {
					view1.text = accountName2
				}
				// The parsed and brightened colour only decides dark or light.
				// getCalendarTextColor then replaces it with white or the theme text colour.
				var cold = Logger.parseColor(color)
				cold = Logger.adjustBrightness(cold, 65.0f)
				cold = getCalendarTextColor(cold)
				if (view != null) {
					view.setTextColor(cold)
				}
				if (view1 != null) {
					view1.setTextColor(cold)
				}
				val cd = syncHelper!!.getColorDrawable(color)
				if (view2 != null) {
					view2.background = cd
				}
				// Touching the swatch opens the calendar picker for the same three views, so the
				// row can be changed again.
				if (view2 != null) {
					view2.setOnTouchListener(
						TouchListener(
							{ _: Any? ->
								this.showCalendarPicker(
									view,
									view1,
									view2
								)
							},
							null,
							true,
							0,
							R.drawable.gear_img,
							TouchListener.defaultStyle()
						)
					)
				}
			}
			cursor.close()
		}
	}

	/**
	 * Returns white for a dark input and the theme's default text colour otherwise. It never
	 * returns the input colour itself.
	 */
	private fun getCalendarTextColor(color: Int): Int {
		var cold = color
		if (!Logger.isDarkColor(cold)) {
			cold = Theme.getDefaultTextColor()
		} else {
			cold = Color.WHITE
		}
		return cold
	}

	/**
	 * Needs helper, since onWidgetLaunch is called on it. That is why onCreate runs this after
	 * Settings2 is built.
	 */
	private fun readIntentExtras() {
		val intent = intent

		if (intent.hasExtra("origin")) {
			origin = intent.extras?.getString("origin") ?: ""
		} else {
			origin = ""
		}
		if (intent.hasExtra("fromWidget")) {
			helper!!.onWidgetLaunch()

			// Removing "fromWidget" means later reads of this intent no longer count as a widget
			// launch.
			val intent1 = getIntent()
			intent1.removeExtra("fromWidget")
		}
		isSyncing = intent.hasExtra("isSyncing")
	}

	/**
	 * Clearing the field and then appending replaces the text. A missing "Adder_Type" is passed to
	 * typeFromString as "".
	 */
	private fun restoreAdderInput(bundle: Bundle?) {
		if (bundle != null && adder != null) {
			val text = bundle.getString("Adder_Text")
			var type = bundle.getString("Adder_Type")
			if (type == null) {
				type = ""
			}
			val textInput = adder!!.getTextInput()
			if (textInput != null) {
				textInput.setText("")
				textInput.append(text)
			}
			val inputType = DrawerController.typeFromString(type)
			adder!!.setInputType(inputType)
			adder!!.showInput(false)
		}
	}

	/**
	 * Each button handler takes the activity as t and passes the touch on to the matching action.
	 */
	private fun onDumpButtonTouched(t: Activity_Template1) {
		t.toggleInput()
	}

	private fun onCalendarButtonTouched(t: Activity_Template1) {
		t.openCalendarScreen()
	}

	private fun onTaskButtonTouched(t: Activity_Template1) {
		t.openToDoList()
	}

	private fun onModeButtonTouched(t: Activity_Template1) {
		t.onModeChanged(true)
	}

	private fun onSettingsButtonTouched(t: Activity_Template1) {
		t.openTimeManager()
	}

	/**
	 * Clears the adder text and closes it before showing the search dialog, so the drawer is not
	 * left open behind the dialog.
	 */
	private fun onTopButtonTouched(t: Activity_Template1) {
		adder!!.getInputView()?.setText("")
		adder!!.close(false, false)
		t.showSearchDialog()
		t.onSearchShown()
	}

	/**
	 * The dialog value is cast to String, so a value of any other type throws. The search opens
	 * and the dialog closes only when the name passes Logger.isValid; otherwise the dialog stays
	 * open.
	 */
	private fun onSearchInput(
		w: SearchDialog,
		a: Any?
	) {
		val name = a as String
		if (Logger.isValid(name)) {
			openSearch(name)
			w.close()
		}
	}

	/**
	 * Empty text leaves the dialog open. Any other text goes to saveAppointment with the dialog's
	 * mode, and the dialog is then cancelled.
	 */
	private fun onTextEntered(
		text: EditText,
		t: Activity_Template1,
		mode: String,
		dialog: Dialog
	) {
		val strtitle = text.text.toString()
		if (strtitle.isNotEmpty()) {
			t.saveAppointment(strtitle, mode)
			dialog.cancel()
		}
	}

	private fun onAdderDismissed(
		t: Activity_Template1,
		dialog: Dialog
	) {
		t.onAdderReset()
		dialog.cancel()
	}

	/**
	 * Called from the keyboard listener set in onCreate. When the keyboard hides, the adder
	 * closes.
	 */
	private fun onAdderVisibility(b: Boolean) {
		if (!b) {
			adder!!.close(true, true)
		}
	}

	/**
	 * Saves the note under "Dump" on the date selected in the adder. The same row id string is
	 * used for the cloud change mark and for onNoteCreated.
	 */
	fun saveDumpNote(strNote: String) {
		val selectedDate = adder!!.getSelectedDate()

		val rowId: Long = db!!.createNote(
			strNote, "", selectedDate, "Dump",
			"2010-01-01 00:00:00", false
		)
		Toast.makeText(
			applicationContext, getString(R.string.note_saved)
				+ " " + strNote, Toast.LENGTH_SHORT
		).show()
		val strRowID = rowId.toString()
		val cloudRowId = rowId.toString()
		syncHelper!!.markChanged(cloudRowId, CloudSync.CloudDataType.NOTES)
		syncHelper!!.onNoteCreated(strRowID)
	}

	fun addTaskFromText(strTask: String) {
		createTaskAsync(strTask)
	}

	/**
	 * Empty text saves nothing and skips commitChanges. Non-empty text is sent on by input type.
	 * Types other than Task, Appointment and Note save nothing, but commitChanges still runs.
	 */
	fun saveTextEntry(txt: String) {
		if (txt.isNotEmpty()) {
			if (adder!!.getInputType() == DrawerController.InputType.Task) {
				addTaskFromText(txt)
			} else if (adder!!.getInputType() == DrawerController.InputType.Appointment) {
				saveAppointment(txt, "")
			} else if (adder!!.getInputType() == DrawerController.InputType.Note) {
				saveDumpNote(txt)
			}
			syncHelper!!.commitChanges()
		}
	}

	/**
	 * For appointments the adder is left alone, because saveAppointment carries on through the
	 * pickers. For other types, a false isConnected closes the adder. A true one clears the field
	 * and reopens the input for the next entry.
	 */
	open fun handleInputResult(s: String, isConnected: Boolean, connectedSuccessful: Boolean) {
		shouldReload = connectedSuccessful
		saveTextEntry(s)
		if (adder!!.getInputType() != DrawerController.InputType.Appointment) {
			if (!isConnected) {
				adder!!.close(true, true)
				return
			}
			val editText = adder!!.getInputView()
			editText?.setText("")
			adder!!.showInput(true)
			onAdderVisible(true, false)
		}
	}

	/**
	 * Both are empty hooks here.
	 */
	fun onNoteRowSelected(rowId: String) {}
	fun onTaskRowSelected(rowId: String) {}

	/**
	 * Builds the new-appointment dialog for a given date. It sets the working date, clears
	 * calendarId, and shows the default Android calendar when that setting is on. Save or Enter
	 * sends the title to saveAppointment with mode.
	 */
	fun showNewItemDialog(prevYear: Int, prevMonth: Int, prevDay: Int, mode: String) {
		helper!!.onDialogOpened()
		lastMode = null
		val content: View = (getSystemService(
			Context.LAYOUT_INFLATER_SERVICE
		) as LayoutInflater).inflate(R.layout.simple_dialog_layout, null)
		content.setBackgroundResource(Theme.getDialogBackground())
		val calendarInfo = content.findViewById<View>(R.id.tvCalendarInfoDialog) as TextView
		if (!Theme.isDarkTheme()) {
			val lltime = content.findViewById<View>(R.id.lltimes) as LinearLayout
			lltime.setBackgroundResource(0)
			lltime.setPadding(
				0, LayoutHelper
					.dpToPx(density, 3), 0, LayoutHelper
					.dpToPx(density, 3)
			)
			val endLabel = content.findViewById<View>(R.id.tvTitle) as TextView
			endLabel.setTextColor(Theme.getDialogTextColor())
			endLabel.typeface = LayoutHelper
				.getTypeface(this)
			calendarInfo.setTextColor(Theme.getDialogTextColor())
			calendarInfo.typeface = LayoutHelper.getTypeface(this)
		}
		val input = content.findViewById<EditText>(R.id.editTextTodoInput)
		input.setBackgroundResource(Theme.getEditTextBackground())
		if (!Theme.isDarkTheme()) {
			input.setTextColor(Color.BLACK)
		} else {
			input.setTextColor(Theme.getEditTextColor())
		}

		// This Calendar is used only to get the weekday and month names for the header "weekday -
		// month day - year".
		val dialogCalendar = Calendar.getInstance()
		dialogCalendar[Calendar.YEAR] = prevYear
		dialogCalendar[Calendar.MONTH] = prevMonth
		dialogCalendar[Calendar.DAY_OF_MONTH] = prevDay
		dialogCalendar[Calendar.HOUR_OF_DAY] = hour
		dialogCalendar[Calendar.MINUTE] = 0
		val weekday = syncHelper!!.getWeekdayName(dialogCalendar, true)
		val monthName = syncHelper!!.getMonthName(dialogCalendar[Calendar.MONTH], true)
		val strPrevDate = Integer.toString(prevDay)
		val strCurYear = Integer.toString(prevYear)
		calendarInfo.text = "$weekday - $monthName $strPrevDate - $strCurYear"
		year = prevYear
		month = prevMonth
		day = prevDay
		calendarId = ""
		val calendarName = content.findViewById<View>(2131298002) as TextView
		val calendarAccount = content.findViewById<View>(2131298000) as TextView
		val calendarRow: View? = content.findViewById(2131297187)
		// With the Android calendar setting on, the row is filled only when a non-empty default
		// calendar id exists. With it off, the row is hidden.
		if (helper!!.useAndroidCalendar()) {
			val defaultCalendarId = helper!!.getDefaultCalendarId()
			if (defaultCalendarId != null && defaultCalendarId.length != 0) {
				bindCalendarInfo(defaultCalendarId, calendarName, calendarAccount, calendarRow)
			}
		} else if (calendarRow != null) {
			calendarRow.visibility = View.GONE
		}
		Logger.applyInputStyle(input)
		focusAndShowKeyboard(input!!)
		val dialog = Dialog(this)
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

		// Integer division happens first, so a width of 1082 gives 1082 / 5 = 216, then 216 * 4 =
		// 864.
		val DISABLE_SCREEN_X = (screenWidth / 5 * 4)
		content.minimumWidth = DISABLE_SCREEN_X
		val bSave = content.findViewById<View>(R.id.dialogbSave) as TextView
		val bClose = content.findViewById<View>(R.id.dialogbCancel) as TextView

		val bgItem = Theme.getButtonBackground()
		var colTxt = Theme.getButtonPressedColor()
		if (!Theme.isDarkTheme()) {
			bSave.setTextColor(Theme.getButtonTextColor())
			bClose.setTextColor(Theme.getButtonTextColor())
			colTxt = Theme.getButtonPressedColor()
			bSave.typeface = LayoutHelper
				.getTypeface(this)
			bClose.typeface = LayoutHelper
				.getTypeface(this)
		}

		bSave.setBackgroundResource(bgItem)
		bClose.setBackgroundResource(bgItem)
		bSave.setOnTouchListener(
			TouchListener(
				{ _: Any? -> onTextEntered(input, this, mode, dialog) },
				bgItem,
				colTxt
			)
		)
		bClose.setOnTouchListener(
			TouchListener(
				{ _: Any? -> onAdderDismissed(this, dialog) },
				null,
				bgItem,
				colTxt,
				TouchListener.defaultStyle()
			)
		)
		dialog.setContentView(content)

		// The dialog is shown before LayoutHelper.setDialogSize is called, which uses the device
		// dialog width and 600dp converted to pixels.
		dialog.show()
		val DISABLE_SCREEN_Y = 600
		content.minimumWidth = screenWidth / 5 * 4
		LayoutHelper.setDialogSize(
			this,
			dialog,
			DeviceHelper.getDialogWidth(this),
			LayoutHelper.dpToPx(density, DISABLE_SCREEN_Y)
		)

		// Enter on key-down saves non-empty text and dismisses the dialog. It hides the keyboard
		// and consumes the key even when the text is empty. All other keys return false so the
		// EditText still handles them.
		input.setOnKeyListener { _, keyCode, pEvent ->
			if (pEvent.action == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					val inputText = input.text.toString()
					if (inputText.isNotEmpty()) {
						saveAppointment(inputText, mode)
						dialog.dismiss()
					}
					KeyboardHelper.hideKeyboard(this, input)
					return@setOnKeyListener true
				}
			}
			false
		}
	}

	// The adder is hidden when the screen was opened from the diary or life views
	fun shouldShowAdder(): Boolean {
		// It is also false after setFeatureEnabled(false). setupAdder and setupViews both skip
		// their adder work in that case.
		return isFeatureEnabled && origin != "DF" && origin != "DF_Edit" && origin != "myLife"
	}

	fun showSearchDialog() {
		val dialog = SearchDialog(this, screenWidth)
		val title: String = getString(R.string.search)
		dialog.setup(title, "", { a: Any? -> onSearchInput(dialog, a) }, null)
		dialog.show()
	}

	/**
	 * Back closes an open adder input first. Only a second back, with the input closed, finishes
	 * the activity.
	 */
	open fun handleBack() {
		if (adder!!.isInputOpen()) {
			adder!!.close(false, true)
			onAdderVisible(false, true)
			return
		}
		finish()
	}

	fun focusAndShowKeyboard(ettext: EditText) {
		ettext.requestFocus()
		// The keyboard request is passed a 200 delay, so the focus requested above is in place
		// first.
		KeyboardHelper.showKeyboard(this, ettext, 200)
	}

	/**
	 * The callback is created enabled and tied to this activity's lifecycle, so every back press
	 * goes to handleBack.
	 */
	fun registerBackHandler() {
		val callback = object : OnBackPressedCallback(true) {
			override fun handleOnBackPressed() {
				handleBack()
			}
		}
		onBackPressedDispatcher.addCallback(this, callback)
	}

	open fun onSearchShown() {}

	/**
	 * The picker opens at the current hour and minute. Confirming stores the time and the all-day
	 * flag, then creates the appointment with the same mode.
	 */
	fun showTimePicker(mode: String) {
		val listener = object : TimeListener {
			override fun onTimeSet(selectedHour: Int, selectedMinute: Int, isAllDay: Boolean) {
				hour = selectedHour
				minute = selectedMinute
				setAllDay(isAllDay)
				createAppointment(mode)
			}
		}
		val pickerDensity = resources.displayMetrics.density
		TimePicker(this, helper!!, listener, inflater!!, screenWidth, pickerDensity).show(hour, minute, false, true)
	}

	/**
	 * Called with "newtask" on the UI thread after createTaskAsync has saved a task.
	 */
	abstract fun onItemAdded(type: String)

	open fun onAdderReset() {
	}

	fun openCalendarScreen() {
		val j = Intent(this, _Calendar::class.java)

		if (isSyncing) {
			val b: Bundle = Bundle()
			b.putString("isSyncing", "true")

			j.putExtras(b)
		}
		startActivity(j)
	}

	open fun onSyncChanged(b: Boolean) {
	}

	/**
	 * A null row id is sent as "". The editor always gets "Dump" as its origin, and its result
	 * comes back through appointmentLauncher.
	 */
	fun openAppointmentEditor(rowId: String?) {
		isEditing = true
		var rowId = rowId
		if (rowId == null) rowId = ""
		val i = Intent(this, EditAppointment::class.java)
		val b = Bundle()
		b.putString("RowId", rowId)
		b.putString("origin", "Dump")
		i.putExtras(b)
		appointmentLauncher.launch(i)
	}

	/**
	 * Example: mode "touchDailyAllDay" forces all-day and passes true as the second argument when
	 * the provider path is used. The new id is stored in lastMode and onSyncChanged(true) is
	 * called. Any unrecognised mode, "" included, opens the new appointment in the editor instead.
	 */
	open fun createAppointment(mode: String) {
		var z = allDay
		if (mode == "touchDailyAllDay") {
			z = true
		}
		val s: String = if (useCalendarProvider) {
			createCalendarEvent(z, mode == "touchDaily" || mode == "touchDailyAllDay")
		} else {
			createDbAppointment(z)
		}
		syncHelper!!.notifyAppointment(s)
		syncHelper!!.commitChanges()
		// Pending items collected in the adder are saved against the new id, labelled with the
		// local source or the provider's source name, and then cleared so they are not saved
		// twice.
		if (adder!!.hasPendingItems()) {
			val providerSource = CalendarSource.getSourceName()
			val source = if (!useCalendarProvider) TaskDatabase.LOCAL_SOURCE else providerSource
			syncHelper!!.savePendingItems(adder!!.getPendingItems(), s, source)
			adder!!.clearPendingItems()
		}
		when (mode) {
			"touchMoWe" -> {
				lastMode = s
				onAdderReset()
			}
			"touchDailyAllDay", "touchDaily" -> {
				lastMode = s
				onSyncChanged(true)
			}
			else -> openAppointmentEditor(s)
		}
	}

	fun openCategoryEditor(rowId: String) {
		val i = Intent(this, EditCategory::class.java)
		val b = Bundle()
		b.putString("RowId", rowId)
		i.putExtras(b)
		categoryLauncher.launch(i)
	}

	/**
	 * Builds the start from the working fields and adds the default duration through
	 * Logger.addMinutes. For example, if that duration is 60, a 09:00 start gives endTime "10:00".
	 * For all-day entries only the first 10 characters ("yyyy-MM-dd") of the start and end strings
	 * that come back from Logger.toUtc are kept. The result is the database row id as a string.
	 */
	open fun createDbAppointment(allDay: Boolean): String {
		val start = Logger.formatDate(year, month, day, hour, minute, 0, "yyyy-MM-dd HH:mm:ss")
		val startClock = Logger.formatDate(year, month, day, hour, minute, 0, "HH:mm")
		val duration = CalendarDefaults.getDefaultDuration()
		endDate = Logger.addMinutes(duration, start, "yyyy-MM-dd HH:mm:ss", false)
		endTime = Logger.addMinutes(duration, startClock, "HH:mm", false)
		var startUtc = Logger.toUtc(start, "yyyy-MM-dd HH:mm:ss")
		val startClockUtc = Logger.toUtc(startClock, "HH:mm")
		var endUtc = Logger.toUtc(endDate, "yyyy-MM-dd HH:mm:ss")
		val endClockUtc = Logger.toUtc(endTime, "HH:mm")
		val calendarKey = db!!.getAppointmentCalendar()
		if (allDay) {
			startUtc = startUtc.substring(0, 10)
			endUtc = endUtc.substring(0, 10)
		}
		val strRowId: String = db!!.createAppointment(
			eventTitle, "", "Appointment", "", "", startUtc, startClockUtc, endClockUtc, endUtc,
			description, "", "x", "", "false", "false", "false", "false", "false", "false", "false",
			"", "", "", "", currentDate, helper!!.getCalendarDefault(calendarKey),
			helper!!.getCalendarDefaultExtra(calendarKey), null, true, "", ""
		).toString()
		syncHelper!!.markChanged(strRowId, CloudSync.CloudDataType.APPOINTMENTS)
		// Reports the new local row to the sync manager with the possibly trimmed start string and
		// the default clock.
		syncManager!!.onLocalAppointmentCreated(strRowId, eventTitle, startUtc, allDay, ClockProvider.getDefault())
		return strRowId
	}

	/**
	 * A null row id is sent as "". The result comes back through goalLauncher.
	 */
	open fun openGoalEditor(rowId: String?) {
		var rowId = rowId
		if (rowId == null) rowId = ""
		val i = Intent(this, EditGoal::class.java)
		val b = Bundle()
		b.putString("RowId", rowId)
		i.putExtras(b)
		goalLauncher.launch(i)
	}

	/**
	 * Times are in milliseconds. An all-day event ends 86,400,000 ms (24 hours) after its start.
	 */
	open fun createCalendarEvent(allDay: Boolean, flag: Boolean): String {
		val start = Logger.toMillis(year, month, day, hour, minute, 0, 0)
		var end = Logger.toMillis(year, month, day, hour, minute, 0, CalendarDefaults.getDefaultDuration())
		val allDayFlag: Int
		if (allDay) {
			end = 86400000L + start
			allDayFlag = 1
		} else {
			allDayFlag = 0
		}
		// The calendar is chosen in this order: the adder's calendar, then calendarId, then the
		// default. A non-null but invalid adder id skips calendarId and goes straight to
		// checkDefaultCalendar and the default lookup.
		var calId: String? = adder!!.getCalendarId()
		if (calId == null) {
			if (Logger.isValid(calendarId)) {
				calId = calendarId
			} else {
				calId = helper!!.getDefaultCalendarId()
			}
		}
		if (!Logger.isValid(calId)) {
			helper!!.checkDefaultCalendar()
			calId = helper!!.getDefaultCalendarId()
			// When no valid calendar can be found, the appointment is written to the local
			// database instead, and that row id is returned.
			if (!Logger.isValid(calId)) {
				return createDbAppointment(allDay)
			}
		}
		val provider = CalendarProviderHelper(this)
		val createdId = provider.insertEvent(provider.buildEvent(eventTitle, start, end, calId!!, allDayFlag), calId)
		Logger.log("yyy create APPOINTMENT cal_id: $calId")
		Logger.log("yyy create APPOINTMENT createdID: $createdId")
		// The returned id is the provider's event id, not a local database row.
		val strRowId = createdId.toString()
		syncHelper!!.markChanged(strRowId, CloudSync.CloudDataType.APPOINTMENTS)
		val toastText = getString(R.string.CalendarEvent) + " " + eventTitle
		val duration = Toast.LENGTH_SHORT
		val toast = Toast.makeText(this, toastText, duration)
		toast.setGravity(Gravity.BOTTOM, 0, 30)
		toast.show()
		syncManager!!.onCalendarAppointmentCreated(strRowId, eventTitle, start, ClockProvider.getDefault())
		return strRowId
	}

	/**
	 * Started without a launcher, so no result comes back from the task editor.
	 */
	fun openTaskEditor(rowId: String) {
		val i = Intent(this, EditTask::class.java)
		val b = Bundle()
		b.putString("RowId", rowId)
		i.putExtras(b)
		startActivity(i)
	}

	/**
	 * Saves the category with type "taskCategory" and marks its row id for cloud sync.
	 */
	fun saveCategory(title: String) {
		val rowId: Long = db!!.createCategory(title, "taskCategory")
		syncHelper!!.markChanged(rowId.toString(), CloudSync.CloudDataType.CATEGORIES)
	}

	fun setFeatureEnabled(q: Boolean) {
		isFeatureEnabled = q
	}

	/**
	 * The runnable goes to Logger.runInBackground. The toast, the sync mark and onItemAdded are
	 * posted back with runOnUiThread because they touch the UI. createTask runs first in the same
	 * runnable, so createdTaskId already holds this task's id when the block reads it.
	 */
	fun createTaskAsync(txt: String) {
		val runnable = Runnable {
			createTask(txt)
			runOnUiThread {
				val toast = Toast.makeText(this, getString(2131887001) + " " + txt, Toast.LENGTH_SHORT)
				toast.setGravity(Gravity.BOTTOM, 0, 30)
				toast.show()
				syncHelper!!.markChanged(createdTaskId, CloudSync.CloudDataType.TASKS)
				onItemAdded("newtask")
			}
		}
		Logger.runInBackground(runnable)
	}

	fun setupAdder() {
		if (shouldShowAdder()) {
			adder!!.setInputListener(inputListener)
		}
	}

	fun openSearch(query: String) {
		val j = Intent(this, SearchableActivity::class.java)
		j.putExtra("mysearch", query)

		startActivity(j)
	}

	fun openToDoList() {
		val j = Intent(this, ToDoList::class.java)
		startActivity(j)
	}

	fun setAllDay(z: Boolean) {
		allDay = z
	}

	/**
	 * useCalendarProvider and currentDate are taken here, so later creations use the values from
	 * setup time. The adder is forced to Task input and closed only when its input is not already
	 * open, so input restored from the saved state survives.
	 */
	open fun setupViews() {
		useCalendarProvider = helper!!.useAndroidCalendar()
		currentDate = Logger.getCurrentDate("yyyy-MM-dd HH:mm:ss", true)
		layoutMode = syncHelper!!.getLayoutMode(false)
		if (shouldShowAdder()) {
			if (!adder!!.isInputOpen()) {
				adder!!.setInputType(DrawerController.InputType.Task)
				adder!!.close(false, false)
				adder!!.setInitialized(true)
			}
			setupTaskButton()
			setupCalendarButton()
			setupSettingsButton()
			setupTopButton()
			setupDumpButton()
			setupModeButton()
			Settings.setDisplayMode(helper!!.getDisplayMode())
			Settings.setTextSize(helper!!.getTextSize())
			restoreAdderState()
		}
		lastMode = ""
	}

	/**
	 * Example: when the adder returns "NODATE" and priority -1, the task is saved as "inactive"
	 * with currentDate as its target and priority 1. Without a category the title defaults to the
	 * "undefined" string. A goal id is filled only for Goals categories.
	 */
	fun createTask(strTask: String): String {
		var strCategory = getString(R.string.undefined)
		var goalId: String = ""
		val cat = adder!!.getCategory()
		if (cat != null) {
			strCategory = cat.getTitle()
			if (cat.getType() == Category.Type.Goals) {
				goalId = cat.getGoalId()
			}
		}
		var strTargetDate: String = this.currentDate
		val strCurDate: String? = adder!!.getTargetDate()
		if (strCurDate != null && strCurDate != "NODATE") strTargetDate = strCurDate
		var prio: Int = adder!!.getPriority()
		if (prio == -1) prio = 1
		val status = if (strCurDate != null && strCurDate == "NODATE") {
			"inactive"
		} else {
			"newTask"
		}

		val createdRowId: Long = db!!.createTask(
			strTask, "", "Dump",
			status,
			prio, strCategory, goalId, "x", "", "", "", strTargetDate, false)

		createdTaskId = createdRowId.toString()
		// notifyTask is called only when the target date is valid in "yyyy-MM-dd HH:mm:ss" form.
		if (Logger.isValidDate(strTargetDate, "yyyy-MM-dd HH:mm:ss", true)) {
			syncHelper!!.notifyTask(createdTaskId, "ppp")
		}
		Logger2.debug("createTask_ createdRowId $createdTaskId")
		return createdTaskId
	}

	/**
	 * When the input is open, its current text is handed to adder.submit and nothing else happens
	 * here. Otherwise the input opens with animation.
	 */
	open fun toggleInput() {
		if (adder!!.isInputOpen()) {
			val text = adder!!.getInputView()
			val s = text?.text.toString()
			adder!!.submit(s)
			return
		}
		adder!!.showInput(true)
		onAdderVisible(true, true)
	}

	abstract fun onAdderVisible(adderVisible: Boolean, animate: Boolean)

	abstract fun onModeChanged(newMode: Boolean)

	fun setupDumpButton() {
		dumpButton = findViewById<View>(R.id.bDump) as ImageView
		val icon = Theme.getAddIcon(isEmbedded)
		val iconPressed = Theme.getAddIconPressed(isEmbedded)
		dumpButton!!.setImageResource(icon)
		adjustRightMarginForTopButton(dumpButton)
		dumpButton!!.setOnTouchListener(
			IconTouchListener(
				{ _: Any? -> onDumpButtonTouched(this) },
				null,
				icon,
				iconPressed,
				TouchListener.defaultStyle()
			)
		)
	}

	/**
	 * Applies only in embedded mode. The cast needs the view's parent to be a RelativeLayout;
	 * other layout params throw.
	 */
	fun adjustRightMarginForTopButton(view: View?) {
		if (view != null && isEmbedded) {
			val layoutParams = view.layoutParams
			(layoutParams as RelativeLayout.LayoutParams).rightMargin = LayoutHelper.dpToPx(density, 15)
		}
	}

	/**
	 * Changes only the date. hour and minute keep their values.
	 */
	open fun resetDateToNow() {
		val c = Calendar.getInstance()
		year = c[Calendar.YEAR]
		month = c[Calendar.MONTH]
		day = c[Calendar.DAY_OF_MONTH]
	}

	open fun setupCalendarButton() {
		calendarButton = findViewById<View>(R.id.bCalendar) as ImageView
		val icon = Theme.getCalendarIcon(isEmbedded)
		val iconPressed = Theme.getCalendarIconPressed(isEmbedded)
		calendarButton!!.setImageResource(icon)
		calendarButton!!.setOnTouchListener(
			IconTouchListener(
				{ _: Any? -> onCalendarButtonTouched(this) },
				null,
				icon,
				iconPressed,
				TouchListener.defaultStyle()
			)
		)
	}

	/**
	 * Writes the new priority and marks the task for cloud sync.
	 */
	open fun updateTaskPriority(prio: Int, rowId: String) {
		db!!.setTaskPriority(rowId, prio)
		syncHelper!!.markChanged(rowId, CloudSync.CloudDataType.TASKS)
	}

	open fun setupSettingsButton() {
		settingsButton = findViewById<View>(R.id.bSettings) as ImageView
		val icon = Theme.getSettingsIcon(isEmbedded)
		val iconPressed = Theme.getSettingsIconPressed(isEmbedded)
		settingsButton!!.setImageResource(icon)
		settingsButton!!.setOnTouchListener(
			IconTouchListener(
				{ _: Any? -> onSettingsButtonTouched(this) },
				null,
				icon,
				iconPressed,
				TouchListener.defaultStyle()
			)
		)
	}

	fun setupModeButton() {
		val icon = Theme.getModeIcon(isEmbedded)
		val iconPressed = Theme.getModeIconPressed(isEmbedded)
		modeButton = findViewById<View>(2131297068) as ImageView
		modeButton!!.setImageResource(icon)
		adjustRightMarginForTopButton(modeButton)
		modeButton!!.setOnTouchListener(
			IconTouchListener(
				{ _: Any? -> onModeButtonTouched(this) },
				null,
				icon,
				iconPressed,
				TouchListener.defaultStyle()
			)
		)
	}

	fun setupTopButton() {
		val icon = Theme.getSearchIcon(isEmbedded)
		val iconPressed = Theme.getSearchIconPressed(isEmbedded)
		topButton = findViewById(R.id.bTop)
		topButton!!.setImageResource(icon)
		adjustRightMarginForTopButton(topButton)
		topButton!!.setOnTouchListener(
			IconTouchListener(
				{ _: Any? -> onTopButtonTouched(this) },
				null,
				icon,
				iconPressed,
				TouchListener.defaultStyle()
			)
		)
	}

	/**
	 * Order matters here. The database is opened before Settings2 receives it. helper exists
	 * before isEmbedded, SyncManager and readIntentExtras use it. The inflater, screen width and
	 * density are set before DrawerController gets them.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		LayoutHelper.setupWindow(this)
		LayoutHelper.setupStatusBar(this)
		savedState = savedInstanceState
		db = TaskDatabase(this)
		db!!.open()
		syncHelper = ActivityHelper(this)
		val deviceHelper = DeviceHelper(this)
		registerBackHandler()
		helper = Settings2(this, db!!, deviceHelper)
		isEmbedded = helper!!.isEmbeddedMode()
		syncManager = SyncManager(this, syncHelper!!, helper!!, db!!)
		isTablet = helper!!.isTablet()
		density = resources.displayMetrics.density
		screenWidth = LayoutHelper.getScreenWidth(this)
		inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		readIntentExtras()
		startTime = helper!!.getStartTime()
		adder = DrawerController(this, syncHelper!!, db!!, inflater!!, helper!!, screenWidth, density, startTime)
		KeyboardHelper.setKeyboardListener(this) { visible: Boolean -> onAdderVisibility(visible) }
		val exceptionHandler = CoroutineExceptionHandler { _, exception ->
			exception.printStackTrace()
		}
		// SupervisorJob keeps one failed child from cancelling the others. The handler only prints
		// uncaught exceptions.
		coroutineScope = CoroutineScope(X_2.c() + SupervisorJob() + exceptionHandler)
		mainHelper = MainHelper(this, db!!, syncHelper!!, helper!!, coroutineScope!!)
	}

	override fun onDestroy() {
		// Cancelling the scope's context stops any coroutines still running in it before the
		// activity is destroyed.
		coroutineScope?.coroutineContext?.cancel()
		super.onDestroy()
	}

	override fun onPause() {
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		// Hides any keyboard left open for the adder. The adder refreshes once per raised flag,
		// and the flag is lowered right after.
		KeyboardHelper.hideKeyboard(this, adder!!.getInputView())
		if (Settings.isAdderRefreshNeeded()) {
			adder!!.refresh()
			Settings.setAdderRefreshNeeded(false)
		}
	}

	/**
	 * The keys written here are the ones restoreAdderState and restoreAdderInput read. The type is
	 * saved with toString and read back with typeFromString.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		if (adder != null) {
			outState.putBoolean("Adder_InputIsAdd", adder!!.isInputOpen())
			if (adder!!.isInputOpen()) {
				val text = adder!!.getTextInput()
				if (text != null) {
					outState.putString("Adder_Text", text.text.toString())
				}
				outState.putString("Adder_Type", adder!!.getInputType().toString())
			}
		}
	}

	override fun onStart() {
		super.onStart()
		// Runs on every start, which attaches the same listener again.
		setupAdder()
	}

	override fun onStop() {
		// Pending sync changes are committed before the activity stops.
		syncHelper!!.commitChanges()
		super.onStop()
	}

	fun setCalendarId(calendarId: String?) {
		this.calendarId = calendarId
	}

	open fun setupTaskButton() {
		taskButton = findViewById<View>(R.id.bTask) as ImageView
		val icon = Theme.getTaskIcon(isEmbedded)
		val iconPressed = Theme.getTaskIconPressed(isEmbedded)
		taskButton!!.setImageResource(icon)
		taskButton!!.setOnTouchListener(
			IconTouchListener(
				{ _: Any? -> onTaskButtonTouched(this) },
				null,
				icon,
				iconPressed,
				TouchListener.defaultStyle()
			)
		)
	}

	/**
	 * The quick modes skip the date picker and use the current year, month and day, for example
	 * the date set by showNewItemDialog. Every other mode shows the date picker, which first
	 * resets the date to today.
	 */
	fun saveAppointment(str: String, mode: String) {
		eventTitle = str
		when (mode) {
			"touchDaily", "touchDailyAllDay", "touchMoWe" -> onDatePicked(mode)
			else -> showDatePicker(mode)
		}
	}

	companion object

}
