/*
 * Holds one lazily created SmsSyncTask behind the SmsSync interface; the first getInstance call
 * builds it and later calls return the same object.
 */
package com.orange.sync.fr.factory;

import com.orange.sync.fr.interfaces.SmsSync;
import com.orange.sync.fr.xms.SmsSyncTask;

public class SmsSyncFactory {
    private static SmsSync instance = null;

    private SmsSyncFactory() {
        // nothing
    }

    public static SmsSync getInstance() {
        if (instance == null) {
            instance = new SmsSyncTask();
        }

        return instance;
    }
}
