/*
 * Handles the scheduled sync alarm. It maps the "timerType" extra to a scheduler event by ordinal
 * and starts a synchronization for that event, unless the device is roaming internationally or its
 * roaming mode is unknown.
 */
package com.orange.fr.cloudorange.common.services.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orange.fr.cloudorange.common.model.RoamingType;
import com.orange.fr.cloudorange.common.model.SchedulerEvent;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.support.RoamingDetector;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Receive an intent indicating system the alarm time has fired permitting to start a synchronization
 */
public class SynchroAlarmReceiver extends BroadcastReceiver {
    private static final AppLogger log = AppLogger.forClass(SynchroAlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("[onReceive] Receive intent : " + intent.getAction());

        if ("myco.orange.notifier.LAUNCH_SYNCHRO".equals(intent.getAction()) && intent.getExtras() != null) {
            // Start synchro if authorized
            int timerType = intent.getExtras().getInt("timerType");
            SchedulerEvent[] schedulerEvents = SchedulerEvent.values();
            // The value is an ordinal, so it must lie between 0 and values().length - 1; a value
            // equal to values().length, or any negative value, is logged and dropped.
            if (timerType < 0 || timerType >= schedulerEvents.length) {
                log.error("[onReceive] Unknown timer type : " + timerType);
                return;
            }
            SchedulerEvent schedulerEvent = schedulerEvents[timerType];
            RoamingType roamingType = RoamingDetector.getRoamingMode();

            // Automatic launch only in local mode
            if (roamingType != RoamingType.International && roamingType != RoamingType.Unknown) {
                log.info("[onReceive] Start synchro (type : " + schedulerEvent + ")");

                // TimeoutEvent launches the synchros queued when it was armed; every other event
                // starts the automatic sync.
                if (schedulerEvent == SchedulerEvent.TimeoutEvent) {
                    SyncServiceManager.getInstance().launchSynchro();
                } else {
                    SyncServiceManager.getInstance().startAutomaticSynchro();
                }
            } else {
                log.error("[onReceive] Don't start synchro (type : " + schedulerEvent + ") because roaming mode is " + roamingType);
            }
        }
    }

}
