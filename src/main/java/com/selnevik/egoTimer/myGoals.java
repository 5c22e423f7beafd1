/*
 * Shows goals as an indented tree grouped by category, with tabs for current, completed and
 * inactive goals, and lets the user add, reorder, focus, schedule, complete and reactivate them.
 * setupLayout rebuilds the screen on resume, on tab switches, on sort changes and after most
 * edits. For the current tab it starts a LoadGoalsTask, whose worker thread reads goals through
 * dbHelper and builds row views, then hands each finished category block to the UI thread through
 * postUpdate. Each goal row is nested under its parent's outer layout, which is found by a view id
 * of goal id plus 1000 and by view tags. Row children sit at fixed indices that saveNewGoal and
 * addGoalRow reach through getParent chains. Changes are written through dbHelper and queued to
 * cloudSyncer, while the selected tab, sort mode and collapsed categories live in fields and
 * prefs.
 */
package com.selnevik.egoTimer;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.MinorActivities.More;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarPage.CalendarType;
import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimer.Helpers.CategoryListing;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.AppPrefs.SyncSource;
import com.selnevik.egoTimer.Models.GoalRecord;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.TextInputDialog;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.DragReorderHelper;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Relies on members inherited from Activity_Template1, among them dbHelper, prefs, cloudSyncer,
 * adder, density, isTablet, screenWidth and origin; most screen work funnels through setupLayout.
 */
public class myGoals extends Activity_Template1 {

    /**
     * HTML entity that each use passes through Html.fromHtml to form the leading glyph of goal
     * titles in the tree and in the inactive list.
     */
    private static String htmlCircle = "&cir;";
    /**
     * Label of the move-up menu entry; onMenuAction recognizes it by equality with this exact
     * string and calls moveGoal with direction -1.
     */
    public static String triangleUpText = Html.fromHtml("\u25b3").toString();
    /**
     * Label of the move-down menu entry; onMenuAction maps it to moveGoal with direction 1.
     */
    public static String triangleDownText = Html.fromHtml("\u25bd").toString();
    /**
     * The three tab tags double as goal status values: queries receive selectedTabTag as the
     * status, and loadNewGoals compares the status column with newGoalTab.
     */
    public static String newGoalTab = "newGoal";
    public static String completedTab = "completed";
    public static String inactiveTab = "inactive";

    /**
     * Popup menu panel; updateMenuVisibility positions it and sets its visibility from menuOpen.
     */
    LinearLayout mainMenuLayout;
    /**
     * Root of the tab's content, recreated by each setupLayout; filled synchronously for completed
     * and inactive goals and from LoadGoalsTask progress updates for current goals.
     */
    LinearLayout llAll;
    /**
     * Holds newGoalTab, completedTab or inactiveTab; it picks the query, the menu entries and the
     * visible indicator.
     */
    String selectedTabTag;
    ImageView newListButton;
    /**
     * Pixel sizes for 1 to 30 density-independent units, computed once in onCreate through
     * ViewHelpers.scaleToPixels; they are zero until then.
     */
    int padding1;
    int padding2;
    int padding3;
    int padding5;
    int padding6;
    int padding10;
    int padding15;
    int padding20;
    int padding25;
    int padding30;
    /**
     * Zero means no override, in which case updateMenuVisibility uses 55dp as the menu's top
     * margin.
     */
    int menuTopMargin = 0;
    /**
     * Tab markers: findIndicators hides all three, and updateFilterState then shows the one
     * matching selectedTabTag.
     */
    View currentIndicator;
    View completedIndicator;
    View inactiveIndicator;
	/**
	 * Recreated by each setupLayout, so it always refers to the current scroll view and the
	 * current drag preference.
	 */
	DragReorderHelper dragHandler;
	DeviceUtils deviceInfo;
	DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Stickers for the goals table, reloaded at the start of setupLayout before any title is
	 * built, because buildTitleSpan searches this list.
	 */
	List<ListPosition> stickers;
	/**
	 * The loader for the current tab, if any; loadContent cancels it before starting a new one,
	 * and finish cancels it before the activity ends.
	 */
	LoadGoalsTask loadTask;
	/**
	 * One of Category, Deadline, Title or CreationDate; read from prefs in onCreate and changed by
	 * the sort methods, which also persist it.
	 */
	String sortMode = "Category";

	/**
	 * Incremented by showCurrent and reset to zero in onResume.
	 */
	int tapCount = 0;

	ScrollView scrollView;

	TextView currentCountView, completedCountView, inactiveCountView;

	/**
	 * Passed to AnimationHelper.expand when the menu opens; visibility is set once more when the
	 * animation ends, although updateMenuVisibility already set it before starting.
	 */
	Animation.AnimationListener showListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (mainMenuLayout != null) {
				mainMenuLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Passed to AnimationHelper.collapse, so the menu turns GONE only after the collapse has
	 * played and stays visible while it shrinks.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (mainMenuLayout != null) {
				mainMenuLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Collects device calendar events linked to the goal through an Agenda-type
	 * AppointmentListBuilder; hasAppointments uses it when the calendar provider option is on.
	 */
	private List<TaskItem> loadAgendaEvents(String goalId) {
		AppointmentListBuilder al = new AppointmentListBuilder(dbHelper, this,
				CalendarType.Agenda);
		al.loadCalendarEvents(goalId, "");
		return al.getEntries();
	}

	/**
	 * Collects the goal's scheduled tasks within a fixed wide time window; hasAppointments uses it
	 * when the calendar provider option is off.
	 */
	private List<TaskItem> loadCalendarEvents(String goalId) {

		// Both bounds are epoch seconds multiplied by 1000 to get milliseconds, then formatted as
		// UTC strings in the yyyy-MM-dd HH:mm:ss pattern that loadTasks receives.
		long timeStart = 1262340610L * 1000L;
		long timeEnd = 16725262210L * 1000L;
		
		String timeStartStr = CommonUtils.formatMillisUtc(timeStart, "yyyy-MM-dd HH:mm:ss");
		String timeEndStr = CommonUtils.formatMillisUtc(timeEnd, "yyyy-MM-dd HH:mm:ss");
		
		AppointmentListBuilder al = new AppointmentListBuilder(dbHelper, this,
				CalendarType.Agenda);
		al.loadTasks(goalId, timeStartStr, timeEndStr);
		return al.getEntries();

	}

	/**
	 * Scroll offset saved in onPause and reapplied in onResume and again when a background load
	 * finishes.
	 */
	int savedScroll = 0;

	/**
	 * Opens the calendar screen on its agenda sheet, limited to appointments for this goal id.
	 */
	private void openCalendarForGoal(String rowId) {
		Intent intent = new Intent().setClass(this, _Calendar.class);
		Bundle bndle = new Bundle();
		bndle.putString("calendar_sheet", "agenda");
		bndle.putBoolean("load_for_goal", true);
		bndle.putString("goalId", rowId);
		intent.putExtras(bndle);
		startActivity(intent);
	}

	/**
	 * Scheduling is gated: when cloudSyncer says the feature must be monetized, only the upgrade
	 * message appears and no picker opens. Otherwise a 50 ms vibration confirms the action unless
	 * the device is in silent mode.
	 */
	private void scheduleGoal(final String goalid) {

        if (cloudSyncer.shouldMonetize(PrefKey.SCHEDULED_TASKS)) {
        	cloudSyncer.showMessageOrUpgrade(this, R.string.Feature_ScheduledTasks);
        } else {

            if (!DeviceUtils.isSilentMode(this)) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50L);
            }

            openCalendarPicker(goalid);

        }

	}

	/**
	 * Opens the calendar picker in goals mode for the given row id.
	 */
	private void openCalendarPicker(final String rowId) {

		Intent intent = new Intent().setClass(this,
				_Calendar_Picker.class);
		Bundle bndle = new Bundle();
		bndle.putString("type", "goals");
		bndle.putString("rowId", rowId);
		intent.putExtras(bndle);
		startActivity(intent);
	}

	/**
	 * Reads the launch extras: origin defaults to the empty string, and a missing selectedTab
	 * falls back to the current-goals tab. returnToCaller later compares origin with DF.
	 */
	private void readOriginAndSelectedTab() {
		Intent intent = getIntent(); 

		if (intent.hasExtra("origin")) {
			origin = intent.getStringExtra("origin");
		} else {
			origin = "";
		}
		if (intent.hasExtra("selectedTab")) {
			selectedTabTag = intent.getStringExtra("selectedTab");
			
			CommonUtils.logDebug("HAS EXTRA selectedTab " + selectedTabTag);
		} else {
			CommonUtils.logDebug("HAS NO EXTRA selectedTab ");
			selectedTabTag = newGoalTab;
		}


	}

	/**
	 * Returns 0 while setupLayout has not yet found the scroll view.
	 */
	private float getScrollOffset() {
		if (scrollView != null) {
			return scrollView.getScrollY();
		}
		return 0;
	}
	
	/**
	 * Each tab switch sets the tag and then rebuilds the whole layout.
	 */
	private void showCompleted() {
    	selectedTabTag = completedTab;
        setupLayout();
	}
	
	private void showCurrent() {
    	selectedTabTag = newGoalTab;
        setupLayout();
        tapCount++;
	}
	
	private void showInactive() {
    	selectedTabTag = inactiveTab;
        setupLayout();
	}
	
	/**
	 * Full rebuild, used after a sort change.
	 */
	private void refresh() {
		setupLayout();
	}
	
	/**
	 * Hides all three indicators; updateFilterState depends on this, because it only makes the
	 * selected one visible and never hides the others.
	 */
	private void findIndicators() {
		currentIndicator = findViewById(R.id.imgGoalIndicatorCurrent);
		currentIndicator.setVisibility(View.GONE);
		
		completedIndicator = findViewById(R.id.imgGoalIndicatorCompleted);
		completedIndicator.setVisibility(View.GONE);
		
		inactiveIndicator = findViewById(R.id.imgGoalIndicatorInactive);
		inactiveIndicator.setVisibility(View.GONE);
	}
	
	
	/**
	 * Installs the shared header; its callback leaves the screen through returnToCaller.
	 */
	private void setupRefreshListener() {

        ToolbarButtons tb = new ToolbarButtons();

        tb.setupHeader(this, new ResultListener() {

            @Override
            public void onResult(Object result) {
            	returnToCaller();
            }
        });
    }
	
	
	/**
	 * Each sort method stores the mode both in the field and in prefs, so onCreate restores it
	 * later, and then rebuilds.
	 */
	private void sortByCreationDate() {
		sortMode = "CreationDate";
		prefs.setSortGoalsBy("CreationDate");
		refresh();
	}
	
	private void sortByDeadline() {
		sortMode = "Deadline";
		prefs.setSortGoalsBy("Deadline");
		refresh();
	}
	
	private void sortByCategory() {
		sortMode = "Category";
		prefs.setSortGoalsBy("Category");
		refresh();
	}
	
	private void sortByTitle() {
		sortMode = "Title";
		prefs.setSortGoalsBy("Title");
		refresh();
	}
	
	/**
	 * The listener returns false, so it consumes nothing and the shadow view's default touch
	 * handling still runs.
	 */
	private void disableMenuShadowTouch() {
		View view = findViewById(R.id.llMenuShadow);
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return  false;
			}
			
		});
	}
	
	/**
	 * Dialog entries map by index: 0 category, 1 deadline, 2 title, 3 creation date. Any other
	 * index changes nothing, but the dialog is still dismissed.
	 */
	private void showSortDialog() {
		final String[] strEntries = new String[] { getString(R.string.List),
				getString(R.string.Deadline), getString(R.string.Title),
				getString(R.string.Date) };

		ItemsDialog dialog = new ItemsDialog(this);

        // Tablets get a 22sp dialog title, phones 18sp.
        int textSize = isTablet ? 22 : 18;
        dialog.setTitleTextSize(textSize);

        dialog.createDialog(getString(R.string.Sort), strEntries,
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						int pos = (Integer) result;
						switch (pos) {
						case 0: {
							sortByCategory();
						}
							break;

						case 1: {
							sortByDeadline();
						}
							break;

						case 2: {
							sortByTitle();
						}
							break;

						case 3: {
							sortByCreationDate();
						}
							break;

						}

						dialog.dismiss();
					}
				}).show();
	}
	

	private void openMore() {
		startActivity(new Intent(this, More.class));
	}

	/**
	 * Converts density-independent units to pixels and rounds to the nearest whole pixel: with
	 * density 1.5, 20 gives 20*1.5+0.5 = 30.5, truncated to 30.
	 */
	private int colorOrDefault(int val) {
		return (int) (val * density + 0.5f);
	}

	/**
	 * Badges drawn before a goal title; buildTitleSpan adds Attachments before Sticker, so the
	 * attachment icon always comes first.
	 */
	enum RowBadge {
		Attachments, Sticker
	}
	
	/**
	 * Builds the title text as the prefix glyph, a run of spaces, then the title, with each badge
	 * drawn as an ImageSpan over one character. The run has 3 spaces with no badge, 4 with one and
	 * 6 with two; the spans cover index 2 and then index 4.
	 */
	private SpannableString buildTitleSpan(TextView v, final GoalRecord goal) {
		ListPosition stickerForGoal = StickerPicker.findStickerInList(stickers, goal.goalId, "goals");
		
		boolean showAttachments = hasAttachments(goal.goalId);
		boolean showSticker = stickerForGoal != null;
		
		List<RowBadge> badgeList = new ArrayList<RowBadge>();
		if (showAttachments) {
			badgeList.add(RowBadge.Attachments);
		}
		if (showSticker) {
			badgeList.add(RowBadge.Sticker);
		}
		
		int offset = 3;
		if (badgeList.size() == 1) {
			offset = 4;
		} else if (badgeList.size() == 2) {
			offset = 6;
		}
		
		String spanText = Html.fromHtml(htmlCircle) + CommonUtils.repeatSpaces(offset) + goal.title;
		SpannableString string = new SpannableString(spanText);
		
		
		int start = 2;
		int end = 3;
		
		for (RowBadge badge : badgeList) {
			int iconType = 0;
			
			if (badge == RowBadge.Attachments) {
				iconType = R.drawable.icon_attachment;
			} else if (badge == RowBadge.Sticker) {
				// The sticker's startIndex is used directly as a drawable resource id.
				iconType = stickerForGoal.startIndex;
			}
			
			if (badge == RowBadge.Sticker) {
				// Sticker drawables are sized to the view's line height; the attachment icon goes
				// through the resource-based ImageSpan constructor and keeps the size that
				// constructor gives it.
				Drawable drawable = getResources().getDrawable(iconType);
				drawable.setBounds(0, 0, v.getLineHeight(), v.getLineHeight());
				string.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} else {
				string.setSpan(new ImageSpan(this, iconType, ImageSpan.ALIGN_BASELINE), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			// A step of 2 leaves one character between badges, so two badges occupy [2,3) and
			// [4,5).
			start+=2;
			end+=2;
			
		}
	    return string;
	}
	

	/**
	 * Creates the category-level add button. Its rank tag of 0 makes the entry row it opens save a
	 * rank-1 goal, and its id 2292 lets updateCategoryExpanded find and toggle it. A click opens
	 * the entry row inside llCat.
	 */
	private View createBasalAddButton(final LinearLayout llCat, final String strCategory) {

		ImageView genericButton = new ImageView(this);
		genericButton.setImageResource((Settings.getAddGoalButtonImage(false)));

		genericButton.setTag(R.id.viewTagRank, "0");
		genericButton.setTag(R.id.viewTagState, "NewBasal");
		genericButton.setId(2292);
		genericButton.setLayoutParams(new LinearLayout.LayoutParams(padding25, padding25, 4));
		bindRowClicks(genericButton, strCategory, llCat);
		return genericButton;
	}

	/**
	 * Ignores rank and delegates to the recursive search for the parent's outer layout.
	 */
	private LinearLayout findGoalLayoutFromParent(final LinearLayout mainLL,
			final GoalRecord goal, int rank) {
		return findGoalLayout(goal, mainLL);
	}

	/**
	 * Outer layout for one goal; it receives the goal's row and later the outer layouts of its
	 * sub-goals. Its id is the goal id plus 1000, so goal 7 gets 1007, and a non-numeric id
	 * becomes 0 and gives 1000. The tags let findGoalLayout recognize it and let saveNewGoal read
	 * its goal id as a parent.
	 */
	private LinearLayout createGoalLayout(final GoalRecord goal) {
		LinearLayout goalLL = new LinearLayout(this);
		goalLL.setOrientation(LinearLayout.VERTICAL);

		goalLL.setId(CommonUtils.parseIntOrZero(goal.goalId) + 1000);
		goalLL.setTag(R.id.viewTagID, goal.goalId);
		goalLL.setTag(R.id.viewTagRank, goal.rank);
		goalLL.setTag(R.id.viewTagOuterLL_ID, goal.goalId);
		goalLL.setTag(R.id.viewTagClass, "outerLL");

		return goalLL;
	}

	/**
	 * Depth-first search for the outer layout whose goal-id tag equals goal.parent. It recurses
	 * only into children that carry a class tag, that is goal outer layouts, and returns null when
	 * no layout matches. Each child scanned must be a ViewGroup, or the cast throws.
	 */
	private LinearLayout findGoalLayout(final GoalRecord goal, ViewGroup mainLL) {
		for (int i = 0; i < mainLL.getChildCount(); i++) {
			ViewGroup outerLL = (ViewGroup) mainLL.getChildAt(i);
			String tagID = (String) outerLL.getTag(R.id.viewTagOuterLL_ID);
			String classTag = (String) outerLL.getTag(R.id.viewTagClass);
			if (tagID != null && tagID.equals(goal.parent)) {
				return (LinearLayout) outerLL;
			} else {
				if (classTag != null) {
					LinearLayout found = findGoalLayout(goal, outerLL);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Chooses where a goal's layout attaches. Rank-1 goals go straight into the container that was
	 * passed in. Other goals first try the view whose id is this goal's own id plus 1000, then
	 * fall back to the tree search for the parent's outer layout; an exception from that search is
	 * printed and null is returned. The rank must parse as an integer, or parseInt throws.
	 */
	private LinearLayout findGoalLayoutById(final GoalRecord goal, LinearLayout mainLL) {
		int rank = Integer.parseInt(goal.rank);
		boolean isFirst = rank == 1;
		if (isFirst) {
			return mainLL;
		} else {
			LinearLayout llParent = (LinearLayout) mainLL
					.findViewById(CommonUtils.parseIntOrZero(goal.goalId) + 1000);

			if (llParent == null) {
				try {
					return findGoalLayoutFromParent(mainLL, goal, rank);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return llParent;
		}
	}

	/**
	 * Builds a goal's visible row: a wrapper holding a divider, the horizontal content row with id
	 * 49, and a second divider. The left padding indents by rank, so rank 1 gets 0dp and rank 3
	 * gets 20dp.
	 */
	private LinearLayout createGoalRow(final GoalRecord goal, String strFilterByListImage, boolean boolNewGoal) {

		LinearLayout wrapperLL = new LinearLayout(this);
		wrapperLL.setOrientation(LinearLayout.VERTICAL);

		LinearLayout contentRow = new LinearLayout(this);
		contentRow.setOrientation(LinearLayout.HORIZONTAL);
		contentRow.setGravity(Gravity.CENTER_VERTICAL);

		int rank = CommonUtils.parseIntOrZero(goal.rank);
		int paddingLeftFirst = colorOrDefault(rank * 10 - 10);

		contentRow.setPadding(paddingLeftFirst, 0, 0, 0);

		contentRow.setTag(R.id.viewTagID, goal.goalId);
		contentRow.setId(49);

		wrapperLL.addView(DragReorderHelper.createDivider(this, true));
		wrapperLL.addView(contentRow);
		wrapperLL.addView(DragReorderHelper.createDivider(this, false));
		
		// Called before the row's children are added; in this class the hook is empty and
		// getIndentFor returns 0.
		onGoalRowAdded(getIndentFor(goal.goalId), contentRow, goal.goalId);

		addGoalRowLayout(contentRow, goal, strFilterByListImage, boolNewGoal);
		return wrapperLL;
	}
	
	/**
	 * Finds the title TextView, which addGoalTitleViews and saveNewGoal give id 45; returns null
	 * when the parent has none.
	 */
	private TextView findTitleView(ViewGroup viewParent) {
		return  (TextView) viewParent.findViewById(45);
	}
	
	/**
	 * Loads one level of sub-goals. For each goal in loadedGoals it reads the children and keeps
	 * only those whose status equals newGoalTab, adding each under the given category. It returns
	 * only these children, so each call goes one level deeper; an empty input returns an empty
	 * list without running a query. Children with another status are skipped, and so is everything
	 * below them.
	 */
	private List<GoalRecord> loadNewGoals(List<GoalRecord> loadedGoals, String strFilterByListImage, LinearLayout mainLL) {
		List<GoalRecord> goals = new ArrayList<GoalRecord>();
		
		if (loadedGoals.size() > 0) {
	
			for (GoalRecord aLoadedGoal : loadedGoals) {
				String parent = aLoadedGoal.goalId;
				
				// The loop reads from the cursor's current position without moving to the first
				// row, and each cursor is closed once its rows are read.
				Cursor ranks = dbHelper.getGoalsByParent(parent);
				while (!ranks.isAfterLast()) {
	
					int indexStatus = ranks.getColumnIndex("status");
					String status = ranks.getString(indexStatus);
	
					if (status.equals(newGoalTab)) {
						int indexTitle = ranks.getColumnIndex("title");
						// Missing column values become empty strings through nullToEmpty, so the
						// later rank parse and deadline length check see "" instead of null.
						String subTitle = CommonUtils.nullToEmpty(ranks.getString(indexTitle));
	
						int indexID = ranks.getColumnIndex("_id");
						String rowID = CommonUtils.nullToEmpty(ranks.getString(indexID));
	
						int indexParent = ranks.getColumnIndex("parent");
						String myParent = CommonUtils.nullToEmpty(ranks.getString(indexParent));
	
						int indexRank = ranks.getColumnIndex("rank");
						String myRank = CommonUtils.nullToEmpty(ranks.getString(indexRank));
	
						int indexDeadline = ranks.getColumnIndex("deadline");
						String strDeadline = CommonUtils.nullToEmpty(ranks.getString(indexDeadline));
	
						int indexPriority = ranks.getColumnIndex("priority");
						String priority = CommonUtils.nullToEmpty(ranks.getString(indexPriority));
	
						GoalRecord gr = new GoalRecord();
						gr.title = subTitle;
						gr.goalId = rowID;
						gr.parent = myParent;
						gr.rank = myRank;
						gr.deadline = strDeadline;
						gr.priority = priority;
	
						goals.add(gr);
						addGoalToLayout(gr, mainLL, strFilterByListImage, false);
					}
	
					ranks.moveToNext();
				}
				ranks.close();
			}
	
		}
		return goals;
	}

	/**
	 * Forwards drag events on this row to dragHandler, passing the y position as an int. When
	 * dragHandler reports that a drop needs a reload, llAll is cleared and a fresh load starts.
	 * Returning true for every event keeps the view receiving the rest of the drag sequence.
	 */
	private void setupDragListener(final View llCat) {
		llCat.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				int action = event.getAction();
				float relativeY = event.getY();
				int item = (int) relativeY;
				boolean reload = false;
				switch (action) {
				case DragEvent.ACTION_DRAG_STARTED:
					dragHandler.onDragStarted();
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					dragHandler.onDragEntered(llCat, item);
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					dragHandler.onDragExited(llCat, item);
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					dragHandler.onDragLocation(llCat, item);
					break;
				case DragEvent.ACTION_DROP:
					reload = dragHandler.onDrop(llCat, event);
					if (reload) {
						llAll.removeAllViews();
						loadContent(false);
					}
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					dragHandler.onDragEnded(llCat, item);
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

    /**
     * Wires the basal add button: a click opens an entry row in llCat, and the touch listener
     * shows the pressed image on ACTION_DOWN and the normal image on any other action. It returns
     * false so the click still fires.
     */
    private void bindRowClicks(final ImageView ivPlus,
                               final String strCategory, final LinearLayout llCat) {
        ivPlus.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                addGoalRow(v, true, strCategory, llCat);
            }
        });
        ivPlus.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ivPlus.setImageResource((Settings.getAddGoalButtonImage(true)));
                } else {
                    ivPlus.setImageResource((Settings.getAddGoalButtonImage(false)));
                }
                return false;
            }
        });
    }

	/**
	 * A true flag collapses the category: content hidden, plus icon shown, basal add button hidden
	 * and the category stored as collapsed. False expands it. A categoryCount of 0 or 1 forces
	 * expansion so a lone category cannot stay collapsed, and callers that toggle pass -1 to skip
	 * that rule. llCat here is the category header, and the content is its next sibling.
	 */
	private void updateCategoryExpanded(String strCategory, LinearLayout llCat, boolean isGroupExpanded, int categoryCount) {
		if (llCat == null) {
			CommonUtils.logDebug("llCat == null");
			return;
		}
		
		if (categoryCount == 0 || categoryCount == 1) {
			CommonUtils.logDebug("NR CATEOGRIES 0 or 1");
			isGroupExpanded = false;
		}
		
		ImageView ivCatExpander = (ImageView) llCat.findViewById(expanderId);

		// The flag is stored as the collapsed state, which buildCategoryList and
		// createCategoryHeader read back on the next build.
		prefs.setCollapsedGoalCategory(strCategory, isGroupExpanded);
		
		ViewGroup parentLL = (ViewGroup) llCat.getParent();
		int index = parentLL.indexOfChild(llCat);

		int resource;
		int visibility = View.GONE;
		if (isGroupExpanded) {
			resource = R.drawable.tasklist_expander_plus;
		} else {
			resource = R.drawable.tasklist_expander_minus;
			visibility = View.VISIBLE;
		}

		if (ivCatExpander != null) {
			ivCatExpander.setImageResource(resource);
		}
		// The content block is the header's next sibling because the build adds header and wrapper
		// one after the other; a header that is the last child changes nothing.
		if (index != -1) {
            if (parentLL.getChildCount() > index + 1) {
                View categoryContent = parentLL.getChildAt(index + 1);
                if (categoryContent != null) {
                    categoryContent.setVisibility(visibility);
                }
            }
        }
        ImageView basalAddButton = (ImageView) llCat.findViewById(2292);
        if (basalAddButton != null) {
            if (isGroupExpanded) {
                basalAddButton.setVisibility(View.GONE);

            } else {
                basalAddButton.setVisibility(View.VISIBLE);
            }
        }
	}

	/**
	 * Stores the scroll offset truncated to an int.
	 */
	private void saveScrollPosition() {
		this.savedScroll = (int) (getScrollOffset());
	}

    /**
     * Reads rank-1 goals of the selected tab in the current sort mode, with no category argument.
     * In Deadline mode the list is sorted again in memory with compareByDeadline before any row is
     * added, so the display follows that order. A null cursor yields an empty list.
     */
    private List<GoalRecord> loadGoalsForTab(LinearLayout mainContainer) {
        Cursor goals = dbHelper.getGoalsSorted(selectedTabTag, "1", sortMode);
        List<GoalRecord> arrGoals = new ArrayList<GoalRecord>();
        if (goals == null)
            return arrGoals;
        String myID;
        String myParent;
        String myRank;
        String strTitle;
        String strDeadline;
        String priority;
        GoalRecord gr;
        int indexRootRow = goals.getColumnIndex("title");
        int indexID = goals.getColumnIndex("_id");
        int indexIsRoot = goals.getColumnIndex("parent");
        int indexRank = goals.getColumnIndex("rank");
        int indexDeadline = goals.getColumnIndex("deadline");
        int indexPriority = goals.getColumnIndex("priority");

        while (!goals.isAfterLast()) {

            strTitle = goals.getString(indexRootRow);
            myID = goals.getString(indexID);
            myParent = goals.getString(indexIsRoot);
            myRank = goals.getString(indexRank);
            strDeadline = goals.getString(indexDeadline);
            priority = goals.getString(indexPriority);
            gr = new GoalRecord();
            gr.title = strTitle;
            gr.goalId = myID;

            gr.parent = myParent;
            gr.rank = myRank;
            gr.deadline = strDeadline;
            gr.priority = priority;
            arrGoals.add(gr);
            goals.moveToNext();
        }

        if (sortMode.equals("Deadline")) {
            Collections.sort(arrGoals, new Comparator<GoalRecord>() {

                @Override
                public int compare(GoalRecord e1, GoalRecord e2) {
                    return e1.compareByDeadline(e2);
                }

            });
        }

        for (GoalRecord loadedGoal : arrGoals) {
            addGoalToLayout(loadedGoal, mainContainer, loadedGoal.category, false);
        }

        goals.close();
        return arrGoals;
    }


	
    /**
     * Reads rank-1 goals of one category and tab and adds each to the container as it is read, so
     * cursor order becomes display order. A null cursor yields an empty list.
     */
    private List<GoalRecord> loadGoalsForCategory(String category, LinearLayout mainContainer) {
        Cursor goals = dbHelper.getGoalsByCategoryStatusRank(category, selectedTabTag, "1");
        List<GoalRecord> arrGoals = new ArrayList<GoalRecord>();
        if (goals == null)
            return arrGoals;

        String myID;
        String myParent;
        String myRank;
        String strTitle;
        String deadline;
        String priority;
        GoalRecord gr;
        int indexRootRow = goals.getColumnIndex("title");
        int indexID = goals.getColumnIndex("_id");
        int indexIsRoot = goals.getColumnIndex("parent");
        int indexRank = goals.getColumnIndex("rank");
        int indexDeadline = goals.getColumnIndex("deadline");
        int indexPriority = goals.getColumnIndex("priority");
        while (!goals.isAfterLast()) {

            strTitle = goals.getString(indexRootRow);
            myID = goals.getString(indexID);
            myParent = goals.getString(indexIsRoot);
            myRank = goals.getString(indexRank);
            deadline = goals.getString(indexDeadline);
            priority = goals.getString(indexPriority);

            gr = new GoalRecord();
            gr.title = strTitle;
            gr.goalId = myID;

            gr.parent = myParent;
            gr.rank = myRank;
            gr.deadline = deadline;
            gr.priority = priority;

            arrGoals.add(gr);

            addGoalToLayout(gr, mainContainer, category, false);

            goals.moveToNext();

        }
        goals.close();
        return arrGoals;
    }
	
	/**
	 * Posting defers the scroll to a later turn of the UI thread's message queue instead of
	 * applying it in the middle of a rebuild.
	 */
	private void restoreScroll(final int scroll) {
		if (scrollView != null) {
			scrollView.post(new Runnable() {

				public void run() {
					// Scroll to desired location
					scrollView.scrollTo(0, scroll);

				}
			});
		}
	}

	// Removes links to appointments that no longer exist in the device calendar
	private void removeStaleAppointments() {
		// Any failure, including a calendar provider error, is printed and otherwise ignored, so
		// links after the failing one are left in place.
		try {
			final boolean hasCalendar = prefs.isCalendarProviderEnabled();
			if (hasCalendar) {

				calendar.provider.access.CalendarProvider cp = new calendar.provider.access.CalendarProvider(this);
				Cursor c = dbHelper.getGoalParentsAppCp();
				if (c != null) {
					// Each link whose appointment id is no longer found in the provider is
					// deleted; rows with an empty id are skipped.
					while (!c.isAfterLast()) {
						int indexCalID = c.getColumnIndex("appointment_id");
						String sCalID = c.getString(indexCalID);
						if (CommonUtils.isNotEmpty(sCalID)) {
							boolean bExists = cp.hasCalendarEvent(sCalID);
							if (!bExists) {

								dbHelper.deleteGoalParent(sCalID);
							}
						}
						c.moveToNext();
					}
					c.close();

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The new-list button shows only on the current tab in Category sort. Other sorts on that tab
	 * remove it with GONE, while the completed and inactive tabs use INVISIBLE, which keeps its
	 * space.
	 */
	private void updateNewButtonVisibility() {
		if (this.newListButton == null) {
			return;
		}
		if (selectedTabTag.equals(newGoalTab)) {
			this.newListButton.setVisibility(View.VISIBLE);
			if (sortMode.equals("Category")) {
				
			} else {
				newListButton.setVisibility(View.GONE);
			}
		} else if (selectedTabTag.equals(completedTab) || selectedTabTag.equals(inactiveTab)) {
			newListButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reached from LoadGoalsTask.doInBackground through populateTab, so it runs on the worker
	 * thread. For each category of the selected tab it builds the header, container and rows off
	 * screen, then queues their attachment to llAll through postUpdate. The basal add button is
	 * added only when reload is false, and the category count decides whether the expander shows
	 * and whether collapsing is allowed.
	 */
	private void buildCategoryList(boolean reload) {
		List<String> categoryList = CategoryListing
				.getProjectCategories(this, selectedTabTag);
		final int nr = categoryList.size();
		for (final String category : categoryList) {

			final LinearLayout categoryLayout = createCategoryHeader(category, nr);
			
			final LinearLayout llCat = createCategoryContainer(categoryLayout, reload);

			if (!reload) {
				View addRow = createBasalAddButton(llCat, category);
				categoryLayout.addView(addRow);
			}
			
			final LinearLayout wrapperLL = wrapWithBackground(llCat);
			

            populateCategory(category, llCat);

            // The attachment runs on the UI thread in onProgressUpdate, in the order the
            // categories were queued; the header goes in before its wrapper, so
            // updateCategoryExpanded finds the content as the header's next sibling.
            loadTask.postUpdate(new ResultListener() {

                @Override
                public void onResult(Object result) {

                    llAll.addView(categoryLayout);

                    llAll.addView(wrapperLL, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));

                    boolean collapsed = prefs.isCollapsedGoalCategory(category);
                    updateCategoryExpanded(category, categoryLayout, collapsed, nr);
                }
            });
		}
	}
	
	/**
	 * Non-category sorts show one section titled with the projects string. A count of 1 hides the
	 * expander and keeps the section expanded, and createCategoryHeader replaces the title with
	 * the sort label.
	 */
	private void buildProjectSection(boolean reload) {
		final String category = getString(R.string.myProjects);
		final LinearLayout categoryLayout = createCategoryHeader(category, 1);

		final LinearLayout llCat = createCategoryContainer(categoryLayout, reload);

		if (!reload) {
			View addRow = createBasalAddButton(llCat, category);
			categoryLayout.addView(addRow);
		}

		final LinearLayout wrapperLL = wrapWithBackground(llCat);

		populateCategory(category, llCat);

        loadTask.postUpdate(new ResultListener() {

            @Override
            public void onResult(Object result) {

				llAll.addView(categoryLayout);
				llAll.addView(wrapperLL, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
				
				boolean collapsed = prefs.isCollapsedGoalCategory(category);
				updateCategoryExpanded(category, categoryLayout, collapsed, 1);
			}
		});
		
	}
	
	
	/**
	 * When open, the menu is 250dp wide and sits 15dp from the right edge, through a left margin
	 * of screenWidth minus that margin and the width. With screenWidth 1080 and density 3, the
	 * width is 750, the margin 45 and the left margin 285. The top margin is 55dp unless
	 * menuTopMargin is set, and the animation duration comes from Constants.maxItems.
	 */
	private void updateMenuVisibility(boolean animate) {
		if (menuOpen) {
			int topMargin1 = colorOrDefault(50 + 5);
			if (menuTopMargin != 0) {
				topMargin1 = menuTopMargin + padding5;
			}
			int width1 = colorOrDefault(250);
			int margin = padding15;
			int rightMargin = screenWidth - margin - width1 ;
			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(width1,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams1.setMargins(rightMargin, topMargin1, padding15, 0);

			mainMenuLayout.setLayoutParams(layoutParams1);
	
			mainMenuLayout.setVisibility(View.VISIBLE);

			View syncbutton = mainMenuLayout.findViewById(R.id.llSync);
			View dividerSync = mainMenuLayout.findViewById(R.id.dividerSync);
			// The sync entry and its divider appear only when at least one of the three auto-sync
			// options is on.
			boolean doShowSync = prefs.isAutoSyncCloud() || prefs.isAutoSyncGoogleCalendar() || prefs.isAutoSyncGoogleTasks();
			if (!doShowSync) {
				syncbutton.setVisibility(View.GONE);
				dividerSync.setVisibility(View.GONE);
			} else {
				syncbutton.setVisibility(View.VISIBLE);
				dividerSync.setVisibility(View.VISIBLE);
			}
	
			View sort = mainMenuLayout.findViewById(R.id.llSort);
			View dividerSort = mainMenuLayout.findViewById(R.id.dividerSort);
			if (sort != null) {
				sort.setVisibility(View.VISIBLE);
				dividerSort.setVisibility(View.VISIBLE);
			}
			
			if (animate) {
				AnimationHelper.expand((View) mainMenuLayout, (long) Constants.maxItems, showListener);
			} else {
				if (mainMenuLayout != null) {
					mainMenuLayout.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (animate) {
				AnimationHelper.collapse((View) mainMenuLayout, (long) Constants.maxItems, hideListener);
			} else {
				if (mainMenuLayout != null) {
					mainMenuLayout.setVisibility(View.GONE);
				}
			}
		}
		
	}
	
	/**
	 * True when the goal has at least one linked item: read from the device calendar when the
	 * provider option is on, and from scheduled tasks otherwise.
	 */
	private boolean hasAppointments(String goalRowId) {
		boolean hasAppointments = false;
		List<TaskItem> appointmentList;

		if (prefs.isCalendarProviderEnabled()) {

			appointmentList = loadAgendaEvents(goalRowId);
		} else {
			appointmentList = loadCalendarEvents(goalRowId);
		}

		if (appointmentList.size() > 0) {
			hasAppointments = true;
		}

		return hasAppointments;
	}
	
	/**
	 * A goal counts as having attachments if it has any file, picture, video or sketch (all kept
	 * in ass_attachments).
	 */
	private boolean hasAttachments(String id) {
		return dbHelper.countAttachments(id, "goals") > 0;
	}
	
	/**
	 * Rebuilds the whole screen for selectedTabTag and sortMode. Stickers load first because row
	 * titles read them, the count views are found before applyTheme and updateFilterState style
	 * them, and listeners are bound last. Current-tab content arrives later from LoadGoalsTask,
	 * while completed and inactive content is built inside loadContent before it returns.
	 */
	public void setupLayout() {
		
		stickers = StickerPicker.getStickersForTable(this, dbHelper, "goals");
		
		// Opens the database before any of the queries below.
		dbHelper.open();
		
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBgColor());

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// A new drag helper on each rebuild binds to the freshly found scroll view and the current
		// drag preference.
		dragHandler = new DragReorderHelper(this, scrollView, dbHelper, cloudSyncer, prefs.isGoalsDragAndDropOn());

		newListButton = (ImageView) findViewById(R.id.imgNewList);
		
		// setupMainMenu also closes the menu, so every rebuild starts with it hidden.
		setupMainMenu();
        
        super.refreshState();

        llAll = new LinearLayout(this);
		llAll.setOrientation(LinearLayout.VERTICAL);
		llAll.setPadding(padding10, 0, padding10, padding10);

		LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainer);
		// Old content is removed before the new llAll is added, so only one content tree is shown
		// at a time.
		llContainer.removeAllViews();

		llContainer.addView(llAll);

		this.currentCountView = (TextView) findViewById(R.id.txtGoalsCurrent);
		this.completedCountView = (TextView) findViewById(R.id.txtGoalsCompleted);
		this.inactiveCountView = (TextView) findViewById(R.id.txtGoalsInactive);
		
		applyTheme();
		updateFilterState();
        loadContent(false);
        
        setupRefreshListener();
        disableMenuShadowTouch();
        
        bindCurrentFilter();
        bindCompletedFilter();
        bindInactiveFilter();
        bindNewButton();
        
	}

    /**
     * With origin DF it starts Step1_myFocus and does not finish this activity; otherwise it
     * finishes.
     */
    public void returnToCaller() {

		if (origin.equals("DF")) {
			startActivity(new Intent().setClass(myGoals.this, Step1_myFocus.class));
		} else { 
			finish();
		}
	}

    /**
     * Empty hook called from LoadGoalsTask.onPostExecute.
     */
    public void onLoadComplete() {

    }

    /**
     * Hides all tab indicators through findIndicators, then colors the three count labels;
     * updateFilterState afterwards sets them to the subtle text color whatever the theme.
     */
    public void applyColors() {
		findIndicators();
		int color;
		if (Settings.isLightOrColorTheme()) {
			color = Settings.getSubtleTextColor();
		} else {
			color = Color.LTGRAY;
		}
		
		currentCountView.setTextColor(color);
		completedCountView.setTextColor(color);
		inactiveCountView.setTextColor(color);
	}

    /**
     * The new-list button asks only for a category name; passing false for pickCategoryAfter means
     * a category row is inserted and no goal is created.
     */
    public void bindNewButton() {
		 newListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				promptNewCategory(false, null);
			}
		});
	}

    /**
     * Three views lead to the completed tab: the shadow area, the indicator and the count label.
     */
    public void bindCompletedFilter() {
		View completedFilterButton = findViewById(R.id.llGoalsShadowCompleted);
		completedFilterButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				showCompleted();
			}
		});
		
		completedIndicator = findViewById(R.id.imgGoalIndicatorCompleted);
	    completedIndicator.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCompleted();
			}
		});
	
		this.completedCountView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCompleted();
			}
		});
	}

	
    /**
     * Same wiring for the current tab; unlike the other two switches, showCurrent also counts
     * taps.
     */
    public void bindCurrentFilter() {
		View currentFilterButton = findViewById(R.id.llGoalsShadowCurrent);
		currentFilterButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				showCurrent();
			}
		});
		
		currentIndicator = findViewById(R.id.imgGoalIndicatorCurrent);
		currentIndicator.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCurrent();
			}
		});
	
		this.currentCountView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCurrent();
			}
		});
	}
	
	/**
	 * Same wiring for the inactive tab.
	 */
	public void bindInactiveFilter() {
		View inactiveFilterButton = findViewById(R.id.llGoalsShadowInactive);
		inactiveFilterButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				showInactive();
			}
		});
		
		inactiveIndicator = findViewById(R.id.imgGoalIndicatorInactive);
		inactiveIndicator.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showInactive();
			}
		});
	
		this.inactiveCountView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showInactive();
			}
		});
	}
	

	/**
	 * Wires the menu rows through TouchFeedbackListener. Settings and Sync close the menu without
	 * animation after acting, More and Sort leave it open, and Exit hands off to cloudSyncer.
	 * Because every setupLayout calls this, it also serves to close the menu.
	 */
	public void setupMainMenu() {
		mainMenuLayout = (LinearLayout) findViewById(R.id.llMainMenu);
        mainMenuLayout.setBackgroundResource(Settings.getMenuBackground());
		closeMenu(false);
		View llSettings = mainMenuLayout.findViewById(R.id.llSettings);
		View llMore = mainMenuLayout.findViewById(R.id.llMore);
		View llSync = mainMenuLayout.findViewById(R.id.llSync);
		View llExit = mainMenuLayout.findViewById(R.id.llExit);
		View llSort = mainMenuLayout.findViewById(R.id.llSort);
		
		llSettings.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
		
			@Override
			public void onResult(Object result) {
				openSettings();
				closeMenu(false);
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
		llMore.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				openMore();
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
		
		llSync.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				cloudSyncer.startSyncFor(SyncSource.All);
				closeMenu(false);
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
		llSort.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				showSortDialog();
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
		llExit.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				cloudSyncer.exitToHomeScreen();
				
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
	}

	/**
	 * Applies theme colors and text sizes: on tablets the title is 28sp and the counts 18sp, on
	 * phones 24sp and 16sp. Within the tablet branch, a device that DeviceUtils does not report as
	 * a tablet gets 20dp side margins on the existing params. A reported tablet gets a fixed 700dp
	 * width instead, which is 1400px at density 2.
	 */
	public void applyTheme() {

		Typeface bold = ViewHelpers.getRobotoMedium(this);

		View rlTitle = findViewById(R.id.rlTitle);
		View rl2 = findViewById(R.id.llMenubar);
		View llBackground2 = findViewById(R.id.rlMenuShadowHolder);

		TextView title = (TextView) findViewById(R.id.txtTitle);
		ImageView myFocusPageButton = (ImageView) findViewById(R.id.btnNext);
		View themeColorView = findViewById(R.id.llMenuShadow);
		rl2.setBackgroundResource(0);
		themeColorView.setBackgroundResource(Settings.getThemeColor());
		title.setTextColor(Settings.getThemeTextColor2());
		title.setTypeface(ViewHelpers.getRobotoBold(this));
        if (isTablet) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);

            currentCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            completedCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            inactiveCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            View rlHolder = findViewById(R.id.rlHolder);

            LinearLayout.LayoutParams params = null;
            if (!deviceInfo.isTablet()) {
                params = (LinearLayout.LayoutParams) rl2.getLayoutParams();
                params.rightMargin = padding20;
                params.leftMargin = padding20;
                rl2.setLayoutParams(params);
                llBackground2.setLayoutParams(params);
                params = (LinearLayout.LayoutParams) rlHolder.getLayoutParams();
                params.rightMargin = padding20;
                params.leftMargin = padding20;
            } else {
                int pixels = colorOrDefault(700);
                LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(pixels,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rlTitle.setLayoutParams(params0);
                rl2.setLayoutParams(params0);
                llBackground2.setLayoutParams(params0);

                params = new LinearLayout.LayoutParams(pixels,
                        LinearLayout.LayoutParams.MATCH_PARENT);
            }
            rlHolder.setLayoutParams(params);
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            currentCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            completedCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            inactiveCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        }

		rlTitle.setBackgroundResource(0);
		myFocusPageButton.setImageResource((Settings.getNextButtonImage(false)));
		newListButton.setImageResource(Settings.getNewListButtonImage(false));
	}


	public void openSettings() {
		startActivity(new Intent(this, Settings.class));
	}

	/**
	 * Frames a category container with the resource from shouldShowTopButtons and 3dp of padding
	 * on every side.
	 */
	public LinearLayout wrapWithBackground(final LinearLayout llCat) {
		final LinearLayout wrapperLL = new LinearLayout(this);
		wrapperLL.setBackgroundResource(this.shouldShowTopButtons());
		wrapperLL.setPadding(padding3, padding3, padding3, padding3);
		wrapperLL.addView(llCat, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		return wrapperLL;
	}

	/**
	 * Inserts an indent holder with id 50 at index 0 of a row; entry rows put their EditText into
	 * it, and saveNewGoal finds it by that id.
	 */
	public LinearLayout addIndentLayout(final LinearLayout ll, int visibility) {
		LinearLayout llLeft = new LinearLayout(this);
		llLeft.setPadding(padding2, 0, 0, 0);
		llLeft.setVisibility(visibility);
		llLeft.setId(50);
		ll.addView(llLeft, 0);
		return llLeft;
	}

	/**
	 * Returns a new vertical goal container with the inner goals background and 5dp of top and
	 * bottom padding.
	 */
	public LinearLayout createCategoryContainer(final LinearLayout categoryLayout, boolean reload) {
		LinearLayout llCat = new LinearLayout(this);
		llCat.setOrientation(LinearLayout.VERTICAL);
		llCat.setPadding(0, padding5, 0, colorOrDefault(5));
		llCat.setBackgroundResource(Settings.getGoalsInnerBackground());
		return llCat;
	}
	

    /**
     * Inserts a task linked to the goal, confirms it with a toast naming the task and queues its
     * cloud push. Returns the new id as a string and also leaves it in newTaskId.
     */
    public String addTask(String strEntry, String rowID_Goal,
                          String strFilterByListImage) {

        final int neu = 1;

        String strCurrDate = currentDateTime;

        newTaskId = Long.toString(dbHelper.addTask(strEntry, "", "mygoals", "newTask", neu, strFilterByListImage,
                rowID_Goal, "x", "", "", "", strCurrDate, false));

        Toast.makeText(this, getString(R.string.TaskAdded) + " " + strEntry,
                Toast.LENGTH_SHORT).show();

        cloudSyncer.pushCloudChangeForId(newTaskId, SyncTable.TASKS);

        return newTaskId;

    }



	/**
	 * Empty hook, called from createGoalRow before the row's children are added.
	 */
	public void onGoalRowAdded(int indent, LinearLayout ll, String rowId) {
	}

    /**
     * Saves the title typed into an entry row. v is either the EditText or the Add button, and
     * both sit two levels below the content row. The new rank is the tag rank plus 1, and the
     * parent id comes from the layout holding the row. Example: an entry opened from a rank-2
     * goal's plus button carries rank 2, so the goal is saved at rank 3 under that goal. An empty
     * title does nothing.
     */
    public void saveNewGoal(View v, String strFilterByListImage) {
        LinearLayout contentRow = (LinearLayout) v.getParent().getParent();
        View outerll = (View) contentRow.getParent().getParent();
        LinearLayout indentLayout = (LinearLayout) contentRow.findViewById(50);
        EditText et = (EditText) indentLayout.getChildAt(0);
        String title = et.getText().toString();
        if (title.length() > 0) {
            int rank = Integer.parseInt((String) v
                    .getTag(R.id.viewTagRank));
            int intRank = rank + 1;

            String rankStr = Integer.toString(rank + 1);
            LinearLayout llOuter = (LinearLayout) outerll.getParent();
            // A category container has no id tag, so parent stays null and the goal is saved with
            // parent 0 as a top-level goal.
            String parent = (String) llOuter.getTag(R.id.viewTagID);

            int intParent = 0;
            if (parent != null && parent.length() > 0) {
                intParent = Integer.parseInt(parent);
            }

            // Passes the title, the category, rank plus 1 and the parent id to insertGoal, then
            // queues the new goal for cloud sync.
            long newGoalID = dbHelper.insertGoal(title, "", "", strFilterByListImage, 0, rank + 1, intParent);

            String newGoalIDStr = Long.toString(newGoalID);

            cloudSyncer.pushCloudChangeForId(newGoalIDStr, SyncTable.GOALS);

            // Turns the entry row into a normal goal row in place: the outer layout gets the goal
            // id plus 1000 as its id and the tags findGoalLayout and saveNewGoal read, so
            // sub-goals can attach without a reload.
            int newid = (int) newGoalID + 1000;
            outerll.setId(newid);
            outerll.setTag(R.id.viewTagID, newGoalIDStr);
            contentRow.setTag(R.id.viewTagID, newGoalIDStr);

            outerll.setTag(R.id.viewTagOuterLL_ID, newGoalIDStr);
            outerll.setTag(R.id.viewTagClass, "outerLL");


            // Child 1 is the title block and child 2 the button column, the indices at which
            // addGoalTitleViews and addActionButton inserted them.
            LinearLayout titleLayout = (LinearLayout) contentRow.getChildAt(1);
            TextView textView = (TextView) titleLayout.getChildAt(0);
            textView.setText(Html.fromHtml(htmlCircle) + CommonUtils.repeatSpaces(3) + title);
            textView.setTextColor(Settings.getDarkGreyColor( ));
            textView.setId(45);

            applyGoalStyle(textView, rankStr);

            LinearLayout buttonLayout = (LinearLayout) contentRow.getChildAt(2);
            View plusButton = buttonLayout.getChildAt(0);
            // The Add button becomes a plus button for sub-goals and carries the new rank, so its
            // entry row yields the next level.
            plusButton.setTag(R.id.viewTagState, "New");
            plusButton.setTag(R.id.viewTagRank, rankStr);
            bindGoalRowClick(plusButton, strFilterByListImage, null, intRank);

            KeyboardUtil.hideKeyboard(this, et);
            et.setVisibility(View.GONE);

            // Goals deeper than rank 10 get no visible plus button.
            if (intRank > 10) {
                plusButton.setVisibility(View.INVISIBLE);
            }

            bindGoalRow(contentRow, title, strFilterByListImage, newGoalIDStr);

            // Clears the pending-entry markers so the next addGoalRow does not hide this saved
            // row.
            lastNewGoalRow = null;
            hasNewGoalRow = false;
        }

    }

    /**
     * The entry row still waiting for input; addGoalRow hides it when another entry row opens, so
     * at most one stays visible.
     */
    LinearLayout lastNewGoalRow = null;

    boolean hasNewGoalRow = false;

    /**
     * Opens an editable entry row one rank below the clicked control, unless the control's rank
     * exceeds 10. From the basal button the row goes into llCat, and from a goal's plus button
     * into that goal's outer layout. The row is indented like a saved row of the new rank: rank 0
     * gives 0dp, rank 2 gives 20dp. The category is then stored as expanded, and llCat, when
     * given, is made visible.
     */
    public void addGoalRow(View v, boolean isNewRowButtonClicked, String strFilterByListImage, LinearLayout llCat) {
        CommonUtils.logDebug("onClickNewGoal");

        int rank = Integer.parseInt((String) v.getTag(R.id.viewTagRank));
        int intRank = rank + 1;

        String rankStr = Integer.toString(rank);
        int maxSize = 10;

        if (rank <= maxSize) {
            // From the plus button the parents are its button column, the content row, the
            // wrapper, and then the goal's outer layout.
            LinearLayout goalOuter = (LinearLayout) ((LinearLayout) v.getParent()).getParent().getParent().getParent();

            LinearLayout llMER = null;
			if (isNewRowButtonClicked) {
				llMER = llCat;
			} else {
				llMER = goalOuter;
			}
            LinearLayout newOuter = new LinearLayout(this);
            newOuter.setOrientation(LinearLayout.VERTICAL);

            llMER.addView(newOuter);

            LinearLayout wrapperLL = new LinearLayout(this);
            wrapperLL.setOrientation(LinearLayout.VERTICAL);

            LinearLayout contentRow = new LinearLayout(this);
            contentRow.setOrientation(LinearLayout.HORIZONTAL);
            contentRow.setGravity(Gravity.CENTER_VERTICAL);
            int multiplier = 10;
            int paddingLeft = colorOrDefault(multiplier * intRank - 10);
            contentRow.setPadding(paddingLeft, 0, 0, 0);

            contentRow.setId(49);


            wrapperLL.addView(DragReorderHelper.createDivider(this, true));
            wrapperLL.addView(contentRow);
            wrapperLL.addView(DragReorderHelper.createDivider(this, false));
            newOuter.addView(wrapperLL);


			GoalRecord goalRecord = new GoalRecord();
            // Hides the earlier unsaved entry row, if any, before this one becomes the pending
            // row.
            if (hasNewGoalRow && lastNewGoalRow != null) {
                lastNewGoalRow.setVisibility(View.GONE);
            }
            lastNewGoalRow = contentRow;
			hasNewGoalRow = true;
			int visibility = View.VISIBLE;
			
            LinearLayout indentLayout = addIndentLayout(contentRow, visibility);

            // Input field first, then the title block at index 1 and the Add button at index 2,
            // the positions saveNewGoal reads.
            addInputField(indentLayout, rankStr, strFilterByListImage, visibility);

            addGoalTitleViews(contentRow, goalRecord, visibility, "addNew");

            addActionButton(contentRow, rankStr, strFilterByListImage, "Add");
        }
        // Runs even when no row was added, so the category is always stored as expanded.
        prefs.setCollapsedGoalCategory(strFilterByListImage, false);
		CommonUtils.logDebug("UUUcfg.updateGoalCategoryCollapsed(strCategory, false);UUU");
		
		if (llCat != null) {
			llCat.setVisibility(View.VISIBLE);
			ViewGroup parentLL = (ViewGroup) llCat.getParent();
			int index = parentLL.indexOfChild(llCat);
			if (index != -1) {
				LinearLayout categoryHeader = (LinearLayout) parentLL.getChildAt(index - 1);
				updateCategoryExpanded(strFilterByListImage, categoryHeader, false, -1);
			}
		}

    }

    /**
     * A tap recognized by TouchFeedbackListener opens the goal's action menu.
     */
    public void bindRowTouch(final View rowLL, final String rowTitle, final String strFilterByListImage, final String rowId) {
        rowLL.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object result) {
                showGoalMenu(rowLL, rowTitle, strFilterByListImage, rowId);
            }
        }, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

    }

    /**
     * Attaches the plus button's action by its state tag: New and NewBasal open a sub-goal entry
     * row, and Add saves the entry. Each blocks ranks above 4 with an upgrade message when the
     * GoalLevels feature must be monetized, so rank 5 is blocked and rank 4 allowed. A tag outside
     * these three leaves the button without a listener, and a missing tag throws.
     */
    public void bindGoalRowClick(View plusButton, final String strFilterByListImage, final LinearLayout llOuter0, final int rank) {

        String tag = (String) plusButton.getTag(R.id.viewTagState);
        View.OnClickListener onclickListener = null;
        if (tag.equals("New")) {
            onclickListener = new View.OnClickListener() {

                public void onClick(View v) {
                    int maxSize = 4;
                    boolean blockAction = rank > maxSize && cloudSyncer.shouldMonetize(PrefKey.GoalLevels);
                    if (blockAction) {
                        cloudSyncer.showMessageOrUpgrade(myGoals.this, -1);
                    } else {
                        addGoalRow(v, false, strFilterByListImage, llOuter0);
                    }
                }
            };
        } else if (tag.equals("Add")) {
            // The Add branch sets its listener directly, leaving onclickListener null, so the
            // final assignment is skipped.
            plusButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
					int maxSize = 4;
					boolean blockAction = rank > maxSize
							&& cloudSyncer.shouldMonetize(PrefKey.GoalLevels);
					if (blockAction) {
						cloudSyncer.showMessageOrUpgrade(myGoals.this, -1);
					} else {
						saveNewGoal(v, strFilterByListImage);
					}

                }
            });
        } else if (tag.equals("NewBasal")) {
            onclickListener = new View.OnClickListener() {

                public void onClick(View v) {

					int maxSize = 4;
					boolean blockAction = rank > maxSize
							&& cloudSyncer.shouldMonetize(PrefKey.GoalLevels);
					if (blockAction) {
						cloudSyncer.showMessageOrUpgrade(myGoals.this, -1);
					} else {
						addGoalRow(v, false, strFilterByListImage, llOuter0);
					}
                }
            };

        }
        if (onclickListener != null) {
            plusButton.setOnClickListener(onclickListener);
        }

    }

    /**
     * A hardware Enter key-down and the keyboard's Done action both save the entry. The key
     * listener consumes Enter, while the editor listener returns false so default handling
     * continues.
     */
    public void setupEditor(EditText et, final String strFilterByListImage) {
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et.setSingleLine(true);

        et.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    saveNewGoal(v, strFilterByListImage);

                    return true;
                }
                return false;
            }
        });

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    saveNewGoal((View) v, strFilterByListImage);
                }
                return false;
            }
        });
    }

    /**
     * Builds the title block that goes in at index 1 of the row: the title text with id 45, an
     * urgency mark and, outside entry rows, a task count. Priority 3 colors the title red when the
     * focus page is shown. A layout weight of 0.8 lets it take the space beside the button column.
     */
    public void addGoalTitleViews(final LinearLayout ll2, GoalRecord goal, int visibility,
                                  String state) {

        LinearLayout titleLL = new LinearLayout(this);

        TextView tv = new TextView(this);

        int focusRed = getRedColor();
        boolean pageFocusLevel  = goal.priority.equals("3");
        if (pageFocusLevel && prefs.isDisplayFocusPage()) {
            tv.setTextColor(focusRed);
        } else {
            tv.setTextColor(Settings.getDarkGreyColor( ));
        }

        SpannableString spannableString = buildTitleSpan(tv, goal);
        tv.setText(spannableString);
        tv.setTypeface(ViewHelpers.getRobotoMedium(this));
        tv.setPadding(padding5, 0, padding10, 0);


        tv.setId(45);
        titleLL.addView(tv, 0);

        TextView tv2 = new TextView(this);
        tv2.setTextColor(Settings.getUrgencyMarkColor());

        tv2.setTypeface(null, Typeface.BOLD);
        tv2.setPadding(padding5, 0, padding10, 0);
        titleLL.addView(tv2, 1);

        // Urgency marks follow urgencyLevel, from a lone space at level 0 to three exclamation
        // marks at level 3; a goal without a deadline keeps an empty mark view.
        if (goal.deadline.length() > 0) {
            int level = urgencyLevel(goal.deadline);

            switch (level) {
                case 0:
                    tv2.setText(" ");
                    break;
                case 1:
                    tv2.setText(" !");
                    break;
                case 2:
                    tv2.setText(" !!");
                    break;
                case 3:
                    tv2.setText(" !!!");
                    break;

            }
        }

        // Entry rows skip the count. Saved rows always get the count view at index 2, styled as a
        // badge only when the goal has tasks.
        if (!state.equals("addNew")) {
            String strCount = Integer.toString(countTasks(goal.goalId));
            TextView tv3 = new TextView(this);
            tv3.setTextColor(Color.GRAY);
            if (!strCount.equals("0")) {
                tv3.setText(strCount);
                tv3.setBackgroundResource(R.drawable.bg_shape_goals_tasks_indicator);

                int pxPadding = padding6;
                int pxPadding2 = padding1;
                tv3.setPadding(pxPadding, pxPadding2, pxPadding, pxPadding2);

            }

            titleLL.addView(tv3, 2);

        }

        applyGoalStyle(tv, goal.rank);

        titleLL.setVisibility(visibility);
        titleLL.setPadding(padding5, 0, 0, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f);

        titleLL.setLayoutParams(layoutParams);

        ll2.addView(titleLL, 1);
    }

    /**
     * Assembles a saved goal row in the order saveNewGoal expects: hidden indent holder at 0,
     * title block at 1, plus button column at 2 unless boolNewGoal, then touch and drag handlers.
     */
    public void addGoalRowLayout(final LinearLayout wrapper, GoalRecord goal, String strFilterByListImage,
                                 boolean boolNewGoal) {

        addIndentLayout(wrapper, View.GONE);

        addGoalTitleViews(wrapper, goal, View.VISIBLE, "addLayouts");

        if (!boolNewGoal) {
            addActionButton(wrapper, goal.rank, strFilterByListImage, "New");
        }

        bindRowTouch(wrapper, goal.title, strFilterByListImage, goal.goalId);
        enableDrag(wrapper, goal.goalId);

    }

    /**
     * Creates the entry field, 150dp wide or 350dp on tablets, tagged with the rank of the control
     * that opened it; setupEditor makes it single-line and focusEditor opens the keyboard on it.
     */
    public void addInputField(LinearLayout llParent, String rankStr, String strFilterByListImage, int visibility) {
        EditText et = new EditText(this);

        int editTextWidth = 150;
        if (isTablet) {
            editTextWidth = 350;
        }
        et.setWidth(colorOrDefault(editTextWidth));

        et.setTextColor(Settings.getDarkGreyColor( ));

        et.setVisibility(visibility);

        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        et.setText("");

        et.setTag(R.id.viewTagRank, rankStr);

        llParent.addView(et, 0);

        llParent.setVisibility(visibility);


        setupEditor(et, strFilterByListImage);
        focusEditor(et);
    }

    /**
     * Adds the plus button column at index 2 of the row, 35dp wide with no weight. For ranks above
     * 10 the column stays but is invisible, so rows keep their alignment. The rank string must
     * parse as an integer.
     */
    public void addActionButton(LinearLayout llCat, String rankStr, String strFilterByListImage, String state) {

        LinearLayout ll4 = new LinearLayout(this);

        ImageView plusButton = new ImageView(this);
        plusButton.setImageResource((Settings.getAddSubGoalButtonImage(false)));
        plusButton.setPadding(padding5, 0, padding5, 0);

        plusButton.setTag(R.id.viewTagState, state);
        plusButton.setTag(R.id.viewTagRank, rankStr);

        int rank2 = Integer.parseInt(rankStr);
        if (rank2 > 10) {
            ll4.setVisibility(View.INVISIBLE);
        }

        bindGoalRowClick(plusButton, strFilterByListImage, null, rank2);

        ll4.addView(plusButton);

        ll4.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                colorOrDefault(35), LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        ll4.setLayoutParams(layoutParams);

        llCat.addView(ll4, 2);
    }

    /**
     * Sizes goal titles by rank: rank 1 is 16sp bold, 2 is 14sp, 3 is 12sp, and 4 or deeper is
     * 11sp serif. Tablets add 4sp, so rank 2 on a tablet is 18sp, and vertical padding shrinks as
     * the rank grows.
     */
    public void applyGoalStyle(TextView textView, String rank) {

        int fontSize = 11;
        Typeface font = Typeface.SANS_SERIF;
        int fontStyle = Typeface.NORMAL;

        boolean isFirst = rank.equals("1");
        if (isFirst) {
            fontSize = 16;
            fontStyle = Typeface.BOLD;

            int paddingInPixels = padding5;
            textView.setPadding(paddingInPixels, paddingInPixels, 0,
                    paddingInPixels);

        } else {

            if (rank.equals("2")) {

                fontSize = 14;

                font = Typeface.SANS_SERIF;
                int paddingInPixels = padding5;
                int paddingInPixels2 = padding3;
                textView.setPadding(paddingInPixels, paddingInPixels2, 0,
                        paddingInPixels2);

            } else if (rank.equals("3")) {

                fontSize = 12;
                int paddingInPixels = padding5;
                int paddingInPixels2 = padding1;
                textView.setPadding(paddingInPixels, paddingInPixels2, 0,
                        paddingInPixels2);
            } else if (rank.equals("4")) {
                font = Typeface.SERIF;
                textView.setPadding(padding5, 0, 0, 0);
            } else {
                font = Typeface.SERIF;
                textView.setPadding(padding5, 0, 0, 0);
            }
        }
        if (isTablet) {
            fontSize+=4;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        textView.setTypeface(font, fontStyle);
    }

	/**
	 * Builds and attaches one goal; when no parent layout is found, the goal is skipped without
	 * notice.
	 */
	public void addGoalToLayout(GoalRecord goal, LinearLayout mainLL,
			String strFilterByListImage, boolean boolNewGoal) {

        LinearLayout parentLL = findGoalLayoutById(goal, mainLL);

        if (parentLL != null) {

            LinearLayout goalLL = createGoalLayout(goal);

            LinearLayout wrapper = createGoalRow(goal, strFilterByListImage, boolNewGoal);

            goalLL.addView(wrapper);

            parentLL.addView(goalLL);
        }
    }

    /**
     * Asks for a title, keeps it in newGoalTitle and then asks for a category, whose choice
     * creates the goal. Empty input keeps the dialog open.
     */
    public void promptNewGoal(final ResultListener newGoalListener) {
        final TextInputDialog dialog = new TextInputDialog(this, screenWidth);
        dialog.showInputDialog(getString(R.string.EnterNewGoal), null,
                new ResultListener() {

                    @Override
                    public void onResult(Object result) {
                        String value = (String) result;
                        if (CommonUtils.isNotEmpty(value)) {
                            newGoalTitle = value;
                            pickCategory(newGoalListener);
                            setupLayout();
                            dialog.dismissDialog();
                        }
                    }
                }, null);
        dialog.show();
    }

    // Swaps the goal's sorting position with its nearest sibling in the given direction
    public void moveGoal(String goalID, int direction) {

        String rank = dbHelper.getGoalRank(goalID);
        String parent = dbHelper.getGoalParent(goalID);
        String strFilterByListImage = dbHelper.getGoalCategory(goalID);
        Cursor c;
        // Rank "1" marks a top-level goal; its siblings are fetched by category, while deeper
        // goals are fetched by rank within the goal's category.
        if (rank.equals("1")) {
            c = dbHelper.getGoalsByCategoryStatusRank(strFilterByListImage, newGoalTab, rank);

        } else {
            c = dbHelper.getGoalsByCategoryAndRank(strFilterByListImage, rank, newGoalTab, null);

        }

        String sRank = dbHelper.getGoalSortingString(goalID);

        // A goal with no sortingString yet is placed one step past its siblings' current maximum
        // and no swap happens; an unparsable maximum counts as 0.
        if (sRank == null) {

            int newRank = CommonUtils.parseIntOrZero(dbHelper.getMaxSortingString(parent)) + direction;
            dbHelper.updateGoalSortingString(goalID, newRank);
            return;
        }

        String toBeReplaced = "";
        int curr = CommonUtils.parseIntOrZero(sRank);
        // Starting limits: moving up looks for the largest sibling value not above the goal's and
        // starts from MIN_VALUE; moving down looks for the smallest value not below and starts
        // from MAX_VALUE.
        int replacedSortingString = Integer.MIN_VALUE;

        if // moving DOWN the list
        (direction == 1) {

            replacedSortingString = Integer.MAX_VALUE;
        }
        String id = null;

        if (c != null) {

            if (c.getCount() > 0) {

                while (!c.isAfterLast()) {

                    int indexID = c.getColumnIndex("_id");
                    id = c.getString(indexID);

                    int indexSortingString = c.getColumnIndex("sortingString");
                    String strSortingString = c.getString(indexSortingString);

                    int indexGoalTitle = c.getColumnIndex("title");
                    String strGoalTitle = c.getString(indexGoalTitle);

                    // The goal itself is skipped, so only siblings can be picked.
                    if (id != null && !id.equals(goalID)) {

                        if (direction == -1) {
                            int currSort = CommonUtils.parseIntOrZero(strSortingString);

                            boolean higherSorting = currSort <= curr;
                            boolean newSortingLimit = currSort >= replacedSortingString;
                            if (higherSorting && newSortingLimit) {
                                replacedSortingString = currSort;
                                toBeReplaced = id;
                            }
                        } else if (direction == 1) {
                            int currSort = CommonUtils.parseIntOrZero(strSortingString);

                            boolean lowerSorting = currSort >= curr;
                            boolean newSortingLimit = currSort <= replacedSortingString;
                            if (lowerSorting && newSortingLimit) {
                                replacedSortingString = currSort;
                                toBeReplaced = id;
                            }
                        }
                    }
                    c.moveToNext();
                }

            }
            c.close();

            // Example moving up: a goal at 5 with siblings at 3 and 7 picks the one at 3, which
            // gets 5 while the goal gets 3. When both values are equal, the value given to the
            // sibling is shifted by the direction so the two no longer share a value. With no
            // qualifying sibling nothing changes.
            boolean performMove = toBeReplaced.length() > 0;
            if (performMove) {
                if (curr == replacedSortingString) {
                    curr += direction;

                }

                dbHelper.updateGoalSortingString(toBeReplaced, curr);
                dbHelper.updateGoalSortingString(goalID, replacedSortingString);
            }

        }
    }

	/**
	 * Dispatches a menu choice by comparing its text with the localized labels and the two arrow
	 * strings. value is the goal id, and v is the row passed by bindRowTouch, whose title view is
	 * recolored when the focus changes.
	 */
	public void onMenuAction(String menuItem, View v, final String strFilterByListImage, final String value, String rowTitle) {
		if (menuItem.equals(getString(R.string.SetCompleted))) {
			setCompleted(value, rowTitle, false);
		} else if (menuItem.equals(getString(R.string.Edit))) {
			openEditGoal(value);
		} else if (menuItem.equals(getString(R.string.DoSchedule))) {
			scheduleGoal(value);

		} else if (menuItem.equals(getString(R.string.SetActive))) {
			showDatePicker(value);

		} else if (menuItem.equals(getString(R.string.RemoveFocus))) {
			// Removing focus stores priority 0 and paints the title black. Setting focus stores 3,
			// which addGoalTitleViews shows in red, and queues a cloud push.
			dbHelper.updateGoalPriority(value, 0);
			TextView tv = findTitleView((ViewGroup)v);
			if (tv != null) {
				tv.setTextColor(Color.BLACK);
			}
		} else if (menuItem.equals(getString(R.string.Set_Focus))) {
			dbHelper.updateGoalPriority(value, 3);

			TextView tv = findTitleView((ViewGroup) v);
			if (tv != null) {
				tv.setTextColor(getRedColor());
			}
			cloudSyncer.pushCloudChangeForId(value, SyncTable.GOALS);

		} else if (menuItem.equals(getString(R.string.AddTask))) {
			String field = "";
			// The goal's title, or an empty string when the cursor is null or empty, prefills the
			// task dialog.
			Cursor filterGoals = dbHelper.getGoalById(value);
			if (filterGoals != null) {
				if (filterGoals.getCount() > 0) {
					int indexTitle = filterGoals.getColumnIndex("title");
					field = filterGoals.getString(indexTitle);
				}
				filterGoals.close();
			}
			addTaskToGoal(value, field);
		} else if (menuItem.equals(getString(R.string.ShowAppointments))) {
			openCalendarForGoal(value);

		} else if (menuItem.equals(getString(R.string.SetInactive))) {
			setInactive(value);

		} else if (menuItem.equals(getString(R.string.ShowTasks))) {
			showTasks(value);

		} else if (menuItem.equals(triangleUpText)) {
			// A move rewrites sortingString values and then rebuilds so the new order shows.
			moveGoal(value, -1);
			setupLayout();

		} else if (menuItem.equals(triangleDownText)) {
			moveGoal(value, 1);
			setupLayout();

		}
	}

    // Each pass adds the next level of sub-goals below the goals loaded so far
    public void populateCategory(String category, LinearLayout mainContainer) {
		List<GoalRecord> loadedGoals;
		// Category sort loads the root goals of one category; other sorts go through
		// loadGoalsForTab, which takes no category.
		if (sortMode.equals("Category")) {
			loadedGoals = loadGoalsForCategory(category, mainContainer);
		} else {
            loadedGoals = loadGoalsForTab(mainContainer);
		}

		// Ten passes in all, nine here and one below, show sub-goals down to ten levels beneath
		// the root goals; deeper ones are not loaded.
		loadedGoals = loadNewGoals(loadedGoals, category, mainContainer);
		loadedGoals = loadNewGoals(loadedGoals, category, mainContainer);
		loadedGoals = loadNewGoals(loadedGoals, category, mainContainer);
		loadedGoals = loadNewGoals(loadedGoals, category, mainContainer);
		loadedGoals = loadNewGoals(loadedGoals, category, mainContainer);
		loadedGoals = loadNewGoals(loadedGoals, category, mainContainer);
		loadedGoals = loadNewGoals(loadedGoals, category, mainContainer);
		loadedGoals = loadNewGoals(loadedGoals, category, mainContainer);
		loadedGoals = loadNewGoals(loadedGoals, category, mainContainer);

        loadNewGoals(loadedGoals, category, mainContainer);
	}

    /**
     * Stores the completed state first. If the goal has tasks, the user is asked whether to show
     * them; otherwise the screen switches to the completed tab.
     */
    public void setCompleted(String goalId, String rowTitle, boolean isException) {
        dbHelper.applyGoalAction(goalId, "SetCompleted");
        if (hasTasks(goalId, rowTitle)) {
            showGoalOptions(goalId, rowTitle, completedTab);
        } else {
            selectedTabTag = completedTab;
            setupLayout();
        }
    }

    /**
     * Closes the menu before the template handles the adder result.
     */
    @Override
    public void onAdderDone(String result, boolean cameraButtonClicked, boolean searchEnabled2) {
        closeMenu(false);
        super.onAdderDone(result, cameraButtonClicked, searchEnabled2);

    }

    /**
     * With pickCategoryAfter, the entered name becomes the category of a new goal titled
     * newGoalTitle, and the listener gets its id. Without it, a category row is inserted and
     * pushed to the cloud. Either way the screen rebuilds, while empty input keeps the dialog
     * open.
     */
    public void promptNewCategory(final boolean pickCategoryAfter, final ResultListener newGoalListener) {

		final TextInputDialog dialog = new TextInputDialog(this, screenWidth);
		dialog.showInputDialog(getString(R.string.AddNewCategory), null,
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						String value = (String) result;
						if (CommonUtils.isNotEmpty(value)) {
							if (pickCategoryAfter) {
								long newId = createGoal(newGoalTitle, value);
								if (newGoalListener != null) {
									newGoalListener.onResult(newId);
								}
							} else {
								long newId = dbHelper.insertCategory(value, "goalCategory");
								cloudSyncer.pushCloudChangeForId(Long.toString(newId), SyncTable.CATEGORIES);
							}

							setupLayout();
							dialog.dismissDialog();
						}
					}
				}, null);
		dialog.show();
	}

	/**
	 * Title typed in promptNewGoal, kept until a category is chosen in pickCategory or
	 * promptNewCategory.
	 */
	String newGoalTitle;

    /**
     * Creates a top-level goal with rank 1 and parent 0 in the given category and queues its cloud
     * push.
     */
    public long createGoal(String strText, String strFilterByListImage) {
        long newId = dbHelper.insertGoal(strText, "", "myGoals", strFilterByListImage, 0, 1, 0);
        String newIdStr = Long.toString(newId);
        cloudSyncer.pushCloudChangeForId(newIdStr, SyncTable.GOALS);
        return newId;
    }
	

	/**
	 * View id given to every category expander; updateCategoryExpanded finds the expander by it.
	 */
	int expanderId = 5345;

    /**
     * Builds a category header holding an expander and a title, which in a non-category sort shows
     * the sort label. The icon reflects the stored collapsed state, and the expander is hidden
     * when there are 0 or 1 categories. Touching it flips the state by passing the current
     * expanded state as the collapse flag.
     */
    public LinearLayout createCategoryHeader(final String strCategory, final int nr) {
		final LinearLayout ll3 = new LinearLayout(this);
		ll3.setOrientation(LinearLayout.HORIZONTAL);
		ll3.setPadding(padding10, padding25, 0, padding5);
		
		ll3.setGravity(Gravity.CENTER_VERTICAL);
		ll3.setWeightSum(10);

		int plus = R.drawable.tasklist_expander_plus;
		int pressed = R.drawable.tasklist_expander_plus_pressed;
		if (!prefs.isCollapsedGoalCategory(strCategory)) {
			plus = R.drawable.tasklist_expander_minus;
			pressed = R.drawable.tasklist_expander_minus_pressed;
		}

		final ImageView ivCatExpander = new ImageView(this);
		ivCatExpander.setImageResource(plus);

		ivCatExpander.setId(expanderId);

        ivCatExpander.setOnTouchListener(
                new ImageTouchListener(
                        new ResultListener() {

							@Override
							public void onResult(Object result) {
							 
                    boolean isGroupCollapsed = prefs.isCollapsedGoalCategory(strCategory);
                    boolean isGroupExpanded = !isGroupCollapsed;

                    CommonUtils.logDebug("___ON TOUCH EXPANDER category " + strCategory);
                    CommonUtils.logDebug("___ON TOUCH EXPANDER cfg.isGoalCategoryCollapsed(category) " + prefs.isCollapsedGoalCategory(strCategory));
                    CommonUtils.logDebug("ON TOUCH EXPANDER " + isGroupExpanded);
                    // Passing -1 skips the lone-category rule, so the toggle always applies.
                    updateCategoryExpanded(strCategory, ll3, isGroupExpanded, -1);
                }
            }, null, plus, pressed, TouchFeedbackListener.defaultSlop));

		ll3.addView(ivCatExpander);

        if (nr == 1 || nr == 0) {
            ivCatExpander.setVisibility(View.GONE);
        }

		TextView tv3 = new TextView(this);
		tv3.setText(strCategory);
		tv3.setGravity(Gravity.CENTER_VERTICAL);
		tv3.setTypeface(ViewHelpers.getRobotoMedium(this));
		int fontSize = 14;
		if (isTablet) {
			fontSize = 20;
		}
		tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		tv3.setTextColor(restoreInputState());
        tv3.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

        int paddingLeft = padding10;
        tv3.setPadding(paddingLeft, 0, paddingLeft, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                padding30, LinearLayout.LayoutParams.WRAP_CONTENT, 6f);
        tv3.setLayoutParams(layoutParams);
        ll3.addView(tv3);

        bindCategoryClick(tv3, strCategory);

		// Outside Category sort the single header shows how goals are ordered; a mode it does not
		// recognize leaves the title empty.
		if (!sortMode.equals("Category")) {
			int textResourceId = 0;
			String sortResult = "";
			if (sortMode.equals("Deadline")) {
				textResourceId = R.string.SortedByDeadline;
				sortResult = getString(textResourceId);
			} else if (sortMode.equals("Title")) {
				textResourceId = R.string.SortedByTitle;
				sortResult = getString(textResourceId);
			} else if (sortMode.equals("CreationDate")) {
				textResourceId = R.string.SortedByDate;
				sortResult = getString(textResourceId);
			}

			tv3.setText(sortResult);

		} 

		return ll3;
	}

    /**
     * In Category sort the header title opens the category editor; in other sorts it reopens the
     * sort dialog.
     */
    public void bindCategoryClick(View tv3, final String strCategory) {
        tv3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sortMode.equals("Category")) {
                    editCategory(strCategory);
                } else {
                    showSortDialog();
                }
            }
        });
    }

	/**
	 * Builds the goal's action list for the selected tab. On the current tab appointments appear
	 * only when linking is on and some exist, tasks only when present, the focus toggle only with
	 * the focus page, and the arrows only when the goal has siblings in Category sort. Completed
	 * and inactive goals offer reactivation and edit, and the chosen index maps back to its label
	 * text.
	 */
	public void showGoalMenu(final View v, final String rowTitle, final String strFilterByListImage, final String rowID) {
		
		String[] choices;
		boolean hasFocus = dbHelper.isGoalHighPriority(rowID);

		int addTask = R.string.AddTask;
		int addFocus = R.string.Set_Focus;
		int removeFocus = R.string.RemoveFocus;
		int setCompleted = R.string.SetCompleted;
		int setActive = R.string.SetActive;
		int edit = R.string.Edit;
		int showAppointments = R.string.ShowAppointments;
		int doScheduleFOT = R.string.DoSchedule;
		int showTasks = R.string.ShowTasks;


		if (selectedTabTag.equals(newGoalTab)) {

			List<String> strChoices = new ArrayList<String>();
			strChoices.add(getString(addTask));
			if (prefs.isLinkAppointmentsToGoals()) {

				boolean appointments = hasAppointments(rowID);
				if (appointments) {
					strChoices.add(getString(showAppointments));
				}
			}

			boolean tasks = hasTasks(rowID, rowTitle);
			if (tasks) {

				strChoices.add(getString(showTasks));
			}
			strChoices.add(getString(setCompleted));
			if (prefs.isDisplayFocusPage()) {
				if (hasFocus) {
					strChoices.add(getString(removeFocus));
				} else {
					strChoices.add(getString(addFocus));
				}
			}

			// handleDateTouch reports whether the goal has at least one sibling, which a move
			// needs as its swap partner.
			boolean isShowSortButton = handleDateTouch(rowID);
			if (isShowSortButton) {
				boolean sortByCategory = sortMode.equals("Category");
				if (sortByCategory) {
					strChoices.add(triangleUpText);
					strChoices.add(triangleDownText);
				}
			}

			strChoices.add(getString(doScheduleFOT));

			strChoices.add(getString(edit));

			choices = new String[strChoices.size()];
			for (int i = 0; i < choices.length; i++) {
				choices[i] = strChoices.get(i);
			}
		} else if (selectedTabTag.equals(completedTab)) {
			choices = new String[] { getString(setActive), getString(edit) };
		} else if (selectedTabTag.equals(inactiveTab)) {
			choices = new String[] { getString(setActive), getString(edit) };
		} else {
			choices = null;
		}


		final String[] choices3 = choices;
		final ItemsDialog dialog = new ItemsDialog(
				this);
		dialog.createDialog(null, choices,
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						int pos = (Integer) result;
						String key = choices3[pos];
						onMenuAction(key, v, strFilterByListImage, rowID, rowTitle);
						dialog.dismiss();
					}

				}).show();
	}

	/**
	 * Focuses the field and shows the soft keyboard 20 ms later through a post on the field.
	 */
	public void focusEditor(final EditText et) {

		et.requestFocus();
		Runnable r = new Runnable() {
			public void run() {

				InputMethodManager inputMethodManager = (InputMethodManager) myGoals.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(et, 0);
			}
		};
		et.postDelayed(r, 20);
	}

	/**
	 * Drag is enabled only on the current tab.
	 */
	public void bindGoalRow(final LinearLayout outerll, final String strText,
			final String strFilterByListImage, final String strID) {

		bindRowTouch(outerll, strText, strFilterByListImage, strID);
		if (selectedTabTag.equals(newGoalTab)) {
			enableDrag(outerll, strID);
		}
	}


	/**
	 * Lists the tab's categories with an add-new entry at the end. Choosing that entry, or a
	 * category whose text equals it, chains to promptNewCategory; any other choice creates the
	 * goal from newGoalTitle and rebuilds.
	 */
	public void pickCategory(final ResultListener newGoalListener) {
		List<String> dbCategories = CategoryListing
				.getProjectCategories(this, selectedTabTag);
		final String strCatAdd = getString(R.string.AddNewCategory);
		dbCategories.add(strCatAdd);
		final String[] strCategories = dbCategories.toArray(new String[dbCategories.size()]);
		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.createDialog(getString(R.string.PickCategory), strCategories,
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						int pos = (Integer) result;

						if (strCategories[pos].toString().equals(strCatAdd)) {
							promptNewCategory(true, newGoalListener);
						} else {
							long newId = createGoal(newGoalTitle, strCategories[pos].toString());
							if (newGoalListener != null) {
								newGoalListener.onResult(newId);
							}
							setupLayout();
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Asks whether to show the goal's tasks: confirming opens them, while cancelling or the
	 * negative button switches to tabTag and rebuilds.
	 */
	public void showGoalOptions(final String goalId, String msgSpecific,
			final String tabTag) {
		int showTasksResId = R.string.ShowTasks;
		final ConfirmDialog confirmDialog = new ConfirmDialog(this,
				ViewHelpers.getRobotoBold(this));

		confirmDialog.setCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				selectedTabTag = tabTag;
				setupLayout();
			}
		});

		confirmDialog.createDialog(getString(showTasksResId), msgSpecific,
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						showTasks(goalId);
						confirmDialog.dismiss();
					}

				}, new ResultListener() {

					@Override
					public void onResult(Object result) {
						confirmDialog.dismiss();
						selectedTabTag = tabTag;
						setupLayout();
					}
				});

		confirmDialog.show();

	}

    @Override
    public void setAdderVisible(boolean visible, boolean doSearchForMain) {
    }

    /**
     * Finishing a search closes the menu without animation.
     */
    @Override
    public void onSearchDone() {
        menuOpen = false;
        updateMenuVisibility(false);
    }

    /**
     * A long press starts a drag only on the current tab, with API 13 or newer and drag enabled in
     * prefs. The drag carries the goal id as plain text labeled rowId; the row's background is
     * cleared and a 50 ms vibration plays unless the device is silent. Returning false leaves the
     * long press unconsumed. Under the same API and pref condition the view also becomes a drop
     * target.
     */
    public void enableDrag(final View view, final String id) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				boolean allowDrag = selectedTabTag.equals(newGoalTab)
						&& DeviceUtils.isSdkAtLeast13()
						&& prefs.isGoalsDragAndDropOn();
				if (allowDrag) {
					view.setBackgroundResource(0); 
					
					if (!DeviceUtils.isSilentMode(myGoals.this)) {
						Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						v.vibrate(50L);
					}
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
					view.startDrag(ClipData.newPlainText("rowId", id), shadowBuilder, null,0);
				}
				return false;
			}
		});
		
		if (DeviceUtils.isSdkAtLeast13() && prefs.isGoalsDragAndDropOn()) {
			setupDragListener(view);
		}
	}


	/**
	 * Asks for a task title, prefilled with the goal's title; a non-empty entry adds the task and
	 * rebuilds.
	 */
	public void addTaskToGoal(final String goalId, final String goalTitle) {

		final TextInputDialog dialog = new TextInputDialog(this, screenWidth);
		dialog.showInputDialog(getString(R.string.AddTaskForGoal), goalTitle,
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						String value = (String) result;
						if (CommonUtils.isNotEmpty(value)) {

							addTask(value, goalId, goalTitle);
							setupLayout();
							dialog.dismissDialog();
						}
					}
				}, null);
		dialog.show();
	}
	
	/**
	 * Menu state, toggled by openMainMenu and cleared by closeMenu and onSearchDone.
	 */
	boolean menuOpen = false;
	
	/**
	 * Toggles the menu state and hides the search field before updating the menu's visibility.
	 */
	@Override
	public void openMainMenu(boolean animated) {
		if (menuOpen) {
			menuOpen = false;
		} else {
			menuOpen = true;
		} 
		adder.setSearchVisible(false);
		updateMenuVisibility(animated);
	}

    /**
     * Completed and inactive tabs build synchronously. The current tab cancels any running loader
     * and starts a new one, so a superseded load stops attaching views once cancelled.
     */
    public void loadContent(boolean reload) {
    	
        if (selectedTabTag.equals(completedTab)) {
            loadCompletedGoals();

        } else if (selectedTabTag.equals(inactiveTab)) {
            loadInactiveGoals();
        } else if (selectedTabTag.equals(newGoalTab)) {

            if (loadTask != null) {
            	loadTask.cancel(true);
            }
            
            loadTask = new LoadGoalsTask(reload);
            
        	loadTask.execute();
        }

    }

	/**
	 * Counts tasks linked to the goal from startMillis and closes the cursor before returning.
	 */
	public boolean hasTasks(String rowID, String strTitle) {
		Cursor filterGoals = dbHelper.getTasksByGoal(rowID, "", startMillis);

		boolean hastasks = filterGoals.getCount() > 0;
		filterGoals.close();
		return hastasks;
	}

	/**
	 * Removes v's parent layout from the layout that holds it.
	 */
	public void deleteGoalView(View v) {
		LinearLayout rowLL = (LinearLayout) v.getParent();
		LinearLayout rootLL = (LinearLayout) rowLL.getParent();
		rootLL.removeView(rowLL);
	}

	/**
	 * Delegates to renameGoalCategory with the new name first and the old category second, as
	 * editCategory calls it.
	 */
	public void moveGoalCategory(String strText, String strFilterByListImage) {
		dbHelper.renameGoalCategory(strText, strFilterByListImage);
	}

    /**
     * Closing always clears the flag, whatever the current state.
     */
    public void closeMenu(boolean animate) {
    	menuOpen = false;
        updateMenuVisibility(animate);
    }

	@Override
	public void onNewItemCreated(String itemId) {
	}

	/**
	 * Background loader for the current tab. doInBackground builds the goal views on a worker
	 * thread, postUpdate hands each finished block to onProgressUpdate on the UI thread, and
	 * onPostExecute finishes with the button visibility and the scroll restore.
	 */
	class LoadGoalsTask extends AsyncTask<Void, Object, String>  {


        boolean rebuild = false;

        Thread worker;
		
		/**
		 * Hides the new-list button while loading; onPostExecute decides its final state.
		 */
		public LoadGoalsTask(boolean rebuild) {
            this.rebuild = rebuild;
			if (newListButton != null) {
				newListButton.setVisibility(View.INVISIBLE);
			}
		}
		
        @Override
        protected String doInBackground(Void... t) {
        	// Records the worker thread so postUpdate can recognize calls made from this load.
        	worker = Thread.currentThread();
        	populateTab(rebuild);
    		return "";
        }
        
        
        /**
         * Queues a UI update only when called on this task's worker thread; a call from any other
         * thread is dropped and its listener never runs.
         */
        public void postUpdate(ResultListener resultListener) {
        	if (Thread.currentThread() == worker) {
        		publishProgress(resultListener);
        	}
        }
        
        @Override
        protected void onPostExecute(String result) {
        	onLoadComplete();

        	updateNewButtonVisibility();
        	// Scroll is restored again here because the rows arrive after the restore in onResume
        	// has already run.
        	restoreScroll(savedScroll);
        	}
        
        @Override
        protected void onProgressUpdate(Object... values) {
        	ResultListener r = (ResultListener) values[0];
        	// Updates from a cancelled task are skipped, so a superseded load adds no further
        	// views.
        	if (!isCancelled() && r != null) {
        		r.onResult(null);
        	}
        }
    	
        
    }

    /**
     * Category sort builds one block per category, other sorts a single combined block.
     */
    public void populateTab(boolean reload) {

		if (sortMode.equals("Category")) {
			buildCategoryList(reload);
		} else {
			buildProjectSection(reload);
		}

	}
	

	/**
	 * Cancels the loader so its progress updates stop attaching views after finishing.
	 */
	@Override
	public void finish() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		super.finish();
	}
	
	@Override
	public void openEditGoal(String goalId) {
		Intent startNewActivity = new Intent(this, EditGoal.class);
		Bundle basket = new Bundle();
		basket.putString("RowId", goalId);
		startNewActivity.putExtras(basket);
		startActivityForResult(startNewActivity, editRequestCode);
	}

	/**
	 * Request code passed when starting EditGoal for a result.
	 */
	int editRequestCode = 10;

    /**
     * Back closes, in this order, an active adder, a visible search and an open menu; only when
     * none applies does the default back action run.
     */
    @Override
    public void onBackPressed() {
        if (adder.isAdding) {
            adder.clearAndHide(false, true);
        } else if (adder.searchVisible) {
            adder.clearAndHide(false, false);
        } else if (menuOpen) {
            closeMenu(true);
        } else {
            super.onBackPressed();
        }
    }

	/**
	 * Fixes the orientation from prefs, computes the pixel sizes, reads the launch extras and
	 * schedules any pending appointment cleanup, all before setting the content view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(prefs.getOrientationCode());

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float metricsDensity = displayMetrics.density;
		
		deviceInfo = new DeviceUtils(this);
		padding1 = ViewHelpers.scaleToPixels(density, 1);
		padding2 = ViewHelpers.scaleToPixels(density, 2);
		padding3 = ViewHelpers.scaleToPixels(density, 3);
		padding5 = ViewHelpers.scaleToPixels(density, 5);
		padding6 = ViewHelpers.scaleToPixels(density, 6);
		padding10 = ViewHelpers.scaleToPixels(density, 10);
		padding15 = ViewHelpers.scaleToPixels(density, 15);
		padding20 = ViewHelpers.scaleToPixels(density, 20);
		padding25 = ViewHelpers.scaleToPixels(density, 25);
		padding30 = ViewHelpers.scaleToPixels(density, 30);
		
		savedScroll = 0;

		readOriginAndSelectedTab();
		readIntentExtras();

		setContentView(R.layout.mygoals);
		// The saved sort mode is read after setContentView; setupLayout in onResume uses it.
		sortMode = prefs.getSortGoalsBy();
	}

	/**
	 * Saves the scroll for onResume and applies a cross-fade transition.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}


	/**
	 * Rebuilds on every resume, so changes made on other screens, such as in EditGoal, are read
	 * again; tapCount starts over.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setupLayout();
		tapCount = 0;
		
		restoreScroll(savedScroll);
	}

	/**
	 * Queues a push of pending goal changes when the screen stops.
	 */
	@Override
	public void onStop() {
		cloudSyncer.pushCloudChange(SyncTable.GOALS);
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	/**
	 * True when more than one current goal shares this goal's rank, parent and category, meaning
	 * the goal has a sibling; a null cursor counts as false.
	 */
	public boolean handleDateTouch(String strTaskID) {
		String strGoalListImage = dbHelper.getGoalCategory(strTaskID);
		String strGOAL_RANK = dbHelper.getGoalRank(strTaskID);
		String strDeadline = dbHelper.getGoalDeadline(strTaskID);
		String strParent = dbHelper.getGoalParent(strTaskID);

		Cursor c = dbHelper.getGoalsByRankAndParent(strGOAL_RANK, strParent, strGoalListImage,
				newGoalTab);
		if (c != null) {
			CommonUtils.logDebug("c.getCount() " + c.getCount());
			if (c.getCount() > 1) {
				c.close();
				return true;
			} else {
				c.close();
			}
		}
		return false;
	}


	/**
	 * Reactivates the goal and rebuilds; no picker is shown.
	 */
	public void showDatePicker(final String goalId) {
		dbHelper.applyGoalAction(goalId, "SetActive");
		setupLayout();
	}

	
	public void setInactive(String strGoalID) {
		dbHelper.applyGoalAction(strGoalID, "SetInactive");
		setupLayout();
	}


	/**
	 * Maps days until the deadline to a level from 0 to 3: below 8 gives 3, below 15 gives 2,
	 * below 32 gives 1, otherwise 0. A deadline 10 days away gives 2, and any value below 8,
	 * negatives included, gives 3.
	 */
	public int urgencyLevel(String deadline) {
		String now = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss",
				true);

		long deadlineDays = CommonUtils.daysFromDate(now, deadline,
				"yyyy-MM-dd HH:mm:ss");
		if (deadlineDays < 8) {
			return 3;
		} else {
			if (deadlineDays < 15) {
				return 2;
			} else if (deadlineDays < 32) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Number of tasks linked to the goal from startMillis; a null cursor gives 0.
	 */
	public int countTasks(String rowID) {
		Cursor c = dbHelper.getTasksByGoal(rowID, "", startMillis);
		if (c != null) {
			int result = c.getCount();
			c.close();
			return result;
		}
		return 0;
	}

	// Schedules a delayed cleanup of links to removed appointments when one is pending
	void readIntentExtras() {

		// The due flag is cleared before the cleanup is posted, so each flag leads to one run; the
		// Handler runs it on the main thread 800 ms later, after onCreate has returned.
		boolean appointmentRecentlyAdded = prefs.isAppointmentGoalsUpdateDue();

		boolean required = appointmentRecentlyAdded;
		if (required) {

			prefs.markAppointmentGoalsUpdated();
			final Runnable r = new Runnable() {
				public void run() {
					removeStaleAppointments();
				}
			};

			Handler h = new Handler();
			int ms = 800;
			h.postDelayed(r, ms);

		}
	}

    /**
     * Returns the background resource used by wrapWithBackground for category frames.
     */
    public int shouldShowTopButtons() {
        return Settings.getGoalsOuterBackground();
    }

    /**
     * Indent passed to onGoalRowAdded; 0 for every goal here.
     */
    public int getIndentFor(String goalId) {
        return 0;
    }

    /**
     * Text color for category header titles.
     */
    public int restoreInputState() {
		return Settings.getThemeTextColor();
	}


	/**
	 * Edits a category name. A non-empty entry moves the goals and retitles the category row, and
	 * an empty entry moves the goals into the unsorted category. A delete action is offered only
	 * when the category has no current root goals; it moves the goals to an empty category name
	 * and marks the category deleted. Each path queues a category push and rebuilds.
	 */
	public void editCategory(final String strCategory) {
		final TextInputDialog dialog = new TextInputDialog(this, screenWidth);
		dialog.showInputDialog(getString(R.string.EditGoalList), null,
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						String value = (String) result;
						if (CommonUtils.isNotEmpty(value)) {
							moveGoalCategory(value, strCategory);

							dbHelper.updateCategoryTitle("goalCategory", strCategory, value);
						} else {
							moveGoalCategory(getString(R.string.unsorted),
									strCategory);
						}

						cloudSyncer.pushCloudChange(SyncTable.CATEGORIES);

						dialog.dismissDialog();
						setupLayout();
					}
				}, null);
		// The dialog is prefilled with the current category name.
		dialog.setText(strCategory);

		Cursor c = dbHelper.getGoalsByCategoryStatusRank(strCategory, newGoalTab, "1");
		if (c != null) {
			if (c.getCount() == 0) {
				ResultListener extraListener = new ResultListener() {

					@Override
					public void onResult(Object result) {
						moveGoalCategory("", strCategory);
						dbHelper.markCategoryDeleted(strCategory, "goalCategory");
						cloudSyncer.pushCloudChange(SyncTable.CATEGORIES);
						dialog.dismissDialog();
						setupLayout();

					}
				};
				dialog.setExtraAction(getString(R.string.Delete), extraListener);
			}

			c.close();
		}

		dialog.show();
	}

    /**
     * Opaque red used for the titles of focused goals.
     */
    public int getRedColor() {
		return  Color.argb(255, 180, 32, 32);
	}

    /**
     * Opens the task list filtered by the goal's title and id.
     */
    public void showTasks(String rowId) {
        String filterByList = dbHelper.getGoalTitle(rowId);
        Intent startNewActivity = new Intent(this, ToDoList.class);
        Bundle basket = new Bundle();
        basket.putString("FilterByList", filterByList);
        basket.putString("strFilterGoalRowId", rowId);
        startNewActivity.putExtras(basket);
        startActivity(startNewActivity);
     }

    /**
     * Shows the indicator of the selected tab, the others having been hidden by applyColors, and
     * gives all three count labels the subtle text color.
     */
    public void updateFilterState() {
    	applyColors();
    	updateNewButtonVisibility();
        if (selectedTabTag.equals(newGoalTab)) {
            currentIndicator.setVisibility(View.VISIBLE);
        } else if (selectedTabTag.equals(completedTab)) {
            completedIndicator.setVisibility(View.VISIBLE);
        } else if (selectedTabTag.equals(inactiveTab)) {
            inactiveIndicator.setVisibility(View.VISIBLE);
        }
        
        int color;
        	color = Settings.getSubtleTextColor();
      
        this.currentCountView.setTextColor(color);
        this.inactiveCountView.setTextColor(color);
        this.completedCountView.setTextColor(color);
    }

    /**
     * Lists completed goals under year and month headings, with the total of their points at the
     * top. A heading is added whenever the year or the month name differs from the previous row,
     * so grouping follows cursor order: rows from March, March and February of one year give one
     * year heading and two month headings. Each row shows a checkmark and, when enabled, its
     * points.
     */
    private void loadCompletedGoals() {

        String strYearNew = "";
        String strMonthNew = "";
        llAll.removeAllViews();

        LinearLayout ll8 = new LinearLayout(this);
        ll8.setGravity(Gravity.RIGHT);
        ll8.setPadding(0, 0, 0, 0);

        TextView tvGoalScore = new TextView(this);
        tvGoalScore.setTextColor(Settings.getThemeTextColor());
        tvGoalScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        tvGoalScore.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

        ll8.addView(tvGoalScore);
        llAll.addView(ll8);

        int accumulatedPoints = 0;

        if (!prefs.isDoShowPointsForGoals()) {
            tvGoalScore.setVisibility(View.GONE);
        }

        Cursor c = dbHelper.getGoalsByStatus(completedTab);
        if (c != null) {
            if (c.getCount() > 0) {
                int indexStrName = c.getColumnIndex("title");
                int indexStrDate = c.getColumnIndex("date");
                int indexStrDateGt = c.getColumnIndex("dateGT");
                int indexID = c.getColumnIndex("_id");
                int indexPoints = c.getColumnIndex("points");

                while (!c.isAfterLast()) {
                    String strName = c.getString(indexStrName);
                    String strDate = c.getString(indexStrDate);
                    String strDateGt = c.getString(indexStrDateGt);

                    String strID = c.getString(indexID);
                    String strPoints = c.getString(indexPoints);

                    // Empty points are skipped, and non-numeric ones add 0.
                    if (CommonUtils.isNotEmpty(strPoints)) {
                        accumulatedPoints += CommonUtils.parseIntOrZero(strPoints);
                    }


                    String strWhenDisplay = "";
                    // dateGT is used when present, otherwise the date column.
                    if (CommonUtils.isNotEmpty(strDateGt)) {
                        strWhenDisplay = CommonUtils.formatDateFromUtc(strDateGt, "yyyy-MM-dd HH:mm:ss");
                    } else {
                        strWhenDisplay = CommonUtils.formatDateFromUtc(strDate, "yyyy-MM-dd HH:mm:ss");
                    }

                    String strYear = Integer.toString(CommonUtils.getDateFieldPlus(strWhenDisplay, "year", "yyyy-MM-dd HH:mm:ss", 0));

                    String strMonth = cloudSyncer.getMonthName(CommonUtils.getDateFieldPlus(strWhenDisplay,
                            "month", "yyyy-MM-dd HH:mm:ss", 0), true);

                    if (!strYear.equals(strYearNew)) {
                        TextView tvYear = new TextView(this);

                        tvYear.setText(strYear);

                        tvYear.setTypeface(ViewHelpers.getRobotoBold(this));
                        tvYear.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 22 : 16);
                        tvYear.setTextColor(Settings.getThemeTextColor());
                        tvYear.setPadding(padding10, padding5, 0, padding2);
                        llAll.addView(tvYear);

                        strYearNew = strYear;
                    }

                    if (!strMonth.equals(strMonthNew)) {
                        LinearLayout ll = new LinearLayout(this);

                        TextView tvList = new TextView(this);

                        int left = padding15;
                        tvList.setPadding(left, padding2, padding10, padding2);
                        tvList.setTextColor(Settings.getThemeTextColor());

                        tvList.setText(strMonth);
                        tvList.setTypeface(ViewHelpers.getRobotoBold(this));

                        if (isTablet) {
                            tvList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        } else {
                            tvList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        }

                        ll.addView(tvList);

                        llAll.addView(ll);
                        strMonthNew = strMonth;
                    }

                    LinearLayout ll2 = new LinearLayout(this);
                    ll2.setOrientation(LinearLayout.HORIZONTAL);

                    int paddingLeft = padding25;
                    int paddingRight = padding10;
                    int paddingTop = padding2;


                    ll2.setPadding(paddingLeft, paddingTop, paddingRight, 0);

                    LinearLayout ll9 = new LinearLayout(this);

                    TextView tv10 = new TextView(this);
                    tv10.setTextColor(Settings.getThemeTextColor());

                    SpannableString spannableString = new SpannableString("   " + strName);

                    int resourceId = R.drawable.goal_completed_checkmark;

                    // Dark themes use the white checkmark.
                    if (Settings.isDarkTheme()) {
                        resourceId = R.drawable.goal_completed_checkmark_white;
                    }

                    ImageSpan imageSpan = new ImageSpan(this, resourceId,
                            ImageSpan.ALIGN_BASELINE);

                    // The checkmark covers the first two of the three leading spaces.
                    spannableString.setSpan(imageSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv10.setText(spannableString);

                    tv10.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 18 : 14);
                    tv10.setTypeface(ViewHelpers.getRobotoMedium(this));


                    ll9.addView(tv10, 0);


                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f);

                    ll9.setLayoutParams(layoutParams3);

                    ll2.addView(ll9);

                    if (prefs.isDoShowPointsForGoals()) {
                        LinearLayout ll10 = new LinearLayout(this);
                        ll10.setGravity(Gravity.RIGHT);
                        TextView tv11 = new TextView(this);
                        tv11.setTextColor(Settings.getThemeTextColor());
                        tv11.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

                        tv11.setText(strPoints);

                        ll10.addView(tv11, 0);

                        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);

                        ll10.setLayoutParams(layoutParams4);

                        ll2.addView(ll10);
                    }

                    llAll.addView(ll2);

                    // Completed rows pass an empty category, since their menu actions do not use
                    // one.
                    bindRowTouch(ll2, strName, "", strID);
                    enableDrag(ll2, strID);

                    c.moveToNext();
                }

            }
            c.close();
        }

        // Set after the loop, once every row's points are summed; the view stays hidden when
        // showing points is off.
        tvGoalScore.setText(Integer.toString(accumulatedPoints));
    }

    /**
     * Lists inactive goals flat, rank by rank from 0 to 10 inclusive, each with the prefix glyph
     * and no indentation by level; rows open the goal menu and accept long-press drags.
     */
    private void loadInactiveGoals() {
        llAll.removeAllViews();

        LinearLayout ll2 = new LinearLayout(this);
        ll2.setOrientation(LinearLayout.VERTICAL);
        ll2.setPadding(0, padding10, 0, 0);

        llAll.addView(ll2);

        for (int i = 0; i <= 10; i++) {
            String strRank = Integer.toString(i);

            // Within each rank the order comes from getGoalsSorted with an empty sort mode, and
            // the cursor is closed after its rows are listed.
            Cursor c = dbHelper.getGoalsSorted(inactiveTab, strRank, "");

            while (!c.isAfterLast()) {

                int indexRootRow = c.getColumnIndex("title");

                int indexID = c.getColumnIndex("_id");
                String strRowTitle = "";
                String strID = "";

                strRowTitle = c.getString(indexRootRow);

                strID = c.getString(indexID);

                int left = padding20;
                int top, right;
                top = right = padding2;

                LinearLayout ll3 = new LinearLayout(this);
                ll3.setOrientation(LinearLayout.HORIZONTAL);
                ll3.setPadding(left, top, right, 0);

                LinearLayout ll4 = new LinearLayout(this);

                TextView tv = new TextView(this);

                tv.setTextColor(Settings.getThemeTextColor(
                       ));
                tv.setText(Html.fromHtml(htmlCircle) + CommonUtils.repeatSpaces(3) + strRowTitle);
                tv.setTypeface(ViewHelpers.getRobotoMedium(this));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 18 : 14);

                ll4.addView(tv, 0);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                        0.8f);

                ll4.setLayoutParams(layoutParams);
                ll3.addView(ll4);

                llAll.addView(ll3);

                bindRowTouch(ll3, strRowTitle, "", strID);
                enableDrag(ll3, strID);

                c.moveToNext();
            }
            c.close();
        }
    }

}
