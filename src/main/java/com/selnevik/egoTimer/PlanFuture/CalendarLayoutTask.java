/*
 * Builds the timeline header of the plan view off the UI thread. It does either a full rebuild of
 * month or year bands between two dates, or attaches one month or year at the left or right edge.
 * doInBackground creates each view and passes it to publishProgress, and onProgressUpdate adds it
 * to planView.container on the UI thread in the order it was published. All state lives in the
 * PlanFutureLayout: cells holds month bands, planItems holds year bands, markers holds divider
 * cells, and the selected flag stays true from construction until onPostExecute. Neighbouring
 * bands alternate between the timeStart and timeEnd colours by looking up an adjacent band already
 * in the list.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Progress values are Views passed as Object, and onProgressUpdate reads only the first one.
 */
public class CalendarLayoutTask extends AsyncTask<Void, Object, Void> {

    PlanFutureLayout planView;
    PlanFutureListener listener;

    Calendar startDate;
    Calendar endDate;
    /**
     * Chooses which branch doInBackground runs. The second constructor overrides it.
     */
    LoadMode mode = LoadMode.All;
    /**
     * Passed to the attach methods as daySeparatorLeft, which is both the separator width and part
     * of the stored slot offset.
     */
    int offset = 0;

    /**
     * Full-rebuild constructor. It replaces the timeline and clears the container and the lists
     * right away, before execute, so the old views disappear even if the task never runs.
     */
    public CalendarLayoutTask(Calendar startDate, Calendar endDate,
                              PlanFutureLayout planView, PlanFutureListener listener) {
        new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        this.startDate = startDate;
        this.endDate = endDate;
        this.planView = planView;
        this.listener = listener;
        this.mode = LoadMode.All;
        // Stays true until onPostExecute clears it, marking a build in progress.
        planView.selected = true;
        resetLayout();
    }

    /**
     * Must run before buildLayout, because layoutMonths and layoutYears read planView.timeline and
     * append into these freshly emptied lists. removeAllViews drops every view from the previous
     * build.
     */
    private void resetLayout() {
        planView.timeline = new FuturePlanner(startDate, endDate);
        // getDaysTotal later reads this value to choose the month label format.
        planView.setDaysTotal(planView.timeline.getDayCount());
        planView.container.removeAllViews();
        planView.cells = new ArrayList<ItemSlot>();
        planView.planItems = new ArrayList<PlanItem>();
        planView.markers = new ArrayList<PlanFutureCell>();
    }

    /**
     * Returns timeEnd for timeStart and timeStart for any other value. With only these two colours
     * in use, a band never matches its neighbour. For example, a neighbour coloured timeStart
     * yields timeEnd.
     */
    private int toggleColor(int color) {
        if (color == planView.timeStart) {
            return planView.timeEnd;
        } else {
            return planView.timeStart;
        }
    }

    /**
     * Same alternation as toggleColor, used for year bands.
     */
    private int toggleBandColor(int color) {
        if (color == planView.timeStart) {
            return planView.timeEnd;
        } else {
            return planView.timeStart;
        }
    }

    /**
     * Attach constructor. It keeps the existing timeline, container and lists, and the new band is
     * added onto them.
     */
    public CalendarLayoutTask(PlanFutureLayout planView, PlanFutureListener listener, LoadMode mode, int offset) {
        new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        this.planView = planView;
        this.listener = listener;
        this.offset = offset;
        this.mode = mode;
        planView.selected = true;
    }

    /**
     * Builds one vertical column of getDayWidth pixels for a day, with the weekday label stacked
     * above the day number.
     */
    private LinearLayout createDayColumn(CalendarDay day) {
        LinearLayout linear = new LinearLayout(planView.context);
        linear.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams paramsDayBox = new RelativeLayout.LayoutParams(
                planView.getDayWidth(),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        linear.setLayoutParams(paramsDayBox);
        TextView label = createDayLabel(day);

        linear.addView(label);

        TextView tv = createDayNumberView(day);
        linear.addView(tv);

        int padding = planView.dpToPx(0);
        linear.setPadding(padding, 0, padding, 0);
        linear.setGravity(Gravity.CENTER);
        return linear;
    }

    /**
     * Builds one column for each day from 1 up to span.getDay(). If that value is zero or less,
     * the row stays empty.
     */
    private LinearLayout createMonthRow(MonthSpan span) {
        LinearLayout linear = new LinearLayout(planView.context);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams paramsHolder = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        linear.setLayoutParams(paramsHolder);

        int dayCount = span.getDay();

        for (int day = 1; day <= dayCount; day++) {
            CalendarDay calendarDay = new CalendarDay(span.getYear(),
                    span.getMonth(), day);
            LinearLayout dayColumn = createDayColumn(calendarDay);
            linear.addView(dayColumn);
        }
        return linear;
    }

    /**
     * If the weekday label is empty, a blank, unstyled TextView is returned, so the column keeps
     * its slot.
     */
    private TextView createDayLabel(CalendarDay day) {
        TextView label = new TextView(planView.context);
        String dayLabel = planView.appController.getWeekdayLabel(day.dayOfWeek(), false);
        if (CommonUtils.isNotEmpty(dayLabel)) {
            // Labels of two or more characters are cut to their first two characters.
            if (dayLabel.length() >= 2) {
                dayLabel = dayLabel.substring(0, 2);
            }

            label.setText(dayLabel);
            label.setTextColor(day.isSunday() ? planView.warningColor
                    : planView.borderColor);
            // The single-argument setTextSize uses sp, the same unit as the explicit
            // COMPLEX_UNIT_SP calls.
            label.setTextSize(planView.getPrimaryTextSize());
            label.setSingleLine();
            label.setGravity(Gravity.CENTER);
        }
        return label;
    }

    /**
     * Today takes priority over Sunday, so a Sunday that is today gets highlightColor.
     */
    private TextView createDayNumberView(CalendarDay day) {
        TextView tv = new TextView(planView.context);
        tv.setText(Integer.toString(day.day));
        int fontColor = planView.borderColor;
        if (day.isToday()) {
            fontColor = planView.highlightColor;
        } else if (day.isSunday()) {
            fontColor = planView.warningColor;
        }
        tv.setTextColor(fontColor);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, planView.getTitleTextSize());
        tv.setSingleLine();
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /**
     * In day mode with 6 * 30 = 180 or more days, the compact flag is overridden to use the full
     * month name and a single space before the year. Otherwise the flag decides the name form and
     * " - " separates name and year. For example, with 200 days the text is the full name, a
     * space, then the year.
     */
    private TextView createMonthLabel(MonthSpan span, boolean compact) {
        TextView label = new TextView(planView.context);
        boolean shortText = compact;
        if (planView.isDayMode() && (planView.getDaysTotal() >= 6 * 30)) {
            shortText = false;
        }

        String text = planView.appController.getMonthName(span.getMonth(), shortText);
        String yearStr = Integer.toString(span.getYear());
        // The shared buffer is emptied so no text carries over from the previous label.
        labelBuffer.setLength(0);
        labelBuffer.append(text);

        if (planView.isDayMode() && (planView.getDaysTotal() >= 6 * 30)) {
            labelBuffer.append(' ');
        } else {
            labelBuffer.append(" - ");

        }

        labelBuffer.append(yearStr);
        label.setText(labelBuffer.toString());
        label.setTextColor(planView.textColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                planView.getHeaderTextSize());
        int padding = planView.dpToPx(2);
        label.setPadding(padding, 0, 0, 0);
        label.setSingleLine();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 10dp indent applies only in day mode under 90 days.
        if (planView.isDayMode() && planView.getDaysTotal() < 90) {
            params.leftMargin = planView.dpToPx(10);
        }
        label.setLayoutParams(params);
        return label;
    }

    private LinearLayout createMonthLabelRow(MonthSpan span, boolean compact) {
        LinearLayout linear = new LinearLayout(planView.context);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams paramsHolder = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        linear.setLayoutParams(paramsHolder);
        TextView label = createMonthLabel(span, compact);
        linear.addView(label);
        linear.setGravity(Gravity.LEFT);
        return linear;
    }

    /**
     * Places a full-height selector-coloured bar one day wide inside the current month's band. Its
     * left edge is slot left + (today - 1) * dayWidth. With left 100, width 20 and a
     * MonthSpan.today() of 5, that is 100 + 100 - 20 = 180, four day-widths in. It returns null
     * for a null slot, and only a non-null slot adds a marker cell.
     */
    private View createMonthDivider(ItemSlot slot) {
        View nowSep = new View(planView.context);
        nowSep.setBackgroundResource(planView.selectorColor);
        RelativeLayout.LayoutParams paramsSep = new RelativeLayout.LayoutParams(
                planView.getDayWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
        if (slot != null) {
            int todaySlot = MonthSpan.today();
            int left = slot.getLeft() + todaySlot * planView.getDayWidth()
                    - planView.getDayWidth();
            // The bar starts below the base size plus padding and ends padding above the bottom.
            int top = planView.getBaseSize() + planView.padding;
            paramsSep.leftMargin = left;
            paramsSep.topMargin = top;
            paramsSep.bottomMargin = planView.padding;
            nowSep.setLayoutParams(paramsSep);
            PlanFutureCell cell = new PlanFutureCell(nowSep, left,
                    planView.getDayWidth());
            planView.markers.add(cell);
        } else {
            return null;
        }
        return nowSep;
    }

    /**
     * The bar starts at the band's left edge and is item.getTop() pixels wide, the same value
     * layoutYears and appendYear use to step to the next band.
     */
    private View createYearDivider(PlanItem item) {
        View nowYearLine = new View(planView.context);
        nowYearLine.setBackgroundResource(planView.selectorColor);
        if (item != null) {
            int left = item.getLeft();
            int width = item.getTop();
            RelativeLayout.LayoutParams paramsYear = new RelativeLayout.LayoutParams(
                    width, RelativeLayout.LayoutParams.MATCH_PARENT);
            paramsYear.leftMargin = left;
            nowYearLine.setLayoutParams(paramsYear);
            PlanFutureCell cell = new PlanFutureCell(nowYearLine, left, width);
            planView.markers.add(cell);
        } else {
            return null;
        }
        return nowYearLine;
    }

    private TextView createYearLabel(DateRange range) {
        TextView yearLabel = new TextView(planView.context);
        String year = Integer.toString(range.getYear());
        yearLabel.setText(year);
        yearLabel.setTextColor(planView.gridColor);
        yearLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                planView.getFontSize());
        yearLabel.setSingleLine();
        return yearLabel;
    }

    /**
     * Publishes, in order, the band, the today bar for the current month only, and a separator at
     * the band's left edge. Later children draw over earlier ones in the RelativeLayout. last
     * appends to cells, and false inserts at index 0, keeping cells ordered left to right.
     */
    private ItemSlot addMonthSpan(MonthSpan span, int left, int top,
                                  boolean last, int daySeparatorWidth) {
        int width = planView.getWidthForDays(span.getDay());
        LinearLayout linear = createMonthContainer(span, true);
        RelativeLayout.LayoutParams paramsRow = new RelativeLayout.LayoutParams(
                width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsRow.setMargins(left, top, 0, 0);
        linear.setLayoutParams(paramsRow);

        // The colour comes from a neighbouring month already in cells, so it depends on which
        // bands were added before this one.
        int color = monthColor(span);
        linear.setBackgroundResource(color);

        publishProgress(linear);

        ItemSlot slot = new ItemSlot(span, linear, left, top, width, color);
        if (last) {
            planView.cells.add(slot);
        } else {
            planView.cells.add(0, slot);
        }
        if (span.isCurrentMonth()) {
            View separator = createMonthDivider(slot);
            if (separator != null) {
                publishProgress(separator);
            }
        }

        int daySepLeft = slot.getLeft();
        View daySeparator = createDaySeparator(daySepLeft, daySeparatorWidth);
        publishProgress(daySeparator);
        return slot;
    }

    /**
     * Draws a 1-pixel, full-height dimColor line at left. The marker cell records left + width as
     * its margin, not left. For example, left 300 with width 40 stores 340.
     */
    private View createDaySeparator(int left, int width) {
        View daySeparator = new View(planView.context);
        daySeparator.setBackgroundResource(planView.dimColor);
        RelativeLayout.LayoutParams paramsDiv = new RelativeLayout.LayoutParams(
                1, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsDiv.leftMargin = left;
        daySeparator.setLayoutParams(paramsDiv);
        PlanFutureCell cell = new PlanFutureCell(daySeparator, left, 1);
        cell.setLeftMargin(left + width);
        planView.markers.add(cell);
        return daySeparator;
    }

    /**
     * Year counterpart of addMonthSpan. The width comes from the number of months in the range,
     * and the band goes into planItems.
     */
    private PlanItem addYearSpan(DateRange range, int left, int top,
                                 boolean last, int daySeparatorWidth) {
        int months = range.getMonthsInYear();
        int width = planView.getWidthForMonths(months);
        LinearLayout linear = createYearContainer(range);
        RelativeLayout.LayoutParams paramsRow = new RelativeLayout.LayoutParams(
                width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsRow.setMargins(left, top, 0, 0);
        linear.setLayoutParams(paramsRow);

        int color = colorOfYear(range);
        linear.setBackgroundResource(color);

        publishProgress(linear);

        PlanItem slot = new PlanItem(range, linear, left, top, width, color);
        if (last) {
            planView.planItems.add(slot);
        } else {
            planView.planItems.add(0, slot);
        }
        if (range.isCurrentYear()) {
            View separator = createYearDivider(slot);
            if (separator != null) {
                publishProgress(separator);
            }
        }

        int daySepLeft = slot.getLeft();
        View daySeparator = createDaySeparator(daySepLeft, daySeparatorWidth);
        publishProgress(daySeparator);
        return slot;
    }

    /**
     * Shifts the first month left by the width of its leading days, so that part sits off-screen.
     * For example, 3 leading days at 20px start the first band at -60. Each later band's left
     * advances by the previous slot's getRight().
     */
    private void layoutMonths() {
        int totalWidth = 0;
        int padding = planView.innerPadding;
        int leadingDays = planView.timeline.getLeadingDays();
        int left = -1 * planView.getWidthForDays(leadingDays);
        for (MonthSpan span : planView.timeline.getMonths()) {
            ItemSlot slot = addMonthSpan(span, left, padding, true, 0);
            totalWidth = slot.getRight();
            left += totalWidth;
        }
        // The loop above always adds bands at the end, so the first and last selected bands are
        // the outer months.
        refreshSelection();
    }

    /**
     * Checks the previous year's band first, then the next year's. With neither present it falls
     * back to timeStart, so the first band built gets timeStart.
     */
    private int colorOfYear(DateRange range) {
        int previousYear = range.getPreviousYear();
        PlanItem line = findYearSpan(previousYear);
        if (line != null) {
            return toggleBandColor(line.getSpan());
        }
        int nextYear = range.getNextYear();
        line = findYearSpan(nextYear);
        if (line != null) {
            return toggleBandColor(line.getSpan());
        }
        return planView.timeStart;
    }

    private void layoutYears() {
        int totalWidth = 0;
        int padding = planView.innerPadding;
        // For example, a getStartMonth() of 2 shifts the first year band left by 3 months' width.
        int monthsLeading = planView.timeline.getStartMonth() + 1; // include leading month
        int left = -1 * planView.getWidthForMonths(monthsLeading);
        for (DateRange span : planView.timeline.getYears()) {
            PlanItem item = addYearSpan(span, left, padding, true, 0);
            // The step to the next year band is the item's getTop(), not a fixed year width.
            totalWidth = item.getTop();
            left += totalWidth;
        }
        refreshSelection();
    }

    /**
     * previousMonthYearMonth and nextMonthYearMonth give {year, month} pairs that are looked up
     * among the existing month bands.
     */
    private int monthColor(MonthSpan span) {
        int[] prevCode = span.previousMonthYearMonth();
        ItemSlot slot = findMonthSpan(prevCode[0], prevCode[1]);
        if (slot != null) {
            return toggleColor(slot.getSlot());
        }
        int[] nextCode = span.nextMonthYearMonth();
        slot = findMonthSpan(nextCode[0], nextCode[1]);
        if (slot != null) {
            return toggleColor(slot.getSlot());
        }
        return planView.timeStart;
    }

    /**
     * Linear search over cells. It returns the first band matching both year and month, or null.
     */
    private ItemSlot findMonthSpan(int year, int month) {
        for (ItemSlot slot : planView.cells) {
            int candidateYear = slot.getMonthSpan().getYear();
            int candidateMonth = slot.getMonthSpan().getMonth();
            if ((candidateYear == year) && (candidateMonth == month)) {
                return slot;
            }
        }
        return null;
    }

    private PlanItem findYearSpan(int year) {
        for (PlanItem slot : planView.planItems) {
            int candidateYear = slot.getRange().getYear();
            if (candidateYear == year) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Shared by every createMonthLabel call on this task and cleared before each use.
     */
    StringBuffer labelBuffer = new StringBuffer();

    /**
     * The compact argument is not read here, and the label row is always built compact. Per-day
     * columns are added only in day mode over a short span.
     */
    private LinearLayout createMonthContainer(MonthSpan span, boolean compact) {
        LinearLayout linear = new LinearLayout(planView.context);
        linear.setOrientation(LinearLayout.VERTICAL);
        LinearLayout labelRow = createMonthLabelRow(span, true);
        linear.addView(labelRow);
        if (planView.isDayMode() && planView.isShortSpan()) {
            LinearLayout row = createMonthRow(span);
            linear.addView(row);
        }
        linear.setGravity(Gravity.LEFT);
        return linear;
    }

    private LinearLayout createYearContainer(DateRange range) {
        LinearLayout linear = new LinearLayout(planView.context);
        linear.setOrientation(LinearLayout.VERTICAL);
        TextView yearLabel = createYearLabel(range);
        linear.addView(yearLabel);
        linear.setGravity(Gravity.CENTER);
        return linear;
    }


    /**
     * Does nothing but refresh selection when no month bands exist yet, since the new band is
     * positioned from the last one.
     */
    private void appendMonth(int daySeparatorLeft) {
        if (planView.cells.size() > 0) {
            ItemSlot lastSlot = planView.cells.get(planView.cells.size() - 1);
            MonthSpan span = planView.timeline.addNextMonth();
            // span can be null
            if (span != null) {
                int left = lastSlot.getLeft();
                int right = lastSlot.getRight();
                int top = planView.innerPadding;
                // The new band starts at the last band's getLeft() plus getRight().
                int slotLeft = left + right;
                ItemSlot slot = addMonthSpan(span, slotLeft, top, true,
                        daySeparatorLeft);
                // The stored offset adds the shift passed in on top of the band's left edge.
                int slotOffset = slotLeft + daySeparatorLeft;
                slot.setOffset(slotOffset);
            }
            listener.onMonthAttached(span, daySeparatorLeft);
        }
        refreshSelection();
    }

    /**
     * The new band sits exactly its own width left of the current first band. For example, a first
     * band at 0 and a 30-day month at 20px give -600. It is inserted at index 0.
     */
    private void prependMonth(int daySeparatorLeft) {
        if (planView.cells.size() > 0) {
            ItemSlot lastSlot = planView.cells.get(0);
            MonthSpan span = planView.timeline.addPreviousMonth();

            if (span != null) {
                int width = planView.getWidthForDays(span.getDay());
                int left = lastSlot.getLeft() - width;
                int top = planView.innerPadding;

                ItemSlot slot = addMonthSpan(span, left, top, false,
                        daySeparatorLeft);
                slot.setOffset(left + daySeparatorLeft);

                listener.onMonthAttached(span, daySeparatorLeft);
            }
        }
        refreshSelection();
    }

    /**
     * The next year band starts at the last band's left plus its getTop() extent, and it is
     * appended at the end of planItems.
     */
    private void appendYear(int daySeparatorLeft) {
        if (planView.planItems.size() > 0) {
            PlanItem lastItem = planView.planItems.get(planView.planItems
                    .size() - 1);
            DateRange range = planView.timeline.addNextYear();

            if (range != null) {
                int left = lastItem.getLeft() + lastItem.getTop();
                int top = planView.innerPadding;

                PlanItem slot = addYearSpan(range, left, top, true,
                        daySeparatorLeft);
                int slotOffset = left + daySeparatorLeft;
                slot.setOffset(slotOffset);

                listener.onYearAttached(range, daySeparatorLeft);
            }
        }
        refreshSelection();
    }

    /**
     * The previous year band ends where the current first band begins, and it is inserted at index
     * 0.
     */
    private void prependYear(int daySeparatorLeft) {
        if (planView.planItems.size() > 0) {
            PlanItem firstItem = planView.planItems.get(0);
            DateRange range = planView.timeline.addPreviousYear();

            if (range != null) {
                int rightShift = planView.getWidthForMonths(range
                        .getMonthsInYear());
                int left = firstItem.getLeft() - rightShift;
                int top = planView.innerPadding;

                PlanItem slot = addYearSpan(range, left, top, false,
                        daySeparatorLeft);
                slot.setOffset(left + daySeparatorLeft);

                listener.onYearAttached(range, daySeparatorLeft);
            }
        }
        refreshSelection();
    }


    /**
     * Clears every selection, then marks only the first and last band of each list. With a single
     * band, that one band is marked.
     */
    private void refreshSelection() {
        for (ItemSlot slot : planView.cells) {

            slot.setSelected(false);
        }
        if (planView.cells.size() > 0) {
            planView.cells.get(0).setSelected(true);
            planView.cells.get(planView.cells.size() - 1).setSelected(true);
        }

        for (PlanItem slot : planView.planItems) {
            slot.setSelected(false);
        }
        if (planView.planItems.size() > 0) {
            planView.planItems.get(0).setSelected(true);
            planView.planItems.get(planView.planItems.size() - 1)
                    .setSelected(true);
        }
    }

    /**
     * Runs on the worker thread. The attach branches also call the listener from here, so attach
     * callbacks arrive off the UI thread.
     */
    @Override
    protected Void doInBackground(Void... params) {
        if (mode == LoadMode.All) {
            buildLayout(startDate, endDate);
        } else if (mode == LoadMode.AttachMonthLeft) {
            prependMonth(offset);
        } else if (mode == LoadMode.AttachMonthRight) {
            appendMonth(offset);
        } else if (mode == LoadMode.AttachYearLeft) {
            prependYear(offset);
        } else if (mode == LoadMode.AttachYearRight) {
            appendYear(offset);
        }
        return null;
    }

    /**
     * Runs on the UI thread, once per publishProgress, so views are added in the order they were
     * built.
     */
    @Override
    protected void onProgressUpdate(Object... values) {

        View view = (View) values[0];
        planView.container.addView(view);
        return;
    }

    /**
     * Clears the busy flag after the final selection pass. Only a full rebuild reports
     * onViewRefreshed.
     */
    @Override
    protected void onPostExecute(Void result) {
        refreshSelection();
        planView.selected = false;
        if (mode == LoadMode.All) {
            listener.onViewRefreshed();
        }
    }

    /**
     * Resets rows and picks year bands for a long span, month bands otherwise.
     */
    public void buildLayout(Calendar startDate, Calendar endDate) {

        planView.rows = new ArrayList<>();
        if (planView.isLongSpan()) {
            layoutYears();
        } else {
            layoutMonths();
        }
    }

    static enum LoadMode {
        All, AttachMonthLeft, AttachMonthRight, AttachYearLeft, AttachYearRight
    }
}
