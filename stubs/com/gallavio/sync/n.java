package com.gallavio.sync;

/**
 * Stand-in for the SyncML client library's connection settings (com.gallavio.sync.n): the server
 * URL, the credentials holder the caller hands in, and the client's user agent.
 */
public final class n {

    /** Server URL. */
    public String a;
    /** Credentials holder. */
    public Object b;
    /** User agent. */
    public String c;
}
