/*
 * Watches one content source and, on each change notification, starts an automatic synchronization
 * of a single scope. It does so only when a chain of checks passes: no sync of that scope already
 * running, user logged in, scope activated, scope in automatic mode, and the source's fingerprint
 * changed. The first check that fails only logs, so a notification arriving during a sync is
 * dropped, not queued.
 */
package com.orange.fr.cloudorange.common.services.sync;

import android.database.ContentObserver;
import android.os.Handler;

import com.orange.fr.cloudorange.common.model.ContentSource;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.sync.engine.FingerprintManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Observes content changes and executes a synchronization according to the type of resource modified
 */
public class SyncChangeObserver extends ContentObserver {
    private static final AppLogger log = AppLogger.forClass(SyncChangeObserver.class);

    /**
     * The scope this observer syncs; the content source it fingerprints is passed separately, so
     * any scope can be paired with any source.
     */
    private SyncScope syncType;
    private ContentSource changeSource;

    public SyncChangeObserver(Handler handler, SyncScope synchroType, ContentSource changeSource) {
        super(handler);
        this.syncType = synchroType;
        this.changeSource = changeSource;
    }

    @Override
    public void onChange(boolean selfChange) {
        log.info("onChanged." + syncType, "Changes detected");

        // Checked first, so the remaining checks, including the fingerprint comparison, are
        // skipped while that scope is syncing.
        boolean isSynchroRunning = SynchroManager.getInstance().isSynchroRunning(syncType);

        if (isSynchroRunning == true) {
            log.trace("onChanged." + syncType, "Sync is already in progress");
        }
        else {
            // Check user logged
            if (SessionManager.getInstance().isUserLogged() == false) {
                log.warn("onChanged." + syncType, "User is not logged, cancel operation");
            }
            // Check that synchro is activated
            else if (SynchroParamsManager.getInstance().isSynchroActivated(syncType) == false) {
                log.warn("onChanged." + syncType, syncType + " sync is not activated, cancel operation");
            }
            // Check that synchro is in automatic mode
            else if (SynchroParamsManager.getInstance().isItemActive(syncType) == false) {
                log.warn("onChanged." + syncType, syncType + " sync is not in automatic mode, cancel operation");
            }
            else {
                // Check changes detection
                if (FingerprintManager.getInstance().hasChanged(changeSource) == true) {
                    Set<SyncScope> syncTypes = new HashSet<SyncScope>();
                    syncTypes.add(syncType);

                    log.info("onChanged." + syncType, "Launch sync");
                    SynchroManager.getInstance().startSynchro(syncTypes, SyncMode.Automatic, false);
                }
                else {
                    log.info("onChanged." + syncType, "No changes detected in device " + changeSource );
                }
            }
        }
    }
}
