/*
 * Lets the user pick a record type, then writes it to CSV or reads CSV rows into the database,
 * with featureGate.shouldMonetize checks in front of both. Each flow branches on
 * DeviceUtils.isSdkAtLeast29(): newer devices use the system create and open document pickers and
 * a content stream, older ones use FileChooserActivity and exported files whose paths can then be
 * shared. A picker answers later through onActivityResult, so the chosen type is kept in
 * importType or pendingExportType before the picker is launched. ExportTask and ImportTask show a
 * progress dialog, run writeExport or importStream off the main thread, and report the outcome
 * with a toast.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.FileChooser.FileChooserActivity;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DataTransfer;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimer.Models.ModelConstants;
import com.selnevik.egoTimer.Models.exp_appointments_object;
import com.selnevik.egoTimer.Models.exp_goals_object_2;
import com.selnevik.egoTimer.Models.exp_notes_object;
import com.selnevik.egoTimer.Models.exp_tasks_object;
import com.selnevik.egoTimer.MinorActivities.More;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.PasswordDialog;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimerLight.R;
import calendar.provider.access.CalendarProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Screen for exporting the user's data to CSV and importing tasks, appointments, notes or goals
 * from CSV. It uses the legacy file chooser or the system document picker, depending on
 * DeviceUtils.isSdkAtLeast29().
 */
public class ImportExport extends Activity {

    /**
     * Request codes matched in onActivityResult; the legacy chooser uses the literal 33 instead of
     * a constant.
     */
    private static final int REQUEST_PICK_FILE = 192;
    private static final int REQUEST_CREATE_FILE = 193;

    /**
     * Replaced by a new DataTransfer at the start of each export and import, built with the
     * freshly created prefs; shareExportFiles reads the exportedPaths of the latest one.
     */
    DataTransfer csvTransfer;
    AppPrefs prefs;

    /**
     * Set from prefs.isTablet() in onCreate; when true, applyButtonSize picks the wide width and
     * the large text size.
     */
    boolean useLargeText = false;

    EgoTimerDatabase database;
    AppController featureGate;

    /**
     * Resolved in onCreate before the buttons are set up; each button uses them both as its
     * background and as the colours of its touch feedback.
     */
    int buttonBackground;
    int buttonTint;

    /**
     * Used by importAppointments only when prefs.isCalendarProviderEnabled(); otherwise
     * appointments go into the app database.
     */
    CalendarProvider calendarProvider;

    /**
     * Set by the import chooser before the picker opens and read when the picker's result arrives;
     * if the activity is recreated in between, it is back at Tasks.
     */
    ExportType importType = ExportType.Tasks;
    /**
     * Carries the export type across the ACTION_CREATE_DOCUMENT round trip; a recreated activity
     * sees the initial All instead.
     */
    ExportType pendingExportType = ExportType.All;

    private void setupImportButton() {
        final TextView btn = findViewById(R.id.btnImportCSV);
        btn.setBackgroundResource(buttonBackground);
        ViewStyler.styleSecondaryText(btn);
        // The gate is checked on each tap; when it blocks, a feature message is shown instead of
        // the type chooser.
        btn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object value) {
                if (!featureGate.shouldMonetize(PrefKey.CSV_IMPORT)) {
                    showImportChooser();
                } else {
                    featureGate.showMessageIf(ImportExport.this, true, R.string.Feature_ImportCSV);
                }
            }
        }, null, buttonBackground, buttonTint, TouchFeedbackListener.defaultSlop));
        applyButtonSize(btn);
    }

    private void setupExportButton() {
        TextView btn = findViewById(R.id.btnExportCSV);
        btn.setBackgroundResource(buttonBackground);
        ViewStyler.styleSecondaryText(btn);
        // Same gating as the import button, keyed on CSV_EXPORT.
        btn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object value) {
                if (!featureGate.shouldMonetize(PrefKey.CSV_EXPORT)) {
                    showExportChooser();
                } else {
                    featureGate.showMessageIf(ImportExport.this, true, R.string.Feature_CSVExport);
                }
            }
        }, null, buttonBackground, buttonTint, TouchFeedbackListener.defaultSlop));
        applyButtonSize(btn);
    }

    private void showImportChooser() {
        // The order must match the first four ExportType constants, because the tapped index
        // becomes ExportType.values()[index]; tapping the third row, index 2, selects Notes.
        final String[] options = new String[]{getString(R.string.Tasks),
                getString(R.string.Appointments), getString(R.string.Notes),
                getString(R.string.Goals)};
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.createDialog(getString(R.string.ImportFromCSV),
                options, new ResultListener() {
                    @Override
                    public void onResult(Object value) {
                        Integer index = (Integer) value;
                        // The gate is checked a second time here; when it blocks, the freemium
                        // screen opens instead of the file picker.
                        if (!featureGate.shouldMonetize(PrefKey.CSV_IMPORT)) {
                            // Must be stored before openFileChooser, because the result handler
                            // reads importType once the file comes back.
                            importType = ExportType.values()[index];

                            openFileChooser();
                        } else {
                            featureGate.openFreemium();
                        }
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Options are listed in ExportType ordinal order, because onExportTypeSelected turns the
     * tapped index into ExportType.values()[index]; when Diary is not listed, index 4 means All.
     * Diary is added only when the diary is enabled. All is added only when the legacy file flow
     * is used, because the document picker creates a single target file.
     */
    private void showExportChooser() {
        final List<String> optionList = new ArrayList<String>();
        optionList.add(getString(R.string.Tasks));
        optionList.add(getString(R.string.Appointments));
        optionList.add(getString(R.string.Notes));
        optionList.add(getString(R.string.Goals));
        if (prefs.isUseDiary()) {
            optionList.add(getString(R.string.Diary));
        }
        if (!com.selnevik.egoTimer.Helpers.DeviceUtils.isSdkAtLeast29()) {
            optionList.add(getString(R.string.All));
        }
        final String[] options = optionList.toArray(new String[0]);
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.createDialog(getString(R.string.ExportToCSV), options,
                new ResultListener() {
                    @Override
                    public void onResult(Object value) {
                        Integer index = (Integer) value;
                        onExportTypeSelected(index);
                        dialog.dismiss();
                    }
                }).show();
    }

    private void onExportTypeSelected(final int index) {
        if (!featureGate.shouldMonetize(PrefKey.CSV_EXPORT)) {
            // On a legacy device with the diary on, the list has six rows and index 5 maps
            // straight to ExportType.All through values().
            final ExportType type = (index == ExportType.Diary.ordinal() && !prefs.isUseDiary())
                    ? ExportType.All : ExportType.values()[index];
            // A diary or full export asks for the password first, but only when one is set. Any
            // other type, or no password, exports straight away.
            if ((type == ExportType.Diary || type == ExportType.All)
                    && CommonUtils.isNotEmpty(prefs.getDiaryPassword())) {
                // The export only starts from this callback, which runs after a correct password.
                requestDiaryPassword(new ResultListener() {
                    @Override
                    public void onResult(Object value) {
                        startExport(type);
                    }
                });
            } else {
                startExport(type);
            }
        } else {
            featureGate.showMessageIf(this, true, R.string.Feature_CSVExport);
        }
    }

    /**
     * An empty entry does nothing and leaves the dialog open. A wrong entry shows a toast, closes
     * this dialog and opens a new one with the same onAllowed, so the export waits until a correct
     * password is typed or the dialog is left.
     */
    private void requestDiaryPassword(final ResultListener onAllowed) {
        final PasswordDialog passwordDialog = new PasswordDialog(this);
        passwordDialog.createDialog(getString(R.string.PleaseEnterDiaryPassword), null,
                new ResultListener() {
                    @Override
                    public void onResult(Object value) {
                        // The first element of the returned array is the typed password.
                        String[] values = (String[]) value;
                        String userPW = values[0];
                        if (CommonUtils.isNotEmpty(userPW)) {
                            if (prefs.isDiaryPassword(userPW)) {
                                passwordDialog.dismiss();
                                onAllowed.onResult(null);
                            } else {
                                Toast.makeText(ImportExport.this, getString(R.string.WrongPassword),
                                        Toast.LENGTH_SHORT).show();
                                passwordDialog.dismiss();
                                requestDiaryPassword(onAllowed);
                            }
                        }
                    }
                }, null);
        passwordDialog.show();
    }

    /**
     * Gives the suggested document name for the picker and the name passed to the DataTransfer
     * export methods. Diary reuses the notes base with the diary flag set, Goals uses the "goals2"
     * base, and All gets the localized All label.
     */
    private String getTypeLabel(ExportType type) {
        if (type == ExportType.Tasks) {
            return csvTransfer.buildExportFileName("tasks", false);
        } else if (type == ExportType.Goals) {
            return csvTransfer.buildExportFileName("goals2", false);
        } else if (type == ExportType.Notes) {
            return csvTransfer.buildExportFileName("notes", false);
        } else if (type == ExportType.Diary) {
            return csvTransfer.buildExportFileName("notes", true);
        } else if (type == ExportType.Appointments) {
            return csvTransfer.buildExportFileName("appointments", false);
        } else if (type == ExportType.All) {
            return getString(R.string.All);
        }
        return "export1";
    }

    private void startExport(ExportType type) {
        // Replaces the AppPrefs and DataTransfer held by the activity with new instances, so the
        // export reads the current preferences.
        prefs = new AppPrefs(this);
        csvTransfer = new DataTransfer(this, featureGate, database, prefs);
        String typeExportFileName = getTypeLabel(type);

        // On API 29 and up the user first picks the target document, and the export continues in
        // exportToUri when onActivityResult gets REQUEST_CREATE_FILE.
        if (com.selnevik.egoTimer.Helpers.DeviceUtils.isSdkAtLeast29()) {
            startCreateDocument(type, typeExportFileName);
            return;
        }

        // exportedPaths is cleared before each run, so paths from an earlier export are not
        // carried into the share dialog. A null stream is passed here, unlike exportToUri, which
        // passes the stream of the picked document.
        csvTransfer.exportedPaths = new ArrayList<String>();
        new ExportTask(type, null, typeExportFileName).execute();
    }

    private void startCreateDocument(ExportType type, String fileName) {
        // Saved before launching, because the picker result arrives later through onActivityResult
        // with no type attached.
        pendingExportType = type;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("text/csv");
        // EXTRA_TITLE pre-fills the picker's file name with the getTypeLabel result.
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, REQUEST_CREATE_FILE);
    }

    /**
     * Called from onActivityResult after the create-document picker returns, with the type saved
     * earlier in pendingExportType.
     */
    private void exportToUri(ExportType type, Uri uri) {
        String typeExportFileName = getTypeLabel(type);
        OutputStream outputStream = null;
        try {
            outputStream = getContentResolver().openOutputStream(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        prefs = new AppPrefs(this);
        csvTransfer = new DataTransfer(this, featureGate, database, prefs);
        // Reset here as on the legacy path, although showSendFilesDialog returns early on these
        // devices.
        csvTransfer.exportedPaths = new ArrayList<String>();
        new ExportTask(type, outputStream, typeExportFileName).execute();
    }

    /**
     * Runs on the ExportTask background thread. Any exception is caught and becomes false, which
     * onPostExecute reports as ExportFailed; true means no export call threw.
     */
    private boolean writeExport(ExportType type, OutputStream outputStream, String typeExportFileName) {
        try {
            // All writes five sections in this order: tasks, appointments, plain notes, goals and
            // diary notes, each with the same stream and the localized All label as its name.
            if (type == ExportType.All) {
                csvTransfer.exportTasks(outputStream, typeExportFileName);
                csvTransfer.exportAppointments(outputStream, typeExportFileName);
                csvTransfer.exportNotes(false, outputStream, typeExportFileName);
                csvTransfer.exportGoals(outputStream, typeExportFileName);
                csvTransfer.exportNotes(true, outputStream, typeExportFileName);
            } else if (type == ExportType.Tasks) {
                csvTransfer.exportTasks(outputStream, typeExportFileName);
            } else if (type == ExportType.Appointments) {
                csvTransfer.exportAppointments(outputStream, typeExportFileName);
            } else if (type == ExportType.Goals) {
                csvTransfer.exportGoals(outputStream, typeExportFileName);
            } else if (type == ExportType.Notes) {
                csvTransfer.exportNotes(false, outputStream, typeExportFileName);
            } else if (type == ExportType.Diary) {
                csvTransfer.exportNotes(true, outputStream, typeExportFileName);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void showSendFilesDialog() {
        // Returns at once on API 29 and up, where the export went into a document the user picked.
        if (com.selnevik.egoTimer.Helpers.DeviceUtils.isSdkAtLeast29()) {
            return;
        }
        final ConfirmDialog dialog = new ConfirmDialog(ImportExport.this,
                ViewHelpers.getDisplayWidth(this));
        dialog.useYesNo();
        // Shows the app's external files directory with "/isoTimer/Exports/" appended; when
        // getExportDirPath falls back to "/", the message reads "//isoTimer/Exports/".
        String body = new StringBuffer().append(getString(R.string.FileLocation)).append(": ")
                .append(getExportDirPath()).append("/isoTimer/Exports/").toString();
        dialog.createDialog(
                getString(R.string.SendFilesSomewhereElse),
                body, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        // Yes shares the exported files, and No only closes the dialog.
                        shareExportFiles();
                        dialog.dismiss();
                    }
                }, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    private void onImportFinished() {
    }

    /**
     * Carries the type, target stream and file name from startExport or exportToUri. onPreExecute
     * and onPostExecute run on the main thread around the background writeExport call. An
     * AsyncTask runs once per instance, so every export builds a new ExportTask with its own
     * progress dialog.
     */
    private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        private final ProgressDialog progressDialog = new ProgressDialog(ImportExport.this);
        ExportType exportType;
        OutputStream outputStream;
        String fileName;

        ExportTask(ExportType type, OutputStream stream, String fileName) {
            this.exportType = type;
            this.outputStream = stream;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.PleaseWait));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return writeExport(exportType, outputStream, fileName);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Only a success touches the database again and offers sharing; a failure just shows
            // ExportFailed.
            if (success) {
                Toast.makeText(ImportExport.this, getString(R.string.ExportSuccessful),
                        Toast.LENGTH_LONG).show();
                database.ensureCloudIdColumns();
                showSendFilesDialog();
            } else {
                Toast.makeText(ImportExport.this, getString(R.string.ExportFailed),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Requires the button's parent to be a LinearLayout, since the layout params are cast to
     * LinearLayout.LayoutParams. The More widths are dp values converted to pixels, while the text
     * size is set in sp.
     */
    private void applyButtonSize(TextView btn) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
        float textSize;
        if (useLargeText) {
            lp.width = ViewHelpers.dpToPixels(this, More.wideWidth);
            textSize = More.largeTextSize;
        } else {
            lp.width = ViewHelpers.dpToPixels(this, More.narrowWidth);
            textSize = More.smallTextSize;
        }
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        btn.setLayoutParams(lp);
    }

    /**
     * On API 29 and up the system picker is used; older devices start FileChooserActivity with
     * request code 33.
     */
    private void openFileChooser() {
        if (com.selnevik.egoTimer.Helpers.DeviceUtils.isSdkAtLeast29()) {
            openDocumentPicker();
            return;
        }
        Intent fileExplorerIntent = new Intent(ImportExport.this, FileChooserActivity.class);
        // Unless the user prefers picking files from the SD card, the chooser is told to start at
        // "/" through the pathextra extra.
        if (prefs != null && !prefs.isChooseFilesFromSdCard()) {
            fileExplorerIntent.putExtra("pathextra", "/");
        }
        startActivityForResult(fileExplorerIntent, 33);
    }

    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Accepts any MIME type; whether the content is usable is only found out when importStream
        // parses it.
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Legacy chooser result. The absolutePath extra wins when it names an existing file, with
        // no extension check; only otherwise is the path of the returned Uri checked by
        // findCsvFile for a .csv name.
        if (requestCode == 33) {
            if (resultCode == RESULT_OK && data != null) {
                File file = null;
                if (data.hasExtra("absolutePath")) {
                    String absolutePath = data.getStringExtra("absolutePath");
                    if (CommonUtils.isNotEmpty(absolutePath)) {
                        File f = new File(absolutePath);
                        if (f.exists()) {
                            file = f;
                        }
                    }
                }
                if (file == null) {
                    file = findCsvFile(data.getData());
                }
                if (file != null) {
                    prefs = new AppPrefs(this);
                    csvTransfer = new DataTransfer(this, featureGate, database, prefs);
                    // ImportTask receives exactly one source: here the file path, with a null
                    // stream.
                    new ImportTask(file.getAbsolutePath(), null, importType).execute();
                } else {
                    Toast.makeText(this, getString(R.string.SelectedFileNoValidCSV), Toast.LENGTH_LONG)
                            .show();
                }
            }
            return;
        }

        // Document picker result: null data is ignored. The content stream is opened here on the
        // main thread and handed to ImportTask with a null path; any exception while opening is
        // only logged.
        if (requestCode == REQUEST_PICK_FILE) {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                Toast.makeText(this, getString(R.string.SelectedFileNoValidCSV), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            try {
                prefs = new AppPrefs(this);
                csvTransfer = new DataTransfer(this, featureGate, database, prefs);
                InputStream stream = getContentResolver().openInputStream(uri);
                if (stream != null) {
                    new ImportTask(null, stream, importType).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (requestCode == REQUEST_CREATE_FILE) {
            // The export only goes ahead when the user confirmed a document; if the picker is
            // cancelled, nothing is written.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                exportToUri(pendingExportType, data.getData());
            }
        }
    }

    /**
     * Treats the Uri's path as a file path. Accepts only an existing file whose extension after
     * the last dot equals csv, ignoring case: "data.CSV" gives ext "CSV" and is accepted; in
     * ".csv" the dot is at index 0, so ext stays empty and it is rejected; a missing file is
     * logged and rejected.
     */
    private File findCsvFile(Uri resolvedUri) {
        File file = new File(resolvedUri.getPath());
        String ext = "";
        if (file.exists()) {
            final String fileName = file.getName();
            final int i = fileName.lastIndexOf('.');
            if (i > 0) {
                ext = fileName.substring(i + 1);
            }
            if (ext.equalsIgnoreCase("csv")) {
                return file;
            }
        } else {
            CommonUtils.logDebug("resolveUri_CSVImport FILE DOES NOT EXIST");
        }
        return null;
    }

    /**
     * Mirrors ExportTask for imports. Its own importType field shadows the activity's field, so
     * the type captured at construction is used even if the activity field changes while the task
     * runs.
     */
    private class ImportTask extends AsyncTask<Void, Void, Boolean> {

        ExportType importType;
        private final ProgressDialog progressDialog = new ProgressDialog(ImportExport.this);
        String filePath;
        InputStream inputStream;

        ImportTask(String filePath, InputStream stream, ExportType type) {
            this.importType = type;
            this.filePath = filePath;
            this.inputStream = stream;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.PleaseWait));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return importStream(filePath, inputStream, importType);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                Toast.makeText(ImportExport.this, getString(R.string.ImportSuccessful),
                        Toast.LENGTH_LONG).show();
                onImportFinished();
            } else {
                Toast.makeText(ImportExport.this, getString(R.string.ImportFailed), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Ordinals matter: both choosers map the tapped row index through values(), so reordering or
     * inserting constants changes which type a row selects. The import chooser offers only the
     * first four.
     */
    enum ExportType {
        Tasks,
        Appointments,
        Notes,
        Goals,
        Diary,
        All
    }

    /**
     * Parses with the matching DataTransfer method, then inserts with the matching import method
     * below. Diary and All fall through to false, and any exception during parsing or inserting
     * also gives false, which ImportTask reports as ImportFailed.
     */
    private boolean importStream(String filePath, InputStream inputStream, ExportType type) {
        try {
            if (type == ExportType.Tasks) {
                List<exp_tasks_object> taskList = csvTransfer.importTasks(filePath, inputStream);
                return importTasks(taskList);
            } else if (type == ExportType.Appointments) {
                List<exp_appointments_object> appointmentList = csvTransfer.importAppointments(
                        filePath, inputStream);
                return importAppointments(appointmentList);
            } else if (type == ExportType.Goals) {
                List<exp_goals_object_2> goalsList = csvTransfer.importGoals(filePath, inputStream);
                return importGoals(goalsList);
            } else if (type == ExportType.Notes) {
                List<exp_notes_object> notesList = csvTransfer.importNotes(filePath, inputStream);
                return importNotes(notesList);
            }
        } catch (Exception t) {
            t.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Adds one task per row with a non-empty title. Returns true once any row has a title, even if
     * every such row was skipped as deleted or completed; an empty list, or one with only untitled
     * rows, gives false.
     */
    @Deprecated
    private boolean importTasks(List<exp_tasks_object> taskList) {
        boolean imported = false;
        for (exp_tasks_object task : taskList) {
            String title = task.getTitle();
            if (!CommonUtils.isNotEmpty(title)) {
                continue;
            }
            String status = task.getStatus();
            String tmTaskdate = task.getDateGT();
            String pr = task.getPriority();

            // Priority must be 1, 2 or 3; any other value from toInt, such as 0 or 5, becomes 1.
            int tmPriority = CommonUtils.toInt(pr);
            if (tmPriority != 1 && tmPriority != 2 && tmPriority != 3) {
                tmPriority = 1;
            }
            String category = task.getCategory();

            String goalId = "";
            String googleTaskId = "";
            String googleTaskListId = "";
            String googleAccount = "";
            String osxId = "";

            String createdTimestamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
            // A blank status is treated as newTask, so the row is imported.
            if (!CommonUtils.isNotEmpty(status)) {
                status = "newTask";
            }
            // Deleted and completed rows are not imported.
            if (!status.equals("deleted") && !status.equals("completed")) {
                long taskId = database.addTask(title, "", "import", status,
                        tmPriority, category, goalId, googleTaskId, googleTaskListId, googleAccount, osxId,
                        createdTimestamp, false);
                // The row's date is stored as the completion date only when it parses with the
                // full date-time pattern; a date-only value is not stored.
                if (CommonUtils.isParseable(tmTaskdate, "yyyy-MM-dd HH:mm:ss")) {
                    database.setTaskDateCompleted(Long.toString(taskId),
                            tmTaskdate);
                }
            }
            imported = true;
        }

        return imported;

    }

    /**
     * Chooses the pattern by length: a 10-character value is checked as yyyy-MM-dd, anything else
     * as yyyy-MM-dd HH:mm:ss. Calls length(), so date must not be null.
     */
    private boolean isValidDate(String date) {
        String pat = date.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        if (CommonUtils.isParseable(date, pat)) {
            return true;
        }

        return false;
    }

    /**
     * Every titled row counts toward the result whether or not it was saved. A row is saved only
     * when its status is not deleted and both dates pass isValidDate. A 10-character start date
     * makes the appointment all-day.
     */
    private boolean importAppointments(List<exp_appointments_object> appointmentList) {
        ReminderManager rem = new ReminderManager(this);
        boolean imported = false;

        for (exp_appointments_object appointment : appointmentList) {
            String name = appointment.getTitle();
            if (!CommonUtils.isNotEmpty(name)) {
                continue;
            }
            String status = appointment.getStatus();
            String startDate = appointment.getDateGT();
            String endDate = appointment.getEnddate();

            String createdTimestamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
            if (!CommonUtils.isNotEmpty(status)) {
                status = "newAppointment";
            }
            boolean isAllDay = false;

            if (startDate.length() == 10) {
                isAllDay = true;
            }

            if (!status.equals("deleted")) {
                if ((isValidDate(startDate)) && (isValidDate(endDate))) {

                    // With the calendar provider enabled, the event goes to the default device
                    // calendar; otherwise it is stored in the app database with a reminder.
                    if (prefs.isCalendarProviderEnabled()) {
                        String datePattern = CommonUtils.getDatePattern(startDate);

                        long releaseTimeMilli;
                        long endTimeMilli;

                        if (isAllDay) {
                            // An all-day event runs from the start of the first day for deltaDays
                            // days, where deltaDays is the day difference plus one, so a
                            // difference of 2 gives a span of 3 days added to the start millis.
                            int deltaDays = CommonUtils.daysFromDate(startDate, endDate, datePattern) + 1;
                            Calendar cs = CommonUtils.parseCalendar(startDate, datePattern, false);
                            CommonUtils.setStartOfDay(cs);
                            cs.setTimeZone(TimeZone.getTimeZone("GMT"));
                            releaseTimeMilli = cs.getTimeInMillis();
                            endTimeMilli = CommonUtils.addDaysMillis(releaseTimeMilli, deltaDays);
                        } else {
                            // Timed events convert both dates with the pattern derived from the
                            // start date.
                            releaseTimeMilli = CommonUtils.parseDateMillis(startDate, datePattern);
                            endTimeMilli = CommonUtils.parseDateMillis(endDate, datePattern);
                        }

                        String calIdStr = prefs.getDefaultCalendarId();
                        // The all-day flag is passed as 1 or 0.
                        calendarProvider.saveEvent(calendarProvider.buildEvent(name, releaseTimeMilli, endTimeMilli,
                                calIdStr, isAllDay ? 1 : 0), calIdStr);

                    } else {

                        // Stores the start and end strings as given, with a random colour index
                        // and fixed defaults for the other columns, then schedules a reminder on
                        // the new row id.
                        long appointmentId = database.addAppointment(name, "", "converted", "",
                                "", startDate, "", "", endDate, "", "",
                                "x", "", "false", "false", "false", "false", "false", "false",
                                "false", "", "", "", "", createdTimestamp,
                                Integer.toString(CommonUtils.randomColorIndex("noAlpha")), "#FFFFFF",
                                CommonUtils.splitCommaList("", 19), true, "", "");
                        String rowId = Long.toString(appointmentId);

                        rem.scheduleReminderForDate(rowId, name, startDate, isAllDay, ModelConstants.APPOINTMENT);
                    }

                }
            }
            imported = true;

        }

        return imported;

    }

    /**
     * Only rows whose status is blank or newNote are added, each with an empty category, source
     * "import" and a fixed created timestamp. Titled rows with any other status are skipped but
     * still make the result true.
     */
    private boolean importNotes(List<exp_notes_object> notesList) {
        boolean imported = false;
        for (exp_notes_object note : notesList) {
            String title = note.getTitle();
            if (!CommonUtils.isNotEmpty(title)) {
                continue;
            }
            String text = CommonUtils.nullToEmpty(note.getBody());
            String status = CommonUtils.nullToEmpty(note.getStatus());
            String category = "";

            String createdTimestamp = "2010-01-01 00:00:00";

            if (!CommonUtils.isNotEmpty(status)) {
                status = "newNote";
            }
            if (status.equals("newNote")) {
                database.addNote(title, text, category, "import", createdTimestamp, false);
            }
            imported = true;
        }
        return imported;
    }

    /**
     * Unlike the other imports, rows are not filtered by title, so an untitled goal is inserted
     * with an empty title. Non-deleted rows become goals in the myGoals list under the localized
     * myGoals category name, and a non-empty deadline is then written to the new row. Any row,
     * even a deleted one, makes the result true.
     */
    private boolean importGoals(List<exp_goals_object_2> goalList) {
        boolean imported = false;
        for (exp_goals_object_2 goal : goalList) {
            String title = CommonUtils.nullToEmpty(goal.getTitle());
            String status = CommonUtils.nullToEmpty(goal.getStatus());
            String deadline = CommonUtils.nullToEmpty(goal.getDeadline());
            String category = getString(R.string.myGoals);

            if (!status.equals("deleted")) {
                long goalId = database.insertGoal(title, "", "myGoals", category, 0, 1, 0);
                String rowId = Long.toString(goalId);

                if (deadline != null && deadline.length() > 0)
                    database.updateGoalDeadline(deadline, rowId);

            }
            imported = true;

        }
        return imported;
    }

    /**
     * Falls back to "/" when getExternalFilesDir returns null, which happens when shared storage
     * is unavailable.
     */
    private String getExportDirPath() {
        File appExportDir = getExternalFilesDir(null);
        if (appExportDir != null) {
            return appExportDir.getAbsolutePath();
        }
        return "/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefs must come first: the orientation and the text size are read from it.
        prefs = new AppPrefs(this);
        featureGate = new AppController(this);
        setRequestedOrientation(prefs.getOrientationCode());
        useLargeText = prefs.isTablet();

        database = new EgoTimerDatabase(this);
        // Opened once here and shared by the import and export work and by the task callbacks.
        database.open();

        // These colours must be set before setupImportButton and setupExportButton use them.
        buttonBackground = ViewStyler.getAlphaBackground();
        buttonTint = ViewStyler.getSelectorBackground();
        calendarProvider = new CalendarProvider(this);

        // setContentView has to come before the findViewById calls below and in the button setup.
        setContentView(R.layout.import_export);
        ViewHelpers.setHorizontalMargins(findViewById(R.id.header),
                findViewById(R.id.llHolder), prefs, this);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());

        showHelp();
        setupImportButton();
        setupExportButton();

    }

    public void showHelp() {
        ToolbarButtons.setTitle(this, getString(R.string.ImportExport), null);
    }

    public void shareExportFiles() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/csv");

        ArrayList<Uri> paths = new ArrayList<>();

        for (String path : csvTransfer.exportedPaths) {
            CommonUtils.logDebug("SEND FILES " + path);
            File file = new File(path);
            Uri uri;
            if (com.selnevik.egoTimer.Helpers.DeviceUtils.isSdkAtLeast24()) {
                uri = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            paths.add(uri);
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, paths);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // When no app can take the files, the user sees a toast instead of the activity
            // crashing.
            Toast.makeText(this, "NO APP TO HANDLE THIS", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Permission results are handed to PermissionHelper unchanged.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

}
