/*
 * Finishes the send-to activity on dialog cancel, the same as the other cancel listeners for this
 * screen.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class SendToMyCoDismissCancelListener implements DialogInterface.OnCancelListener {
    final SendToMyCoActivity activity;

    SendToMyCoDismissCancelListener(SendToMyCoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
