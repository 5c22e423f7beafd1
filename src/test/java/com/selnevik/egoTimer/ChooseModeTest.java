package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mode chooser stores the chosen mode and goes on to the task list. */
@RunWith(RobolectricTestRunner.class)
public class ChooseModeTest {

    @Test
    public void storesSimpleOrExtendedModeAndOpensTheTaskList() {
        AppHost.startStubs();
        AppHost host = new AppHost();

        Activity chooser = host.start(new Intent(host.app(), ChooseMode.class));
        // The simple radio is tapped before Start, so SIMPLE is stored.
        chooser.findViewById(R.id.radioSimple).performClick();
        chooser.findViewById(R.id.btnStart).performClick();
        assertEquals("SIMPLE", host.app().getSharedPreferences("MyPrefs", 0).getString("MODE", ""));
        assertEquals(ToDoList.class.getName(), host.nextStarted().getComponent().getClassName());

        // A second chooser with no radio tapped stores EXTENDED, the default.
        chooser = host.start(new Intent(host.app(), ChooseMode.class));
        chooser.findViewById(R.id.btnStart).performClick();
        assertEquals("EXTENDED", host.app().getSharedPreferences("MyPrefs", 0).getString("MODE", ""));
    }
}
