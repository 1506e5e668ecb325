package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

import com.orange.fr.cloudorange.common.views.GalleryMusicView;

class MusicStopClickListener implements View.OnClickListener {
    final OneFileViewMyCoMusicFragment fragment;

    MusicStopClickListener(OneFileViewMyCoMusicFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Unregisters the player and shows the play icon again, then sends Stop. The icon
     * and the callback may each be null.
     */
    public void onClick(View view) {
        ((GalleryMusicView) this.fragment.view).unregisterPlayer();
        if (this.fragment.imagePlay != null)
            this.fragment.imagePlay.setVisibility(View.VISIBLE);
        if (this.fragment.callback != null)
            this.fragment.callback.onCommand(VideoControlListener.VideoCommand.Stop);
    }
}
