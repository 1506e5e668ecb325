package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

/**
 * Dismiss the dialog on click
 */
class NegativeSimpleListenerB implements DialogInterface.OnClickListener {
	final PopupManager dialogHelper;
	final BaseActivity activity;
	final DialogHolder data;

	NegativeSimpleListenerB(PopupManager dialogHelper, BaseActivity activity, DialogHolder data) {
		this.dialogHelper = dialogHelper;
		this.activity = activity;
		this.data = data;
	}

	/**
	 * The negative button is reported first. The popup closes only when a holder exists and
	 * dismissOnClick is true.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogHelper.notifyListener(activity, ButtonType.NEGATIVE, data);
		if(data != null && data.dismissOnClick) {
			PopupType popupType = data.popupType;
			dialogHelper.closePopup(activity, popupType);
		}
	}
}
