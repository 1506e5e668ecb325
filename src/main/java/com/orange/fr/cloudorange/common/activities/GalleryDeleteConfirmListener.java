/*
 * Confirms leaving the gallery. On click, the activity's closeGallery runs first, then the
 * MessageDialog given at construction is dismissed, rather than the DialogInterface passed in.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * OnClick confirm, then hide the message dialog
 *
 */
class GalleryDeleteConfirmListener implements DialogInterface.OnClickListener {

    final MSGalleryActivity activity;
    final MessageDialog dialog;

    GalleryDeleteConfirmListener(MSGalleryActivity parent, MessageDialog dialog) {
        super();

        this.activity = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.closeGallery();
        this.dialog.dismiss();
    }

}
