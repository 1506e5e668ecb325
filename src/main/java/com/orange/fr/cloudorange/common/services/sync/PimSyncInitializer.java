package com.orange.fr.cloudorange.common.services.sync;

import com.orange.fr.cloudorange.common.services.sync.engine.CalendarSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.ContactSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SmsSyncController;

/**
 * Prepares a new PIM synchronisation: the contact, calendar and SMS engines are set up again on
 * their next launch, with the session's current wassup cookie and identity.
 */
public class PimSyncInitializer {

    public static void initialize() {
        ContactSyncManager.getInstance().resetSetup();
        CalendarSyncManager.getInstance().resetSetup();
        SmsSyncController.getInstance().resetSetup();
    }
}
