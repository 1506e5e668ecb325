package com.gallavio.util;

import android.util.Base64;

/**
 * Stand-in for the SyncML client library's Base64 codec, through android.util.Base64.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    /** Decodes Base64 text. */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /** Encodes bytes as Base64 text on one line. */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
