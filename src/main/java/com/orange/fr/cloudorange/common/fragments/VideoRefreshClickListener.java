/*
 * Click handler that restarts the video by calling the fragment's playVideo, with no network or
 * state checks of its own.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;

class VideoRefreshClickListener implements View.OnClickListener {
    final OneFileViewMyCoVideoFragment fragment;

    VideoRefreshClickListener(OneFileViewMyCoVideoFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        this.fragment.playVideo();
    }
}
