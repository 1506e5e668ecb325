/*
 * Reacts to button presses on splash screen popups; the created, show, dismiss and cancel
 * callbacks do nothing. A button on the WASSUP_ERROR popup starts a new mobile authentication task
 * through the task manager. On the ROAMING popup, only the positive button acts, and only when the
 * activity's pinChecked flag is set.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Dialog;

import com.orange.fr.cloudorange.common.login.MobileAuthTask;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

class SplashscreenStateListener implements DialogListener {

    final SplashscreenActivity activity;

    SplashscreenStateListener(SplashscreenActivity p_activity) {
        activity = p_activity;
    }

    @Override
    public void onDialogCreated(Dialog dialog, PopupType type) {}

    @Override
    public void onDialogShow(PopupType pType) {}

    @Override
    public void onDialogDismiss(PopupType popupType) {}

    @Override
    public void onDialogCancel(PopupType popupType) {
    }

    @Override
    public void onDialogButton(DialogHolder dialog, PopupType type, ButtonType buttonType) {
        if (type == PopupType.WASSUP_ERROR) {
            // Any button on this popup retries authentication, not only the positive one.
            AsyncTaskManager.getInstance().execute(new MobileAuthTask(activity, null), AsyncTaskManager.TaskUniqueness.unique_keep_new, (Void) null);
        } else if (type == PopupType.ROAMING) {
            // Any other button, or pinChecked being false, leaves the roaming popup with no
            // follow-up here.
            if (buttonType == ButtonType.POSITIVE && activity.pinChecked) {
                if (NetworkHelper.isNetworkAvailable()) {
                    // On validation
                    activity.onShowControls();
                } else {
                    // No network available: refresh
                    activity.onRefresh();
                }
            }
        }
    }
}
