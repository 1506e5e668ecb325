/*
 * Shows the calendar information popup. It tracks the info-button tap and adds a CalDAV-specific
 * tracking event only when the activity has flagged a CalDAV error. It then displays the
 * activity's accumulated errorMessages text in a generic popup.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;

class SyncParamCalendarInfoClickListener implements View.OnClickListener {
    final SyncParamCalendarActivity activity;

    SyncParamCalendarInfoClickListener(final SyncParamCalendarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrackingManager.getInstance().trackInfoButton();
        // The CalDAV event is recorded on top of the generic info-button event, not instead of it.
        if (activity.caldavError) {
            TrackingManager.getInstance().trackCaldavInfo(activity);
        }
        // The popup shows errorMessages as it stands at click time, with only an OK label and no
        // second button.
        PopupManager.getInstance().showPopupOnUiThread(activity, activity, PopupManager.PopupType.GENERIC, true, true, false, activity.errorMessages.toString(), activity.getResources().getString(R.string.contactInformationsTitle), activity.getResources().getString(R.string.contactInformationsOk), null);
    }
}
