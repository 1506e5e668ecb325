package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf datastore (com.gallavio.syncml.protocol.j): source reference,
 * display name, GUID size, received and sent content types, capabilities, memory and sync types.
 */
public final class j {

    public ag a;
    public String b;
    public long c;
    public e d;
    public Vector e = new Vector();
    public e f;
    public Vector g = new Vector();
    public Vector h = new Vector();
    public h i;
    public ak j;

    public void a(ag reference) {
        this.a = reference;
    }

    /** Preferred received type. */
    public void a(e type) {
        this.d = type;
    }

    /** Preferred sent type. */
    public void b(e type) {
        this.f = type;
    }

    /** Maximum GUID size. */
    public void a(long size) {
        this.c = size;
    }

    /** Content capabilities ({@link d}). */
    public void a(Vector capabilities) {
        this.h = capabilities;
    }
}
