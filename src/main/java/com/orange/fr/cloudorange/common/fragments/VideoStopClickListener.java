/*
 * Click handler that stops the video view's playback, passing false to stopPlayback, and then has
 * the fragment reset its playback UI.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

import com.orange.fr.cloudorange.common.views.OneFileViewVideoView;

class VideoStopClickListener implements View.OnClickListener {
    final OneFileViewMyCoVideoFragment fragment;

    VideoStopClickListener(OneFileViewMyCoVideoFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        ((OneFileViewVideoView) this.fragment.view).stopPlayback(false);
        this.fragment.resetPlaybackUi();
    }
}
