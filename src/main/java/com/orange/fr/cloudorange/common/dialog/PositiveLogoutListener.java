/*
 * Handles a positive click by tearing down the app's running state. After notifying with POSITIVE
 * it finishes the given activity and closes the popup when dismissOnClick is set. It then stops
 * music through the connection returned by AudioServiceManager.clearConnection, empties the
 * ActionStackManager and closes all activities.
 */
package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

/**
 * Execute an action on a positive click and dismiss the dialog.
 */
class PositiveLogoutListener implements DialogInterface.OnClickListener {
	
	final PopupManager dialogHelper;
	final BaseActivity activity;
	final DialogHolder data;

	PositiveLogoutListener( PopupManager dialogHelper, BaseActivity activity, DialogHolder data) {
		this.activity = activity;
		this.dialogHelper = dialogHelper;
		this.data = data;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogHelper.notifyListener(activity,ButtonType.POSITIVE,  data);
		// The activity is finished before the popup is closed, and the steps run in this fixed
		// order with no early exit.
		activity.finishActivity(true);
		if(data != null && data.dismissOnClick) {
			PopupType popupType = data.popupType;
			dialogHelper.closePopup(activity, popupType);
		}
		AudioServiceManager audioServiceManager = AudioServiceManager.clearConnection();
		audioServiceManager.stopMusic();
		ActionStackManager.getInstance().clearAll();
		BaseActivity.closeAllActivities(true);
	}
}
