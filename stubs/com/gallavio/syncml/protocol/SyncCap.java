package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf sync capabilities: a list of {@link SyncType}.
 */
public final class SyncCap {

    public Vector syncTypes = new Vector();

    public void setSyncTypes(Vector syncTypes) {
        this.syncTypes = syncTypes;
    }
}
