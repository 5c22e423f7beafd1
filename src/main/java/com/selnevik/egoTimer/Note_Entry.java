/*
 * Edits the text of one note and hands it back to the caller. The note text, row id, calendar
 * provider position and cursor position arrive as intent extras; onResume reloads them through
 * initEditor and focuses the editor with the keyboard shown. OK returns the text, with the
 * unchanged row id and position, under result code 56. Cancel finishes directly when the text is
 * unchanged and otherwise asks for confirmation. The typed text is also saved in the instance
 * state as "saved_text" and restored in onCreate.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

public class Note_Entry extends Activity {

    EditText noteEditText;
    /**
     * Text the note had on arrival; onCancelClicked compares against it to decide whether to
     * confirm.
     */
    String originalTitle = "";
    /**
     * Passed back unchanged in the result, so the caller can tell which note was edited.
     */
    String rowId;
    int calendarProviderPos;
    /**
     * -1 means place the cursor at the end of the text; any other value is a requested offset.
     */
    int cursorPosition = -1; // Track cursor position
    AppPrefs prefs;
    int textColor;

    /**
     * Each missing extra resets its field to a default. note_title is removed after being read, so
     * a later resume that reloads the intent does not overwrite the text again. The cursor
     * position arrives as a string, so "12" becomes 12, while a malformed or missing value falls
     * back to -1.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent.hasExtra("note_title")) {
            String noteTitle = intent.getStringExtra("note_title");
            if (noteTitle != null) {
                noteEditText.setText(noteTitle);
                originalTitle = noteTitle;
            }
            intent.removeExtra("note_title");
        } else {
            originalTitle = "";
        }
        if (intent.hasExtra("note_rowId")) {
            rowId = intent.getStringExtra("note_rowId");
        } else {
            rowId = "";
        }
        if (intent.hasExtra("note_calendar_provider_pos")) {
            calendarProviderPos = intent.getIntExtra("note_calendar_provider_pos", 0);
        } else {
            calendarProviderPos = 0;
        }
        if (intent.hasExtra("note_cursor_position")) {
            String pos = intent.getStringExtra("note_cursor_position");
            try {
                cursorPosition = Integer.parseInt(pos);
            } catch (Exception e) {
                e.printStackTrace();
                cursorPosition = -1;
            }
        } else {
            cursorPosition = -1;
        }
    }

    /**
     * Unchanged text, for example an untouched note, finishes without setting a result; any edit
     * leads to the confirmation dialog.
     */
    private void onCancelClicked() {
        KeyboardUtil.hideKeyboard(Note_Entry.this, noteEditText);

        String text = noteEditText.getText().toString();
        if (originalTitle.equals(text)) {
            finish();
        } else {
            confirmExit();
        }
    }

    /**
     * Result code 56 is used rather than RESULT_OK, so callers must check for 56. Empty text is
     * returned as well.
     */
    private void saveNote() {
        String newTitle = noteEditText.getText().toString();

        if (newTitle != null) {
            Intent result = new Intent();
            result.putExtra("note_title", newTitle);
            result.putExtra("note_rowId", rowId);
            result.putExtra("note_calendar_provider_pos", calendarProviderPos);

            setResult(56, result);
        }

        KeyboardUtil.hideKeyboard(Note_Entry.this, noteEditText);

        finish();
    }

    /**
     * The background and pressed states come from the current ViewStyler theme, and a dark theme
     * uses the grey icon.
     */
    private void setupCancelButton() {
        int btnCancelColor = ViewStyler.getAlphaBackground();
        int pressedColor = ViewStyler.getSelectorBackground();

        View btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setBackgroundResource(btnCancelColor);

        TextView txtCancel = (TextView) findViewById(R.id.txtCancel);
        txtCancel.setTextColor(textColor);

        ImageView btnCancelImg = (ImageView) findViewById(R.id.imgCancel);
        int resource = R.drawable.btn_cancelicon;

        if (!Settings.isLightTheme()) {
            resource = R.drawable.btn_cancelicon_grey;
        }

        btnCancelImg.setImageResource(resource);

        btnCancel.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                onCancelClicked();
            }
        }, btnCancelColor, pressedColor));
    }

    /**
     * Same theming as the cancel button, with the save icon.
     */
    private void setupOkButton() {
        int btnOKColor = ViewStyler.getAlphaBackground();
        int pressedColor = ViewStyler.getSelectorBackground();

        View btnOK = findViewById(R.id.btnOK);
        btnOK.setBackgroundResource(btnOKColor);

        TextView txtOk = (TextView) findViewById(R.id.txtOK);
        txtOk.setTextColor(textColor);

        ImageView btnOkImg = (ImageView) findViewById(R.id.imgOK);
        int resource = R.drawable.btn_saveicon;

        if (!Settings.isLightTheme()) {
            resource = R.drawable.btn_saveicon_grey;
        }

        btnOkImg.setImageResource(resource);
        btnOK.setBackgroundResource(btnOKColor);

        btnOK.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                saveNote();
            }
        }, btnOKColor, pressedColor));
    }

    /**
     * Sizing depends on two checks: prefs.isTablet gates everything, and DeviceUtils.isTablet then
     * picks the table. When both are true, seven-inch and ten-inch screens get a 200dp height with
     * a 20dp or 30dp top margin. When only prefs says tablet, they get 400dp or 500dp with a 50dp
     * top margin. Any other screen size returns early and keeps the layout height and text size.
     * When prefs.isTablet is false, only the text size changes, to 18sp.
     */
    private void adjustEditorSize() {
        if (prefs.isTablet()) {
            DeviceUtils.ScreenSize screenSize = DeviceUtils.getScreenSizeCategory(this);

            LinearLayout.LayoutParams params;
            DeviceUtils devUtil = new DeviceUtils(this);
            if (devUtil.isTablet()) {
                if (screenSize == DeviceUtils.ScreenSize.SevenInch) {
                    params = (LinearLayout.LayoutParams) noteEditText
                            .getLayoutParams();
                    params.height = ViewHelpers.dpToPixels(Note_Entry.this,
                            200);
                    params.topMargin = ViewHelpers.dpToPixels(Note_Entry.this,
                            20);

                } else if (screenSize == DeviceUtils.ScreenSize.TenInch) {
                    params = (LinearLayout.LayoutParams) noteEditText
                            .getLayoutParams();
                    params.height = ViewHelpers.dpToPixels(Note_Entry.this,
                            200);
                    params.topMargin = ViewHelpers.dpToPixels(Note_Entry.this,
                            30);
                } else {
                    return;
                }

            } else {
                if (screenSize == DeviceUtils.ScreenSize.SevenInch) {
                    params = (LinearLayout.LayoutParams) noteEditText
                            .getLayoutParams();
                    params.height = ViewHelpers.dpToPixels(Note_Entry.this,
                            400);
                    params.topMargin = ViewHelpers.dpToPixels(Note_Entry.this,
                            50);
                } else if (screenSize == DeviceUtils.ScreenSize.TenInch) {
                    params = (LinearLayout.LayoutParams) noteEditText
                            .getLayoutParams();
                    params.height = ViewHelpers.dpToPixels(Note_Entry.this,
                            500);
                    params.topMargin = ViewHelpers.dpToPixels(Note_Entry.this,
                            50);
                } else {
                    return;
                }

            }
            // Reached only after one of the size branches assigned params; the early returns skip
            // it.
            params.bottomMargin = ViewHelpers.dpToPixels(Note_Entry.this,
                    10);
            noteEditText.setLayoutParams(params);
            noteEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

        } else {
            noteEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

    }

    /**
     * Intent data must load before focusing, because focusEditor reads cursorPosition and the
     * loaded text length.
     */
    private void initEditor() {
        loadIntentData();
        focusEditor(noteEditText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new AppPrefs(this);
        setRequestedOrientation(prefs.getOrientationCode());

        setContentView(R.layout.note_entry);
        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());

        textColor = ViewStyler.getGrayTextColor();

        noteEditText = (EditText) findViewById(R.id.edNoteEntry);
        ViewStyler.styleEditText(noteEditText);
        View llHolder = findViewById(R.id.llHolder);
        // Passing null leaves only the holder's margins adjusted; this screen has no back button
        // to align.
        ViewHelpers.setHorizontalMargins(null, llHolder, prefs, this);

        setupOkButton();
        setupCancelButton();

        adjustEditorSize();

        // Restores text typed before recreation.
        if (savedInstanceState != null) {
            String savedText = savedInstanceState.getString("saved_text");
            if (savedText != null) {
                noteEditText.setText(savedText);
            }
        }
    }

    /**
     * Yes finishes without setting a result, so the caller sees no saved text; No only closes the
     * dialog and keeps editing.
     */
    public void confirmExit() {
        final ConfirmDialog dialog = new ConfirmDialog(Note_Entry.this,
                ViewHelpers.getRobotoBold(Note_Entry.this));

        String text = getString(R.string.ExitWithoutSaving);
        ResultListener yesListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                finish();
                dialog.dismiss();
            }
        };

        ResultListener noListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                dialog.dismiss();
            }
        };

        dialog.useYesNo();
        dialog.createDialog(null, text, yesListener, noListener);

        dialog.show();
    }

    /**
     * With cursorPosition -1, the cursor goes to the end of any non-empty text. Offsets from 1 to
     * the text length are applied. Zero or out-of-range values leave the selection where it was;
     * for example, 12 on a 10-character text is ignored. The keyboard request is posted with a
     * 100ms delay, so it runs after the focus request has been handled.
     */
    public void focusEditor(final EditText editText) {
        editText.requestFocus();

        if (cursorPosition == -1) {
            int end = editText.getText().length();
            if (end > 0) {
                editText.setSelection(end);
            }
        } else if (cursorPosition > 0 && cursorPosition <= editText.getText().length()) {
            editText.setSelection(cursorPosition);
        }

        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the intent extras are read again each time the screen returns
        // to the foreground.
        initEditor();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Looks up the EditText again before saving its text under "saved_text", which onCreate
        // reads back.
        noteEditText = (EditText) findViewById(R.id.edNoteEntry);
        outState.putString("saved_text", noteEditText.getText().toString());
    }

}
