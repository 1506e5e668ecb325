/*
 * Saves the first-run synchronisation settings when clicked. It records two tracking events,
 * covering whether settings changed and which parameter sources were loaded, then starts a
 * SaveSyncTask over the activity's sync items.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class SyncFirstParamClickListener implements View.OnClickListener {
    final SyncFirstParamActivity activity;

    SyncFirstParamClickListener(SyncFirstParamActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onClick(View v) {
        // Track save settings
        TrackingManager.getInstance().trackSyncPopupValidate(activity);
        TrackingManager.getInstance().trackSyncPopupChoice(activity.settingsChanged, activity.sdkParamsLoaded, activity.oldPrefParamsLoaded);
        // SaveSyncTask is an inner class, so an activity instance is needed to create it.
        SyncFirstParamActivity.SaveSyncTask task = activity.new SaveSyncTask(activity, activity.syncItems);
        AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_new);
    }
}
