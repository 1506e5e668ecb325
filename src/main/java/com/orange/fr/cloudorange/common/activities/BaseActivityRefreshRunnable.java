package com.orange.fr.cloudorange.common.activities;

/**
 * Wraps refreshUi() so the refresh can be queued as a Runnable.
 */
class BaseActivityRefreshRunnable implements Runnable {

    final private BaseActivity activity;

    BaseActivityRefreshRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.refreshUi();
    }
}
