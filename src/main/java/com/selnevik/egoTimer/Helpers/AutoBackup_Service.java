/*
 * Runs a database backup as a WorkManager task and records the time of each successful backup in
 * AppPrefs; Companion.enqueue schedules the task under a unique name.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selnevik.egoTimer.DbBackupHelper;

public final class AutoBackup_Service extends Worker {

    public static final Companion Companion = new Companion();

    public AutoBackup_Service(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Reports success even when createBackup returns false, so WorkManager never retries a failed
     * backup.
     */
    @Override
    public Result doWork() {
        runBackup();
        return Result.success();
    }

    public final void runBackup() {
        Context applicationContext = getApplicationContext();
        DbBackupHelper policy = new DbBackupHelper(applicationContext);
        AppPrefs settings = new AppPrefs(applicationContext);
        // The last-backup time is written only when the backup succeeds, as a yyyy-MM-dd HH:mm:ss
        // string.
        if (policy.createBackup(true)) {
            settings.setLastAutoBackup(CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true));
        }
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * With ExistingWorkPolicy.KEEP, if unfinished work under the same tag already exists, the
         * new request is dropped, so repeated calls do not stack backups.
         */
        public final void enqueue(Context ctx, Data.Builder dataBuilder, String tag) {
            WorkManager workManager = WorkManager.getInstance(ctx);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AutoBackup_Service.class).setInputData(dataBuilder.build()).build();
            workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, request);
        }
    }

}
