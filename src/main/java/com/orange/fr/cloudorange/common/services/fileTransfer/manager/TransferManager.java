/*
 * Coordinates one upload and one download worker thread for the whole process, through a lazily
 * created singleton; each direction has its own notification and progress observer. A start
 * request asks FileTransferManager for the next pending file, then creates and starts a
 * TransferThread and a notification showing the remaining count and size. The thread reports back
 * through the TransferStateListener callbacks, which save progress status. On stop, those
 * callbacks decide whether to relaunch, wait for a better network or stop the hosting service.
 * When a finished transfer needs a better network, the manager records the required network type
 * per direction and posts to its main-looper handler to register a data-connection listener. That
 * listener resets eligible files and restarts transfers once the mobile network ranks high enough.
 * Thread, notification, observer and required-network fields are state shared by the callbacks,
 * the public entry points and that listener.
 */
package com.orange.fr.cloudorange.common.services.fileTransfer.manager;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dao.FileTransferStatusDao;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SearchScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.NetworkHelper.NetworkLevel;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager.LimitationType;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager.NetworkType;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SyncStatusManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.services.fileTransfer.ProgressListener;
import com.orange.fr.cloudorange.common.services.fileTransfer.TransferNotification;
import com.orange.fr.cloudorange.common.services.fileTransfer.TransferStateListener;
import com.orange.fr.cloudorange.common.services.fileTransfer.TransferThread;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransferManager implements TransferStateListener {

	/**
	 * Package-visible so TransferHandler can log under this class.
	 */
	final static AppLogger logger = AppLogger.forClass(TransferManager.class);

	private static TransferManager instance;

	private TransferThread uploadThread;
	private TransferThread downloadThread;
	private TransferNotification uploadNotification;
	private TransferNotification downloadNotification;
	private Service service;

	/**
	 * The latest observer and its id per direction are stored so that a thread created later by
	 * createThread is handed the same listener; updateProgress compares its id against the stored
	 * one.
	 */
	private ProgressListener uploadObserver;
	private ProgressListener downloadObserver;
	private int uploadMode;
	private int downloadMode;

	/**
	 * Set and cleared only by TransferHandler when its messages run; onStop tests it for null to
	 * choose between posting an add or a remove message.
	 */
	PhoneStateListener networkListener;
	/**
	 * Bound to the main looper, so listener add and remove run on the main thread whichever thread
	 * calls onStop.
	 */
	private Handler handler = new TransferHandler(this, Looper.getMainLooper());

	/**
	 * Minimum network type computed in onStop from the smallest waiting file that needed a better
	 * network. While a direction's value is null, NetworkChangedListener skips that direction.
	 */
	private NetworkLimitationManager.NetworkType uploadRequiredNetwork = null;
	private NetworkType downloadRequiredNetwork = null;

	/**
	 * Synchronized so two concurrent first calls cannot build two managers.
	 */
	public synchronized static TransferManager getInstance() {
		if (instance == null) {
			instance = new TransferManager();
		}
		return instance;
	}

	/**
	 * Service that onStop and stopServiceIfIdle stop; while it is null, onStop skips stopping and
	 * stopServiceIfIdle exits the process instead.
	 */
	public void setService (Service service) {
		this.service = service;
	}

	/**
	 * Set the progress listener for the given transfer type
	 * @param listener object "observed" to get progress status updates
	 */
	public void setObserver(TransferCategory actionType, ProgressListener listener, int id) {
		// The previous observer gets onReset before it is replaced, so each direction keeps one
		// active listener.
		if (actionType == TransferCategory.Download) {
			if (downloadObserver != null) {
				downloadObserver.onReset();
			}
			downloadObserver = listener;
			downloadMode = id;
			// A running thread gets the new listener at once; otherwise createThread passes the
			// stored one when the next thread is built.
			if (downloadThread != null) {
				downloadThread.setProgressListener(listener, id);
			}
		}
		else {
			if (uploadObserver != null) {
				uploadObserver.onReset();
			}
			uploadObserver = listener;
			uploadMode = id;
			if (uploadThread != null) {
				uploadThread.setProgressListener(listener, id);
			}
		}
	}

	/**
	 * Asks the live thread of that category to release its listener for id, and drops the stored
	 * observer when it is the one registered under id, so no later thread is handed it.
	 */
	public void updateProgress(TransferCategory actionType, int id) {
		if (actionType == TransferCategory.Download) {
			if (downloadMode == id) {
				downloadObserver = null;
			}
			if (downloadThread != null) {
				downloadThread.releaseProgressListener(id);
			}
		} else {
			if (uploadMode == id) {
				uploadObserver = null;
			}
			if (uploadThread != null) {
				uploadThread.releaseProgressListener(id);
			}
		}
	}

	/**
	 * Start the VLC library download
	 */
	public void downloadVlcLibrary() {
		logger.info("launchVlcLibDownload", "try to download vlc library");
		VlcLibraryManager.getInstance().launchDownloadIfNeeded();
	}

	/**
	 * Stop the VLC library download
	 */
	public void stopVlcLibraryDownload() {
		logger.info("stopVlcLibDownload", "try to stop to download vlc library");
		VlcLibraryManager.getInstance().stopLibVlcDownload();
	}

	/**
	 * Start or resume file upload & download
	 */
	public void startTransfer(TransferCategory actionType) {
		// Not forced, so a live thread is kept rather than replaced.
		doStartTransfer(actionType, false);
	}
	
	/**
	 * Start or resume file upload & download
	 */
	private void doStartTransfer(TransferCategory actionType, boolean forceStart) {
		String tag = "startTransfer." + actionType.name();

		logger.info(tag, "Start transfer (forceStarted=" + forceStart + ") ...");
		// Uploads are refused while the user journey reports read-only; downloads still go ahead.
		if (UserJourneyManager.getInstance().isReadOnly(true) && actionType == TransferCategory.Upload) {
			logger.warn(tag, "Upload not started because the DCO Migration is in progress");
		}
		else if (getThread(actionType) != null && getThread(actionType).isAlive() && !forceStart) {
			logger.debug(tag, "Thread is already running");

			int count = FileTransferManager.getInstance().getNotFinishedFileCount(actionType, getThread(actionType).getThreadId());
			long size = FileTransferManager.getInstance().getNotFinishedFilesSize(actionType, getThread(actionType).getThreadId());
			getNotification(actionType).setFileCount(count, size);
		}
		else {
			logger.debug(tag, "Starting thread ...");

			// A thread is created only when a file is pending; with none, nothing happens and no
			// notification is made. With forceStart, the field of a still-alive thread is
			// overwritten by the new one.
			FileTransferDao file = FileTransferManager.getInstance().getNextFileForTransfer(actionType);
			if (file != null) {
				createThread(actionType);

				// Counts are read after createThread so they use the new thread's id.
				int count = FileTransferManager.getInstance().getNotFinishedFileCount(actionType, getThread(actionType).getThreadId());
				long size = FileTransferManager.getInstance().getNotFinishedFilesSize(actionType, getThread(actionType).getThreadId());
				createNotification(actionType).setStarting(file.getName(), count, size);
			}
		}
	}

	/**
	 * Cancel current transfer
	 */
	public boolean cancelTransfer(TransferCategory actionType, SearchScope cancelMode) {
		logger.info("cancelTransfer", "Cancel current transfer (action=" + actionType + ", cancelMode=" + cancelMode + ")");

		boolean result = false;
		TransferThread thread = getThread(actionType);

		// Returns true only when a live thread received the cancel; the notification, if any, is
		// then refreshed with what remains for that thread.
		if (thread != null && thread.isAlive()) {
			thread.cancel(cancelMode);
			result = true;

			TransferNotification notification = getNotification(actionType);
			if (notification != null) {
				int count = FileTransferManager.getInstance().getNotFinishedFileCount(actionType, thread.getThreadId());
				long size = FileTransferManager.getInstance().getNotFinishedFilesSize(actionType, thread.getThreadId());
				notification.setFileCount(count, size);
			}
		}
		else {
			logger.warn("cancelTransfer", "Current transfer thread is not launched");
		}

		return result;
	}

	/**
	 * Cancel a transfer
	 */
	public void cancelTransfer(FileTransferDao file) {
		if (file == null) {
			logger.error("cancelTransfer", "File is null !");
		} else {
			logger.info("cancelTransfer", "Cancel transfer (file=" + file + ")");

			TransferThread thread = getThread(file.getAction());

			if (thread != null && thread.isAlive()) {
				// Only the file currently in transfer is cancelled. For any other file, a warning
				// is logged, but the notification counts are still refreshed.
				if (file.equals(thread.getCurrentFile())) {
					thread.cancel(SearchScope.Current);
				} else {
					logger.warn("cancelTransfer", "Current transfer file is not requested file");
				}

				int count = FileTransferManager.getInstance().getNotFinishedFileCount(file.getAction(), getThread(file.getAction()).getThreadId());
				long size = FileTransferManager.getInstance().getNotFinishedFilesSize(file.getAction(), getThread(file.getAction()).getThreadId());
				getNotification(file.getAction()).setFileCount(count, size);
			}
			else {
				logger.warn("cancelTransfer", "Current transfer thread is not launched");
			}
		}
	}

	/**
	 * Reset failed files that may be retried on the new connection
	 */
	public boolean onNetworkConnectionChanged() {
		boolean changes = false;
		boolean isConnected = NetworkHelper.isNetworkAvailable();
		NetworkLevel networkLevel = NetworkHelper.getNetworkLevel();
		logger.info("networkConnectionChanged", "Connectivity has changed : isConnected=" + isConnected + ", type=" + networkLevel);
		boolean download = false;
		boolean upload = false;

		// When disconnected, nothing is reset and false is returned.
		if (isConnected) {
			// check file to restart
			Set<TransferCategory> actionTypes = new HashSet<>();
			actionTypes.add(TransferCategory.Upload);
			actionTypes.add(TransferCategory.Download);

			List<FileTransferDao> files = FileTransferManager.getInstance().getFilesByActionsAndStatus(actionTypes, SyncStatus.Failed);
			logger.verbose("networkConnectionChanged", "Nb files to potentially restart = " + files.size());

			for (FileTransferDao file : files) {
				boolean reset = false;

				// Checked in order: any network failure, a BetterNetworkNeeded failure once on
				// Wi-Fi, a notifiable download failure, and a retryable upload failure. For
				// example, on mobile data a BetterNetworkNeeded upload is reset only if that cause
				// is a network error or retryable.
				if (file.getFailureCause().isNetworkError()) {
					reset = true;
				} else if (networkLevel == NetworkLevel.WIFI && file.getFailureCause() == TransferError.BetterNetworkNeeded) {
					reset = true;
				} else if (file.getAction() == TransferCategory.Download && file.getFailureCause().isNotifiable()) {
					reset = true;
				} else if (file.getAction() == TransferCategory.Upload && file.getFailureCause().isRetryable()) {
					reset = true;
				}

				if (reset) {
					logger.verbose("networkConnectionChanged", "Connectivity has changed, reset file : " + file);
					FileTransferManager.getInstance().resetFile(file);

					// Any category other than Download is counted as an upload, matching the
					// two-way split in getThread.
					if (file.getAction() == TransferCategory.Download) {
						download = true;
					} else {
						upload = true;
					}
				} else {
					logger.verbose("networkConnectionChanged", "Connectivity has changed, not reset file : " + file);
				}
			}
		}

		// Each direction is started at most once, after the whole list has been reset; true means
		// at least one file was reset.
		if (download) {
			startTransfer(TransferCategory.Download);
		}
		if (upload) {
			startTransfer(TransferCategory.Upload);
		}
		if (download || upload) {
			changes = true;
		}

		return changes;
	}

	/**
	 * Reset all files and restart both transfers
	 */
	public void restartAllTransfers() {
		logger.info("restartTransfer", "Reset all files");
		FileTransferManager.getInstance().resetFilesByAction(TransferCategory.Upload);
		FileTransferManager.getInstance().resetFilesByAction(TransferCategory.Download);
		TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.FILE_TRANSFER_RESTARTED, null)));

		// Download starts before upload; a start on a still-alive thread only refreshes its
		// notification.
		startTransfer(TransferCategory.Download);
		startTransfer(TransferCategory.Upload);
	}

	/**
	 * Reset a file
	 */
	public void restartFile(FileTransferDao file) {
		logger.info("restartTransfer", "Reset file " + file);
		FileTransferManager.getInstance().resetFile(file);
		TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.FILE_TRANSFER_RESTARTED, null)));

		// startTransfer does not force, so a live thread for this direction keeps running and only
		// its notification is refreshed.
		startTransfer(file.getAction());
	}

	/**
	 * Reset a file transfert
	 */
	public void restartTransfer(TransferCategory transferType) {
		logger.info("restartTransfer", "Reset transfer for action " + transferType);
		FileTransferManager.getInstance().resetFilesByAction(transferType);
		TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.FILE_TRANSFER_RESTARTED, null)));

		// Forced, so a new thread is created whenever a file is pending, even while getThread
		// still returns a thread reporting itself alive; onStop relaunches through here.
		doStartTransfer(transferType, true);
	}

	/**
	 * Get required transfer thread
	 */
	private TransferThread getThread(TransferCategory actionType) {
		// Any category other than Upload maps to the download slot; the result is null before the
		// first thread of that direction is created.
		TransferThread thread = downloadThread;
		if (actionType == TransferCategory.Upload) {
			thread = uploadThread;
		}
		return thread;
	}

	/**
	 * Create transfer thread
	 */
	private TransferThread createThread(TransferCategory actionType) {
		TransferThread thread;

		if (actionType == TransferCategory.Upload) {
			uploadThread = new TransferThread(actionType, this);
			// The stored observer and id are attached before start(), so the first progress
			// reports reach it.
			uploadThread.setProgressListener(uploadObserver, uploadMode);
			uploadThread.start();
			thread = uploadThread;
		} else {
			downloadThread = new TransferThread(actionType, this);
			downloadThread.setProgressListener(downloadObserver, downloadMode);
			downloadThread.start();
			thread = downloadThread;
		}

		return thread;
	}

	/**
	 * Get transfer notification handler
	 */
	private TransferNotification getNotification(TransferCategory actionType) {
		// Null until createNotification has run for that direction, which happens only when
		// doStartTransfer creates a thread.
		TransferNotification notification = downloadNotification;

		if (actionType == TransferCategory.Upload) {
			notification = uploadNotification;
		}

		return notification;
	}

	/**
	 * Create transfer notification handler
	 */
	private TransferNotification createNotification(TransferCategory actionType) {
		TransferNotification notification;

		if (actionType == TransferCategory.Upload) {
			// Each new thread gets a fresh notification object that replaces the previous one.
			uploadNotification = new TransferNotification(actionType, true);
			notification = uploadNotification;
		} else {
			downloadNotification = new TransferNotification(actionType, true);
			notification = downloadNotification;
		}

		return notification;
	}

	/**
	 * Store transfer thread status
	 */
	@Override
	public void onStart(TransferCategory actionType) {
		// Saves an in-progress status with position 0, the epoch as end date and no failure cause,
		// so the direction's sync status starts from zero.
		FileTransferStatusDao status = new FileTransferStatusDao(actionType);
		status.setEndDate(new Date(0));
		status.setPosition(0);

		// The total uses the thread now held in the field; createThread assigns that field before
		// calling start().
		status.setTotal(FileTransferManager.getInstance().getNotFinishedFileCount(actionType, getThread(actionType).getThreadId()));
		status.setState(SyncStatus.InProgress);
		status.setFailureCause(TransferError.None);
		SyncStatusManager.getInstance().saveStatus(status);
	}

	/**
	 * Update the notification with the last transferred file name and check whether the service is still needed
	 */
	@Override
	public void onStop(TransferCategory actionType) {
		logger.debug("onFinished", actionType + " transfer is finished");

		TransferThread thread = getThread(actionType);
		TransferNotification notification = getNotification(actionType);

		// With exactly one success and exactly one file for the thread, the final notification
		// shows that file's name; otherwise it shows only the counts.
		if (thread.getSuccessCount() == 1) {
			List<FileTransferDao> files = FileTransferManager.getInstance().getFilesByThread(thread.getThreadId());
			if (files.size() == 1) { // show name of transfered file
				notification.setCurrentFileName(files.get(0).getName());
			}
		}

		notification.setFinished(thread.getFinalStatus(), thread.getSuccessCount());

		// This aggregate status for the direction decides what follows: relaunch, wait for a
		// network, or check whether the service can close.
		FileTransferStatusDao fileTransferStatus = SyncStatusManager.getInstance().computeStatus(actionType);
		logger.debug("onFileTransferFinished." + actionType, "File transfer status : " + fileTransferStatus);

		// On a network failure with connectivity back, the transfer is relaunched with a forced
		// start and the service checks are skipped.
		if (fileTransferStatus.getFailureCause() != null && fileTransferStatus.getFailureCause().isNetworkError() && NetworkHelper.isNetworkAvailable()) {
			logger.info("onFileTransferFinished." + actionType, "Transfert is finished but status is networkNeeded & isConnected => relaunch transfert");
			restartTransfer(actionType);
			return;

		} else if (fileTransferStatus.getFailureCause() != null && fileTransferStatus.getFailureCause() == TransferError.BetterNetworkNeeded) {
			// Smallest waiting file size, or null. When it is null, the required network is not
			// recomputed and the stored value is kept.
			Long fileSize = thread.getSmallestWaitingSize();
			NetworkType currentNetworkNeeded = NetworkType.Network_Wifi;
			LimitationType limitationType = null;

			if (actionType == TransferCategory.Download) {
				limitationType = LimitationType.download;
			} else if (actionType == TransferCategory.Upload) {
				limitationType = LimitationType.upload;
			}

			if (fileSize != null && limitationType != null) {
				// Types are walked in ordinal order, keeping the lowest-ordinal type below
				// Network_Wifi whose limit admits fileSize. Once one is taken, later types are no
				// longer below it. For example, with order A, B, C, Network_Wifi where A rejects
				// and B accepts, the result is B; if none accepts, it stays Network_Wifi.
				for (NetworkType networkNeed : NetworkType.values()) {
					if (networkNeed.ordinal() < currentNetworkNeeded.ordinal()) {
						if (NetworkLimitationManager.getInstance().isWithinLimit(limitationType, fileSize, networkNeed)) {
							currentNetworkNeeded = networkNeed;
						}
					}
				}

				logger.info("onFileTransferFinished." + actionType, "Network " + currentNetworkNeeded.name() + " is required to transfer the file of " + StorageUtils.formatFileSize(fileSize));

				if (actionType == TransferCategory.Download) {
					downloadRequiredNetwork = currentNetworkNeeded;
				} else if (actionType == TransferCategory.Upload) {
					uploadRequiredNetwork = currentNetworkNeeded;
				}
			}

			// The limitation is refreshed first. A current ordinal at or above the required one
			// means the present connection qualifies, so the transfer is relaunched and the
			// service checks are skipped.
			NetworkLimitationManager.getInstance().updateLimitation();
			NetworkLimitationManager.NetworkType currentLimitationNeeded = NetworkLimitationManager.getInstance().getLimitation();

			if (currentNetworkNeeded != null && currentLimitationNeeded.ordinal() >= currentNetworkNeeded.ordinal()) {
				logger.info("onFileTransferFinished." + actionType, "Transfert is finished but status is better network needed & the current network is better than the required network => relaunch transfert");
				restartTransfer(actionType);
				return;
			}
		}

		// Keeping or closing the service is decided only when the other direction's thread is
		// absent or no longer alive.
		boolean otherThreadFinished = true;
		FileTransferStatusDao otherFileTransferStatus;

		if (actionType == TransferCategory.Download) {		// check if upload is finished
			otherFileTransferStatus = SyncStatusManager.getInstance().computeStatus(TransferCategory.Upload);
			otherThreadFinished = (uploadThread == null || !uploadThread.isAlive());
		} else {														// check if download is finished
			otherFileTransferStatus = SyncStatusManager.getInstance().computeStatus(TransferCategory.Download);
			otherThreadFinished = (downloadThread == null || !downloadThread.isAlive());
		}

		if (otherThreadFinished) {
			// Keep alive when either direction's status has no failure cause, a network error or
			// BetterNetworkNeeded; this direction is tested only if the other did not qualify.
			boolean keepAlive = (otherFileTransferStatus.getFailureCause() == null || otherFileTransferStatus.getFailureCause().isNetworkError() || otherFileTransferStatus.getFailureCause() == TransferError.BetterNetworkNeeded);
			if (!keepAlive) {
				keepAlive = (fileTransferStatus.getFailureCause() == null || fileTransferStatus.getFailureCause().isNetworkError() || fileTransferStatus.getFailureCause() == TransferError.BetterNetworkNeeded);
			}

			if (keepAlive) {
				logger.info("onFileTransferFinished." + actionType, "Upload and download threads are finished but one of the status is networkNeeded or wifiNeeded => keep service alive");
				// A telephony listener is wanted only while some direction waits for a better
				// network; otherwise any existing one is removed. Both go through the handler, so
				// networkListener changes only when the message runs.
				if (otherFileTransferStatus.getFailureCause() == TransferError.BetterNetworkNeeded || fileTransferStatus.getFailureCause() == TransferError.BetterNetworkNeeded) {
					if (networkListener == null) {
						Message handlerMessage = Message.obtain();
						handlerMessage.what = TransferHandler.MSG_ADD_TELEPHONY_LISTENER;
						handler.sendMessage(handlerMessage);
						logger.debug("onFileTransferFinished", "Upload and download threads are finished but one of the status better network needed => add new FileTransferNetworkChangedListener");
					} else {
						logger.debug("onFileTransferFinished", "Upload and download threads are finished but one of the status better network needed => FileTransferNetworkChangedListener already added");
					}
				} else {
					if (networkListener != null) {
						logger.debug("onFileTransferFinished", "Remove the FileTransferNetworkChangedListener");
						Message handlerMessage = Message.obtain();
						handlerMessage.what = TransferHandler.MSG_REMOVE_TELEPHONY_LISTENER;
						handler.sendMessage(handlerMessage);
					}
				}
			} else {
				// Neither status can wait for connectivity: the listener is dropped and the
				// service, if set, is stopped.
				logger.info("onFinished", "Upload and download threads are finished => close service");

				if (networkListener != null) {
					logger.debug("onFileTransferFinished", "Remove the FileTransferNetworkChangedListener");
					Message handlerMessage = Message.obtain();
					handlerMessage.what = TransferHandler.MSG_REMOVE_TELEPHONY_LISTENER;
					handler.sendMessage(handlerMessage);
				}

				if (service != null) {
					service.stopSelf();
				}
			}
		}
	}

	/**
	 * Closes only when both threads are absent or finished. Without a service,
	 * System.exit(0) ends the process.
	 */
	public void stopServiceIfIdle() {
		boolean closeService = (uploadThread == null || !uploadThread.isAlive());
		closeService = closeService && (downloadThread == null || !downloadThread.isAlive());

		if (closeService) {
			if (service != null) {
				service.stopSelf();
			} else {
				System.exit(0);
			}
		}
	}

	/**
	 * Update the notification progress
	 */
	@Override
	public void onCancel(TransferCategory actionType) {
		TransferThread thread = getThread(actionType);
		TransferNotification notification = getNotification(actionType);

		// The notification, the thread and its current file must all be present; otherwise only an
		// error is logged and the notification keeps its last progress.
		if (notification != null && thread != null && thread.getCurrentFile() != null) {
			notification.setProgress(thread.getCurrentFile().getName(), thread.getSuccessCount(), thread.getTotalTransferred());
		} else {
			logger.error("onFileTransferProgress", "Current file is null");
		}
	}

	/**
	 * Store transfer thread status
	 */
	@Override
	public void onComplete(TransferCategory actionType) {
		TransferThread thread = getThread(actionType);

		FileTransferStatusDao status = new FileTransferStatusDao(actionType);
		status.setEndDate(new Date(0));
		// Same status shape as onStart, but position is the thread's success count: after three
		// successes, position is 3 and total is the remaining unfinished count.
		status.setPosition(thread.getSuccessCount());

		status.setTotal(FileTransferManager.getInstance().getNotFinishedFileCount(actionType, getThread(actionType).getThreadId()));
		status.setState(SyncStatus.InProgress);
		status.setFailureCause(TransferError.None);
		SyncStatusManager.getInstance().saveStatus(status);
	}

	/**
	 * Reset files held for Wi-Fi and check both transfers
	 */
	public void resetTransfers() {
		Set<TransferCategory> actionTypes = new HashSet<>();
		actionTypes.add(TransferCategory.Download);
		actionTypes.add(TransferCategory.Upload);

		// Every file returned for both directions at Network_Wifi is reset before the
		// per-direction state check.
		List<FileTransferDao> files = FileTransferManager.getInstance().getFilesByActionsWithinNetwork(actionTypes, NetworkLimitationManager.NetworkType.Network_Wifi);

		for (FileTransferDao file : files) {
			FileTransferManager.getInstance().resetFile(file);
		}

		// Relaunch upload and download if needed
		checkServiceState(TransferCategory.Upload);
		checkServiceState(TransferCategory.Download);
	}

	/**
	 * Reset in progress files and start the transfer if files remain
	 */
	private void checkServiceState(TransferCategory actionType) {
		String tag = "checkFileTransferState." + actionType.name();

		logger.info(tag, "Check service state ...");

		boolean handleLogFiles = false;

		List<FileTransferDao> files = FileTransferManager.getInstance().getFilesByActionAndStatus(actionType, SyncStatus.InProgress);
		logger.debug(tag, files.size() + " in progress files");

		List<FileTransferDao> remainingFiles = FileTransferManager.getInstance().getFilesByActionAndStatus(actionType, SyncStatus.Waiting);
		logger.info(tag, remainingFiles.size() + " remaining files to transfer");

		// The direction's in-progress preference flag is cleared before any restart.
		PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
		editor.putBoolean(PreferenceKey.FileTransferInProgress, actionType.name(), false);
		editor.commit();

		// reset in progress files
		if (files.size() != 0) {
			logger.info(tag, "Reset in progress files");
			FileTransferManager.getInstance().resetFiles(files);
			handleLogFiles = true;
		}

		// restart transfer
		if (handleLogFiles || remainingFiles.size() != 0) {
			logger.info(tag, "Start transfert");
			startTransfer(actionType);
		}
	}

	/**
	 * Created and registered by TransferHandler. It reacts only to connected or connecting data
	 * states and compares the radio type with each direction's required network.
	 */
	class NetworkChangedListener extends PhoneStateListener {
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) { // read networkType
			if (state == android.telephony.TelephonyManager.DATA_CONNECTED || state == android.telephony.TelephonyManager.DATA_CONNECTING) {
				// Unknown radio types keep this Network_3G default, with a logged warning.
				NetworkType currentNetworkType = NetworkLimitationManager.NetworkType.Network_3G;
				// Mapping: EVDO, eHRPD and UMTS map to 3G; EDGE, 1xRTT, GPRS, CDMA and iDEN map to
				// 2G; HSDPA, HSUPA, HSPA and HSPA+ map to H+; LTE maps to 4G.
				switch (networkType) {
					case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
					case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
					case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
					case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
					case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
						currentNetworkType = NetworkLimitationManager.NetworkType.Network_3G;
						break;
					case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
					case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
					case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
					case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
					case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
						currentNetworkType = NetworkLimitationManager.NetworkType.Network_2G;
						break;
					case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
					case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
					case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
					case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
						currentNetworkType = NetworkLimitationManager.NetworkType.Network_H_PLUS;
						break;
					case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
						currentNetworkType = NetworkLimitationManager.NetworkType.Network_4G;
						break;
					default:
						logger.warn("FileTransferNetworkChangedListener", "Network type unknown, default value is 3G");
				}

				logger.debug("FileTransferNetworkChangedListener", "Current connection type : " + currentNetworkType + " - Required connection type for Upload:" + uploadRequiredNetwork + " for Download:" + downloadRequiredNetwork);

				// A direction qualifies when its required type's ordinal is at most the current
				// one; a null requirement skips it. Only files returned for the current type are
				// reset, and the transfer starts only if at least one was.
				if (uploadRequiredNetwork != null && uploadRequiredNetwork.ordinal() <= currentNetworkType.ordinal()) {
					logger.debug("FileTransferNetworkChangedListener", "At least 1 upload can be launched");
					Set<TransferCategory> actionTypes = new HashSet<>();

					actionTypes.add(TransferCategory.Upload);
					List<FileTransferDao> files = FileTransferManager.getInstance().getFilesByActionsWithinNetwork(actionTypes, currentNetworkType);
					for (FileTransferDao file : files) {
						FileTransferManager.getInstance().resetFile(file);
					}

					if (files.size() > 0) {
						startTransfer(TransferCategory.Upload);
					}
				}
				// The same check for downloads runs independently of the upload branch, so both
				// can start from one event.
				if (downloadRequiredNetwork != null && downloadRequiredNetwork.ordinal() <= currentNetworkType.ordinal()) {
					logger.debug("FileTransferNetworkChangedListener", "At least 1 download can be launched");
					Set<TransferCategory> actionTypes = new HashSet<>();

					actionTypes.add(TransferCategory.Download);
					List<FileTransferDao> files = FileTransferManager.getInstance().getFilesByActionsWithinNetwork(actionTypes, currentNetworkType);
					for (FileTransferDao file : files) {
						FileTransferManager.getInstance().resetFile(file);
					}

					if (files.size() > 0) {
						startTransfer(TransferCategory.Download);
					}
				}

			} else {
				logger.debug("FileTransferNetworkChangedListener", "Device is not connected or not connecting.");
			}
		}
	}

}
