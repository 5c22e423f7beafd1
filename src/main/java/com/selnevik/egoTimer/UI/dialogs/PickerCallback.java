/*
 * Callback that receives an action string together with the calendar view it came from.
 */
package com.selnevik.egoTimer.UI.dialogs;

import com.selnevik.egoTimer.UI.MonthCalendarView;

public interface PickerCallback {

    void onResult(String action, MonthCalendarView monthCalendarView);

}
