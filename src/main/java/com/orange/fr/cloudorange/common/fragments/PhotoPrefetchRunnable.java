package com.orange.fr.cloudorange.common.fragments;

import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;

/**
 * Delayed step scheduled by PhotoPrefetchThread. It downloads the current image, then its next and
 * previous ones.
 */
class PhotoPrefetchRunnable implements Runnable {
    final PhotoPrefetchThread fragment;

    PhotoPrefetchRunnable(PhotoPrefetchThread prefetchThread) {
        this.fragment = prefetchThread;
    }

    public void run() {
        OneFileViewMyCoPhotoFragment.logger4.debug("downloadNextAndPreviousImage", "Download image ID " + this.fragment.fragment.getSubtitle());
        // The current image is requested before its neighbours.
        this.fragment.fragment.downloadCurrentImage(false, true);
        OneFileViewMyCoPhotoFragment.logger4.debug("downloadNextAndPreviousImage", "Download next and previous of file ID " + this.fragment.fragment.getSubtitle());
        try {
            CacheUpdaterServiceManager.getInstance().downloadNextAndPreviousImage(this.fragment.fragment.cursor, this.fragment.fragment.getSubtitle(), this.fragment.fragment.downloadListener);
            return;
        } catch (Exception e) {
            OneFileViewMyCoPhotoFragment.logger4.error("downloadNextAndPreviousImage", "Error when downloading next&previous image", e);
        }
    }
}
