package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf property: name, data type, maximum occurrences
 * and size, allowed values, display name and parameters ({@link PropParam}).
 */
public final class Property {

    public final String name;
    public String dataType;
    public long maxOccur;
    public long maxSize;
    public final Vector allowedValues = new Vector();
    public String displayName;
    public final Vector params = new Vector();

    public Property(String name, String[] values, PropParam[] params) {
        this.name = name;
        for (String value : values) {
            allowedValues.addElement(value);
        }
        for (PropParam param : params) {
            this.params.addElement(param);
        }
    }
}
