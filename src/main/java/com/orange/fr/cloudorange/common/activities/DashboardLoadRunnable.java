/*
 * Reloads dashboard data. It sets canRetryLastContent and then queues the activity's
 * AsyncCheckMyDiskFolder and AsyncRefreshQuota tasks through AsyncTaskManager, each with
 * unique_keep_new uniqueness.
 */
package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager.TaskUniqueness;

class DashboardLoadRunnable implements Runnable {

    final private DashboardActivity activity;

    DashboardLoadRunnable(DashboardActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.canRetryLastContent = true;
        // activity.new is needed because both tasks are inner classes of DashboardActivity.
        AsyncTaskManager.getInstance().execute(activity.new AsyncCheckMyDiskFolder(activity), TaskUniqueness.unique_keep_new);
        AsyncTaskManager.getInstance().execute(activity.new AsyncRefreshQuota(activity), TaskUniqueness.unique_keep_new);
    }
}
