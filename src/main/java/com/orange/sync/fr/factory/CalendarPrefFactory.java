/*
 * Holds one lazily created CalendarPrefImpl behind the CalendarPref interface; the first
 * getInstance call builds it and later calls return that same object.
 */
package com.orange.sync.fr.factory;

import com.orange.sync.fr.calendar.CalendarPrefImpl;
import com.orange.sync.fr.prefs.CalendarPref;

public class CalendarPrefFactory {
    private static CalendarPref instance = null;

    private CalendarPrefFactory() {
        // nothing
    }

    public static CalendarPref getInstance() {

        if (instance == null) {

            instance = new CalendarPrefImpl();
        }

        return instance;
    }
}
