package com.gallavio.syncml.protocol;

/**
 * Stand-in for the SyncML client library's DevInf sync type: two-way, slow, one-way and refresh
 * from the client, one-way and refresh from the server (1 to 6).
 */
public final class SyncType {

    public static final SyncType TWO_WAY = new SyncType(1);
    public static final SyncType SLOW = new SyncType(2);
    public static final SyncType ONE_WAY_FROM_CLIENT = new SyncType(3);
    public static final SyncType REFRESH_FROM_CLIENT = new SyncType(4);
    public static final SyncType ONE_WAY_FROM_SERVER = new SyncType(5);
    public static final SyncType REFRESH_FROM_SERVER = new SyncType(6);

    public final int value;

    private SyncType(int type) {
        this.value = type;
    }
}
