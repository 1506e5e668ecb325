package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf content capability (com.gallavio.syncml.protocol.d): a content
 * type, its properties ({@link z}) and the field-level flag.
 */
public final class d {

    public e a;
    public Boolean b;
    public Vector c = new Vector();

    public Boolean a() {
        return b;
    }

    public void a(Vector properties) {
        this.c = properties;
    }
}
