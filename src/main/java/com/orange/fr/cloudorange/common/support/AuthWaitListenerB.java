package com.orange.fr.cloudorange.common.support;

import com.orange.authentication.manager.OLAuthenticationListener;
import com.orange.authentication.manager.OLAuthenticationState;
import com.orange.authentication.manager.OLStateChangedException;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Waits for ready or failure state change.
 */
class AuthWaitListenerB implements OLAuthenticationListener {
    
    /**
     * The listener writes authState and lastResponse into the controller directly, and signals
     * through the controller's own lock and condition.
     */
    final SessionManager controller;
    final Lock lock;
    final Condition readyCondition;
    
    AuthWaitListenerB(final SessionManager controller, final Lock lock, final Condition readyCondition) {
        this.controller = controller;
        this.lock = lock;
        this.readyCondition = readyCondition;
    }
    
    /**
     * Only READY and FAILURE wake the waiting thread. Any other target state leaves authState
     * unchanged and signals nothing.
     */
    @Override
    public void stateChanged(OLAuthenticationState from, OLAuthenticationState to, OLStateChangedException olException) {
        if (to == OLAuthenticationState.READY) {
            // authState is set before signalling, so the thread that wakes reads the final state.
            controller.authState = OLAuthenticationState.READY;
            // Condition.signal must be called while holding the lock the condition belongs to.
            lock.lock();
            readyCondition.signal();
            lock.unlock();
        } else if (to == OLAuthenticationState.FAILURE) {
            // lastResponse is replaced only when the exception carries a message; otherwise it
            // keeps its previous value.
            if (olException != null && olException.getMessage() != null) {
                controller.lastResponse = controller.parseErrorResponse(olException.getMessage());
            }
            
            controller.authState = OLAuthenticationState.FAILURE;
            lock.lock();
            readyCondition.signal();
            lock.unlock();
        }
    }
}
