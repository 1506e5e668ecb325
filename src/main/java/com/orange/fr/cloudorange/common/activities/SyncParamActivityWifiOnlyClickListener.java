/*
 * On click of the Wi-Fi-only option, records a tracking event with the Wi-Fi-only flag true, then
 * sets the activity's network mode to WifiOnly. It leaves hasRemoteItems unchanged, unlike the
 * checked-change listener for the same mode.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class SyncParamActivityWifiOnlyClickListener implements View.OnClickListener {
    final SyncParamActivity activity;

    SyncParamActivityWifiOnlyClickListener(final SyncParamActivity activity) {
        this.activity = activity;
    }

    @Override
                        public void onClick(final View v) {
                            //Tracking
                            TrackingManager.getInstance().trackWifiOnly(true);
                            activity.setNetworkMode(NetworkPolicy.WifiOnly);
                        }
                    }
