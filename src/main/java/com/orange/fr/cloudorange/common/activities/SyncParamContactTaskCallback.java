/*
 * Relays synchronisation progress into the contact import task. Each onProgress call publishes the
 * raw progress count, not the total or a percentage. Percentage updates are dropped.
 */
package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.sync.engine.SyncController;

class SyncParamContactTaskCallback implements SyncController.SyncListener {
    final SyncParamContactActivity.ImportContactTask task;

    SyncParamContactTaskCallback(final SyncParamContactActivity.ImportContactTask importTask) {
        task = importTask;
    }

    @Override
                public void onProgressPercent(final int progress, final SyncScope scope) {
                    //Ne fait rien
                }

    @Override
    public void onProgress(final int total, final int progress, final SyncScope scope) {
        task.publishProgress(progress);
    }
}
