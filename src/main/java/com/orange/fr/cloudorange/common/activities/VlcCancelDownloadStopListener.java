/*
 * Dialog button listener that stops the download through FileTransferServiceManager and then
 * finishes the cancel-download activity.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;

class VlcCancelDownloadStopListener implements DialogInterface.OnClickListener {

    final private VlcCancelDownloadActivity activity;

    VlcCancelDownloadStopListener(VlcCancelDownloadActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        // stopDownload is called on the object that clearConnection returns, and this happens
        // before the activity finishes.
        FileTransferServiceManager.clearConnection().stopDownload();
        activity.finish();
    }
}
