/*
 * Thread that registers a WifiBroadcastReceiver for supplicant state changes; MyCo.onCreate starts
 * it outside the Capptain process.
 */
package com.orange.fr.cloudorange.common;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/** Thread registering the Wifi receiver. */
class WifiReceiverRegistrar extends Thread {

    /** Application. */
    final MyCo app;

    /**
     * Constructor.
     *
     * @param co Application.
     */
    WifiReceiverRegistrar(final MyCo co) {
        app = co;
    }

    @Override
    public void run() {
        // Registration goes through the static MyCo.appContext, which onCreate sets before
        // starting this thread.
        final WifiBroadcastReceiver myWifiBroadcastReceiver = new WifiBroadcastReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // Register the broadcast receiver.
        MyCo.appContext.registerReceiver(myWifiBroadcastReceiver, intentFilter);
    }
}
