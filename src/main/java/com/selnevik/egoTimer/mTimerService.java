/*
 * Runs a countdown as queued background work: onHandleWork reads a start time and a duration from
 * the intent extras, then startCountdown posts a Runnable on a Handler that re-posts itself at
 * each following whole second after the start time. Each tick measures elapsed time against
 * SystemClock.uptimeMillis, then broadcasts the remaining time under the "myTimer" action as
 * "mm:ss" text plus raw milliseconds. When the rounded remainder reaches zero, it sends a final
 * "done" broadcast and sets finished, so any later tick returns at once. The fields carry the
 * state shared by both methods and the Runnable.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import com.selnevik.egoTimer.Helpers.CommonUtils;

public class mTimerService extends JobIntentService {

	EgoTimerDatabase dbHelper;

	public static void startService(Context context, Intent intent) {

		enqueueWork(context, mTimerService.class, 1007, intent);
	}

	long mStartTime = 0;
	Handler handler = new Handler();

	Runnable tickRunnable;

	long remainingMillis;
	long totalMillis;
	boolean finished = false;
	String displayText;
	long countdownMillis;

	@Override
	protected void onHandleWork(Intent intent) {

		new AppController(this);

		// 900000 ms is 15 minutes; this value only stays when the method returns early on a null
		// intent, and that path never starts the countdown.
		remainingMillis = 900000L;

		dbHelper = new EgoTimerDatabase(this);
		dbHelper.open();

		if (intent == null) {
			return;
		}

		Bundle b = intent.getExtras();

		// The start time is compared with SystemClock.uptimeMillis in each tick; a missing key
		// reads as 0, which startCountdown replaces with the current uptime.
		mStartTime = b.getLong("mStartTime");
		remainingMillis = b.getLong("StartTime");

		CommonUtils.logDebug("aaa doWakefulWork mStartTime " + mStartTime);

		// totalMillis keeps the full duration so each tick can subtract the elapsed time from it.
		totalMillis = remainingMillis;

		startCountdown();

	}

	public void startCountdown() {

		tickRunnable = new Runnable() {

			public void run() {

				if (finished) {
					return;
				}

				long start = mStartTime;

				final long incrMillis = SystemClock.uptimeMillis() - start;

				int m, s;

				CommonUtils.logDebug("aaa incrMillis " + incrMillis);

				double dSeconds = incrMillis / 1000.0;

				dSeconds = Math.floor(dSeconds);

				// Example: incrMillis 65400 gives 65.4, floored to 65, so m = 1 and s = 5.
				int iSeconds = (int) dSeconds;
				m = iSeconds / 60;
				s = iSeconds % 60;

				CommonUtils.logDebug("aaa seconds " + s);

				// next tick lands on the following whole second after the start time
				int addXSec = (m * 60) + (s);
				addXSec++;
				// With 65 whole seconds elapsed, addXSec is 66, so the next run is posted at start
				// + 66000 ms.
				long addXSec2 = addXSec * 1000;

				handler.postAtTime(this, start + addXSec2);

				remainingMillis = totalMillis - incrMillis;

				double remMillisDouble = remainingMillis / 1000.0;
				long remMillis;
				// Rounds the remainder to whole seconds: 834600 ms gives 834.6, which rounds to
				// 835, so remMillis is 835000.
				remMillis = 1000 * Math.round(remMillisDouble);

				s = (int) (remMillis / 1000);

				// The display shows one second more than the rounded remainder: 835 becomes 836,
				// which is m = 13 and s = 56, or "13:56".
				s++;

				m = s / 60;
				s = s % 60;

				countdownMillis = remainingMillis;

				displayText = String.format("%02d:%02d", m, s);

				final Intent intent = new Intent("myTimer");
				Bundle bundle = new Bundle();

				// Put Extras
				bundle.putString("TimerOutput", displayText);
				bundle.putLong("countdownNumber", countdownMillis);
				intent.putExtras(bundle);

				// Send
				getApplicationContext().sendBroadcast(intent);

				// remMillis is always a multiple of 1000, so this holds only when the remainder
				// rounds to zero or below, that is, with under half a second left.
				if (remMillis <=2) {

					displayText = "done";

					CommonUtils.logDebug("TIMER END SEND BROADCAST");
					final Intent doneIntent = new Intent("myTimer");
					Bundle doneBundle = new Bundle();
					doneBundle.putString("TimerOutput", displayText);
					doneBundle.putLong("countdownNumber", 0);
					doneIntent.putExtras(doneBundle);
					getApplicationContext().sendBroadcast(doneIntent);

					// The next tick was already posted above, so this flag is what makes that run
					// return without broadcasting again.
					finished = true;
				}
			}

		};

		// On the first call finished is false, so the first tick is posted one second from now;
		// removeCallbacks first drops any pending copy so a repeated call does not double the
		// ticks.
		if (!finished) {
			if (mStartTime == 0)
				mStartTime = SystemClock.uptimeMillis();
			handler.removeCallbacks(tickRunnable);
			handler.postDelayed(tickRunnable, 1000);
		} else {
			displayText = "done";
			handler.removeCallbacks(tickRunnable);
		}

	}

}
