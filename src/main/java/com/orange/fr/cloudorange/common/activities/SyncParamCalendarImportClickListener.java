/*
 * Handles the calendar import button. The import tracking event is recorded on every tap, before
 * any check. The listener then asks SyncController whether a synchronisation is running. If none
 * is, a CONFIRM_IMPORT_CALENDAR popup asks the user to confirm the import, with cancel and confirm
 * labels. If one is running, a SYNC_PIM_PROCESSING_ERROR popup explains that the calendar cannot
 * be imported now.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncController;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;

class SyncParamCalendarImportClickListener implements View.OnClickListener {
    final SyncParamCalendarActivity activity;

    SyncParamCalendarImportClickListener(final SyncParamCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        TrackingManager.getInstance().trackImportAgenda();
        //Si synchro pas en cours
        if (!SyncController.isProcessing()) {
            PopupManager.getInstance().showPopupOnUiThread(activity, activity, PopupManager.PopupType.CONFIRM_IMPORT_CALENDAR, true, true, false, activity.getResources().getString(R.string.confirmCalendarImportMessage), activity.getResources().getString(R.string.confirmCalendarImportTitle), activity.getResources().getString(R.string.confirmCalendarImportCancel), activity.getResources().getString(R.string.confirmCalendarImportValid));
        } else {
            // The slot that took the confirm label in the popup above is null here, leaving the
            // single OK label.
            PopupManager.getInstance().showPopupOnUiThread(activity, activity, PopupManager.PopupType.SYNC_PIM_PROCESSING_ERROR, true, true, false, activity.getResources().getString(R.string.syncProcessingErrorMessageCalendar), activity.getResources().getString(R.string.syncProcessingErrorTitle), activity.getResources().getString(R.string.syncProcessingErrorOk), null);
        }
    }
}
