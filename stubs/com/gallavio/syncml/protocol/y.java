package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf property parameter (com.gallavio.syncml.protocol.y): name, data
 * type, allowed values and display name.
 */
public final class y {

    public final String a;
    public String b;
    public final Vector c = new Vector();
    public String d;

    public y(String name, String[] values) {
        this.a = name;
        for (String value : values) {
            c.addElement(value);
        }
    }
}
