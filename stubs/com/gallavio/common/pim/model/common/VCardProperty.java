package com.gallavio.common.pim.model.common;

/**
 * Stand-in for the SyncML client library's vCard property: a name, its parameters as written after
 * the name (such as "HOME;VOICE"), and a value.
 */
public final class VCardProperty {

    public final String name;
    public final String params;
    public final PropertyValue value;

    public VCardProperty(String name, String params, String value) {
        this.name = name;
        this.params = params;
        this.value = new PropertyValue(value);
    }
}
