package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

/**
 * Execute an action on a positive click and dismiss the dialog.
 */
class PositiveSimpleListenerD implements DialogInterface.OnClickListener {
	
	final PopupManager dialogHelper;
	final BaseActivity activity;
	final DialogHolder data;

	PositiveSimpleListenerD( PopupManager dialogHelper, BaseActivity activity, DialogHolder data) {
		this.activity = activity;
		this.dialogHelper = dialogHelper;
		this.data = data;
	}

	/**
	 * The listener is notified first. The popup closes only when a holder exists and its
	 * dismissOnClick is true.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogHelper.notifyListener(activity,ButtonType.POSITIVE,  data);

		if(data != null && data.dismissOnClick) {
			PopupType popupType = data.popupType;
			dialogHelper.closePopup(activity, popupType);
		}
	}
}
