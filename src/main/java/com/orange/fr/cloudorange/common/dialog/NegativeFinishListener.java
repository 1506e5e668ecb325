/*
 * On a negative click, notifies the listener through the PopupManager, then closes every activity
 * through BaseActivity and finally finishes the given activity when it is not null.
 */
package com.orange.fr.cloudorange.common.dialog;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;

class NegativeFinishListener implements DialogInterface.OnClickListener {
	final PopupManager dialogHelper;
	final BaseActivity activity;
	final DialogHolder data;

	NegativeFinishListener( PopupManager dialogHelper, BaseActivity activity, DialogHolder data) {
		this.activity = activity;
		this.dialogHelper = dialogHelper;
		this.data = data;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Notification comes first, so the listener runs before the activities are closed.
		dialogHelper.notifyListener(activity, ButtonType.NEGATIVE, data);
		BaseActivity.closeAllActivities(true);
		if(activity != null) {
			activity.finish();
		}


	}

}
