/*
 * Tracks a goal's depth ("rank") in the goal tree and moves it under a new parent. setGoalId loads
 * the goal's rank and maxRank, which is the deepest rank among the goal and the ids returned by
 * getIdsWithChildren. fitsLimit uses both to check a proposed move. applyRank re-parents the goal,
 * shifts every listed descendant's rank by the same amount, gives them the parent's category and
 * pushes cloud changes. The two-argument constructor leaves rank "" and maxRank 0 until setGoalId
 * is called.
 */
package com.selnevik.egoTimer.Helpers;

import android.database.Cursor;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.EgoTimerDatabase;

public class GoalRank {

    String goalId;
    String rank = "";
    int maxRank = 0;
    EgoTimerDatabase database;
    AppController appController;

    public GoalRank(EgoTimerDatabase database, AppController appController) {
        this.database = database;
        this.appController = appController;
    }

    public GoalRank(String sGoalId, EgoTimerDatabase database, AppController appController) {
        this.database = database;
        this.appController = appController;
        setGoalId(sGoalId);
    }

    /**
     * Returns the proposed rank minus the current one. For example, current "2" and proposed "4"
     * give 2, so every descendant moves two levels deeper.
     */
    private int rankDifference(String sCurrent, String sProposed) {
        int currentRank = 1;
        int proposedRank = 1;
        try {
            currentRank = CommonUtils.parseIntOrZero(sCurrent);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            proposedRank = CommonUtils.parseIntOrZero(sProposed);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return proposedRank - currentRank;
    }

    private String addToRank(String sCurrent, int iDiff) {

        int rankValue = 0;
        rankValue = CommonUtils.parseIntOrZero(sCurrent);

        rankValue += iDiff;
        return Integer.toString(rankValue);
    }

    private void updateRank() {

        rank = database.getGoalRank(goalId);
        maxRank = computeMaxRank(goalId);
    }

    /**
     * Starts from the goal's own rank and raises it to the highest descendant rank found. Only the
     * literal strings "2" through "11" are recognised. For example, own rank 2 with descendants
     * "3" and "5" gives 5.
     */
    private int computeMaxRank(String sParentId) {
        int iMaxRank = 1;
        try {
            iMaxRank = CommonUtils.parseIntOrZero(rank);
        } catch (NumberFormatException e) {
            e.printStackTrace();

        }

        for (String sGoalId : database.getIdsWithChildren(sParentId)) {
            String sRank = database.getGoalRank(sGoalId);
            if (sRank.equals("2") && iMaxRank < 2) {
                iMaxRank = 2;
            } else if (sRank.equals("3") && iMaxRank < 3) {
                iMaxRank = 3;
            } else if (sRank.equals("4") && iMaxRank < 4) {
                iMaxRank = 4;
            } else if (sRank.equals("5") && iMaxRank < 5) {
                iMaxRank = 5;
            } else if (sRank.equals("6") && iMaxRank < 6) {
                iMaxRank = 6;
            } else if (sRank.equals("7") && iMaxRank < 7) {
                iMaxRank = 7;
            } else if (sRank.equals("8") && iMaxRank < 8) {
                iMaxRank = 8;
            } else if (sRank.equals("9") && iMaxRank < 9) {
                iMaxRank = 9;
            } else if (sRank.equals("10") && iMaxRank < 10) {
                iMaxRank = 10;
            } else if (sRank.equals("11") && iMaxRank < 11) {
                iMaxRank = 11;
            }
        }
        return iMaxRank;
    }

    // returns true if max depth limit (=10) isn't reached
    public boolean fitsLimit(String sProposedNextRank) {

        // The result is the depth the deepest descendant would reach after the move. For example,
        // rank 2 with maxRank 4 and a proposed rank 9 gives 9 + 4 - 2 = 11, so the check fails.
        int iProposedRank = CommonUtils.parseIntOrZero(sProposedNextRank);
        int iCurrentRank = CommonUtils.parseIntOrZero(rank);
        int iMaxRank = iProposedRank + maxRank - iCurrentRank;
        return iMaxRank <= 10;
    }

    /**
     * Setting the id reloads rank and maxRank from the database, so call it again after a move to
     * refresh them.
     */
    public void setGoalId(String goalId) {
        this.goalId = goalId;
        updateRank();
    }

    /**
     * The local rank shadows the field. When the parent id matches no row, the defaults "1" and ""
     * apply, so the goal becomes rank 2 with an empty category. The difference is taken against
     * the field's old rank: a rank-3 goal moved under a rank-1 parent becomes rank 2, and a rank-4
     * child becomes rank 3.
     */
    public void applyRank(String sNewParentId) {
        Cursor c = database.getGoalById(sNewParentId);
        String rank = "1";
        String category = "";
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                rank = c.getString(c.getColumnIndex("rank"));
                category = c.getString(c.getColumnIndex("category"));
            }
            c.close();
        }

        String sNewRank = nextRank(rank);
        int iDiff = rankDifference(this.rank, sNewRank);

        database.updateGoalParent(sNewParentId, sNewRank, category, goalId);
        // The moved goal is pushed by id, while the descendants updated below get only the general
        // GOALS push at the end.
        appController.pushCloudChangeForId(goalId, SyncTable.GOALS);

        for (String sSubGoalId : database.getIdsWithChildren(goalId)) {

            String currentRank = database.getGoalRank(sSubGoalId);
            currentRank = addToRank(currentRank, iDiff);
            database.updateGoalRankCategory(sSubGoalId, currentRank, category);
        }
        appController.pushCloudChange(SyncTable.GOALS);
    }

    /**
     * For example, "3" becomes "4".
     */
    public static String nextRank(String sRank) {
        int rankValue = CommonUtils.parseIntOrZero(sRank);

        rankValue++;

        return Integer.toString(rankValue);
    }
}
