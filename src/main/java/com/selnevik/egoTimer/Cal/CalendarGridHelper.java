/*
 * Keeps the layout metrics and display flags for the day and horizontal week calendar grids,
 * converts between pixel positions and minutes of the day, and builds event cell labels with
 * inline icon images. The constructor copies display flags from AppPrefs and the device.
 * setDensity, setStartTime and the row, column and scroll fields must be set before the conversion
 * methods give meaningful results. bindEventLabel joins collectIcons and buildLabel, and it only
 * adds stickers once loadStickers has filled the stickers list.
 */
package com.selnevik.egoTimer.Cal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimerLight.R;

import calendar.provider.access.CalendarProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarGridHelper {

	public static enum ViewMode {
		Day, WeekHoriz
	}

	/**
	 * Pixel sizes for 1 to 40 density-independent pixels, computed by setDensity; they stay 0
	 * until it runs.
	 */
	public int pxFor1Min;

	public int pxFor2Min;

	public int pxFor3Min;

	public int pxFor5Min;

	public int pxFor10Min;

	public int pxFor15Min;

	public int pxFor20Min;

	public int pxFor25Min;

	public int pxFor30Min;

	public int pxFor40Min;

	public float density;

	public int totalHeight = 0;

	public int baseHeight = 0;

	/**
	 * Number of hours drawn at the full row height before hours switch to the gap height; -1 makes
	 * every hour use the uniform column width instead.
	 */
	int dayColCount;

	public int weekColCount;

	/**
	 * Full height of each hour below dayColCount; hours at or past that count use dayColGap.
	 */
	int dayRowHeight;

	public int weekRowHeight;

	int dayColGap;

	public int weekColGap;

	int dayColWidth;

	public int weekColWidth;

	public int topHeight = 0;

	public int bottomHeight = 0;

	public int gapHeight = 0;

	public int middleHeight = 0;

	public int daysPerWeek = 7;

	public boolean useCursor = true;

	/**
	 * Subtracted from positions by hourToPixel, minuteToPixel and pixelToMinuteOfDay, but not by
	 * pixelToMinuteWrapped.
	 */
	public int scrollOffset = 0;

	/**
	 * Hours scrolled away at the top of the day or week grid; spanPixels is their height on the
	 * week grid.
	 */
	public int scrollPosition = 0;

	public int spanPixels = 0;

	public boolean isCompact = false;

	public boolean showTimeLabels = false;

	public boolean isTablet = false;

	public boolean showBorders = false;

	public boolean showTitles = true;

	public boolean showDates = true;

	public boolean showAllDay = false;

	/**
	 * Set by setSelectedCell and compared by isSelectedCell.
	 */
	public int selectedX;

	public int selectedY;

	public boolean selected;

	public String label;

	public ImageView imageView;

	public int startHour;

	public int startMinute;

	public boolean use12HourClock;

	public List<ListPosition> stickers;

	/**
	 * Read from preferences at construction; it is separate from startHour and startMinute, which
	 * setStartTime sets.
	 */
	public long startTime;

	public int columnCount;

	public Activity hostActivity;

	/**
	 * Holds the same reference as hostActivity; it is used to load resources and stickers.
	 */
	public Activity activity;

	public AppController appController;

	public AppPrefs prefs;

	public EgoTimerDatabase db;

	public CalendarProvider calendarProvider;

	public Typeface primaryFont, secondaryFont, tertiaryFont;

	public ReminderManager reminderManager;

	/**
	 * Display flags are copied from prefs once here, so later preference changes are not seen
	 * unless the fields are set again.
	 */
	public CalendarGridHelper(Activity hostActivity, Context context,
			AppController appController, AppPrefs prefs, EgoTimerDatabase db,
			CalendarProvider calendarProvider) {
		this.hostActivity = hostActivity;
		activity = hostActivity;

		this.db = db;
		this.appController = appController;
		this.prefs = prefs;
		this.calendarProvider = calendarProvider;
		reminderManager = new ReminderManager(context, appController, prefs, db);

		// Selects the data source: cursor mode reads task events through a Cursor and stores
		// stickers under the provider type, otherwise the appointments table is used.
		useCursor = prefs.isCalendarProviderEnabled();
		isCompact = prefs.isCompactMode();
		showTimeLabels = prefs.isShowTimeLabels();
		isTablet = DeviceUtils.isTablet(context);
		showTitles = prefs.isShowTitles();
		showDates = prefs.isShowDates();
		showAllDay = prefs.isShowAllDay();
		showBorders = prefs.isShowBorders();

		primaryFont = ViewHelpers.getRobotoRegular(context);
		secondaryFont = ViewHelpers.getRobotoMedium(context);
		tertiaryFont = ViewHelpers.getRobotoBold(context);

		startTime = prefs.getStartTime();
	}

	/**
	 * Builds the label text as time, then blank placeholders for icons, then title, and lays an
	 * ImageSpan over each placeholder; slotIndex is the cell's row within the event and slotSize
	 * its span.
	 */
	private SpannableString buildLabel(TaskItem taskItem,
			List<IconKind> iconList, ListPosition stickerPos, String time,
			String title, int slotIndex, int slotSize, TextView cellText) {
		int iconCount = iconList.size();

		int textColumn = time.length();
		String labelText = "";
		// Three spaces per icon plus one; each icon's span covers two of its characters. For time
		// "10:00" and two icons, 7 spaces follow and the spans cover 6 to 8 and 9 to 11.
		String iconRowLines = CommonUtils.repeatSpaces((iconCount * 3) + 1);

		if (isCompact) {
			labelText += time + iconRowLines + title;
		} else {
			// Slot 0 always keeps the time; slot 1 keeps it only when slotSize is at least 60, and
			// at least 120 on a tablet and 90 with the compact-label preference; later slots never
			// do.
			if ((slotIndex < 2)
					&& !(slotIndex > 0 && slotSize < 60 && !isCompact)
					&& !(slotIndex > 0 && slotSize < 40 && isCompact)
					&& !(slotIndex > 0 && slotSize < 120 && isTablet && !isCompact)
					&& !(slotIndex > 0 && slotSize < 60 && isTablet && isCompact)
					&& !(slotIndex > 0 && slotSize < 90 && !isCompact && prefs
							.isCompactLabel())) {
				labelText += time;
			} else {
				// No time precedes the placeholders, so icon spans start from the beginning of the
				// label.
				textColumn = 0;
			}

			// Rows from slot 2 on get only the title, with no icon placeholders.
			if (slotIndex < 2) {

				labelText += iconRowLines;
				// In slot 1, when the time is shown and the span reaches 60, the title moves to
				// its own line below the icons.
				if ((textColumn > 0) && slotIndex >= 1 && slotSize > 59) {
					labelText += "\n";
				}
			}

			labelText += title;
		}

		SpannableString ss = new SpannableString(labelText);

		// Spans are only applied where placeholders were written.
		if (isCompact || slotIndex < 2) {

			int start = 1;
			int end = 3;

			for (IconKind entry : iconList) {
				int result = 0;

				if (entry == IconKind.Reminder) {
					result = R.drawable.icon_reminder_tinyicon;
					if (taskItem.calendarEvent.isDark) {
						result = R.drawable.icon_reminder_tinyicon_dark;
					}
				} else if (entry == IconKind.TaskEvent) {
					result = R.drawable.icon_taskevent;
				} else if (entry == IconKind.TaskEvent_Completed) {
					result = R.drawable.icon_taskevent_completed;
				} else if (entry == IconKind.Attachments) {
					result = R.drawable.icon_attachment;
				} else if (entry == IconKind.Sticker) {
					// The sticker resource depends on the fill brightness; -1 means no image and
					// leaves the placeholder blank.
					result = stickerPos.pickIndex(!taskItem.calendarEvent.isDark);
				}
				if (entry == IconKind.Sticker) {
					if (result != -1) {
						try {
							Drawable d = activity.getResources().getDrawable(result);
							// Sticker images are scaled to a square 5 px shorter than the line
							// height of the given view; a load failure is logged and that icon is
							// left out.
							int h = cellText.getLineHeight() - 5;
							d.setBounds(0, 0, h, h);

							ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE),
									textColumn + start, textColumn + end,
									Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else {
					// Other icons are loaded from their resource id at their own size.
					ss.setSpan(new ImageSpan(activity, result,
							ImageSpan.ALIGN_BASELINE), textColumn + start,
							textColumn + end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}

				// Moves on to the next placeholder, matching the three spaces reserved per icon.
				start += 3;
				end += 3;
			}

		}
		return ss;

	}

	/**
	 * Returns the status of the item's parent, or an empty string when there is no cursor, no row,
	 * or no parent.
	 */
	private String resolveParentStatus(TaskItem taskItem, String recurringUid) {
		String parent = "";
		if (useCursor) {
			// Looks up the task event for the uid and reads its parent column when the cursor has
			// rows; the cursor is closed afterwards.
			Cursor ti = db.getTaskEventByAssRowId(recurringUid);
			if (ti == null) {
				return "";
			}
			if (ti.getCount() > 0) {

				parent = ti.getString(ti.getColumnIndex("parent"));

			}
			ti.close();
		} else {
			// Without a cursor the appointment's task id is asked for directly.
			parent = db.getAppointmentTaskId(recurringUid);
		}
		if (CommonUtils.isNotEmpty(parent)) {
			return db.getTaskStatus(parent);
		}
		return "";
	}

	/**
	 * Adds icons in a fixed order (reminder, attachments, task-event, sticker), which sets their
	 * left-to-right order in the label.
	 */
	private List<IconKind> collectIcons(TaskItem taskItem, ListPosition stickerPos) {
		List<IconKind> iconList = new ArrayList<>();

		// A reminder icon appears when the manager reports reminders for the repeat rule, or when
		// the shared reminderIds map holds that rule as a key.
		if (!reminderManager.hasReminders(taskItem.repeatRule)) {
			HashMap<String, Boolean> reminderIds = ReminderManager.reminderIds;
			if (reminderIds != null
					&& reminderIds.containsKey(taskItem.repeatRule)) {
				iconList.add(IconKind.Reminder);
			}
		} else {
			iconList.add(IconKind.Reminder);
		}
		// Recurring items get the Attachments icon.
		if (taskItem.recurring) {
			iconList.add(IconKind.Attachments);
		}
		// Task events show an icon only when their parent has a non-empty status; "completed"
		// picks the completed variant.
		if ((taskItem.tag != null)
				&& taskItem.tag.equals("task_event")) {
			String status = resolveParentStatus(taskItem, taskItem.uid);
			if (CommonUtils.isNotEmpty(status)) {
				if (status.equals("completed")) {
					iconList.add(IconKind.TaskEvent_Completed);
				} else {
					iconList.add(IconKind.TaskEvent);
				}
			}
		}

		if (stickerPos != null) {
			iconList.add(IconKind.Sticker);
		}
		return iconList;
	}

	enum IconKind {
		Reminder, TaskEvent, TaskEvent_Completed, Attachments, Sticker
	}

	/**
	 * Maps hours past startHour to a pixel position. With rowHeight 100, gap 40, count 8, no
	 * scroll and 9.5 hours, the overflow branch gives 800 + 40 × 1.5 = 860.
	 */
	public int hourToPixel(double aHour, ViewMode viewMode) {
		int pHeight;
		int pHeightLess;
		int pWidth;
		int maxCount;
		if (viewMode == ViewMode.WeekHoriz) {
			pHeight = weekRowHeight;
			pHeightLess = weekColGap;
			pWidth = weekColWidth;
			maxCount = weekColCount;
		} else {
			pHeight = dayRowHeight;
			pHeightLess = dayColGap;
			pWidth = dayColWidth;
			maxCount = dayColCount;
		}

		double px;
		// The whole hour picks the band: full-height rows below maxCount, gap-height rows from
		// maxCount on.
		int t = (int) Math.floor(aHour);
		if (maxCount == -1) {
			px = (pWidth * aHour) - scrollOffset;
		} else if (t >= maxCount) {
			double rest = pHeight * maxCount - scrollOffset;
			// scrollOffset is already subtracted in rest, so the overflow branch shifts by it
			// once.
			px = rest + pHeightLess * (aHour - maxCount);
		} else {
			px = (pHeight * aHour) - scrollOffset;
		}
		return (int) Math.round(px);

	}

	/**
	 * Pixels of the scrolled-away hours when the given hours span the given height.
	 */
	public int scrollOffsetFor(int hours, int heightPx) {
		// Zero or negative hours return 0, which avoids dividing by zero.
		if (hours <= 0) {
			return 0;
		}
		// Example: scrollPosition 2, 24 hours over 1200 px gives 100 px.
		return (int) Math.round(scrollPosition * heightPx / (double) hours);
	}

	public int dpToPx(int dp) {
		// Adding 0.5 rounds to the nearest pixel; density 1.5 and 5 dp give 8.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Returns the distance from a position to the next slot boundary, or -1 when it already lies
	 * on one. Slot 30 and position 75 give 15; position 60 gives -1.
	 */
	public int snapOffset(int aSlotSizePx, int posOfStartTimePx) {
		int offset = (int) Math.floor((double) posOfStartTimePx
				/ aSlotSizePx);
		int result = posOfStartTimePx - offset * aSlotSizePx;
		if (result == 0) {
			return -1;
		}
		result = aSlotSizePx - result;
		return result;
	}

	public int minuteToPixel(int pMinutes, ViewMode viewMode) {

		// Minute 0 maps straight to minus scrollOffset without going through the startHour
		// conversion.
		if (pMinutes == 0) {
			return 0 - scrollOffset;
		}

		// Only startHour sets the origin. With startHour 8, minute 570 becomes 1.5 hours.
		int totalMinuteOfDay = startHour * 60;
		double additionalOffset = (double) (pMinutes - totalMinuteOfDay) / 60;
		return this.hourToPixel(additionalOffset, viewMode);
	}

	public int durationPixelsToMinutes(int pDurationPx) {

		// Treats dayColWidth as one hour in every view mode; width 80 and 100 px give 75 minutes.
		double r = pDurationPx / (double) dayColWidth * 60;
		return (int) Math.round(r);
	}

	public int pixelToMinuteOfDay(int pPosInPx, ViewMode viewMode) {

		int scroll = pPosInPx - scrollOffset;
		// hourToPixel draws every hour at the gap height (the row counts stay 0), so the same
		// height is used here.
		int hourHeight = dayColGap;
		if (viewMode == ViewMode.WeekHoriz) {
			hourHeight = weekColGap;

		}
		int h = 0;
		int m = 0;
		// A zero hour height leaves the result at minute 0 instead of dividing by zero. The pixel
		// remainder is scaled to minutes.
		if (hourHeight != 0) {
			// Integer division truncates; with gap 40, startHour 8, no scroll and position 100,
			// the hour is 10 and the minute 30, giving 630.
			h = scroll / hourHeight + startHour;
			m = scroll % hourHeight * 60 / hourHeight;
		}

		return h * 60 + m;
	}

	/**
	 * fullEvent becomes the time text, eventName the title, startRow the slot index and rowSpan
	 * the slot size; lineHeightView sets the sticker size. The same cellText is returned after its
	 * text is set.
	 */
	public TextView bindEventLabel(String fullEvent, String eventName,
			TextView cellText, TaskItem taskItem, StringBuffer taskIds,
			int startRow, int rowSpan, TextView lineHeightView) {

		ListPosition stickerPos = null;
		String stickerTable = EditAppointment.calendarProviderType;
		// Must choose the same table as loadStickers, or stickers are looked up under the wrong
		// table.
		if (!useCursor)
			stickerTable = "appointments";

		// When loadStickers has not run, no sticker icon is added.
		if (stickers != null) {

			stickerPos = StickerPicker.findStickerInList(stickers,
					taskItem.uid, stickerTable);
		}

		List<IconKind> iconList = collectIcons(taskItem, stickerPos);

		SpannableString ss = buildLabel(taskItem, iconList, stickerPos,
				fullEvent, eventName, startRow, rowSpan, lineHeightView);
		cellText.setText(ss);

		return cellText;
	}

	public void loadStickers() {
		String stickerTable = EditAppointment.calendarProviderType;
		if (!useCursor)
			stickerTable = "appointments";

		// The list matches useCursor as it was at the time of this call.
		stickers = StickerPicker.getStickersForTable(activity, db, stickerTable);
	}

	public void setDensity(float density) {
		// Must be assigned first, because dpToPx reads density to fill the fields below.
		this.density = density;

		pxFor1Min = dpToPx(1);
		pxFor2Min = dpToPx(2);
		pxFor3Min = dpToPx(3);
		pxFor5Min = dpToPx(5);
		pxFor10Min = dpToPx(10);
		pxFor15Min = dpToPx(15);
		pxFor20Min = dpToPx(20);
		pxFor25Min = dpToPx(25);
		pxFor30Min = dpToPx(30);
		pxFor40Min = dpToPx(40);

	}

	public void setSelectedCell(int selX, int selY, int dim) {
		selectedX = selX;
		selectedY = selY;
	}

	public void setImageView(ImageView imageViewGetReminders) {
		this.imageView = imageViewGetReminders;
	}

	public void setLabel(String pLabel) {
		this.label = pLabel;
	}

	/**
	 * Does nothing without an image view; the on and off resources depend on compact mode.
	 */
	public void setIcon(boolean on) {
		if (imageView == null)
			return;

		if (on) {
			imageView.setImageResource(Settings.getIconOn(isCompact));
		} else {
			imageView.setImageResource(Settings.getIconOff(isCompact));
		}
	}

	/**
	 * @param useCursor
	 *            the useCursor to set
	 */
	public void setUseCursor(boolean useCursor) {

		this.useCursor = useCursor;
	}

	/**
	 * @param baseHeight
	 *            the baseHeight to set
	 */
	public void setBaseHeight(int baseHeight) {
		// Zero is ignored and the previous height is kept; setTotalHeight below does the same.
		if (baseHeight != 0) {
			this.baseHeight = baseHeight;
		}
	}

	/**
	 * @param totalHeight
	 *            the totalHeight to set
	 */
	public void setTotalHeight(int totalHeight) {
		if (totalHeight != 0) {
			this.totalHeight = totalHeight;
		}
	}

	/**
	 * Uses the selected parameter, not the field. With base 50 and total 500, selected with
	 * showBoth gives top 50, gap 50, bottom 300 and middle 200; selected alone with base 40 gives
	 * top 30 and gap 10.
	 */
	public void layoutHeights(boolean selected, boolean showBoth) {
		if (selected) {
			if (showBoth) {
				topHeight = baseHeight;
				gapHeight = baseHeight;
				bottomHeight = totalHeight * 6 / 10;
				middleHeight = totalHeight - bottomHeight;
			} else {
				topHeight = baseHeight * 3 / 4;
				gapHeight = baseHeight - topHeight;
				middleHeight = totalHeight;
				bottomHeight = totalHeight;
			}
		} else {
			topHeight = baseHeight;
			middleHeight = 0;
			gapHeight = 0;
			bottomHeight = totalHeight;
		}

	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelectedCell(int aX, int aY) {
		// True only when both coordinates match.
		if ((aX == selectedX) && (aY == selectedY)) {
			return true;
		}
		return false;
	}

	/**
	 * Inverse of hourToPixel without scroll: rows past pMaxColumns are measured in gap-height
	 * units. The uniform case uses the column width; the row index uses the row height.
	 */
	public int pixelToMinuteWrapped(int pPosInPx, ViewMode viewMode) {

		int hHeight = dayColWidth;
		int pHeightLess = dayColGap;
		int pHeight = dayRowHeight;
		int pMaxColumns = dayColCount;
		if (viewMode == ViewMode.WeekHoriz) {
			hHeight = weekColWidth;
			pHeightLess = weekColGap;
			pHeight = weekRowHeight;
			pMaxColumns = weekColCount;
		}

		double h = 0;
		int startOffset = startHour * 60;
		double scroll = pPosInPx;
		double x = scroll / (double) hHeight;
		int t = (int) Math.floor(scroll / pHeight);
		if (pMaxColumns == -1) {
			h = startOffset + 60 * x;
		} else {
			if (t < pMaxColumns) {
				h = startOffset + 60 * (scroll / pHeight);
			} else {

				// Example: rowHeight 100, gap 40, count 8, startHour 8 and position 860 give 480 +
				// 480 + 90 = 1050, the inverse of hourToPixel for 9.5 hours.
				double mins = pPosInPx - pHeight * pMaxColumns;
				h = startOffset + 60 * pMaxColumns + (60 * (mins / pHeightLess));
			}
		}

		return (int) Math.round(h);
	}

	/**
	 * startHour is the origin for every pixel-to-minute conversion and for minuteToPixel.
	 */
	public void setStartTime(int hour, int minute) {
		startHour = hour;
		startMinute = minute;
	}

	/**
	 * @param use12HourClock
	 *            the use12HourClock to set
	 */
	public void setUse12HourClock(boolean use12HourClock) {
		this.use12HourClock = use12HourClock;
	}

}
