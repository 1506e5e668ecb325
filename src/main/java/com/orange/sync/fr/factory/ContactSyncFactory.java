/*
 * Holds one lazily created ContactSyncImpl behind the ContactSync interface; the first getInstance
 * call builds it and later calls return that same object.
 */
package com.orange.sync.fr.factory;

import com.orange.sync.fr.contact.ContactSyncImpl;
import com.orange.sync.fr.interfaces.ContactSync;

public class ContactSyncFactory {
    private static ContactSync instance = null;
    private ContactSyncFactory() {
        // nothing
    }
    public static ContactSync getInstance() {
        if (instance == null) {
            instance = new ContactSyncImpl();
        }
        return instance;
    }
}
