/*
 * Closes the dialog whose button was clicked, whatever the button, and leaves the owning video
 * fragment's state untouched.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

	final OneFileViewMyCoVideoFragment owner;

	DismissDialogListener(OneFileViewMyCoVideoFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
