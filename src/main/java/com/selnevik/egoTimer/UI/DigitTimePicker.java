/*
 * Drives a four-digit time entry panel inside a given root view, where keypad presses fill hour
 * and minute positions one at a time and reject digits that would form an invalid time. The hour,
 * minute, amPmIndex and inputStep fields are shared by every handler. Keypad input flows through
 * onDigitPressed, then validation, then appendDigit, which writes a digit view, moves the step and
 * syncs the numeric fields back from the views. Now, All day and AM/PM buttons change the same
 * state, and getHour24/getMinute re-read the digit views to return a 24-hour result.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DigitTimePicker {

	/**
	 * Starts as a 24-hour value, but each sync from the digit views overwrites it with the
	 * displayed number, so in 12-hour mode it holds 1–12 until getHour24 converts it.
	 */
	int hour;
	int minute;

	View rootView;

	TextView firstDigitView;
	TextView secondDigitView;
	TextView colonView;
	TextView thirdDigitView;
	TextView fourthDigitView;
	TextView amPmView;
	TextView allDayView;
	TextView nowView;
	List<TextView> digitViews;
	Vibrator vibrator;
	/**
	 * Kept apart from the hour digits; getHour24 reads it to add 12 for PM or map 12 AM to 0.
	 */
	int amPmIndex = 0; // 0=AM 1=PM
	/**
	 * Position the next keypad digit writes to: 1 and 2 are hour digits, 3 and 4 minute digits;
	 * isDigitAllowed and appendDigit both switch on it.
	 */
	int inputStep = 1; // 1->4 then reset

	boolean twelveHourMode = false;
	boolean allDayVisible = true;

	boolean vibrateEnabled = true;

	/**
	 * While true, the digits are drawn with transparent text over the all-day background, hiding
	 * the time.
	 */
	boolean allDayActive = false;

	public DigitTimePicker(Context context, AppPrefs prefs, final View root, int initHour, int initMinute, boolean is12HrFormat, boolean allDayVisib) {

		rootView = root;
		rootView.setBackgroundResource(Settings.getTimePickerBackground());
		hour = initHour;
		minute = initMinute;
		this.twelveHourMode = is12HrFormat;

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// Read once here, so a change to silent mode while the picker is shown is not picked up.
		vibrateEnabled = !DeviceUtils.isSilentMode(context);

		this.allDayVisible = allDayVisib;

		// Must run before initListeners, because initAmPmButton reads amPmIndex to set the AM/PM
		// label.
		initAmPmFromHour();

		initViews(context, prefs);
		initListeners(context);


		// Runs last since it needs every view found and derives the four digits from hour and
		// minute.
		refreshDisplay();
	}

	// ===============================
	// INIT
	// ===============================

	private void initViews(Context context, AppPrefs prefs) {

		firstDigitView = (TextView) rootView.findViewById(R.id.txtTimeFirstDigit);
		secondDigitView = (TextView) rootView.findViewById(R.id.txtTimeSecondDigit);
		thirdDigitView = (TextView) rootView.findViewById(R.id.txtTimeThirdDigit);
		fourthDigitView = (TextView) rootView.findViewById(R.id.txtTimeFourthDigit);

		TextView one = (TextView) rootView.findViewById(R.id.txt1);
		TextView two = (TextView) rootView.findViewById(R.id.txt2);
		TextView three = (TextView) rootView.findViewById(R.id.txt3);
		TextView four = (TextView) rootView.findViewById(R.id.txt4);
		TextView five = (TextView) rootView.findViewById(R.id.txt5);
		TextView six = (TextView) rootView.findViewById(R.id.txt6);
		TextView seven = (TextView) rootView.findViewById(R.id.txt7);
		TextView eight = (TextView) rootView.findViewById(R.id.txt8);
		TextView nine = (TextView) rootView.findViewById(R.id.txt9);
		TextView zero = (TextView) rootView.findViewById(R.id.txt0);

		nowView = (TextView) rootView.findViewById(R.id.txtNow);
		allDayView = (TextView) rootView.findViewById(R.id.txtAllday);
		amPmView = (TextView) rootView.findViewById(R.id.txtAMPM);

		colonView = (TextView) rootView.findViewById(R.id.txtColon);

		// The AM/PM toggle is only shown in 12-hour mode.
		amPmView.setVisibility(!twelveHourMode ? View.GONE : View.VISIBLE);


		// Font
		Typeface robotoMedium = ViewHelpers.getRobotoMedium(context);
		firstDigitView.setTypeface(robotoMedium);
		secondDigitView.setTypeface(robotoMedium);
		thirdDigitView.setTypeface(robotoMedium);
		fourthDigitView.setTypeface(robotoMedium);
		amPmView.setTypeface(robotoMedium);
		// Tablets get 34sp digits and small phones 26sp; other devices keep the size from the
		// layout.
		if (prefs.isTablet()) {
			firstDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f);
			secondDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f);
			thirdDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f);
			fourthDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f);
		} else if (!prefs.isNotSmallPhone()) {
			firstDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
			secondDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
			thirdDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
			fourthDigitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
		}

		// For 0–9 the list index equals the digit value, and setupDigitButtons passes it as the
		// index the validations compare; Now sits at 10 and All day at 11.
		digitViews = new ArrayList<>();
		digitViews.add(zero);
		digitViews.add(one);
		digitViews.add(two);
		digitViews.add(three);
		digitViews.add(four);
		digitViews.add(five);
		digitViews.add(six);
		digitViews.add(seven);
		digitViews.add(eight);
		digitViews.add(nine);

		// Now and All day are styled together with the keypad buttons
		digitViews.add(nowView);
		digitViews.add(allDayView);
	}

	// ===============================
	// LISTENERS
	// ===============================

	private void initNowButton() {
		nowView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object fireNotNeeded) {
				// Set to current system time
				Calendar calendar = Calendar.getInstance();
				// Calendar.AM_PM is 0 for AM and 1 for PM, matching amPmIndex. hour gets the
				// 24-hour value and refreshDisplay maps it to display digits, e.g. 13:05 in
				// 12-hour mode shows 01:05 with PM.
				amPmIndex = calendar.get(Calendar.AM_PM);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);

				refreshDisplay();
				// Runs after refreshDisplay so that, if all-day was on, its restyle restores
				// visible digit text that refreshDisplay had drawn transparent.
				deactivateAllDay();
			}
		}, null, Settings.getKeypadBackground(), R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));

	}

	private void initAllDayButton() {
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		allDayView.setVisibility(allDayVisible ? View.VISIBLE : View.INVISIBLE);

		allDayView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object fireNotNeeded) {
				toggleAllDay();
			}
		}, null, Settings.getKeypadBackground(), R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));

	}

	private void initDigitClicks() {
		firstDigitView.setBackgroundResource(Settings.getDigitBackground());
		secondDigitView.setBackgroundResource(Settings.getDigitBackground());
		thirdDigitView.setBackgroundResource(Settings.getDigitBackground());
		fourthDigitView.setBackgroundResource(Settings.getDigitBackground());

		firstDigitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a shown digit moves the input position there; the next keypad press
				// writes to it.
				selectDigit(firstDigitView, 1);
			}
		});

		secondDigitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDigit(secondDigitView, 2);
			}
		});

		thirdDigitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDigit(thirdDigitView, 3);
			}
		});

		fourthDigitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDigit(fourthDigitView, 4);
			}
		});
	}




	private void initAmPmButton() {
		refreshAmPmText();
		amPmView.setBackgroundResource(Settings.getDigitBackground());

		amPmView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					amPmView.setBackgroundResource(Settings.getPressedBackground());

				} else {
					amPmView.setBackgroundResource(Settings.getDigitBackground());
				}
				return false;
			}
		});
		amPmView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object fireNotNeeded) {
				toggleAmPm();
			}
		}, null, Settings.getDigitBackground(), Settings.getPressedBackground(), TouchFeedbackListener.defaultSlop));

	}


	// ===============================
	// KEYBOARD INPUT
	// ===============================

	private void onDigitPressed(String digit, int index) {

		// Runs before validation, so any keypad press, even a rejected digit, leaves all-day mode
		// and restarts input at the first digit.
		deactivateAllDay();
		if (!isDigitAllowed(index))
			return;

		appendDigit(digit);

		if (vibrateEnabled) {
			// A 40 ms buzz confirms only digits that passed validation.
			vibrator.vibrate(40);
		}
	}

	private boolean isDigitAllowed(int index) {

		int first = Integer.parseInt(firstDigitView.getText().toString());

		switch (inputStep) {

		case 1:
			return isValidFirstDigit(index);

		case 2:
			return isValidSecondDigit(index, first);

		case 3:
			return isValidTensDigit(index);

		case 4:
			return alwaysValid();

		default:
			return false;
		}
	}

	// ===============================
	// VALIDATIONS
	// ===============================

	private boolean isValidFirstDigit(int index) {

		// 12-hour hours begin with 0 or 1, 24-hour hours with 0–2.
		return twelveHourMode ? index <= 1 : index <= 2;
	}

	/**
	 * Examples: 12-hour, first 1 allows 0–2 (10–12), first 0 allows 1–9 (01–09, no 00); 24-hour,
	 * first 0 or 1 allows any, first 2 allows 0–3 (20–23).
	 */
	private boolean isValidSecondDigit(int index, int first) {

		if (twelveHourMode) {
			if (first == 1)
				return index <= 2;
			return index != 0;
		} else {
			if (first <= 1)
				return true;
			if (first == 2)
				return index <= 3;
			return false;
		}
	}

	private boolean isValidTensDigit(int index) {
		// Minute tens range from 0 to 5.
		return index <= 5;
	}

	private boolean alwaysValid() {
		return true;
	}

	// ===============================
	// DIGIT APPLY
	// ===============================

	private void appendDigit(String digit) {

		// Each case writes its position and highlights the next one. Steps 2 and 4 return early
		// after advancing and syncing; steps 1 and 3 break and advance below.
		switch (inputStep) {

		case 1:
			firstDigitView.setText(digit);
			applyDigitStyle(secondDigitView);
			break;

		case 2:
			secondDigitView.setText(digit);
			applyDigitStyle(thirdDigitView);

			advanceInputStep();
			// The hour is synced only once both hour digits are typed, so it never holds a
			// half-entered value.
			syncHourFromDigits();
			return;

		case 3:
			thirdDigitView.setText(digit);
			applyDigitStyle(fourthDigitView);
			break;

		case 4:
			fourthDigitView.setText(digit);
			// After the minute ones digit, input wraps back to the first hour digit.
			applyDigitStyle(firstDigitView);

			advanceInputStep();
			syncMinuteFromDigits();
			applyColors();

			return;

		default:
			return;
		}

		advanceInputStep();
	}

	private void advanceInputStep() {
		// Wraps from 4 back to 1.
		if (inputStep < 4)
			inputStep++;
		else
			inputStep = 1;
	}

	// ===============================
	// SELECT DIGIT
	// ===============================

	private void selectDigit(TextView target, int step) {
		// Blocks moving to the minutes while the hour pair is invalid, e.g. 24-hour mode: typing 2
		// over "15" leaves "25", and tapping a minute digit is refused until the second digit is
		// retyped.
		if (inputStep == 2 && step > 2 && !isValidSecondDigit(Integer.parseInt(secondDigitView.getText().toString()),
				Integer.parseInt(firstDigitView.getText().toString())))
			return;
		applyDigitStyle(target);
		inputStep = step;
		deactivateAllDay();
	}

	private void applyDigitStyle(TextView target) {
		// applyColors first resets all four digits to the plain style, so only the target stays
		// highlighted.
		applyColors();
		target.setBackgroundResource(Settings.getSelectedDigitBackground());
		if (!Settings.isLightTheme()) {
			target.setTextColor(Color.WHITE);
		}
	}

	// ===============================
	// TIME CALC
	// ===============================

	private String firstHourDigit() {

		int digit;

		// Examples: 12-hour, hour 0 shows as "12" and 22 as "10"; 24-hour, 17 gives first digit 1.
		if (twelveHourMode) {

			// 0 shows as 12, 10-12 and 22-23 show as 10-12
			if (hour == 0 || hour == 10 || hour == 11 || hour == 12
					|| hour == 22 || hour == 23) {
				digit = 1;
			} else {
				digit = 0;
			}

		} else {

			if (hour < 10)
				digit = 0;
			else if (hour < 20)
				digit = 1;
			else
				digit = 2;
		}

		return Integer.toString(digit);
	}

	private String secondHourDigit() {

		// 12-hour examples: 0 gives 2 (12), 13 gives 1, 21 gives 9, 23 gives 1 (11). 24-hour: 17
		// gives 7, and hours under 10 keep their own value.
		int digit = hour;

		if (twelveHourMode) {

			if (hour == 0)
				digit = 2;
			else if (hour > 0 && hour < 10)
				digit = hour;
			else if (hour == 10)
				digit = 0;
			else if (hour == 11)
				digit = 1;
			else if (hour == 12)
				digit = 2;
			else if (hour > 12 && hour <= 20)
				digit = hour - 12;
			else if (hour == 21)
				digit = 9;
			else if (hour == 22)
				digit = 0;
			else if (hour == 23)
				digit = 1;

		} else {

			if (hour >= 20)
				digit = hour - 20;
			else if (hour >= 10)
				digit = hour - 10;
		}

		return Integer.toString(digit);
	}

	private String minuteTensDigit() {

		// Integer division takes the tens, e.g. 47 gives "4".
		int tens = minute / 10;
		if (tens >= 1)
			tens = (int) Math.floor((double) tens);
		else
			tens = 0;

		return Integer.toString(tens);
	}

	private String minuteOnesDigit() {

		// 47 gives "7"; minutes under 10, e.g. 5, are returned unchanged.
		int digit = minute;
		int tens = minute / 10;
		if (tens >= 1) {
			digit = minute % 10;
		}

		return Integer.toString(digit);
	}

	// ===============================
	// DISPLAY
	// ===============================

	private void refreshDisplay() {

		String h1 = firstHourDigit();
		firstDigitView.setText(h1);

		String h2 = secondHourDigit();
		secondDigitView.setText(h2);

		String m1 = minuteTensDigit();
		thirdDigitView.setText(m1);

		String m2 = minuteOnesDigit();
		fourthDigitView.setText(m2);

		applyColors();
		refreshAmPmText();
		// After any full redraw, typing restarts at the first hour digit.
		selectFirstDigit();

		// Replaces hour with the displayed number, e.g. 13 becomes 1 in 12-hour mode, while
		// amPmIndex keeps PM.
		syncTimeFromDigits();

		updateColonStyle();
	}

	// ===============================
	// UI HELPERS
	// ===============================

	// Used by:
	// - Now button
	// - Digit selection
	// - User typing digits
	private void deactivateAllDay() {

		// Nothing to restyle when all-day is already off.
		if (!allDayActive) {
			return;
		}

		allDayActive = false;
		updateAllDayStyle();

		// Start input from first digit again
		selectFirstDigit();
	}

	private void applyColors() {

		int bg;
		int fg;

		// Transparent text hides the digits while the background marks the all-day state.
		if (allDayActive) {
			bg = Settings.getDigitBackgroundAllDay();
			fg = Color.TRANSPARENT;
		} else {
			bg = Settings.getDigitBackground();
			fg = Settings.getDigitTextColor();
		}

		firstDigitView.setBackgroundResource(bg);
		secondDigitView.setBackgroundResource(bg);
		thirdDigitView.setBackgroundResource(bg);
		fourthDigitView.setBackgroundResource(bg);

		firstDigitView.setTextColor(fg);
		secondDigitView.setTextColor(fg);
		thirdDigitView.setTextColor(fg);
		fourthDigitView.setTextColor(fg);

        amPmView.setBackgroundResource(bg);
        amPmView.setTextColor(fg);
    }

	private void initAmPmFromHour() {
		// Hours 0–11 map to AM and 12 or more to PM.
		if (hour == 0 || (hour > 0 && hour < 12)) {
			amPmIndex = 0;
		} else if (hour >= 12) {
			amPmIndex = 1;
		}
	}

	private void initColonColor() {
		if (!Settings.isLightTheme()) {
			colonView.setTextColor(Color.WHITE);
		}
	}

	private void initSpecialButtons() {
		initNowButton();
		initAllDayButton();
		initAmPmButton();
		initColonColor();

	}

	// Updates the All day button and the digit styles
	private void updateAllDayStyle() {
		applyColors();
		// Active: solid background with white text; inactive: back to keypad styling, and input
		// restarts at the first digit.
		if (allDayActive) {
			allDayView.setBackgroundResource(Settings.getAllDayActiveBackground());
			allDayView.setTextColor(Color.WHITE);
		} else {
			styleDigitView(allDayView);
			selectFirstDigit();
		}
	}

	private void selectFirstDigit() {
		applyDigitStyle(firstDigitView);
		inputStep = 1;
	}

	private void updateColonStyle() {
		if (Settings.isLightTheme()) {
			// Resource id 0 removes the background.
			colonView.setBackgroundResource(0);
			colonView.setTextColor(Settings.getColonTextColor());
		} else {
			colonView.setBackgroundColor(Color.WHITE);
			colonView.setTextColor(Settings.getColonTextColorOnWhite());
		}
	}

	/**
	 * Only flips the indicator; the hour digits stay as typed and getHour24 applies the
	 * difference.
	 */
	private void toggleAmPm() {
        if (amPmIndex == 1) {
            amPmIndex = 0;
            amPmView.setText("AM");
        } else {
            amPmIndex = 1;
            amPmView.setText("PM");
        }
	}

    private void toggleAllDay() {
        allDayActive = !allDayActive;
        updateAllDayStyle();
    }

    /**
     * setupDigitButtons also attaches keypad listeners to Now and All day (indices 10 and 11 in
     * digitViews); initSpecialButtons runs after it and replaces those with their own handlers.
     */
    private void initListeners(Context context) {

        initDigitClicks();
        setupDigitButtons(context);
        initSpecialButtons();
    }



	private void setupDigitButtons(Context context) {

		String[] digitStrings = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

		for (int i = 0; i < digitViews.size(); i++) {
			TextView view = digitViews.get(i);

			// Positions 10 and 11 get empty text.
			final String text = i < 10 ? digitStrings[i] : "";
			final int index = i;

			view.setClickable(true);
			styleDigitView(view);

			view.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
				@Override
				public void onResult(Object fireNotNeeded) {
					onDigitPressed(text, index);
				}
			}, null, Settings.getKeypadBackground(), R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));


		}
	}

	private void styleDigitView(TextView view) {

		view.setBackgroundResource(Settings.getKeypadBackground());

		view.setTextColor(Settings.getKeypadTextColor());

	}

	// ===============================
	// SYNC TIME FROM DIGITS
	// ===============================

	// Called after digits change
	private void syncTimeFromDigits() {

		syncMinuteFromDigits();
		syncHourFromDigits();
	}

	// Reads: digit1 + digit2 (hour)
	private void syncHourFromDigits() {

		String h1 = firstDigitView.getText().toString();
		String h2 = secondDigitView.getText().toString();

		// Two digits combine into the displayed hour, e.g. "0" and "7" give 7.
		hour = Integer.parseInt(h1) * 10 + Integer.parseInt(h2);

		// NOTE:
		// hour here is "display based"
		// (meaning 12h or 24h based)

	}

	// Reads: digit3 + digit4 (minutes)
	private void syncMinuteFromDigits() {

		String m1 = thirdDigitView.getText().toString();
		String m2 = fourthDigitView.getText().toString();

		minute = Integer.parseInt(m1) * 10 + Integer.parseInt(m2);
	}

	// ===============================
	// AM/PM
	// ===============================

	private void refreshAmPmText() {
		if (twelveHourMode) {
			amPmView.setText(amPmIndex == 0 ? "AM" : "PM");
		}
	}

	// ===============================
	// PUBLIC API
	// ===============================

	public int getHour24() {

		// Re-reads the digits first so a freshly typed hour counts.
		syncHourFromDigits();

		if (twelveHourMode) {

			// Examples: digits 07 with PM give 19, 12 PM stays 12, 12 AM gives 0; in 24-hour mode
			// the digits are returned as they are, e.g. 23.
			if (amPmIndex == 1) {
				if (hour == 12)
					hour = 12;
				else
					hour += 12;
			} else {
				if (hour == 12)
					hour = 0;
			}
		}

		return hour;
	}

	public int getMinute() {

		// Re-read from the minute views, e.g. "4" and "7" give 47.
		syncMinuteFromDigits();

		return minute;
	}

	public void setAllDay(boolean allDay) {
		// Turning on restyles the digits and button; turning off only clears the flag.
		if (allDay) {
			this.allDayActive = true;
			updateAllDayStyle();
			applyColors();
		} else {
			this.allDayActive = false;
		}
	}

    public boolean isAllDay() {
        return allDayActive;
    }
}
