/*
 * Builds the agenda page, a vertical row container inside an ObservableScrollView, together with
 * static helpers that find a day's row by its DatePoint tag and scroll to it. The constructor
 * wires the scroll and drag listeners and makes the scroll view the page's content, which getView
 * and getViewForDate return for any date. scrollToDay looks for the day or a nearby one and hands
 * the match to scrollToViewOnLayout, which waits for the next global layout so that row offsets
 * are known.
 */
package com.selnevik.egoTimer.Cal;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ObservableScrollView;
import com.selnevik.egoTimer.UI.ScrollListeners.DragListener;
import com.selnevik.egoTimer.UI.callback.ScrollListener;

import java.util.Calendar;

public class AgendaView implements CalendarPage {

	public Drawable background;
	public View backgroundView;

	private CalendarPage.ParentKind parentType = ParentKind.p1;
	/**
	 * getCount returns this value as it stands, and this class never changes it; likewise
	 * visibleDays is simply what getPosition returns.
	 */
	private int currentYear = 2015;
	private int visibleDays = 1;
	public int scrollOffset;

	public long startMillis;
	public long endMillis;

	public long lastUpdateMillis = 0;

	public AsyncTask<Void, Object, Void> loadTask;

	private View contentView;
	public ObservableScrollView scrollView;
	public LinearLayout itemContainer;

	public int startPosition, endPosition;

	FrameLayout.LayoutParams matchWrapParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);

	public String headerText = "";
	public String subHeaderText = "";
	public String timeText = "";
	public String locationText = "";
	public String noteText = "";
	public String colorText = "";
	public String reminderOffText = "0", reminderOnText = "1";
	public String startText = "";
	public String endText = "";

	public boolean selected = false;
	public int selectedPosition = -99;
	public DayCell currentDay;

	public AgendaView(Calendar day, CalendarGridHelper mGridHelper, ScrollListener listener, DragListener dragListener) {

		scrollView = new ObservableScrollView(mGridHelper.activity);
		scrollView.setScrollViewListener(listener);
		scrollView.setHorizontalScrollListener(dragListener);

		scrollView.setBackgroundResource(Settings.getMainBgColor());

		contentView = scrollView;

		itemContainer = new LinearLayout(mGridHelper.activity);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		itemContainer.setLayoutParams(matchWrapParams);
		itemContainer.setId(66666);

		// A ScrollView takes a single direct child, so rows go into itemContainer and not into
		// scrollView itself.
		scrollView.addView(itemContainer);

	}

	@Override
	public View getView() {
		return contentView;
	}

	@Override
	public void setListener(CalendarViewRegistry viewRegistry) {
		// The registry's finders return only Day, Month and Week pages, so an agenda page is
		// stored there but none of them returns it.
		viewRegistry.addView(this);
	}

	@Override
	public void setActive(boolean active) {
	}

	@Override
	public Calendar getStartDate() {
		// Derived from the current moment, not from the rows shown. Each call builds a new
		// Calendar, so callers may change the result.
		Calendar today = Calendar.getInstance();
		CommonUtils.toMonthStart(today);
		return today;
	}

	@Override
	public Calendar getEndDate() {
		Calendar today = Calendar.getInstance();
		CommonUtils.toMonthEnd(today);
		return today;
	}

	@Override
	public CalendarPage.CalendarType getType() {
		return CalendarPage.CalendarType.Agenda;
	}

	@Override
	public int getCount() {
		return currentYear;
	}

	@Override
	public int getPosition() {
		return visibleDays;
	}

	@Override
	public ParentKind getParent() {
		return parentType;
	}

	@Override
	public View getViewForDate(Calendar cal) {
		return contentView;
	}

	@Override
	public CalendarPage.Orientation getOrientation() {
		return null;
	}

	/**
	 * Scans the direct children of group for a DatePoint tag that matches both year and dayOfYear.
	 * Each direct child is cast to ViewGroup before its tag is checked, so every row must be a
	 * ViewGroup.
	 */
	public static View findViewByDay(ViewGroup group, int year, int day) {

		int childCount = group.getChildCount();

		for (int i = 0; i < childCount; i++) {

			ViewGroup headerChild = (ViewGroup) group.getChildAt(i);
			int headerChildLen = headerChild.getChildCount();

			Object tag = group.getChildAt(i).getTag();
			if (tag instanceof DatePoint) {
				DatePoint dp = (DatePoint) tag;
				if (dp != null) {
					if (dp.dayOfYear == day) {
						if (dp.year == year) {
							return group.getChildAt(i);
						}
					}

					// A row whose own DatePoint did not match and which has more than three
					// children has those children searched one level down. A row with three or
					// fewer children is never searched inside.
					if (headerChildLen > 3) {

						for (int j = 0; j < headerChildLen; j++) {

							Object childTag = headerChild.getChildAt(j).getTag();
							if (childTag instanceof DatePoint) {
								DatePoint childPoint = (DatePoint) childTag;
								if (childPoint != null) {
									if (childPoint.dayOfYear == day) {
										if (childPoint.year == year) {
											return headerChild.getChildAt(j);
										}
									}
								}
							}
						}

					}

				}
			}
		}
		return null;
	}

	/**
	 * Moves cal one day per step for up to 20 steps, backward when reverse is false and forward
	 * when true, and checks only direct children after each step. cal is left at the last date
	 * tried. Calendar handles the year change, so stepping back from day 1 of 2016 checks year
	 * 2015, day 365.
	 */
	public static View findNearbyDayView(LinearLayout itemContainer, Calendar cal, boolean reverse) {

		int childCount = itemContainer.getChildCount();

		int j = 0;

		while (j < 20) {

			j++;

			if (reverse) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
			} else {
				cal.add(Calendar.DAY_OF_YEAR, -1);
			}

			int year = cal.get(Calendar.YEAR);
			int day = cal.get(Calendar.DAY_OF_YEAR);

			for (int i = 0; i < childCount; i++) {

				Object tag = itemContainer.getChildAt(i).getTag();
				if (tag instanceof DatePoint) {
					DatePoint dp = (DatePoint) tag;
					if (dp != null) {
						if (dp.dayOfYear == day) {
							if (dp.year == year) {
								return itemContainer.getChildAt(i);
							}
						}
					}
				}
			}

		}

		return null;
	}

	public static void scrollToViewOnLayout(final ViewGroup container, final ScrollView scrollView,
			final View targetView, boolean smoothScroll) {

		if (targetView != null) {
			ViewTreeObserver vto = container.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ScrollOnLayoutListener(container, scrollView, targetView, smoothScroll));
		}
	}

	/**
	 * Tries the exact day, then up to 20 earlier days, then later days. Both searches start
	 * from the original day.
	 */
	public static void scrollToDay(final LinearLayout itemContainer, final ScrollView scrollView, Calendar cal,
			boolean smoothScroll) {

		View targetView = findViewByDay(itemContainer, cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));

		if (targetView == null) {
			View v = findNearbyDayView(itemContainer, (Calendar) cal.clone(), false);
			if (v != null) {
				targetView = v;
			} else {
				// This call receives the caller's own Calendar, so when the backward search fails,
				// the caller's date is moved forward by up to 20 days.
				v = findNearbyDayView(itemContainer, cal, true);
				if (v != null) {
					targetView = v;
				}
			}
		}

		// scrollView serves as both the observed container and the scroller. With no match within
		// 20 days in either direction, the target is null and nothing scrolls.
		scrollToViewOnLayout(scrollView, scrollView, targetView, smoothScroll);

	}

	public static void scrollToToday(LinearLayout itemContainer, ScrollView scrollView, boolean smoothScroll) {
		Calendar today = Calendar.getInstance();
		scrollToDay(itemContainer, scrollView, today, smoothScroll);
	}

	public void setSelected(boolean b) {
		selected = b;

	}

	public LinearLayout getItemContainer() {
		return itemContainer;
	}

	public void clearItems() {
		itemContainer.removeAllViews();
	}

	public void applyBackground() {

		if (backgroundView != null && background != null) {
			backgroundView.setBackgroundDrawable(background);
		}
	}
}
