package com.gallavio.storage;

import java.util.Enumeration;

/**
 * Stand-in for the SyncML client library's string key/value store (com.gallavio.storage.m).
 */
public abstract class m {

    /** Loads the store. */
    public abstract void d() throws Exception;

    /** @return every entry, as {@link h} */
    public abstract Enumeration b();

    /** Puts a value under a key. */
    public abstract void a(String key, String value);

    /** Removes a key. */
    public abstract void a(String key);

    /** Removes every key. */
    public abstract void f();
}
