/*
 * Joins the shared Pref contract with the SMS-only marker interface.
 */
package com.orange.sync.fr.prefs;

public interface SmsPref extends Pref, SmsOnlyPref {
}
