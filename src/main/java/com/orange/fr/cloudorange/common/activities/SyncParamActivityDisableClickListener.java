/*
 * On click, only records a tracking event with the Wi-Fi-only flag set to false; no setting on the
 * activity is changed here.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.support.TrackingManager;

class SyncParamActivityDisableClickListener implements View.OnClickListener {
    final SyncParamActivity activity;

    SyncParamActivityDisableClickListener(final SyncParamActivity activity) {
        this.activity = activity;
    }

    @Override
                public void onClick(final View v) {
                    //Tracking
                    TrackingManager.getInstance().trackWifiOnly(false);
                }
            }
