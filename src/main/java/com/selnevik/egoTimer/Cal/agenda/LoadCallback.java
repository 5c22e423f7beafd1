/*
 * Single-method callback that AgendaLoadTask hands on to DayViewRenderer.
 */
package com.selnevik.egoTimer.Cal.agenda;

public interface LoadCallback {

	void onFinished();

}
