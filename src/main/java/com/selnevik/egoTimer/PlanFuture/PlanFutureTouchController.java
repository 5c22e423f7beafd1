/*
 * Turns touches on a scrollable planning timeline into scrolling, zooming, span moves and
 * goal-span edits. onDragUpdate runs first on each touch: it saves every timeline view's current
 * left margin and picks the span under the finger. onDragMove then shifts all views relative to
 * those saved margins, or passes the drag to GoalSpanMover. handleTouchRelease decides between a
 * long press, a tap on a zoom handle, arrow, span or column, or finishing a span move. Touch state
 * (touchDownTime, scrollPending, the recorded handle and arrow views, and
 * layout.headerCell/activeCell) is shared across these calls and is cleared by resetDrag. New or
 * changed ranges are laid out by CalendarLayoutTask and reloaded through TimelineLoader.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class PlanFutureTouchController {

    PlanFuture activity;
    PlanFutureLayout layout;
    /**
     * Moves or resizes a goal span after a long press on it. Its released and active states steer
     * the branches in onDragMove and handleTouchRelease.
     */
    GoalSpanMover edgeMover;
    Vibrator vibrator;

    /**
     * Last x passed to onDragUpdate; the delayed long-press runnable uses it because it has no
     * event of its own.
     */
    float dragX;
    /**
     * Set by onSnapToDate or onSnapToToday before the goal picker opens, and read by
     * updateNewSpan, which also moves it forward one week.
     */
    Calendar selectedDate;
    boolean initialized = false;

    /**
     * Callbacks from the layout tasks; each one reloads the timeline with TimelineLoader.
     * onViewRefreshed also clears layout.selected, which makes onDragMove accept drags again.
     */
    PlanFutureListener listener = new PlanFutureListener() {
        @Override
        public void onViewRefreshed() {
            layout.selected = false;
            new TimelineLoader(layout, this).execute(new Void[0]);
        }

        @Override
        public void onMonthAttached(MonthSpan span, int direction) {
            new TimelineLoader(span, direction, layout, this).execute(new Void[0]);
        }

        @Override
        public void onYearAttached(DateRange direction, int range) {
            new TimelineLoader(direction, range, layout, this).execute(new Void[0]);
        }
    };

    /**
     * Uptime of the current touch-down, or 0 when no touch is in progress; isTouchExpired treats 0
     * as never expired.
     */
    long touchDownTime = 0;
    /**
     * True only between a touch-down and either the long-press check or resetDrag, so a queued
     * runnable that fires late does nothing.
     */
    boolean scrollPending = false;
    private final Handler scrollHandler = new Handler();
    // Runs 300 ms after a touch; a press still held then counts as a long press.
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (scrollPending) {
                scrollPending = false;
                if (!edgeMover.isReleased()) {
                    onFlingOrSnap(dragX);
                }
            }
        }
    };

    /**
     * Handle and arrow views recorded by their touch listeners on ACTION_DOWN. handleTouchRelease
     * reads them to know what was tapped, and resetDrag restores their backgrounds and sets them
     * back to null.
     */
    View leftHandle = null;
    View rightHandle = null;
    View leftArrow = null;
    View rightArrow = null;

    public PlanFutureTouchController(PlanFuture activity,
                                     PlanFutureLayout layout, RelativeLayout relativeLayout) {
        this.layout = layout;
        this.activity = activity;
        edgeMover = new GoalSpanMover(
                activity.findViewById(R.id.app_mover_left),
                activity.findViewById(R.id.app_mover_right),
                this);
        // initRange queues the first layout task as soon as the controller is built, so the
        // timeline shows a default window without any touch.
        vibrator = (Vibrator) layout.context.getSystemService(Context.VIBRATOR_SERVICE);

        initRange();
    }

    /**
     * Scales the visible date range around its centre. The range runs from the start of the day at
     * x = 0 to the end of the day at the right edge. Example: a 60-day range with factor 0.5
     * becomes 30 days, so start moves forward 15 days and end moves back 15 days. With factor 1.5
     * both ends move outward 15 days. A bound with no month cell under it falls back to the
     * current time through dateAtXWithSpan.
     */
    private void zoomRange(float factor, int widthPerMonth) {
        Calendar start = dateAtXWithSpan(0, widthPerMonth);
        CommonUtils.setStartOfDay(start);
        Calendar end = dateAtXWithSpan(layout.getTotalWidth(), widthPerMonth);
        CommonUtils.setEndOfDay(end);

        long startMs = start.getTimeInMillis();
        long endMs = end.getTimeInMillis();
        long spanMs = endMs - startMs;
        long zoomedSpan = (long) (spanMs * factor);
        if (zoomedSpan < spanMs) {
            long delta = (spanMs - zoomedSpan) / 2;
            startMs += delta;
            endMs -= delta;
        } else {
            long delta = (zoomedSpan - spanMs) / 2;
            startMs -= delta;
            endMs += delta;
        }

        Calendar newStart = Calendar.getInstance();
        newStart.setTimeInMillis(startMs);
        Calendar newEnd = Calendar.getInstance();
        newEnd.setTimeInMillis(endMs);
        animateRange(newStart, newEnd);
    }

    private void animateRange(Calendar start, Calendar end) {
        new CalendarLayoutTask(start, end, layout, listener).execute(new Void[0]);
    }

    /**
     * More than 300 ms since touch-down counts as a long press, the same delay the scroll runnable
     * is posted with.
     */
    private static boolean isTouchExpired(long touchTime) {
        if (touchTime == 0) return false;
        return SystemClock.uptimeMillis() - touchTime > 300;
    }

    /**
     * A month cell may snap left only while it is selected and its start is partly scrolled off
     * the left edge.
     */
    private boolean isMonthLeftMovable(ItemSlot cell) {
        return isMonthStartClipped(cell) && cell.isSelected();
    }

    private boolean isDayLeftMovable(PlanItem item) {
        return isDayStartClipped(item) && item.isSelected();
    }

    /**
     * Both bounds are inclusive. The strings must match yyyy-MM-dd HH:mm:ss because both are
     * parsed with that pattern.
     */
    private boolean isNowBetween(String start, String end) {
        long startMs = CommonUtils.parseCalendar(start, "yyyy-MM-dd HH:mm:ss", false).getTimeInMillis();
        long endMs = CommonUtils.parseCalendar(end, "yyyy-MM-dd HH:mm:ss", false).getTimeInMillis();
        long now = Calendar.getInstance().getTimeInMillis();
        return now <= endMs && now >= startMs;
    }

    private void snapMonthLeft(int shiftX) {
        new CalendarLayoutTask(layout, listener, CalendarLayoutTask.LoadMode.AttachMonthLeft, shiftX).execute(new Void[0]);
    }

    /**
     * Movement counts as a real drag once either axis passes 15 px. For example, (10, 16) passes,
     * while (15, 15) does not.
     */
    private boolean isBeyondThreshold(int distanceX, int distanceY) {
        int absX = Math.abs(distanceX);
        int absY = Math.abs(distanceY);
        return absX > 15 || absY > 15;
    }

    /**
     * A cell may snap right only while it is selected and straddles the right edge at
     * getTotalWidth.
     */
    private boolean isMonthRightMovable(ItemSlot cell) {
        return containsTodayMonth(cell) && cell.isSelected();
    }

    private boolean isDayRightMovable(PlanItem item) {
        return containsTodayDay(item) && item.isSelected();
    }

    /**
     * Category keys are never saveable. For other keys, saveability depends on whether the
     * database already has a goal status for the key.
     */
    private boolean isItemSaveable(String itemKey) {
        if (PlanFuture.isCategoryKey(itemKey)) return false;
        return layout.database.isGoalStatusSet(itemKey);
    }

    /**
     * Offers span options only when CommonUtils.isDateOnOrAfter accepts entry.title and no
     * deadline span is stored for the key. In every other case it opens the goal editor.
     */
    private void openDeadline(PlanEntry entry) {
        if (CommonUtils.isDateOnOrAfter(entry.title, "yyyy-MM-dd HH:mm:ss", false)
                && !hasDeadlineRecords(entry.key)) {
            activity.showSpanOptions(entry);
        } else {
            activity.openEditGoal(entry.key);
        }
    }

    /**
     * Strict hit test over layout.rows. The bounds come from getLeft, getWidth as the top, getLeft
     * plus getProgress as the right, and getSpacing plus a third of the layout height as the
     * bottom. The first hit is highlighted as a side effect, and resetDrag clears the highlight
     * later. Returns null when rows are missing or nothing is hit.
     */
    private PlanDetails findSpanAt(int x, int y) {
        if (layout.rows == null) return null;
        for (PlanDetails span : layout.rows) {
            int left = span.getLeft();
            int top = span.getWidth();
            int right = left + span.getProgress();
            int bottom = span.getSpacing() + layout.getThirdHeight();
            if (left < x && top < y && right > x && bottom > y) {
                span.getRootView().setBackgroundResource(layout.selectorBackground);
                return span;
            }
        }
        return null;
    }

    private void snapMonthRight(int shiftX) {
        new CalendarLayoutTask(layout, listener, CalendarLayoutTask.LoadMode.AttachMonthRight, shiftX).execute(new Void[0]);
    }

    /**
     * True when the cell's left edge lies between zero and minus the width of its getMonthDay
     * days. For example, with a width of 300 the left edge must be in the range (-300, 0).
     */
    private boolean isMonthStartClipped(ItemSlot cell) {
        return cell.getLeft() < 0
                && cell.getLeft() > layout.getWidthForDays(cell.getMonthDay()) * -1;
    }

    private boolean isDayStartClipped(PlanItem item) {
        return item.getLeft() < 0
                && item.getLeft() > layout.getWidthForDays(item.getMonth()) * -1;
    }

    /**
     * The cursor is closed before returning, so callers only receive the count test.
     */
    private boolean hasDeadlineRecords(String itemKey) {
        Cursor c = layout.database.getGoalSpans(itemKey, "deadline");
        int count = c.getCount();
        c.close();
        return count > 0;
    }

    /**
     * Floors the fraction to a whole number of days and divides back. For example, 0.5 with 61
     * days gives 30/61, about 0.492.
     */
    private float roundToPixel(float fraction) {
        float totalDays = layout.getDaysTotal();
        return (int) (fraction * totalDays) / totalDays;
    }

    /**
     * The default window runs from 15 days before now to 45 days after, 60 days in all.
     */
    private void initRange() {
        initialized = true;
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -15);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 45);
        animateRange(start, end);
    }

    private void snapYearLeft(int shiftX) {
        new CalendarLayoutTask(layout, listener, CalendarLayoutTask.LoadMode.AttachYearLeft, shiftX).execute(new Void[0]);
    }

    /**
     * Each view's new margin is its saved offset minus the total drag distance, so every move
     * event is measured from where the drag began and not added to the last move. For example, a
     * cell saved at 120 goes to 70 for a distance of 50, and to 40 (not -10) for a later distance
     * of 80.
     */
    private void shiftLayoutsBy(int distanceX, int distanceY) {
        int shiftX = distanceX;
        boolean snapMonthLeft = false;
        boolean snapMonthRight = false;
        boolean shiftMonthLeft = false;
        boolean shiftMonthRight = false;

        for (ItemSlot cell : layout.cells) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) cell.getView().getLayoutParams();
            params.leftMargin = cell.getOffset() - shiftX;
            cell.setLeft(params.leftMargin);
            cell.getView().requestLayout();

            // Only flags are collected inside the loop, so at most one month attach and one year
            // attach are queued per move.
            if (isMonthLeftMovable(cell)) {
                snapMonthLeft = true;
            }
            if (isMonthRightMovable(cell)) {
                snapMonthRight = true;
            }
        }

        for (PlanItem item : layout.planItems) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) item.getView().getLayoutParams();
            params.leftMargin = item.getOffset() - shiftX;
            item.setLeft(params.leftMargin);
            item.getView().requestLayout();

            if (isDayLeftMovable(item)) {
                shiftMonthLeft = true;
            }
            if (isDayRightMovable(item)) {
                shiftMonthRight = true;
            }
        }

        for (PlanDetails span : layout.rows) {
            View root = span.getRootView();
            if (root == null) continue;
            View title = span.getTitleView();
            View icon = span.getIconView();
            RelativeLayout.LayoutParams rootParams =
                    (RelativeLayout.LayoutParams) root.getLayoutParams();
            RelativeLayout.LayoutParams titleParams =
                    (RelativeLayout.LayoutParams) title.getLayoutParams();
            RelativeLayout.LayoutParams iconParams =
                    (RelativeLayout.LayoutParams) icon.getLayoutParams();

            // Rows use the margin that onDragUpdate saved through setRight. The root, title and
            // icon all get the same left margin so they move together.
            int newLeft = span.getRight() - shiftX;
            rootParams.leftMargin = newLeft;
            titleParams.leftMargin = newLeft;
            iconParams.leftMargin = newLeft;
            root.requestLayout();
            title.requestLayout();
            icon.requestLayout();
            span.setLeft(newLeft);
        }

        for (PlanEntry entry : layout.columns) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) entry.getView().getLayoutParams();
            params.leftMargin = entry.getMode() - shiftX;
            entry.setPosition(params.leftMargin);
            entry.getView().requestLayout();
        }

        for (PlanFutureCell marker : layout.markers) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) marker.getView().getLayoutParams();
            params.leftMargin = marker.getLeftMargin() - shiftX;
            marker.setSpanWidth(params.leftMargin);
            marker.getView().requestLayout();
        }

        // Left wins over right if both are flagged; the same priority applies to the year attach
        // below.
        if (snapMonthLeft) {
            snapMonthLeft(shiftX);
        } else if (snapMonthRight) {
            snapMonthRight(shiftX);
        }

        if (shiftMonthLeft) {
            snapYearLeft(shiftX);
        } else if (shiftMonthRight) {
            snapYearRight(shiftX);
        }
    }

    /**
     * True when the cell crosses x = getTotalWidth, meaning it starts before the right edge and
     * ends after it.
     */
    private boolean containsTodayMonth(ItemSlot cell) {
        return cell.getLeft() < layout.getTotalWidth()
                && cell.getLeft() + cell.getRight() > layout.getTotalWidth();
    }

    private boolean containsTodayDay(PlanItem item) {
        return item.getLeft() < layout.getTotalWidth()
                && item.getLeft() + item.getTop() > layout.getTotalWidth();
    }

    private void clearMonthHighlights() {
        if (layout.columns == null) return;
        for (PlanEntry entry : layout.columns) {
            View view = entry.getView();
            if (view != null) {
                view.setBackgroundResource(layout.offset);
            }
        }
    }

    private void snapYearRight(int shiftX) {
        new CalendarLayoutTask(layout, listener, CalendarLayoutTask.LoadMode.AttachYearRight, shiftX).execute(new Void[0]);
    }

    /**
     * Bounds are inclusive and the last match wins, so at a boundary shared by two cells the later
     * cell in the list is chosen. Returns null when no cell covers x.
     */
    private ItemSlot findMonthAt(int x) {
        ItemSlot match = null;
        for (ItemSlot cell : layout.cells) {
            if (cell.getLeft() <= x && cell.getLeft() + cell.getRight() >= x) {
                match = cell;
            }
        }
        return match;
    }

    private void clearSpanHighlights() {
        if (layout.rows == null) return;
        for (PlanDetails span : layout.rows) {
            View root = span.getRootView();
            if (root != null) {
                root.setBackgroundResource(layout.offset);
            }
        }
    }

    private float getHalfWidth() {
        return roundToPixel(0.5f);
    }

    private float getOneAndHalfWidth() {
        return roundToPixel(1.5f);
    }

    /**
     * Falls back to the current time when no cell covers x. Otherwise it maps the offset inside
     * the month to a day. For example, with a day width of 20 an offset of 45 gives day 45/20 + 1
     * = 3, at the start of that day.
     */
    public Calendar dateAtX(int x) {
        Calendar result = Calendar.getInstance();
        ItemSlot cell = findMonthAt(x);
        if (cell != null) {
            int offset = x - cell.getLeft();
            if (offset >= 0) {
                int day = offset / layout.getDayWidth() + 1;
                result.set(Calendar.YEAR, cell.getMonthSpan().getYear());
                result.set(Calendar.MONTH, cell.getMonthSpan().getMonth());
                result.set(Calendar.DAY_OF_MONTH, day);
                CommonUtils.setStartOfDay(result);
            }
        }
        return result;
    }

    public Calendar dateAtXWithSpan(int x, int widthPerMonth) {
        Calendar result = Calendar.getInstance();
        ItemSlot cell = findMonthAt(x);
        if (cell != null) {
            int offset = x - cell.getLeft();
            // As in dateAtX, a negative offset falls back to the current time. Outside
            // day mode the day of month is left unchanged, so only the month and year move.
            if (offset >= 0) {
                result.set(Calendar.YEAR, cell.getMonthSpan().getYear());
                result.set(Calendar.MONTH, cell.getMonthSpan().getMonth());
                if (layout.isDayMode()) {
                    // For example, with a unit width of 10 an offset of 95 gives day 10.
                    int day = offset / layout.getWidthPerUnit(widthPerMonth) + 1;
                    result.set(Calendar.DAY_OF_MONTH, day);
                }
                CommonUtils.setStartOfDay(result);
            }
        }
        return result;
    }

    public void reloadAll() {
        new TimelineLoader(layout, listener).execute(new Void[0]);
    }

    /**
     * Long press on empty timeline: remembers the date for updateNewSpan, vibrates for 50 ms
     * unless the device is in silent mode, and opens the goal picker. resetDrag(true) also resets
     * the span mover.
     */
    void onSnapToDate(float x) {
        selectedDate = dateAtX((int) x);
        if (selectedDate != null) {
            layout.clearLayout();
            if (!DeviceUtils.isSilentMode(activity)) {
                vibrator.vibrate(50L);
            }
            activity.openGoalPicker();
        }
        resetDrag(true);
    }

    /**
     * Stores the current left margins of the timeline views as drag offsets
     * and remembers the span under the touch point.
     *
     * @param x The x position of the touch.
     * @param y The y position of the touch.
     */
    public void onDragUpdate(float x, float y) {
        this.dragX = x;
        long now = SystemClock.uptimeMillis();
        // Only the first call of a touch records the time. Later calls still update dragX and the
        // saved margins.
        if (touchDownTime == 0) {
            touchDownTime = now;
        }

        // These saved margins are the base that shiftLayoutsBy subtracts the drag distance from,
        // so this method must run before the first onDragMove of a drag.
        for (ItemSlot cell : layout.cells) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) cell.getView().getLayoutParams();
            cell.setOffset(params.leftMargin);
        }
        for (PlanItem item : layout.planItems) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) item.getView().getLayoutParams();
            item.setOffset(params.leftMargin);
        }
        for (PlanDetails span : layout.rows) {
            View root = span.getRootView();
            if (root != null) {
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) root.getLayoutParams();
                span.setRight(params.leftMargin);
            }
        }
        for (PlanEntry entry : layout.columns) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) entry.getView().getLayoutParams();
            entry.setMode(params.leftMargin);
        }
        for (PlanFutureCell marker : layout.markers) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) marker.getView().getLayoutParams();
            marker.setLeftMargin(params.leftMargin);
        }

        if (touchDownTime != 0) {
            scrollPending = true;
            // Each touch-down posts the 300 ms check after removing any earlier post; scrollPending,
            // cleared by resetDrag, is what stops a stale post from firing after the finger lifts.
            scrollHandler.removeCallbacks(scrollRunnable);
            scrollHandler.postDelayed(scrollRunnable, 300);
        }

        // footerCell keeps the span that was already held. A new span is looked up only when none
        // was held, so a held span survives later updates in the same touch.
        layout.footerCell = layout.headerCell;
        if (layout.footerCell == null) {
            layout.headerCell = findSpanAt((int) x, (int) y);
        }
    }

    public void onDragMove(int distanceX, int distanceY, boolean releasing) {
        // While layout.selected is true, moves are ignored until onViewRefreshed clears it.
        if (layout.selected) {
            return;
        }

        // After a span move has been released, a real drag on a handle (the right one may lie over
        // the goal's title) or with no held span resizes the span; a drag on the span moves it.
        if (edgeMover.isReleased() && isBeyondThreshold(distanceX, distanceY)) {
            if (layout.footerCell == null || edgeMover.touchedView != null) {
                edgeMover.resize(distanceX);
                return;
            }
        } else if (!edgeMover.isActive() || !isBeyondThreshold(distanceX, distanceY)) {
            if (!edgeMover.isReleased()) {
                shiftLayoutsBy(distanceX, distanceY);
            }

            if (releasing) {
                // In this branch a released mover always has a move below the threshold, so the
                // argument equals !edgeMover.isReleased(). A released span move therefore keeps
                // its mover state when the finger lifts.
                resetDrag(!edgeMover.isReleased() || isBeyondThreshold(distanceX, distanceY));
            }
            return;
        }

        // Reached for a real drag on an active, unreleased mover, or on a released mover with a
        // held span and no touched handle.
        edgeMover.moveSpan(distanceX);
    }

    /**
     * The listeners return false so the event keeps flowing to the other touch handling. They only
     * record and highlight the view that handleTouchRelease checks.
     */
    public void bindTouchHandles(View leftHandle, View rightHandle) {
        leftHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PlanFutureTouchController.this.leftHandle = view;
                    view.setBackgroundResource(layout.selectorBackground);
                }
                return false;
            }
        });
        rightHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PlanFutureTouchController.this.rightHandle = view;
                    view.setBackgroundResource(layout.selectorBackground);
                }
                return false;
            }
        });
    }

    /**
     * Like the handles, the arrow listener only records the view and swaps in the pressed
     * background; the action happens in handleTouchRelease.
     */
    public void setupLeftArrow(final View arrowHolder, ImageView arrowImage) {
        arrowHolder.setBackgroundResource(Settings.getButtonBackground());
        arrowImage.setImageResource(Settings.getLeftButtonIcon());
        final int highlight = Settings.getButtonPressedBackground();
        arrowHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PlanFutureTouchController.this.leftArrow = view;
                    arrowHolder.setBackgroundResource(highlight);
                }
                return false;
            }
        });
    }

    /**
     * Stores a deadline span from now to the entry's date and queues its row id for cloud sync.
     * When now falls inside the span and the goal is saveable, it also sets the goal's priority to
     * 0. Then it reloads the timeline.
     */
    public void updateDeadlineSpan(PlanEntry item) {
        String from = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        String to = CommonUtils.formatDateInGmt(item.title, "yyyy-MM-dd HH:mm:ss");
        long id = layout.database.insertGoalSpan(item.key, from, to, "deadline");
        layout.appController.pushCloudChangeForId(Long.toString(id), CloudSync2.SyncTable.GOALSPANS);
        if (isNowBetween(from, to) && isItemSaveable(item.key)) {
            layout.database.updateGoalPriority(item.key, 0);
        }
        reloadAll();
    }

    /**
     * resetDrag(false) clears the touch state but leaves the mover holding the span, so later
     * drags move it.
     */
    void onSpanReleased(PlanDetails span) {
        edgeMover.start(span);
        resetDrag(false);
    }

    public enum RangeMode {
        Week,
        Month,
        ThreeMonths,
        SixMonths,
        EndOfYear,
        Year,
        FiveYears,
        TenYears,
        ThirtyYears
    }

    /**
     * Every preset starts at the start of today, shifts start back and end forward, then sets end
     * to the end of its day. For example, Week runs from two days back to 18 days after that
     * start, and Month runs from one week back to one month plus one week ahead.
     */
    public void applyRange(RangeMode mode) {
        Calendar start = Calendar.getInstance();
        CommonUtils.setStartOfDay(start);
        Calendar end = CommonUtils.copyCalendar(start);
        switch (mode) {
            case Week:
                start.add(Calendar.DAY_OF_MONTH, -2);
                end = CommonUtils.copyCalendar(start);
                end.add(Calendar.DAY_OF_MONTH, 18);
                break;
            case Month:
                start.add(Calendar.WEEK_OF_MONTH, -1);
                CommonUtils.addMonthsClamped(end, 1);
                end.add(Calendar.WEEK_OF_MONTH, 1);
                break;
            case ThreeMonths:
                start.add(Calendar.WEEK_OF_MONTH, -1);
                CommonUtils.addMonthsClamped(end, 3);
                break;
            case SixMonths:
                start.add(Calendar.WEEK_OF_MONTH, -2);
                CommonUtils.addMonthsClamped(end, 6);
                end.add(Calendar.WEEK_OF_MONTH, 3);
                break;
            case EndOfYear:
                start.add(Calendar.MONTH, -1);
                CommonUtils.setToYearEnd(end);
                end.add(Calendar.WEEK_OF_MONTH, 4);
                break;
            case Year:
                start.add(Calendar.MONTH, -1);
                end.add(Calendar.YEAR, 1);
                break;
            case FiveYears:
                start.add(Calendar.MONTH, -1);
                end.add(Calendar.YEAR, 5);
                CommonUtils.setToYearEnd(end);
                break;
            case TenYears:
                start.add(Calendar.MONTH, -1);
                end.add(Calendar.YEAR, 10);
                CommonUtils.setToYearEnd(end);
                break;
            case ThirtyYears:
                start.add(Calendar.MONTH, -1);
                end.add(Calendar.YEAR, 30);
                CommonUtils.setToYearEnd(end);
                break;
        }
        CommonUtils.setEndOfDay(end);
        animateRange(start, end);
    }

    /**
     * Inserts a one-week span of type "new" starting at selectedDate, with both bounds converted
     * to GMT, and queues it for sync. Because selectedDate is moved forward by the add, calling
     * this again without a new snap starts a week later. Nothing happens when no date was picked.
     */
    public void updateNewSpan(String goalKey) {
        if (selectedDate != null) {
            String from = CommonUtils.formatCalendarWith(selectedDate, "yyyy-MM-dd HH:mm:ss");
            String fromGmt = CommonUtils.formatDateInGmt(from, "yyyy-MM-dd HH:mm:ss");
            selectedDate.add(Calendar.WEEK_OF_MONTH, 1);
            String to = CommonUtils.formatCalendarWith(selectedDate, "yyyy-MM-dd HH:mm:ss");
            String toGmt = CommonUtils.formatDateInGmt(to, "yyyy-MM-dd HH:mm:ss");
            long id = layout.database.insertGoalSpan(goalKey, fromGmt, toGmt, "new");
            layout.appController.pushCloudChangeForId(Long.toString(id), CloudSync2.SyncTable.GOALSPANS);
            if (isNowBetween(from, to) && isItemSaveable(goalKey)) {
                layout.database.updateGoalPriority(goalKey, 0);
            }
        }
    }

    /**
     * Clears the touch state and all highlighted views.
     */
    public void resetDrag(boolean reset) {
        // Clearing touchDownTime and scrollPending makes a queued long-press runnable do nothing,
        // and keeps a later release from counting as a long press.
        touchDownTime = 0;
        scrollPending = false;
        layout.headerCell = null;
        layout.activeCell = null;
        clearSpanHighlights();
        clearMonthHighlights();

        if (leftHandle != null) {
            leftHandle.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
            leftHandle = null;
        }
        if (rightHandle != null) {
            rightHandle.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
            rightHandle = null;
        }
        if (leftArrow != null) {
            leftArrow.setBackgroundResource(Settings.getButtonBackground());
            leftArrow = null;
        }
        if (rightArrow != null) {
            rightArrow.setBackgroundResource(Settings.getButtonBackground());
            rightArrow = null;
        }

        // Passing false keeps a started or released span move alive across the reset.
        if (reset) {
            edgeMover.reset();
        }
    }

    /**
     * Uses the current time, not the start of the day, as the date for updateNewSpan.
     */
    void onSnapToToday() {
        selectedDate = Calendar.getInstance();
        if (selectedDate != null) {
            activity.openGoalPicker();
        }
        resetDrag(true);
    }

    /**
     * Called from the 300 ms runnable and from a late release: a held span starts moving,
     * otherwise the date under x is picked.
     */
    void onFlingOrSnap(float x) {
        if (layout.headerCell != null) {
            onSpanReleased(layout.headerCell);
        } else {
            onSnapToDate(x);
        }
    }

    public void setupRightArrow(final View arrowHolder, ImageView arrowImage) {
        arrowHolder.setBackgroundResource(Settings.getButtonBackground());
        arrowImage.setImageResource(Settings.getRightButtonIcon());
        final int highlight = Settings.getButtonPressedBackground();
        arrowHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PlanFutureTouchController.this.rightArrow = view;
                    arrowHolder.setBackgroundResource(highlight);
                }
                return false;
            }
        });
    }

    void onRightArrowTouch() {
        activity.showRangeDialog();
    }

    /**
     * Order of cases: a long press not yet handled comes first. Then, with no span move under way,
     * the tapped control decides: the left handle zooms in by about half, the right handle zooms
     * out by about one and a half, then come the arrows, then a held span or active column.
     * Otherwise it finishes the span move. When the runnable already handled the long press,
     * resetDrag has set touchDownTime to 0, so that press is not handled again here.
     */
    public boolean handleTouchRelease(float x) {
        if (isTouchExpired(touchDownTime) && !edgeMover.isReleased()) {
            onFlingOrSnap(x);
        } else if (!edgeMover.isReleased() && !edgeMover.isActive()) {
            if (leftHandle != null) {
                int totalDays = layout.getDaysTotal();
                float fraction = getHalfWidth();
                zoomRange(fraction, totalDays);
            } else if (rightHandle != null) {
                int totalDays = layout.getDaysTotal();
                float fraction = getOneAndHalfWidth();
                zoomRange(fraction, totalDays);
            } else if (leftArrow != null) {
                onSnapToToday();
            } else if (rightArrow != null) {
                onRightArrowTouch();
            } else if (layout.headerCell != null) {
                View root = layout.headerCell.getRootView();
                root.playSoundEffect(SoundEffectConstants.CLICK);
                activity.openEditGoalSpan(layout.headerCell.title);
            } else if (layout.activeCell != null) {
                View root = layout.activeCell.getView();
                root.playSoundEffect(SoundEffectConstants.CLICK);
                openDeadline(layout.activeCell);
            }
            resetDrag(true);
        } else {
            edgeMover.finish();
            resetDrag(false);
        }
        // Always reports the event as consumed.
        return true;
    }

}
