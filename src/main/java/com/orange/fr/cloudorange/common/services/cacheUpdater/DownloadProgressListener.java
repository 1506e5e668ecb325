package com.orange.fr.cloudorange.common.services.cacheUpdater;

import com.orange.fr.cloudorange.common.dto.DownloadFileDto;

/**
 * Download progress listener interface.
 */
public interface DownloadProgressListener {
	
	/**
	 * @param totalBytesDownloaded the total number of bytes downloaded (in bytes)
	 * @param fileSize the total size of the file
	 */
	void onProgress(long totalBytesDownloaded, long fileSize);
	
	/**
	 * Notify when download is finished
	 *
	 * @param fileId the file id
	 * @param downloadStatus the download status
	 */
	void onFinished(String fileId, DownloadFileDto.DownloadStatus downloadStatus);

}
