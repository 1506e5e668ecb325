package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;

/**
 * Reports any press on its dialog button to the popup manager as POSITIVE. The which index is
 * ignored.
 */
class PositiveClickListener5 implements DialogInterface.OnClickListener {

    final PopupManager dialogHelper;
    final BaseActivity activity;
    final DialogHolder data;

    PositiveClickListener5(PopupManager dialogHelper, BaseActivity activity, DialogHolder data) {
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
        dialogHelper.notifyListener(activity, PopupManager.ButtonType.POSITIVE, data);
        // A null holder is still passed to the listener but never closes the popup. Closing always
        // comes after notification.
        if (data != null && data.dismissOnClick) {
            dialogHelper.closePopup(activity, data.popupType);
        }
    }
}
