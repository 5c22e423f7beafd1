/*
 * Holds one widget row as plain strings, defaulting to empty, with type selecting how a factory
 * draws it and a DayCell kept only for agenda headers.
 */
package com.selnevik.egoTimer.Widgets;

import com.selnevik.egoTimer.Cal.DayCell;
import com.selnevik.egoTimer.Helpers.CommonUtils;

public class WidgetItem {
    String title = "";
    String time = "";
    String date ="";
    String type = "";
    String color = "";

    String extraInfo= "";
    String taskRowId = "";
    String status = "";
    DayCell appointment;

    /**
     * Equal dates give 0, and a null argument
     * gives 0.
     */
    public int compareByDate(WidgetItem item) {
        if (item!=null){
            CommonUtils.logDebug("COMPARE TO item.dateGT: " + item.date);
            CommonUtils.logDebug("COMPARE TO dateGT: " + this.date);
            // Both dates are parsed with the pattern yyyy-MM-dd HH:mm:ss; -1 means only the first
            // check holds, and 1 means the first check fails.
            if (CommonUtils.isParsedDateOnOrAfter(this.date, item.date, "yyyy-MM-dd HH:mm:ss")) {
                if (CommonUtils.isParsedDateOnOrAfter(item.date, this.date, "yyyy-MM-dd HH:mm:ss")) {
                    return 0;
                }
                return -1;
            } else {
                return 1;
            }
        }
        return 0;
    }
}
