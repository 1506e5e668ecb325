/*
 * Forwards the platform player's end-of-playback callback to the view as onLoadFinished and does
 * nothing when no view was given; AndroidMediaPlayer installs it in its constructor.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.media.MediaPlayer;

import com.orange.fr.cloudorange.common.views.PagerStateListener;

class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    final AndroidMediaPlayer owner;
    final PagerStateListener listener;

    MediaCompletionListener(AndroidMediaPlayer owner, PagerStateListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onLoadFinished();
        }
    }
}
