/*
 * Stops the VLC library download in TransferManager on a new thread, so the handler that starts it
 * returns without waiting.
 */
package com.orange.fr.cloudorange.common.services;

import com.orange.fr.cloudorange.common.services.fileTransfer.manager.TransferManager;

class LibraryStopThread extends Thread{

    final TransferServiceHandler owner;

    LibraryStopThread(final TransferServiceHandler owner) {
        this.owner = owner;
    }

    public void run() {
        TransferManager.getInstance().stopVlcLibraryDownload();
    }
}
