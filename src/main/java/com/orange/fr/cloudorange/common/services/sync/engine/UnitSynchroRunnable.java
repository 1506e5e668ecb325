/*
 * Runs one sync scope on the calling thread: the PIM path when the scope is syncable, the media
 * path otherwise. When the scope was not cancelled, it then wakes one thread waiting on the
 * owner's finishCondition.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import com.orange.fr.cloudorange.common.model.SyncScope;

class UnitSynchroRunnable implements Runnable {

    final SynchroManager owner;

    final SyncScope itemType;

    UnitSynchroRunnable(SynchroManager synchroManager, SyncScope syncItemType) {
        this.owner = synchroManager;
        this.itemType = syncItemType;
    }

    @Override
    public void run() {
        // Start sync in current thread
        SynchroManager.log.debug("startUnitSynchro", "Start " + itemType + " synchro is a new thread (ID " + Thread.currentThread().getId() + ")");

        if (itemType.syncable) {
            owner.startPimSynchro(itemType);
        } else {
            owner.startMediaSynchro(itemType);
        }

        // Unlock finishCall only if sync is not cancelled
        if (!owner.isSynchroCancelled(itemType, true)) {
            SynchroManager.log.debug("startUnitSynchro", "Sync " + itemType + " is finished and not cancelled, unlock finishCall");

            // signal is called while owner.lock is held, as a Condition from that lock requires,
            // and the lock is released right after. A cancelled run skips this and leaves the
            // waiter to stopSynchro.
            owner.lock.lock();
            owner.finishCondition.signal();
            owner.lock.unlock();
        } else {
            SynchroManager.log.debug("startUnitSynchro", "Sync " + itemType + " is cancelled , finishCall should be unlocked by stopSynchro");
        }
    }
}
