/*
 * Tests of the app's Google Drive work under Robolectric, against a stub Google server and a
 * GoogleHost fixture. Each test first seeds state: the chosen account, database rows, text files
 * in private storage or stub Drive entries. It then starts the upload service with intent extras
 * or builds the chooser activity, and waits through host.waitFor for a condition to hold. Last, it
 * checks the stub server's files and content, the gDriveID columns, the wake lock count or the
 * chooser's result. The file, click and row helpers are shared by the tests below them.
 */
package com.selnevik.egoTimer.Sync;

import static com.selnevik.egoTimer.Sync.GoogleHost.EMAIL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ListView;

import com.selnevik.egoTimer.Cloud.GoogleDriveUploadService;
import com.selnevik.egoTimer.Cloud.ShadowJobQueue;
import com.selnevik.egoTimer.Cloud.WakefulIntentService;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.FileChooser.GoogleDrive.DriveFileChooserActivity;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.SideActivities.SelectGoogleDrive;
import com.selnevik.egoTimer.stubs.GoogleServer;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Google Drive: an attachment uploaded with its Drive id kept, and a Drive file picked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class GoogleDriveJobsTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own fixture.
     */
    final GoogleHost host = new GoogleHost();

    @Test
    public void anAttachmentIsUploadedToTheChosenDriveAccountAndKeepsItsDriveId() throws Exception {
        SelectGoogleDrive choice = Robolectric.buildActivity(SelectGoogleDrive.class).setup().get();
        // Tapping the first account row must store that account, which the next line checks
        // against EMAIL.
        choice.<android.view.ViewGroup>findViewById(R.id.llAccounts).getChildAt(0).performClick();
        assertEquals(EMAIL, new AppPrefs(host.app()).getGoogleDriveAccount());

        File file = new File(host.app().getFilesDir(), "minutes.txt");
        Files.write(file.toPath(), "Minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        // The long row id is turned into a string because both the intent extra and the query
        // binding below take strings.
        String id = Long.toString(new EgoTimerDatabase(host.app()).open()
                .insertAttachment("minutes.txt", "", file.getPath(), "7", "tasks", "text/plain"));

        // The upload runs apart from the test thread, so the result is polled for below rather
        // than read at once.
        Robolectric.buildService(GoogleDriveUploadService.class, new Intent().putExtra("uploadFile", file.getPath())
                .putExtra("uploadType", "Attachments").putExtra("att_associatedRowId", id)).create().startCommand(0, 1);
        host.waitFor("the Drive id", () -> host.value("SELECT gDriveID FROM ass_attachments WHERE _id=?", id) != null);

        String driveId = host.value("SELECT gDriveID FROM ass_attachments WHERE _id=?", id);
        // get(0) holds only while this upload is the sole file of the stub account.
        assertEquals("minutes.txt", GoogleServer.driveFiles(EMAIL).get(0).optString("name"));
        assertArrayEquals("Minutes of the meeting".getBytes(StandardCharsets.UTF_8), GoogleServer.driveContent(EMAIL, driveId));
    }

    /** A file of the app's private storage holding text. */
    String file(String name, String text) throws Exception {
        File f = new File(host.app().getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void filesNotYetOnDriveAreUploadedAndOthersAreLeft() throws Exception {
        EgoTimerDatabase db = new EgoTimerDatabase(host.app()).open();
        // The five rows cover each case: pending, already on Drive, deleted, a drawing note with a
        // file and a text note without one.
        String pending = Long.toString(db.insertAttachment("a.txt", "", file("a.txt", "A"), "7", "tasks", "text/plain"));
        String onDrive = Long.toString(db.insertAttachment("b.txt", "", file("b.txt", "B"), "7", "tasks", "text/plain"));
        db.updateAttachmentDriveId(onDrive, "drive-b");
        String deleted = Long.toString(db.insertAttachment("c.txt", "", file("c.txt", "C"), "7", "tasks", "text/plain"));
        db.deleteAttachment(deleted);
        String drawing = db.addAssNote("Sketch", "", "7", "tasks", file("sketch.png", "S"), "drawing", "", false);
        String text = db.addAssNote("Just words", "", "7", "tasks", "", "notetype_text", "", false);

        Robolectric.buildService(GoogleDriveUploadService.class, new Intent().putExtra("uploadfilesnotuploaded", true))
                .create().startCommand(0, 1);
        // Only the drawing note's id is waited for; the other rows are checked after it is set.
        host.waitFor("the uploads", () -> host.value("SELECT gDriveID FROM ass_notes WHERE _id=?", drawing) != null);

        assertArrayEquals("A".getBytes(StandardCharsets.UTF_8), GoogleServer.driveContent(EMAIL,
                host.value("SELECT gDriveID FROM ass_attachments WHERE _id=?", pending)));
        assertArrayEquals("S".getBytes(StandardCharsets.UTF_8), GoogleServer.driveContent(EMAIL,
                host.value("SELECT gDriveID FROM ass_notes WHERE _id=?", drawing)));
        assertEquals("drive-b", host.value("SELECT gDriveID FROM ass_attachments WHERE _id=?", onDrive));
        assertEquals(null, host.value("SELECT gDriveID FROM ass_attachments WHERE _id=?", deleted));
        assertEquals(null, host.value("SELECT gDriveID FROM ass_notes WHERE _id=?", text));
        // Two files, a.txt and the sketch: b.txt keeps its id, c.txt was deleted and the text note
        // has no file.
        assertEquals(2, GoogleServer.driveFiles(EMAIL).size());
    }

    /** Two uploads started one after the other: each holds the device awake until its own work ends. */
    @Test
    public void eachStartedUploadHoldsTheWakeLock() throws Exception {
        ServiceController<GoogleDriveUploadService> service = Robolectric.buildService(GoogleDriveUploadService.class,
                new Intent().putExtra("uploadFile", file("a.txt", "A"))).create();
        service.startCommand(0, 1);
        // The field is static, so get(null) below reads it with no service instance.
        java.lang.reflect.Field shared = WakefulIntentService.class.getDeclaredField("wakeLock"); // the process-wide lock
        shared.setAccessible(true);
        PowerManager.WakeLock lock = (PowerManager.WakeLock) shared.get(null);
        // The count after the first start is the baseline, so the check below does not depend on
        // how often earlier code took the lock.
        int taken = shadowOf(lock).getTimesHeld();
        service.withIntent(new Intent().putExtra("uploadFile", file("b.txt", "B"))).startCommand(0, 2);
        host.waitFor("both uploads", () -> GoogleServer.driveFiles(EMAIL).size() == 2);

        // One more hold than the baseline shows the second start took the lock again rather than
        // reusing the first hold.
        assertEquals(taken + 1, shadowOf(lock).getTimesHeld()); // the second start took its own count
        // The lock must come free once both uploads end.
        host.waitFor("the work's end", () -> !lock.isHeld());
    }

    @Test
    public void aDriveFileIsPickedFromItsFolder() {
        // The returned folder id becomes the parent of plan.pdf below, while notes.txt stays at
        // the root.
        String folder = GoogleServer.addDriveFile(EMAIL, "root", "Plans", "application/vnd.google-apps.folder", null);
        GoogleServer.addDriveFile(EMAIL, "root", "notes.txt", "text/plain", new byte[0]);
        String plan = GoogleServer.addDriveFile(EMAIL, folder, "plan.pdf", "application/pdf", new byte[0]);

        DriveFileChooserActivity chooser = Robolectric.buildActivity(DriveFileChooserActivity.class).setup().get();
        // The folder row's label ends in a slash, which row matches exactly.
        click(chooser, "Plans/");
        click(chooser, "plan.pdf");

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(plan, result.getStringExtra("gDriveID"));
        assertEquals("plan.pdf", result.getStringExtra("googleDriveFilename"));
    }

    /** Waits for the folder shown, then taps its row that reads name. */
    void click(DriveFileChooserActivity chooser, String name) {
        // row returns -1 until the list has an adapter holding the label, so this waits until the
        // folder has loaded.
        host.waitFor("the row " + name, () -> row(chooser, name) >= 0);
        ListView list = chooser.findViewById(android.R.id.list);
        // The index is looked up again in case the list changed during the wait; the view is null
        // and the id 0.
        list.performItemClick(null, row(chooser, name), 0);
        host.settle();
    }

    static int row(DriveFileChooserActivity chooser, String name) {
        ListView list = chooser.findViewById(android.R.id.list);
        // The null checks let this be polled before the list or its adapter exists; items are
        // matched to name with equals.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }
}
