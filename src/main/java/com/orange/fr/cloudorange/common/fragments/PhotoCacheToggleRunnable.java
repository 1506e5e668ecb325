/*
 * Task that deletes one cached copy of the load task owner's file. It deletes the thumbnail when
 * the task was loading a thumbnail, and the full local file otherwise.
 */
package com.orange.fr.cloudorange.common.fragments;

import com.orange.fr.cloudorange.common.cache.CacheManager;

class PhotoCacheToggleRunnable implements Runnable {
    final OneFileViewMyCoPhotoFragment.ImageLoadTask loadTask;

    PhotoCacheToggleRunnable(OneFileViewMyCoPhotoFragment.ImageLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    public void run() {
        if (this.loadTask.isThumbnail)
            CacheManager.getInstance().deleteLocalThumb(this.loadTask.owner.file);
        else
            CacheManager.getInstance().deleteLocalFile(this.loadTask.owner.file);
    }
}
