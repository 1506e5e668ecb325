package com.orange.fr.cloudorange.common.fragments;

import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.providers.DataSource;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;

class PhotoDownloadObserver implements DownloadProgressListener {
    final OneFileViewMyCoPhotoFragment fragment;

    PhotoDownloadObserver(OneFileViewMyCoPhotoFragment paramOneFileViewMyCoPhotoFragment) {
        this.fragment = paramOneFileViewMyCoPhotoFragment;
    }

    /**
     * Only successful downloads are handled. Every other status is ignored.
     */
    public void onFinished(String paramString, DownloadFileDto.DownloadStatus paramDownloadStatus) {
        if (paramDownloadStatus == DownloadFileDto.DownloadStatus.OK) {
            // For the shown file, its image is reloaded. For any other file, its cursor position
            // goes to the listener, if one is set.
            if (paramString.equals(this.fragment.file.getId())) {
                OneFileViewMyCoPhotoFragment.logger4.debug("DownloadFileObserver.downloadFinished", "Current file " + paramString + " is dowloaded, try to refresh image ");
                this.fragment.scheduleImageLoad();
            } else {
                int i = DataSource.findFilePosition(this.fragment.cursor, paramString);
                OneFileViewMyCoPhotoFragment.logger4.debug("DownloadFileObserver.downloadFinished", "File " + paramString + " is dowloaded, try to refresh image (position = " + i + ")");
                if (this.fragment.listener != null)
                    this.fragment.listener.onPositionChanged(i);
            }
        }
    }

    /**
     * Progress updates are ignored; only completion matters.
     */
    public void onProgress(long paramLong1, long paramLong2) {
    }
}
