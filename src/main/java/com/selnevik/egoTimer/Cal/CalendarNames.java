/*
 * Holds a calendar's title and detail text as two public fields.
 */
package com.selnevik.egoTimer.Cal;

public class CalendarNames {

	public String title;
	public String detail;

}
