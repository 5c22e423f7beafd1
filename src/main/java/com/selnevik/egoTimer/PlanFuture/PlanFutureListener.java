/*
 * Callbacks fired by CalendarLayoutTask after a full rebuild, or after it attaches one month or
 * year at an edge.
 */
package com.selnevik.egoTimer.PlanFuture;

public interface PlanFutureListener {

    void onViewRefreshed();

    void onMonthAttached(MonthSpan month, int directionOffset);

    void onYearAttached(DateRange year, int directionOffset);
}
