/*
 * Edits the diary entry for one calendar day, given as year and day-of-year extras. onCreate binds
 * the views, restores any saved text and reads the extras to fill the date header and dateKey.
 * Each onResume runs setupScreen, which loads the entry by row id or by searching that day's
 * range, inserts an empty entry when none is found, then fills the inputs and wires the toolbar,
 * attachments, stickers and styling. onPause saves the title and body, onStop pushes the row to
 * cloud sync, and finish returns the row id, the day and a deleted flag to the caller. The shared
 * rowId field is set by loading or inserting, and every later save, delete, share and sticker call
 * uses it.
 */
package com.selnevik.egoTimer.Edit;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.AttachmentsManager;
import com.selnevik.egoTimer.UI.StickerBar;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class EditDiary extends FragmentActivity {

    /**
     * Opened in onCreate and used for every read and write on this screen.
     */
    EgoTimerDatabase db;
    /**
     * An empty string means no stored row yet; loadNote or insertNote fills it, and finish returns
     * it to the caller.
     */
    String rowId;
    /**
     * The chosen day at the current clock time, reformatted through formatDateInGmt; it is stored
     * with a newly inserted entry.
     */
    String dateKey;
    AppController controller;
    StickerBar stickers;
    /**
     * Read from the stored row. A value of "deleted" makes the delete button offer permanent
     * removal. It is set to "newNote" after an insert.
     */
    String status;
    String origin;

    String title, body;
    EditText titleInput, bodyInput;

    Cursor cursor;

    /**
     * True once saved instance text has been put back into the inputs, so that populateFields does
     * not overwrite that text with database values.
     */
    boolean restored = false;

    ImageView deleteButton;

    AttachmentsManager notesView;

    AppPrefs prefs;
    /**
     * -1 means the extra was absent; loadNote then skips the lookup by day.
     */
    int year = -1;
    int dayOfYear = -1;
    /**
     * Copied into the result intent by finish.
     */
    boolean deleted = false;

    /**
     * Keys of the result intent built in finish. YEAR_EXTRA and DAY_OF_YEAR_EXTRA are also read
     * from the launching intent.
     */
    public static String ROW_ID_EXTRA = "EXTRA_ROWID";
    public static String YEAR_EXTRA = "EXTRA_YEAR";
    public static String DAY_OF_YEAR_EXTRA = "EXTRA_DAY_OF_YEAR";
    public static String DELETED_EXTRA = "EXTRA_DELETED";

    /**
     * Writes the saved row id and origin back into the launching intent, because readIntentExtras
     * reads them from there after recreation. This is why onCreate calls it before
     * readIntentExtras. A saved title equal to defaultTitle is not restored, so the placeholder
     * never appears as user text.
     */
    private void restoreState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            String strRowId = savedInstanceState.getString("strRowId");
            String strOrigin = savedInstanceState.getString("origin");

            getIntent().putExtra("RowId", strRowId);
            getIntent().putExtra("origin", strOrigin);

            String savedBody = savedInstanceState.getString("body");
            String savedTitle = savedInstanceState.getString("title");

            if (CommonUtils.isNotEmpty(savedBody)) {
                bodyInput.setText("");
                bodyInput.append(savedBody);
                restored = true;
            }

            if (CommonUtils.isNotEmpty(savedTitle)) {
                if (!savedTitle.equals(defaultTitle())) {
                    titleInput.setText("");
                    titleInput.append(savedTitle);
                    restored = true;
                }
            }

        }
    }

    /**
     * Only the AddSticker entry opens the picker. onActivityResult treats request code 407 as the
     * sticker result.
     */
    private void handleStickerSelection(String item) {
        if (item.equals(getString(R.string.AddSticker))) {
            StickerPicker.start(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The typed text is still stored, because onPause saves it as the activity leaves.
        finishWithResult(false);
    }

    private void finishWithResult(boolean deleted) {
        // Stored before finish because the overridden finish reads this field to build the result.
        this.deleted = deleted;
        finish();
    }

    /**
     * Returns -1 when the inputs are not bound yet. Otherwise it reads both inputs, with an empty
     * title becoming defaultTitle, and inserts a diary row keyed by dateKey, returning the new id.
     */
    private long insertNote() {
        if (titleInput == null || bodyInput == null)
            return -1;
        readTitleText();
        readBodyText();

        long nextRowId = db.addNote(title, body, "", "type_diary", dateKey, false);

        return nextRowId;
    }

    /**
     * Permanent removal, offered only when the entry is already marked deleted; deleteAndFinish
     * only marks it.
     */
    private void deleteNote() {
        db.markDeletedForever("notes", rowId);
        finishWithResult(true);
    }

    private void bindViews() {
        titleInput = (EditText) findViewById(R.id.edNoteTitle);
        bodyInput = (EditText) findViewById(R.id.edNoteBody);
        findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackground());
        findViewById(R.id.mainll1Border).setBackgroundResource(Settings.getSettingsBackground2());

    }

    /**
     * With a row id, reads that row. Without one, it searches the selected day's diary entries and
     * also takes rowId from the match, so reopening a day edits its existing entry instead of
     * adding a second one. For example, year 2012 and dayOfYear 32 search from 2012-02-01 00:00:00
     * to the end of that day as set by setEndOfDay. When nothing matches, title, body and status
     * keep their values.
     */
    private void loadNote() {
        if (CommonUtils.isNotEmpty(rowId)) {
            cursor = db.getNote(rowId);
            if (cursor == null)
                return;
            if (cursor.getCount() > 0) {
                title = cursor.getString(cursor.getColumnIndex("title"));
                body = cursor.getString(cursor.getColumnIndex("body"));
                status = cursor.getString(cursor.getColumnIndex("status"));
            }
        } else {
            if (year == -1 || dayOfYear == -1)
                return;
            // no row id yet: look up the entry of the selected day
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.DAY_OF_YEAR, dayOfYear);

            CommonUtils.setStartOfDay(c);
            String dateStart = CommonUtils.formatCalendarWith(c, "yyyy-MM-dd HH:mm:ss");
            CommonUtils.setEndOfDay(c);
            String dateEnd = CommonUtils.formatCalendarWith(c, "yyyy-MM-dd HH:mm:ss");
            cursor = db.getDiaryEntriesBetween(dateStart, dateEnd);
            if (cursor == null)
                return;
            if (cursor.getCount() > 0) {
                body = cursor.getString(cursor.getColumnIndex("body"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                status = cursor.getString(cursor.getColumnIndex("status"));
                rowId = cursor.getString(cursor.getColumnIndex("_id"));
            }
        }

        cursor.close();
    }

    // stored as title when the user leaves the title empty
    private String defaultTitle() {
        return "ww95lg**{f3957g121";
    }

    /**
     * Takes the row id from the "RowId" extra, or uses an empty string. The day comes from the
     * extras, with -1 when one is absent. Only YEAR and DAY_OF_YEAR are set on a Calendar that
     * starts at the current instant, so the clock time in dateKey is the current one. For example,
     * 14:05 on the chosen day gives a key ending in 14:05:xx before the GMT reformat.
     */
    private void readIntentExtras() {

        Intent intent = getIntent();

        if (intent.hasExtra("fromTable")) {
            handleFromTable();
        } else {
            rowId = intent.hasExtra("RowId") ? intent.getExtras().getString("RowId") : "";
        }

        year = intent.getIntExtra(YEAR_EXTRA, -1);
        dayOfYear = intent.getIntExtra(DAY_OF_YEAR_EXTRA, -1);

        origin = CommonUtils.nullToEmpty(intent.getStringExtra("origin"));

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DAY_OF_YEAR, dayOfYear);

        dateKey = CommonUtils.formatCalendarWith(c, "yyyy-MM-dd HH:mm:ss");
        dateKey = CommonUtils.formatDateInGmt(dateKey, "yyyy-MM-dd HH:mm:ss");

        TextView txtWeekday = (TextView) findViewById(R.id.txtWeekday);
        String dayOfWeek = controller.getWeekdayName(c, true);
        txtWeekday.setText(dayOfWeek);

        TextView txtYear = (TextView) findViewById(R.id.txtYear);
        txtYear.setText(String.valueOf(c.get(Calendar.YEAR)));


        TextView txtDay = (TextView) findViewById(R.id.txtDay);
        String dateText = controller.formatDayAndMonth(c);
        txtDay.setText(dateText);

    }

    private void handleFromTable() {
    }

    /**
     * Built only once. Later resumes reuse it, because setupScreen calls this method on every
     * onResume.
     */
    private void setupNotesView() {

        if (notesView == null) {
            notesView = new AttachmentsManager(this, controller, rowId, "type_diary", db);

            notesView.setScrollView((ScrollView) findViewById(R.id.scrollView1));
            notesView.setRangeShown(true);

            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.DAY_OF_YEAR, dayOfYear);

            CommonUtils.setStartOfDay(c);
            String dateStartGmt = CommonUtils.formatCalendarWith(c, "yyyy-MM-dd HH:mm:ss");
            CommonUtils.setEndOfDay(c);
            String dateEndGmt = CommonUtils.formatCalendarWith(c, "yyyy-MM-dd HH:mm:ss");

            notesView.setDateRange(dateStartGmt, dateEndGmt, year, dayOfYear);

            // saveNote can insert a row and change rowId, so the manager gets the new parent id
            // afterwards.
            notesView.setSaveListener(new ResultListener() {
                @Override
                public void onResult(Object data) {
                    saveNote();
                    notesView.setParentRowId(rowId);
                }
            });
            notesView.refresh();
        }
    }

    /**
     * Wires the header back action to finish with deleted set to false.
     */
    private void confirmExit() {
        ToolbarButtons buttons = new ToolbarButtons();
        buttons.setupHeaderShadow(this,
                new ResultListener() {
                    @Override
                    public void onResult(Object data) {
                        finishWithResult(false);
                    }
                },
                true);
    }

    private void setupStickers() {
        ViewStyler.setMenuButton(this,
                new ResultListener() {
                    @Override
                    public void onResult(Object data) {
                        showStickerMenu();
                    }
                });
    }

    /**
     * Builds the shared text from the date, title and body when tapped. It uses the title and body
     * fields as last loaded or saved, not the live inputs.
     */
    private void shareNote() {

        ViewStyler.setShareButton(this,
                new ResultListener() {
                    @Override
                    public void onResult(Object data) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
                        String dateText = controller.formatDayAndMonth(cal);
                        String details = dateText + "\n\n" + title + "\n\n" + body;
                        controller.shareItemDetails(rowId, details, "", "type_diary");
                    }
                });
    }

    private void setupDeleteButton() {
        deleteButton = (ImageView) findViewById(R.id.btnDelete);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An entry already marked deleted gets the permanent-delete prompt; any other
                // entry gets the mark-deleted prompt.
                boolean alreadyDeleted = (status != null && status.equals("deleted"));
                showDeleteDialog(alreadyDeleted);

            }
        });

        deleteButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Shows the pressed image on ACTION_DOWN and restores it for any other action.
                // Returning false lets the click listener still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    deleteButton.setImageResource(R.drawable.btndelete_topbar_pressed);
                } else {
                    deleteButton.setImageResource(R.drawable.btndelete_topbar);
                }
                return false;
            }
        });

    }

    private void applyStyling() {
        TextView txt = (TextView) findViewById(R.id.TextViewEditTask);
        ViewStyler.stylePrimaryText(txt);

        TextView txtDay = (TextView) findViewById(R.id.txtDay);
        ViewStyler.styleSecondaryText(txtDay);

        TextView txtWeekday = (TextView) findViewById(R.id.txtWeekday);
        ViewStyler.styleSecondaryText(txtWeekday);

        TextView txtYear = (TextView) findViewById(R.id.txtYear);
        ViewStyler.styleSecondaryText(txtYear);

        TextView edNoteTitle = (TextView) findViewById(R.id.edNoteTitle);
        ViewStyler.styleSecondaryText(edNoteTitle);

        TextView edNoteBody = (TextView) findViewById(R.id.edNoteBody);
        ViewStyler.styleSecondaryText(edNoteBody);

        View divider1 = findViewById(R.id.divider1);
        ViewStyler.applyViewBackground(divider1);

        View divider2 = findViewById(R.id.divider2);
        ViewStyler.applyViewBackground(divider2);

        ViewStyler.setHeaderTitle(this,

                "journal"
        );

        // Padding of 5 dp, converted to pixels; prefs.isSmallPhone() is passed as the last
        // argument.
        ViewStyler.setHeaderButtonPadding(this, ViewHelpers.dpToPixels(this, 5), prefs.isSmallPhone());

    }

    private void showStickerMenu() {
        final String items[] = new String[]{getString(R.string.AddSticker)};
        ItemsDialog dialog = new ItemsDialog(this);
        dialog.createDialog("",
                items,
                new ResultListener() {

                    @Override
                    public void onResult(Object data) {
                        // data is the index of the chosen entry in items.
                        Integer which = (Integer) data;
                        handleStickerSelection(items[which].toString());
                        dialog.dismiss();
                    }
                }).show();
    }

    private void saveBody() {
        readBodyText();
        db.updateNoteBody(body, rowId);
    }

    private void readBodyText() {
        body = bodyInput.getText().toString();
    }

    /**
     * Inserts when there is no row yet; otherwise it updates the title and body one after the
     * other. It runs on every pause and before each attachment action.
     */
    private void saveNote() {
        if (!(CommonUtils.isNotEmpty(rowId))) {
            rowId = Long.toString(insertNote());
            status = "newNote";
        } else {
            saveTitle();
            saveBody();
        }
    }

    private void saveTitle() {
        readTitleText();
        db.updateNoteTitle(title, rowId);
    }

    private void readTitleText() {
        title = titleInput.getText().toString();
        // An empty title is stored as defaultTitle, so the stored title is never empty.
        // populateFields and restoreState hide that value again.
        if (!(CommonUtils.isNotEmpty(title))) {
            title = defaultTitle();
        }
    }

    /**
     * When deleteForever is true, confirming removes the row permanently; otherwise it only marks
     * it deleted. Cancelling just closes the dialog.
     */
    public void showDeleteDialog(final boolean deleteForever) {
        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        String message = getString(R.string.DeleteNote);
        if (deleteForever) {
            message = getString(R.string.DeleteForever);
        }
        dialog.createDialog(null,
                message,
                new ResultListener() {

                    @Override
                    public void onResult(Object data) {
                        if (deleteForever) {
                            deleteNote();
                        } else {
                            deleteAndFinish();
                        }
                        dialog.dismiss();
                    }
                }, new ResultListener() {

                    @Override
                    public void onResult(Object data) {
                        dialog.dismiss();
                    }
                }
        );

        dialog.show();
    }

    public void deleteAndFinish() {
        db.markNoteDeleted(rowId);
        finishWithResult(true);
    }

    /**
     * Nulls become empty strings before the text is compared. Restored text is kept, and the
     * placeholder title is never shown. The caret is placed after the title text.
     */
    public void populateFields() {
        title = CommonUtils.nullToEmpty(title);
        body = CommonUtils.nullToEmpty(body);
        if (!(restored)) {
            if (!title.equals(defaultTitle()))
                titleInput.setText(title);
            bodyInput.setText(body);
        }

        titleInput.setSelection(titleInput.getText().length());

        titleInput.setTextColor(Color.WHITE);
        bodyInput.setTextColor(Color.WHITE);
        titleInput.setHint(getString(R.string.Title));
        bodyInput.setHint(getString(R.string.Details));
        titleInput.setHintTextColor(Color.LTGRAY);
        bodyInput.setHintTextColor(Color.LTGRAY);

        titleInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
        bodyInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
    }

    /**
     * Runs on every onResume, so the entry is reloaded each time. Because a row is inserted here
     * when none exists, an empty entry is stored as soon as the screen first shows. The listeners
     * are set again on each resume.
     */
    public void setupScreen() {
        loadNote();
        if (!(CommonUtils.isNotEmpty(rowId))) {
            rowId = Long.toString(insertNote());
            status = "newNote";
        }

        populateFields();
        setupDeleteButton();
        confirmExit();
        setupStickers();
        setupNotesView();
        shareNote();
        stickers = new StickerBar(this, db, rowId, "notes");
        stickers.loadSticker();
        applyStyling();
    }


    /**
     * The result is always RESULT_OK. DELETED_EXTRA is added only when true, so a caller reading
     * it needs false as its default.
     */
    @Override
    public void finish() {
        // Prepare data intent 
        Intent data = new Intent();
        data.putExtra(ROW_ID_EXTRA, rowId);
        data.putExtra(YEAR_EXTRA, year);
        data.putExtra(DAY_OF_YEAR_EXTRA, dayOfYear);
        if (deleted)
            data.putExtra(DELETED_EXTRA, deleted);
        // Activity finished ok, return the data
        setResult(RESULT_OK, data);

        super.finish();
    }

    /**
     * Attachment results go to notesView first. Request 407 carries a sticker id under
     * "STICKER_INTEGER", with a default of 0, and the bar is created here if this result arrives
     * before setupScreen has run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (notesView != null)
            notesView.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 407) {

            if (data != null) {
                int resId = data.getIntExtra("STICKER_INTEGER", 0);
                if (stickers == null)
                    stickers = new StickerBar(this, db, rowId, "notes");
                stickers.saveSticker(resId);
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView: tablets get a dialog window without a title,
        // and other devices get a full-screen black theme.
        prefs = new AppPrefs(this);

        if (prefs.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        controller = new AppController(this);

        db = new EgoTimerDatabase(this);
        db.open();

        setContentView(R.layout.editdiary);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        bindViews();

        // Reset before restoreState, which sets it again only when saved text exists.
        restored = false;

        restoreState(savedInstanceState);
        readIntentExtras();

    }

    @Override
    public void onPause() {
        // Saving here covers back, the header action, deletion and switching away alike.
        saveNote();
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        setupScreen();
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Only non-empty texts are stored, which matches the isNotEmpty checks in restoreState.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("strRowId", rowId);
        savedInstanceState.putString("origin", origin);

        String body = null;
        if (bodyInput != null) {
            body = bodyInput.getText().toString();
            if (CommonUtils.isNotEmpty(body))
                savedInstanceState.putString("body", body);
        }

        String title = null;
        if (titleInput != null) {
            title = titleInput.getText().toString();
            if (CommonUtils.isNotEmpty(title))
                savedInstanceState.putString("title", title);
        }

    }

    @Override
    public void onStop() {
        // Pushes the current rowId to cloud sync each time the screen stops, including after a
        // deletion.
        controller.pushCloudChangeForId(rowId, CloudSync2.SyncTable.NOTES);
        super.onStop();
    }
}
