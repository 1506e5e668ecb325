package com.orange.fr.cloudorange.common.services.cacheUpdater;

import com.orange.fr.cloudorange.common.dto.DownloadFileDto;

/**
 * This listener is used to redirect (forward) download progress information.
 */
class DownloadProgressForwarder implements DownloadProgressListener {
	final DownloadFileThread owner;
	
	DownloadProgressForwarder(DownloadFileThread owner) {
		this.owner = owner;
	}
	
	/**
	 * Created per operation. Progress goes to whatever updater currentOperation holds at each
	 * call, so a listener swapped by addOperation gets later progress.
	 */
	@Override
	public void onFinished(String idFile, DownloadFileDto.DownloadStatus status) {
		// don't forward onFinish event; The parent class will forward once it is finished all tasks
	}
	
	@Override
	public void onProgress(long totalBytesDownloaded, long fileSize) {
		// Needs currentOperation to be non-null, which consumeOperation guarantees from before
		// downloadFile until after it returns.
		if(owner.currentOperation.updater != null) {
			@SuppressWarnings("boxing")
			String logMessage = "downloadedSize(" + totalBytesDownloaded + "," + fileSize + ")";
			DownloadFileThread.logger.debug("downloadedSize", logMessage);
			owner.currentOperation.updater.onProgress(totalBytesDownloaded,fileSize);
		}
	}
}
