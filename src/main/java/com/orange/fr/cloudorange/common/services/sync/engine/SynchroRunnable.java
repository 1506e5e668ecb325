/*
 * Runnable that asks its owning SynchroManager to start a synchro thread, passing false.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

class SynchroRunnable implements Runnable {

    final SynchroManager owner;

    SynchroRunnable(SynchroManager synchroManager) {
        this.owner = synchroManager;
    }

    @Override
    public void run() {
        owner.startSynchroThread(false);
    }
}
