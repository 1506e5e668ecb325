package com.gallavio.platform;

import android.content.Context;

/**
 * Stand-in for the SyncML client library's platform set-up (com.gallavio.platform.i): makes sure
 * the engine's database exists before a sync.
 */
public final class i {

    private static final i INSTANCE = new i();

    private i() {
    }

    public static i a() {
        return INSTANCE;
    }

    public void a(Context context, String database) {
        context.openOrCreateDatabase(database, Context.MODE_PRIVATE, null).close();
    }
}
