/*
 * Task that removes the cached thumbnail and then the cached full local file of the photo
 * fragment's current file, both through CacheManager.
 */
package com.orange.fr.cloudorange.common.fragments;

import com.orange.fr.cloudorange.common.cache.CacheManager;

class PhotoCacheRefreshRunnable implements Runnable {
    final OneFileViewMyCoPhotoFragment fragment;

    PhotoCacheRefreshRunnable(OneFileViewMyCoPhotoFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        CacheManager.getInstance().deleteLocalThumb(this.fragment.file);
        CacheManager.getInstance().deleteLocalFile(this.fragment.file);
    }
}
