/*
 * Dialog button handler that closes the dialog it was clicked in, whatever the button index. It is
 * built with the download callback that shows the error dialog.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	
	final DocumentDownloadCallback callback;
	
	DismissClickListener(final DocumentDownloadCallback callback) {
		this.callback = callback;
	}
	
	/*
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(final DialogInterface d, final int what) {
		d.dismiss();
	}
	
}
