package com.orange.fr.cloudorange.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orange.fr.cloudorange.common.model.NetworkType;
import com.orange.fr.cloudorange.common.support.LanWanDetector;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Receives Wifi supplicant state changes: the Wifi network may have changed, so the stored LAN/WAN
 * mode is dropped and detected again on its next use.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {

    private static final AppLogger logger = AppLogger.forClass(WifiBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("[onReceive] Receive intent : " + intent.getAction());
        LanWanDetector.setLanWanMode(NetworkType.UNDEFINED);
    }
}
