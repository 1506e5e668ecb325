/*
 * Handles the sort popup's negative button by recording a sort-cancel tracking event and then
 * clearing all sort state held by the given SortManager.
 */
package com.orange.fr.cloudorange.common.support;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final SortManager manager;

    CancelClickListener(SortManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Tracking sort cancel clicked
        TrackingManager.getInstance().trackSortCancel();
        manager.clearSortSettings();
    }
}
