/*
 * Handles the positive button of the account-state dialog built by OccLoginTask, logging the user
 * out when it is pressed.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.SessionManager;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final OccLoginTask owner;
    final RedirectError cause;

    LogoutClickListener(OccLoginTask owner, RedirectError cause) {
        this.owner = owner;
        this.cause = cause;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OccLoginTask.logger.trace(OccLoginTask.TAG, "Logout with cause '" + cause + "', but change in 'none' for block redirection");
        // The stored cause appears only in the trace, and logout is passed RedirectError.None
        // instead of it.
        SessionManager.getInstance().logout(RedirectError.None);
    }
}
