/*
 * Starts the sync service after the device finishes booting, when a logged-in user has global sync
 * enabled and at least one type to synchronize; otherwise it ends the whole app process with
 * System.exit(0). Broadcasts with any other action are only logged.
 */
package com.orange.fr.cloudorange.common.services.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class OnBootReceiver extends BroadcastReceiver {
    private static final AppLogger log = AppLogger.forClass(OnBootReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("onReceive", "Receive boot completed => start sync service ==> " + intent.getAction());

        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // All three checks must pass; with global sync on but getSynchronizableTypes(true)
            // empty, the else branch exits the process.
            if (SessionManager.getInstance().isUserLogged() == true
                    && SynchroParamsManager.getInstance().isGlobalActivated() == true
                    && SynchroParamsManager.getInstance().getSynchronizableTypes(true).size() > 0) {

                log.info("onReceive", "Receive boot completed => start sync service");
                SyncServiceManager.getInstance().startService(context);
            } else {
                log.info("onReceive", "Nothing to do, Bye bye");
                System.exit(0);
            }

        }
    }
}
