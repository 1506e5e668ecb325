/*
 * Deletes the locally cached thumbnail of a file view's item through the shared CacheManager when
 * run.
 */
package com.orange.fr.cloudorange.common.views.content;

import com.orange.fr.cloudorange.common.cache.CacheManager;

class FileViewCacheRunnable implements Runnable {

    final FileView view;

    FileViewCacheRunnable(FileView view) {
        this.view = view;
    }

    @Override
    public void run() {
        CacheManager.getInstance().deleteLocalThumb(view.item);
    }
}
