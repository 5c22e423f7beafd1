package com.selnevik.egoTimer.Cal;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.agenda.AgendaLoadTask;
import com.selnevik.egoTimer.Cal.agenda.CalendarLoadTask;
import com.selnevik.egoTimer.Cal.agenda.HorizontalWeekLoader;
import com.selnevik.egoTimer.Cal.agenda.MonthLoadTask;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.CalendarViewSelector;
import com.selnevik.egoTimer.UI.ScrollListeners.DragListener;
import com.selnevik.egoTimer.UI.callback.ScrollListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The calendar's pager: builds the page of the current view type (day, vertical or horizontal
 * week, month, agenda) for the shown date, puts it into the container and starts its loader. A
 * sideways swipe moves to the next or previous period, an up or down swipe to the next or
 * previous view type. Pages are built only once the screen has its size (releaseLatches).
 */
public class CalendarPager {

	/**
	 * Length of a new appointment, in minutes.
	 */
	public static int defaultDurationMinutes = 60;

	public CalendarGridHelper settings;
	public CalendarGridHelper uiHelper;
	public ViewGroup container;
	public AgendaView agendaView;
	public boolean animating = false;

	_Calendar activity;
	ExpandedCalendarPanel infoBar;
	CalendarViewRegistry registry = new CalendarViewRegistry();
	Calendar calendar = Calendar.getInstance();
	CalendarPage currentView;
	CalendarPage.CalendarType currentType;
	/**
	 * True until releaseLatches runs. Until then show only records currentType.
	 */
	boolean latched = true;
	List<String> eventIds = new ArrayList<String>();
	/**
	 * Every started loader goes in here. stopAllViews cancels them all, whichever page started
	 * them.
	 */
	List<AsyncTask<Void, Object, Void>> tasks = new ArrayList<AsyncTask<Void, Object, Void>>();

	float touchStartX, touchStartY;
	float agendaStartX, agendaStartY;

	public CalendarPager(ViewGroup container, CalendarGridHelper settings, _Calendar activity,
			ExpandedCalendarPanel infoBar) {
		this.container = container;
		this.settings = settings;
		// settings and uiHelper are the same object.
		this.uiHelper = settings;
		this.activity = activity;
		this.infoBar = infoBar;
	}

	/**
	 * True when the id names a device-calendar event that the editor has just removed.
	 */
	public static boolean containsEvent(String eventId, boolean useCursor) {
		// With useCursor false the id is never skipped.
		return useCursor && eventId != null && EventCache.removedEventIds.contains(eventId);
	}

	public static CalendarPage.CalendarType parseViewType(String name) {
		try {
			// valueOf throws on an unknown name and on null; both give null.
			return CalendarPage.CalendarType.valueOf(name);
		} catch (Exception e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ current page and date

	public CalendarPage getCurrentView() {
		return currentView;
	}

	public DayView getDayView() {
		return currentView instanceof DayView ? (DayView) currentView : null;
	}

	public MonthView getMonthView() {
		return currentView instanceof MonthView ? (MonthView) currentView : null;
	}

	public WeekView getVerticalWeekView() {
		return currentView instanceof WeekView ? (WeekView) currentView : null;
	}

	public WeekView2 getHorizontalWeekView() {
		return currentView instanceof WeekView2 ? (WeekView2) currentView : null;
	}

	public AgendaView getAgendaView() {
		return currentView instanceof AgendaView ? (AgendaView) currentView : null;
	}

	public boolean isEmpty() {
		return currentView == null;
	}

	public boolean isDayView() {
		return currentView instanceof DayView;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public int getDayOfYear() {
		return calendar.get(Calendar.DAY_OF_YEAR);
	}

	public int getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public boolean isToday() {
		Calendar now = Calendar.getInstance();
		// Compares only the year and the day of year; the time of day is ignored.
		return now.get(Calendar.YEAR) == getYear() && now.get(Calendar.DAY_OF_YEAR) == getDayOfYear();
	}

	public void setCalendarDate(Calendar date) {
		// Copies the date, so later changes to the caller's Calendar do not move the pager.
		calendar = CommonUtils.copyCalendar(date);
	}

	public void setDateFields(int year, int dayOfYear) {
		// The year is set first, then the day of year. With the default lenient Calendar, day 366
		// in a 365-day year becomes the first day of the next year. Nothing is redrawn here;
		// callers follow with show or updateDayViews.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
	}

	public void setEventIds(List<String> ids) {
		eventIds = ids;
	}

	public String getViewTypeName() {
		// Before the first show this reports Day.
		return currentType != null ? currentType.toString() : CalendarPage.CalendarType.Day.toString();
	}

	// ------------------------------------------------------------------ showing views

	/**
	 * Shows the given view type at the shown date.
	 */
	public void setCurrentView(CalendarPage.CalendarType type) {
		show(type != null ? type : CalendarPage.CalendarType.Day, CalendarPage.ParentKind.p1);
	}

	/**
	 * Shows the given view type, or with none the view the settings start with ("daily",
	 * "weekly", "monthly" or "agenda").
	 */
	public void hideView(CalendarPage.CalendarType type) {
		if (type == null) {
			// Any value other than daily, monthly or agenda starts with the week view.
			String start = settings.prefs.getStartCalendarWithView();
			if (start.equals("daily")) {
				type = CalendarPage.CalendarType.Day;
			} else if (start.equals("monthly")) {
				type = CalendarPage.CalendarType.Month;
			} else if (start.equals("agenda")) {
				type = CalendarPage.CalendarType.Agenda;
			} else {
				type = CalendarPage.CalendarType.Week;
			}
		}
		show(type, CalendarPage.ParentKind.p1);
	}

	/**
	 * The first layout pass gave the settings the screen's size: the pending page is built now.
	 */
	public void releaseLatches() {
		// Cleared before posting, so the show inside the runnable builds the page instead of only
		// recording the type.
		latched = false;
		// Built once the screen has finished this layout pass (the task panel sets its height
		// right after), so the page is measured against its final height.
		container.post(new Runnable() {
			@Override
			public void run() {
				// Builds only when no page has been shown since. A show after the release has
				// already built one.
				if (currentView == null) {
					show(currentType, CalendarPage.ParentKind.p1);
				}
			}
		});
	}

	public void goToToday() {
		// Jumps to today. If the day view is turned off, the current type is kept; a null type
		// becomes Day in show.
		calendar = Calendar.getInstance();
		show(enabled(CalendarPage.CalendarType.Day) ? CalendarPage.CalendarType.Day : currentType,
				CalendarPage.ParentKind.p1);
	}

	public void goToDay(int year, int dayOfYear) {
		setDateFields(year, dayOfYear);
		show(currentType, CalendarPage.ParentKind.p1);
	}

	/**
	 * A tap on a day of the week or month page opens that day; its page remembers where it came
	 * from, so collapseCurrentView goes back there.
	 */
	public void showDate(int year, int dayOfYear) {
		setDateFields(year, dayOfYear);
		// Only the week page is remembered as p2. Every other origin counts as p1, which collapses
		// to the month page.
		CalendarPage.ParentKind parent = currentType == CalendarPage.CalendarType.Week ? CalendarPage.ParentKind.p2
				: CalendarPage.ParentKind.p1;
		show(CalendarPage.CalendarType.Day, parent);
	}

	/**
	 * From the day page back to the week (p2) or month (p1) page it was opened from.
	 */
	public void collapseCurrentView() {
		DayView dayView = getDayView();
		if (dayView != null) {
			// If the parent's view type is turned off, the day page stays.
			CalendarPage.CalendarType parent = dayView.getParent() == CalendarPage.ParentKind.p2
					? CalendarPage.CalendarType.Week : CalendarPage.CalendarType.Month;
			if (enabled(parent)) {
				show(parent, CalendarPage.ParentKind.p1);
			}
		}
	}

	public void loadAgendaWithId(String goalId) {
		// show has already started the plain agenda load. If it built a page, that load is
		// cancelled here and the goal-filtered one is started. Before releaseLatches no page
		// exists, agendaView is null and nothing loads.
		show(CalendarPage.CalendarType.Agenda, CalendarPage.ParentKind.p1);
		if (agendaView != null) {
			stopCurrentView();
			start(agendaView, new CalendarLoadTask(agendaView, settings, true, goalId));
		}
	}

	private boolean enabled(CalendarPage.CalendarType type) {
		return viewTypes().contains(type);
	}

	/**
	 * The view types the settings show, in their order (year has no page here).
	 */
	private List<CalendarPage.CalendarType> viewTypes() {
		// Year is dropped from the list. An empty list gets Day, so enabled and the up/down swipes
		// always have one type to work with.
		List<CalendarPage.CalendarType> types = CalendarViewSelector.getViewTypes(settings.prefs);
		types.remove(CalendarPage.CalendarType.Year);
		if (types.isEmpty()) {
			types.add(CalendarPage.CalendarType.Day);
		}
		return types;
	}

	/**
	 * Builds (or takes from the registry) the page of the type for the shown date, puts it into the
	 * container and loads it. Before releaseLatches only the type is kept.
	 */
	void show(CalendarPage.CalendarType type, CalendarPage.ParentKind parent) {
		if (type == null) {
			type = CalendarPage.CalendarType.Day;
		}
		currentType = type;
		// currentType is stored first, so releaseLatches later builds this type.
		if (latched) {
			return;
		}
		animating = true;
		// Loaders are cancelled before the page is looked up, since the registry may hand back the
		// same page object they fill.
		stopAllViews();
		CalendarPage page = createPage(type, parent);
		// The container is emptied before adding, because a page taken from the registry may still
		// be attached here. A view with a parent cannot be added again.
		container.removeAllViews();
		container.addView(page.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		currentView = page;
		agendaView = page instanceof AgendaView ? (AgendaView) page : null;
		animating = false;
		// Loaded after currentView is set, so the pager's state already points at the new page.
		load(page);
		infoBar.setDate(calendar);
	}

	private CalendarPage createPage(CalendarPage.CalendarType type, CalendarPage.ParentKind parent) {
		// selected false means weeks start on Sunday. It is passed to the lookups so a week page
		// built with the other start day is not reused.
		boolean weekStartsSunday = !settings.selected;
		if (type == CalendarPage.CalendarType.Month) {
			MonthView page = registry.findMonthView(calendar);
			if (page == null) {
				// Month pages are built from, and load from, the first day of the month.
				page = new MonthView(monthStart(), settings);
				page.setListener(registry);
			}
			page.setParent(parent);
			return page;
		} else if (type == CalendarPage.CalendarType.Week) {
			if (settings.prefs.isShowCalendarViewWeekHoriz()) {
				WeekView2 page = registry.findHorizontalWeekView(calendar, weekStartsSunday);
				if (page == null) {
					page = new WeekView2(calendar, settings);
					page.setListener(registry);
				}
				page.setParent(parent);
				return page;
			}
			WeekView page = registry.findVerticalWeekView(calendar, weekStartsSunday);
			if (page == null) {
				page = new WeekView(calendar, settings);
				page.setListener(registry);
			}
			page.setParent(parent);
			return page;
		} else if (type == CalendarPage.CalendarType.Agenda) {
			// The agenda is always built new, never taken from the registry.
			AgendaView page = new AgendaView(calendar, settings, agendaScrollListener, agendaDragListener);
			page.setListener(registry);
			return page;
		}
		DayView page = registry.findDayView(calendar);
		if (page == null) {
			page = new DayView(settings, activity.appointmentListener, activity.refreshListener,
					activity.pressListener, activity);
			page.setDate(calendar);
			page.setListener(registry);
		}
		page.setParent(parent);
		return page;
	}

	private Calendar monthStart() {
		// Works on a copy, so the shown date keeps its day of month.
		Calendar c = CommonUtils.copyCalendar(calendar);
		CommonUtils.toMonthStart(c);
		return c;
	}

	/**
	 * Binds the page to the shown date and starts its loader.
	 */
	private void load(CalendarPage page) {
		if (page instanceof DayView) {
			page.getViewForDate(calendar);
			loadDayAsync((DayView) page);
		} else if (page instanceof MonthView) {
			MonthView monthView = (MonthView) page;
			monthView.getViewForDate(monthStart());
			monthView.task = new MonthLoadTask(monthView, settings);
			start(page, monthView.task);
		} else if (page instanceof WeekView2) {
			WeekView2 weekView = (WeekView2) page;
			weekView.getViewForDate(calendar);
			weekView.task = new HorizontalWeekLoader(weekView, settings);
			start(page, weekView.task);
		} else if (page instanceof WeekView) {
			WeekView weekView = (WeekView) page;
			weekView.getViewForDate(calendar);
			weekView.loadTask = new WeekLoadTask(weekView);
			start(page, weekView.loadTask);
		} else if (page instanceof AgendaView) {
			loadAgendaAsync((AgendaView) page);
		}
	}

	private void start(CalendarPage page, AsyncTask<Void, Object, Void> task) {
		// The page is active while its loader runs. WeekLoadTask clears this in onPostExecute.
		page.setActive(true);
		tasks.add(task);
		// An AsyncTask runs only once, so every load creates a new task.
		task.execute();
	}

	public void loadDayAsync(DayView dayView) {
		// The earlier day loader is cancelled only while it is still loading.
		if (dayView.loading && dayView.backgroundTask != null) {
			dayView.backgroundTask.cancel(true);
		}
		dayView.clearPending = false;
		dayView.setLoading(true);
		dayView.backgroundTask = new AgendaLoadTask(dayView, settings, activity.scrollListener, eventIds);
		start(dayView, dayView.backgroundTask);
	}

	public void loadAgendaAsync(AgendaView view) {
		if (view != null) {
			view.loadTask = new CalendarLoadTask(view, settings, CalendarLoadTask.LoadMode.INIT, 0);
			start(view, view.loadTask);
		}
	}

	// ------------------------------------------------------------------ refresh and stop

	public void refresh() {
		refreshView(true);
	}

	/**
	 * Loads the current page again; with refreshPanel the task panel too.
	 */
	public void refreshView(boolean refreshPanel) {
		if (currentView != null) {
			stopCurrentView();
			load(currentView);
			if (refreshPanel) {
				infoBar.setDate(calendar);
			}
		}
	}

	/**
	 * Ends the touch state of the current page (the touched cell, item and press time) and
	 * restores the backgrounds the touch changed. At the end of a gesture (endOfGesture) the page
	 * also moves back from where a swipe took it.
	 */
	public void refreshViews(boolean endOfGesture) {
		if (currentView instanceof DayView) {
			DayView dayView = (DayView) currentView;
			dayView.resetBackground();
			dayView.resetEditor();
			dayView.resetLastTouchTime();
			dayView.notifyChanged();
			dayView.resetBirthdayIcon();
		} else if (currentView instanceof WeekView2) {
			WeekView2 weekView = (WeekView2) currentView;
			weekView.updateDetailBackground();
			weekView.refreshDayBackgrounds();
			weekView.resetEditor();
			weekView.selectedView = null;
			weekView.resetLastTouchTime();
			weekView.notifyChanged();
		} else if (currentView instanceof WeekView) {
			WeekView weekView = (WeekView) currentView;
			weekView.refreshColors();
			weekView.selectedView = null;
			weekView.lastTouchTime = 0;
		} else if (currentView instanceof MonthView) {
			MonthView monthView = (MonthView) currentView;
			monthView.restoreSelection();
			monthView.selectedView = null;
			monthView.touchDownTime = 0;
		}
		if (endOfGesture && currentView != null) {
			currentView.getView().setTranslationX(0);
			currentView.getView().setTranslationY(0);
		}
	}

	public void stopAllViews() {
		for (AsyncTask<Void, Object, Void> task : tasks) {
			// Loaders check isCancelled, so cancelled ones stop publishing entries.
			task.cancel(true);
		}
		tasks.clear();
	}

	public void stopDayViews() {
		DayView dayView = getDayView();
		if (dayView != null && dayView.backgroundTask != null) {
			dayView.backgroundTask.cancel(true);
			// Removed so the list no longer holds the cancelled task.
			tasks.remove(dayView.backgroundTask);
		}
	}

	public void stopCurrentView() {
		// Cancels every loader, not only the current page's.
		stopAllViews();
	}

	public void pauseCurrentView() {
		if (currentView != null) {
			currentView.setActive(false);
		}
	}

	/**
	 * The date was set through getCalendar or setDateFields: the task panel follows it.
	 */
	public void updateDayViews() {
		infoBar.setDate(calendar);
	}

	/**
	 * Forgets the built pages, so the next page is built new.
	 */
	public void resetPages() {
		registry.clearViews();
	}

	// ------------------------------------------------------------------ swipes

	public void startTouch(float x, float y) {
		touchStartX = x;
		touchStartY = y;
	}

	/**
	 * While a swipe is under way the page follows the finger along the swipe's axis.
	 */
	public void onScroll(int dx, int dy, boolean scrolling) {
		if (scrolling && currentView != null) {
			// The page moves opposite to the scroll distance, following the finger.
			currentView.getView().setTranslationX(-dx);
			currentView.getView().setTranslationY(-dy);
		}
	}

	/**
	 * The finger left the screen: a swipe longer than a fifth of the page moves to the next or
	 * previous period (sideways) or view type (up or down).
	 */
	public void onTouchMove(float x, float y) {
		if (currentView != null) {
			// The page is put back in place first. A swipe that is too short leaves it where it
			// started.
			currentView.getView().setTranslationX(0);
			currentView.getView().setTranslationY(0);
		}
		// Start minus end: a positive dx means the finger moved left, which goes to the next
		// period.
		swipe(touchStartX - x, touchStartY - y);
	}

	private void swipe(float dx, float dy) {
		// The threshold is the larger of a fifth of the container and 40dp. For example, 1080 px
		// wide at density 3 gives max(216, 120) = 216 px.
		int minX = Math.max(container.getWidth() / 5, settings.dpToPx(40));
		int minY = Math.max(container.getHeight() / 5, settings.dpToPx(40));
		// The larger axis decides the swipe. Equal distances count as vertical.
		if (Math.abs(dx) > Math.abs(dy)) {
			if (Math.abs(dx) > minX) {
				movePeriod(dx > 0 ? 1 : -1);
			}
		} else if (Math.abs(dy) > minY) {
			moveViewType(dy > 0 ? 1 : -1);
		}
	}

	private void movePeriod(int step) {
		if (currentType == CalendarPage.CalendarType.Month) {
			calendar.add(Calendar.MONTH, step);
		} else if (currentType == CalendarPage.CalendarType.Week) {
			calendar.add(Calendar.DAY_OF_YEAR, 7 * step);
		} else if (currentType == CalendarPage.CalendarType.Day) {
			calendar.add(Calendar.DAY_OF_YEAR, step);
		} else {
			// The agenda has no period, so a sideways swipe changes the view type instead.
			moveViewType(step);
			return;
		}
		// Keeps the page's parent, so a day page reached by swiping still collapses to where it
		// was opened from.
		show(currentType, currentView != null ? currentView.getParent() : CalendarPage.ParentKind.p1);
	}

	private void moveViewType(int step) {
		List<CalendarPage.CalendarType> types = viewTypes();
		// If currentType is not in the list, indexOf gives -1: a step of 1 shows the first type
		// and a step of -1 does nothing. Nothing wraps past either end.
		int i = types.indexOf(currentType) + step;
		if (i >= 0 && i < types.size()) {
			show(types.get(i), CalendarPage.ParentKind.p1);
		}
	}

	// ------------------------------------------------------------------ new items from the adder

	/**
	 * The adder's text becomes an appointment of the default length on the shown day, starting
	 * at the current hour. Returns its row id.
	 */
	public String createAppointmentFromTitle(String title) {
		activity.appointmentTitle = title;
		activity.year = getYear();
		activity.month = getMonth();
		activity.day = getDayOfMonth();
		// The day comes from the shown date, the hour from now, and the minute is always 0.
		activity.hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		activity.minute = 0;
		// With calendar sync on, the appointment goes through addAppointment; otherwise
		// createAppointment.
		if (activity.isCalendarSyncEnabled) {
			return activity.addAppointment(false, true);
		}
		return activity.createAppointment(false);
	}

	/**
	 * Time for a goal or category (type "goal" or "category"): two hours on the shown day from the
	 * current hour, queued for sync. Returns its row id.
	 */
	public String createAssignedTimeEvent(String id, String type) {
		Calendar start = CommonUtils.copyCalendar(calendar);
		// The end is two hours after the start. Started at hour 23, it ends at 01:00 on the next
		// day, since add rolls the date.
		start.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		start.set(Calendar.MINUTE, 0);
		String from = CommonUtils.formatCalendar(start, "yyyy-MM-dd HH:mm:ss");
		start.add(Calendar.HOUR_OF_DAY, 2);
		String to = CommonUtils.formatCalendar(start, "yyyy-MM-dd HH:mm:ss");
		// Both times are formatted in local time and then passed through formatDateInGmt before
		// being stored.
		long rowId = settings.db.insertAssignedTime(id, CommonUtils.formatDateInGmt(from, "yyyy-MM-dd HH:mm:ss"),
				CommonUtils.formatDateInGmt(to, "yyyy-MM-dd HH:mm:ss"), type);
		String row = Long.toString(rowId);
		// Queued for cloud sync under the new row id.
		settings.appController.pushCloudChangeForId(row, CloudSync2.SyncTable.ASSIGNEDTIME);
		return row;
	}

	// ------------------------------------------------------------------ agenda

	/**
	 * Reaching the top of the agenda loads the two weeks before it, reaching the bottom the three
	 * weeks after it.
	 */
	ScrollListener agendaScrollListener = new ScrollListener() {

		@Override
		public void onScrollStart() {
			loadMore(CalendarLoadTask.LoadMode.TOP);
		}

		@Override
		public void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY) {
			// Called on every scroll change. Each call starts a new BOTTOM load from the current
			// scroll position.
			loadMore(CalendarLoadTask.LoadMode.BOTTOM);
		}

		private void loadMore(CalendarLoadTask.LoadMode mode) {
			// No more rows are loaded while the agenda's selected flag is set.
			if (agendaView != null && !agendaView.selected) {
				agendaView.loadTask = new CalendarLoadTask(agendaView, settings, mode, agendaView.scrollView.getScrollY());
				start(agendaView, agendaView.loadTask);
			}
		}
	};

	/**
	 * On the agenda a tap on a row opens its appointment (or occurrence) and a sideways swipe moves
	 * to the next or previous view type.
	 */
	DragListener agendaDragListener = new DragListener() {

		@Override
		public void onDrag(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				agendaStartX = event.getX();
				agendaStartY = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP && agendaView != null) {
				float dx = agendaStartX - event.getX();
				float dy = agendaStartY - event.getY();
				AgendaView view = agendaView;
				// Same threshold as swipe, but only sideways swipes count here.
				if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > Math.max(container.getWidth() / 5, settings.dpToPx(40))) {
					moveViewType(dx > 0 ? 1 : -1);
				} else if (Math.abs(dx) < settings.dpToPx(10) && Math.abs(dy) < settings.dpToPx(10)
						&& view.backgroundView != null) {
					openAgendaEntry(view);
				}
				// On every release the touched row's background is restored and the row forgotten.
				view.applyBackground();
				view.backgroundView = null;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL && agendaView != null) {
				agendaView.applyBackground();
				agendaView.backgroundView = null;
			}
		}
	};

	private void openAgendaEntry(AgendaView view) {
		// Loaders are cancelled before the editor opens.
		stopAllViews();
		// A scrollOffset of 3 opens the occurrence editor with the row's texts. Any other value
		// opens the appointment editor by header text.
		if (view.scrollOffset == 3) {
			activity.openEditOccurrence(view.headerText, view.timeText, view.locationText, view.noteText,
					view.colorText, view.reminderOffText, view.reminderOnText, view.startText, view.endText);
		} else {
			// The page loads again when the screen resumes after editing.
			activity.reloadOnResume = true;
			activity.openEditAppointment(view.headerText);
		}
	}

	// ------------------------------------------------------------------ vertical week entries

	/**
	 * Fills the seven day cells of the vertical week page with their appointments, one line each
	 * ("HH:mm title", all-day ones on a coloured strip).
	 */
	class WeekLoadTask extends AsyncTask<Void, Object, Void> {

		WeekView page;
		/**
		 * Colours are read when the task is built on the UI thread, not in the background.
		 */
		int textColor = Settings.getTextColor();
		int allDayColor = Settings.getThemeAccentColor();

		WeekLoadTask(WeekView page) {
			this.page = page;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Cancellation is checked before each day, so a cancelled load stops between days.
			for (int i = 0; i < page.dayDates.length && !isCancelled(); i++) {
				Calendar day = Calendar.getInstance();
				day.set(Calendar.YEAR, page.dayDates[i][0]);
				day.set(Calendar.DAY_OF_YEAR, page.dayDates[i][1]);
				AppointmentListBuilder builder = new AppointmentListBuilder(settings.db, settings.activity,
						CalendarPage.CalendarType.Week);
				builder.setAllowedIds(eventIds);
				builder.loadDay(day, settings.useCursor);
				for (TaskItem entry : builder.getEntries()) {
					String time = entry.allDay ? "" : settings.use12HourClock ? CommonUtils.formatTimeTo12Hour(entry.startTime)
							: entry.startTime;
					// Publishes (cell index, text, all-day). For all-day entries the time is empty
					// and trim removes the leading space.
					publishProgress(Integer.valueOf(i), (time + " " + entry.taskTitle).trim(), Boolean.valueOf(entry.allDay));
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Lines arriving after a cancel are dropped, so a reloading page gets no old entries.
			if (isCancelled()) {
				return;
			}
			ViewGroup cell = page.rows.get((Integer) values[0]);
			TextView line = new TextView(settings.activity);
			line.setText((String) values[1]);
			line.setSingleLine();
			line.setEllipsize(TextUtils.TruncateAt.END);
			line.setTypeface(settings.primaryFont);
			line.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.prefs.getFontSize(Settings.FontSizeTarget.Weekly));
			line.setPadding(settings.pxFor3Min, 0, settings.pxFor3Min, 0);
			if ((Boolean) values[2]) {
				line.setBackgroundColor(allDayColor);
				// White text on a dark all-day colour, the normal text colour otherwise.
				line.setTextColor(CommonUtils.isDarkColorInt(allDayColor) ? 0xFFFFFFFF : textColor);
			} else {
				line.setTextColor(textColor);
			}
			cell.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		@Override
		protected void onPostExecute(Void result) {
			// On cancel AsyncTask calls onCancelled instead, so this does not run.
			page.setActive(false);
		}
	}

}
