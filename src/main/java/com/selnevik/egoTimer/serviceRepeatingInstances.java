/*
 * Runs as queued background work that turns the repeat settings of one event, passed as string
 * extras on an Intent, into expanded event instances. Callers use the static enqueue method; the
 * framework later calls onHandleWork on a worker thread. That method reads each known extra into a
 * local variable, clears a single flag whenever an extra is present but holds null, and only
 * builds a RecurringEventExpander with all the values when the flag is still set.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.selnevik.egoTimer.Cal.RecurringEventExpander;
import com.selnevik.egoTimer.Helpers.CommonUtils;

/**
 * JobIntentService subclass; all of its work is done in onHandleWork and no state is kept between
 * jobs.
 */
public class serviceRepeatingInstances extends JobIntentService {

    /**
     * Entry point for callers: hands the Intent with the event's repeat extras to the work queue
     * instead of expanding instances on the caller's thread.
     */
    public static void startRepeatingInstances(Context context, Intent i) {
        // JobIntentService needs the same job id on every enqueue for a given service class, so
        // 1015 must stay fixed for this class.
        JobIntentService.enqueueWork(context, serviceRepeatingInstances.class, 1015, i);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Constructed for its side effects before any extra is read; the instance itself is not
        // kept.
        new AppController(getApplicationContext());

        // A null Intent ends the job without doing anything.
        if (intent != null) {

            // If any extra that is present holds null, the instances are not expanded

            boolean startvisUpdate = true;

            // Each value starts as null, so an extra that is missing altogether stays null without
            // clearing the flag and still reaches the expander as null.
            String daetGTUTC = null;
            String strRowId = null;
            String strTitle = null;
            String enddateUTC = null;
            String strRepeatXdays = null;
            String STR_MO = null;
            String STR_TU = null;
            String STR_WE = null;
            String STR_TH = null;
            String STR_FR = null;
            String STR_SA = null;
            String STR_SU = null;
            String STR_REPEATS_ENDDATE = null;
            String STR_REPEATS_COUNT = null;
            String STR_INTERVAL = null;
            String STR_EXDATE = null;
            String STR_BG_COLOR = null;
            String STR_FG_COLOR = null;

            // Every block below follows the same pattern: read only if the key exists, and clear
            // the flag if the stored value is null.
            if (intent.hasExtra("daetGTUTC")) {
                daetGTUTC = intent.getStringExtra("daetGTUTC");
                if (daetGTUTC == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("strRowId")) {
                strRowId = intent.getStringExtra("strRowId");
                if (strRowId == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("strTitle")) {
                strTitle = intent.getStringExtra("strTitle");
                if (strTitle == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("enddateUTC")) {
                enddateUTC = intent.getStringExtra("enddateUTC");
                if (enddateUTC == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("strRepeatXdays")) {
                strRepeatXdays = intent.getStringExtra("strRepeatXdays");
                if (strRepeatXdays == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("STR_MO")) {
                STR_MO = intent.getStringExtra("STR_MO");
                if (STR_MO == null) {
                    startvisUpdate = false;

                }

            }
            if (intent.hasExtra("STR_TU")) {
                STR_TU = intent.getStringExtra("STR_TU");
                if (STR_TU == null) {
                    startvisUpdate = false;

                }

            }
            if (intent.hasExtra("STR_WE")) {
                STR_WE = intent.getStringExtra("STR_WE");
                if (STR_WE == null) {
                    startvisUpdate = false;

                }

            }
            if (intent.hasExtra("STR_TH")) {
                STR_TH = intent.getStringExtra("STR_TH");
                if (STR_TH == null) {
                    startvisUpdate = false;

                }

            }
            if (intent.hasExtra("STR_FR")) {
                STR_FR = intent.getStringExtra("STR_FR");
                if (STR_FR == null) {
                    startvisUpdate = false;

                }

            }
            if (intent.hasExtra("STR_SA")) {
                STR_SA = intent.getStringExtra("STR_SA");
                if (STR_SA == null) {
                    startvisUpdate = false;

                }

            }
            if (intent.hasExtra("STR_SU")) {
                STR_SU = intent.getStringExtra("STR_SU");
                if (STR_SU == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("STR_REPEATS_ENDDATE")) {
                STR_REPEATS_ENDDATE = intent.getStringExtra("STR_REPEATS_ENDDATE");
                if (STR_REPEATS_ENDDATE == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("STR_REPEATS_COUNT")) {
                STR_REPEATS_COUNT = intent.getStringExtra("STR_REPEATS_COUNT");
                if (STR_REPEATS_COUNT == null) {
                    startvisUpdate = false;

                }

            }
            if (intent.hasExtra("STR_INTERVAL")) {
                STR_INTERVAL = intent.getStringExtra("STR_INTERVAL");
                if (STR_INTERVAL == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("STR_REPEATS_COUNT")) {
                STR_REPEATS_COUNT = intent.getStringExtra("STR_REPEATS_COUNT");
                if (STR_REPEATS_COUNT == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("STR_REPEATS_COUNT")) {
                STR_REPEATS_COUNT = intent.getStringExtra("STR_REPEATS_COUNT");
                if (STR_REPEATS_COUNT == null) {
                    startvisUpdate = false;

                }

            }
            if (intent.hasExtra("STR_BG_COLOR")) {
                STR_BG_COLOR = intent.getStringExtra("STR_BG_COLOR");
                if (STR_BG_COLOR == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("STR_FG_COLOR")) {
                STR_FG_COLOR = intent.getStringExtra("STR_FG_COLOR");
                if (STR_FG_COLOR == null) {
                    startvisUpdate = false;

                }

            }

            if (intent.hasExtra("STR_EXDATE")) {
                STR_EXDATE = intent.getStringExtra("STR_EXDATE");
                if (STR_EXDATE == null) {
                    startvisUpdate = false;

                }

            }

            // Set only when no present extra held null; for example, an Intent whose "STR_EXDATE"
            // extra was put as null skips the expansion entirely.
            if (startvisUpdate) {
                // Built with this service as the context, an empty string in the slot after the
                // end date, and the exception dates split by CommonUtils.splitCommaList with the
                // second argument 19; the expander object is not kept after construction.
                new RecurringEventExpander(false, strRowId,
                        serviceRepeatingInstances.this, strTitle, daetGTUTC, enddateUTC,
                        "", strRepeatXdays, STR_MO, STR_TU, STR_WE, STR_TH, STR_FR,
                        STR_SA, STR_SU, STR_REPEATS_ENDDATE, STR_REPEATS_COUNT, STR_INTERVAL,
                        STR_BG_COLOR, STR_FG_COLOR, CommonUtils.splitCommaList(STR_EXDATE, 19),
                        false, false);
            }
        }
    }

}
