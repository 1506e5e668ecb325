package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * Reports a press as POSITIVE. When the dialog is a MessageDialog, it first copies that dialog's
 * result into the holder.
 */
class PositiveResultListener2 implements DialogInterface.OnClickListener {

    final PopupManager dialogHelper;
    final DialogHolder data;

    final BaseActivity activity;

    PositiveResultListener2(PopupManager dialogHelper, DialogHolder data, BaseActivity activity) {
        this.dialogHelper = dialogHelper;
        this.data = data;
        this.activity = activity;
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
    public void onClick(DialogInterface dialog, int which) {
        // The result is stored before notifying, so the listener sees it in the holder. Other
        // dialog types leave the holder's result as it was.
        if(dialog instanceof MessageDialog){
            data.setResult(((MessageDialog)dialog).getResult());
        }
        dialogHelper.notifyListener(activity, PopupManager.ButtonType.POSITIVE, data);
        if (data != null && data.dismissOnClick) {
            dialogHelper.closePopup(activity, data.popupType);
        }
    }
}
