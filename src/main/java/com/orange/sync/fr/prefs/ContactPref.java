/*
 * Joins the shared Pref contract with the contact-only settings interface.
 */
package com.orange.sync.fr.prefs;

public interface ContactPref extends Pref, ContactOnlyPref {
}
