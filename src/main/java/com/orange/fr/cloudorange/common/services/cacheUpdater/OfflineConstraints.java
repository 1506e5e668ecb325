/*
 * Supplies OfflineDownloadThread's download rules: downloads are never cancelled, and retries and
 * background runs are allowed. Space is checked against the offline cache through
 * OfflineFileManager, and size against the current network's download limit. Each failed check
 * marks the FileDao as Failed with a matching cause and records the size. A network refusal also
 * updates the owner's minFileSize, which the owner later uses to pick the network type it waits
 * for.
 */
package com.orange.fr.cloudorange.common.services.cacheUpdater;

import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.model.CacheResult;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

/**
 * Define constraints for files downloaded for offline mode.
 * The smallest file waiting for a better network is recorded on the owner thread.
 */
class OfflineConstraints implements DownloadConstraints {
	final OfflineDownloadThread owner;
	
	OfflineConstraints(OfflineDownloadThread owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean isCancelled() {
		return false;
	}
	
	@Override
	public boolean isRetryAllowed() {
		return true;
	}

	@Override
	public boolean isBackgroundAllowed() {
		return true;
	}

	@Override
	public boolean checkAvailableStorage(FileDao fileInfo, long fileSize) {
		// Any result other than Ok counts as failure; DeviceFull and OfflineCacheFull get their
		// own causes and any other value is reported as Unknown.
		CacheResult cacheStatus = OfflineFileManager.getInstance().checkSpaceForFile(fileSize);
		
		@SuppressWarnings("boxing")
		String logMessage = "Check available storage (fileSize="+fileSize+", cacheStatus="+cacheStatus+")";
		OfflineDownloadThread.logger.debug("checkAvailableStorage",logMessage);

		if(cacheStatus != CacheResult.Ok && fileInfo != null) {
			fileInfo.setOfflineTransferStatus(SyncStatus.Failed);
			fileInfo.setCacheFileSize(fileSize);
		
			if(cacheStatus == CacheResult.DeviceFull) {
				OfflineDownloadThread.logger.error("checkAvailableStorage", "No more space left on device, set status to LocalOverQuota");
				fileInfo.setOfflineTransferFailureCause(TransferError.LocalOverQuota);				
			}
			else if(cacheStatus == CacheResult.OfflineCacheFull) {
				OfflineDownloadThread.logger.error("checkAvailableStorage", "No more space left on offline cache, set status to CacheOverQuota");
				fileInfo.setOfflineTransferFailureCause(TransferError.CacheOverQuota);				
			}
			else {
				OfflineDownloadThread.logger.error("checkAvailableStorage", "Unknown error");
				fileInfo.setOfflineTransferFailureCause(TransferError.Unknown);
			}
		}

		// Ok is the only result that allows the download; with a null fileInfo the refusal is
		// returned but nothing is recorded.
		return cacheStatus == CacheResult.Ok;
	}

	@Override
	public boolean checkNetworkLimitations(FileDao fileInfo, long fileSize) {
		NetworkLimitationManager.getInstance().updateLimitation();
		boolean limitOk = NetworkLimitationManager.getInstance().isWithinLimit(NetworkLimitationManager.LimitationType.download, fileSize);

		// A refusal marks the file Failed/BetterNetworkNeeded and feeds the smallest-size
		// tracking. Refusing a 5 MB file then a 2 MB one leaves owner.minFileSize at 2 MB, and a
		// later 8 MB refusal leaves it there. The size compared is fileInfo.getFileSize(), not the
		// fileSize argument.
		if(!limitOk && fileInfo != null) {
			fileInfo.setOfflineTransferStatus(SyncStatus.Failed);
			fileInfo.setOfflineTransferFailureCause(TransferError.BetterNetworkNeeded);
			fileInfo.setCacheFileSize(fileSize);
		
			// Save the smallest file that need a better download connection.
			if (owner.minFileSize == null || fileInfo.getFileSize() < owner.minFileSize)  {
				OfflineDownloadThread.logger.trace("checkNetworkLimitations", "New smallest file size for the file waiting for better network : "+StorageUtils.formatFileSize(fileInfo.getFileSize()));
				owner.minFileSize = fileInfo.getFileSize();
			}
		}

		@SuppressWarnings("boxing")
		String logMessage="Check network limitations (fileSize="+fileSize+", fileDownloadSizeMax="+NetworkLimitationManager.getInstance().getDownloadLimit()+") : "+limitOk;
		OfflineDownloadThread.logger.debug("checkNetworkLimitations",logMessage);
		return limitOk;
	}

}
