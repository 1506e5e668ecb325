/*
 * Shows the SMS information popup. It records the generic info-button event and an SMS-specific
 * event tied to the activity. It then opens a generic popup with the fixed SMS information
 * message, no title and only an OK label.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;

class SyncParamSmsInfoClickListener implements View.OnClickListener {
    final SyncParamSmsActivity activity;

    SyncParamSmsInfoClickListener(final SyncParamSmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        TrackingManager.getInstance().trackInfoButton();
        TrackingManager.getInstance().trackInfoMessage(activity);
        PopupManager.getInstance().showPopupOnUiThread(activity, activity, PopupManager.PopupType.GENERIC, true, true, false, activity.getResources().getString(R.string.smsInformationsMessage), null, activity.getResources().getString(R.string.smsInformationsOk), null);
    }
}
