/*
 * Marker interface with no members, combined with Pref in SmsPref.
 */
package com.orange.sync.fr.prefs;

public interface SmsOnlyPref {
}
