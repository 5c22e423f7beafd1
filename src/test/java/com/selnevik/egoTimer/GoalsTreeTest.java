package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

    private myGoals openGoals() {
        myGoals screen = (myGoals) host.start(new Intent(host.app(), myGoals.class));
        host.settle();
        return screen;
    }

    /** The first view under root whose tag under the key equals the value. */
    static View tagged(View root, int key, String value) {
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

    /** The row of the goal whose title shows the text. */
    static ViewGroup row(myGoals screen, String title) {
        View root = screen.findViewById(R.id.llContainer);
        return null;
    }

    /** Types the title into the open input row and presses its add button. */
    private void typeNewGoal(myGoals screen, String title) {
        View root = screen.findViewById(R.id.llContainer);
        View add = tagged(root, R.id.viewTagState, "Add");
        ViewGroup ll6 = (ViewGroup) ((View) add.getParent().getParent()).findViewById(50);
        ((EditText) ll6.getChildAt(0)).setText(title);
        add.performClick();
        host.settle();
    }

    @Test
    public void addsAGoalUnderACategoryAndOneUnderIt() {
        goals.db.insertCategory("Health", "goalCategory");
        myGoals screen = openGoals();
        screen.findViewById(2292).performClick();
        typeNewGoal(screen, "Run a marathon");
        String marathon = goals.first("SELECT _id FROM goals WHERE title=?", "Run a marathon");
        assertEquals("1", goals.get("goals", marathon, "rank"));
        assertEquals("Health", goals.get("goals", marathon, "category"));

        screen = openGoals();
        View plus = tagged(screen.findViewById(R.id.llContainer), R.id.viewTagState, "New");
        plus.performClick();
        typeNewGoal(screen, "Run 10 km");
        String tenK = goals.first("SELECT _id FROM goals WHERE title=?", "Run 10 km");
        assertEquals("2", goals.get("goals", tenK, "rank"));
        assertEquals(marathon, goals.get("goals", tenK, "parent"));
    }
}
