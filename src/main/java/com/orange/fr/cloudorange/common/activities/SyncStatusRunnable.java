/*
 * When run, passes a synchronisation status change to the sync screen's applyStatus and skips any
 * other event type.
 */
package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;

class SyncStatusRunnable implements Runnable {
    final SyncActivity activity;
    final TopicPayload event;

    SyncStatusRunnable(SyncActivity p_activity, TopicPayload p_event) {
        activity = p_activity;
        event = p_event;
    }

    @Override
    public void run() {
        SynchroStatus temp;
        if (event.getType() == EventType.SYNCHRO_STATUS_CHANGED) {
            // The cast relies on SYNCHRO_STATUS_CHANGED events carrying a SynchroStatus extra.
            temp = (SynchroStatus) event.getExtra();
            // Update displayed item with status value
            activity.applyStatus(temp);
        }
    }
}
