/*
 * Activity that edits a single note held in the local database. Each onResume runs loadAndSetup.
 * It reads the note id from the intent, or first turns another item into a new note. It then loads
 * the row, fills the title and body editors and wires up the header, menu, delete or restore,
 * share, sticker, category and attachment controls. onCreate sets the theme, opens the database,
 * inflates the layout and puts back any unsaved text from a recreated instance. Title and body are
 * written back in onStop and in finish, and a shared note also logs each change through
 * SharingsHelper.
 */
package com.selnevik.egoTimer.Edit;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.SharingsHelper;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Notes;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.AttachmentsManager;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.StickerBar;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ConvertItemHelper;
import com.selnevik.egoTimer.UI.dialogs.CategoryDialog;
import com.selnevik.egoTimer.UI.dialogs.CategorySelectListener;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimerLight.R;

public class EditNote extends FragmentActivity {
    com.selnevik.egoTimer.EgoTimerDatabase db;

    /**
     * Filled only inside loadNote and closed there, so it never stays open between calls.
     */
    Cursor noteCursor;

    AppPrefs prefs;
    /**
     * Set from the intent's "origin" extra, or "" when it is missing; closeNote opens the notes
     * list only when this is "notes".
     */
    String origin;

    /**
     * Row id of the edited note, kept as a string because every database call here takes it that
     * way; convertFromOtherItem replaces it with the id of the note it creates.
     */
    String noteId;

    String noteTitle;
    String noteBody;
    String noteCategory;
    AppController appController;

    EditText edBody;

    EditText edTitle;
    TextView txtCategory;
    View llCategory;
    String noteStatus;
    /**
     * Read from the note's isShared column; 0 until loaded, and isShared treats only 1 or 2 as
     * shared.
     */
    int sharedState = 0;

    float density;
    int screenWidth;

    long cloudUserId;

    AttachmentsManager attachmentsManager;
    StickerBar stickerBar;
    // true when title or body were restored from the saved instance state
    boolean restoredFromInstanceState = false;

    /**
     * Copies the editor text into the field before writing it, so later saves and the share button
     * see the same value.
     */
    private void saveBody() {
        this.noteBody = this.edBody.getText().toString();
        this.db.updateNoteBody(this.noteBody, this.noteId);
        updateSharingLog(SharingsNotifier.LogAction.UPDATE);
    }

    private void saveNote() {
        saveTitle();
        saveBody();
    }

    /**
     * Stores the localized "unsorted" label as an empty category, the reverse of
     * updateCategoryText. Picking the entry titled with that label therefore clears the category
     * in the database. Unlike the title and body saves, this one pushes its own cloud change at
     * once.
     */
    private void saveCategory() {
        this.noteCategory = CommonUtils.nullToEmpty(this.noteCategory);

        if (this.noteCategory.equals(getString(R.string.unsorted))) {
            this.noteCategory = "";
        }
        this.db.updateNoteCategory(this.noteCategory, this.noteId);
        this.appController.pushCloudChangeForId(this.noteId, CloudSync2.SyncTable.NOTES);
        updateSharingLog(SharingsNotifier.LogAction.UPDATE);
    }

    private void saveTitle() {
        this.noteTitle = this.edTitle.getText().toString();
        this.db.updateNoteTitle(this.noteTitle, this.noteId);
        updateSharingLog(SharingsNotifier.LogAction.UPDATE);
    }

    /**
     * Writes the saved row id and origin back into the activity intent, because readIntentExtras
     * in onResume reads only the intent and would otherwise lose them after recreation.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String rowId = savedInstanceState.getString("strRowId");
            String origin = savedInstanceState.getString("origin");
            this.getIntent().putExtra("RowId", rowId);
            this.getIntent().putExtra("origin", origin);

            String strBody = savedInstanceState.getString("body");
            String strTitle = savedInstanceState.getString("title");

            // Only non-empty text was saved in onSaveInstanceState; setting the flag stops
            // fillViews from overwriting the unsaved edit with the database values.
            if (CommonUtils.isNotEmpty(strBody)) {
                edBody.setText("");
                edBody.append(strBody);
                restoredFromInstanceState = true;
            }

            if (CommonUtils.isNotEmpty(strTitle)) {
                edTitle.setText("");
                edTitle.append(strTitle);
                restoredFromInstanceState = true;
            }

        }
    }

    private void updateSharingLog(SharingsNotifier.LogAction action) {
        if (isShared()) {
            SharingsHelper.updateLog(this, prefs, action, noteId, "notes");
        }
    }

    private void handleMenuAction(String itemName) {
        // The chosen dialog label is compared with the same string resources that built the menu,
        // so the order of the actions array does not matter here.
        if (itemName.equals(getString(R.string.ConvertTo))) {
            // Writes the current editor text first, so the conversion helper works on what the
            // user sees rather than the last stored copy.
            saveNote();
            ConvertItemHelper convertHelper = new ConvertItemHelper(this, "notes", this.noteId);
            convertHelper.showConvertDialog();
        } else if (itemName.equals(getString(R.string.AddSticker))) {
            StickerPicker.start(this);
        }
    }

    /**
     * Called only for a note whose status is already "deleted"; closeNote then finishes, and
     * finish saves the title and body once more.
     */
    private void deleteForever() {
        db.markDeletedForever("notes", noteId);
        closeNote();
    }

    private void findViews() {
        this.edTitle = (EditText) this.findViewById(R.id.edNoteTitle);
        this.edBody = (EditText) this.findViewById(R.id.edNoteBody);
        this.txtCategory = (TextView) this.findViewById(R.id.txtCategory);
        this.llCategory = this.findViewById(R.id.llCategory);
        // The two background resources come from the current Settings theme.
        this.findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());
        this.findViewById(R.id.mainll1Border).setBackgroundResource(Settings.getSettingsBackground2());
    }

    private void closeNote() {
        // Opens the notes list only when the editor was started from it; in every case finish
        // runs, and the overridden finish saves the note.
        if (this.origin.equals("notes")) {
            startActivity(new Intent(EditNote.this, Notes.class));
        }
        finish();
    }

    private void loadNote() {
        this.noteCursor = this.db.getNote(this.noteId);
        if (this.noteCursor != null) {
            // With no matching row, every field keeps its previous value, so on a first load
            // noteStatus stays null and loadAndSetup closes the editor.
            if (this.noteCursor.getCount() > 0) {
                this.noteTitle = noteCursor.getString(noteCursor.getColumnIndex("title"));
                this.noteBody = noteCursor.getString(noteCursor.getColumnIndex("body"));
                this.noteCategory = noteCursor.getString(noteCursor.getColumnIndex("category"));
                this.noteStatus = noteCursor.getString(noteCursor.getColumnIndex("status"));
                this.sharedState = noteCursor.getInt(noteCursor.getColumnIndex("isShared"));
            }
            this.noteCursor.close();
        }
    }

    private void readIntentExtras() {

        // A conversion request wins over a plain RowId. convertFromOtherItem strips fromTable and
        // stores the new note id as RowId, so later resumes take the second branch.
        if (getIntent().hasExtra("fromTable")) {
            // converting another item into a note
            this.convertFromOtherItem();

        } else if (getIntent().hasExtra("RowId")) {

            this.noteId = getIntent().getExtras().getString("RowId");

        } else {
            // Fallback id used when the intent names no note at all.
            noteId = "1";
        }
        if (getIntent().hasExtra("origin")) {

            this.origin = getIntent().getExtras().getString("origin");

        } else {
            this.origin = "";
        }

    }

    private boolean isShared() {
        return this.sharedState == 1 || this.sharedState == 2;
    }

    private void restoreNote() {

        this.db.markNoteNew(this.noteId);
        closeNote();
    }

    /**
     * The touch listener switches between the normal background and the yellow selector while
     * pressed and opens the category dialog on release.
     */
    private void setupCategoryButton() {
        this.updateCategoryText();
        int bg_res = Settings.getWhiteCornerDrawable();
        this.llCategory.setBackgroundResource(bg_res);
        this.llCategory.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object data) {
                showCategoryDialog();
            }
        }, bg_res, R.drawable.bg_shape_selector_yellow));

    }

    private void setupAttachments() {
        // Built once per activity instance, so the repeated onResume calls to loadAndSetup do not
        // recreate it or reload attachments.
        if (attachmentsManager == null) {
            attachmentsManager = new AttachmentsManager(this, appController, noteId, "notes", db);
            attachmentsManager.setShowProgress(true);
            attachmentsManager.setScrollView((ScrollView) findViewById(R.id.scrollView1));
            attachmentsManager.refresh();
        }
    }

    private void setupHeader() {
        ToolbarButtons tB = new ToolbarButtons();
        tB.setupHeaderShadow(this, new ResultListener() {
            @Override
            public void onResult(Object data) {
                closeNote();
            }
        }, true);
    }

    private void setupMenuButton() {
        ViewStyler.setMenuButton(this, new ResultListener() {

            @Override
            public void onResult(Object data) {
                showMenuDialog();

            }
        });
    }

    private void setupShareButton() {
        // Captures the title as loaded at this moment; it is refreshed on each resume because
        // loadAndSetup calls it again.
        ViewStyler.setShareAction(this, this.appController, this.noteId, this.noteTitle, "", "notes");
    }

    private void setupDeleteRestoreButtons() {

        ResultListener onRestoreTaskClickListener = new ResultListener() {
            @Override
            public void onResult(Object data) {
                restoreNote();
            }
        };

        ResultListener onDeleteForeverClickListener = new ResultListener() {

            @Override
            public void onResult(Object data) {
                // noteStatus is non-null here because loadAndSetup wires these buttons only after
                // a row was found. A note already in the deleted state is removed for good; any
                // other note is only marked deleted.
                if (noteStatus.equals("deleted")) {
                    deleteForever();
                } else {
                    deleteNote();
                }

            }
        };

        ViewStyler.setDeleteRestoreButtons(this, null, onRestoreTaskClickListener, noteStatus,
                getString(R.string.DeleteNote), onDeleteForeverClickListener);
    }

    private void updateCategoryText() {
        // Empty or null categories are shown as the localized "unsorted" label, which saveCategory
        // maps back to "".
        if (!CommonUtils.isNotEmpty(noteCategory)) {
            this.txtCategory.setText(getString(R.string.unsorted));
        } else {
            this.txtCategory.setText(noteCategory);
        }
        if (Settings.isNewLightTheme()) {
            this.txtCategory.setBackgroundResource(0);
        }

    }

    private void setupHeaderStyle() {
        applyTheme();
        ViewStyler.setHeaderTitle(this, "notes");
        ViewStyler.setHeaderButtonPadding(this, ViewHelpers.dpToPixels(this, 5), prefs.isSmallPhone());

    }

    /**
     * Sets the body editor height to a fraction of the display height. Portrait small tablets get
     * 0.2, other portrait tablets 0.3, landscape tablets and portrait phones 0.5, and landscape
     * phones 0.6. For example, a phone in portrait with a 1920 px high display gets round(1920 *
     * 0.5) = 960 px. It also runs on each configuration change, so rotation recomputes the height.
     */
    private void adjustBodyHeight() {
        LinearLayout.LayoutParams notesBoxContainerParam = (LinearLayout.LayoutParams) this.edBody
                .getLayoutParams();
        int screen_height = ViewHelpers.getDisplayHeight(this);
        int screen_width = ViewHelpers.getDisplayWidth(this);
        CommonUtils.logDebug("screen_height " + screen_height);
        CommonUtils.logDebug("screen_width " + screen_width);

        // body height as a fraction of the screen height
        double result = 0.5;
        if (DeviceUtils.isTablet(this)) {
            if (DeviceUtils.isLandscape(this)) {
                result = 0.5;
            } else if (DeviceUtils.isSmallTablet(this)) {
                result = 0.2;
            } else {
                result = 0.3;
            }
        } else {
            if (DeviceUtils.isLandscape(this)) {
                result = 0.6;
            } else {
                result = 0.5;
            }
        }

        // The rounded product is cast to int for the layout height in pixels; a small tablet in
        // portrait at 1280 px gets 256.
        notesBoxContainerParam.height = (int) Math.round(screen_height * result);
        this.edBody.setLayoutParams(notesBoxContainerParam);
    }

    private void setupStickerBar() {
        this.stickerBar = new StickerBar(this, this.db, this.noteId, "notes");

        this.stickerBar.loadSticker();
    }

    private void applyTheme() {
        ViewStyler.stylePrimaryText((TextView) findViewById(R.id.TextViewEditTask));

        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.edNoteTitle));
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.edNoteBody));

        View ll = findViewById(R.id.llCategory);
        ll.setBackgroundResource(Settings.getWhiteCornerDrawable());

        TextView txtCat = (TextView) findViewById(R.id.txtCategory);

        txtCat.setTextColor(Settings.getGreyTextColor2());

        if (Settings.isNewLightTheme()) {
            txtCat.setBackgroundResource(0);
        }

    }

    private void showMenuDialog() {
        com.selnevik.egoTimer.UI.dialogs.ItemsDialog dialog;
        final String[] actions = {
                getString(R.string.ConvertTo), getString(R.string.AddSticker)
        };
        dialog = new com.selnevik.egoTimer.UI.dialogs.ItemsDialog(this);
        dialog.createDialog("", actions, new ResultListener() {
            @Override
            public void onResult(Object data) {
                // The dialog reports the tapped row as an Integer position into actions.
                Integer pos = (Integer) data;
                handleMenuAction(actions[pos].toString());
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Stores the new name in the category table and shows it, but does not write it to the note;
     * onCategoryAdded calls saveCategory afterwards.
     */
    public void selectNewCategory(String category) {
        if (CommonUtils.isNotEmpty(category)) {
            addCategory(category);
            this.noteCategory = category;
            updateCategoryText();
        }
    }

    public void addCategory(String category) {

        this.db.insertCategory(category, "taskCategory");

    }

    /**
     * Soft delete: the row stays and is only marked deleted, and a shared note logs a DELETE
     * before the editor closes.
     */
    public void deleteNote() {
        db.markNoteDeleted(noteId);
        updateSharingLog(SharingsNotifier.LogAction.DELETE);
        closeNote();

    }

    /**
     * Builds a new note from another item whose table and id arrive as intent extras. Both extras
     * are removed as they are read, so this runs once per request. The source title becomes the
     * new note title, linked items move to the note, and the source item is then removed.
     */
    public void convertFromOtherItem() {

        String rowId = "";
        if (getIntent().hasExtra("RowId")) {
            rowId = getIntent().getExtras().getString("RowId");
            getIntent().removeExtra("RowId");
        }
        String fromTable = "";
        if (getIntent().hasExtra("fromTable")) {
            fromTable = getIntent().getExtras().getString("fromTable");
            getIntent().removeExtra("fromTable");
        }

        // Nothing happens unless both the source id and the table name are present; noteId then
        // keeps its earlier value.
        if (rowId.length() > 0 && fromTable.length() > 0) {
            Cursor c = null;
            String title = "";
            if (fromTable.equals("tasks")) {
                c = db.getTaskById(rowId);
                if (c != null) {
                    if (c.getCount() > 0) {
                        title = c.getString(c.getColumnIndex("title"));
                    }
                    c.close();
                }

            } else if (fromTable.equals("goals")) {
                c = db.getGoalById(rowId);
                if (c != null) {
                    if (c.getCount() > 0) {
                        title = c.getString(c.getColumnIndex("title"));
                    }
                    c.close();
                }

            } else if (fromTable.equals("appointments")) {
                c = db.getAppointmentDetails(rowId);
                if (c != null) {
                    if (c.getCount() > 0) {
                        title = c.getString(c.getColumnIndex("title"));
                    }
                    c.close();
                }

            } else if (fromTable.equals(EditAppointment.calendarProviderType)) {
                CalendarProvider cp = new CalendarProvider(this);
                c = cp.getEventRow(rowId);
                if (c != null) {
                    if (c.getCount() > 0) {
                        title = c.getString(c.getColumnIndex("title"));
                    }
                    c.close();
                }
            } else if (fromTable.equals("subtasks")) {
                c = db.getSubtaskById(rowId);
                if (c != null) {
                    if (c.getCount() > 0) {
                        title = c.getString(c.getColumnIndex("title"));
                    }
                    c.close();
                }
            }

            // The body and category start empty, and only the title is carried over from the
            // source item.
            long newRowId = db.addNote(title, "", "", "converted", "2010-01-01 00:00:00", false);
            noteId = Long.toString(newRowId);
            // Stores the new id as RowId so that a later resume or a recreated instance reopens
            // this note rather than converting again.
            getIntent().putExtra("RowId", noteId);

            this.appController.syncLinkedItems(rowId, fromTable, this.noteId, "notes", false);
            if (fromTable.equals("goals")) {
                db.markDeletedForever(fromTable, rowId);
            } else if (fromTable.equals("tasks")) {
                // Each subtask title becomes a text note attached to the new note before the
                // subtasks and the task are deleted.
                Cursor subTasks = db.getSubtasksForParent(rowId);
                if (subTasks.getCount() > 0) {
                    // The loop reads the current row without moving first, so the cursor must
                    // arrive on its first row.
                    while (!subTasks.isAfterLast()) {
                        String subTitle = subTasks.getString(subTasks.getColumnIndex("title"));
                        db.addAssNote(subTitle, "", noteId, "notes", "", Constants.noteTypeText, "", true);
                        subTasks.moveToNext();

                    }
                    subTasks.close();
                    db.deleteSubtasksForParent(rowId);
                }

                db.markDeletedForever(fromTable, rowId);
            } else if (fromTable.equals("appointments")) {
                db.markDeletedForever(fromTable, rowId);
            } else if (fromTable.equals(EditAppointment.calendarProviderType)) {
                // Calendar events live in the calendar provider, so the event is removed there by
                // its numeric id rather than marked in the local database.
                CalendarProvider cp = new CalendarProvider(this);
                long calId = 0;
                try {
                    calId = Long.parseLong(rowId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cp.removeEvent(calId);
                // When appointments are linked to goals, the link stored under this event id is
                // deleted as well.
                if (prefs.isLinkAppointmentsToGoals()) {
                    db.deleteGoalParent(String.valueOf(calId));
                }
            } else if (fromTable.equals("subtasks")) {
                db.markDeletedForever(fromTable, rowId);
            }

            getIntent().removeExtra(fromTable);
            this.appController.pushCloudChange(CloudSync2.SyncTable.ASS_NOTES);
        }
    }

    /**
     * Null title and body become empty strings first, so the editors and later saves never see
     * null.
     */
    public void fillViews() {
        noteTitle = CommonUtils.nullToEmpty(noteTitle);
        noteBody = CommonUtils.nullToEmpty(noteBody);
        // Keeps text put back by restoreInstanceState instead of replacing it with the stored
        // values.
        if (!restoredFromInstanceState) {
            this.edTitle.setText(noteTitle);
            this.edBody.setText(noteBody);
        }

        // Puts the title cursor at the end of its text.
        this.edTitle.setSelection(this.edTitle.getText().length());

        this.edTitle.setTextColor(Color.WHITE);
        this.edBody.setTextColor(Color.WHITE);
        this.edTitle.setHint(getString(R.string.Title));
        this.edBody.setHint(getString(R.string.Details));
        this.edTitle.setHintTextColor(Color.LTGRAY);
        this.edBody.setHintTextColor(Color.LTGRAY);

        // No IME action is set, so the keyboard shows no Done or Next key for either field.
        this.edTitle.setImeOptions(EditorInfo.IME_ACTION_NONE);
        this.edBody.setImeOptions(EditorInfo.IME_ACTION_NONE);
        ViewHelpers.applyLinkStyle(edTitle);
        ViewHelpers.applyLinkStyle(edBody);

    }

    public void showCategoryDialog() {
        CategorySelectListener categoryItemClickListener = new CategorySelectListener() {

            @Override
            public void onSelectFromGoals() {
            }

            @Override
            public void onCategoryPicked(ListEntry completeEntry) {
                Toast.makeText(getApplicationContext(), completeEntry.title, Toast.LENGTH_SHORT)
                        .show();
                // The picked entry's title becomes the category and is saved and pushed to the
                // cloud at once.
                noteCategory = completeEntry.title;
                saveCategory();
                updateCategoryText();
            }

            @Override
            public void onCategoryAdded(String category) {
                if (CommonUtils.isNotEmpty(category)) {
                    selectNewCategory(category);
                    saveCategory();
                }

            }

        };

        LayoutInflater layoutInflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        // Screen width, density and cloud user id were captured in onCreate and are passed on for
        // the dialog's layout and cloud handling.
        CategoryDialog categoryDialog = new CategoryDialog(this, db, appController, prefs,
                categoryItemClickListener, screenWidth, layoutInflater, density, cloudUserId);
        categoryDialog.showCategoryDialog(true, false);
    }

    /**
     * Every exit that calls finish first saves the title and body. That includes closeNote, and so
     * the back button, delete, restore and a missing note.
     */
    @Override
    public void finish() {
        saveNote();
        super.finish();

    }

    /**
     * Runs on every onResume. If loadNote found no row, noteStatus is still null and the editor
     * closes without building its controls.
     */
    public void loadAndSetup() {

        readIntentExtras();

        loadNote();

        if (noteStatus == null) {
            closeNote();

        } else {
            fillViews();
            setupMenuButton();
            setupDeleteRestoreButtons();
            setupHeader();
            setupShareButton();
            setupStickerBar();
            setupCategoryButton();
            setupAttachments();
            setupHeaderStyle();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Attachment results are forwarded first, whatever the request code.
        if (attachmentsManager != null) {
            attachmentsManager.onActivityResult(requestCode, resultCode, intent);
        }

        // Only a result with request code 407 and a data intent saves a sticker, using
        // STICKER_INTEGER and defaulting to 1 when the extra is absent.
        if (requestCode == 407 && intent != null) {
            int sticker = intent.getIntExtra("STICKER_INTEGER", 1);

            // Results arrive before onResume, so a recreated activity may not have built its
            // sticker bar yet.
            if (stickerBar == null) {
                stickerBar = new StickerBar(this, db, noteId, "notes");
            }
            stickerBar.saveSticker(sticker);

        }
    }

    @Override
    public void onBackPressed() {
        closeNote();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        adjustBodyHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new AppPrefs(this);
        // The theme and window feature must be set before setContentView below; the dialog theme
        // is used on tablets.
        if (prefs.isTablet()) {
            this.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            this.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }
        appController = new AppController(this);

        db = new EgoTimerDatabase(this);
        db.open();

        this.setContentView(R.layout.editnote);

        density = this.getResources().getDisplayMetrics().density;
        screenWidth = ViewHelpers.getDisplayWidth(this);
        cloudUserId = prefs.getCloudUserId();

        findViews();
        // Reset before the restore so that only text from this instance's saved state can suppress
        // fillViews.
        restoredFromInstanceState = false;

        // Runs after findViews because it writes straight into the editors.
        restoreInstanceState(savedInstanceState);

        adjustBodyHeight();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        loadAndSetup();
    }

    /**
     * Saves the id, the origin and any non-empty editor text. Empty text is left out, so after
     * recreation the database values are shown instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("strRowId", noteId);

        outState.putString("origin", origin);
        if (edBody != null) {
            String strBody = edBody.getText().toString();
            if (CommonUtils.isNotEmpty(strBody)) {
                outState.putString("body", strBody);
            }
        }

        if (edTitle != null) {
            String strTitle = edTitle.getText().toString();
            if (CommonUtils.isNotEmpty(strTitle)) {
                outState.putString("title", strTitle);
            }
        }
    }

    @Override
    public void onStop() {

        // Saves and pushes a cloud change on every stop, since saveTitle and saveBody only write
        // locally.
        this.saveNote();

        this.appController.pushCloudChangeForId(noteId, CloudSync2.SyncTable.NOTES);

        super.onStop();
    }

}
