/*
 * Stops the activity's progress indicator: any running ProgressThread is stopped, its field is set
 * back to null, and the support progress bar is hidden.
 */
package com.orange.fr.cloudorange.common.activities;

class BaseActivityStopProgressRunnable implements Runnable {

    final private BaseActivity activity;

    BaseActivityStopProgressRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    public void run() {
        BaseActivity.LOG.trace("ProgressThread", "Stop the progress for activity '"+ this + "'");

        // A null field means no thread is running, so a repeated stop only hides the bar.
        if(activity.progressThread != null) {
            activity.progressThread.stop();
            activity.progressThread = null;
        }

        activity.setSupportProgressBarVisibility(false);
    }
}
