/*
 * Builds the views for one calendar day and hands each to the screen as it is made: timed
 * appointments placed as blocks on a minute grid, all-day items and deadlines as title rows, a
 * holiday row, diary entries, birthdays with photos, and a marker at the current time.
 * loadInBackground drives the work in a fixed order, and every finished view goes out through
 * publishProgress as an Object array whose ItemType slot tells onProgress which DayView container
 * receives it. In App mode the array goes to the AgendaLoadTask's publishUpdate; in Widget mode it
 * goes straight to onProgress. Touch listeners write the touched item's details into shared fields
 * on the DayView. onLoadFinished reads the AppointmentListBuilder that loadDay creates, so it
 * needs loadDay to have run first.
 */
package com.selnevik.egoTimer.Cal.agenda;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarGridHelper;
import com.selnevik.egoTimer.Cal.CalendarNames;
import com.selnevik.egoTimer.Cal.CalendarPage;
import com.selnevik.egoTimer.Cal.CalendarPager;
import com.selnevik.egoTimer.Cal.DayView;
import com.selnevik.egoTimer.Cal.OverlapLayout;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.ContactInfo;
import com.selnevik.egoTimer.Models.FacebookPicture;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Models.TimeWindow;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DayViewRenderer {

    /**
     * Target of all output and shared touch state: its containers receive the built views, and its
     * public fields carry the details of whichever item was last touched.
     */
    public DayView state;
    /**
     * Source of the activity, database, fonts, preferences and every pixel size used here,
     * including the pxForNMin heights for N minutes of grid time.
     */
    public CalendarGridHelper layoutConfig;
    /**
     * Set only by the App-mode constructor and null in Widget mode. In App mode, publishProgress
     * forwards through it and onProgress drops updates once it is cancelled.
     */
    AgendaLoadTask loadTask;
    /**
     * Called from onLoadFinished when not null. The Widget-mode constructor leaves it null.
     */
    LoadCallback onFinished;
    /**
     * Passed to the AppointmentListBuilder in loadDay as the set of allowed ids.
     */
    List<String> selectedNames;
    /**
     * Font size in sp for appointment labels, read once in initialize from the Daily font
     * preference.
     */
    int itemTextSize;
    /**
     * Minimum pixel height of a timed block: the text height of itemTextSize plus pxFor5Min.
     * Shorter blocks are stretched to it, and layoutAppointments passes it to OverlapLayout after
     * converting it to minutes.
     */
    int rowHeight;
    /**
     * Selects the block style. When true, the label sits directly in a container that has the
     * background. When false, a thin accent strip precedes a content area that has the background,
     * and the pressed drawable differs.
     */
    boolean vertical;
    /**
     * Left margin, in pixels, that every block keeps free. It equals pxFor25Min and is subtracted
     * from usableWidth before the width is split between columns.
     */
    int leftInset = 0;
    /**
     * All-day entries collected by layoutAppointments. layoutDeferred renders them later as title
     * rows, sorted by title.
     */
    List<TaskItem> deferredAppointments;
    /**
     * True from initialize, when a DayView exists, until onLoadFinished clears it. refreshHeader
     * uses it to choose between the day/today icon and setIcon.
     */
    boolean ready;
    /**
     * Width available for blocks: three quarters of bottomHeight. For example, a bottomHeight of
     * 800 gives 600, and after a 50 px leftInset 550 px remain for columns.
     */
    int usableWidth;
    /**
     * Created anew in each loadDay. It holds the day's entries, which layoutAppointments places,
     * and the deadlines that addInstanceRows reads.
     */
    AppointmentListBuilder instances;
    /**
     * View id given to the photo ImageView inside a birthday item, so that onProgress can find it
     * again when the photo arrives.
     */
    int imageViewId;
    /**
     * The viewed date in "yyyy-MM-dd HH:mm:ss" form, set in loadDay and used as both bounds of the
     * deadline query.
     */
    String dateString;
    /**
     * Hour and minute of the current time. The time marker is drawn at this point.
     */
    int hour;
    int minute;
    RenderMode mode;

    /**
     * App-mode constructor. It keeps the task used to publish views and the callback for
     * completion, then runs initialize after every field it reads has been set.
     */
    public DayViewRenderer(DayView state, CalendarGridHelper layoutConfig,
            List<String> names, LoadCallback callback, AgendaLoadTask task) {
        vertical = true;
        usableWidth = 0;
        imageViewId = 92;
        mode = RenderMode.App;
        deferredAppointments = new ArrayList<TaskItem>();
        this.state = state;
        this.layoutConfig = layoutConfig;
        selectedNames = names;
        // leftInset and usableWidth are set here and set again at the start of each loadDay.
        leftInset = layoutConfig.pxFor25Min;
        usableWidth = (layoutConfig.bottomHeight * 3) / 4;
        loadTask = task;
        onFinished = callback;
        initialize();
    }

    /**
     * Widget-mode constructor. The mode switches to Widget before initialize runs, so the header
     * refresh and birthday icon reset are skipped. loadTask, onFinished and selectedNames keep
     * their null defaults.
     */
    public DayViewRenderer(DayView state, CalendarGridHelper layoutConfig,
            float density) {
        vertical = true;
        usableWidth = 0;
        imageViewId = 92;
        mode = RenderMode.App;
        deferredAppointments = new ArrayList<TaskItem>();
        this.state = state;
        this.layoutConfig = layoutConfig;
        mode = RenderMode.Widget;
        usableWidth = (layoutConfig.bottomHeight * 3) / 4;
        leftInset = layoutConfig.pxFor25Min;
        initialize();
    }

    /**
     * Pairs the outermost view of a timed block (id 94), which gets the touch listener and layout,
     * with the view that carries the event background. That view is the container itself in
     * vertical style and a nested content layout (id 97) in horizontal style.
     */
    class RowHolder {
        LinearLayout container;
        View contentView;

        RowHolder() {
        }
    }

    /**
     * Builds the fixed-height tile for one birthday: a hidden, centre-cropped photo with the name
     * over a translucent strip along the bottom. The photo stays INVISIBLE until onProgress sets
     * its image and fades it in.
     */
    private RelativeLayout buildBirthdayItem(FacebookPicture entry) {
        RelativeLayout item = new RelativeLayout(layoutConfig.activity);
        int height = layoutConfig.pxFor40Min;
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height);
        itemParams.topMargin = layoutConfig.pxFor2Min;
        item.setLayoutParams(itemParams);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height);
        ImageView avatar = new ImageView(layoutConfig.activity);
        avatar.setId(imageViewId);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setVisibility(View.INVISIBLE);
        item.addView(avatar, imageParams);
        LinearLayout labelArea = new LinearLayout(layoutConfig.activity);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        labelArea.setLayoutParams(labelParams);
        int pad = layoutConfig.pxFor2Min;
        labelArea.setPadding(pad, pad, pad, pad);
        labelArea.setBackgroundResource(R.color.alpha57);
        labelArea.setGravity(Gravity.CENTER);
        TextView label = new TextView(layoutConfig.activity);
        String name = entry.cacheKey;
        // When a birth year was parsed (baseIndex above 0), computeOffset is evaluated for the
        // shown year and month. A positive result is appended in brackets, so a result of 30 turns
        // "title" into "title (30)".
        if (entry.baseIndex > 0) {
            int index = FacebookPicture.computeOffset(entry, state.year,
                    state.month);
            if (index > 0) {
                name = (new StringBuffer()).append(name).append(" (")
                        .append(index).append(")").toString();
            }
        }
        label.setText(name);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setTypeface(layoutConfig.secondaryFont);
        // Compact layouts use 12 sp and others 10 sp.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, layoutConfig.isCompact ? 12F : 10F);
        labelArea.addView(label);
        item.addView(labelArea);
        return item;
    }

    /**
     * Orders items by title.
     */
    class AppointmentComparator implements Comparator<TaskItem> {

        public int compare(TaskItem lhs, TaskItem rhs) {
            return lhs.compareByTitle(rhs);
        }
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private List<TaskItem> sortByTitle(List<TaskItem> entries) {
        Collections.sort(entries, new AppointmentComparator());
        return entries;
    }

    /**
     * Birthday tiles are appended to eventsContainer, after any views already there.
     */
    private void addToMainView(View view) {
        state.eventsContainer.addView(view);
    }

    /**
     * Touch handling for assigned-time grid blocks. Each event copies the item's uid, its shown
     * duration and its location into the DayView, and sets itemStatus to 1 for "assignedTime" and
     * 2 for any other parent id.
     */
    private void bindTimeTouch(View row, DayView state, final TaskItem entry,
            final int durationMinutes) {
        // Id 94 is the inner layout that createGridRow and createTitleRow both create, so the
        // pressed state colours that layout and not the outer wrapper.
        final View inner = row.findViewById(94);
        final DayView boundState = state;
        row.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                boundState.GoalInfo = view;
                boundState.titleText = entry.uid;
                boundState.colorIndex = durationMinutes;
                boundState.startCode = entry.location;
                boundState.itemStatus = entry.parentId
                        .equals("assignedTime") ? 1 : 2;
                // On ACTION_DOWN the inner view shows the pressed state. Any other
                // action (move, up, cancel) clears the background.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    inner.setBackgroundResource(Settings.getPressedBackground());
                else
                    inner.setBackgroundResource(0);
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs after the DayView fields are written.
                return false;
            }
        });
    }

    /**
     * Measures the view at exactly the given width and height and lays it out at the origin. The
     * block then has its final size before it is attached, matching the size in the RelativeLayout
     * params it is published with.
     */
    private void measureAndLayout(View view, int widthPx, int heightPx) {
        int heightSpec = android.view.View.MeasureSpec.makeMeasureSpec(heightPx,
                android.view.View.MeasureSpec.EXACTLY);
        view.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(widthPx,
                        android.view.View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Touch handling for ordinary timed blocks. Each event records uid, duration and startTag "0".
     * Occurrence entries set itemStatus 3 and copy title, sort date, owner, repeat rule, group and
     * names. Other entries set itemStatus 0.
     */
    private void bindAppointmentTouch(View row, DayView state,
            final TaskItem entry, final int durationMinutes,
            final View capturedRow, final Drawable background) {
        final DayView boundState = state;
        row.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                Log.e("", (new StringBuilder("ON TOUCH APPOINTMENT "))
                        .append(entry.uid).toString());
                boundState.GoalInfo = view;
                boundState.titleText = entry.uid;
                boundState.colorIndex = durationMinutes;
                boundState.startTag = "0";
                if (entry.parentId.equals(AppointmentListBuilder.occurrenceType)) {
                    boundState.itemStatus = 3;
                    boundState.weekdayText = entry.taskTitle;
                    boundState.StickerItem = entry.sortDate;
                    boundState.ListRow = entry.ownerId;
                    boundState.endText = entry.repeatRule;
                    boundState.endTag = entry.ownerName;
                    boundState.dateText = entry.groupId;
                    boundState.valueText = entry.groupName;
                } else {
                    boundState.itemStatus = 0;
                }
                // The normal background is kept on the DayView so that other code can restore it
                // after the press highlight.
                boundState.savedBackground = background;

                // The press highlight appears only while the DayView has no itemView.
                // lastTouchTime is stamped only when it is 0, so the first press keeps its time
                // until something resets the field. Any non-DOWN action puts back the event
                // background.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (boundState.itemView == null) {
                        capturedRow
                                .setBackgroundResource(!vertical ? R.drawable.gradient_orange_alpha
                                        : R.drawable.bg_shape_roundedapp_pressed);
                    }
                    if (boundState.lastTouchTime == 0L)
                        boundState.lastTouchTime = SystemClock.uptimeMillis();
                } else {
                    capturedRow.setBackgroundDrawable(background);
                }
                return false;
            }
        });
    }

    /**
     * Finds a photo for a birthday tile and publishes it as a BirthdayImage update that refers
     * back to the tile. An image URL is tried first, from the cache and then by download. Next
     * comes a contact photo. Otherwise the update asks for the dummy picture. Slot 6 names the
     * source and slot 7 carries the bitmap or null.
     */
    private void addBirthdayImage(final RelativeLayout item,
            final FacebookPicture entry) {
        Boolean missing = false;

        if (CommonUtils.isNotEmpty(entry.imageUrl)) {
            Bitmap photo = FacebookPicture.loadCachedBitmap(
                    layoutConfig.activity, entry.imageUrl);
            if (photo == null)
                photo = FacebookPicture.downloadPicture(entry.imageUrl,
                        FacebookPicture.PictureSize.NORMAL);
            if (photo != null)
                publishProgress(new Object[] { item, null, missing, entry.fbId,
                        entry.imagePath, ItemType.BirthdayImage,
                        PhotoSource.Bitmap, photo });
            else
                publishProgress(new Object[] { item, null, missing, entry.fbId,
                        entry.imagePath, ItemType.BirthdayImage,
                        PhotoSource.Dummy, null });
        } else if (CommonUtils.isNotEmpty(entry.imageName)) {
            Bitmap contactPhoto = ContactInfo.loadContactPhoto(
                    layoutConfig.activity, entry.imageName);
            if (contactPhoto != null)
                publishProgress(new Object[] { item, null, missing, entry.fbId,
                        entry.imagePath, ItemType.BirthdayImage,
                        PhotoSource.Bitmap, contactPhoto });
            else
                publishProgress(new Object[] { item, null, missing, entry.fbId,
                        entry.imagePath, ItemType.BirthdayImage,
                        PhotoSource.Dummy, null });
        } else {
            publishProgress(new Object[] { item, null, missing, entry.fbId,
                    entry.imagePath, ItemType.BirthdayImage, PhotoSource.Dummy,
                    null });
        }
    }

    /**
     * Builds a title row for an all-day entry, coloured from its calendar event, and publishes it
     * as an instance so that onProgress places it in the DayView touch area and not on the timed
     * grid.
     */
    private void addAppointmentRow(final TaskItem entry) {
        final View row = createTitleRow(entry.taskTitle, entry.calendarEvent.textColor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = layoutConfig.pxFor2Min;
        row.setLayoutParams(params);

        Drawable background = null;
        // If applying the event background throws, the row turns OrangeRed and background stays
        // null, so releasing a touch then sets a null background.
        try {
            row.setBackgroundDrawable(entry.calendarEvent.background);
            background = entry.calendarEvent.background;
        } catch (Exception e) {
            e.printStackTrace();
            row.setBackgroundResource(R.color.OrangeRed);
        }

        final Drawable currentBackground = background;
        row.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                state.GoalInfo = view;
                state.titleText = entry.uid;
                // startTag "1" marks a touch on a row in the touch area, where timed blocks use
                // "0". itemStatus 3 and the copied fields are set only for the "Occurrence" parent
                // id.
                state.startTag = "1";
                if (entry.parentId.equals("Occurrence")) {
                    state.itemStatus = 3;
                    state.weekdayText = entry.taskTitle;
                    state.StickerItem = entry.sortDate;
                    state.ListRow = entry.ownerId;
                    state.endText = entry.repeatRule;
                    state.endTag = entry.ownerName;
                    state.dateText = entry.groupId;
                    state.valueText = entry.groupName;
                } else {
                    state.itemStatus = 0;
                }
                state.savedBackground = currentBackground;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    row.setBackgroundResource(!vertical ? R.drawable.gradient_orange_alpha
                            : R.drawable.bg_shape_roundedapp_pressed);
                else
                    row.setBackgroundDrawable(currentBackground);
                return false;
            }
        });

        // Row-type items pass Boolean true and no layout params, so addAppointmentToView appends
        // them to touchArea in publish order.
        publishProgress(new Object[] { row, null, Boolean.valueOf(true),
                entry.uid, entry.parentId, ItemType.Appointments });
    }

    /**
     * Builds the holiday row: a white title on the holiday colour, published to the touch area
     * with storage type "holiday". Touching it raises clearPending on the DayView and opens the
     * holidays screen through the app controller.
     */
    private void addHoliday(final String title, final String holidayId) {
        final View row = createTitleRow(title, Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = layoutConfig.pxFor2Min;
        row.setLayoutParams(params);
        int pad = layoutConfig.pxFor2Min;
        row.setPadding(pad, 0, pad, 0);
        row.setBackgroundResource(R.color.holiday);
        row.setOnTouchListener(new TouchFeedbackListener(
                new ResultListener() {
                    public void onResult(Object result) {
                        state.clearPending = true;
                        layoutConfig.appController.openHolidays();
                    }
                }, R.color.holiday, R.color.OrangeRed));
        publishProgress(new Object[] { row, null, Boolean.valueOf(true),
                holidayId, "holiday", ItemType.Appointments });
    }

    /**
     * Empties eventList before adding the view and makes the list visible. When several diary
     * views are posted, each one replaces the one before.
     */
    private void showDiaryView(View diaryView) {
        state.eventList.removeAllViews();
        state.eventList.addView(diaryView);
        state.eventList.setVisibility(View.VISIBLE);
    }

    /**
     * Sorts the collected all-day entries by title and renders each through addAppointmentRow.
     * Rows go to touchArea in that order, after the holiday row that loadInBackground publishes
     * earlier.
     */
    private void layoutDeferred() {
        deferredAppointments = sortByTitle(deferredAppointments);
        for (Iterator<TaskItem> iter = deferredAppointments.iterator(); iter
                .hasNext(); addAppointmentRow(iter.next()))
            ;
    }

    /**
     * Updates the day icon. In App mode while a load is in progress, it shows the today or plain
     * day icon depending on whether the DayView is the selected day. Otherwise it calls setIcon
     * with whether the year and day-of-year form the selected cell. onLoadFinished clears ready
     * first, so the second branch always runs at the end of a load.
     */
    private void refreshHeader() {
        if (ready && mode != RenderMode.Widget) {
            if (!state.isSelectedDay())
                layoutConfig.imageView.setImageResource(Settings
                        .getDayIcon(layoutConfig.isCompact));
            else
                layoutConfig.imageView.setImageResource(Settings
                        .getTodayIcon(layoutConfig.isCompact));
        } else {
            layoutConfig.setIcon(layoutConfig.isSelectedCell(state.year,
                    state.dayOfYear));
        }
    }

    /**
     * Routes one built view onward. Array slots: 0 view, 1 RelativeLayout params or null, 2
     * Boolean instance flag, 3 uid or label, 4 storage type, 5 ItemType, and for BirthdayImage
     * also 6 PhotoSource and 7 Bitmap. App mode hands the array to the load task; Widget mode
     * renders it right away on the calling thread.
     */
    private void publishProgress(Object... params) {
        if (mode == RenderMode.App)
            loadTask.publishUpdate(params);
        else if (mode == RenderMode.Widget)
            onProgress(params);
    }

    /**
     * Publishes one tile per birthday on the viewed day and month, each followed right away by its
     * photo update. An empty result publishes a blank placeholder row. It returns the cursor's row
     * count, or 0 when the query returns no cursor.
     */
    private int addBirthdays() {
        // Calendar months count from 0, so month + 1 turns March's 2 into the 3 that the query
        // expects.
        Cursor cursor = layoutConfig.db.getBirthdaysByDate(state.dayOfMonth,
                state.month + 1);
        int count = 0;
        Boolean missing = false;
        if (cursor != null) {
            count = cursor.getCount();
            if (count > 0) {
                int titleIndex = cursor.getColumnIndex("title");
                int idIndex = cursor.getColumnIndex("_id");
                int yearIndex = cursor.getColumnIndex("birthday_year");
                int imageIndex = cursor.getColumnIndex("facebook_id");
                int contactIndex = cursor.getColumnIndex("contact_id");
                int typeIndex = cursor.getColumnIndex("type");
                while (!cursor.isAfterLast()) {
                    // A cancelled load stops before building further tiles. Tiles already
                    // published remain.
                    if (loadTask != null && loadTask.isCancelled()) {
                        cursor.close();
                        break;
                    }
                    FacebookPicture entry = new FacebookPicture();
                    entry.sortRank = state.dayOfMonth;
                    entry.firstIndex = state.month + 1;
                    entry.cacheKey = cursor.getString(titleIndex);
                    entry.imagePath = cursor.getString(typeIndex);
                    entry.fbId = cursor.getString(idIndex);
                    // A year that parses to 0 or less leaves baseIndex at that value, and
                    // buildBirthdayItem then shows no bracketed number.
                    entry.baseIndex = CommonUtils.parseYear(cursor
                            .getString(yearIndex));
                    entry.imageUrl = cursor.getString(imageIndex);
                    entry.imageName = cursor.getString(contactIndex);
                    RelativeLayout item = buildBirthdayItem(entry);
                    publishProgress(new Object[] { item, null, missing,
                            entry.fbId, entry.imagePath, ItemType.Birthday });
                    addBirthdayImage(item, entry);
                    cursor.moveToNext();
                }
            } else {
                publishProgress(new Object[] { buildEmptyRow(), null, missing,
                        "", "", ItemType.Birthday });
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Publishes a Diary view for each diary entry between the DayView's start and end dates,
     * formatted to the "yyyy-MM-dd HH:mm:ss" text the query takes. With no entries it publishes an
     * empty event row, so eventList is still cleared and shown.
     */
    private int addDiaryEntries() {
        Calendar from = state.getStartDate();
        Calendar to = state.getEndDate();
        String fromStr = CommonUtils
                .formatCalendar(from, "yyyy-MM-dd HH:mm:ss");
        String toStr = CommonUtils.formatCalendar(to, "yyyy-MM-dd HH:mm:ss");
        Cursor cursor = layoutConfig.db.getDiaryEntriesBetween(fromStr, toStr);
        int count = 0;
        Boolean missing = false;
        if (cursor != null) {
            count = cursor.getCount();
            String entryId;
            String title;
            String body;
            if (count > 0) {
                int idIndex = cursor.getColumnIndex("_id");
                int titleIndex = cursor.getColumnIndex("title");
                int bodyIndex = cursor.getColumnIndex("body");
                while (!cursor.isAfterLast()) {
                    entryId = cursor.getString(idIndex);
                    title = cursor.getString(titleIndex);
                    body = cursor.getString(bodyIndex);
                    View entryView = state.createEventRow(title, body);
                    publishProgress(new Object[] { entryView, null, missing,
                            entryId, "", ItemType.Diary });
                    cursor.moveToNext();
                }
            } else {
                View emptyView = state.createEventRow("", "");
                publishProgress(new Object[] { emptyView, null, missing, "", "",
                        ItemType.Diary });
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Adds only the first holiday returned for the date, even when the query returns several.
     */
    private void addFirstHoliday() {
        Cursor cursor = layoutConfig.db.getHolidaysByDate(state.dayOfMonth,
                state.month + 1, state.year);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int idIndex = cursor.getColumnIndex("_id");
                int titleIndex = cursor.getColumnIndex("title");
                String holidayId = cursor.getString(idIndex);
                String holidayTitle = cursor.getString(titleIndex);
                addHoliday(holidayTitle, holidayId);
            }
            cursor.close();
        }
    }

    /**
     * Placeholder that keeps the height and top margin of a birthday tile but has no content. It
     * is published when no birthday falls on the day.
     */
    private RelativeLayout buildEmptyRow() {
        RelativeLayout row = new RelativeLayout(layoutConfig.activity);
        int height = layoutConfig.pxFor40Min;
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height);
        rowParams.topMargin = layoutConfig.pxFor2Min;
        row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * Loads the theme and derives the style and text metrics. vertical comes from preferences only
     * when useCursor is set and is true otherwise. With a DayView, ready is raised, App mode
     * refreshes the header and birthday icon, and hour spacing is computed. rowHeight is the text
     * height plus pxFor5Min: for example, 30 px of text and a pxFor5Min of 10 give 40.
     */
    private void initialize() {
        Settings.loadTheme();
        if (layoutConfig.useCursor)
            vertical = layoutConfig.prefs.isVerticalStyle();
        else
            vertical = true;
        if (state != null) {
            ready = true;
            if (mode == RenderMode.App) {
                refreshHeader();
                state.resetBirthdayIcon();
            }
            state.computeHourSpacing();
        }
        itemTextSize = layoutConfig.prefs.getFontSize(Settings.FontSizeTarget.Daily);
        rowHeight = ViewHelpers.getTextHeight(layoutConfig.activity,
                itemTextSize, layoutConfig.primaryFont);
        rowHeight += layoutConfig.pxFor5Min;
    }

    /**
     * Publishes a yellow title row for each deadline on the viewed date. A touch records the
     * deadline's title, startTag "1" and itemStatus 4, and turns the inner layout orange while
     * pressed. Rows go to the touch area with the goal-deadline storage type.
     */
    private void addInstanceRows() {
        List<CalendarNames> deadlines = instances.loadDeadlines(dateString,
                dateString);
        for (Iterator<CalendarNames> iter = deadlines.iterator(); iter.hasNext();) {
            final CalendarNames entry = iter.next();
            final View row = createTitleRow(entry.detail, Color.WHITE);
            final View inner = row.findViewById(94);
            inner.setBackgroundResource(R.drawable.gradient_yellow_newlight_dark);
            // A separate drawable is loaded for the DayView's saved background, so the one set on
            // the inner layout is not shared.
            final Drawable background = layoutConfig.activity.getResources()
                    .getDrawable(R.drawable.gradient_yellow_newlight_dark);
            row.setOnTouchListener(new android.view.View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {
                    state.GoalInfo = view;
                    state.titleText = entry.title;
                    state.startTag = "1";
                    state.itemStatus = 4;
                    state.savedBackground = background;
                    inner
                            .setBackgroundResource(event.getAction() != MotionEvent.ACTION_DOWN ? R.drawable.gradient_yellow_newlight_dark
                                    : R.drawable.gradient_orange_alpha);
                    return false;
                }
            });

            publishProgress(new Object[] { row, null, Boolean.valueOf(true),
                    entry.title, AppointmentListBuilder.goalDeadlineType,
                    ItemType.Appointments });
        }

    }

    /**
     * Builds a plain title row: an outer LinearLayout holding an inner layout (id 94) that holds a
     * two-line label (id 93). Touch code and labelling find these children by those ids. The font
     * size is read from preferences on each call.
     */
    public View createTitleRow(String title, int labelColor) {
        LinearLayout row = new LinearLayout(layoutConfig.activity);
        LinearLayout inner = new LinearLayout(layoutConfig.activity);
        inner.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        inner.setId(94);
        row.addView(inner);
        TextView label = new TextView(layoutConfig.activity);
        label.setTypeface(layoutConfig.primaryFont);
        label.setId(93);
        label.setPadding(layoutConfig.pxFor2Min, 0, 0, 0);
        label.setGravity(Gravity.LEFT);
        if (title != null)
            label.setText(title);
        label.setMaxLines(2);
        label.setTextColor(labelColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, layoutConfig.prefs
                .getFontSize(Settings.FontSizeTarget.Daily));
        inner.addView(label);
        return row;
    }

    /**
     * Builds the view for an assigned-time block: a bracket pxFor15Min wide, made of thin top,
     * right and bottom bars, beside two stacked labels. The upper label (id 96) is 4 sp smaller
     * than the lower title label (id 93). Both sit in the inner layout with id 94 that
     * bindTimeTouch colours.
     */
    public View createGridRow(boolean highlighted) {
        LinearLayout row = new LinearLayout(layoutConfig.activity);
        LinearLayout inner = new LinearLayout(layoutConfig.activity);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setId(94);
        inner.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        row.addView(inner);
        RelativeLayout tick = new RelativeLayout(layoutConfig.activity);
        tick.setLayoutParams(new LinearLayout.LayoutParams(
                layoutConfig.pxFor15Min, LinearLayout.LayoutParams.FILL_PARENT));
        inner.addView(tick);
        LinearLayout top = new LinearLayout(layoutConfig.activity);
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                layoutConfig.pxFor15Min, layoutConfig.pxFor2Min);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        top.setLayoutParams(topParams);
        tick.addView(top);
        LinearLayout side = new LinearLayout(layoutConfig.activity);
        RelativeLayout.LayoutParams sideParams = new RelativeLayout.LayoutParams(
                layoutConfig.pxFor2Min,
                LinearLayout.LayoutParams.FILL_PARENT);
        sideParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        side.setLayoutParams(sideParams);
        tick.addView(side);
        LinearLayout bottom = new LinearLayout(layoutConfig.activity);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                layoutConfig.pxFor15Min, layoutConfig.pxFor2Min);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottom.setLayoutParams(bottomParams);
        tick.addView(bottom);
        LinearLayout labels = new LinearLayout(layoutConfig.activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        inner.addView(labels);
        TextView small = new TextView(layoutConfig.activity);
        small.setId(96);
        small.setPadding(layoutConfig.pxFor5Min, 0, 0, 0);
        small.setTextSize(TypedValue.COMPLEX_UNIT_SP, layoutConfig.prefs
                .getFontSize(Settings.FontSizeTarget.Daily) - 4);
        labels.addView(small);
        TextView text = new TextView(layoutConfig.activity);
        text.setId(93);
        text.setPadding(layoutConfig.pxFor5Min, 0, 0, 0);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, layoutConfig.prefs
                .getFontSize(Settings.FontSizeTarget.Daily));
        labels.addView(text);
        // Highlighted blocks, which are the "assignedTimeST" kind, use a blue bar colour chosen by
        // theme and light grey text. Others use the grid line colour in the light theme, or dark
        // grey in the dark theme, with the theme's text colours.
        if (highlighted) {
            int rowColor = Settings.isLightTheme() ? R.color.LightBlue1
                    : R.color.SlateBlue;
            top.setBackgroundResource(rowColor);
            bottom.setBackgroundResource(rowColor);
            side.setBackgroundResource(rowColor);
            text.setTextColor(Color.LTGRAY);
            small.setTextColor(Color.LTGRAY);
        } else {
            int sideColor = R.color.DarkGrey2;
            if (Settings.isLightTheme()) {
                top.setBackgroundResource(Settings.getGridLineColor());
                bottom.setBackgroundResource(Settings.getGridLineColor());
                sideColor = Settings.getGridLineColor();
            } else {
                top.setBackgroundResource(R.color.DarkGrey2);
                bottom.setBackgroundResource(R.color.DarkGrey2);
            }
            side.setBackgroundResource(sideColor);
            text.setTextColor(Settings.getTextColor());
            small.setTextColor(Settings.getSecondaryTextColor());
        }
        return row;
    }

    /**
     * Builds a timed block for an entry. tooShort and actualHeight size only the accent strip that
     * the horizontal style adds. The label takes the event text colour and itemTextSize. The
     * background goes on whichever view the returned holder names as contentView.
     */
    public RowHolder createAppointmentHolder(TaskItem entry,
            boolean tooShort, int actualHeight, int itemHeight) {
        RowHolder holder = new RowHolder();

        holder.container = new LinearLayout(layoutConfig.activity);
        holder.container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        holder.container.setId(94);
        if (vertical)
            holder.container.setOrientation(LinearLayout.VERTICAL);
        else {
            holder.container.setOrientation(LinearLayout.HORIZONTAL);
            View accent = new View(layoutConfig.activity);
            accent.setId(95);
            // In the horizontal style the strip is full height (MATCH_PARENT), except for
            // short items. Those get at least pxFor5Min, or their actual height if that is larger.
            int accentHeight = !tooShort ? LinearLayout.LayoutParams.MATCH_PARENT : layoutConfig.pxFor5Min;
            if (tooShort && actualHeight > accentHeight)
                accentHeight = actualHeight;
            accent.setLayoutParams(new LinearLayout.LayoutParams(
                    layoutConfig.pxFor5Min, accentHeight));
            holder.container.addView(accent);
            // noinspection deprecation
            accent.setBackgroundDrawable(entry.calendarEvent.secondaryBackground);
        }
        TextView label = new TextView(layoutConfig.activity);
        label.setTypeface(layoutConfig.primaryFont);
        label.setId(93);
        label.setPadding(layoutConfig.pxFor2Min, 0, 0, 0);
        label.setGravity(Gravity.LEFT);
        String title = entry.taskTitle;
        if (title != null)
            label.setText(title);
        label.setTextColor(entry.calendarEvent.textColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSize);
        if (vertical) {
            holder.container.addView(label);
            ViewHelpers.setBackgroundCompat(holder.container,
                    entry.calendarEvent.background);
            holder.contentView = holder.container;
        } else {
            LinearLayout content = new LinearLayout(layoutConfig.activity);
            content.setId(97);
            content.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
            content.setOrientation(LinearLayout.VERTICAL);
            holder.container.addView(content);
            content.addView(label);
            ViewHelpers.setBackgroundCompat(content, entry.calendarEvent.background);
            holder.contentView = content;
        }

        return holder;
    }

    /**
     * Loading sequence. The holiday comes first (App mode, when dates are shown), then the day's
     * timed blocks, deadlines and marker, then the sorted all-day rows, and in App mode diary
     * entries and birthdays as enabled. Nothing is loaded without a DayView. Always returns null.
     */
    public Void loadInBackground(Void... params) {
        if (state != null) {
            if (mode != RenderMode.Widget && layoutConfig.showDates)
                addFirstHoliday();
            loadDay();
            layoutDeferred();
            if (mode != RenderMode.Widget) {
                if (layoutConfig.showAllDay)
                    addDiaryEntries();
                if (layoutConfig.showTitles)
                    addBirthdays();
            }
        }
        return null;
    }

    /**
     * Reloads the viewed day. It resets the insets, takes the current hour and minute, moves the
     * calendar to the viewed year and day-of-year while keeping the current time of day, and
     * builds a fresh AppointmentListBuilder. The day's entries are loaded, then spare times from
     * the UTC start of the day to its end. Blocks are placed only after this, followed by the
     * deadlines, which need dateString.
     */
    public void loadDay() {
        leftInset = layoutConfig.pxFor25Min;
        state.resetEditor();
        usableWidth = (layoutConfig.bottomHeight * 3) / 4;
        Calendar day = Calendar.getInstance();
        hour = day.get(Calendar.HOUR_OF_DAY);
        minute = day.get(Calendar.MINUTE);
        day.set(Calendar.YEAR, state.year);
        day.set(Calendar.DAY_OF_YEAR, state.dayOfYear);
        instances = new AppointmentListBuilder(layoutConfig.db,
                layoutConfig.activity, CalendarPage.CalendarType.Day);
        instances.setAllowedIds(selectedNames);
        dateString = CommonUtils.formatCalendarWith(day, "yyyy-MM-dd HH:mm:ss");
        instances.loadDay(day, layoutConfig.useCursor);
        // The calendar is moved to the end of the day only after dateString was formatted and
        // loadDay ran, so those two see the time of the moment and the spare-time query sees the
        // full day.
        CommonUtils.setEndOfDay(day);
        instances.loadSpareTimes(CommonUtils.getUtcBeginningOfDay(day),
                CommonUtils.formatDateTimeInGmt(day));
        setupTimeTouch();
        layoutAppointments();
        addInstanceRows();
    }

    /**
     * Tag set on each placed view, carrying slot 3 of the progress array as label and slot 4 as
     * eventId.
     */
    public class AppointmentTag {

        public String label;
        public String eventId;

        public AppointmentTag() {
        }
    }

    /**
     * Selects the branch onProgress takes for an update.
     */
    enum ItemType {
        Appointments,
        TimeBar,
        Birthday,
        BirthdayImage,
        Diary;

        private ItemType() {
        }
    }

    /**
     * Tells onProgress whether slot 7 holds a bitmap to show or whether to use the dummy picture.
     */
    enum PhotoSource {
        Bitmap,
        Dummy;

        private PhotoSource() {
        }
    }

    /**
     * App renders through the AgendaLoadTask; Widget renders inline and skips the header, holiday,
     * diary and birthday steps.
     */
    enum RenderMode {
        App,
        Widget;

        private RenderMode() {
        }
    }

    /**
     * Places one view on the day. The tag is set before the containsEvent check, so the tag is
     * applied even when the view is then not placed. Non-instance views go into dayCellLayout,
     * with their params when given. Instance views are appended to touchArea and any params are
     * ignored.
     */
    public void addAppointmentToView(View appt, RelativeLayout.LayoutParams params,
            boolean instance, String label, String eventId) {
        Log.e("", "addApointment_ToView in");
        if (label != null) {
            AppointmentTag appointment = new AppointmentTag();
            appointment.label = label;
            appointment.eventId = eventId;
            appt.setTag(appointment);
        }
        if (CalendarPager.containsEvent(label, layoutConfig.useCursor) == true)
            return;
        if (!instance) {
            Log.e("", "addApointment_ToView in rlHolder.addView(m");
            if (params != null)
                state.dayCellLayout.addView(appt, params);
            else
                state.dayCellLayout.addView(appt);
        } else {
            state.touchArea.addView(appt);
        }
    }

    /**
     * Ends a load. It clears ready so the header takes its setIcon branch, calls back, and shows
     * eventsContainer in App mode. It then stops the DayView's loading state. When the builder
     * reports its instances were not loaded, a long toast appears at most when the app has started
     * more than twice and the preference says it is due, and the preference then records that it
     * was shown.
     */
    public void onLoadFinished(Void result) {
        ready = false;
        refreshHeader();
        if (onFinished != null)
            onFinished.onFinished();
        if (mode != RenderMode.Widget) {
            state.eventsContainer.setVisibility(View.VISIBLE);
        }
        if (!instances.loaded) {
            AppPrefs prefs = new AppPrefs(layoutConfig.activity);
            if (prefs.getNumberOfStarts() > 2 && prefs.isCalendarProviderToastDue()) {
                Toast.makeText(
                        layoutConfig.activity,
                        layoutConfig.activity
                                .getString(R.string.FailedToLoadTableInstancesCP),
                        Toast.LENGTH_LONG).show();
                prefs.markCalendarProviderToastShown();
            }
        }
        state.setLoading(false);
    }

    /**
     * Applies one published update on the DayView. In App mode a cancelled task makes this do
     * nothing. Appointments are placed, and TimeBar first removes the old marker. Diary replaces
     * eventList and returns without animation. Birthday tiles are appended. These three kinds,
     * other than Diary, then fade in over 300 ms.
     */
    protected void onProgress(Object... params) {
        Log.e("", "onDoProgress");
        boolean continueRender = true;
        View view = (View) params[0];
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params[1];
        boolean instance = (Boolean) params[2];
        String uid = (String) params[3];
        String storageType = (String) params[4];
        ItemType type = (ItemType) params[5];
        if (mode != RenderMode.Widget && loadTask.isCancelled())
            continueRender = false;
        if (continueRender) {
            Log.e("", "onDoProgres in");
            if (type == ItemType.Appointments) {
                addAppointmentToView(view, layoutParams, instance, uid, storageType);
            } else if (type == ItemType.TimeBar) {
                state.removeMarkerView();
                addAppointmentToView(view, layoutParams, instance, uid, storageType);
            } else if (type == ItemType.Diary) {
                showDiaryView(view);
                return;
            } else if (type == ItemType.Birthday) {
                addToMainView(view);
            } else if (type == ItemType.BirthdayImage) {
                // For BirthdayImage, slot 0 is the tile published earlier. Only its photo gets the
                // image and the fade. The method returns so the tile itself is not faded in again.
                ViewGroup item = (ViewGroup) params[0];
                if (item != null) {
                    ImageView imageView = (ImageView) item.findViewById(imageViewId);
                    if (imageView != null) {
                        PhotoSource photoSource = (PhotoSource) params[6];
                        if (photoSource == PhotoSource.Bitmap) {
                            Bitmap bitmap = (Bitmap) params[7];
                            if (bitmap != null)
                                imageView.setImageBitmap(bitmap);
                        } else if (photoSource == PhotoSource.Dummy)
                            imageView.setImageResource(R.drawable.profpicdummy);
                        AnimationHelper.fadeIn(imageView, 300);
                    }
                    return;
                }
                return;
            }
            AnimationHelper.fadeIn(view, 300);
        }
    }

    /**
     * Places every timed entry of the day as a block on the grid and collects all-day entries for
     * later. Each entry's start and end minute totals are clamped to the visible hours and then
     * turned into a pixel top and height. Its listOrder and sortOrder, read after OverlapLayout
     * has run, split the width into columns. When the day is the selected one, a current-time
     * marker is published last.
     */
    public void layoutAppointments() {
        // The windows are parsed in entry order, so slots.get(i) belongs to the i-th entry of the
        // list as read here.
        List<TimeWindow> slots = new ArrayList<TimeWindow>();
        for (TaskItem entry : instances.getEntries()) {
            TimeWindow window = new TimeWindow(entry);
            window.parseTimes();
            slots.add(window);
        }
        new OverlapLayout(instances.getEntries(), layoutConfig.startHour,
                layoutConfig.startMinute,
                layoutConfig.durationPixelsToMinutes(rowHeight)).layout();
        int count = instances.getEntries().size();
        for (int i = 0; i < count; i++) {
            TimeWindow slot = slots.get(i);
            TaskItem entry = slot.task;
            int windowDuration = 60;
            int duration = 60;
            boolean clamped = false;
            // Archived entries run to midnight, with duration 1440 minus the start. Completed
            // entries start at minute 0. For example, an archived entry starting at 600 gets 840
            // minutes.
            if (entry.archived)
                slot.endTotal = 1440;
            if (entry.completed) {
                slot.startHour = 0;
                slot.startTotal = 0;
            }
            if (entry.archived)
                duration = 1440 - slot.startTotal;
            else if (!entry.archived || !entry.completed)
                duration = slot.endTotal - slot.startTotal;
            int slotWidth = usableWidth - leftInset;
            // Anything spanning 00:00 to 23:59 is marked all-day and is deferred below, not placed
            // on the grid.
            if (slot.startTotal == 0 && slot.endHour == 23
                    && slot.endMinute == 59)
                entry.allDay = true;
            // Items starting before the visible range are pulled to its first hour
            if (slot.startTotal < layoutConfig.startHour * 60) {
                if (duration >= windowDuration)
                    duration = windowDuration;
                if (slot.endTotal > (layoutConfig.startHour + 1) * windowDuration)
                    duration = slot.endTotal - layoutConfig.startHour * windowDuration;
                slot.startTotal = windowDuration * layoutConfig.startHour;
                clamped = true;
            }
            // Items in the last visible hour are shown at most one hour long
            if (slot.startTotal > (layoutConfig.startMinute - 1) * windowDuration) {
                if (duration < windowDuration)
                    windowDuration = duration;
                clamped = true;
            } else {
                windowDuration = duration;
            }
            duration = windowDuration;
            // Starts later than (startMinute - 0.5) * 60 are pulled back to it. With startMinute
            // 22, an entry at 21:45 (1305) is drawn from 1290, 21:30.
            if (slot.startTotal > (layoutConfig.startMinute - 0.5D)
                    * 60.0D)
                slot.startTotal = (int) ((layoutConfig.startMinute - 0.5D) * 60.0D);
            int top = layoutConfig.minuteToPixel(slot.startTotal,
                    CalendarGridHelper.ViewMode.Day);
            int actualHeight = layoutConfig.minuteToPixel(
                    slot.startTotal + duration, CalendarGridHelper.ViewMode.Day) - top;
            int height = actualHeight;
            boolean tooShort = false;
            if (height < rowHeight) {
                tooShort = true;
                height = rowHeight;
            }
            // With overlaps, columns share the width after the inset. For example, usableWidth
            // 600, leftInset 50 and listOrder 2 give 550 / 3 = 183 px per column.
            int overlapCount = entry.listOrder;
            if (overlapCount > 0)
                slotWidth = (usableWidth - leftInset) / (overlapCount + 1);
            int sortOrder = entry.sortOrder;
            if (!entry.allDay) {
                if (entry.parentId.equals("assignedTime")
                        || entry.parentId.equals("assignedTimeST")) {
                    // Entries whose parent id matches neither AppointmentListBuilder key are
                    // skipped by the continue below without any view being published.
                    if (entry.parentId
                            .equals(AppointmentListBuilder.assignedTimeKey)
                            || entry.parentId
                                    .equals(AppointmentListBuilder.assignedTimeStKey)) {
                        // Assigned-time blocks take at most half the width, for example 275 of 550
                        // px, unless overlaps set the column width again just below.
                        if (slotWidth > (usableWidth - leftInset) / 2)
                            slotWidth = (usableWidth - leftInset) / 2;
                        if (overlapCount > 0)
                            slotWidth = (usableWidth - leftInset) / (overlapCount + 1);
                        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
                                slotWidth, height);
                        rowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // Column k starts at leftInset + k * slotWidth + k * pxFor5Min. With
                        // leftInset 50, slotWidth 183, pxFor5Min 10 and k 2, that is 50 + 366 + 20
                        // = 436.
                        if (overlapCount > 0 && sortOrder != 0)
                            rowParams.leftMargin = leftInset + sortOrder
                                    * slotWidth + layoutConfig.pxFor5Min
                                    * sortOrder;
                        else
                            rowParams.leftMargin = leftInset;
                        rowParams.topMargin = top;
                        boolean isExclusive = (entry.parentId.equals("assignedTimeST")) ? true : false;
                        View gridRow = createGridRow(isExclusive);
                        TextView timeView = (TextView) gridRow.findViewById(96);
                        TextView textView;
                        // The custom tag is shown only on blocks of at least 90 minutes with fewer
                        // than two overlaps, and is truncated to 40 characters. Otherwise the
                        // small label is hidden.
                        if (duration >= 90 && overlapCount < 2
                                && CommonUtils.isNotEmpty(entry.customTag)) {
                            String abbrev = CommonUtils.truncateWithEllipsis(
                                    entry.customTag, 40);
                            if (timeView != null && abbrev != null) {
                                timeView.setText(abbrev);
                                timeView.setTypeface(layoutConfig.primaryFont);
                            }
                        } else if (timeView != null) {
                            timeView.setVisibility(View.GONE);
                        }
                        textView = (TextView) gridRow.findViewById(93);
                        textView.setText(entry.taskTitle);
                        textView.setTypeface(layoutConfig.primaryFont);
                        measureAndLayout(gridRow, slotWidth, height);
                        bindTimeTouch(gridRow, state, entry, duration);
                        publishProgress(new Object[] { gridRow, rowParams,
                                Boolean.valueOf(false), entry.uid, entry.parentId,
                                ItemType.Appointments
                            });
                    }
                    // Assigned-time entries never fall through to the ordinary block code below.
                    continue;
                }

                RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
                        slotWidth, height);
                rowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                if (overlapCount > 0) {
                    if (sortOrder != 0) {
                        rowParams.leftMargin = leftInset + sortOrder
                                * slotWidth + layoutConfig.pxFor5Min
                                * sortOrder;
                    } else
                        rowParams.leftMargin = leftInset;
                } else {
                    rowParams.leftMargin = leftInset;
                }
                rowParams.topMargin = top;
                String timeLabel = entry.startTime;
                if (layoutConfig.use12HourClock)
                    timeLabel = CommonUtils.formatTimeTo12Hour(timeLabel);
                // The start time is blanked in crowded short blocks: at least three overlaps and
                // 90 minutes or less, unless the block was clamped to the visible range.
                boolean timeHidden = overlapCount >= 3 && duration <= 90 && !clamped;
                if (timeHidden)
                    timeLabel = "";
                Drawable background = entry.calendarEvent.background;
                RowHolder holder = createAppointmentHolder(entry, tooShort,
                        actualHeight, height);
                LinearLayout wrapper = holder.container;
                View inner = holder.contentView;
                TextView labelView = (TextView) wrapper.findViewById(93);
                layoutConfig.bindEventLabel(timeLabel, entry.taskTitle,
                        labelView, entry, state.eventBuffer, overlapCount, duration,
                        labelView);
                // Sized before being published, so the block arrives with its final width and
                // height and its touch listener already bound.
                measureAndLayout(wrapper, slotWidth, height);
                bindAppointmentTouch(wrapper, state, entry, duration, inner,
                        background);
                publishProgress(new Object[] { wrapper, rowParams,
                        Boolean.valueOf(false), entry.uid, entry.parentId,
                        ItemType.Appointments
                    });
            } else if (entry.allDay)
                deferredAppointments.add(entry);
        }
        // The marker is built from a freshly read time, and its TimeBar update makes onProgress
        // remove any earlier marker before placing it.
        if (state.isSelectedDay()) {
            updateCurrentTime();
            View timeBar = state.createMarker(hour, minute);
            publishProgress(new Object[] { timeBar, null,
                    Boolean.valueOf(false), "", "", ItemType.TimeBar });
        }
    }

    /**
     * Installs the DayView's root touch listener. Each ACTION_DOWN stamps lastTouchTime. The
     * minute of day under the touch's y position is stored in stateCounter only while that field
     * is still 0. Returning false leaves the event to the view's own handling.
     */
    public void setupTimeTouch() {
        state.getView().setOnTouchListener(
                new android.view.View.OnTouchListener() {

                    public boolean onTouch(View view, MotionEvent event) {
                        int pixel = (int) event.getY();

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            state.lastTouchTime = SystemClock.uptimeMillis();
                            if (state.stateCounter == 0) {
                                state.stateCounter = layoutConfig.pixelToMinuteOfDay(
                                        pixel, CalendarGridHelper.ViewMode.Day);
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Reads the current hour and minute into the fields that the time marker uses.
     */
    public void updateCurrentTime() {
        Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
    }

}
