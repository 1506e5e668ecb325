package com.orange.fr.cloudorange.common.activities;

import java.util.TimerTask;

class OneFileViewTimerTask extends TimerTask {
    final OneFileViewActivity activity;

    OneFileViewTimerTask(OneFileViewActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // A TimerTask runs on the Timer's own thread, so the hiding is posted to uiHandler rather
        // than done here.
        activity.uiHandler.post(new OneFileViewTimerRunnable(this));
    }
}
