/*
 * Builds the list of things attached to one database row, named by rowId and table, and handles
 * adding and removing them. refresh finds the host's list view, clears it and fills it again from
 * the database, section by section. Every row goes through addRow, which wires the tap, icon and
 * delete handlers it is given. Adding starts another screen, most of them for a result, which
 * onActivityResult turns into a stored row. Every store or delete ends in changed, which pushes
 * the change to the cloud, tells the host and calls refresh again, so the list always mirrors the
 * database; the setters must run before refresh.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.FingerPaint.FingerPaint_Activity;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.SharingsHelper;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.Map;
import com.selnevik.egoTimer.MinorActivities.Ass_Contacts;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.ProgressReport.CreateProgressReport;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.AudioRecorderActivity;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The attachments of one item (row id and table type) in its editor: text notes, files, pictures,
 * drawings, recordings, contacts and locations, plus, where switched on, the item's subtasks,
 * tasks, child goals, linked appointments and progress reports, and in the diary the tasks done
 * that day. Rows go into the host layout's llAttachmentList; its txtAddAttachment opens the add
 * menu. The host passes its activity results to onActivityResult.
 */
public class AttachmentsManager {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the results apart by them.
     * REQUEST_FILE serves the file and picture pickers, the drawing screen and the recorder alike,
     * so all four results take one path: the returned uri is copied and stored as a file
     * attachment.
     */
    static final int REQUEST_NOTE = 201;
    static final int REQUEST_FILE = 202;
    static final int REQUEST_LOCATION = 206;

    Activity activity;
    AppController appController;
    EgoTimerDatabase db;
    AppPrefs prefs;
    /**
     * Empty while the item is unsaved, and refresh then shows only the description and location.
     * Every query and insert pairs it with table, and setParentRowId replaces it once the host has
     * saved the item.
     */
    String rowId;
    /**
     * Sent with every query and insert; refresh also compares it with "goals" and "categories" to
     * choose the task query, so it must not be null when showTasks is set and the row exists.
     */
    String table;

    ScrollView scrollView;
    /**
     * Found by refresh and null until then. addRow adds to it, so rows can only be built inside
     * refresh, and changed rebuilds the list only once it is set.
     */
    ViewGroup container;
    LayoutInflater inflater;

    /**
     * Each flag adds one section on refresh, and all but rangeShown need a saved row. showProgress
     * also adds the progress report as the eighth entry of the add menu.
     */
    boolean showAppointments, showTasks, showGoals, showSubtasks, showProgress, rangeShown;
    /**
     * Set by setDateRange; while rangeStart is null the completed tasks stay hidden even with
     * rangeShown.
     */
    String rangeStart, rangeEnd;
    /**
     * Kept empty rather than null, as the setters also ensure, so the emptiness checks and the
     * intent extras never see null.
     */
    String description = "";
    String location = "";
    String accountName = "";
    SharingsHelper sharingsHelper;
    /**
     * Called by changed after each store or delete, before the list is rebuilt.
     */
    ResultListener onChanged;
    ResultListener saveListener;

    /**
     * Only keeps its arguments and builds the helpers; no view is looked up until refresh.
     */
    public AttachmentsManager(Activity activity, AppController appController, String rowId, String table,
                              EgoTimerDatabase db) {
        this.activity = activity;
        this.appController = appController;
        this.rowId = rowId;
        this.table = table;
        this.db = db;
        this.prefs = new AppPrefs(activity, db);
        this.inflater = LayoutInflater.from(activity);
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setShowAppointments(boolean show) {
        showAppointments = show;
    }

    public void setShowTasks(boolean show) {
        showTasks = show;
    }

    public void setShowGoals(boolean show) {
        showGoals = show;
    }

    public void setShowSubtasks(boolean show) {
        showSubtasks = show;
    }

    public void setShowProgress(boolean show) {
        showProgress = show;
    }

    /** With true, the tasks completed between the dates of setDateRange are listed too. */
    public void setRangeShown(boolean shown) {
        rangeShown = shown;
    }

    /** Local times "yyyy-MM-dd HH:mm:ss"; year and day of year name the same day. */
    public void setDateRange(String start, String end, int year, int dayOfYear) {
        // Only the two strings are kept; year and dayOfYear are not used by this class.
        rangeStart = start;
        rangeEnd = end;
    }

    /** The item's own text (an appointment's description and location), shown first. */
    public void setDescription(String description, String location) {
        this.description = CommonUtils.nullToEmpty(description);
        this.location = CommonUtils.nullToEmpty(location);
    }

    /** Notes and contacts added to a calendar-provider event keep its account. */
    public void setAccountType(String accountName) {
        this.accountName = CommonUtils.nullToEmpty(accountName);
    }

    /** Changes on a shared item go to the sharing log. */
    public void setSharingsHelper(SharingsHelper sharingsHelper) {
        this.sharingsHelper = sharingsHelper;
    }

    public void setOnChanged(ResultListener onChanged) {
        this.onChanged = onChanged;
    }

    /** Called before anything is added, so that an unsaved item gets its row (see setParentRowId). */
    public void setSaveListener(ResultListener saveListener) {
        this.saveListener = saveListener;
    }

    public void setParentRowId(String rowId) {
        this.rowId = rowId;
    }

    /**
     * Can run any number of times: it looks the views up again, wires the add button again (a view
     * keeps one touch listener, so the old one is replaced) and rebuilds every row. Sections come
     * in a fixed order: the item's own text, notes, files, contacts, locations, then subtasks,
     * tasks, child goals, appointments, progress reports and the completed tasks of the date
     * range.
     */
    public void refresh() {
        container = (ViewGroup) activity.findViewById(R.id.llAttachmentList);
        View addButton = activity.findViewById(R.id.txtAddAttachment);
        if (addButton != null) {
            addButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    showAddMenu();
                }
            }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
        }
        // The add button above works without the list, but no row can be built without it.
        if (container == null) {
            return;
        }
        // Rows are never updated in place; a full rebuild is how every change shows.
        container.removeAllViews();
        if (CommonUtils.isNotEmpty(description)) {
            // No handlers: these rows cannot be opened and have no delete button.
            addRow(description, R.drawable.icon_attachment, null, null, null);
        }
        if (CommonUtils.isNotEmpty(location)) {
            addRow(location, R.drawable.icon_attachment, null, null, null);
        }
        // Without a row id there is nothing to look up, so an unsaved item shows only its own
        // text.
        boolean hasRow = CommonUtils.isNotEmpty(rowId);
        if (hasRow) {
            addNotes();
            addFiles();
            addContacts();
            addLocations();
        }
        if (hasRow && showSubtasks) {
            addChecklist(db.getSubtasksForParent(rowId), true);
        }
        if (hasRow && showTasks) {
            // Only goals and categories list tasks, oldest date first: a goal its own tasks, a
            // category the unassigned tasks looked up by the category's title. Any other table
            // shows no tasks even with showTasks.
            if (table.equals("goals")) {
                addChecklist(db.getTasksByGoal(rowId, "dateGT ASC", prefs.getCloudUserId()), false);
            } else if (table.equals("categories")) {
                addChecklist(db.getUnassignedTasks(db.getTitleById(rowId, table), "dateGT ASC",
                        prefs.getCloudUserId()), false);
            }
        }
        if (hasRow && showGoals) {
            addLinks(db.getGoalsByParent(rowId), EditGoal.class);
        }
        if (hasRow && showAppointments) {
            addLinks(db.getAppointmentsForGoal(rowId), EditAppointment.class);
        }
        if (hasRow && showProgress) {
            addProgressReports();
        }
        // Checks rangeShown instead of hasRow, so this section also appears for an item with no
        // row id.
        if (rangeShown && rangeStart != null) {
            addLinks(db.getCompletedTasksBetween(rangeStart, rangeEnd, prefs.getCloudUserId()), EditTask.class);
        }
    }

    /**
     * Each value is copied into a final before the cursor moves on, since the listeners run later,
     * after the cursor is closed. A tap opens the note in the note editor with cursor position -1;
     * delete removes the note and goes through changed, which rebuilds the list.
     */
    private void addNotes() {
        Cursor c = db.getNotes(rowId, table);
        if (c != null) {
            while (!c.isAfterLast()) {
                final String id = c.getString(c.getColumnIndex("_id"));
                final String text = c.getString(c.getColumnIndex("title"));
                addRow(text, R.drawable.icon_attachment, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        openNoteEditor(id, text, -1);
                    }
                }, null, new Runnable() {
                    @Override
                    public void run() {
                        db.deleteAssociatedNote(id);
                        changed(CloudSync2.SyncTable.ASS_NOTES, id);
                    }
                });
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * A tap hands the stored path and type to openFile; delete removes the attachment row.
     */
    private void addFiles() {
        Cursor c = db.getAttachments(rowId, table);
        if (c != null) {
            while (!c.isAfterLast()) {
                final String id = c.getString(c.getColumnIndex("_id"));
                final String path = c.getString(c.getColumnIndex("path"));
                final String type = c.getString(c.getColumnIndex("attachment_type"));
                addRow(c.getString(c.getColumnIndex("title")), R.drawable.icon_attachment, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        openFile(path, type);
                    }
                }, null, new Runnable() {
                    @Override
                    public void run() {
                        db.deleteAttachment(id);
                        changed(CloudSync2.SyncTable.ASS_ATTACHMENTS, id);
                    }
                });
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * A tap opens the item's whole contacts screen, not the one contact.
     */
    private void addContacts() {
        Cursor c = db.getContacts(rowId, table);
        if (c != null) {
            while (!c.isAfterLast()) {
                final String id = c.getString(c.getColumnIndex("_id"));
                addRow(c.getString(c.getColumnIndex("title")), R.drawable.icon_attachment, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        openContacts();
                    }
                }, null, new Runnable() {
                    @Override
                    public void run() {
                        db.deleteContact(id);
                        changed(CloudSync2.SyncTable.ASS_CONTACTS, id);
                    }
                });
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * A tap shows the point in a map app through a geo uri: latitude "59.9" and longitude "10.7"
     * give geo:59.9,10.7. Delete calls markLocationDeleted, while the other kinds call a delete
     * method.
     */
    private void addLocations() {
        Cursor c = db.getLocations(rowId, table);
        if (c != null) {
            while (!c.isAfterLast()) {
                final String id = c.getString(c.getColumnIndex("_id"));
                final String lat = c.getString(c.getColumnIndex("latitude"));
                final String lng = c.getString(c.getColumnIndex("longitude"));
                addRow(c.getString(c.getColumnIndex("title")), R.drawable.icon_attachment, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng)));
                    }
                }, null, new Runnable() {
                    @Override
                    public void run() {
                        db.markLocationDeleted(id);
                        changed(CloudSync2.SyncTable.ASS_LOCATION, id);
                    }
                });
                c.moveToNext();
            }
            c.close();
        }
    }

    /** Tasks or subtasks with a box: tapping the box completes or reopens them. */
    private void addChecklist(Cursor c, final boolean subtasks) {
        // Takes over the cursor: it is closed here after the loop, and a null cursor adds nothing.
        if (c == null) {
            return;
        }
        while (!c.isAfterLast()) {
            final String id = c.getString(c.getColumnIndex("_id"));
            final String status = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("status")));
            // Rows whose status starts with "deleted" are skipped; only the exact status
            // "completed" counts as done, and any other status shows an empty box.
            if (!status.startsWith("deleted")) {
                final boolean done = status.equals("completed");
                // The title opens the task or subtask editor and the icon toggles: an open row is
                // completed and a done one reopened, through toggleDone with the opposite of done.
                TextView title = addRow(c.getString(c.getColumnIndex("title")),
                        done ? Settings.getCheckboxCheckedIcon() : Settings.getCheckboxUncheckedIcon(),
                        new ResultListener() {
                            @Override
                            public void onResult(Object result) {
                                open(subtasks ? EditSubTask.class : EditTask.class, id);
                            }
                        }, new ResultListener() {
                            @Override
                            public void onResult(Object result) {
                                toggleDone(id, !done, subtasks);
                            }
                        }, null);
                // Rows are built new on each refresh, so the strike-through is only ever added,
                // never cleared.
                if (done) {
                    title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Reopening sets the status "newTask", completing goes through the database's complete call;
     * either way the change is synced under the tasks or subtasks table, and the refresh in
     * changed redraws the box and the strike-through.
     */
    private void toggleDone(String id, boolean done, boolean subtask) {
        if (subtask) {
            if (done) {
                db.completeSubtask(id);
            } else {
                db.setSubtaskStatus(id, "newTask");
            }
        } else {
            if (done) {
                db.completeTask(id);
            } else {
                db.setTaskStatus(id, "newTask");
            }
        }
        changed(subtask ? CloudSync2.SyncTable.SUBTASKS : CloudSync2.SyncTable.TASKS, id);
    }

    /**
     * Rows here are links only, with no icon handler and no delete button. A tap starts the given
     * editor with the row's id; rows whose status starts with "deleted" are left out, and the
     * cursor is closed here.
     */
    private void addLinks(Cursor c, final Class<?> editor) {
        if (c == null) {
            return;
        }
        while (!c.isAfterLast()) {
            final String id = c.getString(c.getColumnIndex("_id"));
            String status = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("status")));
            if (!status.startsWith("deleted")) {
                addRow(c.getString(c.getColumnIndex("title")), R.drawable.icon_attachment, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        open(editor, id);
                    }
                }, null, null);
            }
            c.moveToNext();
        }
        c.close();
    }

    /**
     * No open handler: a report's title does nothing when tapped, only its delete button acts.
     */
    private void addProgressReports() {
        Cursor c = db.getProgressReports(rowId, table);
        if (c != null) {
            while (!c.isAfterLast()) {
                final String id = c.getString(c.getColumnIndex("_id"));
                addRow(c.getString(c.getColumnIndex("title")), R.drawable.icon_attachment, null, null, new Runnable() {
                    @Override
                    public void run() {
                        db.deleteProgressReport(id);
                        changed(CloudSync2.SyncTable.PROGRESSREPORTS, id);
                    }
                });
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * One row: icon, title and, for rows that can be removed, a delete button that asks first.
     */
    private TextView addRow(String text, int iconRes, final ResultListener onOpen, final ResultListener onIcon,
                            final Runnable onDelete) {
        // Inflated against the container so the row gets its layout parameters, but not attached
        // yet; it is added last, so rows appear in call order.
        View row = inflater.inflate(R.layout.list_item_attachment, container, false);
        TextView title = (TextView) row.findViewById(R.id.txtTitle);
        title.setText(text);
        ViewStyler.styleSecondaryText(title);
        ImageView img = (ImageView) row.findViewById(R.id.img);
        img.setImageResource(iconRes);
        if (onOpen != null) {
            title.setOnTouchListener(new TouchFeedbackListener(onOpen, null, 0,
                    R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
        }
        if (onIcon != null) {
            img.setOnTouchListener(new TouchFeedbackListener(onIcon, null, 0,
                    R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
        }
        View del = row.findViewById(R.id.btnDel);
        // GONE rather than INVISIBLE, so rows that cannot be removed keep no space for the button.
        if (onDelete == null) {
            del.setVisibility(View.GONE);
        } else {
            del.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    confirmDelete(onDelete);
                }
            }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
        }
        container.addView(row);
        // Returned so the caller can style the title further, as addChecklist does with the
        // strike-through.
        return title;
    }

    /**
     * The deletion runs only on confirm, and before the dialog is dismissed; since it ends in
     * changed, the list is rebuilt while the dialog is still up. Cancel just dismisses.
     */
    private void confirmDelete(final Runnable onDelete) {
        final ConfirmDialog dialog = new ConfirmDialog(activity, ViewHelpers.getDisplayWidth(activity));
        dialog.createDialog(null, activity.getString(R.string.DeleteAttachment), new ResultListener() {
            @Override
            public void onResult(Object result) {
                onDelete.run();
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

    private void open(Class<?> editor, String id) {
        // Every editor started from here gets the id under the extra "RowId".
        Intent intent = new Intent(activity, editor);
        intent.putExtra("RowId", id);
        activity.startActivity(intent);
    }

    private void openFile(String path, String type) {
        // A path starting with "/" is a file on this device, as copyFileFromUri returns, and is
        // shared through the FileProvider whose authority is the package name plus ".provider";
        // any other path is parsed as a uri as it stands.
        Uri uri = path.startsWith("/") ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
                new File(path)) : Uri.parse(path);
        String mime = CommonUtils.nullToEmpty(type).replaceFirst("^URI_", "");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime.length() > 0 ? mime : "*/*");
        // Lets the chosen viewer read the content uri it is handed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private void showAddMenu() {
        // The position of the chosen entry is the option addAttachment switches on, so both lists
        // must keep this order; the progress report, index 7, is only offered with showProgress
        // and reaches the default branch.
        final String[] options = showProgress
                ? new String[]{activity.getString(R.string.Note), activity.getString(R.string.File),
                activity.getString(R.string.Picture), activity.getString(R.string.Drawing),
                activity.getString(R.string.Recording), activity.getString(R.string.Contact),
                activity.getString(R.string.Location), activity.getString(R.string.ProgressReport)}
                : new String[]{activity.getString(R.string.Note), activity.getString(R.string.File),
                activity.getString(R.string.Picture), activity.getString(R.string.Drawing),
                activity.getString(R.string.Recording), activity.getString(R.string.Contact),
                activity.getString(R.string.Location)};
        final ItemsDialog dialog = new ItemsDialog(activity);
        dialog.createDialog(activity.getString(R.string.AddAttachment), options, new ResultListener() {
            @Override
            public void onResult(Object result) {
                dialog.dismiss();
                addAttachment((Integer) result);
            }
        }).show();
    }

    private void addAttachment(int option) {
        // Runs first so an unsaved item gets its row before any result is stored under rowId.
        if (saveListener != null) {
            saveListener.onResult(null);
        }
        Intent intent;
        switch (option) {
            case 0:
                openNoteEditor("", "", -1);
                return;
            case 1:
            case 2:
                // File (1) and picture (2) share the system picker and differ only in the type
                // filter; openable content is asked for so the result can be read as a stream.
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(option == 1 ? "*/*" : "image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(intent, REQUEST_FILE);
                return;
            case 3:
                activity.startActivityForResult(new Intent(activity, FingerPaint_Activity.class), REQUEST_FILE);
                return;
            case 4:
                intent = new Intent(activity, AudioRecorderActivity.class);
                // The recorder is given a file name made unique by the current time in
                // milliseconds.
                intent.putExtra("FILE_NAME", "recording_" + System.currentTimeMillis() + ".3gp");
                activity.startActivityForResult(intent, REQUEST_FILE);
                return;
            case 5:
                // Contacts and progress reports are started without a result: this class stores
                // nothing for them, and their rows appear only when the list is next refreshed.
                openContacts();
                return;
            case 6:
                activity.startActivityForResult(new Intent(activity, Map.class), REQUEST_LOCATION);
                return;
            default:
                // The default branch takes option 7 and any other index; the report screen gets
                // the item's row id and table.
                intent = new Intent(activity, CreateProgressReport.class);
                intent.putExtra(CreateProgressReport.PARENT_ROWID, rowId);
                intent.putExtra(CreateProgressReport.PARENT_TABLE_TYPE, table);
                activity.startActivity(intent);
        }
    }

    /** The item's contacts screen, where contacts are picked, shown and written to. */
    private void openContacts() {
        Intent intent = new Intent(activity, Ass_Contacts.class);
        intent.putExtra("parent_rowId", rowId);
        intent.putExtra("TABLE_TYPE", table);
        intent.putExtra("parent_acount_name", accountName);
        activity.startActivity(intent);
    }

    /**
     * Opens the note editor on a note of this item. With no note id a non-empty text is stored
     * as a new note first, so it is kept even when the caller is gone before the editor returns.
     */
    public void openNoteEditor(String noteId, String text, int cursorPosition) {
        // With an id the existing note is edited. Without one but with text, the note is stored
        // first, so the editor's result carries that id and onActivityResult updates the note
        // instead of adding a second one. With neither, the editor opens empty and its result adds
        // the note.
        if (!CommonUtils.isNotEmpty(noteId) && CommonUtils.isNotEmpty(text)) {
            noteId = db.addAssNote(text, "", rowId, table, "", Constants.noteTypeText, accountName, false);
            changed(CloudSync2.SyncTable.ASS_NOTES, noteId);
        }
        Intent intent = new Intent(activity, Note_Entry.class);
        intent.putExtra("note_title", CommonUtils.nullToEmpty(text));
        intent.putExtra("note_rowId", CommonUtils.nullToEmpty(noteId));
        // The position goes as a string; every call in this class passes -1.
        intent.putExtra("note_cursor_position", Integer.toString(cursorPosition));
        activity.startActivityForResult(intent, REQUEST_NOTE);
    }

    /** Stores a file of this app's storage as an attachment of the item. */
    public void createFileAttachmentFromFile(String path) {
        // An empty path, as copyFileFromUri returns on failure, stores nothing.
        if (!CommonUtils.isNotEmpty(path)) {
            return;
        }
        String name = new File(path).getName();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mime = CommonUtils.nullToEmpty(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        long id = db.insertAttachment(name, "", path, rowId, table, mime);
        changed(CloudSync2.SyncTable.ASS_ATTACHMENTS, Long.toString(id));
    }

    /**
     * Copies the content behind the uri into the app's attachments folder and returns the new
     * file's path, or "" when it can't be read.
     */
    public static String copyFileFromUri(Context context, Uri uri, String mimeType) {
        // The extension comes from the type, not the name: "image/jpeg" gives "jpg", an unknown
        // type null.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(CommonUtils.nullToEmpty(mimeType));
        String name = uri.getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "attachment";
        }
        // Only letters, digits, dot, underscore and dash stay, each other character becomes "_":
        // the last segment "image:42" becomes "image_42", and with the type image/jpeg the file is
        // named "image_42.jpg".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The extension is appended only when missing, so "photo.jpg" stays as it is.
        if (extension != null && !name.endsWith("." + extension)) {
            name = name + "." + extension;
        }
        File dir = new File(context.getFilesDir(), "attachments");
        dir.mkdirs();
        // The time prefix keeps two copies of one name apart: "image_42.jpg" is stored as
        // "<millis>_image_42.jpg".
        File file = new File(dir, System.currentTimeMillis() + "_" + name);
        // Both streams are closed by the try block, also on failure.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks, writing only the bytes each read returned.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            CommonUtils.log("copyFileFromUri " + e);
            file.delete();
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * The host must pass its results here; results with other request codes, or without data, are
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A note result counts only with result code 56. A non-empty id in it updates that note's
        // title, otherwise non-empty text adds a note, and empty text adds nothing.
        if (requestCode == REQUEST_NOTE && resultCode == 56 && data != null) {
            String text = CommonUtils.nullToEmpty(data.getStringExtra("note_title"));
            String noteId = data.getStringExtra("note_rowId");
            if (CommonUtils.isNotEmpty(noteId)) {
                db.updateAssNoteTitle(noteId, text);
            } else if (text.length() > 0) {
                noteId = db.addAssNote(text, "", rowId, table, "", Constants.noteTypeText, accountName, false);
            }
            changed(CloudSync2.SyncTable.ASS_NOTES, noteId);
        } else if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null
                && data.getData() != null) {
            // The content is copied into the app's storage first, with the type the content
            // resolver reports; the stored path is that copy, not the uri.
            Uri uri = data.getData();
            createFileAttachmentFromFile(copyFileFromUri(activity, uri, activity.getContentResolver().getType(uri)));
        } else if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK && data != null) {
            // Missing coordinates default to 0; both are stored as strings, 59.91 as "59.91", and
            // an empty title stays empty.
            long id = db.insertLocation(CommonUtils.nullToEmpty(data.getStringExtra(Map.EXTRA_TITLE)), "", rowId,
                    table, String.valueOf(data.getDoubleExtra(Map.EXTRA_LAT, 0)),
                    String.valueOf(data.getDoubleExtra(Map.EXTRA_LNG, 0)));
            changed(CloudSync2.SyncTable.ASS_LOCATION, Long.toString(id));
        }
    }

    /**
     * Pushes the change to the cloud, logs it in the sharing log when the host gave its sharings
     * helper, tells the host and shows the list again.
     */
    private void changed(CloudSync2.SyncTable syncTable, String id) {
        // The host's listener runs before the rebuild, and the rebuild is skipped when refresh
        // never found the list view.
        appController.pushCloudChangeForId(id, syncTable);
        if (sharingsHelper != null) {
            // the cloud id of the item may have to be fetched first: off the UI thread
            CommonUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The log names the parent item by rowId and table, not the attachment that
                    // changed.
                    SharingsHelper.updateLog(activity, prefs, SharingsNotifier.LogAction.UPDATE, rowId, table);
                }
            });
        }
        if (onChanged != null) {
            onChanged.onResult(null);
        }
        if (container != null) {
            refresh();
        }
    }
}
