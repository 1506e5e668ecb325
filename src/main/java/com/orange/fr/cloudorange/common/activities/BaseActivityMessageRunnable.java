/*
 * Delivers one topic message to an activity. The activity's own handler runs first, and any
 * exception it throws is logged so the toast step still runs. A SHOW_TOAST payload is then shown
 * as a toast, using the application context, with the text and duration taken from the payload's
 * ToastMessage extra.
 */
package com.orange.fr.cloudorange.common.activities;

import android.widget.Toast;

import com.orange.fr.cloudorange.common.dto.ToastMessage;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;

class BaseActivityMessageRunnable implements Runnable {

    final private BaseActivity activity;
    final private TopicMessage message;

    BaseActivityMessageRunnable(BaseActivity activity, TopicMessage message) {
        this.activity = activity;
        this.message = message;
    }

    public void run() {
        //Launch event for each activity
        try {
            activity.handleTopicMessage(message);
        } catch (Exception e) {
            // Catching here keeps a failing handler from skipping the SHOW_TOAST branch below.
            BaseActivity.LOG.info("[notify] Error when launch onReceiveMessage", "", e);
        }

        TopicPayload payload = message.getPayload();
        if(payload.getType() == EventType.SHOW_TOAST) {
            BaseActivity.LOG.info("[notify] Receive SHOW_TOAST message");
            // The cast expects SHOW_TOAST payloads to carry a ToastMessage extra; it sits outside
            // the try, so a different extra type throws from run().
            ToastMessage toast = (ToastMessage) payload.getExtra();
            Toast.makeText(activity.getApplicationContext(), toast.getMessage(), toast.getDuration()).show();
        }
    }
}
