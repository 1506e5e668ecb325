/*
 * Callback contract with a single method, onSyncDone, for being told a synchronization is done.
 */
package com.orange.fr.cloudorange.common.services.sync;

public interface SyncCallback {
    void onSyncDone();
}
