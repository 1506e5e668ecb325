package com.gallavio.common.pim.model.model;

import java.util.Hashtable;

/**
 * Stand-in for the SyncML client library's calendar item (com.gallavio.common.pim.model.model.g):
 * its properties by name.
 */
public final class g {

    private final Hashtable properties = new Hashtable();

    /** @return the property of this name, or null */
    public b c(String name) {
        return (b) properties.get(name);
    }

    /** Sets a property, replacing the one of the same name. */
    public void b(b property) {
        properties.put(property.a, property);
    }
}
