/*
 * Manages backups of the task database from one screen. It creates backup documents through the
 * system file picker, lists backup files found in the app's external Backups folder, restores from
 * either a listed file or a picked document, and links unlisted files to database rows. Taps pass
 * through TouchListener or click listeners into confirmation dialogs, and each confirmed action
 * calls BackupPolicy and reports with a toast. Every successful restore reopens the database,
 * refreshes its cache, clears cloud caches, resets sync state and then calls refreshOrClose. The
 * lateinit fields are usable only after onCreate assigns them, and onResume rebuilds the list each
 * time the screen returns.
 */
package com.selnevik.egoTimer.MinorActivities

import actions.Action
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.Helpers.ActivityHelper
import com.selnevik.egoTimer.Helpers.ConnectivityChecker
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.ThemeColors
import com.selnevik.egoTimer.UI.TouchListener
import dialogs.ConfirmDialog
import util.BackupPolicy
import util.Logger
import java.io.File
import java.util.Calendar

class Backups : AppCompatActivity() {

    private lateinit var inflater: LayoutInflater
    private lateinit var activeHelper: ActivityHelper

    /**
     * Does the import, export and rename work. setWorking(true) is called before every restore
     * import.
     */
    private lateinit var backupManager: BackupPolicy

    private lateinit var settings: Settings2
    private lateinit var database: TaskDatabase
    /**
     * Theme text colour, read in onCreate after the layout is applied. Every row built by
     * createBackupRow uses it.
     */
    private var textColor = 0

    /**
     * The last toast shown. The code cancels it before creating a new one, so a new message hides
     * the old one instead of queueing behind it.
     */
    private var toast: Toast? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Both launchers are registered as property initializers. Registration therefore happens
     * during construction, before the activity starts, as the Activity Result API requires.
     */
    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onCreateDocumentResult(result)
    }

    private val openDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onOpenDocumentResult(result)
    }

    /**
     * Shown on entry. The dialog's callback finishes the activity through closeFromAction,
     * whatever argument it passes.
     */
    fun showBackupPrompt() {
        DialogHelper.show(this, getString(R.string.backup_prompt)) { args -> closeFromAction(args) }
    }

    /**
     * When online, this asks the system picker for a new document with a time-based suggested
     * name; offline, the picker is skipped. In both cases runBackupOffThread is then queued in the
     * background, independent of the picker's result.
     */
    private fun startBackup() {
        if (ConnectivityChecker.isOnline()) {
            // The name is built from the prefix, an extra '_', the year, '_', the month via
            // formatPart, the day, '_', and the time as HH_mm_ss. The doubled underscore after the
            // prefix is why createBackupRow strips one leading '_' after removing the prefix.
            val filename = ("isoTimer_Backup_" +
                    "_" + Logger.formatDate("yyyy",
                false
            ) +
                    "_" + activeHelper.formatPart(
                Logger.formatField(
                    Calendar.MONTH,
                    false
                ),
                false
            ) +
                    Logger.formatDate("dd",
                        false
                    ) +
                    "_" + Logger.formatDate("HH_mm_ss",
                false
            ))
            createBackupDocument(filename)
        }
        Logger.runInBackground { runBackupOffThread() }
    }

    /**
     * Rebuilds the list when isAllowed returns false for the backup action. Otherwise it opens
     * sync settings and finishes this screen. It is called from onResume and after each successful
     * backup, link or restore.
     */
    private fun refreshOrClose() {
        if (!activeHelper.isAllowed(Action.backupAction())) {
            refreshBackupList()
        } else {
            activeHelper.openSyncSettings()
            finish()
        }
    }

    /**
     * The backup command is always wired. The restore command is made visible and given a touch
     * handler only when online at setup time; otherwise it keeps its layout visibility and has no
     * handler until the activity is recreated.
     */
    private fun setupTouchListeners() {
        val slopX = ThemeColors.touchSlopX()
        val slopY = ThemeColors.touchSlopY()

        val cmdBackup = findViewById<TextView>(R.id.cmdBackup)
        ThemeColors.applyTextStyle(cmdBackup)
        cmdBackup.setOnTouchListener(TouchListener({ args -> backupFromTouch(args) }, slopX, slopY))

        val cmdRestore = findViewById<TextView>(R.id.cmdRestore)
        ThemeColors.applyTextStyle(cmdRestore)
        if (ConnectivityChecker.isOnline()) {
            cmdRestore.visibility = View.VISIBLE
            cmdRestore.setOnTouchListener(TouchListener({ args -> pickFromTouch(args) }, slopX, slopY))
        }
    }

    private fun backupFromTouch(args: kotlin.Any) {
        startBackup()
    }

    private fun pickFromTouch(args: kotlin.Any) {
        pickBackupFile()
    }

    /**
     * Runs on a background thread. The value returned by setWorking(false) goes to the UI thread,
     * where showBackupResult either refreshes or shows the backup error toast.
     */
    private fun runBackupOffThread() {
        val result = backupManager.setWorking(false)
        runOnUiThread { runShowResultOnUi(result) }
    }

    private fun runShowResultOnUi(result: Boolean) {
        showBackupResult(result)
    }

    /**
     * Any MIME type is accepted. The picked document comes back in onOpenDocumentResult.
     */
    private fun pickBackupFile() {
        Logger.logEvent("OpenBackupFromSAF")

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "*/*"
        openDocumentLauncher.launch(intent)
    }

    /**
     * Confirming renames the file through renameBackupEntry, while cancelling only dismisses.
     * rowId is empty for files that have no database row.
     */
    fun showLinkBackupDialog(rowId: String, filetitle: String, filepath: String) {
        val dialog = ConfirmDialog(this, LayoutHelper.dialogStyle(this))
        val title = getString(R.string.link_backup_prompt)
        dialog.setup(
            title,
            filetitle,
            { args -> confirmRename(rowId, filepath, dialog, args) },
            { args -> dismissRenameDialog(dialog, args) }
        )
        dialog.show()
    }

    private fun confirmRename(rowId: String, filepath: String, dialog: ConfirmDialog, args: kotlin.Any) {
        renameBackupEntry(rowId, filepath)
        dialog.dismiss()
    }

    private fun dismissRenameDialog(dialog: ConfirmDialog, args: kotlin.Any) {
        dialog.dismiss()
    }

    /**
     * The database row is updated only when renameFile returns true. On false nothing is shown and
     * the list is left unchanged.
     */
    private fun renameBackupEntry(rowId: String, filepath: String) {
        if (backupManager.renameFile(filepath)) {
            database.updateBackupRow(rowId)

            toast?.cancel()
            toast = Toast.makeText(this, getString(R.string.backup_linked), 0)
            toast?.show()
            refreshOrClose()
        }
    }

    /**
     * Restoring needs two confirmations. With preview true, the first confirm reopens this dialog
     * with preview false, and only that second confirm starts the import.
     */
    fun showRestoreDialog(filetitle: String, filepath: String, preview: Boolean) {
        val dialog = ConfirmDialog(this, LayoutHelper.dialogStyle(this))
        val title = getString(R.string.restore_prompt_accept_overwrite)
        dialog.setup(
            title,
            filetitle,
            { args -> confirmRestore(preview, filepath, filetitle, dialog, args) },
            { args -> dismissRestoreDialog(dialog, args) }
        )
        dialog.show()
    }

    private fun confirmRestore(preview: Boolean, filepath: String, filetitle: String, dialog: ConfirmDialog, args: kotlin.Any) {
        if (!preview) {
            backupIfAllowed(filepath)
        } else {
            showRestoreDialog(filetitle, filepath, false)
        }
        dialog.dismiss()
    }

    private fun dismissRestoreDialog(dialog: ConfirmDialog, args: kotlin.Any) {
        dialog.dismiss()
    }

    /**
     * Does nothing, with no message, when Logger.isBackupAllowed rejects the path. Otherwise the
     * import runs off the UI thread.
     */
    private fun backupIfAllowed(filepath: String) {
        if (!Logger.isBackupAllowed(filepath)) return
        Logger.runInBackground { runBackupTask(filepath) }
    }

    private fun runBackupTask(filepath: String) {
        backupToFile(filepath)
    }

    /**
     * Any exception while opening or importing becomes a false result. use closes the input stream
     * in both cases, and the outcome goes to onRestoreResult on the UI thread.
     */
    private fun backupToFile(filepath: String) {
        backupManager.setWorking(true)
        val result = try {
            java.io.FileInputStream(filepath).use { backupManager.importDatabase(this, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        runOnUiThread { runBackupDoneOnUi(result) }
    }

    private fun runBackupDoneOnUi(result: Boolean) {
        onRestoreResult(result)
    }

    /**
     * Stream version of showRestoreDialog, with the same two-step confirm. The dialog body is
     * empty because no file title is passed in.
     */
    fun showStreamRestoreDialog(
        inputStream: java.io.InputStream?,
        preview: Boolean
    ) {
        val dialog2 = ConfirmDialog(this, LayoutHelper.dialogStyle(this))
        val title = getString(R.string.restore_prompt_accept_overwrite)
        dialog2.setup(
            title,
            "",
            { args -> confirmStreamRestore(preview, inputStream, dialog2, args) },
            { args -> dismissStreamDialog(dialog2, args) }
        )
        dialog2.show()
    }

    private fun confirmStreamRestore(
        preview: Boolean,
        inputStream: java.io.InputStream?,
        dialog2: ConfirmDialog,
        args: kotlin.Any
    ) {
        // Unlike backupToFile, this import runs on whichever thread invokes the dialog callback,
        // not through runInBackground.
        if (!preview) {
            backupManager.setWorking(true)
            restoreFromStream(inputStream)
        } else {
            showStreamRestoreDialog(inputStream, false)
        }
        dialog2.dismiss()
    }

    private fun dismissStreamDialog(dialog2: ConfirmDialog, args: kotlin.Any) {
        dialog2.dismiss()
    }

    /**
     * The picker result arrives in onCreateDocumentResult. EXTRA_TITLE only suggests the name, and
     * the user can change it.
     */
    private fun createBackupDocument(filename: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_TITLE, filename)
        createDocumentLauncher.launch(intent)
    }

    /**
     * A cancelled pick, or a result without an intent, writes nothing.
     */
    private fun onCreateDocumentResult(result: ActivityResult) {
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) {
            writeBackupTo(data.data)
        }
    }

    /**
     * Only IOException is caught and logged here. The backup is written through the content
     * resolver to the document the user created.
     */
    private fun writeBackupTo(uri: android.net.Uri?) {
        try {
            val outputStream: java.io.OutputStream? = getContentResolver()?.openOutputStream(uri!!)
            backupManager.writeTo(outputStream)
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }
    }

    /**
     * A cancelled pick returns with no message. A missing URI or a null stream shows an error
     * toast, and an exception while opening is only logged. On success the open stream goes to the
     * first, preview, confirmation dialog.
     */
    private fun onOpenDocumentResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) return
        val data = result.data
        val fileUri = data?.data
        if (fileUri == null) {
            Toast.makeText(this, "Error", 1).show()
            return
        }
        try {
            val inputStream = contentResolver.openInputStream(fileUri)
            if (inputStream != null) {
                showStreamRestoreDialog(inputStream, true)
            } else {
                Toast.makeText(this, "Error", 1).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun backupDatabase(outputFilePath: String): Boolean {
        try {
            val databasePath =
                getDatabasePath(TaskDatabase.databaseName())

            if (databasePath != null && databasePath.exists()) {
                val outputFile = File(outputFilePath)
                backupManager.backupDatabase(this, outputFile)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Receives the outcome of backupToFile. A progress dialog, if one is set and showing, is
     * dismissed first.
     */
    private fun onRestoreResult(success: Boolean) {
        progressDialog?.let { dialog ->
            if (dialog.isShowing) dialog.dismiss()
        }

        if (success) {
            toast?.cancel()
            toast = Toast.makeText(this, getString(R.string.restore_success), 0)
            toast?.show()

            // Reopened and refreshed before refreshAfterRestore, which then clears caches and
            // resets sync state on the restored data.
            database.open()
            database.refreshCache()

            refreshAfterRestore()
        } else {
            toast?.cancel()
            toast = Toast.makeText(this, getString(R.string.restore_error), 0)
            toast?.show()
        }
    }

    /**
     * The stream is closed in finally whether the import succeeds, returns false or throws. The
     * failure toast here is not stored in the toast field, so the next message does not cancel it.
     */
    private fun restoreFromStream(inputStream: java.io.InputStream?) {
        Logger.logEvent("restoreBackupFromSAF")
        val success: Boolean = try {
            backupManager.importDatabase(this, inputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (!success) {
            Toast.makeText(this, "Backup Error", 0).show()
        } else {
            toast = Toast.makeText(this, getString(R.string.restore_success), 0)
            toast?.show()
            // As in onRestoreResult, success here reopens the database and resets caches and
            // sync state.
            database.open()
            database.refreshCache()
            refreshAfterRestore()
        }
    }

    /**
     * Clears cloud caches. If cloud sync is enabled, it sets the sync source to Cloud and moves
     * the last sync date back to a fixed early timestamp. It then resets the database's sync state
     * and refreshes or closes the screen.
     */
    private fun refreshAfterRestore() {
        clearCloudCaches()

        if (settings.isCloudEnabled()) {
            settings.setSyncSource(Settings2.SyncSource.Cloud, false)
            settings.setLastSyncDate("2010-01-01 00:00:00")
        }

        database.resetSyncState()
        refreshOrClose()
    }

    /**
     * Clears the cache for every cloud data type except the events and calendars keys, which are
     * kept.
     */
    private fun clearCloudCaches() {
        for (dataType in CloudSync.CloudDataType.values()) {
            val key = CloudSync.keyNames.keyFor(dataType)
            if (key == "isotimer_events" || key == "isotimer_calendars") continue
            database.clearCache(key)
        }
    }

    /**
     * Rows are added in two passes. The first pass adds each database backup row whose stored path
     * equals the absolute path of a file in the Backups folder, with its row id. The second pass
     * adds each remaining file whose name has one of the two backup prefixes, with an empty row
     * id. If the folder cannot be listed, the list stays empty.
     */
    private fun refreshBackupList() {
        val linearLayout_Backups =
            findViewById<ViewGroup>(R.id.linearLayout_Backups)
        linearLayout_Backups.removeAllViews()

        val usedFiles = ArrayList<File>()

        val rootF = getExternalFilesDir(null)
        val f = File(rootF, "/isoTimer/Backups/")

        val files = f.listFiles()
        if (files == null) return
        // A null cursor skips the first pass. The loop reads from the cursor's current position
        // without moving to the first row, so it relies on queryBackups returning a cursor already
        // on its first row.
        val c = database.queryBackups()
        c?.let {
            while (!it.isAfterLast) {
                val rowid = it
                    .getString(it.getColumnIndexOrThrow(TaskDatabase.COLUMN_ROW_ID))
                val fileName = it
                    .getString(it.getColumnIndexOrThrow(TaskDatabase.COLUMN_FILE_PATH))
                // A row whose stored path matches a file produces one linked row. If two rows
                // store the same path, that file appears twice.
                for (currentFile in files) {
                    val filename = currentFile.name

                    val filepath = currentFile.absolutePath
                    if (filepath == fileName) {
                        linearLayout_Backups.addView(createBackupRow(rowid, filename, filepath))
                        usedFiles.add(currentFile)
                    }
                }
                it.moveToNext()
            }
            it.close()
        }

        // Files on disk that have no database row are listed unlinked
        for (currentFile in files) {
            if (!usedFiles.contains(currentFile)) {
                val filename = currentFile.name
                if (filename.startsWith("isoTimer_Backup_") || filename.startsWith("egoTimer_Backup_")) {
                    val filepath = currentFile.absolutePath
                    linearLayout_Backups.addView(createBackupRow("", filename, filepath))
                }
            }
        }
    }

    /**
     * For example, a name made of isoTimer_Backup_ followed by _yyyy_MMdd_HH_mm_ss loses the
     * prefix and then the leading '_', leaving yyyy_MMdd_HH_mm_ss as the shown title.
     */
    private fun createBackupRow(rowId: String, filetitle: String, filepath: String): View {
        var filetitle = filetitle
        val view = inflater.inflate(R.layout.backup_entry, null)
        val txtBackup = view.findViewById<TextView>(R.id.txtBackup)
        val cmdLinkBackup =
            view.findViewById<View>(R.id.cmdLinkBackup)

        filetitle = if (filetitle.startsWith("isoTimer_Backup_")) {
            filetitle.replace("isoTimer_Backup_", "")
        } else if (filetitle.startsWith("egoTimer_Backup_")) {
            filetitle.replace("egoTimer_Backup_", "")
        } else {
            filetitle

        }

        if (filetitle[0] == '_') {
            filetitle = filetitle.substring(1)
        }

        txtBackup.text = filetitle
        txtBackup.setTextColor(textColor)

        val finalFiletitle = filetitle
        // Tapping the title opens the restore dialog in preview mode. The link button exists only
        // in layouts that define it, hence the null check.
        txtBackup.setOnClickListener { v -> onRestoreClicked(finalFiletitle, filepath, v) }
        if (cmdLinkBackup != null) {
            cmdLinkBackup.setOnClickListener { v ->
                onLinkClicked(
                    rowId,
                    finalFiletitle,
                    filepath,
                    v
                )
            }
        }
        return view
    }

    private fun onRestoreClicked(filetitle: String, filepath: String, v: View) {
        showRestoreDialog(filetitle, filepath, true)
    }

    private fun onLinkClicked(rowId: String, filetitle: String, filepath: String, v: View) {
        showLinkBackupDialog(rowId, filetitle, filepath)
    }

    /**
     * Success calls refreshOrClose. Failure shows the backup error toast and leaves the screen as
     * it is.
     */
    private fun showBackupResult(result: Boolean) {
        if (result) {
            refreshOrClose()
        } else {
            toast?.cancel()
            toast = Toast.makeText(this, getString(R.string.backup_error), 0)
            toast?.show()
        }
    }

    private fun closeFromAction(args: kotlin.Any) {
        closeScreen()
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * The helpers, the backup manager and the database are created before setContentView and
     * showBackupPrompt. The database is opened here and again after each successful restore.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activeHelper = ActivityHelper(this)

        settings = Settings2(this)
        inflater = LayoutInflater.from(this)
        backupManager = BackupPolicy(this)
        database = TaskDatabase(this)
        database.open()

        requestedOrientation = settings.getOrientation()

        setContentView(R.layout.backup_main)

        // The root scroll view receives the layout first, then the theme background, then the
        // settings binding.
        val rootView = findViewById<ViewGroup>(R.id.ScrollView01)
        LayoutHelper.applyLayout(this, rootView)
        textColor = ThemeColors.textColor()

        val bg = findViewById<ViewGroup>(R.id.ScrollView01)
        bg.setBackgroundResource(Theme.backgroundResource())

        LayoutHelper.bindSettings(bg, settings, this)
        showBackupPrompt()

        setupTouchListeners()
    }

    override fun onPause() {
        super.onPause()
        LayoutHelper.detach(this)
    }

    /**
     * Each time the activity resumes, including on return from the system pickers, the list is
     * rebuilt or the screen is closed.
     */
    override fun onResume() {
        super.onResume()
        LayoutHelper.attach(this)
        refreshOrClose()
    }

    companion object
}
