/*
 * Download listener for the photo viewer that reacts only to finished downloads with status OK. If
 * the downloaded file is the one shown, it schedules a new image load. Otherwise it finds that
 * file's position in the fragment's cursor and reports the position to the listener. Progress
 * updates are ignored.
 */
package com.orange.fr.cloudorange.common.fragments;

import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.providers.DataSource;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;

class PhotoDownloadObserver implements DownloadProgressListener {
    final OneFileViewMyCoPhotoFragment fragment;

    PhotoDownloadObserver(OneFileViewMyCoPhotoFragment fragment) {
        this.fragment = fragment;
    }

    public void onFinished(String fileId, DownloadFileDto.DownloadStatus downloadStatus) {
        if (downloadStatus == DownloadFileDto.DownloadStatus.OK) {
            if (fileId.equals(this.fragment.file.getId())) {
                OneFileViewMyCoPhotoFragment.photoLogger.debug("DownloadFileObserver.downloadFinished", "Current file " + fileId + " is dowloaded, try to refresh image ");
                this.fragment.scheduleImageLoad();
            } else {
                // The position is whatever DataSource.findFilePosition returns for this cursor and
                // id. It is passed on unchecked, and nothing is sent when no listener is set.
                int position = DataSource.findFilePosition(this.fragment.cursor, fileId);
                OneFileViewMyCoPhotoFragment.photoLogger.debug("DownloadFileObserver.downloadFinished", "File " + fileId + " is dowloaded, try to refresh image (position = " + position + ")");
                if (this.fragment.listener != null)
                    this.fragment.listener.onPositionChanged(position);
            }
        }
    }

    public void onProgress(long totalBytesDownloaded, long fileSize) {
    }
}
