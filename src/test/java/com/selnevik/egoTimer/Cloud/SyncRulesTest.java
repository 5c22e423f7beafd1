package com.selnevik.egoTimer.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.stubs.CloudServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** The rules the sync rests on: the last-sync date, the mapping of local and cloud ids, the retry on an outdated token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class SyncRulesTest {

    static long utcMillis(String date) {
        // Read as UTC. For example, "1970-01-01 00:05:00" gives 300,000.
        return LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @Test
    public void theLastSyncDateIsTheServerTimeLessFiveMinutesAndARejectedTokenEndsTheSession() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "ada@example.org", "secretA");
        long before = System.currentTimeMillis();
        host.runJobs();
        long after = System.currentTimeMillis();
        long last = utcMillis(new AppPrefs(host.app()).getLastCloudSync(true));
        // Stored = server time minus 5 minutes (300,000 ms). The server time lies between before
        // and after, with 1 s of slack each way for the seconds the date drops.
        assertTrue(last >= before - 5 * 60000 - 1000 && last <= after - 5 * 60000 + 1000);

        // A token the server never issued. The sync has to log out: auto sync off and the login
        // email emptied.
        new AppPrefs(host.app()).setCloudToken("a-token-this-server-never-gave");
        // Runs on this thread, not through the queue, so the result can be checked at once.
        new CloudSync(host.app()).startSync();
        AppPrefs prefs = new AppPrefs(host.app());
        assertFalse(prefs.isAutoSyncCloud());
        assertEquals("", prefs.getLoginEmail());
    }

    @Test
    public void localAndCloudIdsAreMappedBothWays() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "bo@example.org", "secretB");
        host.runJobs();
        EgoTimerDatabase db = new EgoTimerDatabase(host.app()).open();
        String goal = Long.toString(db.insertGoal("Run a marathon", "", "myGoals", "Health", 0, 1, 0));
        String task = Long.toString(db.addTask("Buy shoes", "", "Dump", "newTask", 1, "", goal, "", "", "", "", "", false));
        // Only the task is pushed. The goal still has to get a cloud id, because the task names
        // its goal by that id.
        new AppController(host.app()).pushCloudChangeForId(task, CloudSync2.SyncTable.TASKS);
        host.runJobs();

        // uploaded: the rows keep the server's ids, and the task names its goal by the goal's cloud id
        String goalCloudId = db.getCloudId("goals", goal);
        JSONObject cloudTask = CloudServer.rows("bo@example.org", "tasks").get(0);
        assertEquals(db.getCloudId("tasks", task), cloudTask.optString("_id"));
        assertEquals(goalCloudId, cloudTask.optString("assGoalId"));

        // on a new install a goal known only by its cloud id is fetched, and the task points at the local goal
        host.newInstall();
        host.logIn(host.startApp(), "bo@example.org", "secretB");
        // With true, a goal the install does not have is fetched. It runs before the queue, so the
        // goal exists locally when the tasks come.
        String localGoal = new CloudSync2(host.app(), false).resolveGoalCloudId(goalCloudId, true);
        assertEquals("Run a marathon", host.value("SELECT title FROM goals WHERE _id=?", localGoal));
        host.runJobs();
        assertEquals(localGoal, host.value("SELECT assGoalId FROM tasks WHERE title=?", "Buy shoes"));
    }

    @Test
    public void anOutdatedTokenIsRenewedOnceAndARefusedRenewalLogsOut() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "cy@example.org", "secretC");
        host.runJobs();
        SyncJobsTest.addTask(host, "Sell car");
        host.runJobs();
        assertEquals(1, CloudServer.rows("cy@example.org", "tasks").size());

        CloudServer.expireToken("cy@example.org");
        // The deletion meets the outdated token. The token is renewed once and the deletion
        // repeated.
        new AppController(host.app()).deleteFromCloud(SyncJobsTest.taskId(host, "Sell car"), CloudSync2.SyncTable.TASKS);
        host.runJobs();
        assertEquals(0, CloudServer.rows("cy@example.org", "tasks").size());

        // The server does not know this refresh token, so the renewal is refused, the session ends
        // and the upload never happens.
        new AppPrefs(host.app()).setCloudRefreshToken("a-refresh-token-the-server-forgot");
        CloudServer.expireToken("cy@example.org");
        SyncJobsTest.addTask(host, "Buy van");
        host.runJobs();
        assertEquals(0, CloudServer.rows("cy@example.org", "tasks").size());
        assertFalse(new AppPrefs(host.app()).isAutoSyncCloud());
        // The login email is cleared in the config table as well.
        assertEquals("", new EgoTimerDatabase(host.app()).open().getConfigValue("loginEmail"));
    }

    @Test
    public void aPurchaseCountsOnlyWhenTheServerKnowsIt() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "dan@example.org", "secretD");
        host.runJobs();
        AppController app = new AppController(host.app());

        // The server has no purchase "12" yet, so the push changes nothing.
        app.pushPurchaseUpdate("12");
        host.runJobs();
        assertFalse(new EgoTimerDatabase(host.app()).open().hasPurchases());

        // the app's own report of a store purchase is kept by the server but does not make it count
        com.selnevik.egoTimer.billing.PurchaseManager.updatePurchase(host.app(), "21",
                com.selnevik.egoTimer.billing.PurchaseModel.PurchaseState.CANCELED);
        host.runJobs();
        // The app's report is filed under the signed-in email.
        assertEquals("dan@example.org", CloudServer.purchaseReports().get(0).get("email"));
        app.pushPurchaseUpdate("21");
        host.runJobs();
        assertFalse(new EgoTimerDatabase(host.app()).open().hasPurchases());

        // Only once the server holds "12" as PURCHASED does the push make it count, in the
        // database and in the prefs.
        CloudServer.setPurchase("dan@example.org", "12", "PURCHASED");
        app.pushPurchaseUpdate("12");
        host.runJobs();
        assertTrue(new EgoTimerDatabase(host.app()).open().hasPurchases());
        assertTrue(new AppPrefs(host.app()).isPurchased());
    }
}
