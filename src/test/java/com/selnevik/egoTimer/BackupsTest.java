package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.MinorActivities.More;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** A backup of the database is made, listed, restored and deleted; More, which opened it, works on. */
@RunWith(RobolectricTestRunner.class)
public class BackupsTest {

    @org.junit.Before
    public void newInstall() {
        AppHost.forgetDatabaseHelper();
    }

    private static void tap(android.view.View v) {
        AppHost.tap(v);
        new AppHost().settle();
    }

    private static void yes() {
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
    }

    private static int tasks(EgoTimerDatabase db, String title) {
        try (Cursor c = db.getAllFromTable("tasks")) {
            int n = 0;
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                n += title.equals(c.getString(c.getColumnIndex("title"))) ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void moreOpensMyLifeAfterARestoreFromIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost host = new AppHost();  // one host: a new one would let go of the database helper the screens share
        ActivityController<More> more = Robolectric.buildActivity(More.class).setup();
        AppHost.tap(more.get().findViewById(R.id.btnRecoverData));
        Backups screen = (Backups) host.open(host.nextStarted());
        more.pause();
        AppHost.tap(screen.findViewById(R.id.txtCreateBackup));
        host.settle();
        ((ViewGroup) screen.findViewById(R.id.llHolder)).getChildAt(0).findViewById(R.id.listField1).performClick();
        for (int i = 0; i < 2; i++) {
            AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
            host.settle();
        }
        assertEquals(screen.getString(R.string.RestoreSuccessful), ShadowToast.getTextOfLatestToast());

        more.resume();
        AppHost.tap(more.get().findViewById(R.id.btnMyLife));
        assertEquals(myLife.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void backUpListRestoreAndDelete() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.addTask("Before the backup", "", "x", "newTask", 1, "Home", "", "", "", "", "", "", false);
        Backups screen = Robolectric.buildActivity(Backups.class).setup().get();

        tap(screen.findViewById(R.id.txtCreateBackup));
        assertEquals(screen.getString(R.string.BackupSuccessful), ShadowToast.getTextOfLatestToast());
        ViewGroup list = screen.findViewById(R.id.llHolder);
        assertEquals(1, list.getChildCount());

        db.addTask("After the backup", "", "x", "newTask", 1, "Home", "", "", "", "", "", "", false);
        TextView backup = list.getChildAt(0).findViewById(R.id.listField1);
        backup.performClick();
        yes();
        yes();
        assertEquals(screen.getString(R.string.RestoreSuccessful), ShadowToast.getTextOfLatestToast());
        EgoTimerDatabase restored = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        restored.open();
        assertEquals(1, tasks(restored, "Before the backup"));
        assertEquals(0, tasks(restored, "After the backup"));

        list.getChildAt(0).findViewById(R.id.btnDel).performClick();
        yes();
        assertEquals(screen.getString(R.string.FileDeleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedFileThatIsNoBackupLeavesTheDataInPlace() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.addTask("Keep me", "", "x", "newTask", 1, "Home", "", "", "", "", "", "", false);
        Backups screen = Robolectric.buildActivity(Backups.class).setup().get();
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shopping.txt");
        try (FileWriter w = new FileWriter(picked)) {
            w.write("milk, bread, eggs\n");
        }

        // the document picker hands back the file the user chose
        screen.onActivityResult(192, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        yes();
        yes();
        assertEquals("Backup Error", ShadowToast.getTextOfLatestToast());
        EgoTimerDatabase after = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        after.open();
        assertEquals(1, tasks(after, "Keep me"));
    }
}
