package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The goals tree: adding under a category and under a goal, renaming, reordering, completing, moving. */
@RunWith(RobolectricTestRunner.class)
public class GoalsTreeTest {

    AppHost host;
    GoalRows goals;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        goals = new GoalRows(host.app());
    }

    /**
     * Each call starts a fresh screen, so the tree it shows reflects rows written by earlier steps
     * of the same test.
     */
    private myGoals openGoals() {
        myGoals screen = (myGoals) host.start(new Intent(host.app(), myGoals.class));
        host.settle();
        return screen;
    }

    /** The first view under root whose tag under the key equals the value. */
    static View tagged(View root, int key, String value) {
        // The comparison is called on value, so views without a tag simply don't match; value
        // itself must not be null. The search is depth-first in child order, so the first match
        // wins, and it returns null when nothing matches.
        if (value.equals(root.getTag(key))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tagged(((ViewGroup) root).getChildAt(i), key, value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The title row of the goal (id 49, tagged with the goal's id). */
    static View row(View root, String goalId) {
        // Both the id and the goal's id tag must match; other views tagged with the same goal id
        // are passed over.
        if (root.getId() == 49 && goalId.equals(root.getTag(R.id.viewTagID))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), goalId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the goal's title row and then picks the menu entry by its text; the tap fails on a null
     * row if the goal isn't shown.
     */
    private void menu(myGoals screen, String goalId, String choice) {
        AppHost.tap(row(screen.findViewById(R.id.llContainer), goalId));
        host.settle();
        TaskRows.choose(choice);
        host.settle();
    }

    private myGoals_SelectGoalParent chooseParentFor(String goalId) {
        // The extras name the kind of row ("goals") and the goal being moved; the screen then
        // offers the possible parents.
        myGoals_SelectGoalParent screen = (myGoals_SelectGoalParent) host.start(new Intent(host.app(),
                myGoals_SelectGoalParent.class).putExtra("type", "goals").putExtra("rowId", goalId));
        host.settle();
        return screen;
    }

    /** Types the title into the open input row and presses its add button. */
    private void typeNewGoal(myGoals screen, String title) {
        View root = screen.findViewById(R.id.llContainer);
        View add = tagged(root, R.id.viewTagState, "Add");
        // The text field is the first child of view 50 under the add button's grandparent, so this
        // depends on the input row's nesting.
        ViewGroup ll6 = (ViewGroup) ((View) add.getParent().getParent()).findViewById(50);
        ((EditText) ll6.getChildAt(0)).setText(title);
        add.performClick();
        host.settle();
    }

    @Test
    public void addsAGoalUnderACategoryAndOneUnderIt() {
        goals.db.insertCategory("Health", "goalCategory");
        myGoals screen = openGoals();
        // This click opens the input row that typeNewGoal fills.
        screen.findViewById(2292).performClick();
        typeNewGoal(screen, "Run a marathon");
        String marathon = goals.first("SELECT _id FROM goals WHERE title=?", "Run a marathon");
        // A goal directly under a category gets rank 1; a goal under a rank-1 goal gets rank 2.
        assertEquals("1", goals.get("goals", marathon, "rank"));
        assertEquals("Health", goals.get("goals", marathon, "category"));

        screen = openGoals();
        // The "New" tag is on the first goal's plus button, and the marathon is the only goal
        // shown.
        View plus = tagged(screen.findViewById(R.id.llContainer), R.id.viewTagState, "New");
        plus.performClick();
        typeNewGoal(screen, "Run 10 km");
        String tenK = goals.first("SELECT _id FROM goals WHERE title=?", "Run 10 km");
        assertEquals("2", goals.get("goals", tenK, "rank"));
        assertEquals(marathon, goals.get("goals", tenK, "parent"));
    }

    @Test
    public void renamesACategoryReordersAndCompletesGoals() {
        goals.db.insertCategory("Health", "goalCategory");
        String first = goals.add("Eat vegetables", "Health", 1, "0");
        String second = goals.add("Sleep eight hours", "Health", 1, "0");
        myGoals screen = openGoals();
        menu(screen, second, myGoals.triangleUpText);
        // Both goals start with rank 1 under the same category; moving the second up must give it
        // the smaller sortingString, compared as integers.
        assertTrue(Integer.parseInt(goals.get("goals", second, "sortingString"))
                < Integer.parseInt(goals.get("goals", first, "sortingString")));

        screen = openGoals();
        menu(screen, first, screen.getString(R.string.SetCompleted));
        assertEquals("completed", goals.get("goals", first, "status"));

        screen = openGoals();
        // Tapping the category heading renames it. Its goals follow the new name, and exactly one
        // goalCategory row named Fitness must exist.
        TaskRows.withText(screen.findViewById(R.id.llContainer), "Health").performClick();
        host.settle();
        GoalRows.enter("Fitness");
        host.settle();
        assertEquals("Fitness", goals.get("goals", second, "category"));
        assertEquals("1", goals.first("SELECT COUNT(*) FROM categories WHERE title=? AND type='goalCategory'", "Fitness"));
    }

    @Test
    public void movesAGoalWithItsSubGoalsUnderAnotherGoal() {
        // Parent "0" means the goal sits at the top of its category.
        String career = goals.add("Change career", "Work", 1, "0");
        String course = goals.add("Take a course", "Learning", 1, "0");
        String lesson = goals.add("First lesson", "Learning", 2, course);
        myGoals_SelectGoalParent screen = chooseParentFor(course);
        AppHost.tap(row(screen.findViewById(R.id.llContainer), career));
        host.settle();
        GoalRows.ok();
        assertEquals(career, host.await(career, "SELECT parent FROM goals WHERE _id=?", course));
        // Under the rank-1 career goal the course becomes rank 2, and its lesson shifts from 2 to
        // 3. The lesson also takes the new parent's category, Work.
        assertEquals("2", goals.get("goals", course, "rank"));
        assertEquals("3", goals.get("goals", lesson, "rank"));
        assertEquals("Work", goals.get("goals", lesson, "category"));
    }

    @Test
    public void refusesAParentThatWouldPassTheDepthLimit() {
        String parent = "0";
        // Builds a chain of Level 1 to Level 10; parent ends as the id of the rank-10 goal.
        for (int rank = 1; rank <= 10; rank++) {
            parent = goals.add("Level " + rank, "Deep", rank, parent);
        }
        String course = goals.add("Take a course", "Learning", 1, "0");
        goals.add("First lesson", "Learning", 2, course);
        myGoals_SelectGoalParent screen = chooseParentFor(course);
        // Moving the two-level course subtree under rank 10 would put it at ranks 11 and 12, past
        // the limit. The alert shows and the course keeps parent "0".
        AppHost.tap(row(screen.findViewById(R.id.llContainer), parent));
        host.settle();
        assertNotNull(TaskRows.withText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                screen.getString(R.string.Alert_MaxChildren)));
        assertEquals("0", goals.get("goals", course, "parent"));
    }
}
