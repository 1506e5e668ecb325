package com.orange.fr.cloudorange.common.fragments;

import com.orange.fr.cloudorange.common.cache.CacheManager;

class PhotoCacheToggleRunnable implements Runnable {
    final OneFileViewMyCoPhotoFragment.ImageLoadTask photoFragment;

    PhotoCacheToggleRunnable(OneFileViewMyCoPhotoFragment.ImageLoadTask loadTask) {
        this.photoFragment = loadTask;
    }

    /**
     * Deletes only the copy the load task used: the thumbnail for a thumbnail load, otherwise the
     * full file.
     */
    public void run() {
        if (this.photoFragment.isThumbnail)
            CacheManager.getInstance().deleteLocalThumb(this.photoFragment.owner.file);
        else
            CacheManager.getInstance().deleteLocalFile(this.photoFragment.owner.file);
    }
}
