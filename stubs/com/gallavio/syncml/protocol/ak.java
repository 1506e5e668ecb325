package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf sync capabilities (com.gallavio.syncml.protocol.ak): a list of {@link ap}.
 */
public final class ak {

    public Vector a = new Vector();

    public void a(Vector syncTypes) {
        this.a = syncTypes;
    }
}
