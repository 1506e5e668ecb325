/*
 * When run, applies a synchronisation status change to the first-run settings list and ignores
 * every other event type. Wrapping the work in a Runnable lets a thread that owns the views run
 * the update.
 */
package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;

class SyncFirstParamStatusRunnable implements Runnable {
    final SyncFirstParamActivity activity;
    final TopicPayload event;

    SyncFirstParamStatusRunnable(SyncFirstParamActivity p_activity, TopicPayload p_event) {
        activity = p_activity;
        event = p_event;
    }

    @Override
    public void run() {
        SynchroStatus temp;
        if (event.getType() == EventType.SYNCHRO_STATUS_CHANGED) {
            // For this event type the extra must be a SynchroStatus, or the cast fails.
            temp = (SynchroStatus) event.getExtra();
            // Update displayed item with status value
            activity.updateListView(temp);
        }
    }
}
