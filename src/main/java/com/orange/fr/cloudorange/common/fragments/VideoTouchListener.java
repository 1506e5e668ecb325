package com.orange.fr.cloudorange.common.fragments;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler that passes every touch event on its view to the video fragment's progress bar and
 * returns whether the bar consumed it.
 */
class VideoTouchListener implements View.OnTouchListener {
    final OneFileViewMyCoVideoFragment fragment;

    VideoTouchListener(OneFileViewMyCoVideoFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onTouch(View view, MotionEvent event) {
        return this.fragment.progressBar.onTouchEvent(event);
    }
}
