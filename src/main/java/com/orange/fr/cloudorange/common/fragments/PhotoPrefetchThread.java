/*
 * Background thread that prefetches the images around the photo being shown. If the current file
 * is not cached yet, it posts a PhotoPrefetchRunnable on the fragment's handler to run one second
 * later. If the file is already cached, it requests the previous and next images at once and logs
 * any exception.
 */
package com.orange.fr.cloudorange.common.fragments;

import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;

class PhotoPrefetchThread extends Thread {
    final OneFileViewMyCoPhotoFragment fragment;

    PhotoPrefetchThread(OneFileViewMyCoPhotoFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        if (!CacheManager.getInstance().isFileDownloaded(this.fragment.getSubtitle())) {
            // The pending task is stored in the fragment's refreshRunnable field before it is
            // posted, and each uncached run overwrites that field.
            this.fragment.refreshRunnable = new PhotoPrefetchRunnable(this);
            this.fragment.handler.postDelayed(this.fragment.refreshRunnable, 1000L);
        } else {
            OneFileViewMyCoPhotoFragment.photoLogger.debug("downloadNextAndPreviousImage", "Download next and previous of file ID " + this.fragment.getSubtitle());
            try {
                CacheUpdaterServiceManager.getInstance().downloadNextAndPreviousImage(this.fragment.cursor, this.fragment.getSubtitle(), this.fragment.downloadListener);
            } catch (Exception e) {
                OneFileViewMyCoPhotoFragment.photoLogger.error("downloadNextAndPreviousImage", "Error when downloading next&previous image", e);
            }
        }
    }
}
