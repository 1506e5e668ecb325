/*
 * Reports platform player errors to the view through onPageChanged, passing on the raw what and
 * extra codes.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.media.MediaPlayer;

import com.orange.fr.cloudorange.common.views.PagerStateListener;

class MediaErrorListener implements MediaPlayer.OnErrorListener {
    final AndroidMediaPlayer owner;
    final PagerStateListener listener;

    MediaErrorListener(AndroidMediaPlayer owner, PagerStateListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public boolean onError(android.media.MediaPlayer mediaPlayer, int what, int extra) {
        if (listener != null) {
            listener.onPageChanged(what, extra);
        }
        // Returning true marks the error as handled, so the platform player does not also call the
        // completion listener and onLoadFinished is not sent.
        return true;
    }
}
