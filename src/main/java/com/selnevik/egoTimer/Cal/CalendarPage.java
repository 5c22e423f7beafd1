/*
 * Defines what a calendar page gives its container: the date range it covers, its type, parent
 * kind and orientation, a count and position, views for the whole page or for a given date, an
 * active flag, and a registry to report to.
 */
package com.selnevik.egoTimer.Cal;

import android.view.View;

import java.util.Calendar;

public interface CalendarPage {

	public static enum Orientation {
		Horizontal, Vertical
	}

	public static enum ParentKind {
		p1, p2
	}

	public static enum CalendarType {
		Month, Week, Day, Agenda, Year
	}

	public Calendar getStartDate();

	public Calendar getEndDate();

	public CalendarType getType();

	public ParentKind getParent();

	public Orientation getOrientation();

	public int getCount();

	public View getViewForDate(Calendar cal);

	public void setListener(CalendarViewRegistry registry);

	public int getPosition();

	public void setActive(boolean active);

	public View getView();

}
