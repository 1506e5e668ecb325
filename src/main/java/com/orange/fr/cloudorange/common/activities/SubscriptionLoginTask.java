/*
 * Fetches the subscription result off the UI thread while a non-cancellable loading dialog shows a
 * login message, then hands the result to tracking and to the activity. The dialog is created in
 * onPreExecute and dismissed in handleLoginResult, so the two must run in that order on the same
 * instance.
 */
package com.orange.fr.cloudorange.common.activities;

import android.os.AsyncTask;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager.SubscribeResult;
import com.orange.fr.cloudorange.common.utilities.dialog.LoadingDialog;

class SubscriptionLoginTask extends AsyncTask<Void, Void, SubscribeResult> {
    final SubscriptionActivity activity;
    private LoadingDialog dialog;

    SubscriptionLoginTask(SubscriptionActivity p_activity) {
        super();
        activity = p_activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new LoadingDialog(activity);
        dialog.setCancelable(false);
        dialog.showMessage(R.string.login_loading_message);
        dialog.show();
    }

    @Override
    protected SubscribeResult doInBackground(Void... params) {
        return loadAccount();
    }

    @Override
    protected void onPostExecute(SubscribeResult result) {
        handleLoginResult(result);
    }

    protected void handleLoginResult(SubscribeResult result) {
        super.onPostExecute(result);
        dialog.dismiss();
        TrackingManager.getInstance().trackSubscriptionResult(result, activity);
        activity.handleSubscribeResult(result);
    }

    /**
     * The varargs are ignored; the activity computes the result, and this runs on the background
     * thread.
     */
    protected SubscribeResult loadAccount(Void... params) {
        return activity.getSubscriptionResult();
    }
}
