/*
 * Builds the diary's scrolling list of day views one window of days at a time, filling each day
 * with its diary entries, the notes, contacts, attachments and locations linked to them, and rows
 * for active progress reports. doInBackground picks a millisecond range from the load mode and the
 * bounds kept in diaryState, loadData queries the database, and reloadDays creates one DayItem per
 * day, assigns rows to it and builds its views. Finished day views reach the UI thread through
 * publishProgress and onProgressUpdate, and onPostExecute restores or sets the scroll position.
 * diaryState is shared between successive loaders: it carries the loaded range bounds, the scroll
 * anchor and the tap listener. The static sizes, colours and layout params are set only by
 * initFromSettings, so the static helpers such as createProgressRow read whatever the last
 * constructed loader stored there.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal.AgendaView;
import com.selnevik.egoTimer.Cal.DatePoint;
import com.selnevik.egoTimer.Cal.DayCell;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.Models.RowData;
import com.selnevik.egoTimer.ProgressReport.ProgressItem;
import com.selnevik.egoTimer.ProgressReport.ProgressReportItem;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.ObservableScrollViewMini;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An AsyncTask with no inputs, progress values that are always LinearLayout day views, and no
 * result; like any AsyncTask, each instance can be executed once, so every page of days needs a
 * new loader.
 */
@SuppressWarnings("ConstantConditions")
public class DayListLoader extends AsyncTask<Void, Object, Void> {
	/**
	 * Shared with the next loaders: rowId holds the earliest loaded time in millis and startTime
	 * the latest, entryView and entryIndex hold the scroll anchor, and listener receives taps.
	 */
	private Diary.LoadState diaryState;
	/**
	 * Only the second constructor sets the target day; with the first constructor both stay 0.
	 */
	int targetDayOfYear;
	int targetYear;
	/**
	 * Captured in initFromSettings; isToday compares each day against these to pick the
	 * highlighted background.
	 */
	int todayDayOfYear;
	int todayYear;
	/**
	 * Copied from the useHebrewCalendar preference and passed to the progress item date methods.
	 */
	boolean useSpecialFlag = false;
	ObservableScrollViewMini scrollView;
	EgoTimerDatabase database;
	AppController egoApp;
	/**
	 * Converts the fixed sizes in initFromSettings to pixels through ViewHelpers.scaleToPixels.
	 */
	float scaleFactor;
	List<DayItem> days = new ArrayList<DayItem>();
	Activity activity;
	LinearLayout container;
	
	/**
	 * Stays null unless the progress report preference is on; loadData fills both lists only in
	 * that case.
	 */
	List<ProgressReportItem> progressReports;
	List<ProgressItem> allProgressEntries;

	AppPrefs prefs;

	/**
	 * Lookup list for sticker icons, matched by entry id in buildItemText; null means no stickers
	 * are drawn.
	 */
	List<ListPosition> notes;

	/**
	 * One buffer handed to every DayItem created by this loader.
	 */
	StringBuffer buffer = new StringBuffer();

	/**
	 * Static and set from isTablet on each construction; it selects the larger text sizes in every
	 * view factory, static ones included.
	 */
	static boolean largeText = false;

	private static int dayBgRes;

	public void setNotes(List<ListPosition> notes) {
		this.notes = notes;
	}
	
	/**
	 * Pixel sizes computed in initFromSettings; for example scrollStep is 150 scaled units, and
	 * paddingSize 5, used for most margins and paddings.
	 */
	static int separatorHeight;
	static int paddingSize;
	static int progressRowHeight;
	static int scrollStep;

	/**
	 * A single static params object shared by every row, entry group and day layout that uses it,
	 * so changing its margins affects all of them.
	 */
	static LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	int itemTextColor;


	private static int dayTextColor;

	private static int dividerBgRes;

	private static int itemsBgRes;

	private static int selectedDayBgRes;

	/**
	 * Created only under the dark theme, which is also the only case in which createDivider is
	 * called.
	 */
	LinearLayout.LayoutParams separatorParams;

	LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Label ids are base plus the day's columnIndex; columnIndex starts at 2, so the first day's
	 * labels get ids 102 and 5002.
	 */
	static private int headerIdBase = 100;
	static private int bodyIdBase = 5000;

	private static int gradientBgRes = R.drawable.black_white_gradient3;

	/**
	 * The millisecond bounds of the current load, set by one of the three range methods in
	 * doInBackground before any query runs.
	 */
	private long rangeStartMillis = 0;
	private long rangeEndMillis = 0;

	private static long forwardRangeMillis = 21 * 24 * 60 * 60 * 1000L; // 3
																		// weeks
	private static long backwardRangeMillis = 21 * 24 * 60 * 60 * 1000L;
	private static long initForwardMillis = 7 * 24 * 60 * 60 * 1000L; // 1 week

	private LoadMode loadMode = LoadMode.INIT;

	LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(0,
			LinearLayout.LayoutParams.MATCH_PARENT, 19f);

	LinearLayout.LayoutParams checkLayout = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private LayoutInflater inflater;

	/**
	 * INIT empties the container and builds around the target day; TOP and BOTTOM extend an
	 * existing list.
	 */
	public enum LoadMode {
		INIT,
		TOP, // Scrolls upwards - load day entries backwards
		BOTTOM
		// Scrolls downwards - load day entries forwards
	}

	/**
	 * Loader for a mode given by the caller; the target day stays 0 here. INIT empties the
	 * container, while TOP and BOTTOM record the scroll anchor before any new view is added.
	 */
	public DayListLoader(Activity act, EgoTimerDatabase database,
						 AppController egoApp, ObservableScrollViewMini scrollView,
						 LinearLayout container, LoadMode loadMode, float scaleFactor, Diary.LoadState diaryState) {
		this.container = container;
		this.loadMode = loadMode;

		activity = act;
		this.scaleFactor = scaleFactor;
		this.scrollView = scrollView;
		this.egoApp = egoApp;
		this.database = database;
		this.diaryState = diaryState;

		
		// Must follow the field assignments, since it reads activity and scaleFactor.
		initFromSettings();

		if (loadMode == LoadMode.INIT) {
			container.removeAllViews();
		} else
			saveScrollAnchor();
	}
	
	/**
	 * Reads preferences and theme Settings, converts sizes to pixels and sets margins; static
	 * fields are overwritten by every construction.
	 */
	private void initFromSettings() {
		prefs = new AppPrefs(activity);
		largeText = prefs.isTablet();
		inflater = LayoutInflater.from(activity);

		separatorHeight = ViewHelpers.scaleToPixels(scaleFactor, 3);
		paddingSize = ViewHelpers.scaleToPixels(scaleFactor, 5);
		progressRowHeight = ViewHelpers.scaleToPixels(scaleFactor, 10);
		scrollStep = ViewHelpers.scaleToPixels(scaleFactor, 150);
		useSpecialFlag = prefs.useHebrewCalendar();

		dayBgRes = Settings.getDayBackground();
		selectedDayBgRes = Settings.getSelectedDayBackground();
		itemsBgRes = Settings.getDayItemsBackground();
		dayTextColor = Settings.getDayTextColor();
		dividerBgRes = Settings.getDividerBackground();
		itemTextColor = Settings.getItemTextColor();

		// Under the dark theme the later setMargins call replaces all four margins, so headers end
		// up with side margins and no bottom margin.
		headerParams.setMargins(0, 0, 0, paddingSize);
		rowParams.setMargins(0, paddingSize, 0, paddingSize);
		if (Settings.isDarkTheme()) {
			dayParams.setMargins(paddingSize, 0, paddingSize, paddingSize);
		} else {
			dayParams.setMargins(0, 0, 0, paddingSize);
		}
		if (Settings.isDarkTheme()) {
			separatorParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight);
			headerParams.setMargins(paddingSize, 0, paddingSize, 0);
		}
		// Reapplied on every construction because fullWidthParams is static and shared.
		fullWidthParams.setMargins(0, 0, 0, paddingSize);

		// Uses the device's current date and time zone.
		Calendar today = Calendar.getInstance();
		todayYear = today.get(Calendar.YEAR);
		todayDayOfYear = today.get(Calendar.DAY_OF_YEAR);
	}


	/**
	 * Loader that jumps to a target day: always INIT, and the emptied container stays invisible
	 * until onPostExecute shows it and starts scrolling.
	 */
	public DayListLoader(int targetDayOfYear, int targetYear, Activity act, EgoTimerDatabase database, AppController egoApp,
						 ObservableScrollViewMini scrollView, LinearLayout container, float scaleFactor, Diary.LoadState diaryState) {
		this.container = container;
		loadMode = LoadMode.INIT;
		activity = act;
		this.scaleFactor = scaleFactor;
		this.scrollView = scrollView;
		this.egoApp = egoApp;
		this.database = database;
		this.targetDayOfYear = targetDayOfYear;
		this.targetYear = targetYear;
		this.diaryState = diaryState;
		
		initFromSettings();

		container.removeAllViews();
		container.setVisibility(View.INVISIBLE);
		
	}


	/**
	 * Runs off the UI thread; the range must be set before loadData, because every query and the
	 * day list are built from rangeStartMillis and rangeEndMillis.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		if (loadMode == LoadMode.INIT) {
			setRangeAroundTarget();
		} else if (loadMode == LoadMode.TOP) {
			shiftRangeBackward();
		} else if (loadMode == LoadMode.BOTTOM) {
			shiftRangeForward();
		}

		loadData();

		return null;
	}

	/**
	 * Runs on the UI thread after every day view has been published, so the scroll targets already
	 * exist in the container.
	 */
	@Override
	protected void onPostExecute(Void result) {
		container.setVisibility(View.VISIBLE);
		if (loadMode == LoadMode.INIT) {
			scrollToTargetDay();
		} else if (loadMode == LoadMode.BOTTOM) {
			restoreScrollPosition();
		} else if (loadMode == LoadMode.TOP) {
			restoreTopPosition();
		}
	}


	/**
	 * Runs on the UI thread for each publishProgress call; a TOP load publishes one container
	 * holding all its days, inserted at index 0, while other modes append each day in order and
	 * fade it in over 300 ms.
	 */
	@Override
	protected void onProgressUpdate(Object... values) {
		LinearLayout dayView = (LinearLayout) values[0];
		// Views published before cancelling but delivered afterwards are dropped here.
		if (isCancelled()) {
			return;
		}
		
		if (loadMode == LoadMode.TOP) {
			container.addView(dayView, 0);
		} else {
			container.addView(dayView);
		}

		AnimationHelper.fadeIn(dayView, 300);
	}

	/**
	 * Order matters: allProgressEntries must be filled before reloadDays, because assignEntries
	 * reads it when the preference is on.
	 */
	private void loadData() {
		final List<RowData> entries = loadDiaryEntries();

		if (prefs.isUseProgressReports()) {
			progressReports = loadProgressReports(database, true);
			ErrorReporter.logError("progressReports size "
					+ progressReports.size());
			allProgressEntries = new ArrayList<ProgressItem>();

			for (ProgressReportItem item : progressReports) {
				List<ProgressItem> entriesList = loadProgressEntries(item);
				allProgressEntries.addAll(entriesList);
			}
		}

		reloadDays(entries);

	}

	/**
	 * For TOP, remembers the current first child so restoreTopPosition can scroll back to it after
	 * the new days are placed above; for BOTTOM, remembers the scroll offset in pixels. With an
	 * empty container entryView stays null and entryIndex keeps its old value.
	 */
	private void saveScrollAnchor() {
		diaryState.entryView = null;
		if (container.getChildCount() > 0) {
			try {

				if (loadMode == LoadMode.TOP) {
					diaryState.entryView = container.getChildAt(0);

				} else if (loadMode == LoadMode.BOTTOM) {
					diaryState.entryIndex = scrollView.getScrollY();
				}
			} catch (Exception e) {
				diaryState.entryView = null;
				e.printStackTrace();
			}

		}
	}

	/**
	 * Starts one day after the last loaded end and spans 21 days; for example, with startTime at T
	 * the range is T plus 1 day to T plus 22 days, and startTime becomes T plus 22 days for the
	 * next forward load.
	 */
	private void shiftRangeForward() {
		rangeStartMillis = diaryState.startTime + 24 * 60 * 60 * 1000L;
		rangeEndMillis = rangeStartMillis + forwardRangeMillis;
		diaryState.startTime = rangeEndMillis;
	}

	/**
	 * rowId holds the earliest loaded time in millis; with rowId at S the range runs from S minus
	 * 14 days to S minus 1 day, and rowId moves to S minus 14 days.
	 */
	private void shiftRangeBackward() {
		long loadedStart = diaryState.rowId;
		rangeEndMillis = loadedStart - 1 * 24 * 60 * 60 * 1000L;
		rangeStartMillis = loadedStart - 14 * 24 * 60 * 60 * 1000L;
		diaryState.rowId = rangeStartMillis;
	}

	/**
	 * The Calendar keeps the current time of day with the target's year and day of year, and both
	 * diaryState bounds are seeded here so later TOP and BOTTOM loads continue from this window.
	 */
	private void setRangeAroundTarget() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, targetYear);
		c.set(Calendar.DAY_OF_YEAR, targetDayOfYear);

		long targetDate = c.getTimeInMillis();

		rangeStartMillis = targetDate - backwardRangeMillis;
		rangeEndMillis = targetDate + initForwardMillis;
		diaryState.rowId = rangeStartMillis;
		diaryState.startTime = rangeEndMillis;
	}


	/**
	 * The days must exist before entries are assigned, and assigned before views are built from
	 * them.
	 */
	private void reloadDays(List<RowData> entries) {
		days = createDayList();
		assignEntries(entries);
		populateDays();
	}

	/**
	 * Starts at midnight of the range's first day and adds days while still before rangeEndMillis,
	 * which keeps its time of day; an INIT range therefore usually gives 29 days: 21 before the
	 * target, the target and 7 after. dayCount starts at 1 and is raised before use, so column
	 * indexes start at 2 and at most 1998 days are created.
	 */
	private List<DayItem> createDayList() {
		days = new ArrayList<DayItem>();
		Calendar calBeginning = Calendar.getInstance();
		calBeginning.setTimeInMillis(rangeStartMillis);
		CommonUtils.setStartOfDay(calBeginning);

		Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeInMillis(rangeEndMillis);

		int dayCount = 1;
		
		while (calBeginning.before(calEnd) && dayCount < 2000) {
			dayCount++;
			DayItem day = new DayItem(calBeginning, dayCount, egoApp, buffer);

			days.add(day);

			//Add one day
			calBeginning.add(Calendar.DAY_OF_YEAR, 1);
		}

		return days;
	}

	/**
	 * A DayCell with per-day lists of diary rows and progress entries, filled by assignEntries.
	 */
	class DayItem extends DayCell {

		public DayItem(Calendar time, int columnIndex, AppController egoApp, StringBuffer buffer) {
			super(time, columnIndex, egoApp, buffer);

		}

		public List<RowData> entries = new ArrayList<RowData>();
		List<ProgressItem> progressEntries = new ArrayList<ProgressItem>();

	}

	/**
	 * Builds each day's view, adds its entries and progress rows, then hands it to the UI. TOP
	 * loads collect every day in one container published at the end; publishing each day at index
	 * 0 would stack them in reverse order.
	 */
	private void populateDays() {

		LinearLayout topContainer = null;
		if (loadMode == LoadMode.TOP) {
			topContainer = createTopContainer();
		}
		for (DayItem day : days) {
			// Checked once per day; after cancelling nothing more is published, so onPostExecute
			// is not called either.
			if (isCancelled())
				return;

			LinearLayout dayView = createDayView(day);

			// 3425 is the id createDayLayout gives every entry layout; each day view holds one, so
			// the lookup finds that day's own.
			LinearLayout entryGroup = (LinearLayout) dayView
					.findViewById(3425);

			for (RowData entry : day.entries) {

				fillEntryGroup(entryGroup, entry, day, activity, database,
						egoApp, inflater, diaryState.listener, itemTextColor);
			}

			// Progress rows are left out for days in the same week as the target day.
			if (day != null && !day.isInWeek(targetYear, targetDayOfYear)) {
				if (progressReports != null) {

					for (ProgressReportItem item : progressReports) {
						if (item == null)
							continue;

						ProgressItem p = findProgressEntry(day, item);
						if (p != null) {

							// Checkbox entries are shown only when checked is "true"; percentage
							// and number entries are hidden only when their string is exactly "0",
							// so "0.0" would still show; other types always show.
							boolean do_Add = true;

							if (item.type
									.equals(ProgressReportItem.TYPE_CHECKBOX)) {
								if (p.checked.equals("true"))
									do_Add = true;
								else
									do_Add = false;
							} else if (item.type
									.equals(ProgressReportItem.TYPE_PERCENTAGE)) {
								if (p.percent.equals("0"))
									do_Add = false;
							} else if (item.type
									.equals(ProgressReportItem.TYPE_NUMBER)) {
								if (p.value.equals("0"))
									do_Add = false;
							}

							if (do_Add) {

								// Built without a touch listener and without creating missing
								// values, since setItem is false.
								LinearLayout progressReport = createProgressRow(
										activity, egoApp, database,
										itemTextColor, item, p, false,
										false, null, useSpecialFlag,
										day.year, day.dayOfYear);
								entryGroup.addView(progressReport);
							}
						} else
							ErrorReporter.logError("ITEM IS NULL ");
					}
				}
			}

			// INIT and BOTTOM publish each day as soon as it is built, so days appear one by one.
			if (loadMode == LoadMode.INIT || loadMode == LoadMode.BOTTOM) {
				publishProgress(dayView);
			} else if (loadMode == LoadMode.TOP) {
				topContainer.addView(dayView, rowParams);
			}

		}

		if (loadMode == LoadMode.TOP) {
			publishProgress(topContainer);
		}
	}

	/**
	 * Adds the entry's title, its note and then its linked items to the day's entry layout.
	 * createEntryGroup runs before the selected check because it sets selected when links exist,
	 * and the separator between text and links depends on that.
	 */
	public LinearLayout fillEntryGroup(LinearLayout entryGroup,
			final RowData entry, DayItem day, Context context,
			EgoTimerDatabase database, AppController egoApp,
			LayoutInflater inflater, ResultListener callback, int color) {

		// Overwritten for each entry, so with several entries the tag holds the last entry's id.
		entryGroup.setTag(entry.title);

		TextView txtStatus = createTitleView(entry, context);

		entryGroup.addView(txtStatus);

		TextView noteText = createBodyView(entry, context, itemTextColor);
		entryGroup.addView(noteText);

		LinearLayout attachments = createEntryGroup(entry, context, database,
				egoApp, inflater, callback, color);
		if (entry.selected) {
			if (CommonUtils.isNotEmpty(entry.status)
					|| CommonUtils.isNotEmpty(entry.note)) {
				View separator = createSeparator(context);
				entryGroup.addView(separator);
			}
		}
		entryGroup.addView(attachments);

		return entryGroup;
	}

	/**
	 * Hidden with GONE when the note is empty, but still added so the layout order stays fixed.
	 */
	private static TextView createBodyView(RowData entry, Context context,
			int itemTextColor) {
		TextView noteText = new TextView(context);
		
		if (!CommonUtils.isNotEmpty(entry.note)) noteText.setVisibility(View.GONE);
		noteText.setText(entry.note);
		noteText.setId(584976);
		noteText.setTextColor(itemTextColor);
		noteText.setTypeface(ViewHelpers.getRobotoMedium(context));
		noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeText ? 16 : 14);
		return noteText;
	}

	/**
	 * A one-pixel-high full-width strip drawn with the gradient background.
	 */
	private static View createSeparator(Context context) {
		LinearLayout separator = new LinearLayout(context);
		LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		separator.setLayoutParams(itemLp);
		separator.setBackgroundResource(gradientBgRes);

		return separator;
	}

	/**
	 * Hidden when the status is empty or equals one fixed string value.
	 */
	private TextView createTitleView(RowData entry, Context context) {
		TextView txtStatus = new TextView(context);
		if (!CommonUtils.isNotEmpty(entry.status)
					|| entry.status.equals("ww95lg**{f3957g121")) txtStatus.setVisibility(View.GONE);

		SpannableString span = buildItemText(entry, txtStatus);
		txtStatus.setText(span);
		txtStatus.setId(584976);
		txtStatus.setTextColor(itemTextColor);
		txtStatus.setTypeface(ViewHelpers.getRobotoBold(context));
		txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeText ? 20 : 16);
		return txtStatus;
	}

	/**
	 * When the notes list has a sticker for this entry id, three spaces are put before the status
	 * and the image covers the first two, leaving one space before the text; for "Run" the string
	 * is three spaces then "Run". The icon is a square of the view's current line height minus 2
	 * pixels.
	 */
	private SpannableString buildItemText(RowData entry, TextView txtStatus) {
		ListPosition sticker = null;
		if (notes != null)
			sticker = StickerPicker.findStickerInList(notes, entry.title,
					"notes");
		String prefix = "";
		if (sticker != null) {
			prefix = CommonUtils.repeatSpaces(3);
		}
		SpannableString span = new SpannableString(prefix + entry.status);
		if (sticker != null) {
			int iStickyIndex = sticker.pickIndex(Settings.isDarkTheme());
			Drawable icon = activity.getResources().getDrawable(
						iStickyIndex);
			int lineHeight = txtStatus.getLineHeight();
			icon.setBounds(0, 0, lineHeight - 2, lineHeight - 2);
			ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
			// The first two characters of the prefix are replaced by the sticker image.
			span.setSpan(imageSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		}
		return span;
	}

	/**
	 * Appends notes, contacts, attachments and locations in that order and sums their row counts;
	 * any count above zero sets selected to true, and nothing here sets it back to false.
	 */
	private static LinearLayout createEntryGroup(RowData entry, Context context,
			EgoTimerDatabase database, AppController egoApp,
			LayoutInflater inflater, ResultListener callback, int color) {
		LinearLayout entryGroup = new LinearLayout(context);
		entryGroup.setOrientation(LinearLayout.VERTICAL);

		entryGroup.setPadding(0, paddingSize, 0, 0);
		entryGroup.setGravity(Gravity.LEFT);
		entryGroup.setLayoutParams(fullWidthParams);

		int numberOfAttachments = 0;
		numberOfAttachments += addNotes(entry.title, entryGroup, database, egoApp,
				inflater, callback, entry, color);
		numberOfAttachments += addContacts(entry.title, entryGroup, database, egoApp,
				inflater, callback, entry, color);
		numberOfAttachments += addAttachments(entry.title, entryGroup, database,
				egoApp, inflater, callback, entry, color);
		numberOfAttachments += addLocations(entry.title, entryGroup, database,
				egoApp, inflater, callback, entry, color);

		if (numberOfAttachments > 0) {
			entry.selected = true;
		}

		return entryGroup;
	}

	/**
	 * Adds one attachment row per cursor row, reading from the cursor's position as returned;
	 * returns the row count, or 0 when the cursor is null.
	 */
	private static int addAttachments(String id, ViewGroup viewGroup,
			EgoTimerDatabase database, AppController egoApp,
			LayoutInflater inflater, ResultListener callback,
			RowData entry, int color) {

		int counter = 0;

		Cursor cursor = database.getAttachments(id,
					"type_diary");
		if (cursor != null) {
			counter = cursor.getCount();
			while (!cursor.isAfterLast()) {
				String title = cursor.getString(cursor
							.getColumnIndex("title"));
				addAttachmentView(viewGroup, title,
						R.drawable.edit_icon_attachments_tinyicon, id,
						"ass_attachments", egoApp, inflater, callback, entry, color);

				cursor.moveToNext();
			}
			cursor.close();
		}

		return counter;
	}

	/**
	 * Same pattern as addAttachments, over the location rows with the location icon.
	 */
	private static int addLocations(String id, ViewGroup viewGroup,
			EgoTimerDatabase database, AppController egoApp,
			LayoutInflater inflater, ResultListener callback,
			RowData entry, int color) {
		int counter = 0;
		Cursor cursor = database.getLocations(id,
					"type_diary");

		if (cursor != null) {
			counter = cursor.getCount();
			while (!cursor.isAfterLast()) {
				String title = cursor.getString(cursor
							.getColumnIndex("title"));

				addAttachmentView(viewGroup, title,
						R.drawable.edit_icon_location_tinyicon, id,
						"ass_location", egoApp, inflater, callback, entry, color);

				cursor.moveToNext();
			}
			cursor.close();
		}

		return counter;
	}

	/**
	 * Same pattern as addAttachments, over the contact rows with the contact icon.
	 */
	private static int addContacts(String id, ViewGroup viewGroup,
			EgoTimerDatabase database, AppController egoApp,
			LayoutInflater inflater, ResultListener callback,
			RowData entry, int color) {
		int counter = 0;
		Cursor cursor = database.getContacts(id,
					"type_diary");

		if (cursor != null) {
			counter = cursor.getCount();

			while (!cursor.isAfterLast()) {
				String title = cursor.getString(cursor
							.getColumnIndex("title"));

				addAttachmentView(viewGroup, title,
						R.drawable.edit_icon_contact_tinyicon, id,
						"ass_contacts", egoApp, inflater, callback, entry, color);

				cursor.moveToNext();
			}
			cursor.close();
		}

		return counter;
	}

	/**
	 * Same pattern as addAttachments, over the note rows with the note icon.
	 */
	private static int addNotes(String id, ViewGroup viewGroup,
			EgoTimerDatabase database, AppController egoApp,
			LayoutInflater inflater, ResultListener callback,
			RowData entry, int color) {

		int counter = 0;
		Cursor notes = database.getNotes(id,
					"type_diary");
		if (notes != null) {
			counter = notes.getCount();

			while (!notes.isAfterLast()) {
				String title = notes.getString(notes
							.getColumnIndex("title"));

				addAttachmentView(viewGroup, title,
						R.drawable.edit_icon_note_tinyicon, id,
						"ass_notes", egoApp, inflater, callback, entry, color);

				notes.moveToNext();
			}
			notes.close();
		}

		return counter;
	}

	/**
	 * Inflates one small row with the given title, colour and icon and appends it to the group.
	 */
	private static void addAttachmentView(ViewGroup viewGroup, String title,
			int iconRes, String rowId, String table, AppController egoApp,
			LayoutInflater inflater, final ResultListener callback, final RowData entry, int color) {
		View itemView = inflater.inflate(
					R.layout.list_item_task_attachments, null);
		final TextView titleView = (TextView) itemView
					.findViewById(R.id.txtTitle);
		titleView.setText(title);
		titleView.setTextColor(color);
		ImageView imgView = (ImageView) itemView.findViewById(R.id.img);

		imgView.setImageResource(iconRes);
		viewGroup.addView(itemView);

	}

	/**
	 * Returns the first of the day's progress entries whose key, read from the "parent" column,
	 * equals the report's id, or null when none matches.
	 */
	private ProgressItem findProgressEntry(DayItem day, ProgressReportItem item) {
		for (ProgressItem p : day.progressEntries) {
			if (p.key.equals(item.itemId))
				return p;
		}
		return null;
	}

	/**
	 * The range covers its first and last day whole, and its ends are formatted in the local time
	 * zone. Diary entries use UTC instead.
	 */
	private List<ProgressItem> loadProgressEntries(ProgressReportItem item) {

		// One Calendar is reused for both ends of the range.
		Calendar rangeStart = Calendar.getInstance();
		rangeStart.setTimeInMillis(rangeStartMillis);
		CommonUtils.setStartOfDay(rangeStart);

		String start = CommonUtils.formatCalendar(rangeStart,
					"yyyy-MM-dd HH:mm:ss");

		rangeStart.setTimeInMillis(rangeEndMillis);
		CommonUtils.setEndOfDay(rangeStart);

		String end = CommonUtils.formatCalendar(rangeStart, "yyyy-MM-dd HH:mm:ss");

		List<ProgressItem> progressEntries = new ArrayList<ProgressItem>();

		Cursor cursor = database.getProgressItems(item.itemId, start, end);

		// A null cursor gives an empty list, so the report then contributes no rows.
		if (cursor == null)
			return progressEntries;

		while (!cursor.isAfterLast()) {

			// Starts from the report's defaults, then each field is overwritten from the matching
			// column.
			ProgressItem progressEntry = ProgressItem.create(item);

			progressEntry.rowId = cursor.getString(cursor
						.getColumnIndex("_id"));
			progressEntry.text = cursor.getString(cursor
						.getColumnIndex("title"));

			progressEntry.key = cursor.getString(cursor
						.getColumnIndex("parent"));
			progressEntry.type = cursor.getString(cursor
						.getColumnIndex("type"));
			progressEntry.dateText = cursor.getString(cursor
						.getColumnIndex("dateGT"));

			progressEntry.state = cursor.getString(cursor
						.getColumnIndex("status"));
			progressEntry.checked = cursor.getString(cursor
						.getColumnIndex("success"));

			progressEntry.percent = cursor.getString(cursor
						.getColumnIndex("percent"));

			progressEntry.value = cursor.getString(cursor
						.getColumnIndex("action_number"));


			progressEntry.updateDateFields(egoApp, item, useSpecialFlag);

			progressEntries.add(progressEntry);

			cursor.moveToNext();
		}
		cursor.close();

		return progressEntries;
	}

	/**
	 * Reads every progress report and keeps those for which isActive holds. With filterInactive
	 * true, reports with the nonspecific interval are dropped as well, and isActive is not even
	 * called for them. Parent titles are loaded only for kept reports; a null cursor gives an
	 * empty list.
	 */
	public static List<ProgressReportItem> loadProgressReports(
			EgoTimerDatabase database, boolean filterInactive) {

		List<ProgressReportItem> reports = new ArrayList<ProgressReportItem>();

		Cursor cursor = database.getProgressReports();

		if (cursor == null)
			return reports;

		while (!cursor.isAfterLast()) {

			ProgressReportItem item = new ProgressReportItem();
			item.itemId = cursor.getString(cursor
						.getColumnIndex("_id"));
			item.type = cursor.getString(cursor
						.getColumnIndex("type"));
			item.body = cursor.getString(cursor
						.getColumnIndex("body"));
			item.actionType = cursor.getString(cursor
						.getColumnIndex("action_type"));
			item.actionInterval = cursor.getString(cursor
						.getColumnIndex("action_interval"));
			item.actionLimit = cursor.getString(cursor
						.getColumnIndex("action_limit"));

			item.startDate = cursor.getString(cursor
						.getColumnIndex("start_date"));
			item.parseStartDate();

			item.parent = cursor.getString(cursor
						.getColumnIndex("parent"));
			item.parentType = cursor.getString(cursor
						.getColumnIndex("parent_type"));

			boolean active = (!filterInactive
					|| !item.actionInterval.equals(ProgressReportItem.INTERVAL_NONSPECIFIC)) && item
					.isActive(database);

			if (active) {
				item.loadParentTitle(database);
				reports.add(item);
			}
			cursor.moveToNext();
		}
		cursor.close();

		return reports;
	}

	/**
	 * Scrolls the list to the target day, then 800 ms later scrolls smoothly back up by scrollStep
	 * pixels, leaving some content above the target day in view.
	 */
	private void scrollToTargetDay() {

		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, targetYear);
		date.set(Calendar.DAY_OF_YEAR, targetDayOfYear);
		AgendaView.scrollToDay(container, scrollView, date, true);

		// Created on the UI thread inside onPostExecute, so it posts to the main looper.
		Handler mainHandler = new Handler();

		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollBy(0, scrollStep*-1);
			}
		}, 800);

	}

	/**
	 * Posted so it runs after the views just appended have been laid out, returning to the offset
	 * saved in saveScrollAnchor.
	 */
	private void restoreScrollPosition() {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, diaryState.entryIndex);
			}
		});
	}

	/**
	 * Scrolls back to the former first child once layout finishes; prepending the new days pushed
	 * it down by the new container's height.
	 */
	private void restoreTopPosition() {
		AgendaView.scrollToViewOnLayout(scrollView, scrollView,
					diaryState.entryView,
				false);
	}

	/**
	 * Compares every diary row with every day, so the cost grows with days times rows. The early
	 * return is needed because allProgressEntries is only created when the preference is on.
	 */
	private void assignEntries(List<RowData> entries) {

		for (DayItem day : days) {

			for (RowData entry : entries) {
				if (isInDay(entry, day.year, day.dayOfYear)) {
					day.entries.add(entry);
				}
			}
		}

		if (!prefs.isUseProgressReports())
			return;

		for (DayItem day : days) {
			addProgressEntries(day);
		}

	}

	/**
	 * Adds every loaded progress entry whose year and day of year match this day.
	 */
	private void addProgressEntries(DayItem day) {
		for (ProgressItem entry : allProgressEntries) {
			if (day.matchesYearDay(entry.year, entry.dayOfYear)) {
				day.progressEntries.add(entry);
			}
		}
	}

	/**
	 * Reads the day of year that loadDiaryEntries stored in minWidth and the year stored in
	 * maxWidth.
	 */
	private boolean isInDay(RowData entry, int year, int dayOfYear) {
		return dayOfYear == entry.minWidth && year <= entry.maxWidth;
	}

	/**
	 * If the task is cancelled, the loop stops and the rows read so far are returned. The query
	 * range runs from the start of its first day to the end of its last day, as the day list does,
	 * and is formatted in UTC. Each row's date is then converted from UTC before its year and day
	 * of year are taken.
	 */
	private List<RowData> loadDiaryEntries() {

		// Same day-aligned range as createDayList, so every built day can get its rows.
		List<RowData> rows = new ArrayList<RowData>();
		Calendar rangeDay = Calendar.getInstance();
		rangeDay.setTimeInMillis(rangeStartMillis);
		CommonUtils.setStartOfDay(rangeDay);
		String start = CommonUtils.formatMillisUtc(rangeDay.getTimeInMillis(),
					"yyyy-MM-dd HH:mm:ss");

		rangeDay.setTimeInMillis(rangeEndMillis);
		CommonUtils.setEndOfDay(rangeDay);
		String end = CommonUtils.formatMillisUtc(rangeDay.getTimeInMillis(),
					"yyyy-MM-dd HH:mm:ss");

		Cursor items = database.getNotesByTypeAndDate(
					"type_diary", start, end);

		if (items != null) {
			// Column indexes are looked up once, before the loop.
			int idIndex = items.getColumnIndex("_id");
			int statusIndex = items.getColumnIndex("title");
			int noteIndex = items.getColumnIndex("body");
			int startIndex = items.getColumnIndex("dateGT");

			while (!items.isAfterLast()) {
				// Breaking out still reaches the close call after the loop.
				if (isCancelled())
					break;
				RowData entry = new RowData();
				// Field mapping: title holds the row id, status the title, note the body and color
				// the raw UTC date string.
				entry.title = items.getString(idIndex);
				entry.status = items.getString(statusIndex);
				entry.note = items.getString(noteIndex);
				entry.color = items.getString(startIndex);

				// The UTC date is converted to local time before parsing, so the day of year
				// matches the local day list.
				String shortDate = CommonUtils.formatDateFromUtc(entry.color,
							"yyyy-MM-dd HH:mm:ss");
				Calendar calDue = CommonUtils.parseCalendar(shortDate,
							"yyyy-MM-dd HH:mm:ss", false);

				entry.maxWidth = calDue.get(Calendar.YEAR);
				entry.minWidth = calDue.get(Calendar.DAY_OF_YEAR);

				rows.add(entry);

				items.moveToNext();
			}
			items.close();
		}

		return rows;
	}

	/**
	 * Combines the header and the entry layout; the tag holds the day's year and day of year, and
	 * a tap passes both as an int array to the shared listener.
	 */
	private LinearLayout createDayView(final DayItem day) {
		LinearLayout dayView = createDayContainer(day);
		dayView.setTag(new DatePoint(day.year, day.dayOfYear));

		LinearLayout entryContainer = createDayLayout(day.year, day.dayOfYear);
		dayView.addView(entryContainer);

		dayView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object o) {
				diaryState.listener.onResult(new int[] { day.year, day.dayOfYear });
			}
		}, null, true, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		return dayView;
	}

	/**
	 * Holds all days of a TOP load so they are inserted above the existing list as one block in
	 * date order.
	 */
	private LinearLayout createTopContainer() {
		LinearLayout topContainer = new LinearLayout(activity);
		topContainer.setOrientation(LinearLayout.VERTICAL);
		topContainer.setBackgroundResource(dayBgRes);
		topContainer.setTag(66766);
		topContainer.setLayoutParams(dayParams);
		return topContainer;
	}

	/**
	 * Every day's entry layout gets id 3425, which populateDays looks up within that day's own
	 * view.
	 */
	private LinearLayout createDayLayout(int year, int dayOfYear) {
		LinearLayout item = new LinearLayout(activity);
		item.setOrientation(LinearLayout.VERTICAL);
		item.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		item.setGravity(Gravity.LEFT);
		item.setBackgroundResource(itemsBgRes);
		item.setLayoutParams(fullWidthParams);
		item.setId(3425);
		return item;
	}

	/**
	 * Under the dark theme a divider comes first; the weekday name, from createDateLabel, then
	 * sits above the formatted date, from createDayLabel.
	 */
	private LinearLayout createDayContainer(DayItem day) {
		boolean isToday = isToday(day.year, day.dayOfYear);

		LinearLayout dayView = createHeaderLayout(isToday);
		if (Settings.isDarkTheme()) {
			View dayBorder = createDivider();
			dayView.addView(dayBorder);
		}
		TextView dayTitleWeekday = createDateLabel(day);
		dayView.addView(dayTitleWeekday);

		TextView dayTitleView = createDayLabel(day);
		dayView.addView(dayTitleView);
		return dayView;
	}

	/**
	 * Today's header uses the selected background; all others use the normal day background.
	 */
	public LinearLayout createHeaderLayout(boolean today) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(paddingSize, 0, paddingSize, 0);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundResource(today ? selectedDayBgRes
					: dayBgRes);
		layout.setLayoutParams(headerParams);

		return layout;
	}

	/**
	 * Relies on separatorParams, which exists only under the dark theme, the only case in which
	 * this is called.
	 */
	private View createDivider() {

		View border = new View(activity);

		border.setLayoutParams(separatorParams);

		border.setBackgroundResource(dividerBgRes);

		return border;
	}

	/**
	 * Compares with the date captured at construction, so it does not change if midnight passes
	 * during the load.
	 */
	public boolean isToday(int year, int dayOfYear) {
		return year == todayYear && dayOfYear == todayDayOfYear;
	}

	/**
	 * Shows the formatted date; its id is 100 plus columnIndex.
	 */
	public TextView createDayLabel(DayItem day) {
		TextView txtDay = new TextView(activity);
		txtDay.setId(headerIdBase + day.columnIndex);
		txtDay.setText(day.formatDate());
		txtDay.setTextColor(dayTextColor);
		txtDay.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		txtDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeText ? 16 : 14);
		return txtDay;
	}

	/**
	 * Shows the weekday name; its id is 5000 plus columnIndex.
	 */
	public TextView createDateLabel(DayItem day) {
		TextView txtDate = new TextView(activity);
		txtDate.setId(bodyIdBase + day.columnIndex);
		txtDate.setText(day.getWeekdayName());
		txtDate.setTextColor(dayTextColor);
		txtDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeText ? 16 : 14);
		return txtDate;
	}

	/**
	 * False when the preference is off (list still null) or when no report was active.
	 */
	public boolean hasProgressReports() {
		return progressReports != null && progressReports.size() > 0;
	}

	/**
	 * Builds one horizontal row with weight sum 4: a bar or checkbox of weight 1 and a title of
	 * weight 3, or for number reports only a title of weight 4. With setItem and no entry, a new
	 * entry is created for the given day and stored first. An empty report title returns the bare
	 * row. For a number entry of 12 on a weekly report the title reads 12, two spaces, then the
	 * Weekly label, a colon and the title.
	 */
	public static LinearLayout createProgressRow(Activity activity,
			AppController egoApp, final EgoTimerDatabase database, int color,
			final ProgressReportItem item, ProgressItem p, boolean clickable,
			boolean setItem, final ResultListener callback, boolean useHebrew,
			int year, int dayOfYear) {

		if (p == null && setItem) {
			ErrorReporter.logError("DO SET ITEM");
			p = ProgressItem.create(item);
			p.setDate(egoApp, item, year, dayOfYear, useHebrew);

			p.rowId = database.resolveReportValue(p);
			p.setCallback(callback);

		}

		final LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		row.setLayoutParams(fullWidthParams);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setWeightSum(4);

		if (!CommonUtils.isNotEmpty(item.title))
			return row;

		LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

		if (item.type.equals(ProgressReportItem.TYPE_PERCENTAGE)) {
			LinearLayout[] bars = ProgressItem.createBarLayouts(activity, progressRowHeight);
			LinearLayout bar = bars[0];

			LinearLayout activeBar = bars[1];
			
			LinearLayout.LayoutParams bg = new LinearLayout.LayoutParams(0,
					progressRowHeight, 1f);
			bg.leftMargin = paddingSize;
			bg.rightMargin = paddingSize;
			bar.setLayoutParams(bg);

			row.addView(bar);

			bar.setVisibility(View.VISIBLE);
			activeBar.setVisibility(View.VISIBLE);

			if (p != null) {
				// The percent string is parsed, truncated and divided by 10 in integer arithmetic,
				// so "75" gives a weight of 7.
				int percentage = (int) CommonUtils.parseDoubleOrZero(p.percent);

				percentage = percentage / 10;
				activeBar.setLayoutParams(new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, percentage));
			}

		}

		if (item.type.equals(ProgressReportItem.TYPE_CHECKBOX)) {
			ImageView box = new ImageView(activity);
			box.setLayoutParams(barParams);
			row.addView(box);

			if (p != null) {

				// Kept on the entry so onProgressItemClick can swap the image later.
				p.checkBox = box;
				if (p.checked.equals("true")) {
					p.checkBox
							.setImageResource(R.drawable.checkbox_black_checked);
				} else {
					p.checkBox
							.setImageResource(R.drawable.checkbox_black_unchecked);
				}
			} else if (p == null) {
				box.setImageResource(R.drawable.checkbox_black_unchecked);
			}
		}

		TextView title = new TextView(activity);

		String prefix = "";

		if (p != null) {
			if (item.type.equals(ProgressReportItem.TYPE_NUMBER)
					&& CommonUtils.isNotEmpty(p.value)) {
				prefix = p.value + "  ";
			} else if (item.type.equals(ProgressReportItem.TYPE_PERCENTAGE)
					&& CommonUtils.isNotEmpty(p.percent)) {
				prefix = p.percent + "%  ";
			}
		}

		if (item.actionInterval.equals(ProgressReportItem.INTERVAL_WEEK)) {
			prefix += activity.getString(R.string.Weekly) + ": ";
		} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_MONTH)) {
			prefix += activity.getString(R.string.Monthly) + ": ";
		} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_YEAR)) {
			prefix += activity.getString(R.string.EveryYear) + ": ";
		}

		title.setText(prefix + item.title);

		title.setTextColor(color);

		LinearLayout.LayoutParams layoutTitle = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 3f);

		if (item.type.equals(ProgressReportItem.TYPE_NUMBER)) {
			layoutTitle = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 4f);
		}

		title.setLayoutParams(layoutTitle);

		title.setTypeface(ViewHelpers.getRobotoMedium(activity));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeText ? 18 : 14);

		if (clickable) {
			// Copied to a final local so the anonymous listener can capture it.
			final ProgressItem progressEntry = p;
			row.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
				@Override
				public void onResult(Object o) {
					onProgressItemClick(activity, database, progressEntry, item, callback);
				}
			}, 0, R.drawable.bg_shape_selector));

		}
		row.addView(title);
		return row;
	}

	/**
	 * Does nothing for a null entry. A checkbox toggles between "true" and "false", with any value
	 * other than "true" becoming "true", stores the result and updates the image when a box is
	 * known; percentage and number reports open their edit dialogs.
	 */
	private static void onProgressItemClick(Activity activity, EgoTimerDatabase database, final ProgressItem progressEntry,
			final ProgressReportItem item, final ResultListener callback) {

		if (progressEntry == null) {
			return;
		}

		progressEntry.bindFrom(item);

		if (item.type.equals(ProgressReportItem.TYPE_CHECKBOX)) {
			if (progressEntry.checked.equals("true"))
				progressEntry.checked = "false";
			else
				progressEntry.checked = "true";

			progressEntry.rowId = database.resolveReportValue(progressEntry);

			if (progressEntry.checkBox != null) {
				if (progressEntry.checked.equals("true")) {
					progressEntry.checkBox
							.setImageResource(R.drawable.checkbox_black_checked);
				} else {
					progressEntry.checkBox
							.setImageResource(R.drawable.checkbox_black_unchecked);
				}

			}

		} else if (item.type.equals(ProgressReportItem.TYPE_PERCENTAGE)) {
			ProgressItem.showPercentDialog(activity, database, item, progressEntry,
					callback);

		} else if (item.type.equals(ProgressReportItem.TYPE_NUMBER)) {

			ProgressItem.showSetNumberDialog(activity, database, item, progressEntry, callback);

		}
	}

}
