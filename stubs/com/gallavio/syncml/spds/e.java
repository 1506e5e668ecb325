package com.gallavio.syncml.spds;

/**
 * Stand-in for the SyncML client library's device configuration (com.gallavio.syncml.spds.e):
 * the device id, maker and model the client announces.
 */
public final class e {

    public String a;
    public String b;
    public String c;
}
