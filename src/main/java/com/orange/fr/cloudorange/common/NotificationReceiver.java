package com.orange.fr.cloudorange.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.services.sync.SessionExpiredNotifier;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Broadcast receiver utils class for start the request screen when we click on the notification.
 *
 */
public class NotificationReceiver extends BroadcastReceiver {

    /** Logger */
    private static final AppLogger logger = AppLogger.forClass(NotificationReceiver.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            logger.error("onReceive", "Receive a null intent");
        }
        // We check the intent and the user session
        else if (! (intent.getExtras()!= null && intent.getExtras().getBoolean("enabledOnNotLogin",false))
            && !SessionManager.getInstance().isUserLogged()) {

            logger.warn("onReceive", "User is not logged, cancel redirect {" + intent.getExtras() + "}");
        }
        else {

            // We want logout the application
            RedirectError logoutError = (RedirectError)intent.getExtras().getSerializable("logoutApplication");
            if (logoutError != null) {

                // Kill notification
                SessionExpiredNotifier.cancelNotification();

                SessionManager.getInstance().logout(logoutError);
            }
            else {

                logger.info("onReceive", "Receive intent");

                // Get context of the screen to spread out
                Class<?> classToRedirect = (Class<?>) intent.getExtras().getSerializable("classToRedirect");
                if (classToRedirect != null) {

                    // Create intent and send all arguments in this intent.
                    // It only supports serializable parameters.
                    Intent startActivity = new Intent(MyCo.getAppContext(), classToRedirect);
                    for (String key : intent.getExtras().keySet()) {
                        if (!key.equals("classToRedirect")) {
                            startActivity.putExtra(key, intent.getExtras().getSerializable(key));
                        }
                    }

                    // Notify the screen if we it was in background
                    startActivity.putExtra("wasInBackground", PreferencesManager.getInstance().getBoolean(PreferenceKey.WasInBackground, false));

                    logger.info("onReceive", "Start activity '" + classToRedirect + "'");

                    startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyCo.getAppContext().startActivity(startActivity);
                }
                else {
                    logger.error("onReceive", "No class to redirect in current intent");
                }
            }
        }
    }
}
