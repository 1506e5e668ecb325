package com.gallavio.common.pim.model.common;

/**
 * Stand-in for the SyncML client library's vCard property (com.gallavio.common.pim.model.common.g):
 * a name, its parameters as written after the name (such as "HOME;VOICE"), and a value.
 */
public final class g {

    public final String b;
    public final String c;
    public final f a;

    public g(String name, String params, String value) {
        this.b = name;
        this.c = params;
        this.a = new f(value);
    }
}
