package com.gallavio.sync;

/**
 * Stand-in for the SyncML client library's sync item (com.gallavio.sync.q): a key, a state
 * (N new, U updated, D deleted) and the content sent for it.
 */
public final class q {

    public static final char NEW = 'N';
    public static final char UPDATED = 'U';
    public static final char DELETED = 'D';

    public final String a;
    public char b = NEW;
    public byte[] c;

    public q(String key) {
        this.a = key;
    }
}
