package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf content type (com.gallavio.syncml.protocol.e): type, version and
 * the sync-account flag.
 */
public final class e {

    public String a;
    public String b;
    public boolean c;

    public e() {
    }

    public e(String type, String version) {
        this.a = type;
        this.b = version;
    }

    public void a(String type) {
        this.a = type;
    }

    public void b(String version) {
        this.b = version;
    }
}
