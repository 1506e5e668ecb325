/*
 * Click handler for the next button that sends a Next command to the music fragment's control
 * callback, and does nothing when no callback is set.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

class MusicNextClickListener implements View.OnClickListener {
    final OneFileViewMyCoMusicFragment fragment;

    MusicNextClickListener(OneFileViewMyCoMusicFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        if (this.fragment.callback != null)
            this.fragment.callback.onCommand(VideoControlListener.VideoCommand.Next);
    }
}
