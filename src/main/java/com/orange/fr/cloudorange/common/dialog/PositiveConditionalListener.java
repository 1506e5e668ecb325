/*
 * Handles a positive click by notifying through the PopupManager with POSITIVE. The popup is then
 * closed only when NetworkHelper reports a network and the holder's dismissOnClick is true, so
 * without a network it stays open after the click.
 */
package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

/**
 * Execute an action on a positive click and dismiss the dialog.
 */
class PositiveConditionalListener implements DialogInterface.OnClickListener {
	
	final PopupManager dialogHelper;
	final BaseActivity activity;
	final DialogHolder data;

	PositiveConditionalListener( PopupManager dialogHelper, BaseActivity activity, DialogHolder data) {
		this.activity = activity;
		this.dialogHelper = dialogHelper;
		this.data = data;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogHelper.notifyListener(activity,ButtonType.POSITIVE,  data);

		//the dialog is only dismissed if network connection is available
		if(NetworkHelper.isNetworkAvailable()){
			// Both checks must hold; with dismissOnClick false the network state does not matter.
			if(data != null && data.dismissOnClick) {
				PopupType popupType = data.popupType;
				dialogHelper.closePopup(activity, popupType);
			}
		}
	}
}
