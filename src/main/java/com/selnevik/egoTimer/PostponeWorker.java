/*
 * Background step of a postpone: it turns the dialog's progress into a day count, postpones the
 * untapped tasks and posts RefreshRunnable to the UI thread.
 */
package com.selnevik.egoTimer;

class PostponeWorker implements Runnable {
    final PostponeCallback callback;

    PostponeWorker(PostponeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        int postpone = callback.intervalHelper.intervalDays(callback.dialog.getProgress());
        callback.tasks.postponeSelected(postpone);

        callback.tasks.runOnUiThread(new RefreshRunnable(this));
    }
}
