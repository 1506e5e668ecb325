package com.gallavio.syncml.spds;

import com.gallavio.sync.SyncItem;

/**
 * Stand-in for the SyncML client library's sync source, the part the client reads the items to send
 * from.
 */
public abstract class SyncSource {

    public final SourceConfig config;

    protected SyncSource(SourceConfig config) {
        this.config = config;
    }

    /** Begins a sync in the given mode (200 two-way, 201 slow, 203 one-way from the client). */
    public abstract void beginSync(int syncMode) throws Exception;

    /** @return the next item to send, or null when all are sent */
    public abstract SyncItem getNextItem() throws Exception;

    /** Hands the server's status for an item sent. */
    public abstract void setItemStatus(String key, int status);

    /** Ends the sync; called only when every item was sent. */
    public void endSync() throws Exception {
    }
}
