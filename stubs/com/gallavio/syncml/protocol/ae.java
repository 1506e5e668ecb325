package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf source (com.gallavio.syncml.protocol.ae): location URI and name.
 */
public final class ae {

    public String a;
    public String b;
}
