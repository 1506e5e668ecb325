/*
 * Routes numbered transfer commands from the service's message queue to the TransferManager
 * singleton. These cover starting and cancelling downloads and uploads, registering a progress
 * observer, and restarting or cancelling one file or all transfers. The same handler also connects
 * the TopicBroadcaster, clears the base path cache, and starts or stops the VLC library download.
 * Arguments come from the message's data bundle. A sender that supplies replyTo receives progress
 * through a TransferObserverMessenger.
 */
package com.orange.fr.cloudorange.common.services;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.login.FileTransferCleanupTask;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.model.SearchScope;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.services.fileTransfer.manager.TransferManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

/**
 * Class handling transfer services commands
 */
public class TransferServiceHandler extends ServiceMessageHandler {

	/**
	 * Static logger
	 */
	private static final AppLogger logger = AppLogger.forClass(TransferServiceHandler.class);
	final Context context = MyCo.getAppContext();

	public TransferServiceHandler() {
		super();
	}

	public TransferServiceHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleServiceMessage(Message msg) {
		switch (msg.what) {
		case 1:
			logger.debug("handleMessage", "Receive message MSG_START_DOWNLOAD");
			TransferManager.getInstance().startTransfer(TransferCategory.Download);
			break;
		case 2:
			logger.debug("handleMessage", "Receive message MSG_STOP_DOWNLOAD");
			// Enum.valueOf throws if "cancelMode" is missing (NullPointerException) or does not
			// name a SearchScope constant (IllegalArgumentException). The exception then
			// propagates out of this handler.
			SearchScope cancelMode = SearchScope.valueOf(msg.getData()
					.getString("cancelMode"));
			TransferManager.getInstance().cancelTransfer(TransferCategory.Download, cancelMode);
			break;
		case 3:
			logger.debug("handleMessage", "Receive message MSG_START_UPLOAD");
			TransferManager.getInstance().startTransfer(TransferCategory.Upload);
			break;
		case 4:
			logger.debug("handleMessage", "Receive message MSG_STOP_UPLOAD");
			cancelMode = SearchScope.valueOf(msg.getData().getString("cancelMode"));
			TransferManager.getInstance().cancelTransfer(TransferCategory.Upload, cancelMode);
			break;
		case 5:
			logger.debug("handleMessage", "Receive message MSG_CONNECT_BROKER");
			TopicBroadcaster.getInstance().connect(msg.replyTo);
			break;
		case 6:
			logger.debug("[handleMessage] Receive MSG_LOGOUT");
			StorageUtils.clearBasePathCache();
			break;
		case 7:
			logger.debug("handleMessage", "Receive message MSG_SET_OBSERVER");
			TransferCategory action = (TransferCategory) msg.getData().getSerializable("action");
			// Bundle.getInt returns 0 when "hashcode" is absent; the value is passed on together
			// with the action.
			int hashcode = msg.getData().getInt("hashcode");
			// Without a reply messenger, null is passed as the observer for this action.
			TransferObserverMessenger observer = (msg.replyTo == null) ? null : new TransferObserverMessenger(msg);
			TransferManager.getInstance().setObserver(action, observer, hashcode);
			break;
		case 8:
			logger.debug("handleMessage", "Receive message MSG_RESTART_TRANSFER");
			// The file record arrives as a Serializable extra and is passed directly to the
			// manager.
			FileTransferDao file = (FileTransferDao) msg.getData().getSerializable("file");
			TransferManager.getInstance().restartFile(file);
			break;
		case 9:
			logger.debug("handleMessage", "Receive message MSG_CANCEL_TRANSFER");
			file = (FileTransferDao) msg.getData().getSerializable("file");
			TransferManager.getInstance().cancelTransfer(file);
			break;
		case 10:
			StorageUtils.clearBasePathCache();
			break;
		case 11:
			logger.debug("handleMessage", "Receive message MSG_RESTART_ALL_TRANSFER");
			TransferManager.getInstance().restartAllTransfers();
			break;
		case 12:
			logger.debug("handleMessage", "Receive message MSG_UNREGISTER_OBSERVER");
			action = (TransferCategory) msg.getData().getSerializable("action");
			hashcode = msg.getData().getInt("hashcode");
			// Codes 12 and 7 read the same "action" and "hashcode" keys, but code 12 passes them
			// to updateProgress rather than setObserver.
			TransferManager.getInstance().updateProgress(action, hashcode);
			break;
		case 14:
			logger.debug("handleMessage", "Receive message MSG_START_DOWNLOAD_LIB_VLC");
			new FileTransferCleanupTask().execute();
			break;
		case 15:
			logger.debug("handleMessage", "Receive message MSG_STOP_DOWNLOAD_LIB_VLC");
			// The stop call runs on a new LibraryStopThread instead of on this handler's thread.
			new LibraryStopThread(this).start();
			break;
		// Codes not listed here, such as 13, are ignored and not passed to the base handler.
		default:
		}
	}
}
