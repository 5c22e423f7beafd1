/*
 * Main screen activity: it shows a pager of plan, optional focus and review fragments, a list of
 * active notes built from the database, a pop-up menu, and a "get started" panel for new users.
 * onCreate builds the pager and measures density, then every onResume registers the sync receivers
 * and runs refreshState. refreshState either restarts the activity, switches to Notes_Main in
 * SIMPLE mode, or runs initMain, which rebuilds the notes, menu and theme colors. The notes list
 * is rebuilt by readIntentExtras whenever a note is created, a cloud sync finishes or a sharing
 * refresh completes. Note rows and the bottom bar share the touchDownX/touchDownY fields to tell a
 * tap from a drag.
 */
package com.selnevik.egoTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;

import com.selnevik.egoTimer.MinorActivities.More;
import com.selnevik.egoTimer.Helpers.AutoBackup_Service;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.Holidays.HolidayHelper;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.StartMyDayBar;
import com.selnevik.egoTimer.UI.TaskAdder;
import com.selnevik.egoTimer.UI.TextSizeUtil;
import com.viewpagerindicator.TitlePageIndicator;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.billing.PurchaseManager;
import com.selnevik.egoTimer.billing.PurchaseModel;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class TimeManagerActivity1 extends Activity_Template1 {
	/**
	 * Created last in onCreate; onResume calls refreshLayout on it, which relies on onCreate
	 * having run first.
	 */
	StartMyDayBar syncController;
	/**
	 * Assigned in setupPager during onCreate; refreshState and applyThemeColors use it later, so
	 * they must run after setupPager.
	 */
	TitlePageIndicator tpi;
	TextView txtGetStarted;
	
	/**
	 * Builds the hint shown when there are no notes: 20sp text, or 24sp on tablets. A touch on it
	 * opens the note adder and hides the menu if it is open.
	 */
	private View createHintView() {
		TextView tv = new TextView(this);
		
		tv.setText(getString(R.string.Hint_Notes));
		tv.setTextColor(Color.LTGRAY);
		int fontSize = 20;
		if (prefs.isTablet()){
			fontSize = 24;
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		Typeface tf = ViewHelpers.getRobotoBold(this);
		tv.setTypeface(tf);
		
		tv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				openNoteInput();
				// also close menu
				if (menuLayout != null && menuOpen){
					menuLayout.setVisibility(View.GONE);
					menuOpen = false;
				}
				
				// Returning false does not consume ACTION_DOWN, so Android sends no further events
				// of the gesture here; the note input therefore opens on the first touch-down.
				return false;
			}
		});
		
		return tv;
	}
	
	/**
	 * Loaded in initMain before readIntentExtras runs, then handed to Notes.buildLabel for every
	 * row title.
	 */
	List<ListPosition> noteStickers;
	
	@Override
	public void onNewItemCreated(String what){
		// Only note creation rebuilds the notes list; other item kinds are ignored. A null what
		// would throw here.
		if (what.equals("Note")){
			readIntentExtras();
		}
	}
	
	private void openNoteInput(){
		// Calls the base class version directly, so this class's onAddButtonPressed override,
		// which submits text when already adding, is skipped.
		adder.setType(TaskAdder.AdderType.Note);
		super.onAddButtonPressed();
	}
	
	/**
	 * Both are set in initMain. noteTextSize is applied to a row's title, and noteTitleSize to its
	 * body text.
	 */
	int noteTextSize;
	int noteTitleSize;

	/**
	 * Set in onCreate to colorOrDefault(5), after density is known.
	 */
	int notePadding;

	// converts dp to pixels
	private int colorOrDefault(int fallback){
		// Adding 0.5 before the int cast rounds to the nearest pixel. With density 1.5, an input
		// of 5 gives 7.5 + 0.5 = 8.0, so 8; an input of 1 gives 2. The density field must be set
		// in onCreate before any call.
		return (int) (fallback * density +0.5f);
	}
	
	/**
	 * Builds one note row. An outer layout in the accent color holds an inner vertical layout with
	 * the bottom background, which contains the title and the body. Tapping the row opens the note
	 * editor for rowId.
	 */
	private LinearLayout createNoteRow(String title, String body, final String rowId){
		LinearLayout llNoteRowCell = new LinearLayout(this);
		
				LayoutParams antiqueParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int fiveDP = 10;
		// A plain 10-pixel bottom margin separates rows; it is not scaled by density.
		antiqueParams.setMargins(0, 0, 0, fiveDP);
		
		llNoteRowCell.setLayoutParams(antiqueParams);
		llNoteRowCell.setBackgroundColor(Settings.getAccentColor());
		// The 1dp left padding lets the accent background show as a thin stripe beside the inner
		// layout, which fills the rest of the row.
		llNoteRowCell.setPadding(colorOrDefault(1), 0, 0, 0);
		
			final LinearLayout rowLayoutOut = new LinearLayout(this);
			rowLayoutOut.setOrientation(LinearLayout.VERTICAL);
			rowLayoutOut.setBackgroundResource(Settings.getBottomBackground());
			
			llNoteRowCell.addView(rowLayoutOut,  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			rowLayoutOut.setPadding(notePadding, 0, 0, 0);
			
			TextView tvTitle = new TextView(this);
			tvTitle.setTextSize(noteTextSize);
			// An empty title hides the view, but the label is still built and set below.
			if (!CommonUtils.isNotEmpty(title)){
				tvTitle.setVisibility(View.GONE);
			}
			// buildLabel also receives the TextView, the row id, the stickers and the database
			// helper.
			CharSequence cs = Notes.buildLabel(tvTitle, rowId, title, noteStickers, dbHelper, this);
			tvTitle.setText(cs);
			tvTitle.setTextColor(Settings.getNoteTextColor());
			Typeface tf = ViewHelpers.getRobotoBold(this);
			tvTitle.setTypeface(tf);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tvTitle.setLayoutParams(titleParams);

			TextView tvDesc = new TextView(this);
			tf = ViewHelpers.getRobotoRegular(this);
			tvDesc.setTypeface(tf);
			tvDesc.setText(body);
			if (!CommonUtils.isNotEmpty(body)){
				tvDesc.setVisibility(View.GONE);
			}
			tvDesc.setTextSize(noteTitleSize);
			tvDesc.setTextColor(Settings.getNoteTextColor());
			tvDesc.setPadding(notePadding, 0, notePadding, 0);
			tvDesc.setLayoutParams(titleParams);

			
			// Long bodies are cut at three lines with a trailing ellipsis.
			tvDesc.setEllipsize(TruncateAt.END);
			tvDesc.setMaxLines(3);
			
			// This replaces the Roboto Regular face set above, so the body is drawn in the default
			// typeface.
			tvDesc.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			
			llNoteRowCell.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On press, the start point goes into the shared touchDown fields and the
					// highlight moves from the inner layout to the outer cell. Returning true
					// makes Android deliver the rest of the gesture here.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						touchDownX = event.getX();
						touchDownY = event.getY();
						
						rowLayoutOut.setBackgroundResource(0);
						v.setBackgroundResource(R.drawable.bg_shape_selector_newlight);
						
						return true;
					}
					
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						
						int deltaX = (int) Math.abs(touchDownX - event.getX());
						int deltaY = (int) Math.abs(touchDownY - event.getY());

						// Once the finger drifts beyond the slop on either axis, the row's normal
						// look is restored. Returning false leaves the gesture to be handled as a
						// scroll.
						if (deltaX > TouchFeedbackListener.defaultSlop || deltaY > TouchFeedbackListener.defaultSlop) {
							v.setBackgroundResource(0);
							v.setBackgroundColor(Settings.getAccentColor());
							rowLayoutOut.setBackgroundResource(Settings.getBottomBackground());
							return false;
						}
						
						rowLayoutOut.setBackgroundResource(0);
						v.setBackgroundResource(R.drawable.bg_shape_selector_newlight);
						return true;
					}

					if (event.getAction() == MotionEvent.ACTION_UP) {
						int deltaX = (int) Math.abs(touchDownX - event.getX());
						int deltaY = (int) Math.abs(touchDownY - event.getY());

						// A tap needs both deltas strictly below the slop. A release exactly at
						// the slop distance restores nothing and opens nothing, but the event is
						// still consumed.
						if (deltaX < TouchFeedbackListener.defaultSlop && deltaY < TouchFeedbackListener.defaultSlop) {
							v.setBackgroundResource(0);
							v.setBackgroundColor(Settings.getAccentColor());
							rowLayoutOut.setBackgroundResource(Settings.getBottomBackground());
							v.playSoundEffect(SoundEffectConstants.CLICK);
							
							handleDateTouch(rowId);
						}
						return true;
					}
					
					// Other actions, such as ACTION_CANCEL, restore the unpressed backgrounds.
					v.setBackgroundResource(0);
					v.setBackgroundColor(Settings.getAccentColor());
					rowLayoutOut.setBackgroundResource(Settings.getBottomBackground());
					return false;
				}
			});

			rowLayoutOut.addView(tvTitle);
			rowLayoutOut.addView(tvDesc);
				
		return llNoteRowCell;
	}

	/**
	 * Rebuilds the visible notes list from dbHelper.getActiveNotes(). All views are removed first
	 * so repeated calls do not duplicate rows. It is called from initMain, onNewItemCreated, the
	 * cloud sync receiver and syncDoneCallback.
	 */
	public void readIntentExtras() {
		
		LinearLayout llNotes = (LinearLayout) findViewById(R.id.llNotesContainer);
		llNotes.removeAllViews();
		
		int notesCount = 0;
		Cursor cNotes = dbHelper.getActiveNotes();
		if (cNotes != null) {
			
			// Column indices are looked up once and reused for every row.
			int titlePos = cNotes.getColumnIndex("title");
			int bodyPos = cNotes.getColumnIndex("body");
			int rowIdPos = cNotes.getColumnIndex("_id");
			
			notesCount = cNotes.getCount();
			// moveToFirst runs only when rows exist, so the do-while never reads from an empty
			// cursor.
			if (notesCount > 0) {
				cNotes.moveToFirst();
				do {
					String title = cNotes.getString(titlePos);
					String body = cNotes.getString(bodyPos);
					String rowId = cNotes.getString(rowIdPos);

					LinearLayout rowCell = createNoteRow(title, body, rowId);
					llNotes.addView(rowCell);
					
				} while (cNotes.moveToNext());
			}
			// A null cursor skips this block and leaves notesCount at 0, so the hint branch below
			// is taken.
			cNotes.close();
		}
		
		
		// With no notes and the hint flag unset, the hint view is added and the bottom bar becomes
		// a tap target for a new note. With one or more notes, the flag is marked instead, and
		// later calls skip the hint branch while isHintNotesShown reports it.
		if (notesCount == 0){
			if (!prefs.isHintNotesShown()){
				
				View viHint = createHintView();
				llNotes.addView(viHint);
				
				View llBottom = findViewById(R.id.llBottom);
				final View llBottomBG = findViewById(R.id.llBottomBG);
				// Uses the same slop test as the note rows: a press shows the yellow pressed
				// background, a drift restores the normal one, and a tap opens the note input and
				// closes the menu. This listener is attached only in the hint branch.
				llBottom.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							touchDownX = event.getX();
							touchDownY = event.getY();

							llBottomBG.setBackgroundResource(R.drawable.bg_shape_repeat_yellow_pressed);

							return true;
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							int deltaX = (int) Math.abs(touchDownX - event.getX());
							int deltaY = (int) Math.abs(touchDownY - event.getY());

							if (deltaX > TouchFeedbackListener.defaultSlop || deltaY > TouchFeedbackListener.defaultSlop) {
								llBottomBG.setBackgroundResource(Settings.getBottomBackground());
								
								return false;
							}

							llBottomBG.setBackgroundResource(R.drawable.bg_shape_repeat_yellow_pressed);
							return true;
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							int deltaX = (int) Math.abs(touchDownX - event.getX());
							int deltaY = (int) Math.abs(touchDownY - event.getY());

							if (deltaX < TouchFeedbackListener.defaultSlop && deltaY < TouchFeedbackListener.defaultSlop) {
								llBottomBG.setBackgroundResource(Settings.getBottomBackground());
								v.playSoundEffect(SoundEffectConstants.CLICK);
								openNoteInput();
								// also close menu
								if (menuLayout != null && menuOpen){
									menuLayout.setVisibility(View.GONE);
									menuOpen = false;
									// Both paths return true; the inner return only shortens the
									// path when the menu was open.
									return true;
								}
							}
							return true;
						}else{
							// Other actions restore the bottom background and fall through to
							// return false.
							llBottomBG.setBackgroundResource(Settings.getBottomBackground());
						}

						return false;
					}
				});
			
				
			}
		}else{
			prefs.markHintNotesShown();	
		}
	}
	
	/**
	 * Styles the get-started button and wires its tap. With orange buttons, it uses the
	 * get-started background and an orange pressed shape; otherwise it uses the generic button
	 * background and a yellow selector. A tap opens the yearly goal finder through cloudSyncer
	 * when that is due; otherwise it opens MyGoalFinder and marks get-started as shown.
	 */
	private void setupGetStarted() {
		
		txtGetStarted = (TextView) findViewById(R.id.txtGetStarted);
		int getStartedBackground = Settings.getGetStartedBackground();
		int bgRessourcePressed = R.drawable.bg_shape_selector_yellow;
		if (Settings.useOrangeButtons()) {
			bgRessourcePressed = R.drawable.bg_shape_orange_5corner;
		} 
		
		
		txtGetStarted.setTextColor(Settings.getGetStartedTextColor(this));
		int backgroundResource = getStartedBackground;
		
		if (!Settings.useOrangeButtons()) {
			backgroundResource = Settings.getButtonBackground();
		}
		
		txtGetStarted.setBackgroundResource(backgroundResource);

		
		txtGetStarted.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				if (cloudSyncer.isTimeForYearlyGoals()) {
					cloudSyncer.openGoalFinder();
				} else {
					
					openGoalFinder();
					
					prefs.setGetStartedShown(true);
				}
			}
		}, null, backgroundResource, bgRessourcePressed, TouchFeedbackListener.defaultSlop));
	}
	
	ViewPager viewPager;

	private androidx.viewpager.widget.PagerAdapter pagerAdapter;
	
	/**
	 * GetStarted shows llGetStarted and hides the pager; Focus shows the pager and hides
	 * llGetStarted.
	 */
	enum PageState {
		GetStarted,
		Focus
	}
	
	enum ContentType {
		Attachments,
		Sticker
	}
	
	/**
	 * Builds the fragments and titles from the same isDisplayFocusPage preference.
	 * MainPagerAdapter looks up titles by fragment position, so both lists must keep the same
	 * order and length: Plan, optional Focus, Review. Each title function receives its page index.
	 */
	private void setupPager() {
		List<androidx.fragment.app.Fragment> fragments = this.createPagerFragments();
		String[] titles;
		
		
		if (prefs.isDisplayFocusPage()){
			titles = new String[] {
					PlanFragment.planTitle(this, 0),
					FocusFragment.focusTitle(this, 1),
					ReviewFragment.getTitle(this, 2),
					
			};
		}else{
			titles = new String[] {
					PlanFragment.planTitle(this, 0),
					ReviewFragment.getTitle(this, 1),
					
			};
		}
		
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments, titles);
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		
		// When shown, the Focus page, at index 1, is the first page displayed; otherwise the Plan
		// page at index 0 is.
		if (prefs.isDisplayFocusPage()){
			viewPager.setCurrentItem(1);
		}else{
			viewPager.setCurrentItem(0);
		}
		
		TitlePageIndicator tpi = (TitlePageIndicator) findViewById(R.id.pager_header);
		this.tpi = tpi;
		tpi.setOnPageChangeListener(new PageChangeListener());
		tpi.setClipPadding(colorOrDefault(5));
		tpi.setViewPager(viewPager);
	}

	/**
	 * Attaches an ImageTouchListener to the notes expander. It swaps between the normal image
	 * (dark, or profi in that theme) and the pressed image, and opens the Notes activity on a tap.
	 */
	private void setupNotesExpander() {
		View notesExpander = findViewById(R.id.imgNotesExpander);
		int notesExpanderRes = R.drawable.notes_expander_dark;
		if (Settings.isProfiTheme()){
			notesExpanderRes = R.drawable.notes_expander_profi;
		}
		
		OnTouchListener onNoteExpanderTouch = new ImageTouchListener(
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						openNotes();
					}
				}, notesExpanderRes, R.drawable.notes_expander_pressed);

		notesExpander.setOnTouchListener(onNoteExpanderTouch);
	}
	
	private void applyThemeColors(){
		// The theme and background style are copied from prefs into Settings before any of the
		// Settings getters below are called.
		Settings.themeId = prefs.getTheme();
		Settings.backgroundStyle = prefs.getBackgroundStyle();

		View notesLogo = findViewById(R.id.llBottomBG);
		int bottom = Settings.getBottomBackground();
		notesLogo.setBackgroundResource(bottom);
		
		ImageView imgNotesExpander = (ImageView) findViewById(R.id.imgNotesExpander);
		int notesExpander = Settings.getNotesExpanderBackground();
		imgNotesExpander.setBackgroundResource(notesExpander);
		
		// menuLayout must already be assigned; initMain does that before calling this.
		menuLayout.setBackgroundResource(Settings.getMenuBackground());
		
		View mainll1 = findViewById(R.id.mainll1);
		mainll1.setBackgroundResource(Settings.getMainBackground());
		
		tpi.setTextColor(Settings.getPagerTextColor());
		tpi.setSelectedColor(Settings.getAccentColor());
	}

	/**
	 * Hides the menu without animation and wires its items. The premium item is handled only when
	 * the layout contains it; its visibility and its divider's follow prefs.showPremiumMenu().
	 */
	private void setupMenu() {
		closeMenu(false);

		View llSettings = menuLayout.findViewById(R.id.llSettings);
		View llMore = menuLayout.findViewById(R.id.llMore);
		View llSync = menuLayout.findViewById(R.id.llSync);
		
		
		View llPremium = menuLayout.findViewById(R.id.llPremium);
		View dividerMenuPremium = menuLayout.findViewById(R.id.dividerMenuPremium);
		
		if (llPremium != null){
			boolean showPremiumOption = prefs.showPremiumMenu();
			if (showPremiumOption){
				llPremium.setVisibility(View.VISIBLE);
				dividerMenuPremium.setVisibility(View.VISIBLE);
			}else{
				llPremium.setVisibility(View.GONE);
				dividerMenuPremium.setVisibility(View.GONE);
			}

			llPremium.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
				
				@Override
				public void onResult(Object result) {
					cloudSyncer.openFreemium();
					
					closeMenu(false);
				}
			}, 0, R.drawable.bg_shape_selector));
		}
		
		// Opens the Settings activity through shouldShowTopButtons, then closes the menu.
		OnTouchListener settingsTouch = new TouchFeedbackListener(new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				shouldShowTopButtons();
				closeMenu(false);
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop);
		llSettings.setOnTouchListener(settingsTouch);
		
		// This handler does not close the menu itself; onResume calls closeMenu(false) when the
		// user returns.
		OnTouchListener moreTouch = new TouchFeedbackListener(new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				openMore();
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop);
		
		llMore.setOnTouchListener(moreTouch);
		
		// Starts a sync of every source and then closes the menu.
		OnTouchListener syncTouch = new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				cloudSyncer.startSyncFor(AppPrefs.SyncSource.All);
				
				closeMenu(false);
			}
			
		}, 0, R.drawable.bg_shape_selector);
		llSync.setOnTouchListener(syncTouch);
		
		TextView txtSettings = (TextView) menuLayout.findViewById(R.id.txtSettings);
		TextView txtMore = (TextView)menuLayout.findViewById(R.id.txtMore);
		TextView txtSync = (TextView)menuLayout.findViewById(R.id.txtSync);
		TextView txtPremium = (TextView)menuLayout.findViewById(R.id.txtPremium);
		
		// Enlarges the menu labels, with the tablet flag passed along to TextSizeUtil.
		TextSizeUtil.setLargeText(txtSettings, isTablet);
		TextSizeUtil.setLargeText(txtMore, isTablet);
		TextSizeUtil.setLargeText(txtSync, isTablet);
		TextSizeUtil.setLargeText(txtPremium, isTablet);
	}

	/**
	 * A touch anywhere on the main layout hides an open menu. Returning false leaves the event to
	 * be handled normally.
	 */
	private void setupMainTouch() {
		View mainll1 = findViewById(R.id.mainll1);
		mainll1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (menuLayout != null && menuOpen) {
					menuLayout.setVisibility(View.GONE);
					menuOpen = false;
				}
				return false;
			}
		});
	}

	/**
	 * Runs on each refreshState outside SIMPLE mode. menuLayout is looked up first because
	 * setupMenu and applyThemeColors use it. The notes font sizes and stickers are loaded before
	 * readIntentExtras builds the rows.
	 */
	private void initMain() {

		menuLayout = (LinearLayout) findViewById(R.id.llMainMenu);

		super.refreshState();
		
		// check auto backup
		if (prefs.isAutoBackupDue()) {
			
			// Queues the auto-backup work with empty input data.
			AutoBackup_Service.Companion.enqueue(this, new Data.Builder(), AutoBackup_Service.class.getName());
		}
		
		cloudSyncer.startSyncsIfDue(this);
		
		// Until get-started has been shown, the panel is set up. Zero goals with status "newGoal",
		// or a null cursor, shows GetStarted; one or more such goals show Focus. After it has been
		// shown, yearly goals are offered when due and Focus is always shown.
		if (!prefs.isGetStartedShown()) {
			setupGetStarted();
			Cursor cNewGoal = dbHelper.getGoalsByStatus("newGoal");
			if (cNewGoal != null) {
				PageState pageState = PageState.GetStarted;
				int goalCount = cNewGoal.getCount();
				if (goalCount != 0){
					pageState = PageState.Focus;
				}
				showPageState(pageState);
				cNewGoal.close();
			} else {
				
				showPageState(PageState.GetStarted);
			}
		} else {
			
			cloudSyncer.showYearlyGoalsIfDue(this);
			showPageState(PageState.Focus);
		}

		setupMenu();
		setupMainTouch();

		restoreInputState();
		
		noteTextSize = prefs.getFontSize(Settings.FontSizeTarget.Notes);
		noteTitleSize = noteTextSize;
		// On tablets the body is 2 smaller than the title; for example, a Notes font size of 16
		// gives a title of 16 and a body of 14.
		if (prefs.isTablet()) {
			noteTitleSize = noteTextSize - 2;
		}
		
		noteStickers = StickerPicker.getStickersForTable(this, dbHelper, "notes");

		readIntentExtras();
		
		applyThemeColors();
		
		// The true flag is used here; the cloud sync receiver passes false. syncDoneCallback
		// rebuilds the notes once the refresh reports back.
		SharingsNotifier.refreshSharings(this, dbHelper, prefs, cloudSyncer, true, syncDoneCallback);
	}

	private void openGoalFinder() {
		// This makes the next refreshState, run in onResume on return, jump the pager back to the
		// first page.
		reopenFirstPage = true;
		
		Intent intent = new Intent(this, MyGoalFinder.class);
		
		Bundle b = new Bundle();

		b.putString("origin", MyGoalFinder.getStartedOrigin);
		
		intent.putExtras(b);
			startActivity(intent);
	}

	private void openNotes() {
		Intent i = new Intent(this, Notes.class);
		startActivity(i);
	}

	private void openMore() {
		Intent i = new Intent(this, More.class);
		startActivity(i);
	}

	class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
		}

	}
	
	/**
	 * The order here (Plan, optional Focus, Review) must match the titles array built in
	 * setupPager.
	 */
	private List<androidx.fragment.app.Fragment> createPagerFragments() {
		List<androidx.fragment.app.Fragment> fList = new ArrayList<androidx.fragment.app.Fragment>();

		fList.add(PlanFragment.newInstance(""));
		if (prefs.isDisplayFocusPage()) {
			fList.add(FocusFragment.newInstance(""));
		}
		fList.add(ReviewFragment.newInstance(""));
		
		return fList;
	}

	/**
	 * getCount comes from the fragment list, so the titles array must hold at least that many
	 * entries, or getPageTitle will throw.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter {

		private List<androidx.fragment.app.Fragment> fragments;

		private String[] titles;
		
		public MainPagerAdapter(androidx.fragment.app.FragmentManager fm,
				List<androidx.fragment.app.Fragment> fragments, String[] titles) {
			super(fm);
			
			this.fragments = fragments;
			this.titles = titles;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public String getPageTitle(int position) {
			return titles[position];
		}
		
		@Override
		public androidx.fragment.app.Fragment getItem(int position) {
			return fragments.get(position);
		}

	}

	/**
	 * Only opens the Settings activity.
	 */
	public void shouldShowTopButtons() {

		Intent i = new Intent(this, Settings.class);
		startActivity(i);
	}

	public void handleDateTouch(String rowId) {
		Intent intent = new Intent(this, EditNote.class);
		Bundle b = new Bundle();
		b.putString("RowId", rowId);
		intent.putExtras(b);
		// The request code 23 result reaches onActivityResult, which passes it to SharingsNotifier
		// along with all other results.
		startActivityForResult(intent, 23);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// The hardware menu key toggles the pop-up menu without animation and is always consumed.
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			openMainMenu(false);
			return true; // always eat it!
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The back key is handled in priority order: close an open menu, then hide search, then step
	 * the pager one page back. On the first page, it hides an active adder, or else exits to the
	 * home screen. For example, with the Focus page present, back from Review goes to Focus, then
	 * Plan, then exits.
	 */
	@Override
	public void onBackPressed() {

		if (menuOpen) {
			closeMenu(true);
		} else if (adder.searchVisible) {
			adder.clearAndHide(false, false);
			
		} else {
			int curItem = viewPager.getCurrentItem();

			if (curItem == 0) {
				if (adder.isAdding) {
					adder.clearAndHide(false, true);
					setAdderVisible(false, true);
				} else {
					cloudSyncer.exitToHomeScreen();

				}
			} else {
				int back = viewPager.getCurrentItem() - 1;
				viewPager.setCurrentItem(back);
			}
			

		}
	}
	
	@Override
	public void onAdderDone(String what, boolean worthSubmission, boolean createMorePossible) {
		closeMenu(false);
		super.onAdderDone(what, worthSubmission, createMorePossible);
	}
	
	/**
	 * On show, the duplicate add button and the darkener become visible, and the darkener is
	 * animated with collapse when animate is set. On hide, both views are animated and
	 * darkenerHideListener sets them GONE at the end; without animation, they are hidden at once.
	 * Nothing happens when the layout has no darkener.
	 */
	@Override
	public void setAdderVisible(boolean visible, boolean animate) {
		final View darkener = findViewById(R.id.darkener);
		final ImageView btnAddDup = (ImageView) findViewById(R.id.btnAdd_Dup);
		// The right-margin adjustment runs on every call, even when no darkener exists.
		adjustRightMarginForTopButton(btnAddDup);
		if (darkener != null) {
			if (visible) {
				
				int addButtonDrawable = Settings.getActiveAddButtonDrawable(prefs.isTablet());
				btnAddDup.setImageResource(addButtonDrawable);
				btnAddDup.setVisibility(View.VISIBLE);
				
				darkener.setBackgroundResource(Settings.getDarkenerShadeColor());
				darkener.setVisibility(View.VISIBLE);
				if (animate){
					AnimationHelper.collapse(darkener, -1, null);
				}
				
			} else {
				
				if (animate) {
					AnimationHelper.expand(darkener, -1, darkenerHideListener);
					AnimationHelper.expand(btnAddDup, -1, darkenerHideListener);
					
				} else {
					btnAddDup.setVisibility(View.GONE);
					darkener.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		SharingsNotifier.handleActivityResult(this, dbHelper, cloudSyncer, requestCode, resultCode, data);
	}
	
	/**
	 * updateMenu looks this view up again on every call, and initMain assigns it first.
	 */
	LinearLayout menuLayout;

	/**
	 * Toggled by openMainMenu; cleared by closeMenu, onSearchDone and the touch handlers that hide
	 * the menu directly.
	 */
	boolean menuOpen = false;
	
	/**
	 * After the expand animation, the menu is made visible.
	 */
	Animation.AnimationListener menuShowListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if (menuLayout != null){
				menuLayout.setVisibility(View.VISIBLE);
			}
			
		}
	};
	
	/**
	 * After the collapse animation, the menu is set GONE.
	 */
	Animation.AnimationListener menuHideListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			
			if (menuLayout != null){
				menuLayout.setVisibility(View.GONE);
			}
			
			
		}
	};

	/**
	 * Shows the feelings prompt only when the intent has the showFeelings extra, get-started has
	 * been shown, and focus has been started at least four times (more than 3).
	 */
	private boolean checkFeelingsIntent() {
		if (getIntent().hasExtra("showFeelings")) {
			if (prefs.isGetStartedShown()) {
				if (prefs.getNrTimesFocusStarted() > 3) {
					cloudSyncer.showFeelingsIfDue();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Density must be read before colorOrDefault computes notePadding. setupPager must run here
	 * because onResume then calls refreshState, which uses tpi and viewPager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_new);
		
		int orientation = prefs.getOrientationCode();
		setRequestedOrientation(orientation);
		
		Resources r = getResources();
		density = r.getDisplayMetrics().density;
		notePadding = colorOrDefault(5);

		// The dark theme flag follows cloudSyncer setting 0.
		Settings.isDarkTheme = cloudSyncer.isSettingEnabled(0);
		
		cloudSyncer.applyDisplayMode();
		
		checkFeelingsIntent();

		setupPager();
		prefs.incrementNumberOfStarts();

				
		cloudSyncer.updateTaskRepeatsIfDue();
		
		setupNotesExpander();

		SharingsNotifier.updateSharingsLogButton(this, dbHelper, cloudSyncer);
		
		syncController = new StartMyDayBar(this, prefs, cloudSyncer);
		syncController.bindTouch();
	}

	/**
	 * Records the purchase "1" as PURCHASED, but only when billing is ready and the plus product
	 * has been bought; otherwise nothing changes.
	 */
	private void restoreInputState(){
		boolean isProVersionSubscribed = cloudSyncer.isBillingReady()
				&& cloudSyncer.hasPurchased("com.selnevik.egoTimerPlus");
		
		if (isProVersionSubscribed) {
			PurchaseManager.updatePurchase(this, "1", PurchaseModel.PurchaseState.PURCHASED);
		}
	}

	
	/**
	 * Unregistering a receiver that is not registered throws an IllegalArgumentException. The
	 * catch prints it so that super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try{
			unregisterReceiver(this.syncPushReceiver);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}

	/**
	 * Set by openGoalFinder and cleared by refreshState after it moves the pager to page 0.
	 */
	boolean reopenFirstPage = false;

	/**
	 * View positions are known only after layout, so the header bottom and the menu icon's right
	 * edge are read on the first window focus. They are kept once they are non-zero; until then,
	 * updateMenu falls back to a 55dp top margin.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (headerBottom == 0) {
				View rl = findViewById(R.id.llActionBarTop);
				int bottom = rl.getBottom();
				headerBottom = bottom;
			}

			if (headerRight == 0) {
				View llMainMenu = findViewById(R.id.imgMainMenu);
				int right = llMainMenu.getRight();
				headerRight = right;
			}
		}
	}

	/**
	 * cloudSyncReceiver is registered again in each onResume. The catch keeps a failed unregister
	 * from interrupting onPause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			unregisterReceiver(this.cloudSyncReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Every resume re-registers both receivers and runs refreshState, which rebuilds the notes,
	 * the menu and the theme colors through initMain. The menu is then closed without animation.
	 */
	@Override
	public void onResume() {
		super.onResume();

		syncController.refreshLayout();
		
		registerReceiver(syncPushReceiver, new IntentFilter("com.selnevik.egoTimer.BROADCAST_PUSH_SYNC_COMPLETE"));
		registerReceiver(cloudSyncReceiver, new IntentFilter("com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE"));
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		refreshState();
		
		closeMenu(false);
		
	}

	/**
	 * Reads the table type and sharing-update extras from a push sync broadcast. A sharing update
	 * is logged only when no table type is present.
	 */
	private final BroadcastReceiver syncPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			CommonUtils.logDebug("ON RECEIVE");

			if (intent != null) {
				

				String sTable = intent.getStringExtra("STR_PUSH_SYNC_TYPE");
				String sSharingUpdate = intent.getStringExtra("SharingUpdate");

				if (CommonUtils.isNotEmpty(sTable)) {

					if (sTable.equals(CloudSync2.SyncTable.NOTES.toString())) {
					} else if (sTable.equals(CloudSync2.SyncTable.GOALS.toString())) {
					}

				} else if (CommonUtils.isNotEmpty(sSharingUpdate)) {
					CommonUtils.logDebug("SHARING UPDATE RECEIVED " + sSharingUpdate);
				}

			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Default data is created only when cloudSyncer setting 0 is off.
		boolean usingSession = cloudSyncer.isSettingEnabled(0);
		if (!usingSession) {
			dbHelper.createDefaults();
		}
	}

	
	
	/**
	 * Picks the main button image for phone or tablet.
	 */
	@Override
	public void setupMainButton() {
		mainButton = (ImageView) findViewById(R.id.btnMain);	
		int mylife1Res = Settings.getMylife1Drawable(prefs.isTablet());
		mainButton.setImageResource(mylife1Res);
	}

	
	/**
	 * Has three outcomes: restart the activity when Settings.initialized is set, switch to
	 * Notes_Main in SIMPLE mode, or run initMain and then honor reopenFirstPage.
	 */
	@Override
	public void refreshState() {
		if (Settings.initialized) {
			Intent intent = getIntent();
			// The flag is cleared before the restart so the new instance does not restart again.
			Settings.initialized = false;
			finish();
			startActivity(intent);
			return;
		}
		
		Settings.themeId = prefs.getTheme();
		
		
		tpi.setFooterColor(androidx.core.content.ContextCompat.getColor(this, Settings.getFooterColorRes()));
		// The pager title size is 20dp on tablets and 17dp otherwise, converted to pixels; for
		// example, 17 at density 3.0 gives 51.5, so 51.
		int fontSize = DeviceUtils.isTablet(this) ? 20 : 17;

		int fSizeInPixels = colorOrDefault(fontSize);
		tpi.setTextSize(fSizeInPixels);
		
		// The divider is only ever made visible here, never hidden.
		if (Settings.showBottomDivider()) {
			View llBottomDivider = findViewById(R.id.llBottomDivider);
			if (llBottomDivider != null){
				llBottomDivider.setVisibility(View.VISIBLE);
			}
		}
		
		if (prefs.getMode().equals("SIMPLE")){
			Intent i = new Intent(this, Notes_Main.class);
			startActivity(i);

			// finish and return stop this activity before initMain would run.
			finish();
			return;
		}else{
			initMain();
		}

		if (reopenFirstPage) {
			viewPager.setCurrentItem(0);
			reopenFirstPage = false;
		}
		
	}

	
	
	/**
	 * A second press while the adder is open submits its text. Otherwise the adder opens in Note
	 * mode and the darkener is shown with animation.
	 */
	@Override
	public void onAddButtonPressed() {
		String text = adder.editText.getText().toString();
		
		if (adder.isAdding) {
			adder.submitText(text);
		} else {
			adder.setType(TaskAdder.AdderType.Note);
			adder.show(true);
			setAdderVisible(true, true);
		}
		
		closeMenu(false);
	}

	
	@Override
	public void onSearchDone() {
		// Marks the menu closed and hides it without animation.
		menuOpen = false;
		updateMenu(false);
		
	}
	

	@Override
	public void openMainMenu(boolean sweep) {
		if (menuOpen) {
			menuOpen = false;
		} else {
			menuOpen = true;
		}
		
		adder.setSearchVisible(false);
		
		updateMenu(sweep);

		HolidayHelper.refresh(this, dbHelper);
	}
	
	private void closeMenu(boolean sweep) {
		menuOpen = false;
		updateMenu(sweep);
	}
	
	/**
	 * Shows or hides the menu to match menuOpen. When open, it is 250dp wide and sits 15dp from
	 * the right edge, 5dp below the header once headerBottom is known, or 55dp from the top
	 * otherwise. For example, at density 2.0 with screenWidth 1080, the width is 500, the right
	 * margin is 30 and the left margin is 550. The sync item shows only when some auto-sync is
	 * enabled.
	 */
	private void updateMenu(boolean sweep) {
		menuLayout = (LinearLayout) findViewById(R.id.llMainMenu);
		if (menuLayout != null) {
			if (menuOpen) {
				int defaultMarginTop =  colorOrDefault(55);
				int marginTop = defaultMarginTop;
				if (headerBottom != 0) {
					marginTop = headerBottom + colorOrDefault(5);
				}
				int marginRight = colorOrDefault(15);

				int pushFromLeft = 250;

				int widthOfMenu = colorOrDefault(pushFromLeft);
				int goLeft = widthOfMenu;
				int fromLeft = screenWidth - marginRight - goLeft;
				RelativeLayout.LayoutParams rplekev = new RelativeLayout.LayoutParams(widthOfMenu, LayoutParams.WRAP_CONTENT);

				rplekev.setMargins(fromLeft, marginTop, marginRight, 0);
				menuLayout.setLayoutParams(rplekev);
				menuLayout.setVisibility(View.VISIBLE);

				View llSync = menuLayout.findViewById(R.id.llSync);
				View dividerSync = menuLayout.findViewById(R.id.dividerSync);

				if (prefs.isAutoSyncCloud() || prefs.isAutoSyncGoogleCalendar() || prefs.isAutoSyncGoogleTasks()) {
					llSync.setVisibility(View.VISIBLE);
					dividerSync.setVisibility(View.VISIBLE);
				} else {
					llSync.setVisibility(View.GONE);
					dividerSync.setVisibility(View.GONE);
				}

				// With sweep, the menu is animated open using Constants.maxItems and is also made
				// visible at the animation's end; without it, the menu is simply made visible.
				if (sweep) {
					AnimationHelper.expand(menuLayout, Constants.maxItems, menuShowListener);
				} else {
					menuLayout.setVisibility(View.VISIBLE);
				}

			} else {
				if (sweep) {
					AnimationHelper.collapse(menuLayout, Constants.maxItems, menuHideListener);
				} else {
					menuLayout.setVisibility(View.GONE);

				}
			}
		}
	}
	
	/**
	 * The bottom bar is made visible for either state.
	 */
	public void showPageState(TimeManagerActivity1.PageState pageState) {
		
		View pagerHolder = findViewById(R.id.pagerHolder);
		View llGetStarted = findViewById(R.id.llGetStarted);
		View llBottom = findViewById(R.id.llBottom);
		
		if (pageState == PageState.GetStarted){
			pagerHolder.setVisibility(View.GONE);
			llGetStarted.setVisibility(View.VISIBLE);
		}else{
			pagerHolder.setVisibility(View.VISIBLE);
			llGetStarted.setVisibility(View.GONE);
		}
		llBottom.setVisibility(View.VISIBLE);
		
	}

	int headerBottom = 0;
	int headerRight = 0;
	/**
	 * These are shared by every note row and the bottom bar listener, so each gesture overwrites
	 * the previous start point.
	 */
	float touchDownX;
	float touchDownY;

	/**
	 * Only broadcasts with the SyncReceivedEndTasks extra rebuild the notes and refresh sharings.
	 * The intent must not be null.
	 */
	BroadcastReceiver cloudSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CommonUtils.logDebug("ON CLOUD SYNC BROADCAST TASKS");
			if (intent.hasExtra("SyncReceivedEndTasks")) {
				readIntentExtras();
				
				SharingsNotifier.refreshSharings(TimeManagerActivity1.this, dbHelper, prefs, cloudSyncer, false, syncDoneCallback);
			}
			if (intent.hasExtra("SyncReceivedEnd")) {
				
			}
		}
	};
	
	Animation.AnimationListener darkenerHideListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		// Both views are looked up again at the end of the animation and hidden when present, so
		// the adder's overlay disappears only after its animation finishes.
		@Override
		public void onAnimationEnd(Animation animation) {
			final View darkener = findViewById(R.id.darkener);
			final View btnAddDup = findViewById(R.id.btnAdd_Dup);
			if (darkener != null) {
				darkener.setVisibility(View.GONE);
			}
			if (btnAddDup != null){
				btnAddDup.setVisibility(View.GONE);
			}
			
		}
	};
	
	
	/**
	 * Passed to SharingsNotifier.refreshSharings; when the refresh reports back, the notes list is
	 * rebuilt.
	 */
	private final ResultListener syncDoneCallback = new ResultListener() {
		
		@Override
		public void onResult(Object result) {
			readIntentExtras();
		}
	};

}
