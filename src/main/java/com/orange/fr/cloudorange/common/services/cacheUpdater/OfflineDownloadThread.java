/*
 * Downloads the files marked for offline use on a worker thread, one file at a time, until
 * OfflineFileManager returns no next file. For each file it fetches the thumbnail and/or the
 * content as the offline status requires, then re-reads the record from the database. It then
 * stores a Success, Failed or Waiting status, or deletes the file when the backend no longer has
 * it. OfflineConstraints record the smallest file refused for its size on the current network. At
 * the end the thread works out which network type that file needs and has TelephonyHandler
 * register NetworkChangedListener on the main looper, which calls startProcess again once such a
 * connection appears. startProcess allows one live worker at a time and drops the previous
 * listener before starting a new one.
 */
package com.orange.fr.cloudorange.common.services.cacheUpdater;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.CacheResult;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.ThumbnailState;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.BackendFileChecker;
import com.orange.fr.cloudorange.common.utilities.FileDownloader;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

/**
 * Thread to download offline files.
 */
public class OfflineDownloadThread extends Thread {
	
	/**
	 * Message codes handled by TelephonyHandler, so the listener is added and removed on the main
	 * looper rather than on this worker.
	 */
	static final int MSG_ADD_TELEPHONY_LISTENER = 2001;
	static final int MSG_REMOVE_TELEPHONY_LISTENER = 2002;
	
	static final AppLogger logger = AppLogger.forClass(OfflineDownloadThread.class);
	private static OfflineDownloadThread instance = null;
	/**
	 * Smallest size refused for network limits during the current run, set by OfflineConstraints;
	 * null means no file is waiting for a better network.
	 */
	Long minFileSize = null;
	/**
	 * Network type chosen at the end of run for minFileSize; NetworkChangedListener restarts the
	 * process once the current connection's ordinal is at least this one's.
	 */
	private NetworkLimitationManager.NetworkType requiredNetwork = null;
	private Handler handler = new TelephonyHandler(this, Looper.getMainLooper());
	private FileDao currentFile;
	private DownloadConstraints constraints = new OfflineConstraints(this);
	/**
	 * Written only by TelephonyHandler; non-null while a listener is registered with
	 * TelephonyManager.
	 */
	PhoneStateListener networkListener;

    /**
     * Start offline download process.
     */
    public static void startProcess() {
    	// A call while the worker is alive is ignored; otherwise a fresh thread object is created,
    	// because a Thread that has finished cannot be started again.
    	if(instance != null && instance.isAlive()) {
    		logger.debug("startProcess", "Offline download thread is already running");
    	}
    	else {
            logger.info("startProcess", "Start offline download process");
            
            // Launch download only if network is enabled
    		if(!NetworkHelper.isNetworkAvailable()) {
    			logger.warn("startProcess","Not connected to network, don't launch process");
    		}
    		else {
    			// Remove the Network Listener if exists.
    			if (instance != null && instance.networkListener != null) {
    				logger.debug("onFileTransferFinished", "Remove the FileTransferNetworkChangedListener");
        			// The previous worker's listener is unregistered through that worker's own
        			// handler, on the main looper, before the static instance is replaced and the
        			// reference to it is lost.
        			Message msg = Message.obtain();
        			msg.what = MSG_REMOVE_TELEPHONY_LISTENER;
        			instance.handler.sendMessage(msg);
    			}
    			
    		// Start the new worker thread.
    		    instance = new OfflineDownloadThread();
    			instance.setName("offlineDownloadThread");
                instance.setPriority(4);
                instance.start();
    		}
    	}
	}

	
    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
	public void run() {
    	OfflineFileManager.getInstance().resetOfflineTransferStatus();
    	
    	// Cleared at the start of every run, so only refusals from this run decide which network
    	// is waited for.
    	minFileSize = null;
	// Download files 
		while(true) {
			// The loop ends only when getNextFileForTransfer returns null.
			currentFile = OfflineFileManager.getInstance().getNextFileForTransfer();
			if(currentFile == null)
				break;
			
			// Both results start as OK, so a part that is not needed counts as done when the
			// results are combined below.
			DownloadFileDto.DownloadStatus downloadThumbResult = DownloadFileDto.DownloadStatus.OK;
			DownloadFileDto.DownloadStatus downloadFileResult = DownloadFileDto.DownloadStatus.OK;
			boolean isDownloadOk = false;
			
			ThumbnailState offlineStatus = OfflineFileManager.getInstance().getOfflineStatus(currentFile);
			logger.info("run", "Try to download file : " + currentFile + ", Offline status = "+offlineStatus);
		// check if network is available
			if(!NetworkHelper.isNetworkAvailable()) {
				logger.error("run", "No network connection !");
				// Without a connection nothing is attempted; the file is saved as
				// Failed/NetworkNeeded.
				currentFile.setOfflineTransferStatus(SyncStatus.Failed);
				currentFile.setOfflineTransferFailureCause(TransferError.NetworkNeeded);
				
				com.orange.fr.cloudorange.common.database.FileDao.getInstance().updateFile(currentFile);
			}
			else if(offlineStatus == ThumbnailState.Ok) {
				logger.info("run", "Offline status is Ok, nothing to do !");
				isDownloadOk = true;
			}
			else {
				// Download thumbnail if needed
				if(currentFile.getMimeType().isPreviewable() && (offlineStatus == ThumbnailState.NeedThumbnail || offlineStatus == ThumbnailState.NeedBoth)) {
					// Thumbnails are fetched only for previewable MIME types, so NeedThumbnail on
					// a non-previewable file leaves downloadThumbResult at OK.
					logger.info("run", "Try to download thumbnail");
					downloadThumbResult = FileDownloader.getInstance().downloadThumbnail(currentFile.getId());
				}

				// Download file
				if(offlineStatus == ThumbnailState.NeedFile || offlineStatus == ThumbnailState.NeedBoth) {
					logger.info("run", "Try to download file");
					// No progress listener is passed; the OfflineConstraints checks decide whether
					// the download may go ahead.
					downloadFileResult = FileDownloader.getInstance().downloadFile(currentFile.getId(), null, this.constraints);
				}

				logger.debug("run", "Download results : downloadThumbResult=" + downloadThumbResult + ", downloadFileResult=" + downloadFileResult);
				
				// refresh current file information 
				this.currentFile = com.orange.fr.cloudorange.common.database.FileDao.getInstance().getFileById(this.currentFile.getId());
				if(this.currentFile != null) {
					// Combined outcome: file OK with thumbnail OK or NOT_FOUNDED gives success.
					// File OK with a thumbnail error becomes Waiting if a retry is allowed,
					// otherwise success. File NOT_FOUNDED checks the backend. Any other file error
					// leaves the status unchanged unless the network is gone.
					if(downloadFileResult == DownloadFileDto.DownloadStatus.OK) {
						if(downloadThumbResult == DownloadFileDto.DownloadStatus.OK)
							isDownloadOk = true;
						else if(downloadThumbResult == DownloadFileDto.DownloadStatus.NOT_FOUNDED) {
							logger.warn("run", "Thumbnail not founded, update status to Ok");
							isDownloadOk = true;
						}
						// Thumbnail download has failed
						else {
							if(!NetworkHelper.isNetworkAvailable()) {
								logger.error("run", "No network connection !");
								currentFile.setOfflineTransferStatus(SyncStatus.Failed);
								currentFile.setOfflineTransferFailureCause(TransferError.NetworkNeeded);
								com.orange.fr.cloudorange.common.database.FileDao.getInstance().updateFile(currentFile);
							}
							else {
								// Waiting with no failure cause leaves the file to be tried again;
								// when retry is refused the thumbnail is given up and the file
								// still counts as downloaded.
								if(FileDownloader.getInstance().canRetryDownloadThumbnail(currentFile.getId())) {
									logger.warn("run", "Thumbnail not downloaded and can retry download, update status to waiting");
									
									currentFile.setOfflineTransferStatus(SyncStatus.Waiting);
									currentFile.setOfflineTransferFailureCause(TransferError.None);
									com.orange.fr.cloudorange.common.database.FileDao.getInstance().updateFile(currentFile);
								}
								else {
									// Set the OK status (we can't do anything)
									logger.warn("run", "Thumbnail not downloaded and can't retry download, update status to OK");
									isDownloadOk = true; //Ok for the file!
								}
							}
						}
					}
					else if(downloadFileResult == DownloadFileDto.DownloadStatus.NOT_FOUNDED) {
						logger.debug("run", "Check if file exists on backend");
						// NOT_FOUNDED alone is not acted on: the local copy is deleted and the
						// deletion broadcast only when the backend check confirms the file is
						// gone, otherwise the status is kept.
						if(!BackendFileChecker.backendFileExists(currentFile.getExternalId())) {
							logger.error("run", "File does not exists on backend, remove file !");
							CacheManager.getInstance().deleteFileInvalidUniverse(currentFile.getId());
							TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("offline",
									new TopicPayload(null, EventType.OFFLINE_FILE_DELETED, new FileDto(currentFile)) ));
							AudioServiceManager.getInstance().updateOfflinePlaylist();
						}
						else {
							logger.debug("run", "File exists on backend, don't change status");
						}
					}
					else {
						if(!NetworkHelper.isNetworkAvailable()) {
							logger.error("run", "No network connection !");
							currentFile.setOfflineTransferStatus(SyncStatus.Failed);
							currentFile.setOfflineTransferFailureCause(TransferError.NetworkNeeded);
							com.orange.fr.cloudorange.common.database.FileDao.getInstance().updateFile(currentFile);
						}
						else {						
							logger.debug("run", "Error when downloading file : do nothing ! (will by retried later)");
							// DON'T change statut
						}
					}
				}
				else {
					logger.error("run", "Current file does not exists in database !");
				}
			}
			
			if(this.currentFile != null) {
				if(isDownloadOk) {
					logger.info("run", "Offline status is success, check cache size");
				// check if file can be cached
					if(OfflineFileManager.getInstance().checkSpaceForFile(currentFile.getCacheFileSize()+currentFile.getThumbSize()) == CacheResult.Ok) {
						// Success also needs room in the offline cache for content plus thumbnail,
						// using the sizes stored on the record; otherwise the file ends
						// Failed/CacheOverQuota even though it was downloaded.
						logger.info("run", "Offline file is success, update status");
					// update statut database
						currentFile.setOfflineTransferStatus(SyncStatus.Success);
						currentFile.setOfflineTransferFailureCause(TransferError.None);
						TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("offline", 
								new TopicPayload(null, EventType.OFFLINE_FILE_DOWNLOADED, new FileDto(currentFile)) ));
					}
					else {
						logger.warn("run", "Offline status is success but not enough space on cache, set transfer status to Failed/CacheOverQuota");
						currentFile.setOfflineTransferStatus(SyncStatus.Failed);
						currentFile.setOfflineTransferFailureCause(TransferError.CacheOverQuota);
					}
					// Saved in both branches, so the cache-space outcome of a successful download
					// is written to the database.
					com.orange.fr.cloudorange.common.database.FileDao.getInstance().updateFile(currentFile);
					
					long usedCacheSize = OfflineFileManager.getInstance().getUsedCacheSize();
					long offlineCacheSize = OfflineFileManager.getInstance().getOfflineCacheSize();
					String logMessage = "Used offline cache size : "+(100L * usedCacheSize / offlineCacheSize )+"% ("+StorageUtils.formatFileSize(usedCacheSize)+" / "+StorageUtils.formatFileSize(offlineCacheSize)+")";
					logger.debug("run", logMessage);
				}
				else {
					logger.error("run","Offline file is failed");
				}
				logger.info("run", "Get current file offline status {"+currentFile.getOfflineTransferStatus()+"/"+currentFile.getOfflineTransferFailureCause()+"}");
			}
		}
				
		// If some files need a better network, register a network listener
		// to relaunch the worker once the data connection allows it.
		if (this.minFileSize != null) {
			// Check which network is required for the smallest returned.
			this.requiredNetwork = NetworkLimitationManager.NetworkType.Network_Wifi;
			
			NetworkLimitationManager.NetworkType[] networkTypes = NetworkLimitationManager.NetworkType.values();
			
			// Starts from Network_Wifi and scans NetworkType values in declaration order. The
			// first type with a lower ordinal whose download limit admits minFileSize replaces it,
			// and later types then have higher ordinals and cannot replace it. If no type before
			// Network_Wifi fits, Network_Wifi stays.
			for (NetworkLimitationManager.NetworkType networkType : networkTypes) {
				if ( networkType.ordinal() < this.requiredNetwork.ordinal()
				&& NetworkLimitationManager.getInstance().isWithinLimit(NetworkLimitationManager.LimitationType.download, this.minFileSize.longValue(), networkType)) {
					this.requiredNetwork = networkType;
				}
			}
			@SuppressWarnings("boxing")
			String logString = "Network "+this.requiredNetwork.name()+" is required to transfer the file of "+StorageUtils.formatFileSize(this.minFileSize.longValue());
			logger.info("OfflineDownloadThread.run",logString);
			
			// Only one listener is registered per thread object; the handler creates it on the
			// main looper.
			if (this.networkListener == null) {
				Message msg = Message.obtain();
				msg.what = MSG_ADD_TELEPHONY_LISTENER;
				this.handler.sendMessage(msg);
				logger.debug("OfflineDownloadThread.run", "Upload and download threads are finished but one of the status better network needed => add new FileTransferNetworkChangedListener");
			} 
			else
				logger.debug("OfflineDownloadThread.run", "Upload and download threads are finished but one of the status better network needed => FileTransferNetworkChangedListener already added");
		}

	logger.info("run", "Offline download thread is finished");
	}

    /**
     * Relaunches the offline download process when the data connection allows it.
     */
    class NetworkChangedListener extends PhoneStateListener {
		/**
		 * Being an inner class, the listener reads requiredNetwork from the worker that registered
		 * it, and the value stays readable after that thread has ended.
		 */
		@SuppressWarnings("synthetic-access")
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			// CONNECTING is accepted too, so a restart can begin before the link is fully up;
			// startProcess still checks NetworkHelper before starting.
			if (state == TelephonyManager.DATA_CONNECTED || state==TelephonyManager.DATA_CONNECTING) {
				// Default used for any networkType not listed in the switch below.
				NetworkLimitationManager.NetworkType currentNetwork = NetworkLimitationManager.NetworkType.Network_3G;				

				switch (networkType) {
					case TelephonyManager.NETWORK_TYPE_GPRS :
					case TelephonyManager.NETWORK_TYPE_EDGE :
					case TelephonyManager.NETWORK_TYPE_CDMA :
					case TelephonyManager.NETWORK_TYPE_1xRTT :
					case TelephonyManager.NETWORK_TYPE_IDEN: currentNetwork = NetworkLimitationManager.NetworkType.Network_2G; break;
					
					case TelephonyManager.NETWORK_TYPE_UMTS :
					case TelephonyManager.NETWORK_TYPE_EVDO_0 :
					case TelephonyManager.NETWORK_TYPE_EVDO_A :
					case TelephonyManager.NETWORK_TYPE_EVDO_B : 
					case TelephonyManager.NETWORK_TYPE_EHRPD : currentNetwork = NetworkLimitationManager.NetworkType.Network_3G; break;
					case TelephonyManager.NETWORK_TYPE_HSDPA :
					case TelephonyManager.NETWORK_TYPE_HSUPA :
					case TelephonyManager.NETWORK_TYPE_HSPA :
					case TelephonyManager.NETWORK_TYPE_HSPAP : 
						currentNetwork = NetworkLimitationManager.NetworkType.Network_H_PLUS; break;
					case TelephonyManager.NETWORK_TYPE_LTE : currentNetwork = NetworkLimitationManager.NetworkType.Network_4G; break;
					default:
						OfflineDownloadThread.logger.warn("OfflineNetworkChangedListener", "Network type unknown, default value is 3G");
						break;
				}
				
				String logMessage = "Current connection type : " + currentNetwork + " - Required connection type for Offline files:"+requiredNetwork;
				OfflineDownloadThread.logger.debug("OfflineNetworkChangedListener", logMessage);
				
				// The enum's declaration order is taken as the ranking of networks, so the current
				// type must not come before the required one; a null requiredNetwork never
				// triggers a restart.
				if(requiredNetwork != null && requiredNetwork.ordinal() <= currentNetwork.ordinal()) {
					OfflineDownloadThread.logger.debug("OfflineNetworkChangedListener", "At least 1 download (offline file) can be launched");
					// Goes through the same checks as any other call: nothing happens while a
					// worker is alive or while the network is unavailable.
					startProcess();
				}
			}
			else
				OfflineDownloadThread.logger.debug("OfflineNetworkChangedListener", "Device is not connected or not connecting.");
		}
	}
}
