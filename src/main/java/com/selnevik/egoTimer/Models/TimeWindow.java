/*
 * Pairs a task with its start and end times, split into hours, minutes and minutes since midnight.
 * The fields stay 0 until parseTimes runs.
 */
package com.selnevik.egoTimer.Models;

public class TimeWindow {
    public TaskItem task;
    public int startHour = 0;
    public int startMinute = 0;
    public int endHour = 0;
    public int endMinute = 0;
    public int startTotal = 0;
    public int endTotal = 0;

    public TimeWindow(TaskItem task) {
        this.task = task;
    }

    /**
     * Both times must be non-null "HH:mm" strings, or parsing throws. For example, "13:05" gives
     * 13, 5 and 785. The task may also become allDay here.
     */
    public void parseTimes() {
        this.startHour = Integer.parseInt(this.task.startTime.substring(0, 2));
        this.startMinute = Integer.parseInt(this.task.startTime.substring(3, 5));
        this.startTotal = (this.startHour * 60) + this.startMinute;
        this.endHour = Integer.parseInt(this.task.endTime.substring(0, 2));
        this.endMinute = Integer.parseInt(this.task.endTime.substring(3, 5));
        this.endTotal = (this.endHour * 60) + this.endMinute;
        this.task.markAllDay();
    }
}
