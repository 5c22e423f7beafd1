/*
 * Builds an indented, tappable list of goals under a root goal. load walks the goal tree
 * depth-first through loadGoalTree, which reads one level at a time from the database and hands
 * each non-deleted goal, with its indent level, to the ActionListener's onSecondaryAction. That
 * listener is expected to call addGoalRow, which turns the report into a row appended to the
 * container. Rows share the container, the rows list and textColor, so setTextColor only affects
 * rows added after it is called.
 */
package com.selnevik.egoTimer.Edit;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callbacks.ActionListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class GoalEditor {
	
	ViewGroup container;
	String rootId;
    EgoTimerDatabase database;
	Activity activity;

	/**
	 * Set as the view id of every title TextView this class creates.
	 */
	static int TITLE_ID = 192;

	/**
	 * indentStep is the left indent per level and textPadding the gap between icon and title, both
	 * in pixels computed from density.
	 */
	int indentStep;
	int textPadding;

	List<ViewGroup> rows;
	int rowCount = 0;

	int textColor = Color.WHITE;

	ActionListener actionListener;
	ResultListener resultListener;



    public GoalEditor(ViewGroup parent, String rootId, EgoTimerDatabase database, Activity activity,
                      AppController app, float density, ResultListener unusedListener,
                      ActionListener actionListener, ResultListener resultListener) {
		this.container = parent;
		this.rootId = rootId;
		this.database = database;
		this.activity = activity;
		this.textPadding = ViewHelpers.scaleToPixels(density, 5);
		this.indentStep = ViewHelpers.scaleToPixels(density, 10);
		ViewHelpers.scaleToPixels(density, 15);
		this.actionListener = actionListener;
		this.resultListener = resultListener;
		// Clears the container so a new editor starts with no rows.
		resetRows();
	}


	private void resetRows() {
		container.removeAllViews();
		rows = new ArrayList<ViewGroup>();
		rowCount = 0;
	}

	public Void load() {
		return loadGoalTree(rootId, 1, 1); // synchronous
	}

	/**
	 * The textPadding parameter is an indent level, not the pixel field of the same name. It is
	 * raised by one per level, so load's call gives top-level goals level 2. The cursor must
	 * already sit on its first row, because the loop only tests isAfterLast; a null cursor gives
	 * no rows.
	 */
	public Void loadGoalTree(String parentId, int textPadding, int levelLimitCounter) {
		textPadding += 1;
		levelLimitCounter += 1;
		Cursor table = database.getGoalsByParent(parentId);
		if (table != null) {
			while (!table.isAfterLast()) {
				String rowId = table.getString(table.getColumnIndex("_id"));
				String name = table.getString(table.getColumnIndex("title"));
				String status = table.getString(table.getColumnIndex("status"));
				String priority = table.getString(table.getColumnIndex("priority"));
				if (status != null) {
					if (!status.equals("deleted") && levelLimitCounter < 20) {
						// children of a deleted goal are not loaded either
						rowCount++;
						// No view is built here; the listener gets name, status, priority, id and
						// level. Recursing straight after the report places each child directly
						// beneath its parent.
						actionListener.onSecondaryAction(name, status, priority, rowId, textPadding);
						loadGoalTree(rowId, textPadding, 1);
					}
				}
				table.moveToNext();
			}
			table.close();
		}
		return null;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	/**
	 * status and priority must be non-null because both are compared with equals; loadGoalTree
	 * only reports rows with a non-null status. The left padding is level times indentStep, so a
	 * level-2 goal is indented by twice indentStep.
	 */
	public void addGoalRow(final String name, String status, String priority, final String goalId,
			final int textPadding) {
		LinearLayout holder = new LinearLayout(activity);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setPadding(textPadding * indentStep, 0, 0, 0);

		LinearLayout bigRow = new LinearLayout(activity);
		bigRow.setOrientation(LinearLayout.HORIZONTAL);
		bigRow.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams bigRow_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		holder.addView(bigRow, bigRow_lp);

		ImageView goalIcon = new ImageView(activity);
		boolean isLight = Settings.isLightTheme();
		boolean isHighPriority = priority.equals("3");
		if (isLight) {
			if (isHighPriority)
				goalIcon.setImageResource(R.drawable.subgoal_icon_red);
			else
				goalIcon.setImageResource(R.drawable.subgoal_icon_white);
		} else {
			if (isHighPriority)
				goalIcon.setImageResource(R.drawable.icon_goal_small_orange);
			else
				goalIcon.setImageResource(R.drawable.icon_goal_small_grey);
		}

		bigRow.addView(goalIcon);

		final TextView subTasks = new TextView(activity);
		subTasks.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		subTasks.setTextColor(textColor);
		subTasks.setPadding(this.textPadding, 0, 0, 0);
		subTasks.setText(name);
		subTasks.setId(TITLE_ID);

		bigRow.addView(subTasks);

		{
			// Any one of these four counts above zero is enough to give the title an attachment
			// marker.
			int mAttCount = database.countAssNotes(goalId, "goals");
			int mContactCount = database.countContacts(goalId, "goals");
			int mAttachmentCount = database.countAttachments(goalId, "goals");
			int mAssLocationCount = database.countAssLocations(goalId, "goals");
			if (mAttCount > 0 || mContactCount > 0 || mAttachmentCount > 0 || mAssLocationCount > 0) {
				// prepend attachment icon
				SpannableString spanString = new SpannableString("   " + name);
				ImageSpan imgSpan = new ImageSpan(activity, R.drawable.icon_attachment, ImageSpan.ALIGN_BASELINE);
				// The image covers the first two of the three spaces, so "Run" shows as icon,
				// space, "Run".
				spanString.setSpan(imgSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				subTasks.setText(spanString);
			} else {
				subTasks.setText(name);
			}
		}

		// Completed goals are struck through and lose their icon; inactive goals are grayed,
		// overriding textColor.
		if (status.equals("completed")) {
			subTasks.setPaintFlags(subTasks.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			goalIcon.setVisibility(LinearLayout.GONE);
		} else if (status.equals("inactive")) {
			subTasks.setTextColor(Color.LTGRAY);
		}

		LinearLayout.LayoutParams lp_holder = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		container.addView(holder, lp_holder);
		AnimationHelper.fadeIn(holder, 300);
		rows.add(holder);

        // A tap reports only the goal id, and it is ignored when resultListener is null.
        holder.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object obj) {
                if (resultListener != null) resultListener.onResult(goalId);
            }
        }, null, 0, R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
	}

}
