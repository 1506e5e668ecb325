/*
 * Closes a gallery message dialog when one of its buttons is pressed. It dismisses the
 * MessageDialog given at construction, not the DialogInterface passed to onClick.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * On click, just hide the message dialog
 *
 */
class DialogDismissListener implements DialogInterface.OnClickListener {

    final MSGalleryActivity activity;
    final MessageDialog dialog;

    DialogDismissListener(MSGalleryActivity activity, MessageDialog dialog) {
        super();

        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
    }
}
