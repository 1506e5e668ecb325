package com.gallavio.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Stand-in for the SyncML client library's quoted-printable codec, as vCard 2.1 and vCalendar 1.0
 * use it: "=XX" for each byte outside printable ASCII and for "=".
 */
public final class QuotedPrintable {

    private QuotedPrintable() {
    }

    /** Encodes text in the given charset as quoted-printable. */
    public static String encode(String text, String charset) throws UnsupportedEncodingException {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(charset)) {
            int v = b & 0xff;
            if (v >= 32 && v <= 126 && v != '=') {
                out.append((char) v);
            } else {
                out.append('=').append(Character.toUpperCase(Character.forDigit(v >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(v & 0xf, 16)));
            }
        }
        return out.toString();
    }

    /** Decodes quoted-printable bytes (soft line breaks included) into text of the given charset. */
    public static String decode(byte[] encoded, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < encoded.length; i++) {
            byte b = encoded[i];
            if (b == '=' && i + 2 < encoded.length && encoded[i + 1] == '\r' && encoded[i + 2] == '\n') {
                i += 2;
            } else if (b == '=' && i + 1 < encoded.length && encoded[i + 1] == '\n') {
                i += 1;
            } else if (b == '=' && i + 2 < encoded.length
                    && Character.digit(encoded[i + 1], 16) >= 0 && Character.digit(encoded[i + 2], 16) >= 0) {
                out.write(Character.digit(encoded[i + 1], 16) * 16 + Character.digit(encoded[i + 2], 16));
                i += 2;
            } else {
                out.write(b);
            }
        }
        try {
            return out.toString(charset);
        } catch (UnsupportedEncodingException e) {
            return out.toString();
        }
    }
}
