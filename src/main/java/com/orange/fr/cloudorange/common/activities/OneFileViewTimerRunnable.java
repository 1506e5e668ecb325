/*
 * Hides the viewer's bars, reaching the activity through the timer task that created it.
 */
package com.orange.fr.cloudorange.common.activities;

class OneFileViewTimerRunnable implements Runnable {
    final OneFileViewTimerTask task;

    OneFileViewTimerRunnable(OneFileViewTimerTask task) {
        this.task = task;
    }

    public void run() {
        task.activity.hideBars();
    }
}
