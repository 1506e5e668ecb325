package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf property (com.gallavio.syncml.protocol.z): name, data type,
 * maximum occurrences and size, allowed values, display name and parameters ({@link y}).
 */
public final class z {

    public final String a;
    public String b;
    public long c;
    public long d;
    public final Vector e = new Vector();
    public String f;
    public final Vector g = new Vector();

    public z(String name, String[] values, y[] params) {
        this.a = name;
        for (String value : values) {
            e.addElement(value);
        }
        for (y param : params) {
            g.addElement(param);
        }
    }
}
