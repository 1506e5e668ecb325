/*
 * Runs whenever the Wi-Fi-only button's checked state changes, in either direction. It sets the
 * network mode to WifiOnly and flips hasRemoteItems. isChecked is not read, so an uncheck applies
 * the same mode.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.CompoundButton;

import com.orange.fr.cloudorange.common.model.NetworkPolicy;

class SyncParamActivityWifiOnlyCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SyncParamActivity activity;

    SyncParamActivityWifiOnlyCheckListener(final SyncParamActivity activity) {
        this.activity = activity;
    }

    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        activity.setNetworkMode(NetworkPolicy.WifiOnly);
                        activity.hasRemoteItems = !activity.hasRemoteItems;
                    }
                }
