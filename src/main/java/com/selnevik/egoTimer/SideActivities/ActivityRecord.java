/*
 * Serializable holder for one activity's title, start, duration, state and end time.
 */
package com.selnevik.egoTimer.SideActivities;

import java.io.Serializable;

public class ActivityRecord implements Serializable {
	String title;
	long startTime;
	long durationMillis;
	int intState;
	long endTime;

}
