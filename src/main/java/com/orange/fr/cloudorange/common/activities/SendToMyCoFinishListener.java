/*
 * Dialog button that closes the send-to screen; neither the dialog nor the which value is read.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class SendToMyCoFinishListener implements DialogInterface.OnClickListener {
    final SendToMyCoActivity activity;

    SendToMyCoFinishListener(SendToMyCoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
