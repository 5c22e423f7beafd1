/*
 * Asks its list to confirm deleting one row when tapped; a null row id is ignored.
 */
package com.selnevik.egoTimer.MinorActivities

import android.view.View

public class RowClickListener(val rowId: String?,
                              val list: Review1List,
                              val rowStatus: String?) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (rowId != null) {
            list.onDeleteRow(rowId, rowStatus ?: "")
        }
    }
}
