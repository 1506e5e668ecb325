/*
 * Dialog OK handler for the empty-selection message. Pressing OK makes the owning
 * FileTransferCheckTask broadcast that the transfer check is done.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.DialogInterface;

class EmptySelectionClickListener implements DialogInterface.OnClickListener {
    final FileTransferCheckTask checkTask;

    EmptySelectionClickListener(FileTransferCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        checkTask.notifyCheckDone();
    }
};
