/*
 * Runs on the UI thread after a postpone to sync and return to the to-do list through
 * finishCleanup.
 */
package com.selnevik.egoTimer;

class RefreshRunnable implements Runnable {
    final PostponeWorker worker;

    RefreshRunnable(PostponeWorker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.callback.tasks.finishCleanup();
    }
}
