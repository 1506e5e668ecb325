/*
 * Turns the notification's player-control broadcasts into calls on the object returned by
 * AudioServiceManager.clearConnection(), with one call for each recognised action.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;

public class AudioActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Matching is by exact action string, using the same strings MusicNotifier sets on its
        // button intents; any other action is ignored.
        if(intent.getAction().equals("myco.orange.notifier.ACTIONPLAY")) {
            AudioServiceManager.clearConnection().resumeMusic();
        }else if(intent.getAction().equals("myco.orange.notifier.ACTIONPAUSE")) {
            // The pause action maps to createConnection, which is the same call CallReceiver makes
            // for a ringing phone.
            AudioServiceManager.clearConnection().createConnection();
        }else if(intent.getAction().equals("myco.orange.notifier.ACTIONSTOP")) {
            AudioServiceManager.clearConnection().stopMusic();
        }else if(intent.getAction().equals("myco.orange.notifier.ACTIONNEXT")) {
            AudioServiceManager.clearConnection().nextMusic();
        }else if(intent.getAction().equals("myco.orange.notifier.ACTIONPREVIOUS")) {
            AudioServiceManager.clearConnection().previousMusic();
        }

    }

}
