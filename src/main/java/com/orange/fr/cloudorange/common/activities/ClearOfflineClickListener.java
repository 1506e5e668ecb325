/*
 * Handles a tap on the clear-cache control of the settings screen: it records a tracking event,
 * then asks GlobalSettingActivity to show its clear-cache dialog, and deletes nothing itself.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.support.TrackingManager;

class ClearOfflineClickListener implements View.OnClickListener {

    final GlobalSettingActivity settingActivity;

    ClearOfflineClickListener(GlobalSettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        TrackingManager.getInstance().trackEmptyCache();
        settingActivity.showClearCacheDialog();
    }
}
