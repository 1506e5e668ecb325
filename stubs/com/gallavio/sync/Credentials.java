package com.gallavio.sync;

/**
 * Stand-in for the SyncML client library's credentials: user name and password the client would
 * authenticate with.
 */
public final class Credentials {

    public final String userName;
    public final String password;

    public Credentials(String user, String password) {
        this.userName = user;
        this.password = password;
    }
}
