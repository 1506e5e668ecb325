/*
 * Holds one lazily created WebXmsPrefs behind the SmsPref interface; the first getInstance call
 * builds it and later calls return the same object.
 */
package com.orange.sync.fr.factory;

import com.orange.sync.fr.prefs.SmsPref;
import com.orange.sync.fr.xms.WebXmsPrefs;

public class SmsPrefFactory {
    private static SmsPref instance = null;

    private SmsPrefFactory() {
        // nothing
    }

    public static SmsPref getInstance() {
        if (instance == null) {
            instance = new WebXmsPrefs();
        }
        return instance;
    }
}
