package com.selnevik.egoTimer.UI.callback;

/**
 * Receives a picked time; allDay is true when "All day" was chosen.
 */
public interface TimeSetListener {

    void onTimeSet(int hour, int minute, boolean allDay);
}
