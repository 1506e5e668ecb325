package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf property parameter: name, data type, allowed
 * values and display name.
 */
public final class PropParam {

    public final String name;
    public String dataType;
    public final Vector allowedValues = new Vector();
    public String displayName;

    public PropParam(String name, String[] values) {
        this.name = name;
        for (String value : values) {
            allowedValues.addElement(value);
        }
    }
}
