/*
 * Closes the send-to screen when its dialog is cancelled, e.g. by Back; the dialog argument is not
 * read.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class SendToMyCoCancelListener implements DialogInterface.OnCancelListener {
    final SendToMyCoActivity activity;

    SendToMyCoCancelListener(SendToMyCoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
