/*
 * Click handler that records a terms-agree tracking event and then starts a CguAcceptTask through
 * the shared AsyncTaskManager. The task gets the activity's manageLoadingDialog and fromAuthent
 * flags, along with a true flag.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.login.CguAcceptTask;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager.TaskUniqueness;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class CguLegalSyncListener implements View.OnClickListener {

    final private CGUOrLegalInformationActivity activity;

    CguLegalSyncListener(CGUOrLegalInformationActivity activity)  {
        this.activity = activity;
    }

    public void onClick(View v) {
        // Tracking is recorded on every click, before and independently of whether the task
        // manager goes on to run the task.
        TrackingManager.getInstance().trackTermsAgree();

        //Create an asynchronous task to accept the CGUs
        CguAcceptTask cguAcceptTask = new CguAcceptTask(this.activity, this.activity.manageLoadingDialog, this.activity.fromAuthent, true);

        //Execute the async task only once
        AsyncTaskManager.getInstance().execute(cguAcceptTask, TaskUniqueness.unique_keep_new);
    }
}
