/*
 * Deletes the locally cached thumbnail of a dashboard tile's file through the shared CacheManager
 * whenever this task runs.
 */
package com.orange.fr.cloudorange.common.views.content;

import com.orange.fr.cloudorange.common.cache.CacheManager;

class DashboardTileCacheRunnable implements Runnable {

    final DashboardTileView view;

    DashboardTileCacheRunnable(DashboardTileView view) {
        this.view = view;
    }

    @Override
    public void run() {
        CacheManager.getInstance().deleteLocalThumb(view.fileDto);
    }
}
