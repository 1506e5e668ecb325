/*
 * Runnable that shows a popup later with the arguments captured at construction. run first asks
 * the PopupManager to build a DialogHolder from the activity, data, type, flags and parameters. It
 * then hands that holder to addPopupIfNotShown, which decides whether it is displayed.
 */
package com.orange.fr.cloudorange.common.dialog;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

/**
 * Creates the popup information and shows the popup if it is not shown yet.
 */
class DialogShowTask implements Runnable {

	final PopupManager popupManager;
	final BaseActivity activity;
	final Object data;
	final PopupType popupType;
	final boolean dismissOnClick;
	final boolean saveInSession;
	final Boolean persistent;
	final String[] parameters;
	
	
	DialogShowTask(PopupManager popupManager, BaseActivity activity, Object data, PopupType popupType, boolean dismissOnClick, boolean saveInSession, Boolean persistent, String[] parameters) {
		this.popupManager = popupManager;
		this.activity = activity;
		this.data = data;
		this.popupType = popupType;
		this.dismissOnClick = dismissOnClick;
		this.saveInSession = saveInSession;
		this.persistent = persistent;
		this.parameters = parameters;
	}
	
	@Override
	public void run() {
		// The holder must exist before the add call, which receives it together with the same
		// type.
		DialogHolder dialogHolder = popupManager.createPopupInfo(activity, data, popupType, dismissOnClick, saveInSession,persistent, parameters);
		popupManager.addPopupIfNotShown(activity, dialogHolder, popupType);
	}
}
