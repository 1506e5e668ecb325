package com.gallavio.storage;

import java.util.Enumeration;

/**
 * Stand-in for the SyncML client library's string key/value store.
 */
public abstract class StringKeyValueStore {

    /** Loads the store. */
    public abstract void load() throws Exception;

    /** @return every entry, as {@link KeyValuePair} */
    public abstract Enumeration getEntries();

    /** Puts a value under a key. */
    public abstract void put(String key, String value);

    /** Removes a key. */
    public abstract void remove(String key);

    /** Removes every key. */
    public abstract void clear();
}
