package com.gallavio.util;

import android.util.Log;

/**
 * Stand-in for the SyncML client library's logger (com.gallavio.util.r): writes through
 * android.util.Log under the tag "gallavio".
 */
public final class r {

    private static final String TAG = "gallavio";

    private r() {
    }

    /** Initialises logging; android.util.Log needs no set-up. */
    public static void a() {
    }

    /** @return whether messages of this android.util.Log level are written */
    public static boolean a(int level) {
        return Log.isLoggable(TAG, level);
    }

    /** Error. */
    public static void a(String tag, String message) {
        Log.e(tag.isEmpty() ? TAG : tag, message);
    }

    /** Info. */
    public static void b(String message) {
        Log.i(TAG, message);
    }

    /** Info. */
    public static void c(String tag, String message) {
        Log.i(tag.isEmpty() ? TAG : tag, message);
    }

    /** Info. */
    public static void c(String message) {
        Log.i(TAG, message);
    }

    /** Debug. */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
