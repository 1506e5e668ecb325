package com.gallavio.sync;

/**
 * Stand-in for the SyncML client library's credentials (com.gallavio.sync.a): user name and
 * password the client would authenticate with.
 */
public final class a {

    public final String a;
    public final String b;

    public a(String user, String password) {
        this.a = user;
        this.b = password;
    }
}
