package com.gallavio.common.pim.model.model;

import java.util.Hashtable;

/**
 * Stand-in for the SyncML client library's calendar item: its properties by name.
 */
public final class CalendarItem {

    private final Hashtable properties = new Hashtable();

    /** @return the property of this name, or null */
    public CalendarProperty getProperty(String name) {
        return (CalendarProperty) properties.get(name);
    }

    /** Sets a property, replacing the one of the same name. */
    public void setProperty(CalendarProperty property) {
        properties.put(property.name, property);
    }
}
