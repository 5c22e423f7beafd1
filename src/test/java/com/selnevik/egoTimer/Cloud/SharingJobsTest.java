package com.selnevik.egoTimer.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.SideActivities.InviteUser;
import com.selnevik.egoTimer.SideActivities.SharingsLog;
import com.selnevik.egoTimer.stubs.CloudServer;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Sharing a task between two users of the server stand-in, each on their own install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class SharingJobsTest {

    /** The task editor's menu assigns "Plan trip" to bea@example.org through the invite screen; the editor stays open. */
    private static Activity assignPlanTripToBea(CloudHost host) {
        Activity task = host.start(new Intent(host.app(), EditTask.class)
                .putExtra("RowId", SyncJobsTest.taskId(host, "Plan trip")));
        host.settle();
        CloudHost.tap(task.findViewById(R.id.btnMenu));
        host.settle();
        host.pick(host.app().getString(R.string.AssignTask));
        // The assign menu starts InviteUser for a result. Its intent is taken so the screen can be
        // built by hand and its answer fed back.
        ShadowActivity.IntentForResult pickUser = shadowOf(task).getNextStartedActivityForResult();
        Activity invite = Robolectric.buildActivity(InviteUser.class, pickUser.intent).setup().get();
        CloudHost.type(invite, R.id.editTextEmail, "bea@example.org");
        CloudHost.tap(invite.findViewById(R.id.btnSubmit));
        host.settle();
        // Robolectric does not deliver the result between the two screens, so the invite's code
        // and intent are passed back by hand.
        shadowOf(task).callOnActivityResult(pickUser.requestCode, shadowOf(invite).getResultCode(),
                shadowOf(invite).getResultIntent());
        host.confirm();
        return task;
    }

    @Test
    public void aSharedTaskIsAcceptedCommentedAndListedInTheLog() throws Exception {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "bea@example.org", "secret6");
        host.runJobs();

        // Al assigns a task to Bea and writes her a note on it
        host.newInstall();
        host.signUp(host.startApp(), "al@example.org", "secret7");
        host.runJobs();
        SyncJobsTest.addTask(host, "Plan trip");
        host.runJobs();
        Activity task = assignPlanTripToBea(host);
        // The sharing is read from Bea's rows: it is stored under the invitee's account.
        assertEquals("PENDING", CloudServer.rows("bea@example.org", "sharings").get(0).optString("status"));

        // host.tap returns the screen the button starts.
        Activity message = host.tap(task, R.id.btnSendShareMessage);
        CloudHost.type(message, R.id.editTextMessage, "Book the hotel");
        CloudHost.tap(message.findViewById(R.id.btnSend));
        host.settle();

        // Bea accepts on her device, where the calendar asks once the sync has brought the sharing, and reads the log
        host.newInstall();
        host.logIn(host.startApp(), "bea@example.org", "secret6");
        // The first run brings the sharing, which makes the calendar ask. The second run uploads
        // the answer.
        host.runJobs();
        host.confirm();
        host.runJobs();
        assertEquals("ACCEPTED", CloudServer.rows("bea@example.org", "sharings").get(0).optString("status"));

        // A full sync before the log opens, so the log holds the actions of both installs.
        new com.selnevik.egoTimer.AppController(host.app()).startBackgroundCloudSync();
        host.runJobs();
        List<String> log = AppHost.texts(host.start(new Intent(host.app(), SharingsLog.class)));
        String all = String.join("\n", log);
        // The log's whole text is the message, so a failure shows what was listed.
        assertTrue(all, all.contains(host.app().getString(R.string.LogActionShareTask)));
        assertTrue(all, all.contains("Book the hotel"));
        assertTrue(all, all.contains(host.app().getString(R.string.LogActionShareAcceptedTask)));
    }

    @Test
    public void anInviteOnATaskNotYetUploadedIsSentLaterWithItsMail() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "al@example.org", "secret7");
        host.runJobs();
        SyncJobsTest.addTask(host, "Plan trip"); // the assignment comes before the task is uploaded
        assignPlanTripToBea(host);
        // No sharing reaches the server while the task is only local.
        assertEquals(0, CloudServer.rows(null, "sharings").size());
        // This uploads the task. The invite still waits for its retry alarm.
        host.runJobs();

        // the retry alarm goes off: the system starts the service with the alarm's intent
        android.app.AlarmManager am = (android.app.AlarmManager) host.app().getSystemService(android.content.Context.ALARM_SERVICE);
        Intent retry = null;
        // The last alarm that carries the extra wins. If none carries it, retry stays null and the
        // service is built without an intent.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            if (i.hasExtra("STR_HANDLE_SHARINGS_CACHE")) {
                retry = i;
            }
        }
        // Flags 0 and start id 1, as for a first start by the system.
        Robolectric.buildService(BackgroundSyncService.class, retry).create().startCommand(0, 1);
        host.runJobs();

        assertEquals(1, CloudServer.rows(null, "sharings").size());
        // Exactly one mail: the retried invite is sent once.
        assertEquals(List.of("invitation to bea@example.org from al@example.org"), CloudServer.mails());
    }
}
