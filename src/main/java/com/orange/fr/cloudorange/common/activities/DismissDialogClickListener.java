/*
 * Dialog button handler that closes the MessageDialog given at construction, not the
 * DialogInterface passed to onClick; the stored activity is not read.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

class DismissDialogClickListener implements DialogInterface.OnClickListener {

    final PremiumOptionSubscriptionActivity activity;
    final MessageDialog dialog;

    DismissDialogClickListener(PremiumOptionSubscriptionActivity activity, MessageDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        dialog.dismiss();
    }

}
