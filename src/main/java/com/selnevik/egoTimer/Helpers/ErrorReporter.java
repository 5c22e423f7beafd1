/*
 * Formats an exception's stack trace and extra text into a report, then posts it with
 * Feedback.postFeedback on a new thread, so the caller does not wait for the post. logError writes
 * to the Android error log under the tag "out".
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.util.Log;

import com.selnevik.egoTimer.Feedback;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorReporter {

	public static void sendErrorReport(final Context context, Exception e, final String sPaypalEmail, final String sAdditionalInfo) {

		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));

		final StringBuffer sb = new StringBuffer();
		sb.append("ERROR REPORT    \n\n");
		sb.append(errors.toString()).append("\n\n");
		sb.append(sAdditionalInfo);

		new Thread(new Runnable() {

			@Override
			public void run() {

				String sReport = sb.toString();
				Feedback.postFeedback(context, sReport, sPaypalEmail);
			}

		}).start();

	}

	public static void logError(String sMessage) {
		Log.e("out", sMessage);
	}

}
