/*
 * Delayed task posted by PhotoPrefetchThread. It downloads the current image, then asks the cache
 * updater to fetch the images next to it in the fragment's cursor. It passes the fragment's
 * subtitle as the id, along with the fragment's download listener.
 */
package com.orange.fr.cloudorange.common.fragments;

import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;

class PhotoPrefetchRunnable implements Runnable {
    final PhotoPrefetchThread prefetchThread;

    PhotoPrefetchRunnable(PhotoPrefetchThread prefetchThread) {
        this.prefetchThread = prefetchThread;
    }

    public void run() {
        OneFileViewMyCoPhotoFragment.photoLogger.debug("downloadNextAndPreviousImage", "Download image ID " + this.prefetchThread.fragment.getSubtitle());
        this.prefetchThread.fragment.downloadCurrentImage(false, true);
        OneFileViewMyCoPhotoFragment.photoLogger.debug("downloadNextAndPreviousImage", "Download next and previous of file ID " + this.prefetchThread.fragment.getSubtitle());
        // Only the neighbour request is guarded. An exception from it is logged and swallowed,
        // while a failure in downloadCurrentImage is not caught here.
        try {
            CacheUpdaterServiceManager.getInstance().downloadNextAndPreviousImage(this.prefetchThread.fragment.cursor, this.prefetchThread.fragment.getSubtitle(), this.prefetchThread.fragment.downloadListener);
            return;
        } catch (Exception e) {
            OneFileViewMyCoPhotoFragment.photoLogger.error("downloadNextAndPreviousImage", "Error when downloading next&previous image", e);
        }
    }
}
