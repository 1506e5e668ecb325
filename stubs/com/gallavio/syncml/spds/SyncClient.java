package com.gallavio.syncml.spds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observer;
import java.util.UUID;

/**
 * Stand-in for the SyncML client library's sync client. It runs no SyncML exchange:
 * sync(SyncSource) reads every item the source has to send, counts it as accepted by the server
 * (status 200, which the source's tracker records), gives each a server id, and tells the observer
 * the percentage sent. The report then says 128 (done), or 140 if the source failed.
 */
public final class SyncClient {

    /** Observer told the percentage of items sent (update(null, Integer)). */
    public Observer progressObserver;
    /** Datastores announced to the server. */
    public com.gallavio.syncml.protocol.DataStore[] dataStores;
    /** Set by the calendar sync; this stand-in, which sends no DevInf, does not read it. */
    public boolean c_3;
    /** Server ids given to the items of the last sync, by item key; null before a sync. */
    public HashMap serverIds;
    /** Sync mode of the last sync. */
    public int syncMode;

    private final com.gallavio.sync.ConnectionSettings config;
    private final DeviceConfig device;
    private Hashtable headers = new Hashtable();
    private SyncReport report;
    private String session;

    public SyncClient(com.gallavio.sync.ConnectionSettings config, DeviceConfig device) {
        this.config = config;
        this.device = device;
    }

    /** Headers sent with each request. */
    public void setHeaders(Hashtable headers) {
        this.headers = headers;
    }

    /** Syncs one source in the mode of its configuration. */
    public void sync(SyncSource source) throws Exception {
        report = new SyncReport(source.config.name);
        report.setStatus(140);
        syncMode = source.config.syncMode;
        source.beginSync(syncMode);
        ArrayList items = new ArrayList();
        for (com.gallavio.sync.SyncItem item = source.getNextItem(); item != null; item = source.getNextItem()) {
            items.add(item);
        }
        HashMap ids = new HashMap();
        for (int n = 0; n < items.size(); n++) {
            com.gallavio.sync.SyncItem item = (com.gallavio.sync.SyncItem) items.get(n);
            if (item.state == com.gallavio.sync.SyncItem.DELETED) {
                report.serverDeletes++;
            } else {
                if (item.state == com.gallavio.sync.SyncItem.UPDATED) {
                    report.serverUpdates++;
                } else {
                    report.serverAdds++;
                }
                ids.put(item.key, UUID.nameUUIDFromBytes((device.deviceId + "/" + source.config.remoteUri + "/" + item.key).getBytes()).toString());
            }
            source.setItemStatus(item.key, 200);
            if (progressObserver != null) {
                progressObserver.update(null, Integer.valueOf((n + 1) * 100 / items.size()));
            }
        }
        if (source.config.anchor != null) {
            source.config.anchor.lastSyncTime = System.currentTimeMillis();
        }
        source.endSync();
        serverIds = ids;
        report.setStatus(128);
    }

    /** @return the report of the last sync */
    public SyncReport getReport() {
        return report;
    }

    /** @return the id of the session, the same for every sync of this client */
    public String getSessionId() {
        if (session == null) {
            session = UUID.randomUUID().toString();
        }
        return session;
    }
}
