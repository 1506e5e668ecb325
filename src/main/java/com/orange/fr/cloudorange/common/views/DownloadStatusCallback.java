/*
 * Handles the end of a document download for a GalleryDocumentView. On success it runs
 * LoadFileInfoTask through AsyncTaskManager to refresh the view. On any other status it closes the
 * loading popup and shows a long toast matching the status. Every failure status except
 * NOT_FOUNDED also records a tracking error for a Document. Progress updates are ignored. The
 * view's context is cast to BaseActivity on every path.
 */
package com.orange.fr.cloudorange.common.views;

import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

/** 
 * Classe pour traiter l'affichage du document téléchargé.
 */
class DownloadStatusCallback implements DownloadProgressListener {
	
	/** La vue associé. */
	final GalleryDocumentView view;

	/**
	 * Le constructeur de callback.
	 * @param view La vue associée.
	 */
	DownloadStatusCallback(final GalleryDocumentView view) {
		this.view = view;
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener#onFinished
	 */
	@Override
	public void onFinished(final String fileId, final DownloadFileDto.DownloadStatus status) {
		GalleryDocumentView.log.debug("enqueueDownload.downloadFinished", //$NON-NLS-1$
				"File ID " + fileId + " download status : " + status); //$NON-NLS-1$ //$NON-NLS-2$
		// The popup is closed here only if the view showed it. The failure branch below closes it
		// again without checking showLoading.
		if (view.showLoading) {
			PopupManager.getInstance().closePopup((BaseActivity)view.context, PopupManager.PopupType.LOADING);
		}
		if (status == DownloadFileDto.DownloadStatus.OK) {
			// On success the file state is read again (LoadFileInfoTask), and view.context must be a
			// BaseActivity.
			AsyncTaskManager.getInstance().execute(view.new LoadFileInfoTask((BaseActivity)view.context), AsyncTaskManager.TaskUniqueness.not_unique);
		}
		else {
			// Remove loading
			PopupManager.getInstance().closePopup((BaseActivity)view.context, PopupManager.PopupType.LOADING);
			
			// HUB_UNREACHABLE is tracked as UNAVAILABLE and NOT_FOUNDED_ON_HUB as NOT_FOUND.
			// NOT_FOUNDED only shows its toast and makes no tracking call.
			if (status == DownloadFileDto.DownloadStatus.HUB_UNREACHABLE) {
				TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.UNAVAILABLE, MediaType.Document);
				CloudUtils.showToastResource(R.string.downloadHubUnreachable, Toast.LENGTH_LONG);
			}
			else if (status == DownloadFileDto.DownloadStatus.NOT_FOUNDED) {
				CloudUtils.showToastResource(R.string.downloadNotFounded, Toast.LENGTH_LONG);
			}
			else if (status == DownloadFileDto.DownloadStatus.NOT_FOUNDED_ON_HUB) {
				TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.NOT_FOUND, MediaType.Document);
				CloudUtils.showToastResource(R.string.downloadNotFoundedOnHub, Toast.LENGTH_LONG);
			}
			else {
				// Any other non-OK status lands here: it is tracked as OTHER and gets the generic
				// download error toast.
				TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.OTHER, MediaType.Document);
				CloudUtils.showToastResource(R.string.downloadError, Toast.LENGTH_LONG);
			}
		}
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener#onProgress(long, long)
	 */
	@Override
	public void onProgress(final long done, final long total) {
		// Nothing to do
	}
}
