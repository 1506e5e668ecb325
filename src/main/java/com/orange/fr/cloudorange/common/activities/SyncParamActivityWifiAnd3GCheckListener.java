/*
 * Runs whenever the Wi-Fi-and-3G button's checked state changes, in either direction. It sets the
 * network mode to WifiAnd3G and flips the activity's hasRemoteItems flag. isChecked is not read,
 * so an uncheck applies the same mode.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.CompoundButton;

import com.orange.fr.cloudorange.common.model.NetworkPolicy;

class SyncParamActivityWifiAnd3GCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SyncParamActivity activity;

    SyncParamActivityWifiAnd3GCheckListener(final SyncParamActivity activity) {
        this.activity = activity;
    }

    @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            activity.setNetworkMode(NetworkPolicy.WifiAnd3G);
                            activity.hasRemoteItems = !activity.hasRemoteItems;
                        }
                    }
