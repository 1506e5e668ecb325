package com.gallavio.util;

import android.util.Log;

/**
 * Stand-in for the SyncML client library's logger: writes through android.util.Log under the tag
 * "gallavio".
 */
public final class SyncLog {

    private static final String TAG = "gallavio";

    private SyncLog() {
    }

    /** Initialises logging; android.util.Log needs no set-up. */
    public static void init() {
    }

    /** @return whether messages of this android.util.Log level are written */
    public static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }

    /** Error. */
    public static void error(String tag, String message) {
        Log.e(tag.isEmpty() ? TAG : tag, message);
    }

    /** Info. */
    public static void info(String tag, String message) {
        Log.i(tag.isEmpty() ? TAG : tag, message);
    }

    /** Info. */
    public static void info(String message) {
        Log.i(TAG, message);
    }

    /** Debug. */
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
