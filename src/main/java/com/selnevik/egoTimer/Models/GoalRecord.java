/*
 * Holds one goal row with string defaults. loadFromCursor overwrites those defaults from the
 * database, and compareByDeadline orders goals with deadlines ahead of those without.
 */
package com.selnevik.egoTimer.Models;

import android.database.Cursor;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.CommonUtils;

public class GoalRecord {
	public String goalId = "";
	public String title = "";
	public String parent = "";
	public String category = "";
	public String rank = "1";
	public String deadline = "";
	public String priority = "0";
	public String sortingString = "4";
	public String status = "newGoal";

	/**
	 * goalId is set even when getGoalById returns null; the other fields then keep their defaults.
	 * The cursor is read without moving it, so it must already be on the goal's row.
	 */
	public void loadFromCursor(String goalId, EgoTimerDatabase db) {
		this.goalId = goalId;
		Cursor c = db.getGoalById(goalId);
		if (c != null) {

			title = c.getString(c.getColumnIndex("title"));
			parent = c.getString(c.getColumnIndex("parent"));
			rank = c.getString(c.getColumnIndex("rank"));
			deadline = c.getString(c.getColumnIndex("deadline"));
			priority = c.getString(c.getColumnIndex("priority"));

			category = c.getString(c.getColumnIndex("category"));
			sortingString = c.getString(c.getColumnIndex("sortingString"));
			status = c.getString(c.getColumnIndex("status"));

			c.close();
		}
	}

	/**
	 * A goal with a deadline sorts before one without. Two goals without deadlines compare by
	 * other.title.compareTo(this.title). Two dated goals give 1 when
	 * isParsedDateOnOrAfter(other.deadline, this.deadline, ...) is true and -1 otherwise, never 0.
	 */
	public int compareByDeadline(GoalRecord other) {

		int ok = 0;

		if (!CommonUtils.isNotEmpty(other.deadline)) {
			if (CommonUtils.isNotEmpty(this.deadline)) {
				ok = -1;
			} else {
				ok = other.title.compareTo(this.title);
			}
		} else if (!CommonUtils.isNotEmpty(this.deadline)) {
			ok = 1;
		} else {
			boolean bThisDeadlineNewer = CommonUtils.isParsedDateOnOrAfter(
					other.deadline, this.deadline,
					"yyyy-MM-dd HH:mm:ss");

			if (bThisDeadlineNewer) {
				ok = 1;
			} else {
				ok = -1;
			}
		}

		return ok;
	}

}
