/*
 * Dialog button handler that, whichever button it is attached to, closes the owning
 * CredentialsAuthTask's loading popup.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.DialogInterface;

class DismissLoadingListener implements DialogInterface.OnClickListener {
    final CredentialsAuthTask owner;

    DismissLoadingListener(CredentialsAuthTask credentialsAuthTask) {
        owner = credentialsAuthTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.dismissLoading();
    }
}
