/*
 * Holds one calendar day as a year plus its day-of-year number.
 */
package com.selnevik.egoTimer.Cal;

public class DatePoint {

	public int dayOfYear;
	public int year;

	public DatePoint(int year, int dayOfYear) {
		this.year = year;
		this.dayOfYear = dayOfYear;
	}

}
