/*
 * Runs a background job that maintains task sorting strings, taking its work intents through
 * enqueueSorting. Each intent may carry any mix of three requests, run in this order: set a sort
 * position for one task, repair all sorting strings, then assign priority-mode sorting strings.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.util.Calendar;

public class SortingString_Service extends JobIntentService {

    public static void enqueueSorting(Context context, Intent work) {
        // JobIntentService identifies this service's work queue by job id 1004, and the same id
        // must always be used with this class.
        enqueueWork(context, SortingString_Service.class, 1004, work);

    }

    @Override
    protected void onHandleWork(Intent intent) {
        int sortingInt;
        String task_rowId;

        if (intent != null) {
            com.selnevik.egoTimer.AppController appController = new com.selnevik.egoTimer.AppController(this);

            if (intent.hasExtra("task_rowId") && intent.hasExtra("sortingint")) {

                task_rowId = intent.getStringExtra("task_rowId");
                // Both extras are checked above, so the Integer.MAX_VALUE default applies only
                // when the extra holds a value that is not an int.
                sortingInt = intent.getIntExtra("sortingint", Integer.MAX_VALUE);

                if (task_rowId != null) {
                    appController.propagateSortOrder(task_rowId, sortingInt);
                }

            }

            if (intent.hasExtra("preparesortingstrings")) {
                AppPrefs settings = new AppPrefs(this);

                // The preparation date is stored only when repairSortingStrings could read the tasks.
                if (appController.repairSortingStrings()) {

                    Calendar calendarTodayCal = Calendar.getInstance();
                    long todayAsLong = calendarTodayCal.getTimeInMillis();

                    settings.setLastDatePreparedTaskSortingStrings(todayAsLong);

                }

            }

            if (intent.hasExtra("preparesortingstrings_prioritymode")) {

                appController.assignPrioritySortingStrings();

            }

        }

    }

}
