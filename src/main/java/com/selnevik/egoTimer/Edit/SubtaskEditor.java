/*
 * Builds the subtask tree of one parent and lets the user act on each row. loadSubtasks reads the
 * direct subtasks, and loadChildSubtasks descends below them through "SUB_"-prefixed parent ids.
 * Each row is reported with its indent level through the ActionListener's onActionArgs, and the
 * listener is expected to call addSubtaskRow to build the view. Tapping a row either reports it or
 * expands a toolbar that completes, re-prioritises, edits or adds a subtask. Status and priority
 * changes go to the database and are then queued for cloud sync through the AppController. After a
 * status change, onAction asks the listener to rebuild the list.
 */
package com.selnevik.egoTimer.Edit;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callbacks.ActionListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class SubtaskEditor {

	ViewGroup container;
	String parentId;
	EgoTimerDatabase database;
	Activity activity;
	AppController appController;

	static int TITLE_ID = 192;

	int indentStep;
	int textPadding;

	List<ViewGroup> rows;
	/**
	 * Counts every row reported during a load; onLoadFinished passes it to onLoaded.
	 */
	int subtaskCount = 0;

	int textColor = Color.WHITE;

	ResultListener onLoaded;
	ResultListener onSubtaskTapped;
	ResultListener onAddRequested;
	/**
	 * When true, a row tap opens the inline toolbar; when false, it only reports the tap.
	 */
	boolean expandOnTap;

    ActionListener actionListener;

    public SubtaskEditor(ViewGroup parent, String parentId, EgoTimerDatabase database, Activity activity,
                         AppController app, float density, ResultListener onSubtaskTapped,
                         ResultListener onAddSubtaskTapped, boolean expandOnTap, ResultListener onLoaded,
                         ActionListener actionListener, boolean clearFirst) {
        container = parent;
        this.parentId = parentId;
        this.database = database;
        this.activity = activity;
        appController = app;

        textPadding = ViewHelpers.scaleToPixels(density, 5);
        indentStep = ViewHelpers.scaleToPixels(density, 10);
        ViewHelpers.scaleToPixels(density, 15);
        this.onSubtaskTapped = onSubtaskTapped;
        this.onAddRequested = onAddSubtaskTapped;

        this.expandOnTap = expandOnTap;
        this.onLoaded = onLoaded;

        this.actionListener = actionListener;

        // The gray default replaces the WHITE initialiser, so collapseRow restores this color
        // unless setTextColor(Color.WHITE) is called.
        textColor = ViewStyler.getGrayTextColor();
        resetRows(clearFirst);
    }

    /**
     * Child 0 of a holder is its title row and child 1, when present, is the toolbar added by
     * bindSubtaskRowActions, so a single child means the row is already collapsed and nothing
     * happens.
     */
    private void collapseRow(ViewGroup holder, TextView subtasks_title) {
        if (holder.getChildCount() > 1) {
            holder.removeViewAt(1);
            holder.setBackgroundResource(0);

            // Callers that lack the title view pass null, and it is found by TITLE_ID.
            if (subtasks_title==null) {
                subtasks_title =  (TextView) holder.findViewById(TITLE_ID);
            }

            // Undoes the white title set on expand; with a WHITE textColor there is nothing to
            // restore.
            if (subtasks_title!=null && textColor != Color.WHITE) {
                subtasks_title.setTextColor(textColor);
            }
        }

    }

    /**
     * The result comes back to the hosting activity's onActivityResult under this request code.
     */
    private void openEditSubtask(String subtaskId) {

        Intent openEditSubtaskScreenIntent = new Intent(activity, EditSubTask.class);
        openEditSubtaskScreenIntent.putExtra("RowId", subtaskId);
        activity.startActivityForResult(openEditSubtaskScreenIntent, 591);

    }

    /**
     * textPadding is the indent level of the parent, and children get one more. Unlike
     * loadSubtasks, every child row is reported whatever its status.
     */
    private void loadChildSubtasks(String parentId, int textPadding) {
        textPadding += 1;

        // Child subtasks are stored with the parent id behind a "SUB_" prefix, while the top level
        // uses parentId as it is.
        String subParentId = "SUB_" + parentId;
        Cursor table = database.getSubtasksForParent(subParentId);

        if (table != null) {
            while (!table.isAfterLast()) {
                String rowId = table.getString(table.getColumnIndex("_id"));
                String name = table.getString(table.getColumnIndex("title"));
                String status = table.getString(table.getColumnIndex("status"));
                String priority = table.getString(table.getColumnIndex("priority"));

                subtaskCount++;
                actionListener.onActionArgs(name, status, priority, rowId, textPadding);
                // Descent stops once the level reaches 15. Top-level rows are level 1, so child
                // levels run from 2 to 15, and only children of "newTask" rows are opened.
                if (textPadding < 15) {
                    if (status != null && status.equals("newTask")) {
                        loadChildSubtasks(rowId, textPadding);
                    }
                }
                table.moveToNext();
            }
            table.close();
        }
    }

    /**
     * Inflates the toolbar into holder as its second child and binds its four buttons. priorityImg
     * is the tiny icon on the row itself, so a priority change can update both images.
     */
    private void bindSubtaskRowActions(final String subtaskId, final ViewGroup holder, final ImageView priorityImg,  final TextView subtasks_title) {
        Activity ctx = activity;
        final String rowId = subtaskId;

        LayoutInflater inflater = LayoutInflater
                .from(ctx);
        View v = inflater.inflate(R.layout.list_item_task_subtasks, null);

        View llCompleted = v.findViewById(R.id.llCompleted);

        ImageView mCompletedImg = (ImageView) v.findViewById(R.id.imgCompleted);
        if (Settings.isLightOrColorTheme()) {
            mCompletedImg.setImageResource(R.drawable.subtask_completed_profi);
        }

        ImageView mAddImg = (ImageView) v.findViewById(R.id.imgAdd);
        if (Settings.isLightOrColorTheme()) {
            mAddImg.setImageResource(R.drawable.btn_add_small_forsub_profi);
        }

        View llAdd = v.findViewById(R.id.llAdd);
        View llPriority = v.findViewById(R.id.llPriority);
        View llDeleted = v.findViewById(R.id.llDeleted);

        final ImageView imgPriority = (ImageView) v
                .findViewById(R.id.imgPriority);

        // Priority "3" shows icon a and "2" shows icon b. "1" and any other value show c; the
        // value must be non-null.
        String mPriority = database.getSubtaskPriority(rowId);
        if (!mPriority.equals("1")) {
            if (mPriority.equals("2")) {
                imgPriority
                        .setImageResource(R.drawable.subtask_priority_b);
            } else if (mPriority.equals("3")) {
                imgPriority
                        .setImageResource(R.drawable.subtask_priority_a);
            } else {
                imgPriority
                        .setImageResource(R.drawable.subtask_priority_c);
            }
        } else {
            imgPriority.setImageResource(R.drawable.subtask_priority_c);
        }

        holder.addView(v);


        llCompleted.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object obj) {
                // The current status is read from the database rather than taken from the row, so
                // repeated taps toggle correctly between "completed" and "newTask".
                String mStatus = database.getSubtaskStatus(rowId);
                if (!mStatus.equals("completed")) {
                    applySubtaskStatus(rowId, "completed");
                } else {
                    if (mStatus.equals("completed")) {
                        applySubtaskStatus(rowId, "newTask");
                    }
                }
                collapseRow(holder, null);
                // Triggers a full reload, which rebuilds every row with the new strike-through
                // state.
                notifyActionListener();

            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));

        llPriority.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object obj) {
                changePriority(rowId, imgPriority, priorityImg);

            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));

        // Despite the view name, this button opens the edit screen.
        llDeleted.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object obj) {
                openEditSubtask(rowId);
            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));

        llAdd.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object obj) {
                // Hands the subtask id to the add callback, so a new subtask can be created under
                // this row; onAddRequested must be non-null.
                onAddRequested.onResult(rowId);
            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));

    }

    /**
     * Works from the stored priority, not the shown icon. If the cursor is null or empty, the
     * default "3" moves to "1". A null value becomes "" and also falls to "1".
     */
    private void changePriority(String subtaskId, ImageView priorityImg, ImageView priorityImg_Goal){
        Cursor table = database.getSubtaskById(subtaskId);
        String mSubTaskPriority = "3";
        if (table != null) {
            table.moveToFirst();
            int count = table.getCount();
            if (count > 0) {
                mSubTaskPriority = CommonUtils.nullToEmpty(table.getString(table
                        .getColumnIndex("priority")));
            }
            table.close();
        }

        // cycles the priority 1 -> 2 -> 3 -> 1
        if (mSubTaskPriority.equals("1")) {
            setPriorityAndSync(subtaskId, "2");
            priorityImg.setImageResource(R.drawable.subtask_priority_b);
            priorityImg_Goal.setImageResource(R.drawable.subtask_priority_b);
            priorityImg_Goal.setImageResource(R.drawable.priority_b_tiny);
        } else if (mSubTaskPriority.equals("2")) {
            setPriorityAndSync(subtaskId, "3");
            priorityImg.setImageResource(R.drawable.subtask_priority_a);
            priorityImg_Goal.setImageResource(R.drawable.priority_a_tiny);
        } else {
            setPriorityAndSync(subtaskId, "1");
            priorityImg.setImageResource(R.drawable.subtask_priority_c);
            priorityImg_Goal.setImageResource(R.drawable.priority_c_tiny);
        }
    }



    /**
     * The database is written first, so the queued cloud push reads the new value.
     */
    private void setPriorityAndSync(String subtaskId, String priority) {
        database.updateSubtaskPriority(subtaskId, priority);
        appController.pushCloudChangeForId(subtaskId, CloudSync2.SyncTable.SUBTASKS);
    }

    /**
     * "completed" has its own database call, and every other status is written as is. Either way
     * the change is queued for sync afterwards.
     */
    private void applySubtaskStatus(String subtaskId, String status) {
        if (status.equals("completed")) {
            database.completeSubtask(subtaskId);
        } else {
            database.setSubtaskStatus(subtaskId, status);
        }
        appController.pushCloudChangeForId(subtaskId, CloudSync2.SyncTable.SUBTASKS);
    }

    private void notifyActionListener() {
        actionListener.onAction();
    }


    /**
     * Only holders in rows are reached. After resetRows(false), views left in the container are no
     * longer collapsed.
     */
    private void collapseAllRows() {
        for (ViewGroup vg : rows) {
            collapseRow(vg, null);
        }
    }

    public void onLoadFinished() {
        if (onLoaded != null) {
            onLoaded.onResult(subtaskCount);
        }
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Same row layout as a goal row. status and priority must be non-null; the top level skips
     * null status, but child rows are reported unchecked.
     */
    public void addSubtaskRow(final String name, String status, String priority, final String subtaskId,
            int textPadding) {
        final LinearLayout holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);
        // Level 1 is indented by one indentStep, level 3 by three.
        holder.setPadding(indentStep * textPadding, 0, 0, 0);

        LinearLayout bigRow = new LinearLayout(activity);
        bigRow.setOrientation(LinearLayout.HORIZONTAL);
        bigRow.setGravity(Gravity.CENTER_VERTICAL);
        holder.addView(bigRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        final ImageView priorityImg = new ImageView(activity);
        if (priority.equals("3")) {
            priorityImg.setImageResource(R.drawable.priority_a_tiny);
        } else if (priority.equals("2")) {
            priorityImg.setImageResource(R.drawable.priority_b_tiny);
        } else {
            priorityImg.setImageResource(R.drawable.priority_c_tiny);
        }
        bigRow.addView(priorityImg);

        final TextView subtasks_title = new TextView(activity);
        subtasks_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subtasks_title.setTextColor(textColor);
        subtasks_title.setPadding(this.textPadding, 0, 0, 0);
        subtasks_title.setText(name);
        subtasks_title.setId(TITLE_ID);
        bigRow.addView(subtasks_title);

        int mAttCount = database.countAssNotes(subtaskId, "subtasks");
        int mContactCount = database.countContacts(subtaskId, "subtasks");
        int mAttachmentCount = database.countAttachments(subtaskId, "subtasks");
        int mAssLocationCount = database.countAssLocations(subtaskId, "subtasks");
        if (mAttCount > 0 || mContactCount > 0 || mAttachmentCount > 0 || mAssLocationCount > 0) {
            // prepend attachment icon
            SpannableString spanString = new SpannableString("   " + name);
            ImageSpan imgSpan = new ImageSpan(activity, R.drawable.icon_attachment, ImageSpan.ALIGN_BASELINE);
            // Spans the first two of three leading spaces, so the icon is followed by one space
            // before the name.
            spanString.setSpan(imgSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            subtasks_title.setText(spanString);
        } else {
            subtasks_title.setText(name);
        }

        // Completed rows are struck through and their priority icon is hidden.
        if (status.equals("completed")) {
            subtasks_title.setPaintFlags(subtasks_title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            priorityImg.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams lp_holder = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        container.addView(holder, lp_holder);
        AnimationHelper.fadeIn(holder, 300);
        rows.add(holder);

        holder.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object obj) {
                // The highlight is set before the branch. Expanding keeps it because
                // collapseAllRows skips single-child holders like this one, while collapseRow
                // clears it.
                holder.setBackgroundResource(Settings.getRowHighlightBackground());
                if (expandOnTap) {
                    // a collapsed row gets its toolbox, an expanded one is collapsed again
                    if (holder.getChildCount() == 1) {
                        // Closes any other open toolbar first, so at most one row is expanded at a
                        // time.
                        collapseAllRows();
                        // Dark themes with a non-white text color get a white title while
                        // expanded; collapseRow sets it back.
                        if (textColor != Color.WHITE && !Settings.isLightOrColorTheme()) {
                            subtasks_title.setTextColor(Color.WHITE);
                        }
                        bindSubtaskRowActions(subtaskId, holder, priorityImg, subtasks_title);
                        // The callback receives a two-element array of id and name.
                        onSubtaskTapped.onResult(new String[]{subtaskId, name});
                    } else {
                        collapseRow(holder, subtasks_title);
                    }
                } else {
                    onSubtaskTapped.onResult(new String[]{subtaskId, name});
                }
            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
    }

    /**
     * With clearFirst false, existing views stay on screen but are dropped from rows and the
     * count.
     */
    public void resetRows(boolean clearFirst) {
        if (clearFirst) {
            container.removeAllViews();
        }
        rows = new ArrayList<ViewGroup>();
        subtaskCount = 0;
    }

    /**
     * Runs synchronously on the calling thread and always returns null, so an AsyncTask can return
     * it from doInBackground. The cursor must already be on its first row.
     */
    public Void loadSubtasks() {
        ErrorReporter.logError("fetchSubtasks");
        Cursor table = database.getSubtasksForParent(parentId);
        if (table != null) {
            while (!table.isAfterLast()) {
                String rowId = table.getString(table.getColumnIndex("_id"));
                String name = table.getString(table.getColumnIndex("title"));
                String status = table.getString(table.getColumnIndex("status"));
                String priority = table.getString(table.getColumnIndex("priority"));
                // Null and "deleted" rows are skipped at the top level, and so are their children.
                if (status != null && !status.equals("deleted")) {
                    subtaskCount++;
                    actionListener.onActionArgs(name, status, priority, rowId, 1);
                    // Completed and other non-"newTask" subtasks show no children.
                    if (status.equals("newTask")) {
                        loadChildSubtasks(rowId, 1);
                    }
                }
                table.moveToNext();
            }
            table.close();
        }
        return null;
    }

}
