/*
 * Finishes the send-to activity when this dialog button is pressed, whatever value which holds.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class SendToMyCoDismissListener implements DialogInterface.OnClickListener {
    final SendToMyCoActivity activity;

    SendToMyCoDismissListener(SendToMyCoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();

    }
}
