/*
 * Runs the interactive calendar screen: it builds a grid helper, an info panel and a pager, then
 * feeds raw touch events to whichever day, vertical-week, horizontal-week or month view the pager
 * is showing. A touch-down records the start point, gives the drag handler the layout baselines of
 * any item being edited and posts a 300 ms long-press runnable. Moves then resize or drag that
 * item, or become a pager scroll once past touchSlop. A touch-up commits edits, opens an editor or
 * date dialog, or highlights a cell. The listener fields link panel and adder callbacks to item
 * creation. refreshState, run on resume and after cloud-sync broadcasts, decides how much to
 * rebuild from the day cache and from flags set by editor screens.
 */
package com.selnevik.egoTimer.Cal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import calendar.provider.access.CalendarProvider;
import com.selnevik.egoTimer.Cal.agenda.LoadCallback;
import com.selnevik.egoTimer.Cal.agenda.DayViewRenderer.AppointmentTag;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TaskAdder;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.TouchListener;
import com.selnevik.egoTimer.UI.callback.ValueChangeListener;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class _Calendar extends Cal_Loader {

    /**
     * Container the CalendarPager is built in. rootHolder's measured width and height feed the
     * layout sizes in hideMainMenu.
     */
    ViewGroup rootLayout;
    LinearLayout rootHolder;

    /**
     * Grid helper created in initCalendar and configured from preferences by openCalendarPicker,
     * which runs there and again on every onStart.
     */
    CalendarGridHelper calendarLayout;

    /**
     * The four selected* fields are re-read from the pager at the top of each handled
     * onTouchEvent, and the runnables and helpers read them afterwards. Every use is null-checked,
     * so several can be null in one gesture.
     */
    DayView selectedCell;
    WeekView2 selectedHorizontalCell;
    WeekView selectedWeekCell;

    MonthView selectedMonthCell;

    /**
     * Created in onCreate right after initCalendar, because it takes the pager. It holds the
     * gesture origin (scale), the baselines of the edited item and the bound, pressed and scrolled
     * flags read by onTouchEvent.
     */
    AppointmentDragHandler dragController;

    Vibrator vibrator;
    /**
     * While true, onTouchEvent consumes every event without acting on it.
     */
    boolean touchLocked;

    /**
     * lastTouch* is updated on each ACTION_MOVE and touchStart* on ACTION_DOWN. Their difference
     * is the scroll distance passed to the pager.
     */
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    private float touchStartX;
    private float touchStartY;

    CalendarProvider calendarProvider;

    /**
     * Minimum movement in pixels, along the dominant axis, before a move counts as a committed
     * scroll. The value 15 only lasts until onCreate replaces it with colorOrDefault(12).
     */
    int touchSlop = 15;

    /**
     * Set by onAdderVisibilityChanged and consumed by scrollListener, which then selects the item
     * saved in pendingText or pendingTitle.
     */
    boolean pendingScroll = false;

    /**
     * Filled from the "showMoverForRowId" and "showMoverTypeAssignedTime" intent extras in
     * refreshState, and consumed by scrollListener once no pendingScroll is waiting.
     */
    boolean pendingMover = false;
    String moverRowId = "";
    boolean moverTypeAssignedTime = false;

    /**
     * Fixed in onCreate from the device's silent mode. Every vibrate call in this class checks it
     * first.
     */
    boolean vibrateOnSelect = true;

    /**
     * Day caching for midnight-crossing detection
     */
    int lastYear = -1;
    /**
     * While lastDayOfYear is -1, isDayChanged reports no change. onCreate seeds both fields with
     * today, so the check is live from the first refreshState.
     */
    int lastDayOfYear = -1;

    /**
     * Set while the pager still needs its first layout pass.
     */
    boolean needsInitialLayout = false;

    /**
     * Set when a long-press runnable is posted, and cleared by a committed scroll, an item resize,
     * ACTION_UP, ACTION_CANCEL and openBirthdays. The runnables act only while it is still true,
     * so clearing it cancels a posted long press without removing the callback.
     */
    boolean longPressPending;
    /**
     * Makes resetTouchState run only once per gesture, the first time movement passes touchSlop.
     * ACTION_DOWN resets it.
     */
    boolean swipeStarted = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so the
     * long-press runnables run on the UI thread with the touch handling.
     */
    private final Handler longPressHandler = new Handler();

    /**
     * pendingScroll is set before onDialogCancelled triggers the refresh and agenda reload. That
     * way, when scrollListener next reports a finished load, it selects the item just created and
     * shows the move/resize hint.
     */
    @Override

    public void onAdderVisibilityChanged(boolean visible) {
        super.onAdderVisibilityChanged(visible);
        pendingScroll = true;
        onDialogCancelled();
    }

    /**
     * Receives a typed title. In day view it creates an appointment and stores the returned row id
     * in pendingText, clearing pendingTitle so scrollListener takes the appointment branch. In
     * month or week view it opens the picker instead. If an agenda is showing and there is no day
     * view, the title is dropped.
     */
    private ValueChangeListener taskListener = new ValueChangeListener() {

        @Override
        public void onValueSet(Object value) {
            String text = (String) value;
            if (text != null) {

                if (calendarHelper.getDayView() != null) {
                    String rowId = calendarHelper.createAppointmentFromTitle(text);
                    pendingTitle = "";
                    pendingText = rowId;

                    onAdderVisibilityChanged(true);
                } else if (calendarHelper.getAgendaView() == null) {
                    // Anything other than a month view starts the picker in Week, because both
                    // remaining branches settle on Week.
                    CalendarPage.CalendarType viewType = CalendarPage.CalendarType.Week;
                    if (calendarHelper.getMonthView() != null) {
                        viewType = CalendarPage.CalendarType.Month;
                    } else if (calendarHelper.getVerticalWeekView() != null
                            || calendarHelper.getHorizontalWeekView() != null) {
                        viewType = CalendarPage.CalendarType.Week;

                    }
                    // The typed text goes to the picker under the "rowId" extra, together with the
                    // pager's current year and day of year.
                    openPicker(calendarHelper.getYear(), calendarHelper.getDayOfYear(), text, viewType);
                }
            }


        }

        // Stops the views and sets reloadOnResume, so the refreshState that follows the editor's
        // return does a full stop-and-refresh before the task editor opens.
        @Override
        public void onValueCleared(Object value) {
            String text = (String) value;

            calendarHelper.stopAllViews();

            infoBar.setEnabled(true);
            reloadOnResume = true;
            openEditTask(text);

        }
    };

    /**
     * The value is a two-element String array of id and type. A null type defaults to "goal", and
     * nothing happens without an id or outside day view. The new row id goes to pendingTitle with
     * pendingText cleared, so scrollListener selects it as an assigned-time item.
     */
    private ValueChangeListener goalListener = new ValueChangeListener() {

        @Override
        public void onValueSet(Object value) {
            String[] array = (String[]) value;
            String id = array[0];
            String type = array[1];
            if (type == null) {
                type = "goal";
            }
            if (id != null) {
                if (calendarHelper.getDayView() != null) {
                    String rowId = calendarHelper.createAssignedTimeEvent(id, type);
                    pendingText = "";
                    pendingTitle = rowId;

                    onAdderVisibilityChanged(true);
                }

            }

        }

        // Stops all views before opening the goal editor for the given id.
        @Override
        public void onValueCleared(Object value) {
            String text = (String) value;
            calendarHelper.stopAllViews();

            openEditGoal(text);

        }
    };

    /**
     * Same flow as goalListener except that a null type defaults to "category". The created
     * assigned-time row id is likewise queued in pendingTitle.
     */
    private ValueChangeListener categoryListener = new ValueChangeListener() {

        @Override
        public void onValueSet(Object value) {
            String[] array = (String[]) value;
            String id = array[0];
            String type = array[1];
            if (type == null) {
                type = "category";
            }
            if (id != null) {
                if (calendarHelper.getDayView() != null) {
                    String rowId = calendarHelper.createAssignedTimeEvent(id, type);
                    pendingText = "";
                    pendingTitle = rowId;

                    onAdderVisibilityChanged(true);
                }

            }

        }

        // Stops all views before opening the category editor for the given id.
        @Override
        public void onValueCleared(Object value) {
            String text = (String) value;
            calendarHelper.stopAllViews();
            openEditCategory(text);

        }
    };

    /**
     * After a successful panel selection, stops and refreshes the pager. When the day view shows
     * today, it also redraws that view's marker.
     */
    CompletionListener selectionListener = new CompletionListener() {

        @Override
        public void onComplete(boolean success) {
            if (success) {
                calendarHelper.stopAllViews();
                calendarHelper.refreshView(true);

                if (calendarHelper.getDayView() != null) {
                    DayView selected = calendarHelper.getDayView();

                    if (selected != null) {
                        if (calendarHelper.isToday()) {
                            selected.refreshMarker();
                        }
                    }
                }
            }

        }
    };

    /**
     * Posted 300 ms after a month-cell touch-down. If the gesture is still pending, it opens the
     * date dialog for the touched day, then openBirthdays resets the views and snap values.
     */
    Runnable pendingMonthRunnable = new Runnable() {

        @Override
        public void run() {
            if (longPressPending) {
                if (selectedMonthCell != null) {
                    selectMonthDay(selectedMonthCell.selectedYear, selectedMonthCell.selectedDayOfYear);

                }
                longPressPending = false;
                openBirthdays();
            }
        }
    };

    /**
     * Shared by both week layouts, and a vertical week cell takes precedence. On a horizontal
     * week, an empty slot, or an item whose startText is "1", opens the time-slot dialog. Any
     * other touched item vibrates and is bound to the drag handler in WeekHoriz mode.
     */
    Runnable pendingWeekRunnable = new Runnable() {

        @Override
        public void run() {
            if (longPressPending) {

                if (selectedWeekCell != null) {
                    selectMonthDay(selectedWeekCell.selectedYear, selectedWeekCell.selectedDay);
                } else if (selectedHorizontalCell != null) {
                    if (selectedHorizontalCell.detailView == null
                            || selectedHorizontalCell.startText.equals("1")) {
                        openTimeSlot(selectedHorizontalCell.touchedYear, selectedHorizontalCell.touchedDay,
                                selectedHorizontalCell.touchedMinute);
                    } else {

                        if (vibrateOnSelect) {
                            vibrator.vibrate(50);
                        }
                        dragController.initForItem(
                                selectedHorizontalCell, CalendarGridHelper.ViewMode.WeekHoriz, true, false, -1);
                    }
                }
                openBirthdays();
                longPressPending = false;
            }
        }
    };

    /**
     * Passes the day view's stateCounter to onTouchDayTime as the touched minute of the day. That
     * call opens the dialog or starts dragging the touched item.
     */
    Runnable pendingDayRunnable = new Runnable() {

        @Override
        public void run() {
            if (longPressPending) {
                if (selectedCell != null) {
                    onTouchDayTime(selectedCell.year, selectedCell.dayOfYear, selectedCell.stateCounter);

                }
                openBirthdays();
                longPressPending = false;
            }
        }
    };

    /**
     * Row id of an assigned-time item waiting to be selected after the next load. It is the
     * counterpart of pendingText, which holds appointment row ids.
     */
    public String pendingTitle = "";

    /**
     * Compares today with the cached year and day of year and then overwrites the cache, so only
     * the first call after midnight returns true. Example: cache on day 120, now day 121 of the
     * same year; the call returns true and stores 121, and the next call returns false.
     */
    private boolean isDayChanged() {
        if (lastDayOfYear == -1)
            return false;
        Calendar now = Calendar.getInstance();
        int curYear = now.get(Calendar.YEAR);
        int curDay = now.get(Calendar.DAY_OF_YEAR);
        boolean changed = curYear != lastYear || curDay != lastDayOfYear;
        lastYear = curYear;
        lastDayOfYear = curDay;
        return changed;
    }

    /**
     * Runs after the pager reports a finished load. A pendingScroll from newly created items wins
     * over a pendingMover from intent extras.
     */
    public LoadCallback scrollListener = new LoadCallback() {

        @Override
        public void onFinished() {

            if (pendingScroll) {
                pendingScroll = false;
                // The day view is re-read because the load can replace the page the field pointed
                // at. Without a day view the pending ids stay queued.
                selectedCell = calendarHelper.getDayView();

                if (pendingText != null && pendingText.length() > 0) {
                    if (selectedCell == null) {
                        return;
                    }
                    // itemStatus 0 marks an appointment and 1 an assigned-time item, matching the
                    // mode selectItemByTag derives from the same type key. ACTION_UP later uses
                    // itemStatus to choose the editor.
                    selectedCell.itemStatus = 0;
                    selectItemByTag(pendingText, AppointmentListBuilder.appointmentType, true);
                } else if (pendingTitle != null && pendingTitle.length() > 0) {
                    if (selectedCell == null) {
                        return;
                    }
                    selectedCell.itemStatus = 1;
                    selectItemByTag(pendingTitle, AppointmentListBuilder.assignedTimeKey, true);
                } else {
                    // Nothing was pending, so no item is selected and no hint is shown.
                    return;
                }

                showMoveResizeHint();
            } else if (pendingMover) {
                pendingMover = false;
                if (moverTypeAssignedTime) {
                    // Mover selections pass false for fromOverflow, unlike newly created items.
                    // The type flag is reset here so the next mover defaults to an appointment.
                    selectItemByTag(moverRowId, AppointmentListBuilder.assignedTimeKey, false);
                    moverTypeAssignedTime = false;
                } else {
                    selectItemByTag(moverRowId, AppointmentListBuilder.appointmentType, false);
                }

            }
        }
    };
    /**
     * Records the down Y, and on a move of more than 20 pixels up or down clears the info bar
     * background. Touching a target clears it at once.
     */
    public TouchListener verticalSwipeListener = new TouchListener() {

        @Override
        public void onTouch(MotionEvent event) {


            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownY = event.getY();
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                if (touchDownY > event.getY()) {
                    if (touchDownY - event.getY() > 20) {

                        infoBar.clearBackground();
                    }
                } else {

                    if (event.getY() - touchDownY > 20) {
                        infoBar.clearBackground();
                    }
                }
            }
        }

        @Override
        public void onTouchTarget(Object target) {

            infoBar.clearBackground();
        }
    };

    /**
     * Mirrors down/up into touchPressed. While it is true, onTouchEvent returns false at once and
     * skips all gesture handling.
     */
    public TouchListener pressListener = new TouchListener() {

        @Override
        public void onTouch(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchPressed = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                touchPressed = false;
            }

        }

        @Override
        public void onTouchTarget(Object target) {
            infoBar.clearBackground();

        }
    };

    boolean touchPressed = false;
    float touchDownY = 0;

    /**
     * Only onValueCleared acts: with a day view showing, it opens the adder in Task mode for that
     * day.
     */
    public ValueChangeListener createTaskListener = new ValueChangeListener() {

        @Override
        public void onValueSet(Object value) {

        }

        @Override
        public void onValueCleared(Object value) {
            DayView selected = calendarHelper.getDayView();
            if (selected != null) {

                openTaskAdder(selected);
            }

        }

        private void openTaskAdder(DayView selected) {
            adder.setType(TaskAdder.AdderType.Task);

            adder.show(true);

            // The day view's start date is formatted in GMT as "yyyy-MM-dd HH:mm:ss". The same
            // string is stored on the adder and shown in it.
            String dateStr = CommonUtils.formatDateInGmt(selected.getStartDate(), "yyyy-MM-dd HH:mm:ss");

            adder.setDateString(dateStr);
            adder.showDate(dateStr);

            setAdderVisible(true, true);

        }

    };

    /**
     * Stops the day views, marks a reload for the next refreshState and resets touch state.
     */
    public ResultListener refreshListener = new ResultListener() {

        @Override
        public void onResult(Object result) {
            calendarHelper.stopDayViews();
            reloadOnResume = true;
            openBirthdays();
        }
    };

    public ValueChangeListener appointmentListener = new ValueChangeListener() {

        @Override
        public void onValueSet(Object value) {

        }

        // Restores the day view's background when the appointment panel value is cleared.
        @Override
        public void onValueCleared(Object value) {
            DayView selected = calendarHelper.getDayView();

            if (selected != null) {
                selected.resetBackground();
            }

        }
    };

    /**
     * Called once per swipe, when movement first passes touchSlop. It redraws the views and drops
     * any pending long press.
     */
    private void resetTouchState() {
        calendarHelper.refreshViews(false);
        longPressPending = false;
    }

    /**
     * Clears the flag onCreate sets. refreshState calls this at its end, so only the first
     * refreshState after creation skips the rebuild branches.
     */
    private void clearDarkenerShown() {
        {

            isDarkenerShown = false;

        }
    }

    /**
     * Starts _Calendar_Picker with four extras: rowId, the view type's name under "startWith",
     * year and dayOfYear. It is started without a request code, so it sends no result here.
     */
    private void openPicker(int year, int dayOfYear, String rowId, CalendarPage.CalendarType type) {
        Intent intent = new Intent(this, _Calendar_Picker.class);
        Bundle extras = new Bundle();
        extras.putString("rowId", rowId);
        extras.putString("startWith", type.toString());
        extras.putInt("year", year);
        extras.putInt("dayOfYear", dayOfYear);
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * down must be a SystemClock.uptimeMillis stamp, and 0 means no touch was recorded. The hold
     * must be strictly longer than 300 ms, matching the long-press delay. Example: down at 1000
     * gives false at 1300 and true at 1301.
     */
    public static boolean hasHeldLongEnough(long down) {
        if (down == 0) return false;

        long held = SystemClock.uptimeMillis() - down;
        return held > 300;
    }

    /**
     * Acts only with a horizontal week showing. It converts the touched slot to a date and a
     * half-hour time in the inherited fields, then opens the dialog with caller "touchDaily".
     */
    private void openTimeSlot(int year, int day, int minutes) {

        if (selectedHorizontalCell != null) {
            if (vibrateOnSelect) {
                vibrator.vibrate(50);
            }
            // YEAR is set before DAY_OF_YEAR so the day of year resolves in the right year: day 60
            // is February 29 in a leap year and March 1 otherwise. This mutates the pager's shared
            // Calendar.
            calendarHelper.getCalendar().set(Calendar.YEAR, year);
            calendarHelper.getCalendar().set(Calendar.DAY_OF_YEAR, day);
            // The day parameter is reused to hold the day of month. Calendar.MONTH is zero-based,
            // so month holds 0 to 11.
            day = calendarHelper.getCalendar().get(Calendar.DAY_OF_MONTH);
            month = calendarHelper.getCalendar().get(Calendar.MONTH);
            this.year = year;

            int[] hourMinute = splitTimeToHalfHour(minutes);
            hour = hourMinute[0];
            minute = hourMinute[1];

            calendarHelper.updateDayViews();
            selectedHorizontalCell.resetLastTouchTime();
            String caller = "touchDaily";

            showDumpDialog(year, month, day, caller);
        }
    }

    /**
     * Only resets state through openBirthdays: it refreshes the views, drops the pending long
     * press and clears the drag snap range.
     */
    public void showDatePicker() {
        openBirthdays();
    }

    /**
     * Needs rootHolder and calendarLayout already set. initCalendar calls it before building the
     * pager, because the pager takes infoBar in its constructor.
     */
    public void initInfoBar() {
        infoBar = new ExpandedCalendarPanel(rootHolder, calendarLayout,
                verticalSwipeListener, createTaskListener, appointmentListener, selectionListener);
        infoBar.setListeners(taskListener, goalListener, categoryListener);
        infoBar.initViews();
    }

    /**
     * Common tail of most gesture outcomes. It refreshes the views, cancels a pending long press
     * in effect, and resets both drag snap minutes to -1.
     */
    public void openBirthdays() {
        calendarHelper.refreshViews(true);
        longPressPending = false;
        dragController.snapStartMinute = -1;
        dragController.snapEndMinute = -1;

    }

    /**
     * Applies the settings background to the main layout only when no day view is showing.
     */
    public void showScrollHint() {
        selectedCell = calendarHelper.getDayView();
        if (selectedCell == null) {
            findViewById(R.id.mainll1).setBackgroundResource(Settings.getCalendarBgColor());
        }
    }

    /**
     * Pushes preference values into the grid helper: height, density, clock mode, selected
     * calendar, daily hour range and icon. It then selects today's cell by year, day of year and
     * zero-based month.
     */
    public void openCalendarPicker() {

        calendarLayout.setTotalHeight(screenWidth);
        calendarLayout.setDensity(density);
        calendarLayout.setImageView(calButton);
        calendarLayout.setTotalHeight(prefs.getCalendarHeight());
        calendarLayout.setUse12HourClock(useNewUi);
        calendarLayout.setSelected(prefs.getCalendarSelected());

        calendarLayout.setStartTime(prefs.getDailyHoursStart(), prefs.getDailyHoursEnd());

        Calendar current = Calendar.getInstance();
        calendarLayout.setSelectedCell(current.get(Calendar.YEAR), current.get(Calendar.DAY_OF_YEAR),
                current.get(Calendar.MONTH));

        calendarLayout.setIcon(prefs.getIconSetting());
    }

    /**
     * Turns a year and day of year into the inherited year, month and day fields, opens the dialog
     * with caller "touchMoWe", and sets reloadOnResume so the next refreshState rebuilds the
     * pager.
     */
    public void selectMonthDay(int year, int day) {
        if (vibrateOnSelect) {
            vibrator.vibrate(50);
        }

        calendarHelper.setDateFields(year, day);

        // setDateFields updates the pager's Calendar, so it is read back here to get the day of
        // month and the zero-based month.
        day = calendarHelper.getCalendar().get(Calendar.DAY_OF_MONTH);
        month = calendarHelper.getCalendar().get(Calendar.MONTH);
        this.year = year;

        calendarHelper.updateDayViews();

        String caller = "touchMoWe";

        showDumpDialog(year, month, day, caller);
        reloadOnResume = true;

    }

    /**
     * The three ints are passed in from DayView fields (year, dayOfYear, stateCounter) as the
     * year, day-of-year and minute-of-day of the touched slot.
     */
    public void onTouchDayTime(int year, int day, int minutes) {

        // Three outcomes. An active all-day touch opens the dialog at 10:00 with caller
        // "touchDailyAllDay". A touched item starts a drag unless its startTag is "1", and returns
        // without a dialog. Otherwise the minute is rounded down to a half hour and the dialog
        // opens with "touchDaily".
        if (selectedCell != null) {

            String caller = "";
            if (selectedCell.touchActive) {

                if (vibrateOnSelect) {
                    vibrator.vibrate(50);
                }
                calendarHelper.getCalendar().set(Calendar.YEAR, year);
                calendarHelper.getCalendar().set(Calendar.DAY_OF_YEAR, day);
                day = calendarHelper.getCalendar().get(Calendar.DAY_OF_MONTH);
                month = calendarHelper.getCalendar().get(Calendar.MONTH);
                this.year = year;

                // An all-day touch ignores the touched minute and uses 10:00 as the default time.
                hour = 10;
                minute = 0;
                calendarHelper.updateDayViews();
                selectedCell.hideHint();
                caller = "touchDailyAllDay";

            } else {

                if (selectedCell.GoalInfo != null) {

                    if (selectedCell.GoalInfo != null) {
                        // startTag "1" blocks dragging the touched item. selectItemByTag sets it
                        // to "0" for items it selects.
                        if (!selectedCell.startTag.equals("1")) {
                            if (vibrateOnSelect) {
                                vibrator.vibrate(50);
                            }
                            dragController.initForItem(
                                    selectedCell, CalendarGridHelper.ViewMode.Day, true, false, -1);
                        }
                    }

                    return;// don't want to open dump dialog
                }
                if (vibrateOnSelect) {
                    vibrator.vibrate(50);
                }
                calendarHelper.getCalendar().set(Calendar.YEAR, year);
                calendarHelper.getCalendar().set(Calendar.DAY_OF_YEAR, day);
                day = calendarHelper.getCalendar().get(Calendar.DAY_OF_MONTH);
                month = calendarHelper.getCalendar().get(Calendar.MONTH);
                this.year = year;

                // Example: minute 659 splits into 10 hours and 59 minutes, and the minutes round
                // down to 30, giving 10:30.
                int[] hourMinute = splitTimeToHalfHour(minutes);
                hour = hourMinute[0];
                minute = hourMinute[1];

                calendarHelper.updateDayViews();
                selectedCell.hideHint();

                caller = "touchDaily";
            }

            showDumpDialog(year, month, day, caller);
        }
    }

    /**
     * init GRID & CALENDAR PAGER
     */
    public void initCalendar(CalendarPage.CalendarType type, Calendar date, boolean loadGoal, boolean restorePosition) {
        // Order matters. The grid helper is created and configured first. needsInitialLayout makes
        // the first hideMainMenu release the pager's latches. The info bar is built before the
        // pager, which takes it, and then gets the pager back as its source. The date is applied
        // before the view mode.
        calendarLayout = new CalendarGridHelper(
                this, this, cloudSyncer, prefs, dbHelper, calendarProvider);
        openCalendarPicker();
        needsInitialLayout = true;
        initInfoBar();
        calendarHelper = new CalendarPager(rootLayout, calendarLayout, this, infoBar);
        infoBar.setSource(calendarHelper);
        if (date != null) {
            calendarHelper.setCalendarDate(date);
        }

        setViewMode(type, loadGoal, restorePosition);
    }

    /**
     * loadGoal opens the agenda for goalId and ignores type. Otherwise restorePosition chooses
     * between setCurrentView(type) and hideView(type).
     */
    public void setViewMode(CalendarPage.CalendarType type, boolean loadGoal, boolean restorePosition) {
        if (loadGoal) {
            calendarHelper.loadAgendaWithId(goalId);
        } else {

            if (restorePosition) {
                calendarHelper.setCurrentView(type);
            } else {
                calendarHelper.hideView(type);
            }
        }
    }

    /**
     * Reads the touched date, view and backgrounds from the cell matching the orientation; the
     * horizontal layout uses todayBackground as its selected background. The caller must make sure
     * that cell and its selectedView are non-null. After showing the date, the view's background
     * depends on whether the settings consider that day selected.
     */
    public void highlightCell(CalendarPage.Orientation orientation) {

        int year;
        int day;
        View selectedView;
        int selectedBackground;
        int cellBackground;

        if (orientation == CalendarPage.Orientation.Vertical) {
            year = selectedWeekCell.selectedYear;
            day = selectedWeekCell.selectedDay;
            selectedView = selectedWeekCell.selectedView;
            selectedBackground = selectedWeekCell.selectedBackground;
            cellBackground = selectedWeekCell.cellBackground;
        } else {
            year = selectedHorizontalCell.touchedYear;
            day = selectedHorizontalCell.touchedDay;
            selectedView = selectedHorizontalCell.selectedView;
            selectedBackground = selectedHorizontalCell.todayBackground;
            cellBackground = selectedHorizontalCell.normalBackground;
        }

        calendarHelper.showDate(year, day);
        if (calendarHelper.settings.isSelectedCell(year, day)) {
            selectedView.setBackgroundResource(selectedBackground);

        } else {
            selectedView.setBackgroundResource(cellBackground);
        }

        // Clearing selectedView stops the next touch-down from scheduling a long press or
        // resetting a background for the old cell.
        if (orientation == CalendarPage.Orientation.Vertical) {
            selectedWeekCell.selectedView = null;
        } else {
            selectedHorizontalCell.selectedView = null;
        }
    }

    /**
     * Callers pass row ids, which are compared to each child's tag label together with its type
     * key. The first match becomes GoalInfo. Children without a tag are skipped. Both pending ids
     * are cleared whether or not a match is found, so a missing item is not retried on the next
     * load.
     */
    public void selectItemByTag(String title, String appointmentType, boolean fromOverflow) {
        selectedCell = calendarHelper.getDayView();

        if (selectedCell != null) {
            selectedCell.GoalInfo = null;
            for (int i = 0, l = selectedCell.dayCellLayout.getChildCount(); i < l; i++) {
                View childAt = selectedCell.dayCellLayout.getChildAt(i);

                if (childAt == null)
                    continue;

                AppointmentTag tag = (AppointmentTag) childAt.getTag();
                if (tag == null)
                    continue;

                if (tag.label.equals(title) && tag.eventId.equals(appointmentType)) {
                    selectedCell.GoalInfo = childAt;
                    break;
                }
            }
            pendingText = "";
            pendingTitle = "";
            if (selectedCell.GoalInfo != null) {
                // Keeps the item's current background so it can be restored, and sets startTag to
                // "0" so onTouchDayTime lets the item be dragged. The mode is 1 for assigned-time
                // items and 0 for appointments.
                selectedCell.savedBackground = selectedCell.GoalInfo.getBackground();

                selectedCell.titleText = title;
                selectedCell.startTag = "0";
                int mode = appointmentType.equals(AppointmentListBuilder.assignedTimeKey) ? 1 : 0;
                dragController.initForItem(
                        calendarHelper.getDayView(),
                        CalendarGridHelper.ViewMode.Day,
                        fromOverflow,
                        true,
                        mode);
            }
        }
    }

    /**
     * Splits a minute of the day into hours and minutes, rounds the minutes down to 0 or 30, and
     * also writes the result into the inherited hour and minute fields. Example: 615 gives 10 and
     * 15, so the result is 10:00.
     */
    public int[] splitTimeToHalfHour(int minutes) {

        int[] hourMinute = new int[2];
        int h = minutes / 60;
        int m = minutes % 60;
        m = (int) Math.floor(m / 30) * 30;
        if (m > 45) {
            m = 0;
            h++;
        }

        hour = h;
        minute = m;

        hourMinute[0] = hour;
        hourMinute[1] = minute;
        return hourMinute;
    }

    @Override
    public void openMainMenu(boolean animate) {
        super.openMainMenu(animate);
    }

    /**
     * Stops all views, refreshes the pager only when no agenda is showing, and then always reloads
     * the agenda asynchronously.
     */
    @Override
    public void onDialogCancelled() {
        super.onDialogCancelled();
        calendarHelper.stopAllViews();
        if (calendarHelper.getAgendaView() == null) {
            calendarHelper.refreshView(true);
        }
        calendarHelper.loadAgendaAsync(calendarHelper.agendaView);

    }

    /**
     * Passes rootHolder's measured width and height to the pager settings, so it is only useful
     * after layout, which is why onWindowFocusChanged calls it. The pager's latches are released
     * only on the first call after initCalendar.
     */
    public void hideMainMenu(boolean expanded) {
        calendarHelper.settings.setTotalHeight(rootHolder.getWidth());
        calendarHelper.settings.setBaseHeight(rootHolder.getHeight());
        calendarHelper.settings.layoutHeights(expanded, deviceUtils.hasCalendarPermission());
        if (needsInitialLayout) {
            calendarHelper.releaseLatches();
            needsInitialLayout = false;
        }
    }

    /**
     * Applies the expanded state to the info panel with false as the second argument, and redraws
     * the current day view's content for that state.
     */
    public void updateMainMenu(boolean expanded) {
        infoBar.setExpanded(expanded, false);
        DayView current = calendarHelper.getDayView();
        if (current != null) {
            current.refreshDayContent(calendarHelper.getCalendar(), expanded);
        }
    }

    @Override
    public void onNewItemCreated(String type) {
        super.onNewItemCreated(type);
    }

    /**
     * Only request code 50 is handled. Its "googleCalendarID" extra becomes the default calendar
     * and is selected through the provider, but only when calendar sync is enabled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 50: {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String selectedId = extras.getString("googleCalendarID");
                        if (isCalendarSyncEnabled && selectedId != null) {
                            prefs.setDefaultCalendarId(selectedId);
                            calendarProvider.selectCalendar(CommonUtils.parseLongOrZero(selectedId), true);
                        }
                    }
                }
                break;
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs is read right after super.onCreate, so the orientation is requested before any
        // views are looked up.
        int initialOrientation = prefs.getOrientationCode();
        setRequestedOrientation(initialOrientation);
        calendarProvider = new CalendarProvider(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        rootLayout = (ViewGroup) findViewById(R.id.llRoot);
        rootHolder = (LinearLayout) findViewById(R.id.llRootHolder);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The restored input state and the intent's view type are defaults that saved instance
        // state can override, giving the starting date and view type.
        Calendar restored = restoreInputState();
        CalendarPage.CalendarType startWith = readIntentView();
        Calendar date = restoreDate(savedInstanceState, restored);
        CalendarPage.CalendarType type = restoreView(savedInstanceState, startWith);

        // isDarkenerShown makes the first refreshState skip the non-midnight rebuild branches.
        // reloadOnResume starts false so no forced reload is queued.
        isDarkenerShown = true;
        reloadOnResume = false;
        Calendar today = Calendar.getInstance();
        // Seeds the day cache so isDayChanged compares against the creation day instead of
        // returning false.
        lastYear = today.get(Calendar.YEAR);
        lastDayOfYear = today.get(Calendar.DAY_OF_YEAR);
        boolean loadGoal = checkLoadForGoal();
        boolean restorePosition = checkCalPickerResult() || checkForceShowDaily();
        initCalendar(type, date, loadGoal, restorePosition);
        // The drag handler needs the pager, so it must be created after initCalendar and before
        // onResume or any touch uses it.
        dragController = new AppointmentDragHandler(calendarHelper, this);
        dragController.setHandleIcons(appMoverTop, appMoverBottom, appEditIcon);
        touchSlop = colorOrDefault(12);

        cloudSyncer.applyDisplayMode();

        vibrateOnSelect = !DeviceUtils.isSilentMode(this);
        if (prefs.isAutoSyncCloud()) {
            // The wrong-token toast is shown once and the flag is then cleared, and only when auto
            // cloud sync is on.
            if (prefs.isProblemWrongToken()) {
                Toast.makeText(this, getString(R.string.ThereWasProblemWrongTokenIsoTimerSync), Toast.LENGTH_LONG)
                        .show();
                prefs.setProblemWrongToken(false);
            }

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
        // The catch keeps onPause from failing in that case.
        try {
            unregisterReceiver(cloudSyncReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Any edit left over from before the pause is ended for both the day and horizontal-week
        // views, but only once pages exist.
        if (!calendarHelper.isEmpty()) {
            // A null cell passed here is left to endEdit to handle, since the selected fields may
            // not have been set yet.
            dragController.endEdit(selectedCell, true);
            dragController.endEdit(selectedHorizontalCell, true);
        }

        // Registered on each resume and paired with the unregister in onPause, so sync broadcasts
        // are only handled while the screen is in the foreground.
        registerReceiver(cloudSyncReceiver, new IntentFilter(
                "com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE"));

        // Runs the full refresh decision on every resume. The cloud-sync receiver and
        // syncCompleteListener also call it.
        refreshState();

    }

    /**
     * Acts only on broadcasts carrying the "SyncReceivedEndTasks" extra. It refreshes right away
     * and again when the sharing refresh reports back through syncCompleteListener.
     */
    BroadcastReceiver cloudSyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            CommonUtils.logDebug("ON CLOUD SYNC BROADCAST TASKS");
            if (intent.hasExtra("SyncReceivedEndTasks")) {
                refreshState();
                SharingsNotifier.refreshSharings(_Calendar.this, dbHelper, prefs, cloudSyncer, false, syncCompleteListener);
            }

        }
    };

    /**
     * Re-runs refreshState when a sharing refresh started here completes.
     */
    private final ResultListener syncCompleteListener = new ResultListener() {
        @Override
        public void onResult(Object success) {
            refreshState();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Creates the database defaults whenever cloud setting 0 is disabled, then re-applies the
        // grid preferences and starts a sync of all Google accounts on every start.
        if (!cloudSyncer.isSettingEnabled(0)) {
            dbHelper.createDefaults();
        }
        openCalendarPicker();
        cloudSyncer.syncAllGoogleAccounts();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // A pressed state from pressListener returns false so the activity leaves the event
        // unhandled, unlike the lock, which consumes it.
        if (touchLocked) {
            return true;
        }
        if (touchPressed) {
            return false;
        }

        // Re-read on each event, because a page change or load between events can swap the views.
        selectedCell = calendarHelper.getDayView();
        selectedMonthCell = calendarHelper.getMonthView();
        selectedWeekCell = calendarHelper.getVerticalWeekView();
        selectedHorizontalCell = calendarHelper.getHorizontalWeekView();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {


                touchStartX = e.getX();
                touchStartY = e.getY();

                calendarHelper.startTouch(touchStartX, touchStartY);
                swipeStarted = false;

                //------------ DAY --------------------------------

                if (selectedCell != null) {

                    // scale keeps the down Y. Move handlers pass scale minus the current Y, which
                    // is positive when the finger moves up: down at 500 and now at 460 gives 40.
                    dragController.scale = e.getY();
                    // An itemView means a day item is in edit mode. Its top margin, height and the
                    // handle's top become the baselines for resizing or dragging, and the early
                    // return skips long-press scheduling.
                    if (selectedCell.itemView != null) {

                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) selectedCell.itemView
                                .getLayoutParams();
                        dragController.startOffsetTop = p.topMargin;
                        dragController.startHeight = p.height;

                        if (dragController.handleView != null) {
                            p = (RelativeLayout.LayoutParams) dragController.handleView
                                    .getLayoutParams();
                            dragController.handleTop = p.topMargin;
                        }

                        return true;
                    } else {
                        // Touching away from any edited item ends the edit with false, unless the
                        // drag handler is already pressed.
                        if (!dragController.pressed) {
                            dragController.endEdit(
                                    selectedCell, false);
                        }
                    }
                }


                //------------ HORIZONTAL WEEK --------------------------------
                if (selectedHorizontalCell != null) {

                    dragController.scale = e.getY();

                    // Same baselines for the horizontal week's edited item. Unlike the day branch,
                    // this one doesn't return, so long-press scheduling below still runs.
                    if (selectedHorizontalCell.listenerView != null) {

                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) selectedHorizontalCell.listenerView
                                .getLayoutParams();
                        dragController.startOffsetTop = p.topMargin;
                        dragController.startHeight = p.height;

                        if (dragController.handleView != null) {
                            p = (RelativeLayout.LayoutParams) dragController.handleView
                                    .getLayoutParams();
                            dragController.handleTop = p.topMargin;
                        }


                    } else {
                        if (!dragController.pressed) {
                            dragController.endEdit(
                                    selectedHorizontalCell, false);
                        }
                    }
                }


                // Clears the highlight left from the previous tap when no item is open and nothing
                // is bound to the drag handler.
                if (selectedHorizontalCell != null && selectedHorizontalCell.selectedView != null
                        && selectedHorizontalCell.detailView == null && (!dragController.bound)) {
                    selectedHorizontalCell.resetSelectedBackground();
                }

                // schedule long-press handling for the touched cell

                if (selectedMonthCell != null && selectedMonthCell.selectedView != null
                        && selectedMonthCell.touchDownTime != 0) {
                    // Removing before posting keeps repeated downs from stacking copies. The
                    // vertical and horizontal weeks share one runnable, so the later post replaces
                    // the earlier one.
                    longPressPending = true;
                    longPressHandler.removeCallbacks(pendingMonthRunnable);
                    longPressHandler.postDelayed(pendingMonthRunnable, 300);
                }

                if (selectedWeekCell != null && selectedWeekCell.selectedView != null
                        && selectedWeekCell.lastTouchTime != 0) {
                    longPressPending = true;
                    longPressHandler.removeCallbacks(pendingWeekRunnable);
                    longPressHandler.postDelayed(pendingWeekRunnable, 300);
                }

                if (selectedHorizontalCell != null && selectedHorizontalCell.selectedView != null
                        && selectedHorizontalCell.lastTouchTime != 0) {
                    longPressPending = true;
                    longPressHandler.removeCallbacks(pendingWeekRunnable);
                    longPressHandler.postDelayed(pendingWeekRunnable, 300);
                }

                if (selectedCell != null && selectedCell.lastTouchTime != 0) {
                    longPressPending = true;
                    longPressHandler.removeCallbacks(pendingDayRunnable);
                    longPressHandler.postDelayed(pendingDayRunnable, 300);
                }

                return true;
            } // case MotionEvent.ACTION_DOWN

            case MotionEvent.ACTION_MOVE: {

                lastTouchX = e.getX();
                lastTouchY = e.getY();

                // Positions are still recorded during a pager animation, but nothing else happens.
                if (calendarHelper.animating) {
                    return true;
                }

                // Priority order: resize a day item by its handle, drag a bound day item, then the
                // same two for the horizontal week, and otherwise scroll. Resizing zeroes
                // lastTouchTime so the touch-up won't count as a long hold.
                if (selectedCell != null && (dragController.handleView != null)
                        && selectedCell.itemView != null) {
                    dragController.applyDelta(dragController.scale - lastTouchY);
                    longPressPending = false;
                    if (selectedCell != null) {
                        selectedCell.lastTouchTime = 0;
                    }

                } else if (selectedCell != null && dragController.bound
                        && selectedCell.itemView != null) {
                    dragController.dragItem(dragController.scale - lastTouchY);
                } else if (selectedHorizontalCell != null
                        && (dragController.handleView != null)
                        && selectedHorizontalCell.listenerView != null) {

                    dragController.applyDelta(dragController.scale - lastTouchY);
                    longPressPending = false;
                    if (selectedHorizontalCell != null) {
                        selectedHorizontalCell.lastTouchTime = 0;
                    }

                } else if (selectedHorizontalCell != null && (dragController.bound)
                        && selectedHorizontalCell.listenerView != null) {
                    dragController.dragItem(dragController.scale - lastTouchY);
                } else {
                    // Only the dominant axis is kept, and a tie keeps the vertical one. Example:
                    // start (100,200), now (40,190) gives 60 and 10, so only 60 is kept; with a
                    // slop of 15 that is a committed scroll.
                    int moves = (int) (touchStartX - lastTouchX);
                    int movesY = (int) (touchStartY - lastTouchY);

                    if (Math.abs(moves) > Math.abs(movesY)) {
                        movesY = 0;
                    } else {
                        moves = 0;
                    }
                    if ((Math.abs(moves) > touchSlop)
                            || (Math.abs(movesY) > touchSlop)) {
                        calendarHelper.onScroll(moves, movesY, true);
                        if (!swipeStarted) {
                            resetTouchState();
                            swipeStarted = true;
                        }
                        longPressPending = false;
                    } else {
                        // Movement within the slop still reaches the pager, with the committed
                        // flag false.
                        calendarHelper.onScroll(moves, movesY, false);
                    }
                }
                return true;
            } // case MotionEvent.ACTION_MOVE

            case MotionEvent.ACTION_UP: {
                // A touch-up during a pager animation only resets the touch state.
                if (calendarHelper.animating) {

                    openBirthdays();

                    return true;
                }
                longPressPending = false;
                dragController.scrolled = true;
                touchPressed = false;

                //--------------- DAY --------------------------------
                if (selectedCell != null) {

                    // A true result means the drag handler finished an edit, so the touch-up is
                    // consumed before any tap handling.
                    if (dragController.commitEdit(selectedCell)) return true;

                }


                //------------ WEEK --------------------------------
                if (selectedHorizontalCell != null) {
                    if (dragController.commitEdit(selectedHorizontalCell)) return true;
                }


                //--------------- MONTH --------------------------------
                if (selectedMonthCell != null && selectedMonthCell.selectedView != null) {


                    // Holding over 300 ms opens the date dialog for the month cell. A shorter tap
                    // only moves the pager to that date.
                    if (hasHeldLongEnough(selectedMonthCell.touchDownTime)) {
                        selectMonthDay(selectedMonthCell.selectedYear, selectedMonthCell.selectedDayOfYear);
                        calendarHelper.stopAllViews();
                        openBirthdays();
                        return true;
                    } else {


                        calendarHelper.showDate(selectedMonthCell.selectedYear, selectedMonthCell.selectedDayOfYear);
                        openBirthdays();
                        return true;
                    }

                }


                //--------------- WEEK --------------------------------
                if (selectedWeekCell != null && selectedWeekCell.selectedView != null) {


                    // Same long-versus-short split for the vertical week. A short tap highlights
                    // the cell.
                    if (hasHeldLongEnough(selectedWeekCell.lastTouchTime)) {
                        calendarHelper.stopAllViews();
                        selectMonthDay(selectedWeekCell.selectedYear, selectedWeekCell.selectedDay);
                        openBirthdays();
                        return true;
                    } else {

                        highlightCell(CalendarPage.Orientation.Vertical);
                        openBirthdays();
                        return true;
                    }
                }

                //--------------- horizontal week --------------------------------
                if (selectedHorizontalCell != null && (selectedHorizontalCell.selectedView != null ||
                        selectedHorizontalCell.detailView != null)) {


                    // detailView means an item was tapped. backgroundMode 3 opens the occurrence
                    // editor with the cell's nine fields, 4 opens the goal editor, and anything
                    // else goes to handleItemClick.
                    if (selectedHorizontalCell.detailView != null) {

                        reloadOnResume = true;

                        calendarHelper.stopAllViews();


                        if (selectedHorizontalCell.backgroundMode == 3) {


                            openEditOccurrence(
                                    selectedHorizontalCell.headerText,
                                    selectedHorizontalCell.subtitle,
                                    selectedHorizontalCell.footer,
                                    selectedHorizontalCell.note,
                                    selectedHorizontalCell.hint,
                                    selectedHorizontalCell.startText,
                                    selectedHorizontalCell.endText,
                                    selectedHorizontalCell.tag,
                                    selectedHorizontalCell.description
                            );
                        } else if (selectedHorizontalCell.backgroundMode == 4) {
                            openEditGoal(selectedHorizontalCell.headerText);
                        } else {
                            handleItemClick(selectedHorizontalCell.headerText,
                                    selectedHorizontalCell.label,
                                    selectedHorizontalCell.backgroundMode,
                                    true
                            );
                        }
                        openBirthdays();
                        return true;
                    } else {
                        // On an empty slot, a long hold opens the date dialog and a short tap
                        // highlights the cell.
                        if (hasHeldLongEnough(selectedHorizontalCell.lastTouchTime)) {
                            calendarHelper.stopAllViews();
                            selectMonthDay(selectedHorizontalCell.touchedYear, selectedHorizontalCell.touchedDay);
                        } else {
                            highlightCell(CalendarPage.Orientation.Horizontal);
                        }
                        openBirthdays();
                        return true;
                    }
                }

                //--------------- DAY --------------------------------
                if (selectedCell != null) {

                    // With the marker active, the touch-up collapses the current view instead of
                    // opening anything.
                    if (selectedCell.markerActive) {
                        calendarHelper.collapseCurrentView();
                        openBirthdays();
                        return true;
                    }

                    if (selectedCell.GoalInfo != null) {

                        reloadOnResume = true;
                        calendarHelper.stopAllViews();
                        // itemStatus follows the same codes as backgroundMode: 3 opens the
                        // occurrence editor, 4 the goal editor, and anything else handleItemClick.
                        if (selectedCell.itemStatus == 3) {
                            openEditOccurrence(
                                    selectedCell.titleText,
                                    selectedCell.endText,
                                    selectedCell.StickerItem,
                                    selectedCell.ListRow,
                                    selectedCell.weekdayText,
                                    selectedCell.startTag,
                                    selectedCell.endTag,
                                    selectedCell.dateText,
                                    selectedCell.valueText
                            );


                        } else if (selectedCell.itemStatus == 4) {
                            openEditGoal(selectedCell.titleText);
                        } else {

                            handleItemClick(selectedCell.titleText,
                                    selectedCell.startCode,
                                    selectedCell.itemStatus,
                                    true
                            );
                        }

                        openBirthdays();
                        return true;
                    }

                    // A touched minute of 0 falls through to the default handling below. A short
                    // tap only resets state, and a hold over 300 ms opens the time dialog.
                    if (selectedCell.stateCounter != 0 && !calendarHelper.animating) {
                        if (!hasHeldLongEnough(selectedCell.lastTouchTime)) {
                            showDatePicker();
                            return true;
                        }
                        if (!calendarHelper.animating) {
                            calendarHelper.stopAllViews();
                            onTouchDayTime(selectedCell.year, selectedCell.dayOfYear, selectedCell.stateCounter);
                            openBirthdays();
                            return true;
                        }
                    }
                }


                // Fallback when nothing above consumed the touch-up: it resets state and hands the
                // up position to the pager.
                openBirthdays();
                calendarHelper.onTouchMove(e.getX(), e.getY());
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Any posted long-press runnable still runs, but does nothing because the flag is
                // false.
                longPressPending = false;
                return true;
            }

        } // end switch

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, when rootHolder has been measured. The expanded-view
        // preference drives both the layout heights and the panel state.
        if (hasFocus) {
            boolean expanded = calendarLayout.prefs.isShowExpView();
            this.hideMainMenu(expanded);
            this.updateMainMenu(expanded);
        }
    }

    @Override
    public void refreshState() {
        super.refreshState();

        CommonUtils.logDebug("STARTUP");
        // With calendar sync on, assigned ids are loaded; otherwise the ids linked to
        // "appointments" are. Either list is handed to the pager.
        if (isCalendarSyncEnabled) {
            itemList = taskLinkLoader.loadAssignedIds();
        } else {
            itemList = taskLinkLoader.loadLinkedIds("appointments");
        }
        calendarHelper.setEventIds(itemList);

        Settings.getThemeTextColor();
        int calicon = Settings.getCalendarIcon(prefs.isCompactMode());
        calButton.setImageResource(calicon);

        // Each extra is removed after reading, so later resumes don't re-queue the same mover. A
        // missing type extra resets the flag to false.
        if (getIntent().hasExtra("showMoverForRowId")) {
            moverRowId = getIntent().getStringExtra("showMoverForRowId");
            pendingMover = true;
            getIntent().removeExtra("showMoverForRowId");
        }

        if (getIntent().hasExtra("showMoverTypeAssignedTime")) {
            moverTypeAssignedTime = getIntent().getBooleanExtra("showMoverTypeAssignedTime", false);
            getIntent().removeExtra("showMoverTypeAssignedTime");
        } else {
            moverTypeAssignedTime = false;
        }

        // Rebuild rules: a new day always rebuilds. Otherwise nothing is rebuilt while
        // isDarkenerShown is set. After that, a returned appointment editor rebuilds, then a
        // queued reload, then changed settings or fonts (with only the current view stopped), then
        // a day view's clearPending.
        if (isDayChanged()) {
            // New day: stop and rebuild everything.
            calendarHelper.pauseCurrentView();
            calendarHelper.stopAllViews();
            calendarHelper.refreshView(true);
            infoBar.setEnabled(true);
        } else if (!isDarkenerShown) {

            if (!EditAppointment.resumed) {
                if (!reloadOnResume) {

                    // Settings changed?
                    if (Settings.settingsRefresh || Settings.fontSizeChanged) {
                        calendarHelper.stopCurrentView();
                        calendarHelper.refreshView(true);
                        // The static settings flags are reset only after the refresh, so one
                        // change triggers one rebuild.
                        Settings.settingsRefresh = false;
                        Settings.fontSizeChanged = false;
                    } else if (calendarHelper.getDayView() != null
                            && calendarHelper.getDayView().clearPending) {
                        // otherwise just check for pending refreshes
                        calendarHelper.stopAllViews();

                        calendarHelper.refreshView(true);
                    }

                } else {

                    calendarHelper.stopAllViews();
                    calendarHelper.refreshView(true);
                }

            } else {
                // The static flag is consumed here so the rebuild happens once per return from the
                // appointment editor.
                EditAppointment.resumed = false;

                calendarHelper.stopAllViews();
                calendarHelper.refreshView(true);
                infoBar.setEnabled(true);

            }
        }

        DayView current = calendarHelper.getDayView();
        if (current != null) {

            if (calendarHelper.isToday()) {
                current.refreshMarker();
            }

            // clearPending is reset after the branch above has used it.
            current.clearPending = false;
        }

        if (reloadOnResume) {
            // reloadOnResume is cleared only after the rebuild branch has read it, and it also
            // re-enables the info bar.
            reloadOnResume = false;
            infoBar.setEnabled(true);

        }

        // Returning from the task or goal editor re-enables the info bar, and the static flags are
        // reset so this runs once.
        if (EditTask.wasResumed || EditGoal.wasResumed) {
            EditTask.wasResumed = false;
            EditGoal.wasResumed = false;
            infoBar.setEnabled(true);
        }

        if (infoBar.isEnabled()) {
            infoBar.refresh(true);
        }

        // From here on, later calls of refreshState use the rebuild branches above.
        clearDarkenerShown();

        calendarLayout.loadStickers();
        // Each refresh also refreshes sharings with true. syncCompleteListener runs refreshState
        // again when that finishes.
        SharingsNotifier.refreshSharings(_Calendar.this, dbHelper, prefs, cloudSyncer, true, syncCompleteListener);

        if (checkDuplicateEvent()) {
            // The title and row id are taken together. A non-empty title is submitted to the adder
            // as an appointment, and the login chooser is skipped in this case.
            String title = takeDuplicateTitle();
            String rowId = takeDuplicateRowId();
            if (CommonUtils.isNotEmpty(title)) {
                adder.setPendingText(rowId, TaskAdder.AdderType.Appointment);
                adder.submitText(title);
            }
        } else {
            if (!checkLoginExtra()) {
                // A sync runs when a login extra is present. Otherwise it runs only when the
                // assoc_calendar column had to be added, and after that isSyncChecked blocks further
                // syncs.
                if (!prefs.isAutoSyncCloud() || prefs.isSyncChecked() || !dbHelper.addAssocCalendarColumnIfMissing()) {
                    return;
                }
                // Marks the check done so later refreshes return early at the test above.
                prefs.setSyncChecked();
            }
            // Reached when a login extra is present, or when auto sync is on, the check hasn't run
            // yet and the column had to be added.
            cloudSyncer.openLoginChooser(this, false);
        }
    }
}
