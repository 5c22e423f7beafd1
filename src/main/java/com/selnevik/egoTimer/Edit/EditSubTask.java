package com.selnevik.egoTimer.Edit;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.UI.AttachmentsManager;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.monetization.Constants;
import com.selnevik.egoTimerLight.R;

/**
 * Editor screen for one subtask: title, priority, done, its own subtasks, attachments, delete.
 * Opened with "RowId" (a subtask id), or with "fromTable" "tasks", "RowId" and "parent_rowId" to
 * turn that task into a subtask of the parent task. The subtasks of a subtask are stored under the
 * parent "SUB_" plus its id.
 */
public class EditSubTask extends FragmentActivity {

    /**
     * A parent value that starts with this prefix names a subtask; a parent without it is a task
     * id.
     */
    public static final String SUB_PREFIX = "SUB_";
    // subtasks of subtasks allowed while that feature is locked
    public static final int SUB_TASK_LIMIT = Constants.defaultLimit;

    EgoTimerDatabase db;
    AppController appController;
    AppPrefs prefs;

    String rowId;
    String title = "";
    String priority = "1";
    String status = "newTask";
    String parent = "";

    EditText edTitle;
    EditText edNewSubTask;
    ImageView imgPriority;
    ImageView imgCompleted;
    TextView txtParent;
    ViewGroup llSubTasks;
    AttachmentsManager attachmentsManager;

    public static boolean isSubTaskId(String id) {
        // A null id is not a subtask id, so callers need no null check.
        return id != null && id.startsWith(SUB_PREFIX);
    }

    public static String stripSubPrefix(String id) {
        // Ids without the prefix come back unchanged: "SUB_42" gives "42", and "42" stays "42".
        return isSubTaskId(id) ? id.substring(SUB_PREFIX.length()) : id;
    }

    /** A sorting string that points at a subtask ("SUB_" plus its id). */
    public static boolean isSubTaskSorting(String sorting) {
        return isSubTaskId(sorting);
    }

    public static String extractTaskId(String sorting) {
        return stripSubPrefix(sorting);
    }

    /** True when the subtasks of subtasks number limit or more. */
    public static boolean exceedsChildCount(EgoTimerDatabase db, int limit) {
        // Reaching the limit already counts: with a limit of 5, a count of 5 returns true.
        return db.countSubtasks() >= limit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPrefs(this);
        setRequestedOrientation(prefs.getOrientationCode());
        db = new EgoTimerDatabase(this);
        db.open();
        appController = new AppController(this, db, prefs);
        setContentView(R.layout.editsubtask);

        edTitle = (EditText) findViewById(R.id.edSubTaskTitle);
        edNewSubTask = (EditText) findViewById(R.id.edNewSubTask);
        imgPriority = (ImageView) findViewById(R.id.imgPriority);
        imgCompleted = (ImageView) findViewById(R.id.imgCompleted);
        txtParent = (TextView) findViewById(R.id.txtParent);
        llSubTasks = (ViewGroup) findViewById(R.id.llSubTasks);

        Intent intent = getIntent();
        rowId = intent.getStringExtra("RowId");
        // The extras are rewritten after the conversion, so a later onCreate with this intent
        // opens the new subtask instead of converting the task a second time.
        if ("tasks".equals(intent.getStringExtra("fromTable")) && intent.hasExtra("parent_rowId")) {
            // On entry rowId is the task's id. convertFromTask replaces it with the new subtask's
            // id, or with null when nothing was inserted.
            convertFromTask(rowId, intent.getStringExtra("parent_rowId"));
            intent.removeExtra("fromTable");
            intent.putExtra("RowId", rowId);
        }

        ToolbarButtons.setTitle(this, getString(R.string.Subtask), null);
        setupButtons();
    }

    /**
     * The task becomes a subtask of parentId; its own subtasks, notes and attachments move to the
     * new subtask and the task is deleted. An equal open subtask under that parent leaves the task
     * as it is.
     */
    private void convertFromTask(String taskId, String parentId) {
        // The new subtask takes the task's title and priority "1"; its remaining fields start
        // empty.
        long newId = db.insertSubtask(db.getTaskTitle(taskId), "1", parentId, "", "", "");
        // -1 means no row was inserted. A null rowId makes onResume close the screen, and the task
        // is left untouched.
        if (newId == -1) {
            rowId = null;
            return;
        }
        rowId = Long.toString(newId);
        // The task's own subtasks are moved under "SUB_" plus the new id, so they become subtasks
        // of the new subtask.
        Cursor crs = db.getSubtasksForParent(taskId);
        if (crs != null) {
            while (!crs.isAfterLast()) {
                db.updateSubtaskParent(crs.getString(crs.getColumnIndex("_id")), SUB_PREFIX + rowId);
                crs.moveToNext();
            }
            crs.close();
        }
        // The linked items move before the task is deleted, while its id still refers to a row.
        appController.syncLinkedItems(taskId, "tasks", rowId, "subtasks", false);
        // The task is only deleted after everything has moved to the new subtask. Both changes are
        // then pushed: the task's deletion and the new subtask.
        db.markDeletedForever("tasks", taskId);
        appController.pushCloudChangeForId(taskId, CloudSync2.SyncTable.TASKS);
        appController.pushCloudChangeForId(rowId, CloudSync2.SyncTable.SUBTASKS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The row is reloaded on every resume, so changes made in a child's or the parent's editor
        // show up here. A missing or deleted_forever row closes the screen.
        if (!loadSubTask()) {
            finish();
            return;
        }
        edTitle.setText(title);
        txtParent.setText(parentTitle());
        showPriority();
        showStatus();
        loadChildren();
        // The attachments manager is created only once and refreshed on every resume.
        if (attachmentsManager == null) {
            attachmentsManager = new AttachmentsManager(this, appController, rowId, "subtasks", db);
            attachmentsManager.setScrollView((ScrollView) findViewById(R.id.scrollView1));
        }
        attachmentsManager.refresh();
        // The first listener restores the subtask. The second deletes it, saving the typed title
        // first, and then closes the screen.
        ViewStyler.setDeleteRestoreButtons(this, null, new ResultListener() {
            @Override
            public void onResult(Object result) {
                setStatus("newTask");
            }
        }, status, getString(R.string.DeleteSubtask), new ResultListener() {
            @Override
            public void onResult(Object result) {
                saveTitle();
                // "deleted" keeps the row loadable, unlike "deleted_forever", so the restore
                // button can bring it back.
                setStatus("deleted");
                finish();
            }
        });
    }

    private boolean loadSubTask() {
        if (rowId == null) {
            return false;
        }
        Cursor c = db.getSubtaskById(rowId);
        boolean found = false;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                title = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("title")));
                priority = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("priority")));
                status = CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("status")));
                // Only deleted_forever counts as not found; a subtask with status "deleted" still
                // opens, so it can be restored.
                found = !status.equals("deleted_forever");
            }
            c.close();
        }
        // The parent is only read for a row that was found, and it is kept as stored, with any
        // "SUB_" prefix.
        parent = found ? CommonUtils.nullToEmpty(db.getSubtaskParent(rowId)) : "";
        return found;
    }

    private String parentTitle() {
        // A "SUB_" parent is a subtask, whose title comes from the subtasks table; any other
        // parent is a task id.
        return isSubTaskId(parent) ? db.getSubtaskTitle(stripSubPrefix(parent)) : db.getTaskTitle(parent);
    }

    private void setupButtons() {
        findViewById(R.id.llPriority).setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                // cycles the priority 1 -> 2 -> 3 -> 1
                priority = priority.equals("1") ? "2" : priority.equals("2") ? "3" : "1";
                // Each tap is written and pushed at once, not held until the screen closes.
                db.updateSubtaskPriority(rowId, priority);
                appController.pushCloudChangeForId(rowId, CloudSync2.SyncTable.SUBTASKS);
                showPriority();
            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));

        findViewById(R.id.llCompleted).setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                // Any status other than completed, "deleted" included, becomes completed; a
                // completed subtask goes back to newTask.
                setStatus(status.equals("completed") ? "newTask" : "completed");
            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));

        txtParent.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                // The title is saved before the parent's editor replaces this screen.
                saveTitle();
                // The parent's prefix picks the editor: a subtask parent opens this same screen, a
                // task parent opens EditTask, each with the bare id.
                Intent intent = new Intent(EditSubTask.this, isSubTaskId(parent) ? EditSubTask.class : EditTask.class);
                intent.putExtra("RowId", stripSubPrefix(parent));
                startActivity(intent);
                finish();
            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));

        findViewById(R.id.btnAddSubTask).setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                addChild(edNewSubTask.getText().toString().trim());
            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
    }

    private void addChild(String childTitle) {
        // The caller trims the text, so a blank entry adds nothing.
        if (childTitle.length() == 0) {
            return;
        }
        // A child of this subtask is stored with the parent "SUB_" plus this subtask's id.
        long id = db.insertSubtask(childTitle, "1", SUB_PREFIX + rowId, "", "", "");
        // -1 means nothing was inserted and nothing is pushed, but the field is still cleared and
        // the list reloaded.
        if (id != -1) {
            appController.pushCloudChangeForId(Long.toString(id), CloudSync2.SyncTable.SUBTASKS);
        }
        edNewSubTask.setText("");
        loadChildren();
    }

    private void setStatus(String newStatus) {
        // Completion goes through completeSubtask; every other status is stored as given.
        if (newStatus.equals("completed")) {
            db.completeSubtask(rowId);
        } else {
            db.setSubtaskStatus(rowId, newStatus);
        }
        status = newStatus;
        appController.pushCloudChangeForId(rowId, CloudSync2.SyncTable.SUBTASKS);
        showStatus();
    }

    private void showPriority() {
        // Priority "3" shows the a icon and "2" the b icon; any other value shows c.
        imgPriority.setImageResource(priority.equals("3") ? R.drawable.subtask_priority_a
                : priority.equals("2") ? R.drawable.subtask_priority_b : R.drawable.subtask_priority_c);
    }

    private void showStatus() {
        boolean done = status.equals("completed");
        imgCompleted.setImageResource(done ? R.drawable.subtask_completed_profi : R.drawable.subtask_priority_c);
        // Only the strike-through bit is set or cleared; the other paint flags are kept.
        edTitle.setPaintFlags(done ? edTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : edTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void loadChildren() {
        // Tapping a child does nothing on this screen.
        ResultListener onTapped = new ResultListener() {
            @Override
            public void onResult(Object result) {
            }
        };
        ResultListener onAdd = new ResultListener() {
            @Override
            public void onResult(Object result) {
                // a child's own subtasks are added in its own editor
                saveTitle();
                Intent intent = new Intent(EditSubTask.this, EditSubTask.class);
                // The loader passes the child's id as a String.
                intent.putExtra("RowId", (String) result);
                startActivity(intent);
            }
        };
        // Lists the children stored under "SUB_" plus this subtask's id.
        new TaskParentLoader(llSubTasks, SUB_PREFIX + rowId, db, this, appController,
                getResources().getDisplayMetrics().density, onTapped, onAdd, true, null).execute();
    }

    private void saveTitle() {
        String newTitle = edTitle.getText().toString();
        // An unchanged or blank title is not written, so clearing the field never empties the
        // stored title.
        if (rowId != null && !newTitle.equals(title) && newTitle.trim().length() > 0) {
            title = newTitle;
            db.updateSubtaskTitle(rowId, title);
            appController.pushCloudChangeForId(rowId, CloudSync2.SyncTable.SUBTASKS);
        }
    }

    @Override
    protected void onPause() {
        // The title is saved on every pause, so leaving the screen by any route keeps the edit.
        saveTitle();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager is only created in onResume, so a result that arrives before this instance's
        // first onResume is dropped.
        if (attachmentsManager != null) {
            attachmentsManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
