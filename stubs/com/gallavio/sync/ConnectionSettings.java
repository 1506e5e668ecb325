package com.gallavio.sync;

/**
 * Stand-in for the SyncML client library's connection settings: the server URL, the credentials
 * holder the caller hands in, and the client's user agent.
 */
public final class ConnectionSettings {

    /** Server URL. */
    public String serverUrl;
    /** Credentials holder. */
    public Object credentials;
    /** User agent. */
    public String userAgent;
}
