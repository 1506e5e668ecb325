/*
 * Reacts to broadcasts, mainly connectivity changes. When the network is lost, it stops a running
 * VLC library download and cancels downloads and uploads with the no-connection scope. When the
 * network returns, it lets TransferManager react and reopens the library connection if that
 * download was waiting for the network. Afterwards, if no restart is needed, FileTransferService
 * is not running and the library is neither downloading nor undownloaded, the whole process exits.
 */
package com.orange.fr.cloudorange.common.services.fileTransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.orange.fr.cloudorange.common.model.SearchScope;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.services.FileTransferService;
import com.orange.fr.cloudorange.common.services.fileTransfer.manager.TransferManager;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

/**
 * Triggered on connectivity changes
 */
public class FileTransferConnectivityReceiver extends BroadcastReceiver {

    private static final AppLogger logger = AppLogger.forClass(FileTransferConnectivityReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean requireServiceRestart = false;
        // Any other action skips straight to the exit check below.
        String action = intent.getAction();

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean isNetworkAvailable = NetworkHelper.isNetworkAvailable();
            logger.debug("[onReceive] Is connected : " + isNetworkAvailable);

            if (!isNetworkAvailable){
                if (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == VlcLibraryManager.LibVlcStatus.DOWNLOADING){
                    FileTransferServiceManager.clearConnection().stopDownload();
                    requireServiceRestart = true;
                }

                if (TransferManager.getInstance().cancelTransfer(TransferCategory.Download, SearchScope.NoConnection)){
                    requireServiceRestart = true;
                }
                if (TransferManager.getInstance().cancelTransfer(TransferCategory.Upload, SearchScope.NoConnection)){
                    requireServiceRestart = true;
                }
            } else {
                // Assigned rather than combined, since nothing earlier in this branch can have set
                // it.
                requireServiceRestart = TransferManager.getInstance().onNetworkConnectionChanged();
                if (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == VlcLibraryManager.LibVlcStatus.WAITING_NETWORK){
                    FileTransferServiceManager.clearConnection().createConnection();
                    requireServiceRestart = true;
                }
            }
        }

        // Example: the network returns, TransferManager reports false and the library status is
        // WAITING_NETWORK; requireServiceRestart becomes true, so the process keeps running.
        if (!requireServiceRestart && !ProcessUtils.isServiceRunning(FileTransferService.class)
                && VlcLibraryManager.getInstance().getLibVlcDownloadStatus() != VlcLibraryManager.LibVlcStatus.DOWNLOADING
                && VlcLibraryManager.getInstance().getLibVlcDownloadStatus() != VlcLibraryManager.LibVlcStatus.NOT_DOWNLOADED){

            logger.info("onReceive", "Nothing to do, Bye bye");
            // System.exit ends the whole process, so every other component running in it stops
            // too.
            System.exit(0);
        }
    }
}
