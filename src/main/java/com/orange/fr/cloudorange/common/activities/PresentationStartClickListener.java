/*
 * Connect button on the presentation screen: records a connect event, then runs a MobileAuthTask
 * for this activity through AsyncTaskManager with unique_keep_new and a single null parameter; the
 * task gets null as its second constructor argument.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.login.MobileAuthTask;

class PresentationStartClickListener implements View.OnClickListener {

    final PresentationActivity activity;

    public PresentationStartClickListener(PresentationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrackingManager.getInstance().trackConnect();
        MobileAuthTask task = new MobileAuthTask(this.activity, null);
        AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_new, (Void) null);
    }
}
