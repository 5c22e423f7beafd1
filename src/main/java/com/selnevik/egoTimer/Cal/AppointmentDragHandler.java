/*
 * Lets the user move or resize a calendar appointment by dragging it in the day view or the
 * horizontal week view, and saves the new times. initForItem attaches the handle views, reads the
 * shown day from the active view, captures the item's state, places the handles around the item
 * and installs their touch listeners. While the finger moves, applyDelta resizes from the top or
 * bottom handle and dragItem moves the whole item; both snap to 15-minute marks and store the
 * result in snapStartMinute and snapEndMinute. commitEdit then opens an editor or saves through
 * updateTimes and saveTimes, and endEdit hides the handles and clears the shared drag state.
 */
package com.selnevik.egoTimer.Cal;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class AppointmentDragHandler {

  // Drag handler for moving/editing calendar appointments in day and week views.

  public static HashMap<String, Boolean> changedIds = new HashMap<String, Boolean>();
  
  CalendarPager calendarView;
  _Calendar calendarController;
  
  /**
   * Set by bindItem and cleared by endEdit.
   */
  boolean bound = false;
  /**
   * Cleared in bindItem; dragItem treats a true value like an already started move.
   */
  boolean scrolled = false;
  /**
   * Set once dragItem moves the whole item; updateTimes then takes the end as start plus
   * timeOffset, and commitEdit saves the times.
   */
  boolean resizing = false;
  /**
   * The top or bottom handle that got ACTION_DOWN; applyDelta moves it, and a non-null value makes
   * commitEdit save a resize.
   */
  public View handleView = null;
  public View itemView = null;
  /**
   * -1 means unset; bindItem then reads the item's type. 3 is a recurring occurrence, 1 and 2
   * assigned times, and commitEdit opens the appointment editor for 0.
   */
  public int eventType = -1;
  public String itemId = "";
  public String title = "";
  public String location = "";
  public String description = "";
  public String eventId = "";
  /**
   * Occurrence details, filled by bindItem only for type 3 in cursor mode and passed on by
   * saveTimes and commitEdit.
   */
  public String duration = "0";
  public String calendarId = "1";
  public String recurrence = "";
  public String timeZone = "";
  public boolean movingTop = false;
  public boolean movingBottom = false;
  public float scale = 0f;
  /**
   * The item's top margin and height when layoutHandles ran; applyDelta and dragItem add the total
   * drag to these, so the delta they get must be measured from the start of the drag.
   */
  public int startOffsetTop = 0;
  public int startHeight = 0;
  /**
   * Set by the caller; applyDelta places the active handle at this margin minus the accumulated
   * drag.
   */
  public int handleTop = 0;
  CalendarGridHelper.ViewMode viewMode = CalendarGridHelper.ViewMode.Day;
  boolean cloudMode = false;
  /**
   * Day the times are written to, set by loadGridOrigin.
   */
  int year;
  int dayOfYear;
  /**
   * Minutes added to the start when the whole item is moved.
   */
  int timeOffset = 0;
  /**
   * -1 until a drag snaps; snapTopMinute and snapBottomMinute use these in place of reading the
   * layout.
   */
  int snapStartMinute = -1;
  int snapEndMinute = -1;
  /**
   * Set on ACTION_DOWN and ACTION_UP of the label handle; commitEdit opens an editor only when
   * both are true.
   */
  public boolean pressed = false;
  public boolean released = false;

  ImageView topHandle;
  ImageView bottomHandle;
  ImageView labelHandle;
  ImageView startHandleIcon;
  ImageView endHandleIcon;
  ImageView moveHandleIcon;

  public AppointmentDragHandler(CalendarPager calendarView,
      _Calendar calendarController) {
    this.calendarView = calendarView;
    this.calendarController = calendarController;
  }

  /**
   * End minute for a whole-item move, e.g. start 540 with offset 60 gives 600.
   */
  private int applyOffset(int startMinute) {
    return startMinute + timeOffset;
  }

  /**
   * End minute for saving: once a drag has snapped it uses snapEndMinute, otherwise it reads the
   * item's bottom edge and rounds to 15 minutes, e.g. 52 becomes 45 and 53 becomes 60.
   */
  private int snapBottomMinute(RelativeLayout.LayoutParams params) {
    int endMinute;
    // Both snap values are always set together, so the start value marks whether a drag has
    // snapped.
    if (snapStartMinute != -1) {
      endMinute = snapEndMinute;
    } else {
      endMinute = calendarView.settings.pixelToMinuteWrapped(
          params.topMargin + params.height, viewMode);
      if (endMinute % 15.0 != 0) {
        endMinute = (int) (Math.round(endMinute / 15.0) * 15.0);
      }
    }
    return endMinute;
  }

  /**
   * Builds the end time on the stored day; an hour above 23 carries into the next day because
   * Calendar is lenient by default, e.g. 1470 minutes gives hour 24, minute 30. When the start
   * hour is 24 or more, the end is pinned to fixed hours, plus the duration if that is positive.
   */
  private Calendar toEndCalendar(int startMinute, int endMinute) {
    int endHour = (int) (Math.floor(endMinute / 60.0));
    int endMinuteOfHour = endMinute % 60;
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
    cal.set(Calendar.HOUR_OF_DAY, endHour);
    cal.set(Calendar.MINUTE, endMinuteOfHour);
    int startHour = (int) (Math.floor(startMinute / 60.0));
    if (startHour >= 24) {
      int diffMinute = endMinute - startMinute;
      if (diffMinute > 0) {
        cal.set(Calendar.HOUR_OF_DAY, 33);
        cal.set(Calendar.MINUTE, 0);
        cal.add(Calendar.MINUTE, diffMinute);
      } else {
        cal.set(Calendar.HOUR_OF_DAY, 34);
        cal.set(Calendar.MINUTE, 0);
      }
    }
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal;
  }

  @SuppressLint("InlinedApi")
  private void updateEventTimes(String eventId, long startMillis,
      long endMillis) {
    String rrule = "";
    String allDay = "";
    // Reads RRULE and ALL_DAY of the event; if no row is found both stay empty and the event is
    // saved as a single, not all-day event.
    Cursor cursorEvent = calendarView.settings.calendarProvider.queryEvent(eventId);
    if (cursorEvent.getCount() > 0) {
      cursorEvent.moveToFirst();
      rrule = cursorEvent.getString(cursorEvent
          .getColumnIndex(CalendarContract.Events.RRULE));
      allDay = cursorEvent.getString(cursorEvent
          .getColumnIndex(CalendarContract.Events.ALL_DAY));
    }
    cursorEvent.close();
    String startValue = Long.toString(startMillis);
    String endValue = Long.toString(endMillis);
    String durationValue = null;
    // The Android calendar provider expects recurring events to carry a duration instead of an end
    // time, so the end is left null and an ISO duration is written.
    if (rrule != null && rrule.length() > 0) {
      durationValue = CommonUtils.formatIsoDuration(startMillis, endMillis);
      endValue = null;
    }
    String timeZone = TimeZone.getDefault().getID();
    boolean isAllDay = CommonUtils.isFlagSet(allDay);
    ContentValues values = calendarView.settings.calendarProvider.buildEventValues(
        startValue, endValue, durationValue, isAllDay, rrule, null, timeZone);
    calendarView.settings.calendarProvider.updateEvent(CommonUtils.parseLongOrZero(eventId), values);
  }

  /**
   * Type 3 is an occurrence of a recurring event, types 1 and 2 (assigned times) use updateAssignedTime, and every
   * other type is stored as an appointment with a sync queued.
   */
  private void saveTimes(Calendar cal, Calendar calEnd) {
    String id = itemId;
    if (eventType == 3) {
      // Cursor mode writes a new occurrence with the new times through appController; the null
      // check needs every field that bindItem captured.
      if (calendarView.settings.useCursor) {
        if (title != null && eventId != null && duration != null
            && calendarId != null && recurrence != null && timeZone != null) {
          long occurrenceId = calendarView.settings.appController
              .insertOccurrence(eventId,
                  Long.toString(cal.getTimeInMillis()),
                  Long.toString(calEnd.getTimeInMillis()),
                  calendarId, recurrence, title, duration, location,
                  description);
          String newId = Long.toString(occurrenceId);
          if (calendarView.settings.reminderManager.hasReminders(newId)) {
            changedIds.put(newId, true);
          }
        }
      } else {
        // The local database updates the parent appointment of the repeating item, then queues a
        // cloud push and a reminder update.
        String occId = calendarView.settings.db.getRepeatingAppointmentParentId(id);
        // Times are formatted in local time and then turned into GMT strings for storage.
        String dateStr = CommonUtils.formatCalendarWith(cal,
            "yyyy-MM-dd HH:mm:ss");
        String dateStrEnd = CommonUtils.formatCalendarWith(calEnd,
            "yyyy-MM-dd HH:mm:ss");
        dateStr = CommonUtils
            .formatDateInGmt(dateStr, "yyyy-MM-dd HH:mm:ss");
        dateStrEnd = CommonUtils.formatDateInGmt(dateStrEnd,
            "yyyy-MM-dd HH:mm:ss");
        if (occId != null) {
          calendarView.settings.db.updateAppointmentDates(occId, dateStr, dateStrEnd);
          calendarView.settings.appController.pushCloudChangeForId(occId, CloudSync2.SyncTable.APPOINTMENTS);
          if (calendarView.settings.reminderManager.hasReminders(occId)) {
            changedIds.put(occId, true);
          }
          if (!calendarView.settings.useCursor) {
            calendarView.settings.reminderManager.requestReminderUpdate(occId);
          }
        }
      }

    } else if (eventType != 1 && eventType != 2) {
      if (calendarView.settings.useCursor) {
        long startMillis = cal.getTimeInMillis();
        long endMillis = calEnd.getTimeInMillis();
        updateEventTimes(id, startMillis, endMillis);
      } else {
        String dateStr = CommonUtils.formatCalendarWith(cal,
            "yyyy-MM-dd HH:mm:ss");
        String dateStrEnd = CommonUtils.formatCalendarWith(calEnd,
            "yyyy-MM-dd HH:mm:ss");
        dateStr = CommonUtils
            .formatDateInGmt(dateStr, "yyyy-MM-dd HH:mm:ss");
        dateStrEnd = CommonUtils.formatDateInGmt(dateStrEnd,
            "yyyy-MM-dd HH:mm:ss");
        if (id != null) {
          calendarView.settings.db.updateAppointmentDates(id, dateStr, dateStrEnd);
          calendarView.settings.appController.pushCloudChangeForId(id,
              CloudSync2.SyncTable.APPOINTMENTS);
        }
      }
      if (calendarView.settings.reminderManager.hasReminders(id)) {
        changedIds.put(id, true);
      }
      calendarView.settings.reminderManager.requestReminderUpdate(id);
    } else {
      String dateStr = CommonUtils.formatCalendarWith(cal,
          "yyyy-MM-dd HH:mm:ss");
      // Takes HH:mm from the local "yyyy-MM-dd HH:mm:ss" string, e.g. "23:30" from a time of
      // 23:30:00, before the GMT conversion.
      String startTime = dateStr.substring(11, 16);
      dateStr = CommonUtils.formatDateInGmt(dateStr, "yyyy-MM-dd HH:mm:ss");

      String dateStrEnd = CommonUtils.formatCalendarWith(calEnd,
          "yyyy-MM-dd HH:mm:ss");
      String timeEnd = dateStrEnd.substring(11, 16);
      dateStrEnd = CommonUtils.formatDateInGmt(dateStrEnd,
          "yyyy-MM-dd HH:mm:ss");

      // When the end time is earlier than the start time the end is replaced by the start
      // value in GMT.
      if (CommonUtils.isTimeEarlier(timeEnd, startTime)) {
        dateStrEnd = dateStr;
      }
      calendarView.settings.db.updateAssignedTime(id, dateStr, dateStrEnd);
    }
  }

  /**
   * Start minute for saving: the snapped value if a drag ran, else the item's top edge rounded to
   * 15 minutes, e.g. 487 becomes 480.
   */
  private int snapTopMinute(RelativeLayout.LayoutParams params) {
    int startMinute = snapStartMinute;
    if (startMinute == -1) {
      startMinute = calendarView.settings.pixelToMinuteWrapped(params.topMargin, viewMode);
      if (startMinute % 15.0 != 0) {
        startMinute = (int) (Math.round(startMinute / 15.0) * 15.0);
      }
    }
    return startMinute;
  }

  /**
   * A start hour of 24 or more is set to a fixed later hour, which carries into the next day.
   */
  private Calendar toCalendar(int startMinute) {
    int hour = (int) (Math.floor(startMinute / 60.0));
    int minute = startMinute % 60;
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);

    if (hour >= 24) {
      cal.set(Calendar.HOUR_OF_DAY, 33);
      cal.set(Calendar.MINUTE, 0);
    }
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal;
  }

  /**
   * Resets all drag state so nothing from an earlier edit is left over, then captures the item's
   * view, id and time offset.
   */
  private void bindItem(AppointmentItem item, boolean defaultDuration) {
    bound = true;
    scrolled = false;
    resizing = false;
    snapStartMinute = -1;
    snapEndMinute = -1;
    itemView = item.getItemView();
    item.attachView(itemView);
    itemId = item.getItemId();
    // With a default duration the move keeps CalendarPager.defaultDurationMinutes, otherwise the
    // item's own offset.
    timeOffset = defaultDuration ? CalendarPager.defaultDurationMinutes : item.getOffset();
    if (eventType == -1) {
      eventType = item.getType2();
    }

    // Occurrence details are read only here, where the cursor branch of saveTimes and commitEdit
    // need them.
    if (eventType == 3 && calendarView.settings.useCursor) {
      title = item.getTitle();
      location = item.getDescription();
      description = item.getLocation();
      eventId = item.getEventId();
      duration = item.getDuration();
      calendarId = item.getCalendarId();
      recurrence = item.getRecurrence();
      timeZone = item.getTimeZone();
    }
    pressed = false;
    released = false;
  }

  /**
   * Runs on ACTION_UP of the label handle; pressed is true only if the gesture started on it. The
   * edit is ended first, and reloadOnResume makes the calendar reload after the editor closes.
   */
  private void finishDrag(AppointmentItem item) {
    released = true;
    if (pressed) {
      endEdit(item, true);
      calendarView.stopAllViews();
      if (item != null && itemId != null) {
        calendarController.reloadOnResume = true;
        if (eventType == 1 || eventType == 2) {
          calendarController.openEditAssignedTime(itemId);
        } else {
          calendarController.openEditAppointment(itemId);
        }
      }
    }
  }

  private ImageView createMoverHandle() {
    ImageView icon = new ImageView(calendarView.settings.activity);
    icon.setBackgroundResource(Settings.getAppMoverDrawable());
    return icon;
  }

  private void setupTouchListeners(final AppointmentItem item) {
    // Both drag handles return false, so this listener only records which handle and direction
    // were touched and leaves the gesture to other listeners.
    topHandle.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
          handleView = v;
          beginTopDrag();
        }
        return false;
      }
    });

    bottomHandle.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
          handleView = v;
          beginBottomDrag();
        }
        return false;
      }
    });

    // The label image switches to the pressed drawable while it is held.
    final int releasedRes = Settings.getEditAppButtonDrawable();
    final int pressedRes = Settings.getEditButtonDrawable();
    labelHandle.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
          pressed = true;
          labelHandle.setImageResource(pressedRes);
        } else if (action == MotionEvent.ACTION_UP) {
          labelHandle.setImageResource(releasedRes);
          finishDrag(item);
        }
        // Returning true consumes the whole gesture, so the label also receives ACTION_UP.
        return true;
      }
    });
  }

  private ImageView createEditHandle() {
    ImageView icon = new ImageView(calendarView.settings.activity);
    icon.setBackgroundResource(Settings.getEditAppButtonDrawable());
    return icon;
  }

  /**
   * Day mode reuses the icons given to setHandleIcons, which must be called first; week mode makes
   * new handles each time. Other modes keep the current handles.
   */
  private void attachHandles(AppointmentItem item) {
    if (viewMode == CalendarGridHelper.ViewMode.Day) {
      setHandles(startHandleIcon, endHandleIcon, moveHandleIcon);
    } else if (viewMode == CalendarGridHelper.ViewMode.WeekHoriz) {
      attachWeekHandles(item);
    }
  }

  /**
   * A new map is assigned, so code holding the old map keeps its contents.
   */
  public static void clearChangedIds() {
    changedIds = new HashMap<String, Boolean>();
  }

  private void attachWeekHandles(AppointmentItem item) {
    ImageView newTopHandle = createMoverHandle();
    ImageView newBottomHandle = createMoverHandle();
    ImageView newLabelHandle = createEditHandle();
    setHandles(newTopHandle, newBottomHandle, newLabelHandle);

    ViewGroup parent = item.getParentGroup();
    parent.addView(topHandle);
    parent.addView(bottomHandle);
    parent.addView(labelHandle);
  }

  /**
   * If the day or week view is missing, year and dayOfYear keep their previous values.
   */
  private void loadGridOrigin() {
    if (viewMode == CalendarGridHelper.ViewMode.Day) {
      DayView dayView = calendarView.getDayView();
      if (dayView == null) {
        return;
      }
      year = dayView.year;
      dayOfYear = dayView.dayOfYear;
    } else if (viewMode == CalendarGridHelper.ViewMode.WeekHoriz) {
      WeekView2 weekView = calendarView.getHorizontalWeekView();
      if (weekView == null) {
        return;
      }
      year = weekView.touchedYear;
      dayOfYear = weekView.touchedDay;
    }
  }

  /**
   * Records the start geometry for applyDelta and dragItem, then shows the handles around the
   * item.
   */
  private void layoutHandles() {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView
        .getLayoutParams();
    int itemMarginTop = params.topMargin;
    int itemMarginLeft = params.leftMargin;
    int itemHeight = params.height;
    int itemMarginBottom = itemMarginTop + itemHeight;
    int itemRight = itemMarginLeft + params.width;
    startOffsetTop = itemMarginTop;
    startHeight = itemHeight;
    topHandle.setVisibility(View.VISIBLE);
    bottomHandle.setVisibility(View.VISIBLE);
    labelHandle.setVisibility(View.VISIBLE);

    RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    topParams.leftMargin = itemMarginLeft;
    // The top handle sits 70dp above the item, clamped between 5dp and the container height minus
    // the handle height, e.g. an item at 40dp gets -30dp, raised to 5dp.
    int topMarginTop = itemMarginTop - calendarView.settings.dpToPx(70);
    int maxTop = calendarView.container.getHeight() - topHandle.getHeight();
    if (topMarginTop > maxTop) {
      topMarginTop = maxTop;
    } else if (topMarginTop < calendarView.settings.dpToPx(5)) {
      topMarginTop = calendarView.settings.dpToPx(5);
    }
    topParams.topMargin = topMarginTop;
    topHandle.setLayoutParams(topParams);

    RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The label sits 70dp left of the item's right edge, but at least 60dp from its left edge, and
    // 20dp below the top handle.
    int labelMarginLeft = itemRight - calendarView.settings.dpToPx(70);
    if (labelMarginLeft < itemMarginLeft + calendarView.settings.dpToPx(60)) {
      labelMarginLeft = itemMarginLeft + calendarView.settings.dpToPx(60);
    }
    labelParams.leftMargin = labelMarginLeft;
    labelParams.topMargin = topMarginTop + calendarView.settings.dpToPx(20);
    labelHandle.setLayoutParams(labelParams);

    RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    int bottomMarginLeft = 0;
    // Only day mode shifts the bottom handle right; in week mode it stays at left margin 0.
    if (viewMode == CalendarGridHelper.ViewMode.Day) {
      bottomMarginLeft = itemRight - calendarView.settings.dpToPx(70);
      if (bottomMarginLeft < itemMarginLeft + calendarView.settings.dpToPx(20)) {
        bottomMarginLeft = itemMarginLeft + calendarView.settings.dpToPx(20);
      }
    }
    bottomParams.leftMargin = bottomMarginLeft;
    // The bottom handle sits 5dp below the item, clamped between 50dp and settings.topHeight minus
    // its height.
    int bottomMarginTop = itemMarginBottom + calendarView.settings.dpToPx(5);
    int maxBottom = calendarView.settings.topHeight - bottomHandle.getHeight();
    if (bottomMarginTop > maxBottom) {
      bottomMarginTop = maxBottom;
    } else if (bottomMarginTop < calendarView.settings.dpToPx(50)) {
      bottomMarginTop = calendarView.settings.dpToPx(50);
    }
    bottomParams.topMargin = bottomMarginTop;
    bottomHandle.setLayoutParams(bottomParams);
  }

  public void resetDragFlags() {
    movingTop = false;
    movingBottom = false;
  }

  /**
   * The accumulator is the total drag since the start: with movingTop a positive value raises the
   * top and grows the height, e.g. top 300, height 100 and accumulator 20 give 280 and 120; with
   * movingBottom it shrinks the height.
   */
  public void applyDelta(float accumulator) {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView
        .getLayoutParams();
    int newMargin = startOffsetTop;
    int newHeight = startHeight;
    // Height never drops below half the column width of the current view.
    int minHeight = (viewMode == CalendarGridHelper.ViewMode.Day) ? calendarView.settings.dayColWidth
        : calendarView.settings.weekColWidth;
    if (movingTop) {
      newMargin = newMargin - (int) (accumulator);
      newHeight = newHeight + (int) (accumulator);
    } else if (movingBottom) {
      newHeight = newHeight - (int) (accumulator);
    }
    int bottomMargin = newMargin + newHeight;
    newHeight = bottomMargin - newMargin;
    if (newHeight <= minHeight / 2) {
      newHeight = minHeight / 2;
    }
    int startMinute = calendarView.settings.pixelToMinuteWrapped(newMargin, viewMode);
    int endMinute = calendarView.settings.pixelToMinuteWrapped(bottomMargin, viewMode);
    if (movingTop) {
      // Rounds the start to 15 minutes and shifts the margin to the matching pixel while growing
      // the height by the same amount, so the bottom edge stays put.
      if (startMinute % 15.0 != 0) {
        startMinute = (int) (Math.round(startMinute / 15.0) * 15.0);
        int pixelSnap = calendarView.settings.minuteToPixel(startMinute, viewMode);
        newHeight += (newMargin - pixelSnap);
        newMargin = pixelSnap;
      }
      int hour = (int) (Math.floor(startMinute / 60.0));
      int minute = startMinute % 60;
      // The label shows the new start time in the 12- or 24-hour pattern from settings.
      TextView label = (TextView) itemView.findViewById(93);
      String pattern = (calendarView.settings.use12HourClock) ? "h:mm a" : "HH:mm";
      String text = CommonUtils.formatDateFromFieldsMinusMinutes(2012, 0, 1, hour, minute, 0, 0, pattern);
      label.setText(text);
    } else if (movingBottom) {
      int bottomPixel = newMargin + newHeight;
      endMinute = calendarView.settings.pixelToMinuteWrapped(bottomPixel, viewMode);
      // Rounds the end to 15 minutes and stretches or shrinks the height to match.
      if (endMinute % 15.0 != 0) {
        endMinute = (int) (Math.round(endMinute / 15.0) * 15.0);
        int pixelSnap = calendarView.settings.minuteToPixel(endMinute, viewMode);
        newHeight += (pixelSnap - bottomPixel);
      }
    }
    // updateTimes reads these in place of the layout.
    snapStartMinute = startMinute;
    snapEndMinute = endMinute;
    params.topMargin = newMargin;
    params.height = newHeight;
    itemView.setLayoutParams(params);

    RelativeLayout.LayoutParams handleParams = (RelativeLayout.LayoutParams) handleView
        .getLayoutParams();
    // The handle follows the finger from handleTop, clamped like the top handle in layoutHandles.
    int handleMarginTop = (movingTop || movingBottom) ? handleTop
        - (int) (accumulator) : handleTop;
    int maxHandleTop = calendarView.container.getHeight() - handleView.getHeight();
    if (handleMarginTop > maxHandleTop) {
      handleMarginTop = maxHandleTop;
    } else if (handleMarginTop < calendarView.settings.dpToPx(5)) {
      handleMarginTop = calendarView.settings.dpToPx(5);
    }
    handleParams.topMargin = handleMarginTop;
    handleView.setLayoutParams(handleParams);
  }

  public void setHandles(ImageView _topHandle, ImageView _bottomHandle,
      ImageView _labelHandle) {
    topHandle = _topHandle;
    bottomHandle = _bottomHandle;
    labelHandle = _labelHandle;
  }

  /**
   * A null item returns without changes. The order matters: handles must exist before
   * layoutHandles and setupTouchListeners, and bindItem sets itemView, which layoutHandles reads.
   */
  public void initForItem(AppointmentItem item, CalendarGridHelper.ViewMode _viewMode,
      boolean isCloudMode, boolean isDefaultDuration, int _eventType) {
    if (item == null) {
      return;
    }
    cloudMode = isCloudMode;
    viewMode = _viewMode;
    eventType = _eventType;
    attachHandles(item);
    loadGridOrigin();
    bindItem(item, isDefaultDuration);
    layoutHandles();
    setupTouchListeners(item);
  }

  /**
   * Handles are hidden, not removed, and are hidden even when item is null; resetItem also asks
   * the item to reset its editor and redraw.
   */
  public void endEdit(AppointmentItem item, boolean resetItem) {
    if (item != null) {
      handleView = null;
      itemView = null;
      item.clearSelection();
      bound = false;
      resizing = false;
      resetDragFlags();
      pressed = false;
      released = false;
      if (resetItem) {
        item.resetEditor();
        item.notifyChanged();
      }
    }
    if (topHandle != null && bottomHandle != null) {
      topHandle.setVisibility(View.INVISIBLE);
      bottomHandle.setVisibility(View.INVISIBLE);
    }
    if (labelHandle != null) {
      labelHandle.setVisibility(View.INVISIBLE);
    }
    calendarController.pendingScroll = false;
    calendarController.pendingMover = false;
    cloudMode = false;
  }

  /**
   * Branches are tried in order: label tap opens an editor, a handle resize or a whole-item move
   * saves times, a bound but unmoved item just ends the edit unless cloudMode is set. Returns
   * false only when nothing was bound or tapped.
   */
  public boolean commitEdit(AppointmentItem item) {
    boolean changed = false;
    if (pressed && released && itemId != null) {
      pressed = false;
      released = false;
      changed = true;
      if (eventType == 3) {
        calendarController.openEditOccurrence(itemId, title, location,
            description, eventId, duration, calendarId, recurrence, timeZone);
        calendarView.stopAllViews();
      } else if (eventType == 0) {
        calendarController.reloadOnResume = true;
        calendarView.stopAllViews();
        calendarController.openEditAppointment(itemId);
      } else if (eventType == 1 || eventType == 2) {
        calendarController.reloadOnResume = true;
        calendarView.stopAllViews();
        calendarController.openEditAssignedTime(itemId);
      }
      // Runs after any label tap, whatever the type, even when no editor was opened.
      calendarController.openBirthdays();
    } else if (handleView != null && itemView != null) {
      changed = true;
      updateTimes(item);
      endEdit(item, true);
      calendarView.refreshView(true);
      calendarController.reloadOnResume = false;
    } else if (resizing && itemView != null) {
      changed = true;
      updateTimes(item);
      endEdit(item, true);
      calendarView.refreshView(true);
      calendarController.reloadOnResume = false;
    } else if (!resizing && itemView != null) {
      changed = true;
      if (!cloudMode) {
        endEdit(item, true);
        calendarView.refreshView(true);
        calendarController.reloadOnResume = false;
      }
      cloudMode = false;
    } else {
      changed = false;
      cloudMode = false;
    }
    return changed;
  }

  public void beginBottomDrag() {
    movingTop = false;
    movingBottom = true;
  }

  /**
   * The move only starts once it is already running or the drag reaches 7dp, so small jitters
   * don't shift the item; after that, changes under 1px are ignored.
   */
  public void dragItem(float deltaY) {
    if (resizing || scrolled || !(Math.abs(deltaY) < calendarView.settings.dpToPx(7))) {
      if ((deltaY < 1 && deltaY > -1)) {
        return;
      }
      resizing = true;
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView
          .getLayoutParams();
      int newMargin = startOffsetTop;
      int newHeight = startHeight;
      newMargin = newMargin - (int) (deltaY);
      int startMinute = calendarView.settings.pixelToMinuteWrapped(newMargin, viewMode);
      int endMinute = calendarView.settings.pixelToMinuteWrapped(newMargin + newHeight, viewMode);
      // The duration is measured before the start is rounded, so the end keeps the original
      // length, e.g. start 487 and end 547 give 480 to 540.
      int duration = endMinute - startMinute;
      if (startMinute % 15.0 != 0) {
        startMinute = (int) (Math.round(startMinute / 15.0) * 15.0);
        int pixelStart = calendarView.settings.minuteToPixel(startMinute, viewMode);
        newMargin = pixelStart;
      }
      snapStartMinute = startMinute;
      snapEndMinute = startMinute + duration;
      params.topMargin = newMargin;
      params.height = newHeight;
      itemView.setLayoutParams(params);

      int hour = (int) (Math.floor(startMinute / 60.0));
      int minute = startMinute % 60;
      TextView label = (TextView) itemView.findViewById(93);
      String pattern = (calendarView.settings.use12HourClock) ? "h:mm a" : "HH:mm";
      String text = CommonUtils.formatDateFromFieldsMinusMinutes(2012, 0, 1, hour, minute, 0, 0, pattern);
      label.setText(text);

      // Handles are hidden while the whole item moves.
      topHandle.setVisibility(View.INVISIBLE);
      bottomHandle.setVisibility(View.INVISIBLE);
      labelHandle.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Day-mode handles: the start and end icons get the mover drawable and the move icon gets the
   * edit button drawable.
   */
  public void setHandleIcons(ImageView _startHandleIcon,
      ImageView _endHandleIcon, ImageView _moveHandleIcon) {
    startHandleIcon = _startHandleIcon;
    endHandleIcon = _endHandleIcon;
    moveHandleIcon = _moveHandleIcon;
    int startRes = Settings.getAppMoverDrawable();
    int endRes = Settings.getEditAppButtonDrawable();
    startHandleIcon.setImageResource(startRes);
    endHandleIcon.setImageResource(startRes);
    moveHandleIcon.setImageResource(endRes);
  }

  /**
   * Needs itemView, which commitEdit checks before calling. A whole-item move takes its end from
   * start plus timeOffset, and a resize takes it from the snapped bottom edge.
   */
  public void updateTimes(AppointmentItem item) {
    calendarView.stopAllViews();
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView
        .getLayoutParams();
    int startMinute = snapTopMinute(params);
    int endMinute = resizing ? applyOffset(startMinute) : snapBottomMinute(params);
    Calendar cal = toCalendar(startMinute);
    Calendar calEnd = toEndCalendar(startMinute, endMinute);
    saveTimes(cal, calEnd);
  }

  public void beginTopDrag() {
    movingTop = true;
    movingBottom = false;
  }
}
