/*
 * When the user accepts the terms, records the acceptance with tracking, then runs a CguAcceptTask
 * carrying the caller's listener and flags.
 */
package com.orange.fr.cloudorange.common.support;

import android.app.Activity;
import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.login.CguAcceptTask;

final class CguAcceptListener implements DialogInterface.OnClickListener {
    final CguAcceptTask.CguListener listener;
    final Activity activity;
    final boolean manageLoadingDialog;
    final boolean fromAuthent;

    CguAcceptListener(CguAcceptTask.CguListener listener, Activity activity, boolean manageLoadingDialog, boolean fromAuthent) {
        this.listener = listener;
        this.activity = activity;
        this.manageLoadingDialog = manageLoadingDialog;
        this.fromAuthent = fromAuthent;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        TrackingManager.getInstance().trackTermsAgree();
        // The listener is handed to CguAcceptTask's static setter before the task is built, so the
        // listener is already in place when the task starts.
        CguAcceptTask.setListener(listener);
        final CguAcceptTask task = new CguAcceptTask(activity, manageLoadingDialog, fromAuthent, false);
        // The task runs through AsyncTaskManager with the unique_keep_new policy rather than being
        // started directly.
        AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_new);
    }
}
