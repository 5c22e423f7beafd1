/*
 * Keeps a list of spare-time activities. Entries can be typed, spoken or passed in as a
 * suggestion; each is stored through dbHelper.replaceSpareTime and drawn as a row with a delete
 * icon. Every onResume runs refreshState, which reads the intent extras, rebuilds the layout for
 * the current origin, finds the views, rewires the buttons and redraws the list. Later steps use
 * the view fields that earlier steps assign, so that order matters. The origin extra also picks
 * the colours and where the header back action leads. On stop, the spare-time table is pushed
 * through cloud sync.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimer.SideActivities.Suggestions;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class MySpareTime extends Activity_Template1 {




    /**
     * Holds the "suggestionText" extra for the current intent, or an empty string when the extra
     * is absent.
     */
    String suggestionText;
    LinearLayout listLayout;
    TextView explanationView;
    LinearLayout suggestionsButton;
    /**
     * Step number handed from screen to screen as a string; empty when the intent carries none,
     * and parsed by nextDfNumber.
     */
    String dfNumbering;
    EditText editText;

    Button spareTimeSpeakButton;

    /**
     * Colour given to each row title; setupContent resets it per origin, so rows drawn after
     * setupContent pick up white for "DF" and gray otherwise.
     */
    int textColor = ViewStyler.getGrayTextColor();

    /**
     * Clears every row before reloading, so repeated refreshes do not stack duplicate rows; the
     * background is the rounded shape for light theme or "DF" and a flat colour otherwise.
     */
    private void updateListBackground() {
        listLayout.removeAllViews();
        int listBg;

        if (Settings.isLightTheme() || origin.equals("DF")) {
            listBg = R.drawable.bg_shape_app_alpha_newlight;
        } else {
            listBg = R.color.WhiteYellow2;
        }
        listLayout.setBackgroundResource(listBg);

        explanationView.setText(getString(R.string.ActivitiesIwantToPursue));
        if (!origin.equals("DF")) {
            explanationView.setTextColor(ViewStyler.getGrayTextColor());
        }

        // Rows are appended to the list that was just emptied above.
        loadSpareTimeRows();
    }

    /**
     * The same drawable chosen here is passed to the touch listener as the normal state, with the
     * pressed drawable beside it.
     */
    private void setupSpareTimeAddButton() {
        final Button spareTimeAddButton = (Button) findViewById(R.id.btnAddSpareTime);
        int background;

        if (Settings.isLightTheme() || origin.equals("DF")) {
            background = R.drawable.btnadd;
        } else {
            background = R.drawable.btnadd_grey;
        }

        spareTimeAddButton.setBackgroundResource(background);
        spareTimeAddButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                // Empty input is ignored; non-empty text is stored and the field cleared for the
                // next entry.
                final String item = editText.getText().toString();
                if (item.length() > 0) {
                    handleDateTouch(item);
                    editText.setText("");
                }
            }
        }, background, R.drawable.btnadd_pressed));
    }

    /**
     * The header back action runs onAddSpareTime, so leaving through the header follows the
     * origin-specific navigation, while the hardware back key only finishes.
     */
    private void setupBackButton() {
        ToolbarButtons.setupHeader(this, new ResultListener() {
            @Override
            public void onResult(Object result) {
                onAddSpareTime();
            }
        });
    }

    /**
     * Forwards the current origin and dfNumbering to Suggestions, together with fixed category and
     * parent keys.
     */
    private void openSuggestions() {
        Intent i = new Intent(this, Suggestions.class);
        Bundle extras = new Bundle();
        extras.putString("origin", origin);
        extras.putString("ParentofBullet", "mySpareTime");
        extras.putString("suggestionsCategory", "Do");
        extras.putString("dfNumbering", dfNumbering);
        extras.putString("suggestionsParent", "mySpareTimeActivities");
        i.putExtras(extras);
        startActivity(i);
    }

    public void onSetupHeader() {

    }

    /**
     * Used on the "DF" path of setupContent; it installs the same header back action as
     * setupBackButton.
     */
    public void setupFooter() {
        final ResultListener backButtonListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                onAddSpareTime();
            }
        };
        ToolbarButtons.setupHeader(this, backButtonListener);

    }

    public void setupSpareTimeSpeechButton() {
        spareTimeSpeakButton = (Button) findViewById(R.id.btnSpeakSpareTime);
        int background;

        if (origin.equals("DF") || Settings.isLightTheme()) {
            background = R.drawable.btnmicrophone;
        } else {
            background = R.drawable.btnmicrophone_grey;
        }

        spareTimeSpeakButton.setBackgroundResource(background);

        // Disable button if no recognition service is present
        PackageManager pm = getPackageManager();
        // Asks the package manager for any activity that can handle a speech recognition intent.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            spareTimeSpeakButton.setEnabled(false);
            spareTimeSpeakButton.setVisibility(View.GONE);
        } else {
            spareTimeSpeakButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startVoiceRecognition();
                }
            });
        }

    }

    /**
     * "DF" uses fixed drawables for the normal and pressed states; other origins take them from
     * the current ViewStyler theme.
     */
    public void setupSuggestionsButton() {
        int bg;
        int clickbg;

        if (origin.equals("DF")) {
            bg = R.drawable.bg_shape_app_alpha7;
            clickbg = R.drawable.bg_shape_red_0corner;
        } else {
            bg = ViewStyler.getAlphaBackground();
            clickbg = ViewStyler.getSelectorBackground();
        }

        if (!origin.equals("DF")) {

            TextView txt = (TextView) this.findViewById(R.id.txtSuggestions);
            txt.setTextColor(ViewStyler.getGrayTextColor());
        }

        suggestionsButton.setBackgroundResource(bg);
        suggestionsButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                // When shouldMonetize reports true for suggestions, the freemium screen opens
                // instead of Suggestions.
                if (!cloudSyncer.shouldMonetize(PrefKey.SUGGESTIONS)) {
                    openSuggestions();
                } else {
                    cloudSyncer.openFreemium();
                }

            }
        }, bg, clickbg));
    }


    public void setupContent() {
        if (origin.equals("DF")) {
            setContentView(R.layout.df_scaffold);

            ToolbarButtons.setNumbering(this, dfNumbering);
            onSetupHeader();
            setupFooter();

            // Records this screen as the last one started in the "DF" flow.
            prefs.setLastActivityStartMyDay("MySpareTime");

        } else {
            setContentView(R.layout.derstandard_scaffold);
            findViewById(R.id.mainll1).setBackgroundResource(
                    Settings.getProfiRedColor());
            findViewById(R.id.llActionBar)
                    .setVisibility(View.GONE);
            setupBackButton();

            if (origin.equals("DF_Edit")) {
                TextView mBullet = (TextView) findViewById(R.id.txtMyBullet);
                findViewById(R.id.llActionBar)
                        .setVisibility(View.GONE);
                mBullet.setText(getString(R.string.mySpareTime));
            } else {
                setupToDoButton();
                setupCalButton();
                setupMainButton();
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainer);
        // Emptied before inflating, so a second call on resume does not add a second copy of the
        // list layout.
        llContainer.removeAllViews();
        inflater.inflate(R.layout.mysparetime, llContainer);

        TextView mBullet = (TextView) findViewById(R.id.txtMyBullet);
        mBullet.setText(getString(R.string.mySpareTime));

        if (origin.equals("DF")) {
            textColor = Color.WHITE;
        } else {
            textColor = ViewStyler.getGrayTextColor();
        }

    }


    /**
     * Text from the shared adder goes straight to submitInput; the voice and to-do flags are not
     * used here.
     */
    @Override
    public void onAdderDone(String item, boolean voiceRec, boolean addToTodo) {

        submitInput(item);
    }

    @Override
    public void setAdderVisible(boolean show, boolean animate) {

    }

    /**
     * The chosen alternative is appended to what is already typed rather than replacing it, so the
     * user still confirms with the add button or Enter.
     */
    public void showSpeechChoices(String[] choices) {
        final ItemsDialog itemsDialog = new ItemsDialog(this);
        itemsDialog.createDialog(getString(R.string.DidYouMean), choices, new ResultListener() {
            @Override
            public void onResult(Object result) {
                Integer selectedIndex = (Integer) result;
                editText.append(choices[selectedIndex]);
                itemsDialog.dismiss();
            }
        }).show();
    }

    @Override
    public void openMainMenu(boolean anim) {

    }

    @Override
    public void onNewItemCreated(String item) {
    }

    @Override
    public void setupMainButton() {
        super.setupMainButton();
        mainButton.setImageResource(Settings
                .getIconResource(prefs.isTablet()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 124 is the request code used by startVoiceRecognition; any other result is handled only
        // by the superclass call below.
        if (requestCode == 124 && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // The recognizer's list of alternatives is turned into an array for the choice dialog.
            showSpeechChoices(thingsYouSaid.toArray(new String[thingsYouSaid.size()]));

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Finishes without running onAddSpareTime, so no result is set and the "DF" flow does not move
     * to the next step.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(prefs.getOrientationCode());

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The whole screen is rebuilt on every resume, including after returning from Suggestions
        // or from the recognizer.
        refreshState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pushes the spare-time table each time the screen stops, so additions and deletions made
        // here are synced.
        cloudSyncer.pushCloudChange(CloudSync2.SyncTable.SPARETIME);

    }

    @Override
    public void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.VoiceRecognition));

        startActivityForResult(intent, 124);
    }

    /**
     * Stores the item under "myActivities" and redraws the list; it is called by both the add
     * button and the Enter key.
     */
    public void handleDateTouch(String item) {

        dbHelper.open();
        dbHelper.replaceSpareTime(item, "myActivities");
        refreshListBackground();

    }

    /**
     * restoreInputState runs first because origin and dfNumbering drive every later step.
     * setupContent must come before any findViewById because it replaces the content view.
     * shouldShowTopButtons assigns listLayout, explanationView and suggestionsButton, which
     * setupSuggestionsButton and refreshListBackground then use.
     */
    @Override
    public void refreshState() {
        restoreInputState();
        setupContent();

        // Looked up again after setupContent, because the old EditText left with the replaced view
        // tree.
        editText = (EditText) findViewById(R.id.myEditText);
        setupEditText("");

        super.refreshState();

        // Only the non-"DF" scaffold has a back button whose margins are aligned with the content.
        if (!origin.equals("DF")) {
            View bBack = findViewById(R.id.btnBack);
            View llContainer = findViewById(R.id.llContainer);
            ViewHelpers.setHorizontalMargins(bBack, llContainer, prefs, this);
        }

        shouldShowTopButtons();
        setupSpareTimeAddButton();
        setupSpareTimeSpeechButton();
        setupSuggestionsButton();
        refreshListBackground();
        KeyboardUtil.hideKeyboard(this, editText);
    }

    /**
     * Marks the entry with this id as deleted and redraws the list; the delete icon of each row
     * calls it with the id from its tag.
     */
    public void showDatePicker(String id) {
        dbHelper.open();
        dbHelper.markSparetimeDeleted(id);
        refreshListBackground();
    }

    /**
     * Styling applies only outside "DF". The key listener consumes every Enter key-down, even on
     * an empty field; a non-empty field is stored exactly as the add button stores it. All other
     * keys return false so normal typing goes on.
     */
    public void setupEditText(String value) {
        if (!origin.equals("DF")) {
            ViewStyler.styleEditText(editText);
        }

        KeyboardUtil.hideKeyboard(this, editText);

        CommonUtils.limitEditTextLength(editText);
        editText.setText(value);

        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    String item = editText.getText().toString();
                    if (item.length() > 0) {
                        handleDateTouch(item);
                        editText.setText("");
                    }

                    return true;
                }
                return false;
            }
        });

        // Both DF variants skip the superclass speech button; the microphone here comes from
        // setupSpareTimeSpeechButton.
        if (!origin.equals("DF") && !origin.equals("DF_Edit")) {
            setupSpeechButton();
        }
    }

    /**
     * Counts the rows returned by getNewSpareTimes and closes the cursor; onAddSpareTime uses the
     * count to decide whether the spare-time dialog is requested.
     */
    public int readIntentExtras() {
        dbHelper.open();

        Cursor c = dbHelper.getNewSpareTimes();
        int ctr = c.getCount();
        c.close();
        return ctr;
    }

    /**
     * Finds the list views after setupContent has built them. "DF" gets a gradient, a dark theme
     * gets a flat colour, and a light theme keeps the layout's own background.
     * updateListBackground later sets the list background again.
     */
    public void shouldShowTopButtons() {


        explanationView = (TextView) findViewById(R.id.txtExplanation);
        listLayout = (LinearLayout) findViewById(R.id.llList1);
        if (origin.equals("DF")) {
            listLayout.setBackgroundResource(R.drawable.gradient_royal_blue1);
        } else {
            if (!Settings.isLightTheme()) {
                listLayout.setBackgroundResource(R.color.WhiteYellow2);
            }

        }
        suggestionsButton = (LinearLayout) findViewById(R.id.btnSuggestions);

    }

    public void restoreInputState() {

        if (getIntent().hasExtra("origin")) {
            this.origin = getIntent().getExtras().getString("origin");
        } else {
            // An empty origin matches none of the named cases, so onAddSpareTime simply finishes.
            this.origin = "";
        }

        // A suggestion passed in is stored as an entry once; the extra is then removed, because
        // refreshState runs on every resume.
        if (getIntent().hasExtra("suggestionText")) {
            this.suggestionText = getIntent().getExtras().getString(
                    "suggestionText");
            getIntent().removeExtra("suggestionText");
            if (suggestionText != null && suggestionText.length() > 0) {
                // Only a non-empty suggestion is stored.
                dbHelper.replaceSpareTime(suggestionText, "myActivities");
            }
        } else {
            this.suggestionText = "";
        }

        if (getIntent().hasExtra("dfNumbering")) {
            this.dfNumbering = getIntent().getExtras().getString("dfNumbering");
        } else {
            this.dfNumbering = "";
        }

    }

    /* Adds one row with a delete icon for each stored activity */
    public void loadSpareTimeRows() {
        dbHelper.open();
        Cursor c = dbHelper.getNewSpareTimes();
        if (c == null) {
            return;
        }

        while (c.isAfterLast() == false) {
            String title = c.getString(c.getColumnIndex("title"));

            String id = c.getString(c.getColumnIndex("_id"));

            LinearLayout llopen = new LinearLayout(this);
            llopen.setPadding(5, 5, 5, 5);
            llopen.setPadding(5, 5, 5, 5);
            llopen.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
            llopen.setLayoutParams(params);

            TextView txt = new TextView(this);
            txt.setText(title);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txt.setTextColor(textColor);
            txt.setPadding(5, 5, 5, 5);

            ImageView ivdel = new ImageView(this);

            // The row id travels in the tag, so each click listener knows which entry to delete.
            ivdel.setTag(id);

            // "DF" always uses the light cross, whatever the theme.
            int cross = Settings.isLightTheme() ? R.drawable.cross_25
                    : R.drawable.cross_25_grey;

            if (origin.equals("DF")) {
                cross = R.drawable.cross_25;
            }

            ivdel.setImageResource(cross);
            ivdel.setPadding(5, 5, 5, 5);
            ivdel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String Id = (String) v.getTag();
                    showDatePicker(Id);
                }
            });

            llopen.addView(txt);
            llopen.addView(ivdel);
            listLayout.addView(llopen);

            c.moveToNext();

        }


        c.close();


    }

    /**
     * Three outcomes. For "DF", AppController supplies the next screen, and dfNumbering is
     * incremented for it. For "DF_Edit", assignTime opens and gets the dialog action only when
     * entries exist. For any other origin the screen finishes. "AssTime_Main" also returns
     * RESULT_OK with the action when entries exist; with zero entries, no result is set.
     */
    public void onAddSpareTime() {

        if (origin.equals("DF")) {
            AppController appController = new AppController(this);
            appController.prepareFocusActivity();

            Intent i = new Intent(this, appController.nextActivityClass);
            appController.launchExtras.putString("dfNumbering", nextDfNumber());
            i.putExtras(appController.launchExtras);
            startActivity(i);

        } else if (origin.equals("DF_Edit")) {
            Intent i = new Intent(this, assignTime.class);
            Bundle extras = new Bundle();
            /*
             * If SpareTime has items, assignTime shows the SpareTimeDialog
             */
            if (this.readIntentExtras() > 0) {
                extras.putString("action", "showSpareTimeDialog");
            }
            extras.putString("dfNumbering", dfNumbering);
            i.putExtras(extras);
            startActivity(i);

        } else {
            if (origin.equals("AssTime_Main")) {

                Intent resultIntent = new Intent();
                if (readIntentExtras() > 0) {
                    resultIntent.putExtra("action", "showSpareTimeDialog");
                    setResult(RESULT_OK, resultIntent);
                }
            }
            finish();
        }
    }

    /**
     * Parses and increments the step number, for example "3" becomes "4"; an empty or non-numeric
     * dfNumbering makes Integer.parseInt throw NumberFormatException.
     */
    public String nextDfNumber() {

        String nextDfNumber;

        int dfNb = Integer.parseInt(dfNumbering);

        dfNb++;

        nextDfNumber = Integer.toString(dfNb);

        return nextDfNumber;

    }

    /**
     * Delegates to updateListBackground, which rebuilds both the background and every row.
     */
    public void refreshListBackground() {
        updateListBackground();
    }

}
