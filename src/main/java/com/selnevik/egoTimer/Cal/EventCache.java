package com.selnevik.egoTimer.Cal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ids of device-calendar events that the editor has just deleted or replaced. The provider may
 * still return them for a moment, so the pages skip them (CalendarPager.containsEvent).
 */
public class EventCache {

	/**
	 * Synchronized so entries can be added and read from different threads.
	 */
	public static Set<String> removedEventIds = Collections.synchronizedSet(new HashSet<String>());

}
