/*
 * Forwards file download progress and completion to a remote client through the replyTo messenger
 * of the request that created it. Message codes 5 and 6 and their bundle keys match what
 * ProgressHandler reads on the receiving side.
 */
package com.orange.fr.cloudorange.common.services;

import android.os.Message;
import android.os.RemoteException;

import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class FileOperationObserverMessenger implements DownloadProgressListener {

	private static final AppLogger logger = AppLogger.forClass(FileOperationObserverMessenger.class);

	protected Message replyMessage = null;

	public FileOperationObserverMessenger(Message msg) {
		// Message.obtain(msg) copies the incoming message, so replyTo stays reachable after the
		// original message is recycled by its Looper.
		this.replyMessage = Message.obtain(msg);
	}
	
	@Override
	public void onProgress(long size, long totalSize) {
		if (replyMessage.replyTo != null) {
			Message msg = Message.obtain();
			msg.what = 5;
			msg.getData().putLong("size", size);
			msg.getData().putLong("totalSize", totalSize);
			try {
				// Send failures, such as a client process that has gone away, are only logged; the
				// download itself continues.
				replyMessage.replyTo.send(msg);
			} catch (RemoteException e) {
				logger.error("","",e);
			}
		}
	}

	@Override
	public void onFinished(String idFile, DownloadFileDto.DownloadStatus status) {

		if (replyMessage.replyTo != null) {
			Message msg = Message.obtain();
			msg.what = 6;
			msg.getData().putString("idFile", idFile);
			// Under key "b" the status is sent as text; ProgressHandler turns it back into the
			// enum with valueOf.
			msg.getData().putString("b", status.toString());
			try {
				replyMessage.replyTo.send(msg);
			} catch (RemoteException e) {
				logger.error("","",e);
			}
		}
	}

	@Override
	public String toString() {
		return "FileOperationObserverMessenger";
	}
}
