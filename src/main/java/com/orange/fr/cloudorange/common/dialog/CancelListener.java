/*
 * Handles cancellation of a dialog: the holder's listener, when set, hears of it first, then the
 * PopupManager closes the popup of the type given at construction for the stored activity.
 */
package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

class CancelListener implements DialogInterface.OnCancelListener {
	
	final PopupManager dialogHelper;
	final DialogHolder holder;
	final BaseActivity activity;
	final PopupType popupType;
	
	CancelListener(PopupManager dialogHelper, DialogHolder holder, BaseActivity activity, PopupType popupType) {
		this.dialogHelper = dialogHelper;
		this.holder = holder;
		this.activity = activity;
		this.popupType = popupType;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The holder's listener can be null, so the callback is skipped then; closing still
		// happens.
		if(holder.getListener() != null){
			holder.getListener().onDialogCancel(holder.popupType);
		}
		dialogHelper.closePopup(activity, popupType);
	}
}
