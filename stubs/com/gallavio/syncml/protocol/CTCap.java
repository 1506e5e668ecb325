package com.gallavio.syncml.protocol;

import java.util.Vector;

/**
 * Stand-in for the SyncML client library's DevInf content capability: a content type, its
 * properties ({@link Property}) and the field-level flag.
 */
public final class CTCap {

    public ContentType ctType;
    public Boolean fieldLevel;
    public Vector properties = new Vector();

    public Boolean getFieldLevel() {
        return fieldLevel;
    }

    public void setProperties(Vector properties) {
        this.properties = properties;
    }
}
