/*
 * Loads a week's entries in the background and lays them out as views in the horizontal week grid,
 * with one RelativeLayout row per visible day in weekView.dayRows. The constructor clears the old
 * rows, shows a loading label and picks the loading icon. doInBackground then sizes the grid,
 * queries holidays and entries for the days in weekView.dayData, and splits each entry into one or
 * more EventBlock pieces. Each piece's view is passed with its row to publishProgress, and
 * onProgressUpdate attaches it on the UI thread. Pieces already placed are recorded in blocks and
 * dayMarkers, which later pieces read to shift overlapping entries right and to stack all-day
 * entries downward; onPostExecute removes the label and restores the icon.
 */
package com.selnevik.egoTimer.Cal.agenda;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarGridHelper;
import com.selnevik.egoTimer.Cal.CalendarPage;
import com.selnevik.egoTimer.Cal.CalendarPager;
import com.selnevik.egoTimer.Cal.WeekView2;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Holidays.HolidayColors;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Models.YearlyTask;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HorizontalWeekLoader extends AsyncTask<Void, Object, Void> {
    /**
     * True from construction, when a week view exists, until onPostExecute; updateIcon reads it to
     * choose between the loading icon and the calendar icon.
     */
    boolean loading = false;
    CalendarGridHelper config;
    WeekView2 weekView;
    /**
     * Pixel spans of pieces already published, read by countOverlaps; despite the field names,
     * they hold pixel positions from minuteToPixel.
     */
    List<TimeBlock> blocks;
    /**
     * One marker per all-day piece placed, so countColumn can give the stacking slot of the next
     * all-day piece in that day.
     */
    List<DayMarker> dayMarkers;
    /**
     * Makes removeLoading act once per load, although onProgressUpdate calls it for every
     * published view.
     */
    boolean loadingViewRemoved;
    int leftPadding;

    /**
     * Vertical pixel step between stacked all-day pieces, e.g. a 12 dp font at density 2 gives 24
     * px, times 1.2 is 28.8, rounded to 29.
     */
    int multiplier;

    public HorizontalWeekLoader(WeekView2 weekView, CalendarGridHelper config) {
        this.loadingViewRemoved = false;
        this.weekView = weekView;
        this.config = config;
        Settings.getThemeTextColor();
        this.blocks = new ArrayList();
        this.dayMarkers = new ArrayList();
        if (this.weekView != null) {
            this.loading = true;
            this.weekView.removeAllDayRows();
        }
        updateIcon();
        showLoading();
        this.multiplier = (int) Math.round((double) this.config.dpToPx(this.config.prefs.getFontSize(Settings.FontSizeTarget.Weekly_Horiz)) * 1.2d);
    }

    /**
     * Counts the all-day markers already in a day; the result is the zero-based slot for the next
     * all-day piece there.
     */
    private int countColumn(int index) {
        int count = 0;
        for (DayMarker marker : this.dayMarkers) {
            if (marker.dayIndex == index) {
                count++;
            }
        }
        return count;
    }

    /**
     * With useCursor, the calendar bounds are turned into Julian days using each end's own zone
     * offset, so a change of offset inside the week is respected; otherwise the same formatted
     * date strings used for spare times bound the query.
     */
    private List<TaskItem> loadEvents(java.util.Calendar first, java.util.Calendar last) {
        AppointmentListBuilder builder = new AppointmentListBuilder(config.db, this.config.activity, CalendarPage.CalendarType.Week);
        builder.orientation = CalendarPage.Orientation.Horizontal;
        String begin = CommonUtils.formatCalendarWith(first, "yyyy-MM-dd HH:mm:ss");
        String end = CommonUtils.formatCalendarWith(last, "yyyy-MM-dd HH:mm:ss");
        builder.loadSpareTimes(begin, end);
        if (this.config.useCursor) {
            long beginTime = first.getTimeInMillis();
            long endTime = last.getTimeInMillis();
            int offsetFirst = CommonUtils.getCalendarOffsetSeconds(first);
            int offsetLast = CommonUtils.getCalendarOffsetSeconds(last);
            builder.loadMonth("", Time.getJulianDay(beginTime, offsetFirst), Time.getJulianDay(endTime, offsetLast));
        } else {
            builder.refresh(begin, end);
        }
        return builder.getEntries();
    }

    private List<HorizontalWeekLoader.EventBlock> buildBlocks(List<TaskItem> events) {
        List<HorizontalWeekLoader.EventBlock> list = new ArrayList();
        for (TaskItem event : events) {
            if (this.isCancelled()) {
                break;
            }
            // AppointmentListBuilder keeps the start year and day of year in priority and
            // durationMinutes, and the end ones in reminderOffset and colorIndex.
            int colStart = findColumn(event.priority, event.durationMinutes);
            int colEnd = findColumn(event.reminderOffset, event.colorIndex);
            // Times are read as "HH:mm" from the first five characters, e.g. "09:45" gives 585.
            int startMinute = Integer.parseInt(event.startTime.substring(0, 2)) * 60 + Integer.parseInt(event.startTime.substring(3, 5));
            int endMinute = Integer.parseInt(event.endTime.substring(0, 2)) * 60 + Integer.parseInt(event.endTime.substring(3, 5));
            // Start is clamped to the visible window: not before startHour*60 and not after half
            // an hour before config.startMinute*60, e.g. with 8 and 20 the range is 480 to 1170.
            if (startMinute < this.config.startHour * 60) {
                startMinute = this.config.startHour * 60;
            }
            if ((double) startMinute > ((double) this.config.startMinute - 0.5d) * 60.0d) {
                startMinute = (int) (((double) this.config.startMinute - 0.5d) * 60.0d);
            }
            // A piece that starts and ends on the same visible day becomes one block; -1 from
            // findColumn means that day is outside the grid.
            if (colStart == colEnd && colStart != -1) {
                HorizontalWeekLoader.EventBlock block = new HorizontalWeekLoader.EventBlock(event, startMinute, endMinute, colStart);
                block.layoutBlock();
                placeEvent(block);
            } else {
                // Entries spanning several days get one block per visible day
                int span = -1;
                // When neither end is visible, the entry is kept only if it covers the whole grid,
                // judged by comparing its end day-of-year against the first column and its start
                // against the last; it then gets one piece per visible day.
                if (colStart == -1 && colEnd == -1) {
                    if (event.colorIndex < this.weekView.dayData[0][1] || event.durationMinutes > this.weekView.dayData[this.weekView.dayData.length - 1][1]) {
                        continue;
                    }
                    span = this.weekView.dayCount;
                } else if (colStart == -1) {
                    span = colEnd + 1;
                } else if (colEnd == -1) {
                    span = this.weekView.dayCount - colStart;
                } else {
                    span = colEnd - colStart + 1;
                }
                // Example: colStart 2, colEnd 4 gives span 3 on days 2, 3 and 4; the first piece
                // clips only its end, the middle one both ends (so layoutBlock makes it all-day)
                // and the last one only its start.
                for (int i = 0; i < span; i++) {
                    int day = colStart == -1 ? i : colStart + i;
                    HorizontalWeekLoader.EventBlock block = new HorizontalWeekLoader.EventBlock(event, startMinute, endMinute, day);
                    // Every piece is clipped at the start except the first piece of an entry whose
                    // start day is visible, and at the end except the last piece of an entry whose
                    // end day is visible.
                    boolean clipStart = !(i <= 0 && colStart != -1);
                    if (!(i >= span - 1 && (colEnd != -1)))
                        block.markClipEnd();
                    if (clipStart)
                        block.markClipStart();
                    block.layoutBlock();
                    placeEvent(block);
                }
            }
        }
        return list;
    }

    /**
     * Only the column is stored; countColumn counts the markers per column to find the stacking
     * slot.
     */
    private void addDayMarker(int count, int column) {
        HorizontalWeekLoader.DayMarker marker = new HorizontalWeekLoader.DayMarker();
        marker.dayIndex = column;
        this.dayMarkers.add(marker);
    }

    private void addBlock(int top, int bottom, int column) {
        HorizontalWeekLoader.TimeBlock block = new HorizontalWeekLoader.TimeBlock();
        block.startMinuteOfDay = top;
        block.endMinuteOfDay = bottom;
        block.dayIndexOfBlock = column;
        this.blocks.add(block);
    }

    private void addHolidaysBetween(long startMillis, long endMillis) {
        for (YearlyTask holiday : AppointmentListBuilder.queryEvents(config.db, startMillis, endMillis)) {
            addHoliday(holiday);
        }
    }

    /**
     * Pieces outside the grid (column -1) are dropped here, which is also how holidays on days
     * that are not shown are skipped.
     */
    private void placeEvent(HorizontalWeekLoader.EventBlock block) {
        if (block.column == -1) {
            return;
        }
        RelativeLayout rowGroup = this.weekView.dayRows.get(block.column);
        int startPos = this.config.minuteToPixel(block.startMinute, CalendarGridHelper.ViewMode.WeekHoriz);
        int endPos = this.config.minuteToPixel(block.startMinute + block.durationMinutes, CalendarGridHelper.ViewMode.WeekHoriz);
        int minHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        // All-day pieces wrap their text. Timed pieces of 30 minutes or more take their real pixel
        // length, and shorter ones get a fixed 20 dp so the title stays readable.
        if (!block.allDay) {
            if (block.durationMinutes >= 30) {
                minHeight = endPos - startPos;
            } else {
                minHeight = this.config.dpToPx(20);
            }
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Each earlier piece in this day whose pixel span intersects this one pushes it right by
        // pxFor5Min, so overlapping entries step sideways instead of hiding each other.
        int overlaps = countOverlaps(startPos, startPos + minHeight, block.column);
        params.leftMargin = overlaps * this.config.pxFor5Min;
        if (block.allDay) {
            // All-day entries are stacked at the top of their day row
            int count = countColumn(block.column);
            CommonUtils.logDebug("multiplicator " + this.multiplier);
            // Stacks all-day pieces top-down: the first gets 0, the second one multiplier step,
            // and so on. The marker is added after counting so the next piece gets the next slot.
            startPos = this.multiplier * count;
            CommonUtils.logDebug("startPos " + startPos);
            addDayMarker(count, block.column);
        }
        params.topMargin = startPos;
        View eventView = createEventView(block, rowGroup);
        eventView.setLayoutParams(params);
        // The view is built for every piece, but it is published and recorded for overlap only
        // when CalendarPager.containsEvent is false for the entry's uid.
        if (!CalendarPager.containsEvent(block.event.uid, config.useCursor)) {
            publishProgress(eventView, rowGroup);
            if (!block.allDay) {
                addBlock(startPos, startPos + minHeight, block.column);
            } else {
                // All-day pieces have wrap-content height, so their recorded span uses one font
                // height in pixels instead.
                addBlock(startPos, this.config.dpToPx(this.config.prefs.getFontSize(Settings.FontSizeTarget.Weekly_Horiz)) + startPos, block.column);
            }
        }
    }

    private void addHoliday(YearlyTask holiday) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // MONTH counts from 0, hence the minus one. DAY_OF_YEAR read below matches how dayData
        // stores columns.
        now.set(Calendar.YEAR, holiday.year);
        now.set(Calendar.MONTH, holiday.month - 1);
        now.set(Calendar.DAY_OF_MONTH, holiday.dayOfMonth);
        // Turns the holiday's month and day into a day of year so it can be matched against
        // dayData, e.g. 1 February gives day 32.
        int col = findColumn(holiday.year, now.get(Calendar.DAY_OF_YEAR));
        // 0 to 80 are placeholder minutes: markHoliday makes the piece all-day, and layoutBlock
        // then resets its start to startHour*60.
        HorizontalWeekLoader.EventBlock block = new HorizontalWeekLoader.EventBlock(holiday, 0, 80, col);
        block.markHoliday();
        block.layoutBlock();
        placeEvent(block);
    }

    /**
     * dayData holds one year/day-of-year pair per column; this returns the index of the first
     * match, or -1.
     */
    private int findColumn(int year, int dayOfYear) {
        int i = 0;
        for (int count = this.weekView.dayData.length; i < count; i++) {
            if (this.weekView.dayData[i][0] == year && this.weekView.dayData[i][1] == dayOfYear) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts earlier pieces in the same day whose half-open spans intersect, e.g. 100–160 against
     * 150–200 overlaps, but 160–200 touching 100–160 does not.
     */
    private int countOverlaps(int top, int bottom, int column) {
        int count = 0;
        for (HorizontalWeekLoader.TimeBlock other : this.blocks) {
            if (other.dayIndexOfBlock == column && top < other.endMinuteOfDay && bottom > other.startMinuteOfDay) {
                count++;
            }
        }
        return count;
    }

    private void updateIcon() {
        if (this.config.imageView != null) {
            this.config.imageView.setImageResource(
                    this.loading ? Settings.getLoadingIcon(this.config.isCompact) : Settings.getCalendarIcon(this.config.isCompact));
        }
    }

    /**
     * Precondition: dayCount is at least 1. The result is the end of the last shown day, which is
     * the upper bound for both queries.
     */
    private java.util.Calendar lastDate() {
        int year = this.weekView.dayData[this.weekView.dayCount - 1][0];
        int dayOfYear = this.weekView.dayData[this.weekView.dayCount - 1][1];
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
        CommonUtils.setEndOfDay(cal);
        return cal;
    }

    private java.util.Calendar firstDate() {
        int year = this.weekView.dayData[0][0];
        int dayOfYear = this.weekView.dayData[0][1];
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
        CommonUtils.setStartOfDay(cal);
        return cal;
    }

    /**
     * The loading label is found by the fixed id 737 that showLoading gave it in the first day
     * row.
     */
    private void removeLoading() {
        if (!this.loadingViewRemoved) {
            ViewGroup rowGroup = this.weekView.dayRows.get(0);
            View loadingView = rowGroup.findViewById(737);
            if (loadingView != null) {
                loadingView.clearAnimation();
                rowGroup.removeView(loadingView);
            }
            this.loadingViewRemoved = true;
        }
    }

    /**
     * Scales the grid so that the hour span config.startMinute − config.startHour fills the header
     * height. Example: a 650 px header over 12 hours gives 54.17, so the row height is 54, the gap
     * 55 and the width 54.
     */
    private void computeScale() {
        int spanHours = this.config.startMinute - this.config.startHour;
        this.config.spanPixels = this.config.scrollOffsetFor(spanHours, this.weekView.getHeaderHeight());
        double ratio = (double) this.weekView.getHeaderHeight() / (double) spanHours;
        this.config.weekRowHeight = (int) Math.floor(ratio);
        this.config.weekColGap = (int) Math.ceil(ratio);
        this.config.weekColWidth = (int) Math.round(ratio);
        this.config.scrollOffset = 0;
    }

    /**
     * Resets loadingViewRemoved so that the next published view removes this label again.
     */
    private void showLoading() {
        this.loadingViewRemoved = false;
        ViewGroup rowGroup = this.weekView.dayRows.get(0);

        TextView loadingText = new TextView(this.config.activity);
        loadingText.setText(this.config.activity.getString(R.string.Loading));
        loadingText.setTextColor(Color.LTGRAY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.0F);
        loadingText.setId(737);
        rowGroup.addView(loadingText);
        AnimationHelper.fadeIn(loadingText, 1000, null);
    }

    private void showNowLine() {
        // selectedX and selectedY are matched as a year and day-of-year pair; the line is drawn
        // only when that day is shown.
        int col = findColumn(config.selectedX, config.selectedY);
        if (col != -1) {

            RelativeLayout rowGroup = this.weekView.dayRows.get(col);
            java.util.Calendar now = java.util.Calendar.getInstance();
            // Minute of the day, e.g. 14:05 gives 845.
            int currentMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int pos = this.config.minuteToPixel(currentMinute, CalendarGridHelper.ViewMode.WeekHoriz);
            // A 3 px line across the day row at the current time, inset 2 px on each side.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = pos;
            params.leftMargin = 2;
            params.rightMargin = 2;
            View line = new View(this.config.activity);
            line.setBackgroundResource(R.color.OrangeRed);
            line.setLayoutParams(params);
            this.publishProgress(line, rowGroup);
        }
    }

    /**
     * Builds one piece's view: a vertical LinearLayout with id 94 holding the title TextView with
     * id 93. Its touch listener passes the entry's details to weekView.
     */
    public View createEventView(final HorizontalWeekLoader.EventBlock block, final ViewGroup parent) {
        final LinearLayout container = new LinearLayout(this.config.activity);
        container.setId(94);
        container.setOrientation(LinearLayout.VERTICAL);
        if (!block.allDay) {
            try {
                // If this background cannot be set, the piece falls back to a plain OrangeRed
                // background instead of failing.
                container.setBackgroundDrawable(block.background);
            } catch (Exception e) {
                e.printStackTrace();
                container.setBackgroundResource(R.color.OrangeRed);
            }
        } else {
            container.setBackgroundResource(0);
        }
        TextView text = new TextView(this.config.activity);
        text.setId(93);
        text.setPadding(this.leftPadding, 0, 0, 0);
        text.setGravity(Gravity.LEFT);
        text.setText(block.event.taskTitle);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.config.prefs.getFontSize(Settings.FontSizeTarget.Weekly_Horiz));
        if (block.allDay) {
            text.setSingleLine();
            // All-day titles carry their own color band and get white text on dark colors,
            // otherwise the secondary theme color.
            int textColor = CommonUtils.isDarkColorInt(block.color) ? Color.WHITE : Settings.getSecondaryColor();
            text.setTextColor(textColor);
            text.setTypeface(this.config.secondaryFont);
            text.setBackgroundColor(block.color);
        } else {
            text.setTypeface(this.config.primaryFont);
            text.setTextColor(block.event.calendarEvent.textColor);
        }
        container.addView(text);
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                weekView.detailView = v;
                weekView.container = parent;
                weekView.headerText = block.event.uid;
                // selectedIndex gets the piece's computed duration in minutes, and startText is
                // "1" for all-day and "0" for timed pieces.
                weekView.selectedIndex = block.durationMinutes;
                weekView.startText = block.allDay ? "1" : "0";
                // Entries of AppointmentListBuilder.occurrenceType also pass their owner, group,
                // repeat and sort fields and use background mode 3; all others use mode 0.
                if (block.event.parentId != null && block.event.parentId.equals(AppointmentListBuilder.occurrenceType)) {
                    weekView.backgroundMode = 3;
                    weekView.hint = block.event.taskTitle;
                    weekView.subtitle = block.event.repeatRule;
                    weekView.footer = block.event.sortDate;
                    weekView.note = block.event.ownerId;
                    weekView.endText = block.event.ownerName;
                    weekView.tag = block.event.groupId;
                    weekView.description = block.event.groupName;
                } else {
                    weekView.backgroundMode = 0;
                }
                if (weekView != null && block.event.calendarEvent != null) {
                    weekView.background = block.event.calendarEvent.background;
                }
                // On ACTION_DOWN the entry is highlighted and the first touch time is stored only
                // once; any other action restores the calendar background.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (weekView.listenerView == null && container != null) {
                        container.setBackgroundResource(R.drawable.gradient_orange_alpha);
                    }
                    if (weekView.lastTouchTime == 0L) {
                        weekView.lastTouchTime = SystemClock.uptimeMillis();
                    }
                } else if (container != null && block.event.calendarEvent != null) {
                    container.setBackgroundDrawable(block.event.calendarEvent.background);
                }
                // Returning false leaves the touch unconsumed, so handlers further along still
                // receive the full gesture.
                return false;
            }
        });
        return container;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (this.weekView != null) {
            this.computeScale();
            loadData();
            showNowLine();
        }
        return null;
    }

    public void loadData() {
        java.util.Calendar first = firstDate();
        java.util.Calendar last = lastDate();
        // Holidays are placed before regular entries, so they take the top all-day slots of their
        // days.
        if (this.config.showDates) {
            addHolidaysBetween(first.getTimeInMillis(), last.getTimeInMillis());
        }
        List<TaskItem> events = loadEvents(first, last);
        buildBlocks(events);
    }

    @Override
    protected void onPostExecute(Void result) {
        this.removeLoading();
        this.loading = false;
        this.updateIcon();
        this.weekView.setActive(false);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        this.removeLoading();
        View line = (View) values[0];
        ViewGroup row = (ViewGroup) values[1];
        if (line != null) {
            row.addView(line);
        }
    }

    /**
     * One visible piece of an entry in a single day column. The constructor records its times, and
     * layoutBlock turns them into the startMinute and durationMinutes that placeEvent draws.
     */
    class EventBlock {
        TaskItem event;
        int startMinute;
        int durationMinutes;
        int endMinute;
        int column;
        int color;
        boolean allDay = false;
        boolean clipEnd = false;
        boolean clipStart = false;
        Drawable background;

        public EventBlock(TaskItem event, int startMinute, int endMinute, int column) {
            this.event = event;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
            this.column = column;
            this.allDay = event.allDay;
            if (event.calendarEvent != null) {
                // A fresh drawable from the constant state gives each piece its own background
                // instance instead of the calendar's shared one.
                this.background = event.calendarEvent.background.getConstantState().newDrawable();
                this.color = event.calendarEvent.color;
            }

        }

        public void markClipStart() {
            this.clipStart = true;
        }

        public void markClipEnd() {
            this.clipEnd = true;
        }

        public void markHoliday() {
            this.allDay = true;
            this.color = HolidayColors.HOLIDAY_COLOR;
        }

        /**
         * Order matters: clipping sets the edges, the duration is worked out from them, and the
         * last steps keep the start inside the window. Example: with startHour 8, an unclipped
         * 10:00–11:30 piece keeps start 600 and gets duration 90.
         */
        public void layoutBlock() {
            if (this.clipStart) {
                this.startMinute = HorizontalWeekLoader.this.config.startHour * 60;
            }
            if (this.clipEnd) {
                this.endMinute = HorizontalWeekLoader.this.config.startMinute * 60;
            }
            this.durationMinutes = 60;
            // A piece clipped at both ends covers its whole day and is shown as all-day; a piece
            // clipped only at its end runs to 1440.
            if (this.clipEnd && this.clipStart) {
                this.allDay = true;
                this.durationMinutes = 1440;
            } else if (!this.clipEnd) {
                this.durationMinutes = endMinute - startMinute;
            } else {
                this.durationMinutes = 1440 - this.startMinute;
            }
            // A start before the window is moved up to it, with the duration capped at an hour
            // unless the entry ends more than an hour into the window.
            if (this.startMinute < HorizontalWeekLoader.this.config.startHour * 60) {
                this.startMinute = HorizontalWeekLoader.this.config.startHour * 60;
                if (durationMinutes >= 60) {
                    durationMinutes = 60;
                }
                if (this.endMinute > (HorizontalWeekLoader.this.config.startHour + 1) * 60) {
                    this.durationMinutes = endMinute - HorizontalWeekLoader.this.config.startHour * 60;
                }
            }
            // Pieces starting within the last hour of the window are limited to one hour of
            // length.
            if (this.startMinute > (HorizontalWeekLoader.this.config.startMinute - 1) * 60 && this.durationMinutes >= 60) {
                durationMinutes = 60;
            }
            if ((double) this.startMinute > ((double) HorizontalWeekLoader.this.config.startMinute - 0.5d) * 60.0d) {
                this.startMinute = (int) (((double) HorizontalWeekLoader.this.config.startMinute - 0.5d) * 60.0d);
            }
            if (this.allDay) {
                this.startMinute = HorizontalWeekLoader.this.config.startHour * 60;
            }
        }
    }

    /**
     * Pixel span and day column of a published piece, used by countOverlaps.
     */
    class TimeBlock {
        int startMinuteOfDay;
        int endMinuteOfDay;
        int dayIndexOfBlock;

        TimeBlock() {
        }
    }

    class DayMarker {
        int dayIndex;

        DayMarker() {
        }
    }
}
