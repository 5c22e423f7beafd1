/*
 * Builds a menu screen whose buttons open other screens, run sync-code and biometric flows, or
 * delete stored data after two confirmations. onCreate opens the database, builds AppPrefs and
 * AppController on top of it, and applies orientation, colours, padding and tablet margins.
 * onResume reopens the database and rebuilds every button through refreshButtons, so labels and
 * listeners follow the current settings each time the screen comes back. Buttons tied to a PrefKey
 * first ask syncHelper.shouldMonetize and open the freemium screen when it returns true. Each
 * export option runs a two-step confirm dialog, a database deletion and, with cloud auto-sync on,
 * an offer to queue a cloud delete.
 */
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
import com.selnevik.egoTimer.AppController
import com.selnevik.egoTimer.Backups
import com.selnevik.egoTimer.Cloud.CloudSync2
import com.selnevik.egoTimer.Cloud.pushCloudDelete
import com.selnevik.egoTimer.Feedback
import com.selnevik.egoTimer.Helpers.BiometricHelper
import com.selnevik.egoTimer.Helpers.DeviceUtils
import com.selnevik.egoTimer.Helpers.AppPrefs
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings
import com.selnevik.egoTimer.SideActivities.About
import com.selnevik.egoTimer.SideActivities.ImportExport
import com.selnevik.egoTimer.EgoTimerDatabase
import com.selnevik.egoTimer.UI.ToolbarButtons
import com.selnevik.egoTimer.UI.TouchFeedbackListener
import com.selnevik.egoTimer.UI.ViewHelpers
import com.selnevik.egoTimer.UI.ViewStyler
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog
import com.selnevik.egoTimer.UI.dialogs.TextInputDialog
import com.selnevik.egoTimer.monetization.PrefKey
import com.selnevik.egoTimer.myLife
import com.selnevik.egoTimer.Helpers.CommonUtils

class More : AppCompatActivity() {
    /**
     * Set from the display metrics in onCreate and read only by dpToPx; before that it is 0, so
     * any conversion would yield 0 pixels.
     */
    private var density: Float = 0F

    /**
     * All three are assigned in onCreate, database first, because AppPrefs and AppController are
     * both built from it; touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var database: EgoTimerDatabase
    private lateinit var settings: AppPrefs
    private lateinit var syncHelper: AppController

    /**
     * Drawable resource ids handed to setBackgroundResource and to TouchFeedbackListener, which
     * restores them after a press; 0 until onCreate fills them.
     */
    private var normalBg: Int = 0
    private var accentBg: Int = 0
    private var pressedColor: Int = 0
    private var textColor: Int = 0

    /**
     * Read once in onCreate and reused by the text-input dialogs and confirmNotesReset, while the
     * other confirm dialogs query the width again when they open.
     */
    private var displayWidth: Int = 0
    /**
     * Only applyMargins sets this, and only to true; applyButtonLayout reads it, so applyMargins
     * must run before the first refreshButtons, which onCreate-before-onResume ensures.
     */
    private var isTablet: Boolean = false

    private var startPage: Int = 0

    companion object {
        @JvmField
        var narrowWidth: Int = 200

        @JvmField
        var wideWidth: Int = 300

        @JvmField
        var smallTextSize: Float = 14f

        @JvmField
        var largeTextSize: Float = 18f
    }

    /**
     * Every setup method follows the same pattern: look up the view, set background and text
     * colour, then install a new TouchFeedbackListener, replacing the one from the previous
     * refresh.
     */
    private fun setupImportExportButton() {
        val btnImportExport: TextView = findViewById(R.id.btnImportExport)
        btnImportExport.setBackgroundResource(normalBg)
        btnImportExport.setTextColor(textColor)
        btnImportExport.setOnTouchListener(TouchFeedbackListener({ openImportExport() }, normalBg, pressedColor))
        applyButtonLayout(btnImportExport)
    }

    private fun setupFeedbackButton() {
        val btnSendFeedback: TextView = findViewById(R.id.btnSendFeedback)
        btnSendFeedback.setBackgroundResource(normalBg)
        btnSendFeedback.setTextColor(textColor)
        btnSendFeedback.setOnTouchListener(TouchFeedbackListener({ openFeedback() }, normalBg, pressedColor))
        applyButtonLayout(btnSendFeedback)
    }

    /**
     * onCreate gives accentBg the same value as normalBg, so this accent button is styled like the
     * plain ones.
     */
    private fun setupMyLifeButton() {
        val btnMyLife: TextView = findViewById(R.id.btnMyLife)
        btnMyLife.setBackgroundResource(accentBg)
        btnMyLife.setTextColor(textColor)
        
        btnMyLife.setOnTouchListener(TouchFeedbackListener({
            // shouldMonetize returning true means the feature is locked, so the freemium screen
            // opens instead of My Life.
            if (!syncHelper.shouldMonetize(PrefKey.MY_LIFE)) {
                openMyLife()
            } else {
                syncHelper.openFreemium()
            }
        }, accentBg, pressedColor))
        applyButtonLayout(btnMyLife)
    }

    /**
     * The cast assumes the button sits directly in a LinearLayout; another parent type would throw
     * ClassCastException. Example: tablet mode at density 2 gives 300 dp, about 600 px, with 18 sp
     * text.
     */
    private fun applyButtonLayout(button: TextView) {
        val params = button.layoutParams as LinearLayout.LayoutParams
        if (isTablet) {
            // Widths are given in dp and converted by ViewHelpers.dpToPixels; text sizes are in sp so
            // they follow the user's font scale.
            params.width = ViewHelpers.dpToPixels(this, wideWidth)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize)
        } else {
            params.width = ViewHelpers.dpToPixels(this, narrowWidth)
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize)
        }
        // Reassigning the params, rather than only mutating them, makes the view request a new
        // layout with the changed width.
        button.layoutParams = params
    }

    fun setupExportButton() {
        val btnExport: TextView = findViewById(R.id.btnExport)
        btnExport.setBackgroundResource(accentBg)
        btnExport.setTextColor(textColor)
        
        btnExport.setOnTouchListener(TouchFeedbackListener({
            // Same gate as the other paid buttons, keyed on CSV_EXPORT; the unlocked path opens
            // the list of data types to clear.
            if (!syncHelper.shouldMonetize(PrefKey.CSV_EXPORT)) {
                showExportOptions()
            } else {
                syncHelper.openFreemium()
            }
        }, null, accentBg, pressedColor, TouchFeedbackListener.defaultSlop))
        applyButtonLayout(btnExport)
    }

    /**
     * GONE removes both logos from layout entirely; this runs on every refresh, so any state the
     * layout file sets is overridden.
     */
    private fun hideImageViews() {
        val imgProductLogo: ImageView = findViewById(R.id.imgProductLogo)
        val imgDeveloperLogo: ImageView = findViewById(R.id.imgDeveloperLogo)

        imgProductLogo.visibility = View.GONE
        imgDeveloperLogo.visibility = View.GONE
    }

    /**
     * Does nothing unless the app setting reports tablet mode; only then do button widths switch
     * to wideWidth and the two divider lines get side margins.
     */
    private fun applyMargins() {
        if (settings.isTablet()) {
            isTablet = true

            // Two different checks: the stored setting decides whether margins apply at all, and
            // the device check picks 160 dp over 50 dp. At density 2 that is 320 px or 100 px per
            // side.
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

    /**
     * The order matters: database before AppPrefs and AppController, orientation and colours
     * before setContentView, setContentView before any findViewById, and density before
     * applyMargins, which converts dp with it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        database = EgoTimerDatabase(this)
        // The database is opened as soon as it is created, before AppPrefs and AppController
        // receive it.
        database.open()
        settings = AppPrefs(this, database)
        syncHelper = AppController(this, database, settings)

        requestedOrientation = settings.getOrientationCode()

        accentBg = R.drawable.buttons_selector_dark
        normalBg = ViewStyler.getAlphaBackground()
        // The dark selector assigned above is overwritten here, so from now on both background
        // fields hold the same resource.
        accentBg = normalBg
        pressedColor = ViewStyler.getSelectorBackground()

        textColor = Settings.getThemeTextColor()

        density = this.resources.displayMetrics.density

        setContentView(R.layout.activity_more)

        val root = findViewById<ViewGroup>(R.id.container)
        // root is the same container view that receives the settings background a few steps below.
        ViewHelpers.setHorizontalPadding(root, settings, this)

        applyMargins()

        // Sets the toolbar title to the "more" string and wires its back action to closeScreen; no
        // dialog is shown.
        showWelcomeDialog()

        displayWidth = ViewHelpers.getDisplayWidth(this)

        val background = Settings.getSettingsBackground2()

        findViewById<View>(R.id.container).setBackgroundResource(background)

        startPage = 0
        // The upgrade screen is shown only when syncHelper allows it for page 0 and the device is
        // online.
        if (syncHelper.isSettingEnabled(startPage)) {
            // Needs a DeviceUtils instance bound to this activity, unlike the static
            // DeviceUtils.isTablet used in applyMargins.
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
        // A restore in Backups closes the database under this screen; open() takes the reopened one.
        database.open()

        // Rebuilding every button here lets labels such as the sync text reflect changes made on
        // other screens or in dialogs.
        refreshButtons()
    }

    fun showWelcomeDialog() {
        ToolbarButtons.setTitle(this, getString(R.string.more), { closeScreen() })
    }

    private fun openMyLife() {
        val intent = Intent(this, myLife::class.java)
        startActivity(intent)
    }

    /**
     * About is the only button that skips applyButtonLayout, so it keeps the size given in the
     * layout file.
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
        btnRecoverData.setOnTouchListener(TouchFeedbackListener({
            // Logs each tap before the FreemiumLocked gate is checked.
            CommonUtils.log("ON CLICK BACKUP")
            if (!syncHelper.shouldMonetize(PrefKey.FreemiumLocked)) {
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
        btnAbout.setOnTouchListener(TouchFeedbackListener({ openAbout() }, normalBg, pressedColor))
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

    /**
     * Label cases: auto-sync off gives sync_data; auto-sync on with a non-empty code gives
     * sync_data; auto-sync on with a null or empty code gives backup_data.
     */
    fun setupSyncButton() {
        val btnSync: TextView = findViewById(R.id.btnSync)
        btnSync.setBackgroundResource(accentBg)
        btnSync.setTextColor(textColor)
        // A null code is treated exactly like an empty one here and in startSyncFlow.
        val syncCode = settings.getAppPassword()
        if (!settings.isAutoSyncCloud()) {
            btnSync.text = getString(R.string.sync_data)
        } else if (syncCode != null && syncCode.isNotEmpty()) {
            btnSync.text = getString(R.string.sync_data)
        } else {
            btnSync.text = getString(R.string.backup_data)
        }

        btnSync.setOnTouchListener(TouchFeedbackListener({
            if (!syncHelper.shouldMonetize(PrefKey.SYNC)) {
                startSyncFlow()
            } else {
                syncHelper.openFreemium()
            }
        }, null, accentBg, pressedColor, TouchFeedbackListener.defaultSlop))
        applyButtonLayout(btnSync)
    }

    /**
     * Mirrors the label logic in setupSyncButton: when sync is off it goes on to authentication,
     * when synced with a code it clears the sync state, and the "backup" case authenticates.
     */
    fun startSyncFlow() {
        // Settings are read at tap time, so a code saved or cleared since the last refresh decides
        // the branch.
        val syncCode = settings.getAppPassword()
        if (!settings.isAutoSyncCloud()) {
            authenticate()
        } else if (syncCode != null && syncCode.isNotEmpty()) {
            runSyncWithPrompt()
        } else {
            authenticate()
        }
    }

    /**
     * When biometrics are available, success turns cloud auto-sync on and relabels the button,
     * while failure runs an empty callback and changes nothing. Without biometrics the sync-code
     * dialogs take over.
     */
    private fun authenticate() {
        // The main executor delivers the callbacks on the UI thread, where setting the button text
        // is allowed.
        val executor = ContextCompat.getMainExecutor(this)
        val helper = BiometricHelper(this, executor)

        if (helper.canAuthenticate()) {
            helper.authenticate(
                {
                    settings.setAutoSyncCloud(true)
                    findViewById<TextView>(R.id.btnSync).text = getString(R.string.sync_data)
                },
                { }
            )
            // Returning here keeps the code prompt from also opening after a biometric attempt has
            // started.
            return
        }

        promptSyncCode()
    }

    /**
     * The cast assumes the dialog passes a String and throws ClassCastException otherwise; an
     * empty entry leaves the dialog open because dismissDialog runs only after a save.
     */
    private fun showCodeEntryDialog() {
        val inputDialog = TextInputDialog(this, displayWidth)
        val title = getString(R.string.enter_sync_code)
        val hint = getString(R.string.empty_hint)

        // The dialog hands back the entered code.
        val onOk = { edits: Any? ->
            val code = edits as String

            if (CommonUtils.isNotEmpty(code)) {
                saveSyncCode(code)
                inputDialog.dismissDialog()
            }
        }

        inputDialog.showInputDialog(title, hint, onOk, null)
        inputDialog.show()
    }

    /**
     * Checks the typed code against the stored one with isAppPassword. A match opens the replace
     * or clear choices; a mismatch shows a toast. Either way the dialog closes, but an empty entry
     * keeps it open.
     */
    private fun showSyncCodeDialog() {
        val inputDialog = TextInputDialog(this, displayWidth)
        val title = getString(R.string.enter_synccode)
        val hint = ""

        val onOk = { edits: Any? ->
            val code = edits as String
            if (CommonUtils.isNotEmpty(code)) {
                if (settings.isAppPassword(code)) {
                    showBackupOptions()
                } else {
                    Toast.makeText(this, getString(R.string.sync_code_unknown), Toast.LENGTH_SHORT).show()
                }
                inputDialog.dismissDialog()
            }
        }

        inputDialog.showInputDialog(title, hint, onOk, null)
        inputDialog.show()
    }

    /**
     * Each option starts its confirm flow at step 1, so a second confirmation always follows the
     * first.
     */
    private fun showExportOptions() {
        val options: Array<String> = arrayOf(
                getString(R.string.tasks),
                getString(R.string.diary),
                getString(R.string.appointments),
                getString(R.string.work),
                getString(R.string.notes)
        )

        val listDialog = ItemsDialog(this)
        val title = getString(R.string.export_options)

        val onChoose = { which: Any? ->
            val selectedIndex = which as Int
            if (options[selectedIndex] == getString(R.string.tasks)) {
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

        listDialog.createDialog(title, options, onChoose).show()
    }

    /**
     * Replace opens the code entry dialog; clear empties the stored code without touching the
     * auto-sync flag or the button label. The list has an empty title.
     */
    private fun showBackupOptions() {
        val options = arrayOf(
                getString(R.string.replace_sync_code),
                getString(R.string.clear_sync_code)
        )

        val listDialog = ItemsDialog(this)

        val onChoose = { which: Any? ->
            val selectedIndex = which as Int
            if (options[selectedIndex] == getString(R.string.replace_sync_code)) {
                showCodeEntryDialog()
            } else if (options[selectedIndex] == getString(R.string.clear_sync_code)) {
                clearSyncCode()
            }
            listDialog.dismiss()
        }

        val title = ""
        listDialog.createDialog(title, options, onChoose).show()
    }

    /**
     * Bound to the toolbar's back action in showWelcomeDialog.
     */
    fun closeScreen() {
        finish()
    }

    // Clears the sync state through the dispatcher
    private fun runSyncWithPrompt() {
        clearSyncState()
    }

    /**
     * With a stored code the user must first prove it in showSyncCodeDialog; with none a new code
     * is asked for directly.
     */
    private fun promptSyncCode() {
        val syncCode = settings.getAppPassword()
        if (syncCode != null && syncCode.isNotEmpty()) {
            showSyncCodeDialog()
        } else {
            showCodeEntryDialog()
        }
    }

    /**
     * setGravity places the toast at the bottom with a 30-pixel vertical offset. The label is set
     * directly instead of re-running setupSyncButton.
     */
    private fun saveSyncCode(code: String) {
        settings.setAppPassword(code)
        val copyToast = Toast.makeText(this, getString(R.string.synccode_set), Toast.LENGTH_SHORT)
        copyToast.setGravity(Gravity.BOTTOM, 0, 30)
        copyToast.show()
        findViewById<TextView>(R.id.btnSync).text = getString(R.string.sync_data)
    }

    /**
     * Only the stored code changes; the button label keeps its text until the next refreshButtons.
     */
    private fun clearSyncCode() {
        settings.setAppPassword("")
    }

    /**
     * Reached from startSyncFlow when auto-sync is on and a code exists: auto-sync is switched
     * off, the code is emptied and the label changes immediately.
     */
    private fun clearSyncState() {
        settings.setAutoSyncCloud(false)
        settings.setAppPassword("")
        findViewById<TextView>(R.id.btnSync).text = getString(R.string.backup_data)
    }

    /**
     * Two steps: a Yes at step 1 opens this dialog again with step 2, and a Yes at step 2 runs
     * runCalendarSwitch, which marks tasks deleted. Any other step value only dismisses.
     */
    fun confirmTasksReset(step: Int) {
        val confirmDialog = ConfirmDialog(this, ViewHelpers.getDisplayWidth(this))
        val title = getString(R.string.confirm_reset_tasks)
        val warning = getString(R.string.clear_all_data)
        // The shown message is the specific question and the shared warning joined by one space.
        val message = "$title $warning"

        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (step == 1) {
                confirmTasksReset(2)
            } else if (step == 2) {
                runCalendarSwitch()

                // The cloud prompt is offered only with auto-sync on, and scheduleCloudDelete
                // checks the flag again when the user confirms.
                if (settings.isAutoSyncCloud()) {
                    showCloudSyncProgress(CloudSync2.SyncTable.TASKS)
                }
            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.createDialog("", message, onYes, onNo)
        confirmDialog.show()
    }

    /**
     * The step-2 action runs runNotesSwitch, which marks all assigned times deleted, and offers
     * the cloud delete for the NOTES table.
     */
    fun confirmWorkReset(step: Int) {
        val confirmDialog = ConfirmDialog(this, ViewHelpers.getDisplayWidth(this))
        val title = getString(R.string.confirm_reset_work)
        val warning = getString(R.string.clear_all_data)
        val message = "$title $warning"

        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (step == 1) {
                confirmWorkReset(2)
            } else if (step == 2) {
                runNotesSwitch()

                if (settings.isAutoSyncCloud()) {
                    showCloudSyncProgress(CloudSync2.SyncTable.NOTES)
                }
            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.createDialog("", message, onYes, onNo)
        confirmDialog.show()
    }

    /**
     * The step-2 action runs runDiarySwitch, which deletes the non-diary notes and empties the
     * diary password, then offers the cloud delete for NOTES.
     */
    private fun confirmNotesReset(step: Int) {
        val confirmDialog = ConfirmDialog(this, displayWidth)
        val title = getString(R.string.confirm_reset_notes)
        val warning = getString(R.string.clear_all_data)
        val message = "$title $warning"

        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (step == 1) {
                confirmNotesReset(2)
            } else if (step == 2) {
                runDiarySwitch()

                if (settings.isAutoSyncCloud()) {
                    showCloudSyncProgress(CloudSync2.SyncTable.NOTES)
                }
            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.createDialog("", message, onYes, onNo)
        confirmDialog.show()
    }

    /**
     * The step-2 action runs runTasksSwitch, which marks all appointments deleted, then offers the
     * cloud delete for APPOINTMENTS.
     */
    fun confirmAppointmentsReset(step: Int) {
        val confirmDialog = ConfirmDialog(this, ViewHelpers.getDisplayWidth(this))
        val title = getString(R.string.confirm_reset_appointments)
        val warning = getString(R.string.clear_all_data)
        val message = "$title $warning"
        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (step == 1) {
                confirmAppointmentsReset(2)
            } else if (step == 2) {
                runTasksSwitch()

                if (settings.isAutoSyncCloud()) {
                    showCloudSyncProgress(CloudSync2.SyncTable.APPOINTMENTS)
                }
            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.createDialog("", message, onYes, onNo)
        confirmDialog.show()
    }

    public fun exportLocalData() {
        // Hands off to AppController with SyncSource.All; nothing on this screen waits for it to
        // finish.
        syncHelper.startSyncFor(AppPrefs.SyncSource.All)
    }

    /**
     * Called from the background thread started in confirmDiaryReset, so both branches run off the
     * UI thread.
     */
    private fun performSync() {
        // With a cloud login everything is synced again; otherwise local data is reset.
        if (settings.isLoginEmailValid()) {
            exportLocalData()
        } else {
            runResetFlow()
        }
    }

    public fun clearAllData() {
        // Each database helper below calls open() again before working, so it does not rely on
        // onResume having reopened the database.
        database.open()
        database.deleteDiaryNotes()
    }

    public fun runResetFlow() {
        clearAllData()
    }

    public fun runDiarySwitch() {
        switchToDiaryMode()
    }

    public fun switchToDiaryMode() {
        database.open()
        database.deleteNonDiaryNotes()
        settings.setDiaryPassword("")
        // Every switch method shows the same confirm_change toast once its deletion call returns.
        Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
    }

    public fun runTasksSwitch() {
        switchToTasksMode()
    }

    public fun switchToTasksMode() {
        database.open()
        database.markAllAppointmentsDeleted()
        Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
    }

    public fun runNotesSwitch() {
        switchToNotesMode()
    }

    public fun switchToNotesMode() {
        database.open()
        database.markAllAssignedTimesDeleted()
        Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
    }

    public fun runCalendarSwitch() {
        switchToCalendarMode()
    }

    public fun switchToCalendarMode() {
        database.open()
        database.markAllTasksDeleted()

        database.markAllTasksDeleted()
        Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
    }

    /**
     * Queues work only while cloud auto-sync is on, so a confirm after the flag was turned off
     * queues nothing. Both extras are strings, including "true".
     */
    fun scheduleCloudDelete(synctype: CloudSync2.SyncTable) {
        if (settings.isAutoSyncCloud()) {
            val data = Intent(this, pushCloudDelete::class.java)
            // SyncType holds the enum name, and ALL set to "true" asks for a delete of every item
            // of that type.
            data.putExtra("SyncType", synctype.toString())
            data.putExtra("ALL", "true")
            pushCloudDelete.enqueue(this, data)
        }
    }

    /**
     * Confirm queues the cloud delete. APPOINTMENTS also turns off cloud auto-sync and resets both
     * last-sync settings; TASKS turns it off and resets only the cloud one; NOTES only queues the
     * delete.
     */
    public fun showCloudSyncProgress(synctype: CloudSync2.SyncTable) {
        val confirmDialog = ConfirmDialog(this, ViewHelpers.getDisplayWidth(this))

        val txt = getString(R.string.sync_confirm)
        val onConfirm = { _: Any? ->
            scheduleCloudDelete(synctype)

            if (synctype == CloudSync2.SyncTable.APPOINTMENTS) {
                settings.setAutoSync(AppPrefs.SyncSource.Cloud, false)

                settings.setLastGoogleCalendarSync("2010-01-01 00:00:00")
                settings.setLastCloudSync("2010-01-01 00:00:00")
            } else if (synctype == CloudSync2.SyncTable.TASKS) {
                settings.setAutoSync(AppPrefs.SyncSource.Cloud, false)

                settings.setLastCloudSync("2010-01-01 00:00:00")
            }
            confirmDialog.dismiss()
        }

        val onCancel = { _: Any? ->
            confirmDialog.dismiss()
        }

        // Dialogs must be built and shown on the main thread, so calls from other threads are
        // posted with runOnUiThread instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            confirmDialog.createDialog("", txt, onConfirm, onCancel)
            confirmDialog.show()
            return
        }

        try {
            runOnUiThread {
                confirmDialog.createDialog("", txt, onConfirm, onCancel)
                confirmDialog.show()
            }
        } catch (e: Exception) {
            // A failure while posting the dialog is printed and dropped, so no dialog appears in
            // that case.
            e.printStackTrace()
        }
    }

    /**
     * Step 2 starts a new Thread for performSync so the database work does not block the UI; that
     * thread is not tied to the activity lifecycle and keeps running if the screen closes.
     */
    fun confirmDiaryReset(step: Int) {
        val confirmDialog = ConfirmDialog(this, ViewHelpers.getDisplayWidth(this))
        val title = getString(R.string.confirm_reset_diary)
        val warning = getString(R.string.clear_all_data)
        val message = "$title $warning"
        val onYes = { _: Any? ->
            confirmDialog.dismiss()

            if (step == 1) {
                confirmDiaryReset(2)
            } else if (step == 2) {
                Thread {
                    performSync()
                    runOnUiThread {
                       // Toasts need a thread with a Looper, so the message is posted back to the
                       // UI thread after performSync returns.
                       Toast.makeText(this, getString(R.string.confirm_change), Toast.LENGTH_SHORT).show()
                    }
                }.start()

            }
        }

        val onNo = { _: Any? ->
            confirmDialog.dismiss()
        }
        confirmDialog.createDialog("", message, onYes, onNo)
        confirmDialog.show()
    }

    private fun dpToPx(dp: Int): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values; for
        // example 50 dp at density 0.75 gives 37.5, plus 0.5 makes 38.
        return (dp * density + 0.5f).toInt()
    }

    fun openFeedback() {
        val intent = Intent(this, Feedback::class.java)
        startActivity(intent)
    }
}
