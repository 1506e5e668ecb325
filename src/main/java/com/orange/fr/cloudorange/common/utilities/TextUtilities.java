/*
 * Validates typed email addresses and phone numbers against Android's stock patterns. It also
 * hashes a file with MD5 by streaming it in 8 KB chunks, so a large file is never held in memory.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.util.Base64;
import android.util.Patterns;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Text checks for share recipients, and the Content-MD5 value (Base64 of the MD5 digest) of an
 * upload part.
 */
public class TextUtilities {

    public static boolean isValidEmail(String value) {
        // Only the copy being matched is trimmed, and null gives false rather than throwing.
        return value != null && Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches();
    }

    public static boolean isValidPhoneNumber(String value) {
        return value != null && Patterns.PHONE.matcher(value.trim()).matches();
    }

    public static String computeFileMd5(String path) throws FileNotFoundException {
        InputStream in = new FileInputStream(path);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            // NO_WRAP keeps the value on one line, so the 16-byte digest becomes 24 characters.
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (IOException e) {
            // Read errors surface unchecked, so only the failure to open the file is declared.
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            // The stream is closed on every path, and a close failure is ignored so it cannot hide
            // the result or the first exception.
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to read from it
            }
        }
    }
}
