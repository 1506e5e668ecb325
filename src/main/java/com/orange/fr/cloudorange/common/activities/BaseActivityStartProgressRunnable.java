/*
 * Restarts the activity's progress indicator. Any running ProgressThread is stopped and its field
 * cleared, the shared progress counter and the bar are reset, and a fresh ProgressThread is
 * created and started.
 */
package com.orange.fr.cloudorange.common.activities;

class BaseActivityStartProgressRunnable implements Runnable {

    final private BaseActivity activity;

    BaseActivityStartProgressRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    public void run() {
        BaseActivity.LOG.trace("ProgressThread", "Start the progress for activity '"+ this + "'");

        if(activity.progressThread != null) {
            //Stop the existing thread
            activity.progressThread.stop();
            activity.progressThread = null;
        }

        //Reset the global progress variable
        activity.progress = 1;

        // The bar is set to 0 and made visible before the new ProgressThread starts; being an
        // inner class, the thread is built with activity.new and shares the activity's fields.
        activity.setSupportProgress(0);
        activity.setSupportProgressBarVisibility(true);

        //Create the thread
        activity.progressThread = activity.new ProgressThread();
        activity.progressThread.start();
    }
}
