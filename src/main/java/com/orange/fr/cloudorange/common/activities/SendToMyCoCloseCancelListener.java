/*
 * Closes the send-to screen when the dialog it is attached to is cancelled; the dialog itself is
 * not touched.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class SendToMyCoCloseCancelListener implements DialogInterface.OnCancelListener {
    final SendToMyCoActivity activity;

    SendToMyCoCloseCancelListener(SendToMyCoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
