/*
 * On click of the Wi-Fi-and-3G option, records a tracking event with the Wi-Fi-only flag false,
 * then sets the activity's network mode to WifiAnd3G. Unlike the checked-change listener for this
 * mode, it leaves hasRemoteItems as it is.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.support.TrackingManager;

class SyncParamActivityWifiAnd3GClickListener implements View.OnClickListener {
    final SyncParamActivity activity;

    SyncParamActivityWifiAnd3GClickListener(final SyncParamActivity activity) {
        this.activity = activity;
    }

    @Override
                            public void onClick(final View v) {
                                //Tracking
                                TrackingManager.getInstance().trackWifiOnly(false);
                                activity.setNetworkMode(NetworkPolicy.WifiAnd3G);
                            }
                        }
