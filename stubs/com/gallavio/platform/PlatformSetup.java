package com.gallavio.platform;

import android.content.Context;

/**
 * Stand-in for the SyncML client library's platform set-up: makes sure the engine's database exists
 * before a sync.
 */
public final class PlatformSetup {

    private static final PlatformSetup INSTANCE = new PlatformSetup();

    private PlatformSetup() {
    }

    public static PlatformSetup getInstance() {
        return INSTANCE;
    }

    public void ensureDatabase(Context context, String database) {
        context.openOrCreateDatabase(database, Context.MODE_PRIVATE, null).close();
    }
}
