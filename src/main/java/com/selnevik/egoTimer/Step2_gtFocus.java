/*
 * Runs the task-creation step: it walks through a list of goals one at a time, shows the current
 * goal's title and path, and lets the user add tasks under it by typing or by speech. The list is
 * built once in initContent. It holds goals that are parents of spans for the current time,
 * followed by new goals not already listed. Each press of the step bar's next button advances
 * itemIndex, swaps the task cursor to the new goal and refreshes the list. Once the list is used
 * up, Step3_Dump opens. taskTitle and taskParent hold the shown goal and are read by addTask and
 * splitOffTask.
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.FocusItem;
import com.selnevik.egoTimer.UI.StartMyDayBar;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class Step2_gtFocus extends List_Template2 {

    /**
     * Toolbar step number as a decimal string, default "3".
     */
    String numbering;

    /**
     * Goals to walk through, built by loadAllItems. itemIndex points at the next one to show.
     */
    List<FocusItem> sList;

    TaskCursorAdapter sCursAdapter;

    /**
     * Title and id of the goal now shown. New tasks from addTask are filed under them.
     */
    String taskTitle, taskParent;
    /**
     * Becomes true once any goal has been shown, which makes openNextStep pass numbering plus one
     * instead of the unchanged value.
     */
    boolean fromNextStep = false;
    int itemIndex = 0;

    /**
     * Linear search using FocusItem.equals, so what counts as a duplicate is defined by FocusItem.
     */
    private boolean containsItem(List<FocusItem> ls, FocusItem item) {
        for (FocusItem ii : ls) {
            if (item.equals(ii)) return true;
        }
        return false;
    }

    /**
     * Span goals come first, in cursor order. New goals are then appended unless an equal item is
     * already present. Duplicates among the span goals themselves are kept.
     */
    public List<FocusItem> loadAllItems() {
        List<FocusItem> ls = loadRecentItems();

        for (FocusItem ii : repository.getNewGoalsList()) {
            if (!containsItem(ls, ii)) ls.add(ii);
        }

        return ls;
    }

    private void loadItems() {
        sList = loadAllItems();
    }

    /**
     * For each span returned for a range that starts and ends at the current time, looks up the
     * parent goal. It adds a FocusItem with that goal's id, title and isShared flag, and skips
     * spans whose parent id has no goal row.
     */
    private List<FocusItem> loadRecentItems() {
        List<FocusItem> rt = new ArrayList<>();

        String day = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
        Cursor cur = repository.getGoalSpansInRange(day, day);
        while (!cur.isAfterLast()) {
            String parent = cur.getString(cur.getColumnIndex("parent"));
            Cursor curGoal = repository.getGoalById(parent);
            if (curGoal.getCount() > 0) {
                String title = curGoal.getString(curGoal.getColumnIndex("title"));
                int isShared = curGoal.getInt(curGoal.getColumnIndex("isShared"));
                FocusItem ii = new FocusItem(parent, title, "", "", isShared);
                rt.add(ii);
            }
            cur.moveToNext();
        }
        cur.close();

        return rt;
    }

    /**
     * Binds the step bar's next button to onNextItem; no dialog is opened here.
     */
    private void showAddDialog() {
        StartMyDayBar.bindNextButton(this, new ResultListener() {

            @Override
            public void onResult(Object result) {

                onNextItem();
            }
        });
    }

    /**
     * Shows the task list for taskParent: fromNextStep is set, the cursor and adapter are rebuilt,
     * the input is cleared, and the holder and list fade in.
     */
    private void prepareTaskView() {
        fromNextStep = true;
        loadTaskCursor();
        clearTextInput();

        View ll = findViewById(R.id.llHolder);
        ListView lv = getListView();
        com.selnevik.egoTimer.UI.AnimationHelper.fadeIn(ll, -1);
        com.selnevik.egoTimer.UI.AnimationHelper.fadeIn(lv, -1);
    }

    /**
     * Input that isNotEmpty rejects is ignored. Otherwise the task is inserted with the Focus
     * origin under the current goal's title and id. It is then pushed to the cloud and sent to
     * Google sync, and the list is requeried before the input is cleared.
     */
    @Override
    public void addTask(String taskInput) {

        Log.e("", "ADD to list " + taskInput);
        if (CommonUtils.isNotEmpty(taskInput)) {
            long newId = repository.addTask(taskInput, "", "Focus", "newTask", 1, taskTitle, taskParent, "x", "",
                    "", "", defaultTag, false);
            String id = Long.toString(newId);
            helper.pushCloudChangeForId(id, SyncTable.TASKS);
            helper.requestGoogleSync(id);

            refreshList();

            clearTextInput();
        }
    }

    /**
     * Requeries the shared cursor in place and tells the existing adapter that its data changed.
     */
    @Override
    public void refreshList() {
        cursor.requery();
        sCursAdapter.notifyDataSetChanged();
    }

    /**
     * Request code matched in onActivityResult to pick out recognizer replies.
     */
    private int speechRequestCode = 33;

    /**
     * Offers the recognizer's candidates in a list. The tapped index selects a string, which is
     * appended to the input rather than replacing it.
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

    TextView goalParent, goalTitle;

    /**
     * Builds the screen and shows the first goal. The next button is bound and the item list
     * loaded before showNextItem runs with itemIndex reset to 0. An empty list goes straight to
     * Step3_Dump.
     */
    @Override
    public void initContent() {

        setContentView(R.layout.step2_gt_focus);

        ViewHelpers.setBulletText(this, R.string.CreateTasks);

        sList = new ArrayList<>();

        goalTitle = (TextView) findViewById(R.id.txtMyGoal);
        goalParent = (TextView) findViewById(R.id.txtParent);

        readNumbering();

        ToolbarButtons.setNumbering(this, numbering);

        setupInputField();

        setupAddButton();

        setupSpeechButton();

        showAddDialog();

        loadItems();

        itemIndex = 0;

        showNextItem();

    }

    /**
     * Copies the shown goal's title into a new unsorted task with origin step1 and shows a toast.
     * It then queues the cloud push and Google sync.
     */
    public void splitOffTask() {

        long newId = repository.addTask(taskTitle, "", "step1", "newTask", 1,
                getString(R.string.unsorted), "", "x", "", "", "", defaultTag, false);
        String toastTxt = getString(R.string.TaskSplitOff) + " " + taskTitle;
        Toast.makeText(this, toastTxt, Toast.LENGTH_SHORT).show();

        String rowId = Long.toString(newId);

        helper.pushCloudChangeForId(rowId, SyncTable.TASKS);
        helper.requestGoogleSync(rowId);

    }

    /**
     * Starts from "3" and replaces it with the dfNumbering extra when present.
     */
    public void readNumbering() {
        numbering = "3";
        if (getIntent().hasExtra("dfNumbering")) {
            Bundle b = getIntent().getExtras();
            numbering = b.getString("dfNumbering");
        }
    }

    /**
     * Opens Step3_Dump with the step number incremented when a goal was shown, so "3" becomes "4".
     * With an empty goal list, "3" is passed as is.
     */
    public void openNextStep() {

        Intent i = new Intent(this, Step3_Dump.class);
        Bundle b = new Bundle();
        b.putString("dfNumbering", fromNextStep ? nextNumbering() : numbering);
        i.putExtras(b);
        startActivity(i);

    }

    /**
     * If itemIndex is within sList, shows that goal, sets taskParent and taskTitle, and loads its
     * tasks. The parent path line is hidden when buildTaskPath returns an empty string. Otherwise
     * Step3_Dump opens. itemIndex grows in both cases: with two goals, the third call opens step 3
     * and leaves itemIndex at 3.
     */
    public void showNextItem() {

        if (sList.size() > itemIndex) {

            FocusItem ii = sList.get(itemIndex);
            findViewById(R.id.llNewTask).setBackgroundResource(R.drawable.gradient_royal_blue1);
            goalTitle.setText(ii.title);

            String parent = helper.buildTaskPath(ii.id, false);
            if (parent.length() > 0) {
                goalParent.setText(parent);
                goalParent.setVisibility(View.VISIBLE);
            } else {
                goalParent.setVisibility(View.GONE);
            }
            taskParent = ii.id;
            taskTitle = ii.title;
            prepareTaskView();

        } else {
            openNextStep();
        }

        itemIndex++;
    }

    public void onNextItem() {
        showNextItem();
    }

    /**
     * Returns numbering plus one. parseInt throws if numbering is not an integer.
     */
    public String nextNumbering() {
        int x = Integer.parseInt(numbering);
        x++;
        return Integer.toString(x);
    }

    /**
     * The delete button sits two LinearLayouts deep in the row, so its grandparent holds the row
     * id tag. The task is marked deleted rather than removed, then pushed to the cloud, and the
     * list is refreshed.
     */
    @Override
    public void myClickHandlerDel(View v) {
        LinearLayout ll = (LinearLayout) ((LinearLayout) v.getParent()).getParent();

        String rowId = getTagText(ll);

        repository.markTaskDeleted(rowId);
        helper.pushCloudChangeForId(rowId, SyncTable.TASKS);

        refreshList();
    }

    /**
     * Stops managing the old cursor only if it is still open. It then queries this goal's tasks
     * with the day-of-week value and the cloud user id, and installs a new adapter that maps title
     * to listField1.
     */
    public void loadTaskCursor() {

        int addDaysForCompletedItems = helper.getDayOfWeek(false);

        if (cursor != null && cursor.isClosed() == false) {
            stopManagingCursor(cursor);
        }

        cursor = repository.getTasksByGoal(taskParent, addDaysForCompletedItems, prefs.getCloudUserId());

        startManagingCursor(cursor);

        String[] from = new String[] { "title" };
        int[] to = new int[] { R.id.listField1 };
        sCursAdapter = new TaskCursorAdapter(this, R.layout.list_item_task_blue, cursor, from, to);

        setListAdapter(sCursAdapter);

    }

    /**
     * The speak button is hidden first. When no recognizer activity exists it is also disabled;
     * otherwise it only gets a click listener and keeps its hidden state.
     */
    public void setupSpeechButton() {
        actionButton = (Button) findViewById(R.id.btnSpeak);
        actionButton.setVisibility(View.GONE);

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

    /**
     * Only successful replies to speechRequestCode are handled, and the result list is copied into
     * an array for the dialog. Every result still reaches the superclass.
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(prefs.getOrientationCode());
        // Records Step1 as the last start-my-day screen.
        prefs.setLastActivityStartMyDay("Step1");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu_step1, menu);

        return true;
    }

    /**
     * MakeTask splits the shown goal off as a task. Every item, handled or not, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.MakeTask) {
            splitOffTask();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(0, 0);

    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);

    }

    /**
     * Starts the free-form recognizer with a prompt. Its reply arrives in onActivityResult under
     * speechRequestCode.
     */
    public void startSpeech() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.VoiceRecognition));

        startActivityForResult(intent, speechRequestCode);
    }

}
