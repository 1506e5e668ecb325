/*
 * Base for AsyncTasks tied to an Activity. cancelTask sets a local flag and cancels the AsyncTask,
 * and onPostExecute calls the subclass's handleResult only while that flag is unset. Both the
 * normal and the cancelled completion paths report the task to AsyncTaskManager. Subclasses supply
 * handleResult and isCancellable, and setActivity swaps the held activity.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.os.AsyncTask;

import com.orange.fr.cloudorange.common.support.AsyncTaskManager;

public abstract class ActivityTask<E, F, G> extends AsyncTask<E, F, G> {

    /**
     * Set only by cancelTask. Subclasses read it through wasCancelled, for example to skip
     * background work.
     */
    private boolean cancelled;

    protected Activity activity;

    public ActivityTask(final Activity activity) {
        this.activity = activity;
    }

    public void cancelTask() {
        // Flag checked before handling the result
        this.cancelled = true;
        super.cancel(true);
    }

    public boolean wasCancelled() {
        return this.cancelled;
    }

    protected abstract void handleResult(G result);

    protected final void onPostExecute(G result) {
        super.onPostExecute(result);

        if (!cancelled) {
            handleResult(result);
        }

        AsyncTaskManager.getInstance().onTaskFinished(this);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        AsyncTaskManager.getInstance().onTaskFinished(this);
    }

    public abstract boolean isCancellable();

    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
