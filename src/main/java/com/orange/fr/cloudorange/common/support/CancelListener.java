/*
 * Runs when the sort popup is cancelled, recording the same tracking event as the cancel button
 * and then clearing the SortManager's sort state.
 */
package com.orange.fr.cloudorange.common.support;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {

    final SortManager manager;

    CancelListener(SortManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Tracking sort cancel clicked
        TrackingManager.getInstance().trackSortCancel();
        manager.clearSortSettings();
    }
}
