/*
 * Dialog click listener that ignores both the dialog and the button index, for buttons that need
 * no action of their own.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class BaseActivityNoOpDialogListener implements DialogInterface.OnClickListener {

    final private BaseActivity activity;

    BaseActivityNoOpDialogListener(BaseActivity activity) {
        this.activity = activity;
    }

    public void onClick(final DialogInterface arg0, final int arg1) {
    }
}
