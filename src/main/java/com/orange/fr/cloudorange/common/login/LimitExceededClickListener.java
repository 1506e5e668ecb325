/*
 * Dialog OK handler for the file-count limit message. Pressing OK makes the owning
 * FileTransferCheckTask broadcast that the transfer check is done.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.DialogInterface;

class LimitExceededClickListener implements DialogInterface.OnClickListener {
    final FileTransferCheckTask checkTask;

    LimitExceededClickListener(FileTransferCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        checkTask.notifyCheckDone();
    }
};
