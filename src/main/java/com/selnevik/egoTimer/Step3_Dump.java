package com.selnevik.egoTimer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class Step3_Dump extends List_Template2 {

    /**
     * Toolbar step number as a decimal string, default "4".
     */
    String numbering;

    /**
     * Only an exactly empty string is skipped. Otherwise the task is saved with the MindDump
     * origin in the unsorted category, pushed to the cloud and sent to Google sync, and then the
     * list and input are refreshed.
     */
    @Override
    public void addTask(String taskInput) {
        if (!taskInput.equals("")) {
            long newId = repository.addTask(taskInput, "", "MindDump", "newTask", 1,
                    getString(R.string.unsorted), "", "x", "", "", "", defaultTag, false);
            String id = Long.toString(newId);
            helper.pushCloudChangeForId(id, SyncTable.TASKS);

            helper.requestGoogleSync(id);

            refreshList();
            clearTextInput();
        }
    }

    /**
     * The tapped index picks a candidate, which is appended to the current input.
     */
    public void showSpeechMatches(final String[] str) {
        ItemsDialog litd = new ItemsDialog(this);

        final ItemsDialog btd = litd;
        btd.createDialog(getString(R.string.DidYouMean), str, new ResultListener() {

            @Override
            public void onResult(Object result) {
                Integer x = (Integer) result;

                taskInput.append(str[x]);

                btd.dismiss();
            }
        }).show();

    }

    /**
     * Request code that marks recognizer replies in onActivityResult.
     */
    private int speechRequestCode = 234;

    /**
     * Called from onCreate. It records Step3 as the last screen, then binds the input, add, speech
     * and next controls. The list itself is loaded in onResume.
     */
    @Override
    public void initContent() {
        prefs.setLastActivityStartMyDay("Step3");
        setContentView(R.layout.step3_dump);

        ViewHelpers.setBulletText(this, R.string.Dump);

        readNumbering();

        ToolbarButtons.setNumbering(this, numbering);

        setupInputField();
        setupAddButton();
        setupSpeechButton();

        setupNextButton();

    }

    /**
     * Leaves the flow for TimeManagerActivity1 and finishes this screen.
     */
    public void openTimeManager() {
        Intent i = new Intent(this, TimeManagerActivity1.class);
        startActivity(i);
        finish();
    }

    public void readNumbering() {
        numbering = "4";
        if (getIntent().hasExtra("dfNumbering")) {
            Bundle b = getIntent().getExtras();
            numbering = b.getString("dfNumbering");
        }
    }

    /**
     * Swaps in a fresh cursor of today's MindDump newTask tasks, filtered with the inherited
     * lastSyncTime, along with a new adapter. The old cursor is released only if it is still open.
     */
    public void loadDumpList() {
        if (cursor != null && cursor.isClosed() == false) {
            stopManagingCursor(cursor);
        }
        cursor = repository.getTasksForToday("MindDump", "newTask", lastSyncTime);

        startManagingCursor(cursor);
        String[] from = new String[] { "title" };
        int[] to = new int[] { R.id.listField1 };

        adapter = new TaskCursorAdapter(this, R.layout.list_item_task_blue, cursor, from, to);
        setListAdapter(adapter);

    }

    public void openNextScreen() {
        Class<?> nextScreen = ToDoList.class;
        if (prefs.isIncludeAssignTime()) nextScreen = assignTime.class;
        else if (prefs.isIncludeEliminate()) nextScreen = Step4_gtTasks.class;
        else prefs.markDateLastMyDayEnded();

        Intent i = new Intent(this, nextScreen);
        Bundle b = new Bundle();
        b.putString("dfNumbering", nextNumbering());
        i.putExtras(b);
        startActivity(i);
    }

    public String nextNumbering() {
        int x = Integer.parseInt(numbering);
        x++;
        return Integer.toString(x);
    }

    public void setupNextButton() {

        final ImageView nextButton = (ImageView) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openNextScreen();
            }
        });

        // Swaps the next-button image on press and release. Returning false leaves the event
        // unconsumed, so the click listener still fires.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    nextButton.setImageResource(R.drawable.btnnext_pressed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    nextButton.setImageResource(R.drawable.btnnext);
                }

                return false;
            }
        });
    }

    @Override
    public void myClickHandlerDel(View v) {
        // The row id tag sits on the delete button's grandparent LinearLayout.
        LinearLayout ll = (LinearLayout) ((LinearLayout) v.getParent()).getParent();

        String rowId = getTagText(ll);

        repository.markTaskDeleted(rowId);

        helper.pushCloudChangeForId(rowId, SyncTable.TASKS);

        refreshList();
    }

    /**
     * True from launching the recognizer until onActivityResult runs. onResume skips reloading the
     * list while it is set.
     */
    boolean speechActive;

    /**
     * Disables and hides the speak button when no activity handles the recognize-speech intent;
     * otherwise clicks start recognition.
     */
    public void setupSpeechButton() {
        this.actionButton = (Button) findViewById(R.id.btnSpeak);

        // Check to see if a recognition activity is present
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            actionButton.setEnabled(false);
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startSpeech();
                }
            });
        }
    }

    public void startSpeech() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.VoiceRecognition));

        speechActive = true;
        // Initiate the recognition
        startActivityForResult(intent, speechRequestCode);

    }

    /**
     * Only successful replies to this screen's request code open the choice dialog. speechActive
     * is cleared for every result that reaches here, including cancelled ones.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == speechRequestCode && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String[] strArr = new String[matches.size()];
            strArr = matches.toArray(strArr);
            showSpeechMatches(strArr);
        }
        super.onActivityResult(requestCode, resultCode, data);
        speechActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(prefs.getOrientationCode());
        // initContent is called here explicitly, after the superclass setup.
        initContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu_step3, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancel leaves for TimeManagerActivity1. Every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        if (item.getItemId() == R.id.Cancel) {
            openTimeManager();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);

    }

    /**
     * Reloads the dump list unless speechActive is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);

        if (!speechActive) {
            loadDumpList();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
