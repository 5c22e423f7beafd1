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

import com.android.billingclient.api.BillingClient;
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
import java.util.ArrayList;
import java.util.List;

/** A backup of the database is made, listed, restored and deleted; More, which opened it, works on. */
@RunWith(RobolectricTestRunner.class)
public class BackupsTest {

    /**
     * Each test starts without the database helper an earlier test left behind, as on a fresh
     * install.
     */
    @org.junit.Before
    public void newInstall() {
        AppHost.forgetDatabaseHelper();
    }

    /**
     * Clears the purchase paidBackupScreen records, so the next test runs unpaid.
     */
    @org.junit.After
    public void unpaid() {
        BillingClient.clearForTest();
    }

    /**
     * Settles after the tap so the toast, dialog or list change it posts is there for the next
     * check.
     */
    private static void tap(android.view.View v) {
        AppHost.tap(v);
        new AppHost().settle();
    }

    /**
     * Confirms the dialog shown last; with no dialog open this fails on a null.
     */
    private static void yes() {
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
    }

    /**
     * Counts the rows of "tasks" with exactly this title; a null title column counts as no match.
     */
    private static int tasks(EgoTimerDatabase db, String title) {
        try (Cursor c = db.getAllFromTable("tasks")) {
            int n = 0;
            // An empty table gives 0: moveToFirst fails and isAfterLast is already true.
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
        // More must stay alive behind Backups and still open myLife after the database has been
        // swapped under it.
        ActivityController<More> more = Robolectric.buildActivity(More.class).setup();
        AppHost.tap(more.get().findViewById(R.id.btnRecoverData));
        Backups screen = (Backups) host.open(host.nextStarted());
        // More is paused while Backups is in front, as on a device.
        more.pause();
        AppHost.tap(screen.findViewById(R.id.txtCreateBackup));
        host.settle();
        ((ViewGroup) screen.findViewById(R.id.llHolder)).getChildAt(0).findViewById(R.id.listField1).performClick();
        // A restore asks twice; both answers are OK.
        for (int i = 0; i < 2; i++) {
            AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
            host.settle();
        }
        assertEquals(screen.getString(R.string.RestoreSuccessful), ShadowToast.getTextOfLatestToast());

        // More comes back only after the restore has finished.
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
        // Made before the backup, so the restore must bring it back.
        db.addTask("Before the backup", "", "x", "newTask", 1, "Home", "", "", "", "", "", "", false);
        Backups screen = Robolectric.buildActivity(Backups.class).setup().get();

        tap(screen.findViewById(R.id.txtCreateBackup));
        assertEquals(screen.getString(R.string.BackupSuccessful), ShadowToast.getTextOfLatestToast());
        ViewGroup list = screen.findViewById(R.id.llHolder);
        assertEquals(1, list.getChildCount());

        // Made after the backup, so the restore must remove it.
        db.addTask("After the backup", "", "x", "newTask", 1, "Home", "", "", "", "", "", "", false);
        TextView backup = list.getChildAt(0).findViewById(R.id.listField1);
        backup.performClick();
        yes();
        yes();
        assertEquals(screen.getString(R.string.RestoreSuccessful), ShadowToast.getTextOfLatestToast());
        // A new instance reads the restored file, not the state of the one opened above.
        EgoTimerDatabase restored = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        restored.open();
        assertEquals(1, tasks(restored, "Before the backup"));
        assertEquals(0, tasks(restored, "After the backup"));

        // The restored backup stays listed and can still be deleted.
        list.getChildAt(0).findViewById(R.id.btnDel).performClick();
        yes();
        assertEquals(screen.getString(R.string.FileDeleted), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The names in the backup list, top to bottom.
     */
    private static List<String> rows(Backups screen) {
        ViewGroup list = screen.findViewById(R.id.llHolder);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.listField1)).getText().toString());
        }
        return rows;
    }

    /** The store holds a purchase, which Freemium records, so the backup screen offers to open a document. */
    private static Backups paidBackupScreen(ActivityController<Backups> controller) {
        BillingClient.setOwnedForTest("1", "inapp");
        Robolectric.buildActivity(Freemium.class).setup();
        // Freemium's work must be done before the screen is set up, or the screen is built as
        // unpaid.
        new AppHost().settle();
        return controller.setup().get();
    }

    /**
     * Answers the document picker the screen starts with a file Uri, as if the user had chosen
     * that file.
     */
    private static void pick(Backups screen, File picked) {
        tap(screen.findViewById(R.id.txtOpenRestoreBackup));
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void aPickedFileThatIsNoBackupLeavesTheDataInPlace() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.addTask("Keep me", "", "x", "newTask", 1, "Home", "", "", "", "", "", "", false);
        Backups screen = paidBackupScreen(Robolectric.buildActivity(Backups.class));
        // A plain text file, not a database, so the restore must fail.
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shopping.txt");
        try (FileWriter w = new FileWriter(picked)) {
            w.write("milk, bread, eggs\n");
        }

        pick(screen, picked);
        yes();
        yes();
        // This message is a literal, not a string resource.
        assertEquals("Backup Error", ShadowToast.getTextOfLatestToast());
        EgoTimerDatabase after = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        after.open();
        // The failed restore leaves the existing task in place.
        assertEquals(1, tasks(after, "Keep me"));
    }

    @Test
    public void theScreenReadsTheDatabaseRestoredFromAPickedDocument() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        db.open();
        db.addTask("Before the backup", "", "x", "newTask", 1, "Home", "", "", "", "", "", "", false);
        ActivityController<Backups> controller = Robolectric.buildActivity(Backups.class);
        Backups screen = paidBackupScreen(controller);
        tap(screen.findViewById(R.id.txtCreateBackup));
        // Backups are written under the app's external files dir; the first file there is taken as
        // the backup just made.
        File backup = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "isoTimer/Backups")
                .listFiles()[0];
        db.addTask("After the backup", "", "x", "newTask", 1, "Home", "", "", "", "", "", "", false);

        pick(screen, backup);
        yes();
        yes();
        assertEquals(screen.getString(R.string.RestoreSuccessful), ShadowToast.getTextOfLatestToast());
        // the screen now reads the restored database, as a screen opened afresh does
        controller.pause().resume();
        // The refreshed list must match that of a Backups screen opened from scratch.
        assertEquals(rows(Robolectric.buildActivity(Backups.class).setup().get()), rows(screen));
        EgoTimerDatabase restored = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        restored.open();
        assertEquals(1, tasks(restored, "Before the backup"));
        assertEquals(0, tasks(restored, "After the backup"));
    }
}
