package com.gallavio.storage;

/**
 * Stand-in for the SyncML client library's key/value pair.
 */
public final class KeyValuePair {

    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
