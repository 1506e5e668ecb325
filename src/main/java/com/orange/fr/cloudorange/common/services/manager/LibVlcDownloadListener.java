package com.orange.fr.cloudorange.common.services.manager;

import com.orange.fr.cloudorange.common.services.TaskListener;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;

/**
 * This class is used to interrupt VLC lib download if the service disconnects
 */
class LibVlcDownloadListener implements TaskListener {
    /**
     * Used only for its logger.
     */
    final FileTransferServiceManager manager;

    LibVlcDownloadListener(FileTransferServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onError() {
        manager.logger.info("fireServiceDisconnected", "Stop lib vlc download if needed");
        //If the download lib VLC is not finished
        if (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == VlcLibraryManager.LibVlcStatus.DOWNLOADING) {
            VlcLibraryManager.getInstance().stopLibVlcDownload();
        }
    }
}
