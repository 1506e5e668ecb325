/*
 * Dialog button handler that dismisses the dialog whatever button was pressed, ignoring the which
 * argument, and keeps the fragment it was created with.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.content.DialogInterface;

class DialogDismissListener implements android.content.DialogInterface.OnClickListener {
    final OneFileViewFileTransferVideoFragment fragment;

    DialogDismissListener(OneFileViewFileTransferVideoFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
