package com.orange.fr.cloudorange.common.support;

import android.content.DialogInterface;

/**
 * A cancel goes through dismiss() so the chooser drops its dialog reference.
 */
class ChooserCancelListener implements DialogInterface.OnCancelListener {

	final IntentChooser chooser;

	ChooserCancelListener(IntentChooser chooser) {

		this.chooser = chooser;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// Dismiss the dialog when the user cancel it
		chooser.dismiss();
	}
}
