package com.gallavio.util;

import android.util.Log;

/**
 * Logging of the gallavio utilities, through android.util.Log.
 */
public final class Logger {

    private static final String TAG = "gallavio";

    private Logger() {
    }

    /** @param level one of android.util.Log's levels (3 is DEBUG). */
    public static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
