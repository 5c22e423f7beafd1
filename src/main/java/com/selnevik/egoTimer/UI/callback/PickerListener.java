package com.selnevik.egoTimer.UI.callback;

/**
 * Receives a picked date (0-based month) or the cancel of a date picker.
 */
public interface PickerListener {

    /**
     * month runs from 0 to 11, so March is 2.
     */
    void onPicked(int year, int month, int day, boolean flag);

    void onPickerCancel();
}
