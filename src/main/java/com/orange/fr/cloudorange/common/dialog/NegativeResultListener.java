/*
 * Handles a negative click. When the clicked dialog is a MessageDialog, its listener class is
 * copied into the holder. The PopupManager then notifies with NEGATIVE, and the popup of the
 * holder's type is closed if the holder asks to be dismissed on click.
 */
package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * Dismiss the dialog on a negative click.
 */
class NegativeResultListener implements DialogInterface.OnClickListener {
    final PopupManager dialogHelper;
    final DialogHolder data;
    final BaseActivity activity;
    
    NegativeResultListener(PopupManager dialogHelper, DialogHolder data, BaseActivity activity) {
        this.dialogHelper = dialogHelper;
        this.data = data;
        this.activity = activity;
	}
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    if(dialog instanceof MessageDialog){
	        // Done before notifyListener so the holder already carries the dialog's listener class
	        // when it is notified.
	        Class<?> optionalListener = ((MessageDialog) dialog).getListenerClass();
	        data.setListenerClass(optionalListener);
	    }
		dialogHelper.notifyListener(activity, ButtonType.NEGATIVE, data);
		if(data != null && data.dismissOnClick) {
			PopupType popupType = data.popupType;
			dialogHelper.closePopup(activity, popupType);
		}
	}
}
