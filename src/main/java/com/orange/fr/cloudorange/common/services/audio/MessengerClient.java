/*
 * Holds a player state listener and an optional Messenger for one client of the audio service.
 * disconnect passes the stored messenger, if one was set, to registerMessenger on the
 * AudioServiceManager.clearConnection() object, then drops the listener, so getListener returns
 * null afterwards.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.os.Messenger;

import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;

public class MessengerClient implements Releasable {

    private PlayerStateListener listener;
    private Messenger messenger;

    public MessengerClient(PlayerStateListener listener) {
        setListener(listener);
    }

    @Override
    public void disconnect() {

        if (messenger != null) {
            AudioServiceManager.clearConnection().registerMessenger(messenger);
        }

        setListener(null);

    }

    public void setListener(PlayerStateListener listener) {
        this.listener = listener;
    }

    public PlayerStateListener getListener() {
        return listener;
    }

    public void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }

}
