/*
 * Audio service whose handler is an AudioHandler tied to this service, so the handler can stop it;
 * START_NOT_STICKY means the system does not recreate it after it is killed.
 */
package com.orange.fr.cloudorange.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;

/**
 * Service waiting for audio clients
 */
public class AudioService extends BaseService {

    @Override
    public Handler createHandler() {
        return createAudioHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    public AudioHandler createAudioHandler(){
        return new AudioHandler(this);
    }

    @Override
    public String getProcessName() {
        return "com.orange.fr.cloudorange:audio";
    }
}
