/*
 * Shows the contact information popup after tracking the info-button tap. Two independent flags on
 * the activity each add their own tracking event. A screen with both a missing source and a
 * CardDAV error therefore records three events in one click. The popup text is the activity's
 * informationBuffer.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;

class SyncParamContactInfoClickListener implements View.OnClickListener {
    final SyncParamContactActivity activity;

    SyncParamContactInfoClickListener(final SyncParamContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        TrackingManager.getInstance().trackInfoButton();
        if (activity.missingSource) {
            TrackingManager.getInstance().trackSourceTierceInfo(activity);
        }
        if (activity.cardavError) {
            TrackingManager.getInstance().trackCarddavInfo(activity);
        }
        // The popup shows informationBuffer as it stands at click time, with only an OK
        // label.
        PopupManager.getInstance().showPopupOnUiThread(activity, activity, PopupManager.PopupType.GENERIC, true, true, false, activity.informationBuffer.toString(), activity.getResources().getString(R.string.contactInformationsTitle), activity.getResources().getString(R.string.contactInformationsOk), null);
    }
}
