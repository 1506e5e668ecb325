/*
 * Handles a positive click: the PopupManager notifies with POSITIVE. The popup of the holder's
 * recorded type is then closed when the holder is not null and its dismissOnClick flag is set.
 */
package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

/**
 * Dismiss a dialog on a positive click.
 */
class PositiveDismissListener implements DialogInterface.OnClickListener {
	final PopupManager dialogHelper;
	final BaseActivity activity;
	final DialogHolder data;
	
	PositiveDismissListener(PopupManager dialogHelper, BaseActivity activity, DialogHolder data) {
		this.dialogHelper = dialogHelper;
		this.activity = activity;
		this.data = data;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogHelper.notifyListener(activity, ButtonType.POSITIVE,  data);
		if(data != null && data.dismissOnClick) {
			// The type comes from the holder, so a holder whose popupType was cleared by free
			// passes null here.
			PopupType popupType = data.popupType;
			dialogHelper.closePopup(activity, popupType);
		}
	}
}
