/*
 * On click, only records a tracking event with the Wi-Fi-only flag set to true, and leaves the
 * activity's network setting as it is.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.support.TrackingManager;

class SyncParamActivityEnableClickListener implements View.OnClickListener {
    final SyncParamActivity activity;

    SyncParamActivityEnableClickListener(final SyncParamActivity activity) {
        this.activity = activity;
    }

    @Override
            public void onClick(final View v) {
                //Tracking
                TrackingManager.getInstance().trackWifiOnly(true);
            }
        }
