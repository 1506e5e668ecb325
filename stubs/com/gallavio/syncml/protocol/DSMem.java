package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf datastore memory: maximum memory and maximum item
 * count.
 */
public final class DSMem {

    public long maxMem;
    public long maxId;
}
