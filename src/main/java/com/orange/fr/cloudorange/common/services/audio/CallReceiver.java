/*
 * Listens for telephony state broadcasts and, when the phone starts ringing, calls
 * createConnection on the object from AudioServiceManager.clearConnection(), the same call the
 * notification's pause button triggers.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class CallReceiver extends BroadcastReceiver {
    private static final AppLogger logger = AppLogger.forClass(CallReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("[onReceive] Receive intent : "+intent.getAction());
        Bundle extras = intent.getExtras();
        // An intent without extras is only logged, and only the ringing state acts, so offhook and
        // idle changes do nothing here.
        if (extras != null) {
            String state = extras.getString(TelephonyManager.EXTRA_STATE);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                logger.debug("[onReceive] Receive Call => pause music");
                AudioServiceManager.clearConnection().createConnection();
            }
        }

    }
}
