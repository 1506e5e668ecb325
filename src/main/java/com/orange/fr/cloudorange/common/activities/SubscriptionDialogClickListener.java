/*
 * Closes a message dialog on a subscription screen, first moving to another activity when a target
 * class was given. The new screen is started from targetActivity, which is then finished, so the
 * new screen replaces it rather than stacking on it.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

class SubscriptionDialogClickListener implements DialogInterface.OnClickListener {
    final Class targetClass;
    final Activity targetActivity;
    final MessageDialog messageDialog;
    final SubscriptionActivity activity;

    SubscriptionDialogClickListener(SubscriptionActivity p_activity, Class p_targetClass, Activity p_targetActivity, MessageDialog p_messageDialog) {
        activity = p_activity;
        targetClass = p_targetClass;
        targetActivity = p_targetActivity;
        messageDialog = p_messageDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (targetClass != null) {
            Intent intent = new Intent(targetActivity, targetClass);
            targetActivity.startActivity(intent);
            targetActivity.finish();
        }
        // The dialog is dismissed on every click, with or without a target.
        messageDialog.dismiss();
    }
}
