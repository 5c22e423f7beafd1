package com.selnevik.egoTimer.UI.dialogs;

/**
 * Receives the id of the calendar picked in a CalendarPicker dialog, or its cancel.
 */
public interface CalendarDialogListener {

    void onSelected(String calendarId);

    void onCancel();
}
