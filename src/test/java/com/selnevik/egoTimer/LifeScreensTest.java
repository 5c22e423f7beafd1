/*
 * Exercises the goal finder, spare time, My Life with its bullet and seek-bar templates, and the
 * suggestion lists under Robolectric. Each test starts the stubs and a fresh AppHost, opens
 * screens through the host, and reads the outcome back with GoalRows queries against the app
 * database. open() settles pending work after starting a screen, so views and database writes are
 * in place before any assertion. Several tests drive an ActivityController by hand to pause and
 * resume a screen around a result or a launch text.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.EditText;

import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.SideActivities.Suggestions;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The goal finder, spare time, my life with its bullet and life-area templates, and suggestions. */
@RunWith(RobolectricTestRunner.class)
public class LifeScreensTest {

    AppHost host;
    GoalRows goals;

    @Before
    public void setUp() {
        // Stubs are started before the host is built, and GoalRows is bound to that host's
        // application and its database.
        AppHost.startStubs();
        host = new AppHost();
        goals = new GoalRows(host.app());
    }

    /**
     * Starts the screen and then lets queued work run, so its views are filled before the caller
     * looks at them.
     */
    private Activity open(Intent intent) {
        Activity screen = host.start(intent);
        host.settle();
        return screen;
    }

    @Test
    public void goalFinderSavesAGoalAndChopsItIntoSteps() {
        Activity finder = open(new Intent(host.app(), MyGoalFinder.class).putExtra("origin", "myLife"));
        ((EditText) finder.findViewById(R.id.editTextAddGoal)).setText("Write a book");
        finder.findViewById(R.id.btnAddGoalFinder).performClick();
        host.settle();
        String book = goals.first("SELECT _id FROM goals WHERE title=?", "Write a book");
        // The first goal added on an empty list gets rank 1.
        assertEquals("1", goals.get("goals", book, "rank"));

        ((EditText) finder.findViewById(R.id.editTextGoalChopper)).setText("Outline the chapters");
        AppHost.tap(finder.findViewById(R.id.btnAddGoalChopper));
        host.settle();
        // A step cut from a goal is stored as another goal row whose parent column holds the
        // book's id.
        assertEquals(book, goals.first("SELECT parent FROM goals WHERE title=?", "Outline the chapters"));
    }

    @Test
    public void goalFinderWithoutAnOriginClosesWithoutACrash() {
        // Without an origin extra the finder must end itself during startup rather than throw.
        assertTrue(open(new Intent(host.app(), MyGoalFinder.class)).isFinishing());
    }

    @Test
    public void goalFinderKeepsTheGoalTheEditorReturns() {
        goals.add("Learn Spanish", "Health", 1, "0");
        // setup() takes the screen through create, start and resume, and the controller is kept so
        // the test can pause it later.
        ActivityController<MyGoalFinder> screen = Robolectric.buildActivity(MyGoalFinder.class,
                new Intent(host.app(), MyGoalFinder.class).putExtra("origin", "myLife")).setup();
        MyGoalFinder finder = screen.get();
        ((EditText) finder.findViewById(R.id.editTextAddGoal)).setText("Write a book");
        finder.findViewById(R.id.btnAddGoalFinder).performClick();
        host.settle();
        String book = goals.first("SELECT _id FROM goals WHERE title=?", "Write a book");
        // Tapping the edit icon starts the goal editor; that intent is handed back below as the
        // one being answered.
        AppHost.tap(finder.findViewById(R.id.imgEditGoalInChopper));

        // The result is delivered while paused and followed by a resume, as when returning from
        // another activity; currentRowId must then be the returned row id.
        screen.pause();
        shadowOf(finder).receiveResult(shadowOf(finder).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("for_goalchopper_rowid", book).putExtra("for_goalchopper_title", "Write a book"));
        screen.resume();
        assertEquals(book, finder.currentRowId);
    }

    @Test
    public void goalFinderMakesOneDraftFromALaunchTextAcrossResumes() {
        // The launch text arrives in the "text" extra; the extra pause and resume check that a
        // second draft is not made.
        ActivityController<MyGoalFinder> screen = Robolectric.buildActivity(MyGoalFinder.class,
                new Intent(host.app(), MyGoalFinder.class).putExtra("origin", "myLife").putExtra("text", "Write a book"))
                .setup();
        screen.pause();
        screen.resume();
        assertEquals("1", goals.first("SELECT COUNT(*) FROM goals WHERE goaltype='draft1'"));
    }

    @Test
    public void addsAndDeletesSpareTimeActivities() {
        Activity spare = open(new Intent(host.app(), MySpareTime.class).putExtra("origin", "myLife"));
        ((EditText) spare.findViewById(R.id.myEditText)).setText("Play the guitar");
        AppHost.tap(spare.findViewById(R.id.btnAddSpareTime));
        host.settle();
        String id = goals.first("SELECT _id FROM sparetime WHERE title=?", "Play the guitar");
        // A new spare-time activity is stored with status "newSpareTime".
        assertEquals("newSpareTime", goals.get("sparetime", id, "status"));

        android.view.ViewGroup list = spare.findViewById(R.id.llList1);
        ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        host.settle();
        assertEquals("deleted", goals.get("sparetime", id, "status"));
    }

    @Test
    public void myLifeOpensABulletTemplateAndAddsItsItemsAsGoalTaskAndNote() {
        // The bullet and its entry are stored under the device's database language so the screens
        // query the same language.
        String lang = new DeviceUtils(host.app()).getDatabaseLanguage();
        goals.db.insertBullet("Fitness", "1", lang, "", "myBody", "", "li");
        // An entry of kind "li", a list whose items can be added, belonging to the "Fitness"
        // bullet.
        goals.db.saveBulletEntry("11", lang, "My sports", "", "What do you do?", "", "", "", "", "", "", "", "li",
                "Fitness", "");
        Activity life = open(new Intent(host.app(), myLife.class));
        AppHost.tap(life.findViewById(R.id.btnBody));
        host.settle();
        // The body button starts the bullet list; clicking the parent of the "Fitness" text opens
        // that bullet's template.
        Activity bullets = open(host.nextStarted());
        ((android.view.View) TaskRows.withText(bullets.findViewById(R.id.llContainer), "Fitness").getParent()).performClick();
        host.settle();
        Activity template = open(host.nextStarted());

        String[] kinds = { "Goal", "Task", "Note" };
        // Each pass adds one item and picks where it goes, so "Swim Goal", "Swim Task" and "Swim
        // Note" land in three different tables.
        for (String kind : kinds) {
            ((EditText) template.findViewById(R.id.editTextAddGoal)).setText("Swim " + kind);
            AppHost.tap(template.findViewById(R.id.btnAddTemplateList));
            host.settle();
            TaskRows.choose(kind);
            host.settle();
        }
        assertEquals("Swim Goal", goals.first("SELECT title FROM goals WHERE title LIKE 'Swim%'"));
        assertEquals("Swim Task", goals.first("SELECT title FROM tasks WHERE title LIKE 'Swim%'"));
        assertEquals("Swim Note", goals.first("SELECT title FROM notes WHERE title LIKE 'Swim%'"));
        // No item called "Swim Nothing" was ever added, so the lookup must find no view.
        assertEquals(null, TaskRows.withText(template.findViewById(R.id.llListContainer), "Swim Nothing"));
    }

    @Test
    public void aSeekBarTemplateShowsItsLastLabelAtTheFarEnd() {
        String lang = new DeviceUtils(host.app()).getDatabaseLanguage();
        // Kind "sb" is a seek-bar entry; the "5" goes with five labels split at "/", from "Not at
        // all" to "Very".
        goals.db.saveBulletEntry("12", lang, "", "", "", "", "How fit are you?", "", "", "", "5",
                "Not at all/A little/Somewhat/Quite/Very", "sb", "Fitness", "");
        Activity template = open(new Intent(host.app(), templateMyLife.class).putExtra("bullet", "Fitness")
                .putExtra("origin", "myLife"));
        android.widget.SeekBar bar = template.findViewById(R.id.seekBar);
        // Moving the bar to its maximum must show the last label, "Very".
        bar.setProgress(bar.getMax());
        assertEquals("Very", ((android.widget.TextView) template.findViewById(R.id.txtProgressBar)).getText().toString());
    }

    @Test
    public void spareTimeSuggestionsShowTheSpecialInterestsOfANewInstall() {
        Activity spare = open(new Intent(host.app(), MySpareTime.class).putExtra("origin", "myLife"));
        AppHost.tap(spare.findViewById(R.id.btnSuggestions));
        // The suggestions button starts a list screen; btn3 picks a category that a new install is
        // expected to fill with 6 entries.
        ListActivity list = (ListActivity) host.open(host.nextStarted());
        host.settle();
        list.findViewById(R.id.btn3).performClick();
        host.settle();
        assertEquals(6, list.getListAdapter().getCount());
    }

    @Test
    public void suggestionsFillTheList() {
        goals.db.saveSuggestion("Learn to dance", "1", "eng", "", "myGoalFinder", "Do", "new");
        goals.db.saveSuggestion("Visit Japan", "2", "eng", "", "myGoalFinder", "Do", "new");
        ListActivity list = (ListActivity) open(new Intent(host.app(), Suggestions.class)
                .putExtra("suggestionsParent", "myGoalFinder"));
        // Two "Do" suggestions are saved for myGoalFinder, and the list must show exactly as many
        // rows as the table holds for that parent and category.
        assertEquals(goals.first("SELECT COUNT(*) FROM suggestions WHERE parentid='myGoalFinder' AND category='Do'"),
                Integer.toString(list.getListAdapter().getCount()));
    }
}
