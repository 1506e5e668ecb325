package com.orange.fr.cloudorange.common.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * Translucent activity that only hosts the confirmation dialog for stopping a VLC download.
 */
public class VlcCancelDownloadActivity extends BaseActivity {
	private static final AppLogger LOGGER = AppLogger.forClass(VlcCancelDownloadActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set transparent theme
		themeResId = R.style.Myco_Transluscent;
		super.onCreate(savedInstanceState);

		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.quitDialogVlcTitle);
		dialog.setMessageRes(R.string.quitDialogVlcMessage);
		// Cancelling the dialog, e.g. with back, goes through the dismiss listener instead of the
		// buttons.
		dialog.setOnCancelListener(new VlcCancelDownloadDismissListener(VlcCancelDownloadActivity.this));

		// Positive stops the download and negative only closes the dialog, each through its own
		// listener.
		dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancelVlcOk), new VlcCancelDownloadStopListener(this));
		dialog.addButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancelVlcCancel), new VlcCancelDownloadCloseListener(this));

		dialog.show();
	}

	@Override
	public void handleTopicMessage(TopicMessage topicMessage) {
		// Nothing to do
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		// Nothing to do

	}

	@Override
	protected boolean canGoBack() {
		return true;
	}

	/**
	 * Methode permettant de gerer les actions sur les boutons du popup, puis de fermer l'activite
	 * 
	 * @param dialogHolder
	 *            the dialog holder
	 * @param popupType
	 *            the popup type
	 * @param buttonType
	 *            the button type
	 */
	@Override
	public void onDialogButton(DialogHolder dialogHolder, PopupType popupType, ButtonType buttonType) {

		super.onDialogButton(dialogHolder, popupType, buttonType);

		// The activity is closed after any button, once the base handling has run.
		finish();

	}

}
