package com.orange.fr.cloudorange.common;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.manager.SyncServiceManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Observes the sms and starts the sms synchronisation when needed
 *
 */
public class SmsObserver extends ContentObserver {

    /** Logger */
    private static final AppLogger logger = AppLogger.forClass(SmsObserver.class);

    /** Uri of the sms content */
    public static final Uri smsUri = Uri.parse("content://sms");

    /**
     * Constructor
     *
     * @param handler
     *          The handler to run onChange(boolean) on, or null if none.
     */
    public SmsObserver(Handler handler) {
        super(handler);
    }

    /**
     * Always notify
     *
     * {@inheritDoc}
     */
    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    /**
     * Check the last sms and start the sms synchronisation if needed
     *
     * {@inheritDoc}
     */
    @Override
    public void onChange(boolean selfChange) {

        try {
            logger.debug("onChange", "Notification on SMS observer");

            // Start cursor on all sms
            Cursor cursor = MyCo.getAppContext().getContentResolver().query(smsUri, null, null, null, null);
            if( cursor != null) {
                try {
                if (cursor.moveToFirst()) {
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    logger.debug("onChange", "SMS Type : " + type);

                    // If type is received or sent
                    if (type == 1 || type == 2) {

                        // If the option sync sms is enabled
                        if (SynchroParamsManager.getInstance().getItemParameterWithDefaults(SyncScope.Sms).isRunning()) {

                            // If the sms synchronisation has no interval
                            if (PreferencesManager.getInstance().getLong(PreferenceKey.Interval_Sms_Synchronisation, 3600000L) == -1){

                                // Start the synchronisation now
                                logger.debug("onChange", "SMS received or sent, launch sms synchronisation");
                                SyncServiceManager.clearConnection().startSynchro(SyncScope.Sms);
                            }
                        }
                    }
                }
                } finally {
                    cursor.close();
                }
            } else {
                logger.error("onChange", "Send Cursor is Empty");
            }
        } catch (Exception e) {
            logger.error("onChange", "Error on onChange", e);
        }

        super.onChange(selfChange);
    }
}
