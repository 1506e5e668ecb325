/*
 * Forwards the platform player's prepared callback to the view as onLoadStarted and skips it when
 * no view was given; it does not start playback, so play must still be called after it fires.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.media.MediaPlayer;

import com.orange.fr.cloudorange.common.views.PagerStateListener;

class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    final AndroidMediaPlayer owner;
    final PagerStateListener listener;

    MediaPreparedListener(AndroidMediaPlayer owner, PagerStateListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onLoadStarted();
        }
    }
}
