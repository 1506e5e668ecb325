package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf source: location URI and name.
 */
public final class Source {

    public String locUri;
    public String locName;
}
