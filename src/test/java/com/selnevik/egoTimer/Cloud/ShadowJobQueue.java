package com.selnevik.egoTimer.Cloud;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's job queue for the app's JobIntentServices: Robolectric records an enqueued job
 * but drops its work; this keeps each work item and runAll() hands it to its service's
 * onHandleWork, as the system does, until none is left.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Shared by every shadow instance and kept across installs of one run, so clear() has to empty
     * it when an install starts. Each entry is the service's component, then the work's intent.
     */
    private static final List<Object[]> queue = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queue) {
            // Appended at the tail, so runAll() hands the work out in the order it was enqueued.
            queue.add(new Object[]{job.getService(), work.getIntent()});
        }
        // The stock shadow still records the job and supplies the return value.
        return super.enqueue(job, work);
    }

    /** The services of the waiting work, in order. */
    public static List<String> pending() {
        List<String> l = new ArrayList<>();
        synchronized (queue) {
            for (Object[] w : queue) {
                // getShortClassName drops the package only when the class sits in the component's
                // package; otherwise it is the full class name.
                l.add(((ComponentName) w[0]).getShortClassName());
            }
        }
        return l;
    }

    /**
     * A new process of the app: no work waits, and JobIntentService forgets the enqueuers it keeps
     * per service in a static map. Those hold the JobScheduler of the app they were made for, with
     * the shadow of the test that made it: one left by a test without this shadow fails here (its
     * Robolectric shadow is no ShadowJobQueue), and one of an earlier app would take the work past
     * this queue.
     */
    public static void clear() {
        synchronized (queue) {
            queue.clear();
        }
        try {
            Field lock = JobIntentService.class.getDeclaredField("sLock");
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            lock.setAccessible(true);
            enqueuers.setAccessible(true);
            // Held on JobIntentService's own lock, so an enqueue cannot put an enqueuer back while
            // the map is cleared.
            synchronized (lock.get(null)) {
                ((Map<?, ?>) enqueuers.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            // A renamed private field in the library fails here instead of leaving old enqueuers
            // in place.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the waiting work and the work it queues; returns how many items ran. */
    @SuppressWarnings("unchecked")
    public static int runAll() {
        int n = 0;
        while (true) {
            Object[] w;
            synchronized (queue) {
                // Checked again after every item, so work queued by a handler also runs in this
                // call. A handler that always queues more never lets this return.
                if (queue.isEmpty()) {
                    return n;
                }
                // Removed before it runs, so an item whose handler throws is gone and the next
                // runAll() does not retry it.
                w = queue.remove(0);
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(((ComponentName) w[0]).getClassName());
                // create() runs onCreate first, as the system does. The work then runs on the
                // test's thread, not on a worker thread.
                ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
                // getDeclaredMethod finds only a method declared on the service class itself. An
                // inherited onHandleWork throws NoSuchMethodException here.
                Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                // An exception in the handler arrives wrapped in InvocationTargetException and
                // leaves as IllegalStateException.
                handle.invoke(controller.get(), (Intent) w[1]);
                controller.destroy();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Counted only once the handler has returned.
            n++;
        }
    }
}
