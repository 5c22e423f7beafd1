/*
 * Runs an inline add bar inside an activity: a text field, three type tabs (task, appointment,
 * note), and a detail row per type that appears once text is typed. findViews looks up every view
 * from the activity layout by id, so it has to run before show, clearAndHide, refreshViews or
 * applyTopBarTheme touch those views. Fields hold the entry being built: type, date string, list
 * category, priority, note category and calendar name. A value pushed in from outside, through
 * setCategory or setDateFromCalendar, survives the next resetState once and is then cleared.
 * submit hands the title, type and a goal flag to the SelectionListener set through setCallback,
 * and getters expose the rest of the state.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Models.CategoryListBuilder;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.SearchableActivity;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.SelectionListener;
import com.selnevik.egoTimer.UI.dialogs.CalendarDialogListener;
import com.selnevik.egoTimer.UI.dialogs.CategoryDialog;
import com.selnevik.egoTimer.UI.dialogs.CategorySelectListener;
import com.selnevik.egoTimer.UI.dialogs.DatePickerDialogs;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class TaskAdder {
	/**
	 * The three kinds of entry the bar can create; parseType maps a stored name back to one of
	 * them.
	 */
	public static enum AdderType {
		Task, Appointment, Note
	}

	/**
	 * True from show until clearAndHide runs.
	 */
	public boolean isAdding = false;

	AppController appController;
	EgoTimerDatabase dbHelper;

	Activity activity;

	AppPrefs pref;

	/**
	 * Defaults to Task. Tab touches and setType change it, and resetState never does, so the last
	 * chosen tab is highlighted again on the next show.
	 */
	private AdderType type = AdderType.Task;

	public EditText_BE editText;
	public LinearLayout adder;
	public LinearLayout addAs;

	ImageView addIcon;

	TextView taskButtonText;

	TextView addForLandscapeButton;
	TextView taskAttrButton;

	View appointmentButton;

	TextView appointmentButtonText;
	View taskButton;
	ImageView taskButtonImage;

	ImageView appointmentButtonImage;

	public View noteButton;

	TextView noteButtonText;
	ImageView noteButtonImage;

    View adderWrapper;

    ImageView taskAddButton;

    TextView taskNoteCategory;

    TextView taskAdderButton;
	Typeface tf;

	/**
	 * Bound to the thread that builds this object; clearAndHide uses it to delay resetViews by
	 * postDelay milliseconds.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * The constructor sets this through setTaskEnabled, and no method here sets it back to false;
	 * it gates the task row and the task controls.
	 */
	boolean taskEnabled = false;

	private SelectionListener callback;
	
	/**
	 * One-shot flags: setDateFromCalendar and setCategory raise them so that the next resetState
	 * keeps the preset value, and clearState then lowers them.
	 */
	private boolean dateSet = false;
	private boolean categorySet = false;
	
	/**
	 * Raised when a note category is picked in the dialog; clearNoteCategory keeps the picked
	 * value through one reset and then lowers the flag.
	 */
	private boolean noteCategorySet = false;
	/**
	 * Null means no date was chosen, and the button then shows today. The literal NODATE marks an
	 * undated task. Any other value is the string that setDate stores after passing it through
	 * formatDateInGmt.
	 */
	private String dateString = null;
	
	/**
	 * 3 shows the A icon, 2 the B icon, and any other value, including the -1 set by clearState,
	 * the C icon.
	 */
	int priority = 3;
	ListEntry category = null;
	String noteCategory = null;

	int inactiveColor;
	int activeColor;

	int textColor;
	
	boolean taskVisible = false;
	
	/**
	 * Drawable ids read once at construction and reused by every tab touch listener for the
	 * selected and pressed looks.
	 */
	private final int selectedBackground;
	private final int selectedBackgroundAlt;
	
	/**
	 * Delay in milliseconds before clearAndHide resets the views; it stays 0 until setDelay is
	 * called.
	 */
	int postDelay = 0;
	
	public boolean landscapeShown = false;
	
	int width;
	float density;

	/**
	 * setPendingText stores text here for a caller to read back; nothing in this class copies it
	 * into editText.
	 */
	String pendingText = "";
	boolean hasPendingText = false;
	
	/**
	 * Stores collaborators and reads theme colors and drawables from Settings. It looks up no
	 * adder views; hideSpeakIfUnavailable is the only step that touches the layout, so the
	 * activity's content view must already be set.
	 */
	public TaskAdder(Activity activity, AppController appController, EgoTimerDatabase dbHelper,
			LayoutInflater inflater, AppPrefs pref, int width, float density, long time) {
		this.width = width;
		this.density = density;

		this.appController = appController;
		this.dbHelper = dbHelper;
		this.activity = activity;
		this.pref = pref;

        tf = ViewHelpers.getRobotoMedium(activity);
        textColor = Settings.getActionBarForegroundColor();
		this.inflater = inflater;
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		this.time = time;

		selectedBackground = Settings.getAdderItemBackground();
		selectedBackgroundAlt = Settings.getOrangeCornerBackground();

		inactiveColor = Settings.getAddButtonDrawable(false);
		activeColor = Settings.getActiveAddButtonDrawable(false);

        setTaskEnabled();

        hideSpeakIfUnavailable();

	}

	/**
	 * Returns early unless all three tab views were found. It paints every tab in its unselected
	 * look, so callers then re-mark the current type through highlightSelectedType or a tab
	 * handler. On phones the tab icons are hidden.
	 */
	private void applyThemeNew() {
		if (taskButton == null)
			return;
		if (appointmentButton == null)
			return;
		if (noteButton == null)
			return;
		taskButton.setBackgroundResource(Settings.getUnselectedTabBackground());
		appointmentButton.setBackgroundResource(Settings.getUnselectedTabBackground());
		noteButton.setBackgroundResource(Settings.getUnselectedTabBackground());
		taskButtonText.setTextColor(textColor);
		appointmentButtonText.setTextColor(textColor);
		noteButtonText.setTextColor(textColor);
		taskButtonImage.setImageResource(Settings.getTaskAdderIcon());
		appointmentButtonImage
				.setImageResource(Settings.getAppointmentAdderDrawable());
		noteButtonImage.setImageResource(Settings.getNoteAdderIcon());
		hideAddIcons();

	}

	/**
	 * When the touch listener reports a result, the device vibrates for 40 ms, but only when
	 * switching from another type and the device is not in silent mode. resetState runs before the
	 * tab is marked, because it repaints every tab as unselected and would wipe the highlight.
	 * Text that is already typed gets its calendar row at once, because afterTextChanged only
	 * fires on later edits.
	 */
	private void setupAppointmentTouch() {
		if (appointmentButton == null)
			return;
		appointmentButton.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {

					@Override
					public void onResult(Object resultObj) {
						if (type != AdderType.Appointment) {

							if (!DeviceUtils.isSilentMode(activity)) {
								vibrator.vibrate(40);
							}
						}

						resetState(false);

						type = AdderType.Appointment;

						appointmentButtonText.setTextColor(Color.WHITE);
						appointmentButton
								.setBackgroundResource(selectedBackground);
						appointmentButtonImage
								.setImageResource(Settings
										.getAppointmentAdderWhiteDrawable());

						if (!visibleCal) {
							if (editText != null) {
								String s = editText.getText().toString();
								if (s.length() > 0) {

									showCalendarRow(true);

								}
							}
						}

					}
				}, null, true, selectedBackground, selectedBackgroundAlt,
				TouchFeedbackListener.defaultSlop));
	}

	/**
	 * Same switch pattern as the appointment tab, but no row is opened here; the note row appears
	 * only on the next text change.
	 */
	private void setupNoteTouch() {
		if (noteButton == null)
			return;
		noteButton.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {

					@Override
					public void onResult(Object resultObj) {
						if (type != AdderType.Note) {

							if (!DeviceUtils.isSilentMode(activity)) {
								vibrator.vibrate(40);
							}
						}

						resetState(false);

						type = AdderType.Note;
						noteButtonText.setTextColor(Color.WHITE);
						noteButton.setBackgroundResource(selectedBackground);
						noteButtonImage
								.setImageResource(Settings
										.getNoteAdderAltIcon());

					}
				}, null, true, selectedBackground, selectedBackgroundAlt,
				TouchFeedbackListener.defaultSlop));
	}
	
	/**
	 * getCalendarName returns null again until the calendar picker is used.
	 */
	private void resetCalendarName() {
		calendarName = null;
	}
	
	/**
	 * Paints the task tab as selected as soon as the listener is installed, which matches the
	 * default Task type.
	 */
	private void setupTaskTouch() {
		if (taskButton == null)
			return;
		
		
		taskButton.setBackgroundResource(selectedBackground);

		taskButton.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {

					@Override
					public void onResult(Object resultObj) {
						if (type != AdderType.Task) {

							if (!DeviceUtils.isSilentMode(activity)) {
								vibrator.vibrate(40);
							}
						}

						resetState(false);

						type = AdderType.Task;
						taskButtonText.setTextColor(Color.WHITE);
						taskButton.setBackgroundResource(selectedBackground);
						taskButtonImage
								.setImageResource(Settings
										.getTaskAdderWhiteIcon());
						
						// A task row is opened right away only if text exists, the task row is
						// enabled, and the row is not already showing.
						if (taskEnabled) {

							if (!taskVisible) {
								if (editText != null) {
									String s = editText.getText().toString();
									if (s.length() > 0) {

										showTaskRow(true);

									}
								}
							}
						}

					}
				}, null, true, selectedBackground, selectedBackgroundAlt,
				TouchFeedbackListener.defaultSlop));
	}

	private void setupTaskClickListener() {
		if (taskAdderRow != null) {
			taskAdderRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

				}
			});
		}
	}

	private void setupNoteClickListener() {
		if (noteAdderRow != null) {
			noteAdderRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

				}
			});
		}
	}

	/**
	 * Phone check only; other devices keep the tab icons.
	 */
	private void hideAddIcons() {
		if (DeviceUtils.isPhone(activity)) {
			taskButtonImage.setVisibility(View.GONE);
			appointmentButtonImage.setVisibility(View.GONE);
			noteButtonImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the views once if they are missing and gives up if the task tab still is not found.
	 * It marks only the current type and never unselects the others, so it relies on applyThemeNew
	 * running first, as in show and refresh.
	 */
	private void highlightSelectedType() {

		if (taskButton == null) {
			findViews();
		}

		if (taskButton == null) {
			return;
		}
		if (type != null) {
			if (type == AdderType.Task) {
				taskButton.setBackgroundResource(selectedBackground);
				taskButtonText.setTextColor(Color.WHITE);
				taskButtonImage
						.setImageResource(Settings
								.getTaskAdderWhiteIcon());
			} else if (type == AdderType.Appointment) {
				appointmentButton.setBackgroundResource(selectedBackground);
				appointmentButtonText.setTextColor(Color.WHITE);
				appointmentButtonImage
						.setImageResource(Settings
								.getAppointmentAdderWhiteDrawable());
			} else if (type == AdderType.Note) {
				noteButton.setBackgroundResource(selectedBackground);
				noteButtonText.setTextColor(Color.WHITE);
				noteButtonImage.setImageResource(Settings
						.getNoteAdderAltIcon());

			}
		}
	}

	/**
	 * The note category button keeps its title when a category was picked, and goes back to the
	 * blank placeholder otherwise.
	 */
	private void initNoteCategoryView() {
		taskNoteCategory = (TextView) activity
				.findViewById(R.id.btnNoteCategory_Adder);
		
		initNoteCategory(!noteCategorySet) ;
		
		
		setupNoteClickListener();
	}

	/**
	 * Enter, the keyboard Search action and the keyboard Done action each open the search activity
	 * when the query is not empty. The handler returns true even for an empty query, so the key is
	 * consumed either way. The listener is installed again each time the search bar is shown.
	 */
	private void setupSearchEditor() {
		sEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v,
					int actionId, KeyEvent event) {
				if (((event != null)
						&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {

					String text = v.getText().toString();
					if (CommonUtils.isNotEmpty(text)) {

						openSearch(text);

					}

					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Looks the task controls up again on every call. Date and list titles go back to their
	 * placeholders unless dateSet or categorySet says a preset value should stay.
	 */
	private void initTaskViews() {
		taskAttrButton = (TextView) activity
				.findViewById(R.id.btnTaskList_Adder);
		taskAddButton = (ImageView) activity
				.findViewById(R.id.imgTaskPriority_Adder);
		taskAdderButton = (TextView) activity
				.findViewById(R.id.btnTaskDate_Adder);
        initDate(!dateSet);
		setPrio();
        initTaskList(!categorySet);

		setupTaskClickListener();
	}

	/**
	 * Chooses the icon from priority, with C as the fallback, so -1 shows C. It also re-binds the
	 * touch listener on every call, and a tap opens the priority dialog.
	 */
	private void setPrio() {
		int iconRes = Settings.getPriorityCLargeIcon();

		if (priority == 3) {
			iconRes = Settings.getPriorityALargeIcon();
		} else if (priority == 2) {
			iconRes = Settings.getPriorityBLargeDrawable();
		}

		if (taskAddButton == null) {
			taskAddButton = (ImageView) activity
					.findViewById(R.id.imgTaskPriority_Adder);
		}

		if (taskAddButton != null) {
			taskAddButton.setImageResource(iconRes);

			taskAddButton.setOnTouchListener(new ImageTouchListener(
					new ResultListener() {

						@Override
						public void onResult(Object resultObj) {
							showPriorityDialog();

						}
					}, null, iconRes, iconRes,
					TouchFeedbackListener.defaultSlop));
		}
	}

	/**
	 * The picked name is stored as calendarName and passed to showCalendar as the id to look up.
	 * Cancelling leaves the current calendar unchanged.
	 */
	private void openCalendarPicker() {

		CalendarDialogListener listener = new CalendarDialogListener() {

			@Override
			public void onSelected(String name) {

				calendarName = name;
				showCalendar(name, 0);
			}
			
			@Override
			public void onCancel() {
				
			}


		};
		
		
		
		CalendarPicker calDialog = new CalendarPicker(activity, pref, CalendarPicker.CalendarSource.Android_Calendar_Provider, listener, inflater, density);
		calDialog.showSelectCalendarDialog(false);
		
	}

	/**
	 * Runs only from the constructor, so the preference is read once per adder.
	 */
	private void hideSpeakIfUnavailable() {
        if (!pref.isShowMicrophoneForAdder()) {
            View speakButton = activity.findViewById(R.id.btnSpeak);
            if (speakButton != null) {
                speakButton.setVisibility(View.GONE);
            }
        }
	}
	

	String calendarName = null;
	
	/**
	 * attempt limits recursion to one retry: if the title view is missing on the first call,
	 * findViews runs and the method calls itself with attempt 1. A second miss returns without
	 * showing anything.
	 */
	private void showCalendar(String id, int attempt) {
		if (calendarTitleView == null) {
			if (attempt == 0) {
				findViews();
				showCalendar(id, ++attempt);
				return;
			}
		}
		if (calendarTitleView == null)
			return;

		
		// Reads the name, account and color columns from the cursor as CalendarProvider positions
		// it, and fills the row only when at least one row exists. The cursor is closed in both
		// cases.
		CalendarProvider c = new CalendarProvider(activity);
		Cursor calendarCursor = c.getCalendar(id);
		if (calendarCursor != null) {

			if (calendarCursor.getCount() > 0) {

				String calendarTitle = calendarCursor.getString(calendarCursor
						.getColumnIndex(CalendarContract.Calendars.NAME));
				String accountName = calendarCursor.getString(calendarCursor
						.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
				String accountType = calendarCursor.getString(calendarCursor
						.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE));
				String color = calendarCursor.getString(calendarCursor
						.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));

				String sub = null;
				if (accountType != null) {
					// Calendars owned by the app's own account type get a suffix after the account
					// name; all other calendars show the bare account name.
					if (accountType.equals("com.selnevik.egoTimer.account")) {
						sub = accountName + " (isoTimer)";
					} else {
						sub = accountName;
					}
				} else {
					sub = accountName;
				}

				
				calendarTitleView.setText(calendarTitle);
				calendarParentView.setVisibility(View.VISIBLE);
				calendarParentView.setText(sub);

				// The text color is chosen to contrast with the calendar color, which also becomes
				// the button background.
				int tColor = CommonUtils.parseColorNoAlpha(color);
				tColor = calendarColor(tColor);
				calendarTitleView.setTextColor(tColor);
				calendarParentView.setTextColor(tColor);

				Drawable cb = appController.createColorDrawable(color);

				calendarButton.setBackgroundDrawable(cb);

				// Tapping the calendar button reopens the picker, so the user can change calendars
				// from the row itself.
				calendarButton.setOnTouchListener(new TouchFeedbackListener(
						new ResultListener() {

							@Override
							public void onResult(Object resultObj) {
								openCalendarPicker();
							}
						}, null, true, selectedBackground,
						R.drawable.bg_shape_orange_5corner_bb,
						TouchFeedbackListener.defaultSlop));

				calendarAdderRow.setVisibility(View.VISIBLE);

			}

			calendarCursor.close();

		}

	}

	/**
	 * A dark background gives white text, and a light one gives the theme's secondary color. For
	 * example, a near-black calendar color yields Color.WHITE.
	 */
	private int calendarColor(int bgColor) {
		int res = bgColor;
		boolean bDark = CommonUtils.isDarkColorInt(res);
		if (!bDark) {
			res = Settings.getSecondaryColor();	
		} else {
			res = Color.WHITE; 
		}
		
		
		return res;
	}

	
	int year;
	int month;
	int dayOfMonth;
	
	/**
	 * Seeds the date picker fields from dateString, or from today when dateString is null. month
	 * follows java.util.Calendar and counts from 0, so January is 0.
	 */
	private void loadDate() {
		Calendar c;
		if (dateString == null) {
			c = Calendar.getInstance();
		} else {
			c = CommonUtils.parseCalendar(dateString, "yyyy-MM-dd HH:mm:ss", true);
		}

		year = c.get(Calendar.YEAR); // calendar year
		month = c.get(Calendar.MONTH); // calendar month
		dayOfMonth = c.get(Calendar.DAY_OF_MONTH); // calendar day of month
	}
	
	/**
	 * An undated choice stores the NODATE sentinel. Any other choice fixes the time at 10:00:00
	 * local. showDate receives the local string before formatDateInGmt rewrites the stored value,
	 * so the label is built from the value the user picked.
	 */
	private void setDate(int year, int month, int dayOfMonth, boolean bNoDate) {
		
		if (bNoDate) {
			dateString = "NODATE"; 
			showDate(dateString);
		} else {
			
			
			int hour = 10;
			int minute = 0;
			int sec = 0;

			

			String s = CommonUtils.formatDateFromFields(year, month, dayOfMonth, hour, minute, sec,
					"yyyy-MM-dd HH:mm:ss");
			
			dateString = s;
			showDate(dateString);
			dateString = CommonUtils.formatDateInGmt(dateString, "yyyy-MM-dd HH:mm:ss");
			
        }
			}
		
	
	/**
	 * Marks the date as a preset so that the next resetState and clearState keep it for one cycle.
	 */
	public void setDateFromCalendar(Calendar c) {
		dateSet = true;
		setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), false);
		
	}
	
	LayoutInflater inflater;
    Vibrator vibrator;
	long time; 
	
	
	/**
	 * A picked entry becomes the task's category and the button label. A new title is inserted
	 * through saveCategory, which already pushes a change for that id, and the whole categories
	 * table is pushed as well. The new id is then wrapped in a ListEntry. An empty title changes
	 * nothing, and either way the text field regains focus and the keyboard.
	 */
	private void openCategoryPicker() {
		CategorySelectListener listenerList = new CategorySelectListener() {
			
			@Override
			public void onSelectFromGoals() {
				
			}
			
			@Override
			public void onCategoryPicked(ListEntry le) {
				category = le;
				taskAttrButton.setText(le.title);
			}
			
			@Override
			public void onCategoryAdded(String catTitle) {
				if (catTitle != null && catTitle.length() != 0) {
					String catID = saveCategory(catTitle);
					
					appController.pushCloudChange(CloudSync2.SyncTable.CATEGORIES);
					ListEntry le = new ListEntry(catTitle, catID,
							ListEntry.ListEntryType.Categories, false, 0, 0);
					category = le;
					taskAttrButton.setText(catTitle);
				}
				editText.requestFocus();
				KeyboardUtil.showKeyboard(activity, editText);	
					
			}
		};

		CategoryDialog catDialog = new CategoryDialog(activity, dbHelper, appController,
				pref, listenerList, width, inflater, density, time);
		catDialog.showCategoryDialogWithGoals(false, false, true, false,
				CategoryListBuilder.InactiveMode.HideFeature);

	}

	/**
	 * Reuses a shared priority layout with its postpone and title sections hidden. The minimum
	 * width is four fifths of the screen width, with integer division done first: a width of 1081
	 * gives 216 * 4 = 864. Button A maps to 3, B to 2 and C to 1, and each button closes the
	 * dialog after updating.
	 */
	private void showPriorityDialog() {
		View popupView = inflater.inflate(R.layout.dialog_dumptask_priority,
				null);
		
		
		popupView.setBackgroundResource(Settings
				.getDialogGradient());
		View llTitle = popupView.findViewById(R.id.llPriority);
		View llPostpone = popupView.findViewById(R.id.llPostpone);
		llPostpone.setVisibility(View.GONE);
		popupView.findViewById(R.id.llTitle).setVisibility(View.GONE);
		View llDate = popupView.findViewById(R.id.llPriorityHolder);
		popupView.setBackgroundResource(Settings.getDialogBackground());
		llTitle.setBackgroundResource(Settings.getDialogBackground());
		llPostpone.setBackgroundResource(Settings.getDialogBackground());
		if (Settings.isLightOrColorTheme()) {
			llDate.setBackgroundResource(0);
		}
		TextView tvTitle = (TextView) popupView.findViewById(R.id.txtPriority);
		tvTitle.setTextColor(Settings.getMutedTextColor3());

		final AlertDialog d = new AlertDialog.Builder(activity).create();
		popupView.setMinimumWidth((width / 5) * 4);
		ImageView btnA = (ImageView) popupView.findViewById(R.id.btnA);
		ImageView btnB = (ImageView) popupView.findViewById(R.id.btnB);
		ImageView btnC = (ImageView) popupView.findViewById(R.id.btnC);
		btnA.setImageResource(Settings.getPriorityALargeIcon());
		btnB.setImageResource(Settings.getPriorityBLargeDrawable());
		btnC.setImageResource(Settings.getPriorityCLargeIcon());
        if (Settings.isLightOrColorTheme()) {
            llTitle.setBackgroundResource(Settings.getTopbarBackground());
        }
		btnA.setOnTouchListener(new ImageTouchListener(new ResultListener() {

			@Override
			public void onResult(Object resultObj) {
				UpdateValues(3);
				d.cancel();
			}
		}, null, Settings.getPriorityALargeIcon(), Settings.getPriorityALargeIcon(),
				TouchFeedbackListener.defaultSlop));

		btnB.setOnTouchListener(new ImageTouchListener(new ResultListener() {

			@Override
			public void onResult(Object resultObj) {
				UpdateValues(2);
				d.cancel();
			}
		}, null, Settings.getPriorityBLargeDrawable(), Settings.getPriorityBLargeDrawable(),
				TouchFeedbackListener.defaultSlop));

		btnC.setOnTouchListener(new ImageTouchListener(new ResultListener() {

			@Override
			public void onResult(Object resultObj) {
				UpdateValues(1);
				d.cancel();
			}
		}, null, Settings.getPriorityCLargeIcon(), Settings.getPriorityCLargeIcon(),
				TouchFeedbackListener.defaultSlop));

		d.setView(popupView, 0, 0, 0, 0);

		d.show();
	}

    
    /**
     * Stores the priority and lets setPrio redraw the icon and re-bind the tap. The icon is then
     * set again with the same mapping, so 2 gives B, 3 gives A and anything else gives C.
     */
    private void UpdateValues(int i) {
		priority = i;
		setPrio();
		
		ImageView iv = taskAddButton;
		int iconRes;
		
		if (priority == 2) {
			iconRes = Settings.getPriorityBLargeDrawable();
		} else if (priority == 3) {
			iconRes = Settings.getPriorityALargeIcon();
		} else {
			iconRes = Settings.getPriorityCLargeIcon();
		}
		
		iv.setImageResource(iconRes);	
		
	}

	/**
	 * Hides the keyboard and shows a separate Add button that submits without rescheduling.
	 * resetViews hides the button again through hideLandscapeButton.
	 */
	public void showLandscapeButton() {
		KeyboardUtil.hideKeyboard(activity, editText);
	    landscapeShown = true;
	    addForLandscapeButton = (TextView) activity.findViewById(R.id.btnAddForLandscape);

	    if (addForLandscapeButton != null) {
	    	addForLandscapeButton.setVisibility(View.VISIBLE);
	    	addForLandscapeButton.setBackgroundResource(Settings.getCornerBackground());
	    	addForLandscapeButton.setTextColor(Settings.getPasswordDiaryColor());
	    	addForLandscapeButton.setTypeface(tf);
	    	
	    	addForLandscapeButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

				@Override
				public void onResult(Object resultObj) {
					submit(false);
				}
			}, null, true, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));	
	    	
	    }
	    
	    
	}


	

	public void setDelay(int del) {
		postDelay = del;
	}

	/**
	 * Presets the category so that it survives the next resetState. le must not be null when the
	 * list button exists, because its title is read.
	 */
	public void setCategory(ListEntry le) {
		categorySet = true;
		category = le;

		if (taskAttrButton != null) {
			taskAttrButton.setText(le.title);
		}
	}

	/**
	 * Only stores the type; the tab highlight follows on the next show or refresh through
	 * highlightSelectedType.
	 */
	public void setType(AdderType atp) {
		type = atp;
	}

	public void setCallback(SelectionListener sl) {
		callback = sl;
	}

	/**
	 * Ignored unless the type is Appointment. The visibleCal check stops every keystroke from
	 * re-querying the calendar, since showing the row runs updateCalendarAdderText.
	 */
	public void onAppointmentTextChanged(String string) {
		if (type == AdderType.Appointment) {
			if (string.length() > 0) {
				if (!visibleCal) {
					showCalendarRow(true);
				}
			} else {
				showCalendarRow(false);
			}
		}

	}

	/**
	 * Also switches the type, so the next show highlights the matching tab.
	 */
	public void setPendingText(String s, AdderType tp) {
		setType(tp);
		this.pendingText = s;
		hasPendingText = true;
		
	}

	boolean visibleCal = false;
	
	View calendarButton;

	View calendarAdderRow;

	TextView calendarTitleView;
	TextView calendarParentView;

	/**
	 * If the row cannot be found, nothing happens and visibleCal is left unchanged. Showing the
	 * row also refreshes the default calendar's title and colors.
	 */
	public void showCalendarRow(boolean bShow) {
		if (calendarAdderRow == null) {
			calendarAdderRow = activity
					.findViewById(R.id.llCalendar_Adder);
			if (calendarAdderRow == null) {
				return;
			}
		}

		if (bShow) {
			calendarAdderRow.setVisibility(View.VISIBLE);
			visibleCal = true;
			updateCalendarAdderText();
		} else {
			calendarAdderRow.setVisibility(View.GONE);
			visibleCal = false;
		}

	}

	
	/**
	 * Emptying the text also hides the detail rows through the watcher installed by setupEditText.
	 * When b is true, resetViews waits postDelay milliseconds on mHandler; otherwise it runs at
	 * once. bResetTaskAdder is passed on to callback.onToggled.
	 */
	public void clearAndHide(boolean b, final boolean bResetTaskAdder) {
		editText.setText("");

        if (addIcon != null) {
            addIcon.setImageResource(inactiveColor);
        }
        isAdding = false;
        KeyboardUtil.hideKeyboard(activity, editText);
        
		if (b) {
			
			
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					
					resetViews(bResetTaskAdder);
				}
			},  postDelay);
		} else {
			resetViews(bResetTaskAdder);
		}

	}


	View taskAdderRow;
	View noteAdderRow;

	/**
	 * Must run after the activity has its layout. It re-resolves every view each time, and the
	 * layout's edittext has to be an EditText_BE, or the cast fails.
	 */
	public void findViews() {
		addIcon = (ImageView)
				activity.findViewById(R.id.btnAdd);
		
		
		searchBar = activity.findViewById(R.id.llSearchBar);
		sEdit = (EditText) activity
				.findViewById(R.id.edSearchRequest);
		
		addAs = (LinearLayout) activity.findViewById(R.id.llAddAs);
		adder = (LinearLayout) activity.findViewById(R.id.llEditTextAdd);
		adderWrapper = activity.findViewById(R.id.llAdderWrapper);
		taskButton = activity.findViewById(R.id.llAddAsTask);
		appointmentButton = activity.findViewById(R.id.llAddAsAppointment);
		noteButton = activity.findViewById(R.id.llAddAsNote);
		taskButtonImage = (ImageView) activity.findViewById(R.id.imgAddAsTask);

		appointmentButtonImage = (ImageView) activity
				.findViewById(R.id.imgAddAsAppointment);
		noteButtonImage = (ImageView) activity
				.findViewById(R.id.imgAddAsNote);
		taskButtonText = (TextView) activity.findViewById(R.id.txtAddAsTask);
		appointmentButtonText = (TextView) activity.findViewById(R.id.txtAddAsAppointment);
		noteButtonText = (TextView) activity.findViewById(R.id.txtAddAsNote);
		editText = (EditText_BE) activity.findViewById(R.id.edittext);

		calendarTitleView = (TextView) activity.findViewById(R.id.txtCalendarTitle);
		calendarParentView = (TextView) activity.findViewById(R.id.txtCalendarParent);
		calendarButton = activity.findViewById(R.id.llBtnCalendar);
		
		taskAdderRow = activity.findViewById(R.id.llTask_Adder);
		calendarAdderRow = activity.findViewById(R.id.llCalendar_Adder);
		noteAdderRow = activity.findViewById(R.id.llNote_Adder);

	}

	/**
	 * Ignored unless the type is Note; the visibleNote check keeps the row from being re-shown on
	 * every keystroke.
	 */
	public void onNoteTextChanged(String string) {
		if (type == AdderType.Note) {
			if (string.length() > 0) {
				if (!visibleNote) {
					showNoteRow(true);
				}
			} else {
				showNoteRow(false);
			}
		}

	}

	boolean visibleNote = false;

	/**
	 * Showing the note row also calls setPrio, which redraws the priority icon.
	 */
	public void showNoteRow(boolean bShow) {
		if (noteAdderRow == null) {
			noteAdderRow = activity
					.findViewById(R.id.llNote_Adder);

		}

		if (bShow) {
			noteAdderRow.setVisibility(View.VISIBLE);
			visibleNote = true;
			setPrio();

		} else {
			noteAdderRow.setVisibility(View.GONE);
			visibleNote = false;
		}

	}

	public AdderType getType() {
		return type;
	}

	/**
	 * Ignored unless the type is Task; empty text hides the row, and the first non-empty text
	 * shows it once.
	 */
	public void onTaskTextChanged(String string) {
		if (type == AdderType.Task) {

			if (string.length() > 0) {
				if (!taskVisible) {
					showTaskRow(true);
				}
			} else {
				showTaskRow(false);
			}
		}

	}

	/**
	 * If the row cannot be found, nothing happens. Showing the row runs setPrio, which is how a
	 * priority reset by clearState gets its icon redrawn.
	 */
	public void showTaskRow(boolean bShow) {
		if (taskAdderRow == null) {
			taskAdderRow = activity
					.findViewById(R.id.llTask_Adder);
			if (taskAdderRow == null) {
				return;
			}
		}

		if (bShow) {
			taskAdderRow.setVisibility(View.VISIBLE);
			taskVisible = true;
			setPrio();

		} else {
			taskAdderRow.setVisibility(View.GONE);
			taskVisible = false;
		}

	}

	public EditText_BE getEditText() {
		return editText;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	/**
	 * An empty title does nothing. The goal flag is true only for tasks when the add-as-goal
	 * preference is on. The text is not cleared here, and a callback must have been set.
	 */
	public void submit(boolean bReschedule) {
		String taskTitle = editText.getText().toString();
		if (taskTitle.length() > 0) {
			boolean bGoal = (type == AdderType.Task && pref
					.isAddAsGoal());
			callback.onSelected(taskTitle, bGoal, type, bReschedule);

		}
		
	}

    public String getPendingText() {
        return pendingText;
    }

    /**
     * Clears the field and schedules the delayed hide first, then reports s with the current type,
     * no goal flag and no reschedule. An empty s is cleared but not reported.
     */
    public void submitText(String s) {
		int l = s.length();
		clearAndHide(true, true);
		if (l > 0) {
			callback.onSelected(s, false, type, false);
		}
	}

	/**
	 * Order matters. Tabs are unselected and rows hidden first. The date label shows now unless a
	 * preset date exists. Task and note controls are then re-bound, keeping their titles when the
	 * set flags are raised. Only after that do clearState and clearNoteCategory consume the flags,
	 * so a preset survives exactly this one reset.
	 */
	public void resetState(boolean bSwitch) {
		try {
			applyThemeNew();

			showTaskRow(false);
			showCalendarRow(false);
			showNoteRow(false);

			if (!dateSet) {

				dateString = null;
				String curDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
                showDate(curDate);
            }

            initTaskViews();
        initNoteCategoryView();

			clearState();
            clearNoteCategory();

			resetCalendarName();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	public String getCalendarName() {
		return calendarName;
	}
	
	/**
	 * dateString must not be null, because equals is called on it. The NODATE sentinel gives a
	 * two-line undated label. A value that fails the on-or-after check shows Today, tomorrow shows
	 * Tomorrow, and any other date is formatted by AppController.
	 */
	public void showDate(String dateString) {
		if (taskAdderButton != null) {
			
			String s = null;
			if (!dateString.equals("NODATE")) {
				if (!CommonUtils.isDateOnOrAfter(dateString, "yyyy-MM-dd HH:mm:ss", true)) {
					taskAdderButton.setText(activity.getString(R.string.Today));
					return;
				}
				boolean isTomorrow = CommonUtils.isTomorrow(dateString);
				if (isTomorrow) {
					taskAdderButton.setText(activity.getString(R.string.Tomorrow));
					return;
				}
				s = appController.formatDateTimeString(dateString, "yyyy-MM-dd HH:mm:ss", true, false);
			
			} else {
				s = activity.getString(R.string.NoDateForTask) 
						+ "\n" + activity.getString(R.string.InactiveInBrackets);
			}

			taskAdderButton.setText(s);
		}
	}

	/**
	 * resetState runs first, so the bar always opens with its rows hidden and a fresh state. The
	 * adder and the search bar share adderWrapper, so opening the adder hides search.
	 */
	public void show(boolean bKeyboard) {

		resetState(true);

		adderWrapper.setVisibility(View.VISIBLE);

		if (addIcon != null) {
			addIcon.setImageResource(activeColor);
		}
		addAs.setVisibility(View.VISIBLE);
		
		
		highlightSelectedType();

		adder.setVisibility(View.VISIBLE);
		
		editText.requestFocus();
		if (bKeyboard) {
			KeyboardUtil.showKeyboard(activity, editText);	
		}
		
		
		isAdding = true;
		
		searchBar.setVisibility(View.GONE);
		
		searchVisible = false;

	}

    /**
     * Both a null category and the localized unsorted label come back as an empty string.
     */
    public String getNoteCategory() {
		String s = CommonUtils.nullToEmpty(noteCategory);
		if (s.equals(activity.getString(R.string.unsorted))) {
			return "";	
		}
		return s;
	}

	/**
	 * Shares adderWrapper with the adder, so hiding search hides the whole wrapper and clears the
	 * query.
	 */
	public void setSearchVisible(boolean bVisible) {
		searchVisible = bVisible;
		if (bVisible) {
			adderWrapper.setVisibility(View.VISIBLE);
			searchBar.setVisibility(View.VISIBLE);
			setupSearchEditor();
			KeyboardUtil.showKeyboard(activity, sEdit);
		} else {
			adderWrapper.setVisibility(View.GONE);
			searchBar.setVisibility(View.GONE);
			sEdit.setText("");
		}
		
	}

	public ListEntry getCategory() {
		return category;
	}

	public String getDateString() {
		return dateString;
	}

	public int getPriority() {
		return priority;
	}

	public boolean hasPendingText() {
		return hasPendingText;
	}

	/**
	 * Appointments always count as task adding, tasks only when taskEnabled is true, and notes
	 * never.
	 */
	public boolean isTaskAdding() {
		if (getType() == AdderType.Appointment) {
			return true;
		}
		if (getType() == AdderType.Task) {
			if (taskEnabled) {
				return true;	
			}
		} else if (getType() == AdderType.Note) {
			
		}
		
		return false;
	}

	public void clearPendingText() {
		hasPendingText = false;
		pendingText = "";
		
	}

	/**
	 * A picked note category is kept through this call and the flag is lowered, so the next call
	 * clears the category.
	 */
	public void clearNoteCategory() {
		if (!noteCategorySet) {
			noteCategory = null;
		}
		noteCategorySet = false;	
	}
	
	/**
	 * Priority always drops to -1, which setPrio shows as the C icon. Category and date are
	 * cleared only when they were not presets, and both flags are lowered afterwards.
	 */
	public void clearState() {	
		if (!categorySet) {
			category = null;	
		}
		priority = -1;

		if (!dateSet) {
			dateString = null;
		}

		dateSet = false;
		categorySet = false;

	}

	/**
	 * Re-binds the tab listeners, the task controls and the calendar title.
	 * updateCalendarAdderText needs calendarAdderRow, so findViews must have run first.
	 */
	public void refreshViews() {
		setupTaskTouch();
		setupAppointmentTouch();
		setupNoteTouch();
		if (taskEnabled) {
			initTaskViews();	
		}
		
		updateCalendarAdderText();
	}

	public void setupEditText() {

		if (editText == null)
			return;
		CommonUtils.limitEditTextLength(editText);
		editText.setSingleLine();
		editText.setTypeface(tf);
		editText.setTextColor(Settings.getTextHintColor());
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Entering text through EditText_BE's own listener clears the field and hides the bar with
		// the delayed reset.
		editText.setOnEditTextListener(new TextEntryListener() {

			@Override
			public void onTextEntered(EditText_BE view, String text) {
				clearAndHide(true, true);
			}

		});
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Every change goes to all three type handlers, and each one ignores it unless its own
			// type is active. The task handler is skipped entirely while tasks are disabled.
			@Override
			public void afterTextChanged(Editable s) {
				if (taskEnabled) {
					onTaskTextChanged(s.toString());
				}
				onAppointmentTextChanged(s.toString());
				onNoteTextChanged(s.toString());
			}
		});
	}

	/**
	 * Enter or the Done action submits the current text; submit leaves the field as it is.
	 */
	public void setupEditorAction() {
		ErrorReporter.logError("Adder: setEditTextOnEditorAction");
		if (editText != null) {
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (((event != null)
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
							|| (actionId == EditorInfo.IME_ACTION_DONE)) {

						submit(false);

						return true;
					}
					return false;
				}
			});

		}
	}

	/**
	 * Stores the category title, not an id, and marks it picked so that the next reset keeps it
	 * once. The dialog is built with a layout inflater taken from the system service and a time of
	 * 0.
	 */
	public void openNoteCategoryPicker() {
		CategorySelectListener listener = new CategorySelectListener() {
			
			@Override
			public void onSelectFromGoals() {
				
			}
			
			@Override
			public void onCategoryPicked(ListEntry le) {
				taskNoteCategory.setText(le.title);
				noteCategorySet = true;
				noteCategory = le.title;
			}
			
			@Override
			public void onCategoryAdded(String catTitle) {
				taskNoteCategory.setText(catTitle);
				noteCategorySet = true;
				noteCategory = catTitle;
			}
		};

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		new CategoryDialog(activity, dbHelper,
				appController, pref, listener, width, inflater , density, 0L).showCategoryDialog(true, false);
	}

	/**
	 * A stored, non-empty default calendar id is shown in the row; otherwise the row is hidden.
	 */
	private void updateCalendarAdderText() {
		if (pref.isDefaultCalendarSet()) {
			String calId = pref.getDefaultCalendarId();
			if (calId != null && calId.length() != 0) {
				showCalendar(calId, 0);
				return;
			}
		}
		calendarAdderRow.setVisibility(View.GONE);
	}
	
	public void refresh() {
		// Re-applies the tab look and restores the task and calendar rows to the visibility
		// recorded in their flags.
		applyThemeNew();
		showTaskRow(taskVisible);
		showCalendarRow(visibleCal);	
		
		highlightSelectedType();
	}
	
	public void setTaskEnabled() {
		taskEnabled = true;
	}
	
	
	/**
	 * Each top bar view is null-checked before it is themed.
	 */
	public void applyTopBarTheme() {

        View vActionBarTop = activity.findViewById(R.id.llActionBarTop);
        if (vActionBarTop != null) {
            vActionBarTop.setBackgroundResource(Settings.getTopbarBackground());
        }
		
		ViewHelpers.updateActionBarShadow(activity);
		
		View topBarInner = activity.findViewById(R.id.rlTopBarInner);
		if (topBarInner != null) {
			topBarInner.setBackgroundResource(Settings.getTopbarBackground());
		}
		

		View actionBar = activity.findViewById(R.id.llActionBar);
		if (actionBar != null) {
			actionBar.setBackgroundResource(Settings.getTopbarBackground());
		}

		View adderWrapper = activity.findViewById(R.id.llAdderWrapper);
		if (adderWrapper != null) {
            
			
			
			// On tablets the tab bar, text row, calendar row and task row are narrowed to the
			// width that ViewHelpers.adjustForTablet returns. These four views must already have
			// been found by findViews.
			if (pref.isTablet()) {
				int tabletWidth = ViewHelpers.adjustForTablet(activity, width);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabletWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				addAs.setLayoutParams(params);
				adder.setLayoutParams(params);
				calendarAdderRow.setLayoutParams(params);
				taskAdderRow.setLayoutParams(params);
			}
			
			adderWrapper.setBackgroundResource(Settings.getAdderBackgroundColor());
			
		} 
		if (taskButtonText != null) {
			taskButtonText.setTextColor(Settings.getDefaultTextColor());
			appointmentButtonText.setTextColor(Settings.getDefaultTextColor());
			noteButtonText.setTextColor(Settings.getDefaultTextColor());
			taskButtonText.setTypeface(tf);
			appointmentButtonText.setTypeface(tf);
			noteButtonText.setTypeface(tf);
			taskButtonImage.setImageResource(Settings
					.getTaskAdderIcon());
			appointmentButtonImage.setImageResource(Settings
					.getAppointmentAdderDrawable());
			noteButtonImage.setImageResource(Settings
					.getNoteAdderIcon());
			
			styleHeader(R.id.txtTaskDateHeader);
			styleHeader(R.id.txtTaskPriorityHeader);
			styleHeader(R.id.txtTaskListHeader);
			
			// The adder shadow view is hidden on dark themes only.
			if (!Settings.isLightOrColorTheme()) {
				
				activity.findViewById(R.id.topbar_adder_shadow).setVisibility(View.GONE);
			}
		}
		
		styleHeader(R.id.txtNoteCategoryHeader);
	}

	/**
	 * A header missing from the current layout is skipped.
	 */
	private void styleHeader(int resID) {
		TextView tv = (TextView) activity.findViewById(resID);
		if (tv == null) {
			return;	
		}
		tv.setTextColor(Settings.getBrandColor());
		tv.setTypeface(tf);
	}
	/**
	 * Inserts the title under the taskCategory type, queues a cloud change for the new id, and
	 * returns that id as a string.
	 */
	private String saveCategory(String s) {
		long catID = dbHelper.insertCategory(s,"taskCategory");
		
		appController.pushCloudChangeForId(Long.toString(catID), CloudSync2.SyncTable.CATEGORIES);
		return Long.toString(catID);
	}

	/**
	 * Enum.valueOf is case-sensitive and throws for unknown names and for null. Every failure
	 * falls back to Task, so parseType of "Note" gives Note and parseType of "note" gives Task.
	 */
	public static AdderType parseType(String s) {
		try {
			AdderType type = AdderType.valueOf(s);
			if (type != null) {
				return type;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return AdderType.Task;
		
	}
	
	/**
	 * Hides every adder row and the wrapper, closes search, tells the callback, and hides the
	 * landscape button. It may run later on mHandler when clearAndHide was asked to delay.
	 */
	private void resetViews(boolean bResetTaskAdder) {
		addAs.setVisibility(View.GONE);
		adder.setVisibility(View.GONE);
		calendarAdderRow.setVisibility(View.GONE);
		taskAdderRow.setVisibility(View.GONE);
		adderWrapper.setVisibility(View.GONE);
		
		setSearchVisible(false);
		callback.onToggled(bResetTaskAdder);
		hideLandscapeButton();
	}
	
    private void openSearch(String text) {
        // send the user to the Searchable activity
		Intent searchIntent = new Intent(activity, SearchableActivity.class);
		searchIntent.setAction(Intent.ACTION_SEARCH);
		// SearchManager.QUERY is the standard extra key that a searchable activity reads its query
		// from.
		searchIntent.putExtra(SearchManager.QUERY, text);
		activity.startActivity(searchIntent);	
	}

	public boolean searchVisible = false;
	View searchBar;

	EditText sEdit;

	/**
	 * Looks the button up again each time and returns if it is absent. When asked, it resets the
	 * title to a run of spaces; a tap opens the note category picker.
	 */
	private void initNoteCategory(boolean bSetTitle) {
		int cornerDrawable = Settings.getCornerBackground();
		int pressedDrawable = Settings.getSelectedBackground();
		
		taskNoteCategory = (TextView) activity
				.findViewById(R.id.btnNoteCategory_Adder);
		if (taskNoteCategory == null) {
			return;
		}
		
		if (bSetTitle) {
			taskNoteCategory.setText("           ");	
		}
		
		taskNoteCategory
				.setBackgroundResource(cornerDrawable);
		taskNoteCategory
				.setTextColor(Settings.getPasswordDiaryColor());
		taskNoteCategory.setTypeface(tf);
		taskNoteCategory
				.setOnTouchListener(new TouchFeedbackListener(
						new ResultListener() {

							@Override
							public void onResult(Object resultObj) {
								openNoteCategoryPicker();
							}
						}, null, cornerDrawable,
						pressedDrawable,
						TouchFeedbackListener.defaultSlop));
	}

    /**
     * The label shows Today unless a preset date should stay, and a tap opens the date picker.
     */
    private void initDate(boolean bSetTitle) {
        int cornerDrawable = Settings.getCornerBackground();
        int pressedDrawable = Settings.getSelectedBackground();

        if (taskAdderButton == null) {
            return;
        }

        if (bSetTitle) {
            taskAdderButton.setText(activity.getString(R.string.Today));
        }

        taskAdderButton.setBackgroundResource(cornerDrawable);
        taskAdderButton.setTextColor(Settings.getPasswordDiaryColor());
        taskAdderButton.setTypeface(tf);

        taskAdderButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object resultObj) {
                openDatePicker();

            }
        }, null, cornerDrawable, pressedDrawable, TouchFeedbackListener.defaultSlop));
    }

    /**
     * The label resets to blanks unless a preset category should stay, and a tap opens the
     * category picker.
     */
    private void initTaskList(boolean bSetTitle) {
        int cornerDrawable = Settings.getCornerBackground();
        int pressedDrawable = Settings.getSelectedBackground();

        taskAttrButton = (TextView) activity
                .findViewById(R.id.btnTaskList_Adder);
        if (taskAttrButton == null) {
            return;
        }

        if (bSetTitle) {
            taskAttrButton.setText("           ");
        }
        taskAttrButton.setBackgroundResource(cornerDrawable);
        taskAttrButton.setTextColor(Settings.getPasswordDiaryColor());
        taskAttrButton.setTypeface(tf);
        taskAttrButton
                .setOnTouchListener(new TouchFeedbackListener(
                        new ResultListener() {

                            @Override
                            public void onResult(Object resultObj) {
                                openCategoryPicker();
                            }
                        }, null, cornerDrawable,
                        pressedDrawable,
                        TouchFeedbackListener.defaultSlop));
    }

    private void hideLandscapeButton() {
		landscapeShown = false;
		if (addForLandscapeButton != null) {
			addForLandscapeButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * loadDate seeds the picker with the current choice, and the NODATE sentinel opens it in
	 * undated mode. A pick goes through setDate but does not raise dateSet, so the next resetState
	 * discards it.
	 */
	private void openDatePicker() {


		PickerListener pickerListener = new PickerListener() {

			@Override
			public void onPickerCancel() {

			}

			@Override
			public void onPicked(int y, int m, int d, boolean nodate) {
				year = y;
				month = m;
				dayOfMonth = d;
				
				setDate(year, month, dayOfMonth, nodate);
			}

		};
		
		
		loadDate();
		
		boolean bNoDate = false; 
		if (dateString != null) {
			bNoDate = dateString.equals("NODATE");
		}
		
        new DatePickerDialogs(this.activity, pref, appController, pickerListener, inflater, width, density).setDate(year,
                month, dayOfMonth, true, bNoDate);
    }

}
