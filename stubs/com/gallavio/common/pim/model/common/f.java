package com.gallavio.common.pim.model.common;

/**
 * Stand-in for the SyncML client library's property value (com.gallavio.common.pim.model.common.f).
 */
public final class f {

    private Object value;

    public f(Object value) {
        this.value = value;
    }

    public void a(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
