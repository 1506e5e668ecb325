package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

class VideoRefreshClickListener implements View.OnClickListener {
    final OneFileViewMyCoVideoFragment fragment;

    VideoRefreshClickListener(OneFileViewMyCoVideoFragment paramOneFileViewMyCoVideoFragment) {
        this.fragment = paramOneFileViewMyCoVideoFragment;
    }

    /**
     * Calls playVideo with no check of the current playback state.
     */
    public void onClick(View paramView) {
        this.fragment.playVideo();
    }
}
