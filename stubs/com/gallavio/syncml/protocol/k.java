package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf device information (com.gallavio.syncml.protocol.k): maker, model,
 * OEM, firmware, software and hardware versions, device id and type, flags, datastores
 * ({@link j}) and extensions ({@link m}).
 */
public final class k {

    public String b;
    public String c;
    public String d;
    public String e;
    public String f;
    public String g;
    public String h;
    public String i;
    public boolean utc;
    public boolean largeObjects;
    public boolean numberOfChanges;
    public Vector k;
    public Vector l;

    public boolean a() {
        return utc;
    }

    public boolean b() {
        return largeObjects;
    }

    public boolean c() {
        return numberOfChanges;
    }
}
