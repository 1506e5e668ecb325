/*
 * Touch handler that passes every touch event on its view to the music fragment's progress bar and
 * returns whether the bar consumed it.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.MotionEvent;
import android.view.View;

class GalleryTouchListener implements View.OnTouchListener {
    final OneFileViewMyCoMusicFragment fragment;

    GalleryTouchListener(OneFileViewMyCoMusicFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onTouch(View view, MotionEvent event) {
        return this.fragment.progressBar.onTouchEvent(event);
    }
}
