/*
 * Reacts to the stop alarm set by MyCo.scheduleBackgroundTimeout: if music is playing it re-arms
 * that alarm for another full timeout, otherwise it closes all activities, so the app stays alive
 * in the background as long as audio is active at each check.
 */
package com.orange.fr.cloudorange.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Broadcast receiver for close MyCo alarm handler
 *
 */
public class MyCoAlarmReceiver extends BroadcastReceiver {

    /** Logger */
    private static final AppLogger logger = AppLogger.forClass(MyCoAlarmReceiver.class);

    /**
     * Method call when receiver an intent
     *
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("[onReceive] Receive intent : " + intent.getAction());

        // Other actions are logged above and otherwise ignored.
        if (intent.getAction().equals("myco.orange.STOP_MYCO")) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isMusicActive()) {
                logger.info("onReceive", "Don't exit application MyCo because music is playing");
                // Same action and request code with FLAG_UPDATE_CURRENT, so this replaces the
                // pending alarm rather than adding a second one.
                MyCo.scheduleBackgroundTimeout();
            } else {
                logger.warn("onReceive", "Exit of the application MyCo in the background because the timeout has been reached");
                BaseActivity.closeAllActivities(true);
            }
        }
    }
}
