package com.selnevik.egoTimer.Cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Holds one process-wide partial wake lock across all subclasses so the device stays awake from
 * start command until doWork returns.
 */
public abstract class WakefulIntentService extends IntentService {
  private static volatile PowerManager.WakeLock wakeLock=null;

  protected abstract void doWork(Intent intent);

  public WakefulIntentService(String name) {
    super(name);

    // Pending intents are redelivered if the process dies, so doWork may see the same intent
    // twice.
    setIntentRedelivery(true);
  }

  @Override
  final protected void onHandleIntent(Intent intent) {
    try {
     
      doWork(intent);
    }
    finally {
      // Fetches the shared lock rather than acquiring again; the method name notwithstanding, this
      // only returns the existing instance.
      PowerManager.WakeLock lock = WakefulIntentService.acquireWakeLock(getApplicationContext());

        if (lock.isHeld()) { // release only while the lock is still held
            lock.release();
        }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    PowerManager.WakeLock lock = WakefulIntentService.acquireWakeLock(getApplicationContext());

    // Each start, redelivered or not, takes its own count, which its onHandleIntent releases, so
    // the lock stays held while a later intent still waits or runs.
    lock.acquire();

    super.onStartCommand(intent, flags, startId);

    return(START_REDELIVER_INTENT);
  }

  synchronized private static PowerManager.WakeLock acquireWakeLock(Context context) {
    if (wakeLock == null) {
      PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

      wakeLock =
          pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
              "com.commonsware.cwac.wakeful.WakefulIntentService");
      // Reference counted, so each acquire needs a matching release in onHandleIntent.
      wakeLock.setReferenceCounted(true);
    }

    return(wakeLock);
  }
}
