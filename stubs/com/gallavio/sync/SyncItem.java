package com.gallavio.sync;

/**
 * Stand-in for the SyncML client library's sync item: a key, a state (N new, U updated, D deleted)
 * and the content sent for it.
 */
public final class SyncItem {

    public static final char NEW = 'N';
    public static final char UPDATED = 'U';
    public static final char DELETED = 'D';

    public final String key;
    public char state = NEW;
    public byte[] content;

    public SyncItem(String key) {
        this.key = key;
    }
}
