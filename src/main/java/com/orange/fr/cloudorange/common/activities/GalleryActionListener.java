package com.orange.fr.cloudorange.common.activities;

import android.view.View;

/**
 * Cancel button of the gallery: quits it, asking first when a selection would be lost.
 */
class GalleryActionListener implements View.OnClickListener {

    final MSGalleryActivity activity;

    GalleryActionListener(MSGalleryActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        activity.quitGallery();
    }
}
