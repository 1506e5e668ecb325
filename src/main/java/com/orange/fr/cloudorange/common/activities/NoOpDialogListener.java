/*
 * Gives a gallery dialog button a click handler with an empty body, for a button whose press needs
 * no further action from the activity.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

/**
 * On click, nothing to do
 *
 */
class NoOpDialogListener implements DialogInterface.OnClickListener {

    final MSGalleryActivity activity;

    NoOpDialogListener(MSGalleryActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
