/*
 * Handles a positive click. If the dialog is a MessageDialog, its listener class is written into
 * the holder. The PopupManager then notifies with POSITIVE, and finally the popup whose type the
 * holder records is closed when dismissOnClick is true.
 */
package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * Execute an action on a positive click and dismiss the dialog.
 */
class PositiveResultListener implements DialogInterface.OnClickListener {

    final PopupManager dialogHelper;
    final DialogHolder data;
    final BaseActivity activity;

    PositiveResultListener(PopupManager dialogHelper, DialogHolder internalDialog,BaseActivity activity ) {
        this.dialogHelper = dialogHelper;
        this.data = internalDialog;
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(dialog instanceof MessageDialog){
            // The class from the dialog overwrites the holder's, even when it differs from the
            // listener set earlier, so after this the holder reports the dialog's class.
            Class<?> optionalListener = ((MessageDialog) dialog).getListenerClass();
            data.setListenerClass(optionalListener);
        }
        dialogHelper.notifyListener(activity, ButtonType.POSITIVE, data);
        if (data != null && data.dismissOnClick) {
            PopupType popupType = data.popupType;
            dialogHelper.closePopup(activity, popupType);
        }
    }
}
