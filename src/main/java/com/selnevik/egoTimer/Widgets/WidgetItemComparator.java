/*
 * Orders WidgetItems by calling compareByDate on the first item.
 */
package com.selnevik.egoTimer.Widgets;

import java.util.Comparator;

class WidgetItemComparator implements Comparator<WidgetItem> {
	    public int compare(WidgetItem item1, WidgetItem item2) {
	        return item1.compareByDate(item2);
	    }
	}
