/*
 * Dialog listener for the error activity. It ignores creation, show, dismiss and cancel events. It
 * finishes the activity when any button of a WASSUP_ERROR popup is pressed, and ignores button
 * presses from other popup types.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Dialog;

import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

class WassupErrorListener implements DialogListener {

    final private WassupErrorActivity activity;

    WassupErrorListener(WassupErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDialogCreated(Dialog dialog, PopupType popupType) {
    }

    @Override
    public void onDialogShow(PopupType popupType) {
    }

    @Override
    public void onDialogDismiss(PopupType popupType) {
    }

    /**
     * Cancelling the popup does not finish the activity; only a button press does.
     */
    @Override
    public void onDialogCancel(PopupType popupType) {
    }

    @Override
    public void onDialogButton(final DialogHolder dialogHolder, PopupType popupType, ButtonType buttonType) {
        if (popupType == PopupType.WASSUP_ERROR) {
            //Whatever the button, finish the activity
            activity.finish();
        }
    }
}
