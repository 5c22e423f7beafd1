/*
 * Models a scheduled task or calendar item, with times held as "HH:mm" strings. It offers three
 * orderings. compareTo uses the numeric sortDate, compareByDeadline uses parsed UTC millis of the
 * deadline and scheduled date, and compareByTitle uses the title. equals treats two tasks as the
 * same when title, deadline and category match. The minute getters and markAllDay read the start
 * and end times.
 */
package com.selnevik.egoTimer.Models;

import com.selnevik.egoTimer.Cal.EventStyle;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.Objects;

public class TaskItem implements Comparable{

    public String taskTitle;
    public String startTime;
    public String endTime;
    public String uid;
    public String sortDate;
    public String ownerId;
    public String ownerName;
    public String groupName;
    public String groupId;
    public String repeatRule;
    public String deadline;
    public String category;
    public boolean allDay;
    public EventStyle calendarEvent;
    public boolean recurring;
    public String tag;
    public String parentId;
    public boolean completed;
    public boolean archived;

    public int priority;
    public int durationMinutes;
    public int reminderOffset;
    public String notes;
    public String scheduledDate;
    public boolean flagged;
    public int colorIndex;
    public String location;
    public int listOrder = 0;
    public int sortOrder = 0;
    public int sortIndex = 0;
    public String customTag = null;

    /**
     * Returns 0 for equal millis, otherwise the sign of the difference. Each side comes from
     * CommonUtils.parseUtcMillis(deadline, scheduledDate).
     */
    public int compareByDeadline(TaskItem task) {
        long thisMillis = CommonUtils.parseUtcMillis(this.deadline, this.scheduledDate);
        long otherMillis = CommonUtils.parseUtcMillis(task.deadline, task.scheduledDate);
        if (thisMillis == otherMillis) {
            return 0;
        }
        return thisMillis - otherMillis > 0 ? 1 : -1;
    }

    /**
     * Returns 0 when either title is null; otherwise uses case-sensitive String order.
     */
    public int compareByTitle(TaskItem task) {
        String thisTitle = this.taskTitle;
        String otherTitle = task.taskTitle;
        return (thisTitle == null || otherTitle == null) ? 0 : thisTitle.compareTo(otherTitle);
    }

    /**
     * Sorts ascending by sortDate as read by CommonUtils.parseLongOrZero. Comparing rather than
     * subtracting avoids overflow.
     */
    @Override
    public int compareTo(Object obj) {
        TaskItem other = (TaskItem) obj;
        return CommonUtils.parseLongOrZero(this.sortDate) == CommonUtils.parseLongOrZero(other.sortDate) ? 0 : CommonUtils.parseLongOrZero(this.sortDate) > CommonUtils.parseLongOrZero(other.sortDate) ? 1 : -1;
    }

    /**
     * Copies only the fields listed below. completed, archived, notes, scheduledDate, flagged,
     * location, listOrder, sortOrder, sortIndex and customTag keep their defaults. calendarEvent
     * is the same object in both copies.
     */
    public TaskItem copy() {
        TaskItem copy = new TaskItem();
        copy.uid = this.uid;
        copy.taskTitle = this.taskTitle;
        copy.startTime = this.startTime;
        copy.endTime = this.endTime;
        copy.sortDate = this.sortDate;
        copy.ownerId = this.ownerId;
        copy.ownerName = this.ownerName;
        copy.groupName = this.groupName;
        copy.groupId = this.groupId;
        copy.repeatRule = this.repeatRule;
        copy.deadline = this.deadline;
        copy.category = this.category;
        copy.allDay = this.allDay;
        copy.calendarEvent = this.calendarEvent;
        copy.recurring = this.recurring;
        copy.tag = this.tag;
        copy.parentId = this.parentId;
        copy.priority = this.priority;
        copy.durationMinutes = this.durationMinutes;
        copy.reminderOffset = this.reminderOffset;
        copy.colorIndex = this.colorIndex;
        return copy;
    }

    /**
     * Reads hours from characters 0–1 and minutes from 3–4, so "09:30" gives 570. A null time
     * gives 0; a shorter string or non-digit text throws.
     */
    public int getEndMinutes() {
        String str = this.endTime;
        return str != null ? (Integer.parseInt(str.substring(0, 2)) * 60) + Integer.parseInt(this.endTime.substring(3, 5)) : 0;
    }

    public int getStartMinutes() {
        String str = this.startTime;
        return str != null ? (Integer.parseInt(str.substring(0, 2)) * 60) + Integer.parseInt(this.startTime.substring(3, 5)) : 0;
    }

    /**
     * Equal only for the same runtime class with matching title, deadline and category.
     * Objects.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj != null && obj.getClass() == getClass()) {
            TaskItem other = (TaskItem) obj;
            if (Objects.equals(other.taskTitle, this.taskTitle) && Objects.equals(other.deadline, this.deadline) && Objects.equals(other.category, this.category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets allDay only for exactly 00:00 to 23:59, and never clears it.
     */
    public void markAllDay() {
        if ("00:00".equals(this.startTime) && "23:59".equals(this.endTime)) {
            this.allDay = true;
        }
    }
}
