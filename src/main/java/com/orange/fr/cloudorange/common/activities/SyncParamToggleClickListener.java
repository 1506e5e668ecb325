/*
 * Records a tracking event with the toggle's new state each time the synchronisation on/off button
 * is clicked; the setting itself is not changed here.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.ToggleButton;

import com.orange.fr.cloudorange.common.support.TrackingManager;

class SyncParamToggleClickListener implements View.OnClickListener {
    final SyncParamActivity activity;

    SyncParamToggleClickListener(SyncParamActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onClick(View v) {
        ToggleButton toogleButton = (ToggleButton) v;
        TrackingManager.getInstance().trackSyncOnOff(toogleButton.isChecked());
    }
}
