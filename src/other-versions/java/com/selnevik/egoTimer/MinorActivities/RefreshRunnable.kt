/*
 * Runnable that, when run, calls finishAndOpenList on its InactiveTasks.
 */
package com.selnevik.egoTimer.MinorActivities

class RefreshRunnable(private val tasks: InactiveTasks) : Runnable {

    override fun run() {
        tasks.finishAndOpenList()
    }
}
