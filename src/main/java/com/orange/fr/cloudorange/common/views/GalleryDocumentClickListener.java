/*
 * Click handler for a document view's open button. It hides the button, shows the loading popup
 * over the view's context (which must be a BaseActivity), then starts the download through
 * downloadDoc.
 */
package com.orange.fr.cloudorange.common.views;

import android.view.View;

import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.PopupManager;

class GalleryDocumentClickListener implements View.OnClickListener {
	
	/** La vue contenant le bouton d'ouverture. */
	final GalleryDocumentView view;
	
	GalleryDocumentClickListener(final GalleryDocumentView view) {
		this.view = view;
	}
	
	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		// DocumentDownloadCallback makes the button visible again when the download finishes,
		// whatever its status.
		view.openButton.setVisibility(View.GONE);
		PopupManager.getInstance().showPopupWithArgs(
				(BaseActivity)view.context,
				PopupManager.PopupType.LOADING,
				false, true, (String[]) null);
		view.downloadDoc();
	}
}
