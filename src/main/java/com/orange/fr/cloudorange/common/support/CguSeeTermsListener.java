/*
 * Lets the user read the full terms from the dialog.
 */
package com.orange.fr.cloudorange.common.support;

import android.app.Activity;
import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.login.CguAcceptTask;

final class CguSeeTermsListener implements DialogInterface.OnClickListener {
    final CguAcceptTask.CguListener listener;
    final Activity activity;
    final boolean manageLoadingDialog;
    final boolean fromAuthent;

    CguSeeTermsListener(CguAcceptTask.CguListener listener, Activity activity, boolean manageLoadingDialog, boolean fromAuthent) {
        this.listener = listener;
        this.activity = activity;
        this.manageLoadingDialog = manageLoadingDialog;
        this.fromAuthent = fromAuthent;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // The listener is registered with CguAcceptTask as in the accept path. The terms screen is
        // then opened, and that call finishes the current activity.
        CguAcceptTask.setListener(listener);
        CguDialogs.openCguActivity(activity, manageLoadingDialog, fromAuthent);
    }
}
