/*
 * OK button of a send-to dialog: finishing the activity is the only effect of the press.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class SendToMyCoOkListener implements DialogInterface.OnClickListener {
    final SendToMyCoActivity activity;

    SendToMyCoOkListener(SendToMyCoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
