package com.selnevik.egoTimer.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The goal tree's rank rules: the depth limit of a move and the re-ranking of the moved subtree. */
@RunWith(RobolectricTestRunner.class)
public class GoalRankTest {

    EgoTimerDatabase db;
    AppController controller;

    @Before
    public void setUp() {
        // A fresh database helper so that goal ids and ranks start from an empty table.
        com.selnevik.egoTimer.AppHost.forgetDatabaseHelper();
        Application app = RuntimeEnvironment.getApplication();
        db = new EgoTimerDatabase(app);
        db.open();
        controller = new AppController(app, db);
    }

    private String goal(String title, String category, int rank, String parent) {
        // The parent is parsed as an int, and "0" puts the goal at the top level.
        return Long.toString(db.insertGoal(title, "", "myGoals", category, 0, rank, Integer.parseInt(parent)));
    }

    @Test
    public void aMoveFitsWhileTheSubtreeEndsAtRankElevenAtMost() {
        String top = goal("Top", "Work", 1, "0");
        String moved = goal("Moved", "Work", 2, top);
        String child = goal("Child", "Work", 3, moved);
        goal("Grandchild", "Work", 4, child);
        // The moved subtree spans three levels, ranks 2 to 4.
        GoalRank rank = new GoalRank(moved, db, controller);
        // under a parent of rank 8 the subtree ends at rank 11 (9, 10, 11), under rank 9 at 12
        assertTrue(rank.fitsLimit("8"));
        assertFalse(rank.fitsLimit("9"));
        assertEquals("4", GoalRank.nextRank("3"));
        // nextRank adds one to a number; a value that is not a number gives "1".
        assertEquals("1", GoalRank.nextRank("none"));
    }

    @Test
    public void movingShiftsTheSubtreeAndTakesTheParentsCategory() {
        String health = goal("Health", "Health", 1, "0");
        String deep = goal("Deep", "Health", 3, health);
        String career = goal("Career", "Work", 1, "0");
        String course = goal("Course", "Work", 2, career);
        String lesson = goal("Lesson", "Work", 3, course);

        // Deep has rank 3, so the course becomes 4 and the lesson 5, and both take Health from the
        // new parent.
        new GoalRank(course, db, controller).applyRank(deep);
        assertEquals(deep, db.getGoalParent(course));
        assertEquals("4", db.getGoalRank(course));
        assertEquals("5", db.getGoalRank(lesson));
        assertEquals("Health", db.getGoalCategory(lesson));

        // a parent that is no goal puts the goal at rank 2 with no category
        new GoalRank(lesson, db, controller).applyRank("999");
        assertEquals("2", db.getGoalRank(lesson));
        assertEquals("", db.getGoalCategory(lesson));
    }
}
