/*
 * Progress listener that writes each percentage or item-count update to the owning controller's
 * logger at trace level. SyncController adds one of these in its constructor, so every controller
 * logs its progress.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import com.orange.fr.cloudorange.common.model.SyncScope;

class LoggingSyncListener implements SyncController.SyncListener
{
    final SyncController controller;

    LoggingSyncListener(SyncController controller) {
        this.controller = controller;
    }

    @Override
    public void onProgressPercent(int innerProgress, SyncScope dataType) {
        this.controller.log.trace("PimSyncObserver", "Synchro '" + dataType + "' => " + innerProgress + " %");
    }

    @Override
    public void onProgress(int total, int progress, SyncScope dataType) {
        this.controller.log.trace("PimSyncObserver", "Synchro '" + dataType + "' => nbTotalItem = " + total + "   <>   nbSyncedItem = " + progress);
    }
}
