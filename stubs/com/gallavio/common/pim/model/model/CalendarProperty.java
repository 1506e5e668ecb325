package com.gallavio.common.pim.model.model;

/**
 * Stand-in for the SyncML client library's calendar property: a name and its value.
 */
public final class CalendarProperty {

    public final String name;
    public final String value;

    public CalendarProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
