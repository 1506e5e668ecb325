package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf sync type (com.gallavio.syncml.protocol.ap): two-way, slow,
 * one-way and refresh from the client, one-way and refresh from the server (1 to 6).
 */
public final class ap {

    public static final ap a = new ap(1);
    public static final ap b = new ap(2);
    public static final ap c = new ap(3);
    public static final ap d = new ap(4);
    public static final ap e = new ap(5);
    public static final ap f = new ap(6);

    public final int i;

    private ap(int type) {
        this.i = type;
    }
}
