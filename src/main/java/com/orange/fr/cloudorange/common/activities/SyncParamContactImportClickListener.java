/*
 * Starts the SIM contact import from the contact settings screen. After tracking the tap, it
 * builds an ImportContactTask bound to the activity and hands it to the shared AsyncTaskManager,
 * but only while no synchronisation is running. Otherwise it shows the processing-error popup with
 * a single OK label.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncController;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;

class SyncParamContactImportClickListener implements View.OnClickListener {
    final SyncParamContactActivity activity;

    SyncParamContactImportClickListener(final SyncParamContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        TrackingManager.getInstance().trackSimContacts();
        if (!SyncController.isProcessing()) {
            final SyncParamContactActivity.ImportContactTask importTask = activity.new ImportContactTask(activity);
            // A new task object is built on every click; how a repeated click is combined with a
            // pending task is left to the unique_keep_old policy.
            AsyncTaskManager.getInstance().execute(importTask, AsyncTaskManager.TaskUniqueness.unique_keep_old);
        } else {
            PopupManager.getInstance().showPopupOnUiThread(activity, activity, PopupManager.PopupType.SYNC_PIM_PROCESSING_ERROR, true, true, false, activity.getResources().getString(R.string.syncProcessingErrorMessageContact), activity.getResources().getString(R.string.syncProcessingErrorTitleContact), activity.getResources().getString(R.string.syncProcessingErrorOk), null);
        }
    }
}
