/*
 * Click handler that starts a MobileAuthTask for the journey screen with RedirectError.None. The
 * task is queued through AsyncTaskManager under unique_keep_new, with a single null Void
 * parameter.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.login.MobileAuthTask;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager.TaskUniqueness;

class UserJourneySimpleSyncListener implements View.OnClickListener {

    final private UserJourneySimpleActivity activity;

    UserJourneySimpleSyncListener(UserJourneySimpleActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        MobileAuthTask task = new MobileAuthTask(this.activity, RedirectError.None);
        // Unlike the cancel and next listeners, this one does not finish the activity, so the
        // screen stays open.
        AsyncTaskManager.getInstance().execute(task, TaskUniqueness.unique_keep_new, (Void) null);
    }
}
