package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start my day: choose focus, tasks for the focus goals, brain dump, go through the tasks. */
@RunWith(RobolectricTestRunner.class)
public class StartMyDayTest {

    AppHost host;
    GoalRows goals;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        goals = new GoalRows(host.app());
    }

    /**
     * Takes the screen the previous one started, checks its class, then starts it and lets it
     * settle.
     */
    private Activity next(Class<?> expected) {
        Intent started = host.nextStarted();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Activity screen = host.start(started);
        host.settle();
        return screen;
    }

    /**
     * Steps 2 and 3 share the task field and add button ids, so one helper types into both.
     */
    private void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.TextEnterTask)).setText(text);
        screen.findViewById(R.id.buttonAdd).performClick();
        host.settle();
    }

    @Test
    public void goesThroughTheFourStepsAndLeavesTasks() {
        String marathon = goals.add("Run a marathon", "Health", 1, "0");
        Activity step1 = host.start(new Intent(host.app(), Step1_myFocus.class));
        host.settle();
        // Clicking the goal's row makes it a focus goal, which shows as priority "3".
        GoalsTreeTest.row(step1.findViewById(R.id.llContainer), marathon).performClick();
        assertEquals("3", goals.get("goals", marathon, "priority"));
        AppHost.tap(step1.findViewById(R.id.btnNext));
        host.settle();

        Activity step2 = next(Step2_gtFocus.class);
        type(step2, "Buy running shoes");
        // A task added in step 2 is tied to the focus goal.
        assertEquals(marathon, goals.first("SELECT assGoalId FROM tasks WHERE title=?", "Buy running shoes"));
        AppHost.tap(step2.findViewById(R.id.btnNext));
        host.settle();

        Activity step3 = next(Step3_Dump.class);
        type(step3, "Water the plants");
        step3.findViewById(R.id.btnNext).performClick();
        host.settle();

        Activity step4 = next(Step4_gtTasks.class);
        String dumped = goals.first("SELECT _id FROM tasks WHERE title=?", "Water the plants");
        // Two tasks exist by now, the one from step 2 and the dumped one, and the first is shown.
        assertEquals("1 / 2", ((android.widget.TextView) step4.findViewById(R.id.txtGTNumber)).getText().toString());
        // Each Do tap moves on to the next task. The loop ends when no task box is left or the
        // screen finishes.
        while (step4.findViewById(R.id.rlContainer) != null && !step4.isFinishing()) {
            AppHost.tap(((GTTasks) step4).topBox.findViewById(R.id.btnDo));
            host.settle();
        }
        // Doing the dumped task here leaves it a new task for the to-do list.
        assertEquals("newTask", goals.get("tasks", dumped, "status"));
        assertEquals(ToDoList.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void withNoGoalsTheFirstStepLeadsToTheGoalFinder() {
        Activity step1 = host.start(new Intent(host.app(), Step1_myFocus.class));
        host.settle();
        AppHost.tap(step1.findViewById(R.id.btnNext));
        host.settle();

        Activity finder = next(MyGoalFinder.class);
        ((EditText) finder.findViewById(R.id.editTextAddGoal)).setText("Learn Spanish");
        finder.findViewById(R.id.btnAddGoalFinder).performClick();
        host.settle();
        // The first goal added through the finder gets rank 1.
        assertEquals("1", goals.get("goals", goals.first("SELECT _id FROM goals WHERE title=?", "Learn Spanish"), "rank"));
    }

    @Test
    public void leavingTheGoalFinderWithNoGoalsDoesNotOpenItAgain() {
        // With no goals, step 1 opens the goal finder on its own, without a tap.
        host.start(new Intent(host.app(), Step1_myFocus.class));
        host.settle();
        Activity finder = next(MyGoalFinder.class);
        AppHost.tap(finder.findViewById(R.id.btnNext));
        host.settle();

        Activity step1 = next(Step1_myFocus.class);
        // Back on step 1 with still no goals, the finder is not started a second time and step 1
        // closes.
        assertNull(host.nextStarted());
        assertTrue(step1.isFinishing());
    }
}
