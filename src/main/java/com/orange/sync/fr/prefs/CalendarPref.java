/*
 * Joins the shared Pref contract with the calendar-only marker interface.
 */
package com.orange.sync.fr.prefs;

public interface CalendarPref extends Pref, CalendarOnlyPref {
}
