package com.orange.fr.cloudorange.common.views;

import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/** 
 * Callback de fin de téléchargement d'un document à ouvrir.
 */
class DocumentDownloadCallback implements DownloadProgressListener {
	
	/** Le type MIME. */
	final String mimeType;

	/** La vue pour visualiser. */
	final GalleryDocumentView view;

	/**
	 * Créer un téléchargeur.
	 * @param view La vue pour visualiser.
	 * @param mimeType Le type MIME.
	 */
	DocumentDownloadCallback(final GalleryDocumentView view, final String mimeType) {
		this.view = view;
		this.mimeType = mimeType;
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener#onFinished
	 */
	@Override
	public void onFinished(final String fileId, final DownloadFileDto.DownloadStatus status) {
		// The loading popup is closed on every outcome, and view.context must be a BaseActivity.
		PopupManager.getInstance().closePopup((BaseActivity)view.context, PopupManager.PopupType.LOADING);
		if (status == DownloadFileDto.DownloadStatus.OK) {
			// The downloading flag is cleared only on success. The file is then opened later
			// through the view's handler, not inside this callback.
			view.downloading = false;
			view.handler.post(new OpenFileRunnable(this, fileId));
		}
		else {
			final MessageDialog dialog = new MessageDialog(view.context);
			dialog.setTitle(R.string.errorLabel);
			dialog.setMessage(R.string.downloadError);
			dialog.setOkButton(R.string.ok, new DismissClickListener(this));
			dialog.show();
		}
		// The open button is shown again on both paths. The posted OpenFileRunnable runs
		// afterwards and may hide it again if no application can open the file.
		view.openButton.setVisibility(View.VISIBLE);
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener#onProgress(long, long)
	 */
	@Override
	public void onProgress(final long done, final long total) {
		// Nothing to do
	}
}
