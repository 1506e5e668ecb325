/*
 * Runs TransferManager's library download on a background thread and returns nothing.
 * doInBackground only forwards to clearTransfers, which holds the work.
 */
package com.orange.fr.cloudorange.common.login;

import android.os.AsyncTask;

import com.orange.fr.cloudorange.common.services.fileTransfer.manager.TransferManager;

public class FileTransferCleanupTask extends AsyncTask<Void, Void, Void> {

    public FileTransferCleanupTask() {
 	}

    protected Void clearTransfers(Void... args) {
        TransferManager.getInstance().downloadVlcLibrary();
        return null;
    }

    protected Void doInBackground(Void... params) {
        return clearTransfers(params);
    }
}
