/*
 * Starts an SMS synchronisation through SyncServiceManager when a broadcast with the synchro
 * action arrives; any other action is only logged.
 */
package com.orange.fr.cloudorange.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Broadcast receiver for start synchronization
 *
 */
public class SynchroReceiver extends BroadcastReceiver {

    /** Logger */
    private static final AppLogger logger = AppLogger.forClass(SynchroReceiver.class);

    /**
     * Method call when receiver an intent
     *
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is logged before filtering, so unrelated intents also show up here; an intent
        // without an action throws on the equals check below.
        logger.info("[onReceive] Receive intent : " + intent.getAction());

        // Check the action
        if (intent.getAction().equals("myco.orange.REQUEST_SYNCHRO")) {
            logger.info("[onReceive] Receive intent in order to start sms synchronisation");

            // Start the synchronisation
            SyncServiceManager.clearConnection().startSynchro(SyncScope.Sms, false);
        }
    }
}
