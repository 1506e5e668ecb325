package com.gallavio.storage;

/**
 * Stand-in for the SyncML client library's key/value pair (com.gallavio.storage.h).
 */
public final class h {

    public final String a;
    public final String b;

    public h(String key, String value) {
        this.a = key;
        this.b = value;
    }
}
