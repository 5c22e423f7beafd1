/*
 * Runs a goal-entry screen: the user types, speaks or picks a goal, it is stored as a "draft1"
 * goal row, and the screen can then walk through refinement panels, a deadline chooser and a
 * "chopper" where child goals are added under that row. Every onResume calls refreshState, which
 * reads the launch extras, picks a layout from origin, rebinds the view fields, wires the buttons,
 * rebuilds the draft list and restores a step from intState. Handlers share flow state in fields
 * such as currentRowId, currentTitle and stepState. onActivityResult sets flags that the following
 * refreshState consumes. Title, deadline and chopper changes are followed by a cloud push for the
 * affected row id.
 */
package com.selnevik.egoTimer;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.SideActivities.Suggestions;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.StartMyDayBar;
import com.selnevik.egoTimer.UI.TaskAdder;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.DatePickerHelper;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Relies on state it does not declare: origin, prefs, dbHelper, cloudSyncer, the year, month and
 * day fields, adder and mainButton come from Activity_Template1 or its parents. The overridden
 * hooks setAdderVisible, openMainMenu and onNewItemCreated are left empty here.
 */
public class MyGoalFinder extends Activity_Template1 {

    /**
     * The four origin values are matched with equals against the inherited origin string.
     * setupLayoutForOrigin finishes the screen for any other value, including the empty string
     * readIntentExtras uses when no origin extra is present.
     */
    public static String myLifeOrigin = "myLife";
    public static String dfOrigin = "DF";
    public static String getStartedOrigin = "getStarted";
    public static String yearlyGoalsOrigin = "yearlyGoals";
    /**
     * The view references below are filled by restoreInputState from the current hierarchy, so
     * they must be rebound after every setContentView in setupLayoutForOrigin.
     */
    LinearLayout goalListLayout;
    RelativeLayout inputGroup;
    RelativeLayout chooserGroup;
    RelativeLayout deadlineGroup;
    RelativeLayout specificGroup;
    LinearLayout unrealisticGroupHolder;
    LinearLayout unrealisticGroup;
    LinearLayout specificGroupHolder;
    LinearLayout deadlineGroupHolder;
    TextView goalTextView;
    TextView unrealisticTextView;
    TextView specificTextView;
    SeekBar deadlineSeekBar;
    TextView deadlineTextView;
    ScrollView scrollView;
    LinearLayout chopperContainer;
    EditText chopperEditText;
    /**
     * Row id, as a decimal string, of the draft goal being refined. addChopperGoal parses it with
     * Integer.parseInt and uses it as the parent of chopper items, so it has to stay numeric.
     */
    String currentRowId;
    /**
     * Title shown in the refinement panels and read by the skip handlers. refreshState clears it
     * unless a launch text or an editor result supplies one.
     */
    String currentTitle;
    String initialText;
    EditText goalEditText;
    Button speechButton;
    int layoutId;
    /**
     * Step marker: 0 after saving or on the list, 2 after the first skip or an intState of 1, 3
     * after the second skip or an intState of 2. openSuggestions sends it as intState, and the
     * request-6 result copies it back.
     */
    int stepState;
    int savedIntState = 0;
    /**
     * Seek bar start position, reset to 9 by refreshState. Position 9 maps to case 10, which the
     * label shows as 6 months and saveDeadlineGoal turns into 180 days.
     */
    int deadlineProgress;
    /**
     * Chooses the deadline source in saveDeadlineGoal: true for the seek bar, false once
     * applyDeadlineDate runs. Moving the bar or reopening the deadline editor sets it back to
     * true.
     */
    boolean usesDeadlineSeekBar = true;
    int textColor;
    /**
     * These three flags carry one-time signals into refreshState. hasInitialText and
     * returnedFromActivity make it create a draft from currentTitle, and goalFromResult can make
     * it reopen the chopper; refreshState resets all three by its end.
     */
    boolean hasInitialText = false;
    boolean goalFromResult;
    boolean returnedFromActivity = false;
    String dfNumbering;
    LinearLayout editTextGroup;
    LinearLayout suggestionsButton;
    /**
     * Updates the deadline label as the bar moves; showDeadlineEditor attaches this listener to
     * the bar.
     */
    private SeekBar.OnSeekBarChangeListener deadlineSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            usesDeadlineSeekBar = true;

            String s = "";
            // Progress runs 0 to 13 because of setMax(13), so adding 1 gives cases 1 to 14, and
            // each pair of cases shares one label. Progress 0 or 1 reads one week, 8 or 9 reads 6
            // months, and 12 or 13 reads one year. saveDeadlineGoal maps the same pairs to day
            // counts, so the two tables must change together.
            switch (seekBar.getProgress() + 1) {
                case 1:
                    s = "1 " + getString(R.string.week);
                    break;
                case 2:
                    s = "1 " + getString(R.string.week);
                    break;
                case 3:
                    s = "2 " + getString(R.string.weeks);
                    break;
                case 4:
                    s = "2 " + getString(R.string.weeks);
                    break;
                case 5:
                    s = getString(R.string.OneMonth);
                    break;
                case 6:
                    s = getString(R.string.OneMonth);
                    break;
                case 7:
                    s = "2 " + getString(R.string.months);
                    break;
                case 8:
                    s = "2 " + getString(R.string.months);
                    break;
                case 9:
                    s = "6 " + getString(R.string.months);
                    break;
                case 10:
                    s = "6 " + getString(R.string.months);
                    break;
                case 11:
                    s = "9 " + getString(R.string.months);
                    break;
                case 12:
                    s = "9 " + getString(R.string.months);
                    break;
                case 13:
                    s = getString(R.string.OneYear);
                    break;
                case 14:
                    s = getString(R.string.OneYear);
                    break;
                default:
                    break;
            }

            deadlineTextView.setText("Deadline in:  " + s);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * GONE rather than INVISIBLE, so hidden panels take no space and the visible ones close up
     * inside the scroll view.
     */
    private static void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    private static void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    /**
     * Category title stored with new draft and chopper rows. It is the LongTermGoals string by
     * default, or Goals followed by the cloud sync's current goal year for the yearlyGoals origin.
     */
    private String buildGoalsTitle() {

        String title = getString(R.string.LongTermGoals);
        if (origin.equals(yearlyGoalsOrigin)) {
            title = getString(R.string.Goals) + " " + cloudSyncer.getCurrentGoalYear();
        }

        return title;
    }

    /**
     * Used for the non-DF origins. openNextDfStep just finishes there, so Done closes the screen.
     */
    private void showFirstFeedback() {

        ToolbarButtons.bindDoneButton(this, new ResultListener() {
            @Override
            public void onResult(Object result) {
                openNextDfStep();
            }
        });

    }

    /**
     * Used for the DF origin, where openNextDfStep launches the next activity with the numbering
     * one higher.
     */
    private void showSecondFeedback() {
        StartMyDayBar.bindNextButton(this, new ResultListener() {
            @Override
            public void onResult(Object result) {
                openNextDfStep();
            }
        });
    }

    /**
     * The main divider is styled unconditionally. The chopper divider is null-checked because it
     * may be absent before showGoalChopper inflates its layout, and showGoalChopper calls this
     * again afterwards.
     */
    private void setupDividers() {

        View divider1 = findViewById(R.id.divider);

        ViewStyler.applyViewBackground(divider1);

        View dividerChopper = findViewById(R.id.dividerChopper);
        if (dividerChopper != null) {
            ViewStyler.applyViewBackground(dividerChopper);
        }

    }

    /**
     * Applied to non-DF origins after the mygoalfinder layout is inflated. setTextWhite does no
     * null check, so every id listed must exist in that hierarchy.
     */
    private void whitenTexts() {
        TextView tv = null;

        tv = (TextView) findViewById(R.id.txtDescription1);

        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.txtDescription2);

        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.txtDescription3);

        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.txtIWantTo);

        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.txtSuggestions);

        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.btnDoneForGetStarted);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.makeItMoreUnrealistic);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.btnSkip1);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.myGoalUnrealistic);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.makeItMoreSpecific);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.btnSkip2);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.myGoalSpecific);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.setAClearDeadline);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.btnSkip3);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.textViewDeadline);
        setTextWhite(tv);

        tv = (TextView) findViewById(R.id.txtDatePicker);
        setTextWhite(tv);
    }

    private void showDatePicker() {
        // Picked values overwrite the inherited year, month and day fields before
        // applyDeadlineDate checks them. DatePicker delivers the month zero-based, as Calendar
        // does.
        DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                MyGoalFinder.this.year = year;
                MyGoalFinder.this.month = monthOfYear;
                MyGoalFinder.this.day = dayOfMonth;

                applyDeadlineDate();
            }
        };

        new DatePickerHelper(this).show(d);
    }

    private void showDoneButton() {
        // Only the getStarted origin shows the Done button; every other origin returns at once.
        if (!origin.equals(getStartedOrigin)) {
            return;
        }

        TextView btnDoneGetStarted = (TextView) findViewById(R.id.btnDoneForGetStarted);

        showView(btnDoneGetStarted);
    }

    private void applyDeadlineDate() {

        // Switches saveDeadlineGoal to the picked date before validating it. A date before today
        // is rejected with a centered toast and the fields are reset to today, while the flag
        // stays false. A later OK therefore uses today's date unless the bar is moved again.
        usesDeadlineSeekBar = false;

        if (CommonUtils.isDateOnOrAfterToday(year, month, day, true)) {

            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.DeadlineOnDate)).append(" ");
            // The label reads month-day-year with the zero-based month shifted by one. Month field
            // 2 and day 5 give "3-5-" followed by the year.
            sb.append(month + 1).append("-");
            sb.append(day).append("-");
            sb.append(year).append(" ");

            deadlineTextView.setText(sb);

        } else {

            String s = getString(R.string.DateIsNotInFuture);
            Toast toast = Toast
                    .makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Resetting to today keeps the date fields on a value that passes the check above.
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);

        }
    }

    private void setTextWhite(TextView tv) {
        tv.setTextColor(Color.WHITE);
    }

    /**
     * Creates the draft row for text that arrived as a launch extra or from the suggestions
     * screen. It mirrors saveTypedGoal but takes the title as an argument instead of reading the
     * field.
     */
    private void createDraftGoal(String newGoal) {

        int goalType = 0;
        if (origin.equals(getStartedOrigin)) {
            prefs.setGetStartedShown(true);
            // Unlike saveTypedGoal, this has no isFirstStart check, so goals from suggestions
            // or a launch text take type 3 whenever the count is still under 3.
            if (prefs.getWasSetFocusForGetStarted() < 3) {
                prefs.incrementWasSetFocusForGetStarted();
                goalType = 3;
            }
        }
        // Category "draft1" is what showGoalList queries, so the new row appears in the list. The
        // returned id becomes the current row for the chopper and later steps.
        long id = dbHelper.insertGoal(newGoal, "", "draft1", buildGoalsTitle(),
                goalType, 1, 0);
        currentRowId = Long.toString(id);

        // Outside getStarted the chopper opens for the new row at once. getStarted returns to the
        // list, ready for another goal.
        if (!origin.equals(getStartedOrigin)) {
            showGoalChopper(newGoal, currentRowId);
        } else {

            shouldShowTopButtons();

        }
        stepState = 0;

        showDoneButton();
    }

    /**
     * Runs on every refresh. For getStarted it gives the Done button touch feedback and closes the
     * screen when the listener reports a result; the null check lets a layout without this button
     * pass.
     */
    public void setupGetStartedDoneButton() {

        if (!origin.equals(getStartedOrigin)) {
            return;
        }

        TextView btnDone = (TextView) findViewById(R.id.btnDoneForGetStarted);
        if (btnDone == null)
            return;

        int selectorColor = ViewStyler.getSelectorBackground();
        btnDone.setBackgroundResource(R.drawable.bg_shape_app_alpha7_5corner);
        btnDone.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object result) {

                finish();

            }
        }, R.drawable.bg_shape_app_alpha7_5corner, selectorColor));
    }

    public void setupOptionalViews() {

    }

    public void setupOptionalButtons() {

    }

    public void setupOkButton() {
        // Rebound on each showDeadlineEditor call; setOnClickListener replaces the earlier
        // listener, so one click runs one save.
        Button btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                saveDeadlineGoal();

            }
        });

    }

    public void setupSkipFiveButton() {
        TextView btnSkip5 = (TextView) findViewById(R.id.btnSkip5);

        // Items already added stay stored. Skip only clears the chopper views and returns to the
        // draft list.
        btnSkip5.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                shouldShowTopButtons();

            }
        });
    }

    public void setupChopperDoneButton() {
        // addChopperItem calls this, so Done appears once at least one chopper item is shown.
        // showGoalChopper hides the button each time the chopper opens.
        Button btnGoalChopperDone = (Button) findViewById(R.id.btnGoalChopperDone);
        btnGoalChopperDone.setVisibility(View.VISIBLE);

        int im = Settings.getDoneButtonDrawable();
        int imPressed = Settings.getDoneButtonPressedDrawable();

        ViewStyler.applyViewBackground(btnGoalChopperDone);
        btnGoalChopperDone.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object result) {
                shouldShowTopButtons();
            }
        }, im, imPressed));
    }

    /**
     * Binds the goal field: non-DF origins get the shared style, the length is capped, and Enter
     * saves a non-empty goal through saveTypedGoal.
     */
    public void setupGoalEditText() {

        goalEditText = (EditText) findViewById(R.id.editTextAddGoal);

        if (!origin.equals(dfOrigin)) {
            ViewStyler.styleEditText(goalEditText);
        }

        KeyboardUtil.hideKeyboard(this, goalEditText);
        CommonUtils.limitEditTextLength(goalEditText);
        goalEditText.setText(initialText);
        goalEditText.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press

                    String s = goalEditText.getText().toString();
                    // An Enter on an empty field is still consumed by returning true, so no
                    // newline is inserted, but nothing is saved.
                    if (s.length() > 0) {
                        saveTypedGoal();
                    }

                    return true;
                }
                return false;
            }
        });

        if (!origin.equals(dfOrigin)) {
            setupButtons();
        }
        // The text is set again after setupButtons, which may have changed the field.
        goalEditText.setText(initialText);

    }

    /**
     * Chooses the content view from origin and inflates mygoalfinder into llContainer. myLife,
     * getStarted and yearlyGoals share one scaffold with its action bar hidden. DF uses its own
     * scaffold and numbering, and any other origin finishes and returns, which refreshState
     * detects with isFinishing.
     */
    public void setupLayoutForOrigin() {
        layoutId = R.layout.derstandard_scaffold;

        if (origin.equals(myLifeOrigin) || origin.equals(getStartedOrigin) || origin.equals(yearlyGoalsOrigin)) {

            layoutId = R.layout.derstandard_scaffold;

            setContentView(layoutId);

            View llMainActivity1 = findViewById(R.id.mainll1);
            llMainActivity1.setBackgroundResource(Settings.getProfiRedColor());
            if (origin.equals(getStartedOrigin)) {
                llMainActivity1.setBackgroundResource(Settings.getGetStartedColor());
            }

            View ll = findViewById(R.id.llActionBar);
            hideView(ll);

            if (origin.equals(yearlyGoalsOrigin)) {
                View tvIWantToLabel = findViewById(R.id.txtIWantTo);
                if (tvIWantToLabel != null) {
                    hideView(tvIWantToLabel);
                }
            }

            showFirstFeedback();

            setupToDoButton();

            setupCalButton();

            setupMainButton();

        } else if (origin.equals(dfOrigin)) {

            layoutId = R.layout.df_scaffold;

            setContentView(layoutId);

            ToolbarButtons.setNumbering(this, dfNumbering);

            showSecondFeedback();

            prefs.setLastActivityStartMyDay("MyGoalFinder");

        } else {
            finish();
            return;
        }

        // LAYOUT INFLATER WRAPPER
        LayoutInflater inflater;
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout llAdded = (LinearLayout) findViewById(R.id.llContainer);
        // The container is emptied first so it holds a single copy of the inflated content.
        llAdded.removeAllViews();
        // LAYOUT INFLATER WRAPPER

        View pager = inflater.inflate(R.layout.mygoalfinder, llAdded);

        TextView tvHeader = (TextView) findViewById(R.id.txtMyBullet);
        tvHeader.setText(getString(R.string.GoalFinder));
        // getStarted and yearlyGoals swap the header text and hide the three descriptions and the
        // divider. The remaining origins keep them and only enlarge them on tablets.
        if (origin.equals(getStartedOrigin)) {
            tvHeader.setText(getString(R.string.EnterYourGoals));

            hideView(findViewById(R.id.txtDescription1));
            hideView(findViewById(R.id.txtDescription2));
            hideView(findViewById(R.id.txtDescription3));
            hideView(findViewById(R.id.divider));

        } else if (origin.equals(yearlyGoalsOrigin)) {
            tvHeader.setText(getString(R.string.Goals) + " " + cloudSyncer.getCurrentGoalYear());

            // yearlyGoals header size is 24sp on tablets, 16sp on phones, and 20sp when neither
            // check matches.
            if (DeviceUtils.isTablet(this)) {
                tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            } else if (DeviceUtils.isPhone(this)) {
                tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            } else {
                tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            }

            hideView(findViewById(R.id.txtDescription1));
            hideView(findViewById(R.id.txtDescription2));
            hideView(findViewById(R.id.txtDescription3));
            hideView(findViewById(R.id.divider));

        } else {

            if (prefs.isTablet()) {

                TextView txtDescription1 = (TextView) findViewById(R.id.txtDescription1);
                TextView txtDescription2 = (TextView) findViewById(R.id.txtDescription2);
                TextView txtDescription3 = (TextView) findViewById(R.id.txtDescription3);

                txtDescription1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                txtDescription2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                txtDescription3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);

            }
        }

        if (!origin.equals(dfOrigin))
            whitenTexts();

        // textColor is applied to the goal rows built in showGoalList.
        if (origin.equals(dfOrigin)) {
            textColor = Color.WHITE;
        } else {
            textColor = Color.WHITE;
        }
    }

    public void setupSkipButtons() {

        // Each Skip passes its step number. currentTitle is read when the button is clicked, not
        // when it is bound, so later title changes are used.
        TextView btnSkip1 = (TextView) findViewById(R.id.btnSkip1);
        btnSkip1.setText(getString(R.string.Skip));
        btnSkip1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                onSkipClicked(1, MyGoalFinder.this.currentTitle);

            }
        });

        TextView btnSkip2 = (TextView) findViewById(R.id.btnSkip2);
        btnSkip2.setText(getString(R.string.Skip));
        btnSkip2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                onSkipClicked(2, MyGoalFinder.this.currentTitle);

            }
        });

        TextView btnSkip3 = (TextView) findViewById(R.id.btnSkip3);
        btnSkip3.setText(getString(R.string.Skip));
        btnSkip3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                onSkipClicked(3, MyGoalFinder.this.currentTitle);

            }
        });

    }

    public void setupGoalSpeechButton() {

        // The microphone is hidden for getStarted. When no activity answers
        // ACTION_RECOGNIZE_SPEECH it is hidden and disabled, and no click listener is attached, so
        // startSpeechRecognition runs only when a recognizer is installed.
        speechButton = (Button) findViewById(R.id.btnSpeakGoalFinder);
        if (origin.equals(getStartedOrigin)) {
            hideView(speechButton);
        }
        speechButton.setBackgroundResource(R.drawable.btnmicrophone);
        // Check to see if a recognition activity is present
        PackageManager pm = getPackageManager();
        List activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            speechButton.setEnabled(false);
            hideView(speechButton);
        } else {
            speechButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startSpeechRecognition();
                }
            });
        }
    }

    public void setupSuggestionsButton() {

        // Opens Suggestions with category "Be" for getStarted or "Do" otherwise. When the
        // monetization check for PrefKey.SUGGESTIONS says to gate it, the freemium screen opens
        // instead.
        suggestionsButton = (LinearLayout) findViewById(R.id.btnSuggestions);
        int selectorColor = ViewStyler.getSelectorBackground();
        suggestionsButton.setBackgroundResource(R.drawable.bg_shape_app_alpha7_5corner);
        suggestionsButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object position) {

                if (!cloudSyncer.shouldMonetize(PrefKey.SUGGESTIONS)) {

                    String category = "Do";
                    if (origin.equals(MyGoalFinder.getStartedOrigin)) {
                        category = "Be";
                    }
                    openSuggestions(category);

                } else {

                    cloudSyncer.openFreemium();

                }

            }
        }, R.drawable.bg_shape_app_alpha7_5corner, selectorColor));

    }

    public void startSpeechRecognition() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.VoiceRecognition));
        // Request code 152 routes the recognizer's results to showSpeechChoices in
        // onActivityResult.
        startActivityForResult(i, 152);
    }

    public void showGoalList() {

        // Returns to the list panel: the entry field and suggestions show, the refinement panels
        // hide, and the "draft1" goals are reloaded from the database as clickable rows.
        showView(inputGroup);
        hideView(unrealisticGroupHolder);
        hideView(chooserGroup);
        hideView(unrealisticGroup);
        hideView(deadlineGroup);
        hideView(specificGroupHolder);
        hideView(specificGroup);
        hideView(deadlineGroupHolder);
        showView(editTextGroup);
        hideView(goalListLayout);

        showView(suggestionsButton);

        Cursor c = dbHelper.fetchGoalsByCategory("draft1");

        int titleIndex = c.getColumnIndex("title");
        int rowIdIndex = c.getColumnIndex("_id");

        goalListLayout.removeAllViewsInLayout();
        c.moveToFirst();
        // At most 100 rows are built. The loop keeps counting after the cursor is exhausted but
        // adds nothing, so with 3 drafts it adds 3 rows and makes 97 empty passes.
        for (int i = 0; i < 100; i++) {
            if (!c.isAfterLast()) {

                final String title = c.getString(titleIndex);
                final String rowId = c.getString(rowIdIndex);

                LinearLayout rowLayout = new LinearLayout(this);
                TextView tvMyGoal = new TextView(this);
                tvMyGoal.setText(title);
                tvMyGoal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvMyGoal.setPadding(5, 2, 5, 2);
                tvMyGoal.setTextColor(textColor);
                rowLayout.addView(tvMyGoal);
                goalListLayout.addView(rowLayout);

                // Tapping a row makes it current and opens its chopper; for getStarted it only
                // resets to the list.
                rowLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        currentRowId = rowId;
                        currentTitle = title;

                        if (!origin.equals(getStartedOrigin))
                            showGoalChopper(currentTitle, currentRowId);
                        else
                            shouldShowTopButtons();

                    }
                });

                // The list becomes visible only when at least one row was added. With no drafts it
                // stays hidden from the hideView above.
                showView(goalListLayout);

                c.moveToNext();
            }

        }
        c.close();
    }

    public void saveDeadlineGoal() {

        // Stores the deadline for currentRowId, taken from the seek bar when usesDeadlineSeekBar
        // is true and from the picked date otherwise. It then pushes the row to the cloud and
        // opens the chopper titled with the specific-goal text.
        String goal = specificTextView.getText().toString();
        String deadline = "";
        if (usesDeadlineSeekBar) {

            int deadLinePos = deadlineSeekBar.getProgress();

            int deadLineNOfDays = 180; // 6 months by default
            // Uses the same progress pairs as the label listener. With the default progress 9,
            // case 10 gives 180 days, so the deadline is 180 days after the current formatted
            // time; any unmatched value keeps the 180-day default.
            switch (deadLinePos + 1) {
                case 1:
                    deadLineNOfDays = 7;
                    break;
                case 2:
                    deadLineNOfDays = 7;
                    break;
                case 3:
                    deadLineNOfDays = 14;
                    break;
                case 4:
                    deadLineNOfDays = 14;
                    break;
                case 5:
                    deadLineNOfDays = 30;
                    break;
                case 6:
                    deadLineNOfDays = 30;
                    break;
                case 7:
                    deadLineNOfDays = 60;
                    break;
                case 8:
                    deadLineNOfDays = 60;
                    break;
                case 9:
                    deadLineNOfDays = 180;
                    break;
                case 10:
                    deadLineNOfDays = 180;
                    break;
                case 11:
                    deadLineNOfDays = 270;
                    break;
                case 12:
                    deadLineNOfDays = 270;
                    break;
                case 13:
                    deadLineNOfDays = 365;
                    break;
                case 14:
                    deadLineNOfDays = 365;
                    break;
                default:
                    break;
            }

            String fmt = "yyyy-MM-dd HH:mm:ss";

            String deadlineInitial = CommonUtils.currentDateFormatted(fmt,
                    false);
            deadline = CommonUtils.addDaysToDate(deadLineNOfDays, deadlineInitial, "yyyy-MM-dd HH:mm:ss");

        } else {
            // datePicker

            deadline = CommonUtils.formatDateFromFieldsMinusMinutes(year, month, day, 10, 0, 0, 0,
                    "yyyy-MM-dd HH:mm:ss");

        }

        // Both branches produce a yyyy-MM-dd HH:mm:ss string, which goes through formatDateInGmt
        // before the update.
        deadline = CommonUtils.formatDateInGmt(deadline, "yyyy-MM-dd HH:mm:ss");
        dbHelper.updateGoalDeadline(deadline, currentRowId);

        cloudSyncer.pushCloudChangeForId(currentRowId, CloudSync2.SyncTable.GOALS);

        KeyboardUtil.hideKeyboard(this, goalEditText);
        showGoalChopper(goal, currentRowId);

    }

    @Override
    public void onAdderDone(String keyword, boolean keepOpen, boolean doSearch) {

        // Adder callback: submits the keyword, clears the adder field and calls
        // onAddButtonPressed. keepOpen shows the adder again; otherwise Note and Task adders get
        // one more clear and onAddButtonPressed call.
        submitInput(keyword);

        adder.getEditText().setText("");
        onAddButtonPressed();
        KeyboardUtil.hideKeyboard(this, adder.getEditText());

        if (keepOpen) {
            adder.editText.setText("");
            adder.show(true);
        } else if (adder.getType() == TaskAdder.AdderType.Note || adder.getType() == TaskAdder.AdderType.Task) {
            adder.getEditText().setText("");
            onAddButtonPressed();
        }

    }

    public void showDeadlineStep(boolean saveIt, String stepItem) {

        // Shows the unrealistic and deadline groups and puts stepItem in both goal labels. With
        // saveIt true it first writes stepItem as the current row's title and pushes it;
        // onSkipClicked and intState 2 call it with false.
        showView(inputGroup);
        hideView(unrealisticGroupHolder);
        hideView(chooserGroup);
        showView(unrealisticGroup);
        showView(deadlineGroup);
        hideView(specificGroupHolder);
        hideView(specificGroup);
        hideView(deadlineGroupHolder);
        showView(editTextGroup);
        hideView(goalListLayout);

        hideView(suggestionsButton);

        goalTextView.setText(stepItem);

        if (saveIt) {
            dbHelper.updateGoalTitle(stepItem, currentRowId);
            cloudSyncer.pushCloudChangeForId(currentRowId, CloudSync2.SyncTable.GOALS);
        }

        unrealisticTextView.setText(stepItem);

        goalEditText.setText("");

        // Scrolls toward the bottom so the newly shown panels come into view.
        scrollView.scrollTo(0, scrollView.getBottom());
        KeyboardUtil.hideKeyboard(this, goalEditText);
    }

    public void onSkipClicked(int whichStep, String stepText) {

        // Advances the refinement flow without saving. Step 1 shows the unrealistic and deadline
        // panels with stepText and sets stepState to 2. Step 2 opens the deadline editor with the
        // unrealistic label's text and sets 3. Step 3 clears the field and opens the chopper, or
        // the list for getStarted; other numbers do nothing.
        if (whichStep == 1) {
            showDeadlineStep(false, stepText);
            stepState = 2;
        } else if (whichStep == 2) {
            showDeadlineEditor(false);
            stepState = 3;
        } else if (whichStep == 3) {
            goalEditText.setText("");

            if (!origin.equals(getStartedOrigin)) {
                showGoalChopper(currentTitle, currentRowId);
            } else {
                shouldShowTopButtons();
            }

        }

    }

    public void disableSoftKeyboard(final EditText editText) {

        // Starts the field with TYPE_NULL so focus alone does not raise the soft keyboard. The
        // first touch restores sentence-capitalised text input and forwards the event, and
        // returning true ends further touch handling.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                editText.onTouchEvent(event);
                return true;
            }
        });

    }

    public void addChopperGoal(String goal, String addToRowId) {
        // A non-numeric addToRowId throws NumberFormatException here, before anything is written.
        int parentId = Integer.parseInt(addToRowId);
        String goalsTitle = buildGoalsTitle();
        // Inserts the item with category "GoalChopperProjects", 2 and the parent id, the same 2
        // and parent that showDatePicker(String) queries when the chopper reopens. The new row is
        // then pushed and shown.
        long rowId = dbHelper.insertGoal(goal, "", "GoalChopperProjects",
                goalsTitle, 0, 2, parentId);
        String chopperId = Long.toString(rowId);
        cloudSyncer.pushCloudChangeForId(chopperId, CloudSync2.SyncTable.GOALS);

        addChopperItem(goal, chopperId);
    }

    @Override
    public void setAdderVisible(boolean visible, boolean animate) {

    }

    public void showSpeechChoices(final String[] items) {
        final ItemsDialog d = new ItemsDialog(this);
        d.createDialog(getString(R.string.DidYouMean), items, new ResultListener() {
            @Override
            public void onResult(Object result) {
                int position = (Integer) result;
                // The chosen recognition result is appended to whatever is already typed rather
                // than replacing it. The listener's result is the tapped index into items.
                goalEditText.append(items[(position)]);

                d.dismiss();
            }
        }).show();
    }

    public void addChopperItem(String itemName, final String rowId) {

        // Adds one chopper row holding the title and a delete cross. Afterwards the chopper input
        // is cleared and the Done button is shown.
        final LinearLayout ll = (LinearLayout) findViewById(R.id.llChopperList);

        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setPadding(5, 5, 5, 5);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams laParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, 0.0f);
        rowLayout.setLayoutParams(laParams);

        // MY GOAL TEXT
        TextView myGoal = new TextView(this);
        myGoal.setText(itemName);
        myGoal.setPadding(5, 5, 5, 5);
        myGoal.setTextColor(Color.WHITE);
        LayoutParams laParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0.95f);
        myGoal.setLayoutParams(laParams2);
        rowLayout.addView(myGoal);
        // MY GOAL TEXT

        // MY DELETE BUTTON

        ImageView deleteButton = new ImageView(this);
        deleteButton.setImageResource(R.drawable.cross_25);
        deleteButton.setPadding(5, 5, 5, 5);
        // The 35 by 35 size is in pixels, as LayoutParams takes; the 0.95 and 0.05 weights split
        // the row between text and cross.
        LayoutParams laParams3 = new LayoutParams(35, 35, 0.05f);
        deleteButton.setLayoutParams(laParams3);

        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Deletes the stored row and pushes the deletion before removing its view.
                deleteChopperGoal(rowId);

                // The cross's parent is rowLayout, so only the tapped row is removed from
                // llChopperList.
                View row = (View) v.getParent();
                ll.removeView(row);
            }
        });

        rowLayout.addView(deleteButton);
        // MY DELETE BUTTON

        ll.addView(rowLayout);

        chopperEditText.setText("");
        setupChopperDoneButton();
    }

    @Override
    public void openMainMenu(boolean isPressedMainButton) {

    }

    public void showGoalChopper(String myNewGoal, String addToRowId) {

        // Switches to the chopper: hides the refinement panels, entry field and list, inflates
        // goalchopper into chopperContainer, then labels and styles it, loads the stored items and
        // wires its buttons.
        showView(chopperContainer);

        showView(inputGroup);
        hideView(unrealisticGroupHolder);
        hideView(chooserGroup);
        hideView(unrealisticGroup);
        hideView(deadlineGroup);
        hideView(specificGroupHolder);
        hideView(specificGroup);
        hideView(deadlineGroupHolder);
        hideView(editTextGroup);
        hideView(goalListLayout);

        // With a root given, View.inflate attaches the layout and returns the root, so v is
        // chopperContainer itself and the DF gradient colours the container. shouldShowTopButtons
        // empties the container before the list is shown again.
        View v = View.inflate(this, R.layout.goalchopper, chopperContainer);

        if (origin.equals(dfOrigin)) {

            v.setBackgroundResource(R.drawable.gradient_royal_blue1);

        }

        TextView goalChopper = (TextView) findViewById(R.id.myGoalChopper);
        View llMyGoalForChopper = findViewById(R.id.llMyGoalForChopper);
        final ImageView imgInfo = (ImageView) findViewById(R.id.imgEditGoalInChopper);
        showView(llMyGoalForChopper);

        TextView myGoal = (TextView) findViewById(R.id.txtMyGoalForChopper);

        myGoal.setText(myNewGoal);

        goalChopper.setText(getString(R.string.GoalChopper));

        TextView myGoalChopperInstruction1 = (TextView) findViewById(R.id.myGoalChopperInstruction1);
        myGoalChopperInstruction1.setText(getString(R.string.Divideyourgoalintosmallerpieces));

        TextView myGoalChopperInstruction2 = (TextView) findViewById(R.id.myGoalChopperInstruction2);
        myGoalChopperInstruction2.setText(getString(R.string.WhatAreTheNecessarySteps));

        setTextWhite(myGoal);
        setTextWhite(goalChopper);

        setTextWhite((TextView) findViewById(R.id.btnSkip5));

        setTextWhite(myGoalChopperInstruction1);

        setTextWhite(myGoalChopperInstruction2);

        setTextWhite(myGoal);

        View gradientHeader = findViewById(R.id.rlChopperHeader);
        gradientHeader.setBackgroundResource(R.drawable.bg_shape_app_alpha5);
        llMyGoalForChopper.setBackgroundResource(R.drawable.bg_shape_app_alpha5);

        setupDividers();

        Button btnGoalChopperDone = (Button) findViewById(R.id.btnGoalChopperDone);
        btnGoalChopperDone.setVisibility(View.GONE);

        chopperEditText = (EditText) findViewById(R.id.editTextGoalChopper);
        // The edit icon uses this parameter while the add button, key handler and item loading use
        // the field. Every caller in this class passes currentRowId, so both name the same row.
        final String rowId = addToRowId;
        setupAddChopperButton(currentRowId);
        setupSkipFiveButton();
        setupChopperInput(currentRowId);
        // This overload adds rows for the chopper items already stored under the current row.
        showDatePicker(currentRowId);

        KeyboardUtil.hideKeyboard(this, goalEditText);

        imgInfo.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Swaps to the pressed image on down and back on any other action. Only an up
                // opens EditGoal for rowId with request code 5.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imgInfo.setImageResource(R.drawable.btn_edit_pressed);
                } else {
                    imgInfo.setImageResource(R.drawable.btn_edit);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        goalEditText.setText("");
                        openEditGoal(rowId);

                    }

                }

                return true;
            }
        });

    }

    public void showDeadlineEditor(boolean saveIt) {

        // Shows the specific-goal and deadline panels. With saveIt the typed text becomes the row
        // title and is pushed; without it the text comes from the unrealistic label.
        showView(inputGroup);
        hideView(unrealisticGroupHolder);
        hideView(chooserGroup);
        hideView(unrealisticGroup);
        hideView(deadlineGroup);
        showView(specificGroupHolder);
        showView(specificGroup);
        showView(deadlineGroupHolder);
        hideView(editTextGroup);
        hideView(goalListLayout);

        hideView(suggestionsButton);

        String lastGoal = "";
        if (saveIt) {
            lastGoal = goalEditText.getText().toString();
            dbHelper.updateGoalTitle(lastGoal, currentRowId);
            cloudSyncer.pushCloudChangeForId(currentRowId, CloudSync2.SyncTable.GOALS);
        } else {
            lastGoal = unrealisticTextView.getText().toString();
        }
        specificTextView.setText(lastGoal);
        goalEditText.setText("");
        // 13 as the maximum gives 14 positions, matching the 14 cases in the listener and in
        // saveDeadlineGoal.
        deadlineSeekBar.setMax(13);
        int deadlineInitialPos = this.deadlineProgress;
        deadlineSeekBar.setProgress(deadlineInitialPos);
        // The label is set after setProgress, so it stands even if a listener from an earlier call
        // fired. It matches the default position 9.
        deadlineTextView.setText(getString(R.string.DeadlineIn) + " 6 "
                + getString(R.string.months));
        // Reopening the editor returns to seek bar mode, so an earlier date pick no longer
        // applies.
        usesDeadlineSeekBar = true;
        deadlineSeekBar.setOnSeekBarChangeListener(deadlineSeekBarListener);

        TextView datePicker = (TextView) findViewById(R.id.txtDatePicker);
        datePicker.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showDatePicker();

            }
        });

        // Today's date seeds the date fields for the picker and for the date branch of
        // saveDeadlineGoal.
        Calendar c = Calendar.getInstance();
        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH);
        this.day = c.get(Calendar.DAY_OF_MONTH);

        setupOkButton();

        KeyboardUtil.hideKeyboard(this, goalEditText);
        scrollView.scrollTo(0, scrollView.getBottom());

    }

    @Override
    public void onNewItemCreated(String newItemId) {

    }

    @Override
    public void setupMainButton() {
        super.setupMainButton();
        mainButton.setImageResource(Settings.getPaleTabletDrawable(prefs.isTablet()));
    }

    @Override
    public void openEditGoal(String rowId) {

        Intent intent = new Intent(this, EditGoal.class);

        Bundle b = new Bundle();
        b.putString("RowId", rowId);

        // Outside DF the editor receives "GoalChopper" as origin. Request 5 brings the row id and
        // title back in onActivityResult.
        if (!origin.equals(dfOrigin))
            b.putString("origin", "GoalChopper");

        intent.putExtras(b);

        startActivityForResult(intent, 5);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1234 goes to the inherited showSpeechSuggestions and request 152 to
        // showSpeechChoices. Both first copy the recognizer's EXTRA_RESULTS list into an array.
        if (requestCode == 1234
                && resultCode == RESULT_OK) {

            // Fill the list view with the strings the recognizer thought it
            // could have heard
            ArrayList matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            String[] array = new String[matches.size()];
            array = (String[]) matches.toArray(array);
            showSpeechSuggestions(array);

        } else if (requestCode == 152 && resultCode == RESULT_OK) {
            // Fill the list view with the strings the recognizer thought it
            // could have heard
            ArrayList matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            String[] array = new String[matches.size()];
            array = (String[]) matches.toArray(array);
            showSpeechChoices(array);

        } else if (requestCode == 5 && resultCode == RESULT_OK) {

            // An editor result sets goalFromResult and takes its row and title. The refreshState
            // that runs from onResume then decides whether to reopen the chopper.
            if (data != null) {
                goalFromResult = true;
                currentRowId = data.getStringExtra("for_goalchopper_rowid");
                currentTitle = data.getStringExtra("for_goalchopper_title");
            }
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            // Suggestions

            if (data != null) {

                // A suggestions result restores the state sent by openSuggestions and sets
                // returnedFromActivity. The next refreshState therefore keeps the row id and
                // creates a draft from the chosen text.
                Bundle b = data.getExtras();

                if (data.hasExtra("text")) {
                    currentTitle = b.getString("text");
                }

                if (data.hasExtra("origin"))
                    origin = b.getString("origin");

                if (data.hasExtra("dfNumbering"))
                    dfNumbering = (b.getString("dfNumbering"));

                if (data.hasExtra("currentRowId")) {
                    currentRowId = b.getString("currentRowId");
                    data.removeExtra(currentRowId);
                }

                if (data.hasExtra("intState"))
                    stepState = b.getInt("intState");

                returnedFromActivity = true;

            }

        }

        // The superclass still receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Back closes the screen directly rather than going through super.onBackPressed.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Only the orientation and a base scaffold are set here. The full screen is built by
        // refreshState, which onResume calls after this.
        super.onCreate(savedInstanceState);

        int o = prefs.getOrientationCode();
        this.setRequestedOrientation(o);

        setContentView(R.layout.derstandard_scaffold);

    }

    @Override
    public void onPause() {

        super.onPause();
        // Fade animations play when leaving and returning to this screen.
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    public void onResume() {

        super.onResume();

        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        refreshState();
    }

    public void deleteChopperGoal(String rowId) {
        // Removes the row, then pushes the change for the same id.
        dbHelper.deleteGoal(rowId);

        cloudSyncer.pushCloudChangeForId(rowId, CloudSync2.SyncTable.GOALS);

    }

    @Override
    public void refreshState() {
        // Rebuilds the screen in a fixed order. Extras are read before origin picks the layout,
        // restoreInputState binds the views before the setup calls use them, and the list is shown
        // before intState restores a step. stepState and deadlineProgress reset to 0 and 9 on each
        // call.
        prefs.setLastActivityStartMyDay("MyGoalFinder");

        stepState = 0;
        deadlineProgress = 9;

        readIntentExtras();

        setupLayoutForOrigin();
        // An unknown origin has finished the screen without inflating its content.
        if (isFinishing()) {
            return;
        }

        // The superclass refresh runs once the layout and origin are in place.
        super.refreshState();

        if (!origin.equals(dfOrigin)) {
            ViewHelpers.setHorizontalMargins(findViewById(R.id.btnBack), findViewById(R.id.llHolder_goalfinder), prefs, this);
        }

        restoreInputState();
        setupSkipButtons();
        setupGoalEditText();
        setupAddGoalButton();

        setupSuggestionsButton();

        setupGetStartedDoneButton();

        setupGoalSpeechButton();

        setupOptionalButtons();

        setupOptionalViews();

        setupDividers();

        showGoalList();

        // Called after the field's listeners are set, so the keyboard waits for a touch.
        disableSoftKeyboard(goalEditText);

        if (!returnedFromActivity) {
            // A launch "text" extra is consumed here and removed from the intent, so later resumes
            // do not apply it again. After an editor result the flag survives only while the
            // stored title is still "newGoal"; any other title clears the flag and currentTitle,
            // so the chopper is not reopened.
            if (getIntent().hasExtra("text")) {
                initialText = getIntent().getExtras().getString("text");
                currentTitle = initialText;
                hasInitialText = true;
                getIntent().removeExtra("text");
            } else if (goalFromResult) {
                String getFinalGoalTitle = dbHelper.getGoalTitle(currentRowId);
                if (!getFinalGoalTitle.equals("newGoal")) {
                    goalFromResult = false;
                    currentTitle = "";
                }
            } else {
                currentTitle = "";
            }
        }

        if (getIntent().hasExtra("intState")) {
            // intState picks the restored step. 0 reloads the list and fills the field with
            // currentTitle. 1 inserts a long-term goal from initialText and moves to step 2. 2
            // shows the unrealistic and deadline panels and moves to step 3.
            savedIntState = getIntent().getExtras().getInt("intState");
            if (savedIntState == 0) {
                stepState = 0;
                showGoalList();
                goalEditText.setText(currentTitle);
            } else if (savedIntState == 1) {
                showLongTermGoal(initialText);
                stepState = 2;
            } else if (savedIntState == 2) {
                showDeadlineStep(false, currentTitle);
                stepState = 3;
            }
        }

        // A launch text or a suggestions result becomes a new draft row. Outside getStarted this
        // also opens its chopper.
        if (hasInitialText || returnedFromActivity)
            createDraftGoal(currentTitle);

        unrealisticTextView.setText(currentTitle);
        goalTextView.setText(currentTitle);

        // Reopens the chopper for the goal returned from EditGoal when the check above kept the
        // flag.
        if (goalFromResult) {
            goalFromResult = false;
            showGoalChopper(currentTitle, currentRowId);
        }

        // Cleared last so the flags cover only this single refresh.
        returnedFromActivity = false;
        hasInitialText = false;
    }

    public void showDatePicker(String rowId) {

        // Adds a chopper row for each stored child of rowId fetched with rank "2", and
        // addChopperItem reveals the Done button for each one. A null cursor adds nothing, and the
        // cursor is closed after use.
        Cursor cChopper = dbHelper.getGoalsByRankParentAndNewStatus("2", rowId);
        if (cChopper != null) {
            if (cChopper.getCount() > 0) {

                int indexTitleInt = cChopper.getColumnIndex("title");
                int indexGoalsInt = cChopper.getColumnIndex("_id");

                while (!cChopper.isAfterLast()) {
                    addChopperItem(cChopper.getString(indexTitleInt),
                            cChopper.getString(indexGoalsInt));
                    cChopper.moveToNext();
                }
            }
            cChopper.close();
        }

    }

    public void setupAddChopperButton(final String rowId) {

        ImageView btnAdd = (ImageView) findViewById(R.id.btnAddGoalChopper);
        btnAdd.setImageResource(R.drawable.btnadd);
        // Tapping add inserts the chopper text under rowId; an empty field is ignored.
        btnAdd.setOnTouchListener(new ImageTouchListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                String s = chopperEditText.getText().toString();
                if (s.length() > 0) {
                    addChopperGoal(s, rowId);
                }
            }
        }, R.drawable.btnadd, R.drawable.btnadd_pressed));
    }

    public void setupChopperInput(final String addToRowId) {

        // Same Enter rule as the goal field: a non-empty item is added, and Enter is consumed
        // either way.
        if (!origin.equals(dfOrigin)) {
            ViewStyler.styleEditText(chopperEditText);
        }
        CommonUtils.limitEditTextLength(chopperEditText);
        chopperEditText.setText("");
        chopperEditText.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press

                    String s = chopperEditText.getText().toString();
                    if (s.length() > 0) {
                        addChopperGoal(s, addToRowId);
                    }

                    return true;
                }
                return false;
            }
        });

        // Focus moves to the chopper field while the keyboard stays down.
        chopperEditText.requestFocus();
        KeyboardUtil.hideKeyboard(this, chopperEditText);

    }

    /**
     * Saves the typed goal as a new draft. It then opens the chopper for
     * it, or in the getStarted flow returns straight to the list.
     */
    public void saveTypedGoal() {
        int goalType = 0;
        if (origin.equals(getStartedOrigin)) {
            prefs.setGetStartedShown(true);
            // getStarted marks its intro as shown, and on a first start the first three goals get
            // type 3. With the counter at 0, 1 and 2 it increments and sets 3; from the fourth
            // goal on the type stays 0.
            if (prefs.isFirstStart() && (prefs.getWasSetFocusForGetStarted() < 3)) {
                prefs.incrementWasSetFocusForGetStarted();
                goalType = 3;
            }
        }
        // Both callers check that the field is non-empty before calling, so the inserted title has
        // text.
        String newGoal = goalEditText.getText().toString();

        String goalsTitle = buildGoalsTitle();

        long id = dbHelper.insertGoal(newGoal, "", "draft1", goalsTitle,
                goalType, 1, 0);
        currentRowId = Long.toString(id);

        if (!origin.equals(getStartedOrigin)) {
            showGoalChopper(newGoal, currentRowId);
        } else {

            shouldShowTopButtons();

        }

        stepState = 0;

        showDoneButton();
    }

    public void openSuggestions(String cat) {

        Intent intent = new Intent(this, Suggestions.class);

        // Sends origin, stepState, currentRowId and, for DF, the numbering. The request-6 branch
        // of onActivityResult reads these back to restore this screen.
        Bundle b = new Bundle();
        b.putString("suggestionsParent", "myGoalFinder");
        b.putString("suggestionsCategory", cat);
        b.putString("origin", origin);
        b.putInt("intState", stepState);
        b.putString("currentRowId", currentRowId);

        if (origin.equals(dfOrigin)) {
            b.putString("dfNumbering", dfNumbering);
        }

        intent.putExtras(b);

        startActivityForResult(intent, 6);

    }

    public void shouldShowTopButtons() {
        // Leaves the chopper: empties chopperContainer so the next showGoalChopper inflates into
        // an empty container, then reloads the list, resets stepState and clears the field.
        chopperContainer.removeAllViews();
        showGoalList();
        stepState = 0;
        goalEditText.setText("");

        KeyboardUtil.hideKeyboard(this, goalEditText);

    }

    public void showLongTermGoal(String newGoal) {

        // Shows the first refinement panels for newGoal and inserts it as a new "draft1" row with
        // the LongTermGoals string as its category title. It then makes that row current and
        // pushes it.
        showView(inputGroup);
        showView(unrealisticGroupHolder);
        showView(chooserGroup);

        hideView(unrealisticGroup);

        hideView(deadlineGroup);
        hideView(specificGroupHolder);
        hideView(specificGroup);
        hideView(deadlineGroupHolder);
        showView(editTextGroup);
        hideView(goalListLayout);

        hideView(suggestionsButton);

        long id = dbHelper.insertGoal(newGoal, "", "draft1",
                getString(R.string.LongTermGoals), 0, 1, 0);
        goalTextView.setText(newGoal);
        goalEditText.setText("");

        scrollView.fullScroll(View.FOCUS_DOWN);

        currentRowId = Long.toString(id);

        KeyboardUtil.hideKeyboard(this, goalEditText);

        cloudSyncer.pushCloudChangeForId(currentRowId, CloudSync2.SyncTable.GOALS);
    }

    public void restoreInputState() {

        // Binds the panel, label, bar and container fields from the current hierarchy. It must run
        // after setupLayoutForOrigin on each refresh, since setContentView replaces the views.
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        goalListLayout = (LinearLayout) findViewById(R.id.llmyGoalList);
        inputGroup = (RelativeLayout) findViewById(R.id.rl1);
        chooserGroup = (RelativeLayout) findViewById(R.id.rl2a);
        deadlineGroup = (RelativeLayout) findViewById(R.id.rl3a);
        specificGroup = (RelativeLayout) findViewById(R.id.rl4a);
        unrealisticGroupHolder = (LinearLayout) findViewById(R.id.ll2);
        unrealisticGroup = (LinearLayout) findViewById(R.id.ll2b);
        specificGroupHolder = (LinearLayout) findViewById(R.id.ll3b);
        deadlineGroupHolder = (LinearLayout) findViewById(R.id.ll4b);
        editTextGroup = (LinearLayout) findViewById(R.id.llEditText);
        goalTextView = (TextView) findViewById(R.id.myGoal);
        unrealisticTextView = (TextView) findViewById(R.id.myGoalUnrealistic);
        specificTextView = (TextView) findViewById(R.id.myGoalSpecific);
        deadlineSeekBar = (SeekBar) findViewById(R.id.seekBar1);
        deadlineTextView = (TextView) findViewById(R.id.textViewDeadline);

        ImageView imgInfo1 = (ImageView) findViewById(R.id.btnInfoUnreal);
        ImageView imgInfo2 = (ImageView) findViewById(R.id.btnInfoSpecific);

        chopperContainer = (LinearLayout) findViewById(R.id.llForGoalChopper);
    }

    /**
     * Defaults: origin becomes "" (which finishes the screen), dfNumbering becomes "1", and
     * currentRowId becomes "1". Right after a result, currentRowId keeps the row that
     * onActivityResult set.
     */
    public void readIntentExtras() {

        if (getIntent().hasExtra("origin")) {
            origin = getIntent().getExtras().getString("origin");
        } else
            origin = "";

        if (getIntent().hasExtra("dfNumbering")) {
            dfNumbering = getIntent().getExtras().getString("dfNumbering");
        } else
            dfNumbering = "1";

        if (goalFromResult || returnedFromActivity) {
            // The row returned by the goal editor or the suggestions stays current.
        } else if (getIntent().hasExtra("currentRowId")) {
            currentRowId = getIntent().getExtras().getString("currentRowId");
        } else
            currentRowId = "1";

    }

    public void openNextDfStep() {
        // For DF, AppController prepares the next activity and its extras, which get the numbering
        // plus one and a fromGoalFinder flag; this screen is not finished. Other origins just
        // finish.
        if (origin.equals(dfOrigin)) {
            AppController app = new AppController(this);

            app.prepareFocusActivity();

            Intent intent = new Intent(this, app.nextActivityClass);
            app.launchExtras.putString("dfNumbering", nextDfNumbering());

            intent.putExtras(app.launchExtras);
            intent.putExtra("fromGoalFinder", true);

            startActivity(intent);
        } else {
            finish();
        }

    }

    public String nextDfNumbering() {

        // Parses and increments the numbering, so "1" becomes "2". A non-numeric value throws
        // NumberFormatException.
        int newIndex = Integer.parseInt(dfNumbering);
        newIndex++;
        String numbering = Integer.toString(newIndex);
        return numbering;
    }

    public void setupAddGoalButton() {

        final Button btnAdd = (Button) findViewById(R.id.btnAddGoalFinder);
        btnAdd.setBackgroundResource(R.drawable.btnadd);
        // The add button saves the typed goal and ignores an empty field.
        btnAdd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String s = goalEditText.getText().toString();
                if (s.length() > 0) {
                    saveTypedGoal();
                }

            }
        });
    }

}
