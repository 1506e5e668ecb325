/*
 * On each connectivity change it compares the global sync status with network availability. A
 * pending sync, or a failed sync with a retryable cause, is restarted for every scope still
 * pending once the network is up. A sync in progress has its operations cancelled when the network
 * goes away. If neither branch returns early and the sync service is not running, the process is
 * ended with System.exit(0).
 */
package com.orange.fr.cloudorange.common.services.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.FileCategory;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.services.SyncService;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.MediaSync;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SynchroStatusManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Receive an intent indicating system connectivity state change.
 */
public class SyncConnectivityReceiver extends BroadcastReceiver {
    private static final AppLogger log = AppLogger.forClass(SyncConnectivityReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        log.info("[onReceive] Receive intent : " + intent.getAction());

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            ConnectionMedium connectionType = NetworkHelper.getConnectionType();
            boolean isNetworkAvailable = NetworkHelper.isNetworkAvailable();
            // The Global status chooses the branch; the per-scope list is fetched only inside the
            // restart branch.
            SynchroStatus synchroStatus = SynchroStatusManager.getInstance().getStatus(SyncScope.Global);
            Set<SyncScope> syncTypes = new HashSet<SyncScope>();

            log.info("[onReceive] Actual connection : " + connectionType);
            log.info("[onReceive] Is connected : " +  isNetworkAvailable);
            log.info("[onReceive] SynchroStatusDao =  : " +  synchroStatus);

            // Start synchro if network is available and last synchro is pending or failed with a retryable cause
            if (synchroStatus.getSynchroState() == SyncStatus.Pending || (synchroStatus.getSynchroState() == SyncStatus.Failed && synchroStatus.getFailureCause().isRetryable() == true)) {
                // Returning here also skips the exit check at the end.
                if (isNetworkAvailable == false) {
                    log.warn("[onReceive] No connection => Don't start sync");
                    return;
                }
                // Start synchro for all types that need it
                syncTypes = SynchroStatusManager.getInstance().getPendingSynchros(true);

                if (syncTypes.size() != 0) {
                    if (synchroStatus.getSynchroState() == SyncStatus.Pending) {
                        log.warn("[onReceive] Last synchro state is " + synchroStatus.getSynchroState() + " => Launch synchro for " + syncTypes);
                    } else {
                        log.warn("[onReceive] Last synchro state is " + synchroStatus.getSynchroState() + " and failureCause (" + synchroStatus.getFailureCause() + ") can be retried => Launch synchro for " + syncTypes);
                    }

                    // Video and Photo scopes have their media file lists reset before the restart:
                    // a retryable failure with pending set {Photo} resets Picture files and then
                    // starts a sync for {Photo} only.
                    if (syncTypes.contains(SyncScope.Video)) {
                        MediaSync.getInstance().resetFilesForSync(FileCategory.Video);
                    }
                    if (syncTypes.contains(SyncScope.Photo)) {
                        MediaSync.getInstance().resetFilesForSync(FileCategory.Picture);
                    }

                    SyncServiceManager.getInstance().startSynchro(syncTypes);
                    return;
                }
                log.info("[onReceive] No synchro type founded");
            }
            // Cancel current operations if synchro is in progress and network is not available
            else if (synchroStatus.getSynchroState() == SyncStatus.InProgress && isNetworkAvailable == false) {
                log.warn("[onReceive] No connection => cancel current operations (if needed)");
                SyncServiceManager.getInstance().cancelOperations();
                return;
            }

            // Reached when nothing was restarted or cancelled; the process exits only if
            // SyncService is not running.
            if (ProcessUtils.isServiceRunning(SyncService.class) == false) {
                log.info("onReceive", "Nothing to do, Bye bye");
                System.exit(0);
            }
        }
    }

}
