package com.orange.fr.cloudorange.common.activities;

/**
 * Wraps finishDelayed() so the delayed finish can be queued as a Runnable.
 */
class BaseActivityRefreshRunnable implements Runnable {

    final private BaseActivity activity;

    BaseActivityRefreshRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.finishDelayed();
    }
}
