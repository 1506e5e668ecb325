/*
 * Cancel listener that finishes the cancel-download activity when its dialog is cancelled, without
 * stopping the download.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class VlcCancelDownloadDismissListener implements DialogInterface.OnCancelListener {

    final private VlcCancelDownloadActivity activity;

    VlcCancelDownloadDismissListener(VlcCancelDownloadActivity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
