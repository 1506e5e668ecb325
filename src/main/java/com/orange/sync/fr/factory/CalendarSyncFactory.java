/*
 * Holds one lazily created CalendarSyncImpl behind the CalendarSync interface; the first
 * getInstance call builds it and later calls return that same object.
 */
package com.orange.sync.fr.factory;

import com.orange.sync.fr.calendar.CalendarSyncImpl;
import com.orange.sync.fr.interfaces.CalendarSync;

public class CalendarSyncFactory {
    private static CalendarSync instance = null;

    private CalendarSyncFactory() {
        // nothing
    }

    public static CalendarSync getInstance() {
        if (instance == null) {
            instance = new CalendarSyncImpl();
        }

        return instance;
    }
}
