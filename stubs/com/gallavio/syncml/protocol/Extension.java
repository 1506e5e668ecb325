package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf extension: a name and its values.
 */
public final class Extension {

    public String name;
    public Vector values;
}
