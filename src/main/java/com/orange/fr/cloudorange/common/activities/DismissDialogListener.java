/*
 * Serves as the OK handler of the blocked-login dialog built by ContinueButtonListener. Its click
 * body is empty, and it only holds a reference to that listener.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

/**
 * On click, nothing to do
 *
 */
class DismissDialogListener implements DialogInterface.OnClickListener {

    final ContinueButtonListener listener;

    DismissDialogListener(ContinueButtonListener listener) {
        super();

        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
