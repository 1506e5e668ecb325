/*
 * Supplies DownloadFileThread's download rules: cancellation follows the owner's cancelled flag,
 * with no retry, no background run and no network limit. Storage is checked against the free
 * device space.
 */
package com.orange.fr.cloudorange.common.services.cacheUpdater;

import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

/**
 * Define constraints for downloads of the download file thread.
 */
class LocalStorageConstraints implements DownloadConstraints {
	final DownloadFileThread owner;
	
	LocalStorageConstraints(DownloadFileThread owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean isCancelled() {
		return owner.cancelled;
	}
	
	@Override
	public boolean isRetryAllowed() {
		return false;
	}

	@Override
	public boolean isBackgroundAllowed() {
		return false;
	}

	@Override
	public boolean checkAvailableStorage(FileDao fileInfo, long fileSize) {
		// Converts megabytes to bytes. With 2 MB free, availCacheSize is 2097152, so a
		// 3000000-byte file fails and a 2000000-byte one passes, since the test is strictly
		// greater.
		double availCacheSize = CloudUtils.getAvailableStorageMb()*1024L*1024L; //convert in b
		boolean freeSpaceAvailable = availCacheSize > fileSize;
		
		if(!freeSpaceAvailable && fileInfo != null) {
			// Failure details are written only on files kept for offline use; the method returns
			// false either way, and a null fileInfo is just skipped.
			if (fileInfo.isOfflineMode()) {
				fileInfo.setOfflineTransferStatus(SyncStatus.Failed);
				fileInfo.setOfflineTransferFailureCause(TransferError.LocalOverQuota);
				fileInfo.setCacheFileSize(fileSize);
			}
		}

		@SuppressWarnings("boxing")
		String logMessage="Check available storage (fileSize="+fileSize+", sdAvailSize="+availCacheSize+") : "+freeSpaceAvailable;
		DownloadFileThread.logger.debug("checkAvailableStorage",logMessage);
		
		if(!freeSpaceAvailable) {
			DownloadFileThread.logger.error("checkAvailableStorage", "No more space left on device !");
		}

		return freeSpaceAvailable;
	}

	@Override
	public boolean checkNetworkLimitations(FileDao fileInfo, long fileSize) {
		// Always return ok
		return true;
	}
}
