package com.orange.fr.cloudorange.common.activities;

import android.view.View;

/**
 * Forwards clicks to handleActionClick on the gallery activity.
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
