package com.orange.fr.cloudorange.common.services.cacheUpdater;

import com.orange.fr.cloudorange.common.dao.FileDao;

/**
 * Define constraints for file downloads.
 */
public interface DownloadConstraints {
	/**
	 * Ask if the operation is cancelled.
	 *
	 * @return true is cancelled
	 */
	boolean isCancelled();

	/**
	 * Does we have enough available storage space ?
	 *
	 * @param fileInfo the file
	 * @param fileSize the file size
	 * @return true if ok
	 */
	boolean checkAvailableStorage(FileDao fileInfo, long fileSize);
	
	/**
	 * Does current network configuration allow download ?
	 *
	 * @param fileInfo the file
	 * @param fileSize the file size
	 * @return true if ok
	 */
	boolean checkNetworkLimitations(FileDao fileInfo, long fileSize);

	/**
	 * True if the operation can run in background.
	 *
	 * @return true if the operation can run in background.
	 */
	boolean isBackgroundAllowed();

	/**
	 * Returns true if we are allowed to retry download after an error
	 *
	 * @return true if allow retry
	 */
	boolean isRetryAllowed();
}
