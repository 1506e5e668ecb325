/*
 * Dialog button listener that finishes the cancel-download activity whichever button index
 * arrives, without stopping the download.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;

class VlcCancelDownloadCloseListener implements DialogInterface.OnClickListener {

    final private VlcCancelDownloadActivity activity;

    VlcCancelDownloadCloseListener(VlcCancelDownloadActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        activity.finish();
    }
}
