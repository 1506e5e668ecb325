/*
 * Dismisses the import progress dialog it was built with whenever the clicked view fires.
 */
package com.orange.fr.cloudorange.common.utilities.dialog;

import android.view.View;

class DismissOnClickListener implements View.OnClickListener {

	final ImportProgressDialog dialog;

	DismissOnClickListener(ImportProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}
}
