package com.gallavio.syncml.spds;

/**
 * Stand-in for the SyncML client library's sync anchor: the time of the source's last successful
 * sync, 0 before the first.
 */
public final class SyncAnchor {

    public long lastSyncTime;
}
