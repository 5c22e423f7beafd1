/*
 * Places timed items side by side when their times overlap. layout() sorts the items, then for
 * each item counts the others it overlaps into sortIndex and puts it in the first free column
 * among sortIndex + 1, recording that column as a span. A second pass sets listOrder to the
 * highest column among spans that overlap the item, capped at sortIndex. Any exception, such as a
 * bad time string, makes layout() return false.
 */
package com.selnevik.egoTimer.Cal;

import com.selnevik.egoTimer.Models.TaskItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OverlapLayout {

  /**
   * Minutes taken by one placed item in its column.
   */
  private class Span {
    int column;
    int end;
    int start;

    Span(int start, int end, int column) {
      this.start = start;
      this.end = end;
      this.column = column;
    }
  }

  private class SpanComparator implements Comparator<TaskItem> {
    @Override
    public int compare(TaskItem itemA, TaskItem itemB) {
      return itemA.compareTo(itemB);
    }
  }

  List<TaskItem> items;
  List<Span> spans;
  int startHour;
  int endHour;
  int minSpan;

  public OverlapLayout(List<TaskItem> items, int startHour, int endHour,
      int minSpan) {
    this.items = items;
    this.startHour = startHour;
    this.endHour = endHour;
    this.minSpan = minSpan;
  }

  /**
   * Gives every item at least minSpan minutes, e.g. start 600, end 605, minSpan 30 gives 630.
   */
  private int minimumEnd(int start, int requestedEnd) {
    return (requestedEnd - start < minSpan) ? (start + minSpan)
        : requestedEnd;
  }

  private boolean addSpan(TaskItem item) {
    int startMinutes = item.getStartMinutes();
    int endMinutes = minimumEnd(startMinutes, item.getEndMinutes());
    // Uses sortOrder as the column, so sortOrder must be set first.
    spans.add(new Span(startMinutes, endMinutes, item.sortOrder));
    return true;
  }

  private boolean overlaps(TaskItem itemA, TaskItem itemB) {
    // All-day items never overlap anything.
    if (itemA.allDay) {
      return false;
    }

    int startMinutesA = itemA.getStartMinutes();
    int endMinutesA = itemA.getEndMinutes();

    boolean allDayB = itemB.allDay;
    String startTimeB = itemB.startTime;
    String endTimeB = itemB.endTime;

    if (allDayB) {
      return false;
    }

    // The other item's times are read from "HH:mm" strings and clamped into the visible hours,
    // e.g. with startHour 8 an item from 06:30 to 07:00 becomes 8:30 to 9:00.
    int startHourB = Integer.parseInt(startTimeB.substring(0, 2));
    int startMinuteB = Integer.parseInt(startTimeB.substring(3, 5));
    int endHourB = Integer.parseInt(endTimeB.substring(0, 2));
    int endMinuteB = Integer.parseInt(endTimeB.substring(3, 5));

    // clamp the other item's hours into the visible hour range
    int normalizedStartHour = startHour;
    if (startHourB < startHour) {
      if (endHourB < startHour + 1) {
        endHourB = startHour + 1;
      }
    } else {
      normalizedStartHour = startHourB;
    }
    int normalizedEndHour = endHour;
    if (endHourB > endHour) {
      if (normalizedStartHour > endHour - 1) {
        normalizedStartHour = endHour - 1;
      }
    } else {
      normalizedEndHour = endHourB;
    }
    if (normalizedEndHour == endHour) {
      if (normalizedStartHour > endHour - 1) {
        normalizedStartHour = endHour - 1;
      }
      endMinuteB = 0;
    }
    int startMinutesB = normalizedStartHour * 60 + startMinuteB;
    int endMinutesB = normalizedEndHour * 60 + endMinuteB;
    int endMinA = minimumEnd(startMinutesA, endMinutesA);
    int endMinB = minimumEnd(startMinutesB, endMinutesB);

    // End points are exclusive, so 9:00-10:00 and 10:00-11:00 don't overlap.
    if (startMinutesA < endMinB && endMinA > startMinutesB) {
      return true;
    }
    return false;
  }

  /**
   * Finds the highest column among spans overlapping the item, its own included, capped at its
   * overlap count, e.g. columns 0 and 2 with sortIndex 1 give 1.
   */
  private int maxOverlapColumn(TaskItem item) {
    int maxColumn = 0;
    int startMinutes = item.getStartMinutes();
    int endMinutes = minimumEnd(startMinutes, item.getEndMinutes());

    for (Span span : spans) {
      if (startMinutes < span.end && endMinutes > span.start
          && span.column > maxColumn) {
        maxColumn = span.column;
      }
    }
    return (item.sortIndex < maxColumn) ? item.sortIndex
        : maxColumn;
  }

  private void assignWidths() {
    for (TaskItem item : items) {
      item.listOrder = maxOverlapColumn(item);
    }
  }

  /**
   * A column counts as free when the start minute falls inside no span in it; only the start point
   * is checked.
   */
  private boolean isFree(int start, int column) {
    for (Span span : spans) {
      if (start >= span.start && start < span.end && column == span.column) {
        return false;
      }
    }
    return true;
  }

  private void assignColumns() {
    for (TaskItem item : items) {
      List<TaskItem> overlapping = new ArrayList<TaskItem>();
      for (TaskItem other : items) {
        if (!other.equals(item) && overlaps(item, other)) {
          overlapping.add(other);
        }
      }
      item.sortIndex = overlapping.size();
      int start = item.getStartMinutes();
      // If no column is free, the item gets no span and keeps its previous sortOrder.
      for (int col = 0; col < item.sortIndex + 1; col++) {
        if (isFree(start, col)) {
          item.sortOrder = col;
          addSpan(item);
          break;
        }
      }
    }
  }

  private void sortByStart() {
    Collections.sort(items, new SpanComparator());
  }

  public boolean layout() {
    // Spans are reset each call, so layout can run again; sorting reorders the caller's list.
    spans = new ArrayList<Span>();
    try {
      sortByStart();
      assignColumns();
      assignWidths();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

}
