package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf source reference (com.gallavio.syncml.protocol.ag).
 */
public final class ag {

    public String a;
    public ae b;

    public static ag b() {
        return new ag();
    }

    public void a(String reference) {
        this.a = reference;
    }
}
