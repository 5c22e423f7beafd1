/*
 * Searches tasks, subtasks, goals, notes, diary entries and appointments, plus the notes,
 * contacts, attachments and locations attached to them, and lists each hit as a tappable row that
 * opens an editor. When the calendar provider is enabled, it also searches the system calendar.
 * The query arrives in an ACTION_SEARCH intent, which is handled on every resume.
 * searchAfterPermission may first ask for the contacts permission, and then searchAsync runs
 * runSearch on a background thread, where the search and addCalendar methods refill the shared
 * results list through removeResult and addResult. On the UI thread, showResultRows builds the
 * rows in three passes (active, completed, deleted), and the time-filter buttons change the filter
 * field read by every query and run the same query again.
 */
package com.selnevik.egoTimer;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditDiary;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

@SuppressLint("InlinedApi")
public class SearchableActivity extends Activity {


    /**
     * Time range passed to every database and calendar-provider query; All is the default, and it
     * is the only filter under which an empty search closes the screen.
     */
    public enum TimeFilter {All, ThisWeek, ThisMonth, ThisYear}

    /**
     * Kind of hit. The Ass_ values are items attached to a parent record, so their rows open the
     * parent's editor. The _CalendarProvider values come from the system calendar rather than the
     * app database.
     */
    public enum ResultType {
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
        Ass_Location_CalendarProvider;
    }

    /**
     * Container that each search fills with inflated result rows; it is cleared only in
     * onPostExecute before the three showResultRows passes.
     */
    LinearLayout resultsList;

    /**
     * Opened in onCreate before AppPrefs and AppController are built, because both are constructed
     * from it.
     */
    EgoTimerDatabase dbAdapter;

    /**
     * Source of the calendar-provider appointment, note and location hits; it is queried only when
     * prefs enable the calendar provider.
     */
    CalendarProvider searchProvider;

    /**
     * Last query taken from the search intent; filter taps run it again. It stays "" until an
     * ACTION_SEARCH intent arrives.
     */
    String query = "";


    Typeface typeface;

    /**
     * Replaced with a new list at the start of each runSearch on the background thread, and read
     * by showResultRows on the UI thread. The searchGeneration check keeps these two uses from
     * overlapping.
     */
    public List<SearchResult> results;

    /**
     * Gray used for unselected filter buttons and for every text field of a result row.
     */
    int textColor = ViewStyler.getGrayTextColor();

    TextView btnAll;
    TextView btnThisWeek;
    TextView btnThisMonth;
    TextView btnThisYear;

    /**
     * Read by every search method through its query call, so changing it only takes effect after
     * searchAsync runs again.
     */
    TimeFilter filter = TimeFilter.All;

    AppPrefs prefs;
    AppController accountHelper;
    /**
     * Set once the permission flow has completed, so later resumes search without asking for the
     * contacts permission again.
     */
    boolean permissionRequested = false;

    /**
     * Clears all four buttons first so that only the tapped one keeps the selected background. It
     * then stores the filter before starting the new search, so the background task reads the new
     * value.
     */
    private void selectFilter(TextView select, TimeFilter filterType, int selectedBg) {
        resetButtonStyles();
        select.setBackgroundResource(selectedBg);
        select.setTextColor(Settings.getDiaryTextColor());
        filter = filterType;
        searchAsync(query);
    }

    /**
     * Wraps the button in TouchFeedbackListener with its selected and pressed backgrounds; when
     * the touch completes, the listener's callback applies the filter.
     */
    private void bindFilterTouch(final TimeFilter filterType, final TextView btn, final int selectedBg, final int pressedBg) {
        btn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object value) {
                selectFilter(btn, filterType, selectedBg);
            }
        }, selectedBg, pressedBg));
    }

    /**
     * Drops every earlier hit with the same row id and type, so a row found twice is listed once.
     * This happens when both halves of a two-word query match the row, or when the same event is
     * returned for several accounts. Any exception from the list is printed and the loop stops.
     */
    private void removeResult(String rowId, ResultType type) {
        try {
            for (Iterator<SearchResult> it = results.iterator(); it.hasNext(); ) {
                SearchResult item = it.next();
                if (item.matches(rowId, type)) {
                    it.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a type to the label shown under the title; Appointment and Appointment_CalendarProvider
     * share one label.
     */
    private String getTypeLabel(ResultType type) {
        if (type == ResultType.Task) {
            return getString(R.string.Task);
        } else if (type == ResultType.Goal) {
            return getString(R.string.Goal);
        } else if (type == ResultType.Appointment) {
            return getString(R.string.Appointment);
        } else if (type == ResultType.Note) {
            return getString(R.string.Note);
        } else if (type == ResultType.Subtask) {
            return getString(R.string.SubTask);
        } else if (type == ResultType.Ass_Note) {
            return getString(R.string.AssNote);
        } else if (type == ResultType.Appointment_CalendarProvider) {
            return getString(R.string.Appointment);
        } else if (type == ResultType.Ass_Contact) {
            return getString(R.string.Contact);
        } else if (type == ResultType.Ass_Attachment) {
            return getString(R.string.Attachment);
        } else if (type == ResultType.Ass_Location) {
            return getString(R.string.Location);
        } else if (type == ResultType.DiaryEntry) {
            return getString(R.string.Diary);
        }
        // Any type not tested above, such as Ass_Note_CalendarProvider and
        // Ass_Location_CalendarProvider, gets the Task label.
        return getString(R.string.Task);
    }

    /**
     * Clears the background of all four filter buttons and resets their text to gray; selectFilter
     * and onCreate then mark one of them as selected.
     */
    private void resetButtonStyles() {
        btnAll.setBackgroundResource(0);
        btnThisWeek.setBackgroundResource(0);
        btnThisMonth.setBackgroundResource(0);
        btnThisYear.setBackgroundResource(0);

        btnAll.setTextColor(textColor);
        btnThisWeek.setTextColor(textColor);
        btnThisMonth.setTextColor(textColor);
        btnThisYear.setTextColor(textColor);
    }

    /**
     * Runs on every resume, so coming back from an editor repeats the search and shows edits or
     * deletions. Intents with any other action leave query unchanged and start no search.
     */
    private void handleSearchIntent() {
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            searchAfterPermission(query);
        }
    }

    /**
     * Parses the stored "yyyy-MM-dd HH:mm:ss" date into milliseconds and reads the day of year and
     * year back through a Calendar in the default time zone. Those two numbers, not a row id,
     * select the diary page.
     */
    private void openCalendarDay(String diaryDate) {
        long milliseconds = CommonUtils.parseUtcMillis(diaryDate, "yyyy-MM-dd HH:mm:ss");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);

        // The prefs are passed so that AppController can apply the diary guard before opening the
        // diary for that day.
        AppController.openEditDiaryGuarded(this, prefs, cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.YEAR));
    }

    /**
     * Maps a top-level type to its table name; Appointment_CalendarProvider maps to
     * EditAppointment.calendarProviderType. DiaryEntry shares "notes" with Note, and the Ass_
     * types get "".
     */
    public String getTableName(ResultType type) {
        String tableName = "";
        switch (type) {
            case Task:
                tableName = "tasks";
                break;
            case Subtask:
                tableName = "subtasks";
                break;
            case Goal:
                tableName = "goals";
                break;
            case Appointment:
                tableName = "appointments";
                break;
            case Appointment_CalendarProvider:
                tableName = EditAppointment.calendarProviderType;
                break;
            case Note:
                tableName = "notes";
                break;
            case DiaryEntry:
                tableName = "notes";
                break;
        }
        return tableName;
    }

    /**
     * Adds one row per result whose status fits the mode. Mode 1 skips completed and deleted, mode
     * 2 keeps only completed, and mode 3 keeps only deleted. Status is compared against the
     * localized labels, because addResult has already replaced it with a label or "".
     */
    public void showResultRows(int mode) {
        // A null list means no search has finished yet; in that case no rows are added and the
        // empty-result toast is skipped.
        if (results == null) {
            return;
        }
        String completed = getString(R.string.Completed);
        String deleted = getString(R.string.Deleted);
        int size = results.size();
        for (int i = 0; i < size; i++) {
            SearchResult result = results.get(i);
            // The statuses compared here are never null, because addResult stores either a
            // localized label or "". Calendar rows with the "newAppointment" status become "" and
            // so appear in the first pass.
            if (mode == 1 && (result.status.equals(completed) || result.status.equals(deleted))) {
                continue;
            } else if (mode == 2 && !result.status.equals(completed)) {
                continue;
            } else if (mode == 3 && !result.status.equals(deleted)) {
                continue;
            }
            final ResultType type = result.type;

            // One row is inflated per kept result and added to the list before its fields are
            // filled in.
            View row = LayoutInflater.from(this).inflate(R.layout.search_result_row, null);

            resultsList.addView(row);

            TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            txtTitle.setTextColor(textColor);
            txtTitle.setTypeface(typeface);
            txtTitle.setMaxLines(3);
            txtTitle.setEllipsize(TextUtils.TruncateAt.END);

            String dbText = result.title;
            // When a diary password is set, only the first four characters of the title are shown.
            // Titles shorter than four characters are shown whole.
            if (type == ResultType.DiaryEntry && CommonUtils.isNotEmpty(prefs.getDiaryPassword())) {
                // Example: the title "Shopping" becomes "Shop... " followed by the
                // password-protected label in parentheses, and the title "Hi" becomes "Hi... "
                // with the same suffix.
                dbText = (result.title.substring(0, Math.min(4, result.title.length())) + "... (" + getString(R.string.PasswordProtected) + ")");
            }
            txtTitle.setText(dbText);

            TextView txtTime = (TextView) row.findViewById(R.id.txtTime);
            txtTime.setTextColor(textColor);
            // The time field is hidden on every row; only the title, the type label and the status
            // are shown.
            txtTime.setVisibility(View.GONE);

            TextView txtTable = (TextView) row.findViewById(R.id.txtTable);
            txtTable.setTextColor(textColor);

            String tableName = getTypeLabel(type);
            if (CommonUtils.isNotEmpty(tableName)) {
                txtTable.setText(tableName);
                txtTable.setTypeface(typeface);
            } else {
                txtTable.setVisibility(View.GONE);
            }

            TextView txtStatus = (TextView) row.findViewById(R.id.txtStatus);
            txtStatus.setTextColor(textColor);
            // An empty status, which means the item was neither completed, deleted nor inactive,
            // hides the status line instead of leaving a blank gap.
            if (CommonUtils.isNotEmpty(result.status)) {
                txtStatus.setText(result.status);
                txtStatus.setTypeface(typeface);
            } else {
                txtStatus.setVisibility(View.GONE);
            }

            // For top-level types the row opens its own record. The attached-item branches below
            // replace this id with the parent's id.
            String rowId = result.rowId;

            // EditTask is the default editor, so a type not matched below opens EditTask with the
            // result's row id.
            Intent editorIntent = new Intent(SearchableActivity.this, EditTask.class);

            if (type == ResultType.Task) {
                editorIntent = new Intent(SearchableActivity.this, EditTask.class);
            } else if (type == ResultType.Goal) {
                editorIntent = new Intent(SearchableActivity.this, EditGoal.class);
            } else if (type == ResultType.Note) {
                editorIntent = new Intent(SearchableActivity.this, EditNote.class);
            } else if (type == ResultType.DiaryEntry) {
                editorIntent = new Intent(SearchableActivity.this, EditDiary.class);
            } else if (type == ResultType.Appointment) {
                editorIntent = new Intent(SearchableActivity.this, EditAppointment.class);
            } else if (type == ResultType.Appointment_CalendarProvider) {
                editorIntent = new Intent(SearchableActivity.this, EditAppointment.class);
            } else if (type == ResultType.Subtask) {
                editorIntent = new Intent(SearchableActivity.this, EditSubTask.class);
            } else if (type == ResultType.Ass_Note_CalendarProvider || type == ResultType.Ass_Location_CalendarProvider) {
                // For calendar-provider notes and locations, addCalendarNotes and
                // addCalendarLocations store the event id as the parent, so this opens the event
                // itself in EditAppointment.
                rowId = result.parent;
                editorIntent = new Intent(SearchableActivity.this, EditAppointment.class);
            } else if (type == ResultType.Ass_Note || type == ResultType.Ass_Attachment || type == ResultType.Ass_Contact || type == ResultType.Ass_Location) {
                // The attached item has no editor of its own; the row opens the parent record
                // named by result.tableName, and a table not listed here falls back to EditTask.
                rowId = result.parent;
                String tableNameInto = result.tableName;

                Intent parentEditorIntent = new Intent(SearchableActivity.this, EditTask.class);
                if (tableNameInto.equals("tasks")) {
                    parentEditorIntent = new Intent(SearchableActivity.this, EditTask.class);
                } else if (tableNameInto.equals("appointments")) {
                    parentEditorIntent = new Intent(SearchableActivity.this, EditAppointment.class);
                } else if (tableNameInto.equals(EditAppointment.calendarProviderType)) {
                    parentEditorIntent = new Intent(SearchableActivity.this, EditAppointment.class);
                } else if (tableNameInto.equals("goals")) {
                    parentEditorIntent = new Intent(SearchableActivity.this, EditGoal.class);

                } else if (tableNameInto.equals("notes")) {
                    parentEditorIntent = new Intent(SearchableActivity.this, EditNote.class);
                } else if (tableNameInto.equals("subtasks")) {
                    parentEditorIntent = new Intent(SearchableActivity.this, EditSubTask.class);
                } else if (tableNameInto.equals("type_diary")) {
                    parentEditorIntent = new Intent(SearchableActivity.this, EditDiary.class);
                }
                StringBuffer sb = new StringBuffer();
                String dbT = result.title;
                if (tableNameInto.equals("type_diary")) {
                    // Diary parents are opened by date in openResult, so their date is looked up
                    // here from the parent note and saved on the result before the row can be
                    // tapped.
                    result.diaryDate = dbAdapter.getNoteDate(result.parent);
                    if (CommonUtils.isNotEmpty(prefs.getDiaryPassword())) {
                        // In this branch a password-protected diary attachment shortens only its
                        // own title to four characters plus "..."; the parent title below also
                        // gets the protected label.
                        dbT = (result.title.substring(0, Math.min(4, result.title.length())) + "...");
                    }
                }
                sb.append(dbT);
                // The parent's title is appended on a new line in parentheses. An empty parent
                // title leaves only the item's own text.
                String parentTitle = dbAdapter.getTitleById(result.parent, result.tableName);
                if (parentTitle.length() > 0) {
                    sb.append("\n(");
                    if (tableNameInto.equals("type_diary") && CommonUtils.isNotEmpty(prefs.getDiaryPassword())) {
                        parentTitle = (parentTitle.substring(0, Math.min(4, parentTitle.length())) + "... (" + getString(R.string.PasswordProtected) + ")");
                    }
                    sb.append(parentTitle);
                    sb.append(")");
                }
                // This text replaces the title set earlier, so attached-item rows show the
                // combined item and parent text.
                txtTitle.setText(sb.toString());
                editorIntent = parentEditorIntent;
            }

            // Every editor receives the id under the "RowId" extra. Diary rows are opened by date
            // in openResult, so their intent goes unused.
            editorIntent.putExtra("RowId", rowId);

            // A final copy is needed because the touch callback captures it, and editorIntent is
            // reassigned above.
            final Intent openIntent = editorIntent;
            row.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object value) {
                    openResult(result, type, openIntent);
                }
            }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
        }

        // Tests the whole results list, not the rows kept by the current pass. Under ThisWeek,
        // ThisMonth or ThisYear an empty result leaves the screen open, so another filter can
        // still be chosen.
        if (results.size() == 0 && filter == TimeFilter.All) {
            Toast.makeText(SearchableActivity.this, getString(R.string.NoSearchResults), Toast.LENGTH_SHORT).show();
            SearchableActivity.this.finish();

        }


    }

    /**
     * Diary entries, and attachments whose parent is a diary note, open the diary page for their
     * date through openCalendarDay; every other result starts the editor intent built for its row.
     */
    public void openResult(SearchResult result, ResultType type, Intent openIntent) {
        if (type == ResultType.DiaryEntry
                || ((type == ResultType.Ass_Note || type == ResultType.Ass_Attachment || type == ResultType.Ass_Contact || type == ResultType.Ass_Location)
                && result.tableName.equals("type_diary"))) {
            openCalendarDay(result.diaryDate);
        } else {
            startActivity(openIntent);
        }
    }

    /**
     * On SDK 23 and above, when the contacts permission is missing and has not been requested yet,
     * it asks once with request code 4402 and returns early. Either of the two callbacks then
     * starts the search. Only permissionDone sets permissionRequested, so only after that callback
     * do later resumes skip the request.
     */
    public void searchAfterPermission(final String text) {
        if (!DeviceUtils.isSdkBelow12()) {
            if (DeviceUtils.isSdkAtLeast23()) {
                ResultListener permissionDone = new ResultListener() {
                    @Override
                    public void onResult(Object value) {
                        permissionRequested = true;
                        searchAsync(text);
                    }
                };
                if (!PermissionHelper.hasContactsPermission(this)) {
                    if (!permissionRequested) {
                        PermissionHelper.requestPermission(this, 4402, new ResultListener() {
                            @Override
                            public void onResult(Object value) {
                                searchAsync(text);
                            }
                        }, permissionDone);
                        return;
                    }
                }
            }
        }
        // Reached on older SDKs, when the permission is already held, or after the permission has
        // been requested once; the search then runs directly.
        searchAsync(text);
    }

    /**
     * The loop reads the current row before moving, so it expects the cursor to be positioned on
     * its first row. It is bounded both by getCount and by isAfterLast.
     */
    public void addCalendarAppointments(String text, String accountName) {
        // The provider query does not take the account name, so each account pass in
        // searchCalendarAppointments returns the same events. removeResult before each add keeps
        // one entry per event id.
        Cursor sApp = searchProvider.searchAppointments(text, filter, isMondayStart());
        if (sApp != null) {

            int rowid = sApp.getColumnIndex("_id");
            int title = sApp.getColumnIndex("title");

            if (sApp.getCount() > 0) {
                for (int i = 0; i < sApp.getCount(); i++) {
                    if (sApp.isAfterLast()) {
                        break;
                    }
                    String titleStr = sApp.getString(title);
                    String rowIdStr = sApp.getString(rowid);
                    removeResult(rowIdStr, ResultType.Appointment_CalendarProvider);
                    // The "newAppointment" status matches none of the labels in addResult, so
                    // these rows get an empty status and are listed with the active results.
                    addResult(titleStr, "newAppointment", ResultType.Appointment_CalendarProvider, EditAppointment.calendarProviderType, rowIdStr, "", "", accountName, "");
                    sApp.moveToNext();

                }
            }
            sApp.close();
        }
    }

    /**
     * Converts the raw status to its label: "completed", "deleted" and "inactive" map to strings,
     * and anything else becomes "". The tableParent argument, not tableName, is stored as the
     * result's tableName, because showResultRows and openResult use it to find the parent editor.
     */
    public void addResult(String title, String status, ResultType type, String tableName, String rowId, String tableParent, String parent, String accountName, String diaryDate) {

        SearchResult newResult = new SearchResult();
        newResult.title = title;
        newResult.rowId = rowId;
        newResult.type = type;
        newResult.diaryDate = diaryDate;
        newResult.status = status;
        newResult.tableName = tableParent;
        newResult.parent = parent;

        String statusString = "";

        if (status.equals("completed")) {
            statusString = getString(R.string.Completed);
        } else if (status.equals("deleted")) {
            statusString = getString(R.string.Deleted);
        } else if (status.equals("inactive")) {
            statusString = getString(R.string.Inactive);
        } else {
            statusString = "";
        }

        newResult.status = statusString;

        // deleted entries are only listed for tasks
        if (!status.equals("deleted") || type.equals(ResultType.Task)) {
            // Example: a deleted goal is not added at all, while a deleted task is kept and shown
            // in the third pass. The removeResult call made before this still removes an earlier
            // copy of the deleted goal.
            results.add(newResult);
        }

    }

    /**
     * Only the exact preference value "Mo" counts as a Monday start; it tells the week filter
     * where the week begins.
     */
    public boolean isMondayStart() {
        String start = prefs.getStartWeekWith();
        if (start.equals("Mo")) {
            return true;
        }
        return false;
    }

    public void closeActivity() {
        finish();
    }

    /**
     * One hit. rowId is the row to open, or for attached items the item's own id. parent and
     * tableName name the record that opens instead, and diaryDate is filled only for diary notes
     * and diary attachments.
     */
    public class SearchResult {

        String title;
        ResultType type;
        public String rowId;
        String status;
        String tableName;
        String parent;
        String diaryDate = "";

        /**
         * Two results are the same entry only when both the id and the type match, so a task and a
         * goal with equal ids stay separate.
         */
        public boolean matches(String id, ResultType type) {
            return rowId.equals(id) && this.type == type;
        }
    }

    /**
     * Starts each search with an empty list, then fills it by running every search method in turn
     * on the background thread.
     */
    public void runSearch(String text) {
        results = new ArrayList<SearchResult>();

        // Only the first space splits the query: "buy milk now" gives "buy" and " milk now", and
        // part2 keeps its leading space. Each search then runs once per half.
        if (text.contains(" ")) {
            int end = text.indexOf(" ");
            String part1 = text.substring(0, end);
            String part2 = text.substring(end, text.length());
            // the final location search below runs on the second part
            text = part2;
            searchTasks(part1);
            searchTasks(part2);
            searchCalendarAppointments(part1);
            searchCalendarAppointments(part2);
            searchGoals(part1);
            searchGoals(part2);
            searchNotesAndDiary(part1);
            searchNotesAndDiary(part2);
            searchSubtasks(part1);
            searchSubtasks(part2);
            searchNotes(part1);
            searchNotes(part2);
            searchContacts(part1);
            searchContacts(part2);
            searchAttachments(part1);
            searchAttachments(part2);
            // searchLocations runs for the first half here, and the call after the if/else runs it
            // for text, which is now the second half.
            searchLocations(part1);

        } else {
            searchTasks(text);
            searchCalendarAppointments(text);
            searchGoals(text);
            searchNotesAndDiary(text);
            searchSubtasks(text);
            searchNotes(text);
            searchContacts(text);
            searchAttachments(text);
        }
        searchLocations(text);
    }

    /**
     * Adds events whose eventLocation matches the query. The location text becomes the title, and
     * the event id is stored both as rowId and as parent so that the row opens the event.
     */
    public void addCalendarLocations(String text, String accountName) {
        Cursor sNotes = searchProvider.searchLocations(text, filter, isMondayStart());
        if (sNotes != null) {

            int rowid = sNotes.getColumnIndex("_id");
            int title = sNotes.getColumnIndex("eventLocation");

            if (sNotes.getCount() > 0) {
                for (int i = 0; i < sNotes.getCount(); i++) {
                    if (sNotes.isAfterLast()) {
                        break;
                    }
                    String rowIdStr = sNotes.getString(rowid);
                    String titleStr = sNotes.getString(title);
                    removeResult(rowIdStr, ResultType.Ass_Location_CalendarProvider);
                    addResult(titleStr, "", ResultType.Ass_Location_CalendarProvider, EditAppointment.calendarProviderType, rowIdStr, EditAppointment.calendarProviderType, rowIdStr, accountName, "");
                    sNotes.moveToNext();

                }
            }
            sNotes.close();
        }
    }

    /**
     * The toolbar's title action closes the screen.
     */
    public void setupTitle() {
        ResultListener l = new ResultListener() {
            @Override
            public void onResult(Object value) {
                closeActivity();
            }
        };
        ToolbarButtons.setTitle(this, getString(R.string.SearchResults), l);
    }

    /**
     * When the calendar provider is enabled, its events replace the app's own appointments table
     * for this search. Each account from getAllAccountsIncludingApp gets its own pass.
     */
    public void searchCalendarAppointments(String text) {
        if (prefs.isCalendarProviderEnabled()) {
            Account[] acc = accountHelper.getAllAccountsIncludingApp();
            CommonUtils.log("accounts " + acc.length);

            for (Account accTmp : acc) {
                addCalendarAppointments(text, accTmp.name);
            }

        } else {
            searchAppointments(text);
        }

    }

    /**
     * Same as addCalendarLocations, but it matches the event description and marks hits as
     * Ass_Note_CalendarProvider.
     */
    public void addCalendarNotes(String text, String accountName) {
        Cursor sNotes = searchProvider.searchNotes(text, filter, isMondayStart());
        if (sNotes != null) {

            int rowid = sNotes.getColumnIndex("_id");
            int title = sNotes.getColumnIndex("description");

            if (sNotes.getCount() > 0) {
                for (int i = 0; i < sNotes.getCount(); i++) {
                    if (sNotes.isAfterLast()) {
                        break;
                    }
                    String rowIdStr = sNotes.getString(rowid);
                    String titleStr = sNotes.getString(title);
                    removeResult(rowIdStr, ResultType.Ass_Note_CalendarProvider);
                    addResult(titleStr, "", ResultType.Ass_Note_CalendarProvider, EditAppointment.calendarProviderType, rowIdStr, EditAppointment.calendarProviderType, rowIdStr, accountName, "");
                    sNotes.moveToNext();

                }
            }
            sNotes.close();
        }
    }

    /**
     * All is marked selected at start to match the default filter. The dark theme gives the button
     * strip its own background.
     */
    public void setupFilterButtons() {

        int selectedBg = Settings.getGradientBackground();
        int pressedBg = R.drawable.gradient_orange;

        btnAll.setBackgroundResource(selectedBg);
        btnAll.setTextColor(Settings.getDiaryTextColor());

        bindFilterTouch(TimeFilter.All, btnAll, selectedBg, pressedBg);
        bindFilterTouch(TimeFilter.ThisWeek, btnThisWeek, selectedBg, pressedBg);
        bindFilterTouch(TimeFilter.ThisMonth, btnThisMonth, selectedBg, pressedBg);
        bindFilterTouch(TimeFilter.ThisYear, btnThisYear, selectedBg, pressedBg);
        if (!Settings.isLightTheme()) {
            View buttonsHolder = findViewById(R.id.llButtonsHolder);
            buttonsHolder.setBackgroundResource(R.drawable.bg_shape_app_alpha5_grey_cornered);
        }

    }

    /**
     * Searches the app's own appointments table; searchCalendarAppointments calls it only when the
     * calendar provider is disabled.
     */
    public void searchAppointments(String text) {

        Cursor sCurCat = dbAdapter.searchAppointments(text, filter, "dateGT", isMondayStart());
        if (sCurCat != null) {

            if (sCurCat.getCount() > 0) {

                while (!sCurCat.isAfterLast()) {
                    String title = sCurCat.getString(sCurCat.getColumnIndex("title"));
                    String status = sCurCat.getString(sCurCat.getColumnIndex("status"));
                    String rowId = sCurCat.getString(sCurCat.getColumnIndex("_id"));

                    // The cursor status ("completed", "deleted" and so on) is passed raw and
                    // converted to a label in addResult.
                    removeResult(rowId, ResultType.Appointment);
                    addResult(title, status, ResultType.Appointment, "appointments", rowId, "", "", "", "");

                    sCurCat.moveToNext();

                }
            }
            sCurCat.close();
        }
    }

    /**
     * Attachment hits carry the parent id and the parent's type, which decide the editor a tap
     * opens.
     */
    public void searchAttachments(String text) {

        Cursor sCurCat = dbAdapter.searchAttachments(text, filter, "date", isMondayStart());
        if (sCurCat != null) {

            if (sCurCat.getCount() > 0) {
                while (!sCurCat.isAfterLast()) {
                    String title = sCurCat.getString(sCurCat.getColumnIndex("title"));
                    String rowId = sCurCat.getString(sCurCat.getColumnIndex("_id"));
                    String parent = sCurCat.getString(sCurCat.getColumnIndex("parent"));
                    String tableName = sCurCat.getString(sCurCat.getColumnIndex("type"));
                    removeResult(rowId, ResultType.Ass_Attachment);
                    addResult(title, "", ResultType.Ass_Attachment, "ass_attachments", rowId, tableName, parent, "", "");

                    sCurCat.moveToNext();

                }
            }
            sCurCat.close();
        }

    }

    /**
     * Same shape as searchAttachments, for contacts attached to records.
     */
    public void searchContacts(String text) {

        Cursor sCurCat = dbAdapter.searchContacts(text, filter, "date", isMondayStart());
        if (sCurCat != null) {

            if (sCurCat.getCount() > 0) {
                while (!sCurCat.isAfterLast()) {
                    String title = sCurCat.getString(sCurCat.getColumnIndex("title"));
                    String rowId = sCurCat.getString(sCurCat.getColumnIndex("_id"));
                    String parent = sCurCat.getString(sCurCat.getColumnIndex("parent"));
                    String tableName = sCurCat.getString(sCurCat.getColumnIndex("type"));
                    removeResult(rowId, ResultType.Ass_Contact);
                    addResult(title, "", ResultType.Ass_Contact, "ass_contacts", rowId, tableName, parent, "", "");

                    sCurCat.moveToNext();

                }
            }
            sCurCat.close();
        }

    }

    /**
     * Searches attached locations in the database first, then, when the calendar provider is
     * enabled, event locations for each account.
     */
    public void searchLocations(String text) {

        Cursor sCurCat = dbAdapter.searchLocations(text, filter, "date", isMondayStart());
        if (sCurCat != null) {

            if (sCurCat.getCount() > 0) {
                while (!sCurCat.isAfterLast()) {
                    String title = sCurCat.getString(sCurCat.getColumnIndex("title"));
                    String rowId = sCurCat.getString(sCurCat.getColumnIndex("_id"));
                    String parent = sCurCat.getString(sCurCat.getColumnIndex("parent"));
                    String tableName = sCurCat.getString(sCurCat.getColumnIndex("type"));
                    removeResult(rowId, ResultType.Ass_Location);
                    addResult(title, "", ResultType.Ass_Location, "ass_location", rowId, tableName, parent, "", "");

                    sCurCat.moveToNext();

                }
            }
            sCurCat.close();
        }

        if (prefs.isCalendarProviderEnabled()) {
            Account[] acc = accountHelper.getAllAccountsIncludingApp();

            for (Account accTmp : acc) {
                addCalendarLocations(text, accTmp.name);
            }
        }

    }

    /**
     * Searches notes attached to records, then calendar event descriptions when the provider is
     * enabled. The account name read here is passed to addResult, which does not store it.
     */
    public void searchNotes(String text) {

        Cursor sCurCat = dbAdapter.searchAssNotes(text, filter, "date", isMondayStart());
        if (sCurCat != null) {

            if (sCurCat.getCount() > 0) {
                while (!sCurCat.isAfterLast()) {
                    String title = sCurCat.getString(sCurCat.getColumnIndex("title"));
                    String rowId = sCurCat.getString(sCurCat.getColumnIndex("_id"));
                    String parent = sCurCat.getString(sCurCat.getColumnIndex("parent"));
                    String tableName = sCurCat.getString(sCurCat.getColumnIndex("type"));
                    String accountName = sCurCat.getString(sCurCat.getColumnIndex("account_name_for_calendar_provider"));
                    removeResult(rowId, ResultType.Ass_Note);
                    addResult(title, "", ResultType.Ass_Note, "ass_notes", rowId, tableName, parent, accountName, "");

                    sCurCat.moveToNext();

                }
            }
            sCurCat.close();
        }

        if (prefs.isCalendarProviderEnabled()) {
            Account[] acc = accountHelper.getAllAccountsIncludingApp();

            for (Account accTmp : acc) {
                addCalendarNotes(text, accTmp.name);
            }
        }

    }

    /**
     * Serializes background searches, so two runSearch calls never fill results at the same time.
     */
    private final Object searchLock = new Object();
    /**
     * Volatile so that the background thread sees each increment made on the UI thread.
     */
    private volatile int searchGeneration = 0;

    /**
     * Runs the search off the UI thread and rebuilds the rows in onPostExecute. This method is
     * called again on each filter tap and on each resume, so several tasks can overlap. Only the
     * latest task searches and rebuilds the rows, so the shared results field is not refilled
     * while the rows are built from it.
     */
    public void searchAsync(final String text) {
        // Example: a filter tap and a resume in quick succession make generations 1 and 2. Task 1
        // finds 2 in the field and skips the search, and its onPostExecute returns without
        // touching the rows.
        final int generation = ++searchGeneration;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... param) {
                synchronized (searchLock) {
                    if (generation == searchGeneration) {
                        runSearch(text);
                    }
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // A newer search has started, so these results are left for that task to show.
                if (generation != searchGeneration) {
                    return;
                }
                // The three passes keep this order in the list: active items first, then
                // completed, then deleted.
                resultsList.removeAllViews();
                showResultRows(1); // show all but completed + deleted
                showResultRows(2); // completed
                showResultRows(3); // deleted

            }
        }.execute();
    }

    /**
     * Goals are queried with the "deadline" argument, where tasks, subtasks, appointments and
     * notes use "dateGT".
     */
    public void searchGoals(String text) {

        Cursor sCurCat = dbAdapter.searchGoals(text, filter, "deadline", isMondayStart());
        if (sCurCat != null) {

            if (sCurCat.getCount() > 0) {

                while (!sCurCat.isAfterLast()) {

                    String title = sCurCat.getString(sCurCat.getColumnIndex("title"));
                    String status = sCurCat.getString(sCurCat.getColumnIndex("status"));
                    String rowId = sCurCat.getString(sCurCat.getColumnIndex("_id"));
                    removeResult(rowId, ResultType.Goal);
                    addResult(title, status, ResultType.Goal, "goals", rowId, "", "", "", "");

                    sCurCat.moveToNext();

                }
            }
            sCurCat.close();
        }
    }

    /**
     * Queries the notes table, which holds both plain notes and diary entries; the type column
     * tells them apart.
     */
    public void searchNotesAndDiary(String text) {

        Cursor sCurCat = dbAdapter.searchNotes(text, filter, "dateGT", isMondayStart());
        if (sCurCat != null) {

            if (sCurCat.getCount() > 0) {
                while (!sCurCat.isAfterLast()) {
                    String title = sCurCat.getString(sCurCat.getColumnIndex("title"));
                    String status = sCurCat.getString(sCurCat.getColumnIndex("status"));
                    String rowId = sCurCat.getString(sCurCat.getColumnIndex("_id"));
                    String date = sCurCat.getString(sCurCat.getColumnIndex("dateGT"));
                    String type = sCurCat.getString(sCurCat.getColumnIndex("type"));

                    // A null type becomes "" and the row is treated as a plain note.
                    type = CommonUtils.nullToEmpty(type);

                    ResultType actualType = ResultType.Note;
                    // Diary rows keep their dateGT value as diaryDate, which openResult uses to
                    // open the diary page instead of a note editor.
                    if (type.equals("type_diary")) {
                        actualType = ResultType.DiaryEntry;
                    }
                    removeResult(rowId, actualType);
                    addResult(title, status, actualType, "notes", rowId, "", "", "", date);

                    sCurCat.moveToNext();

                }
            }
            sCurCat.close();
        }
    }

    /**
     * Subtasks carry their own status, so completed and deleted subtasks go into the later passes.
     * Deleted ones are dropped, because addResult keeps deleted entries only for tasks.
     */
    public void searchSubtasks(String text) {

        Cursor sCurCat = dbAdapter.searchSubtasks(text, filter, "dateGT", isMondayStart());
        if (sCurCat != null) {

            if (sCurCat.getCount() > 0) {
                while (!sCurCat.isAfterLast()) {
                    String title = sCurCat.getString(sCurCat.getColumnIndex("title"));
                    String status = sCurCat.getString(sCurCat.getColumnIndex("status"));
                    String rowId = sCurCat.getString(sCurCat.getColumnIndex("_id"));
                    removeResult(rowId, ResultType.Subtask);
                    addResult(title, status, ResultType.Subtask, "subtasks", rowId, "", "", "", "");

                    sCurCat.moveToNext();

                }
            }
            sCurCat.close();
        }
    }

    /**
     * Runs first in runSearch. Deleted tasks are the only deleted entries kept in the list.
     */
    public void searchTasks(String text) {

        Cursor sCurCat = dbAdapter.searchTasks(text, filter, "dateGT", isMondayStart());
        if (sCurCat != null) {

            if (sCurCat.getCount() > 0) {
                while (!sCurCat.isAfterLast()) {
                    String title = sCurCat.getString(sCurCat.getColumnIndex("title"));
                    String status = sCurCat.getString(sCurCat.getColumnIndex("status"));
                    String rowId = sCurCat.getString(sCurCat.getColumnIndex("_id"));
                    removeResult(rowId, ResultType.Task);
                    addResult(title, status, ResultType.Task, "tasks", rowId, "", "", "", "");

                    sCurCat.moveToNext();

                }
            }
            sCurCat.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database opens before AppPrefs and AppController are built from it. No search runs
        // here, only from onResume.
        dbAdapter = new EgoTimerDatabase(this);
        dbAdapter.open();
        prefs = new AppPrefs(this, dbAdapter);
        accountHelper = new AppController(this, dbAdapter, prefs);
        searchProvider = new CalendarProvider(this);

        // Orientation is locked from the preferences before the layout is set.
        setRequestedOrientation(prefs.getOrientationCode());

        setContentView(R.layout.search);
        View mainView = findViewById(R.id.mainll1);
        ViewHelpers.setHorizontalPadding(mainView, prefs, this);
        mainView.setBackgroundResource(Settings.getSettingsBackground2());
        typeface = ViewHelpers.getRobotoMedium(this);
        ViewHelpers.getRobotoRegular(this);

        resultsList = (LinearLayout) findViewById(R.id.llResultsList);

        // Ensures these four tables have the account-name column before any search reads them;
        // searchNotes reads account_name_for_calendar_provider from the cursor.
        dbAdapter.addAccountNameColumn("ass_contacts");
        dbAdapter.addAccountNameColumn("ass_notes");
        dbAdapter.addAccountNameColumn("photos");
        dbAdapter.addAccountNameColumn("audio");


        setupTitle();

        btnAll = (TextView) findViewById(R.id.btnAll);
        btnThisWeek = (TextView) findViewById(R.id.btnThisWeek);
        btnThisMonth = (TextView) findViewById(R.id.btnThisMonth);
        btnThisYear = (TextView) findViewById(R.id.btnThisYear);

        // All four buttons must be found first, because resetButtonStyles and setupFilterButtons
        // style every one of them.
        resetButtonStyles();

        setupFilterButtons();

    }

    /**
     * The contacts permission asked for before the search answers here; the helper then runs the
     * search.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResult(requestCode, permissions,
                grantResults);
    }

    /**
     * Applies the fade transition when leaving this screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Searching on every resume, rather than only in onCreate, refreshes the list after
        // returning from an editor.
        handleSearchIntent();
    }

}
