/*
 * Click handler that starts a MobileAuthTask for the discover activity through AsyncTaskManager,
 * with unique_keep_new uniqueness.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.login.MobileAuthTask;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;

class DiscoverAddListener implements View.OnClickListener{

    final private DiscoverActivity activity;

    DiscoverAddListener(DiscoverActivity activity)  {
        this.activity = activity;
    }

    public void onClick(View v) {
        // null is passed where the journey sync listener passes RedirectError.None.
        MobileAuthTask task = new MobileAuthTask(activity, null);
        // The (Void) null cast passes one null task parameter through execute's varargs.
        AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_new, (Void) null);

    }
}
