package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;

/**
 * Reports a press to the popup manager as POSITIVE after switching off the merge popup flag. The
 * which index is ignored.
 */
class PositiveSettingsListener implements DialogInterface.OnClickListener {

    final PopupManager dialogHelper;
    final BaseActivity activity;
    final DialogHolder data;

    PositiveSettingsListener(PopupManager dialogHelper, BaseActivity activity, DialogHolder data) {
        this.dialogHelper = dialogHelper;
        this.activity = activity;
        this.data = data;
    }

    /**
     * This method will be invoked when one of the dialog buttons is
     * clicked.
     *
     * @param dialog The dialog that received the click.
     * @param which  The button that was clicked (e.g.
     *               {@link android.content.DialogInterface#BUTTON1}) or the position
     */
    @Override
    public void onClick(DialogInterface dialog, int which){
        // Runs first and unconditionally, so the flag is already off when the listener runs, even
        // with a null holder or without dismissOnClick.
        UserJourneyManager.getInstance().setDisplayMergePopup(false);
        dialogHelper.notifyListener(activity, PopupManager.ButtonType.POSITIVE, data);
        if (data != null && data.dismissOnClick) {
            dialogHelper.closePopup(activity, data.popupType);
        }
    }
}
