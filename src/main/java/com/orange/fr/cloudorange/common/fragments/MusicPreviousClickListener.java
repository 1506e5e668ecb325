/*
 * Click handler for the previous button that sends a Previous command to the music fragment's
 * control callback, and does nothing when no callback is set.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

class MusicPreviousClickListener implements View.OnClickListener {
    final OneFileViewMyCoMusicFragment fragment;

    MusicPreviousClickListener(OneFileViewMyCoMusicFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        if (this.fragment.callback != null)
            this.fragment.callback.onCommand(VideoControlListener.VideoCommand.Previous);
    }
}
