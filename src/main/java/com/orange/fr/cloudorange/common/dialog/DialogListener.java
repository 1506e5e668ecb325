package com.orange.fr.cloudorange.common.dialog;

import android.app.Dialog;

import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;

/**
 * Every callback receives the PopupType, so one implementation can tell several popups apart.
 * onDialogCancel is reached from CancelListener only when a listener is set.
 */
public interface DialogListener {
	/**
	 * Called when the dialog is created.
	 * @param dialog
	 * @param popupType
	 */
	public void onDialogCreated(Dialog dialog, PopupType popupType);
	/**
	 * Called when the dialog button are pressed.
	 * @param dialogInfo
	 * @param popupType
	 * @param which
	 */
	public void onDialogButton(DialogHolder dialogInfo, PopupType popupType, ButtonType which);
	/**
	 * Called when the dialog is shown.
	 * @param popupType
	 */
	public void onDialogShow(PopupType popupType);
	/**
	 * Called when the dialog is dismissed.
	 * @param popupType
	 */
	public void onDialogDismiss(PopupType popupType);
	/**
	 * Called when the dialog is canceled.
	 * @param popupType
	 */
	public void onDialogCancel(PopupType popupType);
}
