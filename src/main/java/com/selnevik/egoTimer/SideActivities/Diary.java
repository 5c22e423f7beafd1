/*
 * Shows a scrolling diary of day entries that DayListLoader background tasks add to the holder
 * layout. Each onStart calls refresh, which loads stickers and reloads around the year and day
 * taken from the intent extras, unless skipReload was set. Scroll events start a loader that
 * fetches more entries at the top or the bottom. Picking a day opens EditDiary with request 2218.
 * On return, the edited day's view is redrawn in place if the day is recent; otherwise the whole
 * list reloads. Choosing a date restarts the activity with new date extras. finish pushes a notes
 * cloud change when auto sync is on.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal.DatePoint;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditDiary;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.Models.RowData;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.ObservableScrollViewMini;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.ScrollListener;
import com.selnevik.egoTimer.UI.dialogs.DatePickerHelper;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;
import java.util.List;

public class Diary extends Activity {

    ObservableScrollViewMini scrollView;
    /**
     * Container that the loaders fill with per-day groups; findEntryView and findEntryViewByTag
     * search it.
     */
    LinearLayout holder;
    EgoTimerDatabase dbHelper;
    AppController sessionHelper;
    float density;
    List<ListPosition> stickers;
    /**
     * Runs the first load around dayOfYear and year, and also renders single entries for
     * showEntry.
     */
    DayListLoader topLoader;
    /**
     * Loads more entries as the user scrolls; loadEntries lets only one run at a time.
     */
    DayListLoader bottomLoader;
    AppPrefs prefs;
    /**
     * Replaced on every reload or navigation, so a flag or listener from an earlier load cannot
     * leak into a later one.
     */
    LoadState loadState;
    /**
     * Sets skipReload before opening the editor, so the onStart that follows the editor's return
     * does not rebuild the list; onActivityResult updates it instead. The result is an int array
     * of {year, dayOfYear}.
     */
    ResultListener onDayPicked = new ResultListener() {
        @Override
        public void onResult(Object result) {
            loadState.skipReload = true;
            int[] date = (int[]) result;
            int year = date[0];
            int doy = date[1];
            Intent intent = new Intent(Diary.this, EditDiary.class);
            intent.putExtra("EXTRA_YEAR", year);
            intent.putExtra("EXTRA_DAY_OF_YEAR", doy);
            startActivityForResult(intent, 2218);
        }
    };

    // State
    int dayOfYear;
    int year;
    /**
     * Counts date-set callbacks since openDatePicker last reset it to 1.
     */
    int pickCount = 0;

    /**
     * Cancels any running top load, then starts a fresh one with a new LoadState wired to
     * onDayPicked and the current sticker list.
     */
    private void reloadDiary() {
        if (topLoader != null) topLoader.cancel(true);
        loadState = new LoadState();
        loadState.listener = onDayPicked;
        topLoader = new DayListLoader(dayOfYear, year, this, dbHelper, sessionHelper, scrollView, holder, density, loadState);
        topLoader.setNotes(stickers);
        topLoader.execute();
    }

    /**
     * Rather than reloading in place, this rewrites the year and day extras on the current intent
     * and restarts the activity with it; readDateExtras in the new instance picks up the date.
     * finish runs first, so its cloud push also happens here.
     */
    private void goToDay(int year, int doy) {
        loadState = new LoadState();
        loadState.skipReload = false;

        this.year = year;
        this.dayOfYear = doy;

        if (topLoader != null) topLoader.cancel(true);

        Intent i = getIntent();
        i.removeExtra("EXTRA_DAY_OF_YEAR");
        i.putExtra("EXTRA_DAY_OF_YEAR", doy);
        i.removeExtra("EXTRA_YEAR");
        i.putExtra("EXTRA_YEAR", year);
        finish();
        startActivity(i);
    }


    private void restoreState(Bundle savedInstanceState) {
    }


    /**
     * Refreshes status and note from the stored row whose id is day.title. It looks for the entry
     * view by that row id tag first, then falls back to the year (maxWidth) and day of year
     * (minWidth). The view is cleared, then refilled through topLoader unless the entry was
     * deleted, in which case it stays empty.
     */
    private void showEntry(final RowData day, boolean deleted) {
        Cursor c = dbHelper.getNote(day.title);
        if (c != null) {
            if (c.getCount() > 0) {
                day.status = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("title")));
                day.note = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("body")));
            }
            c.close();
        }

        LinearLayout entryView = findEntryViewByTag(holder, day.title);

        if (entryView == null)
            entryView = findEntryView(holder, day.maxWidth, day.minWidth);

        if (entryView != null) {
            entryView.removeAllViews();

            int textColor = Settings.getDarkTextColor4();

            if (!deleted) {
                // Stickers are reloaded because editing may have changed them, and the loader
                // needs the current list before it draws the entry.
                loadStickers();
                topLoader.setNotes(stickers);
                topLoader.fillEntryGroup(entryView, day, null, this, dbHelper, sessionHelper, LayoutInflater.from(this), loadState.listener, textColor);
            }
        }


    }

    /**
     * While a bottom load is running, further scroll events are ignored; otherwise the finished
     * task is cancelled and replaced, because an AsyncTask instance can be executed only once.
     */
    private void loadEntries(DayListLoader.LoadMode mode) {
        if (!isRunning(bottomLoader)) {
            if (bottomLoader != null) bottomLoader.cancel(true);
            bottomLoader = new DayListLoader(this, dbHelper, sessionHelper, scrollView, holder, mode, density, loadState);
            bottomLoader.setNotes(stickers);
            bottomLoader.execute();
        }
    }

    /**
     * Here maxWidth holds the year and minWidth the day of year, as set in onActivityResult. An
     * entry is recent when daysBetweenCalendars gives less than 21; for example, 10 days gives
     * true and a redraw in place.
     */
    private boolean isRecent(RowData day) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, day.maxWidth);
        cal.set(Calendar.DAY_OF_YEAR, day.minWidth);
        return (CommonUtils.daysBetweenCalendars(now, cal) < 21);
    }

    private boolean isRunning(DayListLoader loader) {
        return (loader != null && loader.getStatus() == AsyncTask.Status.RUNNING);
    }

    /**
     * Each field is overwritten only when its extra is present; without extras, both stay at the
     * int default of 0.
     */
    private void readDateExtras() {
        Intent intent = getIntent();

        if (intent.hasExtra("EXTRA_DAY_OF_YEAR"))
            dayOfYear = intent.getIntExtra("EXTRA_DAY_OF_YEAR", 1);

        if (intent.hasExtra("EXTRA_YEAR"))
            year = intent.getIntExtra("EXTRA_YEAR", 1);
    }

    /**
     * Goes through the overridden finish, so the cloud push and the loader cancel still happen.
     */
    private void closeDiary() {
        finish();
    }

    private void setupTitle() {

        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                closeDiary();
            }
        };

        TextView taskTV = (TextView) findViewById(R.id.TextViewEditTask);
        taskTV.setTextColor(Settings.getInactiveTextColor());
        taskTV.setText(getString(R.string.Diary));

        View headerContainer = findViewById(R.id.header);
        headerContainer.setBackgroundResource(0);

        // The padding value from getHeaderPadding(false) goes to the sides, and the value from
        // getHeaderPadding(true) sets the back button size.
        int side = Settings.getHeaderPadding(false);
        int btnBackSize = Settings.getHeaderPadding(true);
        ToolbarButtons toolbar = new ToolbarButtons();
        toolbar.setupHeaderImages(this, listener, side, btnBackSize, false);

        int themeId = Settings.themeId;
        if (themeId == 1) {
            taskTV.setTextColor(Settings.getInactiveTextColor());
            headerContainer.setBackgroundResource(0);
        }
    }

    private void setupGoToDate() {
        int gotoBG = Settings.getGotoDateButtonBackground();
        int gotoPressedBG = Settings.getGotoDatePressedBackground();
        ImageView goToDateButton = (ImageView) findViewById(R.id.btnGoToDate);
        goToDateButton.setImageResource(gotoBG);

        // The touch listener swaps between the normal and pressed images and opens the date picker
        // once a touch completes within the default slop.
        goToDateButton.setOnTouchListener(new ImageTouchListener(new ResultListener() {
            @Override
            public void onResult(Object object) {
                openDatePicker();
            }
        }, null, gotoBG, gotoPressedBG, TouchFeedbackListener.defaultSlop));
    }

    private void setupViews() {

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSectionBackground());

        holder = (LinearLayout) findViewById(R.id.llHolder);

        setupTitle();
        setupGoToDate();

        scrollView = (ObservableScrollViewMini) findViewById(R.id.scrollView);
        // The start of a scroll requests older entries at the top, and every scroll change
        // requests more at the bottom; loadEntries drops a request while a bottom load is running.
        ScrollListener scrollListener = new ScrollListener() {
            @Override
            public void onScrollStart() {
                loadEntries(DayListLoader.LoadMode.TOP);
            }

            @Override
            public void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY) {

                loadEntries(DayListLoader.LoadMode.BOTTOM);
            }
        };
        scrollView.setScrollViewListener(scrollListener);
    }

    private void openDatePicker() {
        // Reset to 1 on each opening, so the first onDateSet makes it 2 (even) and navigates, and
        // a repeated call makes it 3 and is ignored.
        this.pickCount = 1;
        // Only every second callback is handled
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                pickCount++;
                if (pickCount % 2 == 0) {
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.MONTH, monthOfYear);
                    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // Converts the picked month and day into a day of year; for example, March 1
                    // in a non-leap year gives 31 + 28 + 1 = 60.
                    int doy = c.get(Calendar.DAY_OF_YEAR);
                    goToDay(year, doy);
                }
            }
        };

        DatePickerHelper datePickerHelper = new DatePickerHelper(this);

        datePickerHelper.show(listener);
    }

    /**
     * Called from every onStart. onCreate has already set loadState, so the first start always
     * reloads. The flag is cleared afterwards, so only the one start right after picking a day is
     * skipped.
     */
    private void refresh() {
        loadStickers();
        if (loadState == null || !loadState.skipReload) reloadDiary();
        loadState.skipReload = false;
    }

    private void loadStickers() {
        stickers = StickerPicker.getStickersForTable(this, dbHelper, "notes");
    }

    /**
     * Every child of the container must be a ViewGroup, or the cast fails. A child without a
     * DatePoint tag is treated as a wrapper, and the result of searching inside it is returned as
     * is, so later siblings are not examined. A DatePoint-tagged child is a day group whose entry
     * view has id 3425.
     */
    public LinearLayout findEntryView(ViewGroup container, int year, int doy) {
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) container.getChildAt(i);
            if (child != null) {
                Object tag = child.getTag();
                if (!(tag instanceof DatePoint)) {
                    return findEntryView(child, year, doy);
                } else {
                    LinearLayout result = (LinearLayout) child.findViewById(3425);
                    if (result != null) {
                        DatePoint point = (DatePoint) tag;
                        if (year == point.year && doy == point.dayOfYear) {
                            return result;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the container the same way as findEntryView, but matches the entry view's String tag
     * (the row id); a null tag counts as empty.
     */
    public LinearLayout findEntryViewByTag(ViewGroup container, String tag) {
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) container.getChildAt(i);
            if (child != null) {
                Object childTag = child.getTag();
                if (!(childTag instanceof DatePoint)) {
                    return findEntryViewByTag(child, tag);
                } else {
                    LinearLayout result = (LinearLayout) child.findViewById(3425);
                    if (result != null && CommonUtils.nullToEmpty(((String) result.getTag())).equals(tag)) {
                        return result;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Every exit path, including closeDiary and goToDay, passes through here, so the notes change
     * is pushed once per close when auto sync is on.
     */
    @Override
    public void finish() {
        if (prefs.isAutoSyncCloud())
            sessionHelper.pushCloudChange(CloudSync2.SyncTable.NOTES);
        if (topLoader != null) topLoader.cancel(true);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // 2218 is the request code used by onDayPicked when it opens the editor.
            if (requestCode == 2218) {
                if (data != null) {
                    RowData entry = new RowData();
                    entry.title = data.getStringExtra(EditDiary.ROW_ID_EXTRA);
                    entry.maxWidth = data.getIntExtra(EditDiary.YEAR_EXTRA, -1);
                    entry.minWidth = data.getIntExtra(EditDiary.DAY_OF_YEAR_EXTRA, -1);

                    if (CommonUtils.isNotEmpty(entry.title) && year != -1 && dayOfYear != -1 && isRecent(entry)) {

                        boolean deleted = data.getBooleanExtra(EditDiary.DELETED_EXTRA, false);
                        // If topLoader reports pending progress, the activity restarts from its
                        // own intent instead of patching one entry into a list that may not be
                        // complete yet.
                        if (!topLoader.hasProgressReports())
                            showEntry(entry, deleted);
                        else {
                            startActivity(getIntent());
                            finish();
                        }

                    } else {
                        // Covers a missing row id and days outside the 21-day window, such as an
                        // entry 30 days away; the whole list is rebuilt.
                        reloadDiary();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new AppPrefs(this);

        // The theme and the no-title feature are set before setContentView, because window
        // features must be requested before content is added.
        if (prefs.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        sessionHelper = new AppController(this);
        dbHelper = new EgoTimerDatabase(this);
        dbHelper.open();

        density = getResources().getDisplayMetrics().density;

        setContentView(R.layout.diary);

        setupViews();
        restoreState(savedInstanceState);
        // No loading happens in onCreate; it starts in onStart through refresh, after the date
        // extras have been read here.
        readDateExtras();

        loadState = new LoadState();
        loadState.skipReload = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // refresh runs before super.onStart, so each return to the screen, including a restart by
        // goToDay, loads entries unless skipReload is set.
        refresh();
        super.onStart();
    }

    /**
     * Mutable state handed to every DayListLoader; of its fields, Diary itself reads and writes
     * only listener and skipReload.
     */
    class LoadState {
        ResultListener listener;
        View entryView;
        public int entryIndex;
        public long startTime;
        public long rowId;
        public boolean skipReload = false;
    }

}
