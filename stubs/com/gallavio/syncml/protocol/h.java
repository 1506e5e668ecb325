package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf datastore memory (com.gallavio.syncml.protocol.h): maximum memory
 * and maximum item count.
 */
public final class h {

    public long b;
    public long c;
}
