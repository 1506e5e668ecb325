package com.orange.fr.cloudorange.common.activities;

import android.view.View;

class OfflineCancelClickListener implements View.OnClickListener {
    final OfflineActivity activity;

    OfflineCancelClickListener(OfflineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        // The action bar's check button validates the selection. Finishing the mode then triggers onDestroyActionMode.
        activity.launchValidateAction();
        if (activity.actionMode != null) {
            activity.actionMode.finish();
        }
    }
}
