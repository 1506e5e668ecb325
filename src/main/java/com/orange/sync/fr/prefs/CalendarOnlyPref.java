/*
 * Marker interface with no members, combined with Pref in CalendarPref.
 */
package com.orange.sync.fr.prefs;

public interface CalendarOnlyPref {
}
