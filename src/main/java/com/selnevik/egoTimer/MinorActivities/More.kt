package com.selnevik.egoTimer.MinorActivities

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.work.Data
import com.selnevik.egoTimer.AppController
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.Cloud.pushCloudDelete
import com.selnevik.egoTimer.Helpers.AdHelper
import com.selnevik.egoTimer.Helpers.BiometricHelper
import com.selnevik.egoTimer.Helpers.DeviceUtils
import com.selnevik.egoTimer.Helpers.AppPrefs
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.SideActivities.About
import com.selnevik.egoTimer.SideActivities.ImportExport
import com.selnevik.egoTimer.EgoTimerDatabase
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.ThemeColors
import com.selnevik.egoTimer.UI.TouchListener
import com.selnevik.egoTimer.myLife
import dialogs.ConfirmDialog
import dialogs.InputDialog
import dialogs.ListDialog
import features.ActionKeys
import items.ItemCursor
import notes.NoteTags
import com.selnevik.egoTimer.Helpers.CommonUtils

class More : AppCompatActivity() {
    private var density: Float = 0F

    private lateinit var database: EgoTimerDatabase
    private lateinit var settings: AppPrefs
    private lateinit var syncHelper: AppController

    private var normalBg: Int = 0
    private var accentBg: Int = 0
    private var pressedColor: Int = 0
    private var textColor: Int = 0

    private var dialogTheme: Int = 0
    private var isTablet: Boolean = false

    private var startPage: Int = 0

    companion object {
        var narrowWidth: Int = 200
            private set

        var wideWidth: Int = 300
            private set

        var smallTextSize: Float = 14f
            private set

        var largeTextSize: Float = 18f
            private set
    }

    private fun setupImportExportButton() {
        val btnImportExport: TextView = findViewById(R.id.btnImportExport)
        btnImportExport.setBackgroundResource(normalBg)
        btnImportExport.setTextColor(textColor)
        btnImportExport.setOnTouchListener(TouchListener({ openImportExport() }, normalBg, pressedColor))
        applyButtonLayout(btnImportExport)
    }

    private fun setupFeedbackButton() {
        val btnSendFeedback: TextView = findViewById(R.id.btnSendFeedback)
        btnSendFeedback.setBackgroundResource(normalBg)
        btnSendFeedback.setTextColor(textColor)
        btnSendFeedback.setOnTouchListener(TouchListener({ openFeedback() }, normalBg, pressedColor))
        applyButtonLayout(btnSendFeedback)
    }

    private fun setupMyLifeButton() {
        val btnSync: TextView = findViewById(R.id.btnMyLife)
        btnSync.setBackgroundResource(accentBg)
        btnSync.setTextColor(textColor)
        
        btnSync.setOnTouchListener(TouchListener({
            // A pending action key makes the tap cancel the pending action instead of opening the
            // screen, so a second tap does not start a new action.
            if (!syncHelper.shouldMonetize(ActionKeys.myLife())) {
                openMyLife()
            } else {
                syncHelper.openFreemium()
            }
        }, accentBg, pressedColor))
        applyButtonLayout(btnSync)
    }

    private fun applyButtonLayout(button: TextView) {
        // The cast assumes every button sits directly inside a LinearLayout; any other parent
        // throws ClassCastException.
        val params = button.layoutParams as LinearLayout.LayoutParams
        if (isTablet) {
            // Widths are given in dp and converted by LayoutHelper.pixels; text sizes are in sp so
            // they follow the user's font scale.
            params.width = LayoutHelper.pixels(this, wideWidth)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize)
        } else {
            params.width = LayoutHelper.pixels(this, narrowWidth)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize)
        }
        button.layoutParams = params
    }

    fun setupExportButton() {
        val btnExport: TextView = findViewById(R.id.btnExport)
        btnExport.setBackgroundResource(accentBg)
        btnExport.setTextColor(textColor)
        
        btnExport.setOnTouchListener(TouchListener({
            if (!syncHelper.shouldMonetize(ActionKeys.export())) {
                showExportOptions()
            } else {
                syncHelper.openFreemium()
            }
        }, null, accentBg, pressedColor, TouchListener.DefaultTouchParams.create()))
        applyButtonLayout(btnExport)
    }

    private fun hideImageViews() {
        val imgProductLogo: ImageView = findViewById(R.id.imgProductLogo)
        val imgDeveloperLogo: ImageView = findViewById(R.id.imgDeveloperLogo)

        imgProductLogo.visibility = View.GONE
        imgDeveloperLogo.visibility = View.GONE
    }

    private fun applyMargins() {
        // A custom layout forces the tablet sizing in applyButtonLayout, so this must run before
        // refreshButtons, which onResume calls after onCreate.
        if (settings.isTablet()) {
            isTablet = true

            // Wide screens get 160 dp side margins and the rest 50 dp, converted with the density
            // read in onCreate, so applyMargins must run after density is set.
            val margins = if (DeviceUtils.isTablet(this)) dpToPx(160) else dpToPx(50)

            val lineImport: View = findViewById(R.id.lineImport)
            val lineSendFeedback: View = findViewById(R.id.lineSendFeedback)

            val importParams = lineImport.layoutParams as LinearLayout.LayoutParams
            val feedbackParams = lineSendFeedback.layoutParams as LinearLayout.LayoutParams

            importParams.leftMargin = margins
            feedbackParams.leftMargin = margins

            importParams.rightMargin = margins
            feedbackParams.rightMargin = margins

            lineImport.layoutParams = importParams
            lineSendFeedback.layoutParams = feedbackParams
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LayoutHelper.setup(this)
        LayoutHelper.setupWindow(this)

        database = EgoTimerDatabase(this)
        // A transaction is opened as soon as the database is created, before AppPrefs and
        // ActivityHelper receive it.
        database.open()
        settings = AppPrefs(this, database)
        syncHelper = AppController(this, database, settings)

        requestedOrientation = settings.getOrientationCode()

        accentBg = R.drawable.buttons_selector_dark
        normalBg = ThemeColors.normal()
        // The drawable assigned two lines up is always overwritten here, so accent and normal
        // buttons end up with the same background.
        accentBg = normalBg
        pressedColor = ThemeColors.pressed()

        textColor = ThemeColors.text()

        density = this.resources.displayMetrics.density

        // The content view must be set before any findViewById below; applyMargins and the
        // background lookup depend on it.
        setContentView(R.layout.activity_more)

        val root = findViewById<ViewGroup>(R.id.container)
        LayoutHelper.applyPadding(this, root)

        applyMargins()

        showWelcomeDialog()

        dialogTheme = LayoutHelper.themeId(this)

        val activeTheme = Theme.backgroundRes()

        findViewById<View>(R.id.container).setBackgroundResource(activeTheme)

        startPage = 0
        // The ad is shown only when syncHelper allows it for page 0 and the device is online.
        if (syncHelper.isSettingEnabled(startPage)) {
            if (DeviceUtils(this).isOnline()) {
                syncHelper.openFreemium()
            }
        }
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()

        refreshButtons()
    }

    fun showWelcomeDialog() {
        DialogHelper.show(this, getString(R.string.more), { closeScreen() })
    }

    private fun openMyLife() {
        val intent = Intent(this, myLife::class.java)
        startActivity(intent)
    }

    /**
     * Runs on every resume so button labels and listeners reflect settings changed in screens
     * opened from here, such as sync state.
     */
    private fun refreshButtons() {
        setupMyLifeButton()
        setupBackupButton()
        setupImportExportButton()

        setupExportButton()
        setupSyncButton()

        setupFeedbackButton()

        hideImageViews()

        setupAboutButton()
    }

    private fun setupBackupButton() {
        val btnRecoverData: TextView = findViewById(R.id.btnRecoverData)
        btnRecoverData.setBackgroundResource(normalBg)
        btnRecoverData.setTextColor(textColor)
        btnRecoverData.setOnTouchListener(TouchListener({
            CommonUtils.log("ON CLICK BACKUP")
            if (!syncHelper.shouldMonetize(ActionKeys.backup())) {
                openBackups()
            } else {
                syncHelper.openFreemium()
            }
        }, normalBg, pressedColor))
        applyButtonLayout(btnRecoverData)
    }

    private fun setupAboutButton() {
        val btnAbout: TextView = findViewById(R.id.btnAbout)
        btnAbout.setBackgroundResource(normalBg)
        btnAbout.setTextColor(textColor)
        btnAbout.setOnTouchListener(TouchListener({ openAbout() }, normalBg, pressedColor))
    }

    private fun openBackups() {
        val intent = Intent(this, Backups::class.java)
        startActivity(intent)
    }

    private fun openAbout() {
        val intent = Intent(this, About::class.java)
        startActivity(intent)
    }

    private fun openImportExport() {
        val intent = Intent(this, ImportExport::class.java)
        startActivity(intent)
    }

    fun setupSyncButton() {
        val btnSync: TextView = findViewById(R.id.btnSync)
        btnSync.setBackgroundResource(accentBg)
        btnSync.setTextColor(textColor)
        val syncCode = settings.getAppPassword()
        // The label is "sync" when not synced or when a sync code exists, and "backup" only when
        // synced with an empty or null code; startSyncFlow branches on the same two conditions.
        if (!settings.isAutoSyncCloud()) {
            btnSync.text = getString(R.string.sync_data)
        } else if (syncCode != null && syncCode.isNotEmpty()) {
            btnSync.text = getString(R.string.sync_data)
        } else {
            btnSync.text = getString(R.string.backup_data)
        }

        btnSync.setOnTouchListener(TouchListener({
            if (!syncHelper.shouldMonetize(ActionKeys.sync())) {
                startSyncFlow()
            } else {
                syncHelper.openFreemium()
            }
        }, null, accentBg, pressedColor, TouchListener.DefaultTouchParams.create()))
        applyButtonLayout(btnSync)
    }

    /**
     * Mirrors the label logic in setupSyncButton: the first two cases clear the sync state, and
     * only the "backup" case goes on to authentication.
     */
    fun startSyncFlow() {
        val syncCode = settings.getAppPassword()
        if (!settings.isAutoSyncCloud()) {
            runSyncWithPrompt()
        } else if (syncCode != null && syncCode.isNotEmpty()) {
            runSyncWithPrompt()
        } else {
            authenticate()
        }
    }

    private fun authenticate() {
        val executor = ContextCompat.getMainExecutor(this)
        val helper = BiometricHelper(this, executor)

        // With biometrics available, success turns cloud sync on and failure does nothing; without
        // them the user falls back to entering a sync code.
        if (helper.canAuthenticate()) {
            helper.authenticate(
                {
                    settings.setAutoSyncCloud(true)
                    findViewById<TextView>(R.id.btnSync).text = getString(R.string.sync_data)
                },
                { }
            )
            return
        }

        promptSyncCode()
    }

    private fun showCodeEntryDialog() {
        val inputDialog = InputDialog(this, dialogTheme)
        val title = getString(R.string.enter_sync_code)
        val hint = getString(R.string.empty_hint)

        // The dialog hands back the entered strings as an Array<String>; index 0 is the code and
        // index 1 its confirmation.
        val onOk = { edits: Any? ->
            @Suppress("UNCHECKED_CAST")
            val pair = edits as Array<String>
            val code = pair[0]
            val confirmation = pair[1]

            if (CommonUtils.isNotEmpty(code) && CommonUtils.isNotEmpty(confirmation)) {
                // The code is saved only when both entries match; a mismatch keeps the dialog open
                // and shows an error.
                if (code == confirmation) {
                    saveSyncCode(code)
                    inputDialog.dismiss()
                } else {
                    inputDialog.showError()
                }
            }
        }

        inputDialog.build(title, hint, onOk, null)
        inputDialog.show()
    }

    private fun showSyncCodeDialog() {
        val inputDialog = InputDialog(this, dialogTheme)
        val title = getString(R.string.enter_synccode)
        val hint = ""

        val onOk = { edits: Any? ->
            @Suppress("UNCHECKED_CAST")
            val pair = edits as Array<String>
            val code = pair[0]
            if (CommonUtils.isNotEmpty(code)) {
                if (settings.isAppPassword(code)) {
                    showBackupOptions()
                } else {
                    Toast.makeText(this, getString(R.string.sync_code_unknown), Toast.LENGTH_SHORT).show()
                }
                // The dialog closes whether or not the code is recognised; an unknown code only
                // shows a toast.
                inputDialog.dismiss()
            }
        }

        inputDialog.build(title, hint, onOk, null)
        inputDialog.show()
    }

    private fun showExportOptions() {
        val options: Array<String> = arrayOf(
                getString(R.string.tasks),
                getString(R.string.diary),
                getString(R.string.appointments),
                getString(R.string.work),
                getString(R.string.notes)
        )

        val listDialog = ListDialog(this)
        val title = getString(R.string.export_options)

        // Choices are matched by their displayed string, not by index, so reordering the options
        // array does not change which handler runs.
        val onChoose = { which: Int? ->
            val selectedIndex = which!!
            if (options[selectedIndex] == getString(R.string.tasks)) {
                // Passing 1 shows the first confirmation; its Yes re-opens the same dialog with 2,
                // and only the second Yes performs the change.
                confirmTasksReset(1)
            } else if (options[selectedIndex] == getString(R.string.diary)) {
                confirmDiaryReset(1)
            } else if (options[selectedIndex] == getString(R.string.appointments)) {
                confirmAppointmentsReset(1)
            } else if (options[selectedIndex] == getString(R.string.work)) {
                confirmWorkReset(1)
            } else if (options[selectedIndex] == getString(R.string.notes)) {
                confirmNotesReset(1)
            }
            listDialog.dismiss()
        }

        listDialog.create(title, options, onChoose).show()
    }

    private fun showBackupOptions() {
        val options = arrayOf(
                getString(R.string.replace_sync_code),
                getString(R.string.clear_sync_code)
        )

        val listDialog = ListDialog(this)

        val onChoose = { which: Int? ->
            val selectedIndex = which!!
            if (options[selectedIndex] == getString(R.string.replace_sync_code)) {
                showCodeEntryDialog()
            } else if (options[selectedIndex] == getString(R.string.clear_sync_code)) {
                clearSyncCode()
            }
            listDialog.dismiss()
        }

        val title = ""
        listDialog.create(title, options, onChoose).show()
    }

    fun closeScreen() {
        finish()
    }

    // Clears the sync state through the dispatcher
    private fun runSyncWithPrompt() {
        AdHelper.dispatcher.dispatch(::clearSyncState, this, settings)
    }

    private fun promptSyncCode() {
        val syncCode = settings.getAppPassword()
        if (syncCode != null && syncCode.isNotEmpty()) {
            showSyncCodeDialog()
        } else {
            showCodeEntryDialog()
        }
    }

    private fun saveSyncCode(code: String) {
        settings.setAppPassword(code)
        val copyToast = Toast.makeText(this, getString(R.string.synccode_set), Toast.LENGTH_SHORT)
        // Shown 30 px above the bottom edge of the screen.
        copyToast.setGravity(Gravity.BOTTOM, 0, 30)
        copyToast.show()
        findViewById<TextView>(R.id.btnSync).text = getString(R.string.sync_data)
    }

    private fun clearSyncCode() {
        // Clearing writes an empty string, which promptSyncCode treats the same as no code.
        settings.setAppPassword("")
    }

    /**
     * Turns cloud sync off and blanks the code, so the next tap on the button takes the
     * authenticate path.
     */
    private fun clearSyncState() {
        settings.setAutoSyncCloud(false)
        settings.setAppPassword("")
        findViewById<TextView>(R.id.btnSync).text = getString(R.string.backup_data)
    }

    fun confirmTasksReset(starttype: Int) {
        val confirmDialog = ConfirmDialog(this, LayoutHelper.themeId(this))
        val title = getString(R.string.confirm_reset_tasks)
        val line1 = getString(R.string.clear_all_data)
        val message = "$title $line1"

        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (starttype == 1) {
                confirmTasksReset(2)
            } else if (starttype == 2) {
                runCalendarSwitch()

                cacheTitlesFromCursor()
                if (settings.isAutoSyncCloud()) {
                    showCloudSyncProgress(CloudSync.CloudDataType.TASKS)
                }
            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.build("", message, onYes, onNo)
        confirmDialog.show()
    }

    private fun cacheTitlesFromCursor() {
        val cursor = database.queryTitles()
        // Reads from the cursor's current position until it is past the end; a null cursor throws
        // here. A null title is cached as an empty string.
        while (!cursor!!.isAfterLast) {
            var title = cursor.getString(cursor.getColumnIndexOrThrow(EgoTimerDatabase.TITLE_COLUMN))
            if (title == null) {
                title = ""
            }
            // Caches every title with a fixed timestamp earlier than any real sync time.
            database.cacheTitle(title, "2010-01-01 00:00:00")
            cursor.moveToNext()
        }
        cursor.close()
    }

    fun confirmWorkReset(starttype: Int) {
        val confirmDialog = ConfirmDialog(this, LayoutHelper.themeId(this))
        val title = getString(R.string.confirm_reset_work)
        val line1 = getString(R.string.clear_all_data)
        val message = "$title $line1"

        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (starttype == 1) {
                confirmWorkReset(2)
            } else if (starttype == 2) {
                runNotesSwitch()

                if (settings.isAutoSyncCloud()) {
                    showCloudSyncProgress(CloudSync.CloudDataType.NOTES)
                }
            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.build("", message, onYes, onNo)
        confirmDialog.show()
    }

    private fun confirmNotesReset(starttype: Int) {
        val confirmDialog = ConfirmDialog(this, dialogTheme)
        val title = getString(R.string.confirm_reset_notes)
        val line1 = getString(R.string.clear_all_data)
        val message = "$title $line1"

        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (starttype == 1) {
                confirmNotesReset(2)
            } else if (starttype == 2) {
                runDiarySwitch()

                val c = settings
                if (c.isAutoSyncCloud()) {
                    showCloudSyncProgress(CloudSync.CloudDataType.NOTES)
                }
            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.build("", message, onYes, onNo)
        confirmDialog.show()
    }

    fun confirmAppointmentsReset(starttype: Int) {
        val confirmDialog = ConfirmDialog(this, LayoutHelper.themeId(this))
        val title = getString(R.string.confirm_reset_appointments)
        val line1 = getString(R.string.clear_all_data)
        val message = "$title $line1"
        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (starttype == 1) {
                confirmAppointmentsReset(2)
            } else if (starttype == 2) {
                runTasksSwitch()

                refreshDataStore()

                if (settings.isAutoSyncCloud()) {
                    showCloudSyncProgress(CloudSync.CloudDataType.NOTES)
                }
            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.build("", message, onYes, onNo)
        confirmDialog.show()
    }

    private fun refreshDataStore() {
        database.reloadStore()
    }

    private fun cacheNamesFromCursor() {
        val cursor = database.queryNames()
        while (!cursor!!.isAfterLast) {
            var name = cursor.getString(cursor.getColumnIndexOrThrow(EgoTimerDatabase.NAME_COLUMN))
            if (name == null) {
                name = ""
            }
            // Same pattern as cacheTitlesFromCursor: null names become empty strings and share the
            // fixed early timestamp.
            database.cacheName(name, "2010-01-01 00:00:00")
            cursor.moveToNext()
        }
        cursor.close()
    }

    public fun exportLocalData() {
        val cursor = ItemCursor(this)
        val c = cursor.query()
        // With a null cursor no rows are exported, but the change markers and mode flags below are
        // still applied.
        if (c != null) {
            val colId = c.getColumnIndexOrThrow("_id")
            while (!c.isAfterLast) {
                var id = c.getString(colId)
                cursor.add(CommonUtils.nullToEmpty(id))

                if (settings.isAutoSyncCloud()) {
                    // A null id is marked as an empty string, while the normalized id is what is
                    // added to the cursor.
                    database.markForSync(id ?: "")
                }

                c.moveToNext()
            }
            c.close()
        }

        database.markChanged(EgoTimerDatabase.KEY_LAST_SYNC)
        database.markChanged(EgoTimerDatabase.KEY_CLEARED)
        database.markChanged(EgoTimerDatabase.DataStoreKeys.exportKey())
        database.markChanged(EgoTimerDatabase.KEY_SYNC_ALL)

        applyModeFlags(NoteTags.current())
        syncHelper.startSyncFor(AppPrefs.SyncSource.All)
    }

    private fun performSync() {
        // Existing cloud data is re-exported; otherwise local data is reset and names are
        // re-cached.
        if (settings.isLoginEmailValid()) {
            exportLocalData()
        } else {
            runResetFlow()
            cacheNamesFromCursor()
        }
        database.notifyChanged()
    }

    public fun clearAllData() {
        // Opens a transaction, sets the clear and reset markers, then clears local data;
        // finishClear runs last.
        database.open()
        database.markChanged(EgoTimerDatabase.DataStoreKeys.clearKey())
        database.markChanged(EgoTimerDatabase.KEY_RESET)
        database.markChanged(EgoTimerDatabase.KEY_CLEARED)
        database.deleteDiaryNotes()
        database.finishClear()
    }

    public fun runResetFlow() {
        AdHelper.dispatcher.dispatch(::clearAllData, this, settings)
    }

    public fun runDiarySwitch() {
        AdHelper.dispatcher.dispatch(::switchToDiaryMode, this, settings)
    }

    public fun switchToDiaryMode() {
        database.open()
        database.deleteNonDiaryNotes()
        settings.setDiaryPassword("")
        applyModeFlags("type_diary")
        Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
    }

    public fun runTasksSwitch() {
        AdHelper.dispatcher.dispatch(::switchToTasksMode, this, settings)
    }

    public fun switchToTasksMode() {
        database.open()
        database.markAllAppointmentsDeleted()
        database.markChanged(EgoTimerDatabase.KEY_TASKS_MODE)
        database.markChanged(EgoTimerDatabase.KEY_NOTES_MODE)
        applyModeFlags(EgoTimerDatabase.MODE_TASKS)
        Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
    }

    public fun runNotesSwitch() {
        AdHelper.dispatcher.dispatch(::switchToNotesMode, this, settings)
    }

    public fun switchToNotesMode() {
        database.open()
        database.markAllAssignedTimesDeleted()
        applyModeFlags(EgoTimerDatabase.MODE_NOTES)
        Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
    }

    public fun runCalendarSwitch() {
        AdHelper.dispatcher.dispatch(::switchToCalendarMode, this, settings)
    }

    public fun switchToCalendarMode() {
        database.open()
        database.markAllTasksDeleted()

        database.markChanged(EgoTimerDatabase.KEY_CALENDAR_MODE)
        database.markChanged(EgoTimerDatabase.KEY_LAST_SYNC)
        database.markChanged(EgoTimerDatabase.DataStoreKeys.calendarKey())

        applyModeFlags(EgoTimerDatabase.MODE_CALENDAR)
        // enableCalendar runs both before and after the flags are applied.
        database.markAllTasksDeleted()
        Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
    }

    /**
     * Sets the same mode value on all four mode flags, so only one mode's value is stored at a
     * time.
     */
    private fun applyModeFlags(mode: String) {
        database.setDiaryMode(mode)
        database.setTasksMode(mode)
        database.setNotesMode(mode)
        database.setCalendarMode(mode)
    }

    fun scheduleCloudDelete(synctype: CloudSync.CloudDataType) {
        if (settings.isAutoSyncCloud()) {
            val data = Data.Builder()
            // Worker input: SyncType holds the enum name, and ALL set to "true" asks for a delete
            // of every item of that type.
            data.putString("SyncType", synctype.toString())
            data.putString("ALL", "true")
            // Enqueued under a fixed unique name, so all full cloud deletes share one work name.
            pushCloudDelete.enqueue(this, data, "pushCloud_Delete_ALL")
        }
    }

    public fun showCloudSyncProgress(synctype: CloudSync.CloudDataType) {
        val confirmDialog = ConfirmDialog(this, LayoutHelper.themeId(this))

        val txt = getString(R.string.sync_confirm)
        val runfurther = { _: Any? ->
            scheduleCloudDelete(synctype)

            if (synctype == CloudSync.CloudDataType.APPOINTMENTS) {
                // Appointments reset both the appointment and the task sync times; a task reset
                // only resets the task time. Other types only schedule the delete.
                settings.setAutoSync(AppPrefs.SyncSource.Cloud, false)

                // Setting an early fixed time should cause the next sync to fetch everything
                // again.
                settings.setLastGoogleCalendarSync("2010-01-01 00:00:00")
                settings.setLastCloudSync("2010-01-01 00:00:00")
            } else if (synctype == CloudSync.CloudDataType.TASKS) {
                settings.setAutoSync(AppPrefs.SyncSource.Cloud, false)

                settings.setLastCloudSync("2010-01-01 00:00:00")
            }
            confirmDialog.dismiss()
        }

        val onCancel = { _: Any? ->
            confirmDialog.dismiss()
        }

        // Dialogs must be built and shown on the main thread; calls from other threads are posted
        // through runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            confirmDialog.build("", txt, runfurther, onCancel)
            confirmDialog.show()
            return
        }

        try {
            runOnUiThread {
                confirmDialog.build("", txt, runfurther, onCancel)
                confirmDialog.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun confirmDiaryReset(starttype: Int) {
        val confirmDialog = ConfirmDialog(this, LayoutHelper.themeId(this))
        val title = getString(R.string.confirm_reset_diary)
        val line1 = getString(R.string.clear_all_data)
        val message = "$title $line1"
        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (starttype == 1) {
                confirmDiaryReset(2)
            } else if (starttype == 2) {
                // performSync runs off the main thread; the toast is posted back to the UI thread
                // because Toast needs it.
                Thread {
                    performSync()
                    runOnUiThread {
                       Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
                    }
                }.start()

            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.build("", message, onYes, onNo)
        confirmDialog.show()
    }

    /**
     * Rounds to the nearest pixel rather than truncating: 50 dp at density 1.5 is 75.0, plus 0.5
     * gives 75; at density 1.33 it is 66.5, plus 0.5 gives 67.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * density + 0.5f).toInt()
    }

    fun openFeedback() {
        val intent = Intent(this, Feedback::class.java)
        startActivity(intent)
    }
}
