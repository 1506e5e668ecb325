package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf extension (com.gallavio.syncml.protocol.m): a name and its values.
 */
public final class m {

    public String a;
    public Vector b;
}
