package com.gallavio.common.pim.model.common;

/**
 * Stand-in for the SyncML client library's property value.
 */
public final class PropertyValue {

    private Object value;

    public PropertyValue(Object value) {
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
