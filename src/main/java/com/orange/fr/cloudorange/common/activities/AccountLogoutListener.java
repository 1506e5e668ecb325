/*
 * Starts logout from the account information screen. Each click is tracked first. If a sync is
 * running, an error popup blocks the logout. Only when no sync is processing is the logout dialog
 * shown. The activity serves both as the popup's context and as its listener.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncController;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * OnClick a log out have been requested
 *
 */
class AccountLogoutListener implements View.OnClickListener {
    final AccountInformationActivity activity;

    AccountLogoutListener(AccountInformationActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrackingManager.getInstance().trackLogoutClick();

        if ( SyncController.isProcessing() ) {
            // Posts the popup to the UI thread and passes the activity twice, as host and as
            // callback target. The message and the OK label come from string resources.
            PopupManager.getInstance().showPopupOnUiThread(activity, activity, PopupManager.PopupType.SYNC_PIM_PROCESSING_ERROR,
                                                           true, true,
                                                           false,
                                                           activity.getResources().getString(R.string.syncProcessingErrorMessage),
                                                           null, activity.getResources().getString(R.string.syncProcessingErrorOk),
                                                           null);
        } else {
            PopupManager.getInstance().showPopup(activity, PopupManager.PopupType.LOGOUT_DIALOG);
        }
    }
}
