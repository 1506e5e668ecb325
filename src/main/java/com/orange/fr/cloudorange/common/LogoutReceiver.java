/*
 * Handles the logout broadcast by reading a "cause" string from the intent extras, mapping it to a
 * RedirectError constant and passing it to the shared SessionManager to log the user out; any
 * failure along the way is logged, never thrown.
 */
package com.orange.fr.cloudorange.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Broadcast receiver for logout application
 *
 */
public class LogoutReceiver extends BroadcastReceiver {

    /** Logger */
    private static final AppLogger logger = AppLogger.forClass(LogoutReceiver.class);

    /**
     * Method call when receiver an intent
     *
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("[onReceive] Receive intent : " + intent.getAction());

        if (intent.getAction().equals("myco.orange.REQUEST_LOGOUT")) {
            // Declared outside the try so the catch can log whatever value was read, null if
            // extras were missing.
            String cause = null;
            try {

                // get the cause
                cause = intent.getExtras().getString("cause");
                // valueOf throws for an unknown or null name; the catch then logs it and no logout
                // happens.
                RedirectError logoutCause = RedirectError.valueOf(cause);

                // try to logout
                SessionManager.getInstance().logout(logoutCause);
            } catch (Exception e) {
                logger.error("onReceive", "Error when getting intent data (cause=" + cause +")", e);
            }
        }
    }
}
