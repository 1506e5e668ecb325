package com.orange.fr.cloudorange.common.activities;

import java.util.TimerTask;

class OneFileViewTimerTask extends TimerTask {
    final OneFileViewActivity activity;

    OneFileViewTimerTask(OneFileViewActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // A TimerTask runs on the Timer's own thread, so the hiding is posted to handler2 rather
        // than done here.
        activity.handler2.post(new OneFileViewTimerRunnable(this));
    }
}
