package com.orange.fr.cloudorange.common.activities;

import android.view.View;

import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * On click, confirm the addition
 *
 */
class GalleryRefreshListener implements View.OnClickListener {

    final MSGalleryActivity activity;

    GalleryRefreshListener(MSGalleryActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {
        // The confirmation is tracked before the validation runs.
        TrackingManager.getInstance().trackAddOk();

        activity.validateSelection();
    }
}
