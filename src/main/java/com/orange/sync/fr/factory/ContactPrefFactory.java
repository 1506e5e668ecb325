/*
 * Holds one lazily created ContactPreferences behind the ContactPref interface; the first
 * getInstance call builds it and later calls return that same object.
 */
package com.orange.sync.fr.factory;

import com.orange.sync.fr.contact.ContactPreferences;
import com.orange.sync.fr.prefs.ContactPref;

public class ContactPrefFactory {
    private static ContactPref instance = null;

    private ContactPrefFactory() {
        // nothing
    }

    public static ContactPref getInstance() {

        if (instance == null) {
            instance = new ContactPreferences();
        }

        return instance;
    }
}
