/*
 * Lists notes from the database in a ListView, filtered by the folder saved in prefs. Each row
 * shows a bold title prefixed by attachment and sticker icons, a body capped at ten lines, and a
 * delete button that asks for confirmation. refreshState runs on every resume: it loads stickers,
 * queries a fresh cursor, and rebuilds the adapter and the click handlers. Tapping or
 * long-pressing a row reads the note id from the row's tag and opens EditNote. A popup menu placed
 * below the top bar is toggled through menuOpen and updateMenu, and the back key closes the menu,
 * then the search field, before leaving. Picking a folder from the title stores it in prefs,
 * rewrites the title and refreshes the list.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selnevik.egoTimer.MinorActivities.More;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.TaskAdder;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.CategoryDialog;
import com.selnevik.egoTimer.UI.dialogs.CategorySelectListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class Notes extends Activity_Template1 {

    /**
     * Replaced with a new adapter and cursor on every refreshState; shouldShowTopButtons requeries
     * whichever cursor is current at that moment.
     */
    NoteAdapter adapter;
    Cursor cursor;
    /**
     * Passed to startActivityForResult when openEditor starts the note editor.
     */
    int requestCode = 10;
    LinearLayout menuLayout;
    /**
     * True while the popup menu should be shown; updateMenu reads it to choose between positioning
     * and showing the menu, or hiding it.
     */
    boolean menuOpen = false;
    ListView listView;
    /**
     * Bottom edge of the top bar in pixels, captured once in onWindowFocusChanged; 0 means it has
     * not been measured yet, and updateMenu then falls back to a fixed offset from the top.
     */
    int topBarBottom = 0;
    TextView titleView;
    /**
     * Folder filter for the list, reloaded from prefs by updateTitle; an empty value or the All
     * string means no filter is applied.
     */
    String currentFolder = "";
    long lastUpdate;
    /**
     * Sticker placements for the notes table, reloaded in refreshState before the adapter is
     * rebuilt, so bindView always draws icons from the current list.
     */
    List<ListPosition> stickers;
    /**
     * Makes the menu visible only once the expand animation has finished.
     */
    Animation.AnimationListener showMenuAnimation = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (menuLayout != null)
                menuLayout.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Sets the menu to GONE once the collapse animation ends, so the collapsed menu no longer
     * takes space or touches.
     */
    Animation.AnimationListener hideMenuAnimation = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (menuLayout != null)
                menuLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Reads the folder from prefs, which overwrites currentFolder. It shows the folder as the
     * title unless it is empty or equals the All string, in which case the generic capitalised
     * Notes title is used. A fresh touch listener that opens the folder dialog is attached on each
     * call.
     */
    private void updateTitle() {
        currentFolder = prefs.getCurrentNotesCategory();
        if (CommonUtils.isNotEmpty(currentFolder) && !currentFolder.equals(getString(R.string.All)))
            titleView.setText(currentFolder);
        else
            titleView.setText(getString(R.string.Notes_Caps));
        titleView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                showFolderDialog();
            }
        }, 0, R.drawable.bg_shape_selector));
    }

    /**
     * The close button is made visible unless the mode is SIMPLE. The themed icon doubles as the
     * listener's unpressed image, with the pressed collapser shown during a touch, and finishing
     * the activity is its only action.
     */
    private void setupCloseButton() {
        ImageView closeIcon = (ImageView) findViewById(R.id.btnClose);
        if (!prefs.getMode().equals("SIMPLE"))
            closeIcon.setVisibility(View.VISIBLE);

        int resId;
        if (Settings.isLightOrColorTheme())
            resId = R.drawable.notes_collapser_profi;
        else
            resId = R.drawable.notes_collapser_dark;
        closeIcon.setImageResource(resId);
        closeIcon.setOnTouchListener(new ImageTouchListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                finish();
            }
        }, resId, R.drawable.notes_collapser_pressed));
    }

    private void setupTouchListeners() {
        // Closes the menu on any touch of the list and returns false, so scrolling and item clicks
        // still go ahead.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (menuLayout != null && menuOpen) {
                    menuLayout.setVisibility(View.GONE);
                    menuOpen = false;
                }
                return false;
            }
        });

        View mainLayout = findViewById(R.id.mainll1);
        // Hides the menu view on any touch of the main layout; returning false leaves the touch to
        // the views' normal handling.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (menuLayout != null && menuOpen) {
                    menuLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });
    }

    private void showFolderDialog() {
        CategorySelectListener listener = new CategorySelectListener() {

            @Override
            public void onSelectFromGoals() {

            }

            // Prefs must be written before updateTitle, because updateTitle reads the folder back
            // from prefs into currentFolder; refreshState then queries notes for the new folder.
            @Override
            public void onCategoryPicked(ListEntry category) {
                currentFolder = category.title;
                prefs.setCurrentNotesCategory(currentFolder);
                updateTitle();

                refreshState();
            }

            @Override
            public void onCategoryAdded(String category) {

            }

        };

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        CategoryDialog dialog = new CategoryDialog(this, dbHelper, cloudSyncer, prefs, listener, screenWidth, inflater,
                density, lastUpdate);
        dialog.showCategoryDialog(false, true);

    }


    private void openMore() {
        startActivity(new Intent(this, More.class));
    }

    /**
     * Scales a density-independent value to pixels, rounding to nearest by adding 0.5 before the
     * int cast. With density 2.0, 250 gives 500.5 and then 500; with density 1.5, 15 gives 23.0
     * and then 23.
     */
    private int colorOrDefault(int valuePortrait) {
        return (int) ((valuePortrait * density) + 0.5f);
    }


    /**
     * Builds a title prefixed with spaces that serve as placeholders for icon ImageSpans. Each
     * icon takes the one-character slot [spanStart, spanEnd), starting at index 2 and stepping by 2. The
     * second icon therefore sits at index 4, inside the six spaces used when there are two icons.
     */
    public static SpannableString buildLabel(TextView view, String rowId, String txt,
                                       List<ListPosition> stickers, EgoTimerDatabase dbHelper, Context context) {
        // position is null when the note has no sticker. The Sticker type is only added when it is
        // non-null, so pickIndex is never reached with a null position.
        ListPosition position = StickerPicker.findStickerInList(stickers, rowId, "notes");
        boolean hasSticker = (position != null);
        boolean hasAttachment = hasAttachments(rowId, dbHelper);
        // Attachments is added before Sticker, so when a note has both, the attachment icon takes
        // index 2 and the sticker takes index 4.
        List<TimeManagerActivity1.ContentType> types = new ArrayList<>();
        if (hasAttachment) {
            types.add(TimeManagerActivity1.ContentType.Attachments);
        }
        if (hasSticker) {
            types.add(TimeManagerActivity1.ContentType.Sticker);
        }

        String nbsp; // padding for icons

        // Example: a note with one attachment and the title Buy milk becomes four spaces plus Buy
        // milk, with the icon drawn over index 2; a note with no icons gets three spaces and no
        // spans.
        int countIcons = types.size();
        if (countIcons == 1)
            nbsp = CommonUtils.repeatSpaces(4);
        else if (countIcons == 2)
            nbsp = CommonUtils.repeatSpaces(6);
        else
            nbsp = CommonUtils.repeatSpaces(3);

        nbsp += txt;

        SpannableString note = new SpannableString(nbsp);
        int spanStart = 2;
        int spanEnd = 3;

        for (TimeManagerActivity1.ContentType type : types) {
            int drawableId = 0;
            if (type == TimeManagerActivity1.ContentType.Attachments) {
                drawableId = R.drawable.icon_attachment;
            } else if (type == TimeManagerActivity1.ContentType.Sticker) {
                drawableId = position.pickIndex(Settings.isDarkTheme());
            }

            if (type == TimeManagerActivity1.ContentType.Sticker) {
                // Sticker drawables are sized to a square of the TextView's line height so they
                // match the text. The attachment icon is loaded by resource id instead, at the
                // drawable's own size.
                Drawable drawable = context.getResources().getDrawable(drawableId);
                drawable.setBounds(0, 0, view.getLineHeight(), view.getLineHeight());
                note.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                        spanStart, spanEnd, Spannable.SPAN_MARK_MARK);
            } else
                note.setSpan(new ImageSpan(context, drawableId, ImageSpan.ALIGN_BASELINE),
                        spanStart, spanEnd, Spannable.SPAN_MARK_MARK);

            spanStart += 2;
            spanEnd += 2;

        }

        return note;
    }

    /**
     * True when the note has at least one linked note, contact, attachment or location under the
     * notes table; all four counts are queried on every call, with no early exit.
     */
    public static boolean hasAttachments(String entryId, EgoTimerDatabase dbHelper) {
        int countNotes = dbHelper.countAssNotes(entryId, "notes");
        int countContacts = dbHelper.countContacts(entryId, "notes");
        int countAttachments = dbHelper.countAttachments(entryId, "notes");
        int countLocations = dbHelper.countAssLocations(entryId, "notes");
        return (countNotes > 0 || countContacts > 0 || countAttachments > 0 || countLocations > 0);
    }

    private void hideMenu(boolean animated) {
        menuOpen = false;
        updateMenu(animated);
    }

    /**
     * Looks up the menu view again on each call. When opening, the menu is 250 units wide, with
     * its right edge 15 units from the screen edge, and sits 5 units below the measured top bar,
     * or 55 units from the top if the bar is unmeasured. Example at density 2.0 with screenWidth
     * 1080: width 500, left 1080 - 30 - 500 = 550, top 110.
     */
    private void updateMenu(boolean animated) {
        menuLayout = (LinearLayout) findViewById(R.id.llMainMenu);
        if (menuLayout != null) {
            if (menuOpen) {
                int top = colorOrDefault(55);
                if (topBarBottom != 0)
                    top = topBarBottom + colorOrDefault(5);
                final int left = screenWidth - colorOrDefault(15) - colorOrDefault(250);
                RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(colorOrDefault(250), ViewGroup.LayoutParams.WRAP_CONTENT);
                parms.setMargins(left, top, colorOrDefault(15), 0);
                menuLayout.setLayoutParams(parms);
                // With animation, visibility is changed by the listeners when the expand or
                // collapse ends; without it, visibility is set at once.
                if (animated) {
                    AnimationHelper.expand(menuLayout, Constants.maxItems, showMenuAnimation);
                }
                else {
                    menuLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (animated) {
                    AnimationHelper.collapse(menuLayout, Constants.maxItems, hideMenuAnimation);
                }
                else {
                    menuLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads the note id that bindView stored as the tag on the row's llparent view. A tag that is
     * not a String makes the cast throw, which is caught and turned into an empty id; a null tag
     * passes the cast and is returned as null.
     */
    public String getNoteId(View v) {
        String id;
        try {
            id = (String) v.getTag();
        } catch (Exception e) {
            id = "";
            Log.i("error", "no Tag");
        }

        return id;
    }

    /**
     * Closes the menu without animation before the inherited handling of a finished adder runs.
     */
    @Override
    public void onAdderDone(String type, boolean hasNext, boolean cannotBeDisabled) {
        hideMenu(false);
        super.onAdderDone(type, hasNext, cannotBeDisabled);
    }

    /**
     * Left empty, so the call made from onAddButtonPressed has no effect on this screen.
     */
    @Override
    public void setAdderVisible(boolean isHighlighted, boolean cannotBeDisabled) {

    }


    @Override
    public void onSearchDone() {
        menuOpen = false;
        updateMenu(false);
    }

    /**
     * Flips menuOpen and hides the search field first, then draws the new menu state.
     */
    @Override
    public void openMainMenu(boolean animated) {
        if (menuOpen) {
            menuOpen = false;
        } else {
            menuOpen = true;
        }
        adder.setSearchVisible(false);
        updateMenu(animated);
    }

    /**
     * Only a newly created Note reloads the list, by requerying the current cursor; other types
     * leave the list as it is.
     */
    @Override
    public void onNewItemCreated(String type) {
        if (type.equals("Note")) {
            shouldShowTopButtons();
        }
    }

    /**
     * Back closes an open menu first, then a visible search field, and only after both falls
     * through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (menuOpen) {
            hideMenu(true);
        } else {
            if (adder.searchVisible) {
                adder.clearAndHide(false, false);
            } else
                super.onBackPressed();
        }
    }

    /**
     * Order matters: the layout must be set before any findViewById, listView must be assigned
     * before setupTouchListeners attaches to it, and titleView must be assigned before updateTitle
     * uses it. The list itself is filled later, by refreshState from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(prefs.getOrientationCode());

        setContentView(R.layout.mynotes);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());

        this.listView = (ListView) findViewById(android.R.id.list);

        lastUpdate = prefs.getLastUpdate();

        // Settings.themeId is a static field, so the theme id set here is shared by every user of
        // Settings.
        Settings.themeId = prefs.getTheme();

        this.menuLayout = (LinearLayout) findViewById(R.id.llMainMenu);
        menuLayout.setBackgroundResource(Settings.getMenuBackground());

        setupTouchListeners();
        setupMenu();

        titleView = (TextView) findViewById(R.id.txtFocus);
        titleView.setTextColor(Settings.getHeaderTextColor());
        updateTitle();

    }

    /**
     * Closes the most recent cursor; cursors from earlier refreshes were handed to
     * startManagingCursor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.cursor != null)
            this.cursor.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * The list is rebuilt on every resume, so changes made in EditNote show up on return, and any
     * open menu is closed without animation.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        refreshState();

        hideMenu(false);

    }

    /**
     * getBottom only has a real value after layout, which has happened by the time the window
     * gains focus; the value is taken once, while topBarBottom is still 0.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && topBarBottom == 0) {
            View topBar = findViewById(R.id.llTopBar);
            topBarBottom = topBar.getBottom();
        }

    }

    /**
     * Marks the note deleted locally and asks the cloud syncer to remove it from the NOTES table.
     * The list is not reloaded here, so callers requery afterwards, as showDatePicker does.
     */
    public void handleDateTouch(String rowId) {
        dbHelper.markNoteDeleted(rowId);
        cloudSyncer.deleteFromCloud(rowId, CloudSync2.SyncTable.NOTES);
    }

    @Override
    public void refreshState() {
        super.refreshState();
        stickers = StickerPicker.getStickersForTable(this, dbHelper, "notes");
        // "All", or an empty folder, lists all active notes. "unsorted" is turned into an empty
        // category for the query, and currentFolder keeps its value for later refreshes.
        if (CommonUtils.isNotEmpty(currentFolder) && !currentFolder.equals(getString(R.string.All))) {
            String category = currentFolder;
            if (currentFolder.equals(getString(R.string.unsorted)))
                category = "";
            this.cursor = this.dbHelper.getActiveNonDiaryNotesByCategory(category);
        } else
            this.cursor = this.dbHelper.getActiveNotes();
        // startManagingCursor ties this cursor to the activity's lifecycle.
        startManagingCursor(cursor);

        // Only title is mapped for SimpleCursorAdapter, but NoteAdapter.bindView fills every view
        // in the row itself.
        String[] from = new String[]{"title"};
        int[] to = new int[]{R.id.listField1};

        adapter = new NoteAdapter(this, R.layout.list_item_task, cursor, from, to, dbHelper);


        this.listView.setAdapter(adapter);
        listView.setDivider(Settings.getAlphaLightGreyDrawable(this));

        setupNextButton();
        setupCloseButton();
        setItemLongClick();

        restoreInputState();

    }

    /**
     * Shows a confirmation with the note's title. Confirming deletes the note through
     * handleDateTouch and requeries the list before dismissing; cancelling only dismisses.
     */
    public void showDatePicker(final String rowId) {
        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));
        String title = dbHelper.getNoteTitle(rowId);
        dialog.createDialog(getString(R.string.DeleteNote), title, new ResultListener() {
            @Override
            public void onResult(Object result) {
                handleDateTouch(rowId);
                shouldShowTopButtons();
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

    /**
     * The first press opens the adder as a note adder; while it is already adding, a press submits
     * the text typed so far.
     */
    @Override
    public void onAddButtonPressed() {
        String text = adder.editText.getText().toString();
        if (adder.isAdding) {
            adder.submitText(text);
        } else {
            adder.setType(TaskAdder.AdderType.Note);
            adder.show(true);
            setAdderVisible(true, true);
        }
    }

    /**
     * Starts EditNote with the note id under the RowId key.
     */
    public void openEditor(String rowId) {
        Intent myIntent = new Intent(this, EditNote.class);
        Bundle b = new Bundle();
        b.putString("RowId", rowId);
        myIntent.putExtras(b);
        this.startActivityForResult(myIntent, requestCode);

    }

    /**
     * Starts TimeManagerActivity1 with no extras; the next button calls it.
     */
    public void readIntentExtras() {
        Intent myIntent = new Intent(this, TimeManagerActivity1.class);
        this.startActivity(myIntent);

    }

    /**
     * Reloads the rows of the current cursor in place and tells the list to redraw, without
     * building a new adapter.
     */
    public void shouldShowTopButtons() {
        this.cursor.requery();
        adapter.notifyDataSetChanged();
    }

    /**
     * A row tap takes the note id from the llparent tag set in bindView and opens the editor.
     * setItemsCanFocus(false) keeps focus on the list rather than on row children.
     */
    public void restoreInputState() {

        listView.setItemsCanFocus(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                LinearLayout llparent = (LinearLayout) v.findViewById(R.id.llparent);

                String rowId = getNoteId(llparent);

                openEditor(rowId);

            }
        });

    }


    /**
     * A long press opens the same editor as a tap.
     */
    public void setItemLongClick() {

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {

                LinearLayout llparent = (LinearLayout) v.findViewById(R.id.llparent);

                String rowId = getNoteId(llparent);

                openEditor(rowId);

                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

    }

    /**
     * Starts with the menu hidden. Settings and Sync close the menu after acting, More leaves it
     * as it is, and Exit hands control to cloudSyncer.exitToHomeScreen.
     */
    public void setupMenu() {

        this.menuLayout = (LinearLayout) findViewById(R.id.llMainMenu);
        menuLayout.setBackgroundResource(Settings.getMenuBackground());
        hideMenu(false);

        final View settingsItem = this.menuLayout.findViewById(R.id.llSettings);
        final View llMore = this.menuLayout.findViewById(R.id.llMore);
        final View llSync = this.menuLayout.findViewById(R.id.llSync);
        final View llExit = this.menuLayout.findViewById(R.id.llExit);

        settingsItem.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                openSettings();
                hideMenu(false);
            }
        }, 0, R.drawable.bg_shape_selector));

        llMore.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                openMore();
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

        llSync.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                cloudSyncer.startSyncFor(AppPrefs.SyncSource.All);
                hideMenu(false);
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

        llExit.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                cloudSyncer.exitToHomeScreen();
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
    }

    /**
     * The touch listener only swaps images: pressed on ACTION_DOWN, normal on every other action.
     * It returns false, so the click listener still runs readIntentExtras.
     */
    public void setupNextButton() {
        final ImageView nextButton = (ImageView) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readIntentExtras();
            }
        });
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int resId;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    resId = R.drawable.btnright_pressed;
                else
                    resId = R.drawable.btnright;
                nextButton.setImageResource(resId);
                return false;
            }
        });

    }

    public void openSettings() {
        Intent myIntent = new Intent(this, Settings.class);
        this.startActivity(myIntent);
    }

    /**
     * Inner class, so bindView reads the activity's stickers and isTablet and calls showDatePicker
     * directly. The delete icon and text colour are read from Settings once, at construction, so a
     * theme change appears when refreshState builds a new adapter.
     */
    class NoteAdapter extends SimpleCursorAdapter {

        int dividerBackground;
        int deleteIcon;
        int textColor;

        EgoTimerDatabase dbHelper;

        public NoteAdapter(Context context, int layout, Cursor c, String[] from, int[] to, EgoTimerDatabase dbHelper) {
            super(context, layout, c, from, to);

            this.dbHelper = dbHelper;

            this.deleteIcon = Settings.getCancelIcon();

            this.textColor = Settings.getPrimaryTextColor();

        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            // Column indexes are looked up on every bind; getColumnIndex returns -1 when a column
            // is missing from the cursor.
            int idColumn = cursor.getColumnIndex("_id");
            int titleColumn = cursor.getColumnIndex("title");
            int bodyColumn = cursor.getColumnIndex("body");

            TextView title = (TextView) row.findViewById(R.id.listField1);
            TextView body = (TextView) row.findViewById(R.id.listField2);
            // Tablets get 16sp for both title and body.
            if (isTablet) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }

            ImageView delete = (ImageView) row.findViewById(R.id.btnDel);
            View divider = row.findViewById(R.id.divider);

            final String noteId = cursor.getString(idColumn);
            String titleS = cursor.getString(titleColumn);
            String bodyS = cursor.getString(bodyColumn);

            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setTextColor(textColor);
            // An empty title hides the title view instead of leaving a blank line; otherwise the
            // title gets its icon prefix from buildLabel.
            if (!CommonUtils.isNotEmpty(titleS)) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(Notes.buildLabel(title, noteId, titleS, stickers, dbHelper, context));
            }

            // A non-empty body is shown in normal weight, cut off with an ellipsis after ten
            // lines; an empty body is hidden.
            if (CommonUtils.isNotEmpty(bodyS)) {
                body.setVisibility(View.VISIBLE);
                body.setEllipsize(TextUtils.TruncateAt.END);
                body.setMaxLines(10);
                body.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                body.setText(bodyS);
                body.setTextColor(textColor);
            } else
                body.setVisibility(View.GONE);

            delete.setImageResource(this.deleteIcon);

            // Storing the id as the tag lets the item click and long-click handlers find the note
            // without touching the cursor.
            View parent = row.findViewById(R.id.llparent);
            parent.setTag(cursor.getString(idColumn));

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete button only opens the confirmation; nothing is removed until the
                    // user confirms.
                    if (noteId != null) {
                        showDatePicker(noteId);
                    }
                }
            });

            if (divider != null) {
                divider.setBackgroundResource(dividerBackground);
            }
        }

    }
}
