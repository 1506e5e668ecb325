/*
 * Formats epoch milliseconds as local date-time text in the Europe/Paris zone, with no offset or
 * fractional seconds.
 */
package com.orange.sync.fr.xms;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class IsoDateFormatter {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Synchronized because the one shared SimpleDateFormat is not thread-safe.
     */
    public static synchronized String formatDate(long millis) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        return dateFormat.format(new Date(millis));
    }
}
