package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf extension (com.gallavio.syncml.protocol.Extension): a name and its values.
 */
public final class Extension {

    public String name;
    public Vector values;
}
