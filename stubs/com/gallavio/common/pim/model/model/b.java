package com.gallavio.common.pim.model.model;

/**
 * Stand-in for the SyncML client library's calendar property (com.gallavio.common.pim.model.model.b):
 * a name and its value.
 */
public final class b {

    public final String a;
    public final String c;

    public b(String name, String value) {
        this.a = name;
        this.c = value;
    }
}
