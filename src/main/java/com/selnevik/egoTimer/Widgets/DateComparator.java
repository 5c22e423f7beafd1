/*
 * Orders Date values ascending through Date.compareTo, earliest first.
 */
package com.selnevik.egoTimer.Widgets;

import java.util.Comparator;
import java.util.Date;

class DateComparator implements Comparator<Date> {
	    public int compare(Date date1, Date date2) {
	        return date1.compareTo(date2);
	    }
	}
