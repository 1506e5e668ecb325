/*
 * Cancel listener that finishes the deep-link activity when its dialog is cancelled, for example
 * with the back key.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class DeepLinkDismissListener implements DialogInterface.OnCancelListener {

    final private DeepLinkActivity activity;

    DeepLinkDismissListener(DeepLinkActivity activity) {
        this.activity =activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.finish();
    }
}
