/*
 * Handles the continue button of the implicit login screen, which signs in with the phone number
 * already held by the session. Unless the account is merging, unmerging or downgrading, the click
 * is tracked, the number is added to the account history, and a credentials auth task is queued
 * with the remember-me choice and the callback class. In those three states, a dialog that cannot
 * be cancelled explains why login is blocked. A missing number closes the screen with a generic
 * error toast.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.login.CredentialsAuthTask;
import com.orange.fr.cloudorange.common.model.EligibilityState;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * Continue have just been clicked
 * 
 *
 */
class ContinueButtonListener implements View.OnClickListener {
    final LoginImplicitActivity activity;

    ContinueButtonListener(LoginImplicitActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // If the account is merging, unmerging or downgrading, we block login auth
        if ((activity.userStatus != EligibilityState.ACCOUNT_MERGING) && (activity.userStatus != EligibilityState.ACCOUNT_UNMERGING)
                && (activity.userStatus != EligibilityState.ACCOUNT_DOWNGRADING)) {

            TrackingManager.getInstance().trackConnect();

            // Read from a static session field rather than from the activity, so it holds whatever
            // number the session has at click time.
            String msisdn = SessionManager.msisdn;

            if (msisdn == null) {
                // should never happen, there is an issue !
                LoginImplicitActivity.logger.error("continueButton.onClick", "Login is null !");
                CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);
                // The screen is closed after the toast, and the slide-down animation replaces the
                // default exit transition.
                activity.finish();
                activity.overridePendingTransition(R.anim.none, R.anim.push_down_out);
            } else {
                // try to log using existing credentials
                SessionManager.getInstance().addAccountToHistory(msisdn);

                AsyncTaskManager.getInstance().execute(
                        new CredentialsAuthTask(activity, msisdn, activity.rememberMe.isChecked(), activity.callbackClass),
                        AsyncTaskManager.TaskUniqueness.unique_keep_old);
            }
        } else {
            MessageDialog dialog = new MessageDialog(activity);
            if (activity.userStatus == EligibilityState.ACCOUNT_MERGING)
                dialog.setMessage(MyCo.getAppContext().getString(R.string.errorAccountMerging));
            else if (activity.userStatus == EligibilityState.ACCOUNT_UNMERGING) {
                dialog.setMessage(MyCo.getAppContext().getString(R.string.errorAccountUnmerging));
            } else if (activity.userStatus == EligibilityState.ACCOUNT_DOWNGRADING) {
                dialog.setMessage(MyCo.getAppContext().getString(R.string.errorAccountDowngrading));
            }
            // The dialog cannot be cancelled, so the user must press OK. The OK handler does
            // nothing more, and login stays blocked until the account state changes.
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.ok, new DismissDialogListener(this));
            dialog.show();
        }
    }

}
